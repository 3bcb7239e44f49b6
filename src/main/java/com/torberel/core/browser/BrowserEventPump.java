/*
 * Task that drains a queue of JDIC browser events and hands each one to a WebBrowser for dispatch,
 * running the ImportTask2 execute cycle when started as a Runnable.
 */
package com.torberel.core.browser;

import com.torberel.core.importer.ImportException;
import com.torberel.core.importer.ImportException2;
import com.torberel.core.importer.ImportTask2;
import com.torberel.core.queue.PriorityQueue;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;

public class BrowserEventPump extends ImportTask2 implements Runnable {

  private PriorityQueue eventQueue = null;
  
  private WebBrowser browser = null;
  
  public BrowserEventPump(PriorityQueue queue, WebBrowser browser) {
    super();
    this.eventQueue = queue;
    this.browser = browser;
  }
  
  /*  (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // An ImportException2 from execute is printed rather than rethrown, so run simply returns.
    try {
      execute();
    } catch (ImportException2 e) {
      e.printStackTrace();
    }
  }

  /**
   * Takes events from the queue and dispatches them to the browser until the queue yields null.
   */
  protected void doWork() throws ImportException {
    WebBrowserEvent evt = null;
    // Loops until take returns null, calling awaitResume both before and after each dispatch.
    while ((evt = (WebBrowserEvent) eventQueue.take()) != null) {
      awaitResume();
      browser.dispatchWebBrowserEvent(evt);
      awaitResume();
      evt = null;
    }
  }

  protected void cleanup() {
    browser = null;
    eventQueue = null;
  }

}
