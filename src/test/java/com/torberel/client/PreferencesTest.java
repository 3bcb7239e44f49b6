/*
 * Four tests share one home and one main window, both set up once, and each opens Preferences from
 * the menu and changes settings on its pages. Each test closes the dialog with Save & Close or
 * Cancel and checks the values held by AppSettings, OrderManagementPrefs or PhotoOnePreferences.
 * Where a value must persist, the test calls reload and checks it again. The helpers find buttons
 * by component name, collect text fields in tree order, and poll the remote location list until a
 * share appears.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.network.RemoteLocation;
import com.torberel.core.manage.order.OrderManagementPrefs;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Setup → Preferences as a person uses it: settings changed on several pages are in use once the
 * dialog is saved, and a new start reads them back.
 */
public class PreferencesTest {

	private static ImageMain main;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
	}

	/**
	 * Depth-first search by getName, not by the visible text; it returns the first match in
	 * component order, or null when none is found.
	 */
	private static AbstractButton named(Container c, String name) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && name.equals(children[i].getName()))
				return (AbstractButton) children[i];
			if (children[i] instanceof Container) {
				AbstractButton found = named((Container) children[i], name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void settingsOfSeveralPagesAreUsedAndKept() throws Exception {
		Ui.clickMenu(main, "Preferences");
		Window prefs = Ui.waitForWindow("Preferences");
		final AbstractButton noFade = named(Ui.page(prefs, "SlideShow"), "NoTrans");
		// The current value is read first so the test can check that it flipped, whichever way it
		// started.
		final boolean resolutionCheck = AppSettings.isResolutionCheckSupported();
		final AbstractButton warnings = (AbstractButton) Ui.find(Ui.page(prefs, "Images"), AbstractButton.class, "Show resolution warnings");
		Ui.onEdt(new Runnable() {
			public void run() {
				noFade.doClick();
				warnings.doClick();
			}
		});
		Ui.click(prefs, "Save & Close");
		// Allows up to 100 × 100 ms = 10 s for the dialog to hide after saving.
		for (int i = 0; i < 100 && prefs.isShowing(); i++)
			Thread.sleep(100);
		assertFalse(prefs.isShowing());
		assertEquals("no-fade", AppSettings.getSlideShowTransition());
		assertEquals(!resolutionCheck, AppSettings.isResolutionCheckSupported());

		// reload reads the settings again from storage, so equal values here show the change was
		// stored, not only held in memory.
		AppSettings.reload();
		assertEquals("no-fade", AppSettings.getSlideShowTransition());
		assertEquals(!resolutionCheck, AppSettings.isResolutionCheckSupported());
	}

	@Test(timeout = 60000)
	public void orderAutomationTurnedOnAndCancelledStaysOff() throws Exception {
		Ui.clickMenu(main, "Preferences");
		Window prefs = Ui.waitForWindow("Preferences");
		Ui.click(Ui.page(prefs, "Storefront Order Automation"), "Turn Storefront Order Automation On");
		// An empty task through Ui.onEdt acts as a barrier for the event-thread work queued by the
		// click, before the preference is read.
		Ui.onEdt(() -> {});
		assertEquals("true", OrderManagementPrefs.getGlobalPref(OrderManagementPrefs.ORDER_MANAGEMENT_ENABLED_KEY));
		Ui.click(prefs, "Cancel");
		Ui.waitForClose("Preferences");
		// Turning the automation on takes effect at once, as checked above; Cancel must set it
		// back to "false".
		assertEquals("false", OrderManagementPrefs.getGlobalPref(OrderManagementPrefs.ORDER_MANAGEMENT_ENABLED_KEY));
	}

	/**
	 * Adds JTextField instances in component order; a text field is not searched further even
	 * though it is also a Container.
	 */
	private static void fields(Container c, List into) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof JTextField)
				into.add(children[i]);
			else if (children[i] instanceof Container)
				fields((Container) children[i], into);
		}
	}

	/** Adds the share through the Networking page, entering the computer in the dialog that asks for it. */
	private static Window addRemote(Window prefs, File share) throws Exception {
		Ui.click(Ui.page(prefs, "Networking"), "Add Remote Location");
		Ui.chooseFile(share);
		return Ui.waitForWindow("Add Remote Computer");
	}

	/**
	 * Polls up to 100 × 100 ms and then returns null, so a share that never appears costs about 10
	 * s.
	 */
	private static String remoteName(File share) throws InterruptedException {
		for (int i = 0; i < 100 && find(share) == null; i++)
			Thread.sleep(100);
		return find(share);
	}

	/**
	 * Matches when the share's path ends with the location's root path, and returns the first such
	 * location's name or null.
	 */
	private static String find(File share) {
		List remotes = AppSettings.getRemoteLocations();
		for (int i = 0; i < remotes.size(); i++)
			if (share.getPath().endsWith(((RemoteLocation) remotes.get(i)).getRoot().getPath()))
				return ((RemoteLocation) remotes.get(i)).getName();
		return null;
	}

	@Test(timeout = 60000)
	public void remoteComputersAreAddedByNameAndByAddress() throws Exception {
		File byName = new File(Files.createTempDirectory("remote").toFile(), "studio");
		File byAddress = new File(Files.createTempDirectory("remote").toFile(), "office");
		assertTrue(byName.mkdir() && byAddress.mkdir());
		Ui.clickMenu(main, "Preferences");
		Window prefs = Ui.waitForWindow("Preferences");

		Window host = addRemote(prefs, byName);
		List entries = new ArrayList();
		fields(host, entries);
		// The first field holds the computer's name; the IP address fields follow it at indexes 1
		// to 4.
		Ui.type((JTextField) entries.get(0), "localhost");
		Ui.click(host, "OK");
		Ui.waitForClose("Add Remote Computer");
		assertEquals("localhost", remoteName(byName));

		host = addRemote(prefs, byAddress);
		entries.clear();
		fields(host, entries);
		Ui.click(host, "Add by IP address");
		String[] octets = { "127", "0", "0", "-1" };
		for (int i = 0; i < 4; i++)
			Ui.type((JTextField) entries.get(i + 1), octets[i]);
		Ui.click(host, "OK");
		Ui.click(Ui.waitForWindow("Invalid IP"), "OK");
		Ui.waitForClose("Invalid IP");
		assertTrue(host.isShowing());
		// remoteName waits its full 10 s here before returning null.
		assertEquals(null, remoteName(byAddress));
		Ui.type((JTextField) entries.get(4), "1");
		Ui.click(host, "OK");
		Ui.waitForClose("Add Remote Computer");
		assertEquals("localhost", remoteName(byAddress));

		Ui.click(prefs, "Save & Close");
		Ui.waitForClose("Preferences");
		AppSettings.reload();
		assertEquals("localhost", remoteName(byName));
		assertEquals("localhost", remoteName(byAddress));
	}

	@Test(timeout = 60000)
	public void photoOneFolderIsChosenAndAMissingOneRefused() throws Exception {
		File folder = Files.createTempDirectory("photoone").toFile();
		Ui.clickMenu(main, "Preferences");
		Window prefs = Ui.waitForWindow("Preferences");
		Container photoOne = Ui.page(prefs, "PhotoOne Integration");
		Ui.click(photoOne, "Enable PhotoOne integration");
		JTextField path = (JTextField) Ui.find(photoOne, JTextField.class, null);
		// A folder that does not exist is refused on save with Bad PhotoOne Path, and the dialog
		// stays open.
		Ui.type(path, new File(folder, "missing").getPath());
		Ui.click(prefs, "Save & Close");
		Ui.click(Ui.waitForWindow("Bad PhotoOne Path"), "OK");
		Ui.waitForClose("Bad PhotoOne Path");
		assertTrue(prefs.isShowing());

		Ui.click(photoOne, "Browse");
		Ui.chooseFile(folder);
		// The chosen folder reaches the field later, so this waits up to 10 s for the text to
		// match.
		for (int i = 0; i < 100 && !folder.getPath().equals(path.getText()); i++)
			Thread.sleep(100);
		Ui.click(prefs, "Save & Close");
		Ui.waitForClose("Preferences");
		// The stored path is compared in absolute form, both before and after reload.
		assertEquals(folder.getAbsoluteFile(), PhotoOnePreferences.getPhotoOnePath());
		PhotoOnePreferences.reload();
		assertEquals(folder.getAbsoluteFile(), PhotoOnePreferences.getPhotoOnePath());
	}
}
