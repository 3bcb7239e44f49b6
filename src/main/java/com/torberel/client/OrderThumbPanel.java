/*
 * Shows a horizontal strip of small thumbnails, one for each crop-and-size quantity in the lab
 * order for a single image, and keeps the strip in step with the order through the order listener
 * callbacks. On each change, onOrderChanged matches the order's Qty records against the existing
 * thumbs by crop and size string and sends every case through updateQuantity, which adds, relabels
 * or removes a thumb. The TableLayout holds two columns per thumb, the thumb and then a spacer, so
 * thumb index n sits in column 2n. Clicking a thumb highlights it in its crop-type colour and
 * pushes its crop and size to the shared CropMaskPanel and that panel's order panel.
 */
package com.torberel.client;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.SoftBevelBorder;

import layout.TableLayout;

public class OrderThumbPanel extends JPanel implements ImageProject.OrderListener {
  private static final int THUMB_COLUMN_WIDTH = 50;
  /**
   * Only used divided by four, which gives a 5-pixel spacer column after each thumb.
   */
  private static final int DEFAULT_SPACING = 20;
  /**
   * Kept parallel to the layout columns: the thumb at index n owns column 2n and its spacer owns
   * column 2n+1.
   */
  private ArrayList thumbs = null;
  private CropMaskPanel cropMaskPanel = null;
  private ImageItem imageSource = null;

  public OrderThumbPanel(CropMaskPanel panel, ImageItem source, ImageProject imageProject) {
    cropMaskPanel = panel;
    imageSource = source;
    thumbs = new ArrayList();
    // From here on the order callbacks reach this panel; buildLayout must create the TableLayout
    // before any thumb can be added.
    imageProject.addOrderListener(this);
    buildLayout();
  }

  public void addThumb(OrderThumb thumb) {
    // A thumb built while imageSource was null has no image and is ignored, so it never enters the
    // list or the layout.
    if (thumb.getImage() != null) {
      // The column indices come from the count before the thumb is appended. For example, with 2
      // thumbs present the new thumb goes in column 4 and its spacer in column 5, which is why
      // thumbs.add comes last.
      layout.insertColumn(thumbs.size() * 2, THUMB_COLUMN_WIDTH);
      layout.insertColumn(thumbs.size() * 2 + 1, DEFAULT_SPACING / 4.0D);
      add(thumb, thumbs.size() * 2 + ", 0");

      invalidate();
      validate();

      thumbs.add(thumb);
    }
  }

  public void removeThumb(OrderThumb thumb) {
    Component[] scomps = getComponents();
    boolean found = false;
    // The match goes through OrderThumb.equals, by crop and size string, so a freshly built key
    // thumb finds the displayed one.
    for (int i = 0; i < scomps.length && !found; i++) {
      if (((OrderThumb)scomps[i]).equals(thumb)) {
        remove(i);
        found = true;
      }
    }
    int col = -1;
    if ((col = thumbs.indexOf(thumb)) >= 0) {
      // The spacer is deleted before the thumb column so that index col*2 is still valid. For
      // example, col 1 deletes column 3 and then column 2.
      layout.deleteColumn(col * 2 + 1);
      layout.deleteColumn(col * 2);
    }

    invalidate();
    validate();
    repaint();

    // This runs last because the indexOf above needs the thumb still in the list.
    thumbs.remove(thumb);
  }

  public boolean containsThumb(OrderThumb thumb) {
    return thumbs.contains(thumb);
  }

  public boolean isEmpty() {
    if (thumbs.size() == 0) {
      return true;
    } else {
      return false;
    }
  }

  public OrderThumb getSelected() {
    return selected;
  }

  public OrderThumb getThumb(OrderThumb key) {
    // If key is absent, indexOf gives -1 and get throws, so callers check containsThumb first.
    return (OrderThumb)thumbs.get(thumbs.indexOf(key));
  }

