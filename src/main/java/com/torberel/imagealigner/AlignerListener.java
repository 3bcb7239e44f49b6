package com.torberel.imagealigner;

/**
 * Receives the events of a run; ProcessState.dispatch picks the method for each state.
 */
public interface AlignerListener {
  void onStart(AlignerEvent event);

  void onResume(AlignerEvent event);

  void onPause(AlignerEvent event);

  void onError(AlignerEvent event);

  void onProgress(AlignerEvent event);

  void onStop(AlignerEvent event);

  void onFinish(AlignerEvent event);

  void onCancel(AlignerEvent event);
}
