/*
 * Builds a scrollable grid of preview tiles for the project's current order, one tile for each
 * image that has at least one ordered quantity. buildPreviews walks the order's images and fills a
 * centered FlowLayout holder with ImageDetailPane tiles. It sizes the holder from the invoicing
 * panel's width and places it in a scroll pane in the center cell of this panel. Each tile draws
 * the image's low-resolution picture in its top area. Below it, a list shows the image name, each
 * quantity line with its add-ons, and the image-level service descriptions. reload and clear empty
 * both this panel and the shared holder.
 */
package com.torberel.client;

import com.torberel.ui.TableLayoutPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.order.OrderOption;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import layout.TableLayout;

public class OrderPreview extends JPanel {
	
	/**
	 * Order read from the project at construction and on each reload; buildPreviews and every tile
	 * read quantities and services from it.
	 */
	private LabOrder order = null;
	private static final int IMAGE_PANE_WIDTH = 175;
	private static final int IMAGE_PANE_HEIGHT = 180;
	private JProgressBar progressBar = null;
	private ImageProject project = null;
	private ArrayList detailPanes = new ArrayList();
	private TableLayoutPanel paneHolder = null;
	private static final int PANE_GAP = 10;
	
	public OrderPreview ( ImageProject p, JProgressBar progressBar){
		super();
		project = p;
		this.progressBar = progressBar;
		progressBar.setString("Building Preview Images");
		// Three columns and three rows with 10-pixel margins around one filling cell; "1,1" in
		// buildPreviews names that center cell.
		double[][] size = { { PANE_GAP, TableLayout.FILL, PANE_GAP }, { PANE_GAP, TableLayout.FILL, PANE_GAP } };
		setLayout(new TableLayout(size));
		this.setOpaque(true);
		this.setBackground(Color.white);
		paneHolder = new TableLayoutPanel();
		paneHolder.setOpaque(true);
		paneHolder.setLayout(new FlowLayout( FlowLayout.CENTER, PANE_GAP, PANE_GAP ));
		paneHolder.setItemHeight(IMAGE_PANE_HEIGHT);
		paneHolder.setBackground(Color.white);
		// The order must be set before buildPreviews, which reads it at once.
		order = p.getCurrentOrder();
		buildPreviews();
	}
	
	/**
	 * Swaps in a new project and progress bar and rebuilds. Both this panel and the holder are
	 * emptied first so the old scroll pane and tiles are not added twice. Synchronized so two
	 * reloads do not interleave their rebuilds.
	 */
	public synchronized void reload ( ImageProject p, JProgressBar progressBar){
		project = p;
		this.progressBar = progressBar;
		order = p.getCurrentOrder();
		this.removeAll();
		paneHolder.removeAll();
		buildPreviews();
	}
	
	private void buildPreviews (){
		ArrayList ar = order.getSelectedImagesWithCrops();
		Collections.sort(ar);
		
		int x = 0;
		int i = 0;
		int v = detailPanes.size();
		//if we sort images via ordered images, the list is taken from the project's ordered images
		if(AppSettings.getOrderSortMethod().equals("sort_images_via_ordered_images")){
			ar = project.getAuxGroup().getImages();
		}
		// The maximum counts every image, including those later skipped for having no quantities,
		// so x, not i, drives the bar to its end.
		progressBar.setMaximum(ar.size());
		for ( Iterator iter = ar.iterator(); iter.hasNext();){
			ImageItem imageItem = (ImageItem)iter.next();
			ArrayList multiQty = order.getImageQuantities(imageItem).getQuantities();
			
			// Images with no ordered quantity get no tile; i counts only the tiles actually added.
			if ( multiQty.size() > 0 ){

				if (i < v ){
					ImageDetailPane pane = (ImageDetailPane)detailPanes.get(i);
					pane.show(imageItem, multiQty);
					paneHolder.add(pane);
				}
				else{
					paneHolder.add(new ImageDetailPane(imageItem, multiQty));
				}
				i++;
			}
			x++;
			progressBar.setValue(x);
		}
		// Width is the invoicing panel's width less 65, and each column takes a tile width plus
		// one gap, 185 pixels.
		int width = ImageMain.instance.getInvoicingPanel().getSize().width-65;
		int numAcross = width/(PANE_GAP + IMAGE_PANE_WIDTH);
		// Example: a panel 800 wide gives width 735 and 3 columns; 7 tiles give 7/3 = 2 full rows
		// of 202 plus 190 for the partial last row, a height of 594. A zero column count is
		// treated as 1 to avoid dividing by zero.
		int height = ((IMAGE_PANE_HEIGHT + PANE_GAP + 2 + PANE_GAP) * (i/(numAcross==0?1:numAcross))) + (IMAGE_PANE_HEIGHT + PANE_GAP);

		paneHolder.setPreferredSize(new Dimension(width, height));
		
		paneHolder.validate();
		
		// A new scroll pane is added on each build, so callers remove the previous one first, as
		// reload does.
		this.add(new JScrollPane(paneHolder), "1,1");
		this.validate();
	}

	
	/**
	 * Empties the panel without rebuilding; a later reload puts the previews back.
	 */
	public void clear(){
		this.removeAll();
		paneHolder.removeAll();
	}
	
	/*===============================================================================================
	 * This JPanel shows the Image and some order details under it.
	 *==============================================================================================*/
	private class ImageDetailPane extends JPanel implements MouseListener
	{
		//variables
		private Dimension		size;
		private Dimension		imageSize 		= null;
		private double			imageAreaHeight;
		/**
		 * Set by show and read by paint to place the scaled picture; -1 until the first show.
		 */
		private int				imageX    		= -1;
		private int				imageY    		= -1;
		ImageItem		item 			= null;
		JList					list			= null;
		
