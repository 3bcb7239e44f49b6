/*
 * Dialog for editing a StudioAccount's name, contact details and lab account credentials.
 * populatePane builds three stacked sections from the account's current values, adding asterisks
 * and a password field according to its required flags. On OK, onAction writes the fields back and
 * saves the settings. It then accepts if the account is complete, or closes and lists the missing
 * fields if not. When completeness flips either way and the owner is an OrderManageFrame, all
 * orders are rechecked and its window refreshed.
 */
package com.torberel.core.ui.common;

import com.torberel.core.TorbeRelException;
import com.torberel.core.StudioAccount;
import com.torberel.core.manage.order.OrderManageFrame;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

public class StudioInfoDialog extends StandardDialog
{
	private static final long serialVersionUID = 0;
	
	private static final String studioNameLabel = "Studio Name*:";
	private static final String contactNameLabel = "Contact Name:";
	private static final String contactPhoneLabel = "Contact Phone:";
	private static final String accountPasswordLabel = "Lab Account Password*:";
	
	/**
	 * Kept both for the order reload after OK and as the parent of the missing-fields message.
	 */
	private BaseFrame ownerFrame = null;
	private StudioAccount studio;
	
	JTextField studioNameField;
	JTextField contactNameField;
	JTextField contactPhoneField;
	JTextField contactEmailField;
	JTextField accountNumberField;
	JTextField accountPasswordField;
	
	public StudioInfoDialog(PaneEventHandler eventHandler, BaseFrame owner, StudioAccount studio)
	{
		super(eventHandler, owner, "Studio Contact & Account Information", 0);

		ownerFrame = owner;
		this.studio = studio;
	}
	
	protected void populatePane(FormPanel pane)
	{		
		pane.setColumnSize(0, FormPanel.margin);
		pane.setColumnSize(1, -2.0);
		pane.setColumnSize(2, FormPanel.rowHeight);
		pane.setColumnSize(3, -2.0);
		pane.setColumnSize(4, FormPanel.rowHeight);
		pane.setColumnSize(5, -2.0);
		pane.setColumnSize(6, FormPanel.margin);
		pane.setRowSize(0, FormPanel.margin);
		pane.setRowSize(1, -1.0);
		pane.setRowSize(2, FormPanel.margin);
		
		FormPanel subPane;
		
		subPane = createPane();
		subPane.setColumnSize(0, FormPanel.margin);
		subPane.setColumnSize(1, -2.0);
		subPane.setColumnSize(2, FormPanel.margin);
		subPane.setRowSize(0, -2.0);
		subPane.setRowSize(1, FormPanel.rowHeight);
		subPane.setRowSize(2, 300);
		
		studioNameField = subPane.addTextField(studioNameLabel, null, "2,1", "0,1", 1);
		studioNameField.setText(studio.getStudioName());
		
		pane.add(subPane, "1,1");
		
		subPane = createTitledPaneOfType("Contact Information", 16);
		subPane.setColumnSize(0, FormPanel.margin);
		subPane.setColumnSize(1, -2.0);
		subPane.setColumnSize(2, FormPanel.rowHeight);
		subPane.setColumnSize(3, -2.0);
		subPane.setColumnSize(4, FormPanel.rowHeight);
		subPane.setColumnSize(5, -2.0);
		subPane.setColumnSize(6, FormPanel.margin);
		subPane.setRowSize(0, -2.0);
		subPane.setRowSize(1, FormPanel.rowHeight);
		subPane.setRowSize(2, 300);
		
		contactNameField = subPane.addTextField(contactNameLabel, null, "2,1", "0,1", 1);
		// Contact name and phone are stored in the account's labName and locale properties, and
		// onAction writes them back the same way.
		contactNameField.setText(studio.getLabName());

		contactPhoneField = subPane.addTextField(contactPhoneLabel, null, "2,3", "0,3", 1);
		contactPhoneField.setText(studio.getLocale());

		// The asterisk only marks the label; nothing is validated while typing, and completeness
		// is judged by isComplete after OK.
		contactEmailField = subPane.addTextField(studio.isContactRequired() ? "Contact Email*:" : "Contact Email:", null, "2,5", "0,5", 1);
		contactEmailField.setText(studio.getContactEmail());
		
		pane.add(subPane, "1,3");
		
		// The section title carries the account's session id after the fixed prefix.
		subPane = createTitledPaneOfType(new StringBuffer().append("Account Information: ").append(
				studio.getSessionId()).toString(), 16);
		subPane.setColumnSize(0, FormPanel.margin);
		subPane.setColumnSize(1, -2.0);
		// Without a password the pane keeps a single field column and accountPasswordField stays
		// null, which onAction checks before writing.
		if(studio.isPasswordRequired()){
			subPane.setColumnSize(2, FormPanel.rowHeight);
			subPane.setColumnSize(3, -2.0);
			subPane.setColumnSize(4, FormPanel.margin);
		} else {
			subPane.setColumnSize(2, FormPanel.margin);
		}
		subPane.setRowSize(0, -2.0);
		subPane.setRowSize(1, FormPanel.rowHeight);
		subPane.setRowSize(2, 300);
		
		String accountNumberLabel = "Lab Account Number:";
		if(studio.isAccountNumberRequired()){
			accountNumberLabel = "Lab Account Number*:";
		}
		
		accountNumberField = subPane.addTextField(accountNumberLabel, null, "2,1", "0,1", 1);
		accountNumberField.setText(studio.getAccountNumber());
		if(studio.isPasswordRequired())
		{
			accountPasswordField = subPane.addTextField(accountPasswordLabel, null, "2,3", "0,3", 1);
			accountPasswordField.setText(studio.getAccountPassword());
		}
		
		pane.add(subPane, "1,5");
	}

