/*
 * Shows one storefront order in a modal dialog with three tabbed pages: the order status, the
 * order's prints and packages, and billing, shipping and totals. The constructor stores the order
 * and its management context in static fields, and every inner form reads those fields while its
 * isReady method builds its controls. PrintsForm fills a list model with package boundary strings
 * and print objects, and its PrintsCell renderer draws them by reusing two prebuilt panels. A
 * header button on the status page fires one of two action commands. onAction handles them by
 * marking the order processed or cleared and then rechecking all orders through the context.
 * layoutContent tears down and clears every part before disposing the window.
 */
package com.torberel.core.manage.order;

import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.StandardDialog;
import com.torberel.core.ui.TabPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.IconLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 *  This is the concrete STD class for the build of the more-info selection panel.
 */

class OrderDetailDialog extends StandardDialog 
{

  private static final long serialVersionUID = 0;

  /**
   * Action commands for the header button built in DetailedHelpForm.isReady. onAction picks its
   * branch by comparing the event's command to these two values and ignores any other command.
   */
  private static final String SET_PROCESSED_ACTION = "manually_set_order_to_processed";
  private static final String SET_CLEARED_ACTION = "manually_set_order_to_cleared";

  StudioProject project;
  /**
   * These are static, so constructing a later dialog replaces the context and order seen by an
   * earlier one. The inner forms and onAction all read these shared fields rather than a
   * per-dialog copy.
   */
  public static OrderManagement context;
  public static MarketOrder order;
  /**
   * initOrderState sets this to "Error", "Warning" or "Success". It stays empty only until that
   * method runs.
   */
  public String severity = "";

  /**
   * Fonts the inner forms reach through their owner field. All are sans serif, from 12 to 15
   * points: the heading size titles the order status, and the medium bold size is used for message
   * and package rows.
   */
  Font plainFont = new Font("sans serif", Font.PLAIN, 12);
  Font boldSmallFont = new Font("sans serif", Font.BOLD, 12);
  Font boldMediumFont = new Font("sans serif", Font.BOLD, 13);
  Font boldLargeFont = new Font("sans serif", Font.BOLD, 14);
  Font boldHeadingFont = new Font("sans serif", Font.BOLD, 15);

  /**
   * A light gray with all three channels at 232, shared by the content pane, the text areas, the
   * list and the help pane so they read as one surface.
   */
  Color panelBackground = new Color(232, 232, 232);

  /**
   * These parts are created while the pane is populated and read from the inner forms.
   * layoutContent tears each one down and then clears it.
   */
  TabPanel mainPanel;
  BillToForm billToForm;

  TotalsForm totalsForm;
  FormPanel statusSection;
  FormPanel detailsSection;
  FormPanel billingSection;
  DetailedHelpForm statusForm;
  PrintsForm printsForm;
  BaseFrame parentFrame;


  /**
   *  Constructs the order totals form.
   */
  private TotalsForm createButtonPane()
  {
    TotalsForm totals;
    // The totals form is built and laid out here. This runs again each time BillToForm.isReady
    // calls createTotalsFor, so each call gives a new form.
    totals = new TotalsForm(paneListener);
    if (totals != null)
    {
      totals.setupLayout();
    }
    return totals;
  }


  /**
   *  Constructs the billing and shipping form.
   */
  private BillToForm createContentPane()
  {
    BillToForm billTo;
    billTo = new BillToForm(paneListener);
    if (billTo != null)
    {
      billTo.setupLayout();
    }
    return billTo;
  }


  private FormPanel createStatusSection()
  {
    // Each section is a titled pane holding one inner form. That form is added only when its
    // setupLayout reports success, so a failure leaves an empty titled page rather than no page.
    FormPanel statusSection = createTitledPane("Order Status");
    if (statusSection != null)
    {
      // The status form is stored in a field so that layoutContent can tear it down later.
      statusForm = new DetailedHelpForm(paneListener);
      if (statusForm != null && statusForm.setupLayout())
      {
        statusSection.setColumnSize(0, -1.0);
        statusSection.setRowSize(0, -1.0);
        statusSection.add(statusForm, "0,0");
      }
    }
    return statusSection;
  }


  private FormPanel createDetailsSection()
  {
    FormPanel detailsSection = createTitledPane("Order Details");
    if (detailsSection != null)
    {
      printsForm = new PrintsForm(paneListener);
      if (printsForm != null && printsForm.setupLayout())
      {

        // The prints form is made non-opaque and given the shared gray, so the list area matches
        // the other pages.
        printsForm.setOpaque(false);
        printsForm.setBackground(panelBackground);
        detailsSection.setColumnSize(0, -1.0);
        detailsSection.setRowSize(0, -1.0);
        detailsSection.add(printsForm, "0,0");
      }
    }
    return detailsSection;
  }


  private FormPanel createBillingSection()
  {
    FormPanel billingSection = createTitledPane("Billing & Shipping");
    if (billingSection != null)
    {
      // Building the billing section replaces the billToForm field with the form placed on this
      // page.
      billToForm = new BillToForm(paneListener);
      if (billToForm != null && billToForm.setupLayout())
      {
        billingSection.setColumnSize(0, -1.0);
        billingSection.setRowSize(0, -1.0);
        billingSection.add(billToForm, "0,0");
      }
    }
    return billingSection;
  }

  private TabPanel createMainPanel()
  {
    TabPanel mainPanel = new TabPanel(paneListener);
    if (mainPanel != null)
    {
      // The three sections are built only after the tab panel's own layout succeeds. Otherwise the
      // empty tab panel is returned as it is.
      if (mainPanel.setupLayout())
      {
        statusSection = createStatusSection();
        detailsSection = createDetailsSection();
        billingSection = createBillingSection();
        // Pages are added only when all three sections exist. The order of the addPage calls fixes
        // the tab order as status, details, then billing, and switchToTabbed runs after all three
        // pages are in place.
        if (detailsSection != null && billingSection != null && statusSection != null)
        {
          mainPanel.addPage(statusSection);
          mainPanel.addPage(detailsSection);
          mainPanel.addPage(billingSection);
          mainPanel.switchToTabbed();
        }
      }
    }
    return mainPanel;
  }
	
  public int index;


