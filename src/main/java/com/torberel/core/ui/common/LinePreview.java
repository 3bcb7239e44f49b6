/*
 * Draws a sample horizontal line over the style's background color, using the line style's tint
 * and a stroke as wide as the style's size. The stroke is rebuilt whenever the style is set, so
 * paint only reads cached state.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class LinePreview extends JLabel {

  private static final long serialVersionUID = 0L;

  LineStyle lineStyle = null;
  BasicStroke stroke = null;

  static final int MARGIN = 15;

  public LinePreview() {
    lineStyle = new LineStyle();
    stroke = new BasicStroke(lineStyle.getSize());
  }

  public void paint(Graphics g) {
    super.paint(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setColor(lineStyle.getBackground());
    g2.fillRect(0, 0, getWidth(), getHeight());
    g2.setColor(lineStyle.getTint());
    g2.setStroke(stroke);
    // The line is vertically centred and inset MARGIN (15) pixels from each side, so a
    // 100-pixel-wide label draws from x=15 to x=85.
    g2.drawLine(MARGIN, getHeight() / 2, getWidth() - MARGIN,
        getHeight() / 2);
  }

  public void setLineStyle(LineStyle lineStyle) {
    this.lineStyle = lineStyle;
    stroke = new BasicStroke(this.lineStyle.getSize());
    repaint();
  }
}
