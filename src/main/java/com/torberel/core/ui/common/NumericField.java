/*
 * A text field for whole numbers, backed by a NumericDocument, with optional bounds and an
 * optional popup slider. Values are formatted and parsed by a US-locale, integer-only
 * NumberFormat. setValue rejects out-of-range numbers with a beep, while slider moves write their
 * value without the range check. With positive tick spacings, init builds an undecorated dialog
 * holding a JSlider, which showSlider opens below the field and which hides when it loses window
 * focus.
 */
package com.torberel.core.ui.common;

import com.torberel.core.document.common.Checkable;
import com.torberel.core.document.common.NumericDocument;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

public class NumericField extends JTextField {

  private static final long serialVersionUID = 0L;
  private static final Toolkit toolkit = Toolkit.getDefaultToolkit();

  /**
   * Assigned in createDefaultModel, which the JTextField constructor calls, so it is already set
   * when init runs.
   */
  private NumericDocument model;
  private int minValue = Integer.MIN_VALUE;
  private int maxValue = Integer.MAX_VALUE;

  private NumberFormat formatter = null;
  private JDialog dialog = null;
  private JSlider slider = null;
  private Checkable editor = null;

  public NumericField() {
    super(2);
    init(0, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 10);
  }

  public NumericField(int value) {
    super(2);
    init(value, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 10);
  }

  public NumericField(int value, int min, int max, int minor, int major) {
    init(value, min, max, minor, major);
  }

  private void init(int value, int min, int max, int minor, int major) {
    maxValue = max;
    minValue = min;
    model.setMaximum(max);
    model.setMinimum(min);
    // The column count comes from the larger bound: for bounds 0..255, the magnitude 255 gives 2
    // columns.
    setColumns(countDigits(min, max));
    formatter = NumberFormat.getNumberInstance(Locale.US);
    formatter.setParseIntegerOnly(true);
    // setValue checks minValue and maxValue, so they must be assigned first. A starting value
    // outside the bounds beeps and leaves the text unset.
    setValue(value);
    // A popup slider is only created when both tick spacings are positive
    if (minor > 0 && major > 0) {
      FieldListener listener = new FieldListener();
      slider = new JSlider(min, max, value);
      slider.setMajorTickSpacing(major);
      slider.setMinorTickSpacing(minor);
      // Ticks are not painted when the slider spans the whole int range
      slider.setPaintTicks(min != Integer.MIN_VALUE || max != Integer.MAX_VALUE);
      slider.addChangeListener(listener);
      slider.addFocusListener(listener);
      dialog = new JDialog();
      dialog.setSize(100, 40);
      dialog.getContentPane().add(slider);
      dialog.setUndecorated(true);
      // 0 is JRootPane.NONE, so the popup draws no window decoration.
      dialog.getRootPane().setWindowDecorationStyle(0);
      dialog.addWindowFocusListener(listener);
    }
  }

  public void setEditor(Checkable editor) {
    this.editor = editor;
  }

  public final JSlider getSlider() {
    return slider;
  }

  public void setMaxValue(int maximum) {
    maxValue = maximum;
    model.setMaximum(maximum);
  }

  public void setMinValue(int minimum) {
    minValue = minimum;
    model.setMinimum(minimum);
  }

  @Override
  protected Document createDefaultModel() {
    return model = new NumericDocument();
  }

  /**
   * Unparseable text beeps and returns 0. Because parsing is integer-only, "12.7" yields 12, and
   * grouped text such as "1,234" yields 1234.
   */
  public int getValue() {
    int value = 0;
    try {
      value = formatter.parse(getText()).intValue();
    } catch (ParseException pe) {
      toolkit.beep();
    }
    return value;
  }

  public void setValue(int value) {
    applyValue(value, true);
  }

  /**
   * Passing false for check skips the bounds test, as the slider listener does. Output uses US
   * grouping, so 12345 becomes "12,345".
   */
  public void applyValue(int value, boolean check) {
    try {
      if (check && (value < minValue || value > maxValue))
        toolkit.beep();
      else
        setText(formatter.format(value));
    } catch (NumberFormatException nfe) {
      nfe.printStackTrace();
      toolkit.beep();
    }
  }

  // Number of digits, minus one, of the larger magnitude of the two bounds
  private int countDigits(int min, int max) {
    int count = 0;
    // For min -1000 and max 50 the magnitude is 1000, which loops three times and returns 3.
    int value = Math.max(Math.abs(min), Math.abs(max));
    while (value > 9) {
      value /= 10;
      count++;
    }
    return count;
  }

  /**
   * One listener object handles the slider's changes and focus, and the popup dialog's window
   * focus.
   */
  private class FieldListener extends WindowAdapter implements ChangeListener,
      FocusListener {

    final NumericField field;

    private FieldListener() {
      field = NumericField.this;
    }

    public void stateChanged(ChangeEvent e) {
      field.applyValue(slider.getValue(), false);
    }

    public void windowLostFocus(WindowEvent e) {
      dialog.setVisible(false);
    }

    public void focusLost(FocusEvent e) {
      if (editor != null) {
        // Leaving the slider calls the editor's isReady, and its return value is ignored.
        editor.isReady();
      }
    }

    public void focusGained(FocusEvent e) {
    }

  }

  /**
   * Needs the slider popup, which exists only when init got positive tick spacings. The slider is
   * synced to the document's number first, and the popup is placed 20 pixels below the field's
   * top-left corner on screen.
   */
  public void showSlider() {
    slider.setValue(model.getNumeric());
    dialog.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + 20);
    dialog.setVisible(true);
  }
}
