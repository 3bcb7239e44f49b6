/*
 * Wraps the designer's composite panel in a scroll pane, centred by GridBagLayout, with a size
 * status line below it. The editor sizes and colours this view and can add rulers to it. The
 * composite is swapped in through setComposite, which keeps at most one child, and the rulers read
 * that composite each time they paint.
 */
package com.torberel.client.album.flush;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Holds the designer's page in a scroll pane. The page fits itself into getCanvasSize(): the room
 * the editor gives it (or the fixed size of an editor without a window), times the zoom.
 */
public class CanvasScroller extends JPanel {

	private TemplateEditor editor;
	private DigitalTemplatePanel composite = null;
	private Dimension canvasSize = new Dimension(600, 600);
	private JScrollPane scrollPane;
	private JPanel content = new JPanel(new BorderLayout());
	private JLabel status = new JLabel(" ");

	public CanvasScroller(TemplateEditor editor) {
		super(new GridBagLayout());
		this.editor = editor;
		// This panel sits in content with the status below it, and content, not this panel, is the
		// scroll pane's view.
		content.add(this, BorderLayout.CENTER);
		content.add(status, BorderLayout.SOUTH);
		scrollPane = new JScrollPane(content);
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * The room for the page, in pixels.
	 */
	public Dimension getCanvasSize() {
		JPanel panel = editor.getCanvasPanel();
		// A canvas panel with zero width has not been laid out yet, so the stored size is used
		// instead; an 800 x 600 panel at zoom 1.5 gives 1200 x 900.
		Dimension room = (panel != null && panel.getWidth() > 0) ? panel.getSize() : canvasSize;
		return new Dimension(Math.round(room.width * editor.getZoom()), Math.round(room.height * editor.getZoom()));
	}

	/**
	 * Sets the size of the visible part: the scroll pane's.
	 */
	public void setCanvasSize(Dimension size) {
		// The copy also becomes the room getCanvasSize falls back on.
		canvasSize = new Dimension(size);
		scrollPane.setPreferredSize(canvasSize);
		scrollPane.setSize(canvasSize);
	}

	public boolean hasScrollbars() {
		// True only for the always-on policy; as-needed scroll bars count as none.
		return scrollPane.getHorizontalScrollBarPolicy() == JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
	}

	public void setComposite(DigitalTemplatePanel composite) {
		// Removing the old composite first keeps a single child; null only clears and leaves the
		// last status text.
		if (this.composite != null)
			remove(this.composite);
		this.composite = composite;
		if (composite != null) {
			add(composite);
			status.setText(composite.getTemplateWidth() + " x " + composite.getTemplateHeight());
		}
		revalidate();
		repaint();
	}

	public void clear() {
		setComposite(null);
	}

	public void clearSelection() {
		if (composite != null)
			composite.clearSelection();
	}

	public void setStatusVisible(boolean visible) {
		status.setVisible(visible);
	}

	/**
	 * Shows or hides rulers along the top and left edges, marked in the template's units.
	 */
	public void setRulerVisible(boolean visible) {
		scrollPane.setColumnHeaderView(visible ? new Ruler(true) : null);
		scrollPane.setRowHeaderView(visible ? new Ruler(false) : null);
	}

	public void setColors(int background, int foreground) {
		setBackground(new Color(background));
		setForeground(new Color(foreground));
		// Content shares the background so the area around the page and the status line match.
		content.setBackground(getBackground());
	}

	private class Ruler extends JComponent {
		private boolean horizontal;

		Ruler(boolean horizontal) {
			this.horizontal = horizontal;
		}

		public Dimension getPreferredSize() {
			// Following content's preferred size keeps each ruler as long as the scrolled view.
			Dimension size = content.getPreferredSize();
			return horizontal ? new Dimension(size.width, 16) : new Dimension(16, size.height);
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			// With no composite, or a template width of zero or less, the ruler stays blank.
			if (composite == null || composite.getTemplateWidth() <= 0)
				return;
			g.setColor(Color.black);
			int origin = horizontal ? composite.getX() : composite.getY();
			double units = horizontal ? composite.getTemplateWidth() : composite.getTemplateHeight();
			// Pixels per template unit: a 600-pixel-wide composite of 12 units gives a step of 50
			// and 13 ticks labelled 0 to 12.
			double step = (horizontal ? composite.getWidth() : composite.getHeight()) / units;
			for (int i = 0; i <= units; i++) {
				int p = origin + (int) Math.round(i * step);
				if (horizontal) {
					g.drawLine(p, 8, p, 16);
					g.drawString(String.valueOf(i), p + 2, 10);
				} else {
					g.drawLine(8, p, 16, p);
					g.drawString(String.valueOf(i), 1, p + 12);
				}
			}
		}
	}
}
