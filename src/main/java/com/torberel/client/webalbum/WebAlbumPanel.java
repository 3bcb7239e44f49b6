package com.torberel.client.webalbum;

import com.torberel.client.CompareWindow;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectGroupProvider;
import com.torberel.client.group.Named;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Main panel that manages the web album catalog table and the selector
 * combo box to switch between web groups.
 */
public class WebAlbumPanel extends JPanel implements ProjectGroupProvider, WebAlbumGroup.WebAlbumGroupModified, ResequenceGroupsDialog.ResequenceWebGroups {

	/** Main image catalog table */
	private AlbumTable imageGrid = null;
	
	/** Group combo box at the top */
	private JComboBox groupCombo = null;
	
	/** Main image client */
	private ImageProject client = null;
		
	/** Label for the count of images in the current group */
	private JLabel groupCountLabel = new JLabel("In Group : 0");
	
	/** Label for the count of images */
	private JLabel imageCountLabel = new JLabel("Images in web album : 0");
	
	/** List of all web groups for this project */
	private ArrayList groups = new ArrayList();
	
	/** This is set whenever groups are added, removed or modified */
	public boolean modified = false;
	
	/**
	 * Supplies the session id for every server call and, through its host, the frame that dialogs
	 * use as their parent.
	 */
	private WebAlbumContext session = null;
	
