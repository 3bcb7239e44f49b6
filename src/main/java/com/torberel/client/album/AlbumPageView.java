package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import com.torberel.utils.CropMask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A scaled view of a page that forwards drops, drags and removals to innerView, converting points
 * between the two sizes with scaleX and scaleY.
 */
public class AlbumPageView extends PageView {
	
	private PageView innerView = null; //PageView that receives the edits made in this view
	/**
	 * Ratio of layout size to page size; a layout 600 wide on a page 300 wide gives scaleX 2.0.
	 */
	protected double scaleX = 0.0, scaleY = 0.0; //The ratio of model size to current size
	
	public Point clickPoint = null; //For the popup menu
	
	public AlbumPanel2 album = null;
	
	public AlbumPageView self = null;
	
	public AlbumPageView(AlbumPanel2 album, PageView modelView, Dimension layout, Dimension pageSize, Dimension margin, Dimension gutter, Color c1, int type){
		super(album, null, null, pageSize, margin, gutter, c1, type);
		this.setScale(modelView.getViewSize());
		self=this;
		this.album = album;
		this.innerView = modelView;
		setScale(layout);
		this.addMouseListeners();
		self = this;
	}
	
	/**
	 * A zero page width or height makes the scale infinite or NaN, and every later point
	 * conversion follows from that.
	 */
	public void setScale(Dimension newSize){
		scaleX = newSize.getWidth()/this.getPageSize().getWidth();
		scaleY = newSize.getHeight()/this.getPageSize().getHeight();
	}
	
	/*
	 * Loads the layout for this view based on the supplied
	 * model layout maps.
	 */
	@SuppressWarnings("unchecked")
	public void load(Map cropMap, Map imageMap, Map boundsMap) {
		setCropSetMap(cropMap);
		this.setImageMap(imageMap);
		// Bounds are divided by the scale; with scaleX 2.0, a model rectangle at x 200 and 80 wide
		// becomes x 100 and 40 wide here.
		this.scaleRects(boundsMap);
		this.repaint();
	}
	
	@SuppressWarnings("unchecked")
	public void setImageMap(Map imageMap){
		// The caller's map is stored by reference, so later changes to it show up in this view.
		imagesByLocation = imageMap;
	}

	@SuppressWarnings("unchecked")
	private void scaleRects(Map vRects){
		Rectangle2D cache = null;
		
		// Cleared first so locations absent from vRects do not keep stale bounds.
		boundsByLocation.clear();
		Iterator myIt = vRects.entrySet().iterator();
		while(myIt.hasNext()){
			Map.Entry me = (Map.Entry) myIt.next();
			cache = (Rectangle2D)me.getValue();
			boundsByLocation.put(me.getKey(),new Rectangle2D.Double(cache.getX()/scaleX, cache.getY()/scaleY, cache.getWidth()/scaleX, cache.getHeight()/scaleY));
		}
	}
	
	/**
	 * Drops reach the inner view only while the tool panel is enabled; with scale 2.0, a drop at
	 * (50,30) arrives at (100,60).
	 */
	public void dropImageAt(ImageItem image, Point dropPoint, String crop, String id) {
		if(album.mainFrame.getToolPanel().isEnabled()){
			innerView.dropImageAt(image, this.toScreenPoint(dropPoint), crop, id);
		}
	}
	
	public void onDragOver(Point point){
		if(album.mainFrame.getToolPanel().isEnabled()){
			innerView.onDragOver(this.toScreenPoint(point));
		}
	}
	
	public void onDragExit(){
		if(album.mainFrame.getToolPanel().isEnabled()){
			innerView.onDragExit();
		}
	}
	
