/*
 * Collects a user name and password in a modal dialog and checks them through an ActionMatcher.
 * The matcher decides which fields appear. OK, and Enter in either field, run the same check: a
 * match closes the dialog, and a failure shows an error and keeps it open. Cancel resets the
 * matcher and closes the dialog.
 */
package com.torberel.core.ui.common;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {

  private ActionMatcher login = null;

  public LoginDialog(Dialog dialog, String title, ActionMatcher matcher) {
    super(dialog, title, true);
    initialize(dialog, matcher);
  }

  public LoginDialog(Frame frame, String title, ActionMatcher matcher) {
    super(frame, title, true);
    initialize(frame, matcher);
  }

  /**
   * Content is built before pack so the window is sized to fit it. Placement relative to the owner
   * comes after pack, so it uses the final size.
   */
  private void initialize(Window frame, ActionMatcher matcher) {
    login = matcher;
    buildContent();
    pack();
    setLocationRelativeTo(frame);
    setResizable(false);
  }

  private void buildContent() {
    // In TableLayout, -2 means preferred size and -1 means fill the remaining space. The body grid
    // alternates 5-pixel gaps with preferred-size cells.
    double prf = -2;
    double fill = -1;
    // Build panel
    double[][] body = { { 5, prf, 5, prf, 5 }, { 5, prf, 5, prf, 5, prf, 5 } };
    JPanel content = new JPanel(new info.clearthought.layout.TableLayout(
        body));

    // Build label and text objects
    final JTextField usernameField = new JTextField(20);
    final JPasswordField passwordField = new JPasswordField(20);
    // Each field is added only when the matcher asks for it. A field left out still exists and
    // passes an empty string to the check.
    if (login.hasGroup()) {
      content.add(new JLabel("User Name:", JLabel.RIGHT), "1,1");
      content.add(usernameField, "3,1");
    }
    if (login.hasCommand()) {
      content.add(new JLabel("Password:", JLabel.RIGHT), "1,3");
      content.add(passwordField, "3,3");
    }

    // Action listener for the OK button
    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        attemptLogin(usernameField.getText(),
            new String(passwordField.getPassword()));
      }
    };
    // Attach keyboard listener to username and password fields
    KeyAdapter keyListener = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == 10) { // Enter was pressed
          attemptLogin(usernameField.getText(),
              new String(passwordField.getPassword()));
        }
      }
    };
    usernameField.addKeyListener(keyListener);
    passwordField.addKeyListener(keyListener);

    // Add Cancel and OK buttons
    double[][] foot = { { fill, prf, 5, prf }, { fill } };
    JPanel buttons = new JPanel(new info.clearthought.layout.TableLayout(
        foot));
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        login.reset();
        dispose();
      }
    });
    buttons.add(cancel, "1,0");
    JButton ok = new JButton("OK");
    ok.addActionListener(actionListener);
    buttons.add(ok, "3,0");
    content.add(buttons, "1,5,3,5");

    // Add main panel to dialog
    getContentPane().add(content);
  }

  /**
   * The outcome is read from the matcher's state after matches runs, not from a return value. The
   * dialog is disposed only on a match; otherwise an error box appears and the fields keep their
   * text.
   */
  private void attemptLogin(String username, String password) {
    login.matches(username, new String(password));
    if (login.isMatched()) {
      this.dispose();
    } else {
      JOptionPane
          .showMessageDialog(
              this,
              "<html>The login information you have entered is incorrect.<br>"
                  + "Please try again.", "Invalid Login",
              JOptionPane.ERROR_MESSAGE);
    }
  }
}
