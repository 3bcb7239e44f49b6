/*
 * Keeps web album preferences in a static string map that is loaded lazily from an XML file in the
 * application data directory. The settings are watermark, crop image, user id, password and
 * remember login. Each getter and setter first calls load, which fills the cache once. On a parse
 * failure, getters return false or "" and setters do nothing while load reports false. Setters
 * change only the cache; save rebuilds a document from the current getter values and writes it to
 * the same file. reload discards the cache and reads the file again, dropping unsaved changes.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebAlbumPreferences {
    
    /**
     * File name inside the directory returned by AppSettings.getDataDir.
     */
    private static final String PREFS_FILE_NAME = "WebAlbumPreferences.xml";

    /**
     * Null until the first load; afterwards it maps each setting key to its text, with booleans
     * stored as "true" or "false".
     */
    private static HashMap cache = null;
    private static ArrayList cachedItems = null;
    
    private final static String PRICE_LIST_ID_KEY = "price-list-id";
    private final static String WEB_SIZES_KEY = "web-sizes";
    private final static String WEB_SIZE_KEY = "web-size";
    
    private static final String ROOT_ELEMENT = "web-album-preferences";
    private static final String CROP_IMAGE_KEY = "crop-image";
    private static final String WATERMARK_KEY = "watermark";
    private static final String UID_KEY = "uid";
    private static final String PW_KEY = "pw";
    private static final String REMEMBER_LOGIN_KEY = "remember-login";
    public static final int VALUE_31 = 31;
    public static final int VALUE_24 = 24;
    public static final int VALUE_17 = 17;
    public static final int VALUE_68 = 68;
    public static final int VALUE_71 = 71;
    public static final int VALUE_23 = 23;
    public static final int VALUE_64 = 64;
    public static final int VALUE_75 = 75;
    public static final int VALUE_25 = 25;
    public static final int VALUE_18 = 18;
    public static final int VALUE_74 = 74;
    public static final int VALUE_8 = 8;
    public static final int VALUE_94 = 94;
    public static final int VALUE_92 = 92;
    public static final int VALUE_112 = 112;
    public static final int NO_VALUE = -1;
    public static final String OPEN_BROWSER_PARAM = "open_browser";
    public static final String PATH_PARAM = "path";
    public static final String CROP_SETS_KEY = "crop-sets";

    
    public static final String LINK_FORWARDER_URL = "http://www.vendor.example/website2/link_forwarder.php";
    public static final String PLAN_INFO_QUERY = "?p=storefront_plan_info";
    public static final String BENEFITS_QUERY = "?p=storefront_benefits";
    public static final String DEPOSIT_FORM_QUERY = "?p=electronic_deposit_form";
    public static final String STUDIO_URL = "http://studio.partner.example";

    
    
    /**
     * Returns null when the data directory is not known, and load treats that like a missing file.
     */
    public static File getPreferencesFile() {
        File rootDir = AppSettings.getDataDir();
        if(rootDir==null){
            return null;
        }
        return new File(rootDir, PREFS_FILE_NAME);
    }
    
    private static boolean load() {
        // The cache is assigned before the file is parsed, so a parse failure returns false only
        // on that first call. Later calls find the empty map and return true, after which getters
        // give defaults and setters take effect.
        if(cache!=null){
            return true;
        }
        cache = new HashMap();
        File prefFile = getPreferencesFile();
        // A missing file is not an error: the empty cache makes every getter return false or "".
        if(prefFile == null || !prefFile.exists()) {
            return true;
        }
        org.w3c.dom.Document prefsDocument = null;
        try {
            prefsDocument =  XmlUtils.parseXml(prefFile);
        } catch (Exception e) {
            System.err.println("Invalid systems prefs xml file!: " + prefFile.getAbsolutePath() + " " + e);
            return false;
        }
        if(prefsDocument == null){
            return false;
        }
        // Only these five keys are read; any other element in the file is ignored.
        loadSetting(prefsDocument, WATERMARK_KEY);
        loadSetting(prefsDocument, CROP_IMAGE_KEY);
        loadSetting(prefsDocument, UID_KEY);
        loadSetting(prefsDocument, PW_KEY);
        loadSetting(prefsDocument, REMEMBER_LOGIN_KEY);
        return true;
    }
    
    private static void loadSetting(Document prefsDocument, String key) {
        try {
            String value = XmlUtils.getRootElementText(prefsDocument, key);
            // When the lookup throws, the key stays absent from the cache, and its getter falls
            // back to false or "".
            cache.put(key, value);
        } catch(Exception ex) {
            // settings that cannot be read are left out of the cache
        }
    }

    
    /**
     * Discards unsaved setter changes. The result of load is not checked, so a parse failure here
     * leaves an empty cache.
     */
    public static void reload() {
        cache = null;
        load();
    }
    
    public static boolean isCropImage() {
        if(!load()) {
            return false;
        }
        // A value that is absent, or anything other than "true" in any letter case, reads as
        // false.
        return "true".equalsIgnoreCase((String)cache.get(CROP_IMAGE_KEY));
    }
    
    public static void setCropImage(boolean cropImage) {
        if(!load()) {
            return;
        }
        cache.remove(CROP_IMAGE_KEY);
        cache.put(CROP_IMAGE_KEY, String.valueOf(cropImage));
    }
    
    public static boolean isWatermark() {
        if(!load()) {
            return false;
        }
        return "true".equalsIgnoreCase((String)cache.get(WATERMARK_KEY));
    }
    
    public static void setWatermark(boolean watermark) {
        if(!load()) {
            return;
        }
        cache.remove(WATERMARK_KEY);
        cache.put(WATERMARK_KEY, String.valueOf(watermark));
    }

    public static boolean isRememberLogin() {
        if(!load()) {
            return false;
        }
        return "true".equalsIgnoreCase((String)cache.get(REMEMBER_LOGIN_KEY));
    }
    
    public static void setRememberLogin(boolean value) {
        if(!load()) {
            return;
        }
        cache.remove(REMEMBER_LOGIN_KEY);
        cache.put(REMEMBER_LOGIN_KEY, String.valueOf(value));
    }
    
    public static String getUid() {
        if(!load()) {
            return "";
        }
        String rv = (String)cache.get(UID_KEY);
        // A missing uid reads as "" rather than null.
        return rv == null? "": rv;
    }
    
    public static void setUid(String value) {
        if(!load()) {
            return;
        }
        cache.remove(UID_KEY);
        // A null argument is stored as is and later reads back as "".
        cache.put(UID_KEY, value);
    }
    
    public static String getPw() {
        if(!load()) {
            return "";
        }
        String rv = (String)cache.get(PW_KEY);
        // A missing password reads as "" rather than null.
        return rv == null? "": rv;
    }
    
    public static void setPw(String value) {
        if(!load()) {
            return;
        }
        cache.remove(PW_KEY);
        cache.put(PW_KEY, value);
    }

    /**
     * Synchronized on the class, so two saves cannot write the file at the same moment.
     */
    public static synchronized void save(){
        try {
            // The document is built through the getters, so it includes every setter change made
            // since the last load.
            org.w3c.dom.Document doc = buildDocument();
            // If the data directory is unknown, this is null, the FileOutputStream constructor
            // throws, and nothing is written.
            File prefFile = getPreferencesFile();
            OutputStream  os = new FileOutputStream(prefFile);
            // Writing goes through Crimson's XmlDocument.write, so the document from
            // DocumentBuilderFactory must be a Crimson document for the cast to succeed.
            try {
                ((org.apache.crimson.tree.XmlDocument)doc).write(os);
                os.flush();
            } finally {
                // Closing in finally releases the file even when writing fails.
                os.close();
            }
        } catch(Exception ex) {
            // Every failure here is only printed; callers get no return value or exception to
            // signal it.
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds a new document with one child element per setting, in a fixed order under the root.
     * Each getter runs load, so calling this first triggers reading the file.
     */
    public static Document buildDocument() throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.newDocument();
        Element rootElement = doc.createElement(ROOT_ELEMENT);
        // Booleans are written as "true" or "false", which the matching getters read back on the
        // next load.
        rootElement.appendChild(XmlUtils.createElementNode(doc, WATERMARK_KEY, String.valueOf(isWatermark())));
        rootElement.appendChild(XmlUtils.createElementNode(doc, CROP_IMAGE_KEY, String.valueOf(isCropImage())));
        rootElement.appendChild(XmlUtils.createElementNode(doc, UID_KEY, getUid()));
        rootElement.appendChild(XmlUtils.createElementNode(doc, PW_KEY, getPw()));
        rootElement.appendChild(XmlUtils.createElementNode(doc, REMEMBER_LOGIN_KEY, String.valueOf(isRememberLogin())));
        doc.appendChild(rootElement);
        return doc;
    }
    


}
