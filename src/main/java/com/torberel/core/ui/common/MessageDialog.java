/*
 * Shows a single message in a modal, fixed-size dialog, centred in one stretched cell between
 * margins. The message is stored at construction and copied into a label when the pane is
 * populated. Actions, changes and initialize are all ignored.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

public class MessageDialog extends StandardDialog {

  private static final long serialVersionUID = 1L;

  String message = null;
  JLabel messageLabel = null;

  public MessageDialog(PaneEventHandler listener, BaseFrame parent,
      String message, String title) {
    // The title is used as given, with no default for null, unlike the error and warning dialogs.
    // The 1 is passed through to the base dialog.
    super(listener, parent, title, 1);
    setMessage(message);
  }

  private void setMessage(String message) {
    this.message = message;
    setModal(true);
    setResizable(false);
  }

  @Override
  protected void populatePane(FormPanel form) {
    form.setColumnSize(0, FormPanel.margin);
    form.setColumnSize(1, -1.0);
    form.setColumnSize(2, FormPanel.margin);
    form.setRowSize(0, FormPanel.margin);
    form.setRowSize(1, -1.0);
    form.setRowSize(2, FormPanel.margin);
    // A null label text is passed here, and the message is set on the next line; a null message
    // leaves the label blank.
    messageLabel = form.addMarkedLabel(null, "1,1", JLabel.CENTER);
    messageLabel.setText(message);
    reinitialize();
  }

  @Override
  protected void layoutContent() {
    // Clears both references. message is read only by populatePane.
    messageLabel = null;
    message = null;
  }

  @Override
  protected void onAction(ActionEvent e) {
    // not used at this time
  }

  @Override
  protected void onChange(ChangeEvent e) {
    // not used at this time
  }

  @Override
  protected void initialize() {
    // not used at this time
  }

}