  /**
   *  The detail panel constructor.  The standard constructor
   *  of the STD class is all that is required.  Some data has
   *  to be initialized from the incoming parameters.
   */
  public OrderDetailDialog(BaseFrame parentFrame, MarketOrder inOrder, OrderManagement inContext) 
  { 
    // The window title is the order's display name. The static order and context are assigned only
    // after the superclass constructor returns, so anything that reads them during super sees the
    // values a previous dialog left, or null for the first dialog.
    super(parentFrame.paneHandler, parentFrame, inOrder.getDisplayName(), TYPE_MODAL_CLOSE);
    this.parentFrame = parentFrame;
    initOrderState(inOrder, inContext);
  }


  /**
   *  Initializes the order, the severity text and the order management context
   *  from the incoming parameters.
   */
  private final void initOrderState(MarketOrder inOrder, OrderManagement inContext)
  {
    // The order is stored before its flags are tested. The chain checks errors first, so an order
    // with both errors and warnings gets the severity Error.
    order = inOrder;
    if (order.hasErrors())
    {
      severity = "Error";
    }
    else if (order.hasWarnings())
    {
      severity = "Warning";
    }
    else
    {
      severity = "Success";
    }
    // The context is stored last. onAction and the status form later read its orderProcessor and
    // icons.
    context = inContext;
  }


  /**
   * Constructs the STD layout of this dialog.  
   * This is generally just sticking the suppied panels into the right position of the STD.
   */
  protected void populatePane(FormPanel orderPanel)
  {
    // The dialog has a fixed size of 550 pixels wide by 600 high.
    setSize(550, 600);
    statusSection = createStatusSection();
    mainPanel = createMainPanel();
    billToForm = createContentPane();
    if (mainPanel != null)
    {
      // The content pane is a 3 by 3 grid. Margin columns and rows surround the single center cell
      // "1,1", which holds the tabbed main panel.
      contentPane.setOpaque(false);
      contentPane.setBackground(panelBackground);
      contentPane.setColumnSize(0, FormPanel.MARGIN);
      contentPane.setColumnSize(1, -1.0);
      contentPane.setColumnSize(2, FormPanel.MARGIN);
      contentPane.setRowSize(0, FormPanel.MARGIN);
      contentPane.setRowSize(1, -1.0);
      contentPane.setRowSize(2, FormPanel.MARGIN);
      contentPane.add(mainPanel, "1,1");
    }	
  }


  /**
   *  Does nothing; the dialog keeps the size set when its pane is populated.
   */
  public void pack()
  {
  }


  /**
   *  Identifies, cleans up, and disposes of the objects in the panel.
   */
  protected void layoutContent()
  {
    // The dialog is hidden first, then every part is torn down and its reference cleared, and only
    // then is the window disposed. Each part must exist when this runs, because tearDownLayout is
    // called on each one without a null check.
    setVisible(false);
    statusSection.tearDownLayout();
    mainPanel.tearDownLayout();
    billToForm.tearDownLayout();
    contentPane.tearDownLayout();
    totalsForm.tearDownLayout();
    detailsSection.tearDownLayout();
    billingSection.tearDownLayout();
    statusForm.tearDownLayout();
    printsForm.tearDownLayout();
    // Clearing the references lets the forms and their components be garbage collected even while
    // the dialog object itself is still referenced.
    statusSection = null;
    mainPanel = null;
    billToForm = null;
    contentPane = null;
    totalsForm = null;
    detailsSection = null;
    billingSection = null;
    statusForm = null;
    printsForm = null;
    dispose();
	}


  /**
   *  Initiates the action associated with the ActionEvent in the supplied UI listener.
   *  In this case the processed and cleared buttons are identified, and the order
   *  is marked accordingly.
   */
  protected void onAction(ActionEvent event)
  {
    // Only events with a source and a non-null command are handled. The order number is read
    // before the branches because the processed path sends it to WebAlbumConfig.
    if (event.getSource() != null)
    {
      String action;
      action = event.getActionCommand();
      if (action != null)
      {
        String orderNumber;
        
        orderNumber = order.getOrderNumber();
        if (action.equals(SET_PROCESSED_ACTION)) 
        {
          try
          {
            // The processed path first records the new state through WebAlbumConfig. If that
            // throws IOException, the error is logged and shown and the method returns, leaving
            // the local order unchanged.
            WebAlbumConfig.markOrderProcessed(orderNumber);
            DialogUtils.showMessage((Component) this, (Object) ("<html>This order has successfully been set to processed. If you would<br>like to clear it from the Storefront Order Automation console, close the 'More Info'<br>window and click 'Update and Clean' in the upper left corner of the console window."),
                                  "Order Successfully Set to Processed", JOptionPane.INFORMATION_MESSAGE);
          }
          catch (IOException e)
          {
            System.err.println("OrderDetailPane.handleActionEvent(): IOException while MANUALLY setting an order to processed: ");
            e.printStackTrace();
            DialogUtils.showMessage(this,
                                  "<html>Pixelwork Desktop encountered an Error while trying to manually<br>set this order to processed. This may be due to your internet connection, so<br>please restart the program and try this task again later. If this issue persists,<br>please contact Pixelwork Technical Support.",
                                  "Error Setting Your Order to Processed",
                                  JOptionPane.ERROR_MESSAGE);
            return;
          }
          // After a successful mark, the order is flagged as imported, all orders are rechecked,
          // and the order is added to the activity ledger in the settings data directory. A false
          // result from addOrder sets a problem flag instead of stopping. resetState runs last,
          // after that flag may have been set.
          order.setImported(true);
          context.orderProcessor.checkAllOrders();
          if (! order.getSettings().getListener().addOrder(order, (order.getSettings().getDataDir() )))
          {
            order.setFlag("Problem Adding the Order to the Order Activity", true);                    
          }
          order.resetState();
        }
        else if (action.equals(SET_CLEARED_ACTION)) 
        {
          // The cleared path makes no remote call. It marks the order imported, shows the
          // confirmation, rechecks all orders and resets the order's state, and only then saves
          // the ledger to the settings data directory.
          order.setImported(true);
          DialogUtils.showMessage((Component) this, (Object) ("<html>This order has successfully been set to processed. If you would<br>like to clear it from the Storefront Order Automation console, close the 'More Info'<br>window and click 'Update and Clean' in the upper left corner of the console window."),
                                  "Order Successfully Set to Processed", JOptionPane.INFORMATION_MESSAGE);
          context.orderProcessor.checkAllOrders();
          order.resetState();
          order.getSettings().getListener().saveLedger((order.getSettings().getDataDir() ));                    
        }
      }
    }
  }


