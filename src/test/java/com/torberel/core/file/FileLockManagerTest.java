/*
 * Tests a lock on one project file shared by two FileLockManager instances, each given an
 * OwnerStore that records its owner's name. A successful lock() returns null and leaves a ".lock"
 * and a ".info" file beside the project. A refused lock() returns the holder's store, read back
 * from the info file. unlock() removes both files, after which the other manager can lock, and
 * lock(true) blocks until the holder unlocks.
 */
package com.torberel.core.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two owners of one project file: the first gets the lock, the second is refused and reads who
 * holds it, or waits until it is released.
 */
public class FileLockManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Keeps the owner's name in the info file, as the lock holders of the program do. */
	static class OwnerStore extends FileStore {
		/**
		 * The owner is put into the store at construction, so the manager has a name to write into
		 * the info file when it locks.
		 */
		OwnerStore(String owner) {
			put("owner", owner);
		}

		/**
		 * Replaces the stored owner with the one read from a holder's info file;
		 * Properties.getProperty gives null when the key is absent.
		 */
		public void read(File file) throws IOException {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(file);
			p.load(in);
			in.close();
			put("owner", p.getProperty("owner"));
		}

		/**
		 * Writes only the "owner" key as a Properties text file; the cast requires the value
		 * stored under "owner" to be a String.
		 */
		public void write(File file) throws IOException {
			Properties p = new Properties();
			p.setProperty("owner", (String) get("owner"));
			FileOutputStream out = new FileOutputStream(file);
			p.store(out, null);
			out.close();
		}
	}

	@Test
	public void secondOwnerIsRefusedUntilTheFirstUnlocks() throws IOException {
		File project = new File(tmp.getRoot(), "project.xml");
		FileLockManager first = new FileLockManager(new OwnerStore("first"), project);
		FileLockManager second = new FileLockManager(new OwnerStore("second"), project);

		assertNull(first.lock());
		assertTrue(new File(tmp.getRoot(), "project.xml.lock").exists());
		assertTrue(new File(tmp.getRoot(), "project.xml.info").exists());

		// The refused manager gets the holder's data instead of null, so holder.get("owner") is
		// the first manager's name, "first".
		Map holder = second.lock();
		assertNotNull(holder);
		assertEquals("first", holder.get("owner"));

		// A manager that already holds the lock throws FileLockException on a repeated lock()
		// rather than returning a holder.
		try {
			first.lock();
			fail("a second lock through the same manager must fail");
		} catch (FileLockException expected) {
		}

		first.unlock();
		assertFalse(new File(tmp.getRoot(), "project.xml.lock").exists());
		assertFalse(new File(tmp.getRoot(), "project.xml.info").exists());

		assertNull(second.lock());
		second.unlock();
	}

	@Test
	public void waitingOwnerGetsTheLockWhenReleased() throws Exception {
		File project = new File(tmp.getRoot(), "product.xml");
		FileLockManager first = new FileLockManager(new OwnerStore("first"), project);
		final FileLockManager second = new FileLockManager(new OwnerStore("second"), project);
		assertNull(first.lock());

		final Object[] result = { "not run" };
		Thread waiter = new Thread() {
			public void run() {
				try {
					result[0] = second.lock(true);
				} catch (IOException e) {
					result[0] = e;
				}
			}
		};
		waiter.start();
		// If the thread is still alive after 800 ms, lock(true) is waiting rather than returning
		// or throwing.
		waiter.join(800);
		assertTrue("the second owner waits while the first holds the lock", waiter.isAlive());

		first.unlock();
		// Unlocking lets the waiting lock(true) return null; result[0] would still be "not run" if
		// it never returned, or would hold the IOException it threw.
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		assertNull(result[0]);
		second.unlock();
	}
}
