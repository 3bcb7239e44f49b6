/*
 * Checks that Send To PhotoOne writes two entries into the LPOrders folder under the configured
 * path: a customer XML file and a folder of image copies. The class setup turns the integration on
 * and points it at a fresh temp folder. The test orders images at 5x7, enters the customer id C-42
 * in the prompt, and then checks the XML content and the id stored in the project's prefs. It also
 * checks that every copy is byte-identical to its original.
 */
package com.torberel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "Send To PhotoOne" on the Invoicing tab, with PhotoOne integration switched on in the settings:
 * the customer file and copies of the ordered images in the PhotoOne folder.
 */
public class PhotoOneExportTest {

	private static File photoOne;

	@BeforeClass
	public static void start() throws Exception {
		LabTestSupport.startProgram(0);
		photoOne = Files.createTempDirectory("p6").toFile();
		AppSettings.setPhotoOneEnabled(true);
		PhotoOnePreferences.setPhotoOnePath(photoOne.getPath());
	}

	@Test(timeout = 120000)
	public void sendToPhotoOneWritesCustomerFileAndImages() throws Exception {
		LabTestSupport.newProject("PhotoOne Order", "Loopback Photo Lab");
		ImageItem[] images = LabTestSupport.orderImages("5x7");
		Ui.click(LabTestSupport.main, "Send To PhotoOne");
		Window prompt = Ui.waitForWindow("Input");
		JTextField id = (JTextField) Ui.find(prompt, JTextField.class, null);
		Ui.onEdt(() -> id.setText("C-42"));
		Ui.click(prompt, "OK");
		Ui.click(Ui.waitForWindow("Success!"), "OK");

		// Exactly one file and one directory are expected; listFiles gives no fixed order, so
		// isFile tells them apart below.
		File[] written = new File(photoOne, "LPOrders").listFiles();
		assertEquals(2, written.length);
		File xml = written[0].isFile() ? written[0] : written[1];
		File copies = written[0].isFile() ? written[1] : written[0];
		String customer = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(customer, customer.contains("<Customerid>C-42</Customerid>") && customer.contains("<JobDescription>PhotoOne Order</JobDescription>"));
		assertEquals("C-42", LabTestSupport.main.getCurrentProject().getPrefs().getCustomerId());
		assertEquals(images.length, copies.listFiles().length);
		for (File copy : copies.listFiles()) {
			// A copy is matched to its original when the first image's name starts with the copy's
			// name without ".jpg"; otherwise the second image is taken, so only two ordered images
			// are told apart.
			ImageItem image = images[0].getName().startsWith(copy.getName().replace(".jpg", "")) ? images[0] : images[1];
			assertArrayEquals(copy.getName(), Files.readAllBytes(image.getOriginalFile().toPath()), Files.readAllBytes(copy.toPath()));
		}
	}
}
