/*
 * Stand-in for JDIC's native browser component org.jdesktop.jdic.browser.WebBrowser, in the
 * patched form the program builds on, on the stand-ins' shared browserpane.BrowserPane: its
 * events go on a queue that the caller pumps back into dispatchWebBrowserEvent. Every navigation
 * but a refresh, a submitted form too, is first offered to willOpenURL. Like the native browser it
 * keeps the sites' cookies.
 */
package org.jdesktop.jdic.browser;

import browserpane.BrowserPane;

import com.torberel.core.queue.PriorityQueue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLEditorKit;

public class WebBrowser extends BrowserPane {

	private final PriorityQueue eventQueue;

	public WebBrowser(PriorityQueue eventQueue) {
		this.eventQueue = eventQueue;
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
		((HTMLEditorKit) getEditorKitForContentType("text/html")).setAutoFormSubmission(false);
	}

	public String getContent() {
		return page();
	}

	public void setContent(String html) {
		showPage(html);
	}

	/** There is no script engine behind the pane, so no script runs and the result is null. */
	public String executeScript(String script) {
		return null;
	}

	/** The stand-in keeps no listeners of its own; subclasses take the events from here. */
	public void dispatchWebBrowserEvent(WebBrowserEvent event) {
	}

	protected URL linkTarget(HyperlinkEvent e) throws MalformedURLException {
		if (e instanceof FormSubmitEvent) {
			return new URL(e.getURL(), e.getURL().getPath() + "?" + ((FormSubmitEvent) e).getData());
		}
		return e.getURL();
	}

	protected void loadStarted(URL url) {
		post(WebBrowserEvent.WEBBROWSER_DOWNLOAD_STARTED);
	}

	protected void loadFailed(URL url, Exception e) {
		post(WebBrowserEvent.WEBBROWSER_DOWNLOAD_ERROR);
	}

	protected void shown(Document doc) {
		post(WebBrowserEvent.WEBBROWSER_DOWNLOAD_COMPLETED);
		post(WebBrowserEvent.WEBBROWSER_DOCUMENT_COMPLETED);
	}

	private void post(int id) {
		eventQueue.put(new WebBrowserEvent(this, id), PriorityQueue.PRIORITY_NORMAL);
	}
}
