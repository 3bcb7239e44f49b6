/*
 * Builds and runs the storefront order window. Its main layout holds a summary of new order counts
 * per lab account, the order pane and the action pane; toolbar buttons open the config, activity
 * and help panes. The project constructor stores the manager and creates the widget listener.
 * validateMainPanel then builds the panes in turn and stops at the first one whose setupLayout
 * fails. onAction handles toolbar commands itself and passes any other command to the order pane.
 * The action pane's widget events reach it through WidgetPaneListener, which drops events that
 * arrive during another dispatch.
 */
package com.torberel.core.manage.order;

import com.torberel.client.ImageMain;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.utils.IconLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * OrderManageFrame is the window used to manage storefront orders.
 */
public class OrderManageFrame extends BaseFrame implements ProgressView
{
    private static final long serialVersion = 0L;

    /**
     * Mode values compared with the inherited mode field; ORDER_TAB is the mode under which the
     * ledger pane is shown.
     */
    private static final int ORDER_TAB = 4;
    private static final int CONFIG_TAB = 5;
    private static final int HELP_TAB = 6;

    /** Title settings. */
    private static String titlePrefix = "Storefront Order Automation: ";
    public static final String iconName = "icon.gif";

    /** UPDATE action. */
    private static final String updateIconName = "tool-update-and-clean.png";
    private static final String refreshLabel = "Refresh Order List";
    private static final String updateAction = "update-tool";

    /** CONFIG action. */
    private static final String configIconName = "tool-config.png";
    private static final String configLabel = "Config Order Manage Tool";
    private static final String configAction = "config-task";

    /** LEDGER action. */
    private static final String ledgerIconName = "tool-ledger.png";
    private static final String ledgerLabel = "Show Order Activity";
    private static final String ledgerAction = "ledger-task";

    /** HELP action. */
    private static final String helpIconName = "tool-help.png";
    private static final String helpLabel = "Show Help";
    private static final String helpAction = "view-help";

    /** Default frame size. */
    private static final int WINDOW_WIDTH = 400;
    private static final int WINDOW_HEIGHT = 500;


    /** =========================================================================
     * The OrderManageFrame instance members
     */
    public OrderManagement manager;
    protected MarketOrderPanel orderPane;
    protected OrderActionPane actionPane;
    /**
     * Passed to the action pane, so its button commands come back through WidgetPaneListener.
     */
    WidgetPaneListener eventListener;
    OrderManagePreferencesForm configPane;
    OrderActivityPanel ledgerPane;
    StorefrontHelpPanel helpPane;
    /**
     * showEditor dismisses the dialog held here before replacing it with a new one.
     */
    OrderDetailDialog paneController = null;

    /**
     * Cached full panel layout object, followed by sub-layouts.
     */
    public FormPanel mainLayout = null;
    /**
     * Rebuilt on each refreshOrderCounts call; newOrderCounts maps account name to count text as
     * returned by manager.getLabAccounts().
     */
    private Map newOrderCounts = null;
    private FormPanel summaryLayout = null;
    private FormPanel countLayout = null;
    private FormPanel countLabelsLayout = null;


    /** =========================================================================
     * Initialize the Action Panel
     */
    private boolean createOrderPane()
    {
        // Builds the action pane; when setupLayout fails the field is set back to null, so it
        // holds a pane only if the pane was laid out.
        boolean created = false;

        // Configure the action handler
        actionPane = new OrderActionPane(manager, eventListener);
        if (actionPane != null) {
            if (!(created = actionPane.setupLayout()))
                actionPane = null;
        }

        return created;

    }

    /** =========================================================================
     * Initialize the Order Panel
     */
    private boolean createActionPane()
    {
        // Builds the order pane with the inherited content listener and, like createOrderPane,
        // leaves the field null when setupLayout fails.
        boolean created = false;

        // Configure the order pane
        orderPane = new MarketOrderPanel(manager, this, contentListener);
        if (orderPane != null) {
            if (!(created = orderPane.setupLayout()))
                orderPane = null;
        }

        return created;

    }

