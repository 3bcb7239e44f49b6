/*
 * Tracks one storefront order's processing state: four lifecycle booleans (initialized, imported,
 * uploaded, cleared), named error and warning flags, identifiers and descriptive text. Each
 * lifecycle setter and each flag change is reported through a PropertyChangeSupport. Lifecycle
 * changes use the *_PROPERTY constants as property names, and flag changes use the flag's message
 * text itself. At construction both flag maps are seeded with every known message set to false,
 * and setFlag and isFlagSet route a message to whichever map already holds it. Status queries such
 * as isImportedCleanly and getStatusMessage combine the lifecycle booleans with the flag maps.
 */
package com.torberel.core.system;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StorefrontOrder
{
  //default states
  private boolean initialized = false;
  private boolean imported = false;
  private boolean uploaded = false;
  private boolean cleared = false;
  
  //property change names
  public static final String INITIALIZED_PROPERTY = "IsInitialized";
  public static final String IMPORTED_PROPERTY = "IsImported";
  public static final String UPLOADED_PROPERTY = "IsUploaded";
  public static final String CLEARED_PROPERTY = "IsCleared";
  
  //standard error messages
  public static final String PROJECT_NOT_FOUND_MESSAGE = "Project Not Found";
  public static final String MISSING_HIGH_RES_MESSAGE = "Missing High Resolution Images";
  public static final String IMAGE_SIZE_CHANGED_MESSAGE = "Original Image Size has Changed";
  public static final String MISSING_PROJECT_IMAGES_MESSAGE = "Missing Project Images";
  public static final String IMPORT_ORDER_FAILED_MESSAGE = "Problem Importing Order into LP Digital Studio";
  public static final String CATALOG_MISSING_PRODUCTS_MESSAGE = "Your Lab's Catalog is Missing Required Products";
  public static final String MISSING_CROP_MASKS_MESSAGE = "Your Project is Missing Crop Masks";
  public static final String NO_INTERNET_MESSAGE = "Internet Connection Could Not be Established";
  public static final String LAB_CONNECTION_FAILED_MESSAGE = "Could not Connect to Your Lab";
  public static final String ACCOUNT_INFO_MISSING_MESSAGE = "You Have Not Set Up All Contact/Account Information";
  public static final String NO_STANDARD_PRODUCTS_MESSAGE = "No Standard Products Ordered";
  public static final String NO_PRODUCTS_FOUND_MESSAGE = "No Products were Found for This Order";
  public static final String CREDIT_CARD_ERROR_MESSAGE = "There was an Error Adding Credit Card Info to the Order";
  public static final String CORRUPT_IMAGES_MESSAGE = "Corrupt Images were Found in this Order";
  public static final String CORRUPT_MILLERS_IMAGES_MESSAGE = "Corrupt Images were Found in this Millers Order";
  
  //standard error status messages
  public static final String[] ERROR_MESSAGES = 
    {
      PROJECT_NOT_FOUND_MESSAGE,
      MISSING_HIGH_RES_MESSAGE,
      IMAGE_SIZE_CHANGED_MESSAGE,
      MISSING_PROJECT_IMAGES_MESSAGE,
      IMPORT_ORDER_FAILED_MESSAGE,
      IMPORT_ORDER_FAILED_MESSAGE,
      CATALOG_MISSING_PRODUCTS_MESSAGE,
      MISSING_CROP_MASKS_MESSAGE,
      NO_INTERNET_MESSAGE,
      LAB_CONNECTION_FAILED_MESSAGE,
      ACCOUNT_INFO_MISSING_MESSAGE,
      NO_STANDARD_PRODUCTS_MESSAGE,
      NO_PRODUCTS_FOUND_MESSAGE,
      CREDIT_CARD_ERROR_MESSAGE,
      CORRUPT_IMAGES_MESSAGE,
      CORRUPT_MILLERS_IMAGES_MESSAGE
    };
  
  //standard warning messages
  public static final String CUSTOM_PRODUCTS_MESSAGE = "Custom Product(s) in Order";
  public static final String CUSTOM_SERVICES_MESSAGE = "Custom Service(s) in Order";
  public static final String MIN_PRICE_MESSAGE = "Minimum Price Requirement Not Met";
  public static final String MAX_PRICE_MESSAGE = "Maximum Price Cutoff Exceeded";
  public static final String ALBUM_DOWNLOAD_MESSAGE = "Problem Downloading Online Photo Album";
  public static final String ORDER_ACTIVITY_MESSAGE = "Problem Adding the Order to the Order Activity";
  public static final String PROCESSED_ONLINE_MESSAGE = "Problem Setting the Order to 'Processed' Online";
  public static final String CUSTOMER_CROPS_MESSAGE = "There are Customer Defined Crops in Order";
  public static final String CUSTOMER_NOTES_MESSAGE = "The Customer Added Notes to this Order";
  
  //standard warning status messages
  public static final String[] WARNING_MESSAGES = 
    {
      CUSTOM_PRODUCTS_MESSAGE,
      CUSTOM_SERVICES_MESSAGE,
      MIN_PRICE_MESSAGE,
      MAX_PRICE_MESSAGE,
      MAX_PRICE_MESSAGE,
      ALBUM_DOWNLOAD_MESSAGE,
      ORDER_ACTIVITY_MESSAGE,
      PROCESSED_ONLINE_MESSAGE,
      CUSTOMER_CROPS_MESSAGE,
      CUSTOMER_NOTES_MESSAGE
    };
    
  //list of current error flags for this order
  private
  Map errorFlags = null;
  
  //list of current warning flags for this order
  private
  Map warningFlags = null;
  
  //project associated with this order
  protected
  Project orderPackage;

  //notes for this order
  protected
  NumberedNode notes;
  
  //order identification and details
  protected
  String orderNumber;
  /**
   * Set from the constructor argument; 0 unless the three-argument constructor supplies it.
   */
  protected
  long sequence;
  /**
   * Every constructor starts this at 1.
   */
  protected
  long revision;
  protected
  long createdAt;
  protected
  String labName;
  protected
  String name;
  protected
  String label;
  
  //primary and secondary key information
  protected
  long primaryId;
  /**
   * Tracks primaryId while the two stay equal; see setPrimaryId for when it stops following.
   */
  protected
  long secondaryId;
  
  //contact information
  private
  String contactInfo = null;
  
  //change support
  protected
  PropertyChangeSupport changeSupport = null;
  
  
  /**
   * Gives order number "-1", both ids -1, sequence 0 and no name or lab name.
   */
  public StorefrontOrder() 
  {
    initialize(-1, 1, 0, null, null);
  }
    
  public StorefrontOrder(long orderId) 
  {
    initialize(orderId, 1, 0, null, null);
  }
    
  /**
   * Uses the current time in milliseconds as order number and both ids, so two orders built in the
   * same millisecond get the same number and compare equal.
   */
  public StorefrontOrder( long seq, String cust, String sId )
  {
    initialize(System.currentTimeMillis(),1,seq,cust,sId);
  }

  private void initialize(long orderId, long rev, long seq, String cust, String sId)
  {
    // Must exist before the resets below, because setErrorFlag and setWarningFlag fire events
    // through it and would throw NullPointerException otherwise.
    changeSupport = new PropertyChangeSupport(this);

    //initialize the flag maps
    errorFlags = new HashMap();
    warningFlags = new HashMap();
    
    //reset all error & warning flags
    resetErrorFlags();
    resetWarningFlags();

    orderPackage = null;
    orderNumber = String.valueOf(orderId);
    name = cust;
    labName = sId;
    sequence = seq;
    revision = rev;
    primaryId = orderId;
    secondaryId = orderId;
  }

  public void addChangeListener( PropertyChangeListener l )
  {
    changeSupport.addPropertyChangeListener(l);
  }

  /**
   * Passing a flag's message text as propertyName listens to just that flag, since flag events use
   * the message as their name.
   */
  public void addChangeListener( String propertyName, PropertyChangeListener l )
  {
    changeSupport.addPropertyChangeListener(propertyName,l);
  }

  public void removeChangeListener( PropertyChangeListener l )
  {
    changeSupport.removePropertyChangeListener(l);
  }

  public void removeChangeListener( String propertyName, PropertyChangeListener l )
  {
    changeSupport.removePropertyChangeListener(propertyName,l);
  }

  /**
   * PropertyChangeSupport drops the event when old and new values are equal and non-null, so
   * setting a state or flag to its current value notifies nobody.
   */
  protected void firePropertyChange( String propName, Object oldVal, Object newVal )
  {
    changeSupport.firePropertyChange(propName,oldVal,newVal);
  }

  public boolean isInitialized()
  {
    return initialized;
  }
  
  /**
   * Warnings are not consulted; only a true error flag blocks this.
   */
  public boolean isInitializedWithoutErrors()
  {
    if( initialized && !hasErrors() )
    {
      return true;
    }
    return false;
  }

  public boolean isImported()
  {
    return imported;
  }
  
  /**
   * Needs the imported state plus no true flag in either map.
   */
  public boolean isImportedCleanly()
  {
    if( imported && !hasWarnings() && !hasErrors() )
    {
      return true;
    }
    return false;
  }
  
  public boolean isUploaded()
  {
    return uploaded;
  }
  
  public boolean isCleared()
  {
    return cleared;
  }
  
  public void setInitialized( boolean value )
  {
    boolean oldValue = initialized;
    initialized = value;
    firePropertyChange(INITIALIZED_PROPERTY,new Boolean(oldValue),new Boolean(initialized));
  }

  public void setImported( boolean value )
  {
    boolean oldValue = imported;
    imported = value;
    firePropertyChange(IMPORTED_PROPERTY,new Boolean(oldValue),new Boolean(imported));
  }
  
  public void setUploaded( boolean value )
  {
    boolean oldValue = uploaded;
    uploaded = value;
    firePropertyChange(UPLOADED_PROPERTY,new Boolean(oldValue),new Boolean(uploaded));
  }

  public void setCleared( boolean value )
  {
    boolean oldValue = cleared;
    cleared = value;
    firePropertyChange(CLEARED_PROPERTY,new Boolean(oldValue),new Boolean(cleared));
  }


  /**
   * True as soon as any one error flag holds TRUE; warning flags never affect this.
   */
  public boolean hasErrors()
  {
    return errorFlags.containsValue(Boolean.TRUE);
  }
  
  
  public boolean hasWarnings()
  {
    return warningFlags.containsValue(Boolean.TRUE);
  }


  //set an error or warning flag, whichever is applicable
  public void setFlag(String flag, boolean value)
  {
    // The error map is checked first, and a message in neither map is ignored without notice, so
    // only strings from ERROR_MESSAGES or WARNING_MESSAGES can be set this way.
    if( errorFlags.containsKey(flag) )
    {
      setErrorFlag(flag,value);
    }
    else if( warningFlags.containsKey(flag) )
    {
      setWarningFlag(flag,value);
    }
  }
  
  //change the error message status and notify listeners
  protected void setErrorFlag(String flag, boolean value)
  {
     Boolean v = new Boolean(value);
     // put returns the previous Boolean, or null for a key never stored, and that value becomes
     // the event's old value.
     Object oldVal = errorFlags.put(flag, v);
     firePropertyChange(flag,oldVal,v);
  }

  //change the warning message status and notify listeners
  protected void setWarningFlag(String flag, boolean value)
  {
     Boolean v = new Boolean(value);
     Object oldVal = warningFlags.put(flag, v);
     firePropertyChange(flag,oldVal,v);
  }

  //get the status of an error flag/warning flag, whichever is applicable
  public boolean isFlagSet(String flag)
  {
    boolean result = false;
    
    // A message that is in neither map reports false.
    if( errorFlags.containsKey(flag) )
    {
      result = getErrorFlag(flag);
    }
    else if( warningFlags.containsKey(flag) )
    {
      result = getWarningFlag(flag);
    }
    
    return result;
  }

  //get the current error flag status
  protected boolean getErrorFlag(String flag)
  {
    Boolean b = (Boolean) errorFlags.get(flag);
    // The null check covers keys that were never stored, reporting them as unset.
    return (b==null) ? false : b.booleanValue();
  }

  //get the current warning flag status
  protected boolean getWarningFlag(String flag)
  {
    Boolean b = (Boolean) warningFlags.get(flag);
    return (b==null) ? false : b.booleanValue();
  }
  
  //reset all error messages in this order
  public void resetErrorFlags()
  {
    // After construction, a reset only notifies listeners for flags that were true, because
    // false-to-false changes are suppressed.
    for( int i=0; i < ERROR_MESSAGES.length; i++ )
    {
      setErrorFlag(ERROR_MESSAGES[i],false);
    }
  }

  //reset all warning messages in this order
  public void resetWarningFlags()
  {
    for( int i=0; i < WARNING_MESSAGES.length; i++ )
    {
      setWarningFlag(WARNING_MESSAGES[i],false);
    }
  }
  
  
  //get a list of all current errors (true values only)
  public ArrayList getErrorMessages( boolean newLines )
  {
    // With newLines true, each message gets a trailing CRLF, e.g. "No Standard Products
    // Ordered\r\n", so joined results print one per line.
    String nl = ( newLines ) ? "\r\n" : "";
    
    ArrayList returnVal = new ArrayList();
    // HashMap iteration order is unspecified, so messages do not come back in ERROR_MESSAGES
    // order.
    Iterator i = errorFlags.entrySet().iterator();
    
    Map.Entry e;
    Boolean b;
    while( i.hasNext() )
    {
        e = (Map.Entry) i.next();
        b = (Boolean) e.getValue();
        
        if( ( b != null ) && b.booleanValue() )
            returnVal.add(new StringBuffer(e.getKey().toString()).append(nl).toString());
    }
    
    return returnVal;
  }
      
  //get a list of all current warnings (true values only)
  public ArrayList getWarningMessages( boolean newLines )
  {
    String nl = ( newLines ) ? "\r\n" : "";

    ArrayList returnVal = new ArrayList();
    // As with errors, only TRUE entries are returned, in unspecified order.
    Iterator i = warningFlags.entrySet().iterator();
    
    Map.Entry e;
    Boolean b;
    while( i.hasNext() )
    {
        e = (Map.Entry) i.next();
        b = (Boolean) e.getValue();
        
        if( ( b != null ) && b.booleanValue() )
            returnVal.add( new StringBuffer( e.getKey().toString() ).append(nl).toString() );
    }
    
    return returnVal;
  }

  
  public boolean isInErrorState()
  {
    return hasErrors();
  }

  public boolean isReadyForUpload() 
  {
  	// The cleared state is not consulted, so an imported, not-uploaded order that was cleared
  	// still reports ready.
  	if( isImported() && !isUploaded() )
  	{
  		return true;
  	}
  	return false;
  }

  public String getStatusMessage() 
  {
    String result = "";

    // Checks run in priority order: an order both uploaded and cleared reports the upload message,
    // and an order with none of the three states set, even if initialized, gets the last message.
    if( isUploaded() )
    {
      result = "Order Successfully Sent to Your Lab for Fulfillment.";
    }
    else if( isCleared() )
    {
      result = "Order Manually Cleared from Storefront Order Automation";
    }
    else if( isImported() )
    {
      result = "Order Verified and Imported. Ready for Upload.";
    }
    else 
    {
      result = "An Unknown Error Occurred";
    }

    return result;
  }

  public Long getOrderNumberAsLong()
  {
    // Throws NumberFormatException when the order number is not a decimal long; the default
    // constructor's "-1" gives -1.
    return new Long(orderNumber);
  }
  
  public String getOrderNumberText()
  {
    return String.valueOf(orderNumber);
  }
  
  public String getName() 
  {
    return name;
  }

  public void setName(String name) 
  {
   this.name = name;
  }


  
  public String getLabName() 
  {
    return labName;
  }

  public void setLabName(String labName) 
  {
    this.labName = labName;
  }
  
  //set the order number
  public void setOrderNumber( String number )
  {
  	// The text is stored before setPrimaryId parses it, so a non-numeric number is kept as
  	// orderNumber while setPrimaryId throws NumberFormatException and leaves both ids unchanged.
  	orderNumber = number;
    setPrimaryId(number);
  }

  //get the order number
  public String getOrderNumber()
  {
  	return orderNumber;
  }
  
  //set the order label
  public void setLabel(String text)
  {
  	label = text;
  }

  //get the order label
  public String getLabel()
  {
  	return label;
  }
  
  public void setPrimaryId(String value)
  {
	  // The secondary id follows only while the ids are equal, tested before primary changes: with
	  // both at 5, setPrimaryId("7") makes both 7; after setSecondaryId("9"), setPrimaryId("8")
	  // changes only primary.
	  if( secondaryId == primaryId )
	  {
		  setSecondaryId(value);
	  }
	  // Parsed value is unboxed into the long field; a non-numeric string throws
	  // NumberFormatException.
	  primaryId = Long.valueOf(value);
  }

  public void setSecondaryId(String value)
  {
	  secondaryId = Long.valueOf(value);
  }
  
  public String getDisplayName()
  {
    return name;
  }

  public String getOrderNumberDisplay()
  {
    return String.valueOf(orderNumber);
  }

  public long getPrimaryId()
  {
	  return primaryId;
  }

  public void setPrimaryId(long value)
  {
	  // Same follow rule as the String overload, without parsing.
	  if( secondaryId == primaryId )
	  {
		  setSecondaryId(value);
	  }
	  primaryId = value;
  }

  public long getSecondaryId()
  {
	  return secondaryId;
  }

  public void setSecondaryId(long value)
  {
	  secondaryId = value;
  }
  
  /**
   * Final getter; only this class or subclasses can assign the project, through the protected
   * setter.
   */
  public final Project getOrderPackage()
  {
    return orderPackage;
  }
  
  protected void setOrderPackage(Project project)
  {
    orderPackage = project;
  }
  
  //set the contact information
  public void setContactInfo(String text)
  {
  	contactInfo = text;
  }

  //get the contact information
  public String getContactInfo()
  {
  	return contactInfo;
  }
  
  //set the order notes
  public void setNotes(String text)
  {
    // The node is created on first use, so getNotes returns null until setNotes has been called
    // once.
    if( notes != null )
    {
      notes.setId(text);
    }
    else
    {
      notes = new NumberedNode();
      notes.setId(text);
    }
  }
  
  //get the order notes
  public String getNotes()
  {
    return (notes != null) ? notes.getId() : null;
  }

  public int hashCode() 
  {
    // Hashes the same order number that equals compares, so equal orders hash alike; a null order
    // number makes this throw NullPointerException.
    return orderNumber.hashCode();
  }

  public boolean equals(Object obj) 
  {
	  boolean result = false;
	  
	  if( obj != null && obj instanceof StorefrontOrder )
	  {
		  // Orders are equal only when both numbers are non-null, non-empty and the same text; an
		  // order whose number is null or empty is equal to no order.
		  if( getOrderNumber() != null && !"".equals(getOrderNumber()) )
		  {
			  String ownNumber = getOrderNumber();
			  
			  if( ((StorefrontOrder)obj).getOrderNumber() != null && !"".equals(((StorefrontOrder)obj).getOrderNumber()) )
			  {
				  if( ownNumber.equals(((StorefrontOrder)obj).getOrderNumber()) )
				  {
					  result = true;
				  }
			  }
		  }
	  }
	  
	  return result;
  }
}
