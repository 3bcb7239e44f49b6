/*
 * Shows one picture inside a shaped slot on a page layer, and reads and writes the slot's settings
 * as XML elements. A slot is built from page bounds and a crop mask, or from an XML element.
 * reloadImage then shows a low- or high-res picture at once and starts a background MyScaleThread.
 * That thread scales the picture, inverts it if the proof flag is set, applies the user mask and
 * rotates it, then swaps the result into the image field while holding the slot's monitor.
 * paintImage draws image under the same lock, so image, frameBounds and needsReload are the state
 * shared between the paint path and the scaling thread.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.projectionsales.ProjectionStudioPage;
import com.torberel.client.registration.Registration;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.OrderOption;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Listens for crop-mask saves so the canvas can repaint when this slot's crop changes elsewhere.
 */
public class ImageSlot
  implements CropMask.CropSetSavedNotify
{
  /**
   * Fill colour for a highlighted slot; GRAY_COLOR is left set on the graphics afterwards.
   */
  public static final Color GRAY_COLOR = Color.gray;
  public static final Color DARK_GRAY_COLOR = Color.darkGray;
  /**
   * Generated HR_ file in the canvas directory; while it is set, the scaling thread runs at
   * maximum priority.
   */
  protected File maskFile = null;
  protected File frameFile = null;
  protected File userMaskFile = null;
  /**
   * Degrees by which applyMask rotates the padded user mask before scaling it to the crop bounds.
   */
  protected float userMaskRotation = 0.0F;
  /**
   * Refitted to the page display bounds by updateShape before most uses.
   */
  protected Shape clipShape = null;
  /**
   * Current bitmap; swapped only through setImage, which flushes the previous one.
   */
  protected BufferedImage image = null;
  protected ImageItem picture = null;
  protected CropMask cropSet = null;
  protected Thread scaleThread = null;
  /**
   * Screen rectangle where image is drawn; null until reloadImage runs, and paintImage skips
   * drawing while it is null.
   */
  protected Rectangle2D frameBounds = null;
  protected ImageProject albumContext = null;
  /**
   * Only stored and written back to XML here; drawing positions come from computeImageBounds.
   */
  protected Rectangle2D imageBounds = null;
  protected boolean highlighted = false;
  protected Layer page = null;
  protected float borderWidth = 1.0F;
  protected Color borderColor = Color.black;
  protected boolean templateMode = false;
  protected String imageName = null;
  protected boolean holdsImage = true;
  /**
   * Lists of OrderOption read from CropService and ImageService elements; set to null when the
   * picture is released.
   */
  protected ArrayList cropServices = null;
  protected ArrayList imageServices = null;
  protected ImageAreaShape shapeArea = null;

  /**
   * True from a reload request until the scaling thread installs its result; while true,
   * paintImage stretches the unscaled image into unrotated bounds.
   */
  private boolean needsReload = false;
  protected String borderText = null;
  /**
   * Starts at 1x1, so the first paint of a slot much larger than that, when needsReload is false
   * and the canvas is not rendering, triggers refreshCrop.
   */
  private Rectangle2D lastBounds = new Rectangle2D.Double(0.0D, 0.0D, 1.0D, 1.0D);
  private static final int MASK_PADDING = 5;

  /**
   * Registers for crop-save notices, fits the clip shape to the page, then starts loading the
   * picture if one is given.
   */
  public ImageSlot(Rectangle2D bounds, Shape shape, Layer page, ImageItem picture, CropMask cropSet, ImageProject albumContext)
  {
    this.imageBounds = bounds;
    this.clipShape = shape;
    this.shapeArea = new ImageAreaShape(shape, this);
    this.page = page;
    this.picture = picture;
    this.borderWidth = 1.0F;
    this.cropSet = cropSet;
    this.albumContext = albumContext;

    if (cropSet != null) {
      cropSet.addListener(this);
    }

    ensureFiles();
    updateShape();
    reloadImage();
  }

  /**
   * Restores a slot from XML; numeric elements such as ImageX must hold parseable text, or the
   * constructor throws.
   */
  public ImageSlot(ImageProject albumContext, Element slot, Layer page, boolean templateMode)
    throws Exception
  {
    this.albumContext = albumContext;
    this.page = page;
    this.templateMode = templateMode;

    String imageName = XmlUtils.getElementText(slot, "Image");
    this.imageName = imageName;

    // Outside template mode the picture is looked up by key, and its crop by the numeric
    // CropSetID; a non-numeric id makes the Long constructor throw.
    if ((imageName != null) && (!templateMode)) {
      this.picture = albumContext.getImageByKey(imageName);
      String cropSetId = XmlUtils.getElementText(slot, "CropSetID");

      if ((cropSetId != null) && (this.picture != null)) {
        this.cropSet = this.picture.findCropById(new Long(cropSetId));

        // Falls back to an embedded TemplateCropSet when the picture has no crop with that id;
        // getElementsByTagName searches all descendants, so one nested under ImageData is found.
        if (this.cropSet == null && slot.getElementsByTagName("TemplateCropSet").getLength() > 0) {
          this.cropSet = CropMask.fromElement(
            (Element)slot.getElementsByTagName("TemplateCropSet").item(0));
        }

        if (this.cropSet != null) {
          this.cropSet.addListener(this);
        }
      }
    } else if ((templateMode) && 
      (XmlUtils.getElementText(slot, "TemplateImageName") != null)) {
      this.picture = new ImageItem(slot, albumContext);
      this.imageName = this.picture.getName();
      this.cropSet = CropMask.fromElement(
        (Element)slot.getElementsByTagName("TemplateCropSet").item(0));
      if (this.cropSet != null)
      {
        this.cropSet.addListener(this);
      }
    }

    // Service lists are read only when an image name is known.
    if (this.imageName != null) {
      NodeList services = slot.getElementsByTagName("ImageService");

      if ((services != null) && (services.getLength() > 0)) {
        this.imageServices = new ArrayList();
        int numServices = services.getLength();
        for (int i = 0; i < numServices; ++i) {
          OrderOption opt = new OrderOption(
            XmlUtils.getElementText((Element)services.item(i), "description"), 
            XmlUtils.getElementText((Element)services.item(i), "id"));
          this.imageServices.add(opt);
        }
      }

      services = slot.getElementsByTagName("CropService");

      // A crop service whose id equals the lab's standard flag sets the standard flag on the crop
      // set; otherwise a match with the proof flag sets the proof flag.
      Lab lab = page.getCanvas().getEditor().getAppSettings();
      String defLab = lab == null ? null : lab.getStandardFlag();
      String altLab = lab == null ? null : lab.getProofFlag();

      if ((services != null) && (services.getLength() > 0)) {
        this.cropServices = new ArrayList();
        int numServices = services.getLength();
        for (int i = 0; i < numServices; ++i) {
          OrderOption opt = new OrderOption(
            XmlUtils.getElementText((Element)services.item(i), "description"), 
            XmlUtils.getElementText((Element)services.item(i), "id"));
          if ((opt.getOptionId().equals(defLab)) && (this.cropSet != null))
            this.cropSet.setStandardFlag(true);
          else if ((opt.getOptionId().equals(altLab)) && (this.cropSet != null)) {
            this.cropSet.setProofFlag(true);
          }
          this.cropServices.add(opt);
        }
      }
    }

    double x = Double.parseDouble(XmlUtils.getElementText(slot, "ImageX"));
    double y = Double.parseDouble(XmlUtils.getElementText(slot, "ImageY"));
    double width = Double.parseDouble(XmlUtils.getElementText(slot, "ImageWidth"));
    double height = Double.parseDouble(XmlUtils.getElementText(slot, "ImageHeight"));
    this.imageBounds = new Rectangle2D.Double(x, y, width, height);

    String maskFilePath = XmlUtils.getElementText(slot, "ImageMaskFile");
    if ((maskFilePath != null) && (!"".equals(maskFilePath))) {
      this.maskFile = page.getCanvas().resolveFile(maskFilePath);
    }
    String frameFilePath = XmlUtils.getElementText(slot, "ImageFrameFile");
    if ((frameFilePath != null) && (!"".equals(frameFilePath))) {
      this.frameFile = page.getCanvas().resolveFile(frameFilePath);
    }

    String userMaskPath = XmlUtils.getElementText(slot, "UserMaskFile");
    if ((userMaskPath != null) && (!"".equals(userMaskPath))) {
      this.userMaskFile = page.getCanvas().resolveFile(userMaskPath); 
      // Forces the user mask into a Masks subdirectory: /a/b/m.png becomes /a/b/Masks/m.png, while
      // /a/Masks/m.png is kept as is.
      if (!this.userMaskFile.getParentFile().getName().equals("Masks")) {
        this.userMaskFile = new File(new File(this.userMaskFile.getParentFile(), "Masks"), this.userMaskFile.getName());
      }
    }

    String rotationText = XmlUtils.getElementText(slot, "UserMaskRotation");
    if (rotationText != null) {
      this.userMaskRotation = Float.parseFloat(rotationText);
    }

    String borderString = XmlUtils.getElementText(slot, "Border");
    this.borderText = borderString;

    Element borderElement = (Element)slot.getElementsByTagName("Border").item(0);

    if (borderElement != null) {
      // Example: 0.01 on an 800x600 display gives 0.01*600 = 6 units; a width of 3 stays 3, and 0
      // is kept and draws no border.
      float rawWidth = Float.parseFloat(borderString);
      // very small values are a fraction of the page size
      if (rawWidth < 0.05D && rawWidth > 0.0F) {
        Rectangle2D drawBounds = getPageBounds();
        this.borderWidth = (float)(rawWidth * Math.min(drawBounds.getWidth(), drawBounds.getHeight()));
      } else {
        this.borderWidth = rawWidth;
      }
      int red = Integer.parseInt(borderElement.getAttribute("ColorR"));
      int green = Integer.parseInt(borderElement.getAttribute("ColorG"));
      int blue = Integer.parseInt(borderElement.getAttribute("ColorB"));
      this.borderColor = new Color(red, green, blue);
    }

    String holdString = XmlUtils.getElementText(slot, "HoldsImage");
    // Only the literal text "false" clears the flag; a missing element or any other text keeps it
    // true.
    this.holdsImage = (!"false".equals(holdString));

    this.shapeArea = new ImageAreaShape(
      (Element)slot.getElementsByTagName("ImageAreaShape").item(0), this);

    // Takes the unfitted shape first; updateShape then refits it to the page bounds.
    this.clipShape = this.shapeArea.getShape();

    updateShape();

    // Templates keep only their layout; no bitmap is loaded for them.
    if (!templateMode) {
      reloadImage();
    }
  }

  /**
   * For subclasses that fill in the fields themselves; nothing is initialised beyond the field
   * defaults.
   */
  protected ImageSlot()
  {
  }

  /**
   * Replaces each file reference that is already set with a fresh unique name; references that are
   * null stay null.
   */
  public void ensureFiles() {
    if (this.frameFile != null)
    {
      createFrameFile();
    }

    if (this.maskFile != null)
    {
      createMaskFile();
    }
  }

  /**
   * Called at the start of most paint and hit paths so that page moves or resizes are reflected in
   * the clip.
   */
  public void updateShape()
  {
    this.clipShape = this.shapeArea.fitToBounds(getPageBounds());
  }

  /**
   * Sets the clip directly from the named shape without fitting it; the next updateShape call
   * refits from the shape area.
   */
  public void applyShapeName(String name)
  {
    this.clipShape = this.shapeArea.shapeForType(name);
  }

  public Shape getShape()
  {
    return this.clipShape;
  }

  public Shape getBaseShape()
  {
    return this.shapeArea.copyShape();
  }

  /**
   * Stores the new base shape in the shape area, then refits the clip to the page.
   */
  public void setShape(Shape newShape)
  {
    this.shapeArea.setShape(newShape);
    updateShape();
  }

  public Shape getClipShape()
  {
    return this.clipShape;
  }

  public Rectangle2D getPageBounds()
  {
    return this.page.getDisplayBounds();
  }

  /**
   * Synchronized so the scaling thread cannot swap or flush image mid-draw; nothing is drawn while
   * the page has a positive handle or is selected.
   */
  public synchronized void paintImage(Graphics2D g2)
  {
    try {
      Shape oldClip = g2.getClip();

      if ((this.image == null) || 
        (this.clipShape == null) || 
        (this.frameBounds == null) || (this.cropSet == null)) {
        return;
      }
      updateShape();

      if ((this.page.getHandle() > 0) || (this.page.isSelected())) {
        return;
      }
      g2.clip(this.clipShape);

      // Passing !needsReload uses unrotated bounds while the stretched placeholder is shown, and
      // rotated bounds once the pre-rotated scaled image is installed.
      this.frameBounds = computeImageBounds(!this.needsReload);

      // Both dimensions must change by more than 2: from 200x150 to 210x160 refreshes the crop,
      // but to 210x151 does not.
      if ((Math.abs(this.lastBounds.getWidth() - this.frameBounds.getWidth()) > 2.0D) && (Math.abs(this.lastBounds.getHeight() - this.frameBounds.getHeight()) > 2.0D) && (!this.needsReload) && (!this.page.getCanvas().isRendering()))
      {
        refreshCrop();
      }
      this.lastBounds.setFrame(this.frameBounds);

      AffineTransform dt = null;

      // The scaled image is already rotated, so the graphics are turned back around the page
      // centre; the returned transform is restored afterwards.
      if ((this.page.getRotation() != 0.0F) && (!this.needsReload)) {
        dt = rotateGraphics(g2, -this.page.getRotation());
      }

      if (this.page.getRotation() != 0.0F) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
          RenderingHints.VALUE_ANTIALIAS_ON);
      }
      // Before scaling finishes the unscaled image is stretched into the bounds; afterwards the
      // scaled image is drawn at its own pixel size.
      if (this.needsReload) {
        this.frameBounds = computeImageBounds(!this.needsReload);
        g2.drawImage(this.image, 
          Math.round((float)this.frameBounds.getX()), 
          Math.round((float)this.frameBounds.getY()), 
          Math.round((float)this.frameBounds.getWidth()), 
          Math.round((float)this.frameBounds.getHeight()), 
          null);
      } else {
        g2.drawImage(this.image, 
          Math.round((float)this.frameBounds.getX()), 
          Math.round((float)this.frameBounds.getY()), 
          Math.round(this.image.getWidth()), 
          Math.round(this.image.getHeight()), 
          null);
      }

      if (dt != null) {
        g2.setTransform(dt);
      }

      g2.setClip(oldClip);
    } catch (OutOfMemoryError err) {
      this.page.getCanvas().getEditor().handleOutOfMemory();
    }
  }

  /**
   * Returns the transform as it was before rotating, so the caller can undo the rotation with
   * setTransform.
   */
  protected AffineTransform rotateGraphics(Graphics2D g2, float rotation)
  {
    Rectangle2D bounds = this.page.getDisplayBounds();
    double radrot = Math.toRadians(rotation);

    double hwidth = bounds.getX() + bounds.getWidth() / 2.0D;
    double hheight = bounds.getY() + bounds.getHeight() / 2.0D;

    AffineTransform transform = g2.getTransform();
    g2.rotate(radrot, hwidth, hheight);
    return transform;
  }

  /**
   * Draws a red X across the clip bounds when the slot takes images but none is loaded.
   */
  public void paintPlaceholder(Graphics2D g2)
  {
    if ((this.image != null) || (!this.holdsImage)) return;

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
      RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(Color.red);
    g2.setStroke(new BasicStroke(1.0F));

    Rectangle bounds = this.clipShape.getBounds();
    g2.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
    g2.drawLine(bounds.x + bounds.width, bounds.y, bounds.x, bounds.y + bounds.height);
  }

  public void paintContent(Graphics2D g2)
  {
    updateShape();

    // A positive page handle suppresses both highlight and border.
    if (this.page.getHandle() > 0) return;
    if (this.highlighted) {
      g2.setColor(DARK_GRAY_COLOR);
      g2.fill(this.clipShape);
      g2.setColor(GRAY_COLOR);
    }
    paintBorder(g2);
  }

  /**
   * Draws only borders wider than 0.5 page units, converting the width to screen units with the
   * canvas.
   */
  private void paintBorder(Graphics2D g2)
  {
    DigitalTemplatePanel canvas = this.page.getCanvas();
    if (this.borderWidth > 0.5D) {
      Stroke oldStroke = g2.getStroke();
      g2.setStroke(new BasicStroke(canvas.toScreenHeight(this.borderWidth)));
      g2.setColor(this.borderColor);
      Shape shape = getClipShape();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
        RenderingHints.VALUE_ANTIALIAS_ON);
      g2.draw(shape);
      g2.setStroke(oldStroke);
    }
  }

  /**
   * Highlight is cleared even when the same picture is set again. Releasing the old picture drops
   * its crop set, so reloadImage creates a new one for the new picture.
   */
  public void setPicture(ImageItem picture)
  {
    this.highlighted = false;

    if (picture == this.picture) return;

    if (this.picture != null) releasePicture();
    this.picture = picture;
    this.needsReload = true;
    reloadImage();
    this.page.refreshMask(picture);
  }

  public ImageItem getPicture()
  {
    return this.picture;
  }

  public CropMask getCropSet()
  {
    return this.cropSet;
  }

  public boolean hasPicture()
  {
    if (this.picture != null) {
      return true;
    }
    return false;
  }

  /**
   * Detaches the crop set from the picture and stops listening to it; the image is flushed under
   * the monitor so paintImage never draws it mid-release.
   */
  public void releasePicture()
  {
    if ((this.cropSet != null) && (this.picture != null)) {
      this.picture.removeCropMask(this.cropSet);
      this.cropSet.removeListener(this);
    }
    this.cropSet = null;
    this.picture = null;

    synchronized (this)
    {
      setImage((BufferedImage)null);
    }

    this.imageServices = null;
    this.cropServices = null;
  }

  public Layer getPage()
  {
    return this.page;
  }

  /**
   * Re-adds the crop set only when the picture no longer lists it, so it is neither duplicated nor
   * listened to twice.
   */
  public void attachCropSet()
  {
    if ((this.cropSet == null) || (this.picture == null)) return;
    if (!this.picture.getCropMasks().contains(this.cropSet)) {
      this.picture.addCropMask(this.cropSet);
      this.cropSet.addListener(this);
    }
  }

  /**
   * Moves to the crop set returned by getNextCropSet, moving the picture entry and the listener
   * with it.
   */
  public void advanceCropSet()
  {
    if ((this.cropSet == null) || (this.picture == null)) return;
    this.picture.removeCropMask(this.cropSet);
    this.cropSet.removeListener(this);
    this.cropSet = this.cropSet.getNextCropSet();
    this.picture.addCropMask(this.cropSet);
    this.cropSet.addListener(this);
	
    // With the standard flag set, lab services are applied for one ZERO_SIZE size, and the crop
    // services become the single standard option, looked up by id or by name depending on the
    // lab's format; the proof branch does the same with applyServicesAlt.
    if (this.cropSet.hasStandardFlag()) {
      ArrayList sizes = new ArrayList();
      sizes.add(OrderContext.ZERO_SIZE);
      this.albumContext.getLab().applyServices(this.picture, this.cropSet, sizes, 
        this.albumContext.getCurrentOrder(), true);
      ArrayList newServices = new ArrayList();
      String name = this.albumContext.getLab().getStandardFlag();

      if (this.albumContext.getLab().usesNewFormat())
        newServices.add(this.albumContext.getLab().findOptionById(name));
      else {
        newServices.add(this.albumContext.getLab().findOptionByName(name));
      }
      setCropServices(newServices);
    } else if (this.cropSet.hasProofFlag()) {
      ArrayList sizes = new ArrayList();
      sizes.add(OrderContext.ZERO_SIZE);
      this.albumContext.getLab().applyServicesAlt(this.picture, this.cropSet, sizes, 
        this.albumContext.getCurrentOrder(), true);
      ArrayList newServices = new ArrayList();
      String name = this.albumContext.getLab().getProofFlag();

      if (this.albumContext.getLab().usesNewFormat())
        newServices.add(this.albumContext.getLab().findOptionById(name));
      else
        newServices.add(this.albumContext.getLab().findOptionByName(name));
      setCropServices(newServices);
    }
  }

  public boolean getHoldsImage()
  {
    return this.holdsImage;
  }

  public void refreshImage()
  {
    this.needsReload = true;
    reloadImage();
  }

  public boolean containsPoint(Point p)
  {
    updateShape();
    return this.clipShape.contains(p);
  }

  public boolean isHit(Point p)
  {
    return isHitChecked(p, true);
  }

  /**
   * The hit test is delegated to the whole page rather than the clip shape; with checkHolds set, a
   * slot that holds no image is never hit.
   */
  public boolean isHitChecked(Point p, boolean checkHolds) {
    boolean hit = false;
    if ((checkHolds) && (!this.holdsImage)) return hit;
    updateShape();
    hit = this.page.isHit(p);
    return hit;
  }

  /**
   * Does nothing without a picture. Any running scale is cancelled first so a stale result cannot
   * overwrite the new one, and a crop set is created if missing.
   */
  protected void reloadImage()
  {
    if (this.picture != null) {
      cancelScaling();
      if (this.cropSet == null) {
        this.cropSet = createCropSet();
        this.cropSet.addListener(this);
      }
      this.frameBounds = getDefaultBounds();
      // High-res is requested only when the editor is a ProjectionStudioPage and
      // Registration.isRegistered returns false for that name; otherwise the low-res image is
      // loaded.
      BufferedImage i = loadImage((this.page.getCanvas().getEditor() instanceof ProjectionStudioPage) && (!Registration.isRegistered("LP Projection Studio")));

      setImage(i);
      this.scaleThread = new MyScaleThread(i);
      // Thread priority 1 (minimum) without a mask file and 10 (maximum) with one.
      this.scaleThread.setPriority(this.maskFile == null ? 1 : 10);
      this.scaleThread.start();
    }
  }

  public void setHighlighted(boolean h)
  {
    this.highlighted = h;
  }

  public void setHoldsImage(boolean holdsImage)
  {
    this.holdsImage = holdsImage;

    // Clearing the flag also drops the current picture and its crop set.
    if (!holdsImage) releasePicture();
  }

  /**
   * Returns the picture's high-res image when highRes is true and its low-res image otherwise; an
   * exception from the crop bounds lookup is printed and does not stop the load.
   */
  protected BufferedImage loadImage(boolean highRes) {
    Rectangle2D bounds = null;
    BufferedImage bi;
    if ((this.cropSet != null) && (this.cropSet.hasStandardFlag()))
    {
      if (highRes) bi = this.picture.getHighResImage(); else
        bi = this.picture.getLowResImage();
    }
    else {
      if (highRes) bi = this.picture.getHighResImage(); else {
        bi = this.picture.getLowResImage();
      }
    }
    if (this.maskFile != null)
      try {
        bounds = this.cropSet.getBoundsFor(new Dimension(bi.getWidth(), bi.getHeight()));
        bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
      } catch (Exception e) {
        e.printStackTrace();
      }
    return bi;
  }

  public File getMaskFile()
  {
    return this.maskFile;
  }

  /**
   * Draws HR_ names from nextUniqueId until one does not exist on disk, then stores and returns
   * it; no file is created.
   */
  public File createMaskFile() {
    File target = this.page.getCanvas().getDirectory();
    this.maskFile = new File(target, new StringBuffer().append("HR_").append(TemplateFiles.nextUniqueId()).toString());
    while (this.maskFile.exists()) {
      this.maskFile = new File(target, new StringBuffer().append("HR_").append(TemplateFiles.nextUniqueId()).toString());
    }
    return this.maskFile;
  }

  public void setMaskFile(File f) {
    this.maskFile = f;
  }

  public void setUserMaskFile(File f)
  {
    applyUserMask(f, true);
  }

  /**
   * The file is set under the monitor, the same lock that applyMask takes. The change then goes to
   * the page's shadow without a refresh; ShadowLayer itself does not forward it, which prevents
   * endless recursion.
   */
  public void applyUserMask(File f, boolean refresh) {
    synchronized (this) {
      this.userMaskFile = f;
    }
    if (refresh) {
      this.needsReload = true;
      reloadImage();
    }

    if ((this.page.getShadow() == null) || ((this instanceof ShadowLayer))) {
      return;
    }
    this.page.getShadow().applyUserMask(f, false);
  }

  public void clearUserMask()
  {
    this.userMaskFile = null;
    this.needsReload = true;
    reloadImage();
  }

  public void setUserMaskRotation(float rotation) {
    this.userMaskRotation = rotation;
  }

  public float getUserMaskRotation() {
    return this.userMaskRotation;
  }

  public File getUserMaskFile() {
    return this.userMaskFile;
  }

  /**
   * Returns null when no user mask is set. Otherwise it writes the derived mask image if it is
   * missing; an IOException is printed and yields null, so callers skip masking.
   */
  public File getOrCreateUserMask() {
    File maskFile = getUserMaskFile();

    if (maskFile == null) {
      return null;
    }
    File imageMask = FileNames.maskFileFor(maskFile);
    BufferedImage mask = null;
    try {
      if ((imageMask == null) || (!imageMask.exists())) {
        mask = FileNames.writeMaskImage(null, maskFile);
        mask.flush();
        mask = null;
      }
    } catch (IOException e) {
      System.err.println(new StringBuffer().append("Can't apply mask file ").append(imageMask).toString());
      System.err.println(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());

      imageMask = null;
    }

    return imageMask;
  }

  public File getFrameFile() {
    return this.frameFile;
  }

  public File createFrameFile() {
    File target = this.page.getCanvas().getDirectory();
    this.frameFile = new File(target, new StringBuffer().append("HR_").append(TemplateFiles.nextUniqueId()).toString());
    while (this.frameFile.exists()) {
      this.frameFile = new File(target, new StringBuffer().append("HR_").append(TemplateFiles.nextUniqueId()).toString());
    }
    return this.frameFile;
  }

  /**
   * Example: a frame file HR_12 gives HR_12_mask in the same directory; a frame name is generated
   * first if none exists.
   */
  public File getFrameMaskFile() {
    File frame = getFrameFile();
    if (frame == null) {
      frame = createFrameFile();
    }

    return new File(frame.getParentFile(), 
      new StringBuffer().append(frame.getName()).append("_mask").toString());
  }

  /**
   * Renders the shape area when it needs it; otherwise the mask and frame file references are
   * dropped.
   */
  public void resetShape() throws Exception
  {
    if (this.shapeArea.needsRender())
    {
      this.shapeArea.renderIfNeeded();
    } else {
      this.maskFile = null;
      this.frameFile = null;
    }
  }

  /**
   * A 100x100 default keeps the bounds maths defined when the slot is empty.
   */
  public Dimension getPictureSize()
  {
    if (this.picture != null)
    {
      return this.picture.getRotatedSize();
    }

    return new Dimension(100, 100);
  }

  public void setBorderColor(Color c) {
    this.borderColor = c;
  }

  public void setBorderWidth(float f) {
    this.borderWidth = f;
  }

  /**
   * Replaces the crop set without changing any listener registration, then reloads the image.
   */
  public void setCropSet(CropMask crop)
  {
    this.cropSet = crop;
    refreshImage();
  }

  public Color getBorderColor() {
    return this.borderColor;
  }

  public float getBorderWidth() {
    return this.borderWidth;
  }

  public String getImageName() {
    return this.imageName;
  }

  public ArrayList getImageServices() {
    return this.imageServices;
  }

  public ArrayList getCropServices() {
    return this.cropServices;
  }

  public void setImageServices(ArrayList services) {
    this.imageServices = services;
  }

  public void setCropServices(ArrayList services) {
    this.cropServices = services;
  }

  /**
   * Refits the crop rectangle to the page's aspect and reloads, but only when an image and a crop
   * set exist; the shape is refitted in every case.
   */
  public void refreshCrop()
  {
    if ((this.image != null) && (this.cropSet != null)) {
      fitCropSet(this.cropSet);
      refreshImage();
    }

    updateShape();
  }

  /**
   * Blocks until the current scaling thread ends; an interrupt throws.
   */
  public void waitForScaling()
    throws Exception
  {
    if (this.scaleThread != null)
      this.scaleThread.join();
  }

  private Rectangle2D getDefaultBounds() {
    return computeImageBounds(true);
  }

  /**
   * Scales the whole picture so the crop region fits inside the page bounds, centred. Returns its
   * position and full on-screen size, with the excess clipped when drawn. Example: picture
   * 400x300, crop (0,0,1,1), page (10,20,200,100). The crop ratio 1.33 is below the box ratio 2,
   * so the screen size is 200x150, xf=200, yf=150, and the result is (10,-5,200,150).
   */
  public Rectangle2D computeImageBounds(boolean rotate) {
    Rectangle2D clip = getPageBounds();
    Dimension size = getPictureSize();
    double picWidth = size.getWidth();
    double picHeight = size.getHeight();
    double clipWidth = clip.getWidth();
    double clipHeight = clip.getHeight();
    double clipX = clip.getX();
    double clipY = clip.getY();
    double cropX = -1.0D;
    double cropY = -1.0D;
    double cropWidth = -1.0D;
    double cropHeight = -1.0D;
    Rectangle2D cropBounds = this.cropSet.getBounds();
    double thisCropHeight = cropBounds.getHeight();
    double thisCropWidth = cropBounds.getWidth();

    double screenWidth = -1.0D;
    double screenHeight = -1.0D;

    double cropRatio = thisCropWidth * picWidth / (thisCropHeight * picHeight);
    double boxRatio = clipWidth / clipHeight;

    if (cropRatio < boxRatio)
    {
      screenWidth = clipWidth;
      screenHeight = clipWidth * (thisCropHeight * picHeight / (thisCropWidth * picWidth));
    }
    else {
      screenHeight = clipHeight;
      screenWidth = clipHeight * (thisCropWidth * picWidth / (thisCropHeight * picHeight)); 
    }

    double xf = screenWidth / thisCropWidth;
    double yf = screenHeight / thisCropHeight;

    double xpos = clipX + clipWidth / 2.0D - (xf * cropBounds.getX() + xf * thisCropWidth / 2.0D);
    double ypos = clipY + clipHeight / 2.0D - (yf * cropBounds.getY() + yf * thisCropHeight / 2.0D);

    // With rotation, the image rectangle is rotated about the crop centre, and the axis-aligned
    // box around its four corners is returned instead.
    if ((this.page.getRotation() != 0.0F) && (rotate))
    {
      Rectangle2D iBounds = new Rectangle2D.Double(cropBounds.getX() * xf, cropBounds.getY() * yf, cropBounds.getWidth() * xf, cropBounds.getHeight() * yf);

      Rectangle2D fBounds = new Rectangle2D.Double(xpos, ypos, xf, yf);
      Point2D[] orig = { new Point2D.Double(fBounds.getMinX(), fBounds.getMinY()), new Point2D.Double(fBounds.getMaxX(), fBounds.getMinY()), new Point2D.Double(fBounds.getMaxX(), fBounds.getMaxY()), new Point2D.Double(fBounds.getMinX(), fBounds.getMaxY()) };

      double cx = xpos + iBounds.getX() + iBounds.getWidth() / 2.0D;
      double cy = ypos + iBounds.getY() + iBounds.getHeight() / 2.0D;

      AffineTransform tx = new AffineTransform();
      tx.rotate(Math.toRadians(this.page.getRotation()), cx, cy);
      Point2D[] end = new Point2D[8];
      tx.transform(orig, 0, end, 0, 4);
      double[] x = { end[0].getX(), end[1].getX(), end[2].getX(), end[3].getX() };
      double[] y = { end[0].getY(), end[1].getY(), end[2].getY(), end[3].getY() };

      Arrays.sort(x);
      Arrays.sort(y);

      xpos = x[0];
      ypos = y[0];
      xf = Math.abs(x[3] - x[0]);
      yf = Math.abs(y[3] - y[0]);
    }

    return new Rectangle2D.Double(xpos, ypos, xf, yf);
  }

  /**
   * The ratio is made at least 1. Example: 300x200 gives 1.5 and landscape (1); 150x300 gives 2
   * and portrait (2); an exactly square page gives 3 and uses the portrait computation.
   */
  public void fitCropSet(CropMask mask) {
    Rectangle2D clip = getPageBounds();
    double ratio = clip.getWidth() / clip.getHeight();
    int orientation = -1;

    if (ratio == 1.0D) {
      orientation = 3;
    } else if (ratio > 1.0D) {
      orientation = 1;
    } else {
      ratio = 1.0D / ratio;
      orientation = 2;
    }

    mask.setCropType(orientation);
    Rectangle2D bounds = null;

    if (orientation == 1) {
      bounds = CropMask.computeLandscapeBounds(mask.getBounds(), ratio, picture.getRotatedSize());
    } else {
      bounds = CropMask.computePortraitBounds(mask.getBounds(), ratio, picture.getRotatedSize());
    }
    mask.setCropRect(bounds);
  }

  /**
   * Builds the new crop from the picture's mask for the current order, or from its default mask.
   * Mode 5 is used when the canvas has a layer id, and the other mask's mode otherwise. The crop
   * is stored on the picture, which is then saved.
   */
  public CropMask createCropSet()
  {
    Rectangle2D clip = getPageBounds();
    double ratio = clip.getWidth() / clip.getHeight();
    int orientation = -1;

    if (ratio == 1.0D) {
      orientation = 3;
    } else if (ratio > 1.0D) {
      orientation = 1;
    } else {
      ratio = 1.0D / ratio;
      orientation = 2;
    }

    CropMask newMask = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), orientation, 2);

    CropMask otherMask = this.picture.getCropMaskFor(this.albumContext.getCurrentOrder());
    if (otherMask == null)
      otherMask = this.picture.createDefaultMask(-1);
    Rectangle2D bounds;
    if (orientation == 1)
      bounds = CropMask.computeLandscapeBounds(otherMask.getBounds(), ratio, picture.getRotatedSize());
    else {
      bounds = CropMask.computePortraitBounds(otherMask.getBounds(), ratio, picture.getRotatedSize());
    }
    newMask.setCropRect(bounds);
    if (getPage().getCanvas().hasLayerId()) {
      newMask.setMode(5);
    } else newMask.setMode(otherMask.getMode());
    this.picture.addCropMask(newMask, false);
    this.picture.saveChanges();
    return newMask;
  }

  /**
   * Repaints only for a save of this slot's own crop, matched by image name and crop id.
   */
  public void onCropSetSaved(String imageName, CropMask mask)
  {
    if ((this.picture != null) && (this.picture.getName().equals(imageName)) && (this.cropSet.getId() == mask.getId()))
    {
      getPage().getCanvas().repaint();
    }
  }

  public String getBorderText() {
    return this.borderText;
  }

  /**
   * Writes the same tags the XML constructor reads. Null files become empty strings, which the
   * constructor treats as absent, and the picture name is left empty unless writeImage is set.
   */
  public void writeXml(Document doc, Element parent, boolean writeImage, boolean writeData) throws ParserConfigurationException, IOException
  {
    parent.appendChild(XmlUtils.createElementNode(doc, "ImageX", String.valueOf(this.imageBounds.getX())));
    parent.appendChild(XmlUtils.createElementNode(doc, "ImageY", String.valueOf(this.imageBounds.getY())));
    parent.appendChild(XmlUtils.createElementNode(doc, "ImageWidth", String.valueOf(this.imageBounds.getWidth())));
    parent.appendChild(XmlUtils.createElementNode(doc, "ImageHeight", String.valueOf(this.imageBounds.getHeight())));
    parent.appendChild(XmlUtils.createElementNode(doc, "CropSetID", this.cropSet == null ? "" : String.valueOf(this.cropSet.getId())));

    this.shapeArea.writeXml(doc, parent);

    Element bd = doc.createElement("Border");
    parent.appendChild(bd);
    bd.appendChild(doc.createTextNode(String.valueOf(this.borderWidth)));
    DigitalTemplatePanel canvas = this.page.getCanvas();
    bd.setAttribute("ColorR", String.valueOf(this.borderColor.getRed()));
    bd.setAttribute("ColorG", String.valueOf(this.borderColor.getGreen()));
    bd.setAttribute("ColorB", String.valueOf(this.borderColor.getBlue()));
    bd.setAttribute("BorderPercent", 
      String.valueOf(canvas.toTemplateScale(this.borderWidth) / 
      canvas.getTemplateWidth()));

    parent.appendChild(XmlUtils.createElementNode(doc, "ImageMaskFile", 
      this.maskFile == null ? "" : this.maskFile.getAbsolutePath()));
    parent.appendChild(XmlUtils.createElementNode(doc, "ImageFrameFile", this.frameFile == null ? "" : this.frameFile.getAbsolutePath()));
    parent.appendChild(XmlUtils.createElementNode(doc, "UserMaskFile", getUserMaskFile() == null ? "" : getUserMaskFile().getAbsolutePath()));
    parent.appendChild(XmlUtils.createElementNode(doc, "UserMaskRotation", String.valueOf(this.userMaskRotation)));
    parent.appendChild(XmlUtils.createElementNode(doc, "Image", 
      (this.picture != null) && (writeImage) ? this.picture.getName() : ""));

    // With writeData, the picture and its crop are embedded so the slot can be restored when the
    // picture is not in the project.
    if ((writeData) && (this.picture != null) && (this.cropSet != null)) {
      Element imageData = doc.createElement("ImageData");
      this.picture.writeXml(doc, imageData);
      Element templateCropSet = doc.createElement("TemplateCropSet");
      templateCropSet.appendChild(CropMask.toElement(this.cropSet, doc));
      imageData.appendChild(templateCropSet);
      parent.appendChild(imageData);
    }

    parent.appendChild(XmlUtils.createElementNode(doc, "HoldsImage", String.valueOf(this.holdsImage)));

    if ((this.imageServices != null) && (this.imageServices.size() > 0)) {
      for (Iterator it = this.imageServices.iterator(); it.hasNext(); ) {
        Element s = doc.createElement("ImageService");
        parent.appendChild(s);
        OrderOption opt = (OrderOption)it.next();
        s.appendChild(XmlUtils.createElementNode(doc, "id", opt.getOptionId()));
        s.appendChild(XmlUtils.createElementNode(doc, "description", opt.getDescription()));
      }
    }

    if ((this.cropServices != null) && (this.cropServices.size() > 0))
      for (Iterator it = this.cropServices.iterator(); it.hasNext(); ) {
        Element s = doc.createElement("CropService");
        parent.appendChild(s);
        OrderOption opt = (OrderOption)it.next();
        s.appendChild(XmlUtils.createElementNode(doc, "id", opt.getOptionId()));
        s.appendChild(XmlUtils.createElementNode(doc, "description", opt.getDescription()));
      }
  }

  /**
   * A scaling thread still running finds the nulled fields at its checks and discards its result.
   */
  public void dispose()
  {
    synchronized (this) {
      setImage((BufferedImage)null);
    }
    if (this.cropSet != null) {
      this.cropSet.removeListener(this);
    }
    this.cropSet = null;
    this.picture = null;
    this.albumContext = null;
    this.page = null;
    this.imageBounds = null;
    this.frameBounds = null;
    this.scaleThread = null;
    this.clipShape = null;
  }

  /**
   * Masks the whole image area.
   */
  public BufferedImage applyMask(BufferedImage image, boolean deleteFromSource, boolean cropToMask)
    throws IOException
  {
    Rectangle2D bounds = new Rectangle2D.Double(0.0D, 0.0D, image.getWidth(), image.getHeight());
    return applyMask(image, bounds, deleteFromSource, cropToMask);
  }

  /**
   * With cropToMask the user mask file itself is loaded; otherwise the derived mask image is used
   * and created if needed. Returns null when there is no mask.
   */
  public synchronized BufferedImage applyMask(BufferedImage image, Rectangle2D bounds, boolean deleteFromSource, boolean cropToMask)
    throws IOException
  {
    BufferedImage newImage = null;
    BufferedImage maskImage = null;
    BufferedImage raster = null;
    BufferedImage alphaMask = null;
    Graphics2D gOut = null;
    Graphics2D g = null;
    File mf = null;

    if (cropToMask) mf = getUserMaskFile(); else {
      mf = getOrCreateUserMask();
    }
    if (mf != null)
      try
      {
        // Type 2 is TYPE_INT_ARGB, so the copy can hold the alpha the mask produces.
        newImage = new BufferedImage(image.getWidth(), image.getHeight(), 2);

        gOut = (Graphics2D)newImage.getGraphics();

        gOut.drawImage(image, 0, 0, null);

        if (deleteFromSource) {
          image.flush();
          image = null;
        }

        maskImage = ImageScaler.toBufferedImage(ImageScaler.loadImage(mf));

        // Example: a 1000x800 mask over 500x400 bounds gives factors 2 and 2, and ceil(10) padding
        // on each side makes the gray raster (type 10) 1020x820.
        double xFactor = maskImage.getWidth(null) / bounds.getWidth();
        double yFactor = maskImage.getHeight(null) / bounds.getHeight();

        // pad the mask with a black margin on every side
        raster = new BufferedImage(maskImage.getWidth(null) + (int)Math.ceil(xFactor * 5.D) * 2, maskImage.getHeight(null) + (int)Math.ceil(yFactor * 5.D) * 2, 10);

        g = (Graphics2D)raster.getGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, raster.getWidth(null), raster.getHeight(null));
        g.drawImage(maskImage, (int)Math.floor(xFactor * 5.D), (int)Math.floor(yFactor * 5.D), null);

        maskImage.flush();
        maskImage = null;
        g.dispose();
        g = null;

        if (this.userMaskRotation != 0.0F) {
          alphaMask = ImageScaler.rotateImage(raster, this.userMaskRotation);
          raster.flush();
          raster = alphaMask;
          alphaMask = null;
        }

        // The mask is scaled to the bounds plus 8 pixels and drawn 4 pixels up and left, so its
        // black margin covers the edges of the bounds.
        double scaleX = (Math.ceil(bounds.getWidth()) + 8.0D) / raster.getWidth();
        double scaleY = (Math.ceil(bounds.getHeight()) + 8.0D) / raster.getHeight();
        alphaMask = ImageScaler.scaleImageTo(raster, scaleX, scaleY);
        raster.flush();
        raster = alphaMask;
        alphaMask = null;
        WritableRaster wr = raster.getRaster();
        // grey levels of the mask become the alpha channel
        byte[] cm = new byte[256];
        for (int i = 0; i < cm.length; ++i) cm[i] = (byte)i;
        // Palette index i maps to gray i with alpha i over the same raster, so white keeps pixels
        // and black clears them.
        IndexColorModel cmm = new IndexColorModel(8, 256, cm, cm, cm, cm);

        BufferedImage tmp = new BufferedImage(cmm, wr, false, null);
        raster.flush();
        raster = tmp;

        // DstIn keeps destination pixels in proportion to mask alpha; pixels outside the drawn
        // mask rectangle keep their alpha.
        gOut.setComposite(AlphaComposite.DstIn);
        gOut.drawImage(raster, (int)Math.floor(bounds.getX())-4, 
          (int)Math.floor(bounds.getY())-4, (int)(Math.ceil(bounds.getWidth())+8), 
          (int)(Math.ceil(bounds.getHeight())+8), null);

        gOut.dispose();
        gOut = null;
        raster.flush();
        raster = null;
      }
      finally {
        if (maskImage != null) maskImage.flush();
        if (raster != null) raster.flush();
        if (alphaMask != null) alphaMask.flush();
        if (gOut != null) gOut.dispose();
        if (g != null) g.dispose();
      }
    return newImage;
  }

  /**
   * Flushes the previous bitmap before replacing it; callers on other threads hold the monitor
   * while calling.
   */
  protected void setImage(BufferedImage image) {
    if (this.image != null) {
      this.image.flush();
      this.image = null;
    }

    this.image = image;
  }

  /**
   * Sets the flag so a thread past its last check drops its result, then stops the thread; any
   * exception is printed.
   */
  public void cancelScaling()
  {
    if (this.scaleThread != null) {
      ((MyScaleThread)this.scaleThread).cancelled = true;
      try {
        ((MyScaleThread)this.scaleThread).cancel();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Static access used by the inner scaling thread.
   */
  static void setNeedsReload(ImageSlot slot, boolean loaded)
  {
    slot.needsReload = loaded;
  }

  /**
   * Makes the final display bitmap off the paint thread and installs it into the slot.
   */
  protected class MyScaleThread extends Thread
  {
    public boolean cancelled = false;
    private BufferedImage source = null;

    public MyScaleThread(BufferedImage bi)
    {
      this.source = bi;
    }

    public void run() {
      try {
        // Quits if the slot was disposed or has not been set up.
        if ((ImageSlot.this.frameBounds == null) || (this.source == null) || (ImageSlot.this.cropSet == null) || 
          (ImageSlot.this.page == null)) {
          return;
        }

        // Example: unrotated bounds 200x150 and a 401x301 source give 200/400 = 0.5; the smallest
        // side becomes 0.5*301 = 150.5, which is at least 1, so scaling goes ahead.
        Rectangle2D fb = ImageSlot.this.computeImageBounds(false);
        double factor = Math.max(fb.getWidth(), fb.getHeight()) / 
          Math.max(this.source.getWidth() - 1, 
          this.source.getHeight() - 1);
        BufferedImage scaled = null;

        if (factor * Math.min(this.source.getWidth(), this.source.getHeight()) >= 1.0D) {
          scaled = ImageScaler.scale(this.source, factor);

          if ((ImageSlot.this.cropSet != null) && (ImageSlot.this.cropSet.hasProofFlag())) {
            scaled = ImageScaler.invertImage(scaled);
          }
          // The mask is placed at the crop bounds in the scaled image's pixels; on IOException the
          // unmasked image is kept.
          if ((ImageSlot.this.getOrCreateUserMask() != null) && (ImageSlot.this.cropSet != null)) {
            Rectangle2D bounds = null;
            BufferedImage newImage = null;
            try {
              bounds = ImageSlot.this.cropSet.getBoundsFor(new Dimension(scaled.getWidth(), scaled.getHeight()));
              newImage = ImageSlot.this.applyMask(scaled, bounds, false, false);
            } catch (IOException e) {
              e.printStackTrace();
            }

            if (newImage != null) {
              scaled.flush();
              scaled = newImage;
              newImage = null;
            }

          }

          // Checked again because the slot may have been disposed during the slow steps above.
          if ((ImageSlot.this.frameBounds == null) || (this.source == null) || (ImageSlot.this.cropSet == null) || 
            (ImageSlot.this.page == null)) {
            scaled.flush();
            scaled = null;
            return;
          }

          if (ImageSlot.this.page.getRotation() != 0.0F)
          {
            // Pre-rotated here, so paintImage only counter-rotates the graphics.
            scaled = ImageScaler.rotateImage(scaled, ImageSlot.this.page.getRotation());
          }if (this.cancelled) {
            scaled.flush();
            scaled = null;
            return;
          }
          if (AppSettings.copyToArgb) {
            BufferedImage finalImage = new BufferedImage(scaled.getWidth(), scaled.getHeight(), 2);

            Graphics g = null;
            try {
              g = finalImage.getGraphics();
              g.drawImage(scaled, 0, 0, null);
              scaled.flush();
              scaled = finalImage;
            } finally {
              if (g != null) g.dispose();
            }
          }

          // Installing the image and clearing needsReload under one lock makes the next paint use
          // the natural-size path.
          synchronized (ImageSlot.this) {
            ImageSlot.this.setImage(scaled);
            ImageSlot.setNeedsReload(ImageSlot.this, false);
          }

          if ((ImageSlot.this.frameBounds == null) || (ImageSlot.this.image == null)) return;
          // Keeps the frame position but takes the installed image's pixel size.
          ImageSlot.this.frameBounds.setFrame(ImageSlot.this.frameBounds.getX(), ImageSlot.this.frameBounds.getY(), ImageSlot.this.image.getWidth(), ImageSlot.this.image.getHeight());

          ImageSlot.this.image.flush();

          ImageSlot.this.page.getCanvas().repaint();

          // Clears the scaler cache and requests collection at low priority, only for PlacedImage
          // slots.
          Thread cleaner = new Thread(new Runnable()
          {
            public void run() {
              Object o = ImageSlot.this;
              if (o instanceof PlacedImage) {
                ImageScaler.clearCache();
                System.gc();
              }
            }
          });
          cleaner.setPriority(1);
          cleaner.start();
        }
      } catch (OutOfMemoryError err) {
        ImageSlot.this.page.getCanvas().getEditor().handleOutOfMemory();
      }
    }

    /**
     * Stops the thread after setting the flag.
     */
    public void cancel() {
      this.cancelled = true;
      stop();
    }
  }
}
