package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.util.ArrayList;
import java.util.Iterator;

// Contains the order for a single image
// Each Qty noted here holds the quantity for one crop and size
public class ImageOrder {

  private ImageItem data = null;
  private ArrayList quantities = new ArrayList();

  public ImageOrder(ImageItem source) {
    data = source;
  }

  /**
   * Returns the live list, so changes made by callers alter this order.
   */
  public ArrayList getQuantities() {
    return quantities;
  }

  public ImageItem getData() {
    return data;
  }
  
  /**
   * Determine whether or not there are order quantity records with a qty
   * greater than 0.
   */
  public boolean hasPositiveQuantity(){
    for (Iterator i = quantities.iterator(); i.hasNext();){
      ImageOrder.Qty qty = (ImageOrder.Qty) i.next();
      if (qty.quantity > 0){
        return true;
      }
    }
    return false;
  }
  
  public int getQuantity(CropMask crop, OrderContext size) {
    for (Iterator i = quantities.iterator(); i.hasNext(); ) {
      Qty q = (Qty)i.next();
      if (q.size.equals(size) && q.crop.equals(crop)) {
        return q.quantity;
      }
    }
    return 0;
  }

  // Get the first crop for the size
  public Qty findQuantityForSize(OrderContext oc){
    return findQuantityForSizeOfType(oc, -1);
  }
  /**
   * A cropType of -1 matches any type. Returns the first positive Qty in list order, or null.
   */
  public Qty findQuantityForSizeOfType(OrderContext oc, int cropType){
    Qty qty = null;

    // Get all the quantities for the size, but filter so that only
    // the first one with a crop of positive quantity is found
    for (Iterator i=getQuantitiesForSize(oc).iterator(); i.hasNext();){
      Qty q = (Qty)i.next();
      
      if ((cropType == -1 || cropType == q.crop.getCropType()) &&
          q.quantity > 0){
        qty = q;
        break;
      }
    }
    return qty;
  }
  
  /**
   * Each unit weighs 1 unless the size is an optional price item (a package), which weighs its
   * number of prints. For example, 3 units of weight 2 give 6.
   */
  public int getTotalWeight(){
    int weight = 0;
    OptionalPriceItem opi = null;
    for (Iterator i=quantities.iterator(); i.hasNext();){
      ImageOrder.Qty qty = (ImageOrder.Qty)i.next();
      opi = (qty.size instanceof OptionalPriceItem ? (OptionalPriceItem)qty.size : null);
      if (opi != null){
        weight += qty.quantity*opi.getWeight();
      }
      else {
        weight += qty.quantity; 
      }
    }
    return weight;
  }

  // Set the specific quantity for the specific size and crop type and
  // return true if the quantity has changed.
  public boolean setQuantity(CropMask crop, OrderContext size, int quantity) {
    Qty q = null;
    if (quantity <= 0) {
      
      // Remove the quantity for the specified crop and size if the quantity
      // is not a positive number.
      return removeQuantity(crop, size);
    }
    else {
      for (Iterator i = quantities.iterator(); i.hasNext(); ) {
        q = (Qty)i.next();
        if (q.size.equals(size) && q.crop.equals(crop)) {
          if (q.quantity == quantity){
            return false;
          }
          q.quantity = quantity;
          return true;
        }
      }
      if (quantity > 0) {
        // A new pair is appended at the end, which sets list order for findQuantityForSizeOfType.
        q = new Qty();
        q.crop = crop;
        q.size = size;
        q.quantity = quantity;
        quantities.add(q);
        return true;
      }
    }
    return false;
  }

  // Remove the quantity for the specified crop and size
  public boolean removeQuantity(CropMask crop, OrderContext size) {
    Qty q = null;
    
    // Use a copy of the ArrayList to avoid Concurrent Modification exception
    ArrayList quantitiesCopy = new ArrayList(quantities);
    for (Iterator i = quantitiesCopy.iterator(); i.hasNext(); ) {
      q = (Qty)i.next();
      if (q.size.equals(size) && q.crop.equals(crop)) {
        quantities.remove(q);
        return true;
      }
    }
    
    return false;
  }

  public int getQuantityForSize(OrderContext oc){
    int qty = 0;
    for (Iterator i = quantities.iterator(); i.hasNext(); ) {
      Qty q = (Qty)i.next();
      if (q.size.equals(oc)){
        qty += q.quantity;
      }
    }
    return qty;
  }
  
  public int getQuantityForCrop(CropMask crop){
    int qty = 0;
    for (Iterator i = quantities.iterator(); i.hasNext(); ) {
      Qty q = (Qty)i.next();
      if (q.crop.equals(crop)){
        qty += q.quantity;
      }
    }
    return qty;
  }
  
  public ArrayList getQuantitiesForCrop(CropMask crop){
    ArrayList result = new ArrayList();
    for (Iterator i = quantities.iterator(); i.hasNext(); ) {
      Qty q = (Qty)i.next();
      if (q.crop.equals(crop)){
        result.add(q);
      }
    }
    return result;
  }

  
  public boolean removeAllForCrop(CropMask crop){
    boolean changed = false;
    Qty q = null;
    
    // Use a copy of the ArrayList to avoid Concurrent Modification exception
    ArrayList quantitiesCopy = new ArrayList(quantities);
    for (Iterator i = quantitiesCopy.iterator(); i.hasNext();) {
      q = (Qty)i.next();
      if (q.crop.equals(crop)) {
        // Removal happens during the loop, which is why the loop runs over a copy.
        quantities.remove(q);
        changed = true;
      }
    }
    return changed;
  }

  public ArrayList getQuantitiesForSize(OrderContext oc){
    ArrayList result = new ArrayList();
    for (Iterator i = quantities.iterator(); i.hasNext(); ) {
      Qty q = (Qty)i.next();
      if (q.size.equals(oc)){
        result.add(q);
      }
    }
    return result;
  }


  public class Qty {
    public Qty() {}
    public OrderContext size = null;
    public CropMask crop = null;
    public int quantity = 0;
    public String toString(){
      // Requires crop to be set.
      return " Crop "+crop.getName()+" Size "+size+" qty "+quantity;
    }
  }

  public String toString() {
    return " Image Order " + data.getName() + quantities.toString();
  }

}
