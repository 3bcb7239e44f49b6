/*
 * Shows a note that printed thumbnails are for reference only, with Print Preview and Print
 * buttons that drive a PrintJob over the group currently selected in the host's group selector.
 * With no dialog given, the panel is standalone: it builds its own modal dialog with a Close
 * button and shows it at the end of construction. Otherwise it only sizes itself for placement
 * elsewhere and adds no Close button. Button presses reach actionPerformed, which dispatches on
 * the action command. Preview reuses the job made in the constructor, while each Print builds a
 * fresh job from the current selection.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.PrintJob;
import com.torberel.utils.ProgressDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import layout.TableLayout;

/*
 * This panel (optionally) encloses a PrintJob that allows an image to be printed by using its
 * thumbnail as a substitution for the actual image.
 */
public class PrintThumbnailsPanel extends JPanel implements ActionListener {
    
    /**
     * host supplies the group selector, main window and current project; it is read at
     * construction and again on every print.
     */
    private LightTablePanel host = null;
    private JDialog dialog = null;
    private PrintJob printJob = null;
    
    /**
     * startPrint reads this to choose start() when false and run() when true; only the run()
     * branch sets it.
     */
    private boolean ran = false;
    
    /* Indicates whether this thumbnails panel is displayed as a dialog.
     * If it *isn't* standalone, it's assumed that it will be placed somewhere else
     * (such as another dialog).
     */
    private boolean standalone = false;

    
    /**
     * Standalone form: a null dialog makes the panel build and show its own dialog.
     */
    public PrintThumbnailsPanel(LightTablePanel host) { this(host, null); }
    
