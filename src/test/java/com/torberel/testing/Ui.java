package com.torberel.testing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * What the tests need to use the program as a person does: a data folder of their own, the
 * windows it opens, and the buttons and fields in them.
 */
public class Ui {

	/**
	 * Points the program at a new, empty data folder. Call it before anything reads AppSettings
	 * (each test class runs in a JVM of its own).
	 */
	public static File newHome() throws Exception {
		File home = Files.createTempDirectory("torberel").toFile();
		System.setProperty("torberel.home", home.getPath());
		return home;
	}

	/** The showing dialog or frame whose title contains the text, waited for up to 30 s. */
	public static Window waitForWindow(String title) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				String t = windows[w] instanceof Dialog ? ((Dialog) windows[w]).getTitle()
						: windows[w] instanceof Frame ? ((Frame) windows[w]).getTitle() : null;
				if (windows[w].isShowing() && t != null && t.indexOf(title) >= 0)
					return windows[w];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/** Presses the button whose text contains the text, on the event thread, without waiting. */
	public static void click(Container c, String text) {
		final AbstractButton button = (AbstractButton) find(c, AbstractButton.class, text);
		if (button == null)
			throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** Chooses the item of the frame's menu, on the event thread, without waiting. */
	public static void menu(JFrame frame, String menu, String item) {
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			Component[] items = bar.getMenu(i).getMenuComponents();
			for (int j = 0; j < items.length; j++) {
				if (menu.equals(bar.getMenu(i).getText()) && items[j] instanceof JMenuItem
						&& item.equals(((JMenuItem) items[j]).getText())) {
					final JMenuItem chosen = (JMenuItem) items[j];
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							chosen.doClick();
						}
					});
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + menu + " > " + item);
	}

	/** Runs the work on the event thread and waits for it. */
	public static void onEdt(Runnable work) throws Exception {
		SwingUtilities.invokeAndWait(work);
	}

	/** The first component of the type whose text contains the text (any text with null). */
	public static Component find(Container c, Class type, String text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && (text == null || contains(textOf(children[i]), text)))
				return children[i];
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		if (c instanceof JLabel)
			return ((JLabel) c).getText();
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if (c instanceof JTextComponent)
			return ((JTextComponent) c).getText();
		return c.getName();
	}

	private static boolean contains(String t, String text) {
		return t != null && t.indexOf(text) >= 0;
	}
}