    /** =========================================================================
     * Setup the side panes
     */
    private boolean createSidePanes()
    {
        // Flag overall success for all sub panes
        boolean success = true;

        // CONFIG pane
        if (success) {
            // Each pane is built only while every earlier one succeeded, so the first failing
            // setupLayout skips the rest.
            configPane = new OrderManagePreferencesForm(manager, contextListener, this);
            if (configPane != null)
                success = configPane.setupLayout();
        }

        // LEDGER pane
        if (success) {
            ledgerPane = new OrderActivityPanel(manager, contextListener, WINDOW_WIDTH, WINDOW_HEIGHT);
            if (ledgerPane != null)
                success = ledgerPane.setupLayout();
        }

        // HELP pane
        if (success) {
            helpPane = new StorefrontHelpPanel(manager, contextListener, WINDOW_WIDTH, WINDOW_HEIGHT);
            if (helpPane != null)
                success = helpPane.setupLayout();
        }

        // Cleanup for failure
        if (!success) {
            // On any failure all three fields are cleared together, including panes that did lay
            // out.
            configPane = null;
            ledgerPane = null;
            helpPane = null;
        }

        return success;

    }

    /** =========================================================================
     * Accessor for container
     */
    public MarketOrderPanel getOrderPane()
    {
        return orderPane;
    }


    /** =========================================================================
     * Console Constructor.
     */
    public OrderManageFrame() {}


    /** =========================================================================
     * Startup Constructor.
     */
    public OrderManageFrame(String title)
    {
        super(title);
    }

    /** =========================================================================
     * Project Constructor.
     */
    public OrderManageFrame(OrderManagement manager, Frame parent)
    {
        // The title uses the current project's name, so ImageMain.instance must already have a
        // current project when this runs.
        super(parent, titlePrefix + ImageMain.instance.getCurrentProject().getProjectName(), iconName);
        initialize(manager);
    }

    /** =========================================================================
     * Initialization logic.
     */

    private final void initialize(OrderManagement manager)
    {
        this.manager = manager;
        // The listener must exist before validateMainPanel, because createOrderPane hands it to
        // the action pane.
        eventListener = new WidgetPaneListener();

        // Initialize progress data, but skip visual progress until the frame is called
        resetProgress();
    }


    /** =========================================================================
     * Explain the current order status
     */
    protected void showEditor(MarketOrder orderEdited)
    {

        // Clean up pre-existing instance
        if (paneController != null) {
            // The older dialog is dismissed before the reference is replaced, so it is closed and
            // not left open behind the new one.
            paneController.dismiss();
            paneController = null;
        }
        // Create a new instance
        paneController = new OrderDetailDialog(this, orderEdited, manager);
        paneController.showModal();

    }


