/*
 * Lays out one row per orderable print size for the image being edited, each with a quantity
 * field, a description and an optional price, and keeps those fields in step with the lab order.
 * setOrder builds the rows and wires each field to a focus listener, a key listener, the document
 * listener that records quantities and the mouse handler. setImageView and refreshFields then fill
 * in the quantities for the current crop mask and lock sizes whose aspect ratio doesn't match what
 * is already ordered. selectItem fits the shared crop mask to a size and installs the matching
 * crop editors. The updating, ignoreEdits and keepSelection flags, reached through the static
 * accessors at the end, stop the field listeners from reacting to the panel's own text changes.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;
import com.torberel.utils.order.OrderFilter;
import com.torberel.utils.order.OrderOption;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import layout.TableLayout;

/**
 * The panel is also its own scroll view: createScrollPane wraps it, and the Scrollable methods
 * keep it at viewport width while it scrolls vertically in 15-pixel steps.
 */
public class OrderPanel2 extends JPanel implements Scrollable {

  public OrderPanel2(CropMaskPanel editor) {
    super();
    panel = this;
    this.editor = editor;
    // In TableLayout sizes, -1 fills the remaining space and -2 takes the preferred size. The
    // columns are a 3-pixel margin, the 27-pixel quantity field, the filling description, the
    // preferred-width price and an empty tools column. The 4-pixel top and bottom rows frame a
    // filling middle row, and setOrder inserts its 22-pixel rows ahead of it.
    double[][] size = { {3, 27, -1, -2, 0
        }, // Columns
        {4, -1, 4} // Rows
    };

    rowLayout = new TableLayout(size);
    setBackground(Color.white);

    setLayout(rowLayout);

  }

  /**
   * Sets the order in the panel
   * 
   * @param order ImageProject
   */
  public void setOrder(ImageProject order) {
    // First clear old items
    this.order = order;
    // Rows are rebuilt from scratch on each call. priceLabels keeps its entries, and its
    // row-number keys are overwritten as the rows are rebuilt.
    this.removeAll();
    textFields.clear();
    int rowCount = 1;
    Color altColor = new Color(240, 240, 240);
    if (order != null) {
      // The available-size list is reversed before rows are added, so row 1 holds its last entry.
      ArrayList sizes = order.getAvailableSizesFor(true, sortOrder);
      Collections.reverse(sizes);
      // rowCount starts at 1 to skip the top margin row, and it ends one past the last size.
      for (Iterator iter = sizes.iterator(); iter.hasNext(); rowCount++) {
        OrderContext itemSize = (OrderContext)iter.next();
        rowLayout.insertRow(rowCount, 22.0D);
        JLabel size = new JLabel(itemSize.toString());
        add(size, (new StringBuffer("2,")).append(String.valueOf(rowCount)).toString());
        JTextField input = new JTextField();
        size.setLabelFor(input);
        // Add focus listener
        input.addFocusListener(createFocusListener(itemSize, input));
        // Add document listener.
        input.getDocument().addDocumentListener(createDocumentListener(itemSize, input));
        // Add mouse listener for context menu
        input.addMouseListener(createMouseListener(itemSize, input));
        input.addKeyListener(new KeyAdapter() {

          public void keyPressed(KeyEvent e) {
            if (input.isEditable())
              selectItem(itemSize);
          }
        });
        input.setHorizontalAlignment(0);
        add(input, (new StringBuffer("1,")).append(rowCount).toString());
        textFields.put(itemSize, input);
        JLabel price = new JLabel((new StringBuffer("$")).append(itemSize.getPrice()).toString());
        priceLabels.put(String.valueOf(rowCount), price);
        if (AppSettings.isShowPriceList())
          add(price, (new StringBuffer("3,")).append(rowCount).toString());
        JLabel tools = new JLabel();
        add(tools, (new StringBuffer("4,")).append(rowCount).toString());
        // Odd rows are tinted by making their labels opaque, and continue skips the reset to
        // transparent that even rows get. The quantity field keeps its own background.
        if (rowCount % 2 != 0) {
          price.setBackground(altColor);
          size.setBackground(altColor);
          tools.setBackground(altColor);
          price.setOpaque(true);
          size.setOpaque(true);
          tools.setOpaque(true);
          continue;
        }
        price.setOpaque(false);
        size.setOpaque(false);
        tools.setOpaque(false);
      }

      setOrderList(order.getCurrentOrder());
    }
    // The height is 22 pixels per size plus one more row; for example, 5 sizes leave rowCount at 6
    // and give 132 pixels, and a null order gives 22.
    setPreferredSize(new Dimension(10, 22 * rowCount));
    invalidate();
    validate();
    rowLayout.layoutContainer(this);
    repaint();
  }

