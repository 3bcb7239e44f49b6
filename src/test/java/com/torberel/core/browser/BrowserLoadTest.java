/*
 * Checks both browser implementations against a temporary HTML page. JdicBrowser queues its events
 * on a BlockingPriorityQueue that a daemon BrowserEventPump thread delivers to listeners, while
 * WebKitBrowser starts loading only once its component has been painted. A Recorder listener logs
 * each event as name=data in arrival order and releases a latch when an event of a chosen id
 * arrives, so each test waits on that latch and then compares the whole log.
 */
package com.torberel.core.browser;

import static org.junit.Assert.*;

import com.torberel.core.queue.BlockingPriorityQueue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Both Browser implementations load a local page and report it to their listeners. */
public class BrowserLoadTest {

	static class Recorder implements BrowserListener {
		/**
		 * Events are added on the browser's or pump's thread while the test thread reads the list,
		 * hence the copy-on-write list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();
		final CountDownLatch done;
		final int doneId;
		final Browser browser;
		/**
		 * Written on the listener's thread and read by the test thread after the latch, hence
		 * volatile.
		 */
		volatile URL urlAtStart;

		Recorder(Browser browser, int doneId) {
			this.browser = browser;
			this.doneId = doneId;
			this.done = new CountDownLatch(1);
		}

		void note(String name, BrowserEvent e) {
			events.add(name + "=" + e.getData());
			// Only the id given to the constructor releases the latch, and it counts down once, so
			// later events of that id change nothing.
			if (e.getId() == doneId) done.countDown();
		}

		public void onDocumentReady(BrowserEvent e) { note("ready", e); }
		/**
		 * Records the browser's URL at the moment loading starts, so a test can check it is set by
		 * then.
		 */
		public void onLoadStarted(BrowserEvent e) { urlAtStart = browser.getURL(); note("started", e); }
		public void onLoadFinished(BrowserEvent e) { note("finished", e); }
		public void onLoadProgress(BrowserEvent e) { note("progress", e); }
		public void onLoadError(BrowserEvent e) { note("error", e); }
		public void onStatusChange(BrowserEvent e) { note("status", e); }
		public void onTitleChanged(BrowserEvent e) { note("title", e); }
		public void onTitleReset(BrowserEvent e) { note("titleReset", e); }
		public void onNavigate(BrowserEvent e) { note("navigate", e); }
	}

	private static URL page() throws Exception {
		File f = File.createTempFile("page", ".html");
		f.deleteOnExit();
		// The hidden photog_id input gives getHTML a known fragment to find.
		Files.write(f.toPath(), "<html><head><title>Studio page</title></head><body><input type=hidden name=photog_id value=42>Hello</body></html>".getBytes("UTF-8"));
		return f.toURI().toURL();
	}

	private static JdicBrowser jdic(BlockingPriorityQueue queue, final boolean allow) {
		JdicBrowser browser = new JdicBrowser(queue) {
			// With allow false nothing is opened; with allow true the superclass decides.
			protected boolean willOpenURL(URL url) {
				return allow && super.willOpenURL(url);
			}
		};
		Thread pump = new Thread(new BrowserEventPump(queue, browser));
		// Marked daemon so the pump thread does not keep the JVM alive after the tests.
		pump.setDaemon(true);
		pump.start();
		return browser;
	}

	private static void paint(final Component view) throws Exception {
		// Sizing the component and painting it on the event thread into an off-screen 200 x 100
		// image gives it its first paint.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view.setSize(200, 100);
				view.paint(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
			}
		});
	}

	@Test
	public void jdicBrowserPumpsLoadEventsToListeners() throws Exception {
		URL url = page();
		JdicBrowser browser = jdic(new BlockingPriorityQueue(), true);
		Recorder rec = new Recorder(browser, BrowserEvent.STATUS_CHANGED);
		browser.addListener(rec);
		// The listener is added twice, yet the expected log holds each event once, so adding the
		// same listener again must not deliver its events twice.
		browser.addListener(rec);
		browser.setURL(url);
		assertTrue(rec.done.await(10, TimeUnit.SECONDS));
		assertEquals("[started=null, finished=null, status=null]", rec.events.toString());
		assertEquals(url, browser.getURL());
		assertTrue(browser.getHTML().contains("name=photog_id value=42"));
	}

	@Test
	public void jdicBrowserOpensNothingItsSubclassRefuses() throws Exception {
		BlockingPriorityQueue queue = new BlockingPriorityQueue();
		JdicBrowser browser = jdic(queue, false);
		browser.setURL(page());
		// A refused URL is not kept and no event is queued.
		assertNull(browser.getURL());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void webKitBrowserLoadsOnFirstPaint() throws Exception {
		final URL url = page();
		final WebKitBrowser browser = new WebKitBrowser();
		Recorder rec = new Recorder(browser, BrowserEvent.LOAD_FINISHED);
		browser.addListener(rec);
		browser.setURL(url);
		// Before the first paint the browser reports no URL; loading waits for the paint.
		assertNull(browser.getURL());
		paint(browser.asComponent());
		assertTrue(rec.done.await(10, TimeUnit.SECONDS));
		assertEquals(url, rec.urlAtStart);
		// WebKitBrowser carries the URL as data for start and finish and the page title for the
		// title event, with no status events.
		assertEquals("[started=" + url + ", title=Studio page, finished=" + url + "]", rec.events.toString());
		assertTrue(browser.getHTML().contains("Hello"));
	}

	@Test
	public void webKitBrowserReportsAMissingPage() throws Exception {
		// The nanoTime suffix gives a file name that does not exist.
		File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-page-" + System.nanoTime() + ".html");
		final WebKitBrowser browser = new WebKitBrowser();
		Recorder rec = new Recorder(browser, BrowserEvent.LOAD_ERROR);
		browser.addListener(rec);
		// Painting first means loading starts at setURL; the missing file then gives started
		// followed by error, both carrying the URL.
		paint(browser.asComponent());
		browser.setURL(missing.toURI().toURL());
		assertTrue(rec.done.await(10, TimeUnit.SECONDS));
		String u = missing.toURI().toURL().toExternalForm();
		assertEquals("[started=" + u + ", error=" + u + "]", rec.events.toString());
	}
}
