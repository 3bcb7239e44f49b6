package com.torberel.utils.order;

import java.awt.Window;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All products referenced from a order xml must implement this interface.
 */
public interface OrderProduct {
	/**
	 * Element and attribute names used when products are read from and written to order XML.
	 */
	public static final String ORDER_PRODUCT_TAG = "order-product";
	
	public static final String PRODUCT_TYPE_ATTRIBUTE = "product-type";
	
	public static final String IMAGE_OVERLAY_TYPE = "image-overlay";
	
	/**
	 * Builds this product's element for the given document.
	 */
	public Element toElement(Document doc) ;
	
	public void show(boolean visible,Window owner) ;
	
	public String getId();
}
