/*
 * Callbacks that a PriorityQueue makes after it puts or removes entries.
 */
package com.torberel.core.queue;

public interface QueueListener
{
  public void onAdded();

  public void onRemoved();
}
