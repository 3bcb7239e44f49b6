/*
 * Adapts the WebKitJava view to the Browser interface: overrides of its loading, title and error
 * callbacks first run the superclass version, then pass a BrowserEvent to each registered listener
 * through dispatchEvent. startURLLoading records the URL as currentUrl, which getURL returns and
 * LOAD_FINISHED carries. Loading waits until a component from asComponent first paints: setURL
 * only stores the URL while ready is true, and that first paint loads it and clears ready, after
 * which setURL loads at once.
 */
package com.torberel.core.browser;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Graphics;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.dm.webkit.WebKitJava;

public class WebKitBrowser extends WebKitJava implements Browser {

  protected List listeners = new ArrayList();
  
  private URL currentUrl = null;
  
  private URL pendingUrl = null;
  
  /**
   * True until the first paint of an asComponent panel; while true, setURL only stores the URL.
   */
  private boolean ready = true;
  
  /* (non-Javadoc)
   * @see org.dm.webkit.WebKitJava#finishURLLoading()
   */
  public void finishURLLoading() {
    super.finishURLLoading();
    dispatchEvent(this, BrowserEvent.LOAD_FINISHED, currentUrl == null ? "" : currentUrl.toExternalForm());
  }

  /* (non-Javadoc)
   * @see org.dm.webkit.WebKitJava#startURLLoading(java.lang.String)
   */
  public void startURLLoading(String url) {
    try {
      // A string that doesn't parse as a URL leaves currentUrl null, so the later LOAD_FINISHED
      // carries an empty string.
      this.currentUrl = (url == null ? null : new URL(url));
    } catch (MalformedURLException e) {
      e.printStackTrace();
      currentUrl = null;
    }
    super.startURLLoading(url);
    dispatchEvent(this, BrowserEvent.LOAD_STARTED, url);
  }

  /* (non-Javadoc)
   * @see org.dm.webkit.WebKitJava#setURLTitle(java.lang.String)
   */
  public void setURLTitle(String title) {
    super.setURLTitle(title);
    dispatchEvent(this, BrowserEvent.TITLE_CHANGED, title);
  }

  /* (non-Javadoc)
   * @see org.dm.webkit.WebKitJava#errorOccurred(java.lang.String, java.lang.String)
   */
  public void errorOccurred(String url, String desc) {
    super.errorOccurred(url, desc);
    dispatchEvent(this, BrowserEvent.LOAD_ERROR, url);
  }

  public void addListener(BrowserListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /**
   * Remembers the URL; it is loaded on the first paint, or at once once that paint has happened.
   */
  public void setURL(URL url) {
    pendingUrl = url;
    if(!ready) {
      super.setURL(url);
    }
  }

  public URL getURL() {
    return currentUrl;
  }

  /* (non-Javadoc)
   * @see org.dm.webkit.WebKitJava#asComponent()
   */
  public Component asComponent() {
    JPanel panel = new JPanel(new TableLayout(new double[][] { {TableLayout.FILL}, {TableLayout.FILL} })) {
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Runs once across all panels, since ready belongs to the browser: the first paint loads
        // the latest pending URL, if any, and every later setURL loads directly.
        if(ready) {
          if(pendingUrl != null) {
            setUrlQuietly(pendingUrl);
          }
          ready = false;
        }
      }
    };
    panel.add(super.asComponent(), "0,0");
    return panel;
  }

  /**
   * Dispatch event.
   * 
   * @param source the browser the event comes from
   * @param eventId the event id
   * @param data the data
   */
  protected void dispatchEvent(Browser source, int eventId, String data) {
    BrowserEvent e = new BrowserEvent(source, eventId, data);
    Iterator iter = listeners.iterator();
    BrowserListener listener;
    while (iter.hasNext()) {
      listener = (BrowserListener) iter.next();
      // Event ids other than these eight reach no listener; all listeners share the one event
      // object built above.
      switch (eventId) {
        case BrowserEvent.DOCUMENT_READY:
          listener.onDocumentReady(e);
          break;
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
  

  private void setUrlQuietly(URL url) {
    // Calls the superclass directly, bypassing the pending-URL check in this class's setURL.
    super.setURL(url);
  }

  /**
   * Shows the browser in an 800x600 frame inside a scroll pane; the URL is set before the
   * component exists, so it loads on the first paint.
   */
  public static void runDemo(String[] args) {
    JFrame frame = new JFrame("Window Test");
    WebKitJava browser = new WebKitBrowser();
    try {
      browser.setURL(new URL("http://www.google.com"));
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    frame.getContentPane().add(new JScrollPane(browser.asComponent()));
    frame.setSize(800, 600);
    frame.setVisible(true);
  }
  
}
