/*
 * Stores the guide's place as a fraction of the canvas height (horizontal) or width (vertical) and
 * converts it to or from pixels against the canvas's current size on every access. The public
 * constructor takes pixels and converts them through setPosition, so the canvas must already have
 * its size. load keeps the stored fraction as it is, so loading does not depend on the canvas
 * size.
 */
package com.torberel.client.album.flush;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A horizontal (orientation 0) or vertical (orientation 1) guide across the page. The position is
 * kept as a fraction of the page so the guide follows zoom; it is handed out in pixels. Type 1 is
 * a lab bleed guide, which cannot be moved.
 */
public class GuideLine {

	private DigitalTemplatePanel canvas;
	private int orientation;
	private double position;
	private int type;

	public GuideLine(DigitalTemplatePanel canvas, int orientation, int position, int type) {
		this.canvas = canvas;
		this.orientation = orientation;
		this.type = type;
		// If the canvas has no size yet, the extent is 0 and the guide is stored at fraction 0.
		setPosition(position);
	}

	/**
	 * Takes the fraction exactly as writeXml wrote it, without converting through pixels.
	 */
	private GuideLine(DigitalTemplatePanel canvas, int orientation, double position, int type) {
		this.canvas = canvas;
		this.orientation = orientation;
		this.position = position;
		this.type = type;
	}

	public static GuideLine load(Element element, DigitalTemplatePanel canvas) {
		return new GuideLine(canvas, Integer.parseInt(element.getAttribute("Orientation")),
				Double.parseDouble(element.getAttribute("Position")),
				Integer.parseInt(element.getAttribute("Type")));
	}

	public int getOrientation() {
		return orientation;
	}

	private int getExtent() {
		return (orientation == 0) ? canvas.getHeight() : canvas.getWidth();
	}

	public int getPosition() {
		// Example: fraction 0.25 on a canvas 400 pixels tall gives pixel 100.
		return (int) Math.round(position * getExtent());
	}

	public void setPosition(int pixels) {
		int extent = getExtent();
		// A zero extent gives 0 instead of dividing by zero; 150 pixels on an extent of 600 stores
		// 0.25.
		position = (extent > 0) ? (double) pixels / extent : 0;
	}

	public int getType() {
		return type;
	}

	public boolean isMovable() {
		return type != 1;
	}

	public void paint(Graphics2D g2) {
		g2.setColor((type == 1) ? Color.red : Color.cyan);
		g2.setStroke(new BasicStroke(1));
		int p = getPosition();
		if (orientation == 0) {
			g2.drawLine(0, p, canvas.getWidth(), p);
		} else {
			g2.drawLine(p, 0, p, canvas.getHeight());
		}
	}

	public void writeXml(Document doc, Element parent) {
		Element element = doc.createElement("GuideLine");
		element.setAttribute("Orientation", String.valueOf(orientation));
		// The fraction is written, not pixels, and load parses it back with Double.parseDouble.
		element.setAttribute("Position", String.valueOf(position));
		element.setAttribute("Type", String.valueOf(type));
		parent.appendChild(element);
	}
}