  /**
   *  Not used
   */
  protected void onChange(ChangeEvent change)
  {
}


  /**
   *  Not used
   */
  protected void initialize()
  {
}


  /**
   *  Builds the totals form of the given dialog.
   */
  static TotalsForm createTotalsFor(OrderDetailDialog dialog)
  {
    // BillToForm.isReady calls this to build a fresh totals form on the dialog that owns it.
    return dialog.createButtonPane();
  }


  /*
   *  This class contains an organized set of controls, with a standard link to
   *  the rest of the program UI.  It should contain one or more pseudo-controls, or GUI elements.
   */
  class BillToForm extends FormPanel
  {

    /**
     *   The outer class that "contains" this inner class.
     */		
    final OrderDetailDialog owner = OrderDetailDialog.this;

    private static final long serialVersionUID = 0;


    /**
     *  Calls the constructor for the super class that handles the dirty details
     *  of building and maintaining a customized UI panel.
     */
    public BillToForm(UiListener listener)
    {
      super(listener);
    }


    /**
     *  Lays out the billing and shipping information and the totals of this order.
     */
    public boolean isReady()
    {
      // Each run builds a new totals form and stores it on the owner, replacing any earlier one.
      // The form is placed at "1,9" at the end of this method, and layoutContent later tears it
      // down.
      owner.totalsForm = createTotalsFor(owner);

      MarketOrder.BillToInfo billTo;
      MarketOrder.ShipToInfo shipTo;
      // billTo and shipTo are used without null checks, so the order must carry both.
      billTo = order.getBillTo();
      shipTo = order.getShipTo();
        
      // Eleven columns, 0 to 10, and three rows, 0 to 2, are sized before any control is added.
      setColumnSize(0, FormPanel.MARGIN);
      setColumnSize(1, -2.0);
      setColumnSize(2, FormPanel.GAP);
      setColumnSize(3, -1.0);
      setColumnSize(4, FormPanel.MARGIN);
      setColumnSize(5, -2.0);
      setColumnSize(6, FormPanel.GAP);
      setColumnSize(7, -1.0);
      setColumnSize(8, FormPanel.MARGIN);
      setColumnSize(9, -1.0);
      setColumnSize(10, FormPanel.MARGIN);
      setRowSize(0, FormPanel.MARGIN);
      setRowSize(1, -1.0);
      setRowSize(2, FormPanel.MARGIN);

      JLabel label;
      label = addMarkedLabel("Billing Information", "1,1", 0);
      label.setFont(owner.boldSmallFont);
      applyBorder(label, null, 64);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      JTextArea billToText;
      // The text area is read-only and not draggable, and it has no highlighter, so a selection in
      // it is never painted.
      billToText = addTextArea((String)null, (String)null, "1,3", 0);
      billToText.setBackground(owner.panelBackground);
      billToText.setHighlighter(null);
      billToText.setDragEnabled(false);
      billToText.setEditable(false);
      billToText.setBorder(BorderFactory.createEtchedBorder(0));
      // Each line is two spaces of indent, then the fields, then a newline. For first name "A" and
      // last name "B" the first line is "  A B\n". For city "C", state "S" and zip "Z" the city
      // line is "  C, S Z\n".
      billToText.append((new StringBuffer("  ")).append(billTo.getFirstName()).append(" ").append(billTo.getLastName()).append("\n").toString());
      billToText.append((new StringBuffer("  ")).append(billTo.getAddress()).append("\n").toString());
      billToText.append((new StringBuffer("  ")).append(billTo.getCity()).append(", ").append(billTo.getState()).append(" ").append(billTo.getZip()).append("\n").toString());
      billToText.append((new StringBuffer("  ")).append(billTo.getCountry()).append("\n").toString());
      billToText.append((new StringBuffer("  ")).append(billTo.getPhone()).append("\n").toString());
      billToText.append((new StringBuffer("  ")).append(billTo.getEmail()).append("\n").toString());

      label = addMarkedLabel("Shipping Information", "1,5", 0);
      label.setFont(owner.boldSmallFont);
      applyBorder(label, null, 64);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      JTextArea shipToText;
      shipToText = addTextArea((String)null, (String)null, "1,7", 0);
      shipToText.setBackground(owner.panelBackground);
      shipToText.setHighlighter(null);
      shipToText.setDragEnabled(false);
      shipToText.setEditable(false);
      shipToText.setBorder(BorderFactory.createEtchedBorder(0));

      // The shipping block has four lines. It leaves out the phone and email lines that the
      // billing block shows.
      shipToText.append((new StringBuffer("  ")).append(shipTo.getFirstName()).append(" ").append(shipTo.getLastName()).append("\n").toString());
      shipToText.append((new StringBuffer("  ")).append(shipTo.getAddress()).append("\n").toString());
      shipToText.append((new StringBuffer("  ")).append(shipTo.getCity()).append(", ").append(shipTo.getState()).append(" ").append(shipTo.getZip()).append("\n").toString());
      shipToText.append((new StringBuffer("  ")).append(shipTo.getCountry()).append("\n").toString());

      // The totals form is added last, after the bill-to and ship-to blocks.
      add(owner.totalsForm, "1,9");
      return true;
    }

  }  // end of BillToForm


  /*
   *  This class contains an organized set of controls, with a standard link to
   *  the rest of the program UI.  It should contain one or more pseudo-controls, or GUI elements.
   */
  class DetailedHelpForm extends FormPanel implements HyperlinkListener
  {

    /**
     *   The outer class that "contains" this inner class.
     */		
    final OrderDetailDialog owner = OrderDetailDialog.this;

    private static final long serialVersionUID = 0;


    /**
     *  Calls the constructor for the super class that handles the dirty details
     *  of building and maintaining a customized UI panel.
     */
    public DetailedHelpForm(UiListener listener)
    {
      super(listener);
    }


