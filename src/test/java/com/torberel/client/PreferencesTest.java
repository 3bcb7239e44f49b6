package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Setup → Preferences as a person uses it: settings changed on several pages are in use once the
 * dialog is saved, and a new start reads them back.
 */
public class PreferencesTest {

	private static ImageMain main;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		Ui.onEdt(new Runnable() {
			public void run() {
				main = new ImageMain();
			}
		});
	}

	/** Shows the page of the open Preferences dialog whose entry in the tree reads the text. */
	private static Container page(Window prefs, final String name) throws Exception {
		final JTree tree = (JTree) Ui.find(prefs, JTree.class, null);
		final Container[] page = new Container[1];
		Ui.onEdt(new Runnable() {
			public void run() {
				for (int row = 0; row < tree.getRowCount(); row++) {
					if (name.equals(tree.getPathForRow(row).getLastPathComponent().toString())) {
						tree.setSelectionRow(row);
						page[0] = (Container) ((javax.swing.tree.DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
					}
				}
			}
		});
		assertNotNull(name, page[0]);
		return page[0];
	}

	private static AbstractButton named(Container c, String name) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && name.equals(children[i].getName()))
				return (AbstractButton) children[i];
			if (children[i] instanceof Container) {
				AbstractButton found = named((Container) children[i], name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void settingsOfSeveralPagesAreUsedAndKept() throws Exception {
		Ui.clickMenu(main, "Preferences");
		Window prefs = Ui.waitForWindow("Preferences");
		final AbstractButton noFade = named(page(prefs, "SlideShow"), "NoTrans");
		final boolean resolutionCheck = AppSettings.isResolutionCheckSupported();
		final AbstractButton warnings = (AbstractButton) Ui.find(page(prefs, "Images"), AbstractButton.class, "Show resolution warnings");
		Ui.onEdt(new Runnable() {
			public void run() {
				noFade.doClick();
				warnings.doClick();
			}
		});
		Ui.click(prefs, "Save & Close");
		for (int i = 0; i < 100 && prefs.isShowing(); i++)
			Thread.sleep(100);
		assertFalse(prefs.isShowing());
		assertEquals("no-fade", AppSettings.getSlideShowTransition());
		assertEquals(!resolutionCheck, AppSettings.isResolutionCheckSupported());

		AppSettings.reload();
		assertEquals("no-fade", AppSettings.getSlideShowTransition());
		assertEquals(!resolutionCheck, AppSettings.isResolutionCheckSupported());
	}
}
