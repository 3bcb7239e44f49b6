package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CanvasScroller;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.TemplateEditor;
import layout.TableLayout;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JPanel;

/**
 * The page of the projection window: only the designer's canvas, on black, showing the print
 * being sold. Unregistered copies show low-resolution images on it (see ImageSlot).
 */
public class ProjectionStudioPage
  extends TemplateEditor
{
  public ProjectionStudioPage(ProjectionSalesFrame frame, ImageMain imageMain)
  {
    super(frame, imageMain);
  }
  
  /**
   * The canvas takes the cell (3,3)-(3,6) that the designer's layout gives it; the other rows and
   * columns are empty.
   */
  protected void layoutComponents()
  {
    double[][] sizes = { { 0, 0, 0, TableLayout.FILL }, { 0, 0, 0, 0, 0, 0, TableLayout.FILL } };
    this.layout = new TableLayout(sizes);
    setLayout(this.layout);
    setBackground(Color.black);
    this.canvas = new CanvasScroller(this);
    this.canvas.setRulerVisible(false);
    this.canvas.setStatusVisible(false);
    this.canvas.setColors(Color.black.getRGB(), Color.white.getRGB());
    this.canvasPanel = new JPanel(new GridBagLayout());
    this.canvasPanel.setBackground(Color.black);
    this.canvasPanel.add(this.canvas.getScrollPane());
    add(this.canvasPanel, "3,3,3,6");
  }
  
  /**
   * Shows the print without the designer's history, layer list and title.
   */
  public void setComposite(DigitalTemplatePanel newComposite)
  {
    DigitalTemplatePanel oldComposite = this.composite;
    this.composite = newComposite;
    this.canvas.setComposite(newComposite);
    relayoutCanvas();
    disposeCompositeAsync(oldComposite);
  }
  
  /**
   * A double-clicked template is shown with the projected image in its first layer.
   */
  public void applyLayout(File file, boolean swap)
  {
    try
    {
      DigitalTemplatePanel template = new DigitalTemplatePanel(this, this.imageMain.getCurrentProject(), file, true);
      setComposite(template);
      ProjectionSalesFrame frame = (ProjectionSalesFrame) this.editor;
      frame.setProductAndLayer(frame.getProduct(), (com.torberel.client.album.flush.Layer) template.getLayers().get(0));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Nothing to lay out before the window is shown (the canvas panel has no size yet).
   */
  public void relayoutCanvas()
  {
    if (this.canvasPanel.getWidth() > 0) {
      super.relayoutCanvas();
    }
  }
  
  /**
   * A print not laid out yet is not saved: its layers would take their bounds from a canvas of no
   * size, which makes them NaN for good.
   */
  public void saveCanvasToDisk()
  {
    if ((this.composite != null) && (this.composite.getWidth() > 0)) {
      super.saveCanvasToDisk();
    }
  }
  
  /**
   * Width over height of the print shown; 1 without one.
   */
  public double getAspectRatio()
  {
    if (this.composite == null || this.composite.getTemplateHeight() <= 0) {
      return 1.0D;
    }
    return this.composite.getTemplateWidth() / this.composite.getTemplateHeight();
  }
  
  /**
   * The page builds none of the designer's tool bars, so the mouse handling of the canvas finds
   * no add or text mode and no layer fields to fill.
   */
  public boolean isAddLayerToggled()
  {
    return false;
  }
  
  public boolean isTextToggled()
  {
    return false;
  }
  
  public void showLayerProperties(com.torberel.client.album.flush.Layer layer) {}
  
  public void clearLayerProperties() {}
  
  public void refreshFieldsFromFirstLayer() {}
  
  /**
   * The print shown is described by the product's name.
   */
  public void setProductName(String name)
  {
    if (this.composite != null) {
      this.composite.setDescription(name);
    }
  }
}
