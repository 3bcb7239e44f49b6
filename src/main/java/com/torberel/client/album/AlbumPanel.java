package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ResizeDelayThread;
import layout.TableLayout;

import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A panel that resembles a photo album.
 */
public class AlbumPanel extends JPanel {
	private AlbumPanel2 host = null;
	
	private JPanel itemPanel = new JPanel(); //contains the AlbumItems
		private JFrame frame = null; //The container
	private ArrayList pendingItems = null; //items waiting to be added
	
	private static final double FILL_SIZE = -1; //TableLayout fill size
	private static final double GAP_SIZE = -2; //stores the gap size between columns/rows
	
	protected static final Object resizeLock = new Object(); //synchronization on resize event
	protected static final ResizeDelayThread.MyBoolean resizeFlag = new ResizeDelayThread.MyBoolean(true); //use for signaling frame resize
	protected static ResizeDelayThread resizeTask = null; //delayed execution on frame resize
	
	/**
	 * Creates a new AlbumPanel.
	 * @param host The host (AlbumPanel2).
	 */
	public AlbumPanel(AlbumPanel2 host) {
		this.host = host;
		
		setLayout(new GridLayout(1, 1));
		
		add(itemPanel);

		// Five columns and three rows; items sit only in row 1 and on odd columns, with the gap
		// columns between them.
		double[][] ds = {{FILL_SIZE, GAP_SIZE, 5, GAP_SIZE, FILL_SIZE}, {FILL_SIZE, GAP_SIZE, FILL_SIZE}};
		itemPanel.setLayout(new TableLayout(ds));
	}
	
	/** 
	 * Returns the AlbumItems.
	 */
	public AlbumItem[] getItems() {
		AlbumItem[] items = new AlbumItem[itemPanel.getComponentCount()];
		
		// Every child of itemPanel must be an AlbumItem, or the cast throws.
		for (int i = items.length - 1; i >= 0; i--) items[i] = (AlbumItem) itemPanel.getComponent(i);
	
		return items;		
	}
	
	/** 
	 * Constructs the item panel. 
	 */
	public void rebuildItemPanel() {
		// Replaces the panel rather than emptying it, so the old items are dropped without
		// dispose(), unlike in removeItem.
		remove(itemPanel);
		
		itemPanel = new JPanel();

		double[][] ds = {{FILL_SIZE, GAP_SIZE, 5, GAP_SIZE, FILL_SIZE}, {FILL_SIZE, GAP_SIZE, FILL_SIZE}};
		itemPanel.setLayout(new TableLayout(ds));
		
		add(itemPanel);
	}
	
	/**
	 * Adds the specified AlbumItem to the album.
	 * @param item item to add
	 */
	public void addItem(AlbumItem item) {
		// Each new item takes the next odd column, so the first gets "1, 1, c,c" and the second
		// "3, 1, c,c", centred both ways.
		itemPanel.add(item, new StringBuffer(String.valueOf(itemPanel.getComponentCount() * 2 + 1)).append(", 1, c,c").toString() );
	}
	
	/** 
	 * Removes the specified AlbumItem from the album.
	 * @param item AlbumItem to remove.
	 */
	public void removeItem(AlbumItem item) {
		itemPanel.remove(item);
		
		item.dispose();
		
		invalidate();
		validate();
		repaint();
	}
	
	/**
	 * Removes all images from the album display.
	 */
	public void clearItems() {
		// Skips the rebuild and relayout when the album is already empty.
		if (getItems().length > 0) {
			rebuildItemPanel();
		
			invalidate();
			validate();
			repaint();
		}
	}
	
	/**
	 * Calls {@link AlbumPanel2#closeFullScreen()}
	 *
	 */
	public void refreshHost() {
		host.closeFullScreen();
	}
	
	/** Returns the frame (container). */
	public JFrame getFrame() {
		return frame;
	}
	
	/** Clears ALL AlbumItems as well as pendingItems. 
	 *  @see #clearItems()
	 */
	public void clearAll() {
		// Walks backwards because removeItem shrinks itemPanel and shifts the later indices.
		for (int i = itemPanel.getComponentCount() - 1; i >= 0; i--) removeItem((AlbumItem) itemPanel.getComponent(i));
		
		//clear image queue
		if (pendingItems != null) {
			for (int i = pendingItems.size() - 1; i >= 0; i--) {
				AlbumItem item = (AlbumItem) pendingItems.get(i);
				
				pendingItems.remove(i);
				// Only ClosableAlbumItem entries are disposed; other queued items are just
				// dropped.
				if (item instanceof ClosableAlbumItem) ((ClosableAlbumItem) item).dispose();
			}
		}
	}
		
	private void removeResizeListeners() {
		ComponentListener[] listeners = frame.getComponentListeners();

		// Strips every component listener on the frame, not only the one added here, so repeated
		// setFrame calls leave a single listener.
		for (int i = 0; i < listeners.length; i++) frame.removeComponentListener(listeners[i]);
	}
	
	private void addResizeListener() {
		frame.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) { }
			public void componentMoved(ComponentEvent e) { }
			public void componentShown(ComponentEvent e) { }
			
			public void componentResized(ComponentEvent e) {
				// The flag is shared by all album panels. While it is true, no delayed task is
				// pending and a new one is started; otherwise the else branch extends the running
				// one.
				if (resizeFlag.value) {
					synchronized (resizeLock) {				 
						// Destroys the earlier task only if the flag went false between the check
						// above and taking the lock.
						if (!resizeFlag.value) resizeTask.destroy();
						
						resizeTask = new ResizeDelayThread(AlbumPanel.resizeFlag, 100, new ResizeDelayThread.MethodObject() {
							public void execute() {
								// Each step rechecks the flag, so the work stops as soon as it is
								// set true again.
								if (!resizeFlag.value) if ((ImageMain.instance).getToolPanel().isRefreshEnabled()) host.refreshFocus();
								if (!resizeFlag.value) { itemPanel.invalidate(); itemPanel.validate(); };
								if (!resizeFlag.value) itemPanel.repaint();
							}
						}, (JFrame) e.getSource());
					
						// Cleared before start() so that resize events arriving meanwhile only
						// move the start time.
						resizeFlag.value = false;
						
						resizeTask.start();
					}
				} else {
					// resizeTask is non-null here because the flag starts true, so a task is
					// created first.
					resizeTask.setStartTime(System.currentTimeMillis());
				}
			}
		});
	}
	
	/**
	 * Sets the container for the album.
	 * @param frame Container of albumPanel.
	 */
	public void setFrame(JFrame frame) {
		// Must be non-null, because the listener calls below dereference it.
		this.frame = frame;
		
		//add a resize listener
		removeResizeListeners();
		addResizeListener();
	}
}
