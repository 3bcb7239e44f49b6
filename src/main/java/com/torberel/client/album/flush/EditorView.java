/*
 * Declares what an editor view must offer its callers: refreshing, resetting, repainting and
 * revalidating its display, switching its toolbar, sidebar, grid and status parts on and off,
 * placing a photo into an image slot, and enabling undo and redo. It also exposes the Swing panel,
 * toolbar and frame it lives in, its view state, the TemplateEditor and ThumbnailBrowser it works
 * with, and an optional parent view.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public interface EditorView { 

	public void refreshView();
	
	public void resetView();
	
	public void clearSelection();
	
	public JPanel getPanel();
	
	public void setPanelEnabled(boolean enabled);
	
	public void setSidebarVisible(boolean sidebarVisible);
	
	public void setToolbarVisible(boolean toolbarVisible);
	
	public void addPhoto(ImageItem photo, CropMask selectedCropSet, ImageSlot pageImage);
	
	public ViewState getViewState();
	
	public TemplateEditor getSelectionModel();
	
	public ThumbnailBrowser getToolState();
	
	public void showPreview();

	public void hideAll();
	
	public void repaintView();

	public JToolBar getToolBar() ;

	public boolean isEditable();
	
	/**
	 * Sets the toolbar, sidebar, selection-mode and grid flags in a single call, in that parameter
	 * order.
	 */
	public void applyFlags(boolean toolbarVisible, boolean sidebarVisible, boolean selectionMode, boolean gridVisible);
	
 	public void setGridVisible(boolean gridVisible);
	
	public void revalidateView();
	
	public JFrame getFrame();
	
	public EditorView getParentView();

	public void setStatusVisible(boolean visible);
	
	public int getPageCount(); 

	public void setUndoEnabled(boolean enabled);

	public void setRedoEnabled(boolean enabled);

	public void importPhotoshopFile();
}
