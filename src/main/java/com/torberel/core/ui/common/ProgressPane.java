/*
 * Lays out a one-row form panel implementing ProgressView, with a bold status label on the left, a
 * progress bar on the right, and a running flag. isReady builds the widgets and isDone drops them,
 * so the progress and status methods work only between those two calls.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressPane extends FormPanel implements ProgressView {

  private static final long serialVersionUID = 0L;
  
  JProgressBar progressBar = null;
  JLabel statusLabel = null;
  boolean running = false;
  BaseFrame parent;

  protected JProgressBar getProgressBar() {
    return progressBar;
  }

  protected JLabel getStatusLabel() {
    return statusLabel;
  }

  public ProgressPane(BaseFrame parent) {
    setParent(parent);
  }

  private void setParent(BaseFrame parent) {
    this.parent = parent;
  }

  /**
   * Sets up five columns: 5-pixel margins around a 0.55 share for the status and a 0.45 share for
   * the bar. It returns true only when both widgets were created. The bar stays hidden until
   * startProgress.
   */
  public boolean isReady() {
    setRow(0, 20.0D);
    setColumn(0, 5.0D);
    setColumn(1, 0.55D);
    setColumn(2, 5.0D);
    setColumn(3, 0.45D);
    setColumn(4, 5.0D);
    progressBar = addProgressBar(null, "3,0", 1);
    if (progressBar != null) {
      progressBar.setVisible(false);
    }
    statusLabel = addMarkedLabel(null, "1,0", JLabel.CENTER);
    if (statusLabel != null) {
      statusLabel.setFont(new Font("Tahoma", 1, 11));
    }
    if (progressBar != null && statusLabel != null) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isDone() {
    statusLabel = null;
    progressBar = null;
    return true;
  }

  /**
   * Marks the run as started and shows the bar at 0 of maxValue with empty text.
   */
  public void startProgress(int maxValue) {
    running = true;
    getProgressBar().setValue(0);
    getProgressBar().setVisible(true);
    getProgressBar().setMaximum(maxValue);
    getProgressBar().setString("");
  }

  public void updateProgress(int value) {
    // Takes a zero-based step, so value 4 with maximum 10 shows 5 of 10.
    getProgressBar().setValue(value + 1);
  }

  public void clearStatus() {
    getStatusLabel().setText("");
    getStatusLabel().setVisible(false);
  }

  public void resetProgress() {
    // Acts only while the bar is shown. Setting the string to null restores the bar's default
    // text.
    if (getProgressBar().isVisible()) {
      getProgressBar().setString(null);
      getProgressBar().setValue(0);
      getProgressBar().setVisible(false);
    }
  }

  public void showStatus(String statusText) {
    getStatusLabel().setText(statusText);
    getStatusLabel().setVisible(true);
  }

  public void setProgressText(String progressText) {
    getProgressBar().setString(progressText);
  }

  public BaseFrame getParentFrame() {
    return parent;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * This call can clear running but never set it. true stays true only while isVisible is true,
   * and the new value is returned.
   */
  public boolean updateRunning(boolean isVisible) {
    return running = running && isVisible;
  }

  public int getProgressValue() {
    return getProgressBar().getValue();
  }

  public int getProgressMaximum() {
    return getProgressBar().getMaximum();
  }

  public void markRunning() {
    running = true;
  }

  public void markStopped() {
    running = false;
  }

}
