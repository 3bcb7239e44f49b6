/*
 * Links the Photoshop preferences model to its panel, and copies the DPI field's text into the
 * model's DefaultDPI value on each edit; actions and item changes are ignored.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 *  Controller for the Photoshop preferences screen
 */

public class PhotoshopPrefsController extends PrefsController
{
	protected XmlPreferences createModel()
	{
		return new PhotoshopPrefsModel();
	}
	
	protected PrefsPanel createView(XmlPreferences model)
	{
		return new PhotoshopPrefsPanel(model);
	}
	
	public boolean isReady(boolean preferredSizeSelected,
		boolean okButtonEnabled, boolean println,
		boolean applyButtonEnabled, boolean printSceenButtonEnabled)
	{
		return okButtonEnabled;
	}
	
	public void handleAction(ActionEvent e)
	{
		
	}
	
	protected void handleDocumentChange(DocumentEvent e)
	{
		Document document = e.getDocument();
		try
		{
			String newValue = document.getText(0, document.getLength());
			// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so 300 stores
			// 300 but 010 stores 8. Empty or non-numeric text leaves the stored value unchanged
			// and only prints a message.
			getModel().setValue("DefaultDPI", Integer.decode(newValue));
		} catch (BadLocationException ex)
		{
			System.err.println("Attempting to access invalid location in document");
			ex.printStackTrace();
		}
		catch (NumberFormatException ex)
		{
			System.err.println("Bad number entered for snap to grid tolerance in Designer Preferences");
		}
	}
	
	protected void handleItemChange(ItemEvent e)
	{
		
	}
}
