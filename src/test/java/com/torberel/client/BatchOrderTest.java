package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torberel.testing.Ui;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * File → Batch Order on a group: an image with a landscape crop gets the rectangle size, one with
 * a square crop the square size (a square size added to the demo lab).
 */
public class BatchOrderTest {

	static {
		try {
			Ui.newHome();
			Ui.startServers(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static ImageMain main;

	private static int ordered(ImageProject project, ImageItem image, OrderContext size) {
		int n = 0;
		for (Iterator it = image.getCropMasksFor(project.getCurrentOrder()).iterator(); it.hasNext();)
			n += project.getCurrentOrder().getCropSizeQuantity(image, (CropMask) it.next(), size);
		return n;
	}

	@Test
	public void batchOrderOfGroup() throws Exception {
		// the demo lab with a square size added
		String lab = new String(getClass().getResourceAsStream("/labs/1.lab").readAllBytes(), "UTF-8");
		lab = lab.replace("</print-sizes>", "<print-size><id>5x5</id><description>5 x 5</description><width>5</width><height>5</height><price>1.00</price></print-size></print-sizes>");
		AppSettings.getLabsDir().mkdirs();
		Files.write(new File(AppSettings.getLabsDir(), "1.lab").toPath(), lab.getBytes("UTF-8"));
		// and a lab with the square size only
		Files.write(new File(AppSettings.getLabsDir(), "9.lab").toPath(), lab.replace("<lab-id>1</lab-id>", "<lab-id>9</lab-id>")
				.replaceAll("(?s)<print-sizes>.*?<print-size><id>5x5", "<print-sizes><print-size><id>5x5").getBytes("UTF-8"));
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		Ui.jpeg(shoot, "s.jpg", 50, 50, Color.green);
		final ImageProject project = Ui.newProject(main, "Batch", shoot);
		ImageItem a = project.getImageByKey("a.jpg");
		ImageItem s = project.getImageByKey("s.jpg");
		// s already has a print of a square crop in the order
		OrderContext square = null;
		for (Iterator it = project.getAvailableSizes(true).iterator(); it.hasNext() && square == null;) {
			OrderContext size = (OrderContext) it.next();
			if (size.getAspectRatio() == 1.0)
				square = size;
		}
		assertNotNull(square);
		CropMask crop = s.createDefaultMask(1.0);
		s.addCropMask(crop, false);
		project.getCurrentOrder().addQuantity(s, crop, square, 1);

		Window dialog = openBatch();
		final BatchOrderPanel panel = (BatchOrderPanel) Ui.find(dialog, BatchOrderPanel.class, null);
		final OrderContext[] sizes = new OrderContext[2];
		Ui.onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < panel.groupCombo.getItemCount(); i++)
					if (((ImageGroup) panel.groupCombo.getItemAt(i)).getImageNames().size() == 2)
						panel.groupCombo.setSelectedIndex(i);
				sizes[0] = (OrderContext) panel.rectangleSizeCombo.getSelectedItem();
				sizes[1] = (OrderContext) panel.squareSizeCombo.getSelectedItem();
				panel.quantityField.setValue(Long.valueOf(sizes[0].getQuantityMultiple() * sizes[1].getQuantityMultiple() * 2));
			}
		});
		int quantity = sizes[0].getQuantityMultiple() * sizes[1].getQuantityMultiple() * 2;
		Ui.click(dialog, "Generate");
		Ui.click(Ui.waitForWindow("Success"), "OK");
		Ui.waitForClose("Success");
		Ui.click(dialog, "Close");
		Ui.waitForClose("Batch Order");

		assertEquals(quantity, ordered(project, a, sizes[0]));
		assertEquals(0, ordered(project, a, sizes[1]));
		assertEquals(quantity + (sizes[1] == square ? 1 : 0), ordered(project, s, sizes[1]));
		assertEquals(0, ordered(project, s, sizes[0]));
		// the same batch order again sets the same quantities, on the same batch crops
		batchOfTwo(quantity);
		assertEquals(quantity, ordered(project, a, sizes[0]));
		assertEquals(quantity + (sizes[1] == square ? 1 : 0), ordered(project, s, sizes[1]));
		// a quantity of 0 takes the batch orders out again, as the dialog's help says
		batchOfTwo(0);
		assertEquals(0, ordered(project, a, sizes[0]));
		assertEquals(sizes[1] == square ? 1 : 0, ordered(project, s, sizes[1]));

		// on the square-only lab no rectangle size can be chosen: the user confirms, and an image
		// whose default crop is rectangular gets a square batch crop at the square size
		File squareShoot = Files.createTempDirectory("square").toFile();
		Ui.jpeg(squareShoot, "b.jpg", 60, 40, Color.blue);
		ImageProject squares = Ui.newProject(main, "Square Batch", squareShoot, "9");
		ImageItem b = squares.getImageByKey("b.jpg");
		dialog = openBatch();
		final BatchOrderPanel squarePanel = (BatchOrderPanel) Ui.find(dialog, BatchOrderPanel.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				assertEquals(0, squarePanel.rectangleSizeCombo.getItemCount());
				sizes[1] = (OrderContext) squarePanel.squareSizeCombo.getSelectedItem();
				squarePanel.quantityField.setValue(Long.valueOf(sizes[1].getQuantityMultiple()));
			}
		});
		Ui.click(dialog, "Generate");
		Ui.click(Ui.waitForWindow("No Size Selected"), "OK");
		Ui.click(Ui.waitForWindow("Success"), "OK");
		Ui.waitForClose("Success");
		Ui.click(dialog, "Close");
		Ui.waitForClose("Batch Order");
		assertEquals(sizes[1].getQuantityMultiple(), ordered(squares, b, sizes[1]));
	}

	/** A batch order of the quantity for the group of two images, at the sizes the dialog offers. */
	private static void batchOfTwo(final long quantity) throws Exception {
		Window dialog = openBatch();
		final BatchOrderPanel panel = (BatchOrderPanel) Ui.find(dialog, BatchOrderPanel.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				for (int i = 0; i < panel.groupCombo.getItemCount(); i++)
					if (((ImageGroup) panel.groupCombo.getItemAt(i)).getImageNames().size() == 2)
						panel.groupCombo.setSelectedIndex(i);
				panel.quantityField.setValue(Long.valueOf(quantity));
			}
		});
		Ui.click(dialog, "Generate");
		Ui.click(Ui.waitForWindow("Success"), "OK");
		Ui.waitForClose("Success");
		Ui.click(dialog, "Close");
		Ui.waitForClose("Batch Order");
	}

	/** Opens the Batch Order dialog as its command does. */
	private static Window openBatch() throws InterruptedException {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				main.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, "batch"));
			}
		});
		return Ui.waitForWindow("Batch Order");
	}
}
