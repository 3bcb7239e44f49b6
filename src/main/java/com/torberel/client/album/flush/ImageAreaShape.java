package com.torberel.client.album.flush;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides a model and type for arbitrary shapes:
 *
 *    Rectangle (default)
 *    Ellipse
 *    General path
 */
public class ImageAreaShape {
	// Any Shape can be represented as a PathIterator,
	// so we define a general path type.
	public static final String RECTANGLE_TYPE = "rectangle";

	public static final String ELLIPSE_TYPE = "ellipse";

	public static final String GENERAL_PATH_TYPE = "general-path";

	public static final double SCALE = 250.0;

	protected String shapeType = null;

	protected Shape shape = null;

	protected ImageSlot owner = null;

	/**
	 * Construct with a Shape that already exists.
	 *
	 * @param	shape
	 * @param	owner
	 */
	public ImageAreaShape(Shape shape, ImageSlot owner) {
		this.owner = owner;
		setShape(shape);
	}

	/**
	 * Construct from XmlElement or null.
	 *
	 * @param	shapeElement	may be null
	 * @param	owner
	 */
	public ImageAreaShape(Element shapeElement, ImageSlot owner)
			throws Exception {
		this.owner = owner;
		if (shapeElement == null) {
			setDefaultRectangle();
		}
		else {
			// A missing or unknown type falls through to the rectangle default.
			shapeType = XmlUtils.getElementText(
				shapeElement, "ShapeType");

			// Use default shape
			if (ELLIPSE_TYPE.equals(shapeType)) {
				setDefaultEllipse();
			}
			else if (GENERAL_PATH_TYPE.equals(shapeType)) {
				setGeneralPath(shapeElement);
			}
			// Default to rectangle
			else {
				setDefaultRectangle();
			}
		}
	}

	/**
	 * Set the shape into an instance field (updates the type to match).
	 */
	public void setShape(Shape shape) {
		this.shape = shape;
		// java.awt.Rectangle is a Rectangle2D, so it counts as a rectangle. Area and any other
		// Shape become a general path.
		if (this.shape instanceof Rectangle2D) {
			shapeType = RECTANGLE_TYPE;
		}
		else if (this.shape instanceof Ellipse2D) {
			shapeType = ELLIPSE_TYPE;
		}
		else {
			shapeType = GENERAL_PATH_TYPE;
		}
	}

	/**
	 * Get a copy of the shape so we don't just share a single instance.
	 */
	public Shape copyShape() {
		// Rectangles and ellipses come back as Double copies. Every other shape, including an
		// Area, comes back as a new GeneralPath.
		if (shape instanceof Rectangle2D) {
			Rectangle2D rect = new Rectangle2D.Double();
			rect.setRect((Rectangle2D) shape);
			return rect;
		}
		else if (shape instanceof Ellipse2D) {
			Ellipse2D ellipse = new Ellipse2D.Double();
			ellipse.setFrame(((Ellipse2D) shape).getBounds2D());
			return ellipse;
		}
		else {
			return new GeneralPath(shape);
		}
	}

	private void setDefaultRectangle() {
		// This is a 1x1 placeholder with non-zero size. fitToBounds overwrites it with the real
		// bounds.
		shape = new Rectangle2D.Double(1, 1, 1, 1);
		shapeType = RECTANGLE_TYPE;
	}

	private void setDefaultEllipse() {
		shape = new Ellipse2D.Double(1, 1, 1, 1);
		shapeType = ELLIPSE_TYPE;
	}

	private void setGeneralPath(Element shapeElement) {
		shapeType = GENERAL_PATH_TYPE;
	}

	public Shape getShape() {
		return shape;
	}

	/**
	 * Reset to the default shape for the given type.
	 *
	 * @param	shapeType	one of the *_TYPE constants in this class
	 * @return	the current shape
	 */
	public Shape shapeForType(String shapeType) {
		// Use default shape
		if (ELLIPSE_TYPE.equals(shapeType)) {
			setDefaultEllipse();
		}
		// Explicit rectangle
		else if (RECTANGLE_TYPE.equals(shapeType)) {
			setDefaultRectangle();
		}
		else {
			// For an unknown type only the type changes. The current shape is kept and returned.
			this.shapeType = GENERAL_PATH_TYPE;
		}

		return shape;
	}

	public Shape fitToBounds(Rectangle2D bounds) {
		// Rectangles and ellipses are resized in place. The type check assumes the shape's class
		// matches shapeType, which setShape and the default setters keep.
		if ( RECTANGLE_TYPE.equals(shapeType) ) {
			((Rectangle2D) shape).setRect(
				bounds.getX(),
				bounds.getY(),
				bounds.getWidth(),
				bounds.getHeight());
		}
		else if ( ELLIPSE_TYPE.equals(shapeType) ) {
			((Ellipse2D) shape).setFrame(
				bounds.getX(),
				bounds.getY(),
				bounds.getWidth(),
				bounds.getHeight());
		}
		else {
			// Text layers supply their outline as the shape
			if (owner instanceof TextLayer) {
				// For text layers the outline replaces the current shape on every call, so earlier
				// geometry is discarded.
				this.shape = ((TextLayer) owner).getOutline();
			}

			// These are the bounds before scaling. They are read again after scaling, so the
			// translate below moves from the scaled origin.
			Rectangle2D bounds2D = shape.getBounds2D();
			AffineTransform transform = new AffineTransform();
			
			// Scale the path to the requested size
			transform.scale(bounds.getWidth() / bounds2D.getWidth(), bounds.getHeight() / bounds2D.getHeight());
			
			// Only GeneralPath and Area can be transformed in place. Any other Shape is left
			// unscaled by this step.
			transformInPlace(transform);
			bounds2D = shape.getBounds2D();

			// Reshift to new origin.  Do this LAST to ensure the shape is in the right position
			transform = new AffineTransform();
			transform.translate(
				bounds.getX() - bounds2D.getX(), 
				bounds.getY() - bounds2D.getY());
			transformInPlace(transform);
		}

		return shape;
	}

