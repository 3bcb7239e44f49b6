package com.torberel.client.album;

import java.awt.Dimension;
import java.util.Map;

/**
 * The copy of a page that holds no images: its empty openings at another size.
 */
public class PlaceholderSlot extends AlbumMatPanel {

	public PlaceholderSlot(AlbumMatPanel page, Dimension size) {
		super(page.albumPanel, (Map) null, (Map) null, size, new Dimension(0, 0), page.insetSize, page.getBackground());
		boundsByLocation = page.scaledBounds(size);
	}
}
