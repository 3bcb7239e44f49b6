/*
 * Keeps a list of OrderInfo records for billing and stores it as XML in the file that AppSettings
 * names. Construction and reload parse that file into a fresh list, so entries added since the
 * last save are lost on reload. A missing or unreadable file leaves the list empty. addOrder and
 * findOrder match entries by oid, and save rebuilds the whole document from the list and
 * overwrites the file.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BillingPreferences {
	
    
    private static final String FILE_NAME      = "PhotographerBillingPreferences.xml";
    private static final String ROOT_TAG       = "photographer-billing-preferences";
    
    /**
     * Never null after construction; load replaces it with a new list each time.
     */
    private ArrayList orders = null;
    
    public BillingPreferences() {
    	load();
    }
    
    public File getPrefsFile()
    {
        return AppSettings.getBillingPrefsFile();
    }
    
    private void load() {
    	orders = new ArrayList();
        File f = getPrefsFile();

        // A missing file is not an error: the list simply stays empty.
        if (!f.exists())
        {
            return;
        }
        Document doc = null;
        try
        {
            doc = XmlUtils.parseXml(f);
        }
        catch (Exception e)
        {
            System.err.println("Invalid systems prefs xml file!: " +
                               f.getAbsolutePath() +
                               " " + e);
            e.printStackTrace();
            return;
        }

        if (doc == null)
            return;
        
        parseOrders(doc);
        
    }
    
    private void parseOrders(Document doc) {
        NodeList nl = doc.getElementsByTagName(ROOT_TAG);

        // Every root-tag element is scanned, and each order-info element at any depth below it
        // becomes one OrderInfo, in document order.
        for(int i=0; i<nl.getLength(); i++)
        {
            Node node               = nl.item(i);

            if (!(node instanceof Element))
                continue;

            Element element         = (Element)node;
            NodeList orderInfoNL    = element.getElementsByTagName("order-info");

            for (int j=0; j<orderInfoNL.getLength(); j++)
            {
                Element orderInfoElement    = (Element)orderInfoNL.item(j);
                OrderInfo orderInfo         = new OrderInfo(doc, orderInfoElement);
                orders.add(orderInfo);
            }
        }
    }
    
    public void reload() {
    	load();
    }
    
    public ArrayList getOrders() {
    	return orders;
    }
    
    public void addOrder(String oid) {
    	boolean found = false;
    	// Linear search by oid. An existing entry is kept unchanged, so adding the same oid twice
    	// leaves one record with its first timestamp.
    	for (Iterator iterator = orders.iterator(); iterator.hasNext();) {
    		OrderInfo orderInfo = (OrderInfo) iterator.next();
    		if (orderInfo.oid.equals(oid)) {
    			found = true;
    			break;
    		}
    	}
    	if (!found) {
    		// New records are stamped with the current time in milliseconds, as a decimal string.
    		String timestamp = String.valueOf(System.currentTimeMillis());
    		OrderInfo orderInfo = new OrderInfo(oid, timestamp);
    		orders.add(orderInfo);
    	}
    }
    
    public void clearOrders() {
    	orders.clear();
    }
    
    public OrderInfo findOrder(String oid) {
    	for (Iterator iterator = orders.iterator(); iterator.hasNext();) {
    		OrderInfo orderInfo = (OrderInfo) iterator.next();
    		// Entries without an oid are skipped; the first match is returned, or null if none
    		// matches.
    		if (orderInfo.oid != null) {
    			if (orderInfo.oid.equals(oid)) {
    				return orderInfo;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Synchronized so that two saves do not write the file at the same time. Opening the stream
     * truncates the file before writing, and any error is printed and swallowed.
     */
    public synchronized void save()
    {
        try
        {
            final Document doc = buildDocument();

            final File destFile = getPrefsFile();

            final OutputStream out = new FileOutputStream (destFile);
            // The write casts to Crimson's XmlDocument, so the DocumentBuilderFactory in use must
            // produce Crimson documents.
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
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public Document buildDocument() throws ParserConfigurationException
    {
        Document doc = DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().newDocument();

        Element root = doc.createElement(ROOT_TAG);

        // An empty list still yields a document with an empty root element.
        if (orders.size() > 0)
        {
            Iterator i = orders.iterator();
            while (i.hasNext())
            {
                OrderInfo orderInfo = (OrderInfo)i.next();
                orderInfo.writeXml(doc, root);
            }
        }

        doc.appendChild(root);
        return doc;
    }
}
