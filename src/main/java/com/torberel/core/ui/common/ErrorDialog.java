/*
 * Shows one message in a modal, fixed-size dialog, centred in a single stretched cell between
 * margins. The constructor stores the message, populatePane later copies it into a label, and
 * onAction records the outcome in result.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

public class ErrorDialog extends StandardDialog {

  private static final long serialVersionUID = 1L;

  String message = null;
  JLabel messageLabel = null;

  public ErrorDialog(PaneEventHandler listener, BaseFrame parent,
      String message, String title) {
    // A null title falls back to "Error!". The 3 is passed through unchanged to the base dialog.
    super(listener, parent, title == null ? "Error!" : title,
        3);
    setMessage(message);
  }

  private void setMessage(String message) {
    this.message = message;
    setResizable(false);
    setModal(true);
  }

  @Override
  protected void populatePane(FormPanel form) {
    form.setColumnSize(0, FormPanel.margin);
    form.setColumnSize(1, -1.0);
    form.setColumnSize(2, FormPanel.margin);
    form.setRowSize(0, FormPanel.margin);
    form.setRowSize(1, -1.0);
    form.setRowSize(2, FormPanel.margin);
    // The label is created empty and then given the stored message, so a null message leaves it
    // blank.
    messageLabel = form.addMarkedLabel("", "1,1", JLabel.CENTER);
    messageLabel.setText(message);
    reinitialize();
  }

  /**
   * Clears both references. populatePane reads message, so running it after this call would place
   * null text.
   */
  protected void layoutContent() {
    messageLabel = null;
    message = null;
  }

  protected void onAction(ActionEvent e) {
    // Any command other than okAction yields 2.
    if (e.getActionCommand().equals(okAction)) {
      result = 1;
    } else {
      result = 2;
    }
  }

  protected void onChange(ChangeEvent e) {
    // not used at this time
  }

  protected void initialize() {
    // not used at this time
  }

}
