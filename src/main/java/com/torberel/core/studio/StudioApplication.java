/*
 * A Workspace that uses a StudioProjectManager as its project registry and tracks a selected
 * product. Selecting a product makes its lab the current one and drops the size index, which is
 * rebuilt lazily so print sizes can be looked up by size string in either orientation.
 */
package com.torberel.core.studio;

import com.torberel.core.system.LabSystem;
import com.torberel.core.system.Workspace;
import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StudioApplication extends Workspace
{
  private Lab product = null;
  
  private Map itemIndex = null;
  
  public StudioApplication()
  {
    super(AppSettings.getDataDir(),AppSettings.getLabsDir());
    // This runs after the Workspace constructor has loaded the labs, which project loading needs
    // in order to resolve each project's lab id.
    projectRegistry = new StudioProjectManager(this);
  }
  
  public StudioProjectManager getProjectManager()
  {
    return ((StudioProjectManager) super.projectRegistry);
  }
  
  public void selectProduct(Lab product)
  {
    currentLab = (LabSystem) labs.get(product.getLabId());
    this.product = product;
    // Clearing the index makes findItem rebuild it from the newly selected product.
    itemIndex = null;
  }
  
  public Lab getProduct()
  {
    return product;
  }
  
  public void buildItemIndex()
  {
    ArrayList orderContextList = product.getPrintSizes();
    itemIndex = new HashMap();
    for (Iterator contextItor = orderContextList.iterator(); contextItor.hasNext();)
    {
      OrderContext context = (OrderContext) contextItor.next();
      String keyBW = context.getSize();
      itemIndex.put(keyBW, context);
      // The swapped size is added as a second key, so "4x6" also maps to "6x4". A later context
      // with the same key replaces an earlier one.
      String dim = new StringBuffer(keyBW.substring(keyBW.indexOf("x")+1)).append("x")
                               .append(keyBW.substring(0, keyBW.indexOf("x"))).toString();
      itemIndex.put(dim, context);
    }
  }
  
  public OrderContext findItem(String key)
  {
    // A product must be selected before the first lookup, because the index is built from it.
    if (itemIndex == null)
      buildItemIndex();
    if (itemIndex.containsKey(key))
      return (OrderContext) itemIndex.get(key);
    else 
      return null;  
  }
  
  public boolean isCurrentProduct(String pidci)
  {
    boolean current = false;
    if (currentLab != null && pidci != null && !"".equals(pidci))
    {
      String labBWId = currentLab.getBwId();
      String labSepiaId = currentLab.getSepiaId();
      if (pidci.equals(labBWId) || pidci.equals(labSepiaId))
        current = true;  
    }
    
    return current;
  }

}
