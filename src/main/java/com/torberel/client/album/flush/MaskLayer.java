/*
 * Scales the photo's thumbnail so its longer side is thumbSize, and paints it centred over the
 * layer with its bottom edge on the layer's top, before CaptionLayer draws the caption.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * The layer set under a photo on proof sheets: a thumbnail of the photo with its caption.
 */
public class MaskLayer extends CaptionLayer {

	private int thumbSize;
	private BufferedImage thumbnail = null;

	public MaskLayer(DigitalTemplatePanel canvas, int sequence, Rectangle2D.Double bounds,
			ImageProject project, Color color, int thumbSize) {
		super(canvas, sequence, bounds, project, color, MODE_WITH_AUTHOR);
		this.thumbSize = thumbSize;
	}

	public TextLayer getTextLayer() {
		return textStyle;
	}

	public void updateThumbnail(ImageItem image, ImageGroup group) {
		// Cleared first, so an image without a thumbnail leaves no stale picture behind.
		thumbnail = null;
		if (image != null && image.getThumbnail() != null) {
			BufferedImage thumb = image.getThumbnail();
			// Example: a 200×100 thumbnail with thumbSize 50 is scaled by 50/200 = 0.25, to 50×25.
			thumbnail = ImageScaler.scale(thumb, (double) thumbSize / Math.max(thumb.getWidth(), thumb.getHeight()));
		}
		setCaptionFrom(image, group);
	}

	public void paint(Graphics2D pen) {
		if (thumbnail != null) {
			Rectangle2D bounds = getDisplayBounds();
			pen.drawImage(thumbnail, (int) Math.round(bounds.getCenterX() - thumbnail.getWidth() / 2d),
					(int) Math.round(bounds.getY() - thumbnail.getHeight()), null);
		}
		super.paint(pen);
	}
}
