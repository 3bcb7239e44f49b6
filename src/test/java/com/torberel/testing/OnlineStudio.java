package com.torberel.testing;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImportInstance;
import com.torberel.client.ImportQueue;
import com.torberel.client.LabRegistry;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.utils.DigestUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;

import org.jdesktop.jdic.browser.WebBrowser;

/**
 * A studio at work with the online services: the stand-in servers on the loopback as the
 * README starts them (the online services on the storefront stand-in), the program started on a
 * fresh data folder with a project of two images open, the Storefront tab showing.
 */
public class OnlineStudio {

	/** The storefront stand-in's state folder. */
	public final File serverDir;
	public final ImageMain main;
	public final ImageProject project;

	public OnlineStudio() throws Exception {
		Ui.newHome();
		Ui.startServers(0);
		serverDir = Ui.storefrontDir;
		main = Ui.showMain();
		project = ImageProject.createNewProject("Smith Wedding", LabRegistry.getInstance().getLab("1"));
		File folder = Files.createTempDirectory("shoot").toFile();
		ImportInstance shoot = new ImportInstance(folder);
		project.addImportInstance(shoot);
		project.importImageNamed(jpeg(folder, "a.jpg", Color.red), "a.jpg", shoot.getTimeStamp());
		project.importImageNamed(jpeg(folder, "b.jpg", Color.blue), "b.jpg", shoot.getTimeStamp());
		ImportQueue queue = project.getImportQueue();
		for (int i = 0; i < 200 && !queue.isFinished(); i++)
			Thread.sleep(50);
		Ui.onEdt(new Runnable() {
			public void run() {
				main.openProject(project);
				JTabbedPane tabs = main.getTabbedPane();
				tabs.setSelectedIndex(tabs.indexOfTab("Storefront"));
			}
		});
	}

	/** A JPEG of one colour, 60 x 40. */
	public static File jpeg(File dir, String name, Color color) throws Exception {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 60, 40);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** An account made on the stand-in earlier, with its storefront; returns its photographer id. */
	public String account(String email, String password) throws Exception {
		String id = WebAlbumConfig.registerAccount(false, "Ann", "Lee", email, "Lee Studio", "217-555-1234", "1 Main St", "Springfield", "IL", "62701", "");
		WebAlbumConfig.setAccountPassword(email, DigestUtil.digest(password.getBytes()));
		WebAlbumConfig.checkAddressAvailability(id, "leestudio");
		return id;
	}

	/** Logs in as an existing user in the Account Setup dialog that the program shows. */
	public static void logIn(final String email, final String password) throws Exception {
		java.awt.Window setup = Ui.waitForWindow("Account Setup");
		final javax.swing.JTabbedPane tabs = (javax.swing.JTabbedPane) Ui.find(setup, javax.swing.JTabbedPane.class, null);
		final java.awt.Container login = (java.awt.Container) tabs.getComponentAt(1);
		Ui.onEdt(new Runnable() {
			public void run() {
				tabs.setSelectedIndex(1);
				((javax.swing.JTextField) Ui.find(login, javax.swing.JTextField.class, null)).setText(email);
				((javax.swing.JTextField) Ui.find(login, javax.swing.JPasswordField.class, null)).setText(password);
			}
		});
		Ui.click(login, "Login");
	}

	/**
	 * Signs in on the storefront's page in the embedded browser (the page keeps the session in its
	 * cookie); with importPriceLists the price lists go up as well.
	 */
	public void webSignIn(String email, String password, boolean importPriceLists) throws Exception {
		final WebBrowser page = (WebBrowser) waitFor(main, WebBrowser.class, null);
		waitFor(page, javax.swing.AbstractButton.class, "Sign in");
		final String[] values = { email, password };
		final boolean prices = importPriceLists;
		Ui.onEdt(new Runnable() {
			public void run() {
				((javax.swing.JTextField) Ui.find(page, javax.swing.JTextField.class, null)).setText(values[0]);
				((javax.swing.JTextField) Ui.find(page, javax.swing.JPasswordField.class, null)).setText(values[1]);
				((javax.swing.JCheckBox) Ui.find(page, javax.swing.JCheckBox.class, null)).setSelected(prices);
			}
		});
		Ui.click(page, "Sign in");
		for (int i = 0; i < 300 && (page.getContent() == null || page.getContent().indexOf("Signed in as") < 0); i++)
			Thread.sleep(100);
	}

	/** The embedded browser's page once it holds the text (up to 30 s). */
	public WebBrowser page(String text) throws Exception {
		WebBrowser page = (WebBrowser) waitFor(main, WebBrowser.class, null);
		for (int i = 0; i < 300 && (page.getContent() == null || page.getContent().indexOf(text) < 0); i++)
			Thread.sleep(100);
		if (page.getContent() == null || page.getContent().indexOf(text) < 0)
			throw new AssertionError("no page with " + text + ": " + page.getContent());
		return page;
	}

	/** Follows the link of the text on the embedded browser's page, as a click on it does. */
	public void follow(String text) throws Exception {
		final WebBrowser page = page(">" + text + "<");
		Ui.onEdt(new Runnable() {
			public void run() {
				javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) page.getDocument();
				for (javax.swing.text.html.HTMLDocument.Iterator it = doc.getIterator(javax.swing.text.html.HTML.Tag.A); it.isValid(); it.next()) {
					try {
						if (text.equals(doc.getText(it.getStartOffset(), it.getEndOffset() - it.getStartOffset()))) {
							java.net.URL url = new java.net.URL(doc.getBase(), (String) it.getAttributes().getAttribute(javax.swing.text.html.HTML.Attribute.HREF));
							page.fireHyperlinkUpdate(new javax.swing.event.HyperlinkEvent(page, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, url));
							return;
						}
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
				throw new AssertionError("no link " + text);
			}
		});
	}

	private static String windows() {
		StringBuffer titles = new StringBuffer();
		java.awt.Window[] windows = java.awt.Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			if (windows[i].isShowing())
				titles.append(windows[i] instanceof java.awt.Dialog ? ((java.awt.Dialog) windows[i]).getTitle() + buttons(windows[i], new StringBuffer()) : windows[i].getName()).append(' ');
		return titles.toString();
	}

	private static StringBuffer buttons(java.awt.Container c, StringBuffer texts) {
		java.awt.Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof javax.swing.AbstractButton)
				texts.append('[').append(((javax.swing.AbstractButton) children[i]).getText()).append(']');
			if (children[i] instanceof java.awt.Container)
				buttons((java.awt.Container) children[i], texts);
		}
		return texts;
	}

	/** Waits up to 30 s for a component of the type whose text contains the text. */
	public static java.awt.Component waitFor(java.awt.Container c, Class type, String text) throws InterruptedException {
		for (int i = 0; i < 300 && Ui.find(c, type, text) == null; i++)
			Thread.sleep(100);
		if (Ui.find(c, type, text) == null)
			throw new AssertionError("no " + type.getName() + " " + text + " among " + buttons(c, new StringBuffer()) + " windows " + windows());
		return Ui.find(c, type, text);
	}

	/** Waits up to 30 s for a button whose text contains the text, and presses it. */
	public static void press(java.awt.Container c, String text) throws InterruptedException {
		waitFor(c, javax.swing.AbstractButton.class, text);
		Ui.click(c, text);
	}
}
