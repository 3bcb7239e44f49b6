/*
 * Deletes an album after the user confirms it, from a background worker. construct runs the
 * confirmation and the deletion on the event thread through invokeAndWait and blocks until they
 * finish. On "Delete Album" it finds the album's file by name in the manager's album map and
 * clears the manager's current album if it matches. It then deletes that file's parent directory,
 * removes the name from the project's album name xml, and refreshes the list. Errors during
 * deletion, and failures of invokeAndWait itself, are shown in separate error dialogs.
 */
package com.torberel.client.album;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class DeleteAlbumTask extends DialogUtils.SwingWorker{
	
	/**
	 * The manager panel is reached through this listener for its dialog, album map and project.
	 */
	final DeleteAlbumListener owner;
	private final String albumName;
	
	DeleteAlbumTask(DeleteAlbumListener owner, String albumName){
		this.owner = owner;
		this.albumName = albumName;
	}

	/**
	 * Asks the user if they really want to delete the selected album.
	 * If so, it deletes the album directory, removes the album from the
	 * album name xml file and refreshes the album list.
	 */
	public Object construct() {
		try{
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run(){
					String message="<html>WARNING: Deleting this album will remove all the image orders" +
									"<p>specific to this album, the album layout, and all of its pages. " +
									"<p>Pressing \"Delete Album\" will delete the selected album. \"Cancel\" " +
									"<p>will cancel this operation.";
					String[] options = {"Cancel","Delete Album"};
					int selection= JOptionPane.showOptionDialog(DeleteAlbumListener.getOwner(owner).manageDialog,message, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
					// Options are Cancel then Delete Album, so index 1 deletes. Cancel or closing
					// the dialog does nothing.
					if(selection == 1){
	        			DeleteAlbumListener.getOwner(owner).manageDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						try {
							File willBeDeleted = (File)AlbumManagerPanel.getAlbumMap(DeleteAlbumListener.getOwner(owner)).get(albumName);
							AlbumPanel2 album = AlbumManagerPanel.openAlbumOf(DeleteAlbumListener.getOwner(owner), willBeDeleted);  
							AlbumManagerPanel.clearCurrentIfMatchesOf(DeleteAlbumListener.getOwner(owner), willBeDeleted, album);
							FileUtils.deleteDirectory(willBeDeleted.getParentFile());
							//Remove reference from the album name xml file
	        				File albumCatalog = DeleteAlbumListener.getOwner(owner).imageMain.getCurrentProject().getProjectDir();
							// If reading AlbumNameID throws NullPointerException, for example
							// because album is null, the name is removed without an ID.
							try{
								AlbumStorage.deleteAlbumName(albumCatalog, willBeDeleted.getName(), album.getAlbumSetting("AlbumNameID"));
							}catch(NullPointerException e){
								AlbumStorage.deleteAlbumName(albumCatalog, willBeDeleted.getName(), null);
							}
							//Refresh list
							AlbumManagerPanel.refreshAlbumListOf(DeleteAlbumListener.getOwner(owner));
						} catch(Exception e){
							e.printStackTrace();
							String msg = "<html>We were unable to locate the album directory corresonding " +
									"<p>to this album name. Please restart the program and try again. If this " +
									"<p>problem persists, please report the following error to Acme Photo." +
									"<p>"+e.toString();
							DialogUtils.showMessage(DeleteAlbumListener.getOwner(owner).manageDialog, msg, "Could not delete album!", JOptionPane.ERROR_MESSAGE);
						}
						// The cursor is reset after either success or the error dialog.
						DeleteAlbumListener.getOwner(owner).manageDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				}
			});
		}catch(InterruptedException e){
			DialogUtils.showMessage(DeleteAlbumListener.getOwner(owner).manageDialog, "<html>There was a problem getting confirmation for deleteing this album. Please report this following issue to Acme Photo."+
			"<p>"+e.toString(),
			"Problem Deleting", JOptionPane.ERROR_MESSAGE);
		}catch(InvocationTargetException e){
			System.err.println(" TROBLE RUNNING THE THREAD TO DELETE ALBUMS "+e);
			DialogUtils.showMessage((Component) DeleteAlbumListener.getOwner(owner).manageDialog, "<html>There was a problem getting confirmation for deleteing this album. Please report this following issue to Acme Photo."+
			"<p>"+e.toString(),
			"Problem Deleting", JOptionPane.ERROR_MESSAGE);
		}
		// The worker always returns null.
		return null;
	}

}
