/*
 * The test points the program's data folder at a new temporary directory, then takes the
 * preference pages the PrefsManager shows once attached and changes their controls as a user
 * would. It finds those controls by walking each page's Swing component tree and matching action
 * commands or the key stored on a text field's Document. It checks the manager's values, saves,
 * makes further changes without saving, and reloads. AppSettings and the still-open controls must
 * then report the saved entries, and the unsaved changes must be gone.
 */
package com.torberel.client.album.flush.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.utils.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The designer's preference pages as the Preferences dialog gets them from the PrefsManager:
 * values entered on the pages are saved with the settings and come back after a new start, and
 * the pages then show them. The image aligner's "don't show again" choices are kept the same way.
 */
public class DesignerPrefsPagesTest {

	@BeforeClass
	public static void useTemporaryDataFolder() throws Exception {
		// The home property is set to an empty directory before any test touches AppSettings, so
		// the settings saved and reloaded here start from a folder with nothing earlier in it.
		System.setProperty("torberel.home", Files.createTempDirectory("prefs-pages").toString());
	}

	/** Other tests in this JVM find the designer preferences at their defaults again. */
	@AfterClass
	public static void restoreDefaults() {
		AppSettings.getPrefsManager().refresh();
		// The save comes after the refresh, so the refreshed values overwrite the entries this
		// test stored in the temporary folder.
		AppSettings.save();
	}

	/**
	 * Returns the first visible view that is an instance of type, or null when there is none; the
	 * test asserts non-null right after each lookup.
	 */
	private static PrefsPanel page(Class type) {
		for (Iterator i = AppSettings.getPrefsManager().getVisibleViews().iterator(); i.hasNext();) {
			Object view = i.next();
			if (type.isInstance(view))
				return (PrefsPanel) view;
		}
		return null;
	}

	/**
	 * Pre-order walk that adds each child before its descendants, so the list keeps the order that
	 * getComponents gives at each level; fields, button and firstField all rely on that order.
	 */
	private static void collect(Container c, List into) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			into.add(children[i]);
			if (children[i] instanceof Container)
				collect((Container) children[i], into);
		}
	}

	/**
	 * Matches on the action command, not the label, and returns the first match in walk order or
	 * null.
	 */
	private static AbstractButton button(Container page, String key) {
		List all = new ArrayList();
		collect(page, all);
		for (Iterator i = all.iterator(); i.hasNext();) {
			Object c = i.next();
			if (c instanceof AbstractButton && key.equals(((AbstractButton) c).getActionCommand()))
				return (AbstractButton) c;
		}
		return null;
	}

	/** The text fields bound to key, in page order. */
	private static List fields(Container page, String key) {
		List all = new ArrayList();
		collect(page, all);
		List result = new ArrayList();
		for (Iterator i = all.iterator(); i.hasNext();) {
			Object c = i.next();
			// The match uses PrefsPanel.xmlKeyProperty on the field's Document, so one key can
			// match several fields; "Value" on the ruler page gives at least two, and the test
			// takes the second.
			if (c instanceof JTextField && key.equals(((JTextField) c).getDocument().getProperty(PrefsPanel.xmlKeyProperty)))
				result.add(c);
		}
		return result;
	}

	/**
	 * Returns the first JTextField anywhere on the page; on the Photoshop page the later
	 * DefaultDPI check confirms that this field is the DPI field.
	 */
	private static JTextField firstField(Container page) {
		List all = new ArrayList();
		collect(page, all);
		for (Iterator i = all.iterator(); i.hasNext();) {
			Object c = i.next();
			if (c instanceof JTextField)
				return (JTextField) c;
		}
		return null;
	}

	@Test
	public void pagesSaveAndReloadThroughThePrefsManager() {
		PrefsManager manager = AppSettings.getPrefsManager();
		// After attaching with a null argument, the visible views must still contain no null
		// entry, which the next line checks.
		manager.attach(null);
		assertFalse(manager.getVisibleViews().contains(null));
		PrefsPanel ruler = page(RulerGuidesPrefsPanel.class);
		PrefsPanel saving = page(AlignmentPrefsPanel.class);
		PrefsPanel photoshop = page(PhotoshopPrefsPanel.class);
		assertNotNull(ruler);
		assertNotNull(saving);
		assertNotNull(photoshop);

		// the user's entries on the three pages
		firstField(photoshop).setText("300");
		AbstractButton showRuler = button(ruler, "Ruler");
		// The expected state is the opposite of the one read before the click, so the check holds
		// whatever the ruler setting was at the start.
		boolean rulerShown = !showRuler.isSelected();
		showRuler.doClick();
		((JTextField) fields(ruler, "SnapToGridDefaultValue").get(0)).setText("15");
		button(ruler, "DefaultGuides").doClick();
		// This command selects the non-inch unit, so the second "Value" field is a percentage:
		// typing "25" gives 0.25 in the manager and "25.0" on the page after reload.
		button(ruler, "InchesSelected,false").doClick();
		JTextField percent = (JTextField) fields(ruler, "Value").get(1);
		percent.setText("25");
		AbstractButton verify = button(saving, "EnableAlignmentVerification");
		boolean verifying = !verify.isSelected();
		verify.doClick();
		// This choice is set on the manager directly, because no page control is used for it.
		manager.setValue("ImageAlignerPrefs", "ShowInitialWarning", Boolean.FALSE);

		// Typed text already reaches the manager before any save, arriving as the Integer 300.
		assertEquals(new Integer(300), manager.getValue("PhotoshopPrefs", "DefaultDPI"));
		assertEquals(new Double(0.25), manager.getValue("RulerPrefs", "Value"));
		assertTrue(AppSettings.save());

		// unsaved changes are lost by the new start
		manager.setValue("PhotoshopPrefs", "DefaultDPI", new Integer(72));
		manager.setValue("ImageAlignerPrefs", "ShowInitialWarning", Boolean.TRUE);
		AppSettings.reload();

		assertEquals(300, AppSettings.getExportDpi());
		assertEquals(rulerShown, AppSettings.isShowRuler());
		assertEquals(15, AppSettings.getSnapTolerance());
		assertFalse(AppSettings.isGuideInches());
		assertEquals(0.25, AppSettings.getGuideValue(), 1e-9);
		assertEquals(verifying, AppSettings.isAlignmentVerification());
		assertEquals(Boolean.FALSE, manager.getValue("ImageAlignerPrefs", "ShowInitialWarning"));
		// ShowCancelWarning is never set by the test, so TRUE is what the reload gives for a key
		// left alone.
		assertEquals(Boolean.TRUE, manager.getValue("ImageAlignerPrefs", "ShowCancelWarning"));

		// the open pages show what was read back
		assertEquals("300", firstField(photoshop).getText());
		assertEquals(rulerShown, showRuler.isSelected());
		assertTrue(button(ruler, "InchesSelected,false").isSelected());
		assertEquals("25.0", percent.getText());
		assertEquals(verifying, verify.isSelected());
		manager.detach();
	}
}
