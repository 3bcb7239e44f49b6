/*
 * Holds one boolean preference, whether alignment verification is on, which defaults to true and
 * is read from and written under a SavePrefs element.
 */
package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

public class AlignmentVerificationPrefs extends XmlPreferences {

    public static final String elementName = "SavePrefs";

    public static final String alignmentKey = "EnableAlignmentVerification";

    public AlignmentVerificationPrefs() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torberel.client.album.flush.prefs.XmlPreferences#getXmlElementName()
     */
    public String getXmlElementName() {
        return AlignmentVerificationPrefs.elementName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torberel.client.album.flush.prefs.XmlPreferences#setDefaults()
     */
    protected void setDefaults() {
        // This default is used whenever the XML has no usable value for the key.
        setDefault(alignmentKey, new Boolean(true));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torberel.client.album.flush.prefs.XmlPreferences#loadFromXml(org.w3c.dom.Element)
     */
    protected void loadFromXml(Element root) {
        // getElementsByTagName searches all descendants, so the first SavePrefs element at any
        // depth under root is the one read.
        Element prefsRoot = (Element)root.getElementsByTagName(elementName).item(0);

        // alignment verification
        readValueWithDefault(prefsRoot, alignmentKey, Boolean.class, true);
    }
}
