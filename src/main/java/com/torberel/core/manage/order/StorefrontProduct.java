package com.torberel.core.manage.order;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioApplication;
import com.torberel.core.studio.StudioProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This represents a product as it is defined in the online storefront.
 * There are service elements appended to a base product object. 
 *
 */
public abstract class StorefrontProduct {
	
	/**
	 * Attribute name marking a package print product.
	 */
	protected static final String PACKAGE_PRINT_ATTR = "prodattr-is-package-print";
	protected static final double HUNDRED = 100.0;
	
	protected static final String STANDARD_SERVICE_ATTR = "prodattr-standard-service-present";
	protected static final String PHOTOGRAPHER_SERVICE_ATTR = "prodattr-photographer-defined-service-present";
	protected static final String PHOTOGRAPHER_PRODUCT_ATTR = "prodattr-photographer-defined-product-present";
	
	/**
	 * Attribute values for package printing cataloges. 
	 */
	public static final String SINGLE_POSE = "singlepose";
	public static final String MULTI_POSE = "multipose";
	public static final String PHOTO_ALBUM = "photoalbum";;
	public static final String UNKNOWN_PACKAGE_TYPE = "ERROR___UNKNOWN_PACKAGE_TYPE";
	
	/**
	 * The inner class with service information.
	 */
	public class StorefrontService{
		
