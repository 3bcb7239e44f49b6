/*
 * Models a frame layer on an album page: an ordered list of image areas plus an optional drop
 * shadow, built either from explicit values or from a saved XML element. Areas are added through
 * the XML constructor or addDrawable. The shadow is only ever read from XML here. paint draws the
 * shadow first, then every area's image, then every area's content, walking the list from last to
 * first so earlier areas end up on top. writeXml emits the same element names the XML constructor
 * reads, plus position, extent and rotation fields.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.FileUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FrameLayer
  extends Layer
{
  /**
   * Same as the six-argument constructor with clientOnly false.
   */
  public FrameLayer(DigitalTemplatePanel flushPanel, int sequence, Rectangle2D template, ImageProject ia, Color color)
  {
    this(flushPanel, sequence, template, ia, color, false);
  }
  
  /**
   * Stores the arguments as given; the layer starts with no image areas and no shadow until
   * addDrawable is called.
   */
  public FrameLayer(DigitalTemplatePanel flushPanel, int sequence, Rectangle2D template, ImageProject ia, Color color, boolean clientOnly)
  {
    this.canvas = flushPanel;
    this.sequence = sequence;
    this.relativeBounds = template;
    this.album = ia;
    this.color = color;
    this.clientOnly = clientOnly;
  }
  
  /**
   * Rebuilds a saved layer; the fields must be present and well formed, since text that is not a
   * number makes the parse calls throw and abort construction.
   */
  public FrameLayer(DigitalTemplatePanel flushPanel, ImageProject ip, Element node, boolean templateMode, boolean clientOnly)
    throws Exception
  {
    this.canvas = flushPanel;
    this.sequence = Integer.parseInt(XmlUtils.getElementText(node, "Sequence"));
    this.clientOnly = clientOnly;
    
    // Position and size are left to the inherited readBounds, called before the colour fields are
    // parsed.
    readBounds(node);
    
    int r = Integer.parseInt(XmlUtils.getElementText(node, "ColorR"));
    int g = Integer.parseInt(XmlUtils.getElementText(node, "ColorG"));
    int b = Integer.parseInt(XmlUtils.getElementText(node, "ColorB"));
    this.color = new Color(r, g, b);
    
    this.opacity = Float.parseFloat(XmlUtils.getElementText(node, "Opacity"));
    this.album = ip;
    
    // getElementsByTagName matches descendants at any depth, so area elements nested deeper inside
    // this node are loaded as areas too.
    NodeList imageAreas = node.getElementsByTagName("FrameImageArea");
    for (int i = 0; i < imageAreas.getLength(); i++)
    {
      Element areaNode = (Element)imageAreas.item(i);
      PlacedImage image = new PlacedImage(ip, areaNode, this, templateMode);
      this.imageAreas.add(image);
    }
    // Each ImageShadow element replaces the previous shadow, so with several of them only the last
    // one is kept.
    NodeList shadows = node.getElementsByTagName("ImageShadow");
    for (int i = 0; i < shadows.getLength(); i++)
    {
      Element areaNode = (Element)shadows.item(i);
      this.imageShadow = new ShadowLayer(areaNode, this, templateMode);
    }
  }
  
  /**
   * Saves the clip and, when the layer is rotated, the transform, so both can be put back before
   * returning and later layers paint unaffected.
   */
  public void paint(Graphics2D graphics)
  {
    Shape existingClip = graphics.getClip();
    Rectangle2D bounds = getDisplayBounds();
    
    if (this.canvas.isSelected(this)) {
      drawSelection(graphics, bounds);
    }
    AffineTransform old = null;
    if (this.rotation != 0.0F) {
      old = rotateGraphics(graphics);
    }
    if (this.imageShadow != null) {
      this.imageShadow.paintImage(graphics);
    }
    Object[] images = this.imageAreas.toArray();
    // Walking from the end means areas[0] is painted last and so sits above the other areas.
    for (int i = images.length; i > 0; i--) {
      ((ImageSlot)images[(i - 1)]).paintImage(graphics);
    }
    // Content runs in a separate second pass, so any area's content lands above every area's
    // image, not just its own.
    for (int i = images.length; i > 0; i--) {
      ((ImageSlot)images[(i - 1)]).paintContent(graphics);
    }
    // The selection outline is drawn again after the areas so it stays visible over them.
    if (this.canvas.isSelected(this)) {
      drawSelection(graphics, bounds);
    }
    if (old != null) {
      graphics.setTransform(old);
    }
    graphics.setClip(existingClip);
  }
  
  /**
   * Frame layers refuse every rotation request.
   */
  protected boolean canRotateTo(float rotationDegrees)
  {
    return false;
  }
  
  public void clipTo(Rectangle rangeBounds) {}
  
  public void setShape(String shapeName) {}
  
  /**
   * Appended at the end, so a newly added area paints beneath all existing ones.
   */
  public void addDrawable(ImageSlot image)
  {
    this.imageAreas.add(image);
  }
  
  /**
   * Assumes every area is a PlacedImage; any other ImageSlot added through addDrawable fails the
   * cast here.
   */
  public void effectiveOpacity()
  {
    // Clears the attributes of each area's image file.
    for (PlacedImage image : (ArrayList<PlacedImage>)this.imageAreas) {
      FileUtils.clearAttributes(image.getImageFile());
    }
  }
  
  /**
   * Returns the first image area, or null when the layer has none.
   */
  public PlacedImage renameMaskFile()
  {
    Iterator it = this.imageAreas.iterator();
    if (it.hasNext()) {
      return (PlacedImage)it.next();
    }
    return null;
  }
  
  public String getDisplayName()
  {
    return "Frame Layer";
  }
  
  public void writeXml(Document doc, Element body, boolean background, boolean clientOnly)
    throws ParserConfigurationException, IOException
  {
    Element node = doc.createElement(getXmlTag());
    body.appendChild(node);
    node.appendChild(XmlUtils.createElementNode(doc, "LayerType", "type-frame"));
    
    Rectangle2D relativeBounds = this.relativeBounds;
    node.appendChild(XmlUtils.createElementNode(doc, "X", String.valueOf(relativeBounds.getX())));
    node.appendChild(XmlUtils.createElementNode(doc, "Y", String.valueOf(relativeBounds.getY())));
    node.appendChild(XmlUtils.createElementNode(doc, "Width", String.valueOf(relativeBounds.getWidth())));
    node.appendChild(XmlUtils.createElementNode(doc, "Height", String.valueOf(relativeBounds.getHeight())));
    // absoluteBounds is filled from the display bounds when unset, so MaxX and MaxY can always be
    // written.
    if (this.absoluteBounds == null) {
      setDisplayBounds(getDisplayBounds());
    }
    node.appendChild(XmlUtils.createElementNode(doc, "MaxX", String.valueOf(this.absoluteBounds.getWidth())));
    node.appendChild(XmlUtils.createElementNode(doc, "MaxY", String.valueOf(this.absoluteBounds.getHeight())));
    node.appendChild(XmlUtils.createElementNode(doc, "ColorR", String.valueOf(this.color.getRed())));
    node.appendChild(XmlUtils.createElementNode(doc, "ColorG", String.valueOf(this.color.getGreen())));
    node.appendChild(XmlUtils.createElementNode(doc, "ColorB", String.valueOf(this.color.getBlue())));
    node.appendChild(XmlUtils.createElementNode(doc, "Opacity", String.valueOf(this.opacity)));
    node.appendChild(XmlUtils.createElementNode(doc, "Rotation", String.valueOf(this.rotation)));
    
    node.appendChild(XmlUtils.createElementNode(doc, "Sequence", String.valueOf(this.sequence)));
    // Each area gets its own FrameImageArea element, appended before the area writes its fields
    // into it.
    Iterator it = this.imageAreas.iterator();
    while (it.hasNext())
    {
      Element areaNode = doc.createElement("FrameImageArea");
      node.appendChild(areaNode);
      ((ImageSlot)it.next()).writeXml(doc, areaNode, background, clientOnly);
    }
    // The shadow section is written only when a shadow exists.
    if (this.imageShadow != null)
    {
      Element shadowNode = doc.createElement("ImageShadow");
      node.appendChild(shadowNode);
      this.imageShadow.writeXml(doc, shadowNode, background, clientOnly);
    }
  }
}
