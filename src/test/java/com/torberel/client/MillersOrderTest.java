package com.torberel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Create Lab Order on the lab server's Miller's lab: the order number, the finishing services
 * dialog, then the image files and the order ini uploaded one by one to the lab server
 * replacement, under the order's id.
 */
public class MillersOrderTest {

	@BeforeClass
	public static void start() throws Exception {
		LabTestSupport.startProgram(0);
		Files.write(new File(LabTestSupport.labServerDir, "accounts.txt").toPath(), "M-5 labpass\n".getBytes());
	}

	@Test(timeout = 180000)
	public void finishingServicesAndUpload() throws Exception {
		LabTestSupport.newProject("Millers Order", "Loopback Millers Lab");
		assertTrue(LabTestSupport.main.isLoading);
		ImageItem[] images = LabTestSupport.orderImages("5x7");
		Ui.click(LabTestSupport.main, "Create Lab Order");
		Window w = Ui.waitForWindow("Create Lab Order");
		LabTestSupport.type(w, "Studio Name", "Loopback Studio");
		// the order number, in the field before its label
		java.awt.Component label = Ui.find(w, javax.swing.JLabel.class, "Order Number");
		Ui.type((javax.swing.JTextField) label.getParent().getComponent(label.getParent().getComponentZOrder(label) - 1), "4711");
		Ui.click(w, "Next");
		while (Ui.find(w, javax.swing.JLabel.class, "Lab Options") == null)
			Thread.sleep(100);

		Ui.click(w, "Add Finishing Services");
		Window services = Ui.waitForWindow("Finishing Services");
		// the grid's one service on the ordered size, and a logo from the toggles
		JCheckBox texture = (JCheckBox) Ui.find(services, JCheckBox.class, null);
		Ui.onEdt(() -> texture.doClick());
		Ui.click(services, "Studio Logo Lower Right");
		Ui.click(services, "Save & Close");
		Ui.click(w, "Upload through the Internet");
		Ui.click(w, "Finish");
		LabTestSupport.registerWithAccount();
		Window login = Ui.waitForWindow("Account Login");
		LabTestSupport.type(login, "Account Number:", "M-5");
		LabTestSupport.type(login, "Password:", "labpass");
		Ui.click(login, "Log in");
		Window done = Ui.waitForWindow("Upload Complete");
		assertTrue(LabTestSupport.texts(done), LabTestSupport.texts(done).contains("use the order id: 4711"));
		Ui.click(done, "OK");

		// the order arrives under its id
		File order = new File(LabTestSupport.labServerDir, "orders/4711");
		for (ImageItem image : images)
			assertArrayEquals(Files.readAllBytes(image.getOriginalFile().toPath()), Files.readAllBytes(new File(order, image.getName()).toPath()));
		String ini = new String(Files.readAllBytes(new File(order, "1234567.ini").toPath()), "ISO-8859-1");
		assertTrue(ini, ini.startsWith("[OrderInfo]"));
		assertTrue(ini, ini.contains("Texture=3") && ini.contains("OrderID=4711"));
	}
}
