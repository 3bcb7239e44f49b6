package com.torberel.core.design;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A set of image groups in a studio application.
 */
public class GroupSelection {
	// Design containing images and groups.
	private ImageProject design = null;
	// Collection of image groups for a design layout.
	private Set groups = null;
	// A list model containing just groups.
	private GroupListModel groupModel = null;
		/**
		 * Constructs a group selection.
		 */
		public GroupSelection(ImageProject doc) {
			// Starts with an empty selection; addGroup fills it later.
			initialize(doc, null);
		}
		/**
		 * Constructs a group selection.
		 */
		public GroupSelection(ImageProject doc, ImageGroup [] sel) {
			initialize(doc, sel);
		}
		/**
		 * Constructs a group selection for an image document.
		 * @param doc document containing image groups
		 * @param sel set of image groups that have been selected
		 */
		private void initialize(ImageProject doc, ImageGroup [] sel) {
			design = doc;
			// Install the selected images.
			groups = new HashSet();
			// A null array leaves the set empty. Repeated entries in sel collapse to one, since
			// the set is a HashSet.
			if (sel != null) {
				for (int i = 0 ; i < sel.length ; i++)
					groups.add(sel[i]);
			}
			// Initialize the group list model.
			groupModel = new GroupListModel();
		}
		/**
		 * Gets the group list model.
		 */
		GroupListModel getGroupModel() { return groupModel; }
		/**
		 * Get the number of groups.
		 */
		public int getGroupCount() { return groups.size(); }
		/**
		 * Adds a group to the list of selected groups.
		 * @param group image group added to list
		 */
		public boolean addGroup(ImageGroup group) {
			// Set.add returns false for a group already selected, so listeners hear only about
			// real changes.
			boolean added = groups.add(group);
			if (added)
				getGroupModel().fireTreeStructureChanged(GroupSelection.this);
			return added;
		}
		/**
		 * Removes a group from the list of selected groups.
		 * @param group image group removed from list
		 */
		public boolean removeGroup(Object group) {
			// As in addGroup, a group that was not selected changes nothing and fires no event.
			boolean removed = groups.remove(group);
			if (removed)
				getGroupModel().fireTreeStructureChanged(GroupSelection.this);
			return removed;
		}
		/**
		 * Finds an image group by name.
		 * @param name name of image group
		 */
		public ImageGroup findGroup(String name) {
			ImageGroup ret = null;
			// The loop does not stop at the first match. If names repeat, the last group visited
			// wins, and HashSet order is not fixed. name must not be null, as equals is called on
			// it.
			for (Iterator it = groups.iterator() ; it.hasNext() ; ) {
				ImageGroup group = (ImageGroup)it.next();
				if (name.equals(group.getName()))
					ret = group;
			}
			return ret;
		}

		/**
		 * Static accessors through which the inner model reads the selection.
		 */
		static Set getGroups(GroupSelection selection) { return selection.groups; }
		static ImageProject getDesign(GroupSelection selection) { return selection.design; }
		/**
	 	 * List and tree model of the selected image groups.
	 	 */
		public class GroupListModel implements ListModel, TreeModel {
			// Set of listeners notified when list elements are modified.
			private Vector listDataListeners;
			// Set of listeners notified when tree structure is modified.
			private Vector treeListeners;
			final GroupSelection owner;
			/**
			 * Constructs the group model.
			 */
			public GroupListModel() {
				owner = GroupSelection.this;
				listDataListeners = new Vector();
				treeListeners = new Vector();
			}
			/**
			 * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
			 */
			public void addListDataListener(ListDataListener l) { listDataListeners.add(l); }
			/**
			 * @see javax.swing.ListModel#getElementAt(int)
			 */
			public Object getElementAt(int index) {
				Object ret = null;
				// Index order follows HashSet iteration, so an index may point elsewhere after any
				// add or remove. An index out of range gives null rather than an exception.
				if (getGroups(owner) != null && index >= 0 && index < getGroups(owner).size())
					ret = getGroups(owner).toArray()[index];
				return ret;
			}
			/**
			 * @see javax.swing.ListModel#getSize()
			 */
			public int getSize() { return getGroups(owner).size(); }
			/**
			 * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
			 */
			public void removeListDataListener(ListDataListener l) { listDataListeners.remove(l); }
			/**
			 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
			 */
			public void addTreeModelListener(TreeModelListener l) { treeListeners.add(l); }
			/**
			 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
			 */
			public Object getChild(Object parent, int index) {
				Object ret = null;
				Object [] list = null;
				if (parent instanceof ImageProject)
					list = getGroups(owner).toArray();
				else if (parent instanceof ImageGroup)
					list = ((ImageGroup)parent).getImages().toArray();
				// An index out of range throws here. A parent that is neither the project nor a
				// group gives null.
				if (list != null)
					ret = list[index];
				return ret;
			}
			/**
			 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
			 */
			public int getChildCount(Object parent) {
				int n = 0;
				// The project's children are the selected groups. A group counts its image names.
				// Any other node has none.
				if (parent instanceof ImageProject)
					n = getGroups(owner).size();
				else if (parent instanceof ImageGroup)
					n = ((ImageGroup)parent).getImageNames().size();
				return n;
			}
			/**
			 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
			 */
			public int getIndexOfChild(Object parent, Object child) {
				int n = 0;
				// A node asked for its own index gets 0. A child that is not found yields -1.
				if (parent != child) {
					n = -1;
					Object [] list = null;
					if (parent instanceof ImageProject)
						list = getGroups(owner).toArray();
					else if (parent instanceof ImageGroup)
						list = ((ImageGroup)parent).getImages().toArray();
					for (int i = 0 ; n == -1 && i < list.length ; i++) {
						if (list[i] == child)
							n = i;
					}
				}
				return n;
			}
			/**
			 * @see javax.swing.tree.TreeModel#getRoot()
			 */
			public Object getRoot() { return getDesign(owner); }
			/**
			 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
			 */
			public boolean isLeaf(Object node) {
				boolean b = false;
				// The root becomes a leaf once no group is selected.
				if (node instanceof ImageProject)
					b = getGroups(owner).size() == 0;
				else if (node instanceof ImageGroup)
					b = ((ImageGroup)node).getImageNames().size() == 0;
				else if (node instanceof ImageItem)
					b = true;
				return b;
			}
			/**
			 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
			 */
			public void removeTreeModelListener(TreeModelListener l) { treeListeners.remove(l); }
			/**
			 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
			 */
			public void valueForPathChanged(TreePath path, Object value) {
				System.out.println("FolioLayout.valueForPathChanged()");
				System.out.println("*** valueForPathChanged : "+path+" --> "+value);
			}
			protected void fireTreeStructureChanged(Object node) {
				// The event path holds only the object passed in. Every tree listener gets
				// treeStructureChanged with it.
				TreeModelEvent e = new TreeModelEvent(this, new Object [] { node });
				for (Iterator it = treeListeners.iterator() ; it.hasNext() ; )
					((TreeModelListener)it.next()).treeStructureChanged(e);
				ListDataEvent le = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize());
				for (Iterator it = listDataListeners.iterator() ; it.hasNext() ; )
					((ListDataListener)it.next()).contentsChanged(le);
			}
		}
}