    /**
     *  Suppies the container of this panel with individual panels that contain the status
     *  snapshot for this order.
     */
    public boolean isReady()
    {
      ArrayList errors;
      ArrayList warnings;
      errors = new ArrayList();
      // Both message lists are fetched with false. Their sizes decide which icons are taken from
      // the context and how many message rows are built.
      errors = order.getErrorMessages(false);
      warnings = new ArrayList();
      warnings = order.getWarningMessages(false);
      String statusText;
      statusText = null;
      ImageIcon statusIcon;
      statusIcon = null;
      ImageIcon warnIcon;
      warnIcon = null;
      ImageIcon errorIcon;
      errorIcon = null;
      // An icon is taken from the context only for a kind of message that is present. errorIcon
      // and warnIcon stay null when their lists are empty.
      if (errors.size() > 0 || warnings.size() > 0)
      {
        if (errors.size() > 0)
        {
          errorIcon = context.iconInvalid;
        }
        if (warnings.size() > 0)
        {
          warnIcon = context.iconYielded;
        }
      }
      // The plain status text and the verified icon are used only when there are no errors.
      // Warnings alone do not suppress them.
      int statusCount = 0;
      if (errors.size() == 0)
      {
        statusText = order.getStatusText();
        statusCount++;
        statusIcon = context.iconVerified;
      }

      int rowCount;
      // rowCount counts every message row. With no errors and two warnings it is 1 + 0 + 2 = 3.
      // With one error and no warnings it is 0 + 1 + 0 = 1.
      rowCount = statusCount + (errors.size() + warnings.size());
      if (rowCount == 0)
      {
        rowCount = 1;
      }

      setColumnSize(0, FormPanel.MARGIN);
      setColumnSize(1, -2.0);
      setColumnSize(2, FormPanel.GAP);
      setColumnSize(3, -1.0);
      setColumnSize(4, FormPanel.MARGIN);
      setRowSize(0, FormPanel.MARGIN);
      setRowSize(1, -1.0);
      setRowSize(2, FormPanel.MARGIN);
      JLabel messageLabel;
      int index;
	
      FormPanel orderHeaderPanel;
      orderHeaderPanel = createPanel();
      orderHeaderPanel.setColumnSize(0, -2.0);
      orderHeaderPanel.setColumnSize(1, -2.0);
      orderHeaderPanel.setColumnSize(2, 3.0);
      orderHeaderPanel.setColumnSize(3, -2.0);
      orderHeaderPanel.setRowSize(0, -1.0);
      boolean processed;
      boolean cleared;
      // The button appears only if the order can be set processed or cleared. When both are
      // allowed it carries the processed command.
      processed = order.canSetProcessed();
      cleared = order.canSetCleared();
      if (processed || cleared)
      {
        orderHeaderPanel.addIconButton(IconLoader.loadIcon("icon-manage-order-manually-set-to-processed.png"), (processed ? SET_PROCESSED_ACTION : SET_CLEARED_ACTION), "0,0,r,c", 0);
      }

      // For order number 1001 with bill-to name "A B", the title reads "Order Status: Order #1001,
      // A B".
      messageLabel = orderHeaderPanel.addMarkedLabel((new StringBuffer("Order Status: Order #")).append(order.getOrderNumber()).append(", ").append(
                order.getBillTo().getFirstName()).append(" ").append(order.getBillTo().getLastName()).toString(), "0,1,c,c", 0);
      messageLabel.setFont(boldHeadingFont);
      orderHeaderPanel.applyBorder(messageLabel, null, 352);
      FormPanel messagePanel;
      messagePanel = createPanel();
      Iterator messageIter;
      for (index = 0; index < rowCount; index++)
      {
        messagePanel.setColumnSize(index, -2.0);
      }

      messagePanel.setRowSize(0, -1.0);
      FormPanel tempPanel;
      // index is shared by the three blocks that follow, so warnings are numbered after the errors
      // and the status row comes last. Each row is a small panel with its message between two
      // copies of its icon, placed at "0," plus index.
      index = 0;
      for (messageIter = errors.iterator(); messageIter.hasNext(); index++)
      {
        tempPanel = createPanel();
        tempPanel.setColumnSize(0, -2.0);
        tempPanel.setRowSize(0, 0.5D);
        tempPanel.setRowSize(1, -2.0);
        tempPanel.setRowSize(2, 0.5D);
        tempPanel.addIconLabel(errorIcon, null, "0,0,r,c", 0);
        // The message cast assumes every entry in the error list is a String. The text is padded
        // with three spaces on each side.
        messageLabel = tempPanel.addLabel((new StringBuffer("   Error: ")).append((String)messageIter.next()).append("   ").toString(), "1,0");
        messageLabel.setFont(boldMediumFont);
        tempPanel.addIconLabel(errorIcon, null, "2,0,l,c", 0);
        messagePanel.add(tempPanel, (new StringBuffer("0,")).append(index).toString());
      }

      // The warning loop increments index inside its body, continuing from where the error loop
      // stopped.
      messageIter = warnings.iterator();
      for (; messageIter.hasNext();)
      {
        tempPanel = createPanel();
        tempPanel.setColumnSize(0, -2.0);
        tempPanel.setRowSize(0, 0.5D);
        tempPanel.setRowSize(1, -2.0);
        tempPanel.setRowSize(2, 0.5D);
        tempPanel.addIconLabel(warnIcon, null, "0,0,r,c", 0);
        String temp;
        temp = (new StringBuffer("   Warning: ")).append((String)messageIter.next()).append("   ").toString();
        messageLabel = tempPanel.addLabel(temp, "1,0");
        messageLabel.setFont(boldMediumFont);
        tempPanel.addIconLabel(warnIcon, null, "2,0,l,c", 0);
        messagePanel.add(tempPanel, (new StringBuffer("0,")).append(index).toString());
        index++;
      }

      // The status row is added only when the status text is non-empty, and that text is fetched
      // only when there are no errors.
      if (statusText != null && !"".equals(statusText))
      {
        tempPanel = createPanel();
        tempPanel.setColumnSize(0, -2.0);
        tempPanel.setRowSize(0, 0.5D);
        tempPanel.setRowSize(1, -2.0);
        tempPanel.setRowSize(2, 0.5D);
        tempPanel.addIconLabel(statusIcon, null, "0,0,r,c", 0);
        String temp;
        temp = (new StringBuffer("   ")).append(statusText).append("   ").toString();
        messageLabel = tempPanel.addLabel(temp, "1,0");
        messageLabel.setFont(boldMediumFont);
        tempPanel.addIconLabel(statusIcon, null, "2,0,l,c", 0);
        messagePanel.add(tempPanel, (new StringBuffer("0,")).append(index).toString());
        index++;
      }

      orderHeaderPanel.add(messagePanel, "0,3");
      add(orderHeaderPanel, "1,1");

      // The lower cell shows HTML help text that OrderMessageBuilder builds from the order and
      // context. It is read-only and sits in a scroll pane that scrolls only vertically, and this
      // form listens for link clicks in it.
      OrderMessageBuilder messageBuilder;
      messageBuilder = new OrderMessageBuilder(order, context);
      Object textPane = null;
      JEditorPane detailedHelpTextPane;
      detailedHelpTextPane = new JEditorPane();
      detailedHelpTextPane.setContentType("text/html");
      detailedHelpTextPane.setEditable(false);
      detailedHelpTextPane.setEditorKit(new HTMLEditorKit());
      detailedHelpTextPane.addHyperlinkListener(this);
      detailedHelpTextPane.setBackground(owner.panelBackground);
      detailedHelpTextPane.setText(messageBuilder.build().toString());
      JScrollPane vtextPane;
      vtextPane = new JScrollPane(detailedHelpTextPane);
      vtextPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      vtextPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      // A unit increment of 3 makes each click on a scroll arrow move the text by 3 pixels.
      vtextPane.getVerticalScrollBar().setUnitIncrement(3);
      vtextPane.setBackground(owner.panelBackground);
      // Collapsing the selection to offset 0 after setText leaves the caret at the top of the
      // document.
      detailedHelpTextPane.setSelectionStart(0);
      detailedHelpTextPane.setSelectionEnd(0);
      add(vtextPane, "1,3");

      return true;
    }