	protected void layoutContent(){};
	protected void onChange(ChangeEvent e){};
	protected void initialize(){};	
	
	protected void onAction(ActionEvent e){
		if(okAction.equals(e.getActionCommand()))
		{
			// Taken before any setter runs, so it can be compared with the state after the edits.
			boolean wasComplete = studio.isComplete();
			studio.setStudioName(studioNameField.getText());
			studio.setLabName(contactNameField.getText());
			studio.setLocale(contactPhoneField.getText());	
			studio.setContactEmail(contactEmailField.getText());
			studio.setAccountNumber(accountNumberField.getText());
			if(accountPasswordField != null) {
				studio.setAccountPassword(accountPasswordField.getText());
			}
			// Settings are saved even when the entries turn out incomplete, so partial edits are
			// kept.
			studio.saveSettings();
			boolean nowComplete = studio.isComplete();
			
			if(studio.isComplete())
			{
				accept();
				// a change in completeness means the order manager has to reload
				if(wasComplete != nowComplete)
				{
					// The reload happens only when the owner is an OrderManageFrame. A
					// TorbeRelException is only printed, and the dialog is already accepted by
					// then.
					if(ownerFrame instanceof OrderManageFrame)
					{
						try 
						{
							((OrderManageFrame)ownerFrame).manager.getOrderProcessor().checkAllOrders();
							((OrderManageFrame)ownerFrame).manager.refreshWindow();
						} 
						catch (TorbeRelException e1) { e1.printStackTrace();}
					}
				}
			}
			else
			{
				// For example, a complete account whose edits leave it incomplete: the dialog
				// closes, wasComplete true differs from nowComplete false, so orders are rechecked
				// before the message appears.
				close();
				if(wasComplete != nowComplete)
				{
					if(ownerFrame instanceof OrderManageFrame)
					{
						try 
						{
							((OrderManageFrame)ownerFrame).manager.getOrderProcessor().checkAllOrders();
							((OrderManageFrame)ownerFrame).manager.refreshWindow();
						} 
						catch (TorbeRelException e1) { e1.printStackTrace();}
					}
				}
				// The owner frame is the parent here because this dialog has just been closed.
				StudioInfoDialog.this.showConfirmDialog(ownerFrame, studio.buildMissingFieldsMessage(), "Invalid Studio Information");
			}
		}
		else if(cancelAction.equals(e.getActionCommand()))
		{
			// Cancel writes nothing, so the account keeps its previous values.
			cancel();
		}
	};
}
