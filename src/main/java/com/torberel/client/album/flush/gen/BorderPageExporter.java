/*
 * Builds a template page that marks a wrap border of a given width and height around its edges,
 * and optionally prints a text label inside each border strip. PageExporter.exportFile supplies a
 * blank panel and calls drawContent. drawContent first adds eight translucent black rectangles
 * from computeWrapLayers, then one rotated white text layer for each non-null label. Every
 * rectangle is in template-relative units from 0 to 1, found by dividing the border sizes by the
 * template's width and height, so the border sizes must use the same units as the template.
 */
package com.torberel.client.album.flush.gen;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Exports a border page
 *
 */

public class BorderPageExporter extends PageExporter
{
	/**
	 * Also used as the colour of every wrap Layer in drawWrapLayers, not only for text.
	 */
	public static final Color textColor = Color.BLACK;
	/**
	 * White is used both as the colour passed when each label's TextLayer2 is constructed and
	 * again through setColor.
	 */
	public static final Color backgroundColor = Color.WHITE;

	/**
	 * Border thickness in the same units as the template width and height; each is divided by the
	 * matching template dimension to get a fraction, so a border of 1 on a width of 10 gives 0.1.
	 */
	private double 	borderWidth 	= 0,
					borderHeight 	= 0;
	
	/**
	 * Text for each edge; a null entry means nothing is drawn on that edge.
	 */
	private String 	topLabel		= null,
					bottomLabel		= null,
					leftLabel		= null,
					rightLabel 		= null; 
	
	/**
	 * Puts the same label on all four edges, so a null label leaves every edge blank.
	 */
	public BorderPageExporter(String fileName, TemplateGroup template, OrderContext size,
			double width, double height, double borderWidth, double borderHeight, String label)
	{
		this(fileName, template, size, width, height, borderWidth, borderHeight, label,
				label, label, label);
	}
	
	public BorderPageExporter(String fileName, TemplateGroup template, OrderContext size,
			double width, double height, double borderWidth, double borderHeight, 
			String topLabel, String bottomLabel, String leftLabel, String rightLabel)
	{
		super(fileName, template, size, width, height);
		this.borderWidth = borderWidth;
		this.borderHeight = borderHeight;
		this.topLabel = topLabel;
		this.bottomLabel = bottomLabel;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
	}
		   
	/**
	 * Wrap layers are added before the labels, so the labels come later in the template's layers.
	 */
	protected void drawContent(DigitalTemplatePanel template)
	{
		drawWrapLayers(template);
		drawEdgeLabels(template);
	}
	
	/**
	 * Turns each entry from computeWrapLayers into a Layer coloured with textColor at that entry's
	 * opacity, keeping the list order of four edges followed by four corners.
	 */
	private void drawWrapLayers(DigitalTemplatePanel template)
	{
		ImageProject project = template.getContext();
		List layers = computeWrapLayers(template.getTemplateWidth(), template.getTemplateHeight(),
				borderWidth, borderHeight);
		for (Iterator iIt = layers.iterator(); iIt.hasNext();)
		{
			WrapLayerDisplayInfo info = (WrapLayerDisplayInfo)iIt.next();
			Layer layer =
				new Layer(template, 0, info.getRect(), project,
						textColor, info.getOpacity(), true);
			template.addLayer(layer);			
		}
	}
	
	private void drawEdgeLabels(DigitalTemplatePanel template)
	{
		// Border sizes as fractions of the template, which define the strip each label is placed
		// in; a 0.5 border on a 10 by 8 template gives ratioX 0.05 and ratioY 0.0625.
		double ratioX = borderWidth / template.getTemplateWidth();
		double ratioY = borderHeight / template.getTemplateHeight();
		
		// The top strip starts after the left border and reads upright; the bottom, left and right
		// strips use rotations 180, 270 and 90.
		if (topLabel != null)
		{
			drawLabel(template,
					new Rectangle2D.Double(ratioX, 0,
								1.0 - ratioX, ratioY), 
								topLabel, 
								ratioX, 
								ratioY, 
								0);
		}
		if (bottomLabel != null)
		{
			drawLabel(template,
					new Rectangle2D.Double(ratioX, 1.0 - ratioY,
								1.0 - ratioX, ratioY),
								bottomLabel, ratioX, ratioY, 180);
		}
		if (leftLabel != null)
		{
			drawLabel(template,
					new Rectangle2D.Double(0, ratioY,
								ratioX, 1.0 - ratioY),
								leftLabel, ratioX, ratioY, 270);
		}
		if (rightLabel != null)
		{
			drawLabel(template,
					new Rectangle2D.Double(1.0 - ratioX, ratioY,
								ratioX, 1.0 - ratioY),
								rightLabel, ratioX, ratioY, 90);
		}
	}
	