    /* 
     *   Opens the URL of an activated hyperlink.
     */
    public void hyperlinkUpdate(HyperlinkEvent event)
    {
      // Only ACTIVATED events open a link; ENTERED and EXITED events are ignored. The URL's
      // external form is handed to BrowserLauncher.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
      {
        BrowserLauncher.open(event.getURL().toExternalForm());
      }
    }

  }  // end of DetailedHelpForm


  /**
   *  Provides the majority of the popup with the area that expresses 
   *  the details of the prints within the order.
   */
  class PrintsForm extends FormPanel
  {

    JList productList;
    DefaultListModel listModel;
    /**
     * The PrintsCell constructor sets this to the no-preview image scaled to width 100. It is
     * shown for any print without a thumbnail.
     */
    ImageIcon noPreviewIcon;
    int displayMode;

    final OrderDetailDialog owner = OrderDetailDialog.this;

    private static final long serialVersionUID7 = 0;


    /**
     *  Standard initialization.
     */
    public PrintsForm(UiListener listener)
    {
      super(listener);
      displayMode = 1;
    }


    /**
     *  Supplies the top level region of the part of the dialog with the detailed
     *  list of prints (and packages) within the current order.
     */
    public boolean isReady()
    {
      setColumnSize(0, -1.0);
      setRowSize(0, -1.0);
      // With no products, only the placeholder label is added and true is returned. productList
      // and listModel stay null.
      if (order.getProducts() == null || order.getProducts().size() <= 0)
      {
        FormPanel tempPanel;
        tempPanel = createPanel();
        tempPanel.setColumnSize(0, -2.0);
        tempPanel.setColumnSize(1, -1.0);
        tempPanel.setRowSize(0, -1.0);
        tempPanel.setOpaque(false);
        tempPanel.setBackground(owner.panelBackground);
        tempPanel.addLabel("This Order Contains No Products", "0,0");
        add(tempPanel, "0,0");
        return true;
      }
      // The list shows three rows at a time, and a single PrintsCell renders every row.
      productList = addList(null, null, "0,0", 0);
      productList.setBackground(owner.panelBackground);
      productList.setVisibleRowCount(3);
      listModel = new DefaultListModel();
      productList.setModel(listModel);
      productList.setCellRenderer(new PrintsCell());
      Object lPOrdrProducts[];
      // getProducts is treated as a HashMap whose values are HashSets of StorefrontProduct, and
      // the casts fail for any other types. Rows follow HashMap and HashSet iteration order, not
      // the order in which products were added.
      lPOrdrProducts = ((HashMap)order.getProducts()).values().toArray();
      for (int i = 0; i < lPOrdrProducts.length; i++)
      {
        Object products[];
        products = ((HashSet)lPOrdrProducts[i]).toArray();
        for (int j = 0; j < products.length; j++)
        {
          StorefrontProduct product;
          product = (StorefrontProduct)products[j];
          // A package with a known type becomes a start row, then one row per print in its items,
          // then an end row. A package carrying the unknown-type attribute, and any other product,
          // is added as a single row.
          if (product.hasPackageType() && !product.getAttributes().contains("ERROR___UNKNOWN_PACKAGE_TYPE"))
          {
            String label;
            // For package label "Basic", quantity 2 and price 12.5 under a US default locale, the
            // row reads " Start Package: 'Basic' - Qty: 2 - $12.50 ". The currency format follows
            // the default locale.
            label = (new StringBuffer(" Start Package: '")).append(product.getPackageLabel()).append("' - Qty: ")
                        .append(product.getQuantity()).append(" - ")
                        .append(NumberFormat.getCurrencyInstance().format(product.getPrice())).append(" ").toString();
            listModel.addElement(label);
            // The package product is also cast to OrderIndex. Each value of getItems is a Set of
            // prints, and each print becomes its own row between the start and end rows.
            Iterator iter = ((OrderIndex)product).getItems().values().iterator();
            while (iter.hasNext())
            {
              for (StorefrontOrderPrint print : (Set<StorefrontOrderPrint>)iter.next())
              {
                listModel.addElement(print);
              }
            }

            // The end row begins with " End Package:", the prefix the renderer tests to choose the
            // up arrows and the bottom rule.
            label = (new StringBuffer(" End Package: ")).append(product.getPackageLabel()).append(" ").toString();
            listModel.addElement(label);
          }
          else
          {
            // A non-package product is added as the product object itself, not as a label string.
            listModel.addElement(product);
          }
        }

      }

      return true;
    }


