/*
 * Runs a full-screen window without decorations on screen device 0 that shows one product image at
 * its print size for an order item picked from a combo box, and records how many prints of it are
 * ordered. initialize builds everything once: it takes the first selected light-table photo and
 * fills the combo from the screen settings' price list or the project's sizes. loadProduct then
 * puts the image into a single layer, and selectItemAndRefresh sizes the editor from the item and
 * the screen settings, shrinking it to fit. Switching items keeps or drops the outgoing crop
 * through saveItem and finds or makes the new one through applyQuantity, carrying the left and
 * right guide state across. The quantity field writes into the current order on a later
 * event-queue turn, guarded by updatingField, while ignoreItemEvents keeps programmatic combo
 * changes from re-entering selection.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.OptionalPriceItem;
import com.torberel.client.CropMaskPanel;
import com.torberel.client.LabOrder;
import com.torberel.client.SwingCompat;
import com.torberel.client.album.flush.CropEditor;
import com.torberel.client.album.flush.EditorWindow;
import com.torberel.client.album.flush.ImageSlot;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.registration.Registration;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.AppSettings;
import com.torberel.utils.OrderContext;
import com.torberel.utils.PriceList;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.MathUtils;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to its own buttons, the order combo, the quantity field's document and focus, and mouse
 * presses; editor, cropEditor and labTemplatesPanel are fields inherited from EditorWindow that
 * initialize fills.
 */
