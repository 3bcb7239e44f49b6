/*
 * Drives the album builder of the main window through whole sessions on one shared project of
 * three small coloured JPEGs. The setup opens the builder from the View menu. Each test makes its
 * own album with newAlbum and fills pages by faking a drag from the light table with drop. The
 * tests then check saving and reopening, default mats, cropping, moving pages, composite
 * generation, printing, the slide show, full screen and deletion. Results are awaited by polling
 * or by idle, which waits for the event thread to run an empty task. The project is shared, so
 * what one test orders or generates stays in it for tests that run later.
 */
package com.torberel.client.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LightTable;
import com.torberel.testing.Ui;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The album builder as a studio uses it, inside the album trial of a new user: albums from the
 * demo catalog in a project of three images.
 */
public class AlbumBuilderTest {

	private static ImageMain main;
	private static ImageProject project;
	/**
	 * Set once in start and shared by every test. images holds the project's items in colour
	 * order: red, green, blue.
	 */
	private static ImageItem[] images;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		File folder = Files.createTempDirectory("shoot").toFile();
		Color[] colors = { Color.red, Color.green, Color.blue };
		for (int i = 0; i < colors.length; i++)
			Ui.jpeg(folder, "img" + i + ".jpg", 90, 60, colors[i]);
		project = Ui.newProject(main, "Album Test", folder);
		images = new ImageItem[colors.length];
		// Each image is looked up by its file name, which serves as its key in the project.
		for (int i = 0; i < colors.length; i++)
			images[i] = project.getImageByKey("img" + i + ".jpg");
		// Waits up to about 5 s for the builder to show. The first test asserts that it shows, so
		// a failure surfaces there rather than here.
		Ui.click(((JMenu) Ui.find(main.getJMenuBar(), JMenu.class, "View")).getPopupMenu(), "Album Builder");
		for (int i = 0; i < 100 && !main.getToolPanel().isShowing(); i++)
			Thread.sleep(50);
	}

	/** Selects the images on the light table and drops their drag on the component at the point. */
	static void drop(final Component target, final Point point, ImageItem[] dragged) throws Exception {
		// The light table serves both as the drag source and as the maker of the Transferable. The
		// images are selected first, and the transferable is then made from the table at the drop
		// point.
		final LightTable table = main.getLightTable().getLightTable();
		Ui.select(table, dragged);
		final Transferable data = table.createTransferable(point);
		Ui.onEdt(new Runnable() {
			public void run() {
				DropTarget dropTarget = target.getDropTarget();
				// The drop event is subclassed so the prepared data is handed over directly, and
				// acceptDrop and dropComplete do nothing. This lets the target's drop code run
				// without a real drag session.
				dropTarget.drop(new DropTargetDropEvent(dropTarget.getDropTargetContext(), point, DnDConstants.ACTION_MOVE,
						DnDConstants.ACTION_COPY_OR_MOVE) {
					public Transferable getTransferable() {
						return data;
					}

					public void acceptDrop(int action) {
					}

					public void dropComplete(boolean success) {
					}
				});
				// the drag source hears the drag end
				table.dragDropEnd(null);
			}
		});
	}

	/** New Album in the album builder, named, of the catalog's only size. */
	static AlbumPanel2 newAlbum(String name) throws Exception {
		// Types the name on the event thread, then presses OK. The loop waits until the current
		// album's AlbumNameID setting equals the name, so a previous album still open does not
		// count. After about 5 s the current album is returned anyway, which may be another album
		// or null.
		Ui.click(main.getToolPanel(), "New Album");
		final Window dialog = Ui.waitForWindow("New Album");
		Ui.onEdt(new Runnable() {
			public void run() {
				((JTextField) Ui.find(dialog, JTextField.class, null)).setText(name);
			}
		});
		Ui.click(dialog, "OK");
		for (int i = 0; i < 100 && (main.getToolPanel().getCurrentAlbum() == null
				|| !name.equals(main.getToolPanel().getCurrentAlbum().getAlbumSetting("AlbumNameID"))); i++)
			Thread.sleep(50);
		return main.getToolPanel().getCurrentAlbum();
	}

	/**
	 * Returns once the event thread has run an empty task, so every event queued before the call
	 * has been handled.
	 */
	static void idle() throws Exception {
		Ui.onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void albumIsFilledByDraggingSavedAndOpenedAgain() throws Exception {
		assertTrue("the trial lets a new user open the album builder", main.getToolPanel().isShowing());
		AlbumPanel2 album = newAlbum("Wedding");
		assertNotNull(album);
		int pages = album.getPages().size();
		// The demo catalog's size gives 21 pages, cover included, and Add Page raises the count by
		// one.
		assertEquals("the cover and the catalog size's pages", 21, pages);
		Ui.click(main.getToolPanel(), "Add Page");
		idle();
		assertEquals(pages + 1, album.getPages().size());

		// two images onto a blank page take a default mat for two, one onto the next the one for one
		drop(album.getPage(2), new Point(50, 50), new ImageItem[] { images[0], images[1] });
		drop(album.getPage(3), new Point(50, 50), new ImageItem[] { images[2] });
		// The two-image page's layout id is not fixed, so the catalog's NumImages field for that
		// layout is checked instead; the single-image page's layout is checked by name.
		String twoImages = album.getPage(2).layoutId;
		assertEquals("2", AlbumCatalog.getInstance().getPageField(twoImages, "NumImages"));
		assertEquals(2, album.getPage(2).getPieces().size());
		assertEquals("Demo_10x10_1A", album.getPage(3).layoutId);
		// each placed image is ordered at its opening's print size
		AlbumMatPanel page = album.getPage(2);
		// The order key is the image, the crop set of opening A, and the size: 4x6 for the first
		// image on the two-image page and 8x10 for the third image, each with quantity 1.
		assertEquals(1, project.getCurrentOrder().getCropSizeQuantity(images[0], page.getCropSetAt("A"),
				project.getLab().findSizeById("4x6")));
		assertEquals(1, project.getCurrentOrder().getCropSizeQuantity(images[2], album.getPage(3).getCropSetAt("A"),
				project.getLab().findSizeById("8x10")));

		// Closing the album and choosing it again in the Open Album dialog means the checks after
		// it run on a reopened album, not on the panel that was filled.
		Ui.click(main.getToolPanel(), "Close Album");
		idle();
		assertNull(main.getToolPanel().getCurrentAlbum());
		Ui.click(main.getToolPanel(), "Open Album");
		final Window open = Ui.waitForWindow("Open Album");
		Ui.onEdt(new Runnable() {
			public void run() {
				((JList) Ui.find(open, JList.class, null)).setSelectedValue("Wedding", false);
			}
		});
		Ui.click(open, "Open");
		for (int i = 0; i < 100 && main.getToolPanel().getCurrentAlbum() == null; i++)
			Thread.sleep(50);
		AlbumPanel2 again = main.getToolPanel().getCurrentAlbum();
		assertEquals("Wedding", again.getAlbumSetting("AlbumNameID"));
		assertEquals(pages + 1, again.getPages().size());
		assertEquals(twoImages, again.getPage(2).layoutId);
		// Images are checked by opening letter: A and B on the two-image page, and A on the next
		// page.
		assertEquals(images[0], again.getPage(2).getImagesByLocation().get("A"));
		assertEquals(images[1], again.getPage(2).getImagesByLocation().get("B"));
		assertEquals(images[2], again.getPage(3).getImagesByLocation().get("A"));
	}

	/**
	 * Sends one synthetic mouse event straight to the component on the event thread, with no
	 * modifiers and no popup trigger. The event skips the system event queue.
	 */
	static void mouse(final Component c, final int id, final Point p, final int clicks) throws Exception {
		Ui.onEdt(new Runnable() {
			public void run() {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, p.x, p.y, clicks, false));
			}
		});
	}

	/** The chooser's selectable thumbnail of the mat. */
	static MatPanel matPanel(Container c, String id) {
		// Searches depth-first. A MatPanel counts only if it has mouse listeners, as the chooser's
		// clickable thumbnails do. A subtree that holds a match is searched twice, once to test
		// and once to return.
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof MatPanel && id.equals(((MatPanel) children[i]).getId())
					&& children[i].getMouseListeners().length > 0)
				return (MatPanel) children[i];
			if (children[i] instanceof Container && matPanel((Container) children[i], id) != null)
				return matPanel((Container) children[i], id);
		}
		return null;
	}

	static Point inside(AlbumMatPanel page, String location) {
		// boundsByLocation maps an opening letter to its rectangle in the page's coordinates. The
		// centre is truncated to int; for example, a box from x 10 to 31 gives 20.
		Rectangle2D r = (Rectangle2D) page.boundsByLocation.get(location);
		return new Point((int) r.getCenterX(), (int) r.getCenterY());
	}

	@Test
	public void defaultMatsCropRotateAndMovePage() throws Exception {
		final AlbumPanel2 album = newAlbum("Portraits");
		// the default mat for two images becomes the catalog's second one
		Ui.click(main.getToolPanel(), "Default Mats");
		final Window mats = Ui.waitForWindow("Choose Default Mats");
		Ui.onEdt(new Runnable() {
			public void run() {
				((JComboBox) Ui.find(mats, JComboBox.class, null)).setSelectedItem(new Integer(2));
			}
		});
		mouse(matPanel(mats, "Demo_10x10_2B"), MouseEvent.MOUSE_CLICKED, new Point(5, 5), 1);
		Ui.click(mats, "Save and");
		for (int i = 0; i < 100 && mats.isShowing(); i++)
			Thread.sleep(50);
		// A fixed pause after the dialog hides gives the saved default mats time to be in place
		// before the drop uses them.
		Thread.sleep(200);
		drop(album.getPage(4), new Point(50, 50), new ImageItem[] { images[0], images[1] });
		assertEquals("Demo_10x10_2B", album.getPage(4).layoutId);

		// the page opened in the album builder's window, the crop of its first image turned right
		Ui.click(main.getToolPanel(), "Detach");
		// After Detach, a double-click on page 4 shows it in the Album Builder window's
		// InteractivePageView, whose design panel must be that same page.
		mouse(album.getPage(4), MouseEvent.MOUSE_CLICKED, new Point(5, 5), 2);
		Window window = Ui.waitForWindow("Album Builder");
		InteractivePageView view = (InteractivePageView) Ui.find(window, InteractivePageView.class, null);
		assertEquals(album.getPage(4), view.getDesignPanel());
		CropMask crop = album.getPage(4).getCropSetAt("A");
		// A double-click at the centre of opening A opens the crop editor in the same window.
		mouse(view, MouseEvent.MOUSE_CLICKED, inside(view, "A"), 2);
		CropEditorPanel editor = (CropEditorPanel) Ui.find(window, CropEditorPanel.class, null);
		assertTrue(editor.isShowing() && editor.isReady());
		Component right = null;
		// The button that turns the crop right is taken to be the component right after the
		// editor's first text field in that field's parent.
		for (Component c = Ui.find(editor, JTextField.class, null); right == null; )
			right = c.getParent().getComponent(java.util.Arrays.asList(c.getParent().getComponents()).indexOf(c) + 1);
		// A press and a release are sent rather than a click, and the rotation is only checked to
		// be above zero.
		mouse(right, MouseEvent.MOUSE_PRESSED, new Point(2, 2), 1);
		mouse(right, MouseEvent.MOUSE_RELEASED, new Point(2, 2), 1);
		assertTrue(crop.getRotation() > 0);
		Ui.click(editor, "Return To Designer");
		idle();
		assertTrue(view.isShowing() || Ui.find(window, InteractivePageView.class, null) != null);
		// The saved page file must name the crop set by its id, so the rotated crop is the one the
		// saved page refers to.
		String saved = new String(Files.readAllBytes(album.getPageFile(album.getPage(4)).toPath()));
		assertTrue(saved, saved.indexOf("<CropSetID>" + crop.getId() + "</CropSetID>") > 0);
		Ui.click(main.getToolPanel(), "Detach");
		idle();

		// the filled page moved to the front
		AlbumMatPanel filled = album.getPage(4);
		// A press on the page selects it for Move Page. Choosing 2 in the dialog makes it
		// album.getPage(2), which the loop then waits for.
		mouse(filled, MouseEvent.MOUSE_PRESSED, new Point(5, 5), 1);
		Ui.click(main.getToolPanel(), "Move Page");
		final Window move = Ui.waitForWindow("Move Page To");
		Ui.onEdt(new Runnable() {
			public void run() {
				((JComboBox) Ui.find(move, JComboBox.class, null)).setSelectedItem(new Integer(2));
			}
		});
		Ui.click(move, "OK");
		for (int i = 0; i < 100 && album.getPage(2) != filled; i++)
			Thread.sleep(50);
		assertEquals(filled, album.getPage(2));
		idle();
		// pageFile(2) is the file for position 2, so finding the mat id there shows the file
		// follows the move, not only the panel.
		saved = new String(Files.readAllBytes(album.pageFile(2).toPath()));
		assertTrue(saved, saved.indexOf("Demo_10x10_2B") > 0);
	}

	/** Presses the button of the type whose text is the text. */
	static void press(Container c, Class type, final String text) throws Exception {
		// The equality check makes sure the button found has exactly this text.
		final AbstractButton button = (AbstractButton) Ui.find(c, type, text);
		assertEquals(text, button.getText());
		// The click runs later on the event thread and press returns at once, so a modal dialog
		// that the click opens cannot hold up the test.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Polls all windows up to 300 times, 100 ms apart (about 30 s), for a showing window of the
	 * type. It throws an AssertionError if none appears.
	 */
	static Window showing(Class type) throws Exception {
		for (int i = 0; i < 300; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (type.isInstance(windows[w]) && windows[w].isShowing())
					return windows[w];
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type);
	}

	@Test
	public void compositePagesPrintSlideShowAndFullScreen() throws Exception {
		final AlbumPanel2 album = newAlbum("Family");
		drop(album.getPage(2), new Point(50, 50), new ImageItem[] { images[0], images[1] });
		drop(album.getPage(3), new Point(50, 50), new ImageItem[] { images[2] });

		// a composite image for each page up to the last filled one
		Ui.click(main.getToolPanel(), "Composite Pages");
		Window generate = Ui.waitForWindow("Generate Composite Pages");
		// Generate Pages is pressed later on the event thread, so the Success message it opens can
		// be answered here.
		press(generate, JButton.class, "Generate Pages");
		Ui.click(Ui.waitForWindow("Success"), "OK");
		// While the generate dialog stays open, any Approximation Message dialog that shows is
		// answered with OK; any number of them may appear.
		for (int i = 0; i < 100 && generate.isShowing(); i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w].isShowing() && windows[w] instanceof Dialog && "Approximation Message".equals(((Dialog) windows[w]).getTitle()))
					Ui.click(windows[w], "OK");
			Thread.sleep(100);
		}
		// Composites are found by the name prefixes Family_1 to Family_3 among all the project's
		// images; if several images match, the last one wins.
		for (int n = 1; n <= 3; n++) {
			ImageItem composite = null;
			for (Iterator it = project.getAllImagesList().iterator(); it.hasNext();) {
				ImageItem image = (ImageItem) it.next();
				if (image.getName().startsWith("Family_" + n))
					composite = image;
			}
			assertNotNull("composite of page " + n, composite);
			assertTrue(composite.isComposite());
		}

		// printed to the default print service, cups-pdf
		java.util.List before = Ui.pdfs();
		Ui.click(main.getToolPanel(), "Print");
		Window print = Ui.waitForWindow("Print Album");
		// Ui.pressPrint answers the print dialog, and newPdf then looks for a PDF that is not in
		// the list taken before printing.
		press(print, JButton.class, "Print");
		Ui.pressPrint();
		assertNotNull("no PDF from cups-pdf", Ui.newPdf(before));
		press(print, JButton.class, "Close");

		// the slide show shows the cover and the one filled spread
		Ui.click(main.getToolPanel(), "Slide Show");
		SlideShowFrame show = (SlideShowFrame) showing(SlideShowFrame.class);
		assertEquals(2, show.slidePairs.size());
		// slideImage is filled later, so up to about 10 s is allowed before the null check.
		for (int i = 0; i < 100 && show.slideImage == null; i++)
			Thread.sleep(100);
		assertNotNull(show.slideImage);
		show.stopShow();

		// the full-screen view of a page, closed with Escape
		mouse(album.getPage(2), MouseEvent.MOUSE_PRESSED, new Point(5, 5), 1);
		Ui.click(main.getToolPanel(), "Full Screen");
		final Window full = Ui.waitForWindow("Album Full Screen");
		for (int i = 0; i < 50 && Ui.find(full, InteractivePageView.class, null) == null; i++)
			Thread.sleep(100);
		InteractivePageView view = (InteractivePageView) Ui.find(full, InteractivePageView.class, null);
		assertEquals(album.getPage(2), view.getDesignPanel());
		assertEquals(2, view.getPieces().size());
		// Escape is sent as a key press to the full-screen window itself.
		Ui.onEdt(new Runnable() {
			public void run() {
				full.dispatchEvent(new KeyEvent(full, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			}
		});
		idle();
		assertTrue(!full.isShowing());
	}

	@Test
	public void manageAlbumsDeletesAnAlbumAndItsOrders() throws Exception {
		AlbumPanel2 album = newAlbum("To Delete");
		// A single image on a blank page gets the one-image mat, ordered at 8x10 as in the first
		// test. The page's folder and crop are kept so they can be checked after the deletion.
		drop(album.getPage(2), new Point(50, 50), new ImageItem[] { images[1] });
		CropMask crop = album.getPage(2).getCropSetAt("A");
		File folder = album.pageFile(2).getParentFile();
		assertEquals(1, project.getCurrentOrder().getCropSizeQuantity(images[1], crop, project.getLab().findSizeById("8x10")));

		Ui.click(main.getToolPanel(), "Manage Albums");
		final Window manage = Ui.waitForWindow("Manage Albums");
		Ui.onEdt(new Runnable() {
			public void run() {
				((JList) Ui.find(manage, JList.class, null)).setSelectedValue("To Delete", false);
			}
		});
		Ui.click(manage, "Delete Album");
		// The confirmation dialog has its own Delete Album button, which is a second click after
		// the one in the manager.
		Ui.click(Ui.waitForWindow("Are you sure?"), "Delete Album");
		final JList list = (JList) Ui.find(manage, JList.class, null);
		// The page folder's removal signals that the deletion has run. After that, the list, the
		// open album and the order are checked; a quantity of 0 shows the album's order line went
		// with it.
		for (int i = 0; i < 100 && folder.exists(); i++)
			Thread.sleep(50);
		idle();
		assertTrue(!folder.exists());
		for (int i = 0; i < list.getModel().getSize(); i++)
			assertTrue(!"To Delete".equals(list.getModel().getElementAt(i)));
		assertNull("the open album closes with it", main.getToolPanel().getCurrentAlbum());
		assertEquals(0, project.getCurrentOrder().getCropSizeQuantity(images[1], crop, project.getLab().findSizeById("8x10")));
		Ui.click(manage, "Close Window");
	}
}
