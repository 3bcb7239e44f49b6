/*
 * Puts the composite editor above a tabbed side panel of templates, images and saved composites,
 * and swaps both out for a crop editor while a photo is placed into a slot. buildContents creates
 * the crop editor, lays out the panel through buildUi and then copies four guide flags from the
 * composite editor's preferences. addPhoto and onSessionStart form a pair: the first hides the
 * composite editor and side panel behind the crop editor, and the second puts them back in their
 * original cells. isEditable closes the open composite when the editor allows it, and several
 * inherited hooks are left empty here.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.TabbedPaneUtils;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.album.flush.ImageEditorPanel;
import com.torberel.client.album.flush.CropEditor;
import com.torberel.client.album.flush.ImageSlot;
import com.torberel.client.album.flush.prefs.Preferences;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;

public class TemplateEditorPanel extends ImageEditorPanel {

	public TemplateEditorPanel(ImageMain imageMain) {
		super(imageMain);
	}

	public void setPanelEnabled(boolean enabled) {
	}

	public void buildContents() {
		templateView = new CropEditor(this, imageMain);
		buildUi();

		imageMain.addMouseListener(imageMain);
		// Preferences are read only after buildUi, because buildUi is where compositeEditor gets
		// created when it is still null; each cast assumes the key holds a Boolean.
		Preferences prefs = compositeEditor.getPreferences();
		rulerEnabled = ((Boolean) (prefs.get("Ruler"))).booleanValue();
		layerGuidesEnabled = ((Boolean) (prefs.get("LayerGuides")))
				.booleanValue();
		customGuidesEnabled = ((Boolean) (prefs.get("CustomGuides")))
				.booleanValue();
		snapToGridEnabled = ((Boolean) (prefs.get("SnapToGrid")))
				.booleanValue();
	}

	public void buildUi() {
		double BORDERSIZE = 10;
		int TABSIZE = (AppSettings.compactLayout) ? 220 : 210;

		// Rows 1 and 2 have zero height, so the composite editor in row 3 takes all spare height
		// and the side panel in row 5 gets a fixed TABSIZE, 220 in the compact layout and 210
		// otherwise.
		double[][] sizes = { { BORDERSIZE, TableLayout.FILL, BORDERSIZE },
				{ BORDERSIZE, 0, 0, TableLayout.FILL, 10, TABSIZE, BORDERSIZE } };

		setLayout(new TableLayout(sizes));
		// An existing composite editor is reused rather than replaced, so rebuilding the layout
		// keeps the same editor object; either way it lands in cell 1,3.
		if (compositeEditor == null) {
			compositeEditor = new CompositeEditorPanel(this, imageMain);
			add(compositeEditor, "1,3");
		} else
			add(compositeEditor, "1,3");

		// Load the default snap-to-grid setting.
		compositeEditor.setSnapToGrid(AppSettings.isSnapToGrid());

		sidePanel = createSidePanel();
		add(sidePanel, "1,5");

	}

	public void setCurrentGroup(ImageProject group) {
		super.setCurrentGroup(group);

		// Hide the "wait" tile
		DialogUtils.setWaitTileVisible(compositeEditor, false);
	}

	public JPanel createSidePanel() {
		double[][] sizes = { { TableLayout.FILL },
				{ TableLayout.FILL // templatesTab (tree)
		} };

		JPanel panel = new JPanel(new TableLayout(sizes));
		imagesTab = new LightTablePanel(getFrame());

		JTabbedPane tabbed = new JTabbedPane(JTabbedPane.LEFT);
		// Both branches add the same three tabs in the same order: templates, images, saved. Only
		// the icon files differ between the two layouts.
		if (!AppSettings.compactLayout) {
			tabbed.addTab("", IconLoader.loadIcon("templates_v.gif"),
					templatesTab = new TemplatesPanel(compositeEditor,
							imageMain.getCurrentProject()));
			tabbed.addTab("", IconLoader.loadIcon("images_v.gif"), imagesTab);
			tabbed.addTab("", IconLoader.loadIcon("saved_v.gif"),
					savedTab = new SavedCompositesPanel());

		} else {
			tabbed.addTab("", IconLoader.loadIcon("templates.gif"),
					templatesTab = new TemplatesPanel(compositeEditor,
							imageMain.getCurrentProject()));
			tabbed.addTab("", IconLoader.loadIcon("images.gif"), imagesTab);
			tabbed.addTab("", IconLoader.loadIcon("saved.gif"),
					savedTab = new SavedCompositesPanel());
		}
		wakeLoader();
		// Registering this panel routes tab switches to stateChanged.
		tabbed.addChangeListener(this);
		TabbedPaneUtils.applyStyle(tabbed, false);

		panel.add(tabbed, "0,0");

		return panel;
	}

	public void stateChanged(ChangeEvent e) {
		Component comp = ((JTabbedPane) e.getSource()).getSelectedComponent();
		// Find is turned on only while the images tab is selected and off for either other tab.
		if (comp instanceof LightTablePanel)
			imagesTab.setFindEnabled(true);
		else
			imagesTab.setFindEnabled(false);

	}

	public void setGridVisible(boolean visible) {

	}

	public void setSidebarVisible(boolean visible) {

	}

	public void setToolbarVisible(boolean visible) {

	}

	public void addPhoto(ImageItem photo, CropMask flagMask, ImageSlot area) {
		// Switch to the CropEditor panel
		remove(compositeEditor);
		remove(sidePanel);
		templateView.addPhoto(photo, flagMask, area);
		// The crop editor spans rows 3 through 5, the space the two removed components held,
		// including the 10-pixel gap between them.
		add(templateView, "1,3,1,5");

		// The swapped components appear only after invalidate and validate lay the panel out
		// again.
		invalidate();
		validate();
		repaint();
	}

	public void onSessionStart() {
		// Reverses addPhoto by restoring the composite editor and side panel to the cells buildUi
		// gave them.
		remove(templateView);
		add(compositeEditor, "1,3");
		add(sidePanel, "1,5");

		invalidate();
		validate();
		repaint();
	}

	public void hideAll() {

	}

	public void showPreview() {
		templateView.refreshView();
	}

	public JToolBar getToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		return toolBar;
	}

	public boolean isEditable() {
		// Returns true only when it closed the composite, which happens without saving when
		// canClose() returns true.
		boolean wasClosed = false;

		if (compositeEditor.canClose()) {
			compositeEditor.closeComposite();
			wasClosed = true;
		}

		return wasClosed;
	}

	public void revalidateView() {
		imageMain.refreshDisplay();
	}

	public void refreshView() {
	}
}
