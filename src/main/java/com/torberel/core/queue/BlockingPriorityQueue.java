/*
 * Makes PriorityQueue usable across threads. put, take, remove, clear and removeAll all hold the
 * queue's monitor, put wakes one waiting thread, and take blocks until an entry is available.
 */
package com.torberel.core.queue;

import java.util.List;

public class BlockingPriorityQueue extends PriorityQueue
{
  public BlockingPriorityQueue()
  {}

  public synchronized void put(Object value, int priority)
  {
    super.put(value, priority);
    notify();
  }

  public synchronized Object take()
  {
    Object value = null;
    while ((value = super.take()) == null)
    {
      // An interrupt is ignored and the wait starts again.
      try { wait(); } catch (InterruptedException ex){}
    }
    return value;
  }
  
  public synchronized boolean remove(Object value)
  {
    return super.remove(value);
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