	/**
	 * Constructor, needs pointer back to image client
	 * 
	 * @param owner
	 */
	public WebAlbumPanel(ImageProject owner, WebAlbumContext session) {
		client = owner;
		
		this.session = session;
		
		groupCombo = new JComboBox();
		
		// Groups are loaded before the item listener exists and before buildLayout creates the
		// grid, so the selections made while loading never reach setImages.
		loadAllData();

		groupCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					setImages(getSelectedImages());
				}
			}
		});

		// Must run before setupDropTarget, which takes its drop listener from imageGrid.
		buildLayout();
		
		setupDropTarget();

		reloadSelectedGroup();

	}
	
	/**
	 * Build up the layout for the panel
	 */
	private void buildLayout() {
		//Set the layout
		this.setLayout( new BorderLayout() );
		
		// Stays null when button borders are turned off or creating the border fails; the buttons
		// then keep their default border.
		Border b = null;
		if (!AppSettings.skipButtonBorder) {
			try {
				b = BorderFactory.createLineBorder(Color.black);
			} catch (Exception e) {
				System.err.println( " THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
			}
		}
		
		JToolBar northTools = new JToolBar();
		northTools.setFloatable(false);
		northTools.add(new JLabel("Web Group: "));
		northTools.add(groupCombo);
		
		JButton addButton = new JButton(IconLoader.load("Plus.gif"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				promptNewGroup();
			}
		});
		if (b != null) { 
			addButton.setBorder(b); 
		}
		northTools.add(addButton);

		JButton removeButton = new JButton(IconLoader.load("Minus.gif"));
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmRemoveGroup();
			}
		});
		if (b != null) { 
			removeButton.setBorder(b);
		}
		northTools.add(removeButton);
		
		
		
		JButton upDownButton = new JButton(IconLoader.load("UpDown.gif"));
		upDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resequenceGroups();
			}
		});
		if (b != null) { 
			upDownButton.setBorder(b);
		}
		northTools.add(upDownButton);


		northTools.add(Box.createHorizontalGlue());
		this.add(northTools, BorderLayout.NORTH);


		imageGrid = new AlbumTable(this);
		JScrollPane jsp = new JScrollPane(imageGrid);
		
		//Attach the drag/drop targets to the scroll pane
		imageGrid.attachDropTargets(jsp);
		
		
		add( jsp, BorderLayout.CENTER );
		
		JButton selectButton = new JButton("  Select All  ");
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				imageGrid.selectAllItems();
			}
		});
		if (b != null) { 
			selectButton.setBorder(b);
		}
		
		JToolBar southTools = new JToolBar();
		southTools.setFloatable(false);
		southTools.add(imageCountLabel);
		southTools.add(Box.createHorizontalGlue());		
		southTools.add(groupCountLabel);
		southTools.add(Box.createHorizontalGlue());		
		southTools.add(selectButton);
		southTools.add(Box.createHorizontalGlue());		
		
		add( southTools, BorderLayout.SOUTH );
		
		validate();
	}

	/**
	 * Setup the drop target that allows adding things from other panels
	 */
	protected void setupDropTarget() {
		// The grid is created in buildLayout, so this only works after it. The whole panel then
		// accepts drops with the same listener the grid returns.
		DropTarget dt = new DropTarget( this, imageGrid.refreshAlbum() );
		setDropTarget( dt );		
	}

	/**
	 * Prompt for the user to enter a new group name and then create a new 
	 * group
	 */
	private void promptNewGroup() {
		// Deferred with invokeLater so the input dialog opens after the button's action event has
		// finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String name = "";
				// Asks again until the name is not blank. Cancel returns null and leaves without
				// adding. Duplicate names are accepted.
				while ("".equals(name.trim())) {
					name = JOptionPane.showInputDialog(
							groupCombo,
							"Please enter a name for the new group.",
							"Group Name",
							JOptionPane.INFORMATION_MESSAGE);
					
					// Break out if the user hit cancel
					if (name == null) {
						break;
					}
				}
				
				if (name != null) {
					// addGroup also selects the new group, so the table switches to its empty
					// image list.
					addGroup(name);
					modified = true; //set the modified flag if a group is added
				}
			}
		});
	}
	
	/**
	 * Reload the images of the selected web group into the catalog table.
	 */
	public void reloadSelectedGroup() {
		//load the selected web group images into the catalog table
		ArrayList groupImages = getSelectedImages();
		setImages(groupImages);	
	}
	
	/**
	 * Prompt user to confirm removal of current selected group
	 */
	private void confirmRemoveGroup() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Null when the combo is empty.
				if (getProjectGroup() == null) {
					JOptionPane.showMessageDialog(
							groupCombo, 
							"There are no groups to remove!", 
							"No Groups", 
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				StringBuffer sb = new StringBuffer();
				sb.append("<html>");
				sb.append("Are you sure you want to remove the group named :<p><p>");
				sb.append(getProjectGroup().getName());
				sb.append("<p><p>");
				
				String [] options = {"Remove", "Cancel"};
				int result = JOptionPane.showOptionDialog(
						groupCombo, 
						sb.toString(), 
						"Are You Sure?", 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.WARNING_MESSAGE, 
						null, 
						options,
						options[0]);
				
				// YES_OPTION is 0, the index of "Remove" in options. Cancel gives 1 and closing
				// the dialog gives CLOSED_OPTION (-1), so neither one removes anything.
				if (result == JOptionPane.YES_OPTION) {
					removeGroup((WebAlbumGroup)getProjectGroup());
					modified = true; //set the modified flag if a group is removed
									
				}
			}
		});
	}
	
	/**
	 * When one of the web album groups is modified then
	 * we need to call this. For example, if images are dragged out of this 
	 * group into another group.
	 * 
	 * @param group
	 */
	public void onGroupModified(WebAlbumGroup group) {
		// Every group added through addGroup notifies this panel. The table is reloaded with the
		// group selected in the combo, so the counts reflect the change.
		reloadSelectedGroup();		
	}
	
	/**
	 * @return The grid that holds all of the image catalog information
	 */
	public AlbumTable getImageGrid() {
		return imageGrid;
	}
	
	/**
	 * Set image items into the catalog table
	 * 
	 * @param groupImages
	 */
	public void setImages(ArrayList groupImages) {
		// During construction, loadGroupImages fires modifications before buildLayout has created
		// the grid, so this call must be skipped then.
		if (imageGrid == null) {
			return;
		}
		
		imageGrid.setItems(groupImages);
		imageGrid.revalidate();
		imageGrid.repaint();
		
		updateLabels();
		
		revalidate();
	}
	
	/**
	 * Go through and count all images and update labels
	 */
	private void updateLabels() {
		imageCountLabel.setText(new StringBuffer()
			.append("Images in web album : ").append(countImages()).toString());
		
		groupCountLabel.setText(new StringBuffer()
			.append("In Group : ").append(countGroupImages()).toString());
	}
	
	/**
	 * @return The images that are in the currently selected group
	 */
	public ArrayList getSelectedImages() {
		// When the combo is empty, a new empty list is returned instead of null.
		WebAlbumGroup group = (WebAlbumGroup)groupCombo.getSelectedItem();			
		if (group != null) {
			return group.getImages();
		}
		return new ArrayList();
	}
	


	/**
	 * Add a new group by name
	 * 
	 * @param name
	 */
	public void addGroup(String name) {
		WebAlbumGroup group = new WebAlbumGroup(client, name);
		groups.add(group);
		// The first item added to an empty combo becomes selected automatically. setSelectedItem
		// then moves the selection to each newer group.
		groupCombo.addItem(group);
		groupCombo.setSelectedItem(group);
		group.addListener(this);
	}

	
	/**
	 * Remove a group from the web album 
	 * 
	 * @param group
	 */
	public void removeGroup(WebAlbumGroup group) {
		
		// When other groups remain, the combo selects one of them and its item listener reloads
		// the table. Removing the last group fires no SELECTED event, so the table is cleared
		// below.
		groups.remove(group);
		groupCombo.removeItem(group);
		
		
		if (groups.size() == 0) {
			setImages(new ArrayList());
		}
	}
	
	private void resequenceGroups() {
		// Reordering needs at least two groups.
		if (groups.size() < 2) {
			DialogUtils.showMessage((Component) this, 
					(Object) "<html>You must have two or more groups <p>before your can resequence them.",
					"Add more groups",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The dialog is modal and opens in its constructor, so this call blocks until the dialog
		// closes. The new order comes back through setGroups.
		new ResequenceGroupsDialog(this);
	}
	
	/**
	 * Set the groups. This is called once the re-ordered groups are changed.
	 * 
	 * @param groups
	 */
	public void setGroups(ArrayList groups) {
		// Rebuilding the combo selects the first group again, because the first addItem to the
		// emptied combo selects it.
		this.groupCombo.removeAllItems();
		
		Iterator i = groups.iterator();
		while (i.hasNext()) {
			groupCombo.addItem(i.next());
		}
		
		this.groups = groups;
		
		repaint();
	}
	
	/**
	 * @return All of the groups that are part of this web album
	 */
	public ArrayList getGroups() {
		// Returns the internal list itself, so the resequence dialog reorders it in place.
		return getGroupList();
	}
	
	/**
	 * @return A pointer to the main parent JFrame
	 */
	public JFrame getFrame() {
		return session.getHost().getWindow();
	}
	
	/**
	 * @return The combo box top of the panel that lists the current group
	 */
	public JComboBox getGroupCombo() {
		return groupCombo;
	}
	
	/**
	 * Go through all groups and count up all images
	 * @return The number of images in all groups
	 */
	public int countImages() {
		// Adds up the group sizes, so an image that sits in two groups counts twice. For example,
		// groups of 3 and 2 images give 5.
		int count = 0;
		Iterator i = groups.iterator();
		while (i.hasNext()) {
			WebAlbumGroup group = (WebAlbumGroup)i.next();
			count += group.getImages().size();
		}
		return count;
	}
	
	/**
	 * @return the number of images that are in the current group
	 */
	public int countGroupImages() {
		WebAlbumGroup group = (WebAlbumGroup)getProjectGroup();
		if (group == null) {
			return 0;
		}
		return group.getImages().size();
	}

	/**
	 * @return The project group that is currently selected and being displayed
	 */
	public Named getProjectGroup() {
		return (Named)groupCombo.getSelectedItem();
	}

	/**
	 * Removes the grid's selected items from the selected group, with one notification per item.
	 * Expects a group to be selected.
	 */
	public void addSelectedToGroup() {
		WebAlbumGroup group = (WebAlbumGroup)getProjectGroup();
		ImageItem [] items = getImageGrid().getSelectedPhotos();
		
		group.removeImages(items);
		
		getImageGrid().repaint();
		
		modified = true;
	}

	/**
	 * Compare selected with selected item as main item
	 */
	public void compareSelected() {
		// A null result means nothing is selected.
		if (imageGrid.getSelectedPhotos() == null) {
			DialogUtils.showMessage((Component) ImageMain.instance, (Object) "Please select images to compare.", "Select images", JOptionPane.WARNING_MESSAGE);
		} else {
			// The selected items are compared within the project's all-images group.
			CompareWindow cw = new CompareWindow(imageGrid.getSelectedPhotos(), client.getAllImagesGroup(), false);
		}		
	}

	/**
	 * Load the web groups, their images and set up the album
	 */
	private void loadAllData() {
		//get a list of all of the web groups for this project from the server configuration area,
		//	if none are defined then load the names from the local project
		loadGroupsFromServer();
		// Groups must exist before their images can be loaded. The album is created only after
		// both steps.
		loadGroupImages();
		createAlbumFolder();
	}
	
	/**
	 * Contact the server to get all of the web group names and add them to 
	 * this program.
	 */
	private void loadGroupsFromServer() {
		try {
			ArrayList webGroupNames = WebAlbumConfig.loadGroupNames(session.getSessionId());
	    	if (webGroupNames == null) {
	    		// A null list is handled like a failed request: it is logged and no groups are
	    		// added.
	    		throw new IOException();
	    	}
	    	
	    	//load the web group names 
	    	if (webGroupNames.size() > 0) {
		    	Iterator i = webGroupNames.iterator();
				while (i.hasNext()) {
					String groupName = (String)i.next();
					addGroup(groupName);
				}
	    	} else {
	    		//load the names from the local project of the 
	    		//	uncreated server group
	    		Object [] groupNames = client.getGroups();
	    		for (int x = 0; x < groupNames.length; x ++) {
	    			addGroup(groupNames[x].toString());
	    		}
	    	}
	    	
	    	//set the selected group as the first item in the list
	    	if (groupCombo.getItemCount() > 0) {
	    		// The item listener is not attached yet, so this changes the selection without
	    		// filling the table.
	    		groupCombo.setSelectedIndex(0);
	    	}
	    	
		} catch (IOException ioe) {
			System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER " + ioe );
		}
	}
	
	/**
	 * Contact the server to get the image names of each web group and add
	 * those images to the groups.
	 */
	private void loadGroupImages() {
		if (groups == null) {
			return;
		}
		
		final String sessionId = session.getSessionId();
		
		try {
			Iterator i = groups.iterator();
			while (i.hasNext()) {
				WebAlbumGroup group = (WebAlbumGroup)i.next();
				// A null list leaves the group empty. An IOException stops the loop, so groups
				// already processed keep their images and later groups stay empty.
				ArrayList groupImageNames = WebAlbumConfig.loadGroupImageNames(sessionId, group.getName());
				if (groupImageNames != null) {
					Iterator j = groupImageNames.iterator();
					while (j.hasNext()) {
						String imageName = (String)j.next();
						group.addImageByName(imageName);
					}
				}
			}
	    	
	    	
        } catch (IOException ioe) {
            System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER " + ioe );
        }
	}
	
	/**
	 * Create the album on the server and handle the local album folder
	 * of this session within the project directory.
	 */
	private void createAlbumFolder() {
    	try {
    		
    		String sessionId = session.getSessionId();
    		
    		// If creating the album throws, the local folder below is not created.
    		WebAlbumConfig.createAlbum(
    				client.getProjectId(),
    				client.getProjectName(),
    				sessionId,
    				client.getLab().getLabId() );

    	    // Gives WebAlbums/<sessionId> inside the project directory. For example, session "s1"
    	    // gives WebAlbums/s1 on a system that uses "/" as separator.
    	    String albumRelPath = new StringBuffer()
    		    .append("WebAlbums")
    		    .append(File.separator).append(sessionId).toString();
    		File albumDir = new File(client.getProjectDir(), albumRelPath);
    		
    		// Creates the folder; one left from an earlier run of this session keeps its files.
    		FileUtils.ensureDirectory(albumDir);
		} catch (IOException ioe) {
			System.err.println("THERE WAS AN ERROR TRYING TO GET ALL OF THE GROUPS FROM THE SERVER " + ioe);
		}
	}

	/**
	 * @return The internal array list that is storing the groups
	 */
	public ArrayList getGroupList() {
		return groups;
	}
	
	public WebAlbumContext getSession() {
		return session;
	}

}
