/*
 * The part that the two browser stand-ins (org.dm.webkit.WebKitJava for a native WebKit binding,
 * org.jdesktop.jdic.browser.WebBrowser for JDIC's native browser) share: a Swing JEditorPane
 * (HTML 3.2, no JavaScript) that loads pages on a thread and keeps a back/forward history. Each
 * load is reported to loadStarted, then to shown or loadFailed on the event thread, unless it was
 * stopped or replaced.
 */
package browserpane;

import java.awt.Component;
import java.io.InputStream;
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
import javax.swing.text.html.HTMLDocument;

public abstract class BrowserPane extends JEditorPane {

	private final List history = new ArrayList();
	private int historyIndex = -1;
	private volatile URL url;
	private volatile String content;
	/** The load under way; a finished load that is no longer this one was stopped or replaced. */
	private volatile Object currentLoad;

	protected BrowserPane() {
		setEditable(false);
		addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				try {
					setURL(linkTarget(e));
				} catch (MalformedURLException ex) {
				}
			}
		});
	}

	protected URL linkTarget(HyperlinkEvent e) throws MalformedURLException {
		return e.getURL();
	}

	/** Every navigation but a refresh is first offered here. */
	protected boolean willOpenURL(URL url) {
		return true;
	}

	protected abstract void loadStarted(URL url);

	protected abstract void loadFailed(URL url, Exception e);

	protected abstract void shown(Document doc);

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

	public Component asComponent() {
		return new JScrollPane(this);
	}

	protected String page() {
		return content;
	}

	protected void showPage(String html) {
		currentLoad = null;
		SwingUtilities.invokeLater(() -> display(url, "text/html", html));
	}

	private void load(final URL target) {
		final Object load = new Object();
		currentLoad = load;
		url = target;
		loadStarted(target);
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
						loadFailed(target, e);
					}
				});
			}
		}, "BrowserPane loader").start();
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
		shown(doc);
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
