/*
 * Subclass of EditorWindow whose constructor only passes the ImageMain on to it.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;

public class FlushAlbumWindow extends EditorWindow {
	public FlushAlbumWindow(ImageMain main) {
		super(main);
	}
}
