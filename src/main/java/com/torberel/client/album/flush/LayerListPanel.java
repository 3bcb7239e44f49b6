package com.torberel.client.album.flush;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The designer's list of the composite's layers, topmost first. Selecting in the list selects the
 * layers on the page, and the list follows the page.
 */
public class LayerListPanel extends JList implements DigitalTemplatePanel.LayersUpdated, ListSelectionListener {

	private TemplateEditor editor;
	private DefaultListModel model = new DefaultListModel();
	private boolean updating = false;

	public LayerListPanel(TemplateEditor editor) {
		this.editor = editor;
		setModel(model);
		setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, ((Layer) value).getTypeName(), index, selected, focus);
			}
		});
		addListSelectionListener(this);
	}

	public void setLayers(ArrayList layers) {
		updating = true;
		model.clear();
		for (int i = layers.size() - 1; i >= 0; i--) {
			model.addElement(layers.get(i));
		}
		updating = false;
	}

	/**
	 * The page hands the selection over as a reorder, and the full list after a reload as a
	 * selection change.
	 */
	public void onLayersReordered(ArrayList selectedLayers) {
		updating = true;
		clearSelection();
		for (Iterator it = selectedLayers.iterator(); it.hasNext();) {
			int index = model.indexOf(it.next());
			if (index >= 0)
				addSelectionInterval(index, index);
		}
		updating = false;
	}

	public void onLayerAdded(Layer layer) {
		refreshLayers();
	}

	public void onLayerRemoved(Layer layer) {
		refreshLayers();
	}

	public void onSelectionChanged(ArrayList layers) {
		setLayers(layers);
	}

	public void onLayersReplaced(ArrayList layers) {
		setLayers(layers);
	}

	private void refreshLayers() {
		if (editor.getComposite() != null)
			setLayers(editor.getComposite().getLayers());
	}

	public void valueChanged(ListSelectionEvent e) {
		DigitalTemplatePanel composite = editor.getComposite();
		if (updating || e.getValueIsAdjusting() || composite == null)
			return;
		composite.setSelectedLayers(new ArrayList(getSelectedValuesList()));
		composite.repaint();
	}
}
