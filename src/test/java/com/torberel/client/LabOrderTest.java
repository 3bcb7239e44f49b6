package com.torberel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import com.torberel.utils.KeyCrypto;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Create Lab Order on the lab that Find More Labs added from the lab server replacement: the
 * contact, payment and lab option steps of the wizard, then the order files written to the order
 * folder or uploaded to the lab server (a trial user logs in to the studio account on the
 * online-services replacement, then to the lab).
 */
public class LabOrderTest {

	private static KeyCrypto.EncodedKeyPair labKeys;
	private static boolean loggedIn;

	@BeforeClass
	public static void start() throws Exception {
		// the first upload connection that carries 100000 bytes is cut there
		LabTestSupport.startProgram(100000);
		labKeys = KeyCrypto.generateKeyPair("lab");
		Files.write(new File(LabTestSupport.labServerDir, "public.key").toPath(), labKeys.publicKey.getBytes("ISO-8859-1"));
		Files.write(new File(LabTestSupport.labServerDir, "accounts.txt").toPath(), "A-17 labpass\n".getBytes());
	}

	/** Opens the wizard on the current project and fills the contact step. */
	private static Window openWizard() throws Exception {
		Ui.click(LabTestSupport.main, "Create Lab Order");
		Window w = Ui.waitForWindow("Create Lab Order");
		LabTestSupport.type(w, "Studio Name", "Loopback Studio");
		LabTestSupport.type(w, "Account Number", "A-17");
		Ui.click(w, "Next");
		waitForStep(w, "Payment Options");
		return w;
	}

	private static void waitForStep(Window w, String title) throws Exception {
		while (Ui.find(w, javax.swing.JLabel.class, title) == null)
			Thread.sleep(100);
	}

	/**
	 * The entries of the order's zip parts by name. The client shows its success once it has sent
	 * the last bytes, so a part the lab server is still writing is waited for.
	 */
	private static Map entries(File dir) throws Exception {
		Map result = new HashMap();
		for (File part : dir.listFiles()) {
			ZipFile zip = null;
			for (int i = 0; zip == null; i++) {
				try {
					zip = new ZipFile(part);
				} catch (java.util.zip.ZipException e) {
					if (i == 100)
						throw e;
					Thread.sleep(100);
				}
			}
			for (ZipEntry e : java.util.Collections.list(zip.entries()))
				result.put(e.getName(), zip.getInputStream(e).readAllBytes());
			zip.close();
		}
		return result;
	}

	private static File orderFolder() throws Exception {
		File orders = Files.createTempDirectory("orders").toFile();
		AppSettings.setOrderDirectory(orders);
		return orders;
	}

	/**
	 * Upload through the Internet, Finish, the registration an order asks for and the lab login of
	 * a trial user; the order's folder on the lab server.
	 */
	private static File upload(Window w, String project) throws Exception {
		Ui.click(w, "Upload through the Internet");
		Ui.click(w, "Finish");
		LabTestSupport.registerWithAccount();
		// a trial user logs into the lab before an upload; the program keeps the first login
		if (!loggedIn) {
			Window login = Ui.waitForWindow("Account Login");
			LabTestSupport.type(login, "Account Number:", "A-17");
			LabTestSupport.type(login, "Password:", "labpass");
			Ui.click(login, "Log in");
			loggedIn = true;
		}
		Ui.click(Ui.waitForWindow("Upload Successful"), "OK");
		for (File session : new File(LabTestSupport.labServerDir, "orders").listFiles())
			if (new String((byte[]) entries(session).get("order.xml"), "UTF-8").contains("<project-name>" + project + "</project-name>"))
				return session;
		throw new AssertionError("no order " + project + " on the lab server");
	}

	/** Finish, the registration an order asks for, and the order created in the folder. */
	private static File finishToFolder(Window w, File orders, String project) throws Exception {
		Ui.click(w, "compressed order file");
		Ui.click(w, "Finish");
		LabTestSupport.registerWithAccount();
		Ui.click(Ui.waitForWindow("Order Created Successfully"), "Finish");
		return new File(orders, project);
	}

