/*
 * Keeps products attached to images in a two-level map: image guid to an ImagesProducts holder,
 * and inside it a slot key built from the crop mask id and the order context key, mapped to
 * product id and product. Products arrive one at a time through addProduct, or as XML nodes
 * through addProducts, where only image-overlay elements become ImageOverlayProduct objects and
 * all others are dropped. removeProduct prunes an emptied slot and then an emptied image entry.
 * appendProducts writes one slot's products back as XML, and only for the 2.5x3.5 size.
 */
package com.torberel.utils.order;

import com.torberel.client.LabOrder;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;
import com.torberel.utils.XmlUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Central repository of products, keyed by image guid.
 */
public class ProductRegistry {
	
	/**
	 * Passed to each ImageOverlayProduct built from XML, which reaches it through getService.
	 */
	private LabOrder service = null;
	
	/**
	 * Maps an image guid to its ImagesProducts holder. addProduct and addProducts create a holder
	 * on first use, and removeProduct drops it once it is empty.
	 */
	private HashMap productsByKey = new HashMap();
	
	public ProductRegistry(LabOrder service){
		this.service =service;
	}
	
	/**
	 * A product whose getId matches one already in the same slot replaces it.
	 */
	public void addProduct(ImageItem imageItem,CropMask cropMask,OrderContext orderContext,OrderProduct product){
		ImagesProducts imagesProducts = (ImagesProducts)productsByKey.get(imageItem.getGuid());
		
		if (imagesProducts == null ) {
			imagesProducts = new ImagesProducts();
			productsByKey.put(imageItem.getGuid(),imagesProducts);
		}
		
		imagesProducts.putProduct(cropMask,orderContext,product);
	}
	
	public OrderProduct findProduct(ImageItem imageItem,CropMask cropMask,OrderContext orderContext,String productId){
		ImagesProducts imagesProducts = (ImagesProducts)productsByKey.get(imageItem.getGuid());
		if (imagesProducts == null) return null;
		return imagesProducts.getProduct(cropMask,orderContext,productId);
	}
	
	public void removeProduct(ImageItem imageItem,CropMask cropMask,OrderContext orderContext,String productId){
		
		ImagesProducts imagesProducts = (ImagesProducts)productsByKey.get(imageItem.getGuid());
		if (imagesProducts == null) return;
		imagesProducts.removeProduct(cropMask,orderContext,productId);

		// Removing the emptied holder makes the next lookup for this guid stop at the outer map.
		if ( imagesProducts.isEmpty() ) productsByKey.remove(imageItem.getGuid());
	}
	
	/**
	 * A null or empty node list returns before any holder is created. A non-empty list with no
	 * image-overlay elements still stores an empty holder for a new guid.
	 */
	public void addProducts(String imageGuid,NodeList productNodes,CropMask cropMask,OrderContext orderContext){
		if (productNodes == null) return;
		
		if (productNodes.getLength() == 0) return;
		
		ImagesProducts imagesProducts = (ImagesProducts)productsByKey.get(imageGuid);

		if ( imagesProducts == null ) 
			productsByKey.put(imageGuid,new ImagesProducts(productNodes,cropMask,orderContext));
		else
			imagesProducts.putProducts(productNodes,cropMask,orderContext);

	}
	
	public void appendProducts(String imageGuid, CropMask cropMask,OrderContext orderContext,Document doc, Element orderElement){
		ImagesProducts imagesProducts = (ImagesProducts)productsByKey.get(imageGuid);
		
		if ( imagesProducts == null ) return;
        if ( orderContext == null ) return;
        // A missing holder, a null context or any other size leaves orderElement untouched. Past
        // these checks an image-products element is always appended, and it stays empty when this
        // crop mask and context have no slot.
        if ( !"2.5x3.5".equals(orderContext.getSize()) ) return;
        
		Element newProductsElement = doc.createElement("image-products");
		orderElement.appendChild(newProductsElement);

		imagesProducts.appendProducts(doc,newProductsElement,cropMask,orderContext);
	}
	
