/*
 * Shows the order ledger as a tree of projects and their storefront orders, with a button that
 * archives completed orders. The constructor only stores the order manager, the grid position and
 * the settings object that supplies the tree model. isReady then builds the layout and creates
 * ledgerTree, so it must run before canGoBack, repaintTree or any row rendering, because all of
 * them dereference that field. Clearing asks for confirmation, archives completed orders through
 * the ledger model, then refreshes the console's ledger pane, and the inner renderer builds a
 * fresh sub-panel for every row it draws.
 */
package com.torberel.core.manage.order;

import com.torberel.core.system.LabSystem;
import com.torberel.core.system.OrderLedgerModel;
import com.torberel.core.system.Project;
import com.torberel.core.system.StorefrontOrder;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;

public class OrderActivityPanel extends FormPanel {
   private static final long serialVersionUID5 = 0;
   private static final String TITLE = "Order Activity";
   private static final String CLEAR_TITLE = "Clear Order Activity";
   private static final String WIPE_COMMAND = "wipe-ledger";
   private static final String LEDGER_LABEL = "Ledger";
   private static final String LEDGER_ICON = "list-ledger";
   /**
    * Assigned in the static initializer at the end of the class, so all three colors are set
    * before any instance is created.
    */
   private static final Color BACKGROUND_COLOR;
   private static final Color ERROR_COLOR;
   private static final Color HEADING_COLOR;
   private static final int INDENT = 4;
   private static final int WIDTH = 320;
   /**
    * In java.awt.Font, style 0 is Font.PLAIN and style 3 is Font.BOLD | Font.ITALIC.
    */
   private static final Font SMALL_FONT = new Font("sans serif", 0, 10);
   private static final Font ITALIC_FONT = new Font("sans serif", 3, 12);
   OrderManagement order;
   /**
    * Supplies the tree model through getListener and the data directory used when archiving.
    */
   LabSystem ledger;
   int gridX;
   int gridY;
   JTree ledgerTree;

   public OrderActivityPanel(OrderManagement orderManagement, UiListener listener, int gridX, int gridY) {
      super(listener);
      this.configure(orderManagement, gridX, gridY);
   }

   private void configure(OrderManagement orderManagement, int gridX, int gridY) {
      this.order = orderManagement;
      this.gridX = gridX;
      this.gridY = gridY;
      // The ledger comes from getSettings, so the tree shows whatever model that object holds when
      // isReady or canGoBack asks for it.
      this.ledger = orderManagement.getSettings();
   }

   public void repaintTree() {
      // Queued on the Swing event thread; the anonymous class keeps the outer panel in owner so
      // run can reach ledgerTree.
      SwingUtilities.invokeLater(new Runnable() {
         final OrderActivityPanel owner;

         {
            this.owner = OrderActivityPanel.this;
         }

         public void run() {
            // Invalidating and then validating lays the tree out again, so rows whose rendered
            // size changed get new heights before the repaint.
            this.owner.ledgerTree.invalidate();
            this.owner.ledgerTree.validate();
            this.owner.ledgerTree.repaint();
         }
      });
   }