    /**
     *  Scales an image through the given form.
     */
    static BufferedImage scaleImageOf(PrintsForm printsForm, BufferedImage image, double width)
    {
      // These static helpers let PrintsCell call the form's private and inherited helpers by
      // passing the form explicitly.
      return printsForm.scaleImage(image, width);
    }


    /**
     *  Creates a new panel through the given form.
     */
    static FormPanel newSection(PrintsForm printsForm)
    {
      return printsForm.createPanel();
    }


    /**
     *  Applies the detail label style through the given form.
     */
    static void styleLabelOf(PrintsForm printsForm, JLabel label)
    {
      printsForm.styleLabel(label);
    }


    /**
     *  Applies the detail text area style through the given form.
     */
    static void styleAreaOf(PrintsForm printsForm, JTextArea area)
    {
      printsForm.styleArea(area);
    }


    /**
     *  Returns the dialog that owns the given form.
     */
    static OrderDetailDialog outerOf(PrintsForm printsForm)
    {
      return printsForm.owner;
    }


    /**
     *  Gives a detail label the plain font and right alignment.
     */
    private void styleLabel(JLabel label)
    {
      label.setFont(owner.plainFont);
      // 4 is SwingConstants.RIGHT, so each caption aligns toward its text area.
      label.setHorizontalAlignment(4);
    }


    /**
     *  Gives a detail text area the plain font and word wrapping.
     */
    private void styleArea(JTextArea area)
    {
      area.setFont(owner.plainFont);
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
    }


    /** 
     *  A sub-part of the prints form that groups together the UI details for a print.
     *  Nesting FormPanels allows a simple clean encapsulation of the GUI details 
     *  for this part of the UI.
     */
    class PrintsCell extends AbstractCellEditor implements ListCellRenderer
    {
      private static final long serialVersionUID = 0;		


      /**
       *  Standard initialization to make some GUI elements 
       *  persist across individual cell creations.
       */
      public PrintsCell()
      {
        // The shared components start as null and are built once in this constructor. Every row
        // then reuses them, which is why the renderer resets each field it fills.
        cellPanel = null;
        titleLabel = null;
        upArrow = null;
        downArrow = null;
        leftArrowLabel = null;
        rightArrowLabel = null;
        cellBody = null;
        servicesText = null;
        thumbnailLabel = null;
        noteLabel = null;
        thumbnailIcon = null;
        sizeCaption = null;
        priceCaption = null;
        servicesCaption = null;
        nameArea = null;
        sizeArea = null;
        quantityArea = null;
        priceArea = null;
        servicesArea = null;
        setOpaque(false);
        // The no-preview image is loaded, converted to a BufferedImage and scaled to width 100
        // before being wrapped as an icon.
        noPreviewIcon = new ImageIcon(scaleImageOf(PrintsForm.this, ImageScaler.toBufferedImage( (IconLoader.loadIcon("NoPreviewAvailable.gif").getImage())), 100D));
        upArrow = IconLoader.loadIcon("16pt-up-arrow.png");
        downArrow = IconLoader.loadIcon("16pt-down-arrow.png");
        // buildHeader and buildDetails must run before the first render, because the renderer
        // writes into the labels and areas they create.
        buildHeader();
        buildDetails();
      }


      /**
       *  Builds the package start and end cell.
       */
      private void buildHeader()
      {
        // The header row holds the title in its center cell with an arrow label on each side. 4, 0
        // and 2 are SwingConstants RIGHT, CENTER and LEFT, so both arrows sit next to the title.
        cellPanel = newSection(PrintsForm.this);
        cellPanel.setColumnSize(0, FormPanel.PADDING);
        cellPanel.setColumnSize(1, -2.0);
        cellPanel.setColumnSize(2, FormPanel.PADDING);
        cellPanel.setRowSize(0, 0.5D);
        cellPanel.setRowSize(1, -2.0);
        cellPanel.setRowSize(2, 0.5D);
        leftArrowLabel = cellPanel.addIconLabel( (Icon)null, (String)null, "0,1", 0);
        leftArrowLabel.setHorizontalAlignment(4);
        titleLabel = cellPanel.addMarkedLabel("", "1,1", 0);
        titleLabel.setHorizontalAlignment(0);
        titleLabel.setFont(outerOf(PrintsForm.this).boldMediumFont);
        rightArrowLabel = cellPanel.addIconLabel( (Icon)null, (String)null, "2,1", 0);
        rightArrowLabel.setHorizontalAlignment(2);
      }


