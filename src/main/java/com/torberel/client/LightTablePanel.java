/*
 * Builds the main light table view: a toolbar over a center area where an image aligner column
 * sits left of a scrolling LightTable of thumbnails. The combo box picks which group of the
 * current ImageProject is shown. Each selection goes through getSelectedImages, which registers
 * the panel as listener of only that group, makes it the active group, refreshes the main window's
 * edit list, rebuilds the Group menu and returns the images for refreshImages. actionPerformed
 * tells toolbar buttons apart by component name and rotates, opens slide show, compare or
 * projection, or toggles the aligner or the nested ToolBox dialog. The ToolBox offers Sort,
 * Rename, Relink and Print tabs and reaches panel state through the static groupOf, toolBoxOf and
 * sortGroupOf helpers. setCurrentGroup must supply a project before group-dependent methods run,
 * since they read currentGroup without a null check.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.Named;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.group.UngroupedGroup;
import com.torberel.client.group.GroupKeyHandler;
import com.torberel.client.projectionsales.ProjectionSalesFrame;
import com.torberel.imagealigner.view.AlignerPanel;
import com.torberel.imagealigner.view.PreviewActionListener;
import com.torberel.ui.GroupComboBox;
import com.torberel.ui.FileChooser;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import com.torberel.client.group.OrderedImageGroup;
import com.torberel.client.group.CompositeImagesGroup;
import com.torberel.client.registration.Registration;
import layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class LightTablePanel extends JPanel implements ImageGroup.ImageGroupListener, ProjectGroupProvider, ActionListener, PreviewActionListener
	{

	/**
	 * Created with this panel passed in; the constructor makes it the view of scrollPane's
	 * viewport, and each refresh path ends by setting its items or repainting it.
	 */
	private LightTable lightTable = new LightTable(this);

	/**
	 * Its selected item decides which group the light table shows, and menu handlers compare their
	 * target group against it.
	 */
	private GroupComboBox groupSelector = null;

	private JMenu groupMenu = new JMenu("Group");
	
	private JMenuItem removeItem = new JMenuItem("Remove");
	
	/**
	 * Holds the open ImageProject rather than a single group; the displayed group is its active
	 * group, set in getSelectedImages. It is null until setCurrentGroup runs, and
	 * setCurrentGroup(null) returns it to null.
	 */
	private ImageProject currentGroup = null;

	private ImageMain mainWindow = null;

	/**
	 * True while populateGroupMenu runs; the combo box listener skips its refresh while it is set.
	 */
	private boolean updatingMenu = false;
	
	private JToggleButton toolBoxButton = null;
	
	private ToolBox toolBox = null;
	
	/**
	 * KeyAdapters added to lightTable for the current project's group shortcuts, kept so
	 * setCurrentGroup can remove them before adding the next project's set.
	 */
	private Collection extraKeyListeners = new ArrayList();

	private JScrollPane scrollPane = null;

	private AlignerPanel alignerView;

	/**
	 * Layout of centerPanel: column 0 holds the aligner and column 1 the scroll pane;
	 * setAlignerActive changes column 0's width to show or hide the aligner.
	 */
	private info.clearthought.layout.TableLayout layout;
	
	/**
	 * Pixel width given to the aligner column while it is shown.
	 */
	private int dividerGap = 350;

	private int pageIndex = 0;

	private JPanel centerPanel;

	/**
	 * Tracks whether the aligner column is open; the Image Aligner button flips it.
	 */
	private boolean alignerActive;

	/**
	 * Set once a licensed projection screen opens, so openProjection refuses a second one until
	 * setProjectionOpened(false) is called.
	 */
	private boolean projectionOpened = false;

	public LightTablePanel()
		{
		}
	
	/**
	 * Only the displayed group calls this, because getSelectedImages keeps the panel registered on
	 * the selected group alone; the refresh re-runs the whole selection path.
	 */
	public void onGroupChanged(ImageGroup notifier)
		{
		refreshImages(getSelectedImages());
		}

	/**
	 * Shows the given list and updates the Tools toggle. Requires currentGroup to be set, since
	 * its active group is read without a null check.
	 */
	public void refreshImages(List images)
		{
		revalidate();
		List photos = images;
		lightTable.setItems(photos);
		lightTable.revalidate();
		lightTable.repaint();
		ImageGroup group = currentGroup.getActiveGroup();
		// Ordered, Ungrouped and Trash groups disable the Tools toggle; every other group enables
		// it.
		if(group instanceof OrderedImageGroup || group instanceof UngroupedGroup || group instanceof TrashGroup)
			{
			if(toolBoxButton != null)
				toolBoxButton.setEnabled(false);
			}
		else
			{
			if(toolBoxButton != null)
				toolBoxButton.setEnabled(true);
			}
		}

	/**
	 * Needs main to return an aligner from getAligner; it is placed in the center panel and given
	 * this panel as its state listener. No project is set here.
	 */
	public LightTablePanel(ImageMain main)
		{
		setLayout(new BorderLayout());

		mainWindow = main;

		JToolBar toolBar = new JToolBar();

		toolBar.add(Box.createHorizontalGlue());

		JLabel viewLabel = new JLabel("View Group: ");
		toolBar.add(viewLabel);

		groupSelector = new GroupComboBox();
		groupSelector.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent evt)
						{
						// Reacting only to SELECTED keeps the DESELECTED event for the previous
						// item from refreshing a second time.
						if (evt.getStateChange() == ItemEvent.SELECTED && !updatingMenu)
							{
							refreshImages(getSelectedImages());

							// tell the group that it is the last accassed
							currentGroup.setLastAccessedGroup(((ImageGroup) groupSelector.getSelectedItem()).getName());

							if (toolBox != null)
								toolBox.refreshRenameImages();
							}
						}
				});
		toolBar.add(groupSelector);
		groupSelector.addNotify();
		

		toolBar.add(Box.createHorizontalGlue());

		JLabel rotatelabel = new JLabel("Rotate: ");
		toolBar.add(rotatelabel);

		Border buttonBorder = null;
		if (!AppSettings.useNativeLook)
			{
			try
				{
				}
			catch (Exception e)
				{
				System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
				}
			}

		JButton undoButton = new JButton(IconLoader.getIcon("Undo16.gif"));
		undoButton.setName("rotateleft"); // so we know which button was pressed
		undoButton.addActionListener(this);
		toolBar.add(undoButton);

		JButton redoButton = new JButton(IconLoader.getIcon("Redo16.gif"));
		redoButton.setName("rotateright"); // so we know which button was pressed
		redoButton.addActionListener(this);
		toolBar.add(redoButton);

		toolBar.add(Box.createHorizontalGlue());

		JButton slideshowButton = new JButton(" Slide Show ");
		slideshowButton.setName("slideshow"); // so we know which button was pressed
		slideshowButton.addActionListener(this);
		if (buttonBorder != null)
			slideshowButton.setBorder(buttonBorder);
		toolBar.add(slideshowButton);

		toolBar.add(Box.createHorizontalGlue());

		JButton compareButton = new JButton(" Compare ");
		compareButton.setName("compare"); // so we know which button was pressed
		compareButton.addActionListener(this);
		if (buttonBorder != null)
			compareButton.setBorder(buttonBorder);
		toolBar.add(compareButton);

		toolBar.add(Box.createHorizontalGlue());

		JButton projectionButton = new JButton(" Projection ");
		projectionButton.setName("projection"); // so we know which button was pressed
		projectionButton.addActionListener(this);
		if (buttonBorder != null)
			projectionButton.setBorder(buttonBorder);
		toolBar.add(projectionButton);

		toolBar.add(Box.createHorizontalGlue());

		JButton alignerButton = new JButton(" Image Aligner ");
		alignerButton.setName("imagealigner"); // so we know which button was pressed
		alignerButton.addActionListener(this);
		if (buttonBorder != null)
			alignerButton.setBorder(buttonBorder);
		toolBar.add(alignerButton);

		toolBar.add(Box.createHorizontalGlue());

		// Named "sort", which actionPerformed treats as showing or hiding the ToolBox; the actual
		// sorting runs from the ToolBox's own Sort button.
		toolBoxButton = new JToggleButton(IconLoader.getIcon("toolbox.gif"));
		toolBoxButton.setName("sort"); // so we know which button was pressed
		toolBoxButton.setToolTipText("Tools");
		toolBoxButton.addActionListener(this);
		if (buttonBorder != null)
			toolBoxButton.setBorder(buttonBorder);
		toolBar.add(toolBoxButton);

		toolBar.add(Box.createHorizontalGlue());

		toolBar.setFloatable(false);

		add(toolBar, BorderLayout.NORTH);

		scrollPane = new JScrollPane();
		JViewport viewport = null;
		if (AppSettings.useNativeLook)
			{
			viewport = new JViewport() ;
			}
		else
			{
			viewport = new JViewport()
			{
					// fill the visible area with the background colour before painting
					public void paint(Graphics g)
						{
						Rectangle r = getVisibleRect();
						g.setColor(getBackground());
						g.fillRect(r.x,r.y,r.width,r.height);
						super.paint(g);
						}
			};
			}
		viewport.setView(lightTable);

		scrollPane.setViewport(viewport);

		// Runs after setViewport, so the background reaches the new viewport and not the scroll
		// pane's default one.
		updateColors();

		
		alignerView = mainWindow.getAligner();
		// attach ourselves as the preview action listener
		alignerView.addStateListener(this);

		// set up the center panel with the aligner on the left and the light table on the right
		double gapsize = -2.0;
		double fillsize = -1.0;

		// Create a new tablelayout manager, with the table structure
		// specified.
		double tablestructure[][] =
			{
					{ gapsize, fillsize },
					{ fillsize } };
		// Column 0's starting width is replaced at once by setAlignerActive(false), which sets it
		// to zero so the aligner starts hidden.
		layout = new info.clearthought.layout.TableLayout(tablestructure);

		// Create a panel with tablelayout as a manager and add to the frame
		centerPanel = new JPanel();
		centerPanel.setLayout(layout);
		setAlignerActive(false);

		centerPanel.add(alignerView, "0,0");
		centerPanel.add(scrollPane, "1,0");
		add(centerPanel, BorderLayout.CENTER);
		
		
		// F5 opens Compare; Ctrl+F, Ctrl+H and Ctrl+G all open the same find prompt.
		lightTable.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent evt)
					{
					if (evt.getKeyCode() == KeyEvent.VK_F5)
					{
						openCompare();
					}
				if (evt.getKeyCode() == KeyEvent.VK_F && evt.isControlDown())
					findImage();
				if (evt.getKeyCode() == KeyEvent.VK_H && evt.isControlDown())
					findImage();
				if (evt.getKeyCode() == KeyEvent.VK_G && evt.isControlDown())
					findImage();
					}
			});
		
		// F5 is also caught on the main window's own key events.
		mainWindow.addKeyListener(new KeyAdapter() {
		
				// a key has been pressed
				public void keyPressed(KeyEvent evt)
				{
					if(evt.getKeyCode() == KeyEvent.VK_F5)
						openCompare();
				}
		});

		
		}

	/**
	 * Both the light table and the viewport take their colour from AppSettings, so calling this
	 * again applies a changed setting.
	 */
	public void updateColors()
		{
		lightTable.setBackground(new Color(AppSettings.getLightTableBackground()));
		scrollPane.getViewport().setBackground(new Color(AppSettings.getLightTableBackground()));
		}

	/**
	 * Searches every image of the group shown in the combo box, since getSelectedImages returns
	 * the group's images rather than the highlighted ones, and it also repeats that method's side
	 * effects.
	 */
	public void findImage()
		{
		ArrayList checkedImages = getSelectedImages();

		if (checkedImages == null)
			return;
		else
			if (checkedImages.size() == 0)
				return;

		// Cancel returns null and stops here; an empty entry matches the first image, because
		// indexOf of an empty string is 0.
		String searchString = JOptionPane.showInputDialog(this, "Please enter an image name to find:", "Find Image", JOptionPane.QUESTION_MESSAGE);
		if (searchString == null)
			return;
		// Both sides are upper-cased so the match ignores case: "beach" finds "Beach_01.jpg"
		// because "BEACH_01.JPG" contains "BEACH". The first match in group order wins and is
		// scrolled to.
		searchString = searchString.toUpperCase();

		for (Iterator iter = checkedImages.iterator(); iter.hasNext();)
			{
			ImageItem item = (ImageItem) iter.next();
			String name = item.getName().toUpperCase();
			if (name.indexOf(searchString) != -1)
				{
				showImage(item);
				repaint();
				return;
				}
			}

		DialogUtils.showMessage(this, "Sorry, your image was not found.", "Image Not Found", JOptionPane.INFORMATION_MESSAGE);
		}

	/**
	 * Only the first selected image is checked. If it is not in the active group nothing happens;
	 * if it is not in Trash, all selected images are added to Trash; if it is already there, all
	 * of them are deleted.
	 */
	public void trashSelected()
		{
		final ImageItem[] images = lightTable.getSelectedPhotos();
		if (images == null || images.length <= 0)
			return;

		// Expects the project to hold a group named "Trash" that is a TrashGroup, since the result
		// is cast without a check.
		final TrashGroup trashGroup = (TrashGroup) currentGroup.findGroupByName("Trash");

		if (!currentGroup.getActiveGroup().containsImage(images[0]))
			return;

		// add the images to the trash unless they are already there, otherwise delete them
		else if (!trashGroup.containsImage(images[0]))
			{
			ImageGroup trash = currentGroup.findGroupByName("Trash");
			trash.addImages(images);
			}
		else
			{
			// Deletion runs on a new thread, so this method returns before the images are gone.
			new Thread()
			{
					public void run()
						{
						trashGroup.deleteImages(images);
						}
				}.start();
			}
		}

	/**
	 * Sorts the active group in place by the ToolBox's field index and order (0 ascending, 1
	 * descending), then refreshes the view.
	 */
	private void sortGroup(int sortBy, int sortOrder)
		{
		ImageGroup group = currentGroup.getActiveGroup();
		if (group != null)
			{
			group.sortImages(sortBy, sortOrder);
			
			refreshImages(this.getSelectedImages());
			}
		}

	public ImageProject getCurrentGroup()
		{
		return currentGroup;
		}

	/**
	 * A change of combo selection already triggers the item listener's refresh; onGroupChanged
	 * refreshes again, which also covers reselecting the same group, where no item event fires.
	 */
	public void selectGroup(ImageGroup group)
		{
		groupSelector.setSelectedItem(group);
		onGroupChanged(group);
		
		if(toolBox != null)
			toolBox.refreshRenameImages();
		}

	public ImageGroup getSelectedGroup()
		{
		return (ImageGroup) groupSelector.getSelectedItem();
		}

	/**
	 * The wait cursor covers the CompareWindow construction, which receives the selected photos
	 * and the combo box's current group.
	 */
	protected void openCompare()
		{
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if(lightTable.getSelectedPhotos() == null)
			{
			DialogUtils.showMessage(ImageMain.instance,"Please select images to compare.","Select images",JOptionPane.WARNING_MESSAGE);
			}
		else
			new CompareWindow( lightTable.getSelectedPhotos(), groupSelector.getSelectedItem());
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	public void scrollToRect(Rectangle bounds)
		{
		scrollPane.getViewport().scrollRectToVisible(bounds);
		}

	/**
	 * Central selection path. It unregisters this panel from every group except the selected one
	 * and registers on that one, so only the displayed group calls onGroupChanged. It then makes
	 * that group the project's active group and sends the main window's edit list either all
	 * project images or just this group, depending on AppSettings. Finally it rebuilds the Group
	 * menu and returns the group's image list.
	 */
	public ArrayList getSelectedImages()
		{
		ArrayList photos = null;

		int selectedIndex = groupSelector.getSelectedIndex();

		// remove all other listeners
		for (int x = 0; x < groupSelector.getItemCount(); x++)
			{
			if (selectedIndex != x)
				{
				ImageGroup gi = (ImageGroup) groupSelector.getItemAt(x);
				if(gi != null)
					gi.removeListener(this);
				}
			}

		// add the listener for the selected index
		ImageGroup group = (ImageGroup) groupSelector.getSelectedItem();
		// Expects groupSelector to have a selected item; hasListener keeps the panel from being
		// registered twice.
		if (!group.hasListener(this))
			group.addListener(this);

		currentGroup.setActiveGroup(group);

		photos = group.getImages();

		if (AppSettings.isShowAllImages())
			mainWindow.refreshEditList(currentGroup.getAllImagesList());
		else
			mainWindow.refreshEditList(photos);
		
		// update the group view
		lightTable.setGroup(group);

		// update the group menu
		groupMenu.removeAll();
		// The menu is emptied first because populateGroupMenu only appends, and the "Move to"
		// labels depend on the newly selected group.
		populateGroupMenu(currentGroup);
		
		// populateGroupMenu has already added a Remove entry; this call takes it out and adds it
		// back, so only one Remove entry stays in the menu.
		updateRemoveItem(group);
		
		return photos;
		}

	/**
	 * getSelectedImages keeps the project's active group equal to the combo box selection.
	 */
	public Named getProjectGroup()
		{
		// return the active group
		return currentGroup.getActiveGroup();
		}

	public LightTable getLightTable()
		{
		return lightTable;
		}

	public ImageMain getMainWindow()
		{
		return mainWindow;
		}

	/**
	 * Non-modal dialog with Sort, Rename, Relink and Print tabs for the current project. It
	 * listens for changes to the project's group list so the relink group choice stays current,
	 * and its constructor makes it visible at once.
	 */
	public class ToolBox extends JDialog implements ActionListener,ImageProject.ImageGroupListChanged
		{
		JComboBox sortCombo = null;

		ButtonGroup orderGroup = null;
		
		RenameDialog renamePanel = null;
		
		JPanel relinkPanel = null;
		
		JComboBox groupCombo = null;
		
		public ToolBox(Frame parent, Object[] sortOptions)
			{
			super(parent);
			
			buildTabs(sortOptions);
			
			// listen to group changes
			groupOf(LightTablePanel.this).addGroupListChangeListener(this);
			}
		
		private void buildTabs(Object[] sortOptions)
			{			
			double size = -2;
			double tableStructure[][] =
			{
					{ size }, // Columns
					{ size } }; // Rows

			TableLayout layout = new TableLayout(tableStructure);
			this.getContentPane().setLayout(layout);
			
			JTabbedPane tabs = new JTabbedPane();
			
			this.setModal(false);
			this.setResizable(false);

			// The position comes from the main window's bounds, not the screen: flush with its
			// right edge and 70 pixels below its top. With bounds x 0 and width 1280 and a packed
			// width of 400, the dialog lands at x 880.
			java.awt.Rectangle screen = ImageMain.instance.getBounds();

			this.setTitle("Tool Box");
			
			// The close box does nothing by itself. The closing handler disposes the dialog,
			// unselects the Tools toggle and clears the panel's toolBox, so the next toggle builds
			// a fresh dialog.
			this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			this.addWindowListener(new WindowAdapter()
			{

				public void windowActivated(WindowEvent evt)
					{
					}

				public void windowClosed(WindowEvent evt)
					{
					}

				public void windowClosing(WindowEvent evt)
					{
					ToolBox.this.hideToolBox();
					toolBox = null;
					}

				public void windowDeactivated(WindowEvent evt)
					{
					}

				public void windowDeiconified(WindowEvent evt)
					{
					}

				public void windowIconified(WindowEvent evt)
					{
					}

				public void windowOpened(WindowEvent evt)
					{
					}
				
			});
			
			// add the sort panel
			tabs.addTab("Sort",buildSortPanel(sortOptions));
			
			// add the rename images panel
			// get the array of images in the current group
			ArrayList images = groupOf(LightTablePanel.this).getActiveGroup().getImages();
			// The rename panel gets a snapshot array of the active group's images;
			// refreshRenameImages replaces it when the group changes.
			ImageItem[] imageArray = new ImageItem[images.size()];
			for (int x = 0; x < imageArray.length; x++)
				{
				imageArray[x] = (ImageItem) images.get(x);
				}
			renamePanel = new RenameDialog(imageArray, 2, groupOf(LightTablePanel.this));
			renamePanel.setBorder(new TitledBorder("Rename Images"));
			tabs.addTab("Rename", renamePanel);
			final RenameDialog finalRenamePanel = renamePanel;
			// TabChangeListener reloads the rename panel each time its tab is chosen.
			tabs.addChangeListener(new TabChangeListener(this, finalRenamePanel));
			
			// add the relink panel
			relinkPanel = new JPanel();
			// The relink content sits inside a holder panel, so refreshRelinkGroups can swap it
			// without touching the tab.
			JPanel panel = buildRelinkPanel();
			relinkPanel.add(panel);
			tabs.addTab("Relink", relinkPanel);
			
			tabs.addTab("Print",buildPrintPanel());
			
			this.getContentPane().add(tabs, "0,0");

			// pack comes before setLocation because the position uses the packed width.
			this.pack(); // determine optimal size of window layout

			this.setLocation((int) (screen.getX()+screen.getWidth()-this.getSize().getWidth()), (int) (screen.getY()+70));
			
			showToolBox();
			}
		
		/**
		 * The combo index and the order buttons start from the sort field and order saved in
		 * AppSettings.
		 */
		private JPanel buildSortPanel(Object[] sortOptions)
			{
			/*
			 * set up the sorting options for the images
			 */
			double size = -2;
			double size2 = -1; // fill
			JPanel sortPanel = new JPanel();

			if (AppSettings.useNativeLook)
				{
				// The native look gives column 5 a width of 75 instead of 60; the two layouts are
				// otherwise equal.
				double nativeSorting[][] =
				{
						{ 5, 30, 25, 5, size2, 75, size2, 60, 5 },
						{ 5, size, 5, size, 5, size, 5, size, 5 } };
				TableLayout nativeLayout = new TableLayout(nativeSorting);
				sortPanel.setLayout(nativeLayout);
				}
			else
				{
				double defaultSorting[][] =
				{
						{ 5, 30, 25, 5, size2, 60, size2, 60, 5 },
						{ 5, size, 5, size, 5, size, 5, size, 5 } };
				TableLayout defaultLayout = new TableLayout(defaultSorting);
				sortPanel.setLayout(defaultLayout);
				}

			sortPanel.setBorder(new TitledBorder("Sort Current Group"));

			JLabel sortByLabel = new JLabel("<html><font size=4>Sort By:</font></html>");
			sortByLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			sortPanel.add(sortByLabel, "1,1,2,1");

			sortCombo = new JComboBox(sortOptions);

			sortCombo.setEditable(false);
			// The combo index is the sort field passed to sortImages, with index 0 being Image
			// Name from getSortOptions. The saved index must fall within the options.
			sortCombo.setSelectedIndex(AppSettings.getSortField());
			
			sortPanel.add(sortCombo, "4,1,7,1");

			orderGroup = new ButtonGroup();

			JRadioButton button = new JRadioButton("Ascending");
			button.setActionCommand("ascending");
			orderGroup.add(button);
			// Order 0 selects Ascending and 1 selects Descending, the same values actionPerformed
			// derives from the buttons.
			if (AppSettings.getSortOrder() == 0)
				button.setSelected(true);
			sortPanel.add(button, "2,3,7,3");

			button = new JRadioButton("Descending");
			button.setActionCommand("descending");
			orderGroup.add(button);
			if (AppSettings.getSortOrder() == 1)
				button.setSelected(true);
			sortPanel.add(button, "2,5,7,5");
			
			JPanel sortControls = new JPanel();
			double tableLayout[][] =
					{
						{size2,size,size2},
						{1,size,1}
					};
			sortControls.setLayout(new TableLayout(tableLayout));
			
			JButton sortButton = new JButton("Sort");
			// ToolBox.actionPerformed handles the "sort" command; this dialog is the button's
			// listener.
			sortButton.setActionCommand("sort");
			sortButton.addActionListener(this);

			sortControls.add(sortButton,"1,1");
			
			sortPanel.add(sortControls, "5,7,5,7,c,c");				
			
			return sortPanel;
			}
		
		/**
		 * Lets the user choose a group and a directory; RelinkListener then points each image of
		 * that group at a file of the same name in that directory.
		 */
		private JPanel buildRelinkPanel()
			{
			double size = -2;
			JPanel relinkPanel = new JPanel();

			if (AppSettings.useNativeLook)
				{
				double relinkStruc[][] =
				{
						{ 5, 50, 5, 120, 5, 50, 5 },
						{ 5, size, 5, size, 5, size, 5, size, 10, size, 5 } };
				TableLayout relinkLayout = new TableLayout(relinkStruc);
				relinkPanel.setLayout(relinkLayout);
				}
			else
				{
				double defaultRelink[][] =
				{
						{ 5, 50, 5, 110, 5, 50, 5 },
						{ 5, size, 5, size, 5, size, 5, size, 10, size, 5 } };
				TableLayout defaultLayout = new TableLayout(defaultRelink);
				relinkPanel.setLayout(defaultLayout);
				}

			relinkPanel.setBorder(new TitledBorder("Relink High-Res Images"));
			
			JLabel descLabel = new JLabel("<html><font size=3><b>This will relink the low-res proxy images used by the program, to your high-res files.");
			relinkPanel.add(descLabel,"1,1,5,1");
			
			JLabel groupLabel = new JLabel("Group:");
			groupLabel.setHorizontalAlignment(SwingConstants.LEFT);
			relinkPanel.add(groupLabel,"1,3");
			
			// Entries are group names as strings with All Images first. RelinkListener turns the
			// chosen string back into a group with findGroupByName.
			Object[] groups = groupOf(LightTablePanel.this).getGroups();
			String[] groupStrings = new String[groups.length+1];
			groupStrings[0] = "All Images";
			for(int x = 0; x < groups.length;x++)
				{
				groupStrings[x+1] = groups[x].toString();
				}
			groupCombo = new JComboBox(groupStrings);
			groupCombo.setEditable(false);
			
			relinkPanel.add(groupCombo,"3,3,5,3");
			
			final JTextField pathField = new JTextField();
			
			String indexChar = null;
			
			// add the current image path to the text field
			ArrayList images = groupOf(LightTablePanel.this).getAllImagesGroup().getImages();
			// Stops at the first located image whose original file has a parent directory and uses
			// that directory as the default path; with none, the field starts empty.
			for(int x = 0; x < images.size() && indexChar == null; x++)
				{
				if(((ImageItem)images.get(x)).isLocated())
					{
					File imageFile = ((ImageItem)images.get(x)).getOriginalFile().getParentFile();
					if(imageFile != null)
						indexChar = imageFile.getAbsolutePath();
					}
				}
			
			if(indexChar == null)
				indexChar = "";
			
			pathField.setText(indexChar);
			
			relinkPanel.add(pathField,"1,5,5,5");
			
			JButton newPathBtn = new JButton("New Location");
			relinkPanel.add(newPathBtn,"3,7");
			newPathBtn.addActionListener(new ActionListener()
					{
				
						public void actionPerformed(ActionEvent evt)
							{
							File currentPath = null;
							File imageRoot = null;
							
							// A typed path that does not exist is dropped, so the chooser opens at
							// its default location.
							if(pathField.getText() != null)
								{
								currentPath = new File(pathField.getText());
								if(! currentPath.exists())
									{
									currentPath = null;
									}
								}
							
							FileChooser importChooser = null;
							
							if(currentPath == null)
								importChooser = new FileChooser();
							else
								importChooser = new FileChooser(currentPath);
							
							int selectionMode = JFileChooser.FILES_AND_DIRECTORIES;
							// The native look allows only directories. The other look also allows
							// files, and a chosen file is replaced by its parent directory below.
							if (AppSettings.useNativeLook)
								selectionMode = JFileChooser.DIRECTORIES_ONLY;
							else 
								importChooser.setFilesSelectable(true);
							importChooser.setFileSelectionMode(selectionMode);

							
							importChooser.setParentAndTitle(toolBox, "Relink to Directory");
							importChooser.setApproveButtonText("Select Directory");

							imageRoot = importChooser.chooseFile();

							if(imageRoot != null)
								{
								if(! imageRoot.isDirectory())
									imageRoot = imageRoot.getParentFile();
								
								pathField.setText(imageRoot.getAbsolutePath());
								}
							}
					});
			
			JButton procButton = new JButton("Process");
			relinkPanel.add(procButton,"3,9");
			// RelinkListener reads pathField and this dialog's groupCombo field when clicked, so
			// later edits and rebuilt combos are seen.
			procButton.addActionListener(new RelinkListener(this,pathField));
			
			return relinkPanel;
			}

		private JPanel buildPrintPanel()
			{
			PrintThumbnailsPanel panel = new PrintThumbnailsPanel(LightTablePanel.this,this);
			panel.setBorder(new TitledBorder("Print Options"));
			return panel;
			}
		
		/**
		 * Rebuilds the relink group list after the project's groups change. It keeps the previous
		 * choice when it is still listed and otherwise falls back to the first entry, All Images.
		 */
		public void onProjectChanged(ImageProject notifier)
			{
			String selectedString = (String) groupCombo.getSelectedItem();
			
			// delete the current group list
			((DefaultComboBoxModel)groupCombo.getModel()).removeAllElements();
			
			Object[] groups = groupOf(LightTablePanel.this).getGroups();
			String[] groupStrings = new String[groups.length+1];
			groupStrings[0] = "All Images";
			for(int x = 0; x < groups.length;x++)
				{
				groupStrings[x+1] = groups[x].toString();
				}
			
			// add the new groups
			for(int x = 0; x < groupStrings.length; x++)
				((DefaultComboBoxModel)groupCombo.getModel()).addElement(groupStrings[x]);
			
			groupCombo.setSelectedItem(selectedString);
			if(groupCombo.getSelectedItem() == null)
				groupCombo.setSelectedIndex(0);
			}
		
		/**
		 * Disposes instead of hiding. Callers drop their reference afterwards, so reopening builds
		 * a new ToolBox.
		 */
		public void hideToolBox()
			{
			this.dispose();
			toolBoxButton.setSelected(false);
			}

		public void showToolBox()
			{
			this.setVisible(true);
			toolBoxButton.setSelected(true);
			}

		/**
		 * Only the Sort button's "sort" command is handled. The order comes from the checked radio
		 * button and the field from the combo index.
		 */
		public void actionPerformed(final ActionEvent e)
			{
			// perform the action of the button
			if (e.getActionCommand().equals("sort"))
				{
				int sortBy = 0;
				int sortOrder;
				
				if (orderGroup.getSelection().getActionCommand().equalsIgnoreCase("ascending"))
					sortOrder = 0;
				else
					sortOrder = 1;

				sortBy = sortCombo.getSelectedIndex(); // points to correct fields in image item
				
				// For projects whose getFileVersion is below 1.3, any field other than index 0
				// (Image Name) gets a message instead of a sort.
				if(sortBy != 0 && groupOf(LightTablePanel.this).getFileVersion() < 1.3)
					{
					new Thread()
					{
					public void run()
						{
						JOptionPane
								.showMessageDialog(
										(Component)e.getSource(),
										"<html>Unfortunately, projects made before version<p>4.0 can only sort by name.");
						}
					}.start();
					}
				else
					sortGroupOf(LightTablePanel.this,sortBy, sortOrder);

				}
			
			}

		/**
		 * Called after group or project changes so the rename tab lists the active group's images;
		 * skipped when the project has no active group.
		 */
		public void refreshRenameImages()
			{
			
			// update the image list in the rename panel
			if(groupOf(LightTablePanel.this).getActiveGroup() != null)
				{
				ArrayList images = groupOf(LightTablePanel.this).getActiveGroup().getImages();
				ImageItem[] imageArray = new ImageItem[images.size()];
				for (int x = 0; x < imageArray.length; x++)
					{
					imageArray[x] = (ImageItem) images.get(x);
					}
				renamePanel.setImages(imageArray);
				}
			}
		
		/**
		 * Rebuilding the content also reassigns groupCombo and recomputes the default path from
		 * the current project.
		 */
		public void refreshRelinkGroups()
			{
			if(relinkPanel != null)
				{
				relinkPanel.removeAll();
				relinkPanel.add(buildRelinkPanel());
				
				relinkPanel.invalidate();
				relinkPanel.validate();
				relinkPanel.repaint();
				}
			}

		/**
		 * Gives RelinkListener and TabChangeListener access to the outer panel.
		 */
		LightTablePanel getPanel()
			{
			return LightTablePanel.this;
			}
		}

	/**
	 * Switches the displayed project, always removing the previous shortcut listeners first. Null
	 * clears the light table, combo box and Group menu. Otherwise the combo box is refilled with
	 * its first entry selected, a list listener keeps menu and combo box in step with later group
	 * changes, and the view is refreshed.
	 */
	public void setCurrentGroup(ImageProject project)
		{
		currentGroup = project;

		// remove the key listeners of the previous project
		Iterator iter = extraKeyListeners.iterator();
		while (iter.hasNext())
			lightTable.removeKeyListener((KeyListener) iter.next());
		extraKeyListeners.clear();

		if (project == null)
			{
			lightTable.setItems(new ArrayList());
			lightTable.removeAll();
			lightTable.invalidate();
			lightTable.validate();
			lightTable.repaint();
			clearGroups();
			}
		else
			{
			// An open ToolBox is updated in place rather than rebuilt.
			if (toolBox != null)
				{
				toolBox.refreshRenameImages();
				toolBox.refreshRelinkGroups();
				}

			project.populateGroupComboBox(groupSelector, true, true);
			// Changing the selected index may fire the combo listener, which refreshes through
			// getSelectedImages; refreshImages below runs that path again either way.
			groupSelector.setSelectedIndex(0);

			project.addGroupListChangeListener(new ImageProject.ImageGroupListChanged()
				{
					public void onProjectChanged(ImageProject changed)
						{
						populateGroupMenu(changed);
						changed.populateGroupComboBox(groupSelector, true, true);
						}
				});

			populateGroupMenu(project);
			refreshImages(getSelectedImages());

			// Each ranking is cast to GroupKeyHandler and gets its own listener; a key it handles
			// adds the current selection to that group and relays out the light table.
			if (ImageMain.groupShortcutsEnabled)
				{
				// let groups with keyboard shortcuts add the selected images
				for (Object item : project.getRankings())
					{
					final GroupKeyHandler handler = (GroupKeyHandler) item;
					KeyAdapter listener = new KeyAdapter()
						{
							public void keyPressed(KeyEvent evt)
								{
								if (handler.handlesKey(evt.getKeyCode()))
									{
									handler.addImages(lightTable.getSelectedPhotos());
									lightTable.invalidate();
									lightTable.validate();
									lightTable.repaint();
									}
								}
						};
					extraKeyListeners.add(listener);
					lightTable.addKeyListener(listener);
					}
				return;
				}
			}
		}

	public void refreshGroup()
		{
		groupMenu.removeAll();
		populateGroupMenu(currentGroup);
		}

	/**
	 * Keeps a single "Remove from <group>" entry. It is always taken out first and added back only
	 * for groups other than All Images, Ungrouped, composite groups and key-handler groups.
	 */
	private void updateRemoveItem(final ImageGroup group)
		{
		groupMenu.remove(removeItem);
		
		if(group != null)
			{
			String groupName = group.toString();
			
			if(!"All Images".equals(groupName) && !"Ungrouped".equals(groupName)
					&& !(group instanceof CompositeImagesGroup) && !(group instanceof GroupKeyHandler))
				{
				removeItem = new JMenuItem(new StringBuffer("Remove from ").append(groupName).toString());
				
				removeItem.addActionListener(new ActionListener()
				{

						public void actionPerformed(ActionEvent evt)
							{
							ImageItem[] images = lightTable.getSelectedPhotos();

							// A null selection is only logged; nothing is removed.
							if (images == null)
								{
								System.err.println(" NO IMAGES SELECTED TO REMOVE FROM GROUP");
								return;
								}
							else
								{
								setCursor(new Cursor(Cursor.WAIT_CURSOR));
								group.removeImages(images);
								setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								}
							}
				});
				groupMenu.add(removeItem);
				}
			}
		}

	public JComboBox getGroupSelector()
		{
		return groupSelector;
		}

	/**
	 * Empties both the combo box and the Group menu when no project is open.
	 */
	private void clearGroups()
		{
		if (groupMenu == null)
			return;

		groupSelector.removeAllItems();
		groupMenu.removeAll();
		}

	/**
	 * Appends one item per group from getGroupsWithUngrouped, then Trash, then the Remove entry.
	 * updatingMenu stays raised for the duration, so combo box events in between are ignored.
	 */
	private void populateGroupMenu(ImageProject project)
		{
		updatingMenu = true;

		Object[] groups = project.getGroupsWithUngrouped();

		for (int x = 0; x < groups.length; x++)
			{
			addGroupMenuItem((ImageGroup) groups[x]);
			}

		addGroupMenuItem(project.getTrashGroup());

		updateRemoveItem((ImageGroup)groupSelector.getSelectedItem());
		
		updatingMenu = false;
		}

	private void addGroupMenuItem(ImageGroup group)
		{
		addMenuItemFor(group, groupMenu);
		}

	public JMenu getGroupMenu()
		{
		return groupMenu;
		}

	/**
	 * All Images and Ungrouped get no item. The label becomes "Move to <group>" when the displayed
	 * group is linked with this one, or when it is this group and has linked groups.
	 */
	private void addMenuItemFor(final ImageGroup group, JMenu menu)
		{
		String groupName = group.getName();

		if ("All Images".equals(groupName) || "Ungrouped".equals(groupName))
			return;

		String itemText = "";
		ImageGroup selectedGroup = (ImageGroup) groupSelector.getSelectedItem();
		if (selectedGroup.isLinkedWith(group) || (selectedGroup == group && selectedGroup.hasLinkedGroups()))
			itemText = new StringBuffer("Move to ").append(group.toString()).toString();
		else
			itemText = group.toString();

		JMenuItem groupItem = new JMenuItem(itemText);

		groupItem.addActionListener(new ActionListener()
		{
				public void actionPerformed(ActionEvent e)
					{
					ImageItem[] images = lightTable.getSelectedPhotos();

					// if no images are selected then display error
					if (images == null)
						{
						System.err.println("NO IMAGES SELECTED TO GROUP ");
						return;
						}

					// Choosing the displayed group itself does nothing; otherwise the selection is
					// added to the chosen group under a wait cursor.
					if (group == groupSelector.getSelectedItem())
						return;
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					
					if (((ImageGroup) groupSelector.getSelectedItem()).getName().equals("All Group"))
						((ImageGroup) groupSelector.getSelectedItem()).removeImages(images);
					group.addImages(images);

					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
		});

		menu.add(groupItem);
		}

	public void showImage(ImageItem item)
		{
		lightTable.scrollToPhoto(item);
		}

	public void setProjectionOpened(boolean opened)
		{
		this.projectionOpened  = opened;		
		}
	
	/**
	 * Dispatches on the source component's name, set in the constructor; sources without a name
	 * are ignored.
	 */
	public void actionPerformed(ActionEvent e)
		{
		Component source = (Component) e.getSource();
		String command = source.getName();

		if(command == null)
			return;
		
		if (command.equals("rotateleft"))
			{
			ImageItem[] photos = lightTable.getSelectedPhotos();
			if (photos == null)
				{
				DialogUtils.showMessage(ImageMain.instance,"Please select image(s) to rotate.","Select image(s)",JOptionPane.WARNING_MESSAGE);
				return;
				}
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Each non-null selected photo turns left with rotate(false). The edit panel image
			// refreshes unless ImageMain.skipEditPanelRefresh is set, and then the light table is
			// laid out again.
			for (int x = 0; x < photos.length; x++)
				{
				// make sure that there is an image there
				if (photos[x] != null)
					{
					((ImageItem) photos[x]).rotate(false);
					}
				}

			if (!ImageMain.skipEditPanelRefresh)
				ImageMain.instance.getEditPanel().getImageView().refresh();

			lightTable.invalidate();
			lightTable.validate();
			lightTable.repaint();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		else
			if (command.equals("rotateright"))
				{
				ImageItem[] photos = lightTable.getSelectedPhotos();
				if (photos == null)
					{
					DialogUtils.showMessage(ImageMain.instance,"Please select image(s) to rotate.","Select image(s)",JOptionPane.WARNING_MESSAGE);
					return;
					}

				setCursor(new Cursor(Cursor.WAIT_CURSOR));

				// Same steps as rotate left, with rotate(true).
				for (int x = 0; x < photos.length; x++)
					{
					// make sure that there is an image there
					if (photos[x] != null)
						{
						((ImageItem) photos[x]).rotate(true);
						}
					}

				if (!ImageMain.skipEditPanelRefresh)
					ImageMain.instance.getEditPanel().getImageView().refresh();

				lightTable.invalidate();
				lightTable.validate();
				lightTable.repaint();
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			else
				if (command.equals("slideshow"))
					{
						// The slide show receives every image of the displayed group, not only the
						// highlighted ones.
						new SlideShow(getSelectedImages());
					}
				else
					if (command.equals("compare"))
						{
						openCompare();
						}
					else
						if (command.equals("print"))
							{
							new PrintThumbnailsPanel(this);
							}
						else
							if (command.equals("projection"))
								{
									openProjection();
								}
							else
								if (command.equals("sort"))
									{
									// is the button selected
									JToggleButton button = (JToggleButton) e.getSource();
									// Selected means open: the existing dialog is shown again, or
									// a new one is built. Deselected means close and drop the
									// reference.
									if (button.isSelected())
										{
										// show the tool box dialog
										if(toolBox == null)
											{
											Object[] sortOptions = getSortOptions();
											toolBox = new ToolBox(mainWindow,sortOptions);
											}
										else
											toolBox.showToolBox();
										}
									else
										{
										// hide the tool box
										toolBox.hideToolBox();
										toolBox = null;
										}
									}
									else if(command.equals("imagealigner"))
										{
										// A failed trial check leaves the aligner in its current
										// state.
										if(!Registration.checkImageAlignerTrial(this))
											{
											return;
											}
										
										alignerActive = !alignerActive;
										setAlignerActive(alignerActive);
										}
		}

	/**
	 * Needs at least one selected photo. The flag is set only when the new ProjectionSalesFrame
	 * reports isLicensed, so an unlicensed attempt does not block later ones.
	 */
	private void openProjection()
		{
		if(lightTable.getSelectedPhotos() == null || lightTable.getSelectedPhotos().length == 0)
			{
			DialogUtils.showMessage(mainWindow,"Please select an image from the light table.","Unable to Open Projection Screen",JOptionPane.WARNING_MESSAGE);			
			}
		else
			{
		// only allow one projection screen at a time
		if (projectionOpened)
			{
			return;
			}
		else
			{
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if(new ProjectionSalesFrame(mainWindow).isLicensed())
				projectionOpened  = true;
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));			
			}
			}
		}

	/**
	 * Image Name is at index 0, then each SORT_PROPERTY_NAMES entry, so combo index i+1 names
	 * property i. The loop runs to SORT_PROPERTY_KEYS' length, so NAMES needs at least that many
	 * entries.
	 */
	private Object[] getSortOptions()
		{
		ArrayList options = new ArrayList();
		options.add("Image Name");

		for (int x = 0; x < ImageItem.SORT_PROPERTY_KEYS.length; x++)
			{
			options.add(ImageItem.SORT_PROPERTY_NAMES[x]);
			}

		return options.toArray();
		}
	
	public void refreshLightTable()
		{
		getLightTable().refreshSelection();
		}

	public ToolBox getToolBox()
		{
		return toolBox;
		}

	/**
	 * Opens the aligner column at dividerGap pixels or closes it to zero. On opening, the current
	 * selection goes to beginAlignment only when no alignment is in progress; otherwise null is
	 * passed. The layout is applied to centerPanel directly, then repaint and revalidate update
	 * the screen.
	 */
	public void setAlignerActive(boolean active)
		{
		alignerActive = active;
		
		if (active)
			{
			layout.setColumn(0, dividerGap);

			ImageItem[] selectedItems = null;
			if (alignerView.isInProgress() == false)
				{
				selectedItems = lightTable.getSelectedPhotos();
				}

			alignerView.beginAlignment(selectedItems);
			}
		else
			{
			layout.setColumn(0, 0.0);
			}

		layout.layoutContainer(centerPanel);
		centerPanel.repaint();
		this.revalidate();
		}
	
	public boolean isAlignerActive()
		{
		return alignerActive;
		}

	/**
	 * The aligner calls these through PreviewActionListener; whether the alignment is rejected or
	 * accepted, the column closes.
	 */
	public void onReject()
		{
		setAlignerActive(false);
		
		}

	public void onAccept()
		{
		setAlignerActive(false);
		
		}

	/**
	 * These static accessors let the nested ToolBox and the package listeners reach private fields
	 * and sortGroup.
	 */
	static ImageProject groupOf(LightTablePanel panel)
		{
		return panel.currentGroup;
		}

	static ToolBox toolBoxOf(LightTablePanel panel)
		{
		return panel.toolBox;
		}

	static void sortGroupOf(LightTablePanel panel, int sortBy, int sortOrder)
		{
		panel.sortGroup(sortBy, sortOrder);
		}

	}
