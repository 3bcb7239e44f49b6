package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.design.common.Theme;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents the base class for all printable layers in the digital template.
 * A layer represents a single drawable object that is displayed within a canvas
 * and includes the ability to hold pictures.
 */

public class Layer implements MouseMotionListener {
	
	/** Orders layers top to bottom, then left to right. */
	public static class LayerComparator implements Comparator {
	
		private static final int rowTolerance = 5;
		
		/**
		 * Returns 0 for anything that is not a Layer, so such objects sort as equal to everything.
		 * Bounds are the rotated bounding boxes in pixels, so a rotated layer sorts by the
		 * top-left of its box.
		 */
		public int compare(Object first, Object second) {
			Layer layer1, layer2;
			int value = 0;
			
			// make sure we are comparing like objects
			if ((first instanceof Layer) && (second instanceof Layer)) {
				layer1 = (Layer) first;
				layer2 = (Layer) second;

				// compare vertical position first (most important)
				Rectangle2D bounds1 = layer1.getRotatedBounds();
				Rectangle2D bounds2 = layer2.getRotatedBounds();

				// Math.ceil rounds the difference toward positive, so a gap of -0.6 becomes 0 and
				// a gap of 0.2 becomes 1. Example: tops at y=103 and y=100 give 3, which is within
				// rowTolerance, so the x positions decide the order instead.
				value = (int) Math.ceil(bounds1.getY() - bounds2.getY());
			
				// if these two layers are in the same 'row'
				if (Math.abs(value) <= rowTolerance)
					value = (int) Math.ceil(bounds1.getX() - bounds2.getX());
			}
				
			return value;			
		}
	}
	
	/**
	 * drawSelection declares its own handleSize of 3, which hides this constant, so selection
	 * handles are drawn 6 pixels square.
	 */
	public static final int handleSize = 10;


	public static final String layerTypeTag = "LayerType";
	public static final String typeLayerValue = "type-layer";
	public static final String typeFrameValue = "type-frame";
	public static final String typeTextValue = "type-text";
	public static final String layerTag = "Layer";
	public static final String clientOnlyLayerTag = "ClientOnlyLayer";
	/**
	 * handleIndex uses these values. -1 means no press is active, handleNone (0) means the whole
	 * layer is being moved, and 1 to 4 mean a corner resize. endDrag recrops only when the value
	 * is greater than 0, and mouseDragged moves only when it is 0.
	 */
	protected static final int handleNone = 0;
	protected static final int handleBottomLeft = 1;
	protected static final int handleTopLeft = 2;
	protected static final int handleTopRight = 3;
	public static final int handleBottomRight = 4;
	protected static final int hitRange = 10;
	protected static final int grabRange = 10;

	/** The current rotation of the layer.  Defaults to zero. */
	protected float rotation = 0;

    /**
	 * A value between 0 and 1 representing how opaque this layer's image should be.
	 * A value of 0 means fully transparent; a value of 1 means fully opaque.
	 * A value of 1 will not generate an opacityMaskFile, whereas other values will.
	 */
	protected float opacity = 1.0f;
	
	/**
	 * The file in the project that stores this layer's opacity as a gray level.
	 */
	protected File opacityMaskFile = null;

	/** Indicates whether the opacity mask of this layer needs to be written again */
	protected boolean dirty = false;

	/**
	 * The bounds of this layer, relative to the overall size of the canvas.
	 */
	protected Rectangle2D relativeBounds = null;

	/** The position of this layer, relative to the z-order of other layers. */
	protected int sequence = -1;

	/** The list of image areas for this layer */
	protected ArrayList imageAreas = new ArrayList();

	/** The background color of this layer(with alpha) */
	protected Color color = null;

	/** Reference to the canvas on which this layer is displayed */
	protected DigitalTemplatePanel canvas = null;

	/** Reference to the parent album of this layer */
	protected ImageProject album = null;
	
	/** Point at which the last drag started */
	protected Point dragAnchor = null;

	/**
	 * Used by isHit and getHandleAt as the half-width of the square around each corner that counts
	 * as a hit. getHandleAt doubles it near the canvas edge.
	 */
	public static final int hitMargin = 10;

	/** The reference to the handle that was hit by a mouse down */
	protected int handleIndex = -1;
	
	/**
	 * Painted before the background and slots, so it always lies beneath them. Rotation and corner
	 * resizes mark it dirty.
	 */
	protected ShadowLayer imageShadow = null;
	
	/** The aspect ratio of this layer's display bounds when a resize starts */
	protected double aspectRatio = 1.0;
	
	/** The list of image bounds that we should snap to */
    protected int[][] snapTargets = null;

	/** Relative bounds whose width and height hold this layer's right and bottom edges (MaxX/MaxY). */
	protected Rectangle2D absoluteBounds = null;

	/** Indicates whether this layer is currently selected. */
	protected boolean selected = false;

	/**
	 * Indicates whether this layer has actually been moved since the mouse was pressed.
	 */
	protected boolean moved = false;
	
	/**
	 * If the user has applied the 'mask' option for this layer, a reference to the
	 * underlying 'mask layer' is stored here.  The mask layer shows a thumbnail and
	 * a text label below this layer.
	 */
	protected MaskLayer maskLayer = null;

    /** True if this layer is written as a client-only layer. */
	protected boolean clientOnly = false;

	/**
	 * Default constructor, for use by layer subclasses.
	 */
	protected Layer() {
	}
	
	/**
	 * Constructor used when creating a new layer from scratch.
	 *
	 * @param canvas The canvas on which this layer will be drawn.
	 * @param sequence The relative z-order of this layer.
	 * @param displayBounds The initial relative bounds of the new layer.
	 * @param imageProject The parent album for this layer.
	 * @param color The color used to fill this layer, prior to image placement.
	 */
	public Layer(final DigitalTemplatePanel canvas, final int sequence, final Rectangle2D displayBounds,
                 final ImageProject imageProject, final Color color) {
		// Delegates with clientOnly false, so the layer is written under the plain Layer tag.
		this(canvas, sequence, displayBounds, imageProject, color, false);
	}

    /**
     * Constructor used when creating a new layer from scratch.
     *
     * @param canvas The canvas on which this layer will be drawn.
     * @param sequence The relative z-order of this layer.
     * @param displayBounds The initial relative bounds of the new layer.
     * @param imageProject The parent album for this layer.
     * @param color The color used to fill this layer, prior to image placement.
     * @param clientOnly True if this is a client-only layer.
     */
    public Layer(final DigitalTemplatePanel canvas, final int sequence, final Rectangle2D displayBounds,
                 final ImageProject imageProject, final Color color, final boolean clientOnly) {
        // Starts fully opaque, which means writeMaskFile deletes any mask file instead of writing
        // one.
        this(canvas, sequence, displayBounds, imageProject, color, 1.0f, clientOnly);
    }

    /**
	 * Constructor used when creating a new layer from scratch.
	 *
	 * @param canvas The canvas on which this layer will be drawn.
	 * @param sequence The relative z-order of this layer.
	 * @param displayBounds The initial relative bounds of the new layer.
	 * @param imageProject The parent album for this layer.
	 * @param color The color used to fill this layer, prior to image placement.
	 * @param opacity The opacity of this layer.
	 * @param clientOnly True if this is a client-only layer.
	 */
    public Layer(final DigitalTemplatePanel canvas, final int sequence, final Rectangle2D displayBounds,
                 final ImageProject imageProject, final Color color, final float opacity, final boolean clientOnly) {
        // displayBounds is kept as is, not copied. setDisplayBounds later changes it in place
        // through setRect, so the caller must not reuse that rectangle. absoluteBounds stays null,
        // so getDisplayBounds rounds to whole pixels until the first setDisplayBounds or writeXml.
        this.canvas = canvas;
		this.sequence = sequence;
		relativeBounds = displayBounds;
		album = imageProject;
		this.color = color;
		this.opacity = opacity;
		this.clientOnly = clientOnly;
		
		// Add a default image area
		addArea(new Rectangle2D.Double(0, 0, 1.0d, 1.0d));
	}

	/**
	 * Constructor used when reconstituting an existing layer.
	 *
	 * @param canvas The canvas on which this layer will be drawn.
	 * @param imageProject The parent album for this layer.
	 * @param xmlNode Representation of the XML file to read from.
	 * @param load Passed on to the image areas and drop-shadow being read.
	 * @param clientOnly True if this is a client-only layer.
	 */
    public Layer(final DigitalTemplatePanel canvas, final ImageProject imageProject, final Element xmlNode,
                 final boolean load, final boolean clientOnly) throws Exception {
        // canvas must be assigned before readBounds and the template-version check, because both
        // read from it.
        this.album = imageProject;
        this.canvas = canvas;
		// Get the z-order position of this layer
		String sequenceValue = XmlUtils.getElementText(xmlNode, "Sequence");
		// Sequence, Width, Height, ColorR, ColorG, ColorB and Opacity must be present. A missing
		// value makes the parse calls throw, and the exception escapes this constructor.
		sequence = Integer.parseInt(sequenceValue);
        this.clientOnly = clientOnly;

		// Reconstitute the bounds.
		readBounds(xmlNode);

		// Read the background rotation.  If not present, default to 0.
		String rotationValue = XmlUtils.getElementText(xmlNode, "LayerRotation");
		if (rotationValue != null)
			rotation = Float.parseFloat(rotationValue);
		
		// Read the color.
		String redValue = XmlUtils.getElementText(xmlNode, "ColorR");
		String greenValue = XmlUtils.getElementText(xmlNode, "ColorG");
		String blueValue = XmlUtils.getElementText(xmlNode, "ColorB");
		int alpha = 255;

		// Files older than template 1.5 store no alpha, so their colors load fully opaque (255).
		if (canvas.getVersionNumber() >= 1.5) {
			String alphaValue = XmlUtils.getElementText(xmlNode, "ColorA");
			if (alphaValue != null)
				alpha = Integer.parseInt(alphaValue);
		}

		color = new Color(Integer.parseInt(redValue),
						  Integer.parseInt(greenValue),
						  Integer.parseInt(blueValue),
						  alpha);

		// Read the opacity setting.
		String opacityValue = XmlUtils.getElementText(xmlNode, "Opacity");
		opacity = Float.parseFloat(opacityValue);
		
		// If an opacity mask was specified, get it.
		String mask = XmlUtils.getElementText(xmlNode, "OpacityMaskFile");
		if ((mask != null) && !("".equals(mask))) {
			// When the canvas has a directory, only the file name of the stored path is kept and
			// it is looked up in that directory. This lets a project that was moved still find its
			// masks. An empty value means no mask.
			File dir = getCanvas().getDirectory();
			if (dir != null) {
				File maskFile = canvas.resolveFile(mask);
				opacityMaskFile = new File(dir, maskFile.getName());
			} else
				opacityMaskFile = new File(mask);
		}

		// Reconstitute all image areas
		NodeList areaList = xmlNode.getElementsByTagName("ImageArea");
		// getElementsByTagName searches all descendants in document order, not just direct
		// children.
		for (int i = 0; i < areaList.getLength(); i++) {
			Element areaNode = (Element) areaList.item(i);
			ImageSlot area = new ImageSlot(imageProject, areaNode, this, load);
			imageAreas.add(area);
		}

		// reconstitute drop-shadow
		NodeList shadowList = xmlNode.getElementsByTagName("ImageShadow");
		// If several ImageShadow elements are present, each one replaces the previous, so the last
		// one wins.
		for (int i = 0; i < shadowList.getLength(); i++) {
			Element shadowNode = (Element) shadowList.item(i);
			imageShadow = new ShadowLayer(shadowNode, this, load);
		}
	
	}
	
