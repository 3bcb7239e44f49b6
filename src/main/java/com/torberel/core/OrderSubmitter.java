package com.torberel.core;

import com.torberel.client.ImageMain;
import com.torberel.client.PrintOrder;
import com.torberel.utils.Paper;
import com.torberel.utils.order.OrderStats;
import com.torberel.utils.order.OrderSubmitThread;
import com.torberel.utils.Photo;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a class to submit an order in a reusable way. Minimal information is 
 * needed for an order to be properly submitted.
 */

public class OrderSubmitter {

  /**
   * This method submits an order given basic information.
   */
  public void submitOrder(String filename, Paper paper, List photos, 
                          boolean alert, OrderStats stats) {
    
    /*
     * 1. Create a new order.
     * 2. Add each photo to the order.
     * 3. Start an order submit thread for it.
     */
    PrintOrder order = new PrintOrder(filename, ImageMain.instance.getCurrentProject());
    // Each photo is added once, on the same paper, using its entry 1. The list must hold Photo
    // objects, otherwise ClassCastException is thrown. An empty list still submits an order with
    // no items.
    Iterator iter = photos.iterator();
    Photo item;
    while(iter.hasNext()) {
      item = (Photo)iter.next();
      order.addQuantityAndNotify(item, item.getEntry(1), paper, 1, false);
    }
    OrderSubmitThread st = new OrderSubmitThread(ImageMain.instance, alert, stats, null, order); 
    // The submission runs on its own thread, so this method returns before the order is sent.
    st.start();
  }
  
}
