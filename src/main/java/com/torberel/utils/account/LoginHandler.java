/*
 * Handles login for an existing account and changes of account password against the server through
 * WebAlbumConfig. Outcomes are reported as "existing_user_login" or "change_user_password"
 * property changes. Passwords are compared as DigestUtil digests. A successful login saves the
 * email and digest in WebAlbumPreferences, makes the photographer ID active, applies its
 * registered components and rebuilds the menu. Wrong passwords offer a "Send New Password" route
 * that canRetryLogin gates. changePassword checks the old password, validates and stores the new
 * digest, and, when the server reports a key pair for the account, generates and stores a new
 * pair.
 */
package com.torberel.utils.account;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.utils.DigestUtil;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.KeyCrypto;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class LoginHandler {
	PropertyChangeListener listener = null;
	PropertyChangeSupport changeSupport = null;

	private CustomerData accountData = null;
	/**
	 * Written only by changePassword, in its key-pair branch. Logging in through submitLogin does
	 * not change it.
	 */
	private boolean loggedIn = false;

	public LoginHandler(PropertyChangeListener plistener, CustomerData pdata) {
		this.listener = plistener;
		this.accountData = pdata;
		this.changeSupport = new PropertyChangeSupport(this);
		// The listener gets both login and password-change events, but cancel fires only
		// "existing_user_login".
		this.changeSupport.addPropertyChangeListener("existing_user_login", this.listener);
		this.changeSupport.addPropertyChangeListener("change_user_password", this.listener);
	}

	protected void submitLogin(LoginPanel loginPanel) {
		// Both entries are trimmed, so the digest matches the one AccountSetupHandler computed
		// from the trimmed password at account creation.
		String email = loginPanel.usernameField.getText().trim();
		String password = loginPanel.passwordField.getText().trim();

		// Recorded before the empty check, so accountData holds even a rejected entry.
		accountData.setAttribute2(CustomerData.loginEmailAddress,email);
		accountData.setAttribute2(CustomerData.loginEmailPassword,password);

		if("".equals(email) || "".equals(password)) {
			DialogUtils.showMessage(loginPanel.parent, "<html>Please enter a username (your email address) <p>and your TorbeRel account password.", "Enter Account Info", JOptionPane.WARNING_MESSAGE);
			return;
		}

		String passwordVerification = DigestUtil.digest(password.getBytes());

		String photographerId = null;
		try {
			// A null result means the server has no account for this email.
			photographerId = WebAlbumConfig.getPhotographerIdForEmail(email);
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showError(null, e.toString());
			return;
		}
		if(photographerId == null){
			DialogUtils.showMessage(loginPanel.parent, "<html>The username you specified does not <p>exist. Please try again.", "Incorrect Username", JOptionPane.WARNING_MESSAGE);
			return;
		}

		boolean isVerifiedPassword = false;
		ArrayList registeredComponents = null;

		try {
			// Registered components are fetched only after the password has been verified.
			isVerifiedPassword = this.verifyPassword(photographerId,passwordVerification);
			if (isVerifiedPassword)
			    registeredComponents = WebAlbumConfig.getRegisteredComponents(photographerId);
		} catch (IOException e) {
		  e.printStackTrace();
		  loginPanel.showError(null, e.toString());
		  return;
		}

		if(isVerifiedPassword){
			//save the username, password (Digest form -- NOT plain text)
			WebAlbumPreferences.setUid(email);
			// This is the digest computed above, the same value sent to verifyPassword.
			WebAlbumPreferences.setPw(passwordVerification);
			WebAlbumPreferences.setRememberLogin(true);
			WebAlbumPreferences.save();

			//now make the newly registered account active
			Registration.setPhotographerId(photographerId);
			accountData.setAttribute2(CustomerData.photographerId,photographerId);

			//apply the registered components
			Registration.applyRegisteredComponents(registeredComponents);

			ImageMain.instance.rebuildMenuBar();

			changeSupport.firePropertyChange("existing_user_login", "operation_status_none", "operation_continue");
		}
		else {
			String msg = "<html>Incorrect password. Please try again."+
					       "<p><p>If you have forgotten your password use <p>the Send New Password button to have a new <p>password emailed to you.";
			String[] btnLabels = {"Send New Password","Try Again"};
			// Option 0 is "Send New Password" and option 1, "Try Again", is the default. "Try
			// Again" or closing the dialog (CLOSED_OPTION, -1) does nothing further.
			int r = JOptionPane.showOptionDialog(loginPanel.parent, msg, "Incorrect Password", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					                                 null, btnLabels, btnLabels[1]);
			if(r==0){
				// The photographer ID just looked up by email is passed explicitly, because no
				// account has been made active yet.
				boolean canAttemptPasswordReset = canRetryLogin(loginPanel, photographerId);

				if(canAttemptPasswordReset)
				  loginPanel.showResetPassword();
			}
		}
	}//submit

	/**
	 * Uses the currently active photographer ID, for callers that are already logged in.
	 */
	protected boolean canRetryLogin(LoginPanel loginPanel) {
		return canRetryLogin(loginPanel, Registration.getPhotographerId());
	}

	private boolean canRetryLogin(LoginPanel loginPanel, String photographerId) {

		boolean isUnderLimit = false;
		try {
			// When hasKeyPair returns true, the user must get past showPasswordWarning before a
			// reset can proceed.
			isUnderLimit =  WebAlbumConfig.hasKeyPair(photographerId);
		} catch (IOException e) {
	      e.printStackTrace();
	      loginPanel.showError(null, e.toString());
	      return false;
	  	}

		if(isUnderLimit){
			int n = loginPanel.showPasswordWarning();
			// A result of 0, or closing the dialog, blocks the reset. Any other choice falls
			// through to true.
			if (n == 0 || n == JOptionPane.CLOSED_OPTION)
			  return false;
		}

		// Also reached when the account has no key pair, in which case no warning is shown.
		return true;
	}

	//authenticate the session for the given user
	protected boolean authenticateSession(LoginPanel loginPanel, String email) {

		//save in preferences
		try {
			// The preferences are saved before the session is checked, so the email stays stored
			// even when validation fails.
			WebAlbumPreferences.setUid(email);
			WebAlbumPreferences.setRememberLogin(true);
			WebAlbumPreferences.save();

			//see if the session was authenticated
			ArrayList validateSessionResponse = WebAlbumConfig.validateSession(email);

			// The response list holds the status in element 0 and, when the status is not
			// "success", an error message in element 1.
			if ("success".equals(validateSessionResponse.get(0))) {

				//session successfully authenticated
				return true;
			}//if success from validate session is returned

			//flag an error in authenticating the session
			else{
				loginPanel.showError(null, (String) validateSessionResponse.get(1));
			}
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showError(null, e.toString());
			return false;
		}

		// Reached after a non-success response has been shown to the user.
		return false;
	}

    //returns true if password verified
	private boolean verifyPassword(String photographerId,String passwordDigest) throws IOException{
		// The caller passes a digest, never the plain password.
		return WebAlbumConfig.verifyPassword(photographerId, passwordDigest);
	}//verifyPassword

	//Action upon clicking the "Save New Password" button on the Reset Password dialog
    protected void changePassword(LoginPanel loginPanel) {
    	// The raw, untrimmed entries are recorded first, so they are kept even if a check below
    	// returns early.
    	accountData.setAttribute2(CustomerData.changePwCurrentPassword,loginPanel.currentPasswordField.getText());
		accountData.setAttribute2(CustomerData.changePwNewPassword1,loginPanel.newPasswordField.getText());
		accountData.setAttribute2(CustomerData.changePwNewPassword2,loginPanel.confirmPasswordField.getText());

    	//Get the current username to verify current password
    	String email = null;

    	// In login mode the email comes from the server for the active account. Otherwise it is
    	// the typed reset email, used untrimmed.
    	if (loginPanel.loginMode){
    		try {
    		  email = WebAlbumConfig.getEmailAddress(Registration.getPhotographerId());
    		} catch (IOException e) {
    	      e.printStackTrace();
    	      loginPanel.showError(null, e.toString());
    	      return;
    	  	}
    	}
    	else
    	  email = loginPanel.resetEmailField.getText();

    	accountData.setAttribute2(CustomerData.forgotPasswordUsername,email);

    	//Test old password...
    	String oldPassword = DigestUtil.digest(loginPanel.currentPasswordField.getText().getBytes());
    	boolean passOldVer = false;
    	String photographerId = null;

    	try {
   		  photographerId = WebAlbumConfig.getPhotographerIdForEmail(email);
   		} catch (IOException e) {
   	      e.printStackTrace();
   	      loginPanel.showError(null, e.toString());
   	      return;
   	  	}
    	try {
			// If the email had no account, photographerId is null and is passed to verifyPassword
			// as is.
			passOldVer = this.verifyPassword(photographerId,oldPassword);
		} catch (IOException e) {
	  	  e.printStackTrace();
	  	  loginPanel.showError(null, e.toString());
	  	  return;
		}

    	if (passOldVer == false){
    		String msg = "<html>Your old password entry is incorrect. " +
    		             "<p><p><p>If you have forgotten your password use <p>" +
    		             "the Send New Password button to have a new <p>" +
    		             "password emailed to you.";
    		String[] btnLabels = {"Send New Password","Try Again"};
			int r = JOptionPane.showOptionDialog(loginPanel.parent, msg, "Incorrect Password", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					 null, btnLabels, btnLabels[1]);
			if(r==0){
				boolean canAttemptPasswordReset = canRetryLogin(loginPanel, photographerId);

				if(canAttemptPasswordReset){
					// Uses the email saved in the preferences, not the one resolved above.
					authenticateSession(loginPanel, WebAlbumPreferences.getUid());

					// The current-password field is cleared and focused so the user can try again.
					if (loginPanel.currentPasswordField!=null){
						loginPanel.currentPasswordField.setText("");
						loginPanel.currentPasswordField.grabFocus();
					}
				}
			}
			return;
    	}

    	String passwordEntry = loginPanel.newPasswordField.getText().trim();

    	// Same rule as account creation: at least 6 characters after trimming.
    	if (passwordEntry.toCharArray().length < 6){
    		DialogUtils.showMessage(loginPanel.dialog, "<html>Your password must be at least 6 characters long.", "Must be 6 characters", JOptionPane.WARNING_MESSAGE);
    		return;
    	}

    	if (false == passwordEntry.equals(loginPanel.confirmPasswordField.getText().trim())){
    		DialogUtils.showMessage(loginPanel.dialog, "<html>Your passwords do not match.<p>Please re-enter your passwords", "Passwords don't match", JOptionPane.WARNING_MESSAGE);
    		return;
		}

    	//Change password in database
    	String digest = DigestUtil.digest(passwordEntry.getBytes());

    	//A check on the new password
    	try {
		  // The digests are equal exactly when the trimmed new password equals the untrimmed old
		  // entry, so the new password is rejected without a server call.
		  if (oldPassword.equals(digest))
			JOptionPane.showMessageDialog(loginPanel, "Your new password matches your old password, please enter a different password.", "Same Password Used", JOptionPane.WARNING_MESSAGE);
		  else if (WebAlbumConfig.changePassword(photographerId, digest)){
			//Now update the WebAlbumPreferences for auto-login
			WebAlbumPreferences.setPw(digest);
			// A stored email is kept. The username field fills it in only when the preferences
			// have none.
			String userEmail = WebAlbumPreferences.getUid();
			if ((userEmail==null) || ("".equals(userEmail))){
				if ((loginPanel.usernameField!=null) && (false == "".equals(loginPanel.usernameField.getText())))
				    WebAlbumPreferences.setUid(loginPanel.usernameField.getText());
			}
			WebAlbumPreferences.setRememberLogin(true);
			WebAlbumPreferences.save();

			if (WebAlbumConfig.hasKeyPair(photographerId)){
				try {
					// The key pair is generated from the new password's raw field text, not the
					// trimmed text that was digested.
					KeyCrypto.EncodedKeyPair keyPair = KeyCrypto.generateKeyPair(loginPanel.newPasswordField.getText());

					if (null == keyPair.privateKey || "".equals(keyPair.privateKey) || (null == keyPair.publicKey) || ("".equals(keyPair.publicKey))){
						// An empty or missing key in the generated pair leaves loggedIn false and
						// stores nothing.
						loggedIn = false;
					}
					else{
						// getPw now returns the new digest, which was set just above, so the
						// private key is stored with the new digest.
						String rawPassword = WebAlbumPreferences.getPw();
						WebAlbumConfig.storePrivateKey(photographerId, rawPassword, keyPair.privateKey);
						WebAlbumConfig.storePublicKey(photographerId, keyPair.publicKey);
						loggedIn = true;
					}

					// Runs whether or not the keys were stored, but is skipped if key generation
					// or storage threw.
					WebAlbumConfig.completePasswordChange(photographerId, digest);
				} catch (Exception e) {
					e.printStackTrace();
					loginPanel.showError("<html>There was a problem processing your password. <p>Please report the following error:<p><p>", e.toString());
				}
			}

			// The dialog is closed and the event fired even when the key-pair step failed and
			// showed an error.
			loginPanel.closeDialog();
			changeSupport.firePropertyChange("change_user_password", "operation_status_none", "operation_continue");
    	  }
		  else
			loginPanel.showError(null, "<html>There was a problem recording your new password on <p>the TorbeRel server. Please wait a few seconds and <p>try again. If this problem persists please report it <p>to TorbeRel.");
		} catch (IOException e) {
		  e.printStackTrace();
		  loginPanel.showError(null, e.toString());
	  	}
    }//changePassword

    /**
     * Reports the outcome of the last key-pair step in changePassword; it stays false if that step
     * never ran.
     */
    protected boolean isLoggedIn(){
    	return loggedIn;
    }

    /**
     * Only "existing_user_login" subscribers see this. A password change has no cancel event.
     */
    protected void cancel() {
    	changeSupport.firePropertyChange("existing_user_login", "operation_status_none", "operation_cancelled");
    }

}//LoginHandler