		public ImageDetailPane(ImageItem ii, ArrayList multiQty){
			super();
			this.size = new Dimension(OrderPreview.IMAGE_PANE_WIDTH,OrderPreview.IMAGE_PANE_HEIGHT);
			this.setPreferredSize(size);
			this.setBackground(java.awt.Color.black);
			
			list = new JList();
			imageAreaHeight = 100d;
			// One-pixel border on every side; the second row is the 100-pixel image area that
			// paint draws into, and the list fills the row under it, cell "1,2".
			double[][] siz = { { 1, -1, 1 }, { 1, imageAreaHeight, -1, 1 } };
			this.setLayout(new TableLayout(siz));
			show(ii, multiQty);
			this.addMouseListener(this);
		}
		
		public void mouseClicked(MouseEvent e) {
			// Only a double click opens the image in the edit panel; single clicks do nothing.
			if ( e.getClickCount() > 1 ){
				ImageMain.instance.showInEditPanel(item, true);
			}
		}
		
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		
		public void show (ImageItem ii, ArrayList multiQty ){
			item = ii;
			// Removes the previous list's scroll pane so a reused tile shows only the new data.
			this.removeAll();
			Dimension iSize = new Dimension(ii.getLowResImage().getWidth(), ii.getLowResImage().getHeight());
			// The bounding box is the smaller of the tile width and the picture's own width, and
			// of the image area less 4 pixels and the picture's own height, so a small picture is
			// not asked to grow past its size.
			imageSize = ii.getScaledSize(new Dimension((int)Math.min(size.width, iSize.getWidth()), (int)Math.min(imageAreaHeight-4, iSize.getHeight())));
			// Centers the picture: a 120 by 90 result gives x = 87.5 - 60 = 27 after truncation
			// and y = 50 - 45 = 5.
			imageX    = (int)( (size.getWidth() / 2) - (imageSize.getWidth() / 2 ));
			imageY    = (int)( (imageAreaHeight / 2) - (imageSize.getHeight() / 2 ));

		    Map formatList;
		    // The image-level service, looked up by the image key alone, yields add-ons listed
		    // once at the bottom of the tile rather than on each quantity row.
		    String style = order.getImageService(ii.getKey());
		    ArrayList staticAddons = new ArrayList();

		    formatList = order.getServiceMap(style, project.getLab());
		    for ( Iterator i = formatList.values().iterator(); i.hasNext();){
		    	OrderOption tmpFormat = (OrderOption)i.next();
		    	if ( tmpFormat != null ) staticAddons.add(tmpFormat.getDescription());
		    }
		    
			// One row for the name, one per quantity and one per image-level add-on; null options
			// were never put into staticAddons, so this size is filled exactly.
			String[] listData = new String[1 + multiQty.size() + staticAddons.size()];
			listData[0] = ii.getName();
			
			int x = 1;
			for ( Iterator e = multiQty.iterator(); e.hasNext(); ){
				ImageOrder.Qty qty = (ImageOrder.Qty)e.next();
				Long cropID = new Long(qty.crop.getId());
				// Example: quantity 2 on a crop of type 1 gives "<html>(2) H-" followed by the
				// size description.
				StringBuffer buf = new StringBuffer("<html>(").append(qty.quantity).append(") ").append(prefixFor(qty.crop));
				buf.append(qty.size.getDescription());
				listData[x] = buf.toString();
				
				// Crop-level services are keyed by the image key with the crop id appended as
				// text.
				String cropStyle = order.getImageService(ii.getKey() + cropID);
				String cropSize  = order.getCropService(ii.getKey(), String.valueOf(cropID), qty.size.getId());
				
				Map addons = new HashMap();
                if ( cropStyle != null && !"".equals(cropStyle)){
                	addons.putAll(order.getServiceMap(cropStyle, project.getLab()));
                }
                if ( cropSize != null && !"".equals(cropSize)){
                	// putAll lets the crop-size map overwrite any equal key from the crop-style
                	// map.
                	addons.putAll(order.getServiceMapOrdered(cropSize, project.getLab()));
                }
                
                if ( addons.size() > 0){
                	int xx = 0;
                    for ( Iterator i = addons.values().iterator(); i.hasNext();){
                    	OrderOption tmpFormat = (OrderOption)i.next();
                    	// Options marked initially selected are left off the row; the rest are
                    	// appended, each after ", ".
                    	if ( tmpFormat != null && !tmpFormat.isInitiallySelected()) listData[x] += ", " + tmpFormat.getDescription();
                    	xx++;
                    }
                }
				x++;
			}
			
	        // Image-level add-ons fill the rows after all quantity rows.
	        for ( Iterator e = staticAddons.iterator(); e.hasNext();){
	        	listData[x] = (String)e.next();
	        	x++;
	        }
	        
			list.setListData(listData);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.add(new JScrollPane(list),"1,2");
			this.validate();
		}
		
		/**
		 * Crop types 1, 2 and 3 map to the prefixes below; any other type or a null crop gives no
		 * prefix.
		 */
		private String prefixFor ( CropMask crop ){
			if ( crop != null ){
				int type = crop.getType();
				switch (type){
					case 1: return "H-";
					case 2: return "V-";
					case 3: return "S-";
					default: return "";
				}
			}
			return "";
		}

		/*===============================================================================================
		 * This method paints this little ImagePanel.
		 *==============================================================================================*/
		public void paint(Graphics g){
			// super.paint draws the background and the list first, so the picture lands on top in
			// the image area.
			super.paint(g);	
			if ( item == null ) return;
			((Graphics2D)g).drawImage(item.getLowResImage(), imageX,imageY,imageSize.width,imageSize.height, this);
		}
	}
	
}// end of class
