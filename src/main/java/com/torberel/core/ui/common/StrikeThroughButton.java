/*
 * Button that, while enabled and its LineStyle is active, hides its text and draws a 3-pixel
 * horizontal line across its middle in the style's colour; otherwise it shows the original text in
 * the original foreground.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

public class StrikeThroughButton extends JButton{
	
	private static final long serialVersionUID = 0;
	
	static final int inset = 20;
	
	private LineStyle strikeStyle = null;
	private String originalText;
	
	private BasicStroke strikeStroke;
	
	private Color normalColor;
	private Color strikeColor;
	
	public StrikeThroughButton(String text) {
		super(text);
		originalText = text;
		normalColor = getForeground();
	}
	
	public void paintComponent(Graphics g)
	{
		// setStrikeStyle must run before the first paint, since strikeStyle is read here without a
		// null check.
		setText((this.isEnabled() && strikeStyle.isActive()) ? "" : originalText);
		
		super.paintComponent(g);
		
		if (this.isEnabled() && strikeStyle.isActive())
		{
			this.setForeground(strikeColor);
			
			Graphics2D gg = (Graphics2D)g;
			gg.setStroke(strikeStroke);
			// For example, a 120-pixel-wide button gets a line from x=20 to x=100 at half its
			// height.
			gg.drawLine(inset, getHeight()/2, getWidth()-inset, getHeight()/2);
		}
		else
			this.setForeground(normalColor);
	}
	
	public void setStrikeStyle(LineStyle style)
	{
		strikeStyle = style;
		
		strikeColor = strikeStyle.getColor();
		strikeStroke = new BasicStroke(3);
	}
	
	
}
