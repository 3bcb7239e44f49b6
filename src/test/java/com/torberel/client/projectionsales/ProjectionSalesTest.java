package com.torberel.client.projectionsales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.testing.Ui;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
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
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		Ui.jpeg(shoot, "b.jpg", 40, 60, Color.blue);
		Ui.jpeg(shoot, "c.jpg", 60, 40, Color.green);
		project = Ui.newProject(main, "Projection", shoot);
	}

	/** Selects the image on the light table, presses Projection, and gives the window shown. */
	static ProjectionSalesFrame open(String image) throws Exception {
		Ui.select(main.getLightTable().getLightTable(), new ImageItem[] { project.getImageByKey(image) });
		boolean calibrated = new Layer(ProjectionSales.getScreenDevice(0)).isCalibrated();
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
		Ui.onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	static boolean hasCropOfSize(ImageItem image, OrderContext size) {
		for (Iterator i = image.getCropMasks().iterator(); i.hasNext();)
			if (size.getKey().equals(((CropMask) i.next()).getName()))
				return true;
		return false;
	}

	@Test
	public void stepThroughImagesAndCloseSavesTheCrop() throws Exception {
		ProjectionSalesFrame frame = open("a.jpg");
		assertEquals("a.jpg", frame.getProduct().getName());
		OrderContext size = frame.getSelectedItem();
		press(frame, "options");
		SlotAction imagesTab = (SlotAction) Ui.find(frame, SlotAction.class, null);
		JList images = (JList) Ui.find(imagesTab, JList.class, null);
		show(images, "b.jpg");
		assertEquals("b.jpg", frame.getProduct().getName());
		Ui.click(imagesTab, "Right Guide");
		Ui.click(imagesTab, "Done");
		flush();
		type((JTextField) Ui.find(frame, JTextField.class, null), "2");
		press(frame, "options");
		show(images, "c.jpg");
		assertEquals("c.jpg", frame.getProduct().getName());
		assertTrue("the guide goes with the projection", frame.isRightGuideOn());
		press(frame, "close");

		assertFalse(frame.isShowing());
		ImageItem b = project.getImageByKey("b.jpg");
		assertEquals(2, project.getCurrentOrder().getImageSizeQuantity(b, size));
		CropMask crop = project.getCurrentOrder().getImageQuantities(b).findQuantityForSizeOfType(size, -1).crop;
		assertTrue(size + " " + crop.getCropType() + " " + size.getAspectRatio(), b.getCropMasks().contains(crop));
		assertTrue(crop.isRightGuide());
		assertFalse("sizes only looked at leave no crop", hasCropOfSize(project.getImageByKey("a.jpg"), size));
		assertFalse(hasCropOfSize(project.getImageByKey("c.jpg"), size));
	}

	@Test
	public void pickedSizeAndQuantityLandInTheOrder() throws Exception {
		final ProjectionSalesFrame frame = open("c.jpg");
		final JComboBox sizes = (JComboBox) Ui.find(frame, JComboBox.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				sizes.setSelectedIndex(2);
			}
		});
		OrderContext size = (OrderContext) sizes.getItemAt(2);
		assertEquals(size, frame.getSelectedItem());
		type((JTextField) Ui.find(frame, JTextField.class, null), "3");
		ImageItem c = project.getImageByKey("c.jpg");
		assertEquals(3, project.getCurrentOrder().getImageSizeQuantity(c, size));
		assertEquals(0, project.getCurrentOrder().getImageSizeQuantity(c, (OrderContext) sizes.getItemAt(0)));
		press(frame, "close");
		assertEquals(3, project.getCurrentOrder().getImageSizeQuantity(c, size));
	}
}
