package com.torberel.client.webalbum;

import com.torberel.client.CompareWindow;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectGroupProvider;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.Named;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * Panel that shows the images of a project group in a catalog table,
 * with a combo box to switch between the project groups.
 */
public class ImageGroupPanel extends JPanel implements ProjectGroupProvider, ImageGroup.ImageGroupListener {

	/** Main image catalog table */
	private CatalogTable imageGrid = null;
	
	/** Group combo box at the top */
	private JComboBox groupCombo = null;
	
	/** Main image client */
	private ImageProject client = null;
	
	/**
	 * Held only so that getSession can return it.
	 */
	private WebAlbumContext session = null;
	
	
	/**
	 * Constructor, needs pointer back to image client
	 * 
	 * @param owner
	 */
	public ImageGroupPanel(ImageProject owner, WebAlbumContext session) {
		client = owner;
		
		this.session = session;
		
		groupCombo = new JComboBox();
		
		// Fills the combo before the item listener and the grid exist, so the first selection is
		// loaded explicitly once the layout is built.
		loadGroupCombo();

		groupCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					setImages(getSelectedImages());
				}
			}
		});

		buildLayout();

		setImages(getSelectedImages());
	}

	/**
	 * Build up the layout for the panel
	 */
	private void buildLayout() {
		//Set the layout
		this.setLayout( new BorderLayout() );
		
		JToolBar northTools = new JToolBar();
		northTools.setFloatable(false);
		northTools.add(new JLabel("Group: "));
		northTools.add(groupCombo);
		
		northTools.add(Box.createHorizontalGlue());
		this.add(northTools, BorderLayout.NORTH);

		imageGrid = new CatalogTable(this);
		add( new JScrollPane(imageGrid), BorderLayout.CENTER );
		
		Border b = null;
		if (!AppSettings.skipButtonBorder) {
			try {
				b = BorderFactory.createLineBorder(Color.black);
			} catch (Exception e) {
				System.err.println( " THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
			}
		}
		
		JButton selectButton = new JButton("  Select All  ");
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The Select All button calls the grid's refreshAlbum.
				imageGrid.refreshAlbum();
			}
		});
		if (b != null) { 
			selectButton.setBorder(b);
		}
		
		JToolBar southTools = new JToolBar();
		southTools.setFloatable(false);
		southTools.add(Box.createHorizontalGlue());		
		southTools.add(selectButton);
		southTools.add(Box.createHorizontalGlue());		
		add( southTools, BorderLayout.SOUTH );
		
		validate();
	}
	
	/**
	 * Set image items into the catalog table
	 * 
	 * @param groupImages
	 */
	public void setImages(ArrayList groupImages) {
		// No null check on the grid. This is only reached from the constructor, the combo listener
		// or a group change, and all of them after buildLayout.
		imageGrid.setItems(groupImages);
		imageGrid.revalidate();
		imageGrid.repaint();
		
		revalidate();
	}

	/**
	 * @return The images that are in the currently selected group
	 */
	public ArrayList getSelectedImages() {
		ImageGroup group = null;
		
		//look through all of the image groups and remove this
		//listener if it is registered as a listener to them
		for (int x = 0; x < groupCombo.getItemCount(); x ++) {
			// This panel detaches from every group except the selected one, so only changes to the
			// displayed group trigger a reload. Every combo item must be an ImageGroup.
			if (groupCombo.getSelectedIndex() != x) {
				((ImageGroup)groupCombo.getItemAt(x)).removeListener(this);
			}
		}
		
		// loadGroupCombo always adds the all-images group and selects an item, so a selection
		// exists once loading is done.
		group = (ImageGroup)groupCombo.getSelectedItem();
		
		// The hasListener check stops this panel from being registered twice with the same group.
		if (!group.hasListener(this)) {
			group.addListener(this);
		}

		
		ArrayList groupImages = group.getImages();

		//set the image group that this list is listening to
		imageGrid.setGroup(group);
		
		
		return groupImages;
	}

	/**
	 * @return The project group that is currently selected and being displayed
	 */
	public Named getProjectGroup() {
		// Always null for this panel.
		return null;
	}
	
	public WebAlbumContext getSession() {
		return session;
	}

	/**
	 * Method that will get called when image groups are modified. For example,
	 * images may be added or removed.
	 * 
	 * @see com.torberel.client.group.ImageGroup.ImageGroupListener#onGroupChanged(com.torberel.client.group.ImageGroup)
	 */
	public void onGroupChanged(ImageGroup group) {
		// Re-set the images into the catalog from the current group's
		// selected combo selection 
		setImages(getSelectedImages());
	}

	/**
	 * Load all of the groups in this projects into a combo 
	 */
	private void loadGroupCombo() {
		Object[] options = client.getGroupsWithUngrouped();
			
		// The current selection is read before the items are cleared so it can be restored
		// afterwards. On the first call from the constructor it is null.
		Object selectedItem = groupCombo.getSelectedItem();
		
		groupCombo.removeAllItems();

		//	add the group of all images
		groupCombo.addItem(client.getAllImagesGroup());

		// add groups
		for (int i = 0; i < options.length; i++) {
			groupCombo.addItem((ImageGroup) options[i]);
		}

		// If there really is no selected item (i.e., the user hasn't
		// re-selected group) then set to first item.
		if (selectedItem == null) {
			groupCombo.setSelectedIndex(0);
		} else {
			// If the previous item is no longer in the list, a non-editable combo keeps the
			// selection it already has.
			groupCombo.setSelectedItem(selectedItem);
		}		
	}
	
	public CatalogTable getImageGrid() {
		return imageGrid;
	}

	/**
	 * Compare selected with selected item as main item
	 */
	public void compareSelected() {
		if (imageGrid.getSelectedPhotos() == null) {
			DialogUtils.showMessage((Component) ImageMain.instance, (Object) "Please select images to compare.", "Select images", JOptionPane.WARNING_MESSAGE);
		} else {
			// The selected items are compared within the group currently chosen in the combo.
			CompareWindow cw = new CompareWindow(imageGrid.getSelectedPhotos(), groupCombo.getSelectedItem(), false);
		}		
	}

}
