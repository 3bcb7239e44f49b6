/*
 * Holds a caption style and converts it both ways between fields and one XML element: writeTo
 * emits font, size, colour, bold and italic as attributes, and loadElement reads them back,
 * keeping the current font, size and colour when their attributes are absent. getFont rebuilds an
 * AWT Font from the fields on every call, so setters take effect on the next call.
 */
package com.torberel.core.design.common;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Caption text style of the folio images: font family, size, bold, italic and colour, kept in the
 * design file as one empty element. Its sample text is the font name.
 */
public class Theme {

	private static final String TAG = "text-style";
	private static final String FONT_ATTR = "font";
	private static final String SIZE_ATTR = "size";
	private static final String COLOR_ATTR = "color";
	private static final String BOLD_ATTR = "bold";
	private static final String ITALIC_ATTR = "italic";

	private String fontName = "SansSerif";
	private float fontSize = 12.0f;
	private boolean bold = false;
	private boolean italic = false;
	private Color color = Color.black;

	public Theme() {
	}

	public Theme(Theme theme) {
		fontName = theme.fontName;
		fontSize = theme.fontSize;
		bold = theme.bold;
		italic = theme.italic;
		color = theme.color;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getFontFamily() {
		return fontName;
	}

	public Color getTextColor() {
		return color;
	}

	/**
	 * Returns the white background, not the text colour.
	 */
	public Color getBorderColor() {
		return getBackground();
	}

	public Float getFontSize() {
		return new Float(fontSize);
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public boolean isBold() {
		return bold;
	}

	public void enableBold() {
		bold = true;
	}

	public void disableBold() {
		bold = false;
	}

	public boolean isItalic() {
		return italic;
	}

	public void enableItalic() {
		italic = true;
	}

	public void disableItalic() {
		italic = false;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/** The text is shown on white. */
	public Color getBackground() {
		return Color.white;
	}

	public Font getFont() {
		// The style bits are ORed, so bold and italic give Font.BOLD|Font.ITALIC; the font is made
		// at size 1 and then resized with deriveFont, which keeps a fractional size such as 10.5
		// that the int constructor cannot take.
		return new Font(fontName, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), 1).deriveFont(fontSize);
	}

	public String getText() {
		return fontName;
	}

	/**
	 * A size of 0 or less marks the style as off.
	 */
	public boolean isActive() {
		return fontSize > 0;
	}

	public String getTagName() {
		return TAG;
	}

	public void writeTo(XmlWriter xml) throws IOException {
		AttributesImpl attr = new AttributesImpl();
		attr.addAttribute(null, FONT_ATTR, FONT_ATTR, null, xml.urlEncode(fontName));
		attr.addAttribute(null, SIZE_ATTR, SIZE_ATTR, null, String.valueOf(fontSize));
		// Alpha is masked off, so only the 24-bit RGB is stored as a decimal string; opaque red is
		// written as 16711680.
		attr.addAttribute(null, COLOR_ATTR, COLOR_ATTR, null, String.valueOf(color.getRGB() & 0xFFFFFF));
		attr.addAttribute(null, BOLD_ATTR, BOLD_ATTR, null, String.valueOf(bold));
		attr.addAttribute(null, ITALIC_ATTR, ITALIC_ATTR, null, String.valueOf(italic));
		xml.writeEmptyElement(TAG, attr);
	}

	public void loadElement(String name, Attributes map, MetadataReader reader) {
		fontName = MetadataReader.getString(map, FONT_ATTR, fontName);
		fontSize = (float) MetadataReader.getDouble(map, SIZE_ATTR, fontSize);
		color = MetadataReader.getColor(map, COLOR_ATTR, color);
		// A missing or differently spelt value gives false, not the previous setting; only the
		// exact string "true" turns bold or italic on.
		bold = "true".equals(map.getValue(BOLD_ATTR));
		italic = "true".equals(map.getValue(ITALIC_ATTR));
	}
}
