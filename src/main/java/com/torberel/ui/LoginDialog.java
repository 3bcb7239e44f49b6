package com.torberel.ui;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;

import layout.CellLayout;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * <p>Presents a GUI for collecting a user's account/password.</p>
 */
public class LoginDialog implements ActionListener, WindowListener, Runnable {


    private String accountNumber = "";
    private String message = "";
    /**
     * Null until a login, and null again after a cancel.
     */
    private String password = null;
    private boolean remember = false;

    private Window owner = null;
    private boolean cancelled = false;
    private JTextField accountField = null;
    private JCheckBox rememberBox = null;
    private JPasswordField passwordField = null;
    private JDialog dialog = null;

    /**
     * 
     * @param account the account number to prefill
     * @param msg the message to show; a default one is used if empty
     */
    public LoginDialog(String account, String msg, Window owner, boolean remember) {
        this.accountNumber = account;
        this.message = msg;
        this.owner = owner;
        this.remember = remember;
    }

    /**
     * The form the order writers use: the lab whose account it is, whether to remember the login
     * (prefilled), and two flags (the dialog is always modal).
     */
    public LoginDialog(String account, String msg, Window owner, Lab lab, boolean remember, boolean internet, boolean modal) {
        this(account, msg, owner, remember);
    }

    public void run() {
        show();
    }

    /**
     * Show the dialog to the user
     */
    public void show() {

        // A null prefill account shows as an empty field.
        this.accountNumber = this.accountNumber == null ? "" : this.accountNumber;

        // The owner must be a Dialog or a Frame, since any other Window fails the Frame cast. It
        // must not be null, since its bounds are read before showing.
        if (this.owner instanceof Dialog) {
            this.dialog = new JDialog((Dialog) this.owner, "Account Login", true);
        } else {
            this.dialog = new JDialog((Frame) this.owner, "Account Login", true);
        }

        // Closing the window does nothing by itself; windowClosing routes it through cancel so the
        // cancelled flag and reset results are set.
        this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.dialog.addWindowListener(this);

        // ===========================
   	    // Layout 
   	    //
   	    // 10: margin
   	    //40: message
   	    //10: padding
   	    //25: account
   	    //10: padding
   	    //25: pw
   	    //10: padding
   	    //25: check box
   	    //10: padding
   	    //30: buttons
   	    //10: padding
   	    //====================================
   	    double layout[][] = {{10, 110, 5, 200, 10},
   				            {10, 40, 10, 25, 10, 25, 10, 25, 10, 30, 10}};

        JPanel panel = new JPanel(new CellLayout(layout));
        String htmlPrefix = "<html><b>Please log into your Snapvale account.";

        // A null or empty message is replaced by the default prompt.
        if (this.message == null || "".equals(this.message)) {
            this.message = htmlPrefix;
        }

        // Spans columns 1 to 3 of row 1, the label and field columns together.
        panel.add(new JLabel(this.message), "1,1,3,1");

        this.accountField = new JTextField(this.accountNumber);
        panel.add(new JLabel("Account Number:"), "1,3");
        panel.add(this.accountField, "3,3");

        panel.add(new JLabel("Password:"), "1,5");

        this.rememberBox = new JCheckBox("Remember my user name and password.");
        this.passwordField = new JPasswordField();
        this.passwordField.setEchoChar('*');
        // Pressing Enter in the password field submits the same way as the login button.
        this.passwordField.addActionListener(this);
        this.passwordField.setName("pwfield");
        panel.add(this.passwordField, "3,5");

        this.rememberBox.setSelected(this.remember);
        panel.add(this.rememberBox, "1,7,3,7");

        // Two 95-pixel buttons and a 10-pixel gap fill the 200-pixel field column.
        double layout2[][] = {{95, 10, 95}, {30}};

        JPanel buttonPanel = new JPanel(new CellLayout(layout2));

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(this);
        cancel.setName("cancel");
        buttonPanel.add(cancel, "0,0");

        JButton login = new JButton("Log in");
        login.addActionListener(this);
        login.setName("login");
        buttonPanel.add(login, "2,0");

        panel.add(buttonPanel, "3,9");

        this.dialog.getContentPane().add(panel);
        this.dialog.getContentPane().validate();
        this.owner.getBounds();

        this.dialog.setResizable(false);

        // The content grid is 335 by 205 pixels; the fixed window size leaves 34 and 40 pixels
        // beyond it.
        Dimension dim = new Dimension(369, 245);

        this.dialog.setSize(dim);

        this.dialog.setLocation(DialogUtils.getLocationRelativeTo(this.dialog, this.owner));

        // The dialog is modal, so this call blocks until it is disposed; results are read through
        // the getters afterwards.
        this.dialog.setVisible(true);

    }

    /**
     * Set the results of the dialog
     * @param account
     * @param passw
     * @param remember
     */
    private void setResult(String account, String passw, boolean remember) {
        this.remember = remember;
        this.accountNumber = account;
        this.password = passw;
    }

    /**
     * The account number as entered by the user
     */
    public String getAccountNumber() {
        return this.accountNumber;
    }

    /**
     * the password as entered by the user.
     */
    public String getPassword() {
        return this.password;
    }
    
    /**
     * If the information should be stored for re-presentation at a later date
     */
    public boolean isRemembered() {
    	return this.remember;
    }



    /**
     * Was the dialog cancelled (via the cancel button or by closing the window)?
     */
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Cancels and closes the dialog (with reset values)
     */
    private void cancel() {
        // After a cancel the account and password are null and remember is false, replacing any
        // prefilled account.
        this.setResult(null, null, false);
        this.cancelled = true;
        this.dialog.dispose();
    }


    /**
     * Handles button clicks and Enter in the password field
     * @param ae
     */
    public void actionPerformed(java.awt.event.ActionEvent ae) {

        Component comp = (Component) ae.getSource();

        String name = comp.getName();

        // Dispatches on the component names set in show, so those names and these strings must
        // match. Every component this class registers has a name.
        if (name.equals("login")) {

            this.setResult(this.accountField.getText(), this.passwordField.getText(), this.rememberBox.isSelected());
            this.dialog.dispose();

        } else if (name.equals("cancel")) {

            this.cancel();

        } else if (name.equals("pwfield")) {

            this.setResult(this.accountField.getText(), this.passwordField.getText(), this.rememberBox.isSelected());
            this.dialog.dispose();

        }

    }

	/* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    @Override
    public void windowActivated(WindowEvent arg0) {

    }

	/* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
     */
    @Override
    public void windowClosed(WindowEvent arg0) {
        
    }

	/* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    @Override
    public void windowClosing(WindowEvent arg0) {
        this.cancel();    
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
     */
    @Override
    public void windowOpened(WindowEvent arg0) {
    }

	/* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
     */
    @Override
    public void windowDeactivated(WindowEvent arg0) {

    }

	/* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
     */
    @Override
    public void windowDeiconified(WindowEvent arg0) {
        
    }

	/* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
     */
    @Override
    public void windowIconified(WindowEvent arg0) {
        
    }
}
