/*
 * Lays out a multi-line string as a glyph outline path and sizes the layer's display rectangle to
 * fit that path. The constructors fill the font attribute map through resetAttributes, which calls
 * syncFontScale; that in turn may call updatePosition and updateFontSize, and the same pair runs
 * again from resize. buildTextPath is the shared core: getOutline, getPaddedBounds, paintBorder
 * and renderImage all measure or draw its path. fontSize, lastHeight and fontAttributes are shared
 * state that renderImage overwrites while rendering and restores before it returns. save writes
 * two JPEG renders of the text, and writeXml stores the font size relative to the display height
 * so that the XML constructor can rebuild it at any height.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A TextLayer is an image slot that displays a text in a chosen font. It uses a 
 * overlay image of the shape. 
 * Due to border options, it may be necessary to recalculate the shape based on the 
 * width and height of the drawn string. 
 */
public class TextLayer extends ImageSlot {

	/**
	 * Constants defining the text alignment within the shape.
	 */
	public static final int ALIGN_LEFT = 0;
	/**
	 * Any alignment other than ALIGN_CENTER or ALIGN_RIGHT, including ALIGN_FILL, leaves every
	 * line at x = 0 in buildTextPath.
	 */
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_FILL = 3;
	
	/**
	 * Constants defining text style, i.e. plain, bold or italic.
	 */
	public static final int STYLE_PLAIN = 0;
	/**
	 * resetAttributes treats the values as additive, so STYLE_BOLD+STYLE_ITALIC (3) gives bold
	 * oblique.
	 */
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	
	/**
	 * renderImage uses this as the pixels per template unit of its output; for example, a template
	 * width of 8 and a normalized width of 0.5 give 1000 px.
	 */
	public static final double MAX_PREVIEW_SIZE = 250;
	// Used to roughly approximate the pixel size of an item on screen
	public static final double SCREEN_DPI = 96;
	
	/**
	 * getPaddedBounds adds this to both the width and the height, and drawOutlineShape offsets the
	 * path by 4, half of it, on the leading side.
	 */
	public static final int TEXT_PADDING = 8;
	
	private Color textColor = Color.black;
	private String fontFamily = "Arial";
	private int style = STYLE_PLAIN;
	private boolean antialias = true;
	private float fontSize = 24;
	private String text = "Enter Text Here";
	
	private Window owner = null;
	private TextLayer2 layer = null;
	private int alignment = ALIGN_LEFT;
	
	/**
	 * createFont builds the font from this map. setTextColor, setFontFamily and setStyle only
	 * change fields, so the map reflects them only after resetAttributes runs; setFontSize writes
	 * SIZE directly.
	 */
	private Map fontAttributes = new HashMap();
	
	/**
	 * Display height at the last font-size sync. updateFontSize scales fontSize by the ratio of
	 * the new height to this one, and skips scaling while the value is 0.
	 */
	private double lastHeight = 0;
	
	/**
	 * Border width before screen conversion. getBorderStroke converts it, and writeXml stores it
	 * both raw and as a fraction of the album width.
	 */
	protected float textBorderWidth = 0f;
	
	/**
	 * createMaskImage returns null while this is null.
	 */
	protected File maskSourceFile = null;
	
