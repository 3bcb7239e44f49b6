/*
 * Builds a one-row strip of thumbnails from the light table's selected group and drives the
 * projection frame from it. Selecting an image loads it as the frame's product, the guide and Done
 * actions go to the frame, and setOrderItem changes the size whose quantities the captions show.
 * The Screen Settings button is handled by the frame itself.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The images tab of the projection window: the images of the group shown on the light table,
 * each with the quantity ordered of the selected size. Picking one projects it. Below are the
 * guide switches, the screen settings and the way back to the order bar.
 */
public class SlotAction
  extends JPanel
  implements ActionListener, ListSelectionListener
{
  private ProjectionSalesFrame frame;
  private OrderContext orderItem;
  private JList imageList;
  private JCheckBox leftGuideBox = new JCheckBox("Left Guide");
  private JCheckBox rightGuideBox = new JCheckBox("Right Guide");
  
  public SlotAction(ProjectionSalesFrame frame)
  {
    super(new BorderLayout());
    this.frame = frame;
    setBackground(Color.black);
    // The images are copied once here, so the strip does not follow later changes to the group.
    this.imageList = new JList(ImageMain.instance.getLightTable().getSelectedGroup().getImages().toArray());
    this.imageList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    // Horizontal wrap with one visible row lays the images out in a single strip that scrolls
    // sideways.
    this.imageList.setVisibleRowCount(1);
    this.imageList.setBackground(Color.black);
    this.imageList.setCellRenderer(new DefaultListCellRenderer()
    {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused)
      {
        ImageItem image = (ImageItem)value;
        // This is the quantity of this image at the selected size in the current order; with no
        // size chosen yet it is 0.
        int quantity = SlotAction.this.orderItem == null ? 0 : ImageMain.instance.getCurrentProject().getCurrentOrder().getImageSizeQuantity(image, SlotAction.this.orderItem);
        // The caption adds the quantity only when it is positive, e.g. "a.jpg (2)" for two prints
        // and plain "a.jpg" for none.
        super.getListCellRendererComponent(list, image.getName() + (quantity > 0 ? " (" + quantity + ")" : ""), index, selected, focused);
        // Set after the super call, because that call clears the icon for a value that is not an
        // Icon.
        setIcon(new ImageIcon(image.getThumbnail()));
        setVerticalTextPosition(JLabel.BOTTOM);
        setHorizontalTextPosition(JLabel.CENTER);
        // Also set after the super call, which sets the foreground from the selection state, so
        // the text stays white on black whether selected or not.
        setForeground(Color.white);
        return this;
      }
    });
    this.imageList.addListSelectionListener(this);
    add(new JScrollPane(this.imageList), BorderLayout.CENTER);
    
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setBackground(Color.black);
    addButton(buttons, this.leftGuideBox, "left");
    addButton(buttons, this.rightGuideBox, "right");
    JButton settingsButton = new JButton("Screen Settings...");
    settingsButton.setActionCommand("settings");
    // This button reports to the frame rather than to this panel, so actionPerformed below has no
    // settings branch.
    settingsButton.addActionListener(frame);
    buttons.add(settingsButton);
    addButton(buttons, new JButton("Done"), "done");
    add(buttons, BorderLayout.SOUTH);
  }
  
  private void addButton(JPanel panel, javax.swing.AbstractButton button, String command)
  {
    button.setActionCommand(command);
    button.addActionListener(this);
    button.setBackground(Color.black);
    button.setForeground(Color.white);
    panel.add(button);
  }
  
  public void setOrderItem(OrderContext orderItem)
  {
    this.orderItem = orderItem;
    // Repainting redraws every caption with the quantities of the new size.
    this.imageList.repaint();
  }
  
  public void setGuides(boolean left, boolean right)
  {
    this.leftGuideBox.setSelected(left);
    this.rightGuideBox.setSelected(right);
  }
  
  public void valueChanged(ListSelectionEvent e)
  {
    ImageItem image = (ImageItem)this.imageList.getSelectedValue();
    // Skips events while the selection is still adjusting, a cleared selection, and the image the
    // frame already shows, so that image is not loaded again.
    if (!e.getValueIsAdjusting() && image != null && image != this.frame.getProduct()) {
      this.frame.loadProduct(image);
    }
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if ("left".equals(e.getActionCommand())) {
      // The box's new state and this panel are passed to the frame.
      this.frame.setLeftGuide(this.leftGuideBox.isSelected(), this);
    } else if ("right".equals(e.getActionCommand())) {
      this.frame.setRightGuide(this.rightGuideBox.isSelected(), this);
    } else if ("done".equals(e.getActionCommand())) {
      this.frame.setShowTemplates(false);
    }
  }
}
