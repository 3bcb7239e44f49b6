/*
 * Draws the photo's low-resolution image scaled to fit the view and centred, with the crop
 * rectangle in red over it. Dragging turns the mouse movement from view pixels into fractions of
 * the photo through the shown image size, and moveTo keeps the area inside the photo. Dragging and
 * painting do nothing until setImage has supplied an image. updatePreview also repaints the
 * designer's composite when a selection model was given.
 */
package com.torberel.client.album.flush;

import com.torberel.client.album.CropEditorPanel;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * The photo of a crop editor with its crop drawn over it. The crop is moved by dragging and sized
 * by the zoom; inside a designer the composite is repainted whenever the preview is.
 */
public class PreviewPanel extends JPanel {

	private TemplateEditor selectionModel;

	private CropView cropView = new CropView();

	public PreviewPanel(TemplateEditor selectionModel, CropEditorPanel owner) {
		// The other constructor leaves selectionModel null, so the model is set after it runs.
		this(owner);
		this.selectionModel = selectionModel;
	}

	public PreviewPanel(CropEditorPanel owner) {
		super(new BorderLayout());
		add(cropView, BorderLayout.CENTER);
	}

	public void setImage(ImageItem photo, CropMask crop) {
		cropView.image = photo.getLowResImage();
		// Cloned, so dragging and zooming change only this copy and not the crop's own bounds;
		// getCropArea hands out a further copy.
		cropView.area = (Rectangle2D) crop.getBounds().clone();
		updatePreview();
	}

	public void updatePreview() {
		cropView.repaint();
		if (selectionModel != null)
			selectionModel.repaint();
	}

	public CropView getCropView() {
		return cropView;
	}

	/**
	 * The crop area is kept in fractions of the photo: (0, 0, 1, 1) is the whole photo.
	 */
	public class CropView extends JComponent {

		private BufferedImage image;

		private Rectangle2D area = new Rectangle2D.Double(0, 0, 1, 1);

		private Point dragStart;

		CropView() {
			MouseInputAdapter mouse = new MouseInputAdapter() {
				public void mousePressed(MouseEvent e) {
					dragStart = e.getPoint();
				}

				public void mouseDragged(MouseEvent e) {
					if (image == null)
						return;
					Rectangle2D shown = shownBounds();
					// Example: with the photo shown 500 pixels wide, a drag of 50 pixels to the
					// right moves the area by 0.1 of the photo's width.
					moveTo(area.getX() + (e.getX() - dragStart.x) / shown.getWidth(),
							area.getY() + (e.getY() - dragStart.y) / shown.getHeight());
					// Reset after each move, so each drag event moves the area only by the
					// distance since the previous event.
					dragStart = e.getPoint();
					repaint();
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		/**
		 * Sizes the crop, about its centre, to the given percent of the largest crop of its shape
		 * that fits the photo.
		 */
		public void setZoom(double percent) {
			// Example: an area 0.5 wide and 0.25 tall gives largest 2. At 50 percent the factor is
			// 1 and the size stays 0.5 by 0.25; at 100 percent it becomes 1 by 0.5.
			double largest = 1 / Math.max(area.getWidth(), area.getHeight());
			double factor = largest * percent / 100;
			double w = area.getWidth() * factor;
			double h = area.getHeight() * factor;
			area.setRect(area.getCenterX() - w / 2, area.getCenterY() - h / 2, w, h);
			// Clamps the corner again, because a crop grown about its centre can reach past the
			// photo's edge.
			moveTo(area.getX(), area.getY());
			repaint();
		}

		public Rectangle2D getCropArea() {
			return (Rectangle2D) area.clone();
		}

		private void moveTo(double x, double y) {
			// Keeps the whole area within 0..1. An area as wide as the photo can only sit at 0.
			x = Math.max(0, Math.min(x, 1 - area.getWidth()));
			y = Math.max(0, Math.min(y, 1 - area.getHeight()));
			area.setRect(x, y, area.getWidth(), area.getHeight());
		}

		private Rectangle2D shownBounds() {
			// The smaller of the two scale factors makes the whole photo fit. Example: a 1000×500
			// image in a 400×400 view scales by 0.4 to 400×200 and is placed at y 100.
			double scale = Math.min(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
			double w = image.getWidth() * scale;
			double h = image.getHeight() * scale;
			return new Rectangle2D.Double((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
		}

		public void paint(Graphics g) {
			if (image == null)
				return;
			Graphics2D g2 = (Graphics2D) g;
			Rectangle2D shown = shownBounds();
			g2.drawImage(image, (int) shown.getX(), (int) shown.getY(), (int) shown.getWidth(), (int) shown.getHeight(), null);
			g2.setColor(Color.red);
			g2.drawRect((int) (shown.getX() + area.getX() * shown.getWidth()), (int) (shown.getY() + area.getY() * shown.getHeight()),
					(int) (area.getWidth() * shown.getWidth()), (int) (area.getHeight() * shown.getHeight()));
		}
	}
}