    public PrintThumbnailsPanel(LightTablePanel host, JDialog dialog) {        
        this.host = host;
        // Must be decided before buildLayout, which reads standalone to pick sizes, rows and
        // buttons.
        standalone = dialog == null;
        
        ImageGroup selectedGroup = (ImageGroup)host.getGroupSelector().getSelectedItem();
        // With an empty group the constructor warns and returns before building the layout or the
        // PrintJob, so printJob stays null and no standalone dialog is created or shown.
        if (selectedGroup.getImageNames().size() == 0) {
            DialogUtils.showMessage((Component)host, (Object)"There are no images to print!", "No Images", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        buildLayout();
        // The job gets the constructor's dialog argument, not the field buildLayout may have just
        // set, so in standalone form it receives null.
        printJob = new PrintJob(selectedGroup, host.getMainWindow().getCurrentProject(), dialog);
        
        if (standalone) {
            // The dialog is modal, so setVisible blocks the constructor until the dialog is
            // closed.
            this.dialog.setVisible(true);
        }
    }
    
    private void buildLayout() {
        
        TableLayout layout = null;
        
        // In every variant row 1 holds the title, row 3 the note and row 5 the buttons; the other
        // rows are margins and a FILL spacer.
        if (standalone) {
            dialog = new JDialog(host.getMainWindow(), "Print Reference Images", true);
            dialog.setSize(350, 225);
            
            double[][] layoutSize = {{10, TableLayout.FILL, 10}, 
                                     {10, 35, 20, 60, TableLayout.FILL, 28, 10}
                                    };
            layout = new TableLayout(layoutSize);
            setLayout(layout);
        }
        else {
            // The embedded form reserves a 61-pixel button row so the two buttons can stack
            // vertically; the extended layout only gives the note 80 pixels instead of 60.
            setPreferredSize(new Dimension(230, 225));
            
            if (AppSettings.extendedLayout) {
                double[][] layoutSize = {{10, TableLayout.FILL, 10},
                                         {10, 35, 20, 80, TableLayout.FILL, 61, 10}
                                        };
                layout = new TableLayout(layoutSize);
                setLayout(layout);
            }
            else {
                double[][] layoutSize = {{10, TableLayout.FILL, 10}, 
                                         {10, 35, 20, 60, TableLayout.FILL, 61, 10}
                                        };
                layout = new TableLayout(layoutSize);
                setLayout(layout);
            }
        }

        JLabel infoLabel = new JLabel("<html><font size=4><b>Print Thumbnails", SwingConstants.CENTER);
        add(infoLabel, "1,1");
        
        JLabel messageLabel = new JLabel("<html>Please Note: The thumbnails that will be printed "
                                        +"are low quality images that are meant for reference only. "
                                        +"Please use your lab for printing your proofs.");
        add(messageLabel, "1,3,l,t");
        
        JPanel buttonBox = null;
        if (standalone) {
            // Three fixed cells of 150, 75 and 75 pixels with 10-pixel gaps hold preview, print
            // and close side by side.
            double[][] buttonLayoutSize = {{150, 10, 75, 10, 75}, {TableLayout.FILL}};
            buttonBox = new JPanel(new TableLayout(buttonLayoutSize));
        }
        else {
            // A preferred-width centre column between two FILL columns; rows 0 and 2 stack preview
            // and print 5 pixels apart.
            double[][] buttonLayoutSize = {{ TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL},
                                           { TableLayout.PREFERRED, 5, TableLayout.PREFERRED}};
            buttonBox = new JPanel(new TableLayout(buttonLayoutSize));
        }
        
        JButton printPreviewButton = new JButton("Print Preview");
        printPreviewButton.setActionCommand("printpreview");
        printPreviewButton.addActionListener(this);
        
        JButton printButton = new JButton("Print");
        printButton.setActionCommand("print");
        printButton.addActionListener(this);
        
        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand("close");
        closeButton.addActionListener(this);
        
        if (standalone) {
            buttonBox.add(printPreviewButton, "0,0");
            buttonBox.add(printButton, "2,0");
            buttonBox.add(closeButton, "4,0");
        }
        else {
            buttonBox.add(printPreviewButton, "1,0");
            buttonBox.add(printButton, "1,2");
        }
        
        add(buttonBox, "1,5,c,c");
        
        if (standalone) {
            // The panel adds itself to the dialog it just created and centres that dialog over the
            // main window before the constructor shows it.
            dialog.getContentPane().add(this);
            dialog.setResizable(false);
            dialog.setLocation(DialogUtils.getCenteredLocation(dialog, host.getMainWindow()));
        }
    }
    
    private void showPreview() {
        // false selects preview rather than printing; the job then runs inside a ProgressDialog
        // while wait cursors show on this panel and on the progress dialog.
        printJob.setPrintMode(false);
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // The cast requires the panel's root pane to belong to a JDialog.
        ProgressDialog progressDialog = new ProgressDialog((JDialog)getRootPane().getParent(), 1);
        progressDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        progressDialog.runTask(printJob);
        // Cursors are restored only after runTask returns.
        progressDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    private void startPrint() {
        // Rebuilding the job here picks up any change of selected group since construction; its
        // parent is the window holding this panel's root pane.
        ImageGroup selectedGroup = (ImageGroup)host.getGroupSelector().getSelectedItem();
        printJob = new PrintJob(selectedGroup, host.getMainWindow().getCurrentProject(), (Window)getRootPane().getParent());
        printJob.setPrintMode(true);

        // When ran is false the job is launched with start(); otherwise run() is called directly
        // and ran is set.
        if (!ran) {
            printJob.start();
        }
        else {
            printJob.run();
            ran = true;
        }
    }
    
    private void cancelPrint() {
        printJob.cancel();
    }
    
    private void closeDialog() {
        // The field is null after disposal, so a second close does nothing; it is only assigned in
        // standalone form, so elsewhere closing is a no-op.
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }
    
    /*
     * ActionListener method implementations.
     **************************************************************************************************************/
    
    public void actionPerformed(ActionEvent e) {
        // Commands come from the setActionCommand calls in buildLayout; a null or unknown command
        // is ignored.
        String command = e.getActionCommand();
        
        if (command == null) {
            return;
        }
        else if (command.equals("printpreview")) {
            showPreview();
        }
        else if (command.equals("print")) {
            startPrint();
        }
        else if (command.equals("close")) {
            closeDialog();
        }
    }
}
