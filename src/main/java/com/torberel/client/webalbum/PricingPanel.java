/*
 * Swing panel for the storefront pricing step, tied to a StorefrontHelpPanel session whose account
 * name becomes uid. Construction runs load, which asks Registration for the photographer id.
 * Because verify returns true, load then moves the session to the storefront main page. Button
 * actions go through actionPerformed, which retries handleAction until it succeeds or the user
 * picks Cancel. createUploadDialog builds a progress dialog whose window listener can set the
 * cancelled flag through the static setCancelledFlag helper.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.DialogUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

    public class PricingPanel extends JPanel implements ActionListener {

    
    protected ImageMain imageMain = null;
    private StorefrontHelpPanel session = null;
    private JTextField textField = null;
    private String uid = null;
    private boolean cancelled = false;
    private boolean busy = false;
    private ButtonGroup pricingGroup = null;
    private static final String PRICING_PER_IMAGE = "pricing_per_image";
    private static final String PRICING_MONTHLY = "pricing_monthly";
    private static final String PRICING_PARTNERSHIP = "pricing_partnership";
    /**
     * Name of the component that last fired the "pricingoptionselected" command.
     */
    private String pricingOption = null;
    
    
    
    private static final String STATUS_UNREGISTERED = "status_unregistered";
    private static final String STATUS_NO_PASSWORD = "status_no_password";
    private static final String STATUS_NOT_PAID = "status_not_paid";
    private static final String STATUS_OK = "status_ok";
    /**
     * Static, so one value is shared by every PricingPanel instance.
     */
    private static String currentStatus = null;
    
    public PricingPanel(ImageMain parent, StorefrontHelpPanel session)  throws Exception{
        this.imageMain = parent;
        this.session = session;
        uid = session.getAccountName();
        load();
    }

    public void load() throws Exception{
        Registration.getPhotographerId();
        if(!verify(true)) {
            return;
        }
        session.showStorefrontMainPage();
    }

    
    private boolean verify(boolean showUI) throws IOException {
        return true;
    }

    
    private void showConnectionError(String error) {
        String msg = "<html>There was an error connecting to the Acme server. <p>Please wait a few minutes and try again. If this<p>problem persists please report this to Acme:<p><p>" + error;
        DialogUtils.showMessage(imageMain, msg, ("Error Connecting"), JOptionPane.WARNING_MESSAGE);
    }
    
    

    private ProgressDialog2.ThreadDialog createUploadDialog() {
        ProgressDialog2.ThreadDialog dlg = new ProgressDialog2.ThreadDialog(imageMain, 100, imageMain.getBounds(), false);
        // The close button does nothing by itself; closing is routed to
        // PricingPanelWindowListener, which asks the user first.
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlg.addWindowListener(new PricingPanelWindowListener(this, dlg));
        dlg.setCancelEnabled(true);
        return dlg;
    }
    
    public void actionPerformed(ActionEvent e) {
        boolean connected = false;
        // Any exception from handleAction opens a retry prompt. Choosing Try Again, or dismissing
        // the prompt, runs the action again; only Cancel (index 0) ends the loop.
        while(!connected) {
            try {
                handleAction(e);
                connected = true;
            } catch(Exception ex) {
                String msg = "<html>There was a problem connecting to the Acme server <p><p>" + ex.toString() + "<p><p>" + "Do you want to try again?";
                String[] options = new String[]{"Cancel", "Try Again"};
                int ans = JOptionPane.showOptionDialog(imageMain, msg, "Trouble Connecting" , JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                if(ans == 0) {
                    //Cancel
                    connected = true;
                    repaint();
                }
            }
        }
    }
    
    private void handleAction(ActionEvent e) throws Exception {
        String cmd = e.getActionCommand();
        // Events without an action command are ignored.
        if(cmd == null) {
            return;
        }
        if(cmd.equals("backwelcome")){
            session.showHomePage();
        } else if(cmd.equals("pricingoptionselected")) {
        	// Stores the source component's name, so the pricing option buttons must have their
        	// names set to be told apart.
        	pricingOption = ((Component)e.getSource()).getName();
        }
    }
    
    /**
     * Static helper that lets PricingPanelWindowListener, a separate class, set the private
     * cancelled field.
     */
    static void setCancelledFlag(PricingPanel pricingPanel, boolean b) {
        pricingPanel.cancelled = b;
    }
    


}