  /**
   * Recd notification that an order has been added.
   * Deal with it the same as an update
   */
  public void onOrderAdded(LabOrder order) {
    // An added order is handled exactly like a changed one.
    onOrderChanged(order);
  }
  public void onOrderChanged(LabOrder order) {
    // A null result means the order holds nothing for this image. The thumbs are removed from the
    // end backwards, so indices stay valid while removeThumb shrinks the list.
    if (order.getImageQuantities(imageSource) == null) {
      // Remove all order thumbs
      for (int i = thumbs.size() - 1; i >= 0; i--) {
        removeThumb((OrderThumb)thumbs.get(i));
      }
    } else { // Otherwise just change the ones that have to be changed

      boolean useTimer = true;
      long startTime = System.currentTimeMillis();
      if (useTimer) {

        // Get the existing thumbs, and the Qty's from the order
        ArrayList orderQtys = order.getImageQuantities(imageSource).getQuantities();
        // Starts from a copy of every current thumb. Each thumb matched by an order Qty is struck
        // off, so only thumbs whose crop and size no longer appear in the order are left. The
        // match uses equals and ignores quantity.
        LinkedList thumbsToRemove = new LinkedList(thumbs);

        // Update the thumbs that are in the list
        for (Iterator i = orderQtys.iterator(); i.hasNext();) {
          ImageOrder.Qty q = (ImageOrder.Qty)i.next();
          // Adds a thumb for a new positive quantity, relabels an existing one, or removes it when
          // the quantity is below 1.
          updateQuantity(q.crop, q.size, q.quantity);
          // Remove from the old thumb list those that are accounted for
          thumbsToRemove.remove(new OrderThumb(q.crop, q.size, q.quantity));
        }

        // Then delete any that weren't on the list
        for (Iterator i = thumbsToRemove.iterator(); i.hasNext();) {
          OrderThumb thumb = (OrderThumb)i.next();
          // A zero quantity makes updateQuantity remove the thumb.
          updateQuantity(thumb.getCrop(), thumb.getItemSize(), 0);
        }

      }
      else {
        // Remove all order thumbs
        for (int i = thumbs.size() - 1; i >= 0; i--) {
          removeThumb((OrderThumb)thumbs.get(i));            }

        // Add new ones
        ArrayList quantities = order.getImageQuantities(imageSource).getQuantities();
        for (Iterator i = quantities.iterator(); i.hasNext();) {
          ImageOrder.Qty q = (ImageOrder.Qty)i.next();
          updateQuantity(q.crop, q.size, q.quantity);
        }
      }

      long totalTime = System.currentTimeMillis() - startTime;
    }
  }

  private void updateQuantity(CropMask crop, OrderContext itemSize, int qty) {

    // This thumb is a lookup key only; the displayed instance is fetched by crop and size.
    OrderThumb t = new OrderThumb(crop, itemSize, qty);
    // Add or remove the crop as a thumb
    if (containsThumb(t)) {
      OrderThumb realThumb = getThumb(t);
      // An existing thumb keeps its image and only its label changes.
      if (qty < 1) {
        removeThumb(realThumb);
      } else {
        realThumb.setQuantity(qty);
      }
    } else if (qty > 0) {
      // A newly shown quantity becomes the single highlighted thumb and is scrolled into view.
      addThumb(t);
      selectThumb(crop, itemSize);
    }
  }

  public void selectThumb(CropMask crop, OrderContext itemSize) {
    selectThumbAndScroll(crop, itemSize, true);
  }
  public void selectThumbAndScroll(CropMask crop, OrderContext itemSize, boolean clearFirst) {
    // The quantity of 1 has no effect because equals ignores quantity.
    OrderThumb t = new OrderThumb(crop, itemSize, 1);
    if (containsThumb(t)) {
      if (clearFirst) {
        clearSelection();
      }
      t = getThumb(t);
      t.setHighlighted(true);
      // Scrolls this strip to the thumb, and scrollToLabel then focuses the matching size field in
      // the order panel.
      scrollRectToVisible(t.getBounds());
      t.scrollToLabel();
      selected = t;
    }
  }

  public void clearSelection() {
    OrderThumb deselectedThumb = null;
    // Resets only the highlights and the selection field; the crop mask panel keeps its current
    // crop.
    for (int i=0; i < thumbs.size(); i++) {
      ((OrderThumb)thumbs.get(i)).setHighlighted(false);
    }
    selected = null;
  }

  public void refresh() {
    // Re-renders the thumbs for whichever crop the CropMaskPanel currently shows.
    refreshImage(cropMaskPanel.getCropMask());
  }

