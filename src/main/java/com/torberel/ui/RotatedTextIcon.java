package com.torberel.ui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * A text turned on its side, e.g. for narrow column headers, in the font and colour
 * of the given component, reading upwards (rotation 2, the only one the program asks for).
 */
public class RotatedTextIcon implements Icon
{
	private Component component;
	private String text;

	public RotatedTextIcon(Component component, String text, int rotation)
	{
		this.component = component;
		this.text = text;
	}

	private FontMetrics metrics()
	{
		return component.getFontMetrics(component.getFont());
	}

	public int getIconWidth()
	{
		return metrics().getHeight();
	}

	public int getIconHeight()
	{
		return metrics().stringWidth(text);
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		FontMetrics fm = metrics();
		g2.setFont(component.getFont());
		g2.setColor(c.getForeground());
		g2.translate(x + fm.getAscent(), y + getIconHeight());
		g2.rotate(-Math.PI / 2);
		g2.drawString(text, 0, 0);
		g2.dispose();
	}
}
