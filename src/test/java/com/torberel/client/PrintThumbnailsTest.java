package com.torberel.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;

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

import org.junit.Test;

/**
 * Light table → Tool Box → Print: the preview of the reference sheet shows the group's thumbnails,
 * and the sheet prints to the default print service.
 */
public class PrintThumbnailsTest {

	static {
		try {
			Ui.newHome();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static ImageMain main;

	@Test
	public void previewShowsThumbnails() throws Exception {
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		Ui.newProject(main, "Print", shoot);
		Ui.click(main.getLightTable(), "sort");
		final JTabbedPane tabs = (JTabbedPane) Ui.find(Ui.waitForWindow("Tool Box"), JTabbedPane.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				tabs.setSelectedIndex(tabs.indexOfTab("Print"));
			}
		});
		Ui.click((Container) tabs.getSelectedComponent(), "Print Preview");
		Window preview = Ui.waitForWindow("Print Preview");
		JLabel page = (JLabel) Ui.find(preview, JLabel.class, null);
		BufferedImage image = (BufferedImage) ((ImageIcon) page.getIcon()).getImage();
		boolean red = false;
		for (int y = 0; y < image.getHeight() && !red; y += 2)
			for (int x = 0; x < image.getWidth() && !red; x += 2)
				red = Ui.near(Color.red, image.getRGB(x, y));
		assertTrue(red);

		// and printed to the default print service, cups-pdf
		List before = Ui.pdfs();
		Container buttons = Ui.find((Container) tabs.getSelectedComponent(), JButton.class, "Print Preview").getParent();
		JButton print = null;
		for (int i = 0; i < buttons.getComponentCount(); i++)
			if (buttons.getComponent(i) instanceof JButton && "Print".equals(((JButton) buttons.getComponent(i)).getText()))
				print = (JButton) buttons.getComponent(i);
		final JButton printButton = print;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				printButton.doClick();
			}
		});
		Ui.pressPrint();
		assertNotNull("no PDF from cups-pdf", Ui.newPdf(before));
	}
}
