/*
 * Groups storefront print items into sets keyed by package label. Order-map population is
 * forwarded to every item, and on release all items are disposed and the map is dropped.
 */
package com.torberel.core.manage.order;

import com.torberel.core.studio.StudioApplication;
import com.torberel.core.studio.StudioProject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OrderIndex extends StorefrontProduct {

	private Map items = new HashMap();
	
	public OrderIndex(StudioApplication application, StudioProject project, String groupKey) {
		super(application, project, groupKey);
	}
	
	protected void addItem(StorefrontOrderPrint item) {
		// Items with the same label share one set; an item equal to one already present is not
		// added twice.
		if(items.containsKey(item.getPackageLabel())) {
			Set s = (Set)items.get(item.getPackageLabel());
			s.add(item);
		} else {
			Set s = new HashSet();
			s.add(item);
			items.put(item.getPackageLabel(), s);
		}
	}
	
	public Map getItems() {
		return items;
	}
	
	protected void populateOrderMap(StudioProject project, Map m) {
		// A null project leaves the map untouched.
		if(project == null) return;
		
		for(Iterator i = items.values().iterator(); i.hasNext();) {
			Set s = (Set)i.next();
			for(Iterator j = s.iterator(); j.hasNext();) {
				StorefrontOrderPrint sfp = (StorefrontOrderPrint)j.next();
				sfp.populateOrderMap(project, m);
			}
		}
	}
	
	protected void releaseResources() {
		for (Iterator iter = items.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			Set set = (Set)element.getValue();
			for(int i = 0; i < set.size(); i++) {
				((StorefrontOrderPrint)set.toArray()[i]).releaseResources();
				((StorefrontOrderPrint)set.toArray()[i]).dispose();
			}
			set.clear();
		}
		items.clear();
		// After this, getItems returns null and addItem fails, so the index cannot be used again.
		items = null;
	}
	
}
