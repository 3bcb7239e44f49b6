/*
 * Holds one orderable option as read from an option XML element: display text, id, price,
 * button-group numbers, size and exclusion lists, and a set of level flags. fromElement reads each
 * child element through XmlUtils, turns absent numbers into 0 and flags into false unless their
 * text is "true", and passes everything to the full constructor. Once built, the option changes
 * only through the public initiallySelected field, which isSelected also reports. createView and
 * createService wrap the option in a new OrderService together with a display and a LabOrder.
 */
package com.torberel.utils.order;

import com.torberel.client.LabOrder;
import com.torberel.utils.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An option for an order
 */
public class OrderOption {
	/**
	 * Child element names of an option element. fromElement reads most of them through these
	 * constants, but for button-group, unselectable-button-group and price it passes the same text
	 * as literals.
	 */
	public static final String BUTTON_GROUP = "button-group";
	public static final String UNSELECTABLE_BUTTON_GROUP = "unselectable-button-group";
	public static final String DESCRIPTION = "description";
	public static final String EXCLUSIVE_ID = "exclusive-id";
	public static final String PRICE = "price";
	public static final String ID = "id";
	public static final String INITIALLY_SELECTED = "initially-selected";
	public static final String MUTUALLY_EXCLUSIVE_TO = "mutually-exclusive-to";
	public static final String EXCLUDE_SIZE = "exclude-size";
	public static final String INCLUDE_SIZE = "include-size";
	public static final String SIZE = "size";
	/**
	 * This is a value that may appear inside a size element, not a tag name. fromElement treats
	 * its presence as turning order-level availability off.
	 */
	public static final String ORDER_LEVEL_ONLY_MARKER="ORDER_LEVEL_ONLY";
	public static final String GROUP = "group";
	public static final String SIZE_LEVEL_ONLY = "size-level-only";
	public static final String DISABLED_ON_SIZE_LEVEL = "disabled-on-size-level";
	public static final String OFFERED_ON_CROP_LEVEL = "offered-on-crop-level";
	public static final String MASTER_PAPER_TYPE = "master-paper-type";
	public static final String PAPER_TYPE = "paper-type";
	public static final String ACTION = "action";
	public static final String PRINT_LEVEL_ONLY = "print-level-only"; 
	
	
	
	/**
	 * Texts of the exclusive-id elements, in document order. The list is stored and returned by
	 * reference, so a caller that changes it changes this option.
	 */
	protected ArrayList exclusiveIds = null;
	/**
	 * sizes that this is available for.
	 */
	protected ArrayList sizes = null;
	
	protected String description = null;
	
	private String optionId = null;
	
	/**
	 * Stays 0 when the XML has no button-group element or the two-argument constructor is used.
	 */
	private int buttonGroup = 0;
	
	/**
	 * Stays 0 when the price element is absent.
	 */
	private double price = 0;
	
	/**
	 * indicates if this option is available at an order level or not.
	 */
	private boolean orderLevel = true;

	/**
	 * Public and writable; isSelected and isInitiallySelected both read it, so assigning it
	 * changes what both report.
	 */
	public boolean initiallySelected = false;
	
	/**
	 * this is the button group for ineligible options.
	 */
	private int unselectableButtonGroup = 0;
	
	/**
	 * a group is another way to exclude options from each other.
	 */
	private String group = null;
	
	/**
	 * the action for this option; never null.
	 */
	private String action = null;
	
	/**
	 * disallow option from being enable at order level
	 */
	private boolean sizeLevelOnly = false;
	
	/**
	 * use this marker to disable an option on the size level.
	 */
	private boolean disabledOnSizeLevel = false;
	
	/**
	 *  the option is offered on cropping stage
	 */
	private boolean offeredOnCropLevel = false;
	
	/**
	 * this has a paper type associated with it
	 */
	private boolean paperType = false;
	/**
	 * this has a master paper type associated with it
	 */
	private boolean masterPaperType = false;
	
	private boolean printLevelOnly = false;
	
