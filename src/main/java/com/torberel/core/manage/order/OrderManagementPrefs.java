/*
 * Keeps order-management settings in two static in-memory maps and mirrors them to an XML file in
 * the application data directory. One map holds global key/value strings, and the other holds
 * per-lab key/value maps keyed by lab id. Every getter and setter first calls loadPrefs, which
 * fills the maps from the file once and does not read it again until reload clears them. Setters
 * change memory only, so changes reach disk only through savePrefs, which rebuilds the whole file
 * from the maps through buildDocument. When the file is missing, the first load creates it with
 * default values and then reads it back.
 */
package com.torberel.core.manage.order;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Saves the settings for order management per client (global) and per lab (variations)
 * in an xml file.
 */
public class OrderManagementPrefs {

    /**
     * Resolved against AppSettings.getDataDir() in getPrefsFile; each save rewrites the file in
     * full.
     */
    public final static String PREFS_FILE_NAME = "OrderManagementPreferences.xml";
    private final static String ROOT_TAG = "order-management-preferences";

    //general prefs for the entire photographer
    private final static String GLOBAL_PREF_TAG = "global-pref";
    private final static String LAB_PREFS_TAG = "lab-specific-preferences";
    private final static String LAB_PREF_TAG = "lab-specific-pref";
    /**
     * ID_ATTR and VALUE_ATTR are shared by global and lab entries, so one element shape serves
     * both levels.
     */
    private final static String ID_ATTR = "id";
    private final static String VALUE_ATTR = "value";

    /**
     * Keys that setDefaults seeds into the global map; values are stored as strings, so callers
     * parse numbers and booleans themselves.
     */
    public final static String ORDER_MANAGEMENT_ENABLED_KEY = "order-management-enabled";
    public final static String MIN_COST_REQUIREMENT_KEY = "min-cost-requirement";
    public final static String MAX_COST_CUTOFF_KEY = "max-cost-cutoff";
    public final static String  AUTO_UPLOAD_ENABLED_KEY = "is-auto-upload-enabled";
    public final static String  DROP_SHIPPING_ENABLED_KEY = "is-drop-shipping-enabled";
    public final static String  PLACE_ORDERS_ON_PHOTO_ALBUMS_KEY = "place-orders-on-photo-albums";
    public final static String  PAUSE_CROPPED_ORDERS_KEY = "pause-customer-cropped-orders";
    public final static String  PAUSE_ORDERS_WITH_NOTES_KEY = "pause-customer-orders-with-notes";


    /**
     * Attribute on each lab-specific-preferences element naming the lab; its value becomes the key
     * in labPrefs.
     */
    private final static String LAB_ID_ATTR = "lab-id";

    /**
     * Cache of global settings, id to value string; null means not yet loaded, so the next
     * accessor reads the file.
     */
    private static Map globalPrefs = null;
    // key = lab id, value = map of that lab's properties (key-value pairs)
   	private static Map labPrefs = null;



    /**
     * Changes only the cache until savePrefs is called. Loading first puts the file's other
     * entries in memory, so a later save writes them back too. String.valueOf turns a null value
     * into the text "null".
     */
    public static void setGlobalPref(String key, String value){

        loadPrefs();

        if (globalPrefs != null) {
        	String tmpProp = String.valueOf(value);
        	globalPrefs.remove(key);
            globalPrefs.put(key, tmpProp);
        }
    }



    /**
     * Values come back exactly as read from the file's value attribute or as set, with no
     * conversion.
     */
    public static String getGlobalPref(String key){

        loadPrefs();

        String prop = null;

        if (globalPrefs != null) {
            prop = (String)globalPrefs.get(key);
        }

        return prop;
    }



    /**
     * Lab entries are created on demand: the first value for an unknown lab makes a new map
     * holding just that key. As with setGlobalPref, only memory changes until savePrefs, and a
     * null value is stored as "null".
     */
    public static void setLabPref(String labId, String key, Object value) {

    	loadPrefs();

		if (labPrefs != null) {
			String tmpProp = String.valueOf(value);
			HashMap tmpMap = (HashMap)labPrefs.get(labId);

			if (tmpMap == null) {	// key doesn't exist, so add the new key, new value
				HashMap tmp = new HashMap();
				tmp.put(key, tmpProp);
				labPrefs.put(labId, tmp);

			} else {		// else overwrite the value in the existing map
				tmpMap.remove(key);
				tmpMap.put(key, tmpProp);
			}
		}
    }



