/*
 * Shows modal Swing dialogs for the credit-card workflow: first-time key setup, asking for a
 * decryption password, or displaying decrypted billing details for an order. The constructor picks
 * one flow from its action string and builds a TableLayout panel into a shared JDialog. The setup
 * flow shows a notice, swaps in a password panel, checks the password against the server by
 * digest, and on success generates and stores a key pair. Button and Enter events go through
 * actionPerformed, which retries failed actions, into dispatchAction. Callers read isConfirmed and
 * getPassword once the modal dialog has closed.
 */
package com.torberel.client.webalbum;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.browser.WebAlbumBrowser;
import com.torberel.ui.WaitDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.DigestUtil;
import com.torberel.utils.IconLoader;
import com.torberel.utils.KeyCrypto;
import com.torberel.utils.account.AccountDialog;

import layout.TableLayout;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * Construct with one of the action constants. The constructor returns only after the modal dialog
 * is disposed, so the caller can then read isConfirmed and getPassword.
 */
public class CreditCardDialog implements ActionListener, WindowListener
{
	private Window owner				= null;
	private JDialog dialog 	 			= null;

	private JPasswordField passwordField = null;

	/**
	 * True only after a verified or submitted password closed the dialog; cancel resets it to
	 * false.
	 */
	private boolean passwordValid	= false;

	private WebAlbumBrowser browser = null;

	/**
	 * Action strings for the constructor; the two password flows also set passwordValid.
	 */
	public static final String CREATE_KEY_ACTION 		= "create_key";
	public static final String ASK_PASSWORD_ACTION 		= "ask_for_password";
	public static final String BILLING_INFO_ACTION 		= "display_billing_info";

	/**
	 * An action that matches none of the constants creates no dialog, so dialog stays null.
	 */
	public CreditCardDialog(Window owner, String action, String orderId, String ciphertext, WebAlbumBrowser browser)
	{
		this.browser = browser;

		this.owner = owner;
		
		if(action.equals(CREATE_KEY_ACTION))
		{
			showCreateKeyDialog();			
		}
		else if(action.equals(ASK_PASSWORD_ACTION))
		{
			showPasswordDialog();
		}
		else if(action.equals(BILLING_INFO_ACTION))
		{
			try
			{
				showBillingDialog(ciphertext, orderId);				
			}
			catch(IOException ex)
			{
				// The IOException comes from WebAlbumConfig.getCustomerInfo while the panel is
				// being built, before setVisible, so the billing dialog is never shown and this
				// message is parented to the hidden dialog.
				DialogUtils.showMessage(dialog, "<html><font size=4>The billing information for this order could not be found. Please contact the customer directly.", "Error", JOptionPane.WARNING_MESSAGE);	
				return;						
			}
		}		
	}

	private void showCreateKeyDialog()
	{
		// Precondition: owner must be a Frame or a Dialog, because any other Window is cast to
		// Dialog.
		if(owner instanceof Frame)
		{
			dialog = new JDialog((Frame)owner, "Customer Credit Card Setup", true);
		}
		else
		{
			dialog = new JDialog((Dialog)owner, "Customer Credit Card Setup", true);
		}

		dialog.addWindowListener(this);
		// Closing from the title bar does nothing by itself; windowClosing calls cancel, so a
		// closed setup dialog always reports isConfirmed false.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		buildCreateKeyPanel();
		dialog.setSize(440, 375);
		dialog.setLocationRelativeTo(owner);
		dialog.setResizable(false);
		// Blocks here because the dialog is modal, until closeDialog disposes it.
		dialog.setVisible(true);
	}

	private void showPasswordDialog()
	{
		if(owner instanceof Frame)
		{
			dialog = new JDialog((Frame)owner, "Enter Password", true);
		}
		else
		{
			dialog = new JDialog((Dialog)owner, "Enter Password", true);
		}
		
		dialog.addWindowListener(this);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		buildDecryptPasswordPanel();
		dialog.setSize(440, 315);
		dialog.setLocationRelativeTo(owner);
		dialog.setResizable(true);
		dialog.setVisible(true);
	}

