package com.torberel.client.album.flush.prefs;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * A base class for a viewer component with a single overriden accessor that
 * creates a viewable titled border.
 */
public abstract class TitledPrefsPanel extends JPanel
        implements SetupPage
{
    /**
     * Constructor for a standard titled panel.
     */
    public TitledPrefsPanel()
    {
        super();
        // getTitle() is called during construction, before subclass fields are set, and the border
        // keeps that title afterwards.
        setBorder(new TitledBorder(new EtchedBorder(), getTitle()));
    }

    /**
     * Interface <code>SetupPage.getPanel()</code>.
     *
     * @return a reference to 'this', since this is a JPanel by another name.
     */
    public JPanel getPanel()
    {
        // The panel is its own page, so no separate view object exists.
        return this;
    }

    /**
     * @return this widget for display purposes according to the toString()
     *         conventions.
     */
    public abstract String toString();

    /**
     * @return the descriptive  decoration string for this
     *         component. Used as the wrapper title border for this component.
     */
    public abstract String getTitle();

}
