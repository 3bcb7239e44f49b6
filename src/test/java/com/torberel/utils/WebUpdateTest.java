package com.torberel.utils;

import com.torberel.client.registration.Registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.torberel.utils.maskfilesUpdate.MaskFileSyncTest.read;
import static com.torberel.utils.maskfilesUpdate.MaskFileSyncTest.write;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabRegistry;
import com.torberel.testing.Ui;
import com.torberel.utils.maskfilesUpdate.MaskFileSyncTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * "Check for updates" against the update server stand-in on the loopback, in the trial as a new
 * user has it: a newer lab file and a lab template set are listed, downloaded and installed, and
 * a second check finds nothing to do.
 */
public class WebUpdateTest {

	private static File serverDir;

	@BeforeClass
	public static void useServer() throws Exception {
		serverDir = MaskFileSyncTest.serverDir();
		// A fresh install folder for each run, set before the test body runs.
		System.setProperty("torberel.install", Files.createTempDirectory("install").toString());
	}

	@Test
	public void checkForUpdatesInstallsNewerLabAndTemplates() throws Exception {
		File labUpdates = new File(serverDir, "updates/labs/1");
		// Called before the labs folder is read below; its result is not used here.
		LabRegistry.getInstance();
		String lab = read(new File(AppSettings.getLabsDir(), "1.lab"));
		// The offered lab is the installed one with a changed name, so finding "Demo Lab 2" after
		// the install shows that the file was replaced.
		zip(new File(labUpdates, "lab.zip"), "lab.xml", lab.replace("Demo Lab", "Demo Lab 2"));
		// Each descriptor gives a version and the folder its zip goes to. The 2 here is expected
		// later as the content of 1.lab.log.
		write(new File(labUpdates, "lab.zip.xml"), "<update-file><version>2</version><file-location>lab-settings-dir</file-location></update-file>");
		zip(new File(labUpdates, "templates.zip"), "Frames/frame.xml", "<template/>");
		write(new File(labUpdates, "templates.zip.xml"), "<update-file><version>3</version><file-location>lab-templates-dir</file-location></update-file>");
		write(new File(labUpdates, "description.html"), "New prices and frames");

		Registration.startRegistrationCheck(0);
		TestMain main = new TestMain();
		// The flow is tested as a new user has it, in trial mode.
		assertTrue(main.isTrialMode());
		assertEquals(null, main.openProject(ImageProject.createNewProject("Update", LabRegistry.getInstance().getLab("1"))));
		Ui.clickMenu(main, "Check for Updates");
		// Polls for up to about 30 seconds.
		Dialog prompt = waitForDialog("Web Update");
		assertTrue(hasLabel(prompt, "New prices and frames"));
		assertTrue(hasLabel(prompt, "Total download size"));
		click(prompt, "Update");
		// TestMain's exitApplication disposes the window and releases this latch. The wait fails
		// after 30 seconds if it is never called.
		click(waitForDialog("Download Complete!"), "OK");
		assertTrue(main.exited.await(30, TimeUnit.SECONDS));

		// indexOf > 0: the new name occurs after the start of the file.
		assertTrue(read(new File(AppSettings.getLabsDir(), "1.lab")).indexOf("Demo Lab 2") > 0);
		assertEquals("2", read(new File(AppSettings.getLabsDir(), "1.lab.log")));
		assertEquals("<template/>", read(new File(AppSettings.getLabTemplatesDir("1"), "Frames/frame.xml")));
		// The template log is named after the lab id and sits beside that lab's template folder.
		assertEquals("3", read(new File(AppSettings.getLabTemplatesDir("1").getParentFile(), "1.log")));

		Ui.clickMenu(main, "Check for Updates");
		// With versions 2 and 3 both installed and offered, no offered file is newer.
		click(waitForDialog("No update necessary"), "OK");
		// No LabTemp1 folder may be left in the data folder after the check.
		assertFalse(new File(AppSettings.getDataDir(), "LabTemp1").exists());

		// a server version with one more part than the installed one is newer
		write(new File(labUpdates, "lab.zip.xml"), "<update-file><version>2.1</version><file-location>lab-settings-dir</file-location></update-file>");
		// 2.1 is offered against the installed 2.
		Ui.clickMenu(main, "Check for Updates");
		// Finding the dialog is the pass condition; waitForDialog throws if it never shows.
		waitForDialog("Web Update");
	}

	/** The main window; the program's end is only noted. */
	static class TestMain extends ImageMain {
		/**
		 * One count, released by the first call of exitApplication.
		 */
		final CountDownLatch exited = new CountDownLatch(1);

		public void exitApplication() {
			dispose();
			exited.countDown();
		}
	}

	private static Dialog waitForDialog(String title) throws InterruptedException {
		// 300 tries at 100 ms each. Only dialogs that are showing and have exactly this title
		// count.
		for (int i = 0; i < 300; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (windows[w] instanceof Dialog && windows[w].isShowing() && title.equals(((Dialog) windows[w]).getTitle()))
					return (Dialog) windows[w];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static void click(Container c, final String text) {
		final AbstractButton button = (AbstractButton) find(c, AbstractButton.class, text);
		// invokeLater is used instead of invokeAndWait because a click that opens a modal dialog
		// would not return until that dialog closes. That would block the test thread that has to
		// find the dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	private static boolean hasLabel(Container c, String text) {
		return find(c, JLabel.class, text) != null;
	}

	private static Component find(Container c, Class type, String text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])) {
				// The cast assumes that the type is JLabel or an AbstractButton type. A component
				// without text gives null, and the null check skips it.
				String t = children[i] instanceof JLabel ? ((JLabel) children[i]).getText() : ((AbstractButton) children[i]).getText();
				// A substring match, so "OK" also matches any longer text that contains it. The
				// first match in depth-first order wins.
				if (t != null && t.indexOf(text) >= 0)
					return children[i];
			}
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void zip(File file, String entry, String text) throws Exception {
		// The parent is made first because the lab's update folder may not exist yet.
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(text.getBytes("UTF-8"));
		// Closing writes the zip's closing directory; without it the file could not be read as a
		// zip.
		zip.close();
	}
}