	private void showBillingDialog(String ciphertext, String orderId) throws IOException
	{
		if(owner instanceof Frame)
		{
			dialog = new JDialog((Frame)owner, "Billing Information", true);
		}
		else
		{
			dialog = new JDialog((Dialog)owner, "Billing Information", true);
		}
		
		// The billing dialog never had this listener added; with DISPOSE_ON_CLOSE, closing just
		// disposes it and passwordValid keeps its value.
		dialog.removeWindowListener(this);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		buildBillingPanel(ciphertext, orderId);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setResizable(false);
		dialog.setVisible(true);
	}

	private void buildCreateKeyPanel()
	{
		// Column widths add to 10+40+40+80+100+80+40+40+10 = 440, the width passed to setSize. In
		// rows, -2 sizes the text row to its preferred height and -1 takes the remaining space.
		double[][] size = {
			{10, 40, 40, 80, 100, 80, 40, 40, 10},
			{10, 40, 30, 35, -2, -1, 28, 15}
		};

		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><font size=6><strong>Credit Card Processing Setup", JLabel.CENTER), "1,1,7,1");
		panel.add(new JLabel("<html><font size=4><strong>IMPORTANT: Please Read", JLabel.CENTER), "1,2,7,2");
		panel.add(new JLabel("<html><font size=4>For this pricing plan you will be doing the credit card processing for all orders. <p><p>We will capture the credit card and billing information for you. It is your responsibility to download the credit card and billing information and process the order.")
		,"1,4,7,4");

		// The two .5 columns split the space left over by the preferred-width button, which
		// centres it.
		double[][] bsize = {
			{.5, -2,     .5},
			{-2}
		};

		JPanel buttonPanel = new JPanel(new TableLayout(bsize));

		JButton btnContinue = new JButton("<html><font size=4>I Understand");
		btnContinue.addActionListener(this);
		btnContinue.setActionCommand("showkeysetup");
		buttonPanel.add(btnContinue, "1,0");

		panel.add(buttonPanel, "1,6,7,6");

		// The content pane is cleared and rebuilt, so the same dialog can switch panels while it
		// is open; "showkeysetup" relies on this to replace this notice.
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(panel);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}

	/**
	 * Reached from the "I Understand" button. The field's Enter key and the button send the same
	 * command, so either one submits the password.
	 */
	private void buildPasswordSetupPanel() throws IOException
	{
		double[][] size = {
			{10, 40, 40, 80, 100, 80, 40, 40, 10},
			{10, 40, 30, 35, -2, 30, -2, -1, 28, 15}
		};

		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><font size=6><strong>Credit Card Processing Setup", JLabel.CENTER), "1,1,7,1");
		panel.add(new JLabel("<html><font size=4><strong>Password Setup", JLabel.CENTER), "1,2,7,2");
		panel.add(new JLabel("<html><font size=4>Please enter your Picturo's account password. <strong>YOU MUST REMEMBER THIS PASSWORD</strong>. You will need this password to download all credit card information we capture online. If you forget it, you will have to call the customer for the credit card information because we cannot recover it for you.")
		,"1,4,7,4");

		panel.add(new JLabel("<html><font size=4>Account Password: ", JLabel.RIGHT), "1,6,3,6");
		passwordField = new JPasswordField();
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		passwordField.setActionCommand("submitpasswordforkeygeneration");
		passwordField.grabFocus();
		panel.add(passwordField, "4,6,6,6");

		double[][] bsize = {
			{.5, -2,     .5},
			{-2}
		};

		JPanel buttonPanel = new JPanel(new TableLayout(bsize));

		JButton btnSubmit = new JButton("<html><font size=4>Submit Password");
		btnSubmit.addActionListener(this);
		btnSubmit.setActionCommand("submitpasswordforkeygeneration");
		buttonPanel.add(btnSubmit, "1,0");

		panel.add(buttonPanel, "1,8,7,8");

		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(panel);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}

