/*
 * Shows one centred message between margins in a modal, fixed-size dialog, and records result 1
 * for the OK action and 2 for any other. The message is held from construction until populatePane
 * copies it into a label.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

public class WarningDialog extends StandardDialog {

  private static final long serialVersionUID = 1L;

  String message = null;
  JLabel messageLabel = null;

  public WarningDialog(PaneEventHandler listener, BaseFrame parent,
      String message, String title) {
    // A title such as "Disk" becomes "WARNING - Disk !", and null gives "WARNING!". The 2 is
    // passed through to the base dialog.
    super(listener, parent, title == null ? "WARNING!" : "WARNING - " + title + " !",
        2);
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
    messageLabel = form.addMarkedLabel("", "1,1", JLabel.CENTER);
    messageLabel.setText(message);
    reinitialize();
  }

  protected void layoutContent() {
    messageLabel = null;
    message = null;
  }

  @Override
  protected void onAction(ActionEvent e) {
    // Any command other than okAction yields 2.
    if (e.getActionCommand().equals(okAction)) {
      result = 1;
    } else {
      result = 2;
    }
  }

}