	private void transformInPlace(AffineTransform transform) {
		if (shape instanceof GeneralPath) {
			((GeneralPath) shape).transform(transform);
		}
		else if (shape instanceof Area) {
			((Area) shape).transform(transform);
		}
	}
	
	/**
	 * Renders the shape images if needed.
	 */
	public void renderIfNeeded() throws Exception {
		if (needsRender()) {
		    renderShape();
		}
	}
	
	/**
	 * Rudimentary checks to see if render of shape is necessary.
	 */
	public boolean needsRender() {
        // Only an unrotated rectangle without a user mask skips rendering. owner and its page must
        // be non-null.
        return (!RECTANGLE_TYPE.equals(shapeType) || owner.getPage().getRotation() != 0 || owner.getUserMaskFile() != null);
	}
	
	
    /**
     * Utility to store multiple g2d transforms 
     */
    private class TransformStack {
        /**
         * Saves and restores are last in, first out. Each restore must follow a matching save.
         */
        private Stack savedTransforms = null;
        private Graphics2D graphics = null;
        
        public TransformStack(Graphics2D graphics) {
            this.graphics = graphics;
            savedTransforms = new Stack();
        }
        
        /**
         * Saves the current Graphics2D transformation to the stack
         */
        public void save() {
            savedTransforms.push(graphics.getTransform());
        }
        
        
        /**
         * Rolls the most recently stored transform back to the Graphics2D
         */
        public void restore() {
            AffineTransform transform = (AffineTransform) savedTransforms.pop();
            graphics.setTransform(transform);
        }
    }    
    
    
    /**
     * These are used for the unpadded render. The padded render uses only the three basic hints.
     */
    private void applyFullHints(Graphics2D g2d) {
    	//See RenderingHints for details and descriptions
    	
    	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    }
    
    
    private void applyBasicHints(Graphics2D g2d) {
    	//See RenderingHints for details and descriptions
    	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    	
    	g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    	
    }
	

	/**
	 * Renders the frame image, the frame mask and the mask for the shape and saves them.
	 */
	private void renderShape() throws Exception {
	    owner.getPage().getCanvas().getEditor();
		ToolSettings toolSettings = TemplateEditor.getToolSettings(); 
		
		if (toolSettings.isCancelled()) {
		    return;
		}
		
		// Masked layers and unrotated ellipses are rendered with padding
		if (owner.getUserMaskFile() != null || shapeType == ELLIPSE_TYPE && owner.getPage().getRotation() == 0f) {
		    renderShapeWithPadding();
		    return;
		}
		
	    BufferedImage offscreenImage = null;
        BufferedImage paddingImage = null;
        
        Graphics2D g2d = null;
        Graphics2D p2d = null;
        
        Layer page = owner.getPage();
		
		try {
		    float shapeRotation = page.getRotation();
		    
		    boolean hasImage = owner.getPicture() != null;
		    
		    // Original (unrotated) shape bounds in user space.  This is the final dimensions of the shape
		    // rendered into the page at full DPI
	        double width = page.getCanvas().getTemplateWidth() * SCALE * page.getNormalizedBounds().getWidth();
	        double height = page.getCanvas().getTemplateHeight() * SCALE * page.getNormalizedBounds().getHeight();
	        
	        double x = page.getCanvas().getTemplateWidth() * SCALE * page.getNormalizedBounds().getX();
	        double y = page.getCanvas().getTemplateHeight() * SCALE * page.getNormalizedBounds().getY();

	        // Get the nominal canvas width for the stroke width of the outline
	        float borderWidth = owner.getBorderWidth();
	        
	        double widthScale = page.getCanvas().toScreenHeight(borderWidth) / page.getCanvas().getSize().getWidth();
	        // Here is a worked stroke width: if toScreenHeight gives 5 on a canvas 500 wide, the
	        // fraction is 0.01. A template width of 10 then gives 10 * 250 * 0.01 = 25 pixels.
	        float sw = (float) (page.getCanvas().getTemplateWidth() * SCALE * widthScale);

	        
	        BasicStroke strokeBorder = new BasicStroke(sw);
	        
	        // Used to enlarge the shape's canvas for the stroke width
	        double borderEnlargement = (sw / 2.0f);

	        // User space positioning data for the final location of the image
	        Rectangle2D coords = computeBounds(new Rectangle2D.Double(x, y, width, height), borderEnlargement, owner.getCropSet(), owner.getPicture(), shapeRotation);
	        
	        // Fit the shape at the origin
	        fitToBounds(new Rectangle2D.Double(0, 0, width, height));

	        // Capture a copy of the shape for the outline
	        GeneralPath basePath = new GeneralPath(shape);
	        
	        // Bounding box of the shape enlarged by the stroke width, after rotation
	        Rectangle2D rotatingBounds = ImageScaler.getRotatedBounds(new Rectangle2D.Double(0, 0, width + sw, height + sw), shapeRotation);

	        // Realigns to 0,0 requirements
	        fitToBounds(new Rectangle2D.Double(0, 0, width, height));
	        
	        // This is the shape for the fill
	        GeneralPath shapePath = new GeneralPath(shape);
	        
	        // Size of the padded image after rotation
	        Rectangle2D transformRect = ImageScaler.getRotatedBounds(new Rectangle2D.Double(0, 0, width + sw, height + sw), shapeRotation);

	        // Check for cancellation
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }
	        
	        offscreenImage = new BufferedImage((int) Math.round(coords.getWidth()), (int) Math.round(coords.getHeight()), BufferedImage.TYPE_INT_RGB);
	        paddingImage = new BufferedImage((int) Math.round(transformRect.getWidth()), (int) Math.round(transformRect.getHeight()), BufferedImage.TYPE_INT_RGB);
	        
	        // graphics used to draw the rotated shape with padding
	        p2d = paddingImage.createGraphics();
	        // graphics used to place the padded image at its final location
	        g2d = offscreenImage.createGraphics();

	        applyFullHints(p2d);
	        applyFullHints(g2d);
	        
	        // Transform stack for graphics to store transforms temporarily
	        TransformStack gs = new TransformStack(g2d);
	        TransformStack ps = new TransformStack(p2d);

	        // Check for cancellation
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }
	        
