/*
 * Renders the album's pages onto letter-size sheet images at the task's dpi, then either previews
 * the first sheet (at 72 dpi) or hands every sheet to a printer job. run() fills sheets before
 * printing starts; print() only reads that list, scaling one prerendered image per index.
 */
package com.torberel.client.album;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import javax.swing.JScrollPane;

/**
 * Prints the album: its pages in spreads, two a row, on letter sheets. At 72 dpi it shows the first sheet as a preview instead. White mats print
 * the pages as outlines; the structure adds the page numbers; names label the images.
 */
public class AlbumPrintTask extends Thread implements Printable {
	private static final int MARGIN = 36;
	private final AlbumPanel2 album;
	private final int size;
	private final boolean whiteMats;
	private final boolean structure;
	private final boolean names;
	private final int dpi;
	private final JDialog owner;
	private ArrayList sheets;

	public AlbumPrintTask(AlbumPanel2 album, int size, boolean whiteMats, boolean structure, boolean names, int dpi,
			JDialog owner) {
		this.album = album;
		this.size = size;
		this.whiteMats = whiteMats;
		this.structure = structure;
		this.names = names;
		this.dpi = dpi;
		this.owner = owner;
	}

	public void run() {
		sheets = renderSheets();
		// 72 dpi is preview mode: only the first sheet is shown and nothing is sent to a printer.
		if (dpi == 72) {
			if (sheets.isEmpty())
				JOptionPane.showMessageDialog(owner, "The album has no pages to preview.", "Print Preview",
						JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(owner, new JScrollPane(new JLabel(new ImageIcon((BufferedImage) sheets.get(0)))),
						"Print Preview", JOptionPane.PLAIN_MESSAGE);
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("Album");
		job.setPrintable(this);
		try {
			if (job.printDialog())
				job.print();
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(owner, "The album could not be printed: " + e.getMessage(), "Print Album",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Letter sheets (8.5 x 11 inches at the task's dpi) with the pages laid out in spreads.
	 */
	ArrayList renderSheets() {
		MatThumbnail thumbs = new MatThumbnail(size * dpi / 72, album, whiteMats, names);
		// At 72 dpi this gives 612 x 792 pixels, margin 36 and gap 10; at 300 dpi, 2550 x 3300,
		// margin 150 and gap 41 after integer division.
		int width = (int) (8.5 * dpi), height = 11 * dpi, margin = MARGIN * dpi / 72, gap = 10 * dpi / 72;
		ArrayList result = new ArrayList();
		Graphics2D g = null;
		// Starting y at the full height makes the first page open a new sheet, so g is set before
		// the first draw.
		int x = margin, y = height;
		for (int i = 0; i < thumbs.getMats().size(); i++) {
			BufferedImage page = thumbs.render(i);
			// Each even index starts a spread, and the row wraps when both pages plus a gap would
			// cross the right margin. With 120-pixel pages at 72 dpi, spreads start at x 36 and
			// 296; a third at 556 needs 556 + 240 + 10 > 576, so it wraps.
			if (i % 2 == 0 && x + 2 * page.getWidth() + gap > width - margin) {
				x = margin;
				y += page.getHeight() + 3 * gap;
			}
			// Two gaps below the page are kept for its label; when they would cross the bottom
			// margin, a fresh white sheet starts at the top-left margin.
			if (y + page.getHeight() + 2 * gap > height - margin) {
				BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				g = sheet.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, width, height);
				g.setFont(new Font("SansSerif", Font.PLAIN, 9 * dpi / 72));
				result.add(sheet);
				x = margin;
				y = margin;
			}
			g.drawImage(page, x, y, null);
			if (structure) {
				g.setColor(Color.black);
				g.drawString(i == 0 ? "Cover" : "Page " + i, x, y + page.getHeight() + 2 * gap);
			}
			// The odd page of a spread abuts its partner; 2 * gap separates spreads.
			x += page.getWidth() + (i % 2 == 0 ? 0 : 2 * gap);
		}
		return result;
	}

	public int print(Graphics g, PageFormat format, int index) {
		// Returning NO_SUCH_PAGE past the last sheet ends the job.
		if (index >= sheets.size())
			return NO_SUCH_PAGE;
		BufferedImage sheet = (BufferedImage) sheets.get(index);
		// Keeps the sheet's proportions: a 2550 x 3300 sheet in a 468 x 648 area scales by
		// min(0.1835, 0.1964), giving about 468 x 605.
		double scale = Math.min(format.getImageableWidth() / sheet.getWidth(), format.getImageableHeight() / sheet.getHeight());
		g.drawImage(sheet, (int) format.getImageableX(), (int) format.getImageableY(), (int) (sheet.getWidth() * scale),
				(int) (sheet.getHeight() * scale), null);
		return PAGE_EXISTS;
	}
}
