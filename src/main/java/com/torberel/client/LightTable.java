/*
 * Lays a flat list of image items out as a grid of thumbnail cells in a Swing JTable, with as many
 * columns as the parent's width divided by the row height allows. The inner model maps a cell to
 * list index row*columns+col and installs a fresh model when the column count changes. Selection
 * is kept as items in selectedItems rather than in the JTable selection model: the mouse listener
 * edits it, and isCellSelected reads it for the renderer. Drops arrive through a DragDropHandler
 * listener, which turns the cursor position into an insertion index, paints a marker line through
 * dropPoint and asks the group to move the items. A popup menu is built afresh for each right
 * click and acts on getSelectedPhotos.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumPanel2;
import com.torberel.client.group.AlbumImageGroup;
import com.torberel.client.group.GroupKeyHandler;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.OrderedImageGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.imagealigner.view.AlignerPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.DragAndDrop;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table that shows image thumbnails in a grid and supports
 * selection and drag and drop.
 */

public class LightTable
    extends JTable
    implements DragGestureListener, DragSourceListener, DragAndDrop.DnDSource {

    /**
     * Class key used both by installRenderer and by the model's getColumnClass, so every column of
     * the grid is drawn by the thumbnail renderer.
     */
    protected static Class photoClass = ImageItem.class;
    /**
     * Filled in installDropTarget with the platform default drag source, which is then told to
     * recognise drag gestures on this table.
     */
    protected DragSource dragSource = null;
    
    private boolean showCaptions = true;
    private boolean showTooltips = false;
    
    /**
     * Thumbnail size plus a fixed 31 pixels, for example 125 gives 156; getColumnCount also
     * divides the parent width by it, so it serves as the cell width too.
     */
    protected int rowHeight = -1;  
    /**
     * Current grid model; setItems and getColumnCount replace it, so other code should read this
     * field each time rather than keep a reference.
     */
    protected MyTableModel model = null;
    
    /**
     * Supplies the group that isDropAllowed checks and, when it is a LightTablePanel, the main
     * window that double clicks open photos in.
     */
    protected ProjectGroupProvider owner = null;
  
    /**
     * dragging is true when the user is 
     * dragging items from this lighttable.
     */
    public boolean dragging = false;
    
    /**
     * Table point where a drag from this table began; set by createTransferable and cleared by
     * dragDropEnd, and onImagesDropped uses it to ignore drops back onto the source cell or
     * selection.
     */
    protected Point dragOrigin = null;
    /**
     * Receives the DropTarget events and forwards them to the listener built by createDnDListener.
     */
    protected DragDropHandler dropHandler = null;

    protected int thumbWidth = 125;
    protected int thumbHeight = 125;
    
    protected int cellWidth = 147; 
    protected int cellHeight = 147;
    
    /**
     * Thickness in pixels, on each side, of the highlight frame drawn around a thumbnail when
     * shadows are on.
     */
    protected int highlightWidth = 1;
    /**
     * Loaded once per table and stretched under each thumbnail by the renderer when showShadow is
     * set.
     */
    protected java.awt.Image shadowImage = com.torberel.utils.IconLoader.load("shadow_thumb.png").getImage();
    /**
     * How far the shadow image reaches beyond the highlight frame up and to the left; the same
     * values are added to the shadow's width and height.
     */
    protected int offsetX = 4;
    protected int offsetY = 4;

    protected MouseListener mouseListener;
    
    /**
     * Defaults only; applyColors replaces them from the application settings during construction
     * and on refreshSettings.
     */
    protected Color highlightColor = Color.WHITE;
    protected Color backgroundColor = Color.DARK_GRAY;
    protected Color foregroundColor = Color.DARK_GRAY;
    protected Color textColor = Color.WHITE;
    protected Color borderColor = Color.WHITE;
    protected boolean showShadow = false;
    
    /**
     * Grid position (column, row) of the current drop marker, or null.
     */
    protected Point dropPoint = null;
    /**
     * Group that receives moveImages on a drop; set by setGroup, or filled from the project's
     * all-images group the first time a drag hovers over an item.
     */
    protected ImageGroup group = null;
    
    /**
     * Selected items in the order they were added, kept as items rather than cells so the
     * selection follows the items when the grid reflows; setGroup and shift clicks replace the
     * list, so it must not be cached elsewhere.
     */
    protected ArrayList selectedItems  = new ArrayList();

    /**
     * Constructs a blank <code>LightTable</code> with the specified
     * owner.  The owner supplies the group that drops are checked
     * against.
     */
    public LightTable( ProjectGroupProvider owner ) {
        
       // Settings are read before the model and renderer are installed, because the row height
       // feeds both the JTable row height and the column count.
       rowHeight = AppSettings.getThumbnailSize() + 31;
       showCaptions = AppSettings.isShowCaptions();
       showTooltips = AppSettings.isImageNameTooltip();

       // The initial model has no items, so the table shows no rows until setItems is called.
       initModel();
       setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
       setRowHeight( rowHeight );
       installRenderer();
       applyColors();  
       
       // Removing the header hides the model's column names, which carry no meaning here.
       setTableHeader( null );
       
       
       installMouseListener();
       // Installs both the drop target and the drag gesture recognizer for this table.
       installDropTarget();
       // The owner is only read when drop or mouse events arrive, so assigning it after the
       // listeners are installed is enough.
       this.owner = owner;
    }
    
    /**
     * Returns the model's list itself, which is null until items are set.
     */
    public List getItems(){
    	
    	return this.model.getItems();
    	
    }
    
    /**
     * Constructs a <code>LightTable</code> with the specified items
     * and owner.
     */
    public LightTable( List items, ProjectGroupProvider owner ) {
       // The delegated constructor already queued an empty model; setItems queues a second one,
       // and because invokeLater runs tasks in order the model with items is the one left
       // installed.
       this( owner );
       
       setItems( items );
    }

    protected void applyColors() {
       
       // Background and foreground both come from the light table background setting, and text and
       // border colours both from its text colour setting.
       highlightColor = Color.WHITE;
       backgroundColor = new Color( AppSettings.getLightTableBackground() );
       foregroundColor = new Color( AppSettings.getLightTableBackground() );
       textColor = new Color( AppSettings.getLightTableTextColor() );
       borderColor = new Color( AppSettings.getLightTableTextColor() );
       showShadow = AppSettings.isShowThumbBorder();
       
       // Don't allow selection of rows; just cells
       setRowSelectionAllowed( false );
       
       // Set our own colours
       setBackground( backgroundColor );
       setForeground( foregroundColor );
       // The grid colour matches the background, so the grid lines only show as gaps between
       // cells.
       setGridColor( backgroundColor );
       setShowGrid( true );
       setShowHorizontalLines( true );
       setShowVerticalLines( true );
    }
    
    /**
     * Reloads the metrics, colours and display options from the
     * application settings.
     */
    public void refreshSettings() {
       // Recomputes the row height the same way as the constructor; the column count follows on
       // the next getColumnCount call because it divides by this value.
       rowHeight = AppSettings.getThumbnailSize()+31;
       setRowHeight( rowHeight );
       showCaptions = AppSettings.isShowCaptions();
       showTooltips = AppSettings.isImageNameTooltip();
       applyColors();
       // Forces layout and painting at once so the new row height and colours show without waiting
       // for another event.
       invalidate();
       validate();
       repaint();
    }
    
    /**
     * Creates and installs the model.
     */
    protected void initModel() {
       model = new MyTableModel( null );

       // Installation is deferred to the event thread; the model field is already set, so code
       // running before then sees a model the table is not yet using.
       setModelLater( model, true );
    }
    
    /**
     * Install mouse listener for the table.
     */
    protected void installMouseListener() {
       // A new listener is made and added on each call, while mouseListener keeps only the first
       // one created.
       MouseListener ms = (MouseListener)new LightTableMouseListener( this );
       
       if (mouseListener == null) {
           mouseListener = ms;
       }
       
       addMouseListener(ms);
    }
    
    /**
     * Install our renderer for all photo cells.
     */
    protected void installRenderer() {
       LightTableCellRenderer r = new LightTableCellRenderer();
       // Cells of photoClass, which is every column, get this one renderer instance.
       setDefaultRenderer( photoClass, r );
    }
    
    protected void installDropTarget() {

       // Our listener is wrapped so drop target events reach onDragOver, onImagesDropped and
       // onDragExit.
       dropHandler = new DragDropHandler( createDnDListener() );

       setDropTarget( new DropTarget(this, dropHandler) );
       // The handler learns its DropTarget only after construction, because the DropTarget needs
       // the handler as its listener when it is created.
       dropHandler.setDropTarget( getDropTarget() );     
       
       //make a drag source that can drag items from this table
       dragSource = DragSource.getDefaultDragSource();
       // Gestures starting a copy or move on this table call back dragGestureRecognized.
       dragSource.createDefaultDragGestureRecognizer(this,
                                                     DnDConstants.ACTION_COPY_OR_MOVE,
                                                     this);
    }

    /**
     * Returns an implementation of
     * <code>DragDropHandler.DnDListener</code>.  This listener is
     * used to notify us of drop events.
     */
    protected DragDropHandler.DnDListener createDnDListener() {
       // Subclasses can override this to supply different drop behaviour.
       return new MyListener();
    }    
    
    protected class MyListener implements DragDropHandler.DnDListener {

        /**
         * Performs extra checks that we must do before
         * allowing the drop operation to take place.
         */
        protected boolean isDropAllowed() {
            // The owner's current group is checked, not the group field, so album groups refuse
            // drops even while the table still holds another group.
            if (owner.getProjectGroup() instanceof AlbumImageGroup) {
                return false;
            }
           
            return true;
        }
       /**
        * Moves the specified items between the items of this
        * light table that surround the given index.
        */
       protected void moveItems(ArrayList items,List items_in_lighttable,int index ) {

           // The dropped items go between the items either side of the insertion index; index 0
           // gives before null and the first item as after, and an index equal to the list size
           // gives the last item as before and after null.
           ImageItem before;
           ImageItem after;

           if (index-1 >= 0) {
               before = (ImageItem) items_in_lighttable.get(index-1);
           } else {
               before = null;
           }

           if (index >= items_in_lighttable.size()) {
               after = null;
           } else {
               after = (ImageItem) items_in_lighttable.get(index);
           }

           // The group is told the neighbours rather than an index and does the reordering itself.
           group.moveImages(
                           items, 
                           before,
                           after);
       }
         

       /**
         * @inheritDoc
         */
        public void onImagesDropped( ArrayList items, Point p ) {

            if (isDropAllowed()) {
                
                // The drop point is in table coordinates, so the cell under it is found the same
                // way as for mouse clicks.
                int col = columnAtPoint(p);
                int row = rowAtPoint(p);
                
                // Null when the point falls on an empty cell past the last item.
                ImageItem dest_item = (ImageItem)model.getValueAt(row,col);

                // Only drags started in this table set dragOrigin; dropping onto the origin cell
                // or onto any selected item clears the marker and moves nothing.
                if (dragOrigin != null) { 
                       int dragCol = columnAtPoint(dragOrigin);
                       int dragRow = rowAtPoint(dragOrigin);
                       
                       if ((dragCol == col && dragRow == row) || 
                           selectedItems.contains(dest_item)) {
                           setDropPoint(null);
                           repaint();
                           return;
                       }
                }
                
                List items_in_lighttable = model.getItems();

                int index = items_in_lighttable.indexOf( dest_item );
                
                if (index == -1) {
                	index = items_in_lighttable.size()-1;
                }
                
                int colWidth = getColumnModel().getColumn(0).getWidth();
                
                // The index is taken from the grid position, so a drop on an empty cell past the
                // end still gets an index, which the clamp below brings back into range.
                index = model.toIndex(row, col);
                
                // p.x modulo the column width is the offset inside the cell; past the middle the
                // items go after that cell. With 156-pixel columns, x = 400 gives 88, above 78, so
                // the index rises by one.
                if (p.x % colWidth > colWidth/2) {
                    index++;
                }
                     

                
                // Keeps the index within 0 to size; with 12 items a drop computed at 15 becomes
                // 12, which moveItems turns into after null.
                if (index > items_in_lighttable.size() ) {
                   index = items_in_lighttable.size();
                } else if (index < 0) {
                   index = 0;
                }
                
                // The wait cursor is set on the main window, not the table, for the length of the
                // move.
                ImageMain mainWindow = ImageMain.instance;

                      mainWindow.setCursor(
                                 new Cursor(Cursor.WAIT_CURSOR));
                    
                    // The dirty flag is raised only for the move and lowered before listeners are
                    // notified once, after all items have moved.
                    group.dirty = true;

                    //do the actual move now
                    moveItems(items,items_in_lighttable,index);
                    
                    group.dirty = false;
                    group.notifyListeners();
                    
        
                    mainWindow.setCursor(
                        new Cursor(Cursor.DEFAULT_CURSOR));                        
                    
                    // Clearing the point and repainting removes the marker line painted by paint.
                    setDropPoint(null);
                    repaint();
            } 
       
       }
                
       /**
        * @inheritDoc
        */
       public void onDragOver(Point p) {
            
            // No drop into album groups
            if (!isDropAllowed()) {
               return;
            }
          
            int col = columnAtPoint(p);
            int row = rowAtPoint(p);
            // Null over an empty cell, which the indexOf check below turns into an early return.
            ImageItem dest_item = (ImageItem)model.getValueAt(row,col);

            boolean scroll = false;
            
            int colWidth = getColumnModel().getColumn(0).getWidth();
            
            int index = -1;

           List items_in_lighttable = model.getItems();

           // only react when hovering over an item of this light table
           index = items_in_lighttable.indexOf( dest_item );
           
           // Only hovering over one of this table's items moves the marker; over empty cells the
           // last marker stays as it was.
           if (index == -1) {
           	return;
           }
                    
            // The group is filled here so that a later drop has a group to move the items in.
            if (group == null) {
                group = ImageMain.instance.getCurrentProject().getAllImagesGroup();
            }
            
            
            // Same index rule as onImagesDropped, so the marker sits exactly where a drop at this
            // point would insert.
            index = model.toIndex(row, col);
            
                
            if (p.x % colWidth > colWidth/2) {
                index++;
            }
            
            // Converts the insertion index back to a grid cell; with 5 columns, index 5 becomes
            // row 1, column 0, so a point past the middle of row 0's last cell marks the left edge
            // of the next row's first cell.
            int row2 = model.rowOfIndex(index);
            int col2 = model.columnOfIndex(index);
            
            // This local shadows the field of the same name; the comparison below is against the
            // field through LightTable.this.
            Point dropPoint = new Point(col2, row2);
 
            
             
            Rectangle r = getCellRect(row2, col2, true);
            
            // A new cell always scrolls and repaints; within the same cell only the top or bottom
            // quarter scrolls, by half a row. With 156-pixel rows and r.y 312, p.y below 351 moves
            // the rectangle to y 234, giving scrolling while the drag waits near an edge.
            if (!dropPoint.equals(LightTable.this.dropPoint)) {
               scroll = true;
            } else if (p.y < r.y + r.height/4) {
               r.y -= rowHeight/2;
               scroll = true;
            } else if (p.y > r.y + 3*r.height/4) {
               r.y += rowHeight/2;
               scroll = true;
            } 
            
            // Without a scroll nothing is repainted, so hovering still inside one cell costs no
            // painting.
            if (scroll) {
               scrollRectToVisible(r);
               LightTable.this.setDropPoint( dropPoint );
               
               repaint();
            }
        }
        
        /**
         * @inheritDoc
         */
        public void onDragExit() {

            // Leaving the table removes the marker line.
            setDropPoint(null);
            repaint();
        }
    }


    /**
     * Sets the currently hovered drop point, where a marker line
     * is painted.
     *
     * @param p -  a <code>Point</code> object with the location on
     * the grid specifying the column and row to mark.
     */
    public void setDropPoint( Point p ) {
        // The point holds grid units, column in x and row in y, not pixels; paint multiplies them
        // out.
        dropPoint = p;
    }

    /**
     * Paints the table and the drop marker line.
     */
    public void paint(Graphics g) {
        // The marker is a vertical line at the left edge of the marked column spanning that row;
        // with 156-pixel columns and rows, point (2, 1) draws from (312, 156) to (312, 312).
        super.paint(g);
       if (dropPoint != null) {
          int colWidth = getColumnModel().getColumn(0).getWidth();
          int rowHeight = getRowHeight();
          g.setColor( borderColor );
          g.drawLine(dropPoint.x*colWidth, rowHeight*dropPoint.y,
                     dropPoint.x*colWidth, rowHeight*(dropPoint.y+1));
       }
    }
    
    /**
     * Sets the items to the specified list of <code>ImageItem</code> objects.
     */
    public void setItems( List items ) {
       // The model field changes at once while the table switches later; the old model's
       // getColumnCount then sees model != this and does not rebuild over the new one.
       model = new MyTableModel( items );
       setModelLater( model, true );
       // The event fires on the new model before it is installed, so the table picks up the data
       // when setModel runs.
       model.fireTableDataChanged();
    }
    
    /**
     * With later set, the switch is posted to the event thread and runs after any earlier queued
     * switches; otherwise it happens at once.
     */
    public void setModelLater( final TableModel model, boolean later ) {
        if (later) {
            SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                LightTable.super.setModel( model );
                            }
                        });
        } else {
            super.setModel( model );
        }
    }
    
    /**
     * Sets the group that this light table displays.  The selection
     * is cleared when the group changes.
     */
    public void setGroup( ImageGroup group ) {
        
        // Only a different group instance clears the selection; setting the same group again keeps
        // it.
        if (this.group != group) {
            selectedItems = new ArrayList();
        }
       this.group = group;
    }
    
    protected boolean isHighlighted(Object value) {
        
    		// Empty cells pass null and are never highlighted.
    		if (value == null) {
    			return false;
    		}
    		
        // Items used in albums are painted by the renderer with a light grey background and black
        // text.
        if (((ImageItem)value).isUsedInAlbums()) {
  
        	return true;
       	}
        
       	return false;
    }   
    /**
     * Retrieves the photo currently 'selected' in the LightTable.
     * This is often the photo that has the focus, or the last 
     * photo that was clicked on.
     */
    protected ImageItem getSelectedPhoto() {
        
    	ImageItem info = null;
    	
        try {
        	// Reads the JTable's own lead cell, which clicks and changeSelection move, not
        	// selectedItems; any exception is printed and null is returned.
        	info = (ImageItem)getValueAt(getSelectedRow(),
                    getSelectedColumn());
        } catch(Exception e) {
        	System.err.println("the user is trying to get an image from the light table they haven't selected yet "+e);
        }
    	return info;
    }
    
    public void refreshSelection() {
    	
    	
    	// Selects every item of the model by replacing the contents of selectedItems, then
    	// repaints so each cell is asked isCellSelected again.
    	List items = model.getItems();
    	
    	selectedItems.clear();
    	
    	selectedItems.addAll(items);
    	
    	repaint();
    	
    }
    
    /**
     * Creates a popup menu with various operations 
     * to perform on the selected items.
     */
    protected JPopupMenu createPopupMenu() {

        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;

        
        item = new JMenuItem( "Rotate Left");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImageItem[] selectedPhotos = getSelectedPhotos();
                // Null means neither selectedItems nor the JTable lead cell held a photo.
                if (selectedPhotos == null) {
                	DialogUtils.showMessage(
                			(Component) ImageMain.instance,
                			(Object) "Please select image(s) to rotate.",
                			"Select image(s)",JOptionPane.WARNING_MESSAGE);
                    return;
                }
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                
                for (int i=0;i < selectedPhotos.length;i++) {
                    
                    // false turns the photo left here and true turns it right in the next item;
                    // each photo rotates in turn while the wait cursor shows.
                    selectedPhotos[i].rotate(false);
                              
                }
                
                invalidate();
                validate();
                repaint();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        popup.add( item );

        item = new JMenuItem( "Rotate Right");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImageItem[] selectedPhotos = getSelectedPhotos();
                if (selectedPhotos == null) {
                	DialogUtils.showMessage(
                			(Component) ImageMain.instance,
                			(Object) "Please select image(s) to rotate.",
                			"Select image(s)",JOptionPane.WARNING_MESSAGE);
                    return;
                }
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                
                for (int i=0;i < selectedPhotos.length;i++) {
                    
                    selectedPhotos[i].rotate(true);
                              
                }
                
                invalidate();
                validate();
                repaint();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        popup.add( item );
        
        JMenu tools = new JMenu( "Tools");

        item = new JMenuItem( "Rename");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // One photo opens the single-item rename dialog and several open the multi-item
                // one; an empty selection does nothing.
                if (getSelectedPhotos() == null) {
                    return;
                }
                if (getSelectedPhotos().length == 1) {
                    RenameDialog.show(ImageMain.instance, getSelectedPhotos()[0],
                        ImageMain.instance.getCurrentProject());
                } else if (getSelectedPhotos().length > 1) {
                    ImageItem[] sel_photos = getSelectedPhotos();
                    RenameDialog.show(ImageMain.instance, sel_photos,
                        ImageMain.instance.getCurrentProject());
                }
            }
        });
        tools.add( item );
        
        item = new JMenuItem( "Update Thumbnails From Originals");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ArrayList imagesToReload = new ArrayList();
                
                //make a list of the photos to refresh

                ImageItem[] selectedPhotos = getSelectedPhotos();
                
                // Nothing selected ends the action without a message, unlike the rotate items.
                if (selectedPhotos != null) {

                    for (int i=0;i < selectedPhotos.length;i++) {	
                    	
                    	 imagesToReload.add(selectedPhotos[i]);			
                    }  
                    
                } else {
                	
                	return;
                }
                
                // The project reloads the listed photos together in one call.
                ImageMain.instance.getCurrentProject().reloadImages( imagesToReload );
                
            }
        });
        tools.add( item );
        
        popup.add( tools );

        // Read once when the menu is built; the folder and editor actions below use this array, so
        // they act on the selection as it was when the menu opened.
        ImageItem[] selectedPhotos = getSelectedPhotos();
        
         // Both branches require exactly one non-remote photo: with useAltDrag off the tools menu
         // gets Open Containing Folder, with it on it gets Open In External Editor.
         if (!AppSettings.useAltDrag && selectedPhotos != null && selectedPhotos.length == 1 &&
        	!selectedPhotos[0].isRemote()) {
            
            item = new JMenuItem("Open Containing Folder");
            
            item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        
                        ImageItem photo = selectedPhotos[0];
                        
                        try {
                            
                           // Runs explorer.exe with the photo's parent folder as a separate
                           // argument, so spaces in the path stay in one argument; any failure is
                           // shown in an error dialog.
                           Runtime.getRuntime().exec(new String[] {"explorer.exe",
                               photo.getOriginalFile().getParentFile().toString()});
                        } catch (Exception ex) {
                            String error_message = "<html>We could not open the containing folder " +
                                                   "<p>due to the following error: <p><p>"+ex.toString();
                            DialogUtils.showMessage(
                                    (Component) ImageMain.instance,
                                    (Object) error_message,
                                    "Error", JOptionPane.ERROR_MESSAGE);
    						
                        } 
                    }
                });
            tools.add( item );
            popup.add( tools );

        } else if (selectedPhotos != null && selectedPhotos.length == 1 && !selectedPhotos[0].isRemote()) {
            
            item = new JMenuItem("Open In External Editor");
            item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        new ExternalEditorSetup(ImageMain.instance, selectedPhotos[0]);
                    }
                });
            tools.add( item );
            popup.add( tools );
        }
        
        
       
        final LightTablePanel table = ImageMain.instance.getLightTable();
        
        ImageProject project = ImageMain.instance.getCurrentProject(); 
    
        
        // The Group menu stays in the menu bar; this one takes its items as they stand when it opens.
        final JMenu groupMenu = new JMenu(table.getGroupMenu().getText());
        groupMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                groupMenu.removeAll();
                for (int i = 0; i < table.getGroupMenu().getItemCount(); i++) {
                    final JMenuItem groupItem = table.getGroupMenu().getItem(i);
                    // Each copied item forwards to the original's doClick, so the original's
                    // listeners do the work.
                    groupMenu.add(groupItem.getText()).addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            groupItem.doClick();
                        }
                    });
                }
            }
            public void menuDeselected(MenuEvent e) {
            }
            public void menuCanceled(MenuEvent e) {
            }
        });
        popup.add(groupMenu);
        
        // The ranking menu is built for the panel's selected group and the current selection.
        if (ImageMain.rankingsEnabled) {
        	popup.add(
	        	project.createRankingMenuWithFlag(
	        			table,                                             
	        			table.getSelectedGroup(), 
						getSelectedPhotos(),
						true));
        }
        
        ImageMain mainInterface = ImageMain.instance;
    
        final LightTablePanel lightTable = mainInterface.getLightTable();
        
        final AlignerPanel alignerPanel = mainInterface.getAligner();
        
        item = new JMenuItem("Image Aligner");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	
            	if(getSelectedPhotos() == null) {
                	DialogUtils.showMessage(
                			(Component) ImageMain.instance,
                			(Object) "Please select image(s) to rotate.",
                			"Select image(s)",JOptionPane.WARNING_MESSAGE);
                    return;
            	}
            	
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                
                // Arrays.asList gives a fixed-size list view of the selection array for the
                // aligner.
                List items = Arrays.asList(getSelectedPhotos());
                
                alignerPanel.addImages(items);
                
                // The aligner is switched on only if it is not already active.
                if (!lightTable.isAlignerActive()) {
                	lightTable.setAlignerActive(true);
                }

                invalidate();
                validate();
                repaint();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            	
            	
            }
        });
        popup.add( item );

        return popup;
    }
    
    protected JPopupMenu popupMenu;
    
    public void showPopup(MouseEvent e) {
        
        LightTablePanel lightTable;
        
        lightTable = ImageMain.instance.getLightTable();
        
        // The menu is built again for every popup so it reflects the current selection.
        popupMenu = createPopupMenu();
        
        // Trash and ordered groups get no popup, and subclasses can refuse it through allowPopup.
        if (!(lightTable.getProjectGroup() instanceof TrashGroup) &&
            !(lightTable.getProjectGroup() instanceof OrderedImageGroup) 
            && allowPopup()) {
        
            popupMenu.show( this, e.getX(), e.getY() );
        }
    }
    
    /**
     * Hook for subclasses; this table always allows the popup.
     */
    protected boolean allowPopup() {
        return true;
    }

   
      /**
       * @inheritDoc
       */
      public boolean isCellSelected(int row, int column) {
      
      	// Selection is kept as a list of items rather than cells
         if (row >= getRowCount() || 
             column >= getColumnCount()) {
            // Cells outside the current grid are never selected.
            return false;
         }
         
         // The JTable asks this for each painted cell and passes the answer to the renderer as
         // isSelected, so membership in selectedItems decides the selected border.
         Object value = getValueAt( row, column);
         
         if (value != null) {
            if (selectedItems.contains( value )) {
               return true;
            }
         }
         
         return false;
      }
   
    
    /**
     * Returns true if The given array contains the 
     * given value.
     */
    private boolean containsIndex(int[] indexes,int index) {
        
        boolean found = false;
        
        // Linear scan that stops at the first matching entry; an empty array gives false.
        for (int i=0;i<indexes.length;i++) {
            
            if (indexes[i] == index) {
                found = true;
                break;
            }
        }
        
        return found;
    }

    
    /**
     * Returns all the currently selected photos.  If more than one
     * items have been selected, an <code>ImageItem[]</code> is returned,
     * otherwise a single photo, currently selected is returned as a 1-element
     * array.  If no items have been selected, <code>null</code> is returned.
     */
    public  ImageItem[] getSelectedPhotos() {
        
        ImageItem[] items = null;
        
        // A non-empty selectedItems is copied into the array in the order the items were added.
        if (selectedItems.size() != 0) {

            items = new ImageItem[selectedItems.size()];
                        
            int index = 0;
            
            Iterator it = selectedItems.iterator();
            
            while (it.hasNext()) {
                
                 items[index] = (ImageItem)it.next();
                 index++;
            } 
        } else {
              
            // With no items in selectedItems, the JTable's lead cell is used as a one-item
            // selection.
            ImageItem photo = getSelectedPhoto();
      
            if (photo != null) {
                items = new ImageItem[1];
                items[0] = photo;
            } else {
                items = null;
            }
            
            
         }

        return items;
    }
    
    /**
     * Tries to scroll to the photo specified.
     */
    public void scrollToPhoto( ImageItem photo ) {
        // The model does the work, since it knows the column count that maps the photo to a row.
        model.scrollToPhoto( photo );
    }
    
   /**
     * @inheritDoc
     */
    public void dragDropEnd(DragSourceDropEvent e) {
         // Ends the drag state that createTransferable set, whether or not the drop succeeded.
         dragging = false;
         dragOrigin = null;
    }

    /**
     * @inheritDoc
     */
    public void dragEnter(DragSourceDragEvent e) {}
    
    /**
     * @inheritDoc
     */
    public void dragExit(DragSourceEvent e) {}

    /**
     * @inheritDoc
     */
    public void dragOver(DragSourceDragEvent e) {}

    /**
     * @inheritDoc
     */
    public void dropActionChanged(DragSourceDragEvent e) {}
    
    /**
     * @inheritDoc
     */
    public void clearDraggedGroup( Point p ) {
       // Only the dragging flag is reset; dragOrigin stays until dragDropEnd.
       dragging = false;
    }
    
    
    /**
     * @inheritDoc
     */
    public Transferable createTransferable(Point p) {
       // Records the drag as started from point p; onImagesDropped compares the drop cell with
       // this origin.
       dragging = true;
       dragOrigin = p;
       
       return new ItemTransferable( getSelectedPhotos() );
    }

   
    /**
    * @inheritDoc
    */
    public void dragGestureRecognized(DragGestureEvent e) {
    
        // A drag only starts when getSelectedPhotos finds something, either in selectedItems or in
        // the lead cell.
        if (getSelectedPhotos() != null) {
          
           e.startDrag( DragSource.DefaultMoveDrop,
                     new ItemTransferable( getSelectedPhotos() ),
                     this );

           // Called after startDrag to set dragging and dragOrigin, which mouseReleased and
           // onImagesDropped read.
           createTransferable( e.getDragOrigin() );
        } 
    }

    private void resetAlbumView() {
        // Only an album panel that is currently open has its layout refreshed.
        AlbumPanel2 album = ImageMain.instance.getToolPanel().getCurrentAlbum();
        if (album != null) {
            album.refreshLayout();
        }
    }

    /**
     * Handles selection, popups and double clicks on the light table.
     */
    public class LightTableMouseListener extends MouseAdapter {

       /**
        * True between a press and its release; the delayed popup thread reads it to check that the
        * button is still held.
        */
       private boolean pressed = false;
       private LightTable table = null;
       /**
        * Time of the last control press, refreshed on each one, so a delayed popup waits for the
        * most recent press.
        */
       private long pressTime = 0;

       public LightTableMouseListener( LightTable table ) {
          this.table = table;
       }

       /**
       * @inheritDoc
       */
       public void mousePressed( MouseEvent e ) {
              
            // With useAltDrag off the platform popup trigger opens the menu on press; with it on
            // an Alt or Meta press opens it instead.
            pressed = true;    
                      
    	  	 //1. We start selecting by scanning for popup triggers
             if (e.isPopupTrigger() && !AppSettings.useAltDrag) {
        	   showPopup( e );  
             } else if (AppSettings.useAltDrag && (e.isAltDown() || e.isMetaDown())) {
             	showPopup( e );
             } else {
   
				int row = rowAtPoint( e.getPoint() );
				int col = columnAtPoint( e.getPoint() );
				
				// Null for empty cells, in which case the press changes nothing.
				Object item = getValueAt(row,col);
				
				//2. The 'selected' state of thumbnails is toggled depending upon which
				//   key is down.
				if (item != null) {
				// Shift extends a range whose ends are the first and last entries of
				// selectedItems, located by their positions in the item list and taken in list
				// order. A click before the
				// first end selects current..last, and a click after the last end selects
				// first..current. A click inside the range changes nothing. For example, with ends
				// at 3 and 6, a click on 1 selects items 1 to 6.
				if (e.isShiftDown() && selectedItems.size() > 0) {

					//treat this like a rubber band selection
					int firstIndex = 0;
					int lastIndex = 0;
					int currentIndex = 0;
					
					List items = model.getItems();
					
					
						
						lastIndex = items.indexOf(selectedItems.get(
							selectedItems.size()-1));
					
						firstIndex = items.indexOf(selectedItems.get(0));
					
					if (firstIndex > lastIndex) {
						int tmp = firstIndex;
						firstIndex = lastIndex;
						lastIndex = tmp;
					}
					
					
					currentIndex = items.indexOf(item);
					
					if (currentIndex < firstIndex) {
						// The new range list is in item list order, so its first and last entries
						// become the range ends for the next shift click.
						selectedItems = new ArrayList(items.subList(
							currentIndex,lastIndex+1));
					} else if (currentIndex > lastIndex) {
						selectedItems = new ArrayList(items.subList(
							firstIndex,currentIndex+1));
					}
					
		
						

				} else if (e.isControlDown()) {
					// Control toggles the clicked item: selected items are removed, others are
					// added once at the end.
					if (isCellSelected(row,col)) {
						   selectedItems.remove(item);
					} else if (!selectedItems.contains(item)) {
						selectedItems.add(item);
					}
					
					 pressTime = System.currentTimeMillis();

                    // Simulate a popup after a timeout
                    if (AppSettings.useAltDrag && e.isControlDown()) {
                    	// With useAltDrag, a control press held for 400 ms opens the popup: a
                    	// thread sleeps 400 ms, then on the event thread checks that the button is
                    	// still down and that more than 400 ms passed since the latest control
                    	// press.
                    	final MouseEvent mouse_event = e;
                        new Thread( new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep( 400L );
                                    } catch (Exception ex) {
                                        System.err.println( "COULD NOT SLEEP "+ex );
                                    }

                                    SwingUtilities.invokeLater( new Runnable() {
                                        public void run() {
                                            if (pressed && (LightTableMouseListener.this.pressTime
                                                 + 400L <  System.currentTimeMillis())) {
                                               
                                               
                                               LightTable.this.showPopup( mouse_event );
                                            }
                                        }
                                    });
                                }
                            }).start();
                    }
				} else {
					// A plain press on an unselected item makes it the only selection; a press on
					// an already selected item keeps the whole selection so it can be dragged
					// together.
					if (!isCellSelected(row,col)) {
						
						selectedItems.clear();
						
						if (!selectedItems.contains(item)) {
							selectedItems.add(item);
						}
					}
				}
					
				// Repainting makes the JTable ask isCellSelected again for the changed items.
				table.repaint();
				}
			}
       }

       /**
       * @inheritDoc
       */
       public void mouseReleased( MouseEvent e ) {
          
            // Clearing the flag stops any pending delayed popup from showing.
            pressed = false;
           //1. We start selecting by scanning for popup triggers
          if (e.isPopupTrigger()) {
				// Platforms whose popup trigger comes on release open the menu here, but only over
				// an item.
				int row = rowAtPoint( e.getPoint() );
				int col = columnAtPoint( e.getPoint() );
				
				Object item = getValueAt(row,col);
				
				if (item == null) {
					return;
				} 
					
				showPopup( e );
        	}
        	
        	// Modifier releases, popup triggers and releases that end a drag leave the selection
        	// as the press made it.
        	if (e.isShiftDown() ||
	          		e.isControlDown() ||
	          		e.isAltDown() ||
	          		e.isPopupTrigger() ||
	          		dragging) {
          		
          		return;
          	}
          	
          	int row = rowAtPoint( e.getPoint() );
			int col = columnAtPoint( e.getPoint() );
			
			Object item = getValueAt(row,col);
			
			// A plain release narrows the selection to the item under the cursor, or clears it
			// over an empty cell; a press on one of several selected items therefore ends as a
			// single selection unless a drag began.
			selectedItems.clear();
			
			if (item != null) {
				selectedItems.add(item);
			}
			
			table.repaint();

       }

       
       /**
       * @inheritDoc
       */
       public void mouseClicked(MouseEvent e) {
          // A double click opens the JTable's lead cell photo in the main window's edit panel, but
          // only when the owner is a LightTablePanel.
          if (e.getClickCount() > 1) {
            ImageItem photo = getSelectedPhoto();
              
            if (photo != null && owner instanceof LightTablePanel) {
	                	
                LightTablePanel panel = (LightTablePanel)owner;
	                	
                panel.getMainWindow().showInEditPanelDefault((Object) photo);
            }
          }
       }
    }
    
   
    
    /**
     * Table model over a flat item list whose row and column counts are derived from the list size
     * and the width the table's parent offers.
     */
    public class MyTableModel
       extends DefaultTableModel {
          
          /**
           * Held by reference as given, so changes to the caller's list show in the grid.
           */
          protected List items = null;
          /**
           * -1 until getColumnCount has run, or while the table has no parent.
           */
          protected int columns = -1;


          public MyTableModel( List items ) {
             
             setItems( items );
          }

          /**
           * Sets the items that this model will handle.
           */
          public void setItems( List items ) {
             this.items = items;
          }
          


          /**
           * Retrieves the items the model is currently using.
           */
          public List getItems() {
        	  return items;
          }


          /**
           * @inheritDoc
           */
          public boolean isCellEditable( int row, int col ) {
             return false;
          }


          /**
           * @inheritDoc
           */
          public Object getValueAt( int row, int col ) {
              
              if (items == null) {
                  return null;
              }
              
              // Row-major mapping; with 5 columns, row 2 column 3 is item 13, and positions past
              // the end are null.
              int index = getColumnCount()*row + col;
              
              if (index < 0) {
            	  return null;
              }
              
              return index < items.size() ? items.get( index ) : null;
          } 
          
          
          /**
           * @inheritDoc
           */
          public Class getColumnClass(int column) {
             return photoClass;
          }
          
          
          /**
           * Tries to figure out how many thumbnails can fit on the current width.
           * When the count changes, a new model is installed and the previous
           * selection is scrolled to.
           */
          public int getColumnCount() {
              
             // Parent width divided by the row height, for example 800 / 156 gives 5; a parent
             // narrower than one row height gives 0, and no parent gives -1.
             int actual = LightTable.this.getParent() != null ? (LightTable.this.getParent().getSize().width / rowHeight) :  -1;
             
             if (columns != actual) {
                 
                 // A changed count on the current model, after the first calculation, keeps the
                 // selected cell's index under the old count, installs a new model over the same
                 // list and selects that index under the new count. Row 2 column 1 with 5 columns
                 // is index 11, which with 4 columns becomes row 2 column 3.
                 if (columns != -1 && model == this) { // a model already replaced by setItems stays replaced
                 
                     int row = getSelectedRow();
                     int col = getSelectedColumn();

                     int prevIndex = row*columns+col;

                     columns = actual;

                     MyTableModel m = new MyTableModel( items );
                     model = m;

                     setModelLater( model, true );

                     scrollToCell( prevIndex, actual );
                 } 
                 
             }
             // Also records the count on the first call; the new model made above starts at -1 and
             // only records its count on its own first call.
             columns = actual;
       
             return actual;
          }
          
          /**
           * Uses the cached column count, so getColumnCount must have run since the last width
           * change.
           */
          public int toIndex(int row,int col) {
              return col+row*columns;
          }
          
          /**
           * Inverse of toIndex with the same cached count; 13 with 5 columns gives column 3 and,
           * below, row 2.
           */
          public int columnOfIndex(int index) {
              return index%columns;
          }
          
          public int rowOfIndex(int index) {
              return index/columns;
          }
          
         
         /**
         * Selects and scrolls to the cell at the given index.
         */
         public void scrollToCell(int index, int cols) {
       
             // Negative indexes are ignored, such as the one produced when nothing was selected
             // (row and column -1), and so are layouts with no columns.
             if (index < 0 || cols <= 0) {
                 return;
             }
              
             // Row and column come from the count passed in, which may differ from this model's
             // cached one.
             int row = index / cols;
             int col = index % cols;
             // Moves the JTable's lead cell, which getSelectedPhoto reads, before focusing and
             // scrolling.
             changeSelection( row, col, false, false );
             editCellAt( row, col );
             requestFocus();
             // The rectangle has no width and only serves to bring the row into view vertically.
             scrollRectToVisible( new Rectangle(0, getRowHeight() * row, 0, getRowHeight()) );
         }
         
         
         public void scrollToIndex(int index) {
         	scrollToCell(index,this.columns);
         }

         /**
         * Scrolls to the photo specified if it can find it.
         */
         public void scrollToPhoto( ImageItem photo ) {
             
             if (photo == null) {
                 return;
             } 
             
             if (items == null) {
                 return;
             }
             
             if (items.contains(photo) == false) {
                 return;
             }
             
             // Finding the photo replaces the whole selection with that one item.
             selectedItems.clear();
             selectedItems.add(photo);
             
             int index = items.indexOf( photo );
             // Row from the cached column count; the rectangle covers that row's full height.
             int row = index/columns;

             Rectangle r = new Rectangle(10, getRowHeight() * row, 10, getRowHeight());

             scrollRectToVisible( r );
         
         }

         /**
          * @inheritDoc
          */
          public String getColumnName(int col) {
             // Column names are never shown because the table header is removed.
             return "COL!";
          }    

          /**
          * @inheritDoc
          */
          public int getRowCount() {
             
             if (items == null) {
                 return 0;
             } else {
                  
                int columns = getColumnCount();
                int thumbnails = items.size();
                
                // A parent too narrow for one cell gives no rows.
                if (columns == 0) {
                	
                	return 0;
                }
                
                // Rounds up so a partly filled last row still counts; 12 items in 5 columns give 2
                // + 1 = 3 rows.
                return thumbnails/columns + (thumbnails%columns != 0 ? 1 : 0);
             }
             
          }

       }
    


    /**
     * Renders a thumbnail cell with an optional shadow, caption
     * and ranking icon.
     */
    public class LightTableCellRenderer 
       extends JPanel 
       implements TableCellRenderer {
       
          protected Border normalBorder = null;
          protected Border selectedBorder = null;
          protected String caption = null;

          protected ImageItem photo = null;

          /**
           * Per-renderer copy switched between black and the table text colour for each cell,
           * since one renderer paints every cell.
           */
          private Color textColor = LightTable.this.textColor;

          private BufferedImage thumbnail = null;
          private Color cachedBackground = null;
          private Dimension cachedSize = null;

          public LightTableCellRenderer() {
             // Inset used for unselected cells; selected cells get a 2-pixel line border in the
             // border colour instead.
             normalBorder = new EmptyBorder( 1, 2, 1, 2 );
             selectedBorder =  new LineBorder( LightTable.this.borderColor, 2, true );
             setOpaque( true );
             setBorder( normalBorder );
             
          }

          /***********************************************************
           *
           * OPTIMIZATION!!
           *
           * We always remove any pending validates/repaints since
           * we redraw our entire component.
           *
           ***********************************************************/
           /**
            * @inheritDoc
            */
           public void validate() {}
           /**
            * @inheritDoc
            */
           public void revalidate() {}
           /**
            * @inheritDoc
            */
           public void repaint( long tm, int x, int y, int width, int height) {}
           /**
            * @inheritDoc
            */
           public void repaint(Rectangle r) { }
           /**
            * @inheritDoc
            */
           protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
              // Only changes of the text property are passed on; every other property change is
              // dropped.
              if (propertyName == "text") {
                 super.firePropertyChange( propertyName, oldValue, newValue );
              }
           }
           /**
            * @inheritDoc
            */
           public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) { }
           
           protected void setPhoto( Object value ) {
              // The value is cast straight to ImageItem, so cells may only hold image items or
              // null.
              photo = (ImageItem)value;
              
              updateCaption();

              // Tooltips follow the caption only when the setting is on; with it off the tooltip
              // text is left untouched.
              if (photo != null && showTooltips) {
                 setToolTipText( caption );
              } else if (showTooltips) {
                 setToolTipText( null );
              }
           }
           
           protected void updateCaption() {
              // Empty cells get an empty caption, so caption is never null when paint measures it.
              caption = (photo == null) ? "" : photo.getName();
           }
           
           /**
            * Prepares this renderer for the given cell value.
            */
           public Component getTableCellRendererComponent(
              JTable table, 
              Object value, 
              boolean isSelected, 
              boolean hasFocus,
              int row, 
              int column) {
           		
              // Every branch sets the colours it uses, because the same instance is reused for
              // cells of both kinds.
              if (LightTable.this.isHighlighted(value)) {
                 
                  setBackground(Color.lightGray);
                  textColor = Color.black;
            	
              } else {
          		  setForeground( LightTable.this.foregroundColor );
               	  setBackground( LightTable.this.backgroundColor );
               	  textColor = LightTable.this.textColor;
          	   }
                
                 setFont( table.getFont() );
                 
   
   	               // isSelected comes from isCellSelected, so it reflects selectedItems; empty
   	               // cells never get the selected border.
   	               if (isSelected && value != null) {
   	                  
   	                  setBorder( BorderFactory.createLineBorder( LightTable.this.borderColor, 2) );
   	               } else {
   	                  setBorder( normalBorder );
   	               } 
                 
                 setPhoto( value );

                 return this;

          }

      private void updateThumbnail() {

          if (LightTable.this.shadowImage == null || this.photo == null) {
          	return;
          }

          BufferedImage src = photo.getThumbnail();

          if (getBackground().equals(this.cachedBackground) &&
              this.cachedSize != null &&
              this.cachedSize.height == src.getHeight() &&
              this.cachedSize.width == src.getWidth()) {

            return;
          }

          this.cachedBackground = getBackground();
          this.cachedSize = new Dimension(src.getWidth(), src.getHeight());

          int thumbnailWidth = src.getWidth();
          int thumbnailHeight = src.getHeight();

          int cornerSize = 3;

          int x_offset = LightTable.this.offsetX;
          int y_offset = LightTable.this.offsetY;

          int width = thumbnailWidth + 13 + LightTable.this.offsetX;
          int height = thumbnailHeight + 13 + LightTable.this.offsetY;

          BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
          Graphics2D g = dst.createGraphics();

          g.setBackground(getBackground());
          g.drawImage(LightTable.this.shadowImage, 0, 0, width, height, null);

          if (LightTable.this.highlightColor != null) {

              g.setColor(LightTable.this.highlightColor);

              g.fillRect(LightTable.this.offsetX,
                LightTable.this.offsetY,
                thumbnailWidth+LightTable.this.highlightWidth*2,
                thumbnailHeight+LightTable.this.highlightWidth*2);
          }

          g.dispose();
          src = null;
          this.thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

          this.thumbnail.getGraphics().drawImage(dst, 0, 0, null);
      }

          /**
           * Paints ourselves inside the table cell, handling the 
           * drawing of shadows, the caption and the ranking icon.
           */
          public void paint(Graphics g) {
              
             // Draw the border
             super.paint( g );
              
             // Cells without a photo or thumbnail only paint their background and border.
             if (photo != null && photo.getThumbnail() != null) {
            	 
            	 BufferedImage im = photo.getThumbnail();

                int w = im.getWidth();
                int h = im.getHeight();

                // Centres the thumbnail in the cell, and OFFSET below lifts it 3 pixels; a 156 by
                // 156 cell and a 125 by 94 thumbnail give x 15, y 31, drawn at y 28.
                int x = (getWidth()-w)/2;
                int y = (getHeight()-h)/2;

                int OFFSET = 3;
                int captionWidth = 0;
                int descent = 0;
                int captionX = 0;
                int captionY = 0;

                if (LightTable.this.showShadow) {  

                    // The shadow starts 1 + 4 pixels left of the thumbnail and 1 + 3 + 4 above its
                    // drawn top, and is 17 pixels wider and taller than it.
                    g.drawImage(LightTable.this.shadowImage,
                    x-LightTable.this.highlightWidth-LightTable.this.offsetX,
                    y-LightTable.this.highlightWidth-OFFSET-LightTable.this.offsetY,
                    w + 13 + LightTable.this.offsetX,
                    h + 13 + LightTable.this.offsetY,
                    null);


                    // Fills a frame highlightWidth pixels wider on each side; the thumbnail drawn
                    // next covers the middle, leaving a border.
                    g.setColor( LightTable.this.highlightColor);
                    g.fillRect(  x-LightTable.this.highlightWidth,
                              y-OFFSET-LightTable.this.highlightWidth,
                              w+LightTable.this.highlightWidth*2,
                              h+LightTable.this.highlightWidth*2);
                }

                g.drawImage(im, x, y-OFFSET, w, h, this);

                if (LightTable.this.showCaptions) {
                    FontMetrics fm = g.getFontMetrics();
                    // The caption is centred horizontally, with its baseline at the cell height
                    // minus the font's maximum descent plus one pixel.
                    int fontHeight = 1;
                    captionWidth = fm.stringWidth( caption );
                    descent = fm.getMaxDescent();
                    captionX = (getWidth()/2) - (captionWidth/2);
                    captionY = getHeight() - descent + fontHeight;

                    if (this.textColor != null) {
                      g.setColor( this.textColor );
                    } else {
                      g.setColor( Color.BLACK );
                    }

                    g.drawString( caption, captionX, captionY );
                }

                // Want to draw ranking icon if present
                if (ImageMain.rankingsEnabled && ImageMain.instance != null) { // none in the aligner program
                    ImageProject currentProject = ImageMain.instance.getCurrentProject();
                    if (currentProject != null) {
                        // Only the first ranking that matches the photo draws its icon, at (3, 3);
                        // the loop stops at the first match even when that ranking has no icon.
                        Iterator rankings = currentProject.getRankings().iterator();
                        while (rankings.hasNext()) {
                            GroupKeyHandler ranking = (GroupKeyHandler)rankings.next();
                            if (ranking.matches(this.photo)) {
                                ImageIcon icon = ranking.getIcon();
                                if (icon != null) {
                                    // draw ranking icon in top left corner
                                    g.drawImage(icon.getImage(), OFFSET, OFFSET, null);
                                }
                                break;
                              }
                          }
                  }
              }
          }
      }
  }
}