    /**
     * Stores every argument as given, lists included, except action, where null becomes an empty
     * string.
     */
    public OrderOption(String description,String optionId,int buttonGroup,double price,boolean initiallySelected,ArrayList exclusiveIds,ArrayList sizes,boolean orderLevel,String group,String action,
    		int unselectableButtonGroup,boolean sizeLevelOnly,boolean disabledOnSizeLevel,boolean offeredOnCropLevel,boolean paperType,boolean masterPaperType,boolean printLevelOnly){
        this.description = description;
        this.optionId = optionId;
        this.price = price;
        this.buttonGroup = buttonGroup;
        this.initiallySelected = initiallySelected;
        this.sizes=sizes;
        this.exclusiveIds=exclusiveIds;
        this.orderLevel = orderLevel;
        this.group = group;
        this.action = action == null ? "" : action; 
        this.unselectableButtonGroup = unselectableButtonGroup;
        this.sizeLevelOnly = sizeLevelOnly;
        this.disabledOnSizeLevel = disabledOnSizeLevel;
        this.offeredOnCropLevel = offeredOnCropLevel;
        this.paperType = paperType;
        this.masterPaperType = masterPaperType;
        this.printLevelOnly = printLevelOnly;
    }

    /**
     * Sets only the description and id. Both lists and action stay null, both button groups and
     * the price stay 0, orderLevel stays true and every other flag stays false.
     */
    public OrderOption(String description,String optionId){
        this.description = description;
        this.optionId = optionId;
    }
    
    /**
     * use this marker to display an option on the cropping level
     */
    public boolean isOfferedOnCropLevel(){
    	return this.offeredOnCropLevel;
    }
    
    /**
     * use this marker to disable an option on the size level.
     */
    public boolean isDisabledOnSizeLevel(){
    	return this.disabledOnSizeLevel;
    }
    
    public boolean isPaperType(){
    	return this.paperType;
    }
    
    public boolean isMasterPaperType(){
    	return this.masterPaperType;
    }
    
    /**
     * disallow option from being enable at order level
     */
    public boolean isSizeLevelOnly(){
    	return this.sizeLevelOnly;
    }
    
    public String getAction(){
    	return this.action;
    }
    
    public ArrayList getExclusiveIds(){
    	 return this.exclusiveIds;
    }
    
    public ArrayList getSizes(){
    	return this.sizes;
    }
    
    public String getOptionId(){
        return this.optionId;
    }

    public String getDescription(){
        return this.description;
    }

    public int getButtonGroup(){
        return this.buttonGroup;
    }

    /**
     * this is the button group for incompatible options.
     */
    public int getUnselectableButtonGroup(){
    	return this.unselectableButtonGroup;
    }
    
    public String getGroup(){
    	return this.group;
    }
    
    public double getPrice(){
        return this.price;
    }
    
    public boolean isInitiallySelected(){
    	return this.initiallySelected;
    }
    
    /**
     * indicates if this option is available at an order level or not.
     */
    public boolean isOrderLevel(){
    	return this.orderLevel;
    }
    
    public boolean isPrintLevelOnly(){
        return printLevelOnly;
    }

    public String toString(){
        return this.description;
    }

    /**
     * Builds a new OrderService around this option on each call; nothing is cached.
     */
    public OrderService createView(OrderService.ServiceDisplay display, LabOrder service){
        return new OrderService(this, display, service);
    }
    
    /**
     * Gives the same result as createView, with the events object passed in the display position.
     */
    public OrderService createService(OrderEvents events, LabOrder order){
        return createView(events, order);
    }

    /**
     * Reads the current value of the public initiallySelected field, exactly as
     * isInitiallySelected does.
     */
    public boolean isSelected(){
        return initiallySelected;
    }

    /**
     * An option whose id is a bare key ("Texturing", not "Studiologo=1"): the order file gives it
     * the number of prints it is chosen for.
     */
    public boolean isQuantityOption(){
        // A null id gives false.
        return optionId != null && optionId.indexOf('=') == -1;
    }

    public boolean isSeparator(){
        // The check is an exact, case-sensitive match on the whole description.
        return "SEPERATOR".equals(this.description);
    }
    
