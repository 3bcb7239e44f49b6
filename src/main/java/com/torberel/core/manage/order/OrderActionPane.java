package com.torberel.core.manage.order;

import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.core.ui.common.ErrorDialog;
import com.torberel.core.ui.common.StudioInfoDialog;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

/**
 * Panel holding the upload and close actions of the order manager.
 */
class OrderActionPane extends FormPanel
{
    private static final long serialVersion = 0L;

    /** Account-specific action labels. */
    private static String uploadLabel = "Upload Orders";
    private static String closeLabel = "Close";

    /** Account-specific action commands. */
    private static String submitCommand = "submit-managed-order";
    private static String cancelCommand = "cancel-managed-order";

    /**
     * Control Elements
     */
    private JButton uploadButton;
    private JButton closeButton;

    /** Studio manager attached to this panel. */
    private OrderManagement manager;

    /** Page Constructor.  */
    public OrderActionPane(OrderManagement manager, UiListener listener)
    {
        super(listener);
        setManager(manager);
    }

    private final void setManager(OrderManagement manager)
    {
        this.manager = manager;
    }

    public final void refreshSubmitState()
    {
        // The upload button is enabled only while orders are selected. isReady must have created
        // it first.
        uploadButton.setEnabled(manager.hasSelectedOrders());
    }

    /** Setup. */
    public boolean isReady()
    {

        /** Setup layout row structure and spacing. */
        setColumnSize(0, -2.0);
        setRowSize(0, FormPanel.rowHeight); // !- Keep for margin - !
        setRowSize(1, 0.1);                 // !- Keep for margin - !
        setRowSize(2, -2.0);                // Submit Button
        setRowSize(3, -1.0);                // !- Expand to fill -- !
        setRowSize(4, -2.0);                // Second Button
        setRowSize(5, 0.1);                 // !- Keep for margin - !
        setRowSize(6, FormPanel.rowHeight); // !- Keep for margin - !

        /** Controls with default enablement. */
        uploadButton = addButton(uploadLabel, submitCommand, "2,0", 1);
        closeButton = addButton(closeLabel, cancelCommand, "4,0", 4);

        resetProgress();

        // Returns false if either button could not be created. Progress is reset either way.
        if (uploadButton == null || closeButton == null) {
            return false;
        }

        return true;
    }


    /** Handle enabled state of buttons. */
    public boolean canGoBack()
    {
        refreshSubmitState();
        // Always allows going back, after refreshing the upload button.
        return true;
    }

    /** Handle each command. */
    public void onAction(ActionEvent evt)
    {

        if (evt.getActionCommand().equals(submitCommand)) {

            // If the studio information is incomplete, launch the form to complete it
            if (!manager.getLabConfig().isComplete()) {
                // The error lists what is missing before the form opens. Declining the form leaves
                // the selected orders unuploaded.
                new ErrorDialog(this, manager.console, manager.getLabConfig().buildMissingFieldsMessage(), "Incomplete Studio Information").showModal();
                StudioInfoDialog info = new StudioInfoDialog(this, manager.console, manager.getLabConfig());
                info.showModal();
                // Upload the orders once the form has been accepted
                if(info.isAccepted()) manager.uploadSelected();
            } else {
                // Upload the selected orders
                manager.uploadSelected();
            }

        } else if (evt.getActionCommand().equals(cancelCommand)) {

            // Close the order window
            manager.console.hideWindow();

        }

    }


}
