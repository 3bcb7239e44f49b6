/*
 * Keeps values with integer priorities in an unsorted list in the order they were put, and ranks
 * them with Entry.compareTo. Each take finds the top entry with a linear scan. Among entries of
 * equal rank the earliest put is taken first, so equal priorities come out first in, first out.
 * After every put, successful take or remove, removeAll and clear, each registered QueueListener
 * is called in the order the listeners were added.
 */
package com.torberel.core.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PriorityQueue
{
  public static final int PRIORITY_HIGHEST = -2;
  public static final int PRIORITY_HIGH = -1;
  public static final int PRIORITY_NORMAL = 0;

  /**
   * Entries stay in the order they were put, and take relies on that order to break ties.
   */
  private ArrayList entries = null;
  private Collection listeners = null;

  public PriorityQueue()
  {
    entries = new ArrayList();
    listeners = new ArrayList();
  }

  public void addListener(QueueListener listener)
  {
    listeners.add(listener);
  }

  public void removeListener(QueueListener listener)
  {
    listeners.remove(listener);
  }

  private void notifyAdded()
  {
    for (Iterator itor = listeners.iterator(); itor.hasNext();)
    {
      ((QueueListener)itor.next()).onAdded();
    }
  }
  private void notifyRemoved()
  {
    for (Iterator itor = listeners.iterator(); itor.hasNext();)
    {
      ((QueueListener)itor.next()).onRemoved();
    }
  }

  public void put(Object value, int priority)
  {
    entries.add(new Entry(priority, value));
    notifyAdded();
  }

  public Object take()
  {
    Entry entry = null;
    if (entries.size() > 0)
    {
      Iterator itor = entries.iterator();
      entry = ((Entry)itor.next());
      while (itor.hasNext())
      {
        Entry curr = ((Entry)itor.next());
        // The test is strictly greater, so on a tie the earlier entry is kept: after put(a, 0) and
        // put(b, 0), take returns a.
        if (curr.compareTo(entry) > 0)
        {
          entry = curr;
        }
      }
    }
    Object value = null;
    if (entry != null)
    {
      value = entry.getValue();
      // Entry does not override equals, so this removes exactly the scanned entry object and not
      // another one with the same priority.
      entries.remove(entry);
      notifyRemoved();
    }
    return value;
  }
  
  public boolean remove(Object value)
  {
    boolean removed = false;
    // findEntry returns the last entry whose value equals the argument, so when a value was put
    // twice the later copy is removed first.
    Entry entry = findEntry(value);
    removed = (entry != null);
    if (removed)
    {
      entries.remove(entry);
      notifyRemoved();
    }
    return removed;
  }
  
  public void removeAll(List list)
  {
    // Each element here is compared with the Entry objects by identity, so the list must hold
    // entries, such as those from getEntries. Listeners are told once even if nothing was removed.
    entries.removeAll(list);
    notifyRemoved();
  }
  
  public void clear()
  {
    entries.clear();
    notifyRemoved();
  }
  
  /**@return copy of the queue entry list
   */
  public List getEntries()
  {
    // The copy is shallow and shares the Entry objects, so changing a priority through one of them
    // changes its rank in this queue.
    return (List)entries.clone();
  }
  
  private Entry findEntry(Object value)
  {
    Entry found = null;
    for (Iterator itor = entries.iterator(); itor.hasNext();)
    {
      Entry entry = (Entry)itor.next();
      if (entry.getValue().equals(value))
      {
        found = entry;
      }
    }
    return found;
  }

  public int size()
  {
    return entries.size();
  }
  
  public boolean isEmpty()
  {
    if (size() == 0)
      return true;
    else
      return false;
  }
  
  /**
   * Pairs a value with its priority. When the priorities differ, HIGHEST beats HIGH, both beat any
   * other level, and other levels compare by their difference.
   */
  public static class Entry implements Comparable
  {
    private int priority = PRIORITY_NORMAL;
    private Object value = null;

    public Entry()
    {
      this(PRIORITY_NORMAL, null);
    }
    public Entry(int priority, Object obj)
    {
      this.priority = priority;
      this.value = obj;
    }

    public int getPriority()
    {
      return priority;
    }

    public void setPriority(int priority)
    {
      this.priority = priority;
    }

    public Object getValue()
    {
      return value;
    }

    public void setValue(Object obj)
    {
      value = obj;
    }

    public String toString()
    {
      return value.toString();
    }

    /**
     * A positive result means this entry is taken before obj. For example, this at PRIORITY_HIGH
     * against obj at 5 gives 1, and this at 3 against obj at 1 gives 3 - 1 = 2. Equal priorities
     * or a non-Entry argument give 0.
     */
    public int compareTo(Object obj)
    {
      int result = 0;
      if (obj instanceof Entry)
      {
        Entry entry = (Entry) obj;
        if (entry.priority != this.priority)
        {
          switch (entry.priority)
          {
            case PRIORITY_HIGH:
            {
              result = (this.priority == PRIORITY_HIGHEST) ? 1 : -1;
            }
            break;
  
            case PRIORITY_HIGHEST:
            {
              result = -1;
            }
            break;
  
            default:
            {
              if (this.priority == PRIORITY_HIGH || this.priority == PRIORITY_HIGHEST)
                result = 1;
              else
                result = this.priority - entry.priority;
            }
            break;
          }
        }
      }
      return result;
    }
  }
}
