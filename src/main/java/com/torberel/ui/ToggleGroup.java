package com.torberel.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JToggleButton;

/**
 * Toggle buttons of which at most one is selected; unlike a ButtonGroup, all may be off.
 */
public class ToggleGroup implements ItemListener
{
	private ArrayList buttons = new ArrayList();

	public void add(JToggleButton button)
	{
		buttons.add(button);
		button.addItemListener(this);
	}

	public void itemStateChanged(ItemEvent e)
	{
		if(e.getStateChange() != ItemEvent.SELECTED)
			return;

		for(Iterator it = buttons.iterator(); it.hasNext();)
		{
			JToggleButton b = (JToggleButton) it.next();
			if(b != e.getSource())
				b.setSelected(false);
		}
	}
}
