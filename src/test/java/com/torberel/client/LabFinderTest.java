package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new user in the trial: Find More Labs brings in the lab server's lab; the demo lab takes no
 * order, and an order on a real lab first asks for the registration.
 */
public class LabFinderTest {

	@BeforeClass
	public static void start() throws Exception {
		LabTestSupport.startProgram(0);
	}

	@Test(timeout = 120000)
	public void findMoreLabsAddsTheServersLab() throws Exception {
		assertEquals(null, LabRegistry.getInstance().getLab("2"));
		LabTestSupport.newProject("Found Lab", "Loopback Photo Lab");
		assertEquals("2", LabTestSupport.main.getCurrentLab().getLabId());
		assertTrue(new File(AppSettings.getLabsDir(), "2.lab").exists());
		assertEquals("Loopback Photo Lab", LabRegistry.getInstance().getLab("2").getName());
	}

	@Test(timeout = 120000)
	public void trialOrdersStopAtTheDemoLabAndAtTheRegistration() throws Exception {
		File orders = Files.createTempDirectory("orders").toFile();
		AppSettings.setOrderDirectory(orders);
		// the chooser offers no demo lab in the trial: a project made on it before
		ImageProject demo = ImageProject.createNewProject("Demo Order", LabRegistry.getInstance().getLab("1"));
		Ui.onEdt(() -> LabTestSupport.main.openProject(demo));
		LabTestSupport.orderImages("5x7");
		Ui.click(LabTestSupport.main, "Create Lab Order");
		Ui.click(Ui.waitForWindow("Cannot Order with Demo Lab"), "OK");

		LabTestSupport.newProject("Unregistered Order", "Loopback Photo Lab");
		LabTestSupport.orderImages("5x7");
		Ui.click(LabTestSupport.main, "Create Lab Order");
		Window w = Ui.waitForWindow("Create Lab Order");
		LabTestSupport.type(w, "Studio Name", "Loopback Studio");
		LabTestSupport.type(w, "Account Number", "A-17");
		Ui.click(w, "Next");
		Thread.sleep(500);
		Ui.click(w, "Bill my account");
		Ui.click(w, "Next");
		Thread.sleep(500);
		Ui.click(w, "compressed order file");
		Ui.click(w, "Finish");
		Ui.click(Ui.waitForWindow("Register first."), "Cancel");
		Thread.sleep(2000);
		assertTrue(w.isShowing());
		assertEquals(0, orders.listFiles().length);
	}
}