	/**
	 * Columns add to 420, inside the 440 width set by showPasswordDialog. Submitting only closes
	 * the dialog, and the caller takes the text through getPassword.
	 */
	private void buildDecryptPasswordPanel()
	{
		double[][] size = {
			{10, 70, 80, 100, 80, 70, 10},
			{10, 30, 30, -2, 30, -2, 15, 28, 10}
		};

		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><font size=5><strong>Enter Credit Card Password", JLabel.CENTER), "1,1,5,1");
		panel.add(new JLabel("<html><font size=4>Please enter your credit card password below. This password is most likely the password you choose when setting your account, or when you last changed your account password. However, if you have reset your hosting billing options, there is a chance that the credit card password will be an account password that you have used in the past.")
		,"1,3,5,3");

		panel.add(new JLabel("<html><font size=4>Password: ", JLabel.RIGHT), "1,5,2,5");
		passwordField = new JPasswordField();
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		passwordField.setActionCommand("passwordsubmittedfordecryption");
		panel.add(passwordField, "3,5,4,5");

		JButton btnSubmit = new JButton("<html><font size=4>Submit");
		btnSubmit.addActionListener(this);
		btnSubmit.setActionCommand("passwordsubmittedfordecryption");
		panel.add(btnSubmit, "3,7");

		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(panel);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}

