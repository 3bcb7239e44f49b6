package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

/**
 * The web-album group editor: the project's groups (ImageGroupPanel) beside the web album's
 * groups of a browser session (WebAlbumPanel).
 */
public class WebAlbumContext extends JFrame {

	private String sessionId;
	private ImageGroupPanel catalog;
	private WebAlbumPanel album;

	public WebAlbumContext(ImageProject project, String sessionId) {
		super("Web Album Groups");
		this.sessionId = sessionId;
		catalog = new ImageGroupPanel(project, this);
		// the catalog opens on its first group's images
		catalog.setImages(catalog.getSelectedImages());
		album = new WebAlbumPanel(project, this);
		getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, catalog, album));
		setSize(900, 600);
		setVisible(true);
	}

	public String getSessionId() {
		return sessionId;
	}

	public WebAlbumContext getHost() {
		return this;
	}

	public JFrame getWindow() {
		return this;
	}

	/** Adds the images selected in the project's group to the web album's selected group. */
	public void addSelectedImages() {
		ImageItem[] items = catalog.getImageGrid().getSelectedPhotos();
		((WebAlbumGroup) album.getProjectGroup()).addImages(items);
		album.modified = true;
		album.setImages(album.getSelectedImages());
	}
}