    /**
     * Returns null when either the lab or its key is missing; it never falls back to the global
     * value.
     */
    public static String getLabPref(String labId, String key) {

    	loadPrefs();

		String prop = null;

		if (labPrefs != null) {
			HashMap tmpMap = (HashMap)labPrefs.get(labId);

			if (tmpMap != null) {
				prop = (String)tmpMap.get(key);
			}
		}
    	return prop;
    }



    /**
     * Drops the cached maps and reads the file again, so changes that were never saved are gone.
     */
    public static void reload() {
        globalPrefs = null;
        labPrefs = null;
        loadPrefs();
    }



    /**
     * Returns null when no data directory is set, which loadPrefs and savePrefs both treat as
     * failure.
     */
    private static File getPrefsFile() {
        if (AppSettings.getDataDir() == null) return null;
        return new File(AppSettings.getDataDir(), PREFS_FILE_NAME);
    }



    /**
     * Runs inside loadPrefs after the maps have been created. Each nested setGlobalPref therefore
     * hits the early return in loadPrefs and writes straight into the cache. savePrefs then writes
     * these eight entries with an empty lab section.
     */
    private static void setDefaults() {
            setGlobalPref(OrderManagementPrefs.ORDER_MANAGEMENT_ENABLED_KEY, "false");
            setGlobalPref(OrderManagementPrefs.MIN_COST_REQUIREMENT_KEY, "0.00");
            setGlobalPref(OrderManagementPrefs.MAX_COST_CUTOFF_KEY, "");
            setGlobalPref(OrderManagementPrefs.AUTO_UPLOAD_ENABLED_KEY, "false");
            setGlobalPref(OrderManagementPrefs.DROP_SHIPPING_ENABLED_KEY, "false");
            setGlobalPref(OrderManagementPrefs.PLACE_ORDERS_ON_PHOTO_ALBUMS_KEY, "true");
            setGlobalPref(OrderManagementPrefs.PAUSE_CROPPED_ORDERS_KEY, "false");
            setGlobalPref(OrderManagementPrefs.PAUSE_ORDERS_WITH_NOTES_KEY, "false");
            savePrefs();
    }



