/*
 * Watches the close button of an upload's progress dialog and asks the user whether to cancel the
 * upload. While the question is open, the upload thread runs at minimum priority. Answering Yes
 * sets the thread's cancelled flag, which its upload loops check; any other answer, including
 * closing the question, restores maximum priority.
 */
package com.torberel.utils.order;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class UploadCloseListener extends WindowAdapter {
    final UploadThread upload;

    UploadCloseListener(UploadThread upload) {
        this.upload = upload;
    }

    public void windowClosing(WindowEvent e) {
        System.err.println("###### UploadOrder.setupProgBar(): WINDOW CLOSING");
        try {
            this.upload.setPriority(Thread.MIN_PRIORITY);
            // invokeLater queues the question on the event thread rather than showing it inside
            // this window-event handler.
            SwingUtilities.invokeLater(new Runnable() {
                final UploadCloseListener listener;

                {
                    this.listener = UploadCloseListener.this;
                }

                public void run() {
                    String message = "<html><b>Do you want to cancel this order?</b><p>" +
                            "Pressing Yes will cancel the order, and pressing <p>" +
                            "No will continue creating the order.";
                    String[] options = new String[]{"Yes", "No"};
                    int result = JOptionPane.showOptionDialog(this.listener.upload.progressDialog,
                            message, "Cancel Order", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[1]);
                    // Option index 0 is "Yes", which equals YES_OPTION; closing the question
                    // returns CLOSED_OPTION and takes the else branch.
                    if (result == JOptionPane.YES_OPTION) {
                        this.listener.upload.cancelled = true;
                    } else
                        this.listener.upload.setPriority(Thread.MAX_PRIORITY);
                }
            });
        } catch (Exception ex) {
            System.err.println(new StringBuffer("COULD NOT WAIT ").append(ex).toString());
        }
    }
}
