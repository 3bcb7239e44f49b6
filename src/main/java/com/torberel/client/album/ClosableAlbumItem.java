package com.torberel.client.album;

import java.awt.Dimension;
import java.util.Map;

/**
 * A copy of a page at another size for drawing it (slide show, thumbnails, printing). Once set
 * closable, release() detaches it from its page.
 */
public class ClosableAlbumItem extends AlbumMatPanel {

	public ClosableAlbumItem(AlbumMatPanel page, Dimension size) {
		super(page.albumPanel, (Map) null, page.imagesByLocation, size, new Dimension(0, 0), page.insetSize,
				page.getBackground());
		cropSetIds = page.cropSetIds;
		boundsByLocation = page.scaledBounds(size);
	}
}
