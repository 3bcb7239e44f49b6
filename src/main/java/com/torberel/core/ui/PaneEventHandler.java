/*
 * Declares the callbacks a pane implements to receive Swing action, state-change, document edit
 * (changed, inserted or removed) and focus gained or lost events.
 */
package com.torberel.core.ui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

public interface PaneEventHandler
{
	void onAction( ActionEvent event );
	
	void onChange( ChangeEvent event );
	
	void onDocumentChanged( DocumentEvent event );
	
	void onDocumentInserted( DocumentEvent event );
	
	void onDocumentRemoved( DocumentEvent event );
	
	void onFocusGained( FocusEvent event );
	
	void onFocusLost( FocusEvent event );
}
