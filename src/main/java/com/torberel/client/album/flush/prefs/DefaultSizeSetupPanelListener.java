/*
 * When the apply button fires, runs the default-size update for the table's selected rows on a
 * separate thread with a wait cursor showing, and does nothing if the table has not loaded yet.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DefaultSizeSetupPanelListener implements ActionListener
{
	final DefaultSizeSetupPanel owner;
	
	DefaultSizeSetupPanelListener(DefaultSizeSetupPanel owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				if (owner.getTable() == null)
					return;
				owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				owner.applyDefaultSizes(owner.getTable().getSelectedRows());
				owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));			
			}
		};
		t.start();
	}
};
