package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import layout.TableLayout;

public class OrderPanel extends JPanel implements ImageProject.OrderListener {

    /**
     * A reference to the current order manager.
     */
    private ImageProject orderManager = null;

    private ImageMain imageMain;

    /**
     * The ToolBar Panel at the top with all the buttons on it.
     */
    public JToolBar toolBar = null;

    /**
     * The JCombo Box where all the orders are selected from.
     */
    public JComboBox orderCombo = null;

    /**
     * Has the order panel been built yet?
     */
    public boolean built = false;

      /**
       * A progress bar that sits at top.
       */
      public JProgressBar progressBar = null;

      /**
       * a Window where labs can be created.
       */
      private CreateLabOrderDialog labOrderCreator = null;

      /**
       * A panel to place the table listing images and other info on.
       */
      public OrderPanel contentPanel = null;

      /**
       * The bottom most panel which shows smaller sized versions of each
       * image.
       */
      OrderPreview orderPreview = null;

    public OrderPanel(ImageMain imageMain) {
        // The table and preview are added to this same panel, so contentPanel is just this.
        this.contentPanel = this;
        /*
        Set up using a Table Layout.
        */
        double border = 10.0;
        // Columns are a 10 pixel border, the filling centre and a 10 pixel border. Rows are an
        // empty top row, the 28 pixel toolbar, the table and the preview, then a 10 pixel border.
        // The table takes a third of the remaining height and the preview two thirds. The
        // constraints "1,1", "1,2" and "1,3" name the toolbar, table and preview cells.
        double[][] size = {
          {border, TableLayout.FILL, border},
          {0.0, 28, 0.33, 0.66, border}};
        this.imageMain = imageMain;
        this.setLayout(new TableLayout(size));
    }
    /**
       * Grabs the current order manager from the main window.
       */
      public void loadOrder() {
          orderManager = imageMain.getCurrentProject();
      }

