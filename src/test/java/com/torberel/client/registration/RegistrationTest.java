/*
 * Checks the paid modules' trial periods through Registration's static state. firstStart deletes
 * the saved product files and clears the photographer id so the next check starts every trial
 * afresh, and trialBegan writes one product's trial start, saves it and checks again. Dialogs that
 * a check shows are answered from a second thread by answer, which finds a showing window with the
 * named button, gathers its label and button texts and clicks the button on the event thread. The
 * dialog tests are skipped when there is no display.
 */
package com.torberel.client.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.torberel.client.ImageMain;
import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DigestUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 30-day trials of the paid modules, as a new user meets them; the clock is set by the test
 * (the trial start it writes into the product file). Registration goes to the storefront
 * stand-in, which hands it to the registration stand-in, which refuses it.
 */
public class RegistrationTest {

	/**
	 * Milliseconds in a day, as a long so that day counts times it stay in long arithmetic; 40
	 * days is 3,456,000,000, past the int range.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The six products that are checked one by one for their trial and registration state.
	 */
	private static final String[] PRODUCTS = { ProductInfo.DIGITAL_STUDIO_V5, ProductInfo.ALBUM_DESIGNER,
			ProductInfo.TEMPLATE_DESIGNER, ProductInfo.PRODUCTION_STUDIO, ProductInfo.PROJECTION_STUDIO,
			ProductInfo.IMAGE_ALIGNER };

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Set before anything reads the settings, so the data directory and product files live in
		// a fresh directory for this class.
		System.setProperty("torberel.home", Files.createTempDirectory("registration").toString());
		Ui.startServers(0);
		// the studio's online account on the storefront stand-in
		new File(Ui.storefrontDir, "accounts").mkdirs();
		// The password is stored as DigestUtil's digest of its bytes, so the log-in later must
		// give the same plain text.
		Files.write(new File(Ui.storefrontDir, "accounts/1001.properties").toPath(),
				("email=ann@studio.example\npassword=" + DigestUtil.digest("secret".getBytes()) + "\n").getBytes("ISO-8859-1"));
	}

	private static void firstStart() {
		// Deleting these files makes the next check behave as a first start; delete only returns
		// false when a file is absent.
		for (String name : new String[] { "product.xml", "product510.config", "product.config" }) {
			new File(AppSettings.getDataDir(), name).delete();
		}
		Registration.setPhotographerId("");
		Registration.startRegistrationCheck(0);
	}

	/** The product's trial began the given days ago; the program saves and starts again. */
	private static void trialBegan(String product, int daysAgo) {
		ProductInfo info = ProductInfo.findByName(product);
		// getCode indexes the item table; the start is a millisecond timestamp as a string, e.g.
		// 25 days ago is now minus 2,160,000,000.
		Registration.getItems()[info.getCode()] = new TrialRecord(info.getId(), String.valueOf(System.currentTimeMillis() - daysAgo * DAY));
		// Saving before the check means the checked state is read back from the written file, as
		// after a restart.
		Registration.saveRegistration();
		Registration.startRegistrationCheck(0);
	}

	/** Waits for a shown window with the button, clicks it, and gives the window's texts. */
	private static Future<String> answer(final String button) {
		// Each call gets its own thread, and the Future is read after the call that shows the
		// dialog; get returns the dialog's texts.
		return Executors.newSingleThreadExecutor().submit(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					// Only showing windows are searched, so hidden or disposed ones still listed
					// by getWindows are skipped.
					AbstractButton b = w.isShowing() ? find(w, button) : null;
					if (b != null) {
						StringBuilder text = new StringBuilder();
						// The texts are read before the click, while the dialog still shows them.
						texts(w, text);
						// after the shown event, which clears a JOptionPane's answer (see Ui.waitForWindow)
						synchronized (w.getTreeLock()) {
						}
						SwingUtilities.invokeLater(b::doClick);
						return text.toString();
					}
				}
				// Polls every 50 ms without end; only the test's timeout stops a wait for a dialog
				// that never shows.
				Thread.sleep(50);
			}
		});
	}

	/**
	 * Depth-first search for the first button whose text equals the given text exactly, or null
	 * when there is none.
	 */
	private static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			AbstractButton b = child instanceof Container ? find((Container) child, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Labels go one per line and buttons as [text], so a test can look for "[Register Now]";
	 * nested containers are walked in component order.
	 */
	private static void texts(Container c, StringBuilder text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) {
				text.append(((JLabel) child).getText()).append('\n');
			} else if (child instanceof AbstractButton) {
				text.append('[').append(((AbstractButton) child).getText()).append("]\n");
			}
			if (child instanceof Container) {
				texts((Container) child, text);
			}
		}
	}

	@Test
	public void firstStartBeginsTheTrials() {
		firstStart();
		assertTrue(Registration.getDefaultProductFile().exists());
		// A second check after the first start must still give full 30-day trials and no
		// registration for every product.
		Registration.startRegistrationCheck(0);
		for (String product : PRODUCTS) {
			assertEquals(product, 30, Registration.getDaysRemaining(product));
			assertFalse(product, Registration.isRegistered(product));
		}
	}

	@Test(timeout = 60000)
	public void aTrialWarnsInItsLastTenDaysAndRefusesAfterExpiry() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		firstStart();
		// Trial starts 25, 31 and 12 days back give 5 days left, an expired trial, and 18 days
		// left.
		trialBegan(ProductInfo.ALBUM_DESIGNER, 25);
		trialBegan(ProductInfo.PRODUCTION_STUDIO, 31);
		trialBegan(ProductInfo.TEMPLATE_DESIGNER, 12);
		assertEquals(5, Registration.getDaysRemaining(ProductInfo.ALBUM_DESIGNER));

		// The watcher starts before the check because the check's dialog holds this thread until a
		// button is pressed.
		Future<String> warning = answer("Continue");
		assertTrue(Registration.checkAlbumDesignerTrial(null));
		// Continue lets the check return true; the dialog text is also the failure message.
		assertTrue(warning.get(), warning.get().contains("5 days left") && warning.get().contains("[Register Now]"));

		Future<String> refusal = answer("Cancel");
		assertFalse(Registration.checkProductionStudioTrial(null));
		assertTrue(refusal.get(), refusal.get().contains("has expired") && refusal.get().contains("[Register Now]"));

		// 18 days left: no word (a dialog would hang the test until its timeout)
		assertTrue(Registration.checkTemplateDesignerTrial(null));
	}

	@Test(timeout = 60000)
	public void registerNowIsRefusedAndNothingIsUnlocked() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		firstStart();
		trialBegan(ProductInfo.IMAGE_ALIGNER, 40);
		// With nothing registered yet, the online refresh returns false.
		assertFalse(Registration.refreshOnlineData());
		SwingUtilities.invokeAndWait(ImageMain::new);

		// Register Now on the expired-trial dialog leads into the registration flow, while the
		// check itself still returns false.
		Future<String> expired = answer("Register Now");
		assertFalse(Registration.checkImageAlignerTrial(null));
		expired.get();
		// no registration on this computer yet: the studio logs in to its online account
		OnlineStudio.logIn("ann@studio.example", "secret");
		// Each answer is waited on in turn, since each dialog of the flow shows only after the one
		// before it is answered.
		answer("OK").get();
		answer("Update The Registration On This Computer").get();
		String result = answer("OK").get();
		assertTrue(result, result.contains("have not") && result.contains("purchased any pay components"));
		// Any Software Registration dialog left open is disposed on the event thread.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && "Software Registration".equals(((JDialog) w).getTitle())) {
				SwingUtilities.invokeAndWait(w::dispose);
			}
		}

		// After the refused registration, a fresh check must leave every product unregistered and
		// the image aligner at 0 days.
		Registration.startRegistrationCheck(0);
		for (String product : PRODUCTS) {
			assertFalse(product, Registration.isRegistered(product));
		}
		assertEquals(0, Registration.getDaysRemaining(ProductInfo.IMAGE_ALIGNER));
		Future<String> still = answer("Cancel");
		assertFalse(Registration.checkImageAlignerTrial(null));
		still.get();
	}
}
