package com.torberel.core.ui.view;

import com.torberel.client.group.ImageGroup;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the group trees of a project: each group shows its name and the number of images a
 * design can use from it, the other nodes their names.
 */
public class ProjectTreeCellRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 0L;

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof ImageGroup)
			setText(value + " (" + ((ImageGroup) value).getDesignImages().size() + ")");
		return this;
	}
}
