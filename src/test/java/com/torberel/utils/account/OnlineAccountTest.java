package com.torberel.utils.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new studio makes its online account from the Storefront tab (a phone number without its area
 * code is refused first) and its storefront's web address (another studio's is refused), then logs
 * out and in again. The account is the stand-in's.
 */
public class OnlineAccountTest {

	/**
	 * Created once before the test; its main window and server folder are used throughout.
	 */
	private static OnlineStudio studio;

	@BeforeClass
	public static void start() throws Exception {
		studio = new OnlineStudio();
	}

	/**
	 * Two minutes for the whole flow, so a dialog that never appears fails the test instead of
	 * hanging it.
	 */
	@Test(timeout = 120000)
	public void createAccountThenLogOutAndIn() throws Exception {
		FileWriter plans = new FileWriter(new File(studio.serverDir, "plans.properties"));
		// One plan, id 2, with fields split by "|*|". The storefront step shows it as "Basic
		// ($9.95/month)", which is pressed below.
		plans.write("2=plan_name=Basic|*|monthly_fee=9.95|*|prorated_fee=4.00\n");
		plans.close();

		OnlineStudio.press(studio.main, "Online Account & Storefront");
		Window setup = Ui.waitForWindow("Account Setup");
		final NewAccountPanel form = (NewAccountPanel) Ui.find(setup, NewAccountPanel.class, null);
		// Swing fields are set on the event thread.
		Ui.onEdt(() -> {
			form.firstNameField.setText("Ann");
			form.lastNameField.setText("Lee");
			form.studioNameField.setText("Lee Studio");
			// Seven digits with no area code; the form refuses this below.
			form.phoneNumberField.setText("555-1234");
			form.addressLine1Field.setText("1 Main St");
			form.cityField.setText("Springfield");
			form.stateField.setText("IL");
			form.zipCodeField.setText("62701");
			form.emailField.setText("ann@lee.example");
			form.confirmEmailField.setText("ann@lee.example");
			form.passwordField.setText("secret1");
			form.confirmPasswordField.setText("secret1");
		});
		Ui.click(form, "Continue");
		Ui.click(Ui.waitForWindow("Enter VALID phone number"), "OK");
		// list() on a folder that does not exist gives null, so the refused form created no
		// account.
		assertEquals(null, new File(studio.serverDir, "accounts").list());
		// another studio's storefront on the stand-in
		new File(studio.serverDir, "accounts").mkdirs();
		// This account holds "bobstudio", the address tried first at the storefront step.
		FileWriter bob = new FileWriter(new File(studio.serverDir, "accounts/500.properties"));
		bob.write("email=bob@kent.example\nstorefront=bobstudio\n");
		bob.close();

		// With the area code added, the form goes on to the storefront step.
		Ui.onEdt(() -> form.phoneNumberField.setText("217-555-1234"));
		Ui.click(form, "Continue");
		// the storefront step offers the stand-in's plans; another studio's address is refused, a free one taken
		OnlineStudio.press(setup, "Basic ($9.95/month)");
		final SetupRequest storefront = (SetupRequest) Ui.find(setup, SetupRequest.class, null);
		Ui.type(storefront.addressField, "bobstudio");
		Ui.click(storefront, "Continue >");
		Ui.click(Ui.waitForWindow("Address Not Available"), "OK");
		Ui.type(storefront.addressField, "leestudio");
		Ui.click(storefront, "Continue >");
		// Reaching this label means the address step has passed.
		OnlineStudio.waitFor(setup, JLabel.class, "Secure Storefront Signup");
		Properties account = new Properties();
		account.load(new java.io.FileInputStream(new File(studio.serverDir, "accounts/1001.properties")));
		assertEquals("217-555-1234", account.getProperty("phone"));
		assertEquals("1001", Registration.getPhotographerId());
		assertEquals("leestudio", account.getProperty("storefront"));
		// Closes the setup window as its close button would, sent on the event thread.
		Ui.onEdt(() -> setup.dispatchEvent(new WindowEvent(setup, WindowEvent.WINDOW_CLOSING)));

		// the remembered login opens the account page
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		OnlineStudio.press(studio.main, "Logout");
		// The account page shows the remembered login before the logout.
		assertNotNull(Ui.find(studio.main, JLabel.class, "Currently logged in as: <b>ann@lee.example"));
		Ui.click(Ui.waitForWindow("Are you sure you want to logout?"), "Yes");
		// logged out, the home page offers the demo of a new customer
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		// Logging out has cleared both stored ids.
		assertEquals("", Registration.getPhotographerId());
		assertEquals("", WebAlbumPreferences.getUid());

		Window login = Ui.waitForWindow("Account Setup");
		final LoginPanel existing = (LoginPanel) Ui.find(login, LoginPanel.class, null);
		Ui.onEdt(() -> {
			((JTabbedPane) existing.getParent()).setSelectedComponent(existing);
			existing.usernameField.setText("ann@lee.example");
			existing.passwordField.setText("secret1");
		});
		Ui.click(existing, "Login");
		OnlineStudio.press(studio.main, "Logout");
		assertNotNull(Ui.find(studio.main, JLabel.class, "Currently logged in as: <b>ann@lee.example"));
		// Logging in has restored the same photographer id.
		assertEquals("1001", Registration.getPhotographerId());
	}
}
