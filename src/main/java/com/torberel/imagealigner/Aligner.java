package com.torberel.imagealigner;

import java.util.Map;

/**
 * The native aligner as the program drives it.
 */
public interface Aligner extends ProcessRunner, ListenerSource {
  /** Cancels the running job and waits until it has ended. */
  void validate();

  /** Passes the user's variation choice to a job waiting for it. */
  ResultCode prepareAlignment(AlignerOptions options, WorkDirectory workDirectory);

  /** True while a job runs. */
  boolean isCancelled();

  /** The "LP:" status values of the installed aligner. */
  Map getParameters();
}