	        // Rect before shifting to apply rotation about the top left corner for the transformation
	        Rectangle2D rectBeforeTransform = new Rectangle2D.Double(0, 0, width + sw, height + sw);
	        
	        // Used to determine the amount to shift the transform to center the final shape
	        double centerX = (rotatingBounds.getWidth() - rectBeforeTransform.getWidth()) / 2.0d + borderEnlargement;
	        double centerY = (rotatingBounds.getHeight() - rectBeforeTransform.getHeight()) / 2.0d + borderEnlargement;

	        // Internal rectangle used for rotation, doesn't have padding added to it.
	        Rectangle2D internalRect = new Rectangle2D.Double(0, 0, width, height);
	        
	        // -------------------
            // First image (jpeg)
	        // -------------------
	        
	        p2d.setColor(owner.getBorderColor());
	        p2d.fillRect(0, 0, paddingImage.getWidth(), paddingImage.getHeight());
	        
	        p2d.fill(new Rectangle(0, 0, paddingImage.getWidth(), paddingImage.getHeight()));
	        
	        // Save the transform so we can revert back before filling the mask
	        ps.save();
	        
	        // Place the image into it's new home and rotate it
	        p2d.translate(centerX, centerY);
	        // The rotation pivot is the centre of the unpadded shape, in the translated space, so
	        // the shape turns about its own centre.
	        p2d.rotate(Math.toRadians(shapeRotation), internalRect.getWidth() / 2d, internalRect.getHeight() / 2d);
                	        
	        // Fill the shape
	        p2d.setColor(page.getOpacity() == 1 && hasImage ? owner.getBorderColor() : page.getColorValue());
	        p2d.fill(shapePath);
	        
	        // -- JPEG Frame
	        
	        // Outline the shape
	        p2d.setStroke(strokeBorder);
	        p2d.setColor(owner.getBorderColor());
	        p2d.draw(basePath);
	        
