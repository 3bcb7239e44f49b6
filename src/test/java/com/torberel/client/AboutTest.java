/*
 * Starts the program from a new home, cancels the window the start shows, opens About from the
 * menu and checks its labels before closing it with OK.
 */
package com.torberel.client;

import static org.junit.Assert.assertNotNull;

import com.torberel.testing.Ui;

import java.awt.Window;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help > About shows the program's name and version; OK closes it. */
public class AboutTest {

	@BeforeClass
	public static void home() throws Exception {
		Ui.newHome();
	}

	@Test
	public void aboutBoxShowsNameAndVersion() throws Exception {
		Ui.click(Ui.startProgram(), "Cancel");
		Ui.clickMenu(ImageMain.instance, "About");
		Window about = Ui.waitForWindow("About");
		// Labels are matched by exact text, so the "Version: " prefix must stay as written.
		assertNotNull(Ui.find(about, JLabel.class, ImageMain.productName));
		assertNotNull(Ui.find(about, JLabel.class, "Version: " + ImageMain.fullVersion));
		Ui.click(about, "OK");
		Ui.waitForClose("About");
	}
}