	private void buildBillingPanel(String ciphertext, String orderId) throws IOException
	{
		// The ciphertext argument is used as passed, only trimmed, and split here into card
		// attributes.
		String decryptedCiphertext = ciphertext.trim();

		// StringTokenizer treats each character of "|*|" as a delimiter and drops empty tokens, so
		// "A|*|B|*|C" gives [A, B, C]. A value that itself holds '|' or '*' would be split.
		StringTokenizer tk = new StringTokenizer(decryptedCiphertext, "|*|");
		ArrayList attributes = new ArrayList();
		while(tk.hasMoreTokens())
		{
			attributes.add(tk.nextToken());
		}
		
		// With fewer than three tokens the message is shown and no panel is added;
		// showBillingDialog still packs and shows the dialog.
		if(attributes.size() < 3)
		{
			DialogUtils.showMessage(dialog, "<html><font size=4>The billing information for this order could not be found. Please contact the customer directly.", "Error", JOptionPane.WARNING_MESSAGE);	
			return;			
		}

		int GAP_SIZE = 5;
		int CELL_SIZE = 1;

		// Exactly four tokens give a 22-pixel CVV row plus its gap. Otherwise both heights are 0,
		// so the row takes no space, and tokens past the fourth are never read.
		int cvv = attributes.size() == 4 ? 22 : 0;
		int cvv_space = attributes.size() == 4 ? GAP_SIZE : 0;
		double[][] size = {
			{10, 130, 250, 10},
			{10, 30, 30, 22, GAP_SIZE, 22, GAP_SIZE, 22, cvv_space, cvv, 10, 18, CELL_SIZE, 18, CELL_SIZE, 18, CELL_SIZE, 18, CELL_SIZE, 18, 10, 18, CELL_SIZE, 18, CELL_SIZE, 18, CELL_SIZE, 90, 10, -2, 10}
		};

		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><font size=5><strong>Billing Information", JLabel.CENTER), "1,1,2,1");
		panel.add(new JLabel("<html><font size=4><strong>Card Type: ", JLabel.RIGHT), "1,3");
		// Token 2 is shown as card type, token 0 as number and token 1 as expiration.
		panel.add(new JLabel("<html><font size=4>"+attributes.get(2), JLabel.LEFT), "2,3");
		panel.add(new JLabel("<html><font size=4><strong>Card Number: ", JLabel.RIGHT), "1,5");
		panel.add(new JLabel("<html><font size=4>"+attributes.get(0), JLabel.LEFT), "2,5");
		panel.add(new JLabel("<html><font size=4><strong>Expiration: ", JLabel.RIGHT), "1,7");
		panel.add(new JLabel("<html><font size=4>"+attributes.get(1), JLabel.LEFT), "2,7");

		if(attributes.size() == 4)
		{
			panel.add(new JLabel("<html><font size=4><strong>CVV2: ", JLabel.RIGHT), "1,9");
			panel.add(new JLabel("<html><font size=4>"+attributes.get(3), JLabel.LEFT), "2,9");
		}

		// getCustomerInfo gives "key=value" strings read by position: indexes 0–7 for the customer
		// block and 8–13 for shipping. Its IOException propagates to the constructor.
		ArrayList fields = WebAlbumConfig.getCustomerInfo(orderId);
		panel.add(new JLabel("<html><font size=4><strong>Customer Info: ", JLabel.RIGHT), "1,11");
		panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(0))+" "+extractValue((String)fields.get(1)), JLabel.LEFT), "2,11");
		panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(2)), JLabel.LEFT), "2,13");
		panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(3))+", "+extractValue((String)fields.get(4))+" "+extractValue((String)fields.get(5)), JLabel.LEFT), "2,15");
		panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(6)), JLabel.LEFT), "2,17");
		panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(7)), JLabel.LEFT), "2,19");

		// The shipping block is added only when all three pairs differ: 0 vs 8, 1 vs 9 and 2 vs
		// 10.
		if(!extractValue((String)fields.get(0)).equals(extractValue((String)fields.get(8))) && !extractValue((String)fields.get(1)).equals(extractValue((String)fields.get(9))) && !extractValue((String)fields.get(2)).equals(extractValue((String)fields.get(10))))
		{
			panel.add(new JLabel("<html><font size=4><strong>Shipping Info: ", JLabel.RIGHT), "1,21");
			panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(8))+" "+extractValue((String)fields.get(9)), JLabel.LEFT), "2,21");
			panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(10)), JLabel.LEFT), "2,23");
			panel.add(new JLabel("<html><font size=4>"+extractValue((String)fields.get(11))+", "+extractValue((String)fields.get(12))+" "+extractValue((String)fields.get(13)), JLabel.LEFT), "2,25");
		}

		panel.add(new JLabel("<html><b>Permanently Delete Credit Card Information</b><br>Please delete the credit card information after it is no longer needed. Please reference your credit card provider's regulations to ensure that you are in compliance with their credit card handling procedures."), "1,27,2,27");
		final JButton deleteButton = new JButton("Permanently Delete Credit Card Information");
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				String[] options = {"Cancel", "Yes"};
				// Options run Cancel then Yes, so index 1 means Yes; closing the prompt returns -1
				// and deletes nothing.
				int choice = JOptionPane.showOptionDialog(panel, "<html>Are you sure that you want to delete <p>this credit card information?", "Delete Credit Info?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				
				if(choice == 1) // Yes
				{
					// The stored card data for an order is the file "<orderId>.enc" in the
					// application data directory.
					File file = new File(AppSettings.getDataDir(), orderId+".enc");
					file.delete();
					JOptionPane.showMessageDialog(getDialog(CreditCardDialog.this), "Your credit card information has been deleted!", "Information Deleted", JOptionPane.INFORMATION_MESSAGE);
					// Disabled after deleting, so the delete cannot be repeated in this dialog.
					deleteButton.setEnabled(false);
				}
			}
		});

		// One fill column and one preferred-height row; the "c,c" constraint centres the button in
		// it.
		JPanel buttonPanel = new JPanel(new info.clearthought.layout.TableLayout(new double[][]{
				{-1},
				{-2}
		}));
			   
		buttonPanel.add(deleteButton, "0,0,c,c");

		panel.add(buttonPanel, "1,29,2,29");

		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(panel);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}

	/**
	 * Null until a password panel has been built, for example in the billing flow. The text is
	 * returned untrimmed, while validatePassword trims it.
	 */
	public String getPassword()
	{
		if(passwordField == null)
		{
			return null;
		}

		return passwordField.getText();
	}

	private void cancel()
	{
		passwordValid = false;
		closeDialog();
	}

	/**
	 * Runs the setup password check. It rejects a blank entry, resolves the photographer id,
	 * verifies the digest with the server, and on success saves a key pair and closes the dialog.
	 * On failure it offers a reset. Every exit path disposes the wait dialog.
	 */
	private void validatePassword()
	{
		WaitDialog wd = showWaitDialog();
		// Painting directly makes the wait dialog's contents appear before the blocking server
		// calls that follow on this thread.
		wd.paint(wd.getGraphics());
		wd.paint(wd.getGraphics());
		String uid = WebAlbumPreferences.getUid();
		String pw = passwordField.getText().trim();

		if("".equals(pw))
		{
			DialogUtils.showMessage(dialog, "<html>Please enter your Picturo's account password.", "Enter Password", JOptionPane.WARNING_MESSAGE);
			wd.dispose();
			return;
		}

		// Only the digest of the trimmed password is sent for verification.
		String hash = DigestUtil.digest(pw.getBytes());
		String name = Registration.getPhotographerId();
		// When registration has no photographer id, it is looked up on the server from the stored
		// uid.
		if(name == null || "".equals(name))
		{
			try
			{
				name = WebAlbumConfig.getPhotographerIdForEmail(uid);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				showConnectionError(ex.toString());
				wd.dispose();
				return;
			}
		}

		// A null id from the lookup means the server knows no such user; the message is parented
		// to owner, not to this dialog.
		if(name == null)
		{
			DialogUtils.showMessage(owner, "<html>The username you specified does not <p>exist. Please try again.", "Incorrect Username", JOptionPane.WARNING_MESSAGE);
			wd.dispose();
			return;
		}

		int ret = 0;
		// Try logging in:
		boolean verified = false;
		try
		{
			verified = checkPassword(name, hash);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			showConnectionError(ex.toString());
			wd.dispose();
			return;
		}

		if(verified)
		{
			// create and save the key pair
			saveKeyPair();
			passwordValid = true;
			wd.dispose();
			closeDialog();
		}
		else
		{
			String msg = "<html>Incorrect password. Please try again.<p><p>If you have forgotten your password use <p>the Send New Password button to have a new <p>password emailed to you.";

			String[] options = {"Send New Password", "Try Again"};
			int result = JOptionPane.showOptionDialog(
			dialog, msg, "Incorrect Password", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);

			// Index 0 is "Send New Password". "Try Again" or closing the prompt (-1) only removes
			// the wait dialog, leaving the password panel open.
			if(result == 0)
			{
				// reset the password and have it emailed
				resetPassword(uid);
				// let the user enter the new password
				AccountDialog ad = new AccountDialog(dialog, dialog.getBounds(), "partial_process_change_password");
				if(ad.isCompleted() == false)
				{
					wd.dispose();
					return;
				}

				// The new password is written into the field so that saveKeyPair derives the keys
				// from it.
				passwordField.setText(ad.getNewPassword());

				saveKeyPair();
				// change the password also:			
				try
				{
					WebAlbumConfig.updatePassword(browser.getSessionId());
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					showConnectionError(ex.toString());
					wd.dispose();
					return;
				}
				passwordValid = true;
				wd.dispose();
				closeDialog();
			}
			else
			{
				wd.dispose();
			}
		}
	}

	private void showConnectionError(String error)
	{
		String message =  "<html>There was a problem connecting to the Picturo <p>server. Please wait a few seconds and try again. If" +
					"<p>this problem persists please report the follow error <p>to Picturo:<p><p>"+error;
		DialogUtils.showMessage(dialog, message, "Connection Error", JOptionPane.ERROR_MESSAGE);
	}

	private void resetPassword(String uid)
	{
		try
		{
			// Element 0 is the status. Element 1 holds the address on "success" and the error text
			// otherwise.
			ArrayList result = WebAlbumConfig.requestPasswordReset(uid);
			String message = "";
			if("success".equals(result.get(0)))
			{
				message = "<html>Your password has been reset and emailed to: <p><p>" + result.get(1);
				
				JOptionPane.showMessageDialog(owner, message, "Password Reset", JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				showConnectionError((String) result.get(1));
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			showConnectionError(ex.toString());
		}
	}

	private boolean checkPassword(String name, String hash) throws IOException
	{
		boolean verified = WebAlbumConfig.verifyPassword(name, hash);
		return verified;
	}

	public boolean isConfirmed()
	{
		return passwordValid;
	}

	private void closeDialog()
	{
		dialog.dispose();
	}

	/**
	 * Derives a key pair from the untrimmed field text and stores both keys under the registered
	 * photographer id. The private key is stored along with the saved preference password. An
	 * empty key skips storing silently, and errors are shown here instead of being thrown, so
	 * callers carry on either way.
	 */
	private void saveKeyPair()
	{
		try
		{
			// generate a key pair from the password
			KeyCrypto.EncodedKeyPair pair = KeyCrypto.generateKeyPair(passwordField.getText());
			if(pair.privateKey == null || "".equals(pair.privateKey) || pair.publicKey == null || "".equals(pair.publicKey))
			{
				return;
			}
	
			String userPassword = WebAlbumPreferences.getPw();
			WebAlbumConfig.storePrivateKey(Registration.getPhotographerId(), userPassword, pair.privateKey);
			WebAlbumConfig.storePublicKey(Registration.getPhotographerId(), pair.publicKey);
		}
		catch(NoClassDefFoundError ex)
		{
			ex.printStackTrace();
			String message = "<html>There is a program file missing that is necessary <p>for setting up your account. Please report the <p>following error to Picturo:<p><p>"+ex;
			DialogUtils.showMessage(dialog, message, "Missing File Error", JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			String message = "<html>There was a problem processing your password. <p>Please report the following error:<p><p>"+ex;
			DialogUtils.showMessage(dialog, message, "Encryption Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the text after the first '=': "city=A=B" gives "A=B". A string with no '=' gives
	 * null.
	 */
	private String extractValue(String str)
	{
		int index = str.indexOf("=");
		if(index == -1)
		{
			return null;
		}

		return str.substring(index + 1);
	}
	
	/**
	 * The wait dialog is non-modal so this code keeps running; callers must dispose it.
	 */
	private WaitDialog showWaitDialog()
	{
		WaitDialog wd = new WaitDialog(dialog, "Please Wait..", "Validating password...", IconLoader.load("hourglass.gif"), false);
		wd.setLocation(DialogUtils.getCenteredLocation(wd, dialog));
		wd.setVisible(true);
		
		return wd;
	}
	
	/**
	 * Repeats dispatchAction until it completes without an exception or the user chooses Cancel.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		boolean processed = false;
		while(!processed)
		{
			try
			{
				dispatchAction(ev);
				processed = true;
			}
			catch(Exception ex)
			{
				String[] options = {"Cancel", "Try Again"};
				String message = "<html>There was a problem connecting to the Picturo server <p><p>"+ex.toString()+"<p><p>"+"Do you want to try again?";				
				int ret = JOptionPane.showOptionDialog(dialog, message, "Trouble Connecting", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
				// Only Cancel (index 0) stops. "Try Again" or closing the prompt (-1) reruns the
				// same action.
				if(ret == 0) // cancel
				{
					processed = true;
					dialog.repaint();
				}
			}
		}
	}

	/**
	 * Maps action commands to steps of the flows; null or unknown commands are ignored.
	 */
	private void dispatchAction(ActionEvent ev) throws Exception
	{
		String action = ev.getActionCommand();
		
		if(action == null)
		{
			return;
		}

		if(action.equals("submitpasswordforkeygeneration"))
		{
			validatePassword();
		}
		else if(action.equals("showkeysetup"))
		{
			buildPasswordSetupPanel();
		}
		else if(action.equals("passwordsubmittedfordecryption"))
		{
			// The password is not checked here. This only records that it was submitted; the
			// caller reads it through getPassword.
			passwordValid = true;
			closeDialog();
		}
	}

	public void windowClosing(WindowEvent ev)
	{
		cancel();
	}

	public void windowIconified(WindowEvent ev)	{}

	public void windowDeiconified(WindowEvent ev)	{}

	public void windowOpened(WindowEvent ev)	{}

	public void windowDeactivated(WindowEvent ev) {}

	public void windowActivated(WindowEvent ev) {}

	public void windowClosed(WindowEvent ev) {}
	
	/**
	 * Lets the anonymous delete listener reach the dialog of its enclosing instance to parent its
	 * message.
	 */
	static JDialog getDialog(CreditCardDialog d)
	{
		return d.dialog;
	}
}
