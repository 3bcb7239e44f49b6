package com.torberel.imagealigner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a process stream line by line on its own thread, hands each line to onLine, and calls
 * stop on its listeners when the stream ends, when stop is called or when the close marker line
 * comes. Not a Thread, since Thread.stop is final.
 */
public class StreamPumper implements Runnable {
  private BufferedReader reader;
  private String prefix;
  private boolean echo;
  private String closeMarker;
  private volatile boolean stopped;
  private volatile long lastActivity = System.currentTimeMillis();
  private StringBuffer history = new StringBuffer();
  private List listeners = new ArrayList();
  private Thread thread;

  public StreamPumper(InputStream in, String prefix) {
    this(in, prefix, true, null);
  }

  /**
   * @param echo also print each line, after the prefix, to standard output
   */
  public StreamPumper(InputStream in, String prefix, boolean echo, String closeMarker) {
    this.reader = new BufferedReader(new InputStreamReader(in));
    this.prefix = prefix;
    this.echo = echo;
    this.closeMarker = closeMarker;
  }

  public void addListener(Stoppable listener) {
    listeners.add(listener);
  }

  public void start() {
    thread = new Thread(this, prefix);
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() {
    stopped = true;
  }

  /**
   * Waits until the stream, whose process has ended, is read to its end.
   */
  public void stopPumping() {
    try {
      thread.join();
    } catch(InterruptedException e) {
      e.printStackTrace();
    }
  }

  public long getIdleTime() {
    return System.currentTimeMillis() - lastActivity;
  }

  public void onLine(String line) {
  }

  public void run() {
    try {
      String line;
      while(!stopped && (line = reader.readLine()) != null) {
        lastActivity = System.currentTimeMillis();
        history.append(prefix).append(line).append('\n');
        if(echo) System.out.println(prefix + line);
        if(closeMarker != null && line.startsWith(closeMarker)) break;
        onLine(line);
      }
    } catch(IOException e) {
      e.printStackTrace();
    }
    for(Iterator itr=listeners.iterator();itr.hasNext();) {
      ((Stoppable)itr.next()).stop();
    }
  }

  public String toString() {
    return history.toString();
  }
}