      /**
       *  Builds the cell that shows the details of a single print.
       */
      private void buildDetails()
      {
        // A print cell has a thumbnail with a note label under it, beside a detail panel of
        // captions and read-only text areas. Captions created blank here get their text for each
        // row.
        cellBody = newSection(PrintsForm.this);
        cellBody.setColumnSize(0, FormPanel.MARGIN);
        cellBody.setColumnSize(1, -1.0);
        cellBody.setColumnSize(2, FormPanel.MARGIN);
			
        cellBody.setRowSize(0, 0.40D);
        cellBody.setRowSize(1, 0.59999999999999998D);
        FormPanel thumbPanel;
        thumbPanel = newSection(PrintsForm.this);
        thumbPanel.setColumnSize(0, FormPanel.MARGIN);
        thumbPanel.setColumnSize(1, -2.0);
        thumbPanel.setColumnSize(2, FormPanel.GAP);
        thumbPanel.setColumnSize(3, -2.0);
        thumbPanel.setColumnSize(4, FormPanel.MARGIN);
        thumbPanel.setRowSize(0, FormPanel.MARGIN);
        thumbPanel.setRowSize(1, -1.0);
        thumbPanel.setRowSize(2, FormPanel.MARGIN);
        thumbnailLabel = thumbPanel.addIconLabel( (Icon)null, (String)null, "1,1", 0);
        noteLabel = thumbPanel.addMarkedLabel("", "1,3", 0);
        noteLabel.setHorizontalAlignment(0);
        cellBody.add(thumbPanel, "0,1");
        FormPanel detailPanel;
        detailPanel = newSection(PrintsForm.this);
        detailPanel.setColumnSize(0, 0.5D);
        detailPanel.setColumnSize(1, -2.0);
        detailPanel.setColumnSize(2, -2.0);
        detailPanel.setColumnSize(3, -2.0);
        detailPanel.setColumnSize(4, -2.0);
        detailPanel.setColumnSize(5, -2.0);
        detailPanel.setColumnSize(6, 0.5D);
        detailPanel.setRowSize(0, 0.48999999999999999D);
        detailPanel.setRowSize(1, 0.02D);
        detailPanel.setRowSize(2, 0.48999999999999999D);
        JLabel tempLabel;
        tempLabel = detailPanel.addMarkedLabel("Image Name: ", "0,1", 0);
        styleLabelOf(PrintsForm.this, tempLabel);
        nameArea = detailPanel.addTextArea( (String)null, (String)null, "2,1", 0);
        nameArea.setBackground(outerOf(PrintsForm.this).panelBackground);
        styleAreaOf(PrintsForm.this, nameArea);
        // The size, price and services captions start blank because their text depends on the
        // print being drawn.
        sizeCaption = detailPanel.addMarkedLabel("", "0,2", 0);
        styleLabelOf(PrintsForm.this, sizeCaption);
        sizeArea = detailPanel.addTextArea( (String)null, (String)null, "2,2", 0);
        sizeArea.setBackground(outerOf(PrintsForm.this).panelBackground);
        styleAreaOf(PrintsForm.this, sizeArea);
        tempLabel = detailPanel.addMarkedLabel("Quantity: ", "0,3", 0);
        styleLabelOf(PrintsForm.this, tempLabel);
        quantityArea = detailPanel.addTextArea( (String)null, (String)null, "2,3", 0);
        quantityArea.setBackground(outerOf(PrintsForm.this).panelBackground);
        styleAreaOf(PrintsForm.this, quantityArea);
        priceCaption = detailPanel.addMarkedLabel("", "0,4", 0);
        styleLabelOf(PrintsForm.this, priceCaption);
        priceArea = detailPanel.addTextArea( (String)null, (String)null, "2,4", 0);
        priceArea.setBackground(outerOf(PrintsForm.this).panelBackground);
        styleAreaOf(PrintsForm.this, priceArea);
        servicesCaption = detailPanel.addMarkedLabel("", "0,5", 0);
        styleLabelOf(PrintsForm.this, servicesCaption);
        servicesArea = detailPanel.addTextArea( (String)null, (String)null, "2,5", 0);
        servicesArea.setBackground(outerOf(PrintsForm.this).panelBackground);
        styleAreaOf(PrintsForm.this, servicesArea);
        cellBody.add(detailPanel, "1,1");
      }