	/**
	 * Reconstitutes this layer's bounding rectangles.
	 *
	 * @param xmlNode The element from which to get the bound coordinates.
	 */
	protected void readBounds(Element xmlNode) {
		// Pull the x, y, width and height values from the XML
		String xValue = XmlUtils.getElementText(xmlNode, "X");
		String yValue = XmlUtils.getElementText(xmlNode, "Y");
		String widthValue = XmlUtils.getElementText(xmlNode, "Width");
		String heightValue = XmlUtils.getElementText(xmlNode, "Height");
		String xMaxValue = XmlUtils.getElementText(xmlNode, "MaxX");
		String yMaxValue = XmlUtils.getElementText(xmlNode, "MaxY");
		
		// absoluteBounds reuses the width and height slots of a Rectangle2D to hold the right and
		// bottom edges (MaxX and MaxY), not sizes.
		double x = 0;
		double y = 0;
		double maxX = 0;
		double maxY = 0;

		// Determine the width and height of this layer
		double width = Double.parseDouble(widthValue);
		double height = Double.parseDouble(heightValue);
		
		// If we have a saved MaxX and MaxY, use that as our starting point
		if ((xMaxValue != null) && (yMaxValue != null)) {
			maxX = Double.parseDouble(xMaxValue);
			maxY = Double.parseDouble(yMaxValue);
		} else {
			// otherwise calculate according to width and height
			Dimension size = canvas.getSize();
            // The canvas size cancels out, so this is X plus Width. Example: x 0.1 and width 0.3
            // on an 800-pixel canvas give (80 + 240) / 800 = 0.4. A canvas of zero width or height
            // makes the result NaN.
            maxX = (Double.parseDouble(xValue) * size.getWidth() + width * size.getWidth()) / size.getWidth();
            maxY = (Double.parseDouble(yValue) * size.getHeight() + height * size.getHeight()) / size.getHeight();
		}

        // Depending on this project's Template Version (e.g. 1.0, 1.1, ...),
		// handle the bounds differently...
		if (canvas.getVersionNumber() <= 1.1) {
			// Up to template 1.1, relativeBounds is snapped to whole pixels at the current canvas
			// size. absoluteBounds keeps the unrounded values.
			x = Double.parseDouble(xValue);
			y = Double.parseDouble(yValue);

			absoluteBounds = new Rectangle2D.Double(x,y,maxX,maxY);

			Dimension size = canvas.getSize();
			
			double adjX = Math.round(size.getWidth() * x);
			double adjY = Math.round(size.getHeight() * y);
			
			// Width comes from the rounded right edge minus the rounded left edge, so adjacent
			// layers still meet exactly. Example: on an 800-pixel canvas, x 0.1234 and MaxX 0.5
			// give adjX 99 and width 400 - 99 = 301, stored as 0.12375 and 0.37625.
			double adjustedWidth = Math.round(size.getWidth() * maxX);
			double adjustedHeight = Math.round(size.getHeight() * maxY);
			
			adjustedWidth -= adjX;
			adjustedHeight -= adjY;

			relativeBounds = new Rectangle2D.Double(adjX / size.getWidth(),
													adjY / size.getHeight(),
													adjustedWidth / size.getWidth(),
													adjustedHeight / size.getHeight());

		} else {
			x = Double.parseDouble(xValue);
			y = Double.parseDouble(yValue);
			width = Double.parseDouble(widthValue);
			height = Double.parseDouble(heightValue);
			relativeBounds = new Rectangle2D.Double(x, y, width, height);			
			absoluteBounds = new Rectangle2D.Double(x,y,maxX,maxY);
		}
	}

	/**
	 * Returns an opacity value (0 to 1) for rendering this layer on
	 * screen, which may differ from the layer's recorded opacity.
	 * On Java 1.4 releases older than 1.4.2_16 the opacity is moved
	 * halfway towards fully opaque.
	 */
	private float effectiveOpacity() {
		// Only on-screen drawing uses this value. The stored opacity and the mask file never
		// change because of it.
		float result = opacity;

		// Without transparency support, use the recorded opacity
		if (!AppSettings.transparencySupported)
			return result;
		
		// Do we have a low opacity?
		if (result <= .10f)
			return result;

		// Find out what kind of Java we're running
		String javaVersion = AppSettings.getJavaVersion();
		// Reads the number after the last underscore of the Java version. Example: "1.4.2_15"
		// gives 15, so an opacity of 0.4 is drawn as 1 - 0.6 / 2 = 0.7. Opacities of 0.10 or less
		// have already returned above without reading the version.
		String lastField = javaVersion.substring(javaVersion.lastIndexOf("_") + 1);
		int subVersion = (javaVersion.startsWith("1.4.2") && javaVersion.indexOf("_") >= 0) ? Integer.parseInt(lastField) : 0;

		boolean onePointFour = javaVersion.startsWith("1.4");
		boolean onePointFourDotTwo = javaVersion.startsWith("1.4.2");

		// On Java 1.4.2 with an update older than 16, or any other 1.4,
		// average the opacity with 1.0, otherwise just use what was chosen
		// for the opacity
		if ((onePointFourDotTwo && (subVersion < 16)) ||
			(onePointFour && !onePointFourDotTwo))
			result = 1f - ((1f - opacity) / 2f);
		
		return result;
	}

