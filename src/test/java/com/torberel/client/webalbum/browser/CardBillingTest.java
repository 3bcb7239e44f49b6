package com.torberel.client.webalbum.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;

import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The studio makes its credit-card key pair from the storefront's key page; a customer pays an
 * order by card; the studio opens the order's billing page and reads the card, decrypted with its
 * password, and reads it again when it downloads the order.
 */
public class CardBillingTest {

	private static OnlineStudio studio;

	@BeforeClass
	public static void start() throws Exception {
		studio = new OnlineStudio();
		studio.account("ann@lee.example", "secret1");
	}

	private static void typePassword(Window dialog, final String password) throws Exception {
		final JPasswordField field = (JPasswordField) OnlineStudio.waitFor(dialog, JPasswordField.class, null);
		Ui.onEdt(() -> field.setText(password));
	}

	@Test(timeout = 180000)
	public void keyPairThenBillingInfoDecrypted() throws Exception {
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		OnlineStudio.logIn("ann@lee.example", "secret1");
		studio.webSignIn("ann@lee.example", "secret1", false);

		studio.follow("Credit-card key");
		Window setup = Ui.waitForWindow("Customer Credit Card Setup");
		OnlineStudio.press(setup, "I Understand");
		typePassword(setup, "secret1");
		OnlineStudio.press(setup, "Submit Password");
		studio.page("Credit-card key: set up");
		assertTrue(new File(studio.serverDir, "keys/1001.pub").exists());

		studio.follow("Web album groups");
		studio.page("Groups:");
		File album = new File(studio.serverDir, "albums").listFiles()[0];
		WebOrderDownloadTest.customerOrders("album_id=" + album.getName() + "\nname=Jane Prints\nimage.0=a.jpg\nsize.a.jpg.0=4 x 6=1=0=0\n"
				+ "card=4111111111111111|*|12/2030|*|Visa\n" + WebOrderDownloadTest.CUSTOMER);
		studio.follow("Home");
		studio.follow("billing");
		Window ask = Ui.waitForWindow("Enter Password");
		typePassword(ask, "secret1");
		OnlineStudio.press(ask, "Submit");
		Window billing = Ui.waitForWindow("Billing Information");
		assertNotNull(OnlineStudio.waitFor(billing, JLabel.class, "4111111111111111"));
		assertNotNull(Ui.find(billing, JLabel.class, "12/2030"));
		assertNotNull(Ui.find(billing, JLabel.class, "jane@smith.example"));
		// the card file came to this computer and left the server
		File[] orders = new File(studio.serverDir, "orders").listFiles((d, n) -> n.endsWith(".enc"));
		assertFalse(orders.length > 0);
		Ui.onEdt(billing::dispose);

		// the order's download shows the card again, from the file on this computer
		studio.follow("Home");
		studio.follow("download");
		ask = Ui.waitForWindow("Enter Password");
		typePassword(ask, "secret1");
		OnlineStudio.press(ask, "Submit");
		billing = Ui.waitForWindow("Billing Information");
		assertNotNull(OnlineStudio.waitFor(billing, JLabel.class, "4111111111111111"));
	}
}
