/*
 * Handles mouse presses on one size's quantity field. On an editable field, a popup trigger or
 * control-click opens a list of quantities 0 to 10, and the chosen value is written into the
 * field, where the document listener records it. A plain press on an editable field selects the
 * size, adding a new crop mask when the selected thumbnail belongs to another size. On a read-only
 * field, a press either explains why the size can't be ordered or offers to add a mask for it.
 * Every press that doesn't return early ends by refreshing the editor controls and making this
 * field the panel's active field.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.OrderContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FieldMouseAdapter extends MouseAdapter {

  public void mousePressed(MouseEvent e) {
    input.requestFocus();
    if (input.isEditable() && (e.isPopupTrigger() || e.isControlDown())) {
      JPopupMenu pop = new JPopupMenu();
      // Index and value coincide because the list holds 0 through 10 in order, so the selection
      // handler can write the event's first index as the quantity.
      Integer[] qtys = {
          new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4),
          new Integer(5), new Integer(6), new Integer(7), new Integer(8), new Integer(9),
          new Integer(10)
      };
      JList list = new JList(qtys);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.addListSelectionListener(new ListSelectionListener() {

        public void valueChanged(ListSelectionEvent e) {
          // The new text fires the field's document listener, which parses it and updates the
          // order.
          input.setText(String.valueOf(e.getFirstIndex()));
          owner.selectItem(item);
          pop.setVisible(false);
        }
      });
      pop.add(new JScrollPane(list));
      pop.show(input, e.getX(), e.getY());
    }
    else if (!OrderPanel2.isUpdating(owner) && input.isEnabled()) {
      // A read-only field is one that the panel's refresh locked because its ratio doesn't match
      // what is already ordered on this crop.
      if (!input.isEditable()) {
        String message = null;
        // An image in the trash cannot be ordered.
        if (owner.viewer.isTrashed()) {
          message = "<html>Please remove this image from the trash before "
              + "<p>placing an order for it.";
          DialogUtils.showMessage((Component) input, (Object) message, "Remove From Trash",
              JOptionPane.WARNING_MESSAGE);
          return;
        }
        // Check for orders with a different aspect ratio on this crop.
        if (owner.orderList.getQuantitiesForCrop(OrderPanel2.editorOf(owner).getCurrentImage(),
            OrderPanel2.editorOf(owner).getCropMask()).size() > 0) {
          // The stored preference uses the dialog's answer codes: -1 means ask, 0 means add a
          // mask, 1 means don't. Closing the dialog also gives -1, so remembering a closed dialog
          // means the question is asked again.
          int answer = AppSettings.getAddMaskPreference();
          JCheckBox rememberAnswer = new JCheckBox("Remember my preference");
          if (answer == -1) {// Display a dialog asking for a choice.

            JPanel qPanel = new JPanel();
            qPanel.setLayout(new BorderLayout());
            JLabel qLabel = new JLabel();
            qLabel
                .setText("<html>PLEASE NOTE: This print size has a noticeably different aspect "
                    + "<p>ratio than a print already ordered for this crop. "
                    + "<p><p>" + "Would you like to add a new crop mask?</html>");
            qPanel.add(qLabel, BorderLayout.CENTER);
            qPanel.add(rememberAnswer, BorderLayout.SOUTH);
            String[] options = {
                "Add new mask now", "Don't add new mask now"
            };
            int response = JOptionPane.showOptionDialog(this.owner.getParent(), qPanel,
                "Add Crop Mask", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, options, options[0]);
            answer = response;
          }
          if (answer == 0) {// Add a new mask
            OrderPanel2.setActiveField(owner, input);
            OrderPanel2.editorOf(owner).addCropMask(item);
            OrderPanel2.editorOf(owner).selectNewMask();
            // Need to select this too.

            owner.selectItem(item);
            owner.refreshFieldsQuietly();
            OrderPanel2.editorOf(owner).getDisplayPane().refresh();
            OrderPanel2.editorOf(owner).repaint();

          }
          // The check box appears only inside the dialog, so a preference is saved only when the
          // user was asked and ticked it.
          if (rememberAnswer.isSelected())
            AppSettings.setAddMaskPreference(answer);
        }
        else if (OrderPanel2.editorOf(owner).getCropMask().getCropType() != 3) {
          // Reached when nothing is ordered on this crop yet. A crop of any type other than 3 is
          // told to switch to square, and a type 3 crop is told to switch to horizontal or
          // vertical.
          message = "<html>Please switch to a Square Crop type"
              + "<p>by pressing the S button above.";
          DialogUtils.showMessage((Component) input, (Object) message, "Add Crop Mask",
              JOptionPane.WARNING_MESSAGE);
        }
        else {
          message = "<html>Please switch to either a Horizontal "
              + "<p>or Vertical crop type by pressing the "
              + "<p>H or V buttons above.";
          DialogUtils.showMessage((Component) input, (Object) message, "Add Crop Mask",
              JOptionPane.WARNING_MESSAGE);
        }
      }
      else {
        // See if it actually corresponds to the thumb that is selected.
        OrderThumbPanel orderPanel = OrderPanel2.editorOf(owner).getOrderThumbPanel();
        OrderThumbPanel.OrderThumb selectedThumb = orderPanel.getSelected();
        // A selected thumbnail of a different size means this press starts another print from the
        // same image. A new mask is created for this size and its thumbnail is selected.
        if ((selectedThumb != null) && (orderPanel.containsThumb(selectedThumb))
            && (!selectedThumb.getItemSize().equals(item))) {
          OrderPanel2.setActiveField(owner, input);
          OrderPanel2.editorOf(owner).addCropMask(item);
          OrderPanel2.editorOf(owner).selectNewMask();
          // Need to select this too.

          owner.selectItem(item);
          owner.refreshFieldsQuietly();
          OrderPanel2.editorOf(owner).getDisplayPane().refresh();
          OrderPanel2.editorOf(owner).repaint();
          orderPanel.selectThumb(OrderPanel2.imageViewOf(owner), item);
        }
        else {
          // Otherwise the size is selected on the current mask, and its thumbnail becomes the
          // focused crop.
          owner.selectItem(item);
          owner.selectItem(item);
          orderPanel.selectThumb(OrderPanel2.imageViewOf(owner), item); // Sets the
          // focused
          // crop to this
          // one.
        }
      }
    }
    // Runs after every branch, including the popup one, so this field ends up active with its text
    // selected.
    OrderPanel2.editorOf(owner).updateControls();
    OrderPanel2.editorOf(owner).updateControls();
    input.selectAll();
    OrderPanel2.setActiveField(owner, input);
  }

  public void mouseReleased(MouseEvent e) {
    // Handles popup triggers that arrive on release. Control-clicks were already handled in
    // mousePressed, so they are skipped here to avoid a second popup.
    if (input.isEditable() && e.isPopupTrigger() && !e.isControlDown()) {
      JPopupMenu pop = new JPopupMenu();
      Integer[] qtys = {
          new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4),
          new Integer(5), new Integer(6), new Integer(7), new Integer(8), new Integer(9),
          new Integer(10)
      };
      JList list = new JList(qtys);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.addListSelectionListener(new ListSelectionListener() {

        public void valueChanged(ListSelectionEvent e) {
          input.setText(String.valueOf(e.getFirstIndex()));
          owner.selectItem(item);
          pop.setVisible(false);
        }
      });
      pop.add(new JScrollPane(list));
      pop.show(input, e.getX(), e.getY());

    }
  }

  final OrderPanel2 owner;
  private final JTextField input;
  private final OrderContext item;

  FieldMouseAdapter(OrderPanel2 orderpanel2, JTextField jtextfield, OrderContext ordercontext) {
    super();
    owner = orderpanel2;
    input = jtextfield;
    item = ordercontext;
  }
}
