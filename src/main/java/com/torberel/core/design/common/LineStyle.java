package com.torberel.core.design.common;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import java.awt.Color;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Border line of the folio images: width in points and colour, kept in the design file as one
 * empty element. A line of size 0 is not drawn.
 */
public class LineStyle {

	private static final String TAG = "line-style";
	private static final String SIZE_ATTR = "size";
	private static final String COLOR_ATTR = "color";

	private float size = 1.0f;
	private Color color = Color.black;

	public LineStyle() {
	}

	public LineStyle(LineStyle style) {
		size = style.size;
		color = style.color;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Color getTint() {
		return getColor();
	}

	public void setTint(Color tint) {
		setColor(tint);
	}

	/** The line is drawn on white. */
	public Color getBackground() {
		return Color.white;
	}

	public boolean isActive() {
		return size > 0;
	}

	public String getTagName() {
		return TAG;
	}

	public void writeTo(XmlWriter xml) throws IOException {
		AttributesImpl attr = new AttributesImpl();
		attr.addAttribute(null, SIZE_ATTR, SIZE_ATTR, null, String.valueOf(size));
		attr.addAttribute(null, COLOR_ATTR, COLOR_ATTR, null, String.valueOf(color.getRGB() & 0xFFFFFF));
		xml.writeEmptyElement(TAG, attr);
	}

	public void loadElement(String name, Attributes map, MetadataReader reader) {
		size = (float) MetadataReader.getDouble(map, SIZE_ATTR, size);
		color = MetadataReader.getColor(map, COLOR_ATTR, color);
	}
}