      /**
       * Builds the ToolBar panel.
       *
       */
      public synchronized void buildToolBar() {
          // Marked as built even when no manager exists and the method returns early. In that case
          // toolBar and orderCombo keep their previous values.
          built = true;
          // Without a current project, the manager loaded earlier, if any, is reused.
          if (imageMain.getCurrentProject() != null) {
              loadOrder();
          }
          if (orderManager == null) {
              return;
          }
          //Create the toolBar panel to hold it all. In essence this is
          //the top row.
          toolBar = new JToolBar();
          toolBar.setFloatable(false);
          toolBar.add(Box.createHorizontalGlue());

          //Add label saying what this combo is for (choosing the orders).
          JLabel label = new JLabel("Current Order:");
          toolBar.add(label);
          toolBar.addSeparator(new Dimension(5, 0));

            //Create the combo and configure it
            orderCombo = new JComboBox();
            // Items are added in the manager's iteration order, which the index test in the combo
            // listener depends on.
            Iterator j = orderManager.getOrders().iterator();
            while (j.hasNext()) {
              orderCombo.addItem(j.next());
            }
            orderCombo.setMaximumSize(new Dimension(225, 50));
            orderCombo.setPreferredSize(new Dimension(150, 50));
            // The current order is selected before the listener is attached, so this selection
            // never triggers a switch.
            orderCombo.setSelectedItem(orderManager.getCurrentOrder());

            orderCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The current order number is one-based while combo indexes start at zero, so
                    // order number 3 matches index 2. Programmatic setSelectedItem calls also fire
                    // this listener. When the selection already equals the current order, this
                    // test makes the call do nothing. That is what stops the cancel branch, and
                    // the reselects after rebuilds, from switching orders again. It relies on the
                    // combo listing orders in getOrders() order.
                    if(orderCombo.getSelectedIndex() != orderManager.getCurrentOrderNumber()-1) {
                        //If there's no album open, switch the order directly.
                        if (imageMain.getToolPanel().getCurrentAlbum() == null) {
                            setOrder(orderCombo.getSelectedItem());
                            imageMain.getEditPanel().refresh();
                        } else {
                            // The runnable executes on the event dispatch thread after the current
                            // action event has finished, so the dialog opens once combo event
                            // handling is complete.
                            javax.swing.SwingUtilities.invokeLater(
                            new java.lang.Thread(new Runnable() {
                                public void run() {
                                    String[] options = {"Cancel",
                                    "Close Album"};
                                    int result = javax.swing.JOptionPane.
                                        showOptionDialog(imageMain,
                                              "<html>To avoid confusion, the orders for an album can only be " +
                                    "<p>associated with one LabPrint's order. For this reason you " +
                                    "<p>must close the open album before switching to a new order. " +
                                    "<p>Press cancel to stop this operation, or Close Album to " +
                                    "<p>close your current album and switch to the selected order.",
                                        "Close Album?",
                                        javax.swing.JOptionPane.
                                        OK_CANCEL_OPTION,
                                        javax.swing.JOptionPane.
                                        WARNING_MESSAGE, null, options,
                                        options[1]);
                                    //Index 0 is the "Cancel" option.
                                    if (result != 1) {
                                       //User doesn't want to close. Put back
                                        //previous order.
                                        orderCombo.setSelectedItem(orderManager.
                                            getCurrentOrder());
                                        return;
                                    } else {
                                        //User wants to close, set the order and
                                        //close the album.
                                        imageMain.getToolPanel().closeCurrentAlbum();
                                        // The album is closed before the order is switched, since
                                        // an open album may only be tied to one order.
                                        setOrder(orderCombo.getSelectedItem());
                                        imageMain.getEditPanel().refresh();
                                    }
                                }
                            }));
                        }
                    }
                }
            });
            //Add it to the toolBar panel.
            toolBar.add(orderCombo);

          //Optional border for the toolbar buttons.
          Border xpBorder = null;
          if (!AppSettings.skipButtonBorder) {
            try {
              xpBorder = null;
            }
            catch (Exception e) {
              System.err.println(
                  " THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE" +
                  " CREATED ");
            }
          }

          //Add the button for adding new orders.
          toolBar.add(Box.createHorizontalStrut(3));
          JButton orderButton = new JButton("Add Order");
          orderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //If there's no album open go ahead and create the order.
                if (imageMain.getToolPanel().getCurrentAlbum() == null) {
                    createNewOrder();
                    imageMain.getEditPanel().refresh();
                } else {
                    javax.swing.SwingUtilities.invokeLater(
                        new java.lang.Thread(new Runnable() {
                            public void run() {
                                String[] options = {"Cancel", "Close Album"};
                                int result = javax.swing.JOptionPane.
                                    showOptionDialog(imageMain,
                                        "<html>To avoid confusion, the orders for an album can only be " +
                                "<p>associated with one LabPrint's order. For this reason, you " +
                                "<p>must close the open album before adding a new order. " +
                                "<p>Press cancel to stop this operation or Close Album to " +
                                "<p>close your current album and create a new order.",
                                    "Close Album?",
                                    javax.swing.JOptionPane.
                                    OK_CANCEL_OPTION,
                                    javax.swing.JOptionPane.WARNING_MESSAGE,
                                    null, options, options[1]);
                                //Index 0 is the "Cancel" option.
                                if (result != 1) {
                                    return;
                                } else {
                                    imageMain.getToolPanel().closeCurrentAlbum();
                                    createNewOrder();
                                    imageMain.getEditPanel().refresh();
                                }
                            }
                        }));
                }
            }
          });
          if (xpBorder != null) {
            orderButton.setBorder(xpBorder);
          }
          toolBar.add(orderButton);

          toolBar.add(Box.createHorizontalGlue());

          if ( AppSettings.isPhotoOneEnabled() ) {
	        //PhotoOne button for sending customer order.
	        JButton btnPhotoOne = new JButton("Send To PhotoOne");
	        btnPhotoOne.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent ae) {

	            	String defaultCustomerId = imageMain.getCurrentProject().getPrefs().getCustomerId();
	                String customerId = javax.swing.JOptionPane.showInputDialog(
	                ((Component)ae.getSource()),
	                "<html>PhotoOne customer id:",
	                 defaultCustomerId);

	                // Blank or whitespace-only ids bring the prompt back, and Cancel gives null
	                // and leaves the loop. A non-blank id is stored untrimmed.
	                while(customerId != null && "".equals(customerId.trim())) {
	                	customerId = javax.swing.JOptionPane.showInputDialog(
	            		          ((Component)ae.getSource()),
	        	                "<html>PhotoOne customer id:",
	        	                 defaultCustomerId);
	                }

	                if(customerId == null) {
	                	return;
	                }
	                // The id is saved before the export, so it is kept even when the export fails.
	                imageMain.getCurrentProject().getPrefs().setCustomerId(customerId);
	                imageMain.getCurrentProject().getPrefs().save();

	                try {
	                	imageMain.repaint();
	                    imageMain.setCursor(new java.awt.Cursor(Cursor.WAIT_CURSOR));

	                    imageMain.getCurrentProject().getCurrentOrder().writeSubmissionFile(imageMain.getCurrentProject(),null);

	                    javax.swing.JOptionPane.showMessageDialog(
	            		          ((Component)ae.getSource()),
	        	                "<html>PhotoOne output complete!",
	        	                "Success!", javax.swing.JOptionPane.INFORMATION_MESSAGE);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                	javax.swing.JOptionPane.showMessageDialog(
	          		          ((Component)ae.getSource()),
	      	                "<html>There was an error sending your order to PhotoOne:<br><br>" + e,
	      	                "Error Generating PhotoOne Data", javax.swing.JOptionPane.ERROR_MESSAGE);
	                } finally {
	                	// Restored in finally so the wait cursor doesn't stay after a failed
	                	// export.
	                	imageMain.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
	                }
	            }

	        });
	        toolBar.add(btnPhotoOne);
	        toolBar.add(Box.createHorizontalGlue());
          }

          //Add the Lab Request button
          JButton labOrderButton = new JButton(" Create Lab Order");
          labOrderButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
              createLabOrder();
            }
          });

          if (xpBorder != null) {
            labOrderButton.setBorder(xpBorder);
          }
          toolBar.add(labOrderButton);
          toolBar.add(Box.createHorizontalGlue());

          JButton printSummaryButton = new JButton(" Print Order Summary ");
          printSummaryButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
              printSummary();
            }

          });

          if (xpBorder != null) {
            printSummaryButton.setBorder(xpBorder);
          }
          toolBar.add(printSummaryButton);

          toolBar.add(Box.createHorizontalGlue());
          progressBar = new JProgressBar();
          progressBar.setBorderPainted(true);
          progressBar.setMaximumSize(new Dimension(220, 19));
          progressBar.setStringPainted(true);
          toolBar.add(progressBar);
          //Place the toolBar in the top row of the layout.
          this.removeAll();
          this.add(toolBar, "1,1");

          //Build the order table and preview in the background.
          new DialogUtils.SwingDeferredWorker() {
            public Object construct() {
              // The preview is created once, then rebound to the current manager and progress bar
              // on later rebuilds. The table panel is created new each time.
              if (orderPreview == null) {
                orderPreview = new OrderPreview(orderManager,
                                                progressBar);
              }
              else {
                orderPreview.reload(orderManager, progressBar);
              }

              contentPanel.add(new OrderTablePanel( orderManager , progressBar ), "1,2");
              contentPanel.add(orderPreview, "1,3");

              // The progress bar is hidden once the table and preview have been added.
              progressBar.setVisible(false);

              contentPanel.validate();
              contentPanel.repaint();

                return null;
            }
          }.start();
        }

    /**
     * contentPanel is this panel, so removeAll also removes the toolbar row. The null checks cover
     * a panel that was never built.
     */
    public void clearContent() {
        if (contentPanel != null) {
            contentPanel.removeAll();
        }
        if (orderPreview != null) {
            orderPreview.clear();
        }
        if (toolBar != null) {
            toolBar.removeAll();
        }
    }

    /**
     * Opens the dialog for creating a lab order on the event dispatch thread.
     */
    public void createLabOrder() {
    // The dialog is built later on the event thread so the button handler returns without waiting
    // for it.
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new CreateLabOrderDialog(imageMain);
      }
    });
    }

    /**
       * Sets the current order.
       *
       * @param order The order to set.
       */
      public void setOrder(Object order) {
          //Change the cursor over to a waiting cursor.
          imageMain.setCursor(new Cursor(Cursor.WAIT_CURSOR));

          //Have the order manager set it.
          orderManager.setCurrentOrder(order);

          //Update the Edit Panel for the new order.
          imageMain.getEditPanel().getOrderPanel()
              .setOrderList(orderManager.getCurrentOrder());
          imageMain.getEditPanel().getOrderPanel().refreshFields();

          // Rebuilding replaces the combo and reloads the manager from the current project, so the
          // toolbar shows the newly selected order.
          buildToolBar();

          orderManager.notifyOrderListeners();
          //Change the cursor back to default.
          imageMain.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }

      /**
       * Prompts the user for a name for the new order, then passes it onto the
       * order manager to create it. Then setup the GUI to recognize the change.
       *
       * @return true if new order was created.
       */
      public boolean createNewOrder() {
          //variable to hold order name.
          String orderName = "";

          //While orderName doesn't have anything in it. Keep prompting the
          //user. Clicking "Cancel" returns null, in which case no order
          //is created.
          while ("".equals(orderName.trim())) {
        	  // Whitespace-only names also bring the prompt back. The name passed to the manager
        	  // is not trimmed.
        	  orderName = javax.swing.JOptionPane.showInputDialog(imageMain,
                  "What would you like to name the new Order?",
                  "Order Name", javax.swing.JOptionPane.QUESTION_MESSAGE);
              //If user clicked cancel, dont create an order.
              if (orderName == null) {
                  return false;
              }
          }

          //Change the cursor over to a waiting cursor.
          imageMain.setCursor(new Cursor(Cursor.WAIT_CURSOR));

          //Reload the Order Manager in case it has changed.
          loadOrder();

          //Have order manager set the new order up.
          orderManager.createNamedOrder(orderName, true);
          orderManager.setCurrentOrder((Object) orderManager.getCurrentOrder());
          //Now make the change show up in the System.
          imageMain.getEditPanel().getOrderPanel()
              .setOrderList(orderManager.getCurrentOrder());
          imageMain.getEditPanel().getOrderPanel().refreshFields();

          // buildToolBar creates a new combo, so the selection that follows goes to the new one.
          // If its listener fires, the index test finds the current order and does nothing.
          buildToolBar();
          //Highlight the new mode in the appropriate combo.
          orderCombo.setSelectedItem(orderManager.getCurrentOrder());

          orderManager.notifyOrderListeners();
          //Change the cursor back to default.
          imageMain.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          return true;
      }

      /**
       * The summary always covers the main window's current project, not the orderManager field.
       */
      private void printSummary() {
        new PrintDialog(imageMain, imageMain.getCurrentProject());
      }

      /*---------------------------------------------------------------------*\
            This method is called when an order is added (see OrderListener).
            It adds the order to the combo and selects the current order.
      \*---------------------------------------------------------------------*/
      public void onOrderAdded(LabOrder order) {
          // Needs a combo from an earlier buildToolBar that found a manager; orderCombo is null
          // otherwise. Selecting afterwards keeps the combo on the manager's current order,
          // whether or not that is the added one.
          orderCombo.addItem(order);
          orderCombo.setSelectedItem(orderManager.getCurrentOrder());
      }

      /*---------------------------------------------------------------------*\
            This method is called when the current order changes (see
            OrderListener). It simply rebuilds the order panel.
      \*---------------------------------------------------------------------*/
      public void onOrderChanged(LabOrder order) {
          // Any order change rebuilds the whole toolbar, table and preview.
          buildToolBar();
      }
}
