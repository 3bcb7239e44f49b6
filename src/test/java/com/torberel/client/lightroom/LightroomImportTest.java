/*
 * Imports of Lightroom exports into a program started once for the whole class, so every test
 * shares that program, its welcome window and its first importer. Each export is made in a temp
 * folder as an XML file beside high, low and thumbs folders of jpegs, then renamed into the
 * watched import folder; a test then polls the welcome window's table for the project name. The
 * export file names differ across tests because they all land in the one watched folder. Finished
 * imports are checked through listeners on the ImportManager, their status 0 for success and 1 for
 * failure, and through the Import Manager window's queue list and progress bar.
 */
package com.torberel.client.lightroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectCache;
import com.torberel.client.ProjectManager;
import com.torberel.core.importer.ImportItemListener;
import com.torberel.core.importer.ImportManager;
import com.torberel.core.importer.ImportTask;
import com.torberel.core.importer.ImportTask2;
import com.torberel.core.importer.ProgressListener;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exports that Lightroom drops into the watched folder, with the plug-in installed before the
 * program starts and the lab and host chosen on the Lightroom preferences page.
 */
public class LightroomImportTest {

	private static Window welcome;

	@BeforeClass
	public static void start() throws Exception {
		File home = Ui.newHome();
		// user.home is pointed inside the fresh home before the plug-in folder is asked for, so
		// the folders made here stay inside it.
		System.setProperty("user.home", new File(home, "user").getPath());
		LightroomPlugin.getInstance().getPluginFolder().mkdirs();
		// The lab id "1" stored here is what the imported project's lab must report.
		AppSettings.getPrefsManager().setValue(LightroomPrefs.prefsName, LightroomPrefs.defaultLabIdKey, "1");
		// The default host is the local computer, by name and by root path.
		AppSettings.getPrefsManager().setValue(LightroomPrefs.prefsName, LightroomPrefs.defaultCreateHostNameKey, AppSettings.localComputer.getName());
		AppSettings.getPrefsManager().setValue(LightroomPrefs.prefsName, LightroomPrefs.defaultCreateHostPathKey, AppSettings.localComputer.getRoot().getPath());
		welcome = Ui.startProgram();
	}

	/**
	 * Writes an export of the named images (made here, each a jpeg) and gives its file; a
	 * malformed one names an image more that is not there.
	 */
	static File export(String name, String project, String[] images, boolean malformed) throws Exception {
		File dir = Files.createTempDirectory("export").toFile();
		String[] folders = { "high", "low", "thumbs" };
		for (int f = 0; f < folders.length; f++)
			for (int i = 0; i < images.length; i++) {
				// Every copy is a 60 by 40 orange jpeg, written once per folder per image name.
				BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				g.setColor(Color.orange);
				g.fillRect(0, 0, 60, 40);
				g.dispose();
				new File(dir, folders[f]).mkdirs();
				ImageIO.write(image, "jpg", new File(new File(dir, folders[f]), images[i]));
			}
		// Project name, paths and image names go into the XML as given, with no escaping, so they
		// must hold no XML special characters.
		StringBuffer xml = new StringBuffer("<LightroomProjectImportData><ProjectName>" + project + "</ProjectName>");
		xml.append("<HighResPath>" + new File(dir, "high") + "</HighResPath><LowResPath>" + new File(dir, "low") + "</LowResPath><ThumbnailPath>" + new File(dir, "thumbs") + "</ThumbnailPath>");
		for (int i = 0; i < images.length; i++)
			xml.append("<ProjectImage ImageName=\"" + images[i] + "\"/>");
		if (malformed)
			xml.append("<ProjectImage ImageName=\"missing.jpg\"/>");
		xml.append("</LightroomProjectImportData>");
		// The export file sits in the same temp folder as its image folders, named by the caller.
		File tmp = new File(dir, name);
		FileWriter out = new FileWriter(tmp);
		out.write(xml.toString());
		out.close();
		return tmp;
	}

