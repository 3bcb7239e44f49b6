/*
 * Runs a modal editor for a line style's size and tint, with a live preview. setStyle keeps the
 * caller's style as originalStyle and edits a copy. Each showCentered rebuilds the working copy
 * from originalStyle, and initialize then syncs the size combo, preview and tint button to it.
 * Sizes come from the combo, and the tint comes from a ColorChooser that the tint button opens and
 * the OK or cancel commands close. The edited style is read back through createContentPane.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;
import com.torberel.ui.ColorChooser;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

public class LineStyleDialog extends StandardDialog {

  private static final long serialVersionUID = 1L;

  private static String lineStyleTitle = "Line Style Editor";
  private static String lineColorTitle = "Line Color Editor";
  private static String sizeLabel = "Size:";
  private static String tintLabel = "Tint:";
  private static String linePreviewText = "Line Preview:";
  private static String setLineSizeCommand = "set-line-size";
  private static String setLineTintCommand = "set-line-tint";
  private static String okCommand = "OK";
  private static String cancelCommand = "cancel";

  private LineStyle style;
  private LineStyle originalStyle;
  private JComboBox sizeCombo = null;
  private ColorButton tintButton = null;
  private ColorChooser colorChooser = null;
  private JLabel previewLabel = null;
  private LinePreview preview = null;

  /**
   * Number of sizes offered in the combo: 30 gives 1.0, 2.0, ... 30.0.
   */
  private int sizeCount = 30;

  public LineStyleDialog(PaneEventHandler listener, BaseFrame parent,
      String action) {
    super(listener, parent, lineStyleTitle);
    initDialog(sizeCount, action);
  }

  /**
   * sizeMax can only raise sizeCount, never lower it, and the constructor passes sizeCount itself,
   * so it stays 30. action becomes the dialog's OK action command.
   */
  private void initDialog(int sizeMax, String action) {
    if (sizeMax > sizeCount) {
      sizeCount = sizeMax;
    }
    setOkAction(action);
    setResizable(false);
    setModal(true);
  }

  @Override
  protected void populatePane(FormPanel form) {
    form.setColumnSize(0, FormPanel.margin);
    form.setColumnSize(1, -2.0);
    form.setColumnSize(2, FormPanel.gap);
    form.setColumnSize(3, 80.0);
    form.setColumnSize(4, FormPanel.rowHeight);
    form.setColumnSize(5, -2.0);
    form.setColumnSize(6, FormPanel.rowHeight);
    form.setColumnSize(7, -2.0);
    form.setColumnSize(8, FormPanel.margin);
    form.setRowSize(0, FormPanel.margin);
    form.setRowSize(1, 0.5);
    form.setRowSize(2, FormPanel.rowHeight);
    form.setRowSize(3, 0.5);
    form.setRowSize(4, FormPanel.margin);
    sizeCombo = form.addComboBox(sizeLabel, setLineSizeCommand, "1,7", "1,5",
        1);
    // The combo must exist before it is filled, and initialize later searches these same Float
    // items.
    populateSizes();
    tintButton = form.addCustomComponent(tintLabel,
        setLineTintCommand, "3,7", "3,5", 1);
    // This reads style, so a style has to be in place before the pane is populated.
    tintButton.setColor(style.getTint());
    previewLabel = form.addMarkedLabel(linePreviewText, "1,1,3,1",
        0);
    previewLabel.setText(linePreviewText);
    preview = form.addHeaderPanel("", "1,3,3,3", 2);
    preview.setBackground(Color.white);
    preview.setForeground(Color.black);
    preview.setOpaque(true);
    preview.setHorizontalAlignment(JLabel.CENTER);
    preview.setMaximumSize(preview.getSize());
    preview.setMinimumSize(preview.getSize());
    System.out.println("LineStyleDialog.loadDialogPane()");
  }

  protected void layoutContent() {
    preview = null;
    tintButton = null;
    sizeCombo = null;
  }

  public void hideDialog() {
    super.hideDialog();
  }

  /**
   * Rebuilding from originalStyle, or from a default style when none was set, discards edits from
   * an earlier showing. Then the controls are refreshed to match before the dialog appears.
   */
  public void showCentered() {
    if (originalStyle != null) {
      style = new LineStyle(originalStyle);
    } else {
      style = new LineStyle();
    }
    initialize();
    super.showCentered();
  }

  public void onAction(ActionEvent e) {
    if (setLineSizeCommand.equals(e.getActionCommand())) {
      // Combo items are the Floats added by populateSizes, so the cast holds.
      applySize((Float) sizeCombo.getSelectedItem());
    } else if (setLineTintCommand.equals(e.getActionCommand())) {
      // A chooser is created only when none is open, so a second tint click while one exists does
      // nothing.
      openColorEditor();
    } else if (okCommand.equals(e.getActionCommand())) {
      // okCommand keeps the chooser's selected color and cancelCommand drops it. Both clear the
      // chooser. The okAction and cancelAction branches only print.
      finishColorEdit(true);
    } else if (cancelCommand.equals(e.getActionCommand())) {
      finishColorEdit(false);
    } else if (okAction.equals(e.getActionCommand())) {
      System.out.println("mDialogPaneForeCTag");
    } else if (cancelAction.equals(e.getActionCommand())) {
      System.out.println("mDialogPaneBackCTag");
    }
  }

  private void applySize(Float size) {
    style.setSize(size);
    reinitialize();
  }

  /**
   * Copies the chooser's selected color into the working style, then rebuilds the pane.
   */
  private void createButtonPane() {
    style.setTint(colorChooser.getSelectedColor());
    reinitialize();
  }

  protected void initialize() {
    // Selects the entry whose value equals the style size exactly. A size outside 1..sizeCount, or
    // a fraction such as 2.5, leaves the earlier selection in place.
    for (int i = 0; i < sizeCombo.getItemCount(); i++) {
      if (((Float) sizeCombo.getItemAt(i)).floatValue() == style.getSize()) {
        sizeCombo.setSelectedIndex(i);
        break;
      }
    }
    preview.setLineStyle(style);
    tintButton.setColor(style.getTint());
    invalidate();
  }

  public void onChange(ChangeEvent event) {
  }

  private void populateSizes() {
    Float valueList[] = new Float[sizeCount];
    // Entry i holds i+1, so indices 0..29 become sizes 1.0..30.0.
    for (int i = 0; i < sizeCount; i++) {
      valueList[i] = new Float((float) (i + 1));
    }
    for (int i = 0; i < valueList.length; i++) {
      sizeCombo.addItem(valueList[i]);
    }
  }

  private void openColorEditor() {
    if (colorChooser == null) {
      // The chooser starts from the tint button's background color.
      colorChooser = new ColorChooser(tintButton, lineColorTitle, true,
          paneListener, paneListener, tintButton.getBackground(), this, true,
          false, true);
    }
  }

  private void finishColorEdit(boolean success) {
    if (success) {
      createButtonPane();
    }
    // Clearing the chooser lets the next tint click create a fresh one.
    colorChooser = null;
  }

  /**
   * Returns the working copy rather than originalStyle, so the caller receives the edits.
   */
  public LineStyle createContentPane() {
    return style;
  }

  public void setStyle(LineStyle style) {
    originalStyle = style;
    // The caller's object is never changed by edits, only the copy. If the dialog is showing, it
    // is rebuilt at once.
    this.style = new LineStyle(style);
    if (isShown()) {
      reinitialize();
    }
  }
}
