package com.torberel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * A colour picker window for a colour button. Its OK and Cancel buttons send the
 * actions "OK" and "cancel" to the given listeners, which then read getSelectedColor.
 * The window opens once the constructor has returned, so a listener already sees
 * this chooser.
 */
public class ColorChooser
{
	private JColorChooser chooser;

	/**
	 * @param button the button the colour is for; the window opens next to it
	 * @param owner the window that owns the chooser
	 * @param visible whether to open the window
	 * @param transparency whether the colour may be made transparent
	 * @param resizable whether the window may be resized
	 */
	public ColorChooser(Component button, String title, boolean modal, ActionListener okListener,
			ActionListener cancelListener, Color color, Component owner, boolean visible,
			boolean transparency, boolean resizable)
	{
		chooser = new JColorChooser(color);
		AbstractColorChooserPanel[] panels = chooser.getChooserPanels();
		for(int i = 0; i < panels.length; i++)
			panels[i].setColorTransparencySelectionEnabled(transparency);

		final JDialog dialog = JColorChooser.createDialog(owner, title, modal, chooser,
				okListener, cancelListener);
		dialog.setResizable(resizable);
		dialog.setLocationRelativeTo(button);
		if(visible)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.setVisible(true);
				}
			});
		}
	}

	public Color getSelectedColor()
	{
		return chooser.getColor();
	}
}