	/** Moves the export into the watched folder, as Lightroom's plug-in puts it there. */
	static void drop(File export) {
		AppSettings.getImportFolder().mkdirs();
		// Fails the test if the move does not happen, for instance if renameTo cannot move across
		// file systems.
		assertTrue(export.renameTo(new File(AppSettings.getImportFolder(), export.getName())));
	}

	static File projectDir(String name) {
		// Returns the folder of the entry whose id equals the name, or null when none does.
		for (Iterator it = ProjectManager.create(false).getEntriesByName().values().iterator(); it.hasNext();) {
			ProjectManager.Entry entry = (ProjectManager.Entry) it.next();
			if (name.equals(entry.getId()))
				return entry.getFile();
		}
		return null;
	}

	static boolean listed(String project) {
		// Every cell of the welcome table is compared, so which column holds the project name does
		// not matter; a null cell compares as the text "null".
		JTable table = (JTable) Ui.find(welcome, JTable.class, null);
		for (int row = 0; row < table.getRowCount(); row++)
			for (int col = 0; col < table.getColumnCount(); col++)
				if (project.equals(String.valueOf(table.getValueAt(row, col))))
					return true;
		return false;
	}

	static void waitFor(String project) throws InterruptedException {
		// Waits up to 300 times 100 ms, about 30 seconds, and returns without failing; the caller
		// asserts.
		for (int i = 0; i < 300 && !listed(project); i++)
			Thread.sleep(100);
	}

	@Test
	public void exportBecomesProjectInTheWelcomeList() throws Exception {
		assertFalse(listed("Beach"));
		File export = export("ProjectImport1.xml", "Beach", new String[] { "a.jpg", "b.jpg" }, false);
		drop(export);
		waitFor("Beach");
		assertTrue("the new project is listed without a restart", listed("Beach"));
		// The export file is gone from the watched folder once imported.
		assertFalse(new File(AppSettings.getImportFolder(), export.getName()).exists());

		// Opened straight through the project cache and closed again at the end of the test.
		ImageProject project = ProjectCache.getInstance().openProject(projectDir("Beach"), null, false, null, true);
		assertEquals(2, project.getAllImagesList().size());
		// Images are keyed by their file names.
		assertTrue(project.getImageByKey("a.jpg").getLocalFile().exists());
		assertEquals("1", project.getLab().getLabId());
		ProjectCache.getInstance().closeProject(project);
	}

	@Test
	public void malformedExportIsReportedAndTheNextImported() throws Exception {
		File bad = export("ProjectImport2.xml", "Broken", new String[] { "c.jpg" }, true);
		File good = export("ProjectImport3.xml", "Forest", new String[] { "d.jpg" }, false);
		// A Vector, because the listener adds from the importer's thread while the test thread
		// reads.
		final List finished = new Vector();
		((ImportManager) ImageMain.instance.getImporters().iterator().next()).addListener(new ImportItemListener() {
			public void onItemStarted(ImportTask task) {
			}

			public void onItemFinished(ImportTask task) {
				// Records each finished import as its project name, a space and its status, for
				// instance "Broken 1".
				finished.add(((LightroomImportTarget) task.getResult()).getProjectName() + " " + task.getResult().getStatus());
			}
		});
		drop(bad);
		// Half a second between the drops puts the bad export ahead of the good one, which the
		// order asserted below relies on.
		Thread.sleep(500);
		drop(good);
		waitFor("Forest");
		// the project may be listed before its import's end is told
		for (int i = 0; i < 300 && finished.size() < 2; i++)
			Thread.sleep(100);
		assertTrue(listed("Forest"));
		assertFalse(listed("Broken"));
		// The bad export fails with status 1, the good one succeeds with 0, in the order dropped.
		assertEquals(Arrays.asList(new String[] { "Broken 1", "Forest 0" }), finished);
		// Even the failed export is removed from the watched folder.
		assertFalse(new File(AppSettings.getImportFolder(), bad.getName()).exists());
	}

