/*
 * Printing runs on this thread. run() either builds a preview or hands this object to a
 * PrinterJob, which calls print() for page 0, 1, 2 and so on until it gets NO_SUCH_PAGE. print()
 * lays each page out from the imageable area: a header line, then cells holding a scaled thumbnail
 * and its name. showPreview() draws the pages off the event thread through the same print() and
 * only builds its window on the event thread. The cancelled flag is shared between threads, and
 * both paths check it.
 */
package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Prints the thumbnails of a group with their names, as reference sheets: a grid of COLUMNS x
 * ROWS per page through Java printing. In preview mode the pages are drawn into a window
 * instead.
 */
public class PrintJob extends Thread implements Printable {

	private static final int COLUMNS = 4;

	private static final int ROWS = 5;

	private ImageGroup group;

	private ImageProject project;

	private Window owner;

	private boolean printMode = true;

	/**
	 * cancel() is called from another thread while print() or the preview loop reads this flag, so
	 * it is volatile.
	 */
	private volatile boolean cancelled = false;

	public PrintJob(ImageGroup group, ImageProject project, Window owner) {
		this.group = group;
		this.project = project;
		this.owner = owner;
	}

	/**
	 * True sends the pages to a printer, false shows a preview.
	 */
	public void setPrintMode(boolean print) {
		printMode = print;
	}

	public void cancel() {
		cancelled = true;
	}

	public void run() {
		// Each run starts uncancelled, so a cancel() made before the thread starts is undone.
		cancelled = false;
		if (!printMode) {
			showPreview();
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(project.getProjectName() + " - " + group.getName());
		job.setPrintable(this);
		// printDialog returns false when the user dismisses it, and then nothing is printed.
		if (!job.printDialog())
			return;
		try {
			job.print();
		} catch (PrinterException e) {
			DialogUtils.showMessage(owner, "The thumbnails could not be printed: " + e.getMessage(), "Error Printing",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public int getPageCount() {
		// Ceiling division: 21 images at 20 per page give (21 + 19) / 20 = 2 pages. An empty group
		// still gets one page, which holds only the header.
		return Math.max(1, (group.getImages().size() + COLUMNS * ROWS - 1) / (COLUMNS * ROWS));
	}

	public int print(Graphics graphics, PageFormat format, int page) {
		// Also returned once a cancel arrives, which ends the printer job early.
		if (cancelled || page >= getPageCount())
			return NO_SUCH_PAGE;
		Graphics2D g = (Graphics2D) graphics;
		g.translate(format.getImageableX(), format.getImageableY());
		double width = format.getImageableWidth();
		double height = format.getImageableHeight();
		g.setColor(Color.black);
		g.setFont(new Font("SansSerif", Font.BOLD, 10));
		g.drawString(project.getProjectName() + " - " + group.getName() + "   page " + (page + 1) + " of " + getPageCount(), 0, 10);
		g.setFont(new Font("SansSerif", Font.PLAIN, 8));
		double cellWidth = width / COLUMNS;
		// The top 20 points are kept for the header, whose baseline sits at 10.
		double cellHeight = (height - 20) / ROWS;
		// Each cell keeps 12 points below the thumbnail square for the name, and 6 more as a gap.
		// For example, a 468 x 648 area gives cells of 117 x 125.6 and a thumbnail square of
		// min(117, 113.6) - 6 = 107.6.
		double thumbSize = Math.min(cellWidth, cellHeight - 12) - 6;
		ArrayList images = group.getImages();
		int first = page * COLUMNS * ROWS;
		for (int i = first; i < images.size() && i < first + COLUMNS * ROWS; i++) {
			ImageItem image = (ImageItem) images.get(i);
			int x = (int) (((i - first) % COLUMNS) * cellWidth);
			int y = (int) (20 + ((i - first) / COLUMNS) * cellHeight);
			BufferedImage thumb = image.getThumbnail();
			if (thumb != null) {
				// Scaling keeps the aspect ratio: a 160 x 120 thumbnail in a 107.6 square scales
				// by 0.6725 to 107 x 80. It is centred across the cell and down the square.
				double scale = Math.min(thumbSize / thumb.getWidth(), thumbSize / thumb.getHeight());
				int w = (int) (thumb.getWidth() * scale);
				int h = (int) (thumb.getHeight() * scale);
				g.drawImage(thumb, x + (int) (cellWidth - w) / 2, y + (int) (thumbSize - h) / 2, w, h, null);
			}
			// The name is drawn even when there is no thumbnail.
			g.drawString(image.getName(), x + 3, (int) (y + thumbSize + 10));
		}
		return PAGE_EXISTS;
	}

	private void showPreview() {
		// The preview images are the full paper size, and print() offsets drawing to the imageable
		// origin, so the margins show.
		PageFormat format = PrinterJob.getPrinterJob().defaultPage();
		final JPanel pages = new JPanel();
		pages.setLayout(new javax.swing.BoxLayout(pages, javax.swing.BoxLayout.Y_AXIS));
		for (int i = 0; i < getPageCount() && !cancelled; i++) {
			BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = page.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, page.getWidth(), page.getHeight());
			print(g, format, i);
			g.dispose();
			pages.add(new JLabel(new ImageIcon(page)));
		}
		// A cancel during rendering drops the pages and shows no window.
		if (cancelled)
			return;
		// The dialog is built on the event dispatch thread, since Swing components must be.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JDialog preview = new JDialog(owner, "Print Preview");
				preview.getContentPane().add(new JScrollPane(pages), BorderLayout.CENTER);
				preview.setSize(format.getWidth() > 0 ? (int) format.getWidth() + 40 : 640, 700);
				preview.setLocationRelativeTo(owner);
				preview.setVisible(true);
			}
		});
	}
}
