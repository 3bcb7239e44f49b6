package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The edit/order panel: an image shown from the light table, stepping through the images, a crop
 * for a print size and its quantities.
 */
public class EditOrderTest {

	static ImageMain main;
	static ImageProject project;
	static CropMaskPanel edit;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 1500, 1000, Color.red);
		Ui.jpeg(shoot, "b.jpg", 150, 100, Color.blue);
		project = Ui.newProject(main, "Edit", shoot);
		edit = main.getEditPanel();
	}

	/** The quantity field of the print size in the order panel. */
	private static JTextField field(String size) {
		Component label = Ui.find(edit.getOrderPanel(), JLabel.class, size);
		return (JTextField) ((JLabel) label).getLabelFor();
	}

	private static void type(final JTextField field, final String text) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++)
					field.dispatchEvent(new MouseEvent(field, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
				field.setText(text);
			}
		});
		// the field's listener orders on the event thread after the typing
		for (int i = 0; i < 2; i++)
			Ui.onEdt(new Runnable() {
				public void run() {
				}
			});
	}

	@Test
	public void showStepCropAndOrder() throws Exception {
		final ImageItem a = project.getImageByKey("a.jpg");
		Ui.select(main.getLightTable().getLightTable(), new ImageItem[] {a});
		Ui.onEdt(new Runnable() {
			public void run() {
				java.awt.Rectangle cell = main.getLightTable().getLightTable().getCellRect(0, 0, false);
				main.getLightTable().getLightTable().dispatchEvent(new MouseEvent(main.getLightTable().getLightTable(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
			}
		});
		assertSame(edit, main.getTabbedPane().getSelectedComponent());
		assertSame(a, edit.getCurrentImage());
		assertNotNull(edit.getCropMask());
		// the crop turned upright with the V button
		assertEquals(1, edit.getCropMask().getCropType());
		Ui.onEdt(new Runnable() {
			public void run() {
				CropMaskPanel.getVerticalButton(edit).doClick();
			}
		});
		CropMask crop = edit.getCropMask();
		assertEquals(2, crop.getCropType());
		assertTrue(crop.getBounds().getHeight() * 1000 > crop.getBounds().getWidth() * 1500);

		OrderContext fiveBySeven = project.getLab().findSizeById("5x7");
		type(field(fiveBySeven.toString()), "2");
		assertEquals(2, project.getCurrentOrder().getCropSizeQuantity(a, crop, fiveBySeven));
		// a space typed beside the number still orders it
		type(field(fiveBySeven.toString()), "3 ");
		assertEquals(3, project.getCurrentOrder().getCropSizeQuantity(a, crop, fiveBySeven));
		type(field(fiveBySeven.toString()), "2");
		// the next image, with its own crop and no quantities
		Ui.onEdt(new Runnable() {
			public void run() {
				edit.getImageNavigator().nextButton.doClick();
			}
		});
		assertSame(project.getImageByKey("b.jpg"), edit.getCurrentImage());
		assertEquals("0", field(fiveBySeven.toString()).getText());
		// whole numbers only: the field goes back to 0 and nothing is ordered
		ImageItem b = edit.getCurrentImage();
		type(field("4 x 6"), "two");
		Ui.click(Ui.waitForWindow("Numbers Only"), "OK");
		Thread.sleep(300);
		assertEquals("0", field("4 x 6").getText());
		assertTrue(!project.getCurrentOrder().hasOrderedSizes(b));
		Ui.onEdt(new Runnable() {
			public void run() {
				edit.getImageNavigator().previousButton.doClick();
			}
		});
		assertSame(a, edit.getCurrentImage());
		assertEquals("2", field(fiveBySeven.toString()).getText());
	}
}