	/**
	 * Creates a text layer in rect, then measures the text's unrotated base bounds. It shrinks the
	 * text to fit along the strip while keeping its aspect ratio, and centres it in the strip.
	 */
	private void drawLabel(DigitalTemplatePanel template, Rectangle2D rect, String label,
			double ratioX, double ratioY, int rotation)
	{
		// NOTE: ratioX and ratioY should be a fraction of the size of the whole
		// template
		
		double leftX = rect.getX();		// starting x-pos in template-relative units
		double leftY = rect.getY();		// starting y-pos in template-relative units
		TextLayer2 layer = new TextLayer2(template, 0, rect,
				template.getContext(), backgroundColor, false, true);
		template.addLayer(layer);
		layer.getTextStyle().setText(label);
		layer.getTextStyle().updatePosition();
		layer.setRotation(rotation);
		layer.setColor(backgroundColor);
		layer.getTextStyle().resetAttributes();
		// Bounds are read only after the text, rotation and attributes are set, so they reflect
		// the laid-out label.
		Rectangle2D bounds = layer.getBaseBounds();
		double newX = 0,
			newY = 0;
		double width = bounds.getWidth();
		double height = bounds.getHeight();
		double aspect = width / height;
		// Rotations 0 and 180 take this branch; 90 and 270 take the sideways branch.
		if (rotation % 180 == 0)		// either upright or upside-down
		{
			// limit the width to the space along the border
			double maxWidth = 1.0 - (ratioX * 2.0);
			// Worked case: ratioX 0.1, ratioY 0.05 and text 0.9 by 0.03 give aspect 30, so width
			// is clamped to 0.8 and height becomes about 0.0267. newX is then 0.1, and newY on the
			// top strip is (0.05 - 0.0267) / 2, about 0.0117.
			if (width > maxWidth)
			{
				width = maxWidth;
				height = width/aspect;
			}

			// set our x, y coordinates to be relative to the center of the
			// wrap border, horizontally as well as vertically
			newX = (leftX 
							+ (((1.0 - (ratioX * 2)) - (width)) / 2.0));
			newY = (leftY
							+ ((ratioY - height)) / 2.0);
		}
		else	// a sideways label
		{			
			// limit the width to the space along the border
			double maxHeight = 1.0 - (ratioY * 2);
			if (width > maxHeight)
			{
				width = maxHeight;
				height = width/aspect;
			}
			
			// Centres using the width across the strip's thickness ratioX and the height along its
			// free length 1 - 2 * ratioY, offset from the strip's origin.
			newX = (leftX + (ratioX - width) / 2);
			newY = (leftY + ((1.0 - (ratioY * 2)) - height) / 2);
		}
		bounds.setRect(newX, newY, (newX + width), (newY + height));
		// The label is moved to the recomputed bounds, and updatePosition runs again so the text
		// style follows the move.
		layer.moveTo(bounds);
		layer.getTextStyle().updatePosition();
	}
	
	/**
	 * Pairs a template-relative rectangle with the opacity for one wrap layer; getRect returns the
	 * stored rectangle object itself.
	 */
	public static class WrapLayerDisplayInfo
	{
		private Rectangle2D rect = null;
		private float opacity = 0;
		
		public WrapLayerDisplayInfo(Rectangle2D rect, float opacity)
		{
			this.rect = rect;
			this.opacity = opacity;
		}
		
		public Rectangle2D getRect()
		{ return rect; }
		public float getOpacity()
		{ return opacity; }		
	}
	
	/**
	 * Static, so the border rectangles can be computed without an exporter. Returns eight entries
	 * in a fixed order. First come the top, bottom, left and right strips at opacity 0.5, each
	 * running the full side, so neighbouring strips overlap in the corners. Then come the four
	 * corner boxes at 0.9. With ratioX 0.1 the right strip spans x 0.9 to 1.0, and the top-right
	 * corner is the 0.1 by ratioY box at x 0.9.
	 */
	public static List computeWrapLayers(double templateWidth, double templateHeight,
			double borderWidth, double borderHeight)
	{
		double ratioX = borderWidth / templateWidth;
		double ratioY = borderHeight / templateHeight;
		List list = new ArrayList();
		float 	edgeOpacity = .5f,
				cornerOpacity = .9f;
		
		Rectangle2D.Double top = new Rectangle2D.Double(0, 0, 1.0, ratioY);
		Rectangle2D.Double bottom = new Rectangle2D.Double(0, 1.0 - ratioY, 1.0, ratioY);
		Rectangle2D.Double left = new Rectangle2D.Double(0, 0, ratioX, 1.0);
		Rectangle2D.Double right = new Rectangle2D.Double(1.0 - ratioX, 0, ratioX, 1.0);
		
		list.add(new WrapLayerDisplayInfo(top, edgeOpacity));
		list.add(new WrapLayerDisplayInfo(bottom, edgeOpacity));
		list.add(new WrapLayerDisplayInfo(left, edgeOpacity));
		list.add(new WrapLayerDisplayInfo(right, edgeOpacity));
		
		// now create the corners, to be placed on top of the edges
		Rectangle2D.Double topLeft = new Rectangle2D.Double(0, 0, ratioX, ratioY);
		Rectangle2D.Double topRight = new Rectangle2D.Double(1.0 - ratioX, 0, ratioX, ratioY);
		Rectangle2D.Double bottomLeft = new Rectangle2D.Double(0, 1.0 - ratioY, ratioX, ratioY);
		Rectangle2D.Double bottomRight = new Rectangle2D.Double(1.0 - ratioX, 1.0 - ratioY,
				ratioX, ratioY);	

		list.add(new WrapLayerDisplayInfo(topLeft, cornerOpacity));
		list.add(new WrapLayerDisplayInfo(topRight, cornerOpacity));
		list.add(new WrapLayerDisplayInfo(bottomLeft, cornerOpacity));
		list.add(new WrapLayerDisplayInfo(bottomRight, cornerOpacity));
		
		return list;
	}
	
}
