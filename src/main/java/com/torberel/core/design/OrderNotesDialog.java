/*
 * Modal dialog that shows a FolioLayout's text from getIden() in an editable area labelled "Notes
 * To Lab:". When OK is chosen it writes the edited text back with setIden and sets result to 1;
 * any other action leaves the layout untouched.
 */
package com.torberel.core.design;

import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;
import layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;

public class OrderNotesDialog extends StandardDialog
{
    private static final long serialVersionUID = 0L;
	private static final String NOTES_LABEL = "Notes To Lab:";
    
    FolioLayout order = null;
	
	JTextArea notesArea = null;

	
	public OrderNotesDialog(PaneEventHandler owner, BaseFrame frame, FolioLayout order)
	{
		super(owner, frame, "Order Notes");
		this.order = order;
		// Because the dialog is modal, showing it blocks the caller until it closes, so result can
		// be read afterwards.
		setModal(true);
	}

	/* (non-Javadoc)
	 * @see com.torberel.core.ui.StandardDialog#initialize()
	 */
	protected void initialize()
	{
    }

    /* (non-Javadoc)
	 * @see com.torberel.core.ui.StandardDialog#populatePane(com.torberel.core.ui.FormPanel)
	 */
	protected void populatePane(FormPanel panel)
	{
        // Column 3 is fixed at 200 pixels and row 1 at 300; the margin columns and rows frame the
        // label and the text area.
        panel.setColumnSize(0, FormPanel.margin);
        panel.setColumnSize(1, TableLayout.PREFERRED);
        panel.setColumnSize(2, FormPanel.margin);
        panel.setColumnSize(3, 200);
        panel.setRowSize(0, FormPanel.margin);
        panel.setRowSize(1, 300);
     	panel.setRowSize(2, FormPanel.margin);

        panel.addLabel(NOTES_LABEL, "1,1");
		this.notesArea = panel.addTextArea(null, null, "1,3", 1);
		panel.applyBorder(notesArea, null, 2);
		
		// The area is prefilled here, so pressing OK without edits writes the same text back.
		this.notesArea.setText(order.getIden());
	}

	/* (non-Javadoc)
	 * @see com.torberel.core.ui.StandardDialog#layoutContent()
	 */
	protected void layoutContent()
	{
	}

	/* (non-Javadoc)
	 * @see com.torberel.core.ui.StandardDialog#onAction(java.awt.event.ActionEvent)
	 */
	protected void onAction(ActionEvent e)
	{
		// Only the OK command copies the text into the layout and sets a result.
		if (okAction.equals(e.getActionCommand()))
		{
			this.order.setIden(this.notesArea.getText());
			this.result = 1;
		}
	}

	/* (non-Javadoc)
	 * @see com.torberel.core.ui.StandardDialog#onChange(javax.swing.event.ChangeEvent)
	 */
	protected void onChange(ChangeEvent e)
	{
	}
}