public class ProjectionSalesFrame
  extends EditorWindow
  implements ActionListener, ItemListener, DocumentListener, FocusListener, MouseListener
{
  public static final Color BLACK_COLOR = Color.black;
  public static final Color WHITE_COLOR = Color.white;
  private static final int MODE_BLANK = 0;
  private static final int MODE_TOOLBAR = 1;
  private static final int MODE_TABS = 2;
  public static final int ORIENTATION_LANDSCAPE = 0;
  public static final int ORIENTATION_PORTRAIT = 1;
  /**
   * Height of the header row that holds the order toolbar.
   */
  private static final int TOOLBAR_HEIGHT = 30;
  /**
   * Height of the header row that holds the template and image tabs; slightly taller on Mac.
   */
  private static final int TABS_HEIGHT = AppSettings.isMac ? 220 : 205;
  private static final int MARGIN_NONE = 0;
  private static final int PADDING = 10;
  public static final String TITLE = "Projection Sales Tool";
  /**
   * The one layer on the editor's composite that shows the product; reloadAll rebuilds it and
   * setLayer replaces it.
   */
  private com.torberel.client.album.flush.Layer currentLayer;
  private ImageItem currentProduct;
  private OrderContext selectedItem;
  private SlotAction imagePanel;
  /**
   * Screen settings for device 0, consulted for calibration, the price list, reference and screen
   * sizes, and the view-mode lock.
   */
  private Layer screenInfo;
  private JPanel orderPanel;
  private JPanel tabPanel;
  private GroupComboBox orderCombo;
  private JLabel statusLabel;
  private JLabel productNameLabel;
  private JTextField orderField;
  private LabOrder currentOrder;
  /**
   * Which header is shown; MODE_BLANK hides the header and moves the item's name into the status
   * line.
   */
  private int viewMode = MODE_TOOLBAR;
  /**
   * Mode that restoreViewMode returns to when leaving MODE_BLANK; it stays -1 until setViewMode
   * records a mode.
   */
  private int previousViewMode = -1;
  /**
   * True while code writes orderField, so the document listener does not book that text as a
   * quantity.
   */
  private boolean updatingField = false;
  /**
   * True while code fills or selects in orderCombo, so itemStateChanged does not select again.
   */
  private boolean ignoreItemEvents = false;
  /**
   * ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT; decides which print side runs across the screen
   * in computeBounds and the shape of newly made crops.
   */
  private int orientation;
  /**
   * Panel in the header row; its laid-out height is subtracted when the print is sized.
   */
  private JPanel currentContent;
  protected JMenu editMenu, viewMenu, gridOptionsMenu, zoomMenu;
  protected JMenuItem undoItem, redoItem, addDefaultGuidesItem;
  protected JCheckBoxMenuItem showRulerItem, showLayerGuidesItem, showCustomGuidesItem, snapToGridItem;
  
  public ProjectionSalesFrame(ImageMain imageMain)
  {
    // Nothing is built unless canStart allows it, in which case the frame stays unbuilt and
    // hidden.
    super(imageMain, ProjectionSales.getScreenDevice(0));
    if (canStart(imageMain)) {
      initialize();
    }
  }
  
  public boolean isLicensed()
  {
    return Registration.isRegistered("LP Projection Studio");
  }
  
  protected boolean canStart(ImageMain imageMain)
  {
    return Registration.checkProjectionStudioTrial(imageMain);
  }
  
  public void initialize()
  {
    if (!AppSettings.isMac) {
      setIconImage(this.imageMain.getIconImage());
    }
    setBackground(BLACK_COLOR);
    createMenus();
    ImageProject currentProject = this.imageMain.getLightTable().getCurrentGroup();
    // Needs at least one selected photo; only the first is shown.
    this.currentProduct = this.imageMain.getLightTable().getLightTable().getSelectedPhotos()[0];
    this.orientation = getProductOrientationFlag(this.currentProduct);
    this.editor = new ProjectionStudioPage(this, this.imageMain);
    this.cropEditor = new CropEditor(this, this.imageMain);
    GraphicsDevice screenDevice = ProjectionSales.getScreenDevice(0);
    this.screenInfo = new Layer(screenDevice);
    boolean calibrated = this.screenInfo.isCalibrated();
    // An uncalibrated screen starts from default settings, and the user is asked to adjust them
    // once the window is visible.
    if (!calibrated) {
      this.screenInfo.loadDefaults();
    }
    this.currentOrder = this.imageMain.getCurrentProject().getCurrentOrder();
    this.labTemplatesPanel = new ProjectionTemplatePanel(this, this.imageMain.getCurrentProject());
    // Wakes any thread waiting on this frame's monitor.
    synchronized (this) {
      notifyAll();
    }
    this.imagePanel = new SlotAction(this);
    initDefaults();
    this.orderCombo = new GroupComboBox();
    this.orderCombo.addItemListener(this);
    this.orderCombo.setBackgroundColor(BLACK_COLOR);
    this.orderCombo.setForegroundColor(WHITE_COLOR);
    // Fills the combo and sets selectedItem to its first entry, which refreshPreview and
    // loadProduct below need; with selectedItem still null it does not try to refresh, which
    // matters because no layer exists yet.
    reloadItems();
    
    this.orderPanel = createOrderPanel();
    this.tabPanel = createTabPanel();
    this.viewMode = MODE_TOOLBAR;
    // Starts in toolbar mode without recording a previous mode.
    setContentWithHeader(this.orderPanel, TOOLBAR_HEIGHT);
    setTitle(TITLE);
    
    // Placed at the screen's bounds and sized to them, without decorations, so the window covers
    // that display.
    Rectangle screenBounds = getGraphicsConfiguration().getBounds();
    setLocation((int)screenBounds.getX(), (int)screenBounds.getY());
    setSize((int)screenBounds.getWidth(), (int)screenBounds.getHeight());
    setUndecorated(true);
    getRootPane().setWindowDecorationStyle(0);
    
    // The composite has to exist before loadProduct, which adds the layer to it.
    refreshPreview();
    
    // currentLayer is still null, so loadProduct creates it; because selectedItem is set, it also
    // sizes the print.
    loadProduct(this.currentProduct);
    
    selectItem((OrderContext)this.orderCombo.getSelectedItem());
    
    // The window system's close does nothing; closing goes through the close button, whose dispose
    // saves first.
    setDefaultCloseOperation(0);
    setVisible(true);
    if (!calibrated)
    {
      DialogUtils.showMessage(this, 
        "<html>In order to get images to display at the proper <p>size, you need to adjust the settings.", "Need To Adjust Settings", 2);
      // Changed settings can change the sizes, so the combo is rebuilt and the print is sized
      // again.
      if (this.screenInfo.showSettingsDialog(this))
      {
        reloadItems();
        selectItemAndRefresh(this.selectedItem, true);
      }
    }
  }
  
  /**
   * Replaces the whole content pane with a new TableLayout grid, where -1 fills and -2 takes the
   * preferred size. The grid has 10-pixel margins, a 16-pixel band with the close button at top
   * right, the editor centred at its preferred size between filling rows and columns, a 20-pixel
   * status row and a header row of headerHeight. With headerHeight 0 the content is not added and
   * the status shows selectedItem, which must then be set. Each call makes a new statusLabel.
   */
  protected void setContentWithHeader(JPanel content, int headerHeight)
  {
    double fill = -1.0D;
    double margin = 10.0D;
    double preferred = -2.0D;
    // Fixed rows add up to 10+16+20+10 = 56 and fixed columns to 10+16+16+10 = 52, the amounts
    // selectItemAndRefresh subtracts from the window.
    double[][] sizes = { { margin, 16.0D, fill, preferred, fill, 16.0D, margin }, { margin, 16.0D, fill, preferred, 2.0D * margin, fill, headerHeight, margin } };
    
    this.currentContent = content;
    
    JPanel panel = new JPanel(new TableLayout(sizes));
    panel.setBackground(BLACK_COLOR);
    
    JButton closeButton = new JButton(IconLoader.getIcon("button_proj_close.gif"));
    closeButton.setBorder(BorderFactory.createEmptyBorder());
    closeButton.setBackground(BLACK_COLOR);
    closeButton.setFocusable(false);
    closeButton.setActionCommand("close");
    closeButton.addActionListener(this);
    panel.add(closeButton, "5,1");
    
    panel.add(this.editor, "3,3");
    
    String status = "";
    if (headerHeight == 0) {
      status = this.selectedItem.toString();
    }
    this.statusLabel = new JLabel(status, 0);
    this.statusLabel.setForeground(WHITE_COLOR);
    panel.add(this.statusLabel, "1,4,5,4");
    if (headerHeight != 0) {
      panel.add(content, "1,6,5,6");
    }
    setContentPane(panel);
  }
  
  protected void setViewMode(int mode)
  {
    switchViewMode(mode, true);
  }
  
  /**
   * Rebuilds the content for mode and sizes the print again, since the header height changes. An
   * unknown mode, such as the initial -1, returns with nothing changed. updatePrevious is false
   * when only redrawing the current mode, so the remembered mode is kept.
   */
  protected void switchViewMode(int mode, boolean updatePrevious)
  {
    switch (mode)
    {
    case MODE_BLANK: 
      setContentWithHeader(new JPanel(), 0);
      break;
    case MODE_TOOLBAR: 
      setContentWithHeader(this.orderPanel, TOOLBAR_HEIGHT);
      break;
    case MODE_TABS: 
      setContentWithHeader(this.tabPanel, TABS_HEIGHT);
      break;
    default: 
      return;
    }
    if (updatePrevious) {
      this.previousViewMode = this.viewMode;
    }
    this.viewMode = mode;
    selectItemAndRefresh(this.selectedItem, true);
  }
  
  /**
   * One-row toolbar holding the order combo, the "Order:" label, the quantity field, the
   * more-options button and the product name; the field's document and focus events come back to
   * this frame.
   */
  protected JPanel createOrderPanel()
  {
    double preferred = -2.0D;
    double fill = -1.0D;
    // The 0.25 column takes a quarter of the panel width for the product's name. The -2 columns size
    // to the label and the order field.
    double[][] sizes = { { 10.0D, 100.0D, 20.0D, preferred, 10.0D, preferred, 30.0D, 120.0D, fill, 0.25D, 10.0D }, { fill } };
    
    JPanel panel = new JPanel(new TableLayout(sizes));
    panel.setBackground(BLACK_COLOR);
    panel.add(this.orderCombo, "1,0");
    JLabel orderLabel = new JLabel("Order:", 4);
    orderLabel.setForeground(WHITE_COLOR);
    // Five columns wide; each edit is booked as the quantity through handleOrderFieldChange.
    this.orderField = new JTextField(5);
    this.orderField.setBackground(BLACK_COLOR);
    this.orderField.setForeground(WHITE_COLOR);
    this.orderField.setCaretColor(WHITE_COLOR);
    this.orderField.setHorizontalAlignment(0);
    this.orderField.getDocument().addDocumentListener(this);
    this.orderField.addFocusListener(this);
    
    panel.add(orderLabel, "3,0");
    panel.add(this.orderField, "5,0");
    JButton optionsButton = new JButton(IconLoader.getIcon("button_proj_more_options.gif"));
    optionsButton.setBorder(BorderFactory.createEmptyBorder());
    optionsButton.setBackground(BLACK_COLOR);
    optionsButton.setActionCommand("options");
    optionsButton.addActionListener(this);
    panel.add(optionsButton, "7,0");
    
    this.productNameLabel = new JLabel(this.currentProduct.getName(), 4);
    this.productNameLabel.setForeground(WHITE_COLOR);
    panel.add(this.productNameLabel, "9,0");
    return panel;
  }
  
  /**
   * Two vertical tabs, templates and images, painted black, in a panel that the tab pane fills.
   */
  public JPanel createTabPanel()
  {
    double fill = -1.0D;
    double[][] sizes = { { fill }, { fill } };
    
    JPanel panel = new JPanel(new TableLayout(sizes));
    panel.setBackground(BLACK_COLOR);
    
    JPanel imagesTab = new JPanel(new BorderLayout());
    imagesTab.add(this.imagePanel, "Center");
    
    JTabbedPane tabs = new JTabbedPane(2)
    {
      // Fills the whole tab area black before the look and feel draws, so no default background
      // shows around the tabs.
      public void paint(Graphics g)
      {
        g.setColor(Color.black);
        g.fillRect(0, 0, getSize().width, getSize().height);
        super.paint(g);
      }
    };
    tabs.setBackground(null);
    if (!AppSettings.isMac)
    {
      tabs.addTab("", IconLoader.getIcon("templates_v.gif"), this.labTemplatesPanel);
      tabs.addTab("", IconLoader.getIcon("images_v.gif"), imagesTab);
    }
    else
    {
      tabs.addTab("", IconLoader.getIcon("templates.gif"), this.labTemplatesPanel);
      tabs.addTab("", IconLoader.getIcon("images.gif"), imagesTab);
    }
    tabs.setOpaque(false);
    tabs.setBackground(BLACK_COLOR);
    tabs.setBackgroundAt(0, BLACK_COLOR);
    tabs.setBackgroundAt(1, BLACK_COLOR);
    tabs.setForegroundAt(0, BLACK_COLOR);
    tabs.setForegroundAt(1, BLACK_COLOR);
    this.labTemplatesPanel.setOpaque(true);
    this.labTemplatesPanel.setBackground(BLACK_COLOR);
    imagesTab.setOpaque(true);
    imagesTab.setBackground(BLACK_COLOR);
    SwingCompat.setFocusable(tabs, false);
    panel.add(tabs, "0,0");
    
    return panel;
  }
  
  /**
   * Gives the editor a new composite sized like the item now chosen in the combo, so the combo
   * must not be empty; callers load the product afterwards so that a layer is built on this new
   * composite.
   */
  public void refreshPreview()
  {
    DigitalTemplatePanel template = new DigitalTemplatePanel(this.imageMain.getCurrentProject(), this.editor)
    {
      // The print fills the room selectItemAndRefresh gives the canvas: the print at its size, laid
      // as the product's orientation lays it.
      public Dimension getPreferredSize()
      {
        return ProjectionSalesFrame.this.editor.getCanvas().getCanvasSize();
      }
    };
    template.setDescription(this.currentProduct.getName());
    template.setTemplateWidth(((OrderContext)this.orderCombo.getSelectedItem()).getWidth());
    template.setTemplateHeight(((OrderContext)this.orderCombo.getSelectedItem()).getHeight());
    this.editor.setComposite(template);
  }
  
  /**
   * Must run before initDefaults, which sets the checked state of these items.
   */
  public void createMenus()
  {
    this.editMenu = new JMenu("Edit");
    
    this.undoItem = new JMenuItem("Undo", 90);
    
    this.redoItem = new JMenuItem("Redo", 89);
    
    this.showRulerItem = new JCheckBoxMenuItem("Show Ruler");
    
    this.showLayerGuidesItem = new JCheckBoxMenuItem("Show Layer Guide Lines");
    
    this.showCustomGuidesItem = new JCheckBoxMenuItem("Show Custom Guide Lines");
    
    this.snapToGridItem = new JCheckBoxMenuItem("Enable Snap-To-Grid");
    
    this.addDefaultGuidesItem = new JMenuItem("Add Default Guide Lines");
    
    this.viewMenu = new JMenu("View");
    
    this.gridOptionsMenu = new JMenu("Grid Options");
    
    this.zoomMenu = new JMenu("Zoom Menu");
  }
  
  /**
   * The unattached menu items follow the page's guide settings.
   */
  protected void initDefaults()
  {
    this.showLayerGuidesItem.setSelected(this.editor.isLayerGuides());
    this.showCustomGuidesItem.setSelected(this.editor.isCustomGuides());
    this.snapToGridItem.setSelected(this.editor.isSnapToGrid());
  }
  
  /**
   * true shows the tab panel and false the toolbar; either way the mode being left is recorded.
   */
  public void setShowTemplates(boolean showTemplates)
  {
    setViewMode(showTemplates ? MODE_TABS : MODE_TOOLBAR);
  }
  
  /**
   * Toggles between a blank header and the last mode: from MODE_BLANK it goes back to
   * previousViewMode, and from any other mode it goes to MODE_BLANK. Does nothing while the screen
   * settings lock the view mode.
   */
  public void restoreViewMode()
  {
    if (!this.screenInfo.isViewModeLocked()) {
      if (this.viewMode == MODE_BLANK) {
        setViewMode(this.previousViewMode);
      } else {
        setViewMode(MODE_BLANK);
      }
    }
  }
  
  /**
   * Refills the combo from the screen settings' price list, or the project's available sizes when
   * there is none, skipping OptionalPriceItem entries. The earlier selection is kept by matching
   * toString text. If nothing matches, the first entry is taken and, when there was an earlier
   * selection, the print is refreshed for it. An empty list leaves selectedItem null.
   */
  public void reloadItems()
  {
    // Held for the whole refill so that removing and adding combo items does not trigger
    // selection.
    this.ignoreItemEvents = true;
    
    this.orderCombo.removeAllItems();
    ImageProject project = this.imageMain.getCurrentProject();
    
    ArrayList items = null;
    PriceList priceList = this.screenInfo.getPriceList();
    if (priceList != null) {
      items = priceList.getItems();
    } else {
      items = project.getAvailableSizes(true);
    }
    OrderContext newSelection = null;
    for (OrderContext item : (ArrayList<OrderContext>) items) {
      if (!(item instanceof OptionalPriceItem))
      {
        if ((this.selectedItem != null) && (item.toString().equals(this.selectedItem.toString()))) {
          newSelection = item;
        }
        this.orderCombo.addItem(item);
      }
    }
    if ((newSelection == null) && (this.orderCombo.getItemCount() > 0)) {
      newSelection = (OrderContext)this.orderCombo.getItemAt(0);
      if (this.selectedItem != null) {
        // Runs while selectedItem still holds the old item, so saveItem and applyQuantity carry
        // out the switch.
        selectItemAndRefresh(newSelection, true);
      }
    }
    this.selectedItem = newSelection;
    this.orderCombo.setSelectedItem(this.selectedItem);
    
    this.ignoreItemEvents = false;
  }
  
  /**
   * Puts product into currentLayer's single slot and sizes the view. Without a layer, a new one
   * covering the whole composite is made, with guides off. Otherwise the guides are read from the
   * old crop, the layer leaves the composite, and the outgoing crop stays on the outgoing image
   * only if it was ordered. The slot's crop then comes from applyQuantity, is refitted to the
   * product's stored crop for this order, and the layer goes back on the composite. Needs
   * selectedItem set.
   */
  public void loadProduct(ImageItem product)
  {
    boolean leftGuide = false;boolean rightGuide = false;
    if (this.currentLayer == null)
    {
      this.currentLayer = new com.torberel.client.album.flush.Layer(this.editor.getComposite(), 0, new Rectangle2D.Double(0.0D, 0.0D, 1.0D, 1.0D), this.imageMain.getCurrentProject(), BLACK_COLOR);
    }
    else
    {
      if (this.currentLayer.getFirstArea() != null)
      {
        CropMask crop = this.currentLayer.getFirstArea().getCropSet();
        if (crop != null)
        {
          leftGuide = crop.isLeftGuide();
          rightGuide = crop.isRightGuide();
        }
      }
      CropMask outgoingCrop = this.currentLayer.getFirstArea() == null ? null : this.currentLayer.getFirstArea().getCropSet();
      ImageItem outgoingProduct = this.currentProduct;
      this.editor.getComposite().removeLayer(this.currentLayer);
      // Removing the layer takes the crop off the outgoing image; an ordered crop goes back on it.
      if ((outgoingCrop != null) && (this.currentOrder.getCropSizeQuantity(outgoingProduct, outgoingCrop, this.selectedItem) > 0)) {
        outgoingProduct.addCropMask(outgoingCrop);
      }
    }
    // A layer without an area gets one covering the full normalized rectangle.
    ImageSlot slot = this.currentLayer.getFirstArea();
    if (slot == null)
    {
      this.currentLayer.addArea(new Rectangle2D.Double(0.0D, 0.0D, 1.0D, 1.0D));
      slot = this.currentLayer.getFirstArea();
    }
    // These must be set before setGuides, which looks up the order and crop for currentProduct and
    // makes a missing crop in the product's orientation.
    this.currentProduct = product;
    this.orientation = getProductOrientationFlag(product);
    
    setGuides(leftGuide, rightGuide);
    int cropType = slot.getCropSet().getCropType();
    double printWidth = this.selectedItem.getWidth();
    double printHeight = this.selectedItem.getHeight();
    // Sides are sorted short then long, so an 8 by 10 and a 10 by 8 item both give 8 and 10; a
    // square item gives equal sides and a ratio of 1.
    double shortSide = 0.0D;double longSide = 0.0D;
    if (printWidth > printHeight)
    {
      shortSide = printHeight;
      longSide = printWidth;
    }
    else if (printHeight > printWidth)
    {
      shortSide = printWidth;
      longSide = printHeight;
    }
    else
    {
      shortSide = printWidth;
      longSide = printHeight;
    }
    // For sides 8 and 10 the ratio is 0.8; crop type 1 flips it to 1.25 and uses the landscape
    // computation below.
    double ratio = shortSide / longSide;
    if (cropType == 1) {
      ratio = longSide / shortSide;
    }
    // Only when the product holds a crop for this order is the slot's crop rectangle recomputed
    // from that crop's bounds, at the item's ratio within the rotated image size.
    CropMask defaultCrop = this.currentProduct.getCropMaskFor(this.currentOrder);
    if (defaultCrop != null)
    {
      Rectangle2D cropRect = cropType == 1 ? CropMask.computeLandscapeBounds(defaultCrop.getBounds(), ratio, this.currentProduct.getRotatedSize()) : CropMask.computePortraitBounds(defaultCrop.getBounds(), ratio, this.currentProduct.getRotatedSize());
      slot.getCropSet().setCropRect(cropRect);
    }
    slot.setPicture(this.currentProduct);
    this.editor.getComposite().addLayer(this.currentLayer);
    
    ((ProjectionStudioPage) this.editor).setProductName(product.getName());
    this.productNameLabel.setText(product.getName());
    // Forced so the editor is sized again even though the item did not change.
    if (this.selectedItem != null) {
      selectItemAndRefresh(this.selectedItem, true);
    }
  }
  
  /**
   * Disposes the current layer, which must exist, before loading; loadProduct then treats layer as
   * the outgoing one, reading its guides and taking it off the composite before adding it back.
   */
  public void setProductAndLayer(ImageItem product, com.torberel.client.album.flush.Layer layer)
  {
    setLayer(layer);
    loadProduct(product);
  }
  
  public void selectItem(OrderContext item)
  {
    selectItemAndRefresh(item, false);
  }
  
  /**
   * Lays out the editor for item and, when item differs from selectedItem, switches the order
   * state to it. The room left after the fixed borders and header is filled by the pixel size from
   * computeBounds, shrunk by fitRectangle when it sticks out, and any shrink shows as a percentage
   * in the status line. Items are compared by reference; force lays out the same item again after
   * resizes and changes of mode or orientation.
   */
  public synchronized void selectItemAndRefresh(OrderContext item, boolean force)
  {
    if ((this.selectedItem != item) || (force))
    {
      setCursor(new Cursor(3));
      
      boolean leftGuide = false;boolean rightGuide = false;
      ImageSlot slot = this.currentLayer.getFirstArea();
      if (slot != null)
      {
        this.currentProduct.saveChanges();
        if (slot.getCropSet() != null)
        {
          leftGuide = slot.getCropSet().isLeftGuide();
          rightGuide = slot.getCropSet().isRightGuide();
        }
      }
      // The MODE_BLANK panel is never added to the grid, so its height stays 0 and the item's name
      // goes into the status.
      double headerHeight = this.currentContent.getHeight();
      
      // For a 1920 by 1080 window with the 30-pixel toolbar this gives 1920 - 52 = 1868 wide and
      // 1080 - 30 - 56 = 994 high.
      double availableWidth = getWidth() - 20 - 32;
      double availableHeight = getHeight() - headerHeight - 40.0D - 16.0D;
      Rectangle2D bounds = computeBounds(item, availableWidth, availableHeight);
      Rectangle2D.Double available = new Rectangle2D.Double(getX(), getY(), availableWidth, availableHeight);
      // fitRectangle may move and shrink bounds in place; its scale becomes a percentage here and
      // is 100 when no shrink was needed.
      double scalePercent = MathUtils.round(fitRectangle(bounds, available) * 100.0D, 0.0D);
      
      String status = "";
      if (headerHeight == 0.0D)
      {
        // The status reads as the item, then ", " and the percentage only when the print was
        // shrunk.
        status = status + item;
        if (scalePercent < 100.0D) {
          status = status + ", ";
        }
      }
      if (scalePercent < 100.0D) {
        status = status + String.valueOf((int)scalePercent) + "%";
      }
      this.statusLabel.setText(status);
      
      this.editor.setPreferredSize(new Dimension((int)bounds.getWidth(), (int)bounds.getHeight()));
      this.editor.setSize(new Dimension((int)bounds.getWidth(), (int)bounds.getHeight()));
      
      this.editor.setLocation((int)bounds.getX(), (int)bounds.getY());
      
      this.editor.getCanvas().setCanvasSize(new Dimension((int)bounds.getWidth(), (int)bounds.getHeight()));
      
      validate();
      repaint();
      this.editor.relayoutCanvas();
      // Order state changes only on a real switch: saveItem keeps or drops the outgoing crop
      // before selectedItem moves, and the new item's crop gets the guide state read above.
      if (item != this.selectedItem)
      {
        saveItem(this.selectedItem);
        applyQuantity(item, leftGuide, rightGuide);
        refreshToolbars();
        this.selectedItem = item;
      }
      ((ProjectionTemplatePanel) this.labTemplatesPanel).setOrderItem(item);
      
      this.imagePanel.setOrderItem(item);
      
      // Setting the combo here must not come back through itemStateChanged.
      this.ignoreItemEvents = true;
      this.orderCombo.setSelectedItem(item);
      this.ignoreItemEvents = false;
      
      setCursor(new Cursor(0));
    }
  }
  
  /**
   * False when there is no layer, slot or crop.
   */
  public boolean isLeftGuideOn()
  {
    boolean on = false;
    if ((this.currentLayer != null) && (this.currentLayer.getFirstArea() != null))
    {
      CropMask crop = this.currentLayer.getFirstArea().getCropSet();
      if (crop != null) {
        on = crop.isLeftGuide();
      }
    }
    return on;
  }
  
  /**
   * False when there is no layer, slot or crop.
   */
  public boolean isRightGuideOn()
  {
    boolean on = false;
    if ((this.currentLayer != null) && (this.currentLayer.getFirstArea() != null))
    {
      CropMask crop = this.currentLayer.getFirstArea().getCropSet();
      if (crop != null) {
        on = crop.isRightGuide();
      }
    }
    return on;
  }
  
  /**
   * Shape code from the page's aspect ratio: 1 above 1, 2 below 1, 3 at exactly 1.
   */
  protected int getPreviewOrientation()
  {
    double aspectRatio = ((ProjectionStudioPage) this.editor).getAspectRatio();
    
    int shape = 3;
    if (aspectRatio > 1.0D) {
      shape = 1;
    } else if (aspectRatio < 1.0D) {
      shape = 2;
    }
    return shape;
  }
  
  /**
   * Same shape codes as getPreviewOrientation, taken from the product's aspect ratio.
   */
  protected int getProductOrientation(ImageItem product)
  {
    double aspectRatio = product.getAspectRatio();
    
    int shape = 3;
    if (aspectRatio > 1.0D) {
      shape = 1;
    } else if (aspectRatio < 1.0D) {
      shape = 2;
    }
    return shape;
  }
  
  /**
   * Square products count as landscape.
   */
  protected int getProductOrientationFlag(ImageItem product)
  {
    double aspectRatio = product.getAspectRatio();
    return aspectRatio >= 1.0D ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
  }
  
  public int getOrientation()
  {
    return this.orientation;
  }
  
  /**
   * Ignores values other than the two constants and the current orientation; a change sizes the
   * print again with its sides swapped.
   */
  public void setOrientation(int newOrientation)
  {
    if ((newOrientation != this.orientation) && ((newOrientation == ORIENTATION_LANDSCAPE) || (newOrientation == ORIENTATION_PORTRAIT)))
    {
      this.orientation = newOrientation;
      
      selectItemAndRefresh(this.selectedItem, true);
    }
  }
  
  /**
   * Pixel rectangle for item, centred in the available area. The size is enlarged by the inverse
   * of the layer's share of the composite, so a layer half the composite's width gives a print
   * twice as wide. In landscape, the item's height, scaled by the height settings, becomes the
   * pixel width, and its width the pixel height. The position is negative when the print is larger
   * than the room.
   */
  protected Rectangle2D computeBounds(OrderContext item, double availableWidth, double availableHeight)
  {
    Rectangle2D layerBounds = this.currentLayer.getNormalizedBounds();
    double relativeWidth = layerBounds.getWidth();
    double relativeHeight = layerBounds.getHeight();
    // Empty or NaN layer sizes fall back to 1, so the scales below stay finite.
    if ((relativeWidth <= 0.0D) || (Double.isNaN(relativeWidth))) {
      relativeWidth = 1.0D;
    }
    if ((relativeHeight <= 0.0D) || (Double.isNaN(relativeHeight))) {
      relativeHeight = 1.0D;
    }
    double widthScale = 1.0D / relativeWidth;
    double heightScale = 1.0D / relativeHeight;
    
    // Print size scaled to screen pixels by the screen settings
    double x = 0.0D;double y = 0.0D;double pixelWidth = 0.0D;double pixelHeight = 0.0D;
    if (this.orientation == ORIENTATION_LANDSCAPE)
    {
      // For example, an item 10 high with reference height 10 and screen height 1000 is 10 / 10 *
      // 1000 = 1000 pixels across in landscape, for a layer that covers the whole composite.
      pixelWidth = item.getHeight() / this.screenInfo.getReferenceHeight() * this.screenInfo.getScreenHeight() * widthScale;
      pixelHeight = item.getWidth() / this.screenInfo.getReferenceWidth() * this.screenInfo.getScreenWidth() * heightScale;
      x = (availableWidth - pixelWidth) / 2.0D;
      y = (availableHeight - pixelHeight) / 2.0D;
    }
    else
    {
      pixelWidth = item.getWidth() / this.screenInfo.getReferenceWidth() * this.screenInfo.getScreenWidth() * widthScale;
      pixelHeight = item.getHeight() / this.screenInfo.getReferenceHeight() * this.screenInfo.getScreenHeight() * heightScale;
      x = (availableWidth - pixelWidth) / 2.0D;
      y = (availableHeight - pixelHeight) / 2.0D;
    }
    return new Rectangle2D.Double(x, y, pixelWidth, pixelHeight);
  }
  
  // Shrinks the first rectangle to fit centred in the second one if it sticks out; returns the scale used
  public double fitRectangle(Rectangle2D rect, Rectangle2D bounds)
  {
    double scale = 1.0D;double fittedWidth = 0.0D;double fittedHeight = 0.0D;
    // An edge outside bounds triggers a refit even when only the position is off; the scale then
    // stays 1 and the rect is only recentred.
    if ((rect.getX() < bounds.getX()) || 
      (rect.getX() + rect.getWidth() > bounds.getX() + bounds.getWidth()) || 
      (rect.getY() < bounds.getY()) || 
      (rect.getY() + rect.getHeight() > bounds.getY() + bounds.getHeight()))
    {
      // Example: a 2000 by 1000 rect in 1868 by 994 bounds gives min(0.934, 0.994) = 0.934, so it
      // becomes 1868 by 934, placed 30 pixels below the top of bounds.
      scale = Math.min(scale, Math.min(bounds.getWidth() / rect.getWidth(), bounds.getHeight() / rect.getHeight()));
      
      fittedWidth = rect.getWidth() * scale;
      fittedHeight = rect.getHeight() * scale;
      
      rect.setRect(bounds.getX() + (bounds.getWidth() - fittedWidth) / 2.0D, bounds.getY() + (bounds.getHeight() - fittedHeight) / 2.0D, fittedWidth, fittedHeight);
    }
    return scale;
  }
  
  /**
   * Turning the left guide on turns the right one off, so these two setters never leave both on;
   * the slot redraws its crop, and the panels other than source are updated.
   */
  public void setLeftGuide(boolean on, Object source)
  {
    ImageSlot slot = this.currentLayer.getFirstArea();
    CropMask crop = slot.getCropSet();
    if ((on) && (crop.isRightGuide())) {
      crop.setRightGuide(false);
    }
    crop.setLeftGuide(on);
    
    setCursor(new Cursor(3));
    
    slot.refreshCrop();
    syncGuides(crop, source);
    
    setCursor(new Cursor(0));
  }
  
  /**
   * Mirror of setLeftGuide for the right side.
   */
  public void setRightGuide(boolean on, Object source)
  {
    ImageSlot slot = this.currentLayer.getFirstArea();
    CropMask crop = slot.getCropSet();
    if ((on) && (crop.isLeftGuide())) {
      crop.setLeftGuide(false);
    }
    crop.setRightGuide(on);
    
    setCursor(new Cursor(3));
    
    slot.refreshCrop();
    syncGuides(crop, source);
    
    setCursor(new Cursor(0));
  }
  
  /**
   * The panel that made the change, passed as source, is not told of it again; any other source,
   * such as this frame, updates both panels.
   */
  private void syncGuides(CropMask crop, Object source)
  {
    if (source != this.labTemplatesPanel) {
      ((ProjectionTemplatePanel) this.labTemplatesPanel).setGuides(crop.isLeftGuide(), crop.isRightGuide());
    }
    if (source != this.imagePanel) {
      this.imagePanel.setGuides(crop.isLeftGuide(), crop.isRightGuide());
    }
  }
  
  /**
   * Passing the current layer does nothing; any other layer replaces it after the current one is
   * disposed.
   */
  public synchronized void setLayer(com.torberel.client.album.flush.Layer layer)
  {
    if (this.currentLayer != layer)
    {
      this.currentLayer.dispose();
      this.currentLayer = layer;
    }
  }
  
  /**
   * Drops the slot's crop from the product and saves the product when it has no order, or the crop
   * has no positive quantity for item, so only ordered crops stay on the product. Returns quietly
   * without a layer, slot or crop.
   */
  public void saveItem(OrderContext item)
  {
    if (this.currentLayer != null)
    {
      ImageSlot slot = this.currentLayer.getFirstArea();
      ImageOrder order = this.currentOrder.getImageQuantities(this.currentProduct);
      if ((slot != null) && (slot.getCropSet() != null) && (
        (order == null) || (order.getQuantity(slot.getCropSet(), item) <= 0)))
      {
        this.currentProduct.removeCropMask(slot.getCropSet());
        this.currentProduct.saveChanges();
      }
    }
  }
  
  public void setGuides(boolean leftGuide, boolean rightGuide)
  {
    applyQuantity(this.selectedItem, leftGuide, rightGuide);
  }
  
  /**
   * Shows the ordered quantity for item in the field, 0 when there is none, and puts that order
   * line's crop in the slot. When there is no crop yet, a new one is made for the item's key and
   * aspect ratio in the frame's orientation, added to the product and listened to by the slot. The
   * guides are set on whichever crop is used.
   */
  private void applyQuantity(OrderContext item, boolean leftGuide, boolean rightGuide)
  {
    ImageSlot slot = this.currentLayer.getFirstArea();
    ImageOrder.Qty qty = findQuantity(item);
    int quantity = 0;
    CropMask crop = null;
    if (qty != null)
    {
      quantity = qty.quantity;
      crop = qty.crop;
    }
    // Guarded so that writing the field is not read back as a user entry.
    this.updatingField = true;
    this.orderField.setText(String.valueOf(quantity));
    this.updatingField = false;
    if (crop == null)
    {
      crop = this.currentProduct.createCropMask(item.getKey(), 1, item.getAspectRatio(), this.orientation == ORIENTATION_LANDSCAPE);
      
      crop.addListener(slot);
      this.currentProduct.addCropMask(crop);
    }
    crop.setLeftGuide(leftGuide);
    crop.setRightGuide(rightGuide);
    
    slot.setCropSet(crop);
  }
  
  /**
   * Null when the product has nothing in the current order.
   */
  private ImageOrder.Qty findQuantity(OrderContext item)
  {
    ImageOrder order = this.currentOrder.getImageQuantities(this.currentProduct);
    if (order == null) {
      return null;
    }
    return order.findQuantityForSizeOfType(item, 1);
  }
  
  /**
   * Rebuilds the composite and a new layer for the current product. The guides are read first and
   * applied again after loadProduct, because a newly created layer starts with both off.
   */
  public synchronized void reloadAll()
  {
    boolean leftGuide = isLeftGuideOn();
    boolean rightGuide = isRightGuideOn();
    if (this.currentLayer != null)
    {
      this.currentLayer.dispose();
      this.currentLayer = null;
    }
    refreshPreview();
    
    loadProduct(this.currentProduct);
    
    setGuides(leftGuide, rightGuide);
  }
  
  /**
   * "options" switches to the tab panel; "close" goes through dispose, which saves first.
   */
  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();
    if ("settings".equals(command))
    {
      if (this.screenInfo.showSettingsDialog(this))
      {
        reloadItems();
        selectItemAndRefresh(this.selectedItem, true);
      }
    }
    else if ("options".equals(command))
    {
      setShowTemplates(true);
      selectItemAndRefresh(this.selectedItem, true);
    }
    else if ("close".equals(command))
    {
      dispose();
    }
  }
  
  /**
   * Only user changes to the combo reach selectItem, and only once a composite exists; the editor
   * is repainted after every event.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if ((e.getSource() == this.orderCombo) && 
      (this.editor.getComposite() != null) && (!this.ignoreItemEvents)) {
      selectItem((OrderContext)this.orderCombo.getSelectedItem());
    }
    this.editor.invalidate();
    this.editor.validate();
    this.editor.repaint();
  }
  
  /**
   * Selects the field's text on focus, so typing replaces the quantity.
   */
  public void focusGained(FocusEvent e)
  {
    if (e.getSource() == this.orderField) {
      this.orderField.selectAll();
    }
  }
  
  public void focusLost(FocusEvent e) {}
  
  /**
   * Moves keyboard focus to the frame on a press.
   */
  public void mousePressed(MouseEvent e)
  {
    requestFocusInWindow();
  }
  
  public void mouseReleased(MouseEvent e) {}
  
  public void mouseClicked(MouseEvent e) {}
  
  public void mouseEntered(MouseEvent e) {}
  
  public void mouseExited(MouseEvent e) {}
  
  /**
   * Changing the index fires the combo's item event, which selects the item through
   * itemStateChanged; at the last entry nothing happens.
   */
  public void selectNextItem()
  {
    int index = this.orderCombo.getSelectedIndex();
    if (index < this.orderCombo.getItemCount() - 1) {
      this.orderCombo.setSelectedIndex(index + 1);
    }
  }
  
  /**
   * Stops at the first entry.
   */
  public void selectPreviousItem()
  {
    int index = this.orderCombo.getSelectedIndex();
    if (index > 0) {
      this.orderCombo.setSelectedIndex(index - 1);
    }
  }
  
  /**
   * Keeps or drops the current crop, refreshes the edit panel, disposes the composite
   * asynchronously and tells the light table the window is closed; always returns true.
   */
  public synchronized boolean saveAndClose()
  {
    saveItem(this.selectedItem);
    refreshToolbars();
    this.editor.disposeCompositeAsync(this.editor.getComposite());
    this.imageMain.getLightTable().setProjectionOpened(false);
    return true;
  }
  
  /**
   * Every dispose saves first, including the close button's.
   */
  public void dispose()
  {
    saveAndClose();
    super.dispose();
  }
  
  public Layer getScreenInfo()
  {
    return this.screenInfo;
  }
  
  public ImageItem getProduct()
  {
    return this.currentProduct;
  }
  
  public OrderContext getSelectedItem()
  {
    return this.selectedItem;
  }
  
  public int getDefaultMode()
  {
    return 1;
  }
  
  public void onShow() {}
  
  /**
   * Swaps the content for the crop editor, placed in the current grid across columns 2 to 4 and
   * rows 1 to 5; resetView puts the normal view back.
   */
  public void showEditor(ImageItem product, CropMask crop, ImageSlot slot)
  {
    Container content = getContentPane();
    content.removeAll();
    this.cropEditor.addPhoto(product, crop, slot);
    content.add(this.cropEditor, "2,1,4,5");
    content.invalidate();
    content.validate();
    content.repaint();
  }
  
  /**
   * Rebuilds the current mode's layout without changing previousViewMode, then pushes the crop's
   * guides to both panels, since this frame is neither of them, and refreshes the edit panel.
   */
  public void resetView()
  {
    getContentPane().removeAll();
    switchViewMode(this.viewMode, false);
    syncGuides(this.currentLayer.getFirstArea().getCropSet(), this);
    refreshToolbars();
  }
  
  /**
   * Any resize sizes the print again for the same item.
   */
  public void componentResized(ComponentEvent e)
  {
    selectItemAndRefresh(this.selectedItem, true);
    this.editor.relayoutCanvas();
  }
  
  public void changedUpdate(DocumentEvent e)
  {
    handleOrderFieldChange(e);
  }
  
  public void insertUpdate(DocumentEvent e)
  {
    handleOrderFieldChange(e);
  }
  
  public void removeUpdate(DocumentEvent e)
  {
    handleOrderFieldChange(e);
  }
  
  /**
   * Books the field's text as the quantity of the current crop and item in the order. The work
   * runs later on the event thread because a document may not be changed from inside its own
   * listener, and this code may change it; updatingField is checked again at that point. Empty
   * text becomes 0. Text that is not a whole number, or is negative, brings up a warning and
   * restores the stored quantity.
   */
  private void handleOrderFieldChange(final DocumentEvent event)
  {
    if (this.updatingField) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if ((event.getDocument() == ProjectionSalesFrame.this.orderField.getDocument()) && (!ProjectionSalesFrame.this.updatingField))
        {
          try
          {
            String text = ProjectionSalesFrame.this.orderField.getText();
            if ((text == null) || (text.equals("")))
            {
              text = "0";
              ProjectionSalesFrame.this.updatingField = true;
              ProjectionSalesFrame.this.orderField.setText(text);
              ProjectionSalesFrame.this.updatingField = false;
            }
            // A negative number takes the same path as non-numeric text.
            int quantity = Integer.parseInt(text);
            if (quantity < 0) {
              throw new NumberFormatException();
            }
            ImageSlot slot = ProjectionSalesFrame.this.currentLayer.getFirstArea();
            if (slot != null)
            {
              CropMask crop = slot.getCropSet();
              ProjectionSalesFrame.this.currentOrder.addQuantity(ProjectionSalesFrame.this.currentProduct, crop, ProjectionSalesFrame.this.selectedItem, quantity);
              
              ProjectionSalesFrame.this.refreshToolbars();
            }
          }
          catch (NumberFormatException e)
          {
            // Held true through the dialog and the restore, so neither the reset text nor any
            // edits made meanwhile are booked.
            ProjectionSalesFrame.this.updatingField = true;
            
            JOptionPane.showMessageDialog(ProjectionSalesFrame.this, "Please only use whole numbers greater than or equal to zero.", "Invalid Entry", 2);
            
            CropMask crop = ProjectionSalesFrame.this.currentLayer.getFirstArea().getCropSet();
            ProjectionSalesFrame.this.orderField.setText(String.valueOf(ProjectionSalesFrame.this.currentOrder.getCropSizeQuantity(ProjectionSalesFrame.this.currentProduct, crop, ProjectionSalesFrame.this.selectedItem)));
            ProjectionSalesFrame.this.updatingField = false;
          }
        }
      }
    });
  }
  
  /**
   * Brings the main edit panel's thumbnails, orders and controls up to date after quantities or
   * crops change.
   */
  private void refreshToolbars()
  {
    CropMaskPanel editPanel = this.imageMain.getEditPanel();
    editPanel.refreshThumbs();
    editPanel.updateOrders();
    editPanel.refreshOrder();
    editPanel.updateControls();
    editPanel.refresh();
  }
}
