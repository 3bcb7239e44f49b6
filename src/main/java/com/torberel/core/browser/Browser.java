/*
 * Browser-engine abstraction: navigation, URL and HTML access, script execution, listener
 * registration and the Swing component to embed.
 */
package com.torberel.core.browser;

import java.awt.Component;
import java.net.URL;

public interface Browser {
  
  void forward();

  void back();
  
  void refresh();
  
  void stop();
  
  void setURL(URL url);
  
  URL getURL();
  
  String getHTML();
  
  void setHTML(String html);
  
  void addListener(BrowserListener listener);
  
  Component asComponent();
  
  String runJavaScript(String js);
  
}
