/*
 * Turns edits in one size's quantity field into order changes. Insert, remove and attribute events
 * all go to handleChange. It drops an event while the owning panel is refreshing, ignoring edits
 * or already handling an edit; otherwise it sets the panel's keep-selection flag and defers the
 * real work to the event dispatch thread. The deferred step parses the text, may ask for
 * confirmation or warn about resolution, and runs the quantity through the panel's multiple-of
 * check. It then records the quantity in the order list and updates the lab services. The
 * keep-selection flag works as a reentry lock: while it is set, document events fired by this
 * step's own setText calls are discarded. Each return inside the step clears the flag, and so does
 * the final line after the catch.
 */
package com.torberel.client;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.OrderContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

  /**
   * Holds the panel, the field and the size that the field orders; the panel's setOrder attaches
   * one instance to each field's document.
   */
  class FieldDocumentListener implements DocumentListener {

    public void insertUpdate(DocumentEvent e) {
      handleChange(e);
    }

    public void removeUpdate(DocumentEvent e) {
      handleChange(e);
    }

    public void changedUpdate(DocumentEvent e) {
      handleChange(e);
    }

    /**
     * A setText on a non-empty field removes and then inserts, so it can fire this twice; the flag
     * checks below turn the second call into a no-op.
     */
    private void handleChange(DocumentEvent e) {
      if (OrderPanel2.isUpdating(owner) || OrderPanel2.isIgnoringEdits(owner)) {
        return;
      }
      if (OrderPanel2.isKeepingSelection(owner) == true) {
        return;
      }
      // Without an order list there is nothing to record, and the flag is left clear so the next
      // edit is handled.
      if (owner.orderList == null)
        return;
      // The flag is set before scheduling, so events raised before or during the deferred step are
      // dropped instead of queueing a second step.
      OrderPanel2.setKeepSelection(owner, true);

      // The Thread object serves only as a Runnable: invokeLater calls its run on the event
      // dispatch thread, and run passes through to the inner Runnable, so no separate thread is
      // started.
      SwingUtilities.invokeLater(new Thread(new Runnable() {
        public void run() {
          try {
            String val = input.getText();
            if (val == null) {
              
              OrderPanel2.setKeepSelection(owner, false);
              
              return;
            }
            // A blank field means zero; rewriting it to "0" fires document events that are dropped
            // because the flag is still set.
            if ("".equals(val.trim())) {
              val = "0";
              input.setText(val);
            }
            int orderQty = 0;
           
            // Text that fails to parse even when trimmed leaves the order unchanged. All-digit text
            // can only fail by exceeding the int range, for example 99999999999 > 2147483647.
            try {
              orderQty = Integer.parseInt(val);
            }
            catch (Exception nfe) {
                // Try to trim it and try again.
              val = val.trim();

              try {
                orderQty = Integer.parseInt(val);
              }
              catch (Exception e) {
                System.err.println(" THERE WAS AN ERROR SETTING THE VAL OF THE EDIT ORDER QTY ---"
                    + nfe);
                  // Not numeric. Pop up error message.
                String error = "";

                  // Regex to see if valid.
                if (val.matches("^\\d*$"))
                  error = "<html>Cannot create an order that large";
                else
                  error = "<html>Please use whole numbers only!";
                // Resetting the text only changes what is shown; nothing is written to the order
                // list on this path.
                input.setText("0");
                DialogUtils.showMessage((Component) input, (Object) error,
                    "Numbers Only", JOptionPane.WARNING_MESSAGE);
                OrderPanel2.setKeepSelection(owner, false);
                return;
              }
            }

            // Check if we should remove the order
            if (OrderPanel2.imageViewOf(owner).getType() == 2) {
              // For type 2 views, a zero quantity needs confirmation. The panel's focus listener
              // saved the field's text on focus gain for these views, and on refusal that text is
              // put back.
              if (orderQty == 0) {
                String message = "<html>Warning: Deleting this order will cause this image not to"
                    + "<br>be ordered for the album it was included in.<br><br>" +
                    "Would you like to continue?";
                int response = JOptionPane.showConfirmDialog(
                    ImageMain.instance,
                    message,
                    "Deleting Album Image Order",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                if (response != JOptionPane.YES_OPTION) {
                  // Set and get out.
                  val = OrderPanel2.savedTextOf(owner);
                  input.setText(val);
                  OrderPanel2.setKeepSelection(owner, false);
                 
                  return;
                }
              }
            }

            // Only fields that markInvalidFields painted red reach the warning, and only for a
            // nonzero quantity when the project has resolution checks on. The == test matches
            // because markInvalidFields assigns the Color.red constant itself. Every other edit
            // takes the plain path at the end.
            if ((input.getForeground() == Color.red)
                && (orderQty != 0) && (OrderPanel2.orderOf(owner).isResolutionCheckEnabled())) {
              // Crop the rectangle to the size
              Rectangle2D cropRect = OrderPanel2.imageViewOf(owner)
                  .getBoundsFor(owner.viewer.getRotatedSize());

              String recommendedText = "", currentText = "";
              String[] options = new String[2];
              String errorString = "";

              // With the multiplier at 1, the texts show the crop's pixel size unchanged.
              int multiplier = 1;

              // Crop type 2 lists the minimum width first and the crop height first; other types
              // list the minimum height first and the crop width first. For a crop 1000 wide and
              // 1500 high under type 2, the current text reads 1500x1000.
              if (OrderPanel2.imageViewOf(owner).getCropType() == 2) {
                recommendedText = String.valueOf(item.getMinimumResolution().width)
                    + "x" + String.valueOf(item.getMinimumResolution().height);

                currentText = (((int)cropRect.getHeight()) * multiplier)
                    + "x" + (((int)cropRect.getWidth()) * multiplier);
              }
              else {
                recommendedText = String.valueOf(item.getMinimumResolution().height)
                    + "x" + String.valueOf(item.getMinimumResolution().width);

                currentText = (((int)cropRect.getWidth()) * multiplier)
                    + "x" + (((int)cropRect.getHeight()) * multiplier);
              }

              // Check whether the full image would be large enough for this size.
              boolean aspectMismatch = false;

              // Asks whether the whole rotated image, rather than the crop, meets the size's
              // minimum. If it does, the crop could be enlarged, so the dialog offers Set to min
              // size; if not, it offers Cancel. aspectMismatch records which pair of options was
              // shown.
              if (item.isResolutionSufficient(owner.viewer.getRotatedSize(),
                  OrderPanel2.imageViewOf(owner).getCropType())) {
                
                errorString = "<html>NOTE: The print area you are attempting to order has a resolution <p>"
                    + "of "
                    + currentText
                    + ". Your lab recommends a minimum resolution of <p>"
                    + recommendedText
                    + " to make a "
                    + item.getDescription()
                    + " print. If you continue with this order <p>"
                    + "there is a chance the print quality may suffer. <p><p>"
                    + "To set the Crop Mask to the recommended minimum size press <p>"
                    + "the \"Set to min size\" button, or press the \"Continue\" button to <p>"
                    + "continue adding this print order.";
                options[0] = "Set to min size";
                options[1] = "Continue";
                aspectMismatch = true;
              }
              else {
                String imgRecommendedText = (owner.viewer.getRotatedSize().width * multiplier)
                    + "x" + (owner.viewer.getRotatedSize().height * multiplier);

                errorString = "<html>NOTE: The high-resolution copy of this image has a resolution <p>"
                    + "of "
                    + imgRecommendedText
                    + ". Your lab recommends a minimum resolution of <p>"
                    + recommendedText
                    + " to make a "
                    + item.getDescription()
                    + " print. If you continue with this order, <p>"
                    + "there is a chance the print quality may suffer. <p><p>"
                    + "Press the \"Cancel\" button to set the quantity for this size to 0,<p>"
                    + " or press the \"Continue\" button to continue adding this print order.";
                options[0] = "Cancel";
                options[1] = "Continue";
              }

              // The dialog returns the chosen option's index, 0 or 1, or -1 when it is closed;
              // option type 0 and message type 1 are YES_NO_OPTION and INFORMATION_MESSAGE. Only
              // 1, Continue, keeps the quantity as entered; closing the dialog follows the same
              // branch as option 0.
              if (JOptionPane.showOptionDialog(ImageMain.instance, errorString,
                  "Print area too small", 0,
                  1, null, options, options[1]) == 1) {

                int enteredQty = orderQty;

                // May replace the quantity with a multiple of the size's required multiple, or
                // with 0 if the user cancels that prompt.
                orderQty = OrderPanel2.validateQuantityOf(owner, item, orderQty, input);

                if (orderQty != enteredQty) {

                  // The ignore-edits flag brackets the rewrite, so its document events are dropped
                  // independently of the keep-selection flag.
                  OrderPanel2.setIgnoreEdits(owner, true);
                  input.setText(String.valueOf(orderQty));
                  OrderPanel2.setIgnoreEdits(owner, false);
                }

                // The first size touched becomes the focused item. Moving to a different size with
                // a nonzero quantity and exactly the same aspect ratio resets the editor's mask
                // and adopts the new size. A different ratio leaves the focused item unchanged.
                if (OrderPanel2.focusedItemOf(owner) == null) {
                  OrderPanel2.storeFocusedItem(owner, item);
                  // Do nothing.
                }
                else if (!(item == OrderPanel2.focusedItemOf(owner))) {
                  if (orderQty == 0) {
                    // Just change the text so that it works properly This
                    // will fire another line to recheck.
                  }
                  else if (item.getAspectRatio() == OrderPanel2.focusedItemOf(owner).getAspectRatio()) {
                    OrderPanel2.editorOf(owner).resetMask();
                    input.setText(String.valueOf(orderQty));
                    OrderPanel2.storeFocusedItem(owner, item);
                  }
                }
                owner.orderList.addQuantity(owner.viewer, OrderPanel2.imageViewOf(owner),
                    item, orderQty);
                owner.updateOrderAt(item, orderQty, input.getLocationOnScreen());
              }
              else if (!aspectMismatch) {
                input.setText("0");
                owner.orderList.addQuantity(owner.viewer, OrderPanel2.imageViewOf(owner),
                    item, 0);
                owner.updateOrderAt(item, 0, input.getLocationOnScreen());
              }
              else {
                // validate
                int enteredQty = orderQty;
                // Reached on Set to min size, or on a closed dialog, when the image is large
                // enough. The quantity is kept, subject to the multiple check, but commitItem fits
                // the crop mask to the size's minimum resolution before the quantity is recorded.
                orderQty = OrderPanel2.validateQuantityOf(owner, item, orderQty, input);

                if (OrderPanel2.focusedItemOf(owner) == null) {
                  OrderPanel2.storeFocusedItem(owner, item);
                }
                else if (!(item == OrderPanel2.focusedItemOf(owner))) {
                  if (orderQty == 0) {
                    // Just change the text so that it works properly This
                    // will fire another line to recheck.
                  }
                  else if (item.getAspectRatio() == OrderPanel2.focusedItemOf(owner).getAspectRatio()) {
                    OrderPanel2.editorOf(owner).resetMask();
                    input.setText(String.valueOf(orderQty));
                    OrderPanel2.storeFocusedItem(owner, item);
                  }
                }

                if (orderQty != enteredQty) {

                  OrderPanel2.setIgnoreEdits(owner, true);
                  input.setText(String.valueOf(orderQty));
                  OrderPanel2.setIgnoreEdits(owner, false);
                }

                // Runs after the quantity is settled, so the mask already matches this item's
                // minimum when the order list records it.
                owner.commitItem(item);
                owner.orderList.addQuantity(owner.viewer, OrderPanel2.imageViewOf(owner),
                    item, orderQty);
                owner.updateOrderAt(item, orderQty, input.getLocationOnScreen());

              }
              // The quiet refresh relocks and recolors the fields without rewriting their text. It
              // keeps the active field's selection because the flag is still set.
              owner.refreshFieldsQuietly();
            }
            else {
              // The plain path records nothing while the editor has no crop mask.
              if (OrderPanel2.editorOf(owner).getCropMask() != null) {
                int enteredQty = orderQty;
                orderQty = OrderPanel2.validateQuantityOf(owner, item, orderQty, input);

                if (OrderPanel2.focusedItemOf(owner) == null) {
                  OrderPanel2.storeFocusedItem(owner, item);
                  // Do nothing.
                }
                else if (!(item == OrderPanel2.focusedItemOf(owner))) {
                  if (orderQty == 0) {
                    // Just change the text so that it works properly This
                    // will fire another line to recheck.
                  }
                  else if (item.getAspectRatio() == OrderPanel2.focusedItemOf(owner).getAspectRatio()) {
                    OrderPanel2.editorOf(owner).resetMask();
                    input.setText(String.valueOf(orderQty));
                    OrderPanel2.storeFocusedItem(owner, item);
                  }
                }

                if (orderQty != enteredQty) {

                  OrderPanel2.setIgnoreEdits(owner, true);
                  input.setText(String.valueOf(orderQty));
                  OrderPanel2.setIgnoreEdits(owner, false);
                }
                owner.orderList.addQuantity(owner.viewer, OrderPanel2.imageViewOf(owner),
                    item, orderQty);
                // Here the fields are refreshed before the lab services are updated, which is the
                // reverse of the order on the warning path.
                owner.refreshFieldsQuietly();
                owner.updateOrderAt(item, orderQty, input.getLocationOnScreen());
              }
            }

          }
          catch (Exception nfe) {
            // Any failure in the step is logged, and execution continues to the line below that
            // clears the flag.
            nfe.printStackTrace();
            System.err
                .println("ERROR WHEN SETTING THE VAL IN THE EDIT ORDER SCREEN "
                    + nfe);

          }

          // Clearing the flag lets the next user edit through; the early returns above clear it
          // themselves.
          OrderPanel2.setKeepSelection(owner, false);
        }
      }));
    }

    final OrderPanel2 owner;
    private final JTextField input;
    /**
     * The size this field orders; it is compared by identity with the panel's focused item.
     */
    private final OrderContext item;

    FieldDocumentListener(OrderPanel2 orderpanel2, JTextField jtextfield, OrderContext ordercontext) {
      owner = orderpanel2;
      input = jtextfield;
      item = ordercontext;
    }
  }