	        // Check for cancellation
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }
	        
            File jpegFile = owner.getFrameFile();
            
            // Creates the frame file if it doesn't exist (override)
            if (jpegFile == null) {
                jpegFile = owner.createFrameFile();
            }
            
	        g2d.setColor(owner.getBorderColor());
	        g2d.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
	        
	        // Tiny shear before compositing the padded image
	        g2d.shear(0.000001d, 0.000001d);
	        
	        gs.save();
	        
	        g2d.translate(coords.getX(), coords.getY());
	        
	        // Write out the final image
            g2d.drawImage(paddingImage, 0, 0, null);
            
            // Revert to original translate location
            gs.restore();
	        
	        // Save the composited image when there is a picture, else the padded one
	        saveImage(hasImage ? offscreenImage : paddingImage, jpegFile);
	        
	        // Trigger for the primary version
            toolSettings.advanceProgress();
            
            // -------------------------
            // Second image (jpeg)
            // -------------------------
	        
            // Revert to fresh copy of page image
            ps.restore();
            
            // Clear the old image		        
	        p2d.setColor(Color.white);
	        p2d.fillRect(0, 0, paddingImage.getWidth(), paddingImage.getHeight());
	        
	        ps.save();
	        
	        p2d.translate(centerX, centerY);
	        p2d.rotate(Math.toRadians(shapeRotation), internalRect.getWidth() / 2d, internalRect.getHeight() / 2d);
	        
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }

	        // The grey level follows opacity. At 0.75 with a picture, round(191.25) = 191. At 0.75
	        // without one, round(63.75) = 64. A fully transparent page colour always gives white.
	        Color maskColor = Color.white;
	        
            // ========================== ALPHA = 0 ===================================

	        if (page.getColorValue().getAlpha() == 0) {
                maskColor = Color.WHITE;
            }
            // ========================= OPACITY < 1 =================================
            else if (page.getOpacity() != 1) {
                int maskComponent = Math.round(255 * page.getOpacity());
                
                // Without an image the opacity is inverted
                if (!hasImage) {
                    maskComponent = Math.round(255 * (1 - page.getOpacity()));
                    
                    maskColor = new Color(maskComponent, maskComponent, maskComponent);
                }
                else {
                    maskColor = new Color(maskComponent, maskComponent, maskComponent);
                }
            }
            // ======================= OPACITY = 1 ==================================
            // If there's an image, layer opacity of full means white inner color
	        else if (hasImage) {
	            maskColor = Color.white;
	        }
            // If there's no image, layer opacity of full means black inner color
	        else {
	            maskColor = Color.black;
	        }	        

	        // Fill the shape with the appropriate inner mask color
	        p2d.setColor(maskColor);
	        p2d.fill(shapePath);

	        // Outline
	        p2d.setColor(Color.black);
	        // The stroke set for the frame is still active, so this outline has the border width.
	        p2d.draw(basePath);

            // JPEG alpha mask

            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());

            gs.save();
            
            g2d.translate(coords.getX(), coords.getY());

            g2d.drawImage(paddingImage, 0, 0, null);
            
            gs.restore();
	        
	        // Save out frame mask file
	        saveImage(hasImage ? offscreenImage : paddingImage, owner.getFrameMaskFile());
            
            // ---------------
            // Save cleanup
            // ---------------
            
            // Trigger for the primary version
            toolSettings.advanceProgress();

	        // Check for cancellation
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }

            ps.restore();
            
            // -----------------------
            // Third image (masktif)
            // -----------------------
	        
	        p2d.setColor(Color.white);
	        p2d.fillRect(0, 0, paddingImage.getWidth(), paddingImage.getHeight());
	        
	        ps.save();
	        
	        p2d.translate(centerX, centerY);
	        p2d.rotate(Math.toRadians(shapeRotation), internalRect.getWidth() / 2d, internalRect.getHeight() / 2d);
	        
	        Color fillColor = Color.black;
	        
	        if (page.getColorValue().getAlpha() == 0) {
	            // A transparent page colour is filled with grey from the inverse opacity. For
	            // example, opacity 0.6 gives round(102.0) = 102. Any other colour fills black.
	            int maskComponent = Math.round(255 * (1 - page.getOpacity()));
	            fillColor = new Color(maskComponent, maskComponent, maskComponent);
	        }
	        
	        p2d.setColor(fillColor);
	        p2d.fill(shapePath);
	        
            p2d.setColor(Color.black);
	        
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            File maskOutFile = owner.getMaskFile();
            
            // Creates the mask file if it doesn't exist (override)
            if (maskOutFile == null) {
                maskOutFile = owner.createMaskFile();
            }
            
            // Save the new image out to the required mask file
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());

            gs.save();
            
            g2d.translate(coords.getX(), coords.getY());

            g2d.drawImage(paddingImage, 0, 0, null);
            
            gs.restore();

            ps.restore();
            
            // Write out the final image
            saveImage(hasImage ? offscreenImage : paddingImage, maskOutFile);
            
            // Trigger for the primary version
            toolSettings.advanceProgress();
		}
        catch (SaveInterruptedException ex) {
            // Exit, do nothing else
		}
		finally {
	        if (p2d != null) {
	            p2d.dispose();
	            p2d = null;
	        }
            if (g2d != null) {
                g2d.dispose();
                g2d = null;
            }
	        if (paddingImage != null) {
	            paddingImage.flush();
	            paddingImage = null;
	        }
	        if (offscreenImage != null) {
	            offscreenImage.flush();
	            offscreenImage = null;
	        }
	        // Move back to original position
	        fitToBounds(page.getDisplayBounds());
		}
	}    
	
	private void renderShapeWithPadding() throws Exception {
	    owner.getPage().getCanvas().getEditor();
	    
	    ToolSettings toolSettings = TemplateEditor.getToolSettings(); 

	    Graphics2D g2d = null;
	    Graphics2D p2d = null;
	    Graphics2D a2d = null;
	    
	    BufferedImage offscreenImage = null;
        BufferedImage paddingImage = null;
        BufferedImage alphaImage = null;
	    
	    Layer page = owner.getPage();
	    
	    try {
	        float shapeRotation = page.getRotation();
	        
	        boolean hasImage = owner.getPicture() != null;
	        boolean hasRotation = shapeRotation != 0;
	        
	        // Original (unrotated) shape bounds in user space.  This is the final dimensions of the shape
	        // rendered into the page at full DPI
	        double width = page.getCanvas().getTemplateWidth() * SCALE * page.getNormalizedBounds().getWidth();
	        double height = page.getCanvas().getTemplateHeight() * SCALE * page.getNormalizedBounds().getHeight();
	        
	        double x = page.getCanvas().getTemplateWidth() * SCALE * page.getNormalizedBounds().getX();
	        double y = page.getCanvas().getTemplateHeight() * SCALE * page.getNormalizedBounds().getY();
	        
	        // Get the nominal canvas width for the stroke width of the outline
	        float borderWidth = owner.getBorderWidth();
	        
	        DigitalTemplatePanel dtp = page.getCanvas();
	        
	        double widthScale = dtp.toScreenHeight(borderWidth) / page.getCanvas().getSize().getWidth();
	        float sw = (float) (page.getCanvas().getTemplateWidth() * SCALE * widthScale);
	        
	        BasicStroke strokeBorder = new BasicStroke(sw);
	        
	        // Used to enlarge the shape's canvas for the stroke width
	        double borderEnlargement = (sw / 2.0f);
	        
	        // User space positioning data for the final location of the image
	        Rectangle2D coords = null;
	        
	        Rectangle2D userShapeRect = new Rectangle2D.Double(x, y, width, height);
	        Rectangle2D origShape = null;
	        
	        // User rectangle of original shape with rounded size
	        Rectangle2D vertPadRect = new Rectangle2D.Double(0, 0, Math.round(width), Math.round(height));
	        
            // Only need the full coords calculation if there's rotation.
            if (shapeRotation != 0f) {
                coords = computeBounds(userShapeRect, borderEnlargement, owner.getCropSet(), owner.getPicture(), shapeRotation);
            }
            else {
                coords = new Rectangle2D.Double(0, 0, width + borderEnlargement * 2f, height + borderEnlargement * 2f);
            }
	        
	        // Fit the shape at the origin
	        fitToBounds(vertPadRect);
	        
	        // Capture a copy of the shape for the outline
	        GeneralPath basePath = new GeneralPath(shape);
	        
	        // Bounding box of the shape enlarged by the stroke width, after rotation
	        Rectangle2D rotatingBounds = ImageScaler.getRotatedBounds(new Rectangle2D.Double(0, 0, width + sw, height + sw), shapeRotation);
	        
	        // Realigns to 0,0 requirements
	        fitToBounds(new Rectangle2D.Double(0, 0, Math.round(width), Math.round(height)));            	        	        	        
	        
	        // This is the shape for the fill
	        GeneralPath shapePath = new GeneralPath(shape);
	        
	        // Size of the padded image after rotation
	        Rectangle2D transformRect = ImageScaler.getRotatedBounds(new Rectangle2D.Double(0, 0, width + sw, height + sw), shapeRotation);
	        
	        // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
	        
	        offscreenImage = new BufferedImage((int) Math.round(coords.getWidth()), (int) Math.round(coords.getHeight()), BufferedImage.TYPE_INT_RGB);
	        paddingImage = new BufferedImage((int) Math.round(transformRect.getWidth()), (int) Math.round(transformRect.getHeight()), BufferedImage.TYPE_INT_RGB);
	        
	        // graphics used to draw the rotated shape with padding
	        p2d = paddingImage.createGraphics();
	        
	        // graphics used to place the padded image at its final location
	        g2d = offscreenImage.createGraphics();
	        
	        applyBasicHints(p2d);
	        applyBasicHints(g2d);
	        
	        // No antialiasing for rotated masked shapes without a border
	        if (hasRotation && owner.getBorderWidth() == 0 && owner.getUserMaskFile() != null) {
	            p2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	        }

	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }
	        
	        // Rect before shifting to apply rotation about the top left corner for the transformation
	        Rectangle2D rectBeforeTransform = new Rectangle2D.Double(0, 0, width + sw, height + sw);
	        
	        // Used to determine the amount to shift the transform to center the final shape
	        double centerX = (rotatingBounds.getWidth() - rectBeforeTransform.getWidth()) / 2.0d + borderEnlargement;
	        double centerY = (rotatingBounds.getHeight() - rectBeforeTransform.getHeight()) / 2.0d + borderEnlargement;

	        // Internal rectangle used for rotation, doesn't have padding added to it.
	        Rectangle2D internalRect = new Rectangle2D.Double(0, 0, width, height);

	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }

	        // -------------------
            // First image (jpeg)
	        // -------------------
	        
	        p2d.setColor(owner.getBorderColor());
	        p2d.fillRect(0, 0, paddingImage.getWidth(), paddingImage.getHeight());
	        
	        // Place the image into it's new home and rotate it
	        p2d.translate(centerX, centerY);
	        p2d.rotate(Math.toRadians(shapeRotation), internalRect.getWidth() / 2.0d, internalRect.getHeight() / 2.0d);
                	        
	        // Fill the shape
	        p2d.setColor(page.getOpacity() == 1 && owner.getUserMaskFile() == null && hasImage ? owner.getBorderColor() : page.getColorValue());
	        p2d.fill(shapePath);

	        // Check for cancellation
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }
	        
	        // Outline the shape if needed
	        if (owner.getBorderWidth() > 0) {
	            p2d.setStroke(strokeBorder);
	            p2d.setColor(owner.getBorderColor());
	            p2d.draw(basePath);
	        }
	        else if (hasRotation && owner.getUserMaskFile() != null && page.getColorValue().getAlpha() != 0) {
	            double percentage = dtp.toScreenHeight(1) / page.getCanvas().getSize().getWidth();
	            float borderWidth1 = (float) (page.getCanvas().getTemplateWidth() * SCALE * percentage);
	            
                p2d.setStroke(new BasicStroke(borderWidth1));
                p2d.draw(basePath);
	        }
	        
            // Creates the frame file if it doesn't exist (override)
            File jpegFile = owner.getFrameFile();
            
            if (jpegFile == null) {
                jpegFile = owner.createFrameFile();
            }
            
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }

	        g2d.setColor(owner.getBorderColor());
	        g2d.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
	        
	        g2d.translate(coords.getX(), coords.getY());
	        
	        // Write out the final image
            g2d.drawImage(paddingImage, 0, 0, null);
            
            g2d.translate(-coords.getX(), -coords.getY());
	        
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
	        // Save the composited image when there is a picture, else the padded one
	        saveImage(hasImage ? offscreenImage : paddingImage, jpegFile);
	        
	        // Trigger for the primary version
            toolSettings.advanceProgress();
            
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            // -------------------------
            // Second image (jpeg)
            // -------------------------
      
            // Revert to fresh copy of page image
            p2d.rotate(Math.toRadians(-shapeRotation), internalRect.getWidth() / 2.0d, internalRect.getHeight() / 2.0d);
            p2d.translate(-centerX, -centerY);            
            
            // Clear the old image                    
            p2d.setColor(Color.white);
            p2d.fillRect(0, 0, paddingImage.getWidth(), paddingImage.getHeight());
            
            // The alpha image carries its own borderEnlargement padding. Shifting back by that
            // amount and moving the pivot out by it keeps the shape at centerX, centerY, rotating
            // about its centre as in the first image.
            p2d.translate(centerX - borderEnlargement, centerY - borderEnlargement);
            
            p2d.rotate(Math.toRadians(shapeRotation), internalRect.getWidth() / 2.0d + borderEnlargement, internalRect.getHeight() / 2.0d + borderEnlargement);                                

            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }

            // Here is a worked size: a width of 999.6 rounds to 1000, and half stroke 5 makes
            // 1010. The int cast truncates any fraction left by borderEnlargement.
            alphaImage = new BufferedImage((int) (Math.round(internalRect.getWidth()) + borderEnlargement * 2f), (int) (Math.round(internalRect.getHeight()) + borderEnlargement * 2f), BufferedImage.TYPE_INT_RGB);
            a2d = alphaImage.createGraphics();
            
            applyBasicHints(a2d);
            
            // This draws into the padding image through p2d, covering an area the size of the
            // alpha image.
            if (!hasRotation) {
                // Fill the mask area with black
                p2d.setColor(Color.black);
                p2d.fillRect(0, 0, alphaImage.getWidth(), alphaImage.getHeight());
            }
            
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            if (hasRotation && owner.getBorderWidth() == 0 && owner.getUserMaskFile() != null) {
                a2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }

            // Shift so that the shape will be positioned accurately within the padding
            a2d.translate(borderEnlargement, borderEnlargement);

            Color maskColor = Color.white;

            // ========================= OPACITY < 1 =================================
            if (page.getOpacity() != 1) {
                int maskComponent = Math.round(255 * page.getOpacity());
                
                // Without an image the opacity is inverted
                if (!hasImage) {
                    maskComponent = Math.round(255 * (1 - page.getOpacity()));
                    
                    maskColor = new Color(maskComponent, maskComponent, maskComponent);
                }
                else {
                    maskColor = new Color(maskComponent, maskComponent, maskComponent);
                }

            }
            // ======================= OPACITY = 1 ==================================
            // If there's an image, layer opacity of full means white inner color
            else if (hasImage) {
                maskColor = Color.white;
            }
            // If there's no image, layer opacity of full means black inner color
            else {
                maskColor = Color.black;
            }                   
            
            a2d.setColor(maskColor);
            a2d.fill(shapePath);
            
            // ====================== IMAGE - ALPHA SIZE FIX ======================================
            if (page.getColorValue().getAlpha() > 0 && owner.getUserMaskFile() != null) {
                // ====================== REMOVE AA EDGES =========================================
                Rectangle2D alphaRect = shapePath.getBounds2D();
                // The shape was drawn with a2d translated by borderEnlargement, so the mask
                // rectangle is moved by the same amount into alphaImage pixel coordinates.
                alphaRect.setRect(alphaRect.getX() + borderEnlargement, alphaRect.getY() + borderEnlargement, alphaRect.getWidth(), alphaRect.getHeight());
                
                alphaImage = owner.applyMask(alphaImage, alphaRect, true, true);
                
                // Copy into a fresh image
                BufferedImage newAlphaImage = new BufferedImage(alphaImage.getWidth(), alphaImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = (Graphics2D) newAlphaImage.getGraphics();
                
                applyBasicHints(g);
                
                g.drawImage(alphaImage, 0, 0, null);
                g.dispose();
                alphaImage.flush();
                
                alphaImage = newAlphaImage;
                newAlphaImage = null;                                
            }
            else if (owner.getUserMaskFile() != null) {
                // Need to remove the edge AA
                a2d.setColor(Color.white);
                a2d.fill(shapePath.getBounds2D());
            }
            // No user mask: fill the shape bounds white
            else if (owner.getUserMaskFile() == null) {
                a2d.setColor(Color.white);
                
                // Retrieve the bounds and expand ellipses by the stroke width
                Rectangle2D aRect = shapePath.getBounds2D();

                // Ellipse bounds are grown by half the stroke on each side, for example 100 wide
                // to 110 with sw 10, so the stroke area is covered too.
                if (shapeType.equals(ELLIPSE_TYPE)) {
                    aRect.setRect(aRect.getX() - borderEnlargement, aRect.getY() - borderEnlargement, aRect.getWidth() + sw, aRect.getHeight() + sw);
                }
                a2d.fill(aRect);
                
                if (page.getColorValue().getAlpha() > 0) {
                    a2d.setColor(maskColor);
                    a2d.fill(shapePath);
                }
            }

            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            a2d.dispose();
            
            // ===================== OUTLINE ===================
            a2d = (Graphics2D) alphaImage.getGraphics();
            applyBasicHints(a2d);

            if (hasRotation && owner.getBorderWidth() == 0 && owner.getUserMaskFile() != null) {
                a2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
            
            a2d.setStroke(strokeBorder);
            
            a2d.translate(borderEnlargement, borderEnlargement);
            
            // The outline is black when there is a border and white when there is none.
            if (owner.getBorderWidth() > 0) {
                a2d.setColor(Color.black);
            }
            else {
                a2d.setColor(Color.white);
            }
            
            a2d.draw(basePath);
            
            // ==================== DRAW MASK JPEG =================
            
            p2d.drawImage(alphaImage, 0, 0, null);
            
	        // Check for cancellation
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }
	        
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            g2d.translate(coords.getX(), coords.getY());
            g2d.drawImage(paddingImage, 0, 0, null);           
            g2d.translate(-coords.getX(), -coords.getY());
            
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
	        
            // Save out frame mask file
            saveImage(hasImage ? offscreenImage : paddingImage, owner.getFrameMaskFile());
            
            // Trigger for this version
            toolSettings.advanceProgress();
            
            // This fill lands in alphaImage after the frame mask was saved, so it affects only the
            // third image.
            a2d.setColor(maskColor);
            
            a2d.fill(shapePath);
            
            a2d.dispose();
            
	        // Check for cancellation
	        if (toolSettings.isCancelled()) {
	            throw new SaveInterruptedException();
	        }
            	       
            // -----------------------
            // Third image (masktif)
            // -----------------------
            
            // Back to the original position
            p2d.rotate(Math.toRadians(-shapeRotation), internalRect.getWidth() / 2.0d + borderEnlargement, internalRect.getHeight() / 2.0d + borderEnlargement);
            p2d.translate(-centerX + borderEnlargement, -centerY + borderEnlargement);
	        
            // Rotated masked shapes start on white; all others start on black.
            if (hasRotation && owner.getUserMaskFile() != null) {
                p2d.setColor(Color.white);                
            }
            else {
                p2d.setColor(Color.black);
            }
            
            p2d.fillRect(0, 0, paddingImage.getWidth(), paddingImage.getHeight());
	        
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
	        // This is the unpadded transform of the first image. Shapes filled from here sit where
	        // the frame image put them.
	        p2d.translate(centerX, centerY);
	        p2d.rotate(Math.toRadians(shapeRotation), internalRect.getWidth() / 2.0d, internalRect.getHeight() / 2.0d);
	        
            if (page.getColorValue().getAlpha() > 0) {
	            p2d.setColor(maskColor);
                p2d.fill(shapePath);
	        }
            
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
	        
            if (page.getColorValue().getAlpha() == 0 && owner.getUserMaskFile() != null ) {
                // ================== REMOVE ALL AA IF COLOR ALPHA = 0 ==============================
                Rectangle2D alphaRect = shapePath.getBounds2D();
                alphaRect.setRect(alphaRect.getX() + borderEnlargement, alphaRect.getY() + borderEnlargement, alphaRect.getWidth(), alphaRect.getHeight());

                alphaImage = owner.applyMask(alphaImage, alphaRect, true, true);
                
                // Copy into a fresh image
                BufferedImage newAlphaImage = new BufferedImage(alphaImage.getWidth(), alphaImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = (Graphics2D) newAlphaImage.getGraphics();

                applyBasicHints(g);                
                
                g.drawImage(alphaImage, 0, 0, null);
                g.dispose();
                alphaImage.flush();                
                alphaImage = newAlphaImage;
                newAlphaImage = null;
            }
            else if (owner.getUserMaskFile() != null) {
                a2d = (Graphics2D) alphaImage.getGraphics();
                applyBasicHints(a2d);
                a2d.translate(borderEnlargement, borderEnlargement);
                if (hasRotation) {
                    a2d.setColor(Color.black);
                    a2d.fill(shapePath.getBounds2D());
                    p2d.setColor(Color.white);
                    p2d.fill(shapePath);                            
                }
                else {
                    a2d.setColor(Color.black);
                    a2d.fill(shapePath.getBounds2D());
                    p2d.setColor(maskColor);
                    p2d.fill(shapePath);                    
                }

            }
            // No user mask: black out the bounds and fill the shape
            else if (owner.getUserMaskFile() == null) {
                p2d.setColor(Color.black);
                p2d.fill(shapePath.getBounds2D());
                
                if (page.getColorValue().getAlpha() > 0) {
                    p2d.setColor(Color.white);
                }
                else {
                    p2d.setColor(maskColor);
                }
                p2d.fill(shapePath);
                
            }
            
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            // Rotated masked shapes with a visible colour get a black shape. Other masked shapes
            // use the inverted alpha image instead.
            if (owner.getUserMaskFile() != null && hasRotation && page.getColorValue().getAlpha() != 0) {
                p2d.setColor(Color.black);
                p2d.fill(shapePath);                
            }
            else if (owner.getUserMaskFile() != null) {
                alphaImage = invertImage(alphaImage);
                p2d.drawImage(alphaImage, 0, 0, null);
            }
            else {
                BufferedImage inverted = invertImage(paddingImage);
                AffineTransform pt = p2d.getTransform();
                p2d.setTransform(new AffineTransform());
                p2d.drawImage(inverted, 0, 0, null);
                p2d.setTransform(pt);
                inverted.flush();

            }
           
            // ================== OUTLINE ====================
            
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            if (hasRotation && owner.getUserMaskFile() != null && page.getColorValue().getAlpha() != 0) {
                // This is the same one-unit stroke as in the frame image, drawn in white.
                double percentage = dtp.toScreenHeight(1) / page.getCanvas().getSize().getWidth();
                float borderWidth1 = (float) (page.getCanvas().getTemplateWidth() * SCALE * percentage);
                
                p2d.setStroke(new BasicStroke(borderWidth1));
                
                p2d.setColor(Color.white);
            }
            else if (owner.getBorderWidth() > 0) {
                p2d.setColor(Color.black);               
            }
            else {
                p2d.setColor(Color.white);
            }
            p2d.draw(basePath);
            
            File maskOutFile = owner.getMaskFile();
            
            // Creates the mask file if it doesn't exist (override)
            if (maskOutFile == null) {
                maskOutFile = owner.createMaskFile();
            }
           
            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            // Clear the offscreen image before compositing
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());

            g2d.translate(coords.getX(), coords.getY());
            g2d.drawImage(paddingImage, 0, 0, null);           
            g2d.translate(-coords.getX(), -coords.getY());

            // Check for cancellation
            if (toolSettings.isCancelled()) {
                throw new SaveInterruptedException();
            }
            
            saveImage(hasImage ? offscreenImage : paddingImage, maskOutFile);
            
            // Trigger for the primary version
            toolSettings.advanceProgress();
	    }
	    catch (SaveInterruptedException ex) {
	        // Do nothing
	    } finally {
	        if (p2d != null) {
	            p2d.dispose();
	            p2d = null;
	        }
	        if (g2d != null) {
	            g2d.dispose();
	            g2d = null;
	        }
	        if (a2d != null) {
	            a2d.dispose();
	            a2d = null;
	        }
	        if (paddingImage != null) {
	            paddingImage.flush();
	            paddingImage = null;
	        }
	        if (offscreenImage != null) {
	            offscreenImage.flush();
	            offscreenImage = null;
	        }
	        if (alphaImage != null) {
	            alphaImage.flush();
	            alphaImage = null;
	        }
	        // Move back to original position
	        fitToBounds(page.getDisplayBounds());

	        // Several full-size images were just released.
	        System.gc();
        }
	}
	
	private Rectangle2D computeBounds(Rectangle2D baseSize, double borderEnlargement, CropMask cropSet, ImageItem picture, float shapeRotation) {
        // Without a picture the result is just the rotated size at the origin, with no offset.
        // cropSet is only read when a picture is present.
        if (picture == null) {
            Rectangle2D bounds = baseSize;
            bounds = ImageScaler.getRotatedBounds(bounds, shapeRotation);
            
            return new Rectangle2D.Double(0, 0, bounds.getWidth(), bounds.getHeight());
        } else {
            Dimension dim = picture.getOriginalSize();
            
            // Data used to calculate if the cropped image will be centered vertically or horizontally
            double iwidth = dim.getWidth();
            double iheight = dim.getHeight();
            
            double swidth = baseSize.getWidth();
            double sheight = baseSize.getHeight();
            
            // Scale factors of the crop box
            double shx = -1.0d;
            double shy = -1.0d;
            
            // retrieves the crop box
            Rectangle2D cropBounds = cropSet.getBounds();

            double crh = cropBounds.getHeight();
            double crw = cropBounds.getWidth();
            
            double rh = crh;
            double rw = crw;
            
            // Match the width or the height of the shape, keeping the crop's aspect ratio
            if ((crw * iwidth) / (crh * iheight) < swidth / sheight) {
                rw = swidth;
                rh = swidth * (crh * iheight / (crw * iwidth));
            } else {
                rw = sheight * (crw * iwidth / (crh * iheight));
                rh = sheight;
            }
            
            // Dividing by the crop fraction gives the whole picture at crop scale. In the example,
            // 1333 / 0.5 = 2667 and 1000 / 0.5 = 2000. A zero crop size divides by zero.
            shx = rw / crw;
            shy = rh / crh;
            
            // scaled crop rectangle for instance
            Rectangle2D.Double scaledCrop = new Rectangle2D.Double(cropBounds.getX() * shx + borderEnlargement, cropBounds.getY() * shy + borderEnlargement, cropBounds.getWidth() * shx, cropBounds.getHeight() * shy);
            
            // get final coordinates
            Rectangle2D rotatedBounds = new Rectangle2D.Double(0, 0, shx + borderEnlargement * 2, shy + borderEnlargement * 2);
            rotatedBounds = ImageScaler.getRotatedBounds(rotatedBounds, shapeRotation);
            
            Point2D[] corners = ImageScaler.getCorners(scaledCrop, cropSet.getScale() * 100d);
            
            double xC = (shx + borderEnlargement * 2) / 2;
            double yC = (shy + borderEnlargement * 2) / 2;
            
            // Rotated corner points of the cropped image, sorted per axis
            Point2D[] stupidArray = new Point2D[8];
            
            AffineTransform rotTrans = new AffineTransform();
            rotTrans.rotate(Math.toRadians(shapeRotation), xC, yC);

            rotTrans.transform(corners, 0, stupidArray, 0, 4);
            
            double[] xValues = new double[4];
            double[] yValues = new double[4];

            xValues[0] = stupidArray[0].getX();
            xValues[1] = stupidArray[1].getX();
            xValues[2] = stupidArray[2].getX();
            xValues[3] = stupidArray[3].getX();
            
            yValues[0] = stupidArray[0].getY();
            yValues[1] = stupidArray[1].getY();
            yValues[2] = stupidArray[2].getY();
            yValues[3] = stupidArray[3].getY();
            
            // After sorting in ascending order, index 0 holds the smallest rotated x and y.
            Arrays.sort(xValues);
            Arrays.sort(yValues);
            
            // Top left offsets of the rotated corners
            double lefto = xValues[0];
            double topo = yValues[0];
            
            // Corner distance needs to be calced
            double xDiff = lefto - (shx + borderEnlargement * 2) / 2;
            double yDiff = topo - (shy + borderEnlargement * 2) / 2;
            
            // Corner distances to align without panning
            xDiff += rotatedBounds.getWidth() / 2;
            yDiff += rotatedBounds.getHeight() / 2;
            
            return new Rectangle2D.Double(xDiff - borderEnlargement, yDiff - borderEnlargement, rotatedBounds.getWidth(), rotatedBounds.getHeight());
        }
    }
	
	
    /**
     * Saves JPEGs
     * 
     * @throws IOException
     */
    private void saveImage(BufferedImage image, File jpegFile) throws IOException {
        // mkdir creates only the last directory, so the grandparent must already exist. A file
        // with no parent throws NullPointerException.
        if (!jpegFile.getParentFile().exists()) {
            jpegFile.getParentFile().mkdir();
        }
        
        ImageScaler.writeJpeg(image, jpegFile, 0.95F);
    }
    
    private BufferedImage invertImage(BufferedImage source) {
		// Each channel maps to 255 minus its value, so 64 becomes 191. A new image is returned and
		// the source is left as it was.
		RescaleOp op = new java.awt.image.RescaleOp(-1.0f, 255.0f, null);

		return op.filter(source, null);
    }	
	
	public void writeXml(Document doc, Element rootElement) throws ParserConfigurationException, IOException {
		Element shapeElement = doc.createElement("ImageAreaShape");

		rootElement.appendChild(shapeElement);

		// Only the type is stored, with an empty ShapePath for general paths. Reading it back
		// gives the 1x1 defaults.
		shapeElement.appendChild(XmlUtils.createElementNode(doc,
			"ShapeType", shapeType));

		// Placeholder
		if (shapeType.equals(GENERAL_PATH_TYPE)) {
			shapeElement.appendChild(doc.createElement("ShapePath"));
		}
	}

    /**
     * This only unwinds a render to its catch block, which swallows it.
     */
    private class SaveInterruptedException extends Exception {

        public SaveInterruptedException() {
            super("Save interrupted");
        }

    }	
}
