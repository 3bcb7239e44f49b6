/*
 * Operations a progress display offers: driving a bounded progress value and its text, showing or
 * clearing a status line, tracking a running flag, and reaching its parent frame.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.BaseFrame;

public interface ProgressView {

  public void startProgress(int maxValue);

  public void updateProgress(int value);

  public void setProgressText(String progressText);

  public void showStatus(String statusText);

  public void resetProgress();

  public void clearStatus();

  public void markRunning();

  public void markStopped();

  public boolean isRunning();

  public boolean updateRunning(boolean isVisible);

  public int getProgressValue();

  public int getProgressMaximum();

  public BaseFrame getParentFrame();
}
