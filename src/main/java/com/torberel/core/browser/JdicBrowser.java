/*
 * Adapts the JDIC WebBrowser to the Browser interface, delegating HTML content and script calls to
 * the superclass. Events pumped from the queue given to the constructor arrive at
 * dispatchWebBrowserEvent, which lets WebBrowser handle each one and then relays it to the
 * registered listeners as a BrowserEvent.
 */
package com.torberel.core.browser;

import com.torberel.core.queue.PriorityQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;

public class JdicBrowser extends WebBrowser implements Browser {

  public JdicBrowser(PriorityQueue browserEventQueue) {
    super(browserEventQueue);
  }

  private List listeners = new ArrayList();

  public String getHTML() {
    return super.getContent();
  }

  public void addListener(BrowserListener listener) {
    // A listener already registered (by equals) is skipped, so each gets any event once.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void setHTML(String html) {
    super.setContent(html);
  }

  public String runJavaScript(String js) {
    return executeScript(js);
  }

  public void dispatchWebBrowserEvent(WebBrowserEvent webBrowserEvent) {
    super.dispatchWebBrowserEvent(webBrowserEvent);
    int id = webBrowserEvent.getID();
    BrowserEvent e = new BrowserEvent(this, id);
    Iterator iter = listeners.iterator();
    BrowserListener listener;

    while (iter.hasNext()) {
      listener = (BrowserListener) iter.next();

      // The JDIC id is matched directly against BrowserEvent's constants; the relayed event
      // carries no data, and ids outside these seven cases reach no listener.
      switch (id) {
        case BrowserEvent.LOAD_ERROR:
          listener.onLoadError(e);
          break;
        case BrowserEvent.LOAD_FINISHED:
          listener.onLoadFinished(e);
          break;
        case BrowserEvent.LOAD_PROGRESS:
          listener.onLoadProgress(e);
          break;
        case BrowserEvent.LOAD_STARTED:
          listener.onLoadStarted(e);
          break;
        case BrowserEvent.STATUS_CHANGED:
          listener.onStatusChange(e);
          break;
        case BrowserEvent.TITLE_CHANGED:
          listener.onTitleChanged(e);
          break;
        case BrowserEvent.TITLE_RESET:
          listener.onTitleReset(e);
          break;
      }
    }
  }

}
