package com.torberel.client.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LightTable;
import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Filing/Grouping panel: groups added and removed, images put into a group (its box in Edit/Order
 * checked) and moved between groups, and a group exported low-res (FullSizeExportTest has the
 * full-size export).
 */
public class FilingTest {

	static ImageMain main;
	static ImageProject project;
	static GroupPanel panel;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 1600, 1200, Color.red);
		Ui.jpeg(shoot, "b.jpg", 1600, 1200, Color.blue);
		project = Ui.newProject(main, "Filing", shoot);
		panel = main.getGroupPanel();
		Ui.onEdt(new Runnable() {
			public void run() {
				main.filingMenuItem.doClick();
			}
		});
	}

	private static void addGroup(String name) throws Exception {
		Ui.click(panel, "Add Group");
		Window ask = Ui.waitForWindow("Add Group");
		((JTextField) Ui.find(ask, JTextField.class, null)).setText(name);
		Ui.click(ask, "OK");
		for (int i = 0; i < 50 && project.findGroupByName(name) == null; i++)
			Thread.sleep(100);
	}

	/** Where the group's row of the tree is. */
	private static Point rowOf(ImageGroup group) {
		JTree tree = (JTree) Ui.find(panel, JTree.class, null);
		for (int row = 0; row < tree.getRowCount(); row++) {
			TreePath path = tree.getPathForRow(row);
			if (path.getLastPathComponent() == group) {
				Rectangle r = tree.getRowBounds(row);
				return new Point(r.x + 5, r.y + r.height / 2);
			}
		}
		throw new AssertionError("no row " + group);
	}

	/** Opens the group's menu in the tree, as a control-click on its row does. */
	private static void openMenu(final ImageGroup group) throws Exception {
		final JTree tree = (JTree) Ui.find(panel, JTree.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				Point p = rowOf(group);
				tree.clearSelection();
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** Exports the group through its menu in the tree into a new folder, and gives the files. */
	private static File[] export(final ImageGroup group, String dialog) throws Exception {
		openMenu(group);
		final JMenuItem export = (JMenuItem) Ui.find(main, JMenuItem.class, "Export Images");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				export.doClick();
			}
		});
		Window window = Ui.waitForWindow(dialog);
		Ui.click(window, "Export To");
		File folder = Files.createTempDirectory("export").toFile();
		Ui.choose(folder);
		for (int i = 0; i < 100 && folder.list().length < group.getImages().size(); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		Ui.click(window, "Close");
		File[] files = folder.listFiles();
		Arrays.sort(files);
		return files;
	}

	@Test
	public void groupsImagesAndExport() throws Exception {
		addGroup("Favorites");
		addGroup("Keepers");
		final ImageGroup favorites = project.findGroupByName("Favorites");
		assertNotNull(favorites);
		assertNotNull(project.findGroupByName("Keepers"));

		// the first image filed through the light table's right-click menu, the Group menu kept in
		// the menu bar
		final LightTable table = main.getLightTable().getLightTable();
		final ImageItem filed = (ImageItem) table.getItems().get(0);
		Ui.select(table, new ImageItem[] {filed});
		Ui.onEdt(new Runnable() {
			public void run() {
				Rectangle cell = table.getCellRect(0, 0, false);
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
				JMenu group = (JMenu) Ui.find((JPopupMenu) Ui.find(main.getLayeredPane(), JPopupMenu.class, null), JMenu.class, "Group");
				group.doClick();
				JMenuItem item = (JMenuItem) Ui.find(group.getPopupMenu(), JMenuItem.class, "Favorites");
				MenuSelectionManager.defaultManager().clearSelectedPath();
				item.doClick();
			}
		});
		assertTrue(favorites.containsImage(filed));
		assertNotNull(Ui.find(main.getJMenuBar(), JMenu.class, "Group"));

		// the images dropped on the group from the light table
		final ArrayList images = new ArrayList(project.getAllImagesList());
		Ui.onEdt(new Runnable() {
			public void run() {
				panel.onImagesDropped(images, rowOf(favorites));
			}
		});
		assertEquals(2, favorites.getImages().size());
		// opened in Edit/Order with a double click, the image shows in its new group's box
		Ui.select(table, new ImageItem[] {(ImageItem) table.getItems().get(0)});
		Ui.onEdt(new Runnable() {
			public void run() {
				Rectangle cell = table.getCellRect(0, 0, false);
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
			}
		});
		assertNotNull(main.getEditPanel().getCurrentImage());
		assertTrue(((JCheckBox) Ui.find(main.getEditPanel(), JCheckBox.class, "Favorites")).isSelected());

		File[] low = export(favorites, "Export Low Resolution");
		assertEquals(2, low.length);
		assertTrue(ImageIO.read(low[0]).getWidth() < 1600);

		// dragged from the group the light table shows onto another group, they move
		final ImageGroup keepers = project.findGroupByName("Keepers");
		final ArrayList kept = new ArrayList(favorites.getImages().subList(0, 1));
		Ui.onEdt(new Runnable() {
			public void run() {
				main.getLightTable().selectGroup(favorites);
				panel.onImagesDropped(kept, rowOf(keepers));
			}
		});
		assertEquals(kept, keepers.getImages());
		assertEquals(1, favorites.getImages().size());

		Ui.click(panel, "Remove Group");
		Window remove = Ui.waitForWindow("Remove Group");
		final JComboBox choice = (JComboBox) Ui.find(remove, JComboBox.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				choice.setSelectedItem(project.findGroupByName("Keepers"));
			}
		});
		Ui.click(remove, "OK");
		for (int i = 0; i < 50 && project.findGroupByName("Keepers") != null; i++)
			Thread.sleep(100);
		assertNull(project.findGroupByName("Keepers"));

		// an image in the trash, Empty Trash from the trash's menu, its warning closed with the
		// window's close button: the image stays
		final TrashGroup trash = (TrashGroup) project.findGroupByName("Trash");
		final ArrayList trashed = new ArrayList(project.getAllImagesList().subList(0, 1));
		Ui.onEdt(new Runnable() {
			public void run() {
				panel.onImagesDropped(trashed, rowOf(trash));
			}
		});
		for (int i = 0; i < 50 && !trash.containsImage((ImageItem) trashed.get(0)); i++)
			Thread.sleep(100);
		openMenu(trash);
		Ui.click(main, "Empty Trash");
		final Window empty = Ui.waitForWindow("Empty Trash?");
		Ui.onEdt(new Runnable() {
			public void run() {
				empty.dispatchEvent(new WindowEvent(empty, WindowEvent.WINDOW_CLOSING));
			}
		});
		Ui.waitForClose("Empty Trash?");
		Thread.sleep(1000);
		assertTrue(trash.containsImage((ImageItem) trashed.get(0)));
	}
}
