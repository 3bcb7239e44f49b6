package com.torberel.ui;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that always shows its background colour, also where the look and feel
 * or setContentAreaFilled(false) would leave it out.
 */
public class ColorButton extends JButton
{
	public ColorButton(String text)
	{
		super(text);
	}

	public ColorButton(Icon icon)
	{
		super(icon);
	}

	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
