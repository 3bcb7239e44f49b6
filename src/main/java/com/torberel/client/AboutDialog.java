/*
 * Builds and immediately shows a modeless About window owned by ImageMain.instance. It lists the
 * product name, credit lines and ImageMain.fullVersion above a centered OK button, and the button
 * disposes the window. All the work happens in the constructor, so creating an instance is enough
 * to display it.
 */
package com.torberel.client;

import com.torberel.utils.DialogUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import layout.TableLayout;

public class AboutDialog implements ActionListener
{
    private ImageMain owner = null;
    private JDialog dialog = null;

    public AboutDialog()
    {
        owner = ImageMain.instance;
        buildDialog();
    }

    /**
     *  Create the actual about dialog.
     */
    private void buildDialog()
    {
        dialog = new JDialog( owner, "About");

        Container aboutContent = dialog.getContentPane();
        // Every label sits in column 1. Rows 1, 3, 5, 6 and 8 carry the text lines and row 10 (28
        // px) holds the button panel, while the spacer rows and the FILL row absorb the leftover
        // height.
        double[][] distribution = {{10, TableLayout.FILL, 10},
                {10, 30, 10, 25, 10, 25, 20, 10, 25, TableLayout.FILL, 28, 10}};

        aboutContent.setLayout( new TableLayout( distribution));

        String version = ImageMain.fullVersion;

        JLabel label = new JLabel("<html><b><font size=5>" + ImageMain.productName, SwingConstants.CENTER );

        aboutContent.add( label, "1,1");
        aboutContent.add( new JLabel( "<html><font size=4><span align=center>By Acme Imaging", SwingConstants.CENTER), "1,3");
        aboutContent.add( new JLabel( "Copyright 2002 - 2008", SwingConstants.CENTER), "1,5");
        aboutContent.add( new JLabel( "All Rights Reserved", SwingConstants.CENTER), "1,6");
        aboutContent.add( new JLabel( "Version: " + version, SwingConstants.CENTER), "1,8");

        // Create the button
        double[][] buttonDist = { { 0.5, TableLayout.PREFERRED, 0.5 },
                {TableLayout.FILL}};

        // The two 0.5 columns split the spare width evenly around the PREFERRED middle column,
        // which centers the OK button.
        JPanel pane = new JPanel( new TableLayout( buttonDist));

        JButton okButton = new JButton( "OK");
        okButton.addActionListener( this);

        pane.add( okButton, "1,0");

        aboutContent.add( pane, "1,10");

        // Width is the title label's preferred width plus 50 px in sales mode or 100 px otherwise,
        // and height is fixed at 235.
        int width = ImageMain.salesMode ? 50 : 100;
        dialog.setSize( (int)label.getPreferredSize().getWidth() + width, 235);
        dialog.setLocation( DialogUtils.getCenteredLocation( dialog, owner));

        dialog.setVisible( true);
    }

    public void actionPerformed( ActionEvent actionEvent)
    {
        // OK is the only control registered with this listener, so any action event closes the
        // window.
        dialog.dispose();
    }
}