	/**
	 * Called to render this layer fully.
	 * This includes displaying the primary image area and different backgrounds.
	 *
	 * @param pen The graphics rendering context in which to operate.
	 */
	public void paint(Graphics2D pen) {
		//save the original clip
		Shape oClip = pen.getClip();

		// Stays null when the layer is not rotated, and then no transform is restored at the end.
		AffineTransform oldAffine = null;

		// Get this layer's unrotated bounds
		Rectangle2D bounds = getDisplayBounds();

		// Rotate the pen around the layer's center
		if (rotation != 0)
			oldAffine = rotateGraphics(pen);
	
		// The shadow is drawn first, under the rotated transform but before any composite is set,
		// so it is never faded by this layer's opacity.
		if (imageShadow != null)
			imageShadow.paintImage(pen);

		// The image slots are painted from the last one to the first one.
		ImageSlot[] slots = (ImageSlot[]) imageAreas.toArray( new ImageSlot[0] );

		// # of image slots found
		int numAreas = slots.length;

		// False when the layer has no slots at all.
		boolean firstHasPicture = ((numAreas > 0) && slots[0].hasPicture());
			
		// If the first area doesn't have a picture, the background is
		// drawn with the layer's opacity.
		if (!firstHasPicture && (opacity != 1.0f))
			pen.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effectiveOpacity()));
				
		// The fill happens after the first composite choice. With an empty first slot the
		// background fades with the layer. With a picture in the first slot the background stays
		// opaque and only the pictures fade.
		if (color != null) {
			pen.setColor(color);
			pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					
			// If we have an image area, color the actual 'crop rectangle'
			if (numAreas > 0) {
				// The shape is refreshed first so the fill matches the slot's current crop.
				slots[0].updateShape();
				pen.fill(slots[0].getShape());
			}
			// Otherwise, just color the entire digital canvas rectangle
			else
				pen.fill(bounds);
		}				

		// If the first area has a picture, the pictures are drawn with the layer's opacity
		if ((firstHasPicture) && (opacity != 1.0f))
			pen.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effectiveOpacity()));

		// Paint their images
		for (int i = numAreas; i > 0; i--) {
			// Slots are drawn from last to first, so the first slot ends up on top. This is why
			// getFirstArea and the hit tests, which take the first match, refer to the topmost
			// slot.
			ImageSlot slot = slots[i-1];
			slot.paintImage(pen);
		}

		// Paint the layer's placeholder while exporting, unless it is client-only
		if (canvas.getExporting() && !clientOnly) {
		    for (int i = numAreas; i > 0; i--) {
 	            ImageSlot slot = slots[i-1];
		        slot.paintPlaceholder(pen);
		    }
		}

		// The composite goes back to fully opaque here so that placeholders are faded but outlines
		// and content are not. The composite the pen had before this method is not restored.
		if (opacity != 1.0)
			pen.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		// Paint the outlines/content for our slots
		for (int i = numAreas; i > 0; i--) {
			// Content is drawn last so outlines sit above every picture.
			ImageSlot slot = slots[i-1];
			slot.paintContent(pen);
		}

		// Render the selection outline if this layer is selected
		if (canvas.isSelected(this))
			drawSelection(pen, bounds);


		// Reset the pen back to any listed rotations
		if (oldAffine != null)
			pen.setTransform(oldAffine);
		
		//reset  the old clip
		pen.setClip(oClip);

	}

	/**
	 * Draws the selection outline and its corner handles.
	 *
	 * @param pen Graphics context to draw within
	 * @param bounds bounding rectangle to draw in
	 */
	protected void drawSelection(Graphics2D pen, Rectangle2D bounds) {
		// Handles are drawn while the pen is still rotated, so they follow the layer's rotation.
		Shape oClip = pen.getClip();

		// Default handle size
		int handleSize = 3;

		// Cast the bounding rectangle as an integer one, too
		Rectangle iBounds = bounds.getBounds();

		Dimension size = canvas.getSize();
		
		// Only worry about handles being inset within the canvas if the layer
		// hasn't been rotated.
		if (rotation == 0) {
			// Handles are pulled inside the canvas only for unrotated layers and only when
			// limit-bounds was on at the last beginDrag. The green outline still uses the
			// unadjusted bounds. Example: a layer at x=1 gives 1 - 3 < 0, so the handle rectangle
			// moves to x=3 and its width drops by 3.
			if (this.limitBounds) {
				// Check for left-side off canvas
				if (iBounds.x - handleSize < 0) {
					iBounds.width -= handleSize;
					iBounds.x = handleSize;
				}

				// Check for right-side off canvas
				if (iBounds.x + iBounds.width + handleSize > size.width)
					iBounds.width = size.width - iBounds.x - handleSize;

				// Check for top-side off canvas
				if (iBounds.y - handleSize < 0) {
					iBounds.height -= handleSize;
					iBounds.y = handleSize;
				}

				// Check for bottom-side off canvas
				if (iBounds.y + iBounds.height + handleSize > size.height)
					iBounds.height = size.height - iBounds.y - handleSize;
			}
		}

		// Set the line style of the pen and draw the bounding rectangle
		pen.setColor(Color.green);
		// A 2-pixel outline, then a 1-pixel stroke for the handle fills.
		pen.setStroke(new BasicStroke(2));
		pen.draw(bounds);
		pen.setStroke(new BasicStroke(1));

		// Render each of the handles
		pen.fillRect(iBounds.x - handleSize,
					 iBounds.y - handleSize,
					 handleSize * 2,
					 handleSize * 2);

		// iBounds is an integer rectangle, so these Math.round calls are exact.
		pen.fillRect(iBounds.x - handleSize,
					 Math.round((float) iBounds.getMaxY()) - handleSize,
					 handleSize * 2,
					 handleSize * 2);

		pen.fillRect(Math.round((float) iBounds.getMaxX()) -handleSize,
					 iBounds.y - handleSize,
					 handleSize * 2,
					 handleSize * 2);

		pen.fillRect(Math.round((float) iBounds.getMaxX()) - handleSize,
					 Math.round((float) iBounds.getMaxY()) - handleSize,
					 handleSize * 2,
					 handleSize * 2);
		
		// reset the old clip
		pen.setClip(oClip);
		
	}

	/**
	 * Rotates the graphics context to the desired angle and position.
	 *
	 * @param pen The graphics context to rotate.
	 *
	 * @return <code>AffineTransform</code> containing the old rotation.
	 */
	protected AffineTransform rotateGraphics(Graphics2D pen) {

		// Get the current display bounds, in pixels
		Rectangle2D bounds = getDisplayBounds();

		// Convert the current rotation of this layer into radians
		double radians = Math.toRadians(rotation);

		// Determine the center point of the current bounds
		double centerX = bounds.getX() + (bounds.getWidth() / 2d);
		// Rotation is about the center of the unrotated pixel bounds. unrotatePoint, rotateBounds
		// and canRotateTo use the same center, so hit tests match what is drawn.
		double centerY = bounds.getY() + (bounds.getHeight() / 2d);

		// Get the current rendering context's affine transformation
		AffineTransform oldAffine = pen.getTransform();

		// Rotate the rendering context by the new rotation and at the correct 'center'
		pen.rotate(radians, centerX, centerY);

		// The caller must give this back to pen.setTransform once it finishes painting.
		return oldAffine;

	}
	
	/**
	 * Returns this layer's displayed bounds, in pixels, relative to the absolute
	 * size of the canvas.
	 *
	 * @return Rectangle2D containing the pixel measurements of this layer
	 */
	public Rectangle2D getDisplayBounds() {

		// A new rectangle is returned on every call, so callers may change it.
		Rectangle2D result = null;

		// Get the current size of the canvas
		Dimension size = canvas.getSize();

		// The bounds are stored as relative values; convert them to pixels.
		if (absoluteBounds == null) {
			// Relative mode: each of x, y, width and height is rounded to whole pixels separately.
			double pixX = Math.round(size.getWidth() * relativeBounds.getX());
			double pixY = Math.round(size.getHeight() * relativeBounds.getY());
			double pixWidth = Math.round(size.getWidth() * relativeBounds.getWidth());
			double pixHeight = Math.round(size.getHeight() * relativeBounds.getHeight());

			result = new Rectangle2D.Double(pixX, pixY, pixWidth, pixHeight);
						
		} else {
			// Absolute mode: no rounding. Width and height come from the stored right and bottom
			// edges, and relativeBounds width and height are ignored. Example: on a 1000 by 800
			// canvas, x 0.1 and MaxX 0.4 give pixX 100 and pixWidth 400 - 100 = 300.
			double pixX = size.getWidth() * relativeBounds.getX();
			double pixY = size.getHeight() * relativeBounds.getY();
			double pixWidth = size.getWidth() * absoluteBounds.getWidth() - pixX;
		    double pixHeight = size.getHeight() * absoluteBounds.getHeight() - pixY;

			result = new Rectangle2D.Double(pixX, pixY, pixWidth, pixHeight);
		
		}
				
		return result;
		
	}


	/**
	 * Returns this layer's relative position together with its relative right and bottom edges.
	 *
	 * @return Rectangle2D containing the ratio of this layer relative to the whole canvas.
	 */
	public Rectangle2D getBaseBounds() {
		// Requires absoluteBounds to be set; otherwise this throws NullPointerException. The
		// result uses the same x, y, MaxX, MaxY layout that moveTo accepts.
		return new Rectangle2D.Double(relativeBounds.getX(),
									  relativeBounds.getY(),
					                  absoluteBounds.getWidth(),
					                  absoluteBounds.getHeight());
	}

	/**
	 * Moves this layer's bounds to the new location.
	 * Moves over any absoluteBounds as well.
	 *
	 * @param oBounds <code>Rectangle2D</code> whose X and Y give the new position and
	 * whose width and height give the new right and bottom edges.
	 */
	public void moveTo(Rectangle2D oBounds) {
			// Relative width and height are kept. In absolute mode only x and y from here, and the
			// edges from absoluteBounds, affect the display. absoluteBounds must already be set.
			relativeBounds = new Rectangle2D.Double(oBounds.getX(),
					                                  oBounds.getY(),
					                                  relativeBounds.getWidth(),
					                                  relativeBounds.getHeight());

			absoluteBounds = new Rectangle2D.Double(absoluteBounds.getX(),
					                                absoluteBounds.getY(),
					                                oBounds.getWidth(), oBounds.getHeight());
	}
	
	/**
	 * Sets this layer's bounds from pixel values and stores them relative to the canvas.
	 *
	 * @param displayBounds <code>Rectangle2D</code> containing the pixel X,
	 * Y stops of the new layer position.
	 */
	public void setDisplayBounds(Rectangle2D displayBounds) {
		
		Dimension size = canvas.getSize();
		
		// Switches the layer to absolute mode. Example: pixels (100, 80, 300, 240) on a 1000 by
		// 800 canvas store absolute (0.1, 0.1, 0.4, 0.4).
		absoluteBounds = new Rectangle2D.Double(displayBounds.getX() / size.getWidth(),
				                                displayBounds.getY() / size.getHeight(),
				                                displayBounds.getMaxX() / size.getWidth(),
			                                    displayBounds.getMaxY() / size.getHeight());
		
		// Changed in place, so any rectangle handed to the constructor or to setBaseBounds changes
		// too. The example above stores relative (0.1, 0.1, 0.3, 0.3).
		relativeBounds.setRect(displayBounds.getX() / size.getWidth(),
							   displayBounds.getY() / size.getHeight(),
							   displayBounds.getWidth() / size.getWidth(),
							   displayBounds.getHeight() / size.getHeight());


	}

	/**
	 * Returns this layer's display bounds, relative to the size of the canvas.
	 *
	 * @return Rectangle2D containing this layer's area.
	 */
	public Rectangle2D getNormalizedBounds() {

		// In relative mode this goes through pixel rounding, so the result can differ slightly
		// from relativeBounds.
		Rectangle2D displayBounds = getDisplayBounds();

		Dimension size = canvas.getSize();

		displayBounds.setRect(displayBounds.getX() / size.getWidth(),
				displayBounds.getY() / size.getHeight(),
				displayBounds.getWidth() / size.getWidth(),
				displayBounds.getHeight() / size.getHeight());

		return displayBounds;

	}

	
	/**
	 * Sets this layer's bounds rectangle.
	 *
	 * @param bounds <code>Rectangle2D</code> containing the new location of this layer.
	 */
	public void setBaseBounds(Rectangle2D bounds) {
		// Replaces the object without copying and leaves absoluteBounds as it was.
		this.relativeBounds = bounds;
	}
	
	/**
	 * Define the background color of this layer.
	 *
	 * @param color The color to use as a background.
	 */
	public void setColor(Color color) {
		this.color = color;
		
		// Unlike the other setters here, a color change marks the canvas modified and notifies the
		// editor.
		canvas.setModified(true);
		canvas.notifyEditor();
	}

	/**
	 * A utility method that returns the aspect ratio of this layer,
	 * expressed as width / height.
	 *
	 * @return The aspect ratio of this layer, as double.
	 */
	public double getAspectRatio() {
		Rectangle2D bounds = getDisplayBounds();
		// A height of zero gives Infinity, or NaN when the width is also zero.
		return (bounds.getWidth() / bounds.getHeight());
	}
	
	/**
	 * Define the border color of the image areas within this layer.
	 * 
	 * @param color the border color to use
	 */
	public void setAreasColor(Color color) {

		ImageSlot area;

        for (Iterator i = imageAreas.iterator(); i.hasNext();) {
            area = (ImageSlot)i.next();
            area.setBorderColor(color);
        }
        
	}

	/**
	 * Define the border width of the image areas within this layer.
	 *
	 * @param alpha the border width to use
	 */
	public void setAreasAlpha(float alpha) {
		ImageSlot area;

		for (Iterator i = imageAreas.iterator(); i.hasNext();) {
			area = (ImageSlot)i.next();
			area.setBorderWidth(alpha);
		}
        
	}

	/**
	 * Returns the border color of this layer's first image area.
	 *
	 * @return The border color, or black if there is no image area.
	 */
	public Color getAreaColor() {

		ImageSlot area;
		Color result = Color.black;
		
		Iterator i = imageAreas.iterator();
		if (i.hasNext()) {
			area = (ImageSlot) i.next();
			result = area.getBorderColor();
		}
		
		return(result);

	}

	/**
	 * Returns the border width of this layer's first image area.
	 *
	 * @return The border width, or 0 if there is no image area.
	 */
	public float getAreaOpacity() {

		ImageSlot area;
		float opacity = 0f;

		Iterator i = imageAreas.iterator();
		if (i.hasNext()) {
			area = (ImageSlot) i.next();
			opacity = area.getBorderWidth();
		}

		return(opacity);

	}

	public int getSequence() {
		return this.sequence;
	}
	
	/**
	 * Sets the shape of this layer to be a different specified shape.
	 *
	 * @param newShapeString A string containing the name of the new shape to apply.
	 */
	public void setShape(String newShapeString) {
		ImageSlot area;

		for (Iterator i = imageAreas.iterator(); i.hasNext();) {
			
			area = (ImageSlot) i.next();
			
			// Changing to "rectangle" is always allowed, even with a mask applied.
			if ((area.getUserMaskFile() != null) && !(newShapeString.equals("rectangle"))) {
			    DialogUtils.showMessage((Component) canvas, "<html>You cannot change the shape of a layer<p>" +
							"while you have a mask applied. To remove<p>" +
							"the mask, select the layer, open the Mask<p>" +
							"Settings window through the Effects button<p>" +
							"and uncheck the \"Apply Mask\" box.",
							"Cannot Change Shape.", JOptionPane.WARNING_MESSAGE);
				// Areas earlier in the list already have the new shape when this return is
				// reached, and the shadow keeps its old shape.
				return;
			}
			area.applyShapeName(newShapeString);
		}
		
		// The shadow follows the slots so that it keeps their outline.
		if (imageShadow != null)
		   imageShadow.applyShapeName(newShapeString);

	}
	
	/**
	 * @return float An angle, measured in degrees, that this layer is
	 * rotated.
	 */
	public float getRotation() {
		return this.rotation;
	}


	/**
	 * @return boolean True if this layer has a dropshadow active, otherwise false
	 */
	public boolean hasShadow() {
		if (imageShadow == null)
			return false;
		
		return true;
	}
	
	/**
	 * @param newShadow Object representing this layer's drop-shadow
	 */
	public void setShadow(ShadowLayer newShadow) {
		imageShadow = newShadow;
	}
	
	/**
	 * @return <code>ShadowLayer</code> the currently-specified dropshadow.
	 */
	public ShadowLayer getShadow() {
		return imageShadow;
	}
	
	/**
	 * Creates a sibling layer to this one that can be used to
	 * 'mask' its actual thumbnail.
	 *
	 * @param theme A <code>Theme</code> instance that contains text defaults.
	 * @param thumbSize The thumbnail size passed to the mask layer.
	 */
	public void createMaskLayer(Theme theme, int thumbSize) {
		
		// Define the bounds for this new layer.  This will be
		// replaced by us calling refreshMask().
		Rectangle2D.Double bounds = new Rectangle2D.Double(relativeBounds.getX(),
		                                                   relativeBounds.getY(),
				                                           relativeBounds.getWidth(),
				                                           relativeBounds.getHeight());
		
		// The mask layer takes this layer's sequence. Its bounds are only a placeholder until
		// refreshMask positions it.
		maskLayer = new MaskLayer(canvas, sequence, bounds, album, Color.black, thumbSize);
		
		// Configure the text layer to be centered and use the theme's font and colors.
		TextLayer textLayer = maskLayer.getTextLayer();
		textLayer.setAlignment(StyleConstants.ALIGN_CENTER);
		// The theme's font size is cut to a whole number before use.
		textLayer.setFontSize((float) theme.getFontSize().intValue());
		textLayer.setFontFamily(theme.getFontFamily());
		textLayer.setTextColor(theme.getTextColor());
		textLayer.setBorderColor(theme.getBorderColor());
		textLayer.resetAttributes();

		// Set up the thumbnail used by the mask layer
		refreshMask(getFirstArea().getPicture());

		// Insert the new layer in the canvas's list
		canvas.insertLayer(maskLayer, true, false);		

	}

	public void removeMaskLayer() {
		canvas.removeLayerImpl(maskLayer, false);
		maskLayer = null;
	}

	/**
	 * Refreshes the mask layer(if it exists) with the latest picture
	 * to use as a thumbnail.
	 *
	 * @param image The <code>ImageItem</code> to use as the physical thumbnail
	 */
	public void refreshMask(ImageItem image) {
		refreshMaskWith(image, null);
	}


	/**
	 * Refreshes the mask layer(if it exists) with the latest picture
	 * to use as a thumbnail, and parks it below this layer.
	 *
	 * @param image The <code>ImageItem</code> to use as the physical thumbnail
	 * @param group The group passed to the mask layer along with the image
	 */
	public void refreshMaskWith(ImageItem image, ImageGroup group) {

		if (maskLayer != null) {
			maskLayer.updateThumbnail(image, group);

			// Decide where to park this new layer
			Rectangle2D layerBounds = getRotatedBounds();
			Rectangle2D bounds = maskLayer.getDisplayBounds();

			// Centers the mask layer horizontally under the rotated bounding box and leaves a
			// 5-pixel gap below it. Example: layer box (100, 50, 200, 150) and mask width 80 give
			// x = 100 + 120 / 2 = 160 and y = 50 + 150 + 5 = 205.
			double adjustedX = layerBounds.getX() + (layerBounds.getWidth() - bounds.getWidth()) / 2;
			double adjustedY = layerBounds.getY() + layerBounds.getHeight() + 5;

			bounds.setRect(adjustedX, adjustedY, bounds.getWidth(), bounds.getHeight());
			maskLayer.setDisplayBounds(bounds);
		}

	}
		
	/**
	 * Returns the 'first' image area in this layer.
	 *
	 * @return ImageSlot representing the first image area.
	 */
	public ImageSlot getFirstArea() {
		// Returns null when there are no areas or after dispose.
		ImageSlot slot = null;
		
		if (imageAreas != null) {
			Iterator i = imageAreas.iterator();
			if (i.hasNext())
				slot = (ImageSlot) i.next();
		}
		
		return slot;
	}
	
	/**
	 * Returns the ImageSlot underneath the client coordinate passed
	 * in, if there is one.
	 *
	 * @param point The point to hit-check.
	 *
	 * @return ImageSlot at the point, if applicable
	 */
	public ImageSlot findAreaAt(Point point) {
		return findAreaAtFlag(point, true);
	}
	
	/**
	 * Returns the ImageSlot underneath the client coordinate passed
	 * in, if there is one.
	 *
	 * @param point The point to hit-check.
	 * @param checkHolds Passed on to the slot's hit check.
	 *
	 * @return ImageSlot at the point, if applicable
	 */
	public ImageSlot findAreaAtFlag(Point point, boolean checkHolds) {
		ImageSlot hitArea = null;
		
		// Returns the first match in list order, which is the topmost slot as painted.
		for (Iterator i = imageAreas.iterator(); i.hasNext(); ) {
			ImageSlot slot = (ImageSlot) i.next();
			
			if (slot.isHitChecked(point,checkHolds)) {
				hitArea = slot;
				break;
			}
		}
		
		return hitArea;
	}
	
	/**
	 * Returns the first ImageSlot that contains the point passed
	 * in, if there is one.
	 *
	 * @param point The point to hit-check.
	 *
	 * @return ImageSlot at the point, if applicable
	 */	
	public ImageSlot findAreaNear(Point point) {
		ImageSlot nearArea = null;
		
		for (Iterator i = imageAreas.iterator(); i.hasNext(); ) {
			ImageSlot slot = (ImageSlot) i.next();
			
			if (slot.containsPoint(point)) {
				nearArea = slot;
				break;
			}	
		}
		
		return nearArea;
	}
	
	/**
	 * Add an image area covering the whole layer.
	 *
	 * @param area Not used; the new area always covers the whole layer.
	 */
	public void addArea(Rectangle2D area) {
		
		// The argument is ignored. Every new slot covers the whole layer, with the image filling
		// it.
		Rectangle2D.Double displayBounds = new Rectangle2D.Double(0, 0, 1.0d, 1.0d);
		Rectangle2D.Double imageBounds = new Rectangle2D.Double(0, 0, 1.0d, 1.0d);
				
		ImageSlot newSlot = new ImageSlot(displayBounds, imageBounds, this, null, null, album);
		imageAreas.add(newSlot);
	}
	
	/**
	 * Sets the opacity of this layer.
	 *
	 * @param newOpacity A value between 0 and 1(fully transparent to fully opaque).
	 */
	public void setOpacity(float newOpacity) {
		// Only a real change marks the mask dirty. No check keeps the value between 0 and 1.
		if (opacity != newOpacity)
			dirty = true;
		
		opacity = newOpacity;
	}
	
	/**
	 * Returns the number representing the opacity of this layer.
	 *
	 * @return the opacity, between 0 and 1
	 */
	public float getOpacity() {
		return opacity;
	}
	
	/**
	 * Returns a filename reference that can be used to
	 * just create new mask files for this layer as needed.
	 *
	 * @return File representing a File to create within the working folder,
	 * with the _mask suffix.
	 */
	public File getOrCreateMaskFile() {

		// Only chooses a name; no file is created. The same name is returned until opacityMaskFile
		// is cleared.
		if (opacityMaskFile != null)
			return opacityMaskFile;

		File root = canvas.getDirectory();

		// With a null canvas directory, java.io.File treats this as a path relative to the working
		// directory.
		File candidate = new File(root, String.valueOf(System.currentTimeMillis()));

		while (true) {
			// Names look like HR_12345_mask. If that name is taken, the loop keeps asking the
			// clock until the millisecond changes and gives a free name.
			File potentialMask = new File(candidate.getParentFile(), "HR_" + candidate.getName() + "_mask");

			// If we found a filename that didn't exist, exit the loop
			if (!potentialMask.exists())
				break;

			// otherwise, generate a new candidate and see if that exists
			candidate = new File(candidate.getParentFile(), String.valueOf(System.currentTimeMillis()));

			continue;

		}

		opacityMaskFile = new File(candidate.getParentFile(), "HR_" + candidate.getName() + "_mask");

		return opacityMaskFile;
	}
	
	/**
	 * Writes out a mask file for this layer, based on the current
	 * opacity value.
	 *
	 * @throws IOException If there is problems writing out the mask
	 * file.
	 */
	public void writeMaskFile() throws IOException {
		File mask = getOrCreateMaskFile();

		// At full opacity no mask is kept. A mask name may have been generated above only to be
		// deleted here. dirty is not cleared in this branch.
		if (opacity == 1.0f) {
			FileUtils.deleteFile(mask);
			opacityMaskFile = null;
		}
		else {
			// The mask is a 100 by 100 image of a single gray level.
			BufferedImage maskImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);

			Graphics2D pen = maskImage.createGraphics();

			// Gray level rises as opacity falls. Example: opacity 0.25 gives round(255 * 0.75) =
			// 191, and opacity 0 gives 255.
			int x = Math.round(255f * (1f - opacity));
			Color color = new Color(x, x, x);
			pen.setColor(color);
			pen.fillRect(0, 0, 100, 100);

			pen.dispose();

			ImageScaler.writeJpeg(maskImage, mask, 1.0f);

			maskImage.flush();
			
			// Each write ends under a freshly generated name, so the saved reference always points
			// at the latest mask.
			renameMaskFile();

			dirty = false;
		}
	}
	
	/**
	 * Moves the existing opacity mask file to a newly generated mask file name.
	 */
	private void renameMaskFile() {
		if ((opacityMaskFile == null) || (!opacityMaskFile.exists()))
			return;
		
		// slides over and saves old file
		File oldFile = opacityMaskFile;
		// Cleared first so that getOrCreateMaskFile generates a new name instead of returning the
		// old one.
		opacityMaskFile = null;

		// gets a new file name, but doesn't create it
		File newFile = getOrCreateMaskFile();
		
		boolean renamed = oldFile.renameTo(newFile);

		if (!renamed) {
			// On failure the old file and reference are kept and only a stack trace is printed.
			// The caller is not told.
			opacityMaskFile = oldFile;
			Exception e = new Exception(" THERE WAS AN ERROR RENAMING THE OPACITY MASK");
			e.printStackTrace();
		}
		else
			opacityMaskFile = newFile;
	}
	
	/**
	 * Invalidates the opacity mask associated with this layer so
	 * that with the next saving event, a new one will be created.
	 */
	public void invalidateMask() {
		// Picks a new name now but writes nothing. dirty makes the next save write the mask.
		opacityMaskFile = null;
		getOrCreateMaskFile();
		dirty = true;
		
		if (imageShadow != null) {
			imageShadow.ensureFiles();
			imageShadow.setDirty(true);
		}
		
		// Layers other than FrameLayer must have a first area here; otherwise this throws
		// NullPointerException.
		if(!(this instanceof FrameLayer))
		   getFirstArea().ensureFiles();
	}
	
	/** @return true if the opacity mask of this layer needs to be written again */
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Returns the ArrayList of image areas within this layer.
	 *
	 * @return An ArrayList containing zero or more image slots.
	 */
	public ArrayList getImageAreas() {
		return imageAreas;
	}

	/**
	 * Returns whether the point hits this layer or one of its corner handles.
	 *
	 * @param point The point to hit-check.
	 */
	public boolean isHit(Point point) {
		// Tested against the unrotated bounds, so the point is rotated back first.
		Point p = unrotatePoint(point);
		Rectangle bounds = getDisplayBounds().getBounds();

		if (bounds.contains(p))
			return true;

		// Strict comparisons. Example: with bounds starting at (100, 100), a point at (95, 95)
		// hits through the corner square, but (90, 90) does not.
		int margin = hitMargin;

		// Also accept points near any of the four corners
		if ((p.x > bounds.x - margin && p.x < bounds.x + margin
				&& p.y > bounds.y - margin && p.y < bounds.y + margin)
			|| (p.x > bounds.getMaxX() - margin && p.x < bounds.getMaxX() + margin
				&& p.y > bounds.y - margin && p.y < bounds.y + margin)
			|| (p.x > bounds.x - margin && p.x < bounds.x + margin
				&& p.y > bounds.getMaxY() - margin && p.y < bounds.getMaxY() + margin)
			|| (p.x > bounds.getMaxX() - margin && p.x < bounds.getMaxX() + margin
				&& p.y > bounds.getMaxY() - margin && p.y < bounds.getMaxY() + margin))
			return true;

		return false;
	}

	/**
	 * Rotates a point back by this layer's rotation, around the center of the
	 * layer, so that it can be checked against the unrotated bounds.
	 *
	 * @param point The point to unrotate.
	 */
	protected Point unrotatePoint(Point point) {
		// Returns the same Point object when there is no rotation, so callers that change the
		// result also change their argument.
		if (rotation == 0)
			return point;

		Rectangle2D bounds = getDisplayBounds();

		double centerX = bounds.getX() + (bounds.getWidth() / 2d);
		double centerY = bounds.getY() + (bounds.getHeight() / 2d);

		AffineTransform xForm = new AffineTransform();
		xForm.rotate(Math.toRadians(-rotation), centerX, centerY);

		Point2D unrotated = xForm.transform(new Point2D.Double(point.getX(), point.getY()), null);

		// Rounded back to whole pixels.
		return new Point((int) Math.round(unrotated.getX()), (int) Math.round(unrotated.getY()));
	}

	/**
	 * @return The display name of this kind of layer.
	 */
	public String getTypeName() {
		return "Image Layer";
	}

	/**
	 * Returns the layer's current rotated bounds in pixels, assuming
	 * that they need to be rotated at all.  If no rotation is applied
	 * to this layer, then the method will just return its display
	 * bounds.
	 *
	 * @return A pixel-linked Rectangle2D object that represents the maximum
	 * bounds of this layer after rotation.  Note that this is NOT the actual
	 * rectangle to use for rendering, but to be used to represent the bounds
	 * of a bounding rectangle.
	 */
	public Rectangle2D getRotatedBounds() {

		// If no rotation has been applied, just return the default rectangle
		if (rotation == 0)
			return getDisplayBounds();

		// otherwise, get the rotated bounds of this layer
		return rotateBounds(getDisplayBounds(), rotation);

	}

	/**
	 * Calculates the bounds of a new rectangle, given the original bounds
	 * and a degree of rotation.
	 *
	 * @param bounds The original bounds of our layer.
	 * @param rotation The angle, in degrees, of our layer.
	 *
	 * @return Rectangle2D with the new bounds to which this layer should be set.
	 */
	public static Rectangle2D rotateBounds(Rectangle2D bounds, double rotation) {

		double centerX = bounds.getX() + (bounds.getWidth() / 2d);
		double centerY = bounds.getY() + (bounds.getHeight() / 2d);

		// Gives the axis-aligned box around the rotated rectangle. Example: a 100 by 50 rectangle
		// at 90 degrees keeps its center and gets a 50 by 100 box.
		AffineTransform xForm = new AffineTransform();
		xForm.rotate(Math.toRadians(rotation), centerX, centerY);

		// Get the four corners of the rectangle, in left,top, right, top, right, bottom,
		// left, bottom order
		Rectangle2D normalizedBounds = bounds;

		// Corners go top-left, top-right, bottom-right, bottom-left, as x,y pairs.
		double[] corners = new double[] {
				normalizedBounds.getMinX(), normalizedBounds.getMinY(),
				normalizedBounds.getMaxX(), normalizedBounds.getMinY(),
				normalizedBounds.getMaxX(), normalizedBounds.getMaxY(),
				normalizedBounds.getMinX(), normalizedBounds.getMaxY()
		};

		double[] newPoints = new double[8];
		xForm.transform(corners, 0, newPoints, 0, 4);

		// Now get the X and Y values of the new corners
		double[] xCoords = new double[] {
				newPoints[0], newPoints[2], newPoints[4], newPoints[6]
		};

		double[] yCoords = new double[] {
				newPoints[1], newPoints[3], newPoints[5], newPoints[7]
		};

		// Sort the X and Y values
		Arrays.sort(xCoords);
		Arrays.sort(yCoords);

		// After sorting, index 0 holds the minimum and index 3 the maximum of each axis.
		Rectangle2D newBounds = new Rectangle2D.Double(xCoords[0],
				yCoords[0],
				Math.abs(xCoords[3] - xCoords[0]),
				Math.abs(yCoords[3] - yCoords[0]));

		return newBounds;

	}

	/**
	 * Calculates the rotated X and Y values of four corner points, given
	 * a set of bounds and an angle.
	 *
	 * @param bounds The original bounds of the rectangle.
	 * @param rotation The angle, in degrees, to rotate the rectangle by.
	 *
	 * @return An array of eight Point2D's whose first four entries hold the rotated
	 * corner points, clockwise from top-left; the rest are null.
	 */
	public static Point2D[] getCornerPoints(Rectangle2D bounds, double rotation) {


		double centerX = bounds.getX() + (bounds.getWidth() / 2d);
		double centerY = bounds.getY() + (bounds.getHeight() / 2d);

		AffineTransform xForm = new AffineTransform();
		xForm.rotate(Math.toRadians(rotation), centerX, centerY);

		Rectangle2D normalizedBounds = bounds;

		Point2D[] corners = new Point2D[] {
				new Point2D.Double(normalizedBounds.getMinX(), normalizedBounds.getMinY()),
				new Point2D.Double(normalizedBounds.getMaxX(), normalizedBounds.getMinY()),
				new Point2D.Double(normalizedBounds.getMaxX(), normalizedBounds.getMaxY()),
				new Point2D.Double(normalizedBounds.getMinX(), normalizedBounds.getMaxY())
		};

		Point2D[] transformedCorners = new Point2D[8];
		xForm.transform(corners, 0, transformedCorners, 0, 4);

		return transformedCorners;

	}

	/**
	 * Sets the rotation of this layer.
	 *
	 * @param newRotation The new rotation value, in degrees, to use.
	 */
	public void setRotation(float newRotation) {
		// Unlike setRotationTo, this skips the canRotateTo check, the shadow dirty flag and the
		// recrop.
		rotation = newRotation;
	}

	/**
	 * Rotates this layer by the number of degrees passed in.
	 *
	 * @param degrees The number of degrees to increase/decrease the
	 * current rotation by.
	 */
	public void rotateBy(int degrees) {
		
			// The check is on the resulting angle, and a rejected turn leaves the rotation
			// unchanged. No recrop is done here.
			if (!canRotateTo(rotation + degrees))
				return;
			if (imageShadow != null)
				imageShadow.setDirty(true);
			rotation += degrees;
			
	}
	
	/**
	 * Rotates the layer to the given degrees
	 * 
	 *
	 * @param degrees The number of degrees to rotate to.
	 */
	public void setRotationTo(int degrees) {
		
		if (!canRotateTo(degrees))
			return;
		rotation = degrees;
		if (imageShadow != null)
			imageShadow.setDirty(true);
		// Requires a first area.
		getFirstArea().refreshCrop();
	}
	
	/**
	 * Sets whether this layer is 'selected'.
	 */
	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
		
		// Deselecting recrops the first area, which must exist.
		if (!this.selected)
		   getFirstArea().refreshCrop();
		
	}
		
	/**
	 * @return True if this layer is selected.
	 */
	public boolean isSelected() {
		return this.selected;
	}
	
	/**
	 * Returns a boolean value indicating whether this
	 * layer can be rotated to the passed in rotation.
	 *
	 * @param rotation The rotation to set this layer to.
	 *
	 * @return boolean True if we can rotate to that angle, 
	 *         otherwise false
	 */
	protected boolean canRotateTo(float rotation) {
		
		// Angles beyond plus or minus 90 degrees are always refused.
		if (java.lang.Math.abs(rotation)>90f) {
			return false;
		}

		// Get the current size of the digital canvas
		Dimension size = canvas.getSize();

		Rectangle2D bounds = getDisplayBounds();
				
		double[] points = new double[8];
		
		double[] corners = cornersOf(bounds);
				
		double centerX = bounds.getX() + (bounds.getWidth() / 2d);
		double centerY = bounds.getY() + (bounds.getHeight() / 2d);

		AffineTransform xForm = new AffineTransform();
		// Rotate
		xForm.rotate(java.lang.Math.toRadians(rotation), centerX, centerY);
		// Rotate points with transformation matrix
		xForm.transform(corners, 0, points, 0, 4);
		
		double[] xValues = {points[0], points[2], points[4], points[6]};
		double[] yValues = {points[1], points[3], points[5], points[7]};

		// Sort the X and Y values
		Arrays.sort(xValues);
		Arrays.sort(yValues);

		// The rotated bounding box must fit inside the canvas. Example: on an 800 by 600 canvas, a
		// 400 by 100 layer centered at (400, 50) would span y from -150 to 250 at 90 degrees, so
		// it is refused.
		if (xValues[0] < 0 || xValues[3] > size.getWidth() || yValues[0] < 0 || yValues[3] > size.getHeight()) {
			return false;
		}
		return true;
		
	}

	/**
	 * Called when dragging of this layer's resize handle is finished.
	 */
	public void endDrag() {

		// If this was a resize operation, tell each image slot to recenter content
		if (handleIndex > 0) {
			// Only corner resizes (handleIndex 1 to 4) recenter the slot content. A plain move (0)
			// keeps the crop.
			ImageSlot area;
			for (Iterator i = imageAreas.iterator(); i.hasNext();) {
				area = (ImageSlot) i.next();
				area.refreshCrop();
			}
			
			if (imageShadow != null) {
				imageShadow.refreshCrop();
				imageShadow.setDirty(true);
			}
		}

		// clear the current handle
		handleIndex = -1;

		// reset the moved status
		moved = false;
	}

	/**
	 * If the mouse is currently pressed on this layer, returns the
	 * reference to the handle that was hit.
	 */
	public int getHandle() {
		return handleIndex;
	}


	/**
	 * Returns whether this layer has moved since the mouse was first pressed.
	 *
	 * @return boolean true if this object has moved, otherwise false
	 */
	public boolean hasMoved() {
		return moved;
	}
	
	/**
	 * Returns the canvas to which this layer belongs.
	 *
	 * @return canvas associated with this layer
	 */
	public DigitalTemplatePanel getCanvas() {
		return this.canvas;
	}
	
	public void setCanvas(DigitalTemplatePanel newCanvas) {
		canvas = newCanvas;
	}
	
	/**
	 * The actual color of this layer.
	 *
	 * @return <code>Color</code> which is current to this layer
	 */
	public Color getColorValue() {
		return this.color;
	}
	
	/**
	 * Rotates this layer 90 degrees clockwise, and adjust the position of all sublayers
	 * accordingly.
	 */
	public void transpose() {

		// Adjust position and relative width and height
		Dimension imageSize = canvas.getSize();

		// Get the bounds in pixels of the canvas's current size
		Rectangle2D imageBounds = new Rectangle2D.Double(relativeBounds.getX() * imageSize.getWidth(),
				relativeBounds.getY() * imageSize.getHeight(),
				relativeBounds.getWidth() * imageSize.getWidth(),
				relativeBounds.getHeight() * imageSize.getHeight());
		
		// Worked example on a 1000 by 800 canvas with relative (0.1, 0.2, 0.3, 0.25): the bottom
		// edge is at 360 pixels, so newX = (800 - 360) / 800 = 0.55 and newY = 100 / 1000 = 0.1.
		// Width and height swap to 0.25 and 0.3.
		double newX = (imageSize.getHeight() - imageBounds.getMaxY()) / imageSize.getHeight();
		double newY = imageBounds.getX() / imageSize.getWidth();
		double newWidth = relativeBounds.getHeight();
		double newHeight = relativeBounds.getWidth();

		
		// rescale the drop-shadow, if applicable
		if (imageShadow != null)
			imageShadow.rescale();
		
		// Set the position accordingly
		relativeBounds.setRect(newX, newY, newWidth, newHeight);

		// Clearing absoluteBounds puts the layer back in relative mode, so the swapped relative
		// width and height are what get displayed.
		absoluteBounds = null;

		if (absoluteBounds != null) {
			double X = (imageSize.getWidth() * relativeBounds.getX());
			double Y = (imageSize.getHeight() * relativeBounds.getY());

			absoluteBounds = new Rectangle2D.Double(Y, X, (newY + newHeight), (newX + newWidth));
		}
	}
	
	/**
	 * Flips this layer horizontally and adjust the position of all
	 * sublayers accordingly.
	 */
	public void flipHorizontal() {
		// Reposition this layer's image area
		Dimension imageSize = canvas.getSize();

		// Get the bounds in pixels of the canvas's current size
		Rectangle2D imageBounds = new Rectangle2D.Double(relativeBounds.getX() * imageSize.getWidth(),
				                                          relativeBounds.getY() * imageSize.getHeight(),
				                                          relativeBounds.getWidth() * imageSize.getWidth(),
				                                          relativeBounds.getHeight() * imageSize.getHeight());

		// Flip the x axis
		double newX = (imageSize.getWidth() - imageBounds.getMaxX()) / imageSize.getWidth();
		double newY = imageBounds.getY() / imageSize.getHeight();
		double newWidth = imageBounds.getWidth() / imageSize.getWidth();
		double newHeight = imageBounds.getHeight() / imageSize.getHeight();

		// Set the new position of the area
		relativeBounds.setRect(newX, newY, newWidth, newHeight);
   
        // Back to relative mode, as in transpose, so the new relativeBounds alone decide the
        // display.
        absoluteBounds = null;

		// If we are currently absolute, trigger correction
		if (absoluteBounds != null) {

			double maxX = (newX * imageSize.getHeight() + (absoluteBounds.getHeight())) / imageSize.getHeight();

			double maxY = (newY * imageSize.getWidth() + (absoluteBounds.getWidth())) / imageSize.getWidth();

			absoluteBounds.setRect(newX, newY, maxX, maxY);
		}

	}
	
	/**
	 * Flips this layer vertically and adjust the position of all
	 * sublayers accordingly.
	 */
	public void flipVertical() {

		// Reposition this layer's image area
		Dimension imageSize = canvas.getSize();

		// Get the bounds in pixels of the canvas's current size
		Rectangle2D imageBounds = new Rectangle2D.Double(relativeBounds.getX() * imageSize.getWidth(),
				                                          relativeBounds.getY() * imageSize.getHeight(),
				                                          relativeBounds.getWidth() * imageSize.getWidth(),
				                                          relativeBounds.getHeight() * imageSize.getHeight());

		// Flip the y axis
		double newX = imageBounds.getX() / imageSize.getWidth();
		// Example: on an 800-pixel-high canvas, y 0.1 and height 0.3 put the bottom edge at 320,
		// so newY = (800 - 320) / 800 = 0.6.
		double newY = (imageSize.getHeight() - imageBounds.getMaxY()) / imageSize.getHeight();
		double newWidth = imageBounds.getWidth() / imageSize.getWidth();
		double newHeight = imageBounds.getHeight() / imageSize.getHeight();

		// Set the new position of the area
		relativeBounds.setRect(newX, newY, newWidth, newHeight);

        absoluteBounds = null;

        // If we are currently absolute, trigger correction
		if (absoluteBounds != null) {

			double maxX = (newX * imageSize.getHeight() + (absoluteBounds.getHeight())) / imageSize.getHeight();

			double maxY = (newY * imageSize.getWidth() + (absoluteBounds.getWidth())) / imageSize.getWidth();

			absoluteBounds.setRect(newX, newY, maxX, maxY);
		}

	}

	public Layer copy() {

		// Nothing to copy onto without a canvas
		if (canvas == null)
			return null;

		// Clone the base bounds
		Rectangle2D newBounds = new Rectangle2D.Double();
		// A separate rectangle, because the new layer keeps the bounds object it is given and
		// changes it in place.
		newBounds.setRect(relativeBounds.getX(),
				          relativeBounds.getY(),
				          relativeBounds.getWidth(),
				          relativeBounds.getHeight());
		
		// Set up a new layer using the cloned properties
		Layer newLayer = new Layer(canvas,
								 canvas.getLayers().size(),
								 newBounds,
								 album,
								 color);
		
		// Now get the old slot and clone the layer-specific details
		ImageSlot oldSlot = getFirstArea();

		newLayer.getFirstArea().setShape(oldSlot.getBaseShape());
		newLayer.setRotation(getRotation());
		
		// The border color is copied only together with a nonzero border width.
		if (oldSlot.getBorderWidth() != 0) {
			newLayer.getFirstArea().setBorderWidth(oldSlot.getBorderWidth());
			newLayer.getFirstArea().setBorderColor(oldSlot.getBorderColor());
		}

		// Going through setOpacity marks the copy dirty, so its own mask file is written on the
		// next save.
		if (getOpacity() != 1.0)
			newLayer.setOpacity(getOpacity());

		if (absoluteBounds != null) {
			Rectangle2D newAbsoluteBounds = new Rectangle2D.Double();
			
			// Offset the copy's absolute bounds
			newAbsoluteBounds.setRect(
					absoluteBounds.getX() + 3, 
					absoluteBounds.getY() + 3, 
					absoluteBounds.getWidth(), 
					absoluteBounds.getHeight());
			
			newLayer.setAbsoluteBounds(newAbsoluteBounds);
		}

		// copyFor gives the copy a shadow tied to the new layer rather than sharing this one.
		if (imageShadow != null)
		   newLayer.setShadow(imageShadow.copyFor(newLayer));
		
		return newLayer;
	}

	public void setAbsoluteBounds(Rectangle2D oBounds) {
		absoluteBounds = oBounds;
	}
	
	/**
	 * Enables this layer for dragging, based on the location and current mouse position.
	 *
	 * @param point The point where the mouse was originally hit.
	 */
	public void beginDrag(Point point) {

		// Get the handle at the current point
		handleIndex = getHandleAt(point);

		// Reset the moved flag
		moved = false;
		
		// Determine whether we should we limit drag bounds?
		this.limitBounds =
			((Boolean) canvas.getEditor().getPreferences().get("limit-bounds")).booleanValue();
		
		// Settings are read again at every drag start, so a change takes effect on the next drag.
		// The settings must hold a Boolean and an Integer under these keys.
		if(!ImageMain.standalone)
		   snapInc = ((Integer) canvas.getEditor().getPreferences().get("SnapToGridDefaultValue")).intValue();
		else
		   snapInc = AppSettings.getSnapTolerance();

		// If we're not resizing, set up to drag the whole layer
		if (handleIndex != handleNone) {
			// A corner grab records the starting aspect ratio once, so a proportional resize keeps
			// the shape the layer had when the drag began.
			dragAnchor = point;

			// Set up the aspect ratio in case we're resizing
			Rectangle2D bounds = getDisplayBounds();
			// A zero height gives an infinite or NaN ratio.
			aspectRatio = bounds.getWidth() / bounds.getHeight();
		} else {
				// get a list of snap-to locations, if applicable
				if (canvas.getEditor().isSnapToGrid())
					snapTargets = canvas.getSnapBounds(this);
				
				// Store the new anchor point
				dragAnchor = point;
			}

	}
	
	/** Sets the handle index for a layer */
	public void setHandle(int handleIndex) {
		this.handleIndex = handleIndex;
	}
	
	/** Indicates a drag operation to a new point */
	public void dragTo(Point point) {
		// Snapping is always requested here. snapPoint still does nothing while snap-to-grid is
		// off.
		dragToSnap(point,true);
	}
	
	public void dragToSnap(Point point, boolean
		clampPoint) {
		moveBy(point,clampPoint,true);
	}
	
	protected void moveBy(Point point, boolean clampPoint,
						  boolean snapPoint) {
		// If the layer is rotated, we have to do some special re-centering
		if (rotation != 0) {
			// A rotated layer is never snapped.
			moveRotatedBy(point,clampPoint);
			return;
		}
		
		// Change the cursor
		canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		
		// Get the current size of the digital canvas
		Dimension size = canvas.getSize();
		
		// Get the layer's current bounds
		Rectangle2D bounds = getDisplayBounds();
		
		double x = bounds.getX();
		double y = bounds.getY();
		double width = bounds.getWidth();
		double height = bounds.getHeight();
		
		// Determine the change in X and Y, based on the current drag position
		double deltaX = point.getX() - dragAnchor.getX();
		double deltaY = point.getY() - dragAnchor.getY();
		
		// Slow the drag down when the editor asks for it
		if (canvas.getEditor().isNudgeMode()) {
			// Slow drag moves the layer a third of the mouse distance. The anchor still moves to
			// the mouse, so the layer falls behind the pointer.
			deltaX = deltaX / 3;
			deltaY = deltaY / 3;
		}
		
		// Set up new locations and sizes according to the change in mouse position
		double newX = x + deltaX;
		double newY = y + deltaY;
		// Positions become whole pixels before snapping.
		Point insetPoint = new Point(Math.round((float) newX),Math.round((float) newY));
		
		// offset the insetPoint according to the snap targets
		if (snapPoint) {
			snapPoint(insetPoint,bounds);
		}
		
		// The snap offset is also added to the mouse point that becomes the next anchor. Without
		// this, the next delta would pull the layer back off the snap line. Example: newX 98.6
		// snapped to 100 moves point.x by round(1.4) = 1.
		point.x += Math.round((float)(insetPoint.x - newX));
		point.y += Math.round((float)(insetPoint.y - newY));
		
		newX = insetPoint.x;
		newY = insetPoint.y;
		
		// Keep the layer within the canvas
		if (clampPoint) {
			// Position is clamped against the layer's original pixel size.
			if (newX < 0) {
				newX = 0;
			}
			if (newY < 0) {
				newY = 0;
			}
			if (width > size.width) {
				width = size.width;
			}
			if (height > size.height) {
				height = size.height;
			}
			if (newX + bounds.getWidth() > size.width) {
				newX = size.width - bounds.getWidth();
			}
			if (newY + bounds.getHeight() > size.height) {
				newY = size.height - bounds.getHeight();
			}
		}
		
		// Establish a new anchor point for the drag operation
		dragAnchor = point;
		
		// Store the new location
		setDisplayBounds(new Rectangle2D.Double(newX, newY, width, height));
		
		// Indicate we have modified this layer
		canvas.setModified(true);
		
		// Request a re-paint
		canvas.repaint();
		
	}

	/**
	 * Returns an array of doubles that represent the corners of a rectangular
	 * shape.
	 */
	private double[] cornersOf(Rectangle2D bounds) {
		// Order is top-left, top-right, bottom-right, bottom-left as x,y pairs. boundsFromCorners
		// and the rotated drag code depend on this order.
		double[] corners = new double[] {
								   bounds.getX(),
								   bounds.getY(),
								   bounds.getMaxX(),
								   bounds.getY(),
								   bounds.getMaxX(),
								   bounds.getMaxY(),
								   bounds.getX(),
								   bounds.getMaxY()
							   };

		return corners;
	}


	/**
	 * Returns a <code>Rectangle2D</code> instance based on the four corners provided.
	 *
	 * @param corners double[] of left/top, right/top, right/bottom, left/bottom values
	 */
	private Rectangle2D boundsFromCorners(double[] corners) {
		// Reads only top-left, the top-right x and the bottom-left y, so it assumes unrotated
		// corners. Example: (10,20, 110,20, 110,70, 10,70) gives (10, 20, 100, 50).
		Rectangle2D newBounds =
			new Rectangle2D.Double(corners[0],
								   corners[1],
								   Math.abs(corners[2] - corners[0]),
								   Math.abs(corners[7] - corners[1]));

		return newBounds;
	}

	protected void dragRotated(Point point) {
		moveRotatedBy(point, true);
	}


	/**
	 * Called when this layer is being dragged around while it is rotated.
	 *
	 * @param point The point to move the layer to
	 * @param clampPoint Whether the rotated layer is kept within the canvas
	 */
	protected void moveRotatedBy(Point point, boolean clampPoint) {
		
		// Change the cursor
		canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));

		// Get the current size of the digital canvas
		Dimension size = canvas.getSize();

		// Determine the change in X and Y, based on the current drag position
		double deltaX = point.getX() - dragAnchor.getX();
		// Same slow-drag rule as moveBy.
		double deltaY = point.getY() - dragAnchor.getY();

		// Slow the drag down when the editor asks for it
		if (canvas.getEditor().isNudgeMode()) {
			deltaX = deltaX / 3;
			deltaY = deltaY / 3;
		}

		// Get the current bounds
		Rectangle2D bounds = getDisplayBounds();

		// Get the orignal corner points of our layer
		double[] corners = cornersOf(bounds);

		// The current center is the pivot for the forward rotation.
		double centerX = bounds.getX() + (bounds.getWidth() / 2d);
		double centerY = bounds.getY() + (bounds.getHeight() / 2d);

		AffineTransform xForm = new AffineTransform();
		xForm.rotate(Math.toRadians(rotation), centerX, centerY);

		// Get the four corners of the rotated rectangle
		double[] points = new double[8];
		xForm.transform(corners, 0, points, 0, 4);

		// Now get the X and Y values of the new corners
		double[] xValues = new double[] {
				points[0], points[2], points[4], points[6]
		};

		double[] yValues = new double[] {
				points[1], points[3], points[5], points[7]
		};

		// Sort the X and Y values
		Arrays.sort(xValues);
		Arrays.sort(yValues);

		// Make sure the corner points of our rotated dimensions are
		// within the confines of our drawing area
		if (clampPoint) {
			// Shrinks the delta so the rotated box stops at the canvas edge. Example: a box left
			// edge at 5 with deltaX -20 becomes deltaX -5.
			if (xValues[0] + deltaX < 0)
				deltaX = -xValues[0];

			if (yValues[0] + deltaY < 0)
				deltaY = -yValues[0];

			if (xValues[3] + deltaX > size.getWidth())
				deltaX = size.getWidth() - xValues[3];

			if (yValues[3] + deltaY > size.getHeight())
				deltaY = size.getHeight() - yValues[3];
		}

		// Set the new corners
		points[0] += deltaX;
		// Every rotated corner moves by the same clamped delta.
		points[1] += deltaY;
		points[2] += deltaX;
		points[3] += deltaY;
		points[4] += deltaX;
		points[5] += deltaY;
		points[6] += deltaX;
		points[7] += deltaY;

		// Get the new center
		centerX = xValues[0] + deltaX + (Math.abs(xValues[3] - xValues[0]) / 2d);
		// The new center is the center of the moved box. Rotating back about it gives the
		// unrotated rectangle shifted by the same delta.
		centerY = yValues[0] + deltaY + (Math.abs(yValues[3] - yValues[0]) / 2d);

		// Now, get the non-transformed corners
		xForm = new AffineTransform();
		xForm.rotate(Math.toRadians(-rotation), centerX, centerY);

		// Get the four corners of the non-rotated rectangle
		xForm.transform(points, 0, corners, 0, 4);

		// This is the 'non-rotated' bounding rectangle
		Rectangle2D newBounds = boundsFromCorners(corners);

		// Establish a new anchor point for the drag operation
		dragAnchor = point;

		// Store the new location
		setDisplayBounds(newBounds);

		// Indicate we have modified this layer
		canvas.setModified(true);

		// Request a re-paint
		canvas.repaint();

	}	

	/**
	 * The snap-to-grid value read when a drag begins.
	 */
	private int snapInc = 0;
	
	/**
	 * Given the point the mouse has moved to, snap that point onto
	 * the nearby snap targets.
	 */
	protected void snapPoint(Point corner, Rectangle2D bounds) {
		
		// If the 'snap to grid' is not specified, then skip this
		if (!canvas.getEditor().isSnapToGrid())
			return;

		// Nothing to snap to!
		if (snapTargets == null)
			return;

		// Targets must lie within half the snap increment. Example: an increment of 10 gives a
		// 5-pixel reach. An increment of 0 or 2 never snaps, because the apply test below needs a
		// distance under snapSize - 1.
		double snapSize = ((double) snapInc) / 2d;
		
		// Establish default distances of each side to snap to
		double deltaX = snapSize;
		// Both deltas start at snapSize, which is never under snapSize - 1, so an axis with no
		// target in reach is left alone. Example with increment 10: X 97 and a target at 100 give
		// deltaX 3, which is under 4, so X becomes 100. A distance of 4 is found but not applied.
		double deltaY = snapSize;
		
		int X = corner.x;
		int Y = corner.y;
		
		// Each target row holds two x,y pairs in columns 0-1 and 2-3. Both the left/top and
		// right/bottom edges of the layer are tested against each pair, and the closest match on
		// each axis wins.
		for (int i = 0; i < snapTargets.length; i++) {
			// Top and left margin snapping for this rectangle
			if (Math.abs(X - snapTargets[i][0]) < snapSize) {
				if (Math.abs(deltaX) > Math.abs(X - snapTargets[i][0]))
					deltaX = snapTargets[i][0] - X;
			}
			
			if (Math.abs(Y - snapTargets[i][1]) < snapSize) {
				if (Math.abs(deltaY) > Math.abs(Y - snapTargets[i][1]))
					deltaY = snapTargets[i][1] - Y;
			}
			
			// Right and bottom margin snapping for this rectangle
			if (Math.abs(X + bounds.getWidth() - snapTargets[i][0]) < snapSize) {
				if (Math.abs(deltaX) > Math.abs(X + bounds.getWidth() - snapTargets[i][0]))
					deltaX = snapTargets[i][0] - (X + bounds.getWidth());
			}
			
			if (Math.abs(Y + bounds.getHeight() - snapTargets[i][1]) < snapSize) {
				if (Math.abs(deltaY) > Math.abs(Y + bounds.getHeight() - snapTargets[i][1]))
					deltaY = snapTargets[i][1] - (Y + bounds.getHeight());
			}
			
			
			// Top and left margin snapping for this rectangle
			if (Math.abs(X - snapTargets[i][2]) < snapSize) {
				if (Math.abs(deltaX) > Math.abs(X - snapTargets[i][2]))
					deltaX = snapTargets[i][2] - X;
			}
			
			if (Math.abs(Y - snapTargets[i][3]) < snapSize) {
				if (Math.abs(deltaY) > Math.abs(Y - snapTargets[i][3]))
					deltaY = snapTargets[i][3] - Y;
			}
			
			// Right and bottom margin snapping for this rectangle
			if (Math.abs(X + bounds.getWidth() - snapTargets[i][2]) < snapSize) {
				if (Math.abs(deltaX) > Math.abs(X + bounds.getWidth() - snapTargets[i][2]))
					deltaX = snapTargets[i][2] - (X + bounds.getWidth());
			}
			
			if (Math.abs(Y + bounds.getHeight() - snapTargets[i][3]) < snapSize) {
				if (Math.abs(deltaY) > Math.abs(Y + bounds.getHeight() - snapTargets[i][3]))
					deltaY = snapTargets[i][3] - (Y + bounds.getHeight());
			}
		}
		
		// If we appear to have hit a 'snap point', set the position accordingly
		if (Math.abs(deltaX) < (snapSize - 1))
			X += Math.round((float) deltaX);
		
		if (Math.abs(deltaY) < (snapSize - 1))
			Y += Math.round((float) deltaY);

		corner.setLocation(X,Y);
	}


	public void clampBounds() {

		// Rotated layers are clamped elsewhere, and that path does not recrop the slots.
		if (rotation != 0) {
			clampRotatedBounds();
			return;
		}

		// Get the current size of the digital canvas
		Dimension size = canvas.getSize();

		// Get the layer's current bounds
		Rectangle2D bounds = getDisplayBounds();

		double x = bounds.getX();
		double y = bounds.getY();
		double width = bounds.getWidth();
		double height = bounds.getHeight();

		double newX, newY, newWidth, newHeight;

		newWidth = width;
		newHeight = height;
		newX = x;
		newY = y;

		// The size is cut to the canvas first, so the position shift below can always make the
		// layer fit. Example: on an 800-pixel canvas, x 700 with width 200 becomes x 600.
		if (width > size.getWidth())
			newWidth = size.getWidth();

		if (height > size.getHeight())
			newHeight = size.getHeight();

		if (x < 0)
			newX = 0;
		else
			if (x + newWidth > size.getWidth())
				newX = size.getWidth() - newWidth;

		if (y < 0)
			newY = 0;
		else
			if (y + newHeight > size.getHeight())
				newY = size.getHeight() - newHeight;

		// Store the new location
		setDisplayBounds(new Rectangle2D.Double(newX, newY, newWidth, newHeight));

		// adjust position of image within frame to new size
		// also updates crop to be correct
		for (Iterator i = imageAreas.iterator(); i.hasNext();) {
			// Slots recrop to the clamped size.
			ImageSlot slot = (ImageSlot) i.next();
			slot.refreshCrop();
		}
	}

	/**
	 * Clamps the rotated layer's corner points to the canvas and stores the
	 * resulting unrotated bounds.
	 */
	protected void clampRotatedBounds() {

		Rectangle2D bounds = getDisplayBounds();

		// Get constraint information from the canvas
		Dimension size = canvas.getSize();

		// Get the unrotated corner points of our layer
		double[] points = new double[8];
		double[] corners = cornersOf(bounds);

		double centerX = bounds.getX() + (bounds.getWidth() / 2d);
		double centerY = bounds.getY() + (bounds.getHeight() / 2d);

		AffineTransform xForm = new AffineTransform();
		xForm.rotate(Math.toRadians(rotation), centerX, centerY);

		// Rotate the original points of the crop rectangle based on the current rotation
		xForm.transform(corners, 0, points, 0, 4);

		if (points[0] < 0)
			points[0] = 0;

		if (points[1] < 0)
			points[1] = 0;

		if (points[2] > size.width)
			points[2] = size.width;

		if (points[7] > size.height)
			points[7] = size.height;

		// Now get the X and Y values of the new corners
		double[] xValues = new double[] {
				points[0], points[2], points[4], points[6]
		};

		double[] yValues = new double[] {
				points[1], points[3], points[5], points[7]
		};

		// Sort the X and Y values
		Arrays.sort(xValues);
		Arrays.sort(yValues);

		// The unrotated rectangle is rebuilt about the center of the adjusted corners' bounding
		// box, as in moveRotatedBy.
		centerX = xValues[0] + (Math.abs(xValues[3] - xValues[0]) / 2d);
		centerY = yValues[0] + (Math.abs(yValues[3] - yValues[0]) / 2d);

		// Now, get the non-transformed corners
		xForm = new AffineTransform();
		xForm.rotate(Math.toRadians(-rotation), centerX, centerY);

		// Get the four corners of the non-rotated rectangle
		xForm.transform(points, 0, corners, 0, 4);

		// This is the 'non-rotated' bounding rectangle
		Rectangle2D newBounds = new Rectangle2D.Double(corners[0],
				corners[1],
				Math.abs(corners[2] - corners[0]),
				Math.abs(corners[7] - corners[1]));

		setDisplayBounds(newBounds);

	}

	/**
	 * Performs proportional resizing via the specified handle.
	 *
	 * @param handle The handle that is being used (an int)
	 * @param point The point at which the mouse is currently hovering.
	 */
	private void resizeCorner(int handle, Point point) {

		// Get the current size of the digital canvas
		Dimension size = canvas.getSize();

		// Get the current layer bounds
		Rectangle2D bounds = getDisplayBounds();

		// Constrain the new point to stay within the canvas
		int x = (point.x < 0 ? 0 : (point.x > size.width ? size.width : point.x));
		// The pointer is clamped to the canvas, so a resize cannot pull an edge off it.
		int y = (point.y < 0 ? 0 : (point.y > size.height ? size.height : point.y));

		point = new Point(x, y);

		double newX = -1, newY = -1, newWidth = -1, newHeight = -1;

		switch (handle) {

			// getHandleAt returns handleBottomLeft for the top-left corner. This case keeps the
			// bottom-right corner fixed and takes the height from the pointer.
			case handleBottomLeft:
				canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
				newHeight = bounds.getMaxY() - point.y;
				newWidth = newHeight * aspectRatio;
				newX = bounds.getMaxX() - newWidth;
				newY = bounds.getMaxY() - newHeight;
				break;

			// Reached from the top-right corner. The left and bottom edges stay fixed, and the
			// width follows the height through the aspect ratio.
			case handleTopLeft:
				canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
				newX = bounds.getX();
				newY = point.y;
				newHeight = bounds.getMaxY() - point.y;
				newWidth = newHeight * aspectRatio;
				break;

			// Reached from the bottom-left corner. The right and top edges stay fixed, and the
			// height follows the width.
			case handleTopRight:
				canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
				newX = point.x;
				newY = bounds.getY();
				newWidth = bounds.getMaxX() - point.x;
				newHeight = newWidth / aspectRatio;
				break;

			// Reached from the bottom-right corner. The top-left corner stays fixed.
			case handleBottomRight:
				if (canvas.getEditor().isAddLayerToggled())
					canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				else
					canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));

				newX = bounds.getX();
				newY = bounds.getY();
				newWidth = point.x - bounds.getX();
				newHeight = newWidth / aspectRatio;
				break;
		}

		// Get the minimum width and height
		double incSize = canvas.getEditor().getZoom();

		// The minimum size is scaled by the aspect ratio along the longer side
		double minWidth;
		double minHeight;

		// The shorter side is held at 10 size increments and the longer side scaled to match.
		// Example: increment 1 and ratio 2 give a minimum of 20 by 10; ratio 0.5 gives 10 by 20.
		if (aspectRatio < 1) {
			minWidth = Math.ceil(10.0 * incSize);
			minHeight = Math.ceil(10.0 * incSize / aspectRatio);
		}
		else {
			minWidth = Math.ceil(10.0 * incSize * aspectRatio);
			minHeight = Math.ceil(10.0 * incSize);
		}

		//round width and height
		newWidth = Math.round(newWidth);
		// Only width and height are rounded; the pointer-driven x and y are already whole pixels.
		newHeight = Math.round(newHeight);

		if (newWidth < minWidth)
			newWidth = minWidth;

		if (newHeight < minHeight)
			newHeight = minHeight;

		// When a minimum applies, the edge opposite the handle is kept by recomputing the position
		// from the fixed right or bottom edge.
		if ((newWidth == minWidth) && ((handle == handleTopRight) || (handle == handleBottomLeft)))
			newX = bounds.getMaxX() - newWidth;

		if ((newHeight == minHeight) && ((handle == handleBottomLeft) || (handle == handleTopLeft)))
			newY = bounds.getMaxY() - newHeight;

		// Create a new rectangle from the resize operation
		Rectangle2D.Double layerBounds = new Rectangle2D.Double(newX, newY, newWidth, newHeight);

		// Update the drag anchor, just for reference
		dragAnchor = point;

		// Set our new bounds
		setDisplayBounds(layerBounds);

		// indicate that this layer has been modified
		canvas.setModified(true);

		// Request for paint to occur
		canvas.repaint();

	}

	private int lastHandle = -1;

	/**
	 * Performs actual resizing through a particular handle for a selected layer.
	 *
	 * @param handle The handle being resized
	 * @param point The current mouse position
	 * @param proportion Indicates whether this should be a proportion resize or not
	 */
	protected void resizeByHandle(int handle,Point point,boolean
								  proportion) {

		// If we're supposed to be proportional, just do the corners
		if (proportion) {

			// piggy-back onto resize-corners
			resizeCorner(handle,point);

			return;

		}

		// Get the current size of the digital canvas
		Dimension size = canvas.getSize();

		// Get the current layer bounds
		Rectangle2D bounds = getDisplayBounds();

		// Constrain the new point to stay within the canvas
		int x = (point.x < 0 ? 0 : (point.x > size.width ? size.width : point.x));
		int y = (point.y < 0 ? 0 : (point.y > size.height ? size.height : point.y));

		point = new Point(x, y);

		double newX = -1, newY = -1, newWidth = -1, newHeight = -1;

		switch (handle) {

			case handleBottomLeft:
				canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
				newX = point.x;
				newY = point.y;
				newWidth = bounds.getMaxX() - point.x;
				newHeight = bounds.getMaxY() - point.y;
				break;

			case handleTopLeft:
				canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
				newX = bounds.getX();
				newY = point.y;
				newWidth = point.x - bounds.getX();
				newHeight = bounds.getMaxY() - point.y;
				break;

			case handleTopRight:
				canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
				newX = point.x;
				newY = bounds.getY();
				newWidth = bounds.getMaxX() - point.x;
				newHeight = point.y - bounds.getY();
				break;

			case handleBottomRight:
				if (canvas.getEditor().isAddLayerToggled())
					canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
				else
					canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
				newX = bounds.getX();
				newY = bounds.getY();
				newWidth = point.x - bounds.getX();
				newHeight = point.y - bounds.getY();
				break;

		}

		// Get the minimum width and height
		double snapSize = canvas.getEditor().getZoom();

		// Without proportion, both sides share a minimum of 10 size increments.
		double minWidth = Math.ceil((float) (10.0 * snapSize));
		double minHeight = Math.ceil((float) (10.0 * snapSize));

		if (newWidth < minWidth)
			newWidth = minWidth;

		if (newHeight < minHeight)
			newHeight = minHeight;

		if ((newWidth == minWidth) && ((handle == handleTopRight) || (handle == handleBottomLeft)))
			newX = bounds.getMaxX() - newWidth;

		if ((newHeight == minHeight) && ((handle == handleTopLeft) || (handle == handleBottomLeft)))
			newY = bounds.getMaxY() - newHeight;

		// Update the drag anchor, just for reference
		dragAnchor = point;

		// Create a new rectangle from the resize operation
		Rectangle2D.Double layerBounds = new Rectangle2D.Double(newX, newY, newWidth, newHeight);

		// indicate that this layer has been modified
		canvas.setModified(true);

		// Request for paint to occur
		canvas.repaint();

		// Set our new bounds
		setDisplayBounds(layerBounds);

	}

	/**
	 * Returns the handle index associated with a particular point.
	 *
	 * @param p representing the point at which to hit-check.
	 */
	public int getHandleAt(Point p) {

		// Unrotate the point so it can be interpreted as a pixel coordinate
		p = unrotatePoint(p);

		// Default depth of the hit detection of a particular handle
		int margin = hitMargin;

		// Determine the layer's actual edges, relative to the current size of the canvas
		Rectangle bounds = new Rectangle(getDisplayBounds().getBounds());

		// Get the current size of the digital canvas
		Dimension size = canvas.getSize();

		// Widen the hit margin when the point is near the edge of the canvas
		if ((p.x < hitMargin) || (p.x > size.width - hitMargin) ||
			(p.y < hitMargin) || (p.y > size.height - hitMargin))
			margin *= 2;

		// A point within hitMargin of the canvas edge uses a doubled margin (20), which helps grab
		// corners that sit against the edge. Corners are tested in the order top-left, top-right,
		// bottom-left, bottom-right, and the first match wins on small layers. Each corner returns
		// the constant the resize switch expects for it.
		if ((p.x > (bounds.x - margin)) && (p.x < (bounds.x + margin))
			&& (p.y > (bounds.y - margin)) && (p.y < (bounds.y + margin)))
			return handleBottomLeft;

		else
			if ((p.x > (bounds.getMaxX() - margin)) && (p.x < (bounds.getMaxX() + margin))
				&& (p.y > (bounds.y - margin)) && (p.y < (bounds.y + margin)))
				return handleTopLeft;

			else
				if ((p.x > (bounds.x - margin)) && (p.x < (bounds.x + margin))
					&& (p.y > (bounds.getMaxY() - margin)) && (p.y < (bounds.getMaxY() + margin)))
					return handleTopRight;

				else
					if ((p.x > (bounds.getMaxX() - margin)) && (p.x < (bounds.getMaxX() + margin))
						&& (p.y > (bounds.getMaxY() - margin)) && (p.y < (bounds.getMaxY() + margin)))
						return handleBottomRight;

					else
						return handleNone;

	}

	/**
	 * Returns this layer's relative position, rounded, together with its rounded
	 * extents divided by the canvas size.
	 */
	public Rectangle2D getIntegerBounds() {

		Rectangle2D bounds = getDisplayBounds();

		Dimension size = canvas.getSize();

		double x = bounds.getX() / size.getWidth();
		double y = bounds.getY() / size.getHeight();

		return new Rectangle2D.Double(Math.round(x),
									  Math.round(y),
									  Math.round((x + bounds.getWidth())) / size.getWidth(),
									  Math.round((y + bounds.getHeight())) / size.getHeight());

	}

	/**
	 * Overwritten from the limit-bounds setting at every beginDrag.
	 */
	protected boolean limitBounds = true;

	/**
	 * Mouse movement without dragging is ignored.
	 */
	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Indicates that a mouse drag operation is in process.  Only a selected
	 * layer is moved or resized.
	 *
	 * @param e Event object associated with a drag operation
	 */
	public void mouseDragged(MouseEvent e) {

		// If this layer not selected, or if an image was hit, just abort
		// this method -- we don't need to deal with resizes/moves here
		if (!(canvas.isSelected(this)) || canvas.getEditor().isLocked())
			return;

		// 0 is handleNone, so this is a whole-layer move. A drag with no active press (-1) is
		// treated as a resize.
		if (handleIndex == 0) {
			// This is an exact double comparison. It is true only when the right edge sits exactly
			// on the canvas edge, and then the whole editor is repainted.
			boolean adjustImage = (relativeBounds.getX() + relativeBounds.getWidth() == 1.0d);
			dragToSnap(e.getPoint(),limitBounds);
			if (adjustImage)
				canvas.getEditor().repaint();
			
			lastHandle = -1;
		}
		else {			
			// Resize points are unrotated and then snapped before use. Holding Shift asks for a
			// proportional resize.
			Point insetPoint = e.getPoint();
			// Check for resize to this new point
			Point drawPoint = unrotatePoint(insetPoint);

			// Snap to grid, if applicable
			Rectangle2D drawBounds = getDisplayBounds();
			snapPoint(drawPoint,drawBounds);

			if (lastHandle != handleIndex) {
				lastHandle = -1;
			}

			resizeByHandle(handleIndex,drawPoint,e.isShiftDown());

		}

		canvas.getEditor().refreshFieldsFromFirstLayer();

		// Set on every drag event. endDrag clears it.
		moved = true;

	}

	protected String getLayerType() {
		return Layer.typeLayerValue;
	}

	protected String getXmlTag() {
		// Client-only layers use a different element name, and the XML constructor receives that
		// flag from its caller.
		return (clientOnly ? Layer.clientOnlyLayerTag : Layer.layerTag);
	}

	/**
	 * Writes out the XML representation of this layer.
	 *
	 * @param document The document object associated with the XML document.
	 * @param parent The parent XML element to write this layer under.
	 * @param fullSave Passed on to the image areas and drop-shadow.
	 * @param saveAs Passed on to the image areas and drop-shadow.
	 *
	 * @throws ParserConfigurationException If there are XML writing problems.
	 * @throws IOException If there are I/O exceptions while writing the XML.
	 */
	public void writeXml(final Document document, final Element parent, final boolean fullSave, final boolean saveAs)
            throws ParserConfigurationException, IOException {
		Element layerNode = document.createElement(getXmlTag());
		parent.appendChild(layerNode);

		Element elem = XmlUtils.createElementNode(document, Layer.layerTypeTag, getLayerType());
		layerNode.appendChild(elem);

		Rectangle2D bounds = relativeBounds;

		// X, Y, Width and Height are written before the call below, so they hold the values from
		// before pixel rounding.
		elem = XmlUtils.createElementNode(document, "X", String.valueOf(bounds.getX()));
		layerNode.appendChild(elem);

		elem = XmlUtils.createElementNode(document, "Y", String.valueOf(bounds.getY()));
		layerNode.appendChild(elem);

		layerNode.appendChild(XmlUtils.createElementNode(document, "Width", String.valueOf(bounds.getWidth())));
		layerNode.appendChild(XmlUtils.createElementNode(document, "Height", String.valueOf(bounds.getHeight())));

		// If absolute bounds are null, set them from the current location so we can save them.
		if (absoluteBounds == null) {
			// This call has side effects. It switches the layer to absolute mode and resets
			// relativeBounds from pixel-rounded bounds, so MaxX and MaxY reflect the rounded
			// edges.
			setDisplayBounds(getDisplayBounds());

		}

		layerNode.appendChild(XmlUtils.createElementNode(document,
														 "MaxX",
														 String.valueOf(absoluteBounds.getWidth())));
		layerNode.appendChild(XmlUtils.createElementNode(document,
														 "MaxY",
														 String.valueOf(absoluteBounds.getHeight())));
		layerNode.appendChild(XmlUtils.createElementNode(document,
														 "LayerRotation",
														 String.valueOf(rotation)));

		// color must not be null here. ColorA is always written, but it is read back only for
		// template 1.5 and later.
		elem = XmlUtils.createElementNode(document, "ColorR", String.valueOf(color.getRed()));
		layerNode.appendChild(elem);
		elem = XmlUtils.createElementNode(document, "ColorG", String.valueOf(color.getGreen()));
		layerNode.appendChild(elem);
		elem = XmlUtils.createElementNode(document, "ColorB", String.valueOf(color.getBlue()));
		layerNode.appendChild(elem);
		elem = XmlUtils.createElementNode(document, "ColorA", String.valueOf(color.getAlpha()));
		layerNode.appendChild(elem);

		elem = XmlUtils.createElementNode(document, "Opacity", String.valueOf(opacity));
		layerNode.appendChild(elem);

		// An empty string means no mask, which matches the check in the XML constructor.
		elem = XmlUtils.createElementNode(document,
										  "OpacityMaskFile",
										  (opacityMaskFile == null ? "" : opacityMaskFile.getAbsolutePath()));
		layerNode.appendChild(elem);

		// Holds the same value as LayerRotation. The XML constructor reads only LayerRotation.
		elem = XmlUtils.createElementNode(document, "Rotation", String.valueOf(rotation));
		layerNode.appendChild(elem);

		elem = XmlUtils.createElementNode(document, "Sequence", String.valueOf(sequence));

		layerNode.appendChild(elem);

		// Write each of the image areas
		for (Iterator i = imageAreas.iterator(); i.hasNext();) {
			// The element is attached before the slot fills it in.
			Element areaNode = document.createElement("ImageArea");

			layerNode.appendChild(areaNode);
			((ImageSlot) i.next()).writeXml(document, areaNode, fullSave, saveAs);

		}

		// Write out the drop-shadow, if applicable
		if (imageShadow != null) {
			Element shadowNode = document.createElement("ImageShadow");
			layerNode.appendChild(shadowNode);
			imageShadow.writeXml(document, shadowNode, fullSave, saveAs);
		}

	}
	
	/**
	 * Cleans up any internal resources used by the layer.
	 */
	public void dispose() {
		
		// Unregister from the canvas
		if (canvas != null) {
			// Unregisters first so that no drag events arrive while the fields are cleared.
			canvas.removeMouseMotionListener(this);
		}
								
		// Dispose of the image areas and the drop-shadow
		if (imageAreas != null) {
			ImageSlot slot = null;
			for (Iterator i = imageAreas.iterator(); i.hasNext();) {
				slot = (ImageSlot) i.next();
			    if (slot != null)
			        slot.dispose();
			}
			
			// The shadow is disposed only while imageAreas is still set.
			if (imageShadow != null)
				imageShadow.dispose();
		}
		
		// After this, most methods throw NullPointerException and getFirstArea returns null. A
		// second call finds these fields null and does nothing more.
		canvas = null;
		color = null;
		album = null;
		imageAreas = null;
		relativeBounds = null;
		dragAnchor = null;
	}

}
