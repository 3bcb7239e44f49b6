package com.torberel.client.album.flush.prefs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collective controller manager. From the perspective of the Preferences view block,
 * this is a dumb controller, very little different than an XmlPreferences subclass.
 * Simply collect results of high-level module actions as a batch.
 */
public class PrefsManager
{
    /**
     * The list of managed individualized preferences widgets. Each of the
     * modules in this list adhere to the <code>SetupPage</code> interface.
     */
    private List controllers = null;

    /**
     * Constructs a preferences manager empty of any controllers. Clients
     * use the <code>register</code> method to install new controllers.
     */
    public PrefsManager()
    {
        // The list holds PrefsController objects in registration order, and every batch operation
        // follows that order.
        controllers = new ArrayList();
    }

    /**
     * Registers a new controller with this manager.
     *
     * @param ctrl the new non-null controller
     */
    public void register(PrefsController ctrl)
    {
        // Duplicates are not checked. A controller registered twice is initialized, loaded and
        // saved twice.
        controllers.add(ctrl);
    }

    /**
     * Unregisters the given input controller from its list of managemed objects.
     *
     * @param ctrl the non-null controller
     */
    public void unregister(PrefsController ctrl)
    {
        // Removes only the first occurrence, by equals().
        controllers.remove(ctrl);
    }

    /**
     * Retrieves the named model from among the list of managed modules.
     *
     * @param name the Xml node name of the desired model.
     * @return the named module name. May be <code>null</code> if not found.
     */
    private XmlPreferences findModel(String name)
    {
        XmlPreferences model = null;
        Iterator lps = controllers.iterator();
        while (lps.hasNext())
        {
            PrefsController cont = (PrefsController) lps.next();
            XmlPreferences mod = cont.getModel();
            // The first registered model with a matching element name wins, so a later model
            // sharing that name cannot be reached.
            if (mod.getXmlElementName().equals(name))
            {
                model = mod;
                break;
            }
        }
        return model;
    }

    /**
     * Retrieves a value from among the states managed by this object.
     *
     * @param modName the name of the model that owns the value that is being retrieved.
     * @param key     the name of the value that is to be retrieved.
     * @return the retrieved value. May be <code>null</code>, also if the model
     *         is not found.
     */
    public Object getValue(String modName, String key)
    {
        Object value = null;
        // An unknown model name and a stored null both return null, so callers cannot tell them
        // apart.
        XmlPreferences model = findModel(modName);
        if (model != null)
        {
            value = model.getValue(key);
        }
        return value;
    }

    /**
     * Sets the named value from among the states managed by this object.
     *
     * @param modName the name of the model that owns the value that is being set.
     * @param key     the name of the value that is to be set.
     * @param value   the non-null object to assign as the value of this item.
     */
    public void setValue(String modName, String key, Object value)
    {
        XmlPreferences model = findModel(modName);
        // For an unknown model name, the value is silently dropped.
        if (model != null)
        {
            model.setValue(key, value);
        }
    }

    /**
     * Initializes all controllers with the given window.
     *
     * @param wnd the non-null selected sponsor for this operation.
     */
    public void attach(Window wnd)
    {
        Iterator lps = controllers.iterator();
        while (lps.hasNext())
        {
            PrefsController ctrl = (PrefsController) lps.next();
            // Disabled controllers are visited too; their initialize() creates no view.
            ctrl.initialize(wnd);
        }
    }

    /**
     * Releases all controllers.
     */
    public void detach()
    {
        Iterator lps = controllers.iterator();
        while (lps.hasNext())
        {
            PrefsController ctrl = (PrefsController) lps.next();
            ctrl.reset();
        }
    }

    /**
     * Loads previously saved state of all controllers in the design preferences pages.
     *
     * @param root the non-null Xml root of the persistent preferences block for all
     *             managed modules.
     */
    public void load(Element root)
    {
        Iterator lps = controllers.iterator();
        while (lps.hasNext())
        {
            PrefsController ctrl = (PrefsController) lps.next();
            // Every controller receives the same root, and each model picks out its own branch by
            // tag name.
            ctrl.load(root);
        }
    }

    /**
     * Returns a list of the preferences panel view components for all controllers which
     * are enabled.
     *
     * @return the panels of the enabled controllers.
     */
    public List getVisibleViews()
    {
        List result = new ArrayList();
        Iterator lps = controllers.iterator();
        while (lps.hasNext())
        {
            PrefsController ctrl = (PrefsController) lps.next();
            // An enabled controller that has not yet been attached still has a null panel, and
            // that null is added to the list.
            if (ctrl.isEnabled())
            {
                result.add(ctrl.getPanel());
            }
        }
        return result;
    }

    /**
     * Restores the default values of the models of all managed controllers.
     */
    public void refresh()
    {
        Iterator lps = controllers.iterator();
        while (lps.hasNext())
        {
            PrefsController ctrl = (PrefsController) lps.next();
            // Only the models are reset here; the views are not refreshed by this loop.
            ctrl.getModel().restoreDefaults();
        }
    }

    /**
     * Saves the preferences of all this manager's controllers in the given designPrefs block.
     *
     * @param result    the client's Xml top document.
     * @param designBlk the Xml branch which hosts the preferences instructions.
     */
    public void save(Document result, Element designBlk)
    {
        Iterator lps = controllers.iterator();
        while (lps.hasNext())
        {
            PrefsController ctrl = (PrefsController) lps.next();
            // All controllers write into the same designBlk, in registration order.
            ctrl.save(result, designBlk);
        }
    }
}
