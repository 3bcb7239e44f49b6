package com.torberel.client.album.flush.prefs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An abstract superclass for controllers of a preferences modules.
 * Standard implementation of controller pattern. This class manages
 * one model.
 */
public abstract class PrefsController
        implements SetupPage, ActionListener, DocumentListener, ItemListener
{
    /**
     * The view object for this module.
     */
    private PrefsPanel view = null;

    /**
     * The standard preference model object.
     */
    private XmlPreferences model = null;

    /**
     * If <code>false</code> then the management of Preferences data is
     * disabled, and no view is created or registered.
     */
    protected boolean enabled = true;

    /**
     * Systems flag to forestall update propagations during updating.
     */
    private boolean updating = false;

    /**
     * Constructs a preferences module enabled by default.
     */
    public PrefsController()
    {
        // Modules are enabled unless a subclass asks otherwise.
        this(true);
    }

    /**
     * Constructs a preferences module with the given enabling mode.
     *
     * @param enabled the desired enabling mode.
     */
    public PrefsController(boolean enabled)
    {
        this.enabled = enabled;
        // createModel() runs inside this constructor, before any subclass field initializers.
        // Overrides must not depend on subclass instance fields.
        model = createModel();
    }

    /**
     * Constructs the view intended for display on the Preferences dialog if
     * this module is enabled, and registers this controller as its listener.
     * <p/>
     * Initializes the view to reflect the current values in the model.
     *
     * @param wnd the valid top-level Window for this controller. Ignored.
     */
    public void initialize(Window wnd)
    {
        // When disabled, the view stays null, so getPanel() returns null and refresh() only
        // toggles the flag.
        if (enabled)
        {
            view = createView(model);
            // Listeners are attached before refresh(). Events the view fires while it fills itself
            // are then dropped by the updating flag.
            view.addActionListeners(this);
            view.addDocumentListeners(this);
            view.addItemListeners(this);
            refresh();
        }
    }

    /**
     * Reverses the view creation done in <code>initialize()</code>.
     */
    public void reset()
    {
        // Only the view reference is dropped; the model and its values are kept for a later
        // initialize().
        view = null;
    }


    /**
     * Loads the master section from previously saved preferences.
     */
    public void load(Element master)
    {
        model.load(master);
        // Refreshing after the load makes the view show the loaded values instead of the old ones.
        refresh();
    }

    /**
     * Generates persistent data from current model.
     */
    public void save(Document owner, Element master)
    {
        model.writeXml(owner, master);
    }

    /**
     * Forces a query from the model to update the view.
     */
    public void refresh()
    {
        // While this flag is set, all action, document and item events are discarded, so filling
        // the view does not write back into the model.
        updating = true;
        if (view != null)
        {
            view.refresh();
        }
        updating = false;
    }

    /**
     * Returns the view associated with this module. The view is created
     * in <code>initialize()</code>.
     *
     * @return the preferences module view that can be embedded within
     *         a containing view. <code>null</code> before the
     *         <code>initialize()</code> upcall or if this module is disabled.
     */
    public JPanel getPanel()
    {
        return view;
    }

    /**
     * Accessor for the model of this controller.
     *
     * @return the non-<code>null</code> model for this controller.
     */
    public XmlPreferences getModel()
    {
        return model;
    }

    ///////////////////////////////////////////////////////////////////

    /**
     * Creates the model object. Creates the backing Xml-persistent data object for
     * the module.
     *
     * @return a new Model object. Never null.
     */
    protected abstract XmlPreferences createModel();

    /**
     * Creates the view object. Change listeners are registered on the view
     * in <code>initialize()</code>.
     *
     * @return a new view object. Never null.
     */
    protected abstract PrefsPanel createView(XmlPreferences model);

    ///////////////////////////////////////////////////////////////////
    // Define basic handlers for I/O. Events arriving while the view is
    //  being refreshed are ignored.

    /**
     * Calls upcall <code>handleAction(ActionEvent)</code> unless updating.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Events fired while the view is refreshing are dropped here.
        if (!updating)
        {
            handleAction(event);
        }
    }

    /**
     * Handler for a button action event. This is the principal communication channel
     * from the view to the model.
     *
     * @param event the notifying active event. ALways non-null.
     */
    protected abstract void handleAction(ActionEvent event);

    /**
     * Calls upcall <code>handleDocument(DocumentEvent)</code>.
     */
    public void changedUpdate(DocumentEvent event)
    {
        // Attribute, insert and remove notifications all take the same path, so subclasses see
        // them without distinction.
        handleDocument(event);
    }

    /**
     * Calls upcall <code>handleDocument(DocumentEvent)</code>.
     */
    public void insertUpdate(DocumentEvent event)
    {
        handleDocument(event);
    }

    /**
     * Calls upcall <code>handleDocument(DocumentEvent)</code>.
     */
    public void removeUpdate(DocumentEvent event)
    {
        handleDocument(event);
    }

    /**
     * Upcall with a notifying event from an imbedded implementing widget that
     * issues document notifications. The event is ignored while the view is
     * being refreshed.
     *
     * @param event the notifying active document notice. Always non-null.
     */
    private void handleDocument(DocumentEvent event)
    {
        if (!updating)
        {
            handleDocumentChange(event);
        }
    }

    /**
     * Called for every document change outside a refresh. Subclasses read the whole document text
     * themselves.
     */
    protected abstract void handleDocumentChange(DocumentEvent event);

    /**
     * Calls upcall <code>handleItemChange(ItemEvent)</code> unless updating.
     */
    public void itemStateChanged(ItemEvent event)
    {
        if (!updating)
        {
            handleItemChange(event);
        }
    }

    /**
     * Called for every item state change outside a refresh.
     */
    protected abstract void handleItemChange(ItemEvent event);

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Reports whether this module is enabled.
     *
     * @return <code>true</code> if this module is enabled, or <code>false</code> if
     *         disabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }
}
