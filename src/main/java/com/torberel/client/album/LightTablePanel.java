package com.torberel.client.album;

import com.torberel.client.CompareWindow;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectGroupProvider;
import com.torberel.client.group.GroupKeyHandler;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.Named;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.HotKeyEventQueue;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

/**
 * A lightTable for viewing images groups against eachother.
 *
 */
public class LightTablePanel extends JPanel implements ProjectGroupProvider, ImageGroup.ImageGroupListener {
	protected ImageMain app = null;
	protected ImageProject imageGroups = null;

	protected GroupComboBox groupCombo = null;
	protected AlbumTable imageList = null;

	protected boolean hideHidden = false;
	
	private JScrollPane scrollPane = null; //contains imageList
	
	private boolean findEnabled = false;
	
	private Window owner = null;
	
	/**
	 * Creates a new light-table for the specified window.
	 * @param owner The parent window of the light-table.
	 */
	public LightTablePanel(Window owner) {
		this(owner, false);
	}

	/**
	 * Constructor
	 * @param owner The frame that embeds this panel
	 */
	public LightTablePanel(Window owner, boolean hideHidden) {
		app = ImageMain.instance;
		this.owner = owner;
		imageGroups = app.getCurrentProject();
		this.hideHidden = hideHidden;
		
		buildUi();
		
		// A missing current project leaves the table empty until setImageGroups is called.
		if (app.getCurrentProject() != null) setImages(currentImages());
		
		if (ImageMain.rankingKeysEnabled && (imageGroups != null)) {
			Iterator ranksIterator = imageGroups.getRankings().iterator();
			
			while (ranksIterator.hasNext()) {
				final GroupKeyHandler groupHandler = (GroupKeyHandler) ranksIterator.next();
				
				// One listener per ranking handler; if several handlers match the same key, all of
				// them apply to the selection.
				KeyListener keyListener = new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (groupHandler.handlesKey(e.getKeyCode())) {
							groupHandler.addImages(imageList.getSelectedPhotos());
							imageList.invalidate();
							imageList.validate();
							imageList.repaint();
						}
					}
				};
				
				imageList.addKeyListener(keyListener);
			}
		}

		
		bindKeys();
	}
	
	/** Builds the actual GUI. */
	protected void buildUi() {
		//TableLayout init
		double[][] tableSize = { {5, TableLayout.FILL}, { 0, (AppSettings.useLargeRows ? 22 : 20), 0, TableLayout.FILL}};
		setLayout( new TableLayout(tableSize) );
		
		//group chooser panel
		JPanel groupPanel = new JPanel(new TableLayout(new double[][] { {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.FILL} }));
		
		//GROUP COMBO BOX!
		groupCombo = new GroupComboBox();
		// This local shadows the field and reads the current project again.
		ImageProject imageGroups = app.getCurrentProject();
		if (imageGroups != null) imageGroups.populateGroupComboBox(groupCombo, hideHidden, false);
		groupCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				// Reacts only to SELECTED, so the DESELECTED event for the old item does not
				// reload the table a second time.
				if (ie.getStateChange() == ItemEvent.SELECTED) setImages(currentImages());
			}
		});
		
		//add group combo box
		groupPanel.add(new JLabel("Image Groups: "), "0,0");
		groupPanel.add(groupCombo, "1,0");
		add(groupPanel, "1,1");
		
		//image list panel
		imageList = new AlbumTable(this);
		
			//create scroll panel and viewport
		scrollPane = new JScrollPane(imageList);
		// Images are laid out horizontally, so only horizontal scrolling is offered.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setAutoscrolls(false);
		// Spans both columns of the last, filling row.
		add(scrollPane, "0,3,1,3");
		
		
		validate();
	}
	
	protected void bindKeys() {
		//image finding
		AbstractAction findAction = new AbstractAction() {
			// The modifiers must equal CTRL_MASK exactly, so a combination such as Ctrl+Shift+F
			// does nothing.
			public void actionPerformed(ActionEvent ae) { if ( (ae.getModifiers() == ActionEvent.CTRL_MASK) && findEnabled ) findImage(); }
		};
		
		AbstractAction tableCompare = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) { if (findEnabled) compareSelected(); }
		};
		
		// Bound through the owner window's maps so the keys work anywhere in that window. Ctrl+F,
		// Ctrl+H and Ctrl+G all trigger find.
		InputMap inputMap = HotKeyEventQueue.getInstance().getInputMap(owner);
		inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK), "LightTableFind"); //image finding
		inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.CTRL_MASK), "LightTableFind"); //image finding
		inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK), "LightTableFind"); //image finding
		inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "LightTableCompare"); //lightTable comparison
		
		ActionMap actionMap = HotKeyEventQueue.getInstance().getActionMap(owner);
		actionMap.put("LightTableFind", findAction);
		actionMap.put("LightTableCompare", tableCompare);
	}

	/**
	 * Sets the image list to a set of new images.
	 * @param images An array list of images to set in the image list. Accepted argument type: <code>ImageItem</code>
	 */
	public void setImages(ArrayList images) {
		if (!hideHidden && (images != null)) 
			images = filterImages(images);
		
		imageList.setItems(images);
		
		//*** just in case
		imageList.invalidate();
		imageList.validate();
		imageList.repaint();
		
		invalidate();
		validate();
		repaint();
	}
	
	private ArrayList filterImages(ArrayList images) {
		// Works on a copy so the caller's list is left unchanged; remove() drops the first equal
		// element.
		ArrayList filtered = new ArrayList(images);		
		Iterator iter = images.iterator();
		
		while (iter.hasNext()) {
			ImageItem img = (ImageItem) iter.next();
			
			if (img.isTrashed()) 
				filtered.remove(img);
		}
		
		return filtered;
	}

	/** Returns the array-list of images contained by the currently selected group. */
	public ArrayList currentImages() {
		ArrayList images = null;
		
		//remove listeners
		for (int i = 0; i < groupCombo.getItemCount(); i++) 
			if (groupCombo.getSelectedIndex() != i) 
				((ImageGroup) groupCombo.getItemAt(i)).removeListener(this);
		
		// The combo must have a selection; a null group throws here.
		ImageGroup group = ((ImageGroup) groupCombo.getSelectedItem());
		if (!group.hasListener(this)) group.addListener(this);
		
		images = group.getImages();	
		
		//update album table with selected group
		imageList.setGroup(group);
		
		return images;
	}

	/** Returns the selected ImageGroup. */
	public ImageGroup selectedGroup() {
		return (ImageGroup) groupCombo.getSelectedItem();
	}
	
	public Named getProjectGroup() {
		return null;
	}
	
	public void onGroupChanged(ImageGroup group) {
		//reload the images of the selected group
		setImages(currentImages());
	}
	
	private void reloadGroups() {
		//refresh groups
		Object[] groups = imageGroups.getGroupsWithUngrouped();

		// Saved before removeAllItems clears it. Re-adding items can fire selection events, which
		// reload the images.
		Object currentSelection = groupCombo.getSelectedItem();
		
		groupCombo.removeAllItems();
		groupCombo.addItem(imageGroups.getAllImagesGroup());
		
		for (int i = 0; i < groups.length; i++) { 
			groupCombo.addItem((ImageGroup) groups[i]);
		}
		
		if (currentSelection == null)
			groupCombo.setSelectedIndex(0);
		else
			groupCombo.setSelectedItem(currentSelection);
	}
	
	/**
	 * Sets the imageGroup provider (the project where the gropus originate from).
	 *
	 */
	public void setImageGroups(ImageProject imageGroups) {
		this.imageGroups = imageGroups;
		
		//repopulate groups
		if (imageGroups == null) {
			setImages(new ArrayList());
		} else {
			//load "imageGroups"
			reloadGroups();
			
			if (groupCombo.getItemListeners().length == 0) {
				ItemListener[] listeners = groupCombo.getItemListeners();
				
				for (int i = 0; i < listeners.length; i++) groupCombo.removeItemListener(listeners[i]);
			}
			
			// Every call registers one more item listener and one more project listener.
			groupCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent ie) { if (ie.getStateChange() == ItemEvent.SELECTED) setImages(currentImages()); };
			});
			
			//make sure we stay updated
			imageGroups.addGroupListChangeListener(new ImageProject.ImageGroupListChanged() {
				public void onProjectChanged(ImageProject source) { reloadGroups(); };
			});
			
			//reload image table
			setImages( currentImages() );
		}
	}
	
	/** Comparison tool for compararing selected images. */
	public CompareWindow compareSelected() {
		//comparison dialog
		CompareWindow compare = null;
		
		// Only a null selection is rejected here; the compare window also receives the current
		// group.
		if (imageList.getSelectedPhotos() == null) //no images selected
			DialogUtils.showMessage((Component) ImageMain.instance, (Object) "Please select images to compare.", "Select images", JOptionPane.WARNING_MESSAGE);
		else
			compare = new CompareWindow(imageList.getSelectedPhotos(), groupCombo.getSelectedItem());
		
		return compare;
	}
	
	/** Finds a specific image in the album and scrolls to image location. */
	public void findImage() {
		ArrayList list = currentImages();
		
		// With no images in the group there is nothing to search, so no prompt is shown.
		if (list == null) return;
		if (list.size() == 0) return;
		
		String res = JOptionPane.showInputDialog(this, "Please enter an image name to find:", "Find Image", JOptionPane.QUESTION_MESSAGE);
		
		// Null means the dialog was cancelled.
		if (res == null) return;
		
		// The match is a case-insensitive substring test, and the first matching image in list
		// order wins.
		String name = res.toUpperCase();
		
		Iterator iter = list.iterator();
		ImageItem img;
		
		// Images of the composite group are left out of the count used to scale the scroll
		// position.
		int totalSize = (list.size() - imageGroups.getCompositeGroup().getImageNames().size());
		
		int counter = 1;
		while (iter.hasNext()) {
			if ((img = (ImageItem) iter.next()).getName().toUpperCase().indexOf(name) != -1) {
				imageList.scrollToPhoto(img);
				
				// This aims to put the match about four slots from the left edge. For example,
				// with a maximum of 2000, counter 10 and totalSize 40, the value is 2000 * 6 / 40
				// = 300. Negative values for the first items are clamped by the scroll bar.
				int horPos = (int) (scrollPane.getHorizontalScrollBar().getMaximum() * ((counter - 4.0) / totalSize));
				
				scrollPane.getHorizontalScrollBar().setValue(horPos);
				
				repaint();

				return;
			}
			
			counter++;
		}
		
		DialogUtils.showMessage((Component) this, (Object) "Sorry, your image was not found.", "Image Not Found", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/** Use for enabling compare and find features of the light-table only! */
	public void setFindEnabled(boolean value) {
		findEnabled = value;
	}
}
