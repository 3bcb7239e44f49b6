/*
 * Wires an import queue, a worker on its own thread and a control panel inside a non-modal dialog
 * owned by the given window, and acts on the panel's toggle and cancel events. Tasks enter through
 * enqueue at their own priority, and the worker takes them from the queue one by one. The worker
 * thread starts in the constructor, so work can begin before the dialog is shown.
 */
package com.torberel.core.importer;

import com.torberel.core.queue.BlockingPriorityQueue;
import com.torberel.core.queue.PriorityQueue;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;

public class ImportManager implements ImportCompletionListener {
	
	/**
	 * Constants
	 */
	private static final String TITLE = "Import Manager";
	
	
	/**
	 * Variables
	 */
	private PriorityQueue queue = null;
	
	private ImportWorker worker = null;
	
	private ImportControlPanel panel = null;
	
	private JDialog dialog = null;
	
	
	public ImportManager(Frame owner) {
		this(owner, TITLE);
	}
	
	public ImportManager(Dialog owner) {
		this(owner, TITLE);
	}
	
	public ImportManager(Frame owner, String title) {
		this((Window)owner, title);
	}
	
	public ImportManager(Dialog owner, String title) {
		this((Window)owner, title);
	}
	
	/**
	 * Only Frame and Dialog owners arrive through the public constructors, so the cast in the else
	 * branch holds.
	 */
	private ImportManager(Window owner, String title) {
		queue = new BlockingPriorityQueue();
		worker = new ImportWorker(queue);
		panel = new ImportControlPanel(queue, worker);
		panel.addListener(this);
		if (owner instanceof Frame)
			dialog = new JDialog((Frame)owner, title);
		else
			dialog = new JDialog((Dialog)owner, title);
		dialog.getContentPane().add(panel);
		dialog.setSize(350, 240);
		new Thread(worker, "Lightroom Import Listener").start();
	}
	
	public void setVisible(boolean visible) {
		Dimension parentSize = dialog.getParent().getSize();
		Point parentLocation = dialog.getParent().getLocation();
		Dimension dialogSize = dialog.getSize();
		// Places the dialog 20 pixels in from the owner's top-right corner: an owner at x 100 and
		// 800 wide with the 350-wide dialog gives x 100 + 800 - 350 - 20 = 530.
		Point location = new Point(parentLocation.x + parentSize.width - dialogSize.width - 20, parentLocation.y + 20);
		dialog.setLocation(location);
		dialog.setVisible(visible);
		dialog.toFront();
		int state = worker.getState();
		// resume the worker when it is pausing (3) or paused (4)
		if (visible && (state == 3 || state == 4))
			worker.resume();
	}
	
	public void enqueue(ImportTask task) {
		queue.put(task, task.getPriority());
	}
	
	public void addListener(ImportItemListener l) {
		worker.addListener(l);
	}
	
	public void removeListener(ImportItemListener l) {
		worker.removeListener(l);
	}
	
	public void onToggle() {
		// Holding the worker's lock keeps the state check and the pause or resume as one step for
		// any code that also synchronizes on the worker.
		synchronized (worker) {
			// pause a running (1) worker, otherwise resume it
			if (worker.getState() == 1)
				worker.pause();
			else
				worker.resume();
		}
	}
	
	/**
	 * Each task is marked cancelled first; a task the queue removes is also cleaned up here, while
	 * one already taken by the worker is only marked. Locking the task keeps both steps together
	 * for code that also locks it.
	 */
	public void onCancel(List tasks) {
		for (Iterator i = tasks.iterator(); i.hasNext();) {
			ImportTask task = (ImportTask)i.next();
			synchronized (task) {
				task.cancel();
				if (queue.remove(task))
					task.cleanup();
			}
		}
	}
	
	public int getState() {
		return worker.getState();
	}
	
}
