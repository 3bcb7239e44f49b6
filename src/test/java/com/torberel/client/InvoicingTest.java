package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torberel.testing.Ui;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.JTextField;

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
		Ui.jpeg(shoot, "a.jpg", 150, 100, Color.red);
		Ui.jpeg(shoot, "b.jpg", 150, 100, Color.blue);
		project = Ui.newProject(main, "Invoice", shoot);
	}

	/** The order table of the Invoicing tab, shown. */
	private static JTable table() throws Exception {
		Ui.onEdt(new Runnable() {
			public void run() {
				main.getTabbedPane().setSelectedComponent(main.getInvoicingPanel());
				main.refreshLabSettings();
			}
		});
		JTable table = null;
		for (int i = 0; i < 100 && table == null; i++) {
			Thread.sleep(100);
			table = (JTable) Ui.find(main.getInvoicingPanel(), JTable.class, null);
		}
		assertNotNull(table);
		return table;
	}

	private static String cell(JTable table, int row, String column) {
		return String.valueOf(table.getValueAt(row, table.getColumnModel().getColumnIndex(column)));
	}

	@Test
	public void orderTableTotalsAndOrders() throws Exception {
		final ImageItem a = project.getImageByKey("a.jpg"), b = project.getImageByKey("b.jpg");
		Ui.onEdt(new Runnable() {
			public void run() {
				main.showInEditPanel(a, true);
				CropMask crop = main.getEditPanel().getCropMask();
				project.getCurrentOrder().addQuantity(a, crop, project.getLab().findSizeById("5x7"), 2);
				main.showInEditPanel(b, true);
				crop = main.getEditPanel().getCropMask();
				project.getCurrentOrder().addQuantity(b, crop, project.getLab().findSizeById("5x7"), 1);
				project.getCurrentOrder().addQuantity(b, crop, project.getLab().findSizeById("4x6"), 3);
			}
		});
		JTable table = table();
		int total = table.getRowCount() - 1;
		for (int row = 0; row < table.getRowCount(); row++)
			if ("Total".equals(table.getValueAt(row, 0)))
				total = row;
		assertEquals("3", cell(table, total, "5 x 7"));
		assertEquals("3", cell(table, total, "4 x 6"));
		// 3 x 1.49 + 3 x 0.29
		assertEquals("$5.34", cell(table, total, "SubTotal"));

		LabOrder first = project.getCurrentOrder();
		Ui.click(main.getInvoicingPanel(), "Add Order");
		Window ask = Ui.waitForWindow("Order Name");
		((JTextField) Ui.find(ask, JTextField.class, null)).setText("Reprints");
		Ui.click(ask, "OK");
		for (int i = 0; i < 50 && project.getOrderCount() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, project.getOrderCount());
		assertEquals("Reprints", project.getCurrentOrder().toString());
		assertEquals(0, project.getCurrentOrder().getCropSizeQuantity(a, a.getCropMaskFor(first), project.getLab().findSizeById("5x7")));

		Ui.onEdt(new Runnable() {
			public void run() {
				main.getInvoicingPanel().orderCombo.setSelectedIndex(0);
			}
		});
		assertEquals(first, project.getCurrentOrder());
		table = table();
		assertEquals("$5.34", cell(table, table.getRowCount() - 1, "SubTotal"));
	}
}
