package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.labtemplates.SavedCompositesPanel;
import com.torberel.client.labtemplates.TemplatesPanel;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Composite Designer tab: the composite editor above a tabbed side panel of templates,
 * project images and saved composites. A crop editor takes the place of both while a photo's
 * crop is edited.
 */
public class ImageEditorPanel extends JPanel implements EditorView, ChangeListener {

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

	private JButton undoButton;

	private JButton redoButton;

	public ImageEditorPanel(ImageMain imageMain) {
		this.imageMain = imageMain;
		registerKeyBindings();
	}

	/**
	 * Builds the crop editor and the rest of the tab.
	 */
	public void registerKeyBindings() {
		templateView = new CropEditor(this, imageMain);
		buildUi();
	}

	public void buildUi() {
		double[][] sizes = { { 10, TableLayout.FILL, 10 },
				{ 10, TableLayout.FILL, 10, 210, 10 } };
		setLayout(new TableLayout(sizes));
		if (compositeEditor == null)
			compositeEditor = new TemplateEditor(this, imageMain);
		add(compositeEditor, "1,1");
		sidePanel = createSidePanel();
		add(sidePanel, "1,3");
	}

	public JPanel createSidePanel() {
		JPanel panel = new JPanel(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.FILL } }));
		imagesTab = new LightTablePanel(getFrame());
		JTabbedPane tabbed = new JTabbedPane(JTabbedPane.LEFT);
		tabbed.addTab("Templates", templatesTab = new TemplatesPanel(compositeEditor, imageMain.getCurrentProject()));
		tabbed.addTab("Images", imagesTab);
		tabbed.addTab("Saved", savedTab = new SavedCompositesPanel());
		registerKeyBindings2();
		tabbed.addChangeListener(this);
		panel.add(tabbed, "0,0");
		return panel;
	}

	/**
	 * The template tab is the editor's view state: wakes the editor's loader, which waits for it.
	 */
	public void registerKeyBindings2() {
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

	public void stateChanged(ChangeEvent e) {
		imagesTab.setFindEnabled(((JTabbedPane) e.getSource()).getSelectedComponent() == imagesTab);
	}

	/**
	 * Puts the editor and the side panel back in place of the crop editor.
	 */
	public void onSessionStart() {
		remove(templateView);
		add(compositeEditor, "1,1");
		add(sidePanel, "1,3");
		revalidateView();
	}

	public void refreshView() {
		compositeEditor.relayoutCanvas();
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

	public void setPanelEnabled(boolean enabled) {
		DialogUtils.setEnabledState(sidePanel, enabled);
	}

	public void setSidebarVisible(boolean sidebarVisible) {
		sidePanel.setVisible(sidebarVisible);
	}

	public void setToolbarVisible(boolean toolbarVisible) {
		getToolBar().setVisible(toolbarVisible);
	}

	public void addPhoto(ImageItem photo, CropMask selectedCropSet, ImageSlot pageImage) {
		remove(compositeEditor);
		remove(sidePanel);
		templateView.addPhoto(photo, selectedCropSet, pageImage);
		add(templateView, "1,1,1,3");
		revalidateView();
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

	public void showPreview() {
		templateView.refreshView();
	}

	public void hideAll() {
		setSidebarVisible(false);
	}

	public void repaintView() {
		repaint();
	}

	/**
	 * Undo and Redo for the open composite.
	 */
	public JToolBar getToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		if (undoButton == null) {
			undoButton = new JButton("Undo");
			undoButton.setEnabled(false);
			undoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					compositeEditor.undo();
				}
			});
			redoButton = new JButton("Redo");
			redoButton.setEnabled(false);
			redoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					compositeEditor.redo();
				}
			});
		}
		toolBar.add(undoButton);
		toolBar.add(redoButton);
		return toolBar;
	}

	public void setUndoEnabled(boolean enabled) {
		if (undoButton != null)
			undoButton.setEnabled(enabled);
	}

	public void setRedoEnabled(boolean enabled) {
		if (redoButton != null)
			redoButton.setEnabled(enabled);
	}

	/**
	 * The composite may be left only when any unsaved changes were saved or dropped.
	 */
	/**
	 * ThumbnailBrowser builds an import button for this but does not show it.
	 */
	public void importPhotoshopFile() {
	}

	public boolean isEditable() {
		return compositeEditor.canClose();
	}

	/**
	 * Each guide kind that the preferences enable follows the grid toggle.
	 */
	public void applyFlags(boolean grid, boolean ruler, boolean layerGuides, boolean customGuides) {
		rulerEnabled = ruler;
		layerGuidesEnabled = layerGuides;
		customGuidesEnabled = customGuides;
		if (ruler)
			compositeEditor.setRulerVisible(grid);
		if (layerGuides)
			compositeEditor.setLayerGuides(grid);
		if (customGuides)
			compositeEditor.setCustomGuides(grid);
	}

	public void setGridVisible(boolean gridVisible) {
		snapToGridEnabled = gridVisible;
	}

	public void revalidateView() {
		invalidate();
		validate();
		repaint();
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
