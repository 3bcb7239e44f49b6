package com.torberel.client.album.flush;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * The drop shadow of a text layer: the blurred outline of its text.
 */
public class BlurredShadow extends ShadowLayer {

	public BlurredShadow(Rectangle2D bounds, Shape textShape, TextLayer2 layer) {
		super(bounds, textShape, layer);
	}
}
