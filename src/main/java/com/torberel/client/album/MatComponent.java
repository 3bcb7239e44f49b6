/*
 * Contract for mat items that draw onto a Graphics2D and report a background colour.
 */
package com.torberel.client.album;

import java.awt.Color;
import java.awt.Graphics2D;

public interface MatComponent {
  public void draw(Graphics2D g);
  public void setShowLabels(boolean show);
  public void release();
  public Color getBackground();
}
