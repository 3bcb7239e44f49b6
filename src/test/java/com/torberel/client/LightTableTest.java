/*
 * Builds a project from three small JPEGs with set file dates, then drives its light table through
 * the Tool Box, key presses and buttons as a user would. The single test checks each step through
 * the names the table shows, the thumbnails and the files on disk. Its steps run in order and
 * change shared state, so each sees what the one before it left: the rename acts on the rotated
 * images, and the relink copies files under their new names. Widgets are changed on the event
 * thread, and windows or state the program updates later are waited for or polled.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The light table of a new project: thumbnails of a group, sort by name and by file date, find,
 * rotate, rename, relink, and the trash.
 */
public class LightTableTest {

	/**
	 * Set once in start and shared by the helpers and the test, whose steps change this project
	 * one after another.
	 */
	static ImageMain main;
	static ImageProject project;
	static LightTablePanel panel;
	static File shoot;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		shoot = Files.createTempDirectory("shoot").toFile();
		// file dates: b oldest, then c, then a
		Ui.jpeg(shoot, "b.jpg", 60, 40, Color.blue).setLastModified(1000000000000L);
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red).setLastModified(1200000000000L);
		// c.jpg is taller than wide, so its thumbnail can be checked for being upright. Its date
		// falls between b's and a's, so a sort by file date gives b, c, a.
		Ui.jpeg(shoot, "c.jpg", 40, 60, Color.green).setLastModified(1100000000000L);
		project = Ui.newProject(main, "Light", shoot);
		panel = main.getLightTable();
	}

	/** The names the light table shows, in its order. */
	private static List names() throws Exception {
		final List names = new ArrayList();
		// The items are read on the event thread, where the light table's list is changed.
		Ui.onEdt(new Runnable() {
			public void run() {
				List items = panel.getLightTable().getItems();
				for (int i = 0; i < items.size(); i++)
					names.add(((ImageItem) items.get(i)).getName());
			}
		});
		return names;
	}

	private static ImageItem image(String name) {
		return project.getImageByKey(name);
	}

	private static void key(final int code, final int modifiers) {
		// Posted rather than sent at once, so a dialog the key opens does not hold up the test
		// thread; callers wait for that window instead.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LightTable table = panel.getLightTable();
				table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	/**
	 * The field is the combo index: 0 sorts by name and 1 by file date, as the orders checked
	 * after each sort show.
	 */
	private static void sort(Window toolBox, final int field, String order) throws Exception {
		final JComboBox combo = (JComboBox) Ui.find(toolBox, JComboBox.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				combo.setSelectedIndex(field);
			}
		});
		Ui.click(toolBox, order);
		Ui.click(toolBox, "Sort");
	}

	@Test
	public void thumbnailsSortFindRotateRenameRelinkAndTrash() throws Exception {
		// The table starts in name order, although the files were written in the order b, a, c.
		assertEquals(new ArrayList(Arrays.asList(new String[] {"a.jpg", "b.jpg", "c.jpg"})), names());
		BufferedImage thumb = image("c.jpg").getThumbnail();
		assertTrue(thumb.getHeight() > thumb.getWidth());
		assertTrue(new Color(thumb.getRGB(thumb.getWidth() / 2, thumb.getHeight() / 2)).getGreen() > 200);

		Ui.click(panel, "sort");
		Window toolBox = Ui.waitForWindow("Tool Box");
		// Descending by name gives c, b, a; ascending by file date gives b, c, a.
		sort(toolBox, 0, "Descending");
		assertEquals(Arrays.asList(new String[] {"c.jpg", "b.jpg", "a.jpg"}), names());
		sort(toolBox, 1, "Ascending");
		assertEquals(Arrays.asList(new String[] {"b.jpg", "c.jpg", "a.jpg"}), names());

		key(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
		Window find = Ui.waitForWindow("Find Image");
		((JTextField) Ui.find(find, JTextField.class, null)).setText("C.J");
		// "C.J" differs in case and is only part of the name, yet c.jpg alone is expected to be
		// selected.
		Ui.click(find, "OK");
		// Polls for up to 50 × 100 ms, which is 5 s, until the find has selected something.
		for (int i = 0; i < 50 && panel.getLightTable().getSelectedPhotos() == null; i++)
			Thread.sleep(100);
		assertEquals(Arrays.asList(new ImageItem[] {image("c.jpg")}), Arrays.asList(panel.getLightTable().getSelectedPhotos()));

		ImageItem a = image("a.jpg");
		Ui.select(panel.getLightTable(), new ImageItem[] {a});
		Ui.onEdt(new Runnable() {
			public void run() {
				((javax.swing.AbstractButton) Ui.find(panel, javax.swing.AbstractButton.class, "rotateright")).doClick();
			}
		});
		thumb = a.getThumbnail();
		// a.jpg is 60 × 40, so after a 90-degree turn its thumbnail is taller than wide.
		assertEquals(90, a.getRotation());
		assertTrue(thumb.getHeight() > thumb.getWidth());

		final JTabbedPane tabs = (JTabbedPane) Ui.find(toolBox, JTabbedPane.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				tabs.setSelectedIndex(1);
			}
		});
		// Renaming originals too: a photo outside the project already has one of the new names
		AppSettings.setRenameOriginals(true);
		// A file outside the project takes one of the new names. The check after Rename expects
		// the images to be Smith_001 to Smith_003 and this file's bytes to be unchanged.
		byte[] other = Files.readAllBytes(Ui.jpeg(shoot, "Smith_002.jpg", 20, 20, Color.white).toPath());
		((JTextField) Ui.find(tabs.getSelectedComponent() instanceof java.awt.Container ? (java.awt.Container) tabs.getSelectedComponent() : toolBox, JTextField.class, null)).setText("Smith");
		Ui.click(toolBox, "Rename");
		// The sleep and the empty event-thread task let the rename and the table updates it queued
		// finish before the names are read.
		Thread.sleep(500);
		Ui.onEdt(new Runnable() {
			public void run() {
			}
		});
		List renamed = names();
		// Only the set of new names is checked, not their order on the table.
		java.util.Collections.sort(renamed);
		assertEquals(Arrays.asList(new String[] {"Smith_001.jpg", "Smith_002.jpg", "Smith_003.jpg"}), renamed);
		assertTrue(Arrays.equals(other, Files.readAllBytes(new File(shoot, "Smith_002.jpg").toPath())));

		// Copies made under the current file names, so the relink can find all three images in the
		// new folder, as "3 files" expects.
		File moved = Files.createTempDirectory("moved").toFile();
		List items = new ArrayList(panel.getLightTable().getItems());
		for (int i = 0; i < items.size(); i++)
			FileUtils.copyFile(((ImageItem) items.get(i)).getOriginalFile(), new File(moved, ((ImageItem) items.get(i)).getFileName()));
		Ui.onEdt(new Runnable() {
			public void run() {
				tabs.setSelectedIndex(2);
			}
		});
		final JTextField path = (JTextField) Ui.find((java.awt.Container) tabs.getSelectedComponent(), JTextField.class, null);
		path.setText(moved.getPath());
		Ui.click(toolBox, "Process");
		Window done = Ui.waitForWindow("Relink Complete");
		assertTrue(Ui.find(done, javax.swing.JLabel.class, "3 files successfully relinked") != null);
		Ui.click(done, "OK");
		for (int i = 0; i < items.size(); i++)
			assertEquals(moved, ((ImageItem) items.get(i)).getOriginalFile().getParentFile());

		// Delete moves the selected image to the trash; in the trash it deletes it from the project
		Ui.select(panel.getLightTable(), new ImageItem[] {a});
		// The first Delete, confirmed with Yes, only moves the image to the trash group.
		deleteKey();
		Ui.click(Ui.waitForWindow("Select an Option"), "Yes");
		Thread.sleep(500);
		assertTrue(project.getTrashGroup().containsImage(a));
		assertFalse(names().contains(a.getName()));
		Ui.onEdt(new Runnable() {
			public void run() {
				panel.selectGroup(project.getTrashGroup());
			}
		});
		assertEquals(Arrays.asList(new String[] {a.getName()}), names());
		Ui.select(panel.getLightTable(), new ImageItem[] {a});
		// Deleted again from inside the trash, the image leaves the project after a second
		// confirmation.
		deleteKey();
		Ui.click(Ui.waitForWindow("Select an Option"), "Yes");
		Ui.click(Ui.waitForWindow("Delete images?"), "Delete Images");
		for (int i = 0; i < 100 && project.getImageByKey("a.jpg") != null; i++)
			Thread.sleep(100);
		assertFalse(project.getAllImagesList().contains(a));
		assertFalse(project.getTrashGroup().containsImage(a));
		// Three images were imported, so two remain.
		assertEquals(2, project.getAllImagesList().size());
		// The local copy is removed after the image leaves the project, so its disappearance is
		// polled for up to 5 s.
		for (int i = 0; i < 50 && a.getLocalFile().exists(); i++)
			Thread.sleep(100);
		assertFalse(a.getLocalFile().exists());
	}

	/** Delete pressed in the main window, as the system posts it (the program's hot keys see it). */
	private static void deleteKey() {
		java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new KeyEvent(main, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
	}
}
