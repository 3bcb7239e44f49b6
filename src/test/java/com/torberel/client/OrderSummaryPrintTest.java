package com.torberel.client;

import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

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
		File out = new File(System.getProperty("user.home"), "PDF");
		List before = Arrays.asList(out.exists() ? out.list() : new String[0]);

		Ui.click(main.getInvoicingPanel(), "Print Order Summary");
		Ui.click(Ui.waitForWindow("Print Order Summary"), "Print");
		Ui.click(Ui.waitForWindow("What Print Size?"), "Medium");
		final JButton print = (JButton) Ui.find(printDialog(), JButton.class, "Print");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				print.doClick();
			}
		});
		Ui.click(Ui.waitForWindow("Success!"), "OK");

		File pdf = null;
		for (int i = 0; i < 600 && pdf == null; i++) {
			Thread.sleep(100);
			File[] files = out.listFiles();
			for (int f = 0; files != null && f < files.length; f++)
				if (!before.contains(files[f].getName()) && files[f].getName().endsWith(".pdf") && files[f].length() > 0)
					pdf = files[f];
		}
		assertTrue("no PDF from cups-pdf in " + out, pdf != null);
	}

	/** Java's own print dialog, titled "Print", waited for up to 30 s. */
	private static Window printDialog() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w].isShowing() && windows[w] instanceof Dialog && "Print".equals(((Dialog) windows[w]).getTitle()))
					return windows[w];
			Thread.sleep(100);
		}
		throw new AssertionError("no print dialog");
	}
}