    /**
     * A null from XmlUtils.getElementText marks an absent element. Malformed number text makes
     * Integer.parseInt or Double.parseDouble throw NumberFormatException, and then no option is
     * returned.
     */
    public static OrderOption fromElement(Element option) {
    	String buttonGroupText = XmlUtils.getElementText(option,"button-group");
        int buttonGroup = buttonGroupText == null ? 0 : Integer.parseInt(buttonGroupText);

        String unselectableButtonGroupText = XmlUtils.getElementText(option,"unselectable-button-group");
        int unselectableButtonGroup = unselectableButtonGroupText == null ? 0 : Integer.parseInt(unselectableButtonGroupText);

        
        String priceText = XmlUtils.getElementText(option,"price");
        double price = priceText==null?0:Double.parseDouble(priceText);
        
        String description = XmlUtils.getElementText(option,DESCRIPTION);
        
        String id = XmlUtils.getElementText(option,ID);
        
    	String group = XmlUtils.getElementText(option,GROUP);

    	String action = XmlUtils.getElementText(option,ACTION);

    	// Only the text "true", in any letter case, sets a flag; an absent element, empty text or
    	// "yes" all give false.
    	boolean initiallySelected = "true".equalsIgnoreCase(XmlUtils.getElementText(option,INITIALLY_SELECTED));
    	
    	boolean sizeLevelOnly = "true".equalsIgnoreCase(XmlUtils.getElementText(option, SIZE_LEVEL_ONLY));
    	
    	boolean disabledOnSizeLevel = "true".equalsIgnoreCase(XmlUtils.getElementText(option, DISABLED_ON_SIZE_LEVEL));

    	boolean offeredOnCropLevel = "true".equalsIgnoreCase(XmlUtils.getElementText(option, OFFERED_ON_CROP_LEVEL));

    	boolean paperType = "true".equalsIgnoreCase(XmlUtils.getElementText(option, PAPER_TYPE));

        boolean masterPaperType = "true".equalsIgnoreCase(XmlUtils.getElementText(option, MASTER_PAPER_TYPE));
        
        boolean printLevelOnly = "true".equalsIgnoreCase(XmlUtils.getElementText(option, PRINT_LEVEL_ONLY));
        
    	// getElementsByTagName matches descendants at any depth, so nested exclusive-id and size
    	// elements are collected too.
    	ArrayList exclusiveIds = OrderOption.readExclusiveIds(option);
    	
    	ArrayList sizes = OrderOption.readSizes(option);

    	boolean orderLevel = true;
    	
    	// Example: sizes ["5x7", "ORDER_LEVEL_ONLY"] give orderLevel false and an empty size list,
    	// so "5x7" is dropped as well.
    	if (sizes.contains(ORDER_LEVEL_ONLY_MARKER)) {
    		orderLevel = false;
    		sizes = new ArrayList();
    	}
    	
        return new OrderOption(description,id,buttonGroup,price,initiallySelected,exclusiveIds,sizes,orderLevel,group,action,unselectableButtonGroup,sizeLevelOnly, disabledOnSizeLevel, offeredOnCropLevel, paperType, masterPaperType, printLevelOnly);
    	
	};
	
    private static ArrayList readExclusiveIds(Element option){
    	ArrayList results = new ArrayList();
    	
        NodeList exclusionNodes = option.getElementsByTagName(EXCLUSIVE_ID);
        int size = exclusionNodes.getLength();
        // The early return yields the same empty list the loop would; duplicate texts are each
        // added.
        if (size == 0) return results;
        for(int i = 0;i<size;i++){
            Element exclusiveId = (Element)exclusionNodes.item(i);
            results.add(XmlUtils.getText(exclusiveId));
        }
    	
        return results;
    }
    
    
    
    private static ArrayList readSizes(Element option){
    	ArrayList results = new ArrayList();
    	
        // Follows the same steps as readExclusiveIds, collecting size elements in document order.
        NodeList sizeNodes = option.getElementsByTagName(SIZE);
        int size = sizeNodes.getLength();
        if (size == 0) return results;
        for(int i = 0;i<size;i++){
            Element sizeElement = (Element)sizeNodes.item(i);
            results.add(XmlUtils.getText(sizeElement));
        }
    	
        return results;
    }
    
}
