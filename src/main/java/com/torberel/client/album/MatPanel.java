package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A mat of the catalog drawn small in the default mats chooser: the page (two for a spread mat)
 * with its openings. A selectable one is chosen by a click.
 */
public class MatPanel extends JPanel {
	private Map openings;
	private String id;
	private Dimension pageSize;
	private Dimension inner;

	/**
	 * size is the panel's size, pageSize the album page in inches and inner the most the drawn
	 * page may take.
	 */
	public MatPanel(final MatChooserDialog dialog, Map matEntry, String id, Dimension size, Dimension pageSize,
			boolean selectable, Dimension inner) {
		this.openings = matEntry;
		this.id = id;
		this.pageSize = pageSize;
		this.inner = inner;
		setPreferredSize(size);
		setBackground(Color.black);
		setToolTipText(id);
		if (selectable) {
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					dialog.selectMat(MatPanel.this);
				}
			});
		}
	}

	public String getId() {
		return id;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		double pages = "2".equals(AlbumCatalog.getInstance().getPageField(id, "Pages")) ? 2 : 1;
		double width = pageSize.getWidth() * pages;
		double scale = Math.min(Math.min(inner.getWidth(), getWidth() - 6) / width,
				Math.min(inner.getHeight(), getHeight() - 6) / pageSize.getHeight());
		double x0 = (getWidth() - width * scale) / 2, y0 = (getHeight() - pageSize.getHeight() * scale) / 2;
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.darkGray);
		g2.fill(new Rectangle2D.Double(x0, y0, width * scale, pageSize.getHeight() * scale));
		g2.setColor(Color.white);
		if (openings == null)
			return;
		for (Iterator i = openings.values().iterator(); i.hasNext();) {
			Map o = (Map) i.next();
			double x = x0 + Double.parseDouble((String) o.get("X")) * scale;
			double y = y0 + Double.parseDouble((String) o.get("Y")) * scale;
			double w = Double.parseDouble((String) o.get("W")) * scale;
			double h = Double.parseDouble((String) o.get("H")) * scale;
			g2.fill("ellipse".equals(o.get("Shape")) ? (java.awt.Shape) new Ellipse2D.Double(x, y, w, h) : new Rectangle2D.Double(x, y, w, h));
		}
	}
}
