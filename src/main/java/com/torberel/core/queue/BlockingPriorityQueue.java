package com.torberel.core.queue;

import java.util.List;

/**
 * Locks on this object. take() waits for an entry instead of returning null.
 */
public class BlockingPriorityQueue extends PriorityQueue
{
  public BlockingPriorityQueue()
  {}

  public synchronized void put(Object obj, int priority)
  {
    super.put(obj, priority);
    // Wakes one waiting taker per put.
    notify();
  }

  public synchronized Object take()
  {
    Object obj = null;
    while ((obj = super.take()) == null)
    {
      // An interrupt only restarts the loop, so take() returns only with a value.
      try { wait(); } catch (InterruptedException ex){}
    }
    return obj;
  }
  
  public synchronized boolean remove(Object obj)
  {
    return super.remove(obj);
  }
  
  public synchronized void clear()
  {
    super.clear();
  }
  
  public synchronized void removeAll(List taskList)
  {
    super.removeAll(taskList);
  }
}
