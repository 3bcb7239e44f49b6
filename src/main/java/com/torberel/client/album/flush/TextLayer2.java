/*
 * Builds a layer whose single area is a TextLayer. It is made either fresh from bounds and colour,
 * or from a saved layer element holding the sequence, bounds, rotation, colour, opacity, text
 * settings and shadow. Painting rotates the graphics when the layer is rotated, then draws the
 * shadow, the text style's border and the selection outline, and restores the transform. Saving
 * goes through isComplete, which has the text style write its output.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A layer holding one text. Its only area is the text style (a TextLayer), which draws the text
 * and writes the text images when the composite is saved.
 */
public class TextLayer2 extends Layer {

	protected TextLayer textStyle = null;

	public TextLayer2(DigitalTemplatePanel canvas, int sequence, Rectangle2D bounds,
			ImageProject project, Color color, boolean openEditor) {
		this(canvas, sequence, bounds, project, color, openEditor, false);
	}

	public TextLayer2(DigitalTemplatePanel canvas, int sequence, Rectangle2D bounds,
			ImageProject project, Color color, boolean openEditor, boolean clientOnly) {
		this.canvas = canvas;
		this.sequence = sequence;
		this.relativeBounds = bounds;
		this.album = project;
		this.color = color;
		this.clientOnly = clientOnly;
		// The window ancestor is looked up from the canvas here, so it is null while the canvas is
		// in no window.
		setTextStyle(new TextLayer(SwingUtilities.getWindowAncestor(canvas), this, openEditor));
	}

	public TextLayer2(DigitalTemplatePanel canvas, ImageProject project, Element node,
			boolean load, boolean clientOnly) throws Exception {
		this.canvas = canvas;
		this.album = project;
		this.clientOnly = clientOnly;
		// Sequence, the colour channels and opacity are parsed without checks, so a value that
		// does not parse makes the constructor throw.
		this.sequence = Integer.parseInt(XmlUtils.getElementText(node, "Sequence"));
		readBounds(node);
		String rotationValue = XmlUtils.getElementText(node, "LayerRotation");
		// Rotation is optional; without the element it keeps its field default.
		if (rotationValue != null)
			rotation = Float.parseFloat(rotationValue);
		color = new Color(Integer.parseInt(XmlUtils.getElementText(node, "ColorR")),
				Integer.parseInt(XmlUtils.getElementText(node, "ColorG")),
				Integer.parseInt(XmlUtils.getElementText(node, "ColorB")));
		opacity = Float.parseFloat(XmlUtils.getElementText(node, "Opacity"));
		setTextStyle(new TextLayer(SwingUtilities.getWindowAncestor(canvas), node, this));
		NodeList shadows = node.getElementsByTagName("ImageShadow");
		// getElementsByTagName searches all descendants. Each ImageShadow found replaces the
		// previous one, so only the last is kept.
		for (int i = 0; i < shadows.getLength(); i++) {
			imageShadow = new ShadowLayer((Element) shadows.item(i), this, load);
		}
	}

	private void setTextStyle(TextLayer style) {
		textStyle = style;
		// Adds the style to imageAreas. copy removes the existing style before calling this, so
		// the layer keeps one area.
		textStyle.page = this;
		imageAreas.add(textStyle);
	}

	public TextLayer getTextStyle() {
		return textStyle;
	}

	public Shape getTextShape() {
		return textStyle.getOutline();
	}

	/**
	 * The layer a text belongs to: its canvas.
	 */
	public DigitalTemplatePanel getAlbum() {
		return canvas;
	}

	public boolean isEmptyText() {
		return textStyle.getText() == null || textStyle.getText().trim().length() == 0;
	}

	/**
	 * Writes the text images the saved composite needs; false when they could not be written.
	 */
	public boolean isComplete() {
		try {
			return textStyle.save();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void paint(Graphics2D pen) {
		AffineTransform old = null;
		// old stays null when there is no rotation, so the transform is restored only when it was
		// changed.
		if (rotation != 0)
			old = rotateGraphics(pen);
		if (imageShadow != null)
			imageShadow.paintImage(pen);
		textStyle.paintBorder(pen);
		// Drawn while still rotated, so the selection outline turns with the text.
		if (canvas.isSelected(this))
			drawSelection(pen, getDisplayBounds());
		if (old != null)
			pen.setTransform(old);
	}

	public Layer copy() {
		Rectangle2D bounds = new Rectangle2D.Double();
		bounds.setRect(relativeBounds);
		// The copy takes the current layer count as its sequence and is built with openEditor
		// false. Its fresh default style is then swapped for a copy of this one.
		TextLayer2 copy = new TextLayer2(canvas, canvas.getLayers().size(), bounds, album, color, false, clientOnly);
		copy.setRotation(getRotation());
		copy.setOpacity(getOpacity());
		copy.imageAreas.remove(copy.textStyle);
		copy.setTextStyle(textStyle.copy(copy));
		if (imageShadow != null)
			copy.setShadow(imageShadow.copyFor(copy));
		return copy;
	}

	protected String getLayerType() {
		return Layer.typeTextValue;
	}
}
