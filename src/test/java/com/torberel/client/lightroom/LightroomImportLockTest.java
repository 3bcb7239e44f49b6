/*
 * Two BlockingPriorityQueues, each drained by its own ImportWorker on a daemon thread, share one
 * export file. The first job is held inside performImport by a latch, so its lock file exists
 * while the second queue takes the same file and then a different one. The second queue must fail
 * the locked export with status 1 and import the other with status 0, deleting that file. After
 * the latch is released the first job finishes with status 0 and the lock and info files beside
 * the export are gone.
 */
package com.torberel.client.lightroom;

import static org.junit.Assert.*;

import com.torberel.core.importer.ImportItemListener;
import com.torberel.core.importer.ImportTask;
import com.torberel.core.importer.ImportWorker;
import com.torberel.core.queue.BlockingPriorityQueue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two import queues (two programs watching one export folder) get the same export: the file lock
 * lets one import it, the other fails and its queue goes on with the next export.
 */
public class LightroomImportLockTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An import that records that it ran; with a release latch it holds on until released. */
	static class Export extends LightroomImportJob {
		/**
		 * Counted down on entry to performImport, which tells the test the worker is inside the
		 * import and the lock is held.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		/**
		 * Left null, performImport returns at once; set, it waits until counted down or 10 seconds
		 * pass.
		 */
		CountDownLatch release = null;
		/**
		 * Volatile because the worker thread writes it and the test thread reads it.
		 */
		volatile boolean imported;

		Export(File file) {
			super(0, file);
		}

		protected void notifyListeners() {
		}

		protected void performImport() {
			started.countDown();
			try {
				if (release != null)
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Reached after the wait even on timeout or interrupt, so a stuck test still ends.
			imported = true;
		}

		protected void onCleanup() {
		}
	}

	private static CountDownLatch startWorker(BlockingPriorityQueue queue, int items) {
		// Counts down once per finished item, so a count of 2 waits for two items whatever their
		// outcome.
		final CountDownLatch finished = new CountDownLatch(items);
		ImportWorker worker = new ImportWorker(queue);
		worker.addListener(new ImportItemListener() {
			public void onItemStarted(ImportTask item) {
			}

			public void onItemFinished(ImportTask item) {
				finished.countDown();
			}
		});
		Thread t = new Thread(worker);
		// Daemon, so a worker still waiting on its queue does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		return finished;
	}

	@Test
	public void oneOfTwoImportersTakesTheExport() throws Exception {
		File exportA = tmp.newFile("ProjectImport1.xml");
		File exportB = tmp.newFile("ProjectImport2.xml");

		BlockingPriorityQueue queue1 = new BlockingPriorityQueue();
		CountDownLatch done1 = startWorker(queue1, 1);
		Export first = new Export(exportA);
		first.release = new CountDownLatch(1);
		queue1.put(first, first.getPriority());
		assertTrue(first.started.await(5, TimeUnit.SECONDS));
		// The lock is a file named after the export plus ".lock", present while the first import
		// is held.
		assertTrue(new File(exportA.getPath() + ".lock").exists());

		BlockingPriorityQueue queue2 = new BlockingPriorityQueue();
		// Both the second try at exportA and the import of exportB must finish before checking.
		CountDownLatch done2 = startWorker(queue2, 2);
		Export second = new Export(exportA);
		Export next = new Export(exportB);
		queue2.put(second, second.getPriority());
		queue2.put(next, next.getPriority());
		assertTrue(done2.await(10, TimeUnit.SECONDS));

		assertFalse("the locked export is not imported twice", second.imported);
		assertEquals(1, second.getResult().getStatus());
		assertTrue("the queue goes on after the failed import", next.imported);
		assertEquals(0, next.getResult().getStatus());
		assertFalse(exportB.exists());

		first.release.countDown();
		assertTrue(done1.await(10, TimeUnit.SECONDS));
		assertTrue(first.imported);
		assertEquals(0, first.getResult().getStatus());
		// Once the first import ends, its lock file and the ".info" file beside the export are
		// both removed.
		assertFalse(new File(exportA.getPath() + ".lock").exists());
		assertFalse(new File(exportA.getPath() + ".info").exists());
	}
}
