package com.torberel.core.design;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The wizard's preview of a product: the cover and sheet thumbnails of its layout side by side,
 * each scaled to fit half of the panel.
 */
public class ImageSlot extends JPanel
{
	private static final long serialVersionUID = 0L;

	private FolioLayout product = null;

	public void initialize()
	{
		setBackground(Color.white);
		setOpaque(true);
	}

	public void showProduct(FolioLayout product)
	{
		this.product = product;
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (product != null)
		{
			int half = getWidth() / 2;
			drawCentered(g, product.getCoverThumb(), 0, half);
			drawCentered(g, product.getSheetThumb(), half, half);
		}
	}

	private void drawCentered(Graphics g, BufferedImage image, int x, int width)
	{
		if (image != null)
		{
			double scale = Math.min((width - 10) / (double) image.getWidth(), (getHeight() - 10) / (double) image.getHeight());
			int w = (int) (image.getWidth() * scale);
			int h = (int) (image.getHeight() * scale);
			g.drawImage(image, x + (width - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}
