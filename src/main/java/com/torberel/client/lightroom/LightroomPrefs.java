/*
 * Holds the Lightroom preference values under fixed keys and reads them from and names them in
 * XML. It keeps whether import is enabled, a default lab id, and a default host as a name and
 * path. An empty string in the lab and host keys means "prompt when importing", and the defaults
 * start all three in that state with import disabled.
 */
package com.torberel.client.lightroom;

import com.torberel.client.album.flush.prefs.XmlPreferences;

import org.w3c.dom.Element;

public class
LightroomPrefs
    extends XmlPreferences
{

    public static final String prefsName = "LightroomPrefs";
    public static final String importEnabledKey = "IsImportEnabled";
    public static final String defaultLabIdKey = "DefaultLabID";
    public static final String defaultCreateHostNameKey = "DefaultCreateHostName";
    public static final String defaultCreateHostPathKey = "DefaultCreateHostPath";
    public static final String emptyDefault = "";

    @Override
    public String
    getXmlElementName()
    {
        return prefsName;
    }

    @Override
    protected void
    loadFromXml(Element prefsElement)
    {
        // The lab and host keys pass emptyDefault.getClass(), which is String.class, so they are
        // read as strings.
        readValueWithDefault(prefsElement, importEnabledKey, Boolean.class, true);
        readValueWithDefault(prefsElement, defaultLabIdKey, emptyDefault.getClass(), true);
        readValueWithDefault(prefsElement, defaultCreateHostNameKey, emptyDefault.getClass(), true);
        readValueWithDefault(prefsElement, defaultCreateHostPathKey, emptyDefault.getClass(), true);
    }

    @Override
    protected void
    setDefaults()
    {
        // Import starts disabled. The lab and host start in prompt mode.
        setDefault(importEnabledKey, Boolean.valueOf(false));
        setDefault(defaultLabIdKey, emptyDefault);
        setDefault(defaultCreateHostNameKey, emptyDefault);
        setDefault(defaultCreateHostPathKey, emptyDefault);
    }
}
