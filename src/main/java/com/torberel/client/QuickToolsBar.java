/*
 * Shows a small floating dialog of tool buttons near the top right of the main frame and forwards
 * their clicks to that frame. The constructor builds and shows the dialog at once, copying the
 * initial toggle states from the frame's matching menu items. actionPerformed dispatches on the
 * component name set on each button. A user close clears the frame's quick-tools menu selection
 * and its reference to this bar.
 */
package com.torberel.client;

import com.torberel.client.registration.Registration;
import com.torberel.utils.AppSettings;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class QuickToolsBar extends JToolBar
    implements WindowListener, ActionListener
{

    public QuickToolsBar(ImageMain mainFrame)
    {
        dialog = null;
        this.mainFrame = null;
        albumBuilderButton = null;
        filingButton = null;
        designerToggleButton = null;
        templateDesignerButton = null;
        toolBar = null;
        this.mainFrame = mainFrame;
        String title = "Quick Tools";
        if (AppSettings.compactMode)
        {
            title = "  Tools";
        }
        // false makes the dialog non-modal, so the main frame stays usable while it is open.
        dialog = new JDialog(this.mainFrame, title, false);
        dialog.addWindowListener(this);
        dialog.getContentPane().setLayout(new GridLayout(1, 1, 10, 10));
        dialog.setResizable(false);
        int borderSize = 5;
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        albumBuilderButton = new JToggleButton("Album Builder");
        albumBuilderButton.setName("buildalbum");
        albumBuilderButton.addActionListener(this);
        albumBuilderButton.setSelected(this.mainFrame.albumMenuItem.isSelected());
        ComponentUtils.setFocusable(albumBuilderButton, false);
        toolBar.add(albumBuilderButton);
        filingButton = new JToggleButton("Filing / Grouping");
        filingButton.setName("filinggrouping");
        filingButton.addActionListener(this);
        filingButton.setSelected(this.mainFrame.filingMenuItem.isSelected());
        ComponentUtils.setFocusable(filingButton, false);
        toolBar.add(filingButton);
        templateDesignerButton = new JButton("Composite Designer");
        templateDesignerButton.setName("templatedesigner");
        templateDesignerButton.addActionListener(this);
        ComponentUtils.setFocusable(templateDesignerButton, false);
        toolBar.add(templateDesignerButton);
        dialog.getContentPane().add(toolBar);
        Rectangle bounds = this.mainFrame.getBounds();
        int height = 20;
        if (AppSettings.compactMode)
        {
            height = 10;
        }
        // Places the dialog 320 pixels left of the frame's right edge and 20 pixels below its top,
        // or 10 in compact mode. A frame at x 100 with width 1024 puts it at x 804.
        dialog.setLocation((int)((bounds.getWidth() - 320D) + bounds.getX()), (int)(bounds.getY() + (double)height));
        dialog.pack();
        dialog.setVisible(true);
        ComponentUtils.setFocusable(dialog, false);
    }

    public void actionPerformed(ActionEvent e)
    {
        String source = ((Component)e.getSource()).getName();
        if (source.equals("buildalbum"))
        {
            // Only switching the builder on is gated. When registration is needed the trial check
            // decides, and a refusal reverts the toggle; switching it off always goes straight to
            // the frame.
            if (albumBuilderButton.isSelected() && Registration.needsAlbumRegistration())
            {
                if (Registration.checkAlbumDesignerTrial(mainFrame))
                {
                    mainFrame.setToolsVisible(albumBuilderButton.isSelected());
                } else
                {
                    albumBuilderButton.setSelected(false);
                }
            } else
            {
                mainFrame.setToolsVisible(albumBuilderButton.isSelected());
            }
        } else
        if (source.equals("filinggrouping"))
        {
            mainFrame.setFilingVisible(filingButton.isSelected());
        } else
        if (source.equals("templatedesigner"))
        {
            mainFrame.openEditorWindow();
        }
    }

    /**
     * Disposes the dialog without touching the frame's menu item or window reference, unlike a
     * user close in windowClosing.
     */
    public void closeDialog()
    {
        dialog.dispose();
    }

    public void windowOpened(WindowEvent windowEvent)
    {
    }

    public void windowClosing(WindowEvent windowEvent)
    {
        // Unselects the menu item and clears the frame's reference before disposing, so both
        // reflect that the tools window is gone.
        mainFrame.quickToolsMenuItem.setSelected(false);
        mainFrame.quickToolsWindow = null;
        dialog.dispose();
    }

    public void windowClosed(WindowEvent windowEvent)
    {
    }

    public void windowIconified(WindowEvent windowEvent)
    {
    }

    public void windowDeiconified(WindowEvent windowEvent)
    {
    }

    public void windowActivated(WindowEvent windowEvent)
    {
    }

    public void windowDeactivated(WindowEvent windowEvent)
    {
    }

    private JDialog dialog;
    private ImageMain mainFrame;
    public JToggleButton albumBuilderButton;
    public JToggleButton filingButton;
    public JToggleButton designerToggleButton;
    public JButton templateDesignerButton;
    private JToolBar toolBar;
}