		/**
		 * Non-static inner class, so each service is created through a product instance, e.g.
		 * product.new StorefrontService().
		 */
		private String name = "";
		private String description = "";
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			// Only the description and the package label are URL-decoded. The name is stored as
			// given and matched exactly in containsStandardService.
			this.description = MetadataReader.urlDecode(description);
		}
	}
	
	/**
	 * Collects values under a key as a list of distinct entries. A null value is ignored and never
	 * creates the key, and an existing value for the key must be an ArrayList or the cast fails.
	 */
	public static void addToMultiMap(String thingToAdd, String key, Map map){
		// if we already have some items in the multimap
		if(map.containsKey(key)){
			// skip items that are already present
			ArrayList theContent = (ArrayList) map.get(key);
			if(thingToAdd!=null && !theContent.contains(thingToAdd)){
				theContent.add(thingToAdd);
			}
		} else {
			// add first item in content for this key
			if(thingToAdd!=null){
				ArrayList array = new ArrayList();
				array.add(thingToAdd);
				map.put(key, array);
			}
		}
	}

	/**
	 * This is the user's current Digital Studio instance.
	 */
	protected StudioApplication studio;
	
	
	protected StudioProject studioContext;
	
	/**
	 * The name of this product.
	 */
	protected String productName = "";

	/**
	 * Storefront order reference.
	 */
	protected String orderRef = "";

	/**
	 * Name of person who ordered.
	 */
	protected String orderOwner = "";
	
	protected String packageLabel = "";
	public void setPackageLabel(String packageLabel) {
		this.packageLabel = MetadataReader.urlDecode(packageLabel);
	}

	public String getPackageLabel() {
		return packageLabel;
	}

	/**
	 * Note to fulfiller.
	 */
	protected String notes = "";

	private int quantity;
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public int getQuantity() {
		return quantity;
	}


	/**
	 * How much this product costs per unit.
	 */
	private double price;
	public void setPrice(double price) {
		this.price = price;
	}
	
	public double getPrice() {
		return price;
	}

	private List standardServices = null;
	private List customServices = null;

	/**
	 * Attributes are additional product attributes that identify characteristics of the purchased product.
	 */
	private List attributes = null;
	public void addAttribute(String attributeName ){
		if(!attributes.contains(attributeName)){
			attributes.add(attributeName);
		} // else already present
	}
	/**
	 * Returns the live list, not a copy. The cast holds because the constructor always creates an
	 * ArrayList.
	 */
	public ArrayList getAttributes(){
		return (ArrayList) attributes;
	}
	
	/**
	 * UNKNOWN_PACKAGE_TYPE counts as well, so true means some package type attribute was set, not
	 * that it was recognised.
	 */
	public boolean hasPackageType(){
		boolean b=false;
		// if any one of the values are here, we have a valid package type.
		if(
				attributes.contains(SINGLE_POSE)
				||
				attributes.contains(MULTI_POSE)
				||
				attributes.contains(PHOTO_ALBUM)
				||
				attributes.contains(UNKNOWN_PACKAGE_TYPE)
				
		){
			b = true;
		}
		return b;
	}
	
	public boolean hasStandardService(){
		boolean b = false;
		if(attributes.contains(STANDARD_SERVICE_ATTR)){
			b=true;
		}
		return b;
	}

	public boolean hasPhotographerService(){
		boolean b = false;
		if(attributes.contains(PHOTOGRAPHER_SERVICE_ATTR)){
			b=true;
		}
		return b;
	}
	
	public boolean hasPhotographerProduct(){
		boolean b = false;
		if(attributes.contains(PHOTOGRAPHER_PRODUCT_ATTR)){
			b=true;
		}
		return b;
	}

	/**
	 * Routes by studio.isCurrentProduct on the service name, so the name must be set before this
	 * call. A recognised name goes to the standard list and any other to the custom list, and the
	 * matching marker attribute is added at most once.
	 */
	public void addService(StorefrontService service){
		boolean found = studio.isCurrentProduct(service.getName());

		if(found){
			standardServices.add(service);
			addAttribute(STANDARD_SERVICE_ATTR);
		} else {
			customServices.add(service);
			addAttribute(PHOTOGRAPHER_SERVICE_ATTR);
		}
	}
	
	/**
	 * Builds a new list on each call, so callers changing it leave the product's services
	 * unchanged.
	 */
	public List getStandardServices() {
		if (standardServices == null)
			return null;
			
		List list = new ArrayList();
		for (int i = 0; i < standardServices.size(); i++) {
			list.add((StorefrontService) standardServices.get(i));
		}

		return list;
		
	}
	
	public boolean containsStandardService(String serviceName){
		boolean contains = false; 
				
		if(serviceName!=null && !"".equals(serviceName) && standardServices!=null && standardServices.size() > 0){
			// iterate through standard services until we find a matching name
			for(int i=0; i < standardServices.size(); i++){
				StorefrontService sServ = (StorefrontService) standardServices.get(i);
				if(sServ.getName().equals(serviceName)){
					contains = true;
					break;
				}
				
			}
		}
		
		return contains;
	}
	
	public List getCustomServices() {
		List list = new ArrayList();
		for (int i = 0; i < customServices.size(); i++) {
			list.add((StorefrontService) customServices.get(i));
		}

		return list;
	}
	
	public StorefrontProduct(StudioApplication _studio, StudioProject _studioContext, String _productName) {
		studio = _studio;
		studioContext = _studioContext;
		productName = _productName;
		
		standardServices = new ArrayList();
		customServices = new ArrayList();
		attributes = new ArrayList();
		
		// The order reference and owner are read from studio once, here. studio must be non-null.
		orderRef = studio.getCurrentLab().getBwId();
		orderOwner = studio.getCurrentLab().getSepiaId();
	}

	/**
	 * Subclasses need to add their product details to the map of data for this order.
	 * @param _studioContext
	 * @param orderMap
	 */
	protected abstract void populateOrderMap(StudioProject _studioContext, Map orderMap);

	/**
	 * After this, getStandardServices returns null and containsStandardService returns false. The
	 * other attribute and service methods need the lists and must not be called.
	 */
	protected void dispose() {
		standardServices.clear();
		standardServices = null;
		customServices.clear();
		customServices = null;
		attributes.clear();
		attributes = null;
		// call the subclass method
		releaseResources();
	}

	protected abstract void releaseResources();
}
