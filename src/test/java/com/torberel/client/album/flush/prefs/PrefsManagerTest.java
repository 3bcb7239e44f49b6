/*
 * Two separate PrefsManager instances are built with the same ruler, Photoshop and saving
 * controllers. The first loads an empty Prefs element to get defaults, takes three changed values,
 * and saves them into a new DOM document written to a temporary file. The second parses that file
 * and must return the changed values plus an untouched default.
 */
package com.torberel.client.album.flush.prefs;

import static org.junit.Assert.assertEquals;

import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.XmlDocument;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The designer preferences, saved into a crimson document and written to a file, are read back
 * by new models.
 */
public class PrefsManagerTest {

	/**
	 * Writer and reader are built the same way, so the keys saved by one are registered in the
	 * other.
	 */
	private static PrefsManager newManager() {
		PrefsManager m = new PrefsManager();
		m.register(new RulerPrefsController());
		m.register(new PhotoshopPrefsController());
		m.register(new SavingPrefsController());
		return m;
	}

	@Test
	public void savedPreferencesAreReadBack() throws Exception {
		Document empty = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		PrefsManager first = newManager();
		// An element with no children leaves every value at its default, for example DefaultDPI
		// 250.
		first.load(empty.createElement("Prefs"));
		assertEquals(new Integer(250), first.getValue("PhotoshopPrefs", "DefaultDPI"));
		first.setValue("PhotoshopPrefs", "DefaultDPI", new Integer(300));
		first.setValue("RulerPrefs", "Value", new Double(2.5));
		first.setValue("SavePrefs", "EnableAlignmentVerification", Boolean.FALSE);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Prefs");
		doc.appendChild(root);
		first.save(doc, root);
		File file = File.createTempFile("prefs", ".xml");
		OutputStream out = new FileOutputStream(file);
		((XmlDocument) doc).write(out);
		out.close();

		PrefsManager second = newManager();
		second.load(XmlUtils.parseXml(file).getDocumentElement());
		assertEquals(new Integer(300), second.getValue("PhotoshopPrefs", "DefaultDPI"));
		assertEquals(new Double(2.5), second.getValue("RulerPrefs", "Value"));
		assertEquals(Boolean.FALSE, second.getValue("SavePrefs", "EnableAlignmentVerification"));
		// Ruler was never changed, and the reader still gives TRUE for it alongside the three
		// changed values.
		assertEquals(Boolean.TRUE, second.getValue("RulerPrefs", "Ruler"));
		file.delete();
	}
}
