package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.labtemplates.SavedCompositesPanel;
import com.torberel.client.labtemplates.TemplatesPanel;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * The Composite Designer tab: the composite editor above a tabbed side panel of templates,
 * project images and saved composites. A crop editor takes the place of both while a photo's
 * crop is edited. The subclass builds the tab and lays it out.
 */
public abstract class ImageEditorPanel extends JPanel implements EditorView, ChangeListener {

	protected ImageMain imageMain;

	protected CropEditor templateView;

	protected TemplateEditor compositeEditor;

	protected boolean rulerEnabled;

	protected boolean layerGuidesEnabled;

	protected boolean customGuidesEnabled;

	protected boolean snapToGridEnabled;

	protected JPanel sidePanel;

	protected LightTablePanel imagesTab;

	protected TemplatesPanel templatesTab;

	protected SavedCompositesPanel savedTab;

	public ImageEditorPanel(ImageMain imageMain) {
		this.imageMain = imageMain;
		buildContents();
	}

	/**
	 * Builds the crop editor and the rest of the tab.
	 */
	public abstract void buildContents();

	/**
	 * Puts the editor and the side panel back in place of the crop editor.
	 */
	public abstract void onSessionStart();

	/**
	 * The template tab is the editor's view state: wakes the editor's loader, which waits for it.
	 */
	public void wakeLoader() {
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Shows the given project's images and composites.
	 */
	public void setCurrentGroup(ImageProject project) {
		imagesTab.setImageGroups(project);
		savedTab.setComposite(project, compositeEditor);
	}

	public void resetView() {
		onSessionStart();
	}

	public void clearSelection() {
		compositeEditor.clearSelection();
	}

	public JPanel getPanel() {
		return this;
	}

	public ViewState getViewState() {
		return templatesTab;
	}

	public TemplateEditor getSelectionModel() {
		return compositeEditor;
	}

	public ThumbnailBrowser getToolState() {
		return savedTab;
	}

	public void repaintView() {
		repaint();
	}

	/**
	 * The tab's tool bar has no Undo and Redo buttons.
	 */
	public void setUndoEnabled(boolean enabled) {
	}

	public void setRedoEnabled(boolean enabled) {
	}

	/**
	 * ThumbnailBrowser builds an import button for this but does not show it.
	 */
	public void importPhotoshopFile() {
	}

	/**
	 * Each guide kind that the preferences enable follows the grid toggle.
	 */
	public void applyFlags(boolean grid, boolean ruler, boolean layerGuides, boolean customGuides) {
		if (ruler)
			compositeEditor.setRulerVisible(grid);
		if (layerGuides)
			compositeEditor.setLayerGuides(grid);
		if (customGuides)
			compositeEditor.setCustomGuides(grid);
	}

	public JFrame getFrame() {
		return imageMain;
	}

	public EditorView getParentView() {
		return null;
	}

	public void setStatusVisible(boolean visible) {
		compositeEditor.getCanvas().setStatusVisible(visible);
	}

	public int getPageCount() {
		return compositeEditor.getComposite() == null ? 0 : 1;
	}
}