  public void refreshImage(CropMask crop) {
    if (imageSource == null || crop == null) {
      return;
    }

    OrderThumb deselectedThumb = null;
    for (Iterator i = thumbs.iterator(); i.hasNext();) {
      OrderThumb thumb = (OrderThumb)i.next();
      // This is an identity check, so only thumbs holding that very CropMask object are
      // re-rendered. The longer side is scaled to 42 and -1 keeps the aspect ratio; for example
      // 300x200 becomes 42x28. A square image takes the height branch.
      if (crop == thumb.getCrop()) {
        Image tempImg = imageSource.renderLowRes(thumb.getCrop());
        if (tempImg.getWidth(null) > tempImg.getHeight(null))
          thumb.setImage(tempImg.getScaledInstance(OrderThumb.MAX_WIDTH, -1, Image.SCALE_DEFAULT));
        else
          thumb.setImage(tempImg.getScaledInstance(-1, OrderThumb.MAX_HEIGHT, Image.SCALE_DEFAULT));
        // Rebuilds the icon and label while keeping the current highlight.
        thumb.refreshContents();
      }
    }

  }

  // Update all the thumbs from their image source
  public void refreshAllImages() {
    if (imageSource == null) {
      return;
    }

    OrderThumb deselectedThumb = null;
    for (Iterator i = thumbs.iterator(); i.hasNext();) {
      OrderThumb thumb = (OrderThumb)i.next();
      {
        // Unlike refreshImage, every thumb is re-rendered whatever its crop.
        Image tempImg = imageSource.renderLowRes(thumb.getCrop());
        if (tempImg.getWidth(null) > tempImg.getHeight(null))
          thumb.setImage(tempImg.getScaledInstance(OrderThumb.MAX_WIDTH, -1, Image.SCALE_DEFAULT));
        else
          thumb.setImage(tempImg.getScaledInstance(-1, OrderThumb.MAX_HEIGHT, Image.SCALE_DEFAULT));
        thumb.refreshContents();
      }
    }
  }

  public void activateThumb(CropMask crop, OrderContext itemSize) {
    OrderThumb t = new OrderThumb(crop, itemSize, 1);
    if (containsThumb(t)) {
      OrderThumb realThumb = getThumb(t);
      // select already clears all highlights and sets this one; the loop then leaves realThumb as
      // the only highlighted thumb.
      realThumb.select();
      for (int i = 0; i < thumbs.size(); i++) {
        OrderThumb testThumb = (OrderThumb)thumbs.get(i);
        if (!testThumb.equals(realThumb)) {
          testThumb.setHighlighted(false);
        }
      }
    }
  }

  private void buildLayout() {
    // Starts with no columns and one row that fills the height; addThumb inserts the columns.
    double size[][] = {{},
                       {TableLayout.FILL}};
    layout = new TableLayout(size);
    setLayout(layout);
    setBorder(BorderFactory.createLineBorder(Color.gray, 0));
    setBackground(Color.white);
  }

  private OrderThumb selected = null;
  private TableLayout layout = null;

  /**
   * An inner class, so it reads imageSource, cropMaskPanel and the selection of the enclosing
   * panel.
   */
  public class OrderThumb extends JPanel {
    /**
     * Caps the longer side of the scaled thumbnail image.
     */
    public static final int MAX_HEIGHT = 42;
    public static final int MAX_WIDTH = 42;
    private CropMask crop = null;
    private OrderContext size = null;
    private int quantity = 0;
    private Image image = null;
    private JLabel quantityLabel = null;

    public OrderThumb() {
      super();
      setBackground(Color.white);
      setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
      addClickListener();
      ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * Background follows the crop type. The image is rendered at low resolution and scaled so its
     * longer side is 42.
     */
    public OrderThumb(CropMask crop, OrderContext size, int quantity) {
      super();
      this.crop = crop;
      this.size = size;
      this.quantity = quantity;

      setBackground(getBackgroundColor(this.crop.getCropType()));

      // Without an image source the image stays null, so addThumb skips this thumb, and
      // quantityLabel is never created.
      if (imageSource != null) {
        image = imageSource.renderLowRes(this.crop);
        if (image.getWidth(null) > image.getHeight(null))
          image = image.getScaledInstance(MAX_WIDTH, -1, Image.SCALE_DEFAULT);
        else
          image = image.getScaledInstance(-1, MAX_HEIGHT, Image.SCALE_DEFAULT);
        layoutContents();
      }
      else {
        System.err.println("IData is null!");
      }
      setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED, Color.gray, Color.black));
      ToolTipManager.sharedInstance().registerComponent(this);
      addClickListener();
    }

