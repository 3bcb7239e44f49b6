/*
 * Links the alignment verification model to AlignmentPrefsPanel and stores the check box state
 * whenever the box fires; document and item changes are ignored.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.event.DocumentEvent;

/**
 *  Controller for the Saving preferences screen
 */

public class SavingPrefsController extends PrefsController
{
	protected XmlPreferences createModel()
	{
		return new AlignmentVerificationPrefs();
	}
	
	protected PrefsPanel createView(XmlPreferences model)
	{
		return new AlignmentPrefsPanel(model);
	}
	
	public boolean isReady(boolean preferredSizeSelected,
		boolean okButtonEnabled, boolean println,
		boolean applyButtonEnabled, boolean printSceenButtonEnabled)
	{
		// Always ready, whatever the button flags.
		return true;
	}
	
	public void handleAction(ActionEvent e)
	{
		String command = e.getActionCommand();
		Object source = e.getSource();
		// Only the EnableAlignmentVerification command is handled; its source must be a JCheckBox,
		// whose selection is stored as a Boolean.
		if ("EnableAlignmentVerification".equals(command))
			getModel().setValue("EnableAlignmentVerification", new Boolean(((JCheckBox)source).isSelected()));
	}
	
	protected void handleDocumentChange(DocumentEvent e)
	{
		
	}
	
	protected void handleItemChange(ItemEvent e)
	{
		
	}
}
