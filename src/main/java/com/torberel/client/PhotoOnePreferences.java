/*
 * Keeps a path setting and a map from size ids to external product ids in static fields, read from
 * and written to PhotoOnePreferences.xml in the application data directory. Every getter and
 * setter first calls load, which parses the file only on the first call after startup or after
 * reload. Setters change memory only. save rewrites the whole file from the current maps through
 * buildDocument.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.OrderContext;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoOnePreferences
{

    public PhotoOnePreferences()
    {
    }

    public static File getPreferencesFile()
    {
        File configDir = AppSettings.getDataDir();
        if (configDir == null)
        {
            return null;
        } else
        {
            return new File(configDir, "PhotoOnePreferences.xml");
        }
    }

    /**
     * pathValues doubles as the loaded flag. It is set before the file is read, so a missing or
     * unparsable file is not read again until reload clears it, and later calls return true even
     * though nothing was loaded.
     */
    private static boolean load()
    {
        if (pathValues != null)
        {
            return true;
        }
        pathValues = new HashMap();
        File prefsFile = getPreferencesFile();
        if (prefsFile == null || !prefsFile.exists())
        {
            return false;
        }
        Document doc = null;
        try
        {
            doc = XmlUtils.parseXml(prefsFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        if (doc == null)
        {
            return false;
        } else
        {
            loadValue(doc, "photo-one-path");
            loadProducts(doc);
            return true;
        }
    }

    /**
     * If reading the element throws, the key stays unset and getPhotoOnePath then returns null.
     */
    private static void loadValue(Document doc, String name)
    {
        try
        {
            String value = XmlUtils.getRootElementText(doc, name);
            pathValues.put(name, value);
        }
        catch (Exception e) { }
    }

    public static void reload()
    {
        // Only pathValues is reset; productIds keeps its entries. Products read again overwrite by
        // id, and ids absent from the file remain.
        pathValues = null;
        load();
    }

    private static void loadProducts(Document doc)
    {
        // Each product element maps its product-id text to its photo-one-id text; a repeated
        // product-id keeps the last one read.
        NodeList children = doc.getElementsByTagName("product");
        for (int i = 0; i < children.getLength(); i++)
        {
            Element productEl = (Element)children.item(i);
            String prodId = XmlUtils.getElementText(productEl, "product-id");
            String prodOneId = XmlUtils.getElementText(productEl, "photo-one-id");
            productIds.put(prodId, prodOneId);
        }

    }

    public static String getPhotoOneId(OrderContext size)
    {
        load();
        return (String)productIds.get(size.getId());
    }

    /**
     * Returns the map held in the field itself, so changes made through it are what save later
     * writes.
     */
    public static Map getProductMap()
    {
        load();
        return productIds;
    }

    public static void setPhotoOnePath(String path)
    {
        load();
        pathValues.remove("photo-one-path");
        pathValues.put("photo-one-path", path);
    }

    public static File getPhotoOnePath()
    {
        load();
        String path = (String)pathValues.get("photo-one-path");
        if (path == null)
        {
            return null;
        } else
        {
            return new File(path);
        }
    }

    public static void setPhotoOneId(OrderContext context, String id)
    {
        load();
        productIds.remove(context.getId());
        productIds.put(context.getId(), id);
    }

    /**
     * Any failure is printed and swallowed, including a null data directory or a document that is
     * not crimson's XmlDocument, so callers cannot tell whether the file was written.
     */
    public static synchronized void save()
    {
        try
        {
            Document doc = buildDocument();
            File prefsFile = getPreferencesFile();
            OutputStream out = new FileOutputStream(prefsFile);
            try
            {
                ((XmlDocument)doc).write(out);
                out.flush();
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static Document buildDocument()
        throws ParserConfigurationException
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rootEl = doc.createElement("photo-one-prefs");
        // getPhotoOnePath calls load first, so productIds already holds the file's entries before
        // they are written back. An unset path is written as an empty element.
        File photoOnePath = getPhotoOnePath();
        rootEl.appendChild(XmlUtils.createElementNode(doc, "photo-one-path", photoOnePath != null ? photoOnePath.getAbsolutePath() : ""));
        Map.Entry entry;
        Element productEl;
        // The update clause runs after each body, so every product element gets product-id
        // followed by photo-one-id.
        for (Iterator it = productIds.entrySet().iterator(); it.hasNext(); productEl.appendChild(XmlUtils.createElementNode(doc, "photo-one-id", entry.getValue())))
        {
            entry = (Map.Entry)it.next();
            productEl = doc.createElement("product");
            rootEl.appendChild(productEl);
            productEl.appendChild(XmlUtils.createElementNode(doc, "product-id", entry.getKey()));
        }

        doc.appendChild(rootEl);
        return doc;
    }

    private static final String PREFS_FILE = "PhotoOnePreferences.xml";
    private static HashMap pathValues = null;
    private static HashMap productIds = new HashMap();
    private static final String PATH_KEY = "photo-one-path";
    private static final String PRODUCT_TAG = "product";
    private static final String PRODUCT_ID_KEY = "product-id";
    private static final String PHOTO_ONE_ID_KEY = "photo-one-id";

}
