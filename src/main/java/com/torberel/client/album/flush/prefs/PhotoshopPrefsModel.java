package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

/**
 * A preference model for the photoshop import.
 */
public class PhotoshopPrefsModel extends XmlPreferences
{
    /**
     * The preference root tag.
     */
    public static final String ROOT_TAG = "PhotoshopPrefs";

    /**
     * The preference defaultDPI key.
     */
    public static final String DEFAULT_DPI_KEY = "DefaultDPI";

    /**
     * Retrieves the XML branch element name for this preferences object.
     *
     * @return the root-level Xml branch element. Never null.
     */
    public String getXmlElementName()
    {
        return ROOT_TAG;
    }

    /**
     * Initializes the default values for the model. Replaces all previously assigned
     *  default values with new default values.
     */
    protected void setDefaults()
    {
        // The default DPI is stored as an Integer, the same type that loadFromXml reads back.
        setDefault(DEFAULT_DPI_KEY, new Integer(250));
    }

    /**
     * Implementation of the <code>XmlPreferences</code> interface method.
     * Reads previously saved preference data from an Xml master block. In
     * this design, <code>PhotoshopPrefsModel</code> extracts its data from this
     * hidden archive. No client needs to know that intricacy.
     *
     * @param root an Xml Element of the master block which contains this
     *             data module's own encoded preferences data.
     * @pre the given <code>root</code> has an Xml node branch of name
     *  <code>ROOT_TAG</code> from which the text values of all fields in
     *  the data model are decoded and restored.
     */
    protected void loadFromXml(Element root)
    {
        // This takes the first element named ROOT_TAG anywhere under root, in document order, not
        // only a direct child. With no such element, item(0) yields null, and that null is passed
        // on as root.
        root = (Element) root.getElementsByTagName(ROOT_TAG).item(0);
        readValueWithDefault(root, DEFAULT_DPI_KEY,
                             java.lang.Integer.class, true);
    }
}
