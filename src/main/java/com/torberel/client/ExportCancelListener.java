/*
 * Handles closing of the export progress dialog, whose own close action is disabled. On the first
 * close it asks whether to stop and, on Yes, sets the panel's cancelRequested, which the export
 * loop checks before each composite, so the composite being written still finishes. A close after
 * a cancel was requested simply disposes the dialog.
 */
package com.torberel.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.torberel.utils.ProgressDialog2;

class ExportCancelListener extends WindowAdapter {

    /**
     * The panel whose cancel flag this listener sets.
     */
    final CompositeExportPanel owner;
    private final ProgressDialog2.ThreadDialog dialog;

    /**
     * Creates a listener that asks before cancelling the export.
     */
    ExportCancelListener(final CompositeExportPanel compositeExportPanel, final ProgressDialog2.ThreadDialog dialog) {
        owner = compositeExportPanel;
        this.dialog = dialog;
    }

    /**
     * Invoked when the user tries to close the progress dialog; asks whether
     * the export should be stopped.
     */
    public void windowClosing(WindowEvent e) {

        try {
            // The prompt is queued on the event thread, so windowClosing returns at once.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // A cancel was already requested, so the dialog is closed without asking
                    // again.
                    if (owner.cancelRequested == true) {
                        dialog.dispose();
                    } else {
                        String msg = "<html><b>Do you want to stop exporting your composites to PSD?</b><p>" +
                                "<p>PLEASE NOTE: cancelling the process now may result in certain composites " +
                                "<p>not being exported to the output folder.<p>";

                        String[] options = {"Yes", "No"};
                        // Stays -1 when showing the prompt throws, which counts as "No".
                        int val = -1;
                        try {
                            val = JOptionPane.showOptionDialog(dialog, msg, "Stop Image Upload?",
                                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                    null,     //don't use a custom Icon
                                    options,  //the titles of buttons
                                    options[1]); //default button title

                        } catch (java.lang.Error e) {
                            e.printStackTrace();
                            System.err.println(" ERROR TRYING TO SHOW THE CANCEL EXPORT PSD DIALOG " + e);
                        }
                        // "Yes" is button index 0, which equals JOptionPane.YES_OPTION.
                        if (val == JOptionPane.YES_OPTION) {
                            owner.cancelRequested = true;
                            if (dialog != null) {
                                dialog.setMessage("Cancelling export. Please wait...");
                                dialog.dispose();
                            }
                        }
                    }
                }
            });
        } catch (Exception x) {
            x.printStackTrace();
            System.err.println("COULD NOT WAIT " + x);
        }
    }
}
