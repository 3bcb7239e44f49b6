/*
 * Waits until a timeout has passed since the recorded start time and then runs a callback, unless
 * the shared cancel flag is set first. Calling setStartTime pushes the deadline back, so repeated
 * resize events can keep postponing the callback.
 */
package com.torberel.client;

import javax.swing.JFrame;

public class ResizeDelayThread extends Thread {

  private volatile long startTime = 0;
  private long timeout = 0;
  private MethodObject callback = null;
  private MyBoolean cancelled = null;
  private JFrame frame = null;

  public ResizeDelayThread(MyBoolean cancelled, long timeout, MethodObject callback, JFrame frame) {
    super();
    this.timeout = timeout;
    this.callback = callback;
    this.cancelled = cancelled;
    startTime = System.currentTimeMillis();
    this.frame = frame;
  }

  public void run() {
    try {
      // Polls every 300 ms, so the callback can run up to about 300 ms after the deadline.
      while (startTime + timeout > System.currentTimeMillis() && !cancelled.value) {
        if (!cancelled.value)
          sleep(300);
      }
      if (!cancelled.value){
        callback.execute();
      }
    }
    catch (InterruptedException ie) {
      System.out.println("Resize interrupted");
      ie.printStackTrace();
    }
    // The flag is set in every outcome, so the shared MyBoolean also tells the caller this thread
    // has finished.
    cancelled.value = true;
  }

  /**
   * Blocks until run exits, which can take up to one 300 ms sleep.
   */
  public void destroy(){
    cancelled.value = true;
    try { this.join(); } catch (InterruptedException ex) {ex.printStackTrace();}
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public interface MethodObject {
    public void execute();
  }
  public static class MyBoolean {
    public volatile boolean value = false;
    public MyBoolean (boolean val){
      value = val;
    }
  }
}