    /** =========================================================================
     *
     * Refresh the orders being covered.
     */
    public void refreshOrderCounts()
    {
        // On a repeat call the old summary is detached from the main layout and emptied before a
        // new one is built; on the first call summaryLayout is still null.
        if (summaryLayout != null) {

            mainLayout.remove(summaryLayout);
            summaryLayout.removeAll();

        }

        // Summary layout
        summaryLayout = createFormPanel();
        summaryLayout.setColumnSize(0, -2.0);
        summaryLayout.setRowSize(0, -2.0);

        // Count layout
        if (countLayout != null) countLayout.removeAll();
        // The count panels are emptied and replaced with new ones on every call.
        countLayout = createFormPanel();

        // Labels layout
        if (countLabelsLayout != null) countLabelsLayout.removeAll();
        countLabelsLayout = createFormPanel();

        // Create a new list entry for each account-specific order count
        newOrderCounts = manager.getLabAccounts();
        // With a null or empty map, only the empty summary panel is added and no count labels
        // show.
        if ((newOrderCounts != null) && (newOrderCounts.size() > 0)) {

            int len = newOrderCounts.size();
            if (len > 0) {

                Font boldFont = new Font("SansSerif", Font.PLAIN, 12);
                Color greenColor = new Color(0, 90, 45);

                // One column per account in a single row, so the labels sit side by side. Example:
                // two accounts give columns 0 and 1, and the loop places the labels at "0,0" and
                // "0,1".
                for (int i = 0; i < len; i++)
                    countLabelsLayout.setColumnSize(i, -2.0);
                countLabelsLayout.setRowSize(0, -2.0);

                // Keys come in the map's own iteration order, and both keys and values are cast to
                // String, so any other type in the map throws ClassCastException here.
                Object accounts[] = newOrderCounts.keySet().toArray();
                for (int i = 0; i < accounts.length; i++) {

                    // Read the account orders and create a dataset for viewing
                    String acct = (String)accounts[i];
                    String value = (String)newOrderCounts.get(acct);

                    // Create a new label
                    String msg = "<html>Number of <i>new</i> orders for <strong>\"" + acct +
                                 "\":</strong> &nbsp;&nbsp;<span style=\"color: #8B0000; font-weight: 900;\">" +
                                 value +
                                 "</span></html>";

                    // Create the label
                    JLabel row = countLabelsLayout.addLabel(msg, "0," + i);
                    // Each label shows the account name and its count as HTML, centered in its
                    // cell.
                    row.setHorizontalAlignment(SwingConstants.CENTER);
                    row.setVerticalAlignment(SwingConstants.CENTER);
                    row.setFont(boldFont);
                    row.setForeground(greenColor);

                }

                countLabelsLayout.setBorder(BorderFactory.createRaisedBevelBorder());
            }

            // countLayout puts the label row between two rows sized 0.5 with a margin column on
            // the left, and the whole block goes into cell "0,0" of the summary.
            countLayout.setColumnSize(0, FormPanel.margin);
            countLayout.setColumnSize(1, -2.0);
            countLayout.setRowSize(0, 0.5);
            countLayout.setRowSize(1, -2.0);
            countLayout.setRowSize(2, 0.5);
            countLayout.add(countLabelsLayout, "1,1");

            summaryLayout.add(countLayout, "0,0");
        }

        // validate() lays out the main layout again after the summary panel is swapped.
        mainLayout.add(summaryLayout, "1,0");
        mainLayout.validate();

        return;
    }

    /** =========================================================================
     * Build the frame layout and its panes.
     */
    protected boolean validateMainPanel()
    {
        // Stays false unless every pane is built and the help pane finishes, so any failing step
        // reports the whole layout as incomplete.
        boolean layoutComplete = false;

        // Pane 1 should enclose the remaining content panes
        mainLayout = createFormPanel();
        // Main grid of five columns and three rows; the summary, order pane and action pane go
        // into cells "1,0", "1, 1" and "1, 3".
        mainLayout.setColumnSize(0, -2.0);
        mainLayout.setColumnSize(1, -1.0);
        mainLayout.setColumnSize(2, FormPanel.rowHeight);
        mainLayout.setColumnSize(3, -2.0);
        mainLayout.setColumnSize(4, FormPanel.margin);
        mainLayout.setRowSize(0, FormPanel.margin);
        mainLayout.setRowSize(1, -1.0);
        mainLayout.setRowSize(2, FormPanel.margin);

        // Add the summary pane to the frame
        refreshOrderCounts();
        mainLayout.add(summaryLayout, "1,0");

        // Build layout and draw panel content, with centered components
        if (mainLayout != null) {
            // createActionPane builds the order pane and createOrderPane builds the action pane;
            // each must succeed before the next is tried.
            if (createActionPane()) {
                if (createOrderPane()) {
                    if (createSidePanes()) {

                        mainLayout.add(orderPane, "1, 1");
                        mainLayout.add(actionPane, "1, 3");
                        setContent(mainLayout);

                        // Setup actions
                        addMainButton(IconLoader.load(updateIconName), refreshLabel, updateAction);
                        prependMainButton(IconLoader.load(ledgerIconName), ledgerLabel, ledgerAction);
                        prependMainButton(IconLoader.load(configIconName), configLabel, configAction);
                        prependMainButton(IconLoader.load(helpIconName), helpLabel, helpAction);

                        // The final result is whether the help pane builds at the default window
                        // size.
                        layoutComplete = buildDefaultHelpPane();
                    }
                }
            }
        }

        return layoutComplete;
    }


