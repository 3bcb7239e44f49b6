package com.torberel.client.webalbum;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Simple class that encapsulates the encrypted order
 * information.
 */
public class OrderInfo {



    /**
     * Tag of the element that writeXml creates.
     */
    public static final String ORDER_INFO_TAG = "order-info";
    
    /**
     * The CDATA tag
     */
    private static final String CDATA_TAG = "cdata";
    
    /**
     * The order ID tag
     */
    private static final String OID_TAG = "oid";
    
    /**
     * The timestamp tag
     */
    private static final String ENC_TIMESTAMP_TAG = "enc-timestamp";

    /**
     * The extension for the encrypted order file
     */
    private static final String ENC_FILE_SUFFIX = ".enc";
    
    
    public String oid = null;
    public String encTimestamp = null;
    
    
    /**
     * Constructor that parses the payload out of an actual XML element
     * @param doc
     * @param orderInfo
     */
    public OrderInfo(Document doc, Element orderInfo) {
        String orderId = XmlUtils.getElementText(orderInfo, OID_TAG);
        String timestamp = XmlUtils.getElementText(orderInfo, ENC_TIMESTAMP_TAG);
        
        
        // Both values must be non-empty. Otherwise both stay null.
        if (orderId != null && !"".equals(orderId) 
        	&& timestamp != null && !"".equals(timestamp)) {
            oid = orderId;
            encTimestamp = timestamp;	    	
        }
    }
    
    /**
     * Constructor
     */
    public OrderInfo(String oid, String encTimestamp) {
        this.oid = oid;
        this.encTimestamp = encTimestamp;
    }
    
    
    /**
     * Check to see if the encrypted file exists for this order
     * 
     * @return true if the encrypted file exists and is not empty
     */
    public boolean hasEncryptedFile() {
        File orderDir = AppSettings.getBillingDir();
        // The file is named after the order ID. For example, oid "123" gives "123.enc" in the
        // encrypted orders directory.
        File encFile = new File(orderDir, oid + ENC_FILE_SUFFIX);
        
        // A file of zero length counts as missing.
        if (encFile.exists() && encFile.length() > 0) {
            return true;
        }
        
        return false;
    }
    
	
	/**
	 * Write the order info into the given message element
	 */
	public void writeXml(Document doc, Element messageElement)
	throws ParserConfigurationException {
	    // The element is always added. The ID and timestamp are added only when both are non-null.
	    Element orderInfoElement = doc.createElement(ORDER_INFO_TAG);
	    messageElement.appendChild(orderInfoElement);
	    
	    //Order ID and timestamp
	    if (oid != null && encTimestamp != null) {
	        orderInfoElement.appendChild(
		    		XmlUtils.createElementNode(
		    				doc, OID_TAG, oid));
	        orderInfoElement.appendChild(
		    		XmlUtils.createElementNode(
		    				doc, ENC_TIMESTAMP_TAG, encTimestamp));
	    }
	}
}