  /**
   * Creates the scroll pane.
   */
  public JScrollPane createScrollPane() {

    scrollPane = new JScrollPane(this); // create the scroll pane
    // 30 is HORIZONTAL_SCROLLBAR_AS_NEEDED.
    scrollPane.setHorizontalScrollBarPolicy(30);
    // add scrollbar props
    scrollPane.setBackground(Color.white);

    JLabel colHeader = new JLabel(buildHeaderText());
    colHeader.setHorizontalAlignment(2);
    colHeader.setBackground(Color.white);

    return scrollPane;
  }

  public boolean hasFieldFocus() {
    boolean focused = false;
    for (Iterator iter = textFields.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry)iter.next();
      JTextField field = (JTextField)entry.getValue();
      if (field.hasFocus()) {
        focused = true;
        break;
      }
    }

    return focused;
  }

  /**
   * Requires createScrollPane to have run. Rows are numbered from 1, matching the keys setOrder
   * gave priceLabels. The "r, c" constraint right-aligns each price and centers it vertically.
   */
  public void updateHeader() {
    JLabel colHeader = new JLabel(buildHeaderText());
    scrollPane.setColumnHeaderView(colHeader);
    if (AppSettings.isShowPriceList()) {
      int cc = 1;
      for (; cc <= order.getAvailableSizes(true).size(); cc++) {
        String rowKey = String.valueOf(cc);
        add((JLabel)priceLabels.get(rowKey), (new StringBuffer("3, ")).append(cc).append(", r, c")
            .toString());
      }

    }
    else {
      String rowKey;
      // The loop body reads each key, and the update clause then removes that key's label, so
      // every stored label is removed once.
      for (Iterator iter = priceLabels.keySet().iterator(); iter.hasNext(); remove((JLabel)priceLabels
          .get(rowKey)))
        rowKey = (String)iter.next();

    }
    invalidate();
    repaint();
  }

  /**
   * Builds the header text.
   */
  private String buildHeaderText() {
    // The spaces line the titles up with the columns; the narrow setting shortens the gaps.
    String header = "";
    if (AppSettings.isShowPriceList()) {
      header = "  Quantity            Description         Price";
      if (AppSettings.narrowHeader)
        header = "  Quantity        Description       Price";
    }
    else {
      header = "  Quantity            Description";
      if (AppSettings.narrowHeader) {
        header = "  Quantity        Description";
      }
    }
    return header;
  }

  /**
   * Implements Scrollable.getPreferredScrollableViewportSize
   */
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /**
   * Selects the given item and places the matching crop editors in the display pane.
   */
  public void selectItem(OrderContext item) {
    // Ignored while a refresh is running, so field updates can't change the selection.
    if (updating)
      return;
    if (item == null)
      return;
    if (order == null)
      return;

    CropMaskPanel.ImageDisplayPane idp = editor.getDisplayPane();
    OrderContext newSelected = item;
    int cropType = imageView.getCropType();

    // Check if this is an optional price item.
    if (newSelected instanceof OptionalPriceItem) {
      // Find the crop set in the order.
      OptionalPriceItem matchingCropSet = order.findCropSet(item.getId());
      // A bundled size is replaced by the project's crop set with the same id, so that the set's
      // linked sizes are used; if no set is found, the item itself is used.
      if (matchingCropSet != null)
        newSelected = matchingCropSet;

      // Add a link group instead.
      imageView.setName(newSelected.getId());

      // One crop editor is built per linked size. Each pass saves the shared mask's rectangle,
      // fits the mask to that size, builds the editor and then restores the rectangle, so every
      // editor starts from the same original crop.
      LinkedImageGroup sourceCrop = null;
      ArrayList children = new ArrayList();
      // The first linked item with the selected aspect ratio becomes the primary crop.
      for (Iterator iter = ((OptionalPriceItem)newSelected).getSizeMap().keySet().iterator(); iter
          .hasNext();) {
        OrderContext nextItem = (OrderContext)iter.next();
        Rectangle2D.Double oldRect = new Rectangle2D.Double(imageView.getBounds().getX(), imageView
            .getBounds().getY(), imageView.getBounds().getWidth(), imageView.getBounds().getHeight());
        applyCropModeTo(nextItem, cropType, imageView);
        // Ratios are compared exactly, so a size becomes the primary crop only if its ratio equals
        // the set's bit for bit.
        if (newSelected.getAspectRatio() == nextItem.getAspectRatio() && sourceCrop == null) {
          sourceCrop = new LinkedImageGroup(idp, imageView, editor, nextItem.getAspectRatio(),
              (OptionalPriceItem)newSelected);
        }
        else {
          children.add(new CropEditor(idp, imageView, editor, nextItem.getAspectRatio()));
        }
        imageView.setCropRect(oldRect);
      }
      // If no linked size matched the set's ratio, no editor is installed, but the set still
      // becomes the selection below.
      if (sourceCrop != null) {
        sourceCrop.setChildren(children);
        sourceCrop.isUnitScale();
        idp.setCropEditor(sourceCrop);
      }

    }
    else {
      // Standard single crop mask......
      CropEditor sourceCrop = null;
      imageView.setName(item.getId());
      // Unlike the linked case, the mask keeps the rectangle fitted to the size.
      applyCropMode(newSelected, cropType);
      sourceCrop = new CropEditor(idp, imageView, editor, newSelected.getAspectRatio());
      idp.setCropEditor(sourceCrop);
    }
    // Stored so that reselectCurrent can rebuild the editors later.
    selected = newSelected;
    editor.updateSelectedMask();
    editor.refreshThumbs();
    editor.updateControls();
  }

  // Fits the crop mask to the item's aspect ratio for the given crop type.
  private void applyCropMode(OrderContext nextItem, int cropType) {
    double zoom = editor.getZoom();
    // Reads the editor's current mask bounds and writes the fitted rectangle to this panel's image
    // view.
    Rectangle2D rct = editor.getCropMask().getBounds();

    // Crop type 1 fits landscape bounds and type 2 portrait bounds, and both record the resulting
    // crop type in orientation. Type 3 with a non-square size reuses the last recorded orientation
    // unless that was 3. Every other case, including a square size, falls back to landscape
    // bounds.
    if (cropType == 1)
    {
      imageView.setCropRect(CropMask.computeLandscapeBounds(rct, nextItem.getAspectRatio(), viewer
          .getRotatedSize()));
      this.orientation = imageView.getCropType();
    }
    else if (cropType == 2)
    {
      imageView.setCropRect(CropMask.computePortraitBounds(rct, nextItem.getAspectRatio(), viewer
          .getRotatedSize()));
      this.orientation = imageView.getCropType();
    }
    else if ((cropType == 3) && (nextItem.getAspectRatio() != 1.0D) && (this.orientation != 3))
    {
      if (this.orientation == 1) {
        imageView.setCropRect(CropMask.computeLandscapeBounds(rct, nextItem.getAspectRatio(), viewer
            .getRotatedSize()));
        imageView.setCropType(this.orientation);
      } else {
        imageView.setCropRect(CropMask.computePortraitBounds(rct, nextItem.getAspectRatio(), viewer
            .getRotatedSize()));
        imageView.setCropType(this.orientation);
      }
    }
    else
    {
      imageView.setCropRect(CropMask.computeLandscapeBounds(rct, nextItem.getAspectRatio(), viewer
          .getRotatedSize()));
    }

    // The crop type runs against the image orientation.
    boolean thumbView = false;
    // The view is refitted unless the crop runs against the image orientation at zoom 0.99 or
    // below without zoom-to-fit. For example, a landscape crop on an image of ratio 0.75 at zoom
    // 0.5 keeps the current view.
    if ((cropType == 1) && (viewer.getAspectRatio() < 1.0D))
      thumbView = true;
    else if ((cropType == 2) && (viewer.getAspectRatio() > 1.0D))
      thumbView = true;
    if ((imageView.isZoomFit()) || (!thumbView) || ((thumbView) && (zoom > 0.99D)))
      CropMask.fitToView(imageView.getBoundsFor(viewer.getRotatedSize()), zoom,
        editor.getDisplayPane().getViewSize(), imageView, false);
  }

  /**
   * Variant for linked crops: it works on the given mask, changes orientation only for types 1 and
   * 2, and never refits the view. Other types use the editor's preferred crop type when one is
   * set. Otherwise an image ratio of at least 1, such as 1.5, gets landscape type 1, and a
   * narrower image gets portrait type 2.
   */
  private void applyCropModeTo(OrderContext nextItem, int cropType, CropMask cm) {
    Rectangle2D rct = cm.getBounds();

    if (cropType == 1)
    {
      cm.setCropRect(CropMask.computeLandscapeBounds(rct, nextItem.getAspectRatio(),
          viewer.getRotatedSize()));
      this.orientation = cm.getCropType();
    }
    else if (cropType == 2)
    {
      cm.setCropRect(CropMask.computePortraitBounds(rct, nextItem.getAspectRatio(),
          viewer.getRotatedSize()));
      this.orientation = cm.getCropType();
    }
    else if (editor.getPreferredCropType() != -1)
    {
      if (editor.getPreferredCropType() == 1) {
        cm.setCropRect(CropMask.computeLandscapeBounds(rct, nextItem.getAspectRatio(),
            viewer.getRotatedSize()));
      } else {
        cm.setCropRect(CropMask.computePortraitBounds(rct, nextItem.getAspectRatio(),
            viewer.getRotatedSize()));
      }
      cm.setCropType(editor.getPreferredCropType());
    }
    else if (viewer.getAspectRatio() >= 1.0D) {
      cm.setCropRect(CropMask.computeLandscapeBounds(rct, nextItem.getAspectRatio(), viewer
          .getRotatedSize()));
      cm.setCropType(1);
    }
    else {
      cm.setCropRect(CropMask.computePortraitBounds(rct, nextItem.getAspectRatio(), viewer
          .getRotatedSize()));
      cm.setCropType(2);
    }

  }

  /**
   * Does nothing when nothing has been selected yet, because selectItem returns on null.
   */
  public void reselectCurrent() {
    selectItem(selected);
  }

  public LabOrder getOrderList() {
    return orderList;
  }

  public void setOrderList(LabOrder orderList) {
    this.orderList = orderList;
  }

  /**
   * saves the text in the active field
   */
  public void saveActiveText() {
    // Requires an active field. The saved text is what the document listener restores when the
    // user refuses to delete a type 2 order.
    savedText = activeField.getText();

  }

  public void setFocusedItem(OrderContext context) {
    focusedItem = context;
  }

  public void refresh(ArrayList imageServices) {
    // Rebuilds every row, then refills the quantities for the current crop.
    setOrder(order);
    setImageView(imageView);
  }

  /**
   * Sets the value of the viewer to view
   * 
   * @param viewer The viewer to set.
   */
  public void setViewer(ImageItem viewer) {
    updating = true;
    this.viewer = viewer;
    updating = false;
  }

  /**
   * A null view is ignored, and the previous one is kept.
   */
  public void setImageView(CropMask view) {
    if (view != null) {
      imageView = view;
      refreshFields();
    }
  }

  public void refreshFields() {
    if (imageView == null)
      return;
    // Set first so the document listeners skip the setText calls below; cleared at the end.
    updating = true;
    Enumeration fieldEnum = textFields.keys();
    // For type 2 views, the ones whose deletion the document listener asks about, every unordered
    // field is locked once anything is ordered on the crop.
    boolean needMatch = imageView.getType() == 2;
    boolean found = false;
    double matchingRatio = -1.0D;

    // The ratio to match comes from the first quantity ordered for this crop. If that list is
    // empty, the first field with a quantity in Hashtable enumeration order supplies it, and that
    // order is not the row order.
    ArrayList orderedList = orderList == null ? new ArrayList() : orderList.getQuantitiesForCrop(
        viewer, imageView);
    if (orderedList.size() > 0) {
      found = needMatch ? true : false;
      ImageOrder.Qty qty = (ImageOrder.Qty)orderedList.get(0);
      matchingRatio = qty.size.getAspectRatio();
    }
    while (fieldEnum.hasMoreElements()) {
      OrderContext nextKey = (OrderContext)fieldEnum.nextElement();
      JTextField nextField = (JTextField)textFields.get(nextKey);
      // Color .. default white
      int orderQty = orderList != null ? orderList.getCropSizeQuantity(viewer, imageView, nextKey) : 0;
      if ((orderQty > 0) && (matchingRatio == -1.0D)) {
        matchingRatio = nextKey.getAspectRatio();
      }

      nextField.setEnabled(true);
      nextField.setEditable(true);
      // -if an order exists
      if (orderQty > 0)
        nextField.setBackground(Color.YELLOW);
      else
        nextField.setBackground(Color.white);
      nextField.setText((new Integer(orderQty)).toString());

      // If it needs a match then set all fields which
      // are not the same ratio as disabled.
      if ((needMatch) && (found)) // Need and have a match
        if (orderQty == 0) {
          nextField.setEditable(false);
          if (AppSettings.isGrayDisabled())
            nextField.setBackground(Color.lightGray);
          else
            nextField.setBackground(Color.white);
        }
      // An unordered size stays editable only when its ratio is within 0.01 of the matched one and
      // it is not a bundled item. With 1.5 matched, a size of 1.505 stays editable and one of 1.25
      // is locked. Every field stays editable while no ratio is known.
      if ((matchingRatio == -1.0D) || (orderQty != 0)) {
        continue;
      }

      if ((Math.abs(matchingRatio - nextKey.getAspectRatio()) <= 0.01D)
          && (!(nextKey instanceof OptionalPriceItem))) {
        continue;
      }
      // Disable here
      nextField.setEditable(false);
      if (AppSettings.isGrayDisabled())
        nextField.setBackground(Color.lightGray);
      else
        nextField.setBackground(Color.white);
    }
    
    // Gives the selection back to the field the user last clicked, then forgets that field so
    // later refreshes don't reselect it.
    if ((activeField != null)) {
     activeField.selectAll();
     activeField = null; 
    }
    // Turns fields red where the crop is too small; the document listener checks that color before
    // recording a quantity.
    markInvalidFields();
    updating = false;

  }

  /**
   * Same locking and coloring as refreshFields, except that the text isn't rewritten, resolution
   * colors aren't updated, and the active field is kept while keepSelection is set. This lets the
   * document listener call it in the middle of an edit. It needs a non-null image view.
   */
  public void refreshFieldsQuietly() {
    updating = true;
    Enumeration fieldEnum = textFields.keys();
    boolean needMatch = imageView.getType() == 2;
    boolean found = false;
    double matchingRatio = -1.0D;

    ArrayList orderedList = orderList == null ? new ArrayList() : orderList.getQuantitiesForCrop(
        viewer, imageView);
    if (orderedList.size() > 0) {
      found = needMatch ? true : false;
      ImageOrder.Qty qty = (ImageOrder.Qty)orderedList.get(0);
      matchingRatio = qty.size.getAspectRatio();
    }
    while (fieldEnum.hasMoreElements()) {
      OrderContext nextKey = (OrderContext)fieldEnum.nextElement();
      JTextField nextField = (JTextField)textFields.get(nextKey);
      // Color .. default white
      int orderQty = orderList != null ? orderList.getCropSizeQuantity(viewer, imageView, nextKey) : 0;
      if ((orderQty > 0) && (matchingRatio == -1.0D)) {
        matchingRatio = nextKey.getAspectRatio();
      }

      nextField.setEnabled(true);
      nextField.setEditable(true);
      // -if an order exists
      if (orderQty > 0)
        nextField.setBackground(Color.YELLOW);
      else
        nextField.setBackground(Color.white);

      // If it needs a match then set all fields which
      // are not the same ratio as disabled.
      if ((needMatch) && (found)) // Need and have a match
        if (orderQty == 0) {
          nextField.setEditable(false);
          if (AppSettings.isGrayDisabled())
            nextField.setBackground(Color.lightGray);
          else
            nextField.setBackground(Color.white);
        }
      if ((matchingRatio == -1.0D) || (orderQty != 0)) {
        continue;
      }

      if ((Math.abs(matchingRatio - nextKey.getAspectRatio()) <= 0.01D)
          && (!(nextKey instanceof OptionalPriceItem))) {
        continue;
      }
      // Disable here
      nextField.setEditable(false);
      if (AppSettings.isGrayDisabled())
        nextField.setBackground(Color.lightGray);
      else
        nextField.setBackground(Color.white);
    }
    if ((activeField != null) && !keepSelection) {
      activeField.selectAll();
      activeField = null;
    }
    updating = false;

  }

  /**
   * CropTypeOrder is a Thread, but run() is called directly, so the re-adding happens on the
   * calling thread before this method returns. The same instance is reused for later calls.
   */
  public void orderCropType(CropMask view, int cropType) {
    this.imageView = view;
    if (this.orderThread == null)
      this.orderThread = new CropTypeOrder();
    this.orderThread.cropType = cropType;
    this.orderThread.run();
  }

  /**
   * Each size's quantity field, keyed by the size; setOrder rebuilds it and every refresh walks
   * it.
   */
  protected Hashtable textFields = new Hashtable(); // table of OrderContexts
                                                    // versus JTextFields

  private JScrollPane scrollPane = null;

  private CropMask imageView = null;

  public TableLayout rowLayout;// Table Layout

  protected ImageItem viewer = null;

  private Hashtable priceLabels = new Hashtable(); // table of row numbers versus
                                                    // JLabels

  protected LabOrder orderList = null;// The current order associated with the
                                              // panel

  private boolean updating = false;

  /**
   * Set around the listener's own corrections to a field, so the resulting document events are
   * dropped.
   */
  private boolean ignoreEdits = false;

  /**
   * Set while a quantity edit is being processed. Document events are dropped, and quiet refreshes
   * keep the active field.
   */
  private boolean keepSelection = false;

  private CropTypeOrder orderThread = null;

  private ImageProject order = null;

  /**
   * The last landscape or portrait type chosen, reused when a square crop type meets a non-square
   * size. It starts as landscape.
   */
  private int orientation = 1; // tracking var - persists selected
                               // mask

  private CropMaskPanel editor = null; // parent editor

  private static final double MATCH_EPSILON = 0.01D; // epsilon for

  // matching fields..

  public OrderPanel2 panel = null;

  public OrderContext selected = null; // current selection.

  private OrderContext focusedItem = null; // current focused item.

  private String savedText = ""; // used to back out the last change

  private JTextField activeField = null; // the currently selected

  // field

  private OrderFilter sortOrder = OrderFilter.noFilter();

  /**
   * @return Returns the sortOrder.
   */
  public OrderFilter getSortOrder() {
    return sortOrder;
  }

  /**
   * @param sortOrder The sortOrder to set.
   */
  public void setSortOrder(OrderFilter sortOrder) {
    // Needs createScrollPane to have run first. The panel is taken out of the viewport while its
    // rows are rebuilt, then put back and revalidated.
    this.scrollPane.getViewport().removeAll();
    this.sortOrder = sortOrder;
    setOrder(order);
    if ((viewer != null) && (imageView != null))
      refreshFields();

    this.scrollPane.getViewport().add(this);
    this.scrollPane.getViewport().revalidate();
    this.repaint();
  }

  public void setOrderAndSortOrder(ImageProject order, OrderFilter sortOrder) {
    // Does the same rebuild without touching the scroll pane, so it can run before one exists.
    this.sortOrder = sortOrder;
    setOrder(order);
    if ((this.viewer != null) && (this.imageView != null))
      refreshFields();
    this.repaint();
  }

  private class CropTypeOrder extends Thread {

    public int cropType = -1;

     
    private CropTypeOrder() {
      super();
    }

    /**
     * For every field holding a nonzero numeric quantity, removes and then re-adds that quantity
     * on the current image view, registering each ordered size against it again. Text that doesn't
     * parse counts as 0 and is skipped.
     */
    public synchronized void run() {
      imageView.getCropType();

      // Remove and re-add each entered quantity.
      Enumeration nextOrderEnum = textFields.keys();
      while (nextOrderEnum.hasMoreElements()) {
        OrderContext nextOrderKey = (OrderContext)nextOrderEnum.nextElement();
        int qty = 0;
        try {
          qty = Integer.parseInt(((JTextField)textFields.get(nextOrderKey)).getText());
        }
        catch (NumberFormatException nfe) { // Do nothing
        }
        if (qty != 0) {
          orderList.addQuantity(viewer, imageView, nextOrderKey, -qty);
          orderList.addQuantity(viewer, imageView, nextOrderKey, qty);
        }

      }

    }

  }

  private FocusAdapter createFocusListener(final OrderContext itemSize, final JTextField input) {
    return new FocusAdapter() {

      public void focusGained(FocusEvent e) {
        // Only type 2 views keep the prior text, so it can be restored after a refused deletion.
        if (imageView.getType() == 2)// Save some text.
          savedText = input.getText();
        // While a field is active, focus that moves to another field is pulled back to the active
        // one, and its text is selected again.
        if (activeField != null) {
          if (!e.getSource().equals(activeField)) {
            activeField.requestFocus(true);
            panel.scrollRectToVisible(activeField.getBounds());
            activeField.selectAll();
          }
        }
      }

      public void focusLost(FocusEvent e) { // Deselect the field upon focus loss
        JTextComponent tf = (JTextComponent)e.getSource();
        // Clears the selection so that only the focused field shows selected text.
        tf.select(0, 0);

      }
    };
  }

  private MouseAdapter createMouseListener(OrderContext itemSize, JTextField input) {
    return new FieldMouseAdapter(this, input, itemSize);
  }

  private DocumentListener createDocumentListener(OrderContext itemSize, JTextField input) {
    return new FieldDocumentListener(this, input, itemSize);
  }

  /**
   * Update the viewer's quantity for the given item size.
   * 
   * @param item the <code>OrderContext</code> of the item selected.
   * @param quantity the quantity to order
   * @param location the on-screen location of the field
   */
  public void updateOrderAt(OrderContext item, int quantity, Point location) {
    // A zero quantity removes the size's services. New-format labs remove it from the crop's
    // service. Other labs remove the image service keyed by the viewer key and crop id joined
    // together, so key 17 with crop 2 gives "172".
    if (quantity == 0) {
      if (order.getLab().usesNewFormat()) {
        // Remove the crop service.
        orderList.removeCropServiceById(viewer.getKey(), String.valueOf(imageView.getId()),
                item.getId(), false);
      }
      else {
        orderList.removeImageService(String.valueOf(viewer.getKey()) + String.valueOf(imageView.getId()));                
      }
      // Remove the image service when nothing is ordered for this image.
      if (orderList.hasOrderedSizes(viewer) == false) {
        orderList.removeImageService(viewer.getKey());
      }
    }
    else {
      if (order.getLab().usesNewFormat()) {
        // For a new-format lab, the crop's existing service ids, separated by "--", are filtered
        // down to those whose option is found and doesn't list this size. For example, "A--B"
        // where only A lists the size becomes "B". If nothing is left, the crop service is
        // removed.
        String serviceID = orderList.getCropServiceText(viewer.getKey(), String
            .valueOf(imageView.getId()));
        if ((serviceID != null) && (!"".equals(serviceID))) {
          // Check each size individually.
          StringBuffer newSizeIds = null;
          ArrayList possibleIds = order.getLab().splitServices(serviceID);
          for (Iterator sizeIter = possibleIds.iterator(); sizeIter.hasNext();) {
            String possibleId = (String)sizeIter.next();
            OrderOption option = order.getLab().findOptionById(
                possibleId);
            if ((option != null) && (!option.getSizes().contains(item.getId()))) {
              if (newSizeIds == null)
                newSizeIds = new StringBuffer();
              else
                newSizeIds.append("--");
              newSizeIds.append(possibleId); // Add this back.
            }
          }
          if ((newSizeIds != null) && (!"".equals(newSizeIds.toString())))
            orderList.putCropServiceAndNotify(viewer.getKey(), String.valueOf(imageView
                .getId()), item.getId(), newSizeIds.toString(), false);
          else { // None is left. Therefore just remove
            // it
            orderList.removeCropServiceById(viewer.getKey(), String.valueOf(imageView
                .getId()), item.getId(), false);
          }
        }

        // Only views with the standard or proof flag get lab services applied for this size; a
        // view with neither gets none.
        if (imageView.hasStandardFlag())
        {

          ArrayList items = new ArrayList();
          items.add(item);
          order.getLab().applyServices(viewer, imageView, items, orderList, true);
        }
        else if (imageView.hasProofFlag()) {
          ArrayList items = new ArrayList();
          items.add(item);
          order.getLab().applyServicesAlt(viewer, imageView, items, orderList, true);
        }
      }
      else {
        if (imageView.hasStandardFlag()) {
          ArrayList items = new ArrayList();
          items.add(item);
          order.getLab().applyServices(viewer, imageView, items, orderList, true);
        }
        else if (imageView.hasProofFlag()) {
          ArrayList items = new ArrayList();
          items.add(item);
          order.getLab().applyServicesAlt(viewer, imageView, items, orderList, true);
        }

      }
    }

    // Runs for every quantity, zero or not.
    editor.refreshOrder();
  }

  /**
   * Asks until the quantity is a multiple of the size's quantity multiple; cancelling a prompt or
   * leaving it empty returns 0. The first prompt suggests the entered value, and later prompts
   * suggest the nearest multiple.
   */
  private int validateQuantity(OrderContext itemSize, int quantity, Component parent) {
    if (quantity == 0)
      return 0;
    int minimumQuantity = itemSize.getQuantityMultiple();

    if (minimumQuantity == 1)
      return quantity;

    boolean alreadyAsked = false;

    if ((quantity % minimumQuantity) == 0) {
      return quantity;
    }
    else {
      int suggestedValue = quantity;

      // Ask until the entered quantity is a multiple of the minimum
      while ((quantity % minimumQuantity) != 0) {
        String defaultMessage = "<html>Please enter in a quantity <p>that is a multiple of "
            + minimumQuantity + ".";
        if (alreadyAsked)
          defaultMessage = "<html>" + quantity + " is not a multiple of "
              + minimumQuantity + ". <p>How about a quantity of "
              + String.valueOf(suggestedValue) + "?";
        String[] options = {
          "OK"
        };
        String chosen = DialogUtils.showGetInputText(parent, defaultMessage, "Enter Quantity",
            3, 0, null, options,
            options[0], String.valueOf(suggestedValue));
        if ((chosen == null) || ("".equals(chosen))) {
          return 0; // cancelled
        }
        else {
          int quantityAdded = -1;
          String newQuantityAdd = chosen;

          // Text that doesn't parse brings up a plain input prompt. Because -1 marks "not parsed
          // yet", an entered -1 is prompted for again too.
          while (quantityAdded == -1) {
            try {
              quantityAdded = Integer.parseInt(newQuantityAdd);

            }
            catch (Exception e) {
              System.err.println(e);
            }

            if (quantityAdded != -1)
              break;
            newQuantityAdd = JOptionPane
                .showInputDialog(this, "<html>Please enter in a whole number that is a multiple of "
                    + minimumQuantity + ".");
            if ((newQuantityAdd == null) || ("".equals(newQuantityAdd)))
              return 0; // cancelled.
          }

          quantity = quantityAdded;
          // Suggest the nearest multiple next time.
          int remainder = quantity % minimumQuantity;
          int rounded;
          // Rounds up only when the remainder is more than half the multiple. With a multiple of
          // 4, 7 leaves 3 and suggests 8; 6 leaves 2 and suggests 4; 1 rounds down to 0, so 4 is
          // suggested instead.
          if (remainder > (minimumQuantity / 2)) {
            rounded = quantity + (minimumQuantity - remainder);
          }
          else {
            // Just round
            rounded = quantity - remainder;
          }
          if (rounded == 0)
            suggestedValue = minimumQuantity;
          else
            suggestedValue = rounded;
        }
        alreadyAsked = true;
      }
    }
    return quantity;
  }

  /**
   * Method markInvalidFields.
   */
  public void markInvalidFields() {
    // A field turns red when the crop, measured in pixels of the rotated image, is too small for
    // its size; composite images are never marked.
    if (viewer == null)
      return;
    Rectangle2D rct = imageView.getBoundsFor(viewer.getRotatedSize());
    Dimension pixelDim = new Dimension((int)rct.getWidth(), (int)rct.getHeight());
    Enumeration fieldEnum = textFields.keys();
    int cropType = imageView.getCropType();
    while (fieldEnum.hasMoreElements()) {
      OrderContext nextKey = (OrderContext)fieldEnum.nextElement();
      JTextField nextField = (JTextField)textFields.get(nextKey);
      if (!nextKey.isResolutionSufficient(pixelDim, cropType) && !viewer.isComposite())
        nextField.setForeground(Color.red);
      else {
        nextField.setForeground(Color.black);
      }
    }
  }

  /**
   * Colors fields like markInvalidFields does, and also returns the fields that were black with a
   * quantity other than "0" and have just turned red, meaning ordered sizes that the current crop
   * made too small. Returns null when there is no image.
   */
  public Map collectInvalidFields() {
    if (viewer == null)
      return null;
    Rectangle2D rct = imageView.getBoundsFor(viewer.getRotatedSize());
    Dimension pixelDim = new Dimension((int)rct.getWidth(), (int)rct.getHeight());
    Enumeration fieldEnum = textFields.keys();
    int cropType = imageView.getCropType();
    Map invalidFields = new HashMap();
    while (fieldEnum.hasMoreElements()) {
      OrderContext nextKey = (OrderContext)fieldEnum.nextElement();
      JTextField nextField = (JTextField)textFields.get(nextKey);
      if (!nextKey.isResolutionSufficient(pixelDim, cropType) && !viewer.isComposite()) {
        if ((nextField.getForeground() == Color.black) && (!"0".equals(nextField.getText())))
          invalidFields.put(nextKey, nextField);
        nextField.setForeground(Color.red);
      }
      else {
        nextField.setForeground(Color.black);
      }
    }
    return invalidFields;
  }

  /**
   * Selects the item, sets its crop mask to the minimum size and marks invalid fields.
   */
  public void commitItem(OrderContext item) {
    // Selecting first fits the mask to the item's ratio. The mask is then sized to the item's
    // minimum resolution and handed to the editor before the fields are recolored.
    selectItem(item);
    imageView.fitToMinimumSize(viewer.getRotatedSize(), item.getMinimumResolution());
    editor.setCropMask(imageView);
    collectInvalidFields();
    editor.getDisplayPane().repaint();
  }

  /**
   * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle,
   *      int, int)
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 15;
  }

  /**
   * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
   */
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  /**
   * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
   */
  public boolean getScrollableTracksViewportWidth() {
    // Tracking the viewport width keeps rows from scrolling sideways; height is not tracked, so
    // the row list scrolls vertically.
    return true;
  }

  /**
   * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle,
   *      int, int)
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 15;
  }

  // Accessors for the field listeners.

  static CropMask imageViewOf(OrderPanel2 panel) {
    return panel.imageView;
  }

  static void setSavedText(OrderPanel2 panel, String savedText) {
    panel.savedText = savedText;
  }

  static JTextField activeFieldOf(OrderPanel2 panel) {
    return panel.activeField;
  }

  static boolean isUpdating(OrderPanel2 panel) {
    return panel.updating;
  }

  static CropMaskPanel editorOf(OrderPanel2 panel) {
    return panel.editor;
  }

  static void setActiveField(OrderPanel2 panel, JTextField activeField) {
    panel.activeField = activeField;
  }

  static boolean isIgnoringEdits(OrderPanel2 panel) {
    return panel.ignoreEdits;
  }

  static boolean isKeepingSelection(OrderPanel2 panel) {
    return panel.keepSelection;
  }

  /**
   * The document listener sets this before deferring its work and clears it when it is done.
   */
  static void setKeepSelection(OrderPanel2 panel, boolean keepSelection) {
    panel.keepSelection = keepSelection;
  }

  static String savedTextOf(OrderPanel2 panel) {
    return panel.savedText;
  }

  static ImageProject orderOf(OrderPanel2 panel) {
    return panel.order;
  }

  static int validateQuantityOf(OrderPanel2 panel, OrderContext itemSize, int quantity, Component parent) {
    return panel.validateQuantity(itemSize, quantity, parent);
  }

  static void setIgnoreEdits(OrderPanel2 panel, boolean ignoreEdits) {
    panel.ignoreEdits = ignoreEdits;
  }

  static OrderContext focusedItemOf(OrderPanel2 panel) {
    return panel.focusedItem;
  }

  static void storeFocusedItem(OrderPanel2 panel, OrderContext focusedItem) {
    panel.focusedItem = focusedItem;
  }
}