	@Test(timeout = 180000)
	public void compressedOrderFilesWithServicesAndDropShip() throws Exception {
		File orders = orderFolder();
		LabTestSupport.newProject("Folder Order", "Loopback Photo Lab");
		ImageItem[] images = LabTestSupport.orderImages("5x7");
		Ui.click(LabTestSupport.main, "Create Lab Order");
		Window w = Ui.waitForWindow("Create Lab Order");
		LabTestSupport.type(w, "Studio Name", "Loopback Studio");
		// the lab requires an account number
		Ui.click(w, "Next");
		Ui.click(Ui.waitForWindow("Account Number"), "OK");
		assertTrue(Ui.find(w, javax.swing.JLabel.class, "Contact Information") != null);
		LabTestSupport.type(w, "Account Number", "A-17");
		Ui.click(w, "Next");
		waitForStep(w, "Payment Options");
		Ui.click(w, "Bill my account");
		Ui.click(w, "Next");
		waitForStep(w, "Lab Options");

		Ui.click(w, "Add Order Services");
		Window services = Ui.waitForWindow("Order Services");
		Ui.click(services, "Lustre Coating");
		Ui.click(services, "Save & Close");
		Ui.click(w, "Drop Ship Order");
		Window drop = Ui.waitForWindow("Drop Ship Order");
		Ui.click(drop, "Drop ship this order");
		LabTestSupport.type(drop, "Name*", "Ann Client");
		LabTestSupport.type(drop, "Address 1*", "1 Main St");
		LabTestSupport.type(drop, "City*", "Springfield");
		LabTestSupport.type(drop, "Zip*", "12345");
		Ui.click(drop, "Save");
		File dir = finishToFolder(w, orders, "Folder Order");

		Map entries = entries(dir);
		String xml = new String((byte[]) entries.get("order.xml"), "UTF-8");
		assertTrue(xml, xml.contains("<studio-name>Loopback Studio</studio-name>") && xml.contains("<account-number>A-17</account-number>"));
		assertTrue(xml, xml.contains("<description>Lustre Coating</description>") && xml.contains("<drop-ship-name>Ann Client</drop-ship-name>"));
		assertTrue(xml, xml.contains("<qty>3</qty>"));
		for (ImageItem image : images)
			assertArrayEquals(Files.readAllBytes(image.getOriginalFile().toPath()), (byte[]) entries.get(image.getName()));
		assertFalse(entries.containsKey("billingInfo"));

		// retouching kept in an order from when the lab still offered it is left out
		LabTestSupport.newProject("Retired Service Order", "Loopback Photo Lab");
		images = LabTestSupport.orderImages("5x7");
		LabTestSupport.main.getCurrentProject().getCurrentOrder().setImageServices(images[0].getKey(), "retired-retouching");
		w = openWizard();
		Ui.click(w, "Bill my account");
		Ui.click(w, "Next");
		waitForStep(w, "Lab Options");
		xml = new String((byte[]) entries(finishToFolder(w, orders, "Retired Service Order")).get("order.xml"), "UTF-8");
		assertTrue(xml, xml.contains("<project-name>Retired Service Order</project-name>") && !xml.contains("retired-retouching"));
	}

	@Test(timeout = 180000)
	public void cardLineLeavesEncryptedWithTheLabKey() throws Exception {
		LabTestSupport.newProject("Card Order", "Loopback Photo Lab");
		LabTestSupport.orderImages("5x7");
		Window w = openWizard();
		Ui.click(w, "Pay by credit card");
		LabTestSupport.type(w, "Name:", "Ann Client");
		LabTestSupport.type(w, "Address:", "1 Main St");
		LabTestSupport.type(w, "City:", "Springfield");
		LabTestSupport.type(w, "State:", "IL");
		LabTestSupport.type(w, "Postal Code:", "12345");
		LabTestSupport.type(w, "Phone:", "555 0100");
		LabTestSupport.type(w, "Name on Card:", "Ann Client");
		LabTestSupport.type(w, "Card Number:", "4111111111111111");
		LabTestSupport.type(w, "Security Code:", "123");
		Ui.click(w, "Next");
		waitForStep(w, "Lab Options");
		Map entries = entries(upload(w, "Card Order"));

		byte[] sealed = (byte[]) entries.get("billingInfo");
		File file = File.createTempFile("billing", "");
		Files.write(file.toPath(), sealed);
		String month = "01", year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
		assertEquals("4111111111111111--" + month + "--" + year + "--123",
				KeyCrypto.decryptFileWithKey(labKeys.privateKey.getBytes("ISO-8859-1"), file.getPath(), "lab"));
		for (Object bytes : entries.values())
			assertFalse(new String((byte[]) bytes, "ISO-8859-1").contains("4111111111111111"));
	}

	@Test(timeout = 180000)
	public void uploadResumesAfterADroppedConnection() throws Exception {
		LabTestSupport.newProject("Upload Order", "Loopback Photo Lab");
		// megabytes, so the cut after 100000 bytes comes while the client is still sending
		ImageItem[] images = LabTestSupport.orderImages("5x7", 1500);
		Window w = openWizard();
		Ui.click(w, "Bill my account");
		Ui.click(w, "Next");
		waitForStep(w, "Lab Options");
		Map entries = entries(upload(w, "Upload Order"));
		for (ImageItem image : images)
			assertArrayEquals(Files.readAllBytes(image.getOriginalFile().toPath()), (byte[]) entries.get(image.getName()));
	}
}
