/*
 * Each paint switches between the button's original text, font and color and those of a theme. The
 * themed look is used only while the button is enabled and the theme reports active. setTheme must
 * run before the first paint, because painting reads the theme.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JButton;

public class StyledButton extends JButton {

  private static final long serialVersionUID = 1L;

  Theme theme;
  private String plainText;
  private String activeText;
  private Color plainColor;
  private Font plainFont;
  private Font activeFont;
  private Color activeColor;

  public StyledButton(String text) {
    super(text);
    plainText = text;
    plainFont = getFont();
    plainColor = getForeground();
  }

  public void paintComponent(Graphics g) {
    if (isEnabled() && theme.isActive()) {
      setText(activeText);
      setFont(activeFont);
      setForeground(activeColor);
    } else {
      setText(plainText);
      setFont(plainFont);
      setForeground(plainColor);
    }
    super.paintComponent(g);
  }

  public void setTheme(Theme theme) {
    this.theme = theme;
    activeText = this.theme.getText();
    // The theme font is resized to the button's current point size, so a 12-point button keeps 12.
    activeFont = this.theme.getFont().deriveFont((float) getFont().getSize());
    activeColor = this.theme.getColor();
  }
}
