/*
 * Handles the Delete Album button. It warns and stops on an empty selection or on the "no albums"
 * placeholder, and otherwise starts a DeleteAlbumTask for the chosen name.
 */
package com.torberel.client.album;

import com.torberel.utils.DialogUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class DeleteAlbumListener implements ActionListener {

	final AlbumManagerPanel owner;
	
	DeleteAlbumListener(AlbumManagerPanel aOwner) {
		owner = aOwner;
	}
	
	public void actionPerformed(ActionEvent evt) {
		String selectedName = (String) AlbumManagerPanel.getAlbumList(owner).getSelectedValue();

		if (selectedName == null) {
			DialogUtils.showMessage(owner.manageDialog, "Please select an album to delete."
					, "Select Album", JOptionPane.WARNING_MESSAGE);

			return;
		}

		// Must match AlbumManagerPanel's placeholder text exactly, or the placeholder would be
		// treated as an album name.
		if (selectedName.equals("You have no Albums.")) {
			DialogUtils.showMessage(owner.manageDialog, "You have no albums to delete."
					, "No Albums", JOptionPane.WARNING_MESSAGE);

			return;
		}

		DeleteAlbumTask task = new DeleteAlbumTask(this, selectedName);
		task.start();
	}
	
	/**
	 * Static accessor for the owning panel, for use by other classes in the package.
	 */
	static AlbumManagerPanel getOwner(DeleteAlbumListener listener) {
		return listener.owner;
	}
}
