package com.torberel.client;

import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;


import org.junit.Test;

/**
 * Invoicing → Print Order Summary: the summary goes through Java's print dialog to the system's
 * default print service, the cups-pdf queue that .ci/run sets up, which writes a PDF to ~/PDF.
 */
public class OrderSummaryPrintTest {

	static {
		try {
			Ui.newHome();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static ImageMain main;

	@Test
	public void summaryPrintsToCupsPdf() throws Exception {
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 150, 100, Color.red);
		final ImageProject project = Ui.newProject(main, "Summary", shoot);
		final ImageItem a = project.getImageByKey("a.jpg");
		Ui.onEdt(new Runnable() {
			public void run() {
				main.showInEditPanel(a, true);
				project.getCurrentOrder().addQuantity(a, main.getEditPanel().getCropMask(), project.getLab().findSizeById("5x7"), 2);
				main.getTabbedPane().setSelectedComponent(main.getInvoicingPanel());
				main.refreshLabSettings();
			}
		});
		List before = Ui.pdfs();

		Ui.click(main.getInvoicingPanel(), "Print Order Summary");
		Ui.click(Ui.waitForWindow("Print Order Summary"), "Print");
		Ui.click(Ui.waitForWindow("What Print Size?"), "Medium");
		Ui.pressPrint();
		Ui.click(Ui.waitForWindow("Success!"), "OK");

		assertTrue("no PDF from cups-pdf", Ui.newPdf(before) != null);
	}
}
