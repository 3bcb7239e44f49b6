/*
 * Contract for registering aligner listeners and broadcasting events to them.
 */
package com.torberel.imagealigner;

public interface ListenerSource {
  void addListener(AlignerListener listener);

  void removeListener(AlignerListener listener);

  void dispatchEvent(AlignerEvent event);
}