    /**
     * Static accessor through which the inner class reaches this registry's LabOrder.
     */
    static LabOrder getService(ProductRegistry productRegistery){
		return productRegistery.service;
	}
	
	/**
	 * Per-image holder mapping a slot key to an inner map of product id to product.
	 */
	private class ImagesProducts {
		private HashMap productsBySlot = null;
		
		public ImagesProducts(){
			productsBySlot = new HashMap();
		}
		
		public ImagesProducts(NodeList productNodes,CropMask cropMask,OrderContext orderContext){
			productsBySlot = new HashMap();
			for (int i = 0 ; i< productNodes.getLength() ;i++){
				Element item = (Element)productNodes.item(i);
				OrderProduct product = createProduct(item);
				if (product != null) this.putProduct(cropMask,orderContext,product);
			}
		}
		
		public ImagesProducts(CropMask cropMask,OrderContext orderContext,OrderProduct product ){
			productsBySlot = new HashMap();
			this.putProduct(cropMask,orderContext,product);
		}
		
		private OrderProduct createProduct(Element productElement) {
			// Reads the text of the product-type child element; an absent or unknown type returns
			// null, and every caller skips a null product.
			String productType = XmlUtils.getElementText(productElement,OrderProduct.PRODUCT_TYPE_ATTRIBUTE);

			if ( OrderProduct.IMAGE_OVERLAY_TYPE.equals(productType) )	
				return new ImageOverlayProduct(getService(ProductRegistry.this),productElement);

			return null;
		}
		
		public void putProduct(CropMask cropMask,OrderContext orderContext,OrderProduct product){
			// Both cropMask and orderContext must be non-null, because slotKey calls methods on
			// each.
			String slotKey = slotKey(cropMask,orderContext);
			HashMap products = (HashMap)productsBySlot.get(slotKey);
			if (products == null) {
				products = new HashMap();
				this.productsBySlot.put(slotKey,products);
			}
			products.put(product.getId(),product);
		}
		
		public void putProducts(NodeList productNodes,CropMask cropMask,OrderContext orderContext){
			for (int i = 0 ; i< productNodes.getLength() ;i++){
				Element item = (Element)productNodes.item(i);
				OrderProduct product = createProduct(item);
				if (product != null) this.putProduct(cropMask,orderContext,product);
			}
		}
		
		public OrderProduct getProduct(CropMask cropMask,OrderContext orderContext,String productId){
			String slotKey = slotKey(cropMask,orderContext);

			HashMap products = (HashMap)productsBySlot.get(slotKey);
			if (products == null) return null;
			return (OrderProduct)products.get(productId);
		}
		
		public void removeProduct(CropMask cropMask,OrderContext orderContext,String productId){
			String slotKey = slotKey(cropMask,orderContext);
			HashMap products = (HashMap)productsBySlot.get(slotKey);
			
			if (products == null) return;
				
			products.remove(productId);
			
			// Drops an emptied slot so that isEmpty can tell when the whole image entry may go.
			if (products.size() == 0 ) productsBySlot.remove(slotKey);
		}
		
		public boolean isEmpty(){
			if ( this.productsBySlot.size() < 1 )
				return true;
			else
				return false;
		}
		
		public void appendProducts(Document doc, Element newProductsElement,CropMask cropMask,OrderContext orderContext){
			HashMap products = (HashMap)productsBySlot.get(slotKey(cropMask,orderContext));
			
			if (products == null) return;
				
			Collection products_ = products.values();
			// Products come out in HashMap iteration order, which does not follow insertion order.
			for (Iterator iter = products_.iterator(); iter.hasNext();) {
				OrderProduct element = (OrderProduct) iter.next();
				newProductsElement.appendChild(element.toElement(doc));
			}
		}
		
		private String slotKey(CropMask cropMask,OrderContext orderContext){
			// Joins the crop mask id and the context key with no separator; for example, id 3 and
			// key "abc" give "3abc".
			return new StringBuffer(String.valueOf(cropMask.getId())).append(orderContext.getKey()).toString();
		}
	}
}
