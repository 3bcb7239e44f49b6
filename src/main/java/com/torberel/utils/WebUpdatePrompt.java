/*
 * Builds and shows the non-modal "Web Update" dialog for a pending update: a headline (urgent or
 * normal), the HTML description in a scroll pane, the total size, and Cancel and Update buttons.
 * All text comes from an UpdateManager through its static accessors, and Update hands the element
 * list back through startDownload. For checks the user did not start, run() waits until the main
 * window has focus before showing the dialog.
 */
package com.torberel.utils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import layout.TableLayout;

class WebUpdatePrompt implements Runnable {

    final UpdateManager manager;
    /**
     * The entries chosen by parseUpdateLog; they are passed on unchanged when the user clicks
     * Update.
     */
    private final ArrayList items;

    WebUpdatePrompt(UpdateManager aManager, ArrayList updateElements) {
        manager = aManager;
        items = updateElements;
    }

    public void run() {
        final JDialog dialog = new JDialog(UpdateManager.getMainFrame(manager), false);
        dialog.setTitle("Web Update");
        // Column widths: 10 | fill | button | 10 | button | 10, with fixed 110-pixel buttons
        // except on the Mac. Rows: message of height 70, fill for the description, 25 for the size
        // line, 30 for the buttons.
        int msgRow = 70;
        double bVal = 110;
        if (AppSettings.isMac) {
            bVal = -2;
        }

        // Define the table layout
        double[][] size = new double[][]{{10, TableLayout.FILL, bVal, 10, bVal, 10},
                    {10, msgRow, 10, TableLayout.FILL, 10, 25, 10, 30, 10}};
        Container pane = dialog.getContentPane();
        pane.setLayout(new TableLayout(size));

        String updateMsg = "<html><font size=+1>Web Update Available";
        String urgencyLevel = UpdateManager.getUrgencyLevel(manager);
        if (urgencyLevel != null && urgencyLevel.equals("urgent")) {
            updateMsg = "<html><font size=4>URGENT UPDATE:<font size =3>"
                    + "Please run the update immediately";
        }

        updateMsg += "<font size=3>"
                + "<p><p>PLEASE NOTE: You will have to restart the program after updating.";

        // Create and add the update message and small note
        JLabel updateMessage = new JLabel(updateMsg);
        // Spans columns 1 to 4 in row 1 of the table.
        pane.add(updateMessage, "1,1,4,1");

        String description = UpdateManager.getDescriptionHtml(manager);
        // Null and empty text get different fallbacks; after a parse the text starts with
        // "<html>", so neither normally applies.
        if (description == null) {
            description = "No descripion of update available.";
        } else if (description.equals("")) {
            description = "No description available";
        }
        // Add the in-depth description with a scroll pane
        JLabel descriptionLabel = new JLabel(description);
        double[][] size2 = new double[][]{{350},
                    {TableLayout.FILL}};
        JPanel desPanel = new JPanel(new TableLayout(size2));
        desPanel.add(descriptionLabel, "0,0,l,t");
        pane.add(new JScrollPane(desPanel), "1,3,4,3");

        // Add the size label
        if (UpdateManager.getDownloadSizeText(manager) != null) {
            JLabel sizeTextLabel = new JLabel(UpdateManager.getDownloadSizeText(manager));
            pane.add(sizeTextLabel, "1,5,4,5");
        }

        // Create the cancel button and add it to the frame
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Cancel only closes the dialog; nothing is downloaded, and a later check offers
                // the same entries again.
                dialog.dispose();
            }
        });
        pane.add(cancelButton, "2,7");

        // Create the update button and add it to the frame
        JButton updateButton = new JButton("Update");
        updateButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                UpdateManager.startDownload(manager, items);
            }
        });
        pane.add(updateButton, "4,7");

        int dialogWidth = 400;
        int dialogHeight = 450;
        dialog.setResizable(false);
        dialog.setSize(dialogWidth, dialogHeight);
        Dimension screen = ConnectionChecker.getScreenSize();
        // Centred on the screen, then moved 10 pixels right: on 1280x800 this gives 640 - 200 + 10
        // = 450 and 400 - 225 = 175.
        dialog.setLocation((int) (screen.getWidth() / 2 - dialogWidth / 2) + 10,
                (int) (screen.getHeight() / 2 - dialogHeight / 2));
        // Checks at startup wait, checking once a second with no time limit, until the main window
        // has focus; user checks show at once.
        if (!UpdateManager.isCheckingUpdates(manager)) { // if it is not a user check..
            while (!UpdateManager.getMainFrame(manager).isFocused()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        dialog.setVisible(true);
    }
}
