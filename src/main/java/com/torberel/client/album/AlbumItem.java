package com.torberel.client.album;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collection;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * One page of an album as shown in the page grid: the cover or a mat page.
 */
public class AlbumItem extends JPanel {
	protected Map albumSettings;
	protected String pageName;
	protected Dimension insetSize;
	private Dimension pageSize;

	/**
	 * pageSize is the item's size in pixels, border its empty margin and insetSize the album page
	 * in inches.
	 */
	public AlbumItem(Map albumSettings, String name, Dimension pageSize, Dimension border, Dimension insetSize) {
		this.albumSettings = albumSettings;
		this.pageName = name;
		this.pageSize = pageSize;
		this.insetSize = insetSize;
		setBorder(BorderFactory.createEmptyBorder(border.height, border.width, border.height, border.width));
		setPreferredSize(pageSize);
		setSize(pageSize);
	}

	public Dimension getPageSize() {
		return pageSize;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		draw((Graphics2D) g);
	}

	/**
	 * Draws the item's content; the background is painted by the caller.
	 */
	public void draw(Graphics2D g) {
	}

	/**
	 * The images placed on the item, null when it holds none.
	 */
	public Collection getPieces() {
		return null;
	}

	/**
	 * The image openings by location, null when the item has no layout.
	 */
	public Map getShapes() {
		return null;
	}

	public void release() {
	}

	public void dispose() {
		release();
	}
}
