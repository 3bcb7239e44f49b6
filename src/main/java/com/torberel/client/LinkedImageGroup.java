package com.torberel.client;

import com.torberel.utils.OrderContext;
import com.torberel.utils.CropMask;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// crop editor that moves, scales and paints a group of linked child editors together
public class LinkedImageGroup extends CropEditor {

	protected ArrayList children = null; // child editors of this group
	
	protected OptionalPriceItem group = null;
  
	public LinkedImageGroup(Component c, CropMask mask, CropMaskPanel parent, double zoomRatio, OptionalPriceItem gImageItem) {
		 super (c, mask, parent, zoomRatio);
		 this.group = gImageItem;
		 this.topLevel = true;
		 children = new ArrayList();
	}
	
	// setup linked images
	public LinkedImageGroup(Component c, CropMask mask, CropMaskPanel parent, double zoomRatio, OptionalPriceItem gImageItem, ArrayList list) {
		 super (c, mask, parent, zoomRatio);
		 this.group = gImageItem;
		 this.topLevel = true;
		 // This form keeps the caller's list itself and leaves each child's topLevel flag as it
		 // was. setChildren instead copies the list and clears the flag.
		 if (list != null)
			 children = list;
		 else
			 children = new ArrayList();
	}
	
	public void setChildren(ArrayList list) {
		
		// A null list leaves the current children untouched.
		if (list != null) {
			children = new ArrayList();
			for(int i=0; i<list.size(); i++) {
				CropEditor tree = (CropEditor)list.get(i);
				
				tree.topLevel = false;
				children.add(tree);
				
			}
		} else {
			return;
		}
		
		
	}
	
	public List getChildren() {
		// Returns the live list, so changes made through it alter the group.
		return children;
	}
	
	protected void shift(double dx, double dy) {
		
		updateMaskBounds();
		super.shift(dx, dy);
		
		// a child whose centre already lies past the group's centre in the moving direction is not moved that way
		for (int i=0; i<children.size(); i++) {
			CropEditor tree = (CropEditor)children.get(i);
			double x = dx;
			double y = dy;
			// Example: the group spans x 0 to 200 (centre 100) and a child spans x 40 to 120
			// (centre 80). With dx = -5 the child keeps its x and only takes dy.
			if (x<0 && tree.getMaskBounds().getX() + tree.getMaskBounds().getWidth()/2d  <  maskBounds.getX() + maskBounds.getWidth()/2d  ) { x = 0; } // moving left
			if (x>0 && tree.getMaskBounds().getX()+tree.getMaskBounds().getWidth()/2d >  maskBounds.getX()+maskBounds.getWidth()/2d ) { x = 0; }  // moving right
			if (y>0 && tree.getMaskBounds().getY()+tree.getMaskBounds().getHeight()/2d >  maskBounds.getY()+maskBounds.getHeight()/2d ) { y = 0; } // moving down
			if (y<0 && tree.getMaskBounds().getY()+tree.getMaskBounds().getHeight()/2d <  maskBounds.getY()+maskBounds.getHeight()/2d ) { y = 0; }  // moving up
			tree.shift(x, y);
			
		}
	
	}
	
	public boolean isUnitScale() {
		boolean unitScale = false;
		
		if (group != null) {
			
			Map items = group.getSizeMap();
			Set keys = items.keySet();
			unitScale = (keys.size() != 0); // just an additional check to make sure the order is not empty
			
			// check if each item has scale of 1
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				OrderContext orderSizeItem = (OrderContext) iterator.next();					
				double s = orderSizeItem.getAspectRatio();
				if (s != 1.0) {
						unitScale = false;
						break;
				}
			}
		}
		
		// Side effect: a unit-scale result also forces the group's level to 3. A false result
		// leaves the level as it was.
		if( unitScale) {
			composite.setLevel(3);
		}
		
		return unitScale;
	}

	/**
	 * Any node other than a LinkedImageGroup gives false without reading the order.
	 */
	public static boolean isGroupUnitScale(OptionalPriceItem group, CropEditor node) {
		boolean unitScale = false;
		
		// just check to see if this image has the unit scale
		if (group != null && node instanceof LinkedImageGroup) {
			
			
			Map items = group.getSizeMap();
			Set keys = items.keySet();
			unitScale = (keys.size() != 0); // just an additional check to make sure the order is not empty
			
			// check if each item has scale of 1
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				OrderContext orderSizeItem = (OrderContext) iterator.next();					
				double s = orderSizeItem.getAspectRatio();
				if (s != 1.0) {
						unitScale = false;
						break;
				}
			}
			if( unitScale) {
				((LinkedImageGroup)node).setLevel(3);
			}
		}
		
		return unitScale;
	}
	
	
	public void setContext(CropMask mask) {
		if (mask ==null) return;
		super.setContext(mask);
		// The mask type becomes the level of the group and its children, then each child also
		// receives the same mask.
		this.setLevel(mask.getType() );
		
		if(children!=null) {
			for (int i=0; i<children.size(); i++) {
				CropEditor tree = (CropEditor)children.get(i);
				tree.setContext(mask);
				
			}
		}
		
	}

	public void setScale(double v) {
	 
		// 1. set group scale
		// 2. set each tree scale and level
		this.scale = v;
		// The group keeps v, but below .99 the children get its inverse: v = 0.5 gives level 2 and
		// child scale 2.0. Between .99 and 1.01 the level is left unchanged.
		if (v < .99) {
			composite.setLevel(2);
			v = 1/v;
		} else if (v > 1.01) {
			composite.setLevel(1);
		} 
		
		applyScale();
		if(children!=null) {
			for (int i=0; i<children.size(); i++) {
				CropEditor tree = (CropEditor)children.get(i);
				tree.scale = v;
				tree.applyScale();
				tree.getComposite().setLevel(composite.getLevel() );
				
			}
		}
		
		// This runs after the children copied the level, so a level 3 set here reaches the group
		// only.
		isUnitScale();
		
	}
	
	public void setLevel(int lv) {
		composite.setLevel(lv);
		if(children!=null) {
			for (int i=0; i<children.size(); i++) {
				CropEditor tree = (CropEditor)children.get(i);
				tree.getComposite().setLevel(lv);
				
			}
		}
	}

	public boolean hasAnySelected() {
		boolean anySelected = false;
		for (int i=0; i<children.size(); i++) {
			CropEditor tree = (CropEditor)children.get(i);
			if (tree.isSelected()) {
				anySelected = true;
				break;
			}
		}
		return anySelected;
		
	}
	
	 public Shape prepareShape(Graphics2D g) {
		 
		// prepare shape for children
			for (int i=0; i<children.size(); i++) {
				CropEditor tree = (CropEditor)children.get(i);
				tree.prepareShape(g);
			}
			// prepare shape for this one after the children
			return super.prepareShape(g);
	 
	 }
	 
	 public void paintAll(Graphics2D g) {
			
			// The group paints first, so its children are drawn over it.
			super.paintAll(g);
			
			// paint the children
			for (int i=0; i<children.size(); i++) {
				CropEditor tree = (CropEditor)children.get(i);
				tree.paintAll(g);
			}
	}
}
