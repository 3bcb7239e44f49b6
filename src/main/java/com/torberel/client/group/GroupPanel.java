package com.torberel.client.group;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ItemTransferable;
import com.torberel.client.DragDropHandler;
import com.torberel.client.SwingCompat;
import com.torberel.utils.DragAndDrop;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class GroupPanel extends JPanel implements ActionListener, MouseListener, DragGestureListener,
		DragSourceListener, DragAndDrop.DnDSource, DragDropHandler.DnDListener {
	private JScrollPane scrollPane = null;

	private DNDTree tree = null;

	private ImageProject project = null;

	private MyTreeModel treeModel = null;

	private ImageMain imageMain = null;

	private ImageGroup draggedGroup = null;

	protected DragSource dragSource = null;

	/**
	 * Constructor for GroupPanel.
	 * 
	 * @param imageMain
	 */
	public GroupPanel(ImageMain imageMain) {
		this.imageMain = imageMain;
		buildUi();
	}

	/**
	 * private method that builds and lays out the UI.
	 */
	private void buildUi() {
		// Columns are 2-pixel margins around two button columns that split the remaining width
		// 45/55. Rows are a 3-pixel gap, the 23-pixel button row, then the tree filling the rest.
		double[][] rows = { { 2, 0.45, 0.55, 2 },
				{ 0, 3, 23, TableLayout.FILL } };
		this.setLayout(new TableLayout(rows));

		JLabel lbl = new JLabel("<html><font size=5>Grouping");
		this.add(lbl, "0,0,3,0");

		JButton btn = new JButton("Add Group");
		SwingCompat.setFocusable(btn, false);
		btn.setName("addgroup");
		btn.addActionListener(this);
		btn.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		this.add(btn, "1,2");

		btn = new JButton("Remove Group");
		SwingCompat.setFocusable(btn, false);
		btn.setName("removegroup");
		btn.addActionListener(this);
		btn.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		this.add(btn, "2,2");

		scrollPane = new JScrollPane();
		this.setBorder(BorderFactory.createLineBorder(Color.black));
		this.add(scrollPane, "1,3,2,3");
	}

	/**
	 * Sets the project that is currently active.
	 * 
	 * @param project
	 */
	public void setProject(ImageProject project) {
		this.project = project;
		// A null project keeps the previous model, but refreshTree then shows no tree.
		if (project != null) {
			treeModel = new MyTreeModel(project);
		}

		refreshTree();
	}

	/**
	 * private method that refreshes the tree after a project has been changed
	 * or a tree model has been rebuilt.
	 */
	private void refreshTree() {
		// Each call throws away the old tree and builds a new one with its own drop target,
		// gesture recognizer, renderer and mouse listener.
		if (tree != null) {
			scrollPane.getViewport().remove(tree);
		}

		// With no project the panel is left empty.
		if (project == null) {
			scrollPane.repaint();
		} else {
			tree = new DNDTree(treeModel);
			// Single selection, because drag hovering and click handling treat the selection as
			// one group.
			tree.getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);
			setUpDragAndDrop();
			tree.setCellRenderer(new MyTreeCellRenderer());
			scrollPane.getViewport().add(tree);

			tree.addMouseListener(this);
		}
	}

	/**
	 * Recieves all events from a variety of buttons.
	 * 
	 * @param event
	 */
	public void actionPerformed(ActionEvent event) {
		// Dispatches on component names, which must match the setName calls in buildUi.
		String name = ((Component) event.getSource()).getName();

		if (name.equals("addgroup")) {
			GroupActions.addGroup(project, (JButton) event.getSource());
		} else if (name.equals("removegroup")) {
			// do the removal.
			GroupActions.removeGroup(project, (JButton) event.getSource());
		}
	}

	/**
	 * Method for setting up drag and drop for the Swing DnD interfaces.
	 */
	protected void setUpDragAndDrop() {
		DragDropHandler dropTargetListener = new DragDropHandler(this);
		tree.setDropTarget(new DropTarget(tree, dropTargetListener));
		// The handler can only be given the drop target after it exists, so this line must follow
		// setDropTarget.
		dropTargetListener.setDropTarget(tree.getDropTarget());

		dragSource = DragSource.getDefaultDragSource();
		// Drag gestures on the tree call dragGestureRecognized below.
		dragSource.createDefaultDragGestureRecognizer(tree,
				DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * Implementation of DnDListener.onImagesDropped(). This method handles
	 * the drag and drop of one or more images from the light table or from
	 * another group. Certain groups are special - Ungrouped, for example and
	 * you cannot modify it's contents that way.
	 */
	public void onImagesDropped(ArrayList images, Point point) {
		ImageGroup group = null;
		ImageGroup source = null;

		// Walks every node from the root to the node nearest the drop point and acts on each plain
		// ImageGroup on it. Composite, Ungrouped and ordered groups never receive drops.
		TreePath closestPath = tree.getClosestPathForLocation(point.x, point.y);
		Object[] paths = closestPath.getPath();
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] instanceof ImageGroup
					&& !(paths[i] instanceof CompositeImagesGroup)
					&& !(paths[i] instanceof UngroupedGroup)
					&& !(paths[i] instanceof OrderedImageGroup)) {
				group = (ImageGroup) paths[i];

				// Determines the source collection.
				source = draggedGroup;
				if (source == null) {
					source = imageMain.getLightTable().getSelectedGroup();
				}

				// Dropping onto the group the images came from changes nothing.
				if (group == source) {
					break;
				}

				String sourceName = null;

				if (source != null) {
					sourceName = source.getName();
				}

				// This will be true if you want to remove the images from
				// the source collection.
				boolean isRemoveFromSource = source != null;

				// Images are never taken out of All Images or Ungrouped, and never out of the
				// source when the target is Trash.
				if ("All Images".equals(sourceName)
						|| "Ungrouped".equals(sourceName)
						|| "Trash".equals(group.getName())
						|| "Composite Images".equals(group.getName())) {
					isRemoveFromSource = false;
				}

				// Linked groups keep their copies.
				if (source != null && source.isLinkedWith(group)) {
					isRemoveFromSource = false;
				}

				// Images dragged out of Trash leave it whatever the flags above say.
				if ("Trash".equals(sourceName)) {
					// If you were dragging from the trash, take the images out
					// of the trash and prevent a further remove from the
					// source.
					source.removeImages((ImageItem[]) images
							.toArray(new ImageItem[0]));
					isRemoveFromSource = false;
				} else if ("Composite Images".equals(sourceName)) {
					source.removeImages((ImageItem[]) images
							.toArray(new ImageItem[0]));
				}

				group.addImages((ImageItem[]) images.toArray(new ImageItem[0]));
				imageMain.getTabbedPane().getSelectedComponent().repaint();

				if (isRemoveFromSource) {
					source.removeImages((ImageItem[]) images
							.toArray(new ImageItem[0]));
				}
			}
		}

		// Clears the highlight that onDragOver set while hovering.
		tree.setSelectionRow(-1);
	}

	public void onDragOver(Point pt) {
		TreePath closestPath = tree.getClosestPathForLocation(pt.x, pt.y);
		Object[] paths = closestPath.getPath();
		// A root-only path means the pointer is over the project node, and the highlight is left
		// as is.
		if (paths.length == 1) {
			return;
		}
		// Over a group node, it is highlighted unless it cannot take drops or the drag came from
		// Trash.
		if (paths[paths.length - 1] instanceof ImageGroup) {
			if ((paths[paths.length - 1] instanceof UngroupedGroup)
					|| (paths[paths.length - 1] instanceof CompositeImagesGroup)
					|| (paths[paths.length - 1] instanceof OrderedImageGroup)) {
				tree.setSelectionRow(-1);
			} else if (draggedGroup instanceof TrashGroup) {
				tree.setSelectionRow(-1);
			} else {
				tree.setSelectionPath(closestPath);
			}
		} else {
			// Over an image, the same rule is applied to its parent group, which gets the
			// highlight.
			if (paths[paths.length - 2] instanceof ImageGroup) {
				if ((paths[paths.length - 2] instanceof UngroupedGroup)
						|| (paths[paths.length - 2] instanceof CompositeImagesGroup)
						|| (paths[paths.length - 2] instanceof OrderedImageGroup)) {
					tree.setSelectionRow(-1);
				} else if (draggedGroup instanceof TrashGroup) {
					tree.setSelectionRow(-1);
				} else {
					tree.setSelectionPath(closestPath.getParentPath());
				}
			}
		}
	}

	public void onDragExit() {
		tree.setSelectionRow(-1);
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Reset so that a later drop from the light table is not taken as coming from this group.
		draggedGroup = null;
	}

	public void dragEnter(DragSourceDragEvent dsdge) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragOver(DragSourceDragEvent dsdge) {
	}

	public void dropActionChanged(DragSourceDragEvent dsdge) {
	}

	public void clearDraggedGroup(Point point) {
		draggedGroup = null;
	}

	/**
	 * Implementation of DnDSource.createTransferable(point);
	 */
	public Transferable createTransferable(Point point) {
		TreePath closestPath = tree.getClosestPathForLocation(point.x, point.y);
		Object[] paths = closestPath.getPath();
		// Only image nodes can be dragged, since their path is root, group, image: three or more
		// nodes. Groups and the project cannot be dragged. paths[1] is the top-level group holding
		// the image.
		if (paths.length < 3) {
			return null;
		}

		draggedGroup = (ImageGroup) paths[1];
		ImageItem[] images = new ImageItem[] { (ImageItem) paths[paths.length - 1] };
		ItemTransferable transferable = new ItemTransferable(images);
		return transferable;
	}

	public void dragGestureRecognized(DragGestureEvent event) {
		Point pt = event.getDragOrigin();
		TreePath closestPath = tree.getClosestPathForLocation(pt.x, pt.y);
		Object[] paths = closestPath.getPath();
		// Same rule as createTransferable. Only image nodes start a drag, and the source group is
		// recorded for onImagesDropped.
		if (paths.length < 3) {
			return;
		}

		draggedGroup = (ImageGroup) paths[1];

		ImageItem[] images = new ImageItem[] { (ImageItem) paths[paths.length - 1] };
		ItemTransferable transferable = new ItemTransferable(images);

		event.startDrag(DragSource.DefaultMoveDrop, transferable, this);
	}

	/**
	 * private inner class that extends JTree and implements DnDSource by
	 * delegating to the panel.
	 */
	private class DNDTree extends JTree implements DragAndDrop.DnDSource {
		/**
		 * Lets the shared drag-and-drop code ask the tree itself for the transferable. All work is
		 * delegated to the panel.
		 */
		public DNDTree(TreeModel model) {
			super(model);
		}

		public java.awt.datatransfer.Transferable createTransferable(
				java.awt.Point point) {
			return GroupPanel.this.createTransferable(point);
		}

		public void clearDraggedGroup(Point point) {
			GroupPanel.this.clearDraggedGroup(point);
		}
	}

	/**
	 * mouse click handler for double clicks that will pull up the image in the
	 * edit panel.
	 */
	public void mouseClicked(MouseEvent event) {
		// A double-click opens the selected node only when it is an image.
		if (event.getClickCount() > 1) {
			Object selectedNode = tree.getLastSelectedPathComponent();
			if (selectedNode instanceof ImageItem) {
				imageMain.showInEditPanelDefault(selectedNode);
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * This will select the element in the tree that was clicked on so it
	 * highlights the selection.
	 */
	public void mousePressed(MouseEvent event) {
		if (event.getClickCount() == 1) {
			TreePath path = tree.getSelectionPath();
			// With nothing selected yet, the row under the pointer is selected. getRowForLocation
			// gives -1 off any row, which clears the selection.
			if (path == null) {
				// get the row that was clicked
				tree.setSelectionRow(tree.getRowForLocation(
						event.getPoint().x, event.getPoint().y));

				path = tree.getSelectionPath();
			}
			if (path != null) {
				Object[] nodes = path.getPath();
				if (nodes.length > 1) {
					// nodes[1] is the top-level group, so clicking an image also selects its group in
					// the light table's combo box.
					if (nodes[1] instanceof ImageGroup) {
						imageMain.getLightTable().getGroupSelector().setSelectedItem(
								nodes[1]);
					}
				}
			}
		}
	}

	/**
	 * Right-click menu popup handler.
	 */
	public void mouseReleased(MouseEvent event) {
		// Control-click also opens the menu, besides the platform popup trigger.
		if ((event.isPopupTrigger() || event.isControlDown())) {
			// get the path
			TreePath path = tree.getSelectionPath();
			if (path == null) {
				// get the row that was clicked
				tree.setSelectionRow(tree.getRowForLocation(
						event.getPoint().x, event.getPoint().y));

				path = tree.getSelectionPath();
			}

			if (path != null) {
				Object[] nodes = path.getPath();
				JPopupMenu menu = new JPopupMenu();

				if (nodes.length > 1) {
					if (nodes[1] instanceof TrashGroup) {
						// More than two nodes means an image inside Trash, not Trash itself. nodes[2]
						// is that image.
						if (path.getPathCount() > 2) {
							JMenuItem menuItem = new JMenuItem("Restore Image");
							menu.add(menuItem);
							final TrashGroup trash = (TrashGroup) nodes[1];
							final ImageItem image = (ImageItem) nodes[2];
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									ImageItem[] ii = new ImageItem[] { image };
									trash.restore(ii);
								}
							});

							menuItem = new JMenuItem("Delete Image");
							menu.add(menuItem);
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									// Deletion runs on its own thread, off the event dispatch
									// thread.
									Thread t = new Thread() {
										public void run() {
											trash.deleteImage(image);
										}
									};

									t.start();
								}
							});
						} else {
							final TrashGroup trash = (TrashGroup) nodes[1];
							// Restore All and Empty Trash are offered only while Trash holds
							// images.
							if (trash.getImageNames() != null
									&& trash.getImageNames().size() > 0) {
								JMenuItem menuItem = new JMenuItem(
										"Restore All Images");
								menu.add(menuItem);
								menuItem
										.addActionListener(new ActionListener() {
											public void actionPerformed(
													ActionEvent event) {
												trash.restoreAll();
												// After restoring, the model is rebuilt from
												// ImageMain.instance's current project and the tree
												// is recreated.
												treeModel = new MyTreeModel(
														ImageMain.instance
																.getCurrentProject());
												refreshTree();
											}
										});

								menuItem = new JMenuItem("Empty Trash");
								menu.add(menuItem);
								menuItem
										.addActionListener(new ActionListener() {
											public void actionPerformed(
													ActionEvent event) {
												Thread thread = new Thread() {
													public void run() {
														trash.emptyTrash();
													}
												};

												thread.start();
											}
										});
							}
						}
					}
				}

				if (nodes.length > 1) {
					if (nodes[1] instanceof ImageGroup) {
						// Group-level actions appear only on the group node itself, Trash
						// included, and not on its images.
						if (path.getPathCount() <= 2) {
							JMenuItem menuItem = new JMenuItem("Export Images");
							menu.add(menuItem);
							final ImageGroup group = (ImageGroup) nodes[1];
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent event) {
									// The lowResExport flag picks which export dialog opens.
									if (ImageMain.lowResExport) {
										new LowResExportDialog(imageMain, group, project);
									} else {
										new ExportDialog(imageMain, group,
												project);
									}
								}
							});

							menuItem = new JMenuItem("Update Thumbnails From Originals");
							menu.add(menuItem);
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent event) {
									project.reloadImages(group.getImages());
								}
							});

						}
					}
				}

				// Clicking an image in an ordinary group adds no items, so no empty menu is shown.
				if (menu.getComponentCount() > 0) {
					menu.show(tree, event.getX(), event.getY());
				}
			}
		}
	}

	/**
	 * private inner class that sets the cell renderer to print out specific
	 * values for imageItems, projects and groups.
	 */
	private class MyTreeCellRenderer extends DefaultTreeCellRenderer {
		public java.awt.Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
			if (value instanceof ImageProject) {
				value = ((ImageProject) value).getProjectName();
			} else if (value instanceof ImageItem) {
				value = ((ImageItem) value).getName();
			} else if (value instanceof ImageGroup) {
				if (value instanceof TrashGroup) {
					value = ((ImageGroup) value).getName();
				} else {
					// Groups other than Trash show their image count, e.g. "Ungrouped (3)".
					int imgCount = ((ImageGroup) value).getImageNames().size();
					value = ((ImageGroup) value).getName() + " (" + imgCount + ")";
				}
			}
			return super.getTreeCellRendererComponent(tree, value, sel,
					expanded, leaf, row, hasFocus);
		}
	}

	/**
	 * This is the inner class that handles the tree model. It keeps the viewed
	 * image groups in its collection and bounces the image names off that. The
	 * strings are what are in the image collection so if those are incorrect,
	 * this breaks down.
	 */
	private class MyTreeModel implements TreeModel,
			ImageProject.ImageGroupListChanged, ImageGroup.ImageGroupListener {
		private ImageProject project = null;

		private ArrayList listeners = new ArrayList();

		/**
		 * Constructor takes an image project as a parameter.
		 * 
		 * @param project
		 */
		public MyTreeModel(ImageProject project) {
			super();
			this.project = project;

			// The model listens for groups being added to or removed from the project.
			project.addGroupListChangeListener(this);

			registerListeners();
		}

		public Object getRoot() {
			return project;
		}

		/**
		 * Number of ranking lists shown, or zero when rankings are hidden.
		 */
		private int countImages(Object parent) {
			return (ImageMain.showRankings ? ((ImageProject) parent)
					.getRankings().size() : 0);
		}

		/**
		 * Grabs a child from the parent based on the zero based index.
		 * Ordering of images in the tree is All Images, then image lists and
		 * image groups, followed by Ungrouped, the auxiliary group, Composite
		 * Images and Trash.
		 */
		public Object getChild(Object parent, int index) {
			// The project's children run: 0 All Images, then rankings, groups, Ungrouped and aux,
			// then Composite only when it has images, then Trash. With 2 rankings and 3 groups,
			// 1-2 are rankings, 3-5 groups, 6 Ungrouped, 7 aux, 8 Composite and 9 Trash. With
			// Composite empty, 8 is Trash.
			Object child = null;
			if (parent instanceof ImageProject) {
				int rankings = countImages(parent);
				int groupCount = ((ImageProject) parent).getGroups().length;
				if (index == 0) {
					// All Images
					child = project.getAllImagesGroup();
				} else if (index < rankings + 1) {
					// ImageLists
					child = ((ImageProject) parent).getRankings().get(index - 1);
				} else if (index < groupCount + rankings + 1) {
					// Image Groups
					child = ((ImageProject) parent).getGroups()[index - rankings - 1];
				} else if (index == groupCount + rankings + 1) {
					// Ungrouped
					child = ((ImageProject) parent).getUngroupedGroup();
				} else if (index == groupCount + rankings + 2) {
					// Auxiliary group
					child = ((ImageProject) parent).getAuxGroup();
				} else if (index == groupCount + rankings + 3) {
					// Composite Images
					ImageGroup composite = ((ImageProject) parent).getCompositeGroup();
					// An empty Composite group gives up its slot, so Trash moves up one index,
					// matching the count from getChildCount.
					if (composite.getImages().size() > 0) {
						child = composite;
					} else {
						child = project.getTrashGroup();
					}
				} else {
					// Trash
					child = project.getTrashGroup();
				}
			} else if (parent instanceof ImageGroup) {
				// Out-of-range indexes and unknown parents return null.
				if (index < ((ImageGroup) parent).getImageNames().size()) {
					child = ((ImageGroup) parent).getImages().get(index);
				}
			} else if (parent instanceof String) {
				// only All Images is handled by strings.
				if (((String) parent).equalsIgnoreCase("All Images")) {
					if (index < project.getAllImagesList().size()) {
						child = project.getAllImagesList().get(index);
					}
				}
			}

			return child;
		}

		/**
		 * Method for obtaining the index of an image. getIndexOfChild handles
		 * both image groups and the overall project.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			int index = -1;
			if (parent instanceof ImageProject) {
				if (child instanceof String) {
					// "All Images"
					if (((String) child).equalsIgnoreCase("All Images")) {
						index = 0;
					}
				}
				// Image Lists
				int rankingCount = countImages(parent);
				// Rankings and groups are matched by identity, with the same offsets getChild
				// uses. Any child not matched here yields -1.
				for (int i = 0; i < rankingCount && index == -1; i++) {
					if (child == ((ImageProject) parent).getRankings()
							.get(i)) {
						index = i + 1;
					}
				}
				// Groups
				for (int i = 0; i < ((ImageProject) parent).getGroups().length && index == -1; i++) {
					if (child == ((ImageProject) parent).getGroups()[i]) {
						index = i + rankingCount + 1;
					}
				}
			} else if (parent instanceof ImageGroup) {
				index = ((ImageGroup) parent).getImageNames().indexOf(child);
			} else if (parent instanceof String) {
				// "All Images"
				if (((String) parent).equalsIgnoreCase("All Images")) {
					index = project.getAllImagesList().indexOf(child);
				}
			}

			return index;
		}

		/**
		 * gets the child count of an item.
		 * 
		 * @param parent
		 */
		public int getChildCount(Object parent) {
			// Stays -1 for any parent type not handled below.
			int count = -1;
			if (parent instanceof ImageProject) {
				// There are four fixed children: All Images, Ungrouped, aux and Trash. Composite
				// adds one only while it has images. Keep this in step with getChild.
				count = ((ImageProject) parent).getGroups().length + 4;
				count += countImages(parent);
				if (((ImageProject) parent).getCompositeGroup().getImages()
						.size() > 0) {
					count++;
				}
			} else if (parent instanceof ImageGroup) {
				count = ((ImageGroup) parent).getImageNames().size();
			} else if (parent instanceof String) {
				if (((String) parent).equalsIgnoreCase("All Images")) {
					count = project.getAllImagesList().size();
				}
			}

			return count;
		}

		/**
		 * Leaf methods returns true if its an ImageItem.
		 */
		public boolean isLeaf(Object node) {
			return node instanceof ImageItem;
		}

		// this one is not implemented.
		public void valueForPathChanged(TreePath path, Object newValue) {
		}

		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}

		/**
		 * Registers listeners to all image groups so they generate a group
		 * changed event.
		 */
		public void registerListeners() {
			// Every group shown in the tree, including the fixed ones and the rankings, reports
			// its changes to this model.
			Object[] groups = project.getGroups();
			for (int i = 0; i < groups.length; i++) {
				((ImageGroup) groups[i]).addListener(this);
			}
			project.getTrashGroup().addListener(this);
			project.getAuxGroup().addListener(this);
			project.getUngroupedGroup().addListener(this);
			project.getCompositeGroup().addListener(this);
			project.getAllImagesGroup().addListener(this);

			ArrayList rankings = project.getRankings();
			for (Iterator iter = rankings.iterator(); iter.hasNext();) {
				((ImageGroup) iter.next()).addListener(this);
			}
		}

		/**
		 * Implementation of ImageGroupListChanged.onProjectChanged(). Calls
		 * reload() which regenerates all the listeners on all the groups and
		 * forces the tree model to rebuild.
		 */
		public void onProjectChanged(ImageProject project) {
			reload();
		}

		/**
		 * Implementation of ImageGroupListener.onGroupChanged(). Since the
		 * project object doesn't change, the tree needs to do a structural
		 * change which marks the ImageProject object as changed so when we
		 * cheat and create a TreeModelEvent using the project rather than the
		 * group, it registers the event ok.
		 */
		public void onGroupChanged(ImageGroup group) {
			TreeModelListener listener = null;
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				listener = (TreeModelListener) iter.next();
				// The event path ends at the changed group, so only that group's subtree is
				// rebuilt. The project is the source because the group's parent object does not
				// change.
				listener.treeStructureChanged(new TreeModelEvent(project,
						new Object[] { project, group }));
			}
		}

		/**
		 * reloads all the listeners and forces the tree to rebuild.
		 */
		public void reload() {
			// Listeners are registered again before the event, so groups added since the last load
			// are observed too.
			registerListeners();
			TreeModelListener listener = null;
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				listener = (TreeModelListener) iter.next();
				listener.treeStructureChanged(new TreeModelEvent(project,
						new Object[] { project }));
			}
		}
	}
}
