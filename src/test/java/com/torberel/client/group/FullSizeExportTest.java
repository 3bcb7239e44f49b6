/*
 * Runs one full-size group export end to end through the user interface, in a fresh home: a
 * project of a landscape and a portrait jpeg, a group named Favorites filled by a drop on its tree
 * row, then Export Images from that row's menu. The export is tried first into a folder that was
 * never created, then into a real one, and the files must keep their original pixel sizes. A
 * second export into the same folder has its overwrite warning closed from the window, and the
 * hand-written first file must come through unchanged.
 */
package com.torberel.client.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.testing.Ui;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The full-size group export, started with -Dtorberel.lowResExport=false: a group's Export Images
 * opens the Export Image Group dialog, which refuses a folder that does not exist and exports the
 * originals at their size.
 */
public class FullSizeExportTest {

	@Test
	public void groupExportsAtFullSize() throws Exception {
		Ui.newHome();
		// Set before the program is started on the next line, so it is already in place when the
		// program starts.
		System.setProperty("torberel.lowResExport", "false");
		// The start window is dismissed with Cancel, and the main window is then taken from
		// ImageMain.instance.
		Ui.click(Ui.startProgram(), "Cancel");
		final ImageMain main = ImageMain.instance;
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 1600, 1200, Color.red);
		// A portrait image next to the landscape one means an export that scaled or turned both to
		// one shape would fail the size checks below.
		Ui.jpeg(shoot, "b.jpg", 1200, 1600, Color.blue);
		final ImageProject project = Ui.newProject(main, "Export", shoot);
		final GroupPanel panel = main.getGroupPanel();
		Ui.onEdt(new Runnable() {
			public void run() {
				main.filingMenuItem.doClick();
			}
		});
		Ui.click(panel, "Add Group");
		Window ask = Ui.waitForWindow("Add Group");
		((JTextField) Ui.find(ask, JTextField.class, null)).setText("Favorites");
		Ui.click(ask, "OK");
		// Polls up to 50 times 100 ms, about 5 seconds, for the group to appear after OK.
		for (int i = 0; i < 50 && project.findGroupByName("Favorites") == null; i++)
			Thread.sleep(100);
		final ImageGroup group = project.findGroupByName("Favorites");

		// the images dropped on the group's row, then the row's menu
		final JTree tree = (JTree) Ui.find(panel, JTree.class, null);
		final ArrayList images = new ArrayList(project.getAllImagesList());
		Ui.onEdt(new Runnable() {
			public void run() {
				Point p = null;
				for (int row = 0; row < tree.getRowCount(); row++) {
					TreePath path = tree.getPathForRow(row);
					Rectangle r = tree.getRowBounds(row);
					if (path.getLastPathComponent() == group)
						p = new Point(r.x + 5, r.y + r.height / 2);
				}
				panel.onImagesDropped(images, p);
				// Selection is cleared first, then a control-down release on the group's row opens
				// its menu, from which Export Images is found next.
				tree.clearSelection();
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
		});
		assertEquals(2, group.getImages().size());
		final JMenuItem export = (JMenuItem) Ui.find(main, JMenuItem.class, "Export Images");
		// Posted without waiting for it, so the test thread stays free to find and drive the
		// dialog the click opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				export.doClick();
			}
		});
		Window window = Ui.waitForWindow("Export Image Group");
		// Chooses full-size output before any folder is picked.
		Ui.click(window, "Export high-res");

		File folder = Files.createTempDirectory("export").toFile();
		Ui.click(window, "Export To");
		// A path inside the new temp folder that was never created, so the missing-folder warning
		// must show; its OK leaves the export dialog open for the second try.
		Ui.choose(new File(folder, "missing"));
		Ui.click(Ui.waitForWindow("Folder Doesn't Exist"), "OK");
		Ui.click(window, "Export To");
		Ui.choose(folder);
		// Waits up to 100 times 100 ms for both files, then half a second more, since a file can
		// be listed before it has been fully written.
		for (int i = 0; i < 100 && folder.list().length < 2; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		Ui.click(window, "Close");

		File[] files = folder.listFiles();
		// listFiles gives no set order; after sorting, files[0] must be the 1600 by 1200 export
		// and files[1] the 1200 by 1600 one.
		Arrays.sort(files);
		assertEquals(2, files.length);
		BufferedImage a = ImageIO.read(files[0]), b = ImageIO.read(files[1]);
		assertEquals(1600, a.getWidth());
		assertEquals(1200, a.getHeight());
		assertEquals(1200, b.getWidth());
		assertEquals(1600, b.getHeight());

		// exported again into the same folder, the overwrite warning closed with its window's
		// close button: nothing is overwritten
		byte[] mine = "mine".getBytes();
		// Four known bytes replace the first export, so any rewrite of that file shows up in the
		// byte comparison at the end.
		Files.write(files[0].toPath(), mine);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				export.doClick();
			}
		});
		window = Ui.waitForWindow("Export Image Group");
		Ui.click(window, "Export To");
		Ui.choose(folder);
		// Choosing the same folder again, now holding both files, must bring up the overwrite
		// question.
		final Window overwrite = Ui.waitForWindow("Overwrite existing files?");
		Ui.onEdt(new Runnable() {
			public void run() {
				// A WINDOW_CLOSING event acts as the title-bar close button, an answer that is
				// neither a yes nor a no.
				overwrite.dispatchEvent(new WindowEvent(overwrite, WindowEvent.WINDOW_CLOSING));
			}
		});
		// The message window that follows is dismissed with OK before the export dialog is closed.
		Ui.click(Ui.waitForWindow("Export C"), "OK");
		Ui.click(window, "Close");
		assertArrayEquals(mine, Files.readAllBytes(files[0].toPath()));
	}
}