      /**
       *  Creates a JComponent to represent a single cell within the part of the UI
       *  that displays the details of the individual prints
       */
      public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
      {
        FormPanel cellComponent = null;
        // String values are the package start and end labels built in PrintsForm.isReady and are
        // drawn in cellPanel. Print values are drawn in cellBody. The isSelected and cellHasFocus
        // arguments are not used.
        if (value instanceof String)
        {
          String labelText;
          labelText = (String)value;
          titleLabel.setText(labelText);
          // A String value is a package boundary row. The test checks the prefix; the end rows
          // built in isReady start with " End Package:".
          if (labelText.startsWith(" End Package:"))
          {
            // An arrow is set only when its icon loaded. Otherwise the labels keep whatever icon
            // an earlier row gave them.
            if (upArrow != null)
            {
              leftArrowLabel.setIcon(upArrow);
              rightArrowLabel.setIcon(upArrow);
            }
            // End rows get a 2-pixel dark gray rule on top and a 5-pixel one below. Start rows get
            // a 5-pixel rule on top, so each package is bracketed.
            cellPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 5, 0, Color.darkGray));
          }
          else
          {
            if (downArrow != null)
            {
              leftArrowLabel.setIcon(downArrow);
              rightArrowLabel.setIcon(downArrow);
            }
            cellPanel.setBorder(BorderFactory.createMatteBorder(5, 0, 0, 0, Color.darkGray));
          }
          cellComponent = cellPanel;
        }
        else
          if (value instanceof StorefrontOrderPrint)
          {
            StorefrontOrderPrint print;
            print = (StorefrontOrderPrint)value;
            // A new icon is made from the print's thumbnail when one exists. Otherwise the shared
            // no-preview icon is used.
            thumbnailIcon = (ImageIcon)null;
            BufferedImage image;
            image = print.getThumbnail();
            if (image != null)
            {
              thumbnailIcon = new ImageIcon(image);
            }
            if (thumbnailIcon == null)
            {
              thumbnailIcon = noPreviewIcon;
            }
            thumbnailLabel.setIcon(thumbnailIcon);
            // A photographer product takes precedence over a custom crop in the note. With
            // neither, the note is cleared so no text carries over from an earlier row.
            if (print.hasPhotographerProduct())
            {
              noteLabel.setText("<html><font color=\"#0000CC\">(Uncropped) Custom Product</font></html>");
            }
            else
              if (print.hasCustomCrop())
              {
                noteLabel.setText("<html><font color=\"#0000CC\">(Customer Crop)</font></html>");
              }
              else
              {
                noteLabel.setText("");
              }
            String sizeCaptionText;
            // For photographer products the size caption turns blue and reads "Custom Product". In
            // every case sizeArea then shows the crop template.
            sizeCaptionText = print.hasPhotographerProduct() ? "<html><font color=\"#0000CC\">Custom Product: </font></html>" : "Product Size: ";
            sizeCaption.setText(sizeCaptionText);
            sizeArea.replaceRange("", 0, sizeArea.getText().length());
            sizeArea.setText(print.getCropTemplate());
            // Every area and caption is emptied before it is filled, because the same components
            // serve every row. For example, a package print drawn after a priced print must not
            // keep the earlier price.
            nameArea.replaceRange("", 0, nameArea.getText().length());
            quantityArea.replaceRange("", 0, quantityArea.getText().length());
            priceArea.replaceRange("", 0, priceArea.getText().length());
            priceCaption.setText("");
            servicesCaption.setText("");
            servicesArea.replaceRange("", 0, servicesArea.getText().length());
            nameArea.setText(print.getPackageLabel());
            quantityArea.setText(String.valueOf(print.getQuantity()));
            // Prints carrying the package-print attribute show no price. All other prints show
            // their price in the default locale's currency format.
            if (! (print.getAttributes().contains("prodattr-is-package-print")))
            {
              priceCaption.setText("Price: ");
              priceArea.setText(NumberFormat.getCurrencyInstance().format(print.getPrice()));
            }
            // servicesText and serviceNum carry across both loops. Each body adds ", " when
            // serviceNum is above zero, and the loop update then appends the description. For
            // standard service X and custom service Y this builds "" + "X", then ", " + "Y",
            // giving "X, Y".
            servicesText = "";
            int serviceNum = 0;
            // Services are listed only when the order has products and the print has a standard or
            // photographer service. The caption stays blank when the joined text is empty.
            if (order.getProducts() != null && (print.hasStandardService() || print.hasPhotographerService()))
            {
              StorefrontProduct.StorefrontService service;
              for (Iterator stdServices = print.getStandardServices().iterator(); stdServices.hasNext(); servicesText =  (new StringBuffer(String.valueOf(servicesText))).append(service.getDescription()).toString())
              {
                service = (StorefrontProduct.StorefrontService)stdServices.next();
                servicesText = (new StringBuffer(String.valueOf(servicesText))).append(serviceNum > 0 ? ", " : "").toString();
                serviceNum++;
              }

              for (Iterator labServices = print.getCustomServices().iterator(); labServices.hasNext(); servicesText = (new StringBuffer(String.valueOf(servicesText))).append(service.getDescription()).toString())
              {
                service = (StorefrontProduct.StorefrontService)labServices.next();
                servicesText = (new StringBuffer(String.valueOf(servicesText))).append(serviceNum > 0 ? ", " : "").toString();
                serviceNum++;
              }

              if (servicesText != null && !"".equals(servicesText))
              {
                servicesCaption.setText("Services: ");
                servicesArea.setText(servicesText);
              }
            }
            // Print rows get a 2-pixel dark gray rule on top to separate them from the row above.
            cellBody.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.darkGray));
            cellComponent = cellBody;
          }
        return cellComponent;
      }


      /* (non-Javadoc)
       * @see javax.swing.CellEditor#getCellEditorValue()
       */
      public Object getCellEditorValue()
      {
        // The cell is used only to render list rows and never edits, so it has no editor value to
        // return.
        return null;
      }

      private FormPanel cellPanel;
      private JLabel titleLabel;
      private ImageIcon upArrow;
      private ImageIcon downArrow;
      private JLabel leftArrowLabel;
      private JLabel rightArrowLabel;
      private FormPanel cellBody;
      private String servicesText;
      private JLabel thumbnailLabel;
      private JLabel noteLabel;
      private ImageIcon thumbnailIcon;
      private JLabel sizeCaption;
      private JLabel priceCaption;
      private JLabel servicesCaption;
      private JTextArea nameArea;
      private JTextArea sizeArea;
      private JTextArea quantityArea;
      private JTextArea priceArea;
      private JTextArea servicesArea;
      /**
       * A reference to the enclosing PrintsForm. The helper calls above pass PrintsForm.this
       * directly instead.
       */
      final PrintsForm owner = PrintsForm.this;

    } // end of PrintCell.

  }  // end of PrintsForm


  /*
   *  This final inner class contains the set of totals that are displayed in this form.
   */
  class TotalsForm extends FormPanel
  {

    /**
     *   The outer class that "contains" this inner class.
     */		
    final OrderDetailDialog owner = OrderDetailDialog.this;

    private static final long serialVersionUID8 = 0;

    private static final String LABEL_SUBTOTAL = "Subtotal";
    private static final String LABEL_SHIPPING = "Shipping";
    private static final String LABEL_SALES_TAX = "Sales Tax";
    private static final String LABEL_TOTAL_DUE = "Total Due:";


    /**
     *  Calls the constructor for the super class that handles the dirty details
     *  of building and maintaining a customized UI panel.
     */
    public TotalsForm(UiListener listener)
    {
      super(listener);
    }


    /**
     *  Lays out the subtotal, shipping, sales tax and total fields of this order.
     */
    public boolean isReady()
    {
      // The form has seven columns and seven rows. Rows 1, 3 and 5 are sized 100 and are separated
      // by rows sized 0.5.
      setColumnSize(0, FormPanel.MARGIN);
      setColumnSize(1, -2.0);
      setColumnSize(2, FormPanel.GAP);
      setColumnSize(3, -2.0);
      setColumnSize(4, FormPanel.MARGIN);
      setColumnSize(5, -2.0);
      setColumnSize(6, FormPanel.MARGIN);
      setRowSize(0, FormPanel.MARGIN);
      setRowSize(1, 100D);
      setRowSize(2, 0.5D);
      setRowSize(3, 100D);
      setRowSize(4, 0.5D);
      setRowSize(5, 100D);
      setRowSize(6, FormPanel.MARGIN);
      JFormattedTextField subtotalBox;
      // Each field gets one amount from the order through setValue, so how it appears depends on
      // the field's formatter. All four fields pass the same style flag value and use the shared
      // background.
      subtotalBox = addFormattedField("Subtotal", (String)null, "1,3,f,c", "1,1,c,c", 8209);
      subtotalBox.setValue(order.getSubtotal());
      subtotalBox.setBackground(owner.panelBackground);
      JFormattedTextField shippingBox;
      shippingBox = addFormattedField("Shipping", (String)null, "3,3,f,c", "3,1,c,c", 8209);
      shippingBox.setValue(order.getShipping());
      shippingBox.setBackground(owner.panelBackground);
      JFormattedTextField taxBox;
      taxBox = addFormattedField("Sales Tax", (String)null, "5,3,f,c", "5,1,c,c", 8209);
      taxBox.setValue(order.getSalesTax());
      taxBox.setBackground(owner.panelBackground);
      JFormattedTextField totalBox;
      // The total field is the only one placed on row 5, and its label constraint names a wider
      // cell range than the other three.
      totalBox = addFormattedField("Total Due:", (String)null, "5,5,f,c", "3,5,4,5,r,c", 8209);
      totalBox.setValue(order.getTotal());
      totalBox.setBackground(owner.panelBackground);
      return true;
    }

  }  // end of TotalsForm 

}
