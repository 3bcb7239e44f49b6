/*
 * Drives the projection window on a project of two landscape jpegs and one portrait jpeg, made
 * once for the class in a program whose start window is cancelled. open selects an image and
 * presses Projection, passing through the calibration dialogs when the screen layer is not yet
 * calibrated. Icon-only buttons are pressed by action command, fields are set on the event thread
 * and the queue is then flushed, and what the window shows is measured by painting its content
 * into an image and finding the pixels near a colour. The tests check sizes in inches at the
 * screen's resolution, and that quantities and crops land in the order and survive closing and
 * reopening the project.
 */
package com.torberel.client.projectionsales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.testing.Ui;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The projection window, opened from the Light Table's Projection button in the trial, on a
 * project of three images.
 */
public class ProjectionSalesTest {

	static ImageMain main;
	static ImageProject project;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		Ui.click(Ui.startProgram(), "Cancel");
		main = ImageMain.instance;
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 1200, 800, Color.red);
		Ui.jpeg(shoot, "b.jpg", 800, 1200, Color.blue);
		Ui.jpeg(shoot, "c.jpg", 1200, 800, Color.green);
		project = Ui.newProject(main, "Projection", shoot);
	}

	/** Selects the image on the light table, presses Projection, and gives the window shown. */
	static ProjectionSalesFrame open(String image) throws Exception {
		Ui.select(main.getLightTable().getLightTable(), new ImageItem[] { project.getImageByKey(image) });
		// Checked before the click, since the two calibration dialogs show only when the layer was
		// not calibrated.
		boolean calibrated = new Layer(ProjectionSales.getScreenDevice(0)).isCalibrated();
		// The button's text has spaces around it and is matched as it stands.
		Ui.click(main.getLightTable(), " Projection ");
		if (!calibrated) {
			Ui.click(Ui.waitForWindow("Need To Adjust Settings"), "OK");
			Ui.click(Ui.waitForWindow("Screen Settings"), "OK");
		}
		return (ProjectionSalesFrame) Ui.waitForWindow(ProjectionSalesFrame.TITLE);
	}

	/** Presses the button of the command (the window's buttons show icons only). */
	static void press(Container c, final String command) throws Exception {
		final List buttons = new ArrayList();
		// The whole nested component tree is collected, so buttons inside panels are found; every
		// button with the command is clicked, not just the first.
		collect(c, buttons);
		Ui.onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < buttons.size(); i++)
					if (buttons.get(i) instanceof AbstractButton && command.equals(((AbstractButton) buttons.get(i)).getActionCommand()))
						((AbstractButton) buttons.get(i)).doClick();
			}
		});
	}

	private static void collect(Container c, List into) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			into.add(c.getComponent(i));
			if (c.getComponent(i) instanceof Container)
				collect((Container) c.getComponent(i), into);
		}
	}

	static void show(final JList images, final String name) throws Exception {
		Ui.onEdt(new Runnable() {
			public void run() {
				// Selecting the image in the list, without scrolling, changes the picture the
				// window projects.
				images.setSelectedValue(project.getImageByKey(name), false);
			}
		});
	}

	static void type(final JTextField field, final String text) throws Exception {
		Ui.onEdt(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
		// the order field takes the quantity on the event queue
		flush();
	}

	static void flush() throws Exception {
		// An empty task run through Ui.onEdt lets events already queued ahead of it be handled
		// first.
		Ui.onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	static CropMask cropOfSize(ImageItem image, OrderContext size) {
		for (Iterator i = image.getCropMasks().iterator(); i.hasNext();) {
			CropMask crop = (CropMask) i.next();
			// Finds the crop whose name equals the size's key, or null when the image has none for
			// that size.
			if (size.getKey().equals(crop.getName()))
				return crop;
		}
		return null;
	}

	/** The box of the pixels of the colour in the window, painted. */
	static Rectangle drawn(final ProjectionSalesFrame frame, Color color) throws Exception {
		final BufferedImage shot = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		Ui.onEdt(new Runnable() {
			public void run() {
				Graphics g = shot.getGraphics();
				// Only the content pane is painted, so the box is measured from its corner; just
				// width and height are used.
				frame.getContentPane().paint(g);
				g.dispose();
			}
		});
		// Left and top start past the far edge and right and bottom at -1; if no pixel matches, an
		// 800 wide shot gives width -1 - 800 + 1 = -800, which fails any size check.
		int left = shot.getWidth(), right = -1, top = shot.getHeight(), bottom = -1;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++)
				if (Ui.near(color, shot.getRGB(x, y))) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
		return new Rectangle(left, top, right - left + 1, bottom - top + 1);
	}

	/**
	 * Asserts the window shows the picture of the colour as a box of the inches across and down,
	 * at the screen settings accepted as offered (an inch is the screen's resolution).
	 */
	static void assertShows(ProjectionSalesFrame frame, Color color, double across, double down) throws Exception {
		Rectangle box = drawn(frame, color);
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		// Allows 5 pixels either way, so 10 inches at 96 dots per inch expects 960, from 955 to
		// 965.
		assertEquals(frame.getProduct() + " across", across * dpi, box.width, 5);
		assertEquals(frame.getProduct() + " down", down * dpi, box.height, 5);
	}

	@Test
	public void stepThroughImagesShowsThemAndSavesTheirCrops() throws Exception {
		ProjectionSalesFrame frame = open("a.jpg");
		assertEquals("a.jpg", frame.getProduct().getName());
		OrderContext size = frame.getSelectedItem();
		// The chosen size's sides, in inches, sorted so each image can be checked in its own
		// orientation.
		double shortSide = Math.min(size.getWidth(), size.getHeight()), longSide = Math.max(size.getWidth(), size.getHeight());
		JTextField order = (JTextField) Ui.find(frame, JTextField.class, null);
		// a.jpg is landscape, so the long side runs across.
		assertShows(frame, Color.red, longSide, shortSide);
		// Quantities 1, 2 and 3 for a, b and c are checked later as i + 1.
		type(order, "1");
		press(frame, "options");
		SlotAction imagesTab = (SlotAction) Ui.find(frame, SlotAction.class, null);
		JList images = (JList) Ui.find(imagesTab, JList.class, null);
		show(images, "b.jpg");
		assertEquals("b.jpg", frame.getProduct().getName());
		// Turns on the right guide while b.jpg, the portrait image, is shown.
		Ui.click(imagesTab, "Right Guide");
		Ui.click(imagesTab, "Done");
		flush();
		// b.jpg is portrait, so the short side runs across.
		assertShows(frame, Color.blue, shortSide, longSide);
		type(order, "2");
		press(frame, "options");
		show(images, "c.jpg");
		assertEquals("c.jpg", frame.getProduct().getName());
		assertTrue("the guide goes with the projection", frame.isRightGuideOn());
		assertShows(frame, Color.green, longSide, shortSide);
		type(order, "3");
		press(frame, "close");

		assertFalse(frame.isShowing());
		String[] names = { "a.jpg", "b.jpg", "c.jpg" };
		Rectangle2D[] saved = new Rectangle2D[3];
		for (int i = 0; i < 3; i++) {
			ImageItem image = project.getImageByKey(names[i]);
			// Each image's quantity for the size must equal its place in the list plus one.
			assertEquals(names[i], i + 1, project.getCurrentOrder().getImageSizeQuantity(image, size));
			CropMask crop = project.getCurrentOrder().getImageQuantities(image).findQuantityForSizeOfType(size, -1).crop;
			assertTrue(names[i], image.getCropMasks().contains(crop));
			saved[i] = crop.getBounds();
			// The sum is NaN if any of the four bounds values is.
			assertFalse(names[i] + " " + saved[i], Double.isNaN(saved[i].getWidth() + saved[i].getHeight() + saved[i].getX() + saved[i].getY()));
			Rectangle2D pixels = crop.getBoundsFor(image.getRotatedSize());
			// Only b.jpg's crop, taken in pixels of the rotated image, is taller than wide.
			assertEquals(names[i] + " " + saved[i], names[i].equals("b.jpg"), pixels.getHeight() > pixels.getWidth());
		}
		assertTrue(cropOfSize(project.getImageByKey("b.jpg"), size).isRightGuide());

		// File, Close Project and Open Project: the crops read back from the images' files
		Ui.clickMenu(main, "Close Project");
		// Polls up to 5 seconds for the project to close, then up to 10 seconds below for one to
		// open.
		for (int i = 0; i < 100 && main.getCurrentProject() != null; i++)
			Thread.sleep(50);
		Ui.clickMenu(main, "Open Project");
		Ui.click(Ui.waitForWindow("Welcome"), "Open");
		for (int i = 0; i < 200 && main.getCurrentProject() == null; i++)
			Thread.sleep(50);
		// The reopened project must be a new object, so the crops below come from what was saved
		// rather than from memory.
		assertTrue(main.getCurrentProject() != project);
		project = main.getCurrentProject();
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], saved[i], cropOfSize(project.getImageByKey(names[i]), size).getBounds());
		// a.jpg's crop was saved before the guide was turned on and must not carry it.
		assertFalse(cropOfSize(project.getImageByKey("a.jpg"), size).isRightGuide());
		assertTrue(cropOfSize(project.getImageByKey("b.jpg"), size).isRightGuide());
	}

	@Test
	public void pickedSizeAndQuantityLandInTheOrder() throws Exception {
		final ProjectionSalesFrame frame = open("c.jpg");
		final JComboBox sizes = (JComboBox) Ui.find(frame, JComboBox.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				// Index 1 is chosen and left at once for index 2, so size 1 is only looked at.
				sizes.setSelectedIndex(1);
				sizes.setSelectedIndex(2);
			}
		});
		OrderContext size = (OrderContext) sizes.getItemAt(2);
		assertEquals(size, frame.getSelectedItem());
		// The quantity is typed after size 2 is chosen and must land on that size only.
		type((JTextField) Ui.find(frame, JTextField.class, null), "3");
		ImageItem c = project.getImageByKey("c.jpg");
		OrderContext lookedAt = (OrderContext) sizes.getItemAt(1);
		assertEquals(3, project.getCurrentOrder().getImageSizeQuantity(c, size));
		assertEquals(0, project.getCurrentOrder().getImageSizeQuantity(c, lookedAt));
		press(frame, "close");
		assertEquals(3, project.getCurrentOrder().getImageSizeQuantity(c, size));
		// The size only passed through must leave no crop on the image.
		assertNull("sizes only looked at leave no crop", cropOfSize(c, lookedAt));
	}
}
