/*
 * Stand-in for org.dm.webkit.WebKitJava, a native WebKit binding (no published artifact), on the
 * stand-ins' shared browserpane.BrowserPane. The callbacks startURLLoading, setURLTitle,
 * finishURLLoading and errorOccurred report each load, as the engine does, for subclasses to
 * override; the last three come on the event thread.
 */
package org.dm.webkit;

import browserpane.BrowserPane;

import java.net.URL;

import javax.swing.text.Document;

public class WebKitJava extends BrowserPane implements DMWebKitView {

	/** A counter the DOM wrappers' test code keeps here. */
	public static int testCount;

	/** The pane never opens a new view: every link opens in place, whatever the policy. */
	public void setNewWebViewCreatingPolicy(int policy) {
	}

	public void startURLLoading(String url) {
	}

	public void finishURLLoading() {
	}

	public void setURLTitle(String title) {
	}

	public void errorOccurred(String url, String desc) {
	}

	public String getHTML() {
		return page();
	}

	public void setHTML(String html) {
		showPage(html);
	}

	/** There is no script engine behind the pane, so no script runs and the result is null. */
	public String runJS(String js) {
		return null;
	}

	public String runJavaScript(String js) {
		return runJS(js);
	}

	protected void loadStarted(URL url) {
		startURLLoading(url.toExternalForm());
	}

	protected void loadFailed(URL url, Exception e) {
		errorOccurred(url.toExternalForm(), e.toString());
	}

	protected void shown(Document doc) {
		Object title = doc.getProperty(Document.TitleProperty);
		if (title != null) {
			setURLTitle(title.toString());
		}
		finishURLLoading();
	}
}
