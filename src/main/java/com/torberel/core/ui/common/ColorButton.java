/*
 * Paints a solid swatch of its stored color over the normal button rendering. The color starts
 * black and is replaced through setColor.
 */
package com.torberel.core.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

public class ColorButton extends JButton {

  private static final long serialVersionUID = 1L;

  private Color color = null;

  public ColorButton() {
    initColor();
  }

  private void initColor() {
    setColor(new Color(0, 0, 0));
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
    invalidate();
  }

  public void paint(Graphics g) {
    Dimension size = getSize();
    super.paint(g);
    g.setColor(color);
    // The swatch is inset 2 pixels on every side, so a 40x20 button fills a 36x16 rectangle at
    // (2,2).
    g.fillRect(2, 2, size.width - 4, size.height - 4);
  }

}