   /**
    * Builds the whole layout and assigns ledgerTree; ready is never changed, so the result is
    * always true.
    */
   public boolean isReady() {
      boolean ready = true;
      // Inner panel: the tree fills the centre cell 1,1, with a margin on every side and a 2-pixel
      // dark gray line across the top.
      FormPanel ledgerPanel = this.createPanel();
      ledgerPanel.setColumnSize(0, this.margin);
      ledgerPanel.setColumnSize(1, (double)-1.0F);
      ledgerPanel.setColumnSize(2, this.margin);
      ledgerPanel.setRowSize(0, this.margin);
      ledgerPanel.setRowSize(1, (double)-1.0F);
      ledgerPanel.setRowSize(2, this.margin);
      ledgerPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.darkGray));
      this.ledgerTree = ledgerPanel.addTree("Ledger", "list-ledger", "1,1", 0);
      // The model is read once here; canGoBack reads it again in case the ledger object now
      // returns a different one.
      this.ledgerTree.setModel(this.ledger.getListener());
      this.ledgerTree.setCellRenderer(new LedgerOrderTreeCellRenderer());
      // A row height of 0 makes JTree take each row's height from the renderer, so project rows
      // and order rows can differ in height.
      this.ledgerTree.setRowHeight(0);
      this.ledgerTree.setDragEnabled(false);
      this.ledgerTree.setScrollsOnExpand(true);
      // 4 is TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION, which allows any set of rows to be
      // selected.
      this.ledgerTree.getSelectionModel().setSelectionMode(4);
      this.ledgerTree.setEditable(false);
      this.ledgerTree.setOpaque(true);
      // The ledger model root is hidden, so its children appear as the top rows, each with an
      // expand handle.
      this.ledgerTree.setRootVisible(false);
      this.ledgerTree.setShowsRootHandles(true);
      this.ledgerTree.setBackground(BACKGROUND_COLOR);
      ((BasicTreeUI)this.ledgerTree.getUI()).setLeftChildIndent(4);
      ((BasicTreeUI)this.ledgerTree.getUI()).setRightChildIndent(4);
      FormPanel buttonPanel = this.createPanel();
      buttonPanel.setColumnSize(0, (double)-2.0F);
      buttonPanel.setRowSize(0, 0.5);
      buttonPanel.setRowSize(1, (double)-2.0F);
      buttonPanel.setRowSize(2, 0.5);
      // onAction matches the command wipe-ledger to start clearing.
      buttonPanel.addButton("Clear Order Activity", "wipe-ledger", "1,0", 0);
      // Along the first axis, slots 2 and 4 are rowHeight gaps separating the title in slot 1, the
      // ledger panel in slot 3 and the button panel in slot 5.
      this.setColumnSize(0, this.margin);
      this.setColumnSize(1, (double)-2.0F);
      this.setColumnSize(2, this.rowHeight);
      this.setColumnSize(3, (double)-1.0F);
      this.setColumnSize(4, this.rowHeight);
      this.setColumnSize(5, (double)-2.0F);
      this.setColumnSize(6, this.margin);
      this.setRowSize(0, this.margin);
      this.setRowSize(1, (double)-1.0F);
      this.setRowSize(2, this.margin);
      // Alignment 0 is SwingConstants.CENTER.
      this.addMarkedLabel("<html><strong>Order Activity", "1,1", 0).setHorizontalAlignment(0);
      this.add(ledgerPanel, "1,3");
      this.add(buttonPanel, "1,5");
      return ready;
   }

   public boolean canGoBack() {
      // the service's first pass may have made the ledger after this pane was built
      this.ledgerTree.setModel(this.ledger.getListener());
      // The repaint is queued after the model is set again, so the redraw uses the new model; the
      // method always returns true.
      this.repaintTree();
      return true;
   }

   public void onAction(ActionEvent event) {
      if ("wipe-ledger".equals(event.getActionCommand())) {
         // The ledger is archived only if the user confirms; declining leaves it untouched.
         boolean confirmed = this.showPromptDialog(this, this.order.console, "Are you sure you want to clear your fulfilled orders?", "Clear Order Activity?");
         if (confirmed) {
            // Archives completed orders using the system config and the ledger's data directory,
            // then refreshes through the console's ledgerPane, whose canGoBack sets the model
            // again and repaints.
            this.ledger.getListener().archiveCompletedOrders(this.order.getSystemConfig(), this.ledger.getDataDir());
            this.order.console.ledgerPane.canGoBack();
         }
      }

   }

   /**
    * Used by the inner renderer to get a new sub-panel for each row, along with the shared fonts
    * and colors.
    */
   static FormPanel panelOf(OrderActivityPanel panel) {
      return panel.createPanel();
   }

   static Color backgroundColor() {
      return BACKGROUND_COLOR;
   }

   static Font italicFont() {
      return ITALIC_FONT;
   }

   static Color headingColor() {
      return HEADING_COLOR;
   }

   static Font smallFont() {
      return SMALL_FONT;
   }

   static Color errorColor() {
      return ERROR_COLOR;
   }

   static {
      BACKGROUND_COLOR = Color.WHITE;
      ERROR_COLOR = new Color(143, 71, 71);
      HEADING_COLOR = new Color(0, 0, 143);
   }

   /**
    * Draws each row as a panel built from scratch on every call, so no layout or border carries
    * over from one row to the next.
    */
   class LedgerOrderTreeCellRenderer implements TreeCellRenderer {
      private static final long serialVersionUID = 0;
      final OrderActivityPanel owner;

      LedgerOrderTreeCellRenderer() {
         this.owner = OrderActivityPanel.this;
      }

      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
         FormPanel panel = OrderActivityPanel.panelOf(this.owner);
         Dimension size = new Dimension();
         panel.setBackground(OrderActivityPanel.backgroundColor());
         this.owner.ledgerTree.setBackground(OrderActivityPanel.backgroundColor());
         // The ledger model itself, the hidden root, gets no content, so its size stays 0 by 0; a
         // value that is neither Project nor StorefrontOrder also ends with a zero size.
         if (value instanceof OrderLedgerModel) {
            ;
         } else {
            JLabel label;
            if (value instanceof Project) {
               Project project = (Project)value;
               panel.setColumnSize(0, (double)2.0F);
               panel.setColumnSize(1, (double)-1.0F);
               panel.setColumnSize(2, (double)2.0F);
               panel.setRowSize(0, this.owner.rowHeight);
               panel.setRowSize(1, (double)-1.0F);
               label = panel.addLabel(project.getProjectName(), "1,1");
               label.setBackground(OrderActivityPanel.backgroundColor());
               label.setFont(OrderActivityPanel.italicFont());
               label.setForeground(OrderActivityPanel.headingColor());
               // An expanded project gets a 1-pixel underline in the heading color above its
               // orders.
               if (expanded) {
                  panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, OrderActivityPanel.headingColor()));
               }

               // Height follows the panel's preferred height; width is fixed at 312, which is
               // WIDTH minus 8.
               size.height = panel.getPreferredSize().height;
               size.width = 312;
            } else if (value instanceof StorefrontOrder) {
               StorefrontOrder storefrontOrder = (StorefrontOrder)value;
               panel.setColumnSize(0, (double)2.0F);
               panel.setColumnSize(1, (double)-2.0F);
               panel.setColumnSize(2, (double)-2.0F);
               panel.setColumnSize(3, this.owner.rowHeight);
               panel.setRowSize(0, (double)-2.0F);
               panel.setRowSize(1, (double)-1.0F);
               panel.setRowSize(2, (double)-2.0F);
               // The name goes in column 0 of the middle row, the primary id in column 2, and the
               // status message across columns 0 to 2 of the last row.
               label = panel.addLabel(storefrontOrder.getName(), "0,1");
               label.setFont(OrderActivityPanel.smallFont());
               label.setForeground(OrderActivityPanel.errorColor());
               label.setBackground(OrderActivityPanel.backgroundColor());
               JFormattedTextField idField = panel.addFormattedField((String)null, (String)null, "2,1", (String)null, 16400);
               // The primary id is wrapped as a Long for the field's formatter.
               idField.setValue(new Long(storefrontOrder.getPrimaryId()));
               idField.setBackground(OrderActivityPanel.backgroundColor());
               // The field has no border, so the id reads as plain text like the labels beside it.
               idField.setBorder(null);
               idField.setFont(OrderActivityPanel.smallFont());
               idField.setForeground(OrderActivityPanel.errorColor());
               idField.setBackground(OrderActivityPanel.backgroundColor());
               String text = "";
               JLabel descriptionLabel = panel.addLabel(storefrontOrder.getStatusMessage(), "0,2,2,2");
               descriptionLabel.setFont(OrderActivityPanel.smallFont());
               descriptionLabel.setForeground(OrderActivityPanel.errorColor());
               descriptionLabel.setBackground(OrderActivityPanel.backgroundColor());
               size.height = panel.getPreferredSize().height;
               // Order rows are fixed at 304 wide, 8 less than project rows.
               size.width = 304;
            }
         }

         // The preferred size is set on every path, including the zero size from the root and from
         // unmatched values.
         panel.setPreferredSize(size);
         return panel;
      }
   }
}