	public void dragGestureRecognized(DragGestureEvent dge) {
		if(dragging){
			return;
		}
		String key = this.locationAt(dge.getDragOrigin());
		if (key == null) return;
		if (!imagesByLocation.containsKey(key)) return;
		ImageItem image = (ImageItem)imagesByLocation.get(key);
		
		// Set before startDrag so further gestures return early until the drag ends.
		dragging = true;
		pressed = false;
		if(AppSettings.useAltDrag && popupMenu != null){
			popupMenu.setVisible(false);
		}
		// The inner view is both the source in the transferable and the drag source listener, so
		// drop results are reported to it, not to this view.
		dge.startDrag (DragSource.DefaultMoveDrop,
				null, new Point(0,0),
		        new PhotoTransferable(image, innerView, key), innerView);
		
		if(AppSettings.useAltDrag){
			album.setOrderState(true, sessionId, image.getImageName());	
		}
	}
	
	private Point toScreenPoint(Point modelPoint){
		// The int cast truncates toward zero: 10.7 becomes 10.
		return new Point((int)(modelPoint.getX()*scaleX), (int)(modelPoint.getY()*scaleY));
	}
	
	public Point toModelPoint(Point screenPoint){
		return new Point((int)(screenPoint.getX()/scaleX), (int)(screenPoint.getY()/scaleY));
	}
	
	public AlbumMatPanel getInnerView(){
		return (AlbumMatPanel)innerView;
	}
	
	public void clearSide(){
		// The index is read before the side is cleared and is used afterwards to refresh the same
		// page.
		int index = album.indexOfPage(innerView); 
		innerView.clearAllPieces(false);
		innerView.addImageToLayout((Map)null,(String)null);
		/*
		 * Refresh the page in the flash view.
		 */
		if(album.mainFrame.getToolPanel().isEnabled()){
			AlbumMatPanel page = album.getPage(index);
			album.showFocusedPage(page, true);
		}
		innerView.repaint();
	}
	
