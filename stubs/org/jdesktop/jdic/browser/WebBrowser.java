/*
 * Stand-in for JDIC's native browser component org.jdesktop.jdic.browser.WebBrowser, in the
 * patched form the program builds on: its events go on a queue that the caller pumps back into
 * dispatchWebBrowserEvent. Pages are loaded on a thread and shown in a Swing JEditorPane (HTML
 * 3.2, no JavaScript); every navigation but a refresh, a submitted form too, is first offered to
 * willOpenURL. Like the native browser it keeps the sites' cookies.
 */
package org.jdesktop.jdic.browser;

import com.torberel.core.queue.PriorityQueue;

import java.awt.Component;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class WebBrowser extends JEditorPane {

	private final PriorityQueue eventQueue;
	private final List history = new ArrayList();
	private int historyIndex = -1;
	private volatile URL url;
	private volatile String content;
	/** The load under way; a finished load that is no longer this one was stopped or replaced. */
	private volatile Object currentLoad;

	public WebBrowser(PriorityQueue eventQueue) {
		this.eventQueue = eventQueue;
		setEditable(false);
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
		addHyperlinkListener(e -> {
			if (e instanceof FormSubmitEvent && e.getURL() != null) {
				try {
					setURL(new URL(e.getURL(), e.getURL().getPath() + "?" + ((FormSubmitEvent) e).getData()));
				} catch (MalformedURLException ex) {
				}
			} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				setURL(e.getURL());
			}
		});
	}

	public synchronized void setURL(URL url) {
		if (willOpenURL(url)) {
			history.subList(historyIndex + 1, history.size()).clear();
			history.add(url);
			historyIndex = history.size() - 1;
			load(url);
		}
	}

	public URL getURL() {
		return url;
	}

	public synchronized void back() {
		go(historyIndex - 1);
	}

	public synchronized void forward() {
		go(historyIndex + 1);
	}

	private void go(int index) {
		if (index >= 0 && index < history.size() && willOpenURL((URL) history.get(index))) {
			historyIndex = index;
			load((URL) history.get(index));
		}
	}

	public void refresh() {
		if (url != null) {
			load(url);
		}
	}

	public void stop() {
		currentLoad = null;
	}

	protected boolean willOpenURL(URL url) {
		return true;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String html) {
		currentLoad = null;
		SwingUtilities.invokeLater(() -> display(url, "text/html", html));
	}

	/** There is no script engine behind the pane, so no script runs and the result is null. */
	public String executeScript(String script) {
		return null;
	}

	/** The stand-in keeps no listeners of its own; subclasses take the events from here. */
	public void dispatchWebBrowserEvent(WebBrowserEvent event) {
	}

	public Component asComponent() {
		return new JScrollPane(this);
	}

	private void load(final URL target) {
		final Object load = new Object();
		currentLoad = load;
		url = target;
		post(WebBrowserEvent.WEBBROWSER_DOWNLOAD_STARTED);
		new Thread(() -> {
			try {
				URLConnection connection = target.openConnection();
				byte[] data;
				try (InputStream in = connection.getInputStream()) {
					data = in.readAllBytes();
				}
				String type = connection.getContentType();
				String text = new String(data, charset(type));
				SwingUtilities.invokeLater(() -> {
					if (currentLoad == load) {
						display(target, type, text);
					}
				});
			} catch (Exception e) {
				if (currentLoad == load) {
					post(WebBrowserEvent.WEBBROWSER_DOWNLOAD_ERROR);
				}
			}
		}, "WebBrowser loader").start();
	}

	private void display(URL base, String type, String text) {
		setContentType(type == null ? "text/html" : type);
		if (getEditorKit() instanceof HTMLEditorKit) {
			((HTMLEditorKit) getEditorKit()).setAutoFormSubmission(false);
		}
		Document doc = getEditorKit().createDefaultDocument();
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		doc.putProperty(Document.StreamDescriptionProperty, base);
		if (doc instanceof HTMLDocument) {
			((HTMLDocument) doc).setBase(base);
		}
		setDocument(doc);
		setText(text);
		content = text;
		post(WebBrowserEvent.WEBBROWSER_DOWNLOAD_COMPLETED);
		post(WebBrowserEvent.WEBBROWSER_DOCUMENT_COMPLETED);
	}

	private void post(int id) {
		eventQueue.put(new WebBrowserEvent(this, id), PriorityQueue.PRIORITY_NORMAL);
	}

	private static Charset charset(String contentType) {
		int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		try {
			return at < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(at + 8).replace("\"", "").trim());
		} catch (IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}
}
