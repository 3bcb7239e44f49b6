/*
 * Builds a frame holding an undo/redo toolbar, the template editor and a 210-pixel strip of tabs
 * for templates, project images and saved composites. While a photo's crop is edited, it swaps the
 * crop editor in over the editor and tabs. Construction order matters: setUpWindow creates the
 * editor and crop editor, and only then may buildLayout run, because createLeftPanel hands the
 * editor to the templates and saved panels. showEditor and restoreLayout rely on the cells
 * buildLayout uses, and CropEditor comes back here through resetView.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.labtemplates.TemplatesPanel;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.GraphicsDevice;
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
 * A window of its own for the composite editor: the editor above a tabbed panel of templates,
 * project images and saved composites. The crop editor covers both while a photo's crop is
 * edited. Subclasses replace setUpWindow and buildLayout.
 */
public class EditorWindow extends JFrame implements EditorView, ChangeListener {

	protected ImageMain imageMain;

	protected CropEditor cropEditor;

	protected TemplateEditor editor;

	protected JPanel leftPanel;

	protected LightTablePanel lightTablePanel;

	protected TemplatesPanel labTemplatesPanel;

	protected ThumbnailBrowser savedCompositesPanel;

	private JButton undoButton;

	private JButton redoButton;

	public EditorWindow(ImageMain imageMain) {
		this.imageMain = imageMain;
		// This constructor creates the editors but not the layout; buildLayout must be called
		// afterwards.
		setUpWindow();
	}

	/**
	 * A window on the given screen; the subclass builds it.
	 */
	public EditorWindow(ImageMain imageMain, GraphicsDevice device) {
		// Neither editor exists yet; a subclass must create them before building the layout.
		super(device.getDefaultConfiguration());
		this.imageMain = imageMain;
	}

	public void setUpWindow() {
		cropEditor = new CropEditor(this, imageMain);
		editor = new TemplateEditor(this, imageMain);
	}

	/**
	 * Undo and Redo go in row 1, the editor in row 3 and the tabs in row 5, where showEditor and
	 * restoreLayout expect them.
	 */
	public void buildLayout() {
		// Columns are 10-pixel padding around a filling centre. Rows are padding, the toolbar at
		// preferred height, an empty row, the filling editor row, padding, the 210-pixel tab row
		// and padding.
		double[][] sizes = { { 10, TableLayout.FILL, 10 },
				{ 10, TableLayout.PREFERRED, 0, TableLayout.FILL, 10, 210, 10 } };
		setLayout(new TableLayout(sizes));
		add(getToolBar(), "1,1");
		add(editor, "1,3");
		add(leftPanel = createLeftPanel(), "1,5");
	}

	public JPanel createLeftPanel() {
		JPanel panel = new JPanel(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.FILL } }));
		lightTablePanel = new LightTablePanel(this);
		labTemplatesPanel = new TemplatesPanel(editor, imageMain.getCurrentProject());
		savedCompositesPanel = new ThumbnailBrowser();
		panel.add(setupTabs(), "0,0");
		return panel;
	}

	/**
	 * Puts the three panels in tabs and wakes the editor's loader, which waits for the template
	 * tab.
	 */
	protected JTabbedPane setupTabs() {
		JTabbedPane tabbed = new JTabbedPane(JTabbedPane.LEFT);
		tabbed.addTab("Templates", labTemplatesPanel);
		tabbed.addTab("Images", lightTablePanel);
		tabbed.addTab("Saved", savedCompositesPanel);
		tabbed.addChangeListener(this);
		savedCompositesPanel.setComposite(imageMain.getCurrentProject(), editor);
		// Wakes any thread waiting on this window's monitor, now that the tabs and saved panel are
		// set up.
		synchronized (this) {
			notifyAll();
		}
		return tabbed;
	}

	public void stateChanged(ChangeEvent e) {
		// Find is enabled only while the Images tab is showing.
		lightTablePanel.setFindEnabled(((JTabbedPane) e.getSource()).getSelectedComponent() == lightTablePanel);
	}

	public void showEditor(ImageItem imageItem, CropMask maskData, ImageSlot pageImage) {
		remove(editor);
		remove(leftPanel);
		cropEditor.addPhoto(imageItem, maskData, pageImage);
		// Cell 1,3,1,5 spans rows 3 to 5, so the crop editor covers the editor row, the padding
		// and the tab row.
		add(cropEditor, "1,3,1,5");
		revalidateView();
	}

	public void restoreLayout() {
		remove(cropEditor);
		add(editor, "1,3");
		add(leftPanel, "1,5");
		revalidateView();
	}

	public void refreshView() {
		editor.relayoutCanvas();
	}

	public void resetView() {
		restoreLayout();
	}

	public void clearSelection() {
		editor.clearSelection();
	}

	public JPanel getPanel() {
		return (JPanel) getContentPane();
	}

	public void setPanelEnabled(boolean enabled) {
		DialogUtils.setEnabledState(leftPanel, enabled);
	}

	public void setSidebarVisible(boolean sidebarVisible) {
		leftPanel.setVisible(sidebarVisible);
	}

	public void setToolbarVisible(boolean toolbarVisible) {
		// Hides whichever toolbar last received the buttons; before getToolBar runs there is
		// nothing to hide.
		if (undoButton != null && undoButton.getParent() != null)
			undoButton.getParent().setVisible(toolbarVisible);
	}

	public void addPhoto(ImageItem photo, CropMask selectedCropSet, ImageSlot pageImage) {
		showEditor(photo, selectedCropSet, pageImage);
	}

	public ViewState getViewState() {
		return labTemplatesPanel;
	}

	public TemplateEditor getSelectionModel() {
		return editor;
	}

	public ThumbnailBrowser getToolState() {
		return savedCompositesPanel;
	}

	public void showPreview() {
		cropEditor.refreshView();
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
		// The buttons are made once and stay disabled until setUndoEnabled or setRedoEnabled turns
		// them on. Each call still builds a new toolbar, and adding the buttons moves them into
		// it, since a Swing component has only one parent.
		if (undoButton == null) {
			undoButton = new JButton("Undo");
			undoButton.setEnabled(false);
			undoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editor.undo();
				}
			});
			redoButton = new JButton("Redo");
			redoButton.setEnabled(false);
			redoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editor.redo();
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
	 * ThumbnailBrowser builds an import button for this but does not show it.
	 */
	public void importPhotoshopFile() {
	}

	public boolean isEditable() {
		// Editable exactly when the editor reports it can close.
		return editor.canClose();
	}

	/**
	 * Each guide kind that the preferences enable follows the grid toggle.
	 */
	public void applyFlags(boolean grid, boolean ruler, boolean layerGuides, boolean customGuides) {
		// Each flag decides whether that guide follows the grid toggle. With grid true, ruler true
		// and layer guides false, the ruler shows and the layer guides stay as they are.
		if (ruler)
			editor.setRulerVisible(grid);
		if (layerGuides)
			editor.setLayerGuides(grid);
		if (customGuides)
			editor.setCustomGuides(grid);
	}

	public void setGridVisible(boolean gridVisible) {
	}

	public void revalidateView() {
		// Invalidating the content pane before validate makes TableLayout place the swapped
		// components.
		getContentPane().invalidate();
		validate();
		repaint();
	}

	public JFrame getFrame() {
		return this;
	}

	public EditorView getParentView() {
		return null;
	}

	public void setStatusVisible(boolean visible) {
		editor.getCanvas().setStatusVisible(visible);
	}

	public int getPageCount() {
		// One page while a composite is open, otherwise none.
		return editor.getComposite() == null ? 0 : 1;
	}
}