    /**
     * Clean up the objects created in the frame.
     */
    protected boolean validateContextPanel()
    {

        // Clean up after status
        boolean cleanedUp = false;
        // Short-circuits: if the action pane cannot tear down, the order pane is not asked. The
        // panes are nulled and the manager's console released only when both teardowns succeed.
        if (actionPane.tearDownLayout() && orderPane.tearDownLayout()) {

            // Clean up pre-existing editor
            if (paneController != null) {
                paneController.dismiss();

            }

            // Clean up action pane
            actionPane = null;
            orderPane = null;

            // Clean up console link.
            manager.releaseConsole();

            cleanedUp = true;

        }

        return cleanedUp;

    }


    /** =========================================================================
     * Activate all panes
     */
    protected boolean canShowWindow()
    {
        boolean success =  false;

        // Both panes must agree to go forward, and only then is an open detail dialog hidden.
        if (orderPane.canGoForward() && actionPane.canGoForward()){

            if (paneController != null)
                paneController.hideDialog();

            success = true;

        }

        return success;

    }


    /** =========================================================================
     * Refresh the order counts and lay out the frame again.
     */
    protected boolean canHideWindow()
    {
        boolean success =  false;

        // When both panes allow going back, the count panels are rebuilt and the ledger pane's
        // canGoBack is called with its result ignored.
        if (orderPane.canGoBack() && actionPane.canGoBack()) {

            refreshOrderCounts();
            ledgerPane.canGoBack();

            // invokeLater runs the Runnable's run() on the Swing event thread after pending
            // events, so the frame is laid out and repainted once the count panels are swapped.
            // The Thread object is never started and only serves as that Runnable.
            SwingUtilities.invokeLater(new Thread(new Runnable() {
                public void run()
                {
                    doLayout();
                    invalidate();
                    validate();
                    repaint();
                }
            }));

            success = true;

        }

        return success;

    }

    /** =========================================================================
     * Handle the toolbar actions and pass other actions to the order pane.
     */
    protected void onAction(ActionEvent evt)
    {
        // Each toolbar pane command toggles: if its pane's mode is already current, hideHelpMode
        // closes it, otherwise showContextPanel opens it under that mode value.
        if (updateAction.equals(evt.getActionCommand())) {

            // Force manual update action
            manager.manualUpdate();

        } else if (ledgerAction.equals(evt.getActionCommand())) {

            if (mode != ORDER_TAB) {
                showContextPanel(ORDER_TAB, ledgerPane);
            } else {
                hideHelpMode();
            }

        } else if (configAction.equals(evt.getActionCommand())) {

            // Show config data
            if (mode != CONFIG_TAB) {
                showContextPanel(CONFIG_TAB, configPane);
            } else {
                hideHelpMode();
            }

        } else if (helpAction.equals(evt.getActionCommand())) {

            // Show the help panel
            if (mode != HELP_TAB) {
                showContextPanel(HELP_TAB, helpPane);
            } else {
                hideHelpMode();
            }

        } else {

            // Pass this action to the order pane
            orderPane.onAction(evt);

        }

        // Every command, whether a toolbar command or one forwarded to the order pane, ends with
        // showWindow().
        showWindow();

    }

