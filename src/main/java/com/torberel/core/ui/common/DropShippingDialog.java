/*
 * Modal dialog that edits a drop-shipping address held in a FolioLayout. populatePane lays out the
 * name and two address lines, then a sub-pane with city, a state list and zip, each filled from
 * the layout's current values. On OK, onAction copies every control back into the same FolioLayout
 * and sets result to 1; nothing is written on any other command.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.FolioLayout;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;
import com.torberel.utils.ConnectionChecker;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class DropShippingDialog extends StandardDialog
{
	private static final long serialVersionUID = 0;
	
	private static final String nameLabel = "Name:";
	private static final String address1Label = "Address 1:";
	private static final String address2Label = "Address 2:";
	private static final String cityLabel = "City:";
	private static final String stateLabel = "State:";
	private static final String zipLabel = "Zip:";
	
	/**
	 * Shared with the caller and changed in place, so the edits are visible through the caller's
	 * own reference.
	 */
	FolioLayout shippingInfo;
	
	JTextField nameField;
	JTextField address1Field;
	JTextField address2Field;
	JTextField cityField;
	JTextField zipField;
	JComboBox stateCombo;
	
	public DropShippingDialog(PaneEventHandler eventHandler, BaseFrame owner, FolioLayout shippingInfo)
	{
		super(eventHandler, owner, "Drop Shipping Information");
		this.shippingInfo = shippingInfo;
		setModal(true);
	}
	
	protected void populatePane(FormPanel pane)
	{		

		pane.setColumnSize(0, FormPanel.margin);
		pane.setColumnSize(1, -2.0);
		pane.setColumnSize(2, FormPanel.rowHeight);
		pane.setColumnSize(3, -2.0);
		pane.setColumnSize(4, FormPanel.rowHeight);
		pane.setColumnSize(5, -2.0);
		pane.setColumnSize(6, FormPanel.rowHeight);
		pane.setColumnSize(7, -1.0);
		pane.setColumnSize(8, FormPanel.margin);
		pane.setRowSize(0, FormPanel.margin);
		pane.setRowSize(1, -2.0);
		pane.setRowSize(2, FormPanel.rowHeight);
		pane.setRowSize(3, 300);
		pane.setRowSize(4, FormPanel.margin);
		
		String labelLocation = "3,1";
		String fieldLocation = "1,1";
		
		nameField = pane.addTextField(nameLabel, null, labelLocation, fieldLocation, 1);
		// The address rides on general layout properties: description holds the name, created and
		// modified the two address lines, author the city, notes the state and status the zip.
		// onAction writes them back in the same mapping.
		nameField.setText(shippingInfo.getDescription());
		
		labelLocation = "3,3";
		fieldLocation = "1,3";
		
		address1Field = pane.addTextField(address1Label, null, labelLocation, fieldLocation, 1);
		address1Field.setText(shippingInfo.getCreated());
		
		labelLocation = "3,5";
		fieldLocation = "1,5";
		
		address2Field = pane.addTextField(address2Label, null, labelLocation, fieldLocation, 1);
		address2Field.setText(shippingInfo.getModified());
		
		FormPanel subPane = createPane();
		subPane.setColumnSize(0, -2.0);
		subPane.setColumnSize(1, FormPanel.rowHeight);
		subPane.setColumnSize(2, -2.0);
		subPane.setRowSize(0, 0.6);
		subPane.setRowSize(1, FormPanel.rowHeight);
		subPane.setRowSize(2, -2.0);
		subPane.setRowSize(3, FormPanel.rowHeight);
		subPane.setRowSize(4, 0.4);
		
		labelLocation = "0,2";
		fieldLocation = "0,0";
		
		cityField = subPane.addTextField(cityLabel, null, labelLocation, fieldLocation, 1);
		cityField.setText(shippingInfo.getAuthor());
		
		subPane.addLabel(stateLabel, "2,0");
		
		stateCombo = new JComboBox(ConnectionChecker.getStates());
		// A null or empty stored state skips the search and leaves the combo on its default item.
		if(shippingInfo.getNotes() != null && shippingInfo.getNotes().length() > 0)
		{
			for(int i=0; i<stateCombo.getItemCount(); i++)
			{
				// There is no break, so if the list held the same state twice the later index
				// would end up selected; a value not in the list selects nothing new.
				if(shippingInfo.getNotes().equals(stateCombo.getItemAt(i)))
					stateCombo.setSelectedIndex(i);
			}
			
		}
		subPane.add(stateCombo, "2,2");
		
		labelLocation = "4,2";
		fieldLocation = "4,0";
		zipField = subPane.addTextField(zipLabel, null, labelLocation, fieldLocation, 1);
		zipField.setText(shippingInfo.getStatus());
		
		pane.add(subPane, "1,7,3,7");
	}

	protected void layoutContent(){};
	protected void onChange(ChangeEvent e){};
	protected void initialize(){};	
	
	protected void onAction(ActionEvent e){
		if(okAction.equals(e.getActionCommand()))
		{
			shippingInfo.setDescription(nameField.getText());
			shippingInfo.setCreated(address1Field.getText());
			shippingInfo.setModified(address2Field.getText());
			shippingInfo.setAuthor(cityField.getText());
			// With an empty state list getSelectedItem returns null, which is then stored as the
			// state.
			shippingInfo.setNotes((String) stateCombo.getSelectedItem());
			shippingInfo.setStatus(zipField.getText());

			// The value 1 records that OK was pressed and the entries were stored.
			result = 1;
		}
	};
}