	@Test
	public void importManagerShowsQueueAndProgressAndPauses() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch go = new CountDownLatch(1);
		ImportManager manager = (ImportManager) ImageMain.instance.getImporters().iterator().next();
		// the first import waits after its first image until the test has pressed Pause
		manager.addListener(new ImportItemListener() {
			public void onItemStarted(ImportTask task) {
				// A progress listener is added to every import as it starts; the branch also runs
				// for River, but by then go is already open and the wait returns at once.
				task.addListener(new ProgressListener() {
					public void setRange(int min, int max) {
					}

					public void setText(String text) {
					}

					public void setValue(int value) {
						// A value of 1 comes after the first image, and the wait blocks the thread
						// that reports progress for up to 30 seconds.
						if (value == 1) {
							started.countDown();
							try {
								go.await(30, TimeUnit.SECONDS);
							}
							catch (InterruptedException e) {
							}
						}
					}
				});
			}

			public void onItemFinished(ImportTask task) {
			}
		});
		// Lake has three images, so pausing after its first leaves it mid-import while River waits
		// behind it.
		drop(export("ProjectImport4.xml", "Lake", new String[] { "e.jpg", "f.jpg", "g.jpg" }, false));
		drop(export("ProjectImport5.xml", "River", new String[] { "h.jpg" }, false));
		assertTrue(started.await(30, TimeUnit.SECONDS));
		Window window = Ui.waitForWindow("Import Manager");
		JList queue = (JList) Ui.find(window, JList.class, null);
		// the worker's starts and ends change the list on the event thread
		final List offEdt = new Vector();
		queue.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
			}

			public void intervalRemoved(ListDataEvent e) {
			}

			public void contentsChanged(ListDataEvent e) {
				// Records the thread name of any list change made off the event thread.
				if (!SwingUtilities.isEventDispatchThread())
					offEdt.add(Thread.currentThread().getName());
			}
		});
		// Waits up to 10 seconds for both entries to be listed.
		for (int i = 0; i < 100 && queue.getModel().getSize() < 2; i++)
			Thread.sleep(100);
		assertEquals("Lake (processing...)", queue.getModel().getElementAt(0).toString());
		assertEquals("River", queue.getModel().getElementAt(1).toString());

		Ui.click(window, "Pause");
		// Waits up to 5 seconds for the pause request before releasing Lake, so the pause arrives
		// while Lake is still running.
		for (int i = 0; i < 100 && manager.getState() != ImportTask2.STATE_PAUSE_REQUESTED; i++)
			Thread.sleep(50);
		go.countDown();
		// Gives Lake time to finish its remaining images.
		Thread.sleep(1500);
		assertEquals("the running import ends, the next waits", ImportTask2.STATE_PAUSED, manager.getState());
		// Lake's export has been consumed, while River's still waits in the watched folder.
		assertFalse(new File(AppSettings.getImportFolder(), "ProjectImport4.xml").exists());
		assertTrue(new File(AppSettings.getImportFolder(), "ProjectImport5.xml").exists());
		// While paused, Lake stays first in the list without its processing mark.
		assertEquals("Lake", queue.getModel().getElementAt(0).toString());
		assertEquals("River", queue.getModel().getElementAt(1).toString());

		Ui.click(window, "Resume");
		waitFor("River");
		assertTrue(listed("Lake"));
		assertTrue(listed("River"));
		JProgressBar progress = (JProgressBar) Ui.find(window, JProgressBar.class, null);
		// The progress bar ends on River's completion text, filled to its maximum.
		assertEquals("River: Import complete", progress.getString());
		assertEquals(progress.getMaximum(), progress.getValue());
		// Waits up to 5 seconds for the queue list to empty.
		for (int i = 0; i < 50 && queue.getModel().getSize() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, queue.getModel().getSize());
		assertTrue("changed off the event thread by " + offEdt, offEdt.isEmpty());
	}
}