	/**
	 * ensureFiles assigns a fresh maskFile before anything else runs. resetAttributes then fills
	 * the attribute map and may already refit the display bounds through syncFontScale.
	 */
	public TextLayer(Window owner, TextLayer2 layer, boolean openEditor) {
		this.owner = owner;
		this.layer = layer;
		
		ensureFiles();
		
		// set color etc. to defaults
		resetAttributes();
		
		// A 1x1 placeholder shape; updatePosition then replaces the display bounds with the padded
		// size of the text.
		shapeArea = new ImageAreaShape(new Rectangle2D.Double(1,1,1,1), this);
		updatePosition();
		
		if (openEditor) {
			openEditor();
		}
		
		setHoldsImage(false);
	}
	/**
	 * Rebuilds a layer from the elements written by writeXml. Missing or malformed Style, Color
	 * and Alignment attributes leave the field defaults in place.
	 */
	public TextLayer(Window owner, Element layerElement, TextLayer2 layer) {
		this.owner = owner;
		this.layer = layer;
		
		shapeArea = new ImageAreaShape(new Rectangle2D.Double(1,1,1,1), this);
		
		text = XmlUtils.getElementText(layerElement, "Text");
		
		// When the album has a directory, only the file name from the XML is kept and joined to
		// that directory, so a stored path ending in HR_12 becomes HR_12 inside the album
		// directory.
		String maskFileName = XmlUtils.getElementText(layerElement, "TextMaskFile");
		if (maskFileName != null  &&  !"".equals(maskFileName)) {
			// check if we should use the name in the template folder or the name in the xml
			File templateDir = layer.getAlbum().getDirectory();
			if (templateDir != null) {
				File maskFile2 = layer.getAlbum().resolveFile(maskFileName);
				maskFile = new File(templateDir, maskFile2.getName());
			} else {
				maskFile = new File(maskFileName);
			}
		}
		
		// The Border text is parsed only when the element exists. This block has no try, so a
		// non-numeric value throws out of the constructor.
		String borderStr = XmlUtils.getElementText(layerElement, "Border");
		Element borderElement = (Element)layerElement.getElementsByTagName("Border").item(0);
		if(borderElement != null){
			float border = Float.parseFloat(borderStr);
			// if the border is relative to the smallest side, convert it to an absolute width
			if (border < 0.05  &&  border > 0) {
				Rectangle2D pageBounds = getPageBounds();
				double borderNew = border * Math.min(pageBounds.getWidth(), pageBounds.getHeight());
				border = (float)borderNew;
			}
			textBorderWidth = border;
			int red = Integer.parseInt(borderElement.getAttribute("ColorR"));
			int green = Integer.parseInt(borderElement.getAttribute("ColorG"));
			int blue = Integer.parseInt(borderElement.getAttribute("ColorB"));
			this.borderColor = new Color(red, green, blue);
			
			// Get the absolute border thickness
			if (templateMode  ||  layer.getAlbum().getLayerCount() > 0) {
				String borderPercentStr = borderElement.getAttribute("BorderPercent");
				if (borderPercentStr != null  &&  !"".equals(borderPercentStr)) {
					textBorderWidth = (float) (layer.getAlbum().getSize().getWidth() * Double.parseDouble(borderPercentStr));
				}
			}
		}
		// The Text element must exist. DOM getAttribute returns an empty string for an absent
		// attribute, so each parseInt below then throws and the default is kept.
		Element textElement = (Element)layerElement.getElementsByTagName("Text").item(0);
		fontFamily = textElement.getAttribute("Font");
		
		// Only "true", in any letter case, turns antialiasing on; anything else, including
		// absence, turns it off.
		antialias = "true".equalsIgnoreCase(textElement.getAttribute("Antialias"));
		try {
			style = Integer.parseInt(textElement.getAttribute("Style"));
		} catch (Exception useDefault) {
		}
			
		try {
			// Size is stored as a fraction of the display height, the inverse of
			// getRelativeFontSize; 0.5 at a height of 80 gives 40. On failure, the trace is
			// printed and 24 is kept.
			fontSize = (float)(Double.parseDouble(textElement.getAttribute("Size")) * layer.getDisplayBounds().getHeight());
		} catch (Exception useDefault) {
			useDefault.printStackTrace();
		}
		
		try {
			int red = Integer.parseInt(textElement.getAttribute("ColorR"));
			int green = Integer.parseInt(textElement.getAttribute("ColorG"));
			int blue = Integer.parseInt(textElement.getAttribute("ColorB"));
			
			textColor = new Color(red, green, blue);
		} catch (Exception useDefault) {	
		}
		
		try {
			this.alignment = Integer.parseInt(textElement.getAttribute("Alignment"));
		} catch (Exception useDefault) {
		}
		
		// Runs after every field is read, so the map reflects them; it also calls syncFontScale.
		resetAttributes();
		

		// Sets the baseline so that the next resize scales the font from the current height.
		lastHeight = layer.getDisplayBounds().getHeight();
		
		
		setHoldsImage(false);
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by callers affect createFont until
	 * renderImage replaces the map.
	 */
	public Map getFontAttributes() {
		return fontAttributes;
	}
	
	public Rectangle2D getPageBounds() {
		return getOutline().getBounds2D();
	}
	
	/**
	 * Draws the text fill and border directly into the layer's display bounds, using the stroke
	 * converted to screen units.
	 */
	public void paintBorder(Graphics2D g2d) {
		drawFontOutline(g2d, layer.getDisplayBounds(), createFont(), getBorderStroke());
	}
	
	public void drawFontOutline(Graphics2D g2d, Rectangle2D bounds, Font font, BasicStroke stroke) {
		drawOutlineShape(g2d, bounds, stroke, buildTextPath(font));
	}
	
	/**
	 * The translation moves the path's top-left corner to the corner of bounds, plus the 4 px
	 * padding and half the stroke, so the outer half of the stroke stays inside. For example,
	 * bounds x 100, path x 2 and stroke 6 give 100 - 2 + 4 + 3 = 105. Only the translation is
	 * undone at the end; the antialias hint, paint and stroke stay set on g2d.
	 */
	public void drawOutlineShape(Graphics2D g2d, Rectangle2D bounds, BasicStroke stroke, Shape path) {
		Rectangle2D pathBounds = path.getBounds2D();
		
		// place text inside the rectangle
		double x = bounds.getX() - pathBounds.getX() + 4 + stroke.getLineWidth()/2;
		double y = bounds.getY() - pathBounds.getY() + 4 + stroke.getLineWidth()/2;
		g2d.translate(x, y);
		
		
		// rendering hints
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
							antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		// fill the text
		g2d.setPaint((Paint)fontAttributes.get(TextAttribute.FOREGROUND));
		g2d.fill(path);
		
		// draw border if available
		if (hasBorder()) {
			g2d.setPaint(borderColor);
			g2d.setStroke(stroke);
			g2d.draw(path);
		}
		
		// undo the translation 
		g2d.translate(-x, -y);
	}
	
	/**
	 * Converts textBorderWidth to screen units through the album, except when the album has a
	 * forced size (anything other than -1), in which case the raw width is used.
	 */
	private BasicStroke getBorderStroke() {
		float borderThickness = layer.getAlbum().toScreenHeight(textBorderWidth);
		if (layer.getAlbum().getForcedSize() != -1) {
			borderThickness = textBorderWidth;
		}
		
		return new BasicStroke(borderThickness);
	}
	
	/**
	 * Widths of 0.5 or less count as no border, so 0.4 draws nothing.
	 */
	private boolean hasBorder() {
		if (getBorderStroke().getLineWidth() > 0.5d) {
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the image on every call and waits for the scale thread; an exception from the wait
	 * is only logged. If there is no image, clip shape or frame bounds, nothing is drawn. The
	 * image is released after drawing, so the next paint starts from scratch.
	 */
	public void paintImage(Graphics2D g2d) {
		reloadImage();
		
		try {
			waitForScaling();
		} catch (Exception e) {
			System.out.println("Exception in joinScaleThread(): " + e);
		}
		if (image == null  ||  clipShape == null  ||  frameBounds == null) {
			return;
		}
		// draw the rendered text image
		frameBounds = getRotatedBounds();
		g2d.drawImage(image, Math.round((float)frameBounds.getX()), Math.round((float)frameBounds.getY()), Math.round((float)frameBounds.getWidth()), Math.round((float)frameBounds.getHeight()), null);
		
		image.flush();
		image = null;
	}
	
	/**
	 * Recomputes the image and its frame bounds, then starts a low-priority MyScaleThread on the
	 * image; paintImage waits for it through waitForScaling.
	 */
	protected void reloadImage() {
		image = createMaskImage();
		frameBounds = getRotatedBounds();
		
		scaleThread =  new ImageSlot.MyScaleThread(image);
		scaleThread.setPriority(Thread.MIN_PRIORITY);
		scaleThread.start();
	}
	
	/**
	 * Loads maskFile as a base image and punches it out with the grayscale maskSourceFile used as
	 * alpha. Under DstOut, the result alpha is base alpha times (1 - gray/255), so white removes a
	 * pixel, black keeps it, and gray 128 keeps about half.
	 */
	public BufferedImage createMaskImage() {
		File hrMaskFile = new File(maskFile.getParentFile(),maskFile.getName());
		
		try {
			if (maskSourceFile == null) return null;
			
			// create image from mask file
			BufferedImage hrMaskImage = ImageScaler.loadImage(hrMaskFile);
			// Copies the base into an ARGB image so that DstOut has an alpha channel to lower,
			// whatever the type of the loaded file.
			BufferedImage newMask = new BufferedImage(hrMaskImage.getWidth(),
													  hrMaskImage.getHeight(),
													  BufferedImage.TYPE_INT_ARGB);
			
			// draw hrMaskImage to newMask
			Graphics2D newMaskG = (Graphics2D)newMask.getGraphics();
			
			newMaskG.drawImage(hrMaskImage,
							   0, 0, hrMaskImage.getWidth(), hrMaskImage.getHeight(),
							   null);
			
			// create image from text mask file
			BufferedImage textMaskImage = null;
			
			// If loading or combining the text mask fails here, the base copy is still returned,
			// unchanged.
			try {
				textMaskImage = ImageScaler.loadImage(maskSourceFile);
				// ensure that the mask image has grayscale format
				BufferedImage grayMask = null;
				if (textMaskImage.getType() != BufferedImage.TYPE_BYTE_GRAY) {
					grayMask = ImageScaler.toGrayscale(textMaskImage);
				} else {
					grayMask = textMaskImage;
				}
				
				// create a colormap whose alpha follows the gray value
				WritableRaster raster = grayMask.getRaster();
				// An identity ramp: index i maps to r = g = b = a = i, which turns each gray value
				// into the same alpha.
				byte[] colorMapData = new byte[256];
				for (int i=0; i < colorMapData.length; i++) {
					colorMapData[i] = (byte)i;
				}
				IndexColorModel colorMap = new IndexColorModel(8, colorMapData.length, colorMapData, colorMapData, colorMapData, colorMapData);

				// wrap the raster of grayMask with the colormap. This version of the BufferedImage 
				// constructor doesn't copy the raster, so newMaskIndexed is only a lightweight 
				// wrapper around grayMask.
				BufferedImage newMaskIndexed = new BufferedImage(colorMap, raster , false, null);
				
				// combine both images
				Graphics2D g2d = (Graphics2D)newMask.getGraphics();
				g2d.setComposite(AlphaComposite.DstOut);
				
				g2d.drawImage(newMaskIndexed, 
							   0, 0, newMaskIndexed.getWidth(), newMaskIndexed.getHeight(),
								null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return newMask;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		
		
	}
	
	/**
	 * The newLayer flag is ignored; the bounds are always those of getRotatedBounds.
	 */
	public Rectangle2D computeImageBounds(boolean newLayer) {
		return getRotatedBounds();
	}
	/**
	 * Without rotation, this returns the display bounds as given. With rotation, the box first
	 * grows by the stroke width, half on each side, and then becomes the axis-aligned box around
	 * its rotated corners.
	 */
	public Rectangle2D getRotatedBounds() {
		float angle = layer.getRotation();
		
		Rectangle2D bounds = layer.getDisplayBounds();
		
		if (angle != 0) {
			// here we need to take the rectangular display bounds and turn them
			// into the rotated bounds of the image 
			
			float borderThickness = getBorderStroke().getLineWidth();
			// The box grows by the border stroke width, half on each side, before the
			// rotated bounding box is taken.
			bounds = new Rectangle2D.Double(bounds.getX() - borderThickness/2,
											bounds.getY() - borderThickness/2,
											bounds.getWidth() + borderThickness,
											bounds.getHeight() + borderThickness);
			
			bounds = rotateRectangle(bounds, angle);
		}
		
		return bounds;
	}
	
	/**
	 * Rotates the four corners about the center, sorts the x and y values, and takes the minimum
	 * and the spread. For example, 0,0,100,20 at 90 degrees gives corners with x in {40, 60} and y
	 * in {-40, 60}, so the result is 40,-40,20,100.
	 */
	private Rectangle2D rotateRectangle(Rectangle2D bounds, float angle) {
		Point2D[] p2d = {
			new Point2D.Double(bounds.getMinX(), bounds.getMinY()),
			new Point2D.Double(bounds.getMaxX(), bounds.getMinY()),
			new Point2D.Double(bounds.getMaxX(), bounds.getMaxY()),
			new Point2D.Double(bounds.getMinX(), bounds.getMaxY()) };
			
		double centerX = bounds.getX() + bounds.getWidth() / 2d;
		double centerY = bounds.getY() + bounds.getHeight() / 2d;

		// calculate the rotated rectangle that will contain bounds
		AffineTransform at = new AffineTransform();
		at.rotate(Math.toRadians(angle), centerX, centerY);
		Point2D[] transformPoints = new Point2D[8];
		at.transform(p2d, 0, transformPoints, 0, 4);
			double[] x = {
				transformPoints[0].getX(),
				transformPoints[1].getX(),
				transformPoints[2].getX(),
				transformPoints[3].getX()
			};

			double[] y = {
				transformPoints[0].getY(),
				transformPoints[1].getY(),
				transformPoints[2].getY(),
				transformPoints[3].getY()
			};

			Arrays.sort(x);
			Arrays.sort(y);

			double xmin = x[0];
			double ymin = y[0];
			// These hold the width and height of the box, as Rectangle2D.Double expects, not
			// maximum coordinates.
			double xmax = Math.abs(x[3] - x[0]);
			double ymax = Math.abs(y[3] - y[0]);
			
			return new Rectangle2D.Double(xmin, ymin, xmax, ymax);
	}
	
	/**
	 * The font is rescaled first so that updatePosition measures the text at the new size.
	 */
	public void resize() {
		updateFontSize(layer.getDisplayBounds());
		updatePosition();
	}
	
	/**
	 * Scales fontSize by the height ratio; for example, lastHeight 50, new height 75 and size 24
	 * give 36. The SIZE attribute is rewritten even when no scaling happens.
	 */
	private void updateFontSize(Rectangle2D newBounds) {
		double newHeight = newBounds.getHeight();
		if (lastHeight != 0) {
			// calculate the new font size
			double percent = newHeight/lastHeight;
			double newFontSize = fontSize * percent;
			
			fontSize = (float)newFontSize;
		}
		
		lastHeight = newHeight;
		
		// update the font size attribute
		fontAttributes.remove(TextAttribute.SIZE);
		fontAttributes.put(TextAttribute.SIZE, new Float(fontSize));
	}
	
	/**
	 * Rebuilds the whole map from the fields, so values set through the plain setters take effect
	 * only here. Style 1 gives bold, 2 oblique and 3 both.
	 */
	public void resetAttributes() {
		if (fontAttributes == null) {
			fontAttributes = new HashMap();
		} else {
			fontAttributes.clear();
		}
		
		// set the font color
		fontAttributes.put(TextAttribute.FOREGROUND, textColor);
		
		// set the font name
		fontAttributes.put(TextAttribute.FAMILY, fontFamily);
		
		// set the font size
		fontAttributes.put(TextAttribute.SIZE, new Float(fontSize));
		
		// set font style
		fontAttributes.put(TextAttribute.POSTURE,
						   (style == STYLE_ITALIC  ||  style == STYLE_BOLD+STYLE_ITALIC)
						   	? TextAttribute.POSTURE_OBLIQUE 
						   	: TextAttribute.POSTURE_REGULAR);
		fontAttributes.put(TextAttribute.WEIGHT,
						   (style==STYLE_BOLD  ||  style == STYLE_BOLD+STYLE_ITALIC)
							? TextAttribute.WEIGHT_BOLD
							: TextAttribute.WEIGHT_REGULAR);
		
		syncFontScale();
	}
	
	/**
	 * Refits only when the padded text height differs from the display height by more than 10%.
	 * For example, padded 60 against display 80 gives |1 - 0.75| = 0.25. updatePosition then sets
	 * the height and lastHeight to 60, so updateFontSize sees a ratio of 1 and only refreshes
	 * SIZE.
	 */
	public void syncFontScale() {
		// make sure that the font is scaled correctly
		Rectangle2D paddedBounds = getPaddedBounds();
		Rectangle2D displayBounds = layer.getDisplayBounds();
		
		if (Math.abs(1 - paddedBounds.getHeight() / displayBounds.getHeight()) > .1)  {
			updatePosition();
			updateFontSize(layer.getDisplayBounds());
		}
	}
	
	/**
	 * The origin stays the same; width and height each grow by the padding plus the stroke width,
	 * so an outline of 200x30 with stroke 2 becomes 210x40.
	 */
	public Rectangle2D getPaddedBounds() {
		Rectangle2D outline = getOutline().getBounds2D();
		double borderThickness = getBorderStroke().getLineWidth();
		
		outline.setRect(outline.getX(), 
						outline.getY(), 
						outline.getWidth() + TextLayer.TEXT_PADDING + borderThickness, 
						outline.getHeight() + TextLayer.TEXT_PADDING + borderThickness);
		return outline;
	}
	
	/**
	 * Creates the outline shape of the text in the current font
	 */
	public Shape getOutline() {
		return buildTextPath(createFont()); 
	}
	
	/**
	 * With returnDelims set to true, every character of line.separator is a delimiter token. When
	 * the alignment is not left, a first pass finds the widest line. Each line's baseline moves
	 * down by the ascent for the first line, and by ascent + descent + leading for each later one.
	 */
	private Shape buildTextPath(Font font) {
		FontRenderContext frc = createRenderContext(null);
	
		String lineSeparator = System.getProperty("line.separator");
		StringTokenizer strtok = new StringTokenizer(text, lineSeparator, true);
		GeneralPath gp = new GeneralPath();
	
		float maxextent = 0.0f;
		int totcount = 0;
		float y = 0;
	
		// move to the starting point
		gp.moveTo(0, 0);
	
		// determine the max extent so that centered or right justification can be done.
		if (alignment != ALIGN_LEFT) {
			while (strtok.hasMoreTokens()) {
				String sub = strtok.nextToken();
				GlyphVector gv = createGlyphVector(sub, font, frc);
				double xadv = gv.getVisualBounds().getWidth();
				if ( xadv > maxextent ) {
					maxextent = (float)xadv;
				}
			}
			strtok = new StringTokenizer(text, lineSeparator, true);
		}
	
		// iterate through all text
		while (strtok.hasMoreTokens()) {
			
			// extract the next string
			String sub = strtok.nextToken();
			
			// create the glyph vector
			GlyphVector gv = createGlyphVector(sub, font, frc);
			
			// determine the width of the string
			Rectangle2D bounds = gv.getVisualBounds();
			
			LineMetrics lm = font.getLineMetrics(sub, frc);
			y += (totcount == 0) ? lm.getAscent(): lm.getAscent() + lm.getDescent() + lm.getLeading();
			
			float x=0;
			if (alignment == ALIGN_CENTER) {
				// Centers the line's visual box inside the widest extent; for example, extent 200,
				// width 120 and x 2 give 100 - 61 = 39.
				x = (float)(maxextent/2 - (bounds.getWidth() + bounds.getX())/2);
			} else if ( alignment == ALIGN_RIGHT ) {
				// Aligns the right edge with the widest extent; with the same numbers, 200 - 120 -
				// 2 = 78.
				x = (float)(maxextent - bounds.getWidth() - bounds.getX());
			}
			
			Shape s = gv.getOutline(x, y);
			gp.append(s, false);
			// jump over the line separator token
			if ( !sub.equals(lineSeparator) &&
				 !sub.equals("\r")          &&
				 !sub.equals("\n")          &&
				 strtok.hasMoreTokens() ) {
				strtok.nextToken();
			}
			
			totcount++;
		}
	
		return gp;
	}
	
	/**
	 * Throws IllegalStateException when the font or the text field is null; the check is on the
	 * field, not on the argument string.
	 */
	private GlyphVector createGlyphVector(String string, Font font, FontRenderContext frc) {
		if (font == null) {
			throw new IllegalStateException("no font specified");
		}
		
		if (text == null) {
			throw new IllegalStateException("no text specified");
		}
	
		return font.createGlyphVector(frc, string);
	}
	
	/**
	 * Identity transform when xform is null, the layer's antialias flag, and fractional metrics
	 * off.
	 */
	private FontRenderContext createRenderContext(AffineTransform xform) {
		return new FontRenderContext(xform, antialias, false);
	}
	/**
	 * The size always becomes the padded text size. Without rotation, y is kept, and x is kept for
	 * left alignment, shifted by half the width difference for center, or by the whole difference
	 * for right; display x 100 and width 300 with padded width 210 give 145 or 190.
	 */
	public void updatePosition() {
		Rectangle2D paddedBounds = getPaddedBounds();
		Rectangle2D displayBounds = layer.getDisplayBounds();
		
		
		double newWidth = paddedBounds.getWidth();
		double newHeight = paddedBounds.getHeight();
		double newx = displayBounds.getX();
		double newy = displayBounds.getY();
		


		if (layer.getRotation() != 0) {	
			double rotation = layer.getRotation() % 360;
			Rectangle2D rotatedBounds = ImageScaler.getRotatedBounds(displayBounds, rotation);
			Rectangle2D rotatedPaddedBounds = ImageScaler.getRotatedBounds(paddedBounds, rotation);
			
			double[] p2d = {
				displayBounds.getX(), displayBounds.getY(),
				displayBounds.getMaxX(), displayBounds.getY(),
				displayBounds.getMaxX(), displayBounds.getMaxY(),
				displayBounds.getX(), displayBounds.getMaxY()
			};
				
			AffineTransform at = new AffineTransform();
			double centerX = displayBounds.getX() + displayBounds.getWidth() / 2d;
			double centerY = displayBounds.getY() + displayBounds.getHeight() / 2d;
			at.rotate(Math.toRadians(rotation), 
					  displayBounds.getX() + displayBounds.getWidth()/2,
					  displayBounds.getY() + displayBounds.getHeight()/2);
			double[] transformPoints2 = new double[8];
			at.transform(p2d, 0, transformPoints2, 0, 4);

			// The rotated center case keeps the center of the old box in both axes.
			if (alignment == ALIGN_CENTER) {
				// there is only one way that we can adjust the position to 
				// center the text -- by adjusting the newx and newy variables
				newx += displayBounds.getWidth()/2 - paddedBounds.getWidth()/2;
				newy += displayBounds.getHeight()/2 - paddedBounds.getHeight()/2;
			} else {
				double newCenterX;
				double newCenterY;
				
				// Picks the corner of the rotated display box by rotation quadrant and places the
				// center of the rotated padded box there. A negative remainder, as for -30, falls
				// into the last branch.
				if (rotation >= 270) {
					newCenterX = rotatedBounds.getX() + rotatedPaddedBounds.getWidth()/2;
					newCenterY = rotatedBounds.getY() + rotatedBounds.getHeight() - rotatedPaddedBounds.getHeight()/2;
				} else if (rotation >= 180) {
					newCenterX = rotatedBounds.getX() + rotatedBounds.getWidth() - rotatedPaddedBounds.getWidth()/2;
					newCenterY = rotatedBounds.getY() + rotatedBounds.getHeight() - rotatedPaddedBounds.getHeight()/2;
				} else if (rotation >= 90) {
					newCenterX = rotatedBounds.getX() + rotatedBounds.getWidth() - rotatedPaddedBounds.getWidth()/2;
					newCenterY = rotatedBounds.getY() + rotatedPaddedBounds.getHeight()/2;
				} else {
					newCenterX = rotatedBounds.getX() + rotatedPaddedBounds.getWidth()/2;
					newCenterY = rotatedBounds.getY() + rotatedPaddedBounds.getHeight()/2;
				}
			
				// Rotates the display corners back about that chosen center, and the first corner
				// becomes the new origin.
				AffineTransform at2 = new AffineTransform();
				at2.rotate(Math.toRadians(-layer.getRotation()), newCenterX, newCenterY);
				at2.transform(transformPoints2, 0, p2d, 0, 4);
				
				newx = p2d[0];
				newy = p2d[1];
			}
		} else if (alignment == ALIGN_CENTER) {
			newx += displayBounds.getWidth()/2 - paddedBounds.getWidth()/2;
		} else if (alignment == ALIGN_RIGHT) {
			newx += displayBounds.getWidth() - paddedBounds.getWidth();
		}
		
		// now we have the new values, set the display bounds and update the
		// position of the text !
		Rectangle2D.Double newBounds = new Rectangle2D.Double(newx, newy, newWidth, newHeight);
		layer.setDisplayBounds(newBounds);
		
		// Keeps the baseline for updateFontSize equal to the height just set.
		lastHeight = newHeight;
	}
	
	/**
	 * Syncs the font size to the current display height before the values are handed to the
	 * dialog.
	 */
	public void openEditor() {
		updateFontSize(layer.getDisplayBounds()); 
		new TextEditDialog(owner, this, textColor, fontFamily, style, antialias, fontSize, text, alignment);
	}
	
	/*
	 * Color methods 
	 */
	public void setTextColor(Color color) {
		this.textColor = color;
	}
	
	public Color getTextColor() {
		return textColor;
	}

	public void setBorderColor(Color newBorderColor) {
		borderColor = newBorderColor;
	}
	
	/**
	 * The stroke width feeds getPaddedBounds, so the layer is resized after the change.
	 */
	public void setBorderWidth(float newWidth) {
		textBorderWidth = newWidth;
		resize();
	}
	
	
	public Color getBorderColor() {
		return borderColor;
	}
	
	public float getBorderWidth() {
		return textBorderWidth;
	}
	
	
	/*
	 * Style methods
	 */
	public void setStyle(int style) {
		this.style = style;
	}
	
	public int getStyle() {
		return style;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}
	
	public boolean isAntialias() {
		return antialias;
	}
	
	/*
	 * Font methods
	 */	
	public void setFontSize(float size) {
		// Unlike the other setters, this updates the SIZE attribute at once; lastHeight is left
		// unchanged.
		fontSize = size;
		
		fontAttributes.put(TextAttribute.SIZE, new Float(fontSize));
	}
	
	public float getFontSize() {
		return fontSize;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}
	
	public String getFontFamily() {
		return fontFamily;
	}

	public Font createFont() {
		return new Font(fontAttributes);
	}
	
	public void setText(String text) {
		// An empty string becomes a single space, so the tokenizer yields one token and the
		// outline can be measured.
		if ("".equals(text)) text = " ";
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public int getAlignment() {
		return alignment;
	}
	
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	
	public Layer getPage() {
		return layer;
	}
	
	/**
	 * The inverse of the XML constructor's conversion; for example, 40 at a height of 80 gives
	 * 0.5.
	 */
	private double getRelativeFontSize() {
		return fontSize/layer.getDisplayBounds().getHeight();
	}
	
	/**
	 * The copy gets its own new mask file from its constructor. setBorderWidth resizes the copy
	 * before the other values arrive, so the final resetAttributes and updatePosition rebuild the
	 * map and the bounds from all copied values.
	 */
	public TextLayer copy(TextLayer2 newLayer) {
		TextLayer copy = new TextLayer(owner, newLayer, false);
		copy.setAntialias(antialias);
		copy.setBorderColor(borderColor);
		copy.setBorderWidth(textBorderWidth);
		copy.setTextColor(textColor);
		copy.setFontFamily(fontFamily);
		copy.setFontSize(fontSize);
		copy.setStyle(style);
		copy.setText(text);
		copy.setAlignment(alignment);
		copy.resetAttributes();
		copy.updatePosition();
		
		return copy;
	}
	/**
	 * Any later call that reaches layer or text fails with a NullPointerException.
	 */
	public void dispose() {
		textColor = null;
		fontFamily = null;
		layer = null;
		owner = null;
		text = null;
		
		super.dispose();
	}
	
	/**
	 * Always assigns a fresh maskFile; a frame file is created only if frameFile is already set.
	 */
	public void ensureFiles() {
		if(frameFile != null) createFrameFile();
		createTextMaskFile();
	}
	public File getMaskFile() {
		return maskFile;
	}
	
	/**
	 * Only a path is chosen here, HR_ plus a unique id, retried while a file of that name exists;
	 * nothing is written to disk. A null album directory makes the path relative to the working
	 * directory.
	 */
	public File createTextMaskFile() {
		File albumDirectory = layer.getAlbum().getDirectory();
		File newMaskFile =  new File(albumDirectory,"HR_" + TemplateFiles.nextUniqueId());
		while(newMaskFile.exists()) {
			newMaskFile = new File(newMaskFile.getParentFile(),"HR_"  + TemplateFiles.nextUniqueId());
		}
		maskFile = newMaskFile;
		return newMaskFile;
	}
	/**
	 * Same directory and name as the mask file, with _mask appended; a mask file is created first
	 * if none exists.
	 */
	public File getMaskOverlayFile() {
		File maskFile2 = getMaskFile();
		if (maskFile2 == null) {
			maskFile2 = createTextMaskFile();
		}
		return new File(maskFile2.getParentFile(), maskFile2.getName() + "_mask");
	}
	/**
	 * Writes the colored text render to the mask file and the opacity mask to the overlay file,
	 * each rotated onto white when the layer is rotated. saveOK is never set to false, so failures
	 * surface only as exceptions.
	 */
	public boolean save() throws Exception {
		boolean saveOK = true;
		float rotation = layer.getRotation();
		
		// Render the text with the text color
		BufferedImage textImage = renderTextImage();
		
		// save the image
		File maskFile2 = getMaskFile();
		if (maskFile2 == null) maskFile2 = createTextMaskFile();
		
		if (rotation != 0) {
			writeImage(ImageScaler.rotateImage(textImage, rotation, Color.white), maskFile2);
		} else {
			writeImage(textImage, maskFile2);
		}
		textImage.flush();
		textImage = null;
		
		// Render the mask overlay image
		BufferedImage overlayImage = renderBorderMask();
		if (rotation != 0  ) {
			writeImage(ImageScaler.rotateImage(overlayImage, rotation, Color.white), getMaskOverlayFile());
		} else {
			writeImage(overlayImage, getMaskOverlayFile());
		}
		overlayImage.flush();
		overlayImage = null;
		
		return saveOK;
	}
	
	/**
	 * Builds an HTML message that quotes at most 80 characters of the text, one paragraph per
	 * line. For example, lines of 50 and 40 characters give the first line in full and the second
	 * cut to 30, followed by "...". The dialog is owned by the editor frame when one exists, and
	 * by the main instance otherwise.
	 */
	private void showSaveError() {
		String description = "<html>" +
							 "We encountered a problem while saving a text layer. This was most "+
		  					 "<p>likely caused by using a font for which "+ImageMain.productName+" was not " +
		  					 "<p>"+
		  					 "able to determine the correct dimensions. "+
		  					 "<p><p>"+
							 "The font that caused the problem was "+createFont().getName()+"." +
							 "<p><p>"+
							 "The text layer that caused the problem contains the following text: " +
							 "<p><p>";
		String lineSeparator = System.getProperty("line.separator");
		StringTokenizer strtok = new StringTokenizer(text, lineSeparator, false);
		int charsWritten = 0;
		int maxChars = 80;
		description += "<blockquote>";
		while (strtok.hasMoreTokens() && charsWritten < maxChars) {
			String nextString = strtok.nextToken();
			if (charsWritten + nextString.length() > maxChars) {
				description += nextString.substring(0, maxChars - charsWritten);
				charsWritten = maxChars;
			} else {
				description += nextString;
				charsWritten += nextString.length();
			}
			if (charsWritten == maxChars) {
				description += "...";
			}
			description += " <p>";
		}
		
		description += "</blockquote>";
		description += " <p><p>";
		description += "Due to the problems with the font, some of the text may be cut off<p>" +
					   "in certain locations. In order to avoid this problem, you should <p>" +
					   "change the font you used for this text.<p><p>";
		
		EditorView editorView = layer.getAlbum().getEditor().getEditor();
		JFrame owner = null;
		if (editorView != null) {
				owner = editorView.getFrame();
		} else {
			owner = ImageMain.instance;
		}
		 
		DialogUtils.showMessage(owner, description, "Error Saving Text Layer", 
							  2);
	}

	/**
	 * The background is the text color when the border is thinner than 1, and the border color
	 * otherwise; the fill comes from the FOREGROUND attribute.
	 */
	public BufferedImage renderTextImage() {
		return renderImage((textBorderWidth < 1) ? textColor : borderColor,  
						   (Color)fontAttributes.get(TextAttribute.FOREGROUND),
						   borderColor,
						   BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Scales the shape by the target size over its own size, then translates it by the difference
	 * between the target origin and the origin measured before scaling. Only a GeneralPath or an
	 * Area is changed in place; any other Shape is returned untouched.
	 */
	private Shape fitShape(Shape shape, Rectangle2D bounds) {
		Rectangle2D shapeBounds = shape.getBounds2D();
		
		double scaleX = bounds.getWidth() / shapeBounds.getWidth();
		double scaleY = bounds.getHeight() / shapeBounds.getHeight();
		
		AffineTransform at = new AffineTransform();
		at.scale(scaleX, scaleY);
		
		if (shape instanceof GeneralPath) {
			((GeneralPath)shape).transform(at);
		} else if (shape instanceof Area) {
			((Area)shape).transform(at);
		}

		at = new AffineTransform();
		double transX = bounds.getX() - shapeBounds.getX();
		double transY = bounds.getY() - shapeBounds.getY();
		at.translate(transX, transY);
		
		if (shape instanceof GeneralPath) {
			((GeneralPath)shape).transform(at);
		} else if (shape instanceof Area) {
			((Area)shape).transform(at);
		}
		
		return shape;
	}
	
	/**
	 * White background, with the text filled black at full opacity or in a gray that grows with
	 * transparency; opacity 0.75 gives round(255 * 0.25) = 64. The border is drawn in the text
	 * color.
	 */
	public BufferedImage renderBorderMask() {
		Color color = Color.black;
		if (layer.getOpacity() != 1) {
			int shade = Math.round((float)255*(1-layer.getOpacity()));
			color = new Color(shade, shade, shade);
		}
		return renderImage(Color.WHITE,  
						   color,
						   textColor,
						   BufferedImage.TYPE_INT_RGB);
	}
	
	/**
	 * Temporarily overwrites the attributes, border color and border width, then restores them.
	 * The output is previewWidth by previewHeight pixels, and the text path is scaled by
	 * previewWidth over the display width.
	 */
	public BufferedImage renderImage(Color bgColor, Color fgColor, Color borderColor, int imageType) {
		// preserve font attributes that we modify in this method
		Map originalAttributes = new HashMap(fontAttributes);
		float originalFontSize = fontSize;
		double originalHeight = lastHeight;
		Color originalBorderColor = this.borderColor;
		float originalBorderWidth = textBorderWidth;
		
		
		
		double hrWidth = 96d*(layer.getAlbum().getTemplateWidth()*layer.getNormalizedBounds().getWidth());
		double hrHeight = 96d*(layer.getAlbum().getTemplateHeight()*layer.getNormalizedBounds().getHeight());
		
		Rectangle2D pageBounds = new Rectangle2D.Double(0,0,hrWidth, hrHeight);
		Rectangle2D displayBounds = layer.getDisplayBounds();
		double relativeBorderWidth = textBorderWidth/layer.getAlbum().getSize().getWidth();
		
		/* update font attributes for HighRes rendering */
		BasicStroke borderStroke = new BasicStroke(textBorderWidth);
		Shape borderlessFontShape = buildTextPath(createFont());
		
		// scale the path to fit the page size
		Rectangle2D borderlessFontShapeBounds = borderlessFontShape.getBounds2D();
		double previewWidth = layer.getAlbum().getTemplateWidth()*MAX_PREVIEW_SIZE*layer.getNormalizedBounds().getWidth();
		double previewHeight = layer.getAlbum().getTemplateHeight()*MAX_PREVIEW_SIZE*layer.getNormalizedBounds().getHeight();
		double relativeWidth = previewWidth/displayBounds.getWidth();
		Rectangle2D shapeBounds = new Rectangle2D.Double(
			relativeWidth*borderlessFontShapeBounds.getX(),
			relativeWidth*borderlessFontShapeBounds.getY(),
			relativeWidth*borderlessFontShapeBounds.getWidth(),
			relativeWidth*borderlessFontShapeBounds.getHeight());
		
		
		// calculations scaled up to a maximum size
		textBorderWidth = (float)(layer.getAlbum().getTemplateWidth() * MAX_PREVIEW_SIZE * relativeBorderWidth); 
		borderStroke = new BasicStroke(textBorderWidth);
		
		
		
		Rectangle2D fontShapeBounds = new Rectangle2D.Double(0,0,previewWidth, previewHeight);
		Shape borderLessFont = fitShape(borderlessFontShape, shapeBounds); 
		
		// set proper font color
		fontAttributes.remove(TextAttribute.FOREGROUND);
		fontAttributes.put(TextAttribute.FOREGROUND, fgColor);
		
		// set proper border color
		this.borderColor = borderColor;
		
		
		// paint image
		BufferedImage paintedFont = new BufferedImage((int)Math.round(fontShapeBounds.getWidth() + fontShapeBounds.getX()), 
									  (int)Math.round(fontShapeBounds.getHeight() + fontShapeBounds.getY()),
									  imageType);
		Graphics2D g2d = paintedFont.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, 
								 RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			
			// clearRect paints the whole image with the background color before the text goes on
			// top.
			g2d.setBackground(bgColor);
			g2d.clearRect(0,0,paintedFont.getWidth(),paintedFont.getHeight());
			
			drawOutlineShape(g2d, fontShapeBounds, borderStroke, borderLessFont);
			
		g2d.dispose();
		g2d = null;

		
		// restore previous state
		fontAttributes = originalAttributes;
		fontSize = originalFontSize;
		lastHeight = originalHeight;
		this.borderColor = originalBorderColor;
		textBorderWidth = originalBorderWidth;
		
		return paintedFont;
	}
	
	/**
	 * This method tests whether all pixels along the edges of the image are white.
	 */
	private boolean isBlankBorder(BufferedImage image) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		
		for (int x=0; x<imageWidth; x++) {
			// test for a white pixel in the first row
			int argb = image.getRGB(x, 0);
			if ( (argb >> 16 & 0xFF) != 255 ) return false;
			if ( (argb >> 8 & 0xFF) != 255 ) return false;
			if ( (argb&0xFF) != 255 ) return false; 
			
			// test for a white pixel in the last row
			argb = image.getRGB(x, imageHeight-1);
			if ( (argb >> 16 & 0xFF) != 255 ) return false;
			if ( (argb >> 8 & 0xFF) != 255 ) return false;
			if ( (argb&0xFF) != 255 ) return false; 
		}
		
		for (int y=0; y<imageHeight; y++) {
			// test for a white pixel in the first column
			int argb = image.getRGB(0, y);
			if ( (argb >> 16 & 0xFF) != 255 ) return false;
			if ( (argb >> 8 & 0xFF) != 255 ) return false;
			if ( (argb&0xFF) != 255 ) return false; 
			
			// test for a white pixel in the last column
			argb = image.getRGB(imageWidth-1, y);
			if ( (argb >> 16 & 0xFF) != 255 ) return false;
			if ( (argb >> 8 & 0xFF) != 255 ) return false;
			if ( (argb&0xFF) != 255 ) return false; 
		}
		
		return true;
	}
	
	/**
	 * Writes a JPEG at quality 0.95 through ImageScaler.
	 */
	private void writeImage(BufferedImage image, File file) throws Exception {
		ImageScaler.writeJpeg(image, file, 0.95f);
	}
	
	/**
	 * Appends Text, TextMaskFile and Border as sibling elements under layers, in the form the XML
	 * constructor reads back. Size is relative to the display height, and the mask path is written
	 * as an absolute path.
	 */
	public void writeXml(	Document xmlDoc, 
							Element layers, 
							boolean relativeCoordinates, boolean relativeTo150dpi) 	
		throws ParserConfigurationException, IOException
	{
			// write the text and text attributes
			Element elem = xmlDoc.createElement("Text");
			elem.appendChild(xmlDoc.createTextNode((text == null) ? "" : text));
			layers.appendChild(elem);
			
			elem.setAttribute("Font", (fontFamily == null) ? "" : fontFamily);
			elem.setAttribute("Antialias", String.valueOf(antialias));
			elem.setAttribute("Style", String.valueOf(style));
			elem.setAttribute("Size", String.valueOf(getRelativeFontSize()));
			elem.setAttribute("ColorR", String.valueOf(textColor.getRed()));
			elem.setAttribute("ColorG", String.valueOf(textColor.getGreen()));
			elem.setAttribute("ColorB", String.valueOf(textColor.getBlue()));
			elem.setAttribute("Alignment", String.valueOf(alignment));
		
			// write the mask file
			File maskFile2 = getMaskFile();
			Element maskFileElem2 = xmlDoc.createElement("TextMaskFile");
			maskFileElem2.appendChild(xmlDoc.createTextNode((maskFile2 == null) ? "" : maskFile2.getAbsolutePath()));
			layers.appendChild(maskFileElem2);
			
			Element borderElem = xmlDoc.createElement("Border");
			layers.appendChild(borderElem);
			borderElem.appendChild(xmlDoc.createTextNode(String.valueOf(textBorderWidth)));
			borderElem.setAttribute("ColorR", String.valueOf(borderColor.getRed()));
			borderElem.setAttribute("ColorG", String.valueOf(borderColor.getGreen()));
			borderElem.setAttribute("ColorB", String.valueOf(borderColor.getBlue()));
			// Stores the border as a fraction of the album width; 3 on a width of 600 gives 0.005,
			// which the constructor multiplies back by the album width.
			borderElem.setAttribute("BorderPercent", String.valueOf(textBorderWidth / layer.getAlbum().getSize().getWidth()));
	}

}
