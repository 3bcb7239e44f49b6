/*
 * Stand-in for org.dm.webkit.WebKitJava, a native WebKit binding (no published artifact). Pages
 * are loaded on a thread and shown in a Swing JEditorPane (HTML 3.2, no JavaScript). The callbacks
 * startURLLoading, setURLTitle, finishURLLoading and errorOccurred report each load, as the
 * engine does, for subclasses to override; the last three come on the event thread.
 */
package org.dm.webkit;

import java.awt.Component;
import java.io.InputStream;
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
import javax.swing.text.html.HTMLDocument;

public class WebKitJava extends JEditorPane implements DMWebKitView {

	/** A counter the DOM wrappers' test code keeps here. */
	public static int testCount;

	private final List history = new ArrayList();
	private int historyIndex = -1;
	private volatile URL url;
	private volatile String content;
	/** The load under way; a finished load that is no longer this one was stopped or replaced. */
	private volatile Object currentLoad;

	public WebKitJava() {
		setEditable(false);
		addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				setURL(e.getURL());
			}
		});
	}

	/** The pane never opens a new view: every link opens in place, whatever the policy. */
	public void setNewWebViewCreatingPolicy(int policy) {
	}

	public synchronized void setURL(URL url) {
		history.subList(historyIndex + 1, history.size()).clear();
		history.add(url);
		historyIndex = history.size() - 1;
		load(url);
	}

	public synchronized void back() {
		go(historyIndex - 1);
	}

	public synchronized void forward() {
		go(historyIndex + 1);
	}

	private void go(int index) {
		if (index >= 0 && index < history.size()) {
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

	public void startURLLoading(String url) {
	}

	public void finishURLLoading() {
	}

	public void setURLTitle(String title) {
	}

	public void errorOccurred(String url, String desc) {
	}

	public String getHTML() {
		return content;
	}

	public void setHTML(String html) {
		currentLoad = null;
		SwingUtilities.invokeLater(() -> display(url, "text/html", html));
	}

	/** There is no script engine behind the pane, so no script runs and the result is null. */
	public String runJS(String js) {
		return null;
	}

	public String runJavaScript(String js) {
		return runJS(js);
	}

	public Component asComponent() {
		return new JScrollPane(this);
	}

	private void load(final URL target) {
		final Object load = new Object();
		currentLoad = load;
		url = target;
		startURLLoading(target.toExternalForm());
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
				SwingUtilities.invokeLater(() -> {
					if (currentLoad == load) {
						errorOccurred(target.toExternalForm(), e.toString());
					}
				});
			}
		}, "WebKitJava loader").start();
	}

	private void display(URL base, String type, String text) {
		setContentType(type == null ? "text/html" : type);
		Document doc = getEditorKit().createDefaultDocument();
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		doc.putProperty(Document.StreamDescriptionProperty, base);
		if (doc instanceof HTMLDocument) {
			((HTMLDocument) doc).setBase(base);
		}
		setDocument(doc);
		setText(text);
		content = text;
		Object title = doc.getProperty(Document.TitleProperty);
		if (title != null) {
			setURLTitle(title.toString());
		}
		finishURLLoading();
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
