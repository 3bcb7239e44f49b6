/*
 * Scrolling list of the tasks waiting in the queue, plus the worker's current task as an extra
 * entry of priority 0. Queue add/remove events and worker start/finish events each rebuild the
 * entries, sort them in reverse natural order and restore the selection. getSelectedTasks and
 * getAllTasks unwrap entries back to tasks for the cancel buttons.
 */
package com.torberel.core.importer;

import com.torberel.core.queue.PriorityQueue;
import com.torberel.core.queue.QueueListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ImportQueuePanel extends JPanel implements QueueListener, ImportItemListener {
	
	private PriorityQueue queue = null;
	
	private JList list = null;
	
	/**
	 * Task the worker is running; it has left the queue, so it is added to the listing by hand.
	 */
	private ImportTask current = null;
	
	
	public ImportQueuePanel(PriorityQueue queue, ImportWorker worker) {
		this.queue = queue;
		this.queue.addListener(this);
		worker.addListener(this);
		
		list = new JList(new PriorityQueueListModel(entries()));
		setLayout(new BorderLayout());
		add(new JScrollPane(list), BorderLayout.CENTER);
	}
	
	public void onAdded() {
		refresh();
	}
	
	public void onRemoved() {
		refresh();
	}
	
	public void onItemStarted(ImportTask task) {
		this.current = task;
		refresh();
	}
	
	public void onItemFinished(ImportTask item) {
		this.current = null;
		refresh();
	}
	
	/**
	 * The list is rebuilt on each change. The prior selection is restored by matching entries with
	 * equals, so it survives reordering. Called from the queue's and the worker's threads, it runs
	 * on the event thread.
	 */
	private void refresh() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refresh();
				}
			});
			return;
		}
		Object[] selected = list.getSelectedValues();
		List selectedItems = new ArrayList();
		List droppedItems = new ArrayList();
		for (int i = 0; i < selected.length; i++) {
			selectedItems.add(selected[i]);
		}
		List listedItems = entries();
		
		// keep only the selected entries that are still listed
		for (Iterator i = selectedItems.iterator(); i.hasNext();) {
			Object item = i.next();
			if (!listedItems.contains(item))
				droppedItems.add(item);
		}
		// Dropped items are removed in a second pass, since removing from selectedItems while
		// iterating it would throw ConcurrentModificationException.
		for (Iterator i = droppedItems.iterator(); i.hasNext();)
			selectedItems.remove(i.next());
		((PriorityQueueListModel)list.getModel()).setItems(listedItems);
		int[] indices = new int[selectedItems.size()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = listedItems.indexOf(selectedItems.get(i));
		list.setSelectedIndices(indices);
	}
	
	/**
	 * Reads the queue's entries under the queue's lock; the current task is inserted first with
	 * priority 0, but the model's sort decides where it ends up.
	 */
	private List entries() {
		List items;
		synchronized (queue) {
			items = queue.getEntries();
		}
		if (current != null)
			items.add(0, new PriorityQueue.Entry(0, current));
		return items;
	}
	
	public List getSelectedTasks() {
		List tasks = new ArrayList();
		Object[] items = list.getSelectedValues();
		for (int i = 0; i < items.length; i++)
			tasks.add(((PriorityQueue.Entry)items[i]).getValue());
		return tasks;
	}
	
	/**
	 * Reads a fresh listing, so it includes tasks added since the last refresh and the current
	 * task, in unsorted order rather than the on-screen order.
	 */
	public List getAllTasks() {
		List tasks = new ArrayList();
		for (Iterator i = entries().iterator(); i.hasNext();)
			tasks.add(((PriorityQueue.Entry)i.next()).getValue());
		return tasks;
	}
	
	private class PriorityQueueListModel extends AbstractListModel {
		
		/**
		 * Variables
		 */
		private List items = null;
		
		
		public PriorityQueueListModel(List items) {
			this.items = null;
			setItems(items);
		}
		
		/**
		 * Sorts the given list in place, then tells the JList that every row may have changed.
		 */
		public void setItems(List items) {
			this.items = items;
			Collections.sort(this.items, Collections.reverseOrder());
			fireContentsChanged(this, 0, this.items.size() - 1);
		}
		
		public Object getElementAt(int index) {
			return items.get(index);
		}
		
		public int getSize() {
			return items.size();
		}
		
	}
	
}