    public OrderThumb(BufferedImage icon) {
      super();

      setBackground(getBackgroundColor(crop.getCropType()));

      if (icon.getWidth(null) > icon.getHeight(null))
        image = icon.getScaledInstance(MAX_WIDTH, -1, Image.SCALE_DEFAULT);
      else
        image = icon.getScaledInstance(-1, MAX_HEIGHT, Image.SCALE_DEFAULT);
      layoutContents();
      addClickListener();
    }

    public void layoutContents() {
      // One column and four rows: the icon sits in row 1 and the label in row 3, with filler rows
      // around them.
      double size2[][] = {{TableLayout.FILL},
                          {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED}};
      setLayout(new TableLayout(size2));
      BufferedImage icon = ImageScaler.toBufferedImage(image);
      // Sepia takes precedence when a crop is flagged both sepia and black-and-white.
      if (this.crop.isSepia()) {
        icon = ImageScaler.toSepia(icon);
      } else if (this.crop.isBlackWhite()) {
        icon = ImageScaler.toGrayscale(icon);
      }
      JLabel ii = new JLabel(new ImageIcon(icon));
      ii.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
      add(ii, "0,1,c,c");
      // Switches to the smaller font for longer text: a quantity over 100, a description of 5 or
      // more characters, or a quantity over 10 with 4 or more characters. For example, 12 with a
      // 3-character description stays at -2, while 12 with 4 characters drops to -3.
      if (quantity > 100 ||
          getItemSize().getDescription().length() >= 5 ||
          (quantity > 10 &&
           getItemSize().getDescription().length() >= 4)) {
        quantityLabel = new JLabel("<html><p align=center><font size=-3>(" +
                                   quantity +
                                   ")-" + getItemSize().getDescription() + "</font></p></html>");
      }
      else {
        quantityLabel = new JLabel("<html><p align=center><font size=-2>(" + quantity + ")-" + getItemSize().getDescription() + "</font></p></html>");
      }
      quantityLabel.setBackground(Color.white);
      quantityLabel.setHorizontalAlignment(SwingConstants.CENTER);
      quantityLabel.setVerticalAlignment(SwingConstants.CENTER);
      add(quantityLabel, "0,3,c,c");
      invalidate();
      validate();
      icon.flush();
    }

    /**
     * Run all the operations that refresh the contents of the thumb after
     * the image or header portions have been changed.  This does not
     * affect the highlight state of the thumb.
     */
    public void refreshContents() {
      // The highlight is inferred from the background colour because it is not stored anywhere
      // else. It is reapplied after the rebuild, since the new label starts with the default
      // foreground.
      boolean highlighted = false;
      if (getBackground().equals(getHighlightColor(crop.getCropType())))
        highlighted = true;
      removeAll();
      layoutContents();
      setHighlighted(highlighted);
    }

    public void setQuantity(int q) {
      // Only the label text changes, using the same font rule as layoutContents; quantityLabel
      // must already exist.
      quantity = q;
      if (quantity > 100 ||
          getItemSize().getDescription().length() >= 5 ||
          (quantity > 10 &&
           getItemSize().getDescription().length() >= 4)) {
        quantityLabel.setText("<html><p align=center><font size=-3>(" + quantity + ")-" + getItemSize().getDescription() + "</font></p></html>");
      }
      else {
        quantityLabel.setText("<html><p align=center><font size=-2>(" + quantity + ")-" + getItemSize().getDescription() + "</font></p></html>");
      }
    }

    public OrderContext getItemSize() {
      return size;
    }
    public CropMask getCrop() {
      return crop;
    }

    public Image getImage() {
      return image;
    }

    public void setImage(Image i) {
      image = i;
    }

    /**
     * Two thumbs are equal when their crops are equal and their sizes' toString values match;
     * quantity is ignored. Every lookup in the panel relies on this.
     */
    public boolean equals(Object o) {
      if ((o == null) ||
          !(o instanceof OrderThumb) ||
          (((OrderThumb)o).getCrop() == null) ||
          (((OrderThumb)o).getItemSize() == null)) {
        return false;
      }
      else if ((((OrderThumb)o).getCrop().equals(getCrop())) &&
          (((OrderThumb)o).getItemSize().toString().equals(getItemSize().toString()))) {
        return true;
      }
      else {
        return false;
      }
    }

