/*
 * Renders each list item with colours and an optional divider looked up by the item's index in
 * three maps, falling back to the box-wide background and foreground. The setters only fill these
 * maps and fields and never repaint, so a change shows at the next render. The maps are keyed by
 * position, not by item, so after the items change, reset has to clear them before they are set
 * again.
 */
package com.torberel.ui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of image groups whose list items may have their own colours and a
 * divider line below them.
 */
public class GroupComboBox extends JComboBox
{
	public static final Color DEFAULT_BACKGROUND = Color.white;
	public static final Color DEFAULT_FOREGROUND = Color.black;

	private Color background = DEFAULT_BACKGROUND;
	private Color foreground = DEFAULT_FOREGROUND;
	private HashMap itemBackgrounds = new HashMap();
	private HashMap itemForegrounds = new HashMap();
	private HashSet dividers = new HashSet();

	public GroupComboBox()
	{
		setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean selected, boolean focus) {
				super.getListCellRendererComponent(list, value, index, selected, focus);
				// The closed box draws its current value with index -1, so it takes the box
				// colours unless an entry for -1 has been set.
				Integer key = new Integer(index);
				// Colours are applied only to unselected rows, so the selection highlight set by
				// the superclass stays visible.
				if(!selected)
				{
					Color bg = (Color) itemBackgrounds.get(key);
					Color fg = (Color) itemForegrounds.get(key);
					setBackground(bg != null ? bg : background);
					setForeground(fg != null ? fg : foreground);
				}
				// The superclass call sets a fresh border on every row, so a divider set here does
				// not carry over to the rows drawn after it.
				if(dividers.contains(key))
					setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
				return this;
			}
		});
	}

	public void setBackgroundColor(Color color)
	{
		background = color;
	}

	public void setForegroundColor(Color color)
	{
		foreground = color;
	}

	public void setItemBackground(int index, Color color)
	{
		itemBackgrounds.put(new Integer(index), color);
	}

	public void setItemForeground(int index, Color color)
	{
		itemForegrounds.put(new Integer(index), color);
	}

	public void setDividerAfter(int index, boolean divider)
	{
		if(divider)
			dividers.add(new Integer(index));
		else
			dividers.remove(new Integer(index));
	}

	/**
	 * Gives -1 when the box is empty.
	 */
	public int lastIndex()
	{
		return getItemCount() - 1;
	}

	/** Drops the item colours and dividers, e.g. before the box is filled again. */
	public void reset()
	{
		itemBackgrounds.clear();
		itemForegrounds.clear();
		dividers.clear();
	}
}
