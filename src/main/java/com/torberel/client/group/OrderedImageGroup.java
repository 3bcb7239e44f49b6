/*
 * Virtual group of the images that have ordered sizes in the client's current order, derived on
 * each call from the client's full image set rather than from its own list. Moves are delegated to
 * the all-images group, so order here follows the master list, and every order event only notifies
 * listeners so views recompute.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.utils.ImageItem;

import java.util.ArrayList;
import java.util.Iterator;

public class OrderedImageGroup extends ImageGroup
        implements ImageProject.OrderListener {
    
    /**
     * Registers for order events so listeners refresh when orders change.
     */
    public OrderedImageGroup(ImageProject client) {
        super(ORDERED_NAME, client);
        
        client.addOrderListener(this);
    }
    
    /**
     * Keeps the master list's order; with no current order the result is empty.
     */
    public ArrayList getImageNames() {
        ArrayList tmpList = new ArrayList();
        
        LabOrder order = client.getCurrentOrder();
        
        ArrayList imageNames = client.getAllImagesGroup().getImageNames();
        

        Iterator itr = imageNames.iterator();
        String nextImageName;
        ImageItem nextImage;
        
        while(itr.hasNext()) {
            nextImageName = (String)itr.next();
            nextImage = client.getImageByKey(nextImageName);
            if(order != null && order.hasOrderedSizes(nextImage)) 
                tmpList.add(nextImageName);
        }
        
        return tmpList;
    }
    
    /**
     * Uses the client's full image list and leaves out any image held in this group's own list,
     * which here acts only as an exclusion list.
     */
    public ArrayList getImages() {
        ArrayList tmpList = new ArrayList();
        
        LabOrder order = client.getCurrentOrder();
        
        if(order == null)
            return tmpList;
        
        
        ArrayList imageNames = client.getAllImagesList();
        Iterator itr = imageNames.iterator();
        ImageItem nextImage;
        
        
        while(itr.hasNext()) {
            nextImage = (ImageItem)itr.next();
            if(order.hasOrderedSizes(nextImage) && !this.images.contains(nextImage))
                tmpList.add(nextImage);
        }
        
        return tmpList;
    }
    
    public void onOrderChanged() {
        this.notifyListeners();
    }
    
    public void moveImage(ImageItem item, ImageItem before, ImageItem after) {
        
        // change the master list order
        client.getAllImagesGroup().moveImage(item, before, after);       
    }

    public void moveImages(ArrayList itemsToMove, ImageItem before, ImageItem after) {
        
        // change the master list order
        client.getAllImagesGroup().moveImages(itemsToMove, before, after);
    }
    
    public boolean isOrdered() {
        return true;
    }
    
    
    public void onOrderAdded(LabOrder newOrder) {
        this.notifyListeners();
    }

    public void onOrderChanged(LabOrder changedOrder) {
        this.notifyListeners();
    }
}
