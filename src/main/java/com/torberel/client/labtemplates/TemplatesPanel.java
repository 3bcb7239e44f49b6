/*
 * Lists the templates of one template group and hands a double-clicked one to the editor. The
 * editor also supplies the groups, which initialize copies into the combo box; after that, each
 * group chosen in the combo refills the list through refresh.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.TemplateEntry;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.ViewState;
import layout.TableLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * The template browser of the designer: a choice of template group above the group's templates.
 * Double-clicking a template applies it as the layout of the open composite.
 */
public class TemplatesPanel extends ViewState implements ItemListener {

	private TemplateEditor editor;

	private JComboBox groupCombo = new JComboBox();

	private JList templateList = new JList();

	public TemplatesPanel(TemplateEditor editor, ImageProject project) {
		this.editor = editor;
		// There is one column, and its rows hold the combo at its preferred height, a 5-pixel gap,
		// and the list taking the rest.
		setLayout(new TableLayout(new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.FILL } }));
		add(groupCombo, "0,0");
		add(new JScrollPane(templateList), "0,2");
		groupCombo.addItemListener(this);
		templateList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TemplateEntry entry = (TemplateEntry) templateList.getSelectedValue();
				// Only a double click with a template selected applies it.
				if (e.getClickCount() == 2 && entry != null)
					TemplatesPanel.this.editor.applyLayout(entry.getTemplateFile(), false);
			}
		});
	}

	/**
	 * Fills the group choice once the editor has loaded its groups.
	 */
	public void initialize() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		// DefaultComboBoxModel selects the first element added, so the group list ends up selected
		// if there is one, else the first group.
		if (editor.getGroupList() != null)
			model.addElement(editor.getGroupList());
		for (int i = 0; i < editor.getGroups().size(); i++)
			model.addElement(editor.getGroups().get(i));
		groupCombo.setModel(model);
		// Fills the list for the selected group directly instead of relying on an item event from
		// the combo.
		refresh();
	}

	public TemplateGroup getSelectedGroup() {
		return (TemplateGroup) groupCombo.getSelectedItem();
	}

	public void refresh() {
		TemplateGroup group = getSelectedGroup();
		// With no group selected, the list is emptied.
		templateList.setListData(group == null ? new Object[0] : group.getTemplates().toArray());
	}

	public void itemStateChanged(ItemEvent e) {
		// A change of selection also fires a DESELECTED event for the old item, so filtering on
		// SELECTED refreshes once per change.
		if (e.getStateChange() == ItemEvent.SELECTED)
			refresh();
	}
}
