/*
 * Holds a fixed, in-memory catalog of products, built once in the static initializer. Each product
 * carries a display name, a numeric code, an id string, a key, a salt and a token. Lookups walk
 * the list in insertion order and return the first match or null. findByName and findById compare
 * case-insensitively, while findByCode skips hidden entries. Because the first two entries share
 * code 0 and id "1", findByCode(0) returns the visible V5 entry, whereas findById("1") returns the
 * hidden V4 entry that comes first. countVisible counts the entries not flagged hidden.
 */
package com.torberel.client.registration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProductInfo {

	public static final String DIGITAL_STUDIO_V4 = "LP Digital Studio V4";
	public static final String DIGITAL_STUDIO_V5 = "LP Digital Studio V5";
	
	public static final String ALBUM_DESIGNER = "LP Album Designer";
	public static final String TEMPLATE_DESIGNER = "LP Template Designer";
	public static final String PRODUCTION_STUDIO = "LP Production Studio";
	public static final String PROJECTION_STUDIO = "LP Projection Studio";
    public static final String IMAGE_ALIGNER = "LP Image Aligner";
    
	
	//DO NOT CHANGE THESE UNLESS REALLY SURE WHAT YOU ARE DOING!!!
	//CHANGING THESE VALUES WILL CAUSE PROGRAM TO BREAK!!!
	private int code;
	private String key;
	private String id;
	private String salt;
	private String name;
	private String token;
	private boolean hidden;
	
	
	/**
	 * Hidden entries can still be found by name and id, but findByCode and countVisible pass over
	 * them.
	 */
	public ProductInfo(String name, int code, String id, String key, String salt, String token, boolean hidden) {
		super();
		this.name = name;
		this.code = code;
		this.id = id;
		this.key = key;
		this.salt = salt;
		this.token = token;
        this.hidden = hidden;
	}
	
	/**
	 * Builds a visible entry, with hidden set to false.
	 */
	public ProductInfo(String name, int code, String id, String key, String salt, String token) {
	    this(name, code, id, key, salt, token, false);
	}

	public int getCode() {
		return code;
	}
	public String getKey() {
		return key;
	}
	public String getId() {
		return id;
	}
	public String getSalt() {
		return salt;
	}
	public String getName() {
		return name;
	}
	public String getToken() {
		return token;
	}
	
    public boolean isHidden() {
        return hidden;
    }

    //DO NOT CHANGE THESE UNLESS REALLY SURE WHAT YOU ARE DOING!!!
	//CHANGING THESE VALUES WILL CAUSE PROGRAM TO BREAK!!!
	private static final List PRODUCTS = new ArrayList();
	static {
	    // Marked hidden, so findByCode(0) passes over it and reaches the next entry.
	    PRODUCTS.add(new ProductInfo(DIGITAL_STUDIO_V4, 0, "1", "seb$$#3", "%65N34D4177W", "@a62382hsb3g7d387", true));
        PRODUCTS.add(new ProductInfo(DIGITAL_STUDIO_V5, 0, "1", "&65K82$23&HJ", "%65N34D4177W", "@a62382hsb3g7d387"));
        PRODUCTS.add(new ProductInfo(ALBUM_DESIGNER, 1, "14", "&65DIDEBGEB3", "%65DM3OUF348", "@xcbfcct484d3dm5f"));
        PRODUCTS.add(new ProductInfo(TEMPLATE_DESIGNER, 2, "15", "&65KDE82YT21", "%65D89498JVN", "@ee3d3hp87g54yeuu"));
        PRODUCTS.add(new ProductInfo(PRODUCTION_STUDIO, 3, "9", "&65LPOQ09JA1", "%65SD0GKFWS3", "@op6kpk2asq43423e"));
        PRODUCTS.add(new ProductInfo(PROJECTION_STUDIO, 4, "13", "&65QAXYSASAW","%65DBSBO236G", "@c5w235ko98fduheg"));
        PRODUCTS.add(new ProductInfo(IMAGE_ALIGNER, 5, "17", "&65DA1ZXWT5V", "%65UO7WB3XRE", "@v54a3pe7x13vq7b"));
        
        
        
	}

	/**
	 * Linear scan that returns null when no name matches, including for a null argument, since
	 * equalsIgnoreCase(null) is false.
	 */
	public static ProductInfo findByName(String name) {
	    for (Iterator it = PRODUCTS.iterator(); it.hasNext();) {
            ProductInfo info = (ProductInfo) it.next();
            if(info.getName().equalsIgnoreCase(name)){
                return info;
            }
        }
        return null;
	}
	
	/**
	 * Returns the first non-hidden product with this code, or null when there is none.
	 */
	public static ProductInfo findByCode(int code) {
	    for (Iterator it = PRODUCTS.iterator(); it.hasNext();) {
            ProductInfo info = (ProductInfo) it.next();
            if(info.getCode()==code && !info.isHidden()){
                return info;
            }
        }
        return null;
	}
    
    /**
     * Case-insensitive, first match wins, so a shared id resolves to whichever entry was added
     * earlier, hidden or not.
     */
    public static ProductInfo findById(String id) {
        for (Iterator it = PRODUCTS.iterator(); it.hasNext();) {
            ProductInfo info = (ProductInfo) it.next();
            if(info.getId().equalsIgnoreCase(id)){
                return info;
            }
        }
        return null;
    }
    
    /**
     * With the list as built, this returns 6, since one of the seven entries is hidden.
     */
    public static int countVisible() {
        int count = 0;
        for (Iterator it = PRODUCTS.iterator(); it.hasNext();) {
            ProductInfo info = (ProductInfo) it.next();
            if(!info.isHidden()){
                count++;
            }
        }
        return count;
    }
	
}
