package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

/**
 * A preference model for the application-wide settings related to support
 * for ruler guides preferences.
 */
public class RulerPrefsModel extends XmlPreferences
{
    /**
     * The preference root tag.
     */
    public static final String ROOT_TAG = "RulerPrefs";

    /**
     * The preference show-ruler key.
     */
    public static final String RULER_KEY = "Ruler";

    /**
     * The preference layer-gudies key.
     */
    public static final String LAYER_GUIDES_KEY = "LayerGuides";

    /**
     * The preference custom-guides key.
     */
    public static final String CUSTOM_GUIDES_KEY = "CustomGuides";

    /**
     * The preference snap-to-grid key.
     */
    public static final String SNAP_TO_GRID_KEY = "SnapToGrid";

    /**
     * The preference default-guides key.
     */
    public static final String DEFAULT_GUIDES_KEY = "DefaultGuides";

    /**
     * The preference inches-selection key.
     */
    public static final String INCHES_SELECTED_KEY = "InchesSelected";

    /**
     * The preference value key. Allowable values are double objects.
     */
    public static final String VALUE_KEY = "Value";

    /**
     * The preference snap-to-grid-default-value key.
     */
    public static final String SNAP_TO_GRID_DEFAULT_VALUE_KEY = "SnapToGridDefaultValue";

    /**
     * The limit-bounds preference.
     */
    public static final String LIMIT_BOUNDS_KEY = "limit-bounds";

    /**
     * The unit-of-measure key.
     */
    public static final String UNIT_OF_MEASURE_KEY = "unit-of-measure";

    /**
     * Retrieves the XML branch element name for this preferences object.
     *
     * @return the root-level Xml branch element. Never null.
     */
    public String getXmlElementName()
    {
        // This name must be unique among registered models, because PrefsManager finds models by
        // it.
        return ROOT_TAG;
    }

    /**
     * Initializes the default values for the model. Replaces all previously assigned
     *  default values with new default values.
     */
    public void setDefaults()
    {
        // Each default's type must match what loadFromXml reads and what the controller stores,
        // since values are cast on use.
        setDefault(RULER_KEY, new Boolean(true));
        setDefault(LAYER_GUIDES_KEY, new Boolean(true));
        setDefault(CUSTOM_GUIDES_KEY, new Boolean(true));
        setDefault(SNAP_TO_GRID_KEY, new Boolean(true));
        setDefault(DEFAULT_GUIDES_KEY, new Boolean(false));
        // Defaulting to inches means the controller stores entered guide values unscaled until the
        // unit is switched.
        setDefault(INCHES_SELECTED_KEY, new Boolean(true));
        // VALUE_KEY holds a Double, and the controller always writes a Double here.
        setDefault(VALUE_KEY, new Double(0.0));
        // The snap-to-grid amount is an Integer; the controller rejects negative entries for it.
        setDefault(SNAP_TO_GRID_DEFAULT_VALUE_KEY, new Integer(10));
        setDefault(LIMIT_BOUNDS_KEY, new Boolean(true));
    }

    /**
     * Implementation of the <code>XmlPreferences</code> interface method.
     * Reads previously saved preference data from an Xml master block. In
     * this design, <code>RulerPrefsModel</code> extracts its data from this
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
        // Retrieve the tagged archive
        root = (Element) root.getElementsByTagName(ROOT_TAG).item(0);

        // The root may be null here when no ROOT_TAG element was found. Each read names the same
        // class as the matching default in setDefaults.
        readValueWithDefault(root, RULER_KEY, java.lang.Boolean.class, true);
        readValueWithDefault(root, LAYER_GUIDES_KEY, java.lang.Boolean.class, true);
        readValueWithDefault(root, CUSTOM_GUIDES_KEY, java.lang.Boolean.class, true);
        readValueWithDefault(root, SNAP_TO_GRID_KEY, java.lang.Boolean.class, true);
        readValueWithDefault(root, DEFAULT_GUIDES_KEY, java.lang.Boolean.class, true);
        // RulerPrefsController casts this value to Boolean, so it must stay Boolean-typed.
        readValueWithDefault(root, INCHES_SELECTED_KEY, java.lang.Boolean.class, true);
        // This is Double-typed to match the Double the controller stores after any unit scaling.
        readValueWithDefault(root, VALUE_KEY, java.lang.Double.class, true);
        readValueWithDefault(root, SNAP_TO_GRID_DEFAULT_VALUE_KEY, java.lang.Integer.class, true);
        readValueWithDefault(root, LIMIT_BOUNDS_KEY, java.lang.Boolean.class, true);
    }
}
