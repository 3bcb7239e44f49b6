/*
 * Callbacks a Browser invokes on its registered listeners; JdicBrowser and WebKitBrowser each call
 * a subset of them, chosen by the BrowserEvent id.
 */
package com.torberel.core.browser;

import java.util.EventListener;

public interface BrowserListener extends EventListener {
  
  void onDocumentReady(BrowserEvent event);
  
  void onLoadStarted(BrowserEvent event);

  void onLoadFinished(BrowserEvent event);
  
  void onLoadProgress(BrowserEvent event);
  
  void onLoadError(BrowserEvent event);

  void onStatusChange(BrowserEvent event);

  void onTitleChanged(BrowserEvent event);
  
  void onTitleReset(BrowserEvent event);

  void onNavigate(BrowserEvent event);
  
}
