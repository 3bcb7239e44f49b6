/*
 * Prints from two places in a project built once for the class from one 60×40 red image. The first
 * test opens the light table's Tool Box on its Print tab and scans the preview image for a red
 * pixel. It then clicks that tab's own Print button. The second test adds 2 prints of the image at
 * 5x7 to the current order and prints the summary from the Invoicing tab. Both tests compare the
 * PDF list taken before printing with the one after, through Ui.pdfs and Ui.newPdf, to confirm
 * that a new file was written.
 */
package com.torberel.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Light table → Tool Box → Print: the preview of the reference sheet shows the group's thumbnails,
 * and the sheet prints to the default print service. Invoicing → Print Order Summary prints there
 * too. The print service is the cups-pdf queue that .ci/run sets up, which writes PDFs to ~/PDF.
 */
public class PrintThumbnailsTest {

	static ImageMain main;
	static ImageProject project;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		project = Ui.newProject(main, "Print", shoot);
	}

	@Test
	public void previewShowsThumbnails() throws Exception {
		Ui.click(main.getLightTable(), "sort");
		final JTabbedPane tabs = (JTabbedPane) Ui.find(Ui.waitForWindow("Tool Box"), JTabbedPane.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				// Selecting the tab by its title keeps the test independent of the tab order.
				tabs.setSelectedIndex(tabs.indexOfTab("Print"));
			}
		});
		Ui.click((Container) tabs.getSelectedComponent(), "Print Preview");
		Window preview = Ui.waitForWindow("Print Preview");
		JLabel page = (JLabel) Ui.find(preview, JLabel.class, null);
		BufferedImage image = (BufferedImage) ((ImageIcon) page.getIcon()).getImage();
		boolean red = false;
		// Samples every second pixel in each direction, a quarter of them, and stops at the first
		// one that is near red.
		for (int y = 0; y < image.getHeight() && !red; y += 2)
			for (int x = 0; x < image.getWidth() && !red; x += 2)
				red = Ui.near(Color.red, image.getRGB(x, y));
		assertTrue(red);

		// and printed to the default print service, cups-pdf
		List before = Ui.pdfs();
		// The Print button is looked up among the siblings of Print Preview and matched by the
		// exact text "Print"; if several match, the last one wins.
		Container buttons = Ui.find((Container) tabs.getSelectedComponent(), JButton.class, "Print Preview").getParent();
		JButton print = null;
		for (int i = 0; i < buttons.getComponentCount(); i++)
			if (buttons.getComponent(i) instanceof JButton && "Print".equals(((JButton) buttons.getComponent(i)).getText()))
				print = (JButton) buttons.getComponent(i);
		final JButton printButton = print;
		// invokeLater does not wait, so this thread stays free to answer the print dialog through
		// Ui.pressPrint while the click is still being handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				printButton.doClick();
			}
		});
		Ui.pressPrint();
		assertNotNull("no PDF from cups-pdf", Ui.newPdf(before));
	}

	@Test
	public void summaryPrintsToCupsPdf() throws Exception {
		final ImageItem a = project.getImageByKey("a.jpg");
		Ui.onEdt(new Runnable() {
			public void run() {
				main.showInEditPanel(a, true);
				// The image is shown in the edit panel first so that getCropMask gives its crop; 2
				// prints at the lab's 5x7 size give the summary a line to print.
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
		assertNotNull("no PDF from cups-pdf", Ui.newPdf(before));
	}
}
