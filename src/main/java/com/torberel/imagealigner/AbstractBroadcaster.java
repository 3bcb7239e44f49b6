package com.torberel.imagealigner;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners of an aligner and hands each event to them through its state.
 */
public abstract class AbstractBroadcaster implements Aligner {
  // Events arrive on the stream reader threads while a job holds the runner's lock.
  private Set listeners = new CopyOnWriteArraySet();

  public void addListener(AlignerListener listener) {
    listeners.add(listener);
  }

  public void removeListener(AlignerListener listener) {
    listeners.remove(listener);
  }

  public void dispatchEvent(AlignerEvent event) {
    for(Iterator itr=listeners.iterator();itr.hasNext();) {
      event.getState().dispatch(event, (AlignerListener)itr.next());
    }
  }
}
