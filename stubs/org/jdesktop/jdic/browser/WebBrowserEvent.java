/*
 * Stand-in for JDIC's org.jdesktop.jdic.browser.WebBrowserEvent (a native-browser library with no
 * published artifact): the events the stand-in WebBrowser puts on its queue. The ids are those
 * that core.browser.BrowserEvent matches.
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {

	public static final int WEBBROWSER_DOWNLOAD_STARTED = 3003;
	public static final int WEBBROWSER_DOWNLOAD_COMPLETED = 3004;
	public static final int WEBBROWSER_DOWNLOAD_ERROR = 3006;
	public static final int WEBBROWSER_DOCUMENT_COMPLETED = 3007;

	private final int id;

	public WebBrowserEvent(WebBrowser source, int id) {
		super(source);
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
