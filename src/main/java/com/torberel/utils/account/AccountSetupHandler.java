/*
 * Validates the new-account form, creates or updates the account on the server through
 * WebAlbumConfig, and reports the result to a listener as a "new_account_setup" property change.
 * submit first copies the form into the shared CustomerData. It then runs its checks in a fixed
 * order and stops at the first one that fails, showing a warning dialog. createAccount runs only
 * when every check passes. createAccount registers a new account, or updates the one this handler
 * already created, then makes its photographer ID active, applies its registered components, saves
 * the login preferences and rebuilds the menu bar. cancel fires the same property with
 * "operation_cancelled".
 */
package com.torberel.utils.account;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DigestUtil;
import com.torberel.utils.DialogUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AccountSetupHandler {

	/**
	 * Kept so the constructor can register it; it is subscribed only to "new_account_setup".
	 */
	PropertyChangeListener listener = null;
	PropertyChangeSupport changeSupport = null;

	/**
	 * The same CustomerData the caller passed in. saveFields writes into it, so the caller sees
	 * what the user typed.
	 */
	private CustomerData accountData = null;
	/**
	 * Set only at the end of a successful createAccount. On a later submit through the same
	 * handler, this flag steers createAccount to updateAccount instead of registering a second
	 * account.
	 */
	private boolean accountCreated = false;

	public AccountSetupHandler(PropertyChangeListener plistener, CustomerData pdata) {
		this.listener = plistener;
		this.accountData = pdata;
		this.changeSupport = new PropertyChangeSupport(this);
		// Every event uses the old value "operation_status_none", which always differs from the
		// new value, so PropertyChangeSupport never drops the event as unchanged.
		this.changeSupport.addPropertyChangeListener("new_account_setup", this.listener);
	}

	protected void submit(NewAccountPanel newAccountPanel) {

		// Runs before any check, so the entered values are kept in accountData even when a check
		// below rejects the form and returns early.
		saveFields(newAccountPanel);
		// Fields are compared with "" exactly, without trimming, so a field of spaces passes here.
		// The website field is not checked and may be left empty.
		if ("".equals(newAccountPanel.firstNameField.getText())
				|| "".equals(newAccountPanel.lastNameField.getText())
				|| "".equals(newAccountPanel.studioNameField.getText())
			    || "".equals(newAccountPanel.phoneNumberField.getText())
				|| "".equals(newAccountPanel.addressLine1Field.getText())
				|| "".equals(newAccountPanel.cityField.getText())
				|| "".equals(newAccountPanel.stateField.getText())
				|| "".equals(newAccountPanel.zipCodeField.getText())
				|| "".equals(newAccountPanel.emailField.getText())
				|| "".equals(newAccountPanel.confirmEmailField.getText())
				|| "".equals(newAccountPanel.passwordField.getText())
				|| "".equals(newAccountPanel.confirmPasswordField.getText())) {
			DialogUtils.showMessage(newAccountPanel.parent, "<html>Please fill in all fields.", "Enter all fields", JOptionPane.WARNING_MESSAGE);
			return;
		}
		else {
			// Only digits are counted, so punctuation and spaces do not matter: "(555) 123-4567"
			// has 10 digits and passes, while "555-1234" has 7 and is rejected.
			char[] phoneNumberChars = newAccountPanel.phoneNumberField.getText().toCharArray();
			int phoneNumberLength = 0;
			for (int i=0; i<phoneNumberChars.length; i++) if (Character.isDigit(phoneNumberChars[i])) ++phoneNumberLength;
			if (phoneNumberLength < 10) {
				DialogUtils.showMessage(newAccountPanel.parent, "<html>Please enter a valid phone number, <p>including your area code.", "Enter VALID phone number", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Only the length is tested, without trimming: "NY" and "ny" pass, while "N.Y." (4
			// characters) is rejected.
			if (newAccountPanel.stateField.getText().length() != 2) {
				DialogUtils.showMessage(newAccountPanel.parent, "<html>Your state can only contain two characters. For<p>instance, you should enter 'NY' instead of 'New York'.", "Invalid State", JOptionPane.WARNING_MESSAGE);
				return;
			}

			String emailEntry = newAccountPanel.emailField.getText();
			if ((emailEntry.indexOf("@") == -1) || (emailEntry.indexOf(".") == -1)){
				DialogUtils.showMessage(newAccountPanel.parent, "<html>Please enter a valid email address.", "Enter valid email address", JOptionPane.WARNING_MESSAGE);
				return;
			}

			//Validate that the email confirmation matches
			if (!emailEntry.equals(newAccountPanel.confirmEmailField.getText())) {
				DialogUtils.showMessage(newAccountPanel.parent, "<html>The 'Email Address' and 'Confirm Email' fields do not match.<p>Please make sure they are identical.", "Mismatched email address", JOptionPane.WARNING_MESSAGE);
				return;
			}

			//Validate password (must be six characters or more)
			String password = newAccountPanel.passwordField.getText().trim();
			// The password is trimmed first, so "  abc  " counts as 3 characters and is rejected.
			// The confirm field is trimmed the same way before the comparison below.
			if(password.toCharArray().length < 6) {
				DialogUtils.showMessage(newAccountPanel.parent, "<html>Your password must be at least 6 characters long.", "Must be 6 characters", JOptionPane.WARNING_MESSAGE);
				return;
			}
			else {
				if(!password.equals(newAccountPanel.confirmPasswordField.getText().trim())) {
					DialogUtils.showMessage(newAccountPanel.parent, "<html>The 'Create Password' and 'Confirm Password' fields do not match.<p>Please make sure they are identical.", "Mismatched password", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}

			//Validate that the email address is unique
			boolean emailUsed = false;

			// No photographer ID means no account has been registered yet, so the only test is
			// whether the email is already taken on the server.
			if ((Registration.getPhotographerId() == null) || ("".equals(Registration.getPhotographerId()))) {

				//if it's a new account (Photographer ID hasn't been assigned yet) then just make sure this email is unique
				try {
					emailUsed = WebAlbumConfig.isEmailInUse(emailEntry);
				} catch (IOException e) {
					// A server failure is shown to the user and submit returns without firing an
					// event, so the user stays on the form.
					e.printStackTrace();
					newAccountPanel.showError(null, e.toString());
					return;
				}
			} else if ((Registration.getPhotographerId() != null) && (!"".equals(Registration.getPhotographerId()))) {

				//If they've changed their email and a photographer ID has been assigned
				if (Registration.getPhotographerId() != null && !"".equals(Registration.getPhotographerId())) {
					// With an ID already assigned, the uniqueness check runs only when the email
					// differs from the one stored for that ID. Resubmitting your own unchanged
					// address is therefore not treated as in use.
					String oldEmail;
					try {
						oldEmail = WebAlbumConfig.getEmailAddress(Registration.getPhotographerId());
						if (!emailEntry.equals(oldEmail)) {
							emailUsed = WebAlbumConfig.isEmailInUse(emailEntry);
						}
					} catch (IOException e) {
						e.printStackTrace();
						newAccountPanel.showError(null, e.toString());
						return;
					}
				}
			}

			// emailUsed stays false when the email was unchanged, so this dialog shows only after
			// a server lookup returned true.
			if(emailUsed) {
				DialogUtils.showMessage(newAccountPanel.parent, "<html>There is an account that already exists for <p>the email address that you specified. Please <p>use a different email address.", "Email address used", JOptionPane.WARNING_MESSAGE);
				return;
			}

			//attempt to create account in the database
			//if successful, store the photographer ID
			if (createAccount(newAccountPanel)) {

				//a new account has been created so registration is required
				AppSettings.registrationRequired(true);
				// The registration flag is saved before the event fires, so the listener already
				// sees the persisted setting.
				AppSettings.save();
				changeSupport.firePropertyChange("new_account_setup", "operation_status_none", "operation_continue");
			}
		}

	}

	/**
	 * Copies all thirteen form fields untrimmed, replacing any values from an earlier submit. This
	 * includes the website field, which submit never validates.
	 */
	private void saveFields(NewAccountPanel newAccountPanel) {
		accountData.setAttribute2(CustomerData.firstName,newAccountPanel.firstNameField.getText());
		accountData.setAttribute2(CustomerData.lastName, newAccountPanel.lastNameField.getText());
		accountData.setAttribute2(CustomerData.studioName, newAccountPanel.studioNameField.getText());
		accountData.setAttribute2(CustomerData.phoneNumber, newAccountPanel.phoneNumberField.getText());
		accountData.setAttribute2(CustomerData.addressLine1, newAccountPanel.addressLine1Field.getText());
		accountData.setAttribute2(CustomerData.city, newAccountPanel.cityField.getText());
		accountData.setAttribute2(CustomerData.state, newAccountPanel.stateField.getText());
		accountData.setAttribute2(CustomerData.zipCode, newAccountPanel.zipCodeField.getText());
		accountData.setAttribute2(CustomerData.webSite, newAccountPanel.websiteField.getText());
		accountData.setAttribute2(CustomerData.emailAddress, newAccountPanel.emailField.getText());
		accountData.setAttribute2(CustomerData.confirmedEmailAddress, newAccountPanel.confirmEmailField.getText());
		accountData.setAttribute2(CustomerData.password, newAccountPanel.passwordField.getText());
		accountData.setAttribute2(CustomerData.confirmedPassword, newAccountPanel.confirmPasswordField.getText());
	}

	private boolean createAccount(NewAccountPanel newAccountPanel) {
		// The password is trimmed before it is digested, matching LoginHandler.submitLogin, which
		// digests the trimmed login entry. The same digest is sent with setAccountPassword and
		// later saved with WebAlbumPreferences.setPw.
		String accountKey = DigestUtil.digest(accountData.getAttribute(CustomerData.password).trim().getBytes());

		String photographerID = null;
		ArrayList registeredComponents = null;
		boolean insertSuccess = false;

		try {
			// The update path needs both an assigned ID and accountCreated. An ID that exists
			// without this handler having created the account goes to registerAccount instead.
			if ((Registration.getPhotographerId() != null) && (!"".equals(Registration.getPhotographerId())) && (accountCreated)) {
				String result = WebAlbumConfig.updateAccount(Registration.getPhotographerId(),accountData.getAttribute(CustomerData.firstName),accountData.getAttribute(CustomerData.lastName),accountData.getAttribute(CustomerData.emailAddress),accountData.getAttribute(CustomerData.studioName),accountData.getAttribute(CustomerData.phoneNumber),accountData.getAttribute(CustomerData.addressLine1),accountData.getAttribute(CustomerData.city),accountData.getAttribute(CustomerData.state),accountData.getAttribute(CustomerData.zipCode),accountData.getAttribute(CustomerData.webSite));
				insertSuccess = WebAlbumConfig.setAccountPassword(accountData.getAttribute(CustomerData.emailAddress), accountKey);
				// photographerID stays null unless the server answers "accept", and the null check
				// below turns that into the generic error.
				if ("accept".equals(result))
				  photographerID = Registration.getPhotographerId();
			}
			else {
				photographerID = WebAlbumConfig.registerAccount(false, accountData.getAttribute(CustomerData.firstName), accountData.getAttribute(CustomerData.lastName), accountData.getAttribute(CustomerData.emailAddress), accountData.getAttribute(CustomerData.studioName), accountData.getAttribute(CustomerData.phoneNumber), accountData.getAttribute(CustomerData.addressLine1), accountData.getAttribute(CustomerData.city), accountData.getAttribute(CustomerData.state), accountData.getAttribute(CustomerData.zipCode), accountData.getAttribute(CustomerData.webSite));
				// When registerAccount answers "user_exists", the || short-circuits, so no
				// password is stored for that email. insertSuccess becomes true so the flow
				// reaches the "user_exists" branch below rather than the generic error.
				insertSuccess = "user_exists".equals(photographerID) || WebAlbumConfig.setAccountPassword(accountData.getAttribute(CustomerData.emailAddress), accountKey);
			}
		} catch (IOException e) {
			e.printStackTrace();
			DialogUtils.showMessage(newAccountPanel.parent, "<html>There was an error creating your account with <p>TorbeRel. Please wait a few seconds and press the <p>Next > button again. If this problem persists please <p>report the following error to TorbeRel:<p><p>", "Error creating account", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// A null ID or a failed password store leads to the generic error. For "user_exists", both
		// conditions pass, so that case falls to the next branch.
		if ((photographerID== null)||(insertSuccess == false)){
			DialogUtils.showMessage(newAccountPanel.parent, "<html>There was an error creating your account with <p>TorbeRel. Please wait a few seconds and press the <p>Next > button again. If this problem persists please <p>report the following error to TorbeRel:<p><p>" +
					"Error inserting user into the database.", "Error creating account", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else if("user_exists".equals(photographerID)) {
			DialogUtils.showMessage(newAccountPanel.parent, "<html>There was an error creating your account with TorbeRel<p>because there is already an existing account with<p>the email address you entered. Please use the < Back<p>button to go back and enter in a different email address.<p>If you continue to get this error, please report it to <p>TorbeRel.", "Error creating account", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else {
			//now download and store the registered components for the first time
			String email = accountData.getAttribute(CustomerData.emailAddress);
			try {
				// Components are fetched before anything is changed, so a failure here leaves
				// Registration, accountData and the preferences untouched.
				registeredComponents = WebAlbumConfig.getRegisteredComponents(photographerID);
			} catch (IOException e) {
				e.printStackTrace();
				newAccountPanel.showError("<html>There was an error creating your account with <p>TorbeRel. Please wait a few seconds and press the <p>Next > button again. If this problem persists please <p>report the following error to TorbeRel:<p><p>", e.toString());
				return false;
			}

			//now make the newly registered account active
			Registration.setPhotographerId(photographerID);
			// The new ID is mirrored into accountData, so later readers of
			// CustomerData.photographerId see the active account.
			accountData.setAttribute2(CustomerData.photographerId, photographerID);

			//apply the registered components
			Registration.applyRegisteredComponents(registeredComponents);

			// Stores the email and password digest with remember-login on, so the stored
			// credentials are the same digest the server received.
			WebAlbumPreferences.setUid(accountData.getAttribute(CustomerData.emailAddress));
			WebAlbumPreferences.setPw(accountKey);
			WebAlbumPreferences.setRememberLogin(true);
			WebAlbumPreferences.save();

			// The menu bar is rebuilt after applyRegisteredComponents, so it reflects the
			// components just applied.
			ImageMain.instance.rebuildMenuBar();

			// Setting this last means any earlier failure path leaves it unchanged, and the next
			// submit would register again.
			accountCreated = true;
			return true;
		}
	}

	/**
	 * Fires on the same property as a successful submit; listeners tell the two apart by the new
	 * value.
	 */
	protected void cancel() {
		changeSupport.firePropertyChange("new_account_setup", "operation_status_none", "operation_cancelled");
	}
}
