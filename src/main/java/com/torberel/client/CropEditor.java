package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Edits the crop rectangle of a mask over the image of the edit panel. The top-level editor shows
 * the mask's own rectangle, darkens the image around it and moves it when dragged; an editor
 * below a LinkedImageGroup shows the rectangle of one more print size (ratio "scale", long side
 * over short side) inside it. The level is the orientation drawn: 1 horizontal, 2 vertical, 3
 * square.
 */
public class CropEditor {

	/**
	 * The orientation an editor draws its rectangle in.
	 */
	public static class Level {
		private int level = 1;

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}

	protected Component view;

	protected CropMask mask;

	protected CropMaskPanel parent;

	protected boolean topLevel = true;

	protected double scale;

	protected Level composite = new Level();

	/**
	 * The rectangle on screen.
	 */
	protected Rectangle2D maskBounds = new Rectangle2D.Double();

	protected boolean selected = false;

	public CropEditor(Component view, CropMask mask, CropMaskPanel parent, double scale) {
		this.view = view;
		this.parent = parent;
		this.scale = scale;
		setContext(mask);
	}

	public void setContext(CropMask mask) {
		if (mask == null)
			return;
		this.mask = mask;
		composite.setLevel(mask.getCropType());
		updateMaskBounds();
	}

	public Level getComposite() {
		return composite;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Rectangle2D getMaskBounds() {
		return maskBounds;
	}

	/**
	 * Places maskBounds over the mask's rectangle in the image shown.
	 */
	public void updateMaskBounds() {
		Rectangle2D image = parent.getDisplayPane().getImageRect();
		Rectangle2D r = mask.getBounds();
		maskBounds = new Rectangle2D.Double(image.getX() + r.getX() * image.getWidth(), image.getY() + r.getY() * image.getHeight(),
				r.getWidth() * image.getWidth(), r.getHeight() * image.getHeight());
		if (!topLevel)
			applyScale();
	}

	/**
	 * Shapes maskBounds to this editor's ratio and level, centred inside the mask's rectangle.
	 */
	public void applyScale() {
		if (topLevel || scale <= 0)
			return;
		double ratio = scale < 1 ? 1 / scale : scale;
		if (composite.getLevel() == 3)
			ratio = 1;
		double w = maskBounds.getWidth(), h = maskBounds.getHeight();
		double fw, fh;
		if (composite.getLevel() == 2) {
			fh = Math.min(h, w * ratio);
			fw = fh / ratio;
		} else {
			fw = Math.min(w, h * ratio);
			fh = fw / ratio;
		}
		maskBounds = new Rectangle2D.Double(maskBounds.getCenterX() - fw / 2, maskBounds.getCenterY() - fh / 2, fw, fh);
	}

	/**
	 * Moves the mask's rectangle by dx, dy screen pixels, keeping it on the image.
	 */
	protected void shift(double dx, double dy) {
		if (!topLevel) {
			maskBounds.setRect(maskBounds.getX() + dx, maskBounds.getY() + dy, maskBounds.getWidth(), maskBounds.getHeight());
			return;
		}
		Rectangle2D image = parent.getDisplayPane().getImageRect();
		Rectangle2D r = mask.getBounds();
		double x = Math.max(0, Math.min(1 - r.getWidth(), r.getX() + dx / image.getWidth()));
		double y = Math.max(0, Math.min(1 - r.getHeight(), r.getY() + dy / image.getHeight()));
		mask.setCropRect(new Rectangle2D.Double(x, y, r.getWidth(), r.getHeight()));
		updateMaskBounds();
		parent.setModified(true);
	}

	/**
	 * The editor's rectangle, made current for painting.
	 */
	public Shape prepareShape(Graphics2D g) {
		updateMaskBounds();
		return maskBounds;
	}

	public void paintAll(Graphics2D g) {
		if (topLevel) {
			Dimension size = view.getSize();
			Area outside = new Area(new Rectangle2D.Double(0, 0, size.width, size.height));
			outside.subtract(new Area(maskBounds));
			Graphics2D shade = (Graphics2D) g.create();
			shade.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
			shade.setColor(Color.black);
			shade.fill(outside);
			shade.dispose();
			g.setStroke(new BasicStroke(selected ? 2 : 1));
			g.setColor(Color.white);
		} else {
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0));
			g.setColor(Color.yellow);
		}
		g.draw(maskBounds);
	}
}
