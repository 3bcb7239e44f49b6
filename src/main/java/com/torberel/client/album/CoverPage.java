/*
 * Models a front or back album page that has a solid background and one line of centred text. It
 * passes a zero border to AlbumItem and paints its text with paintCover. copyWithSize makes a
 * resized copy for display, as SlideShowFrame does with a 60-point font.
 */
package com.torberel.client.album;

import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Map;

/**
 * Class CoverPage models coverpage, which is the front or back page of the
 * Album.
 */
public class CoverPage extends AlbumItem {
	private Color textColor = Color.white;
	/**
	 * Every constructor overwrites this value, so -1 is never used for painting.
	 */
	private int fontSize = -1;
	private String text = "Cover";
	/**
	 * Set only by the constructor that takes an originator; null otherwise.
	 */
	private CoverPage nextPage = null;

	/**
	 * CoverPage without border.
	 */
	public CoverPage(Map albumSettings, String name, Dimension pageSize, Dimension insetSize,
			Color bg, Color textColor) {
		super(albumSettings, name, pageSize, new Dimension(0, 0),
				insetSize);
		super.setBackground(bg);
		this.textColor = textColor;
		fontSize = 24;
	}

	/**
	 *  CoverPage without border.
	 */
	public CoverPage(Map albumSettings, String name, Dimension pageSize, Dimension insetSize,
			Color bg, Color textColor, int fontSize) {
		super(albumSettings, name, pageSize, new Dimension(0, 0),
				insetSize);
		super.setBackground(bg);
		this.textColor = textColor;
		this.fontSize = fontSize;
	}
	
	/**
	 *  CoverPage without border.
	 */
	public CoverPage(Map albumSettings, String name, Dimension pageSize, Dimension insetSize,
			Color bg, Color textColor, int fontSize, CoverPage originator) {
		super(albumSettings, name, pageSize, new Dimension(0, 0),
				insetSize);
		super.setBackground(bg);
		this.textColor = textColor;
		this.fontSize = fontSize;
		nextPage = originator;
	}
	
	public void paintCover(Graphics2D g) {
		Font f = new Font("Monotype Corsiva", Font.BOLD, fontSize);
		if (AppSettings.isMac) {
			f = new Font("Apple Chancery", Font.BOLD, fontSize);
		}
		g.setFont(f);
		g.setColor(textColor);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics();
		// Centres the text horizontally on the page width but uses half the height as the
		// baseline, so the text sits just above the vertical middle. On a 400 px wide page, text
		// 120 px wide starts at x = 200 - 60 = 140.
		if (text != null) {
			g.drawString(text,
					(int) ((getPageSize().getWidth() / 2.0) - ((fm.stringWidth(text))/2)) ,
					(int) (getPageSize().getHeight() / 2.0));
		}
	}
	
	/**
	 * The copy gets the default "Cover" text and no next page, because neither is passed on.
	 * Callers set the text afterwards if they need other wording.
	 */
	public CoverPage copyWithSize(Dimension d, int fontSize) {
		return new CoverPage(albumSettings, pageName, d, insetSize, this.getBackground(), this.textColor, fontSize);
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setTextColor(Color c) {
		textColor = c;
	}
	
	public Color getTextColor() {
		return textColor;
	}
	
	public CoverPage getNextPage() {
		return nextPage;
	}
}
