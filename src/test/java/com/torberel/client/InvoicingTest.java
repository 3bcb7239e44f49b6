package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Invoicing tab: the order table with its totals, and orders added and switched.
 */
public class InvoicingTest {

	static ImageMain main;
	static ImageProject project;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 1500, 1000, Color.red);
		Ui.jpeg(shoot, "b.jpg", 1500, 1000, Color.blue);
		project = Ui.newProject(main, "Invoice", shoot);
	}

	/** Types the quantity of the print size for the image Edit/Order shows, as a user does. */
	private static void order(String size, final String quantity) throws Exception {
		final JTextField field = (JTextField) ((JLabel) Ui.find(main.getEditPanel().getOrderPanel(), JLabel.class, size)).getLabelFor();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++)
					field.dispatchEvent(new MouseEvent(field, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
				field.setText(quantity);
			}
		});
		// the field's listener orders on the event thread after the typing
		tab(main.getEditPanel());
	}

	/** Brings a tab to the front as its title is clicked, once the work before it is done. */
	private static void tab(final Component tab) throws Exception {
		for (int i = 0; i < 2; i++)
			Ui.onEdt(new Runnable() {
				public void run() {
					main.getTabbedPane().setSelectedComponent(tab);
				}
			});
	}

	/** The SubTotal of the Total row of the Invoicing tab's order table, the tab in front. */
	private static String subTotal() throws Exception {
		tab(main.getInvoicingPanel());
		JTable table = (JTable) Ui.find(main.getInvoicingPanel(), JTable.class, null);
		assertNotNull(table);
		int total = table.getRowCount() - 1;
		for (int row = 0; row < table.getRowCount(); row++)
			if ("Total".equals(table.getValueAt(row, 0)))
				total = row;
		return String.valueOf(table.getValueAt(total, table.getColumnModel().getColumnIndex("SubTotal")));
	}

	@Test
	public void orderTableTotalsAndOrders() throws Exception {
		// a.jpg opened from the light table with a double click, b.jpg the next one
		Ui.select(main.getLightTable().getLightTable(), new ImageItem[] {project.getImageByKey("a.jpg")});
		Ui.onEdt(new Runnable() {
			public void run() {
				LightTable table = main.getLightTable().getLightTable();
				Rectangle cell = table.getCellRect(0, 0, false);
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
			}
		});
		order("5 x 7", "2");
		Ui.onEdt(new Runnable() {
			public void run() {
				main.getEditPanel().getImageNavigator().nextButton.doClick();
			}
		});
		order("5 x 7", "1");
		// 3 x 1.49
		assertEquals("$4.47", subTotal());

		LabOrder first = project.getCurrentOrder();
		Ui.click(main.getInvoicingPanel(), "Add Order");
		Window ask = Ui.waitForWindow("Order Name");
		((JTextField) Ui.find(ask, JTextField.class, null)).setText("Reprints");
		Ui.click(ask, "OK");
		for (int i = 0; i < 50 && project.getOrderCount() < 2; i++)
			Thread.sleep(100);
		assertEquals("Reprints", project.getCurrentOrder().toString());
		tab(main.getEditPanel());
		order("5 x 7", "1");
		assertEquals("$1.49", subTotal());

		Ui.onEdt(new Runnable() {
			public void run() {
				main.getInvoicingPanel().orderCombo.setSelectedIndex(0);
			}
		});
		assertEquals(first, project.getCurrentOrder());
		assertEquals("$4.47", subTotal());
	}
}