    /**
     * Unused event handlers.
     */
    protected void onChange(ChangeEvent e){}
    protected void onDocumentChanged(DocumentEvent e){}
    protected void onDocumentInserted(DocumentEvent e){}
    protected void onDocumentRemoved(DocumentEvent e){}
    protected void onFocusGained(FocusEvent e){}
    protected void onFocusLost(FocusEvent e){}

    /** =========================================================================
     * Finish the window with the default frame size.
     */
    private boolean buildDefaultHelpPane()
    {
        // Uses the same WINDOW_WIDTH and WINDOW_HEIGHT that the ledger and help panes are built
        // with.
        return buildHelpPane(WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    /** =========================================================================
     * Show config data
     */
    public void showConfig()
    {
        // Opens the config pane directly, without the toolbar's toggle; configPane is null before
        // createSidePanes runs and after it fails.
        showContextPanel(CONFIG_TAB, configPane);
    }


    /** =========================================================================
     * Implement ProgressView
     */
    public int getProgressValue()
    {
        // Each ProgressView method forwards to the view returned by getProgressView().
        return getProgressView().getProgressValue();
    }

    public int getProgressMaximum()
    {
        return getProgressView().getProgressMaximum();
    }

    public void startProgress(int amount)
    {
        getProgressView().startProgress(amount);
    }

    public void updateProgress(int amount)
    {
        getProgressView().updateProgress(amount);
    }

    public void clearStatus()
    {
        getProgressView().clearStatus();
    }

    public void resetProgress()
    {
        getProgressView().resetProgress();
    }

    public void showStatus(String msg)
    {
        getProgressView().showStatus(msg);
    }

    public void setProgressText(String msg)
    {
        getProgressView().setProgressText(msg);
    }

    public BaseFrame getParentFrame()
    {
        return this;
    }

    public boolean isRunning()
    {
        return getProgressView().isRunning();
    }

    public boolean updateRunning(boolean run)
    {
        return getProgressView().updateRunning(run);
    }

    public void markRunning()
    {
        getProgressView().markRunning();
    }

    public void markStopped()
    {
        // Progress is reset before markStopped, so stopping also resets the progress.
        getProgressView().resetProgress();
        getProgressView().markStopped();
    }


    /** =========================================================================
     * Listener that forwards widget events to the action pane, guarded
     * against re-entrant dispatch.
     */
    class WidgetPaneListener implements UiListener
    {

        public void actionPerformed(ActionEvent evt)
        {
            // Events that arrive while the frame's busy flag is set are dropped, not queued, so an
            // event raised during dispatch does not re-enter the action pane; change events below
            // use the same flag.
            if (!OrderManageFrame.isDispatching(OrderManageFrame.this)){
                OrderManageFrame.setDispatching(OrderManageFrame.this, true);
                actionPane.onAction(evt);
                OrderManageFrame.setDispatching(OrderManageFrame.this, false);
            }
        }


        public void stateChanged(ChangeEvent evt)
        {
            if (!OrderManageFrame.isDispatching(OrderManageFrame.this)){
                OrderManageFrame.setDispatching(OrderManageFrame.this, true);
                actionPane.onChange(evt);
                OrderManageFrame.setDispatching(OrderManageFrame.this, false);
            }
        }

        public void changedUpdate(DocumentEvent doc){}
        public void insertUpdate(DocumentEvent doc){}
        public void removeUpdate(DocumentEvent doc){}
        public void focusGained(FocusEvent evt){}
        public void focusLost(FocusEvent evt){}

    }


    /** =========================================================================
     * Custom locking.
     */
    static boolean isDispatching(OrderManageFrame frame){
        // The busy state lives on the frame, so all widget events of one frame share one flag;
        // setDispatching writes it through the eventBusy field.
        return frame.isEventBusy();
    }

    static void setDispatching(OrderManageFrame frame, boolean busy){
        frame.eventBusy = busy;
    }


}