    /**
     * Returns true at once when both maps exist. Otherwise it replaces them with empty maps before
     * reading, so a failed read leaves empty caches rather than null ones.
     */
    private static boolean loadPrefs(){

    	if (globalPrefs != null && labPrefs != null) return true;
        globalPrefs = new HashMap();
        labPrefs = new HashMap(); // to hold lab specific settings

        File prefsFile = getPrefsFile();

        // Returns false when AppSettings.getDataDir() is unset; every get then yields null.
        if (prefsFile == null) {
            return false;
        }

        // IF preferences config file doesn't exist, create it with default values
        if (!prefsFile.exists()) {
            // On a first run the file is created empty, and setDefaults fills the global map and
            // saves it. The parse below then reads those same eight values back over the identical
            // cached entries.
            try {
                prefsFile.createNewFile();
                setDefaults();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        Document dom = null;

        try {
            // A malformed file is reported and false is returned with the caches left empty; the
            // file itself is not replaced.
            dom = XmlUtils.parseXml(prefsFile);

        } catch (Exception e) {
            System.err.println(new StringBuffer("Invalid OM prefs xml file!: ") .append(prefsFile.getAbsolutePath()).append(" ").append(e).toString());
            return false;
        }

        if (dom == null) {
            return false;
        }

        try {
            // ** first get the global prefs
            NodeList nl = dom.getElementsByTagName(GLOBAL_PREF_TAG);

            // getElementsByTagName searches the whole tree, so global-pref elements are found at
            // any depth. A repeated id keeps the last one in document order.
            if (nl != null && nl.getLength() > 0) {

                for (int i = 0; i < nl.getLength(); i++) {

                    Element el = (Element) nl.item(i);
                    String id = el.getAttribute(ID_ATTR);
                    String value = el.getAttribute(VALUE_ATTR);

                    globalPrefs.put(id, value);
                }
            }


            // ** now get all the property settings per lab
            nl = dom.getElementsByTagName(LAB_PREFS_TAG);

            if (nl != null && nl.getLength() > 0) {

                for (int i = 0; i < nl.getLength(); i++) {

                    Element el = (Element) nl.item(i);
                    // Each lab block is read on its own, and its lab-specific-pref children are
                    // searched only within that block.
                    String labId = el.getAttribute(LAB_ID_ATTR);

                    // valid key
                    if (labId != null) {
                         HashMap labProps = new HashMap();
                         NodeList prefsNodes = el.getElementsByTagName(LAB_PREF_TAG);

                         if (prefsNodes != null && prefsNodes.getLength() > 0) {

                           for (int j = 0; j < prefsNodes.getLength(); j++) {
                            	 Element labPref = (Element) prefsNodes.item(j);
                            	 String key = labPref.getAttribute(ID_ATTR);
                                 String val = labPref.getAttribute(VALUE_ATTR);
                                 labProps.put(key, val);
                             }

                             // A lab block with no entries is not cached, so it disappears at the
                             // next save.
                             if (labProps.size() > 0) {
                                 labPrefs.put(labId, labProps);
                             }
                          }
                    }
                }
            }

        } catch (Exception e) {
            // Errors while walking the elements are printed but not returned. Whatever was read up
            // to that point stays cached, and the method still reports success.
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Reads the static maps directly without calling loadPrefs, so a load must come first. Returns
     * true only once the whole file has been written and closed.
     */
    public static boolean savePrefs() {

        boolean retVal = false;

        try {
            Document dom = buildDocument();
            File prefsFile = getPrefsFile();

            if (prefsFile != null) {
            	// FileOutputStream truncates the existing file, which is why the document is fully
            	// built before this point. Writing goes through Crimson's XmlDocument, so the cast
            	// depends on the parser factory yielding that class; any exception lands in the
            	// catch below and false is returned.
            	OutputStream out = new FileOutputStream(prefsFile);
                ((XmlDocument)dom).write(out);
           		out.flush();
           		out.close();
           		retVal = true;

            } else {
            	System.err.println("ERROR: Unable to save photographer lab prefs file.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }



    /**
     * Builds a fresh DOM from the caches: one global-pref element per global entry, then one
     * lab-specific-preferences element per lab holding its lab-specific-pref entries, all under
     * the root. For example, lab "7" with min-cost-requirement "5.00" becomes a
     * lab-specific-preferences element with lab-id="7" containing one lab-specific-pref with
     * id="min-cost-requirement" and value="5.00".
     */
    private static Document buildDocument() throws ParserConfigurationException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        javax.xml.parsers.DocumentBuilder parser = factory.newDocumentBuilder();
        Document dom = parser.newDocument();
        Element root = dom.createElement(ROOT_TAG);

	/////////////////////////////////////////////////////////////////////////////////
	// ADD GLOBAL PREFS
	/////////////////////////////////////////////////////////////////////////////////

	Set keys = globalPrefs.keySet();
        // HashMap iteration order is unspecified, so element order in the file can differ between
        // saves; loadPrefs does not depend on that order.
        Iterator i = keys.iterator();
        String key = null;
        String value = null;

        while (i.hasNext()) {

	    key = (String)i.next();
	    value = (String)globalPrefs.get(key);
	    Element el = dom.createElement(GLOBAL_PREF_TAG);
	    el.setAttribute(ID_ATTR, key);
	    el.setAttribute(VALUE_ATTR, value);
	    root.appendChild(el);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// ADD LAB SPECIFIC PREFS
	/////////////////////////////////////////////////////////////////////////////////

	keys = labPrefs.keySet();
	i = keys.iterator();
	Set propKeys = null;
	Iterator propKeysIter = null;
	String propKey = null;
	String propValue = null;
	HashMap tmp = null;

        while (i.hasNext()) {
	    key = (String)i.next();
	    tmp = (HashMap)labPrefs.get(key);
	    Element el = dom.createElement(LAB_PREFS_TAG);
	    el.setAttribute(LAB_ID_ATTR, key);

	    propKeys = tmp.keySet();
	    propKeysIter = propKeys.iterator();

	    while (propKeysIter.hasNext()) {
		propKey = (String)propKeysIter.next();
		propValue = (String)tmp.get(propKey);
		Element prop = dom.createElement(LAB_PREF_TAG);
		prop.setAttribute(ID_ATTR, propKey);
		prop.setAttribute(VALUE_ATTR, propValue);
		el.appendChild(prop);
	    }

	    root.appendChild(el);
	}

	// The root is attached only after all its children are added, and it becomes the document
	// element.
	dom.appendChild(root);
	return dom;
    }

}