    public void setHighlighted(boolean h) {
      // A highlight uses the darker crop-type colour with white text; clearing it restores the
      // pale tint with black text.
      if (h) {
        setBackground(getHighlightColor(this.crop.getCropType()));
        quantityLabel.setForeground(Color.white);
      }
      else {
        setBackground(getBackgroundColor(this.crop.getCropType()));
        quantityLabel.setForeground(Color.black);
      }
    }

    /**
     * Clicking makes this the only highlighted thumb, records it as the panel selection, and
     * pushes its crop to the crop mask panel and editor and its size to the order panel.
     */
    public void select() {
      clearSelection();
      OrderThumb selected = this;
      OrderThumbPanel.this.selected = selected;
      crop = selected.getCrop();
      selected.setHighlighted(true);
      cropMaskPanel.setCropMask(crop);
      cropMaskPanel.getCropEditor().setContext(selected.getCrop());
      cropMaskPanel.getOrderPanel().selectItem(selected.getItemSize());

      // Quick update of the current crop's view when it has a filter
      CropMask currentCrop = cropMaskPanel.getCropMask();
      // The display pane is refreshed only when the crop has a black-and-white or sepia filter.
      if (currentCrop != null && currentCrop.isBlackWhite() ||
          currentCrop != null && currentCrop.isSepia()) {
        cropMaskPanel.getDisplayPane().refresh();
        cropMaskPanel.repaint();
      }


      scrollToLabel();
    }

    protected void scrollToLabel() {
      OrderThumb selected = this;

      OrderPanel2 orderPanel = cropMaskPanel.getOrderPanel();
      Component[] components = orderPanel.getComponents();

      boolean found = false;
      // Looks for the first JLabel whose text equals the size description. Its labelFor component
      // is cast to a JTextField, which is focused and scrolled into view.
      for (int i = 0; i < components.length && !found; i++) {
        Component component = components[i];
        if (component instanceof JLabel) {
          if (((JLabel)component).getText().equals(selected.
                  getItemSize().getDescription())) {
            JTextField field = (JTextField)(((JLabel)component).
                                            getLabelFor());
            field.requestFocusInWindow();
            orderPanel.scrollRectToVisible(field.getBounds());
            found = true;
          }
        }
      }
    }

    public void addClickListener() {
      addMouseListener(new java.awt.event.MouseAdapter() {
          public void mousePressed(MouseEvent me) {
            // The source is the thumb itself because the listener is registered on it.
            OrderThumb selected = (OrderThumb)me.getSource();
            selected.select();
          }
        });
    }

    public String getToolTipText() {
      return getToolTipText(null);
    }

    /**
     * An empty toString becomes null, which Swing treats as no tooltip.
     */
    public String getToolTipText(MouseEvent me) {
      String temp = toString();
      if (temp != null && !"".equals(temp)) {
        return temp;
      }
      else {
        return null;
      }
    }

    public String toString() {

      // Gives the crop text, then the quantity in parentheses, then the size description; without
      // a crop and a size it returns an empty string.
      if (crop != null && getItemSize() != null) {
        return crop.toString() + ": (" + quantity + ")-" + getItemSize().getDescription();
      }
      else {
        return "";
      }
    }

    /**
     * Switches on the thumb's own crop type: types 2, 3, 4 and 6 each have a strong colour and any
     * other type gets blue.
     */
    private Color getHighlightColor(int cropType) {
      Color c;
      switch (crop.getCropType()) {
        case 2:
          c = new Color(230, 0, 0);
          break;
        case 3:
          c = new Color(200,180,130);
          break;
        case 6:
          c = new Color(255,145,34);
          break;
        case 4:
          c = new Color(0, 150, 0);
          break;
        default:
          c = Color.BLUE;
          break;
      }
      return c;
    }

    /**
     * Paler tints of the same crop types, with white for any other type.
     */
    private Color getBackgroundColor(int cropType) {
      Color c;
      switch (crop.getCropType()) {
        case 2:
          c = new Color(255, 230, 230);
          break;
        case 3:
          c = new Color(255,255,230);
          break;
        case 6:
          c = new Color(255,205, 155);
          break;
        case 4:
          c = new Color(230, 255, 230);
          break;
        default:
          c = Color.WHITE;
          break;
      }
      return c;
    }
  }
}
