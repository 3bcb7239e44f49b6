/*
 * Window listener for the upload progress dialog. When the user tries to close the dialog, it
 * queues a confirmation prompt on the Swing event thread. If the user chooses "Cancel Upload", it
 * sets the owning PricingPanel's cancelled flag. The dialog itself is not closed here.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.ProgressDialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

    class PricingPanelWindowListener extends WindowAdapter {
        private final ProgressDialog2.ThreadDialog dialog;
        final PricingPanel pricingPanel;
        
        PricingPanelWindowListener(final PricingPanel pricingPanel, final ProgressDialog2.ThreadDialog dialog) {
            this.pricingPanel = pricingPanel;
            this.dialog = dialog;
        }
        
        public void windowClosing(WindowEvent e) {
            try {
                // invokeLater only queues the prompt, so windowClosing returns at once, and the
                // flag is set later on the event thread.
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        String msg = "<html><b>Do you want to cancel this upload?";
                        String[] options = new String[]{"Cancel Upload", "Continue"};  
                        int ans = JOptionPane.showOptionDialog(dialog, msg, "Cancel Upload?" , JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                        // Index 0 is "Cancel Upload"; choosing "Continue" or dismissing the prompt
                        // leaves the flag unchanged.
                        if(ans == 0) {
                            //Cancel
                            PricingPanel.setCancelledFlag(pricingPanel, true);
                        }
                    }
                });
            } catch(Exception ex) {
                System.err.println("COULD NOT WAIT " + ex);
            }
        }  
    }
