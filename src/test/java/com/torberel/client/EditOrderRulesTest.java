package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The edit/order panel's quantity rules on a lab of the test's own (a size taken in pairs, a size
 * with a minimum resolution, a package), and its hot key.
 */
public class EditOrderRulesTest {

	static ImageMain main;
	static ImageProject project;
	static CropMaskPanel edit;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		Ui.startServers(0);
		// the lab file the program keeps as labs/1.lab, found in place of the demo lab
		AppSettings.getLabsDir().mkdirs();
		Files.write(new File(AppSettings.getLabsDir(), "1.lab").toPath(), ("<lab><lab-id>1</lab-id><lab-name>Rules Lab</lab-name><print-sizes>"
				+ "<print-size><id>4x6</id><description>Pairs</description><width>4</width><height>6</height><quantity-multiple>2</quantity-multiple></print-size>"
				+ "<print-size><id>8x10</id><description>Fine</description><width>8</width><height>10</height><resolution>300</resolution></print-size>"
				+ "</print-sizes></lab>").getBytes("UTF-8"));
		Files.write(new File(CropSet.getPackagesDir(), "p.xml").toPath(), ("<package><lab-id>1</lab-id><id>pk</id><description>Bundle</description>"
				+ "<package-size><size-id>4x6</size-id><quantity>2</quantity></package-size>"
				+ "<package-size><size-id>8x10</size-id><quantity>1</quantity></package-size></package>").getBytes("UTF-8"));
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 1500, 1000, Color.red);
		Ui.jpeg(shoot, "b.jpg", 150, 100, Color.blue);
		Ui.jpeg(shoot, "c.jpg", 1500, 1000, Color.green);
		Ui.jpeg(shoot, "d.jpg", 150, 100, Color.gray);
		project = Ui.newProject(main, "Rules", shoot);
		edit = main.getEditPanel();
	}

	/**
	 * Clicks and double-clicks the image on the light table, which shows it in the edit panel. Both
	 * go in one event, since the table installs a new model of its items later, which clears the
	 * selection.
	 */
	private static void show(final String name) throws Exception {
		final ImageItem image = project.getImageByKey(name);
		Ui.onEdt(new Runnable() {
			public void run() {
				LightTable table = main.getLightTable().getLightTable();
				int index = table.getItems().indexOf(image);
				Rectangle cell = table.getCellRect(index / table.getColumnCount(), index % table.getColumnCount(), false);
				for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++)
					table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
			}
		});
		assertSame(image, edit.getCurrentImage());
	}

	private static JTextField field(String size) {
		return (JTextField) ((JLabel) Ui.find(edit.getOrderPanel(), JLabel.class, size)).getLabelFor();
	}

	/** Presses the field and types the text, as a person does; the listener works on later. */
	private static void type(final JTextField field, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++)
					field.dispatchEvent(new MouseEvent(field, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
				field.setText(text);
			}
		});
	}

	private static int ordered(String image, String size) {
		ImageItem item = project.getImageByKey(image);
		return project.getCurrentOrder().getCropSizeQuantity(item, edit.getCropMask(), project.getLab().findSizeById(size));
	}

	/** Waits up to 10 s for the image's crop to hold the quantity of the size. */
	private static void awaitOrdered(String image, String size, int quantity) throws Exception {
		for (int i = 0; i < 100 && ordered(image, size) != quantity; i++)
			Thread.sleep(100);
		assertEquals(quantity, ordered(image, size));
	}

	@Test
	public void quantityMultiple() throws Exception {
		show("a.jpg");
		type(field("Pairs"), "3");
		// the entered 3 offered back, then the nearest multiple
		Window ask = Ui.waitForWindow("Enter Quantity");
		assertEquals("3", ((JTextField) Ui.find(ask, JTextField.class, null)).getText());
		Ui.click(ask, "OK");
		for (Window first = ask; ask == first; Thread.sleep(100))
			ask = Ui.waitForWindow("Enter Quantity");
		assertEquals("2", ((JTextField) Ui.find(ask, JTextField.class, null)).getText());
		Ui.click(ask, "OK");
		awaitOrdered("a.jpg", "4x6", 2);
		Ui.onEdt(new Runnable() {
			public void run() {
			}
		});
		assertEquals("2", field("Pairs").getText());
	}

	@Test
	public void resolutionMinimum() throws Exception {
		show("b.jpg");
		assertEquals(Color.red, field("Fine").getForeground());
		assertEquals(Color.black, field("Pairs").getForeground());
		type(field("Fine"), "1");
		Ui.click(Ui.waitForWindow("Print area too small"), "Continue");
		awaitOrdered("b.jpg", "8x10", 1);
		Ui.waitForClose("Print area too small");
		// Cancel takes the size out of the order
		type(field("Fine"), "2");
		Ui.click(Ui.waitForWindow("Print area too small"), "Cancel");
		awaitOrdered("b.jpg", "8x10", 0);
		Ui.onEdt(new Runnable() {
			public void run() {
			}
		});
		assertEquals("0", field("Fine").getText());
	}

	@Test
	public void orderPackage() throws Exception {
		show("c.jpg");
		type(field("Bundle"), "3");
		awaitOrdered("c.jpg", "pk", 3);
		Hashtable totals = project.getCurrentOrder().getSizeTotals(true);
		OrderContext pairs = project.getLab().findSizeById("4x6"), fine = project.getLab().findSizeById("8x10");
		assertEquals(Integer.valueOf(6), totals.get(pairs));
		assertEquals(Integer.valueOf(3), totals.get(fine));
	}

	@Test
	public void deleteKeyTrashesTheShownImage() throws Exception {
		show("d.jpg");
		final ImageItem d = edit.getCurrentImage();
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new KeyEvent(main, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		Ui.click(Ui.waitForWindow("Select an Option"), "Yes");
		for (int i = 0; i < 100 && !project.getTrashGroup().containsImage(d); i++)
			Thread.sleep(100);
		assertTrue(project.getTrashGroup().containsImage(d));
		assertNotSame(d, edit.getCurrentImage());
	}
}
