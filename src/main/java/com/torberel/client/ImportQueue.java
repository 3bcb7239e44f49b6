package com.torberel.client;

import com.torberel.core.queue.BlockingPriorityQueue;
import com.torberel.core.queue.PriorityQueue;
import com.torberel.utils.ImageItem;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

/**
 * The thread that makes the project's copies of imported images, one after the other: the
 * low-res copy and the thumbnail from the original file each image was queued with. It can be
 * paused while images are being added and resumed afterwards.
 */
public class ImportQueue extends Thread {

	/** Put at the top to end the thread. */
	private static final Object STOP = new Object();

	private ImageProject project;
	private BlockingPriorityQueue queue = new BlockingPriorityQueue();
	/** ImageItem -> the File it is imported from. */
	private HashMap sources = new HashMap();
	/** The image being imported, or null; guarded by sources. */
	private ImageItem current = null;
	private boolean paused = false;
	private ImportListener listener = null;

	public ImportQueue(ImageProject project) {
		super("Import queue");
		this.project = project;
		setDaemon(true);
	}

	public void enqueue(ImageItem image, File file) {
		put(image, file, PriorityQueue.PRIORITY_NORMAL);
	}

	/**
	 * Queues the image before the ones waiting.
	 */
	public void enqueueFirst(ImageItem image, File file) {
		put(image, file, PriorityQueue.PRIORITY_NORMAL + 1);
	}

	private void put(ImageItem image, File file, int priority) {
		synchronized (sources) {
			sources.put(image, file);
		}
		queue.put(image, priority);
		fireUpdate();
	}

	/**
	 * Holds the images queued from now on until resumeImport.
	 */
	public void prepare() {
		pause();
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resumeImport() {
		paused = false;
		notifyAll();
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	public synchronized boolean isRunning() {
		return !paused;
	}

	/**
	 * Whether no image is waiting or being imported.
	 */
	public boolean isFinished() {
		synchronized (sources) {
			return sources.isEmpty();
		}
	}

	public int size() {
		return queue.size();
	}

	/**
	 * 0 while the image waits or is being imported, -1 otherwise.
	 */
	public int queueStatusOf(ImageItem image) {
		synchronized (sources) {
			return sources.containsKey(image) ? 0 : -1;
		}
	}

	/**
	 * Drops a waiting image, such as one that went to the trash.
	 */
	public void removeImage(ImageItem image) {
		if (queue.remove(image)) {
			synchronized (sources) {
				sources.remove(image);
			}
			fireUpdate();
		}
	}

	public void setImportListener(ImportListener listener) {
		this.listener = listener;
	}

	public void fireUpdate() {
		ImportListener l = listener;
		if (l != null)
			l.onQueueUpdate(this);
	}

	/**
	 * Ends the thread once the image being imported is done; waiting images are dropped.
	 */
	public void shutdown() {
		synchronized (sources) {
			queue.clear();
			sources.keySet().retainAll(Collections.singleton(current));
		}
		queue.put(STOP, Integer.MAX_VALUE);
		resumeImport();
		fireUpdate();
	}

	public void run() {
		while (true) {
			Object next = queue.take();
			if (next == STOP)
				return;
			ImageItem image = (ImageItem) next;
			File file;
			synchronized (sources) {
				if (!sources.containsKey(image))
					continue;
				current = image;
			}
			synchronized (this) {
				while (paused) {
					try {
						wait();
					}
					catch (InterruptedException e) {
					}
				}
			}
			synchronized (sources) {
				file = (File) sources.get(image);
			}
			try {
				image.reloadImage(file);
			}
			catch (Throwable e) {
				System.err.println("Could not import " + file + " into " + project + ": " + e);
			}
			synchronized (sources) {
				sources.remove(image);
				current = null;
			}
			fireUpdate();
		}
	}
}