	/**
	 * Adds the mouse listener of this view. When the tool panel is enabled,
	 * a double click within an image performs the tool panel action for
	 * that image, and a double click elsewhere opens the page layout selection.
	 */
	@SuppressWarnings("unused")
	protected void addMouseListeners(){
		addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount() == 2 && album.mainFrame.getToolPanel().isEnabled()){
				    String location = locationAt(e.getPoint());
					if(location != null){
						/*
						 * Perform the tool panel action for the clicked image
						 */
						if (imagesByLocation.containsKey(location)){
							ImageItem other = null;
							CropMask action;
							Map mIdMap = AlbumPageView.innerViewOf(AlbumPageView.this).cropSetIds;
							Map vIdMap = ((AlbumPageView)parent).getInnerView().cropSetIds;
							Long cropSetId = null;
							// Crop set IDs come from this view's inner view first, then from the
							// parent's; when both are empty the click does nothing. The fallback
							// takes the smallest key, so keys must be mutually comparable.
							if(mIdMap.size() > 0){
								//Try the clicked crop set ID first
								cropSetId = (Long)mIdMap.get(location);
								//No? Just get the first
								if(cropSetId == null){
									cropSetId = (Long)mIdMap.get(
											new TreeSet(mIdMap.keySet()).first());
								}
							}else if(vIdMap.size() > 0){
								//Try the clicked crop set ID first
								cropSetId = (Long)vIdMap.get(location);
								//No? Just get the first
								if(cropSetId == null){
									cropSetId = (Long)vIdMap.get(
											new TreeSet(vIdMap.keySet()).first());
								}
							}else{
								return;
							}
							
							// Images are looked up the same way: this view first, then the parent,
							// with the smallest key as fallback.
							if(AlbumPageView.this.imagesByLocation.size() > 0){
								other = (ImageItem)AlbumPageView.this.imagesByLocation.get(location);
								if(other == null){
									Object firstKey = 
										new TreeSet(AlbumPageView.this.imagesByLocation.keySet()).first();
									other = (ImageItem)AlbumPageView.this.imagesByLocation.get(firstKey);
								}
							}else if(AlbumPageView.this.parent.imagesByLocation.size() > 0){
								other = (ImageItem)AlbumPageView.this.parent.imagesByLocation.get(location);
								if(other == null){
									Object firstKey = 
										new TreeSet(AlbumPageView.this.parent.imagesByLocation.keySet()).first();
									other = (ImageItem)AlbumPageView.this.parent.imagesByLocation.get(firstKey);
								}
							}else{
								return;
							}
							
							action = other.findCropById(cropSetId);
							album.mainFrame.getToolPanel().getCropEditor().setUp(
								other,
								action,
								((AlbumMatPanel)AlbumPageView.this.innerView) );
						}
					}
					else{
						selectPageLayout();
					}
				}
			}
			/**
			 * Shows the popup on release for popup triggers and
			 * control clicks while not dragging.
			 */
			public void mouseReleased(MouseEvent e){
				if (e.isPopupTrigger() ||
		        	(e.isControlDown() && !dragging)){
					showPopup(e);
				}
				// Clearing pressed on every release cancels a pending hold popup.
				pressed = false;
			}
			/**
			 * Shows the popup menu for popup triggers and control clicks,
			 * otherwise marks the view as pressed and, with alternate
			 * dragging, shows the popup after a short hold.
			 */
			public void mousePressed(MouseEvent e){
				if(e.isPopupTrigger()
					||
					(e.isControlDown() && !dragging)){
					showPopup(e);
				}
				else{
					pressed = true;
					if(AppSettings.useAltDrag){
						// After 400 ms the popup opens only if the button is still down and no
						// drag has started; the check, showPopup and repaint then run on the event thread.
						new Thread(new Runnable(){
							private final MouseEvent event=e;
							public void run(){
								try{
									Thread.sleep(400);
								}catch(Exception e){
									System.err.println("COULD NOT SLEEP "+e);
								}
								SwingUtilities.invokeLater(new Runnable(){
									public void run(){
										if(pressed && !dragging){
											showPopup(event);
											repaint();
										}
									}
								});
							}
						}).start();
					}
				}
				
			}
		});
	}
	
	/**
	 * Constructs the common popup menu
	 */
	protected void buildPopupMenu(MouseEvent e){
		popupMenu = new JPopupMenu();
		// A new clickPoint is made on every build; showPopup fills it in afterwards, and "Remove
		// Image" reads it when chosen.
		clickPoint = new Point();
		//Page layout selection
		JMenuItem layoutMenu = new JMenuItem("Select Page Layout");
		layoutMenu.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				selectPageLayout();
			}
		});
		popupMenu.add(layoutMenu);
		//Remove Image
		String location = locationAt(e.getPoint());
		if(location != null && imagesByLocation != null && imagesByLocation.containsKey(location)){
			JMenuItem removeMenu = new JMenuItem("Remove Image");
			removeMenu.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					removePieceAtPoint((Point2D)clickPoint);
				}
			});
			popupMenu.add(removeMenu);
		}
		//Clear side
		JMenuItem clearSide = new JMenuItem("Clear Side");
		clearSide.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				clearSide();
			}
		});
		popupMenu.add(clearSide);
		//Composite designer
		if(ImageMain.templatesEnabled){
			JMenuItem compositeDesigner = new JMenuItem("Composite Designer");
			compositeDesigner.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					album.mainFrame.openEditorWindow();
				}
			});
			popupMenu.add(compositeDesigner);
		}
	}
	
	/**
	 * Shows the popup menu where the right click occurred.
	 */
	public void showPopup(MouseEvent e){
		if(album.mainFrame.getToolPanel().isEnabled()){
			buildPopupMenu(e);
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
			// Set after buildPopupMenu, because building replaces clickPoint.
			clickPoint.setLocation(e.getX(), e.getY());
			album.selectedPage = this;
		}
	}
	
	protected void removePieceAtPoint(Point2D clickPoint){
		innerView.removePieceAtPoint((Point2D)this.toScreenPoint((Point)clickPoint));
	    innerView.repaint();
	}
	
	/**
	 * Sets the dragging state of this class and the source view
	 */
	public void setDragging(boolean status){
		this.dragging = status;
		// The parent view gets the same state so both views agree on whether a drag is running.
		this.parent.dragging = status;
	}

	/**
	 * Returns the inner view of the AlbumPageView.
	 */
	static PageView innerViewOf(AlbumPageView alb){
		return alb.innerView; 
	}
}
