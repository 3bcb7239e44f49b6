/*
 * Builds, paints and saves a blurred drop shadow for a page layer's shape. A low-resolution
 * preview image is built in memory from the layer's on-screen outline. renderToDisk builds a
 * separate high-resolution version at 250 pixels per template unit and writes it, together with a
 * mask and the preview, as JPEG files named from a shared timestamp base. Radius and offsets are
 * stored as fractions of the page's display size, so they follow zooming. They are turned into
 * pixels on demand, and getting them while unset fills in defaults. Image swaps are guarded by
 * synchronizing on the instance, shared with the background rebuild thread.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.AppSettings;
import com.torberel.utils.BlurKernels;
import com.torberel.utils.DualConvolveOp;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShadowLayer
  extends ImageSlot
{
  /**
   * The render methods below multiply by the literal 250, matching this value.
   */
  public static final int PIXELS_PER_UNIT = 250;
  // -222.0 marks radius and offsets that have not been set yet
  protected double radius;
  /**
   * offsetX is a fraction of the page display width; offsetY and radius are fractions of the
   * height and width respectively, turned into pixels by the getters.
   */
  protected double offsetX = -222.0D;
  protected double offsetY = -222.0D;
  protected float opacity = 0.7F;
  /**
   * Set when a visual property changes; renderToDisk clears it once the files are written.
   */
  protected boolean dirty = false;
  protected Color shadowColor = Color.black;
  
  /**
   * Marked dirty at once, because a freshly created shadow has no files on disk yet.
   */
  public ShadowLayer(Rectangle2D imageBounds, Shape clipShape, Layer page)
  {
    this.radius = -222.0D;
    this.imageBounds = imageBounds;
    this.clipShape = clipShape;
    this.shapeArea = new ImageAreaShape(clipShape, this);
    this.page = page;
    updateShape();
    this.dirty = true;
  }
  
  public ShadowLayer(Element node, Layer page, boolean templateMode)
    throws Exception
  {
    this.page = page;
    this.radius = -222.0D;
    this.templateMode = templateMode;
    
    String maskFileName = XmlUtils.getElementText(node, "ImageMaskFile");
    // With a canvas directory, only the file name is kept and placed in that directory; without
    // one, the stored path is used unchanged.
    if ((maskFileName != null) && (!"".equals(maskFileName)))
    {
      File dir = page.getCanvas().getDirectory();
      if (dir != null)
      {
        File src = page.getCanvas().resolveFile(maskFileName);
        this.maskFile = new File(dir, src.getName());
      }
      else
      {
        this.maskFile = new File(maskFileName);
      }
    }
    String userMaskFileName = XmlUtils.getElementText(node, "UserMaskFile");
    if ((userMaskFileName != null) && (!"".equals(userMaskFileName)))
    {
      this.userMaskFile = page.getCanvas().resolveFile(userMaskFileName);
      // A user mask outside a folder named Masks is redirected into a Masks subfolder of its
      // parent.
      if (!this.userMaskFile.getParentFile().getName().equals("Masks")) {
        this.userMaskFile = new File(new File(this.userMaskFile.getParentFile(), "Masks"), this.userMaskFile.getName());
      }
    }
    String userMaskRotationText = XmlUtils.getElementText(node, "UserMaskRotation");
    // UserMaskRotation is optional; when absent the field keeps its default.
    if (userMaskRotationText != null) {
      this.userMaskRotation = Float.parseFloat(userMaskRotationText);
    }
    this.opacity = Float.parseFloat(XmlUtils.getElementText(node, "ShadowOpacity"));
    
    int shadowColorR = Integer.parseInt(XmlUtils.getElementText(node, "ShadowColorR"));
    int shadowColorG = Integer.parseInt(XmlUtils.getElementText(node, "ShadowColorG"));
    int shadowColorB = Integer.parseInt(XmlUtils.getElementText(node, "ShadowColorB"));
    
    this.shadowColor = new Color(shadowColorR, shadowColorG, shadowColorB);
    
    // imageBounds is a placeholder unit rectangle; all real sizing comes from computeBounds.
    this.imageBounds = new Rectangle2D.Double(0.0D, 0.0D, 1.0D, 1.0D);
    // A text layer supplies its text outline; any other layer supplies its first area's shape, so
    // that area must exist.
    if ((page instanceof TextLayer2))
    {
      TextLayer2 textLayer = (TextLayer2)page;
      this.clipShape = textLayer.getTextShape();
    }
    else
    {
      this.clipShape = page.getFirstArea().getShape();
    }
    this.shapeArea = new ImageAreaShape(this.clipShape, this);
    this.radius = Double.parseDouble(XmlUtils.getElementText(node, "Radius"));
    this.offsetX = Double.parseDouble(XmlUtils.getElementText(node, "OffsetX"));
    this.offsetY = Double.parseDouble(XmlUtils.getElementText(node, "OffsetY"));
    
    updateShape();
    // Template mode skips loading or generating the shadow image entirely.
    if (!templateMode) {
      reloadImage();
    }
  }
  
  /**
   * Copies settings by way of pixel values measured against this page, then re-expressed as
   * fractions of the new page's size by the setters.
   */
  public ShadowLayer copyFor(Layer page)
  {
    Rectangle2D area = new Rectangle2D.Double();
    area.setRect(this.imageBounds);
    ShadowLayer layer = new ShadowLayer(area, getBaseShape(), page);
    
    layer.setRadius(getRadiusPixels());
    layer.setShadowColor(getShadowColor());
    layer.setOpacity(getOpacity());
    layer.setOffsetX(getOffsetXPixels());
    layer.setOffsetY(getOffsetYPixels());
    // Regenerates the image so the copy can be painted without waiting for a later bounds change.
    layer.refreshShadow();
    
    return layer;
  }
  
  public void paintContent(Graphics2D g2d) {}
  
  public void paintImage(Graphics2D graphics)
  {
    Shape existingClip = graphics.getClip();
    // Nothing is drawn until an image, a clip shape and bounds all exist.
    if ((this.image == null) || (this.clipShape == null) || (this.frameBounds == null)) {
      return;
    }
    // Painting is skipped while the page reports a positive handle.
    if (this.page.getHandle() > 0) {
      return;
    }
    this.frameBounds = computeBounds();
    graphics.setStroke(new BasicStroke(2.0F));
    
    // A difference of one pixel or less between the bounds and the image is tolerated; anything
    // larger rebuilds the image, as long as the new bounds are non-empty.
    if ((Math.abs(this.frameBounds.getWidth() - this.image.getWidth()) > 1.0D) || (Math.abs(this.frameBounds.getHeight() - this.image.getHeight()) > 1.0D)) {
      if ((this.frameBounds.getWidth() > 0.0D) && (this.frameBounds.getHeight() > 0.0D)) {
        onBoundsChanged(this.frameBounds);
      }
    }
    AffineTransform old;
    // The clip is set while the graphics is turned by the negative page rotation, then the
    // transform is restored, so the clip keeps that rotated placement.
    if (this.page.getRotation() != 0.0F)
    {
      old = rotateGraphics(graphics, -this.page.getRotation());
      graphics.setClip(this.page.getCanvas().getVisibleRect());
      graphics.setTransform(old);
    }
    else
    {
      graphics.setClip(this.page.getCanvas().getVisibleRect());
    }
    // Drawn at the bounds' top-left corner, with the coordinates truncated to whole pixels.
    graphics.drawImage(this.image, (int)this.frameBounds.getX(), (int)this.frameBounds.getY(), null);
    
    graphics.setClip(existingClip);
  }
  
  protected void onBoundsChanged(Rectangle2D newBounds)
  {
    refreshShadow();
    this.dirty = true;
  }
  
  /**
   * The image swap is synchronized, while computeBounds runs outside the lock.
   */
  protected void reloadImage()
  {
    synchronized (this)
    {
      setImage(loadOrCreateImage());
    }
    this.frameBounds = computeBounds();
  }
  
  /**
   * Example: page width 600 and radius 0.05 give 30 pixels; while unset, radius becomes 18/600 =
   * 0.03 and 18 is returned.
   */
  public int getRadiusPixels()
  {
    if (this.radius == -222.0D)
    {
      this.radius = (18.0D / getPageBounds().getWidth());
      return 18;
    }
    return (int)(this.radius * getPageBounds().getWidth());
  }
  
  /**
   * Converts each stored fraction by the ratio of page size to canvas size times the thumbnail
   * extent. The X terms scale by thumbnail height and the Y term by width. Unset markers are left
   * untouched.
   */
  public void rescale()
  {
    Rectangle2D thumbBounds = this.page.getNormalizedBounds();
    Rectangle2D pageBounds = getPageBounds();
    Dimension d = this.page.getCanvas().getSize();
    if (this.radius != -222.0D) {
      this.radius = (this.radius * pageBounds.getWidth() / (d.getWidth() * thumbBounds.getHeight()));
    }
    if (this.offsetX != -222.0D) {
      this.offsetX = (this.offsetX * pageBounds.getWidth() / (d.getWidth() * thumbBounds.getHeight()));
    }
    if (this.offsetY != -222.0D) {
      this.offsetY = (this.offsetY * pageBounds.getHeight() / (d.getHeight() * thumbBounds.getWidth()));
    }
  }
  
  public double getRadius()
  {
    return this.radius;
  }
  
  public boolean isDirty()
  {
    return this.dirty;
  }
  
  /**
   * Marks the shadow dirty and the canvas modified only when the fraction actually changes.
   */
  public void setRadius(int radiusPixels)
  {
    double r = radiusPixels / getPageBounds().getWidth();
    if (this.radius != r)
    {
      this.dirty = true;
      this.page.getCanvas().setModified(true);
    }
    this.radius = r;
  }
  
  public float getOpacity()
  {
    return this.opacity;
  }
  
  public void setOpacity(float newOpacity)
  {
    if (this.opacity != newOpacity)
    {
      this.dirty = true;
      this.page.getCanvas().setModified(true);
    }
    this.opacity = newOpacity;
  }
  
  public int getOffsetXPixels()
  {
    if (this.offsetX == -222.0D)
    {
      this.offsetX = (5.0D / getPageBounds().getWidth());
      return 5;
    }
    return (int)(this.offsetX * getPageBounds().getWidth());
  }
  
  public int getOffsetYPixels()
  {
    if (this.offsetY == -222.0D)
    {
      this.offsetY = (5.0D / getPageBounds().getHeight());
      return 5;
    }
    return (int)(this.offsetY * getPageBounds().getHeight());
  }
  
  /**
   * Marks the canvas modified but not the shadow dirty, unlike the radius, colour and opacity
   * setters.
   */
  public void setOffsetX(int x)
  {
    double offX = x / getPageBounds().getWidth();
    if (offX != this.offsetX) {
      this.page.getCanvas().setModified(true);
    }
    this.offsetX = offX;
  }
  
  public void setOffsetY(int y)
  {
    double offY = y / getPageBounds().getHeight();
    if (this.offsetY != offY) {
      this.page.getCanvas().setModified(true);
    }
    this.offsetY = offY;
  }
  
  public int getMaxBlur()
  {
    return 260;
  }
  
  public Color getShadowColor()
  {
    return this.shadowColor;
  }
  
  public void setShadowColor(Color newColor)
  {
    // Compares object references, so an equal colour held in a different Color instance still
    // counts as a change.
    if (this.shadowColor != newColor)
    {
      this.dirty = true;
      this.page.getCanvas().setModified(true);
    }
    this.shadowColor = newColor;
  }
  
  public Layer getOwner()
  {
    return this.page;
  }
  
  /**
   * Reuses the low-resolution file on disk when one exists. When there is no mask file, no such
   * file, or a load error, the shadow is generated from the shape.
   */
  protected BufferedImage loadOrCreateImage()
  {
    try
    {
      if (this.maskFile != null)
      {
        File f = getLowResFile();
        if (f.exists()) {
          return ImageScaler.loadImage(f);
        }
      }
    }
    catch (Exception ex2)
    {
      ex2.printStackTrace();
    }
    BufferedImage img = createShadowImage();
    return img;
  }
  
  public void refreshCrop()
  {
    // The rebuild runs at minimum priority on a new thread, which repaints the canvas when done;
    // waitForScaling joins the most recent thread.
    this.scaleThread = new MyScaleThread();
    this.scaleThread.setPriority(1);
    this.scaleThread.start();
    updateShape();
  }
  
  public void waitForScaling()
    throws Exception
  {
    if (this.scaleThread != null) {
      this.scaleThread.join();
    }
  }
  
  /**
   * Unlike reloadImage, always regenerates from the shape, ignoring any file on disk.
   */
  public void refreshShadow()
  {
    synchronized (this)
    {
      setImage(createShadowImage());
    }
    this.frameBounds = computeBounds();
  }
  
  public void applyShapeName(String shapeName)
  {
    this.clipShape = this.shapeArea.shapeForType(shapeName);
    refreshShadow();
    setDirty(true);
  }
  
  protected double getDefaultBounds()
  {
    return 0.0D;
  }
  
  /**
   * Builds the on-screen shadow at display scale and returns null after reporting an
   * OutOfMemoryError.
   */
  private synchronized BufferedImage createShadowImage()
  {
    try
    {
      Rectangle2D frameBounds = computeBounds();
      // Type 2 is TYPE_INT_ARGB; the size equals computeBounds, which pads the page by four times
      // the radius in each dimension.
      BufferedImage img = new BufferedImage((int)frameBounds.getWidth(), 
        (int)frameBounds.getHeight(), 2);
      Graphics2D graphics = img.createGraphics();
      
      graphics.setColor(this.shadowColor);
      // Rule 3 is SRC_OVER, so the filled shape carries the shadow opacity in its alpha.
      graphics.setComposite(AlphaComposite.getInstance(3, this.opacity));
      
      // Clearing to a fully transparent version of the shadow colour gives transparent edges the
      // same hue, so blurring does not darken them toward black.
      graphics.setBackground(new Color(this.shadowColor.getRed(), this.shadowColor.getGreen(), this.shadowColor.getBlue(), 0));
      graphics.clearRect(0, 0, img.getWidth(), img.getHeight());
      
      // Refreshes clipShape first, from the current text outline for text layers or through
      // updateShape otherwise.
      if ((this.page instanceof TextLayer2))
      {
        TextLayer2 textLayer = (TextLayer2)this.page;
        TextLayer text = textLayer.getTextStyle();
        this.clipShape = text.getOutline();
      }
      else
      {
        updateShape();
      }
      Rectangle bounds = this.clipShape.getBounds();
      
      int blurRadius = getRadiusPixels();
      
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Moves the shape so its bounding box starts two radii in from the top-left, leaving room
      // for the blur to spread. Example: bounds.x 40 with radius 18 translate by 36 - 40 = -4.
      graphics.translate(blurRadius * 2 - bounds.x + getDefaultBounds(), blurRadius * 2 - bounds.y + getDefaultBounds());
      graphics.fill(this.clipShape);
      graphics.dispose();
      
      // The user mask is applied only when the page colour is fully transparent.
      if ((this.userMaskFile != null) && (this.page.getColorValue().getAlpha() == 0)) {
        try
        {
          // The result equals the shape's bounds moved to the same two-radius margin the shape was
          // filled at.
          bounds.setRect(bounds.getX() + blurRadius * 2 - bounds.x, bounds.getY() + blurRadius * 2 - bounds.y, bounds.getWidth(), bounds.getHeight());
          img = applyMask(img, bounds, true, false);
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      // Test-only: the image is encoded to a throwaway in-memory stream and the bytes are
      // discarded.
      if (AppSettings.testEncoding) {
        try
        {
          ImageScaler.writeJpeg(img, new ByteArrayOutputStream(), 1.0F);
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      // Clamped to at least one pixel so a blur kernel can still be built.
      int radius = getRadiusPixels();
      if (radius < 1) {
        radius = 1;
      }
      BlurKernels bk = new BlurKernels(radius);
      
      Kernel[] kernels = bk.getKernels();
      ConvolveOp hop = new ConvolveOp(kernels[0]);
      ConvolveOp vop = new ConvolveOp(kernels[1]);
      DualConvolveOp dop = new DualConvolveOp(hop, vop);
      
      // The two kernels from BlurKernels run as two passes combined by DualConvolveOp.
      return dop.filter(img, null);
    }
    catch (OutOfMemoryError ex)
    {
      this.page.getCanvas().getEditor().handleOutOfMemory();
    }
    return null;
  }
  
  /**
   * Example: normalized width 0.5 on an 8-unit template gives 0.5 × 8 × 250 = 1000 pixels.
   */
  private Shape createScaledShape()
  {
    double height = this.page.getCanvas().getTemplateHeight();
    double width = this.page.getCanvas().getTemplateWidth();
    Rectangle2D layerBounds = this.page.getNormalizedBounds();
    Dimension scaledSize = new Dimension((int)(layerBounds.getWidth() * width * 250.0D), 
      (int)(layerBounds.getHeight() * height * 250.0D));
    
    Shape useShape = null;
    if ((this.clipShape instanceof Rectangle2D))
    {
      useShape = new Rectangle2D.Double(0.0D, 0.0D, scaledSize.getWidth(), 
        scaledSize.getHeight());
    }
    else if ((this.clipShape instanceof Ellipse2D))
    {
      useShape = new Ellipse2D.Double(0.0D, 0.0D, scaledSize.getWidth(), 
        scaledSize.getHeight());
    }
    else
    {
      // Other shapes are scaled by target size over current bounds without moving the origin;
      // renderToDisk later subtracts the scaled bounds' offset.
      Rectangle2D bounds = this.clipShape.getBounds2D();
      AffineTransform transform = new AffineTransform();
      transform.scale(scaledSize.getWidth() / bounds.getWidth(), 
        scaledSize.getHeight() / bounds.getHeight());
      useShape = new GeneralPath(this.clipShape);
      ((GeneralPath)useShape).transform(transform);
    }
    return useShape;
  }
  
  /**
   * Builds the full-resolution shadow and saves it, then writes the current preview image as the
   * low-resolution file. Finally commitFiles renames everything to a fresh base name.
   */
  public void renderToDisk() throws Exception
  {
    int blurPixels = computeBlurPixels();
    Dimension canvasSize = getRenderDimension(blurPixels);
    BufferedImage image = new BufferedImage(canvasSize.width, 
      canvasSize.height, 2);
    Graphics2D graphics = image.createGraphics();
    graphics.setComposite(AlphaComposite.getInstance(3, this.opacity));
    
    graphics.setColor(this.shadowColor);
    graphics.setBackground(new Color(this.shadowColor.getRed(), this.shadowColor.getGreen(), this.shadowColor.getBlue(), 0));
    graphics.clearRect(0, 0, canvasSize.width, canvasSize.height);
    
    Shape shapeToDraw = createScaledShape();
    Rectangle2D bounds2D = shapeToDraw.getBounds2D();
    
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Same two-blur-radius margin as in createShadowImage, measured in render pixels.
    graphics.translate(blurPixels * 2 - bounds2D.getX() + getDefaultBounds(), blurPixels * 2 - bounds2D.getY() + getDefaultBounds());
    graphics.fill(shapeToDraw);
    graphics.dispose();
    
    if ((this.userMaskFile != null) && (this.page.getColorValue().getAlpha() == 0)) {
      try
      {
        bounds2D.setRect(bounds2D.getX() + blurPixels * 2 - bounds2D.getX(), bounds2D.getY() + blurPixels * 2 - bounds2D.getY(), bounds2D.getWidth(), bounds2D.getHeight());
        image = applyMask(image, bounds2D, true, true);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    if (AppSettings.testEncoding) {
      try
      {
        ImageScaler.writeJpeg(image, new ByteArrayOutputStream(), 1.0F);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    // Non-text shadows are shrunk to 0.3 before blurring; the blur radius shrinks with them, e.g.
    // 30 pixels becomes 9.
    double shadowScale = (this.page instanceof TextLayer2) ? 1.0F : 0.3F;
    if (shadowScale != 1.0D)
    {
      AffineTransform transform = AffineTransform.getScaleInstance(shadowScale, shadowScale);
      AffineTransformOp scaleTransformOp = new AffineTransformOp(transform, null);
      image = scaleTransformOp.filter(image, null);
    }
    if (blurPixels > 0)
    {
      blurPixels = (int)Math.round(blurPixels * shadowScale);
      if (blurPixels < 1) {
        blurPixels = 1;
      }
      BlurKernels bk = new BlurKernels(blurPixels);
      
      Kernel[] kernels = bk.getKernels();
      ConvolveOp hop = new ConvolveOp(kernels[0]);
      ConvolveOp vop = new ConvolveOp(kernels[1]);
      DualConvolveOp dop = new DualConvolveOp(hop, vop);
      image = dop.filter(image, null);
    }
    // saveImages overwrites the alpha channel of this image in place, so it is discarded right
    // after.
    saveImages(image);
    image.flush();
    image = null;
    
    File lrf = getLowResFile();
    synchronized (this)
    {
      // Files are committed and dirty cleared only when a preview image exists.
      if ((this.image != null) && (lrf != null))
      {
        ImageScaler.writeJpeg(this.image, lrf, 0.95F);
        
        this.dirty = false;
        
        commitFiles();
      }
    }
  }
  
  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }
  
  /**
   * Writes a mask JPEG at quality 1.0 built from the shadow's alpha, then an opaque colour copy at
   * 0.95. Both are rotated by the page rotation, with white filling the exposed corners.
   */
  protected void saveImages(BufferedImage image)
    throws Exception
  {
    File hrFile = getHighResFile();
    File hrMaskFile = getHighResMaskFile();
    Graphics2D g = null;
    BufferedImage hrMaskImage = null;
    BufferedImage colorFree = null;
    try
    {
      hrMaskImage = new AlphaInverter(image, Color.black).invert();
      if (hrMaskImage != null)
      {
        if (this.page.getRotation() != 0.0F) {
          hrMaskImage = ImageScaler.rotateImage(hrMaskImage, this.page.getRotation(), 
            Color.white);
        }
        ImageScaler.writeJpeg(hrMaskImage, hrMaskFile, 1.0F);
        hrMaskImage.flush();
        hrMaskImage = null;
      }
      // Sets every alpha sample to 255, making the image fully opaque before it is copied.
      WritableRaster alphaRaster = image.getAlphaRaster();
      if (alphaRaster != null)
      {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        for (int ix = 0; ix < pixels.length; ix++) {
          pixels[ix] = 255;
        }
        alphaRaster.setPixels(0, 0, image.getWidth(), image.getHeight(), 
          pixels);
      }
      // Type 1 is TYPE_INT_RGB, which has no alpha channel.
      colorFree = new BufferedImage(image.getWidth(), image.getHeight(), 1);
      g = (Graphics2D)colorFree.getGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      g = null;
      if (this.page.getRotation() != 0.0F) {
        colorFree = ImageScaler.rotateImage(colorFree, this.page.getRotation(), 
          Color.white);
      }
      ImageScaler.writeJpeg(colorFree, hrFile, 0.95F);
    }
    finally
    {
      if (g != null) {
        g.dispose();
      }
      if (hrMaskImage != null) {
        hrMaskImage.flush();
      }
      if (colorFree != null) {
        colorFree.flush();
      }
    }
  }
  
  /**
   * Moves the HR, HR mask and LR files to names built from a new timestamp base. maskFile switches
   * to that base only if every rename that was attempted succeeds; otherwise the earlier renames
   * are attempted in reverse.
   */
  protected void commitFiles()
  {
    File dir = this.page.getCanvas().getDirectory();
    
    File newMaskFile = new File(dir, String.valueOf(System.currentTimeMillis()));
    
    File hrFile = getHighResFile();
    File hrMaskFile = getHighResMaskFile();
    File lrFile = getLowResFile();
    // With none of the three files present, nothing is renamed and maskFile is kept.
    if ((!hrFile.exists()) && (!hrMaskFile.exists()) && (!lrFile.exists())) {
      return;
    }
    boolean success = true;
    if (hrFile.exists()) {
      success = hrFile.renameTo(new File(hrFile.getParentFile(), "HR_" + newMaskFile.getName()));
    }
    if (!success)
    {
      new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
      return;
    }
    if (hrMaskFile.exists()) {
      success = hrMaskFile.renameTo(new File(hrFile.getParentFile(), "HR_" + newMaskFile.getName() + "_mask"));
    }
    if (!success)
    {
      new File(hrFile.getParentFile(), "HR_" + newMaskFile.getName()).renameTo(hrFile);
      new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
      return;
    }
    if (lrFile.exists()) {
      success = lrFile.renameTo(new File(newMaskFile.getParentFile(), 
        "LR_" + newMaskFile.getName()));
    }
    if (!success)
    {
      hrFile.renameTo(getHighResFile());
      hrMaskFile.renameTo(getHighResMaskFile());
      new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
      return;
    }
    this.maskFile = newMaskFile;
  }
  
  public void ensureFiles()
  {
    // Dropping the base makes the next file lookup choose a fresh timestamp name.
    this.maskFile = null;
  }
  
  /**
   * Generates a millisecond timestamp name in the canvas directory. It repeats until neither the
   * LR_ nor the HR_ file for that name exists, and caches the result in maskFile.
   */
  File getOrCreateBaseFile()
  {
    if (this.maskFile != null) {
      return this.maskFile;
    }
    File dir = this.page.getCanvas().getDirectory();
    
    File newMaskFile = new File(dir, String.valueOf(System.currentTimeMillis()));
    while ((new File(newMaskFile.getParentFile(), "LR_" + newMaskFile.getName()).exists()) || 
      (new File(newMaskFile.getParentFile(), "HR_" + newMaskFile.getName()).exists())) {
      newMaskFile = new File(newMaskFile.getParentFile(), 
        String.valueOf(System.currentTimeMillis()));
    }
    this.maskFile = newMaskFile;
    return this.maskFile;
  }
  
  public File getHighResFile()
  {
    File baseFile = getOrCreateBaseFile();
    File f = new File(baseFile.getParentFile(), "HR_" + baseFile.getName());
    return f;
  }
  
  public File getHighResMaskFile()
  {
    File hrf = getHighResFile();
    File hrMaskFile = new File(hrf.getParentFile(), hrf.getName() + "_mask");
    return hrMaskFile;
  }
  
  public File getLowResFile()
  {
    File baseFile = getOrCreateBaseFile();
    File lrfile = new File(baseFile.getParentFile(), "LR_" + baseFile.getName());
    return lrfile;
  }
  
  public boolean containsPoint(Point mousePoint)
  {
    return false;
  }
  
  public Rectangle2D getDisplayBounds()
  {
    return computeBounds();
  }
  
  /**
   * Example: page bounds (100, 50, 200, 100), radius 18 and offsets 5 give (69, 19, 272, 172).
   * Calling this while the fields are unset stores their defaults.
   */
  public Rectangle2D computeBounds()
  {
    Rectangle2D pageBounds = this.page.getDisplayBounds();
    
    double rad = getRadiusPixels();
    double xOffs = getOffsetXPixels();
    double yOffs = getOffsetYPixels();
    
    return new Rectangle2D.Double(pageBounds.getX() + xOffs - rad * 2.0D, pageBounds.getY() + yOffs - rad * 2.0D, 
      pageBounds.getWidth() + rad * 4.0D, pageBounds.getHeight() + rad * 4.0D);
  }
  
  /**
   * Example: a 1000 by 600 pixel layer with a blur of 20 gives 1080 by 680, one blur radius times
   * four of padding per dimension.
   */
  protected Dimension getRenderDimension(int blurPixels)
  {
    double height = this.page.getCanvas().getTemplateHeight();
    double width = this.page.getCanvas().getTemplateWidth();
    Rectangle2D layerBounds = this.page.getNormalizedBounds();
    
    int dpiWidth = (int)(layerBounds.getWidth() * width * 250.0D);
    int dpiHeight = (int)(layerBounds.getHeight() * height * 250.0D);
    
    return new Dimension(dpiWidth + blurPixels * 4, dpiHeight + blurPixels * 4);
  }
  
  /**
   * Example: radius 0.03, template width 8 and normalized width 0.5 give 0.03 × 1000 = 30 pixels.
   */
  protected int computeBlurPixels()
  {
    double templateWidth = this.page.getCanvas().getTemplateWidth();
    double flushPageWidth = templateWidth * 250.0D;
    Rectangle2D pageBounds = this.page.getNormalizedBounds();
    
    double relativeWidth = flushPageWidth * pageBounds.getWidth();
    return (int)(this.radius * relativeWidth);
  }
  
  /**
   * Radius and offsets are written as stored fractions; ImageMaskFile may pick a new base name
   * when none is set yet.
   */
  public void writeXml(Document doc, Element container, boolean background, boolean clientOnly)
    throws ParserConfigurationException, IOException
  {
    container.appendChild(XmlUtils.createElementNode(doc, "ShadowColorR", String.valueOf(this.shadowColor.getRed())));
    container.appendChild(XmlUtils.createElementNode(doc, "ShadowColorG", String.valueOf(this.shadowColor.getGreen())));
    container.appendChild(XmlUtils.createElementNode(doc, "ShadowColorB", String.valueOf(this.shadowColor.getBlue())));
    container.appendChild(XmlUtils.createElementNode(doc, "ShadowOpacity", String.valueOf(this.opacity)));
    container.appendChild(XmlUtils.createElementNode(doc, "OffsetX", String.valueOf(this.offsetX)));
    container.appendChild(XmlUtils.createElementNode(doc, "OffsetY", String.valueOf(this.offsetY)));
    container.appendChild(XmlUtils.createElementNode(doc, "Radius", String.valueOf(this.radius)));
    container.appendChild(XmlUtils.createElementNode(doc, "ImageMaskFile", getOrCreateBaseFile()));
    container.appendChild(XmlUtils.createElementNode(doc, "UserMaskFile", this.userMaskFile == null ? "" : this.userMaskFile.getAbsolutePath()));
    container.appendChild(XmlUtils.createElementNode(doc, "UserMaskRotation", String.valueOf(this.userMaskRotation)));
  }
  
  /**
   * Rebuilds the outer shadow's image off the painting thread.
   */
  protected class MyScaleThread extends Thread
  {
    public boolean active = false;
    final ShadowLayer owner;
    
    protected MyScaleThread() {
    	owner = ShadowLayer.this;
    }
    
    public void run()
    {
      try
      {
        // Holding the owner's lock keeps this swap from interleaving with reloadImage or
        // refreshShadow.
        synchronized (owner)
        {
          owner.setImage(ShadowLayer.createShadowImageFor(owner));
        }
        if (owner.page.getCanvas() != null) {
          owner.page.getCanvas().repaint();
        }
      }
      catch (OutOfMemoryError ex)
      {
        ex.printStackTrace();
        owner.page.getCanvas().getEditor().handleOutOfMemory();
        return;
      }
    }
    
    public void cancel()
    {
      stop();
    }
  }
  
  static BufferedImage createShadowImageFor(ShadowLayer shadow)
  {
    return shadow.createShadowImage();
  }
  
}
