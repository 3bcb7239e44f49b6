package com.torberel.core.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.testing.Ui;

import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Composites > Folio Design... on a project of a lab with a folio catalog: the wizard's five
 * steps, the portfolio generated and read back, the cover customized, the order uploaded.
 */
public class FolioWizardTest {

	@BeforeClass
	public static void start() throws Exception {
		FolioStudio.start();
	}

	/** Types the product name and presses Enter, as Create does. */
	private static void create(Window w, String name) throws Exception {
		JTextField field = (JTextField) Ui.find(w, JTextField.class, null);
		Ui.type(field, name);
		Ui.onEdt(() -> field.postActionEvent());
	}

	private static void waitFor(Window w, Class type, String text) throws Exception {
		for (int i = 0; i < 300 && Ui.find(w, type, text) == null; i++)
			Thread.sleep(100);
		assertNotNull("no " + text, Ui.find(w, type, text));
	}

	/** A new product of the project's images, one or two a page, on the order page. */
	private static Window toOrderPage(String name, String perPage) throws Exception {
		Window w = FolioStudio.openWizard();
		create(w, name);
		FolioStudio.press(w, "Next");
		FolioStudio.press(w, ">");
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Images Per Page");
		choose(w, 2, perPage);
		FolioStudio.press(w, "Next");
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Order Method...");
		return w;
	}

	/** Picks the item of the text in the design page's combo (0 style, 1 size, 2 images per page, 3 template). */
	private static void choose(Window w, int combo, String text) throws Exception {
		JComboBox box = combo(w, combo);
		Ui.onEdt(() -> {
			for (int i = 0; i < box.getItemCount(); i++)
				if (text.equals(String.valueOf(box.getItemAt(i))))
					box.setSelectedIndex(i);
		});
	}

	private static JComboBox combo(Window w, int n) {
		ArrayList found = new ArrayList();
		collect(w, JComboBox.class, found);
		return (JComboBox) found.get(n);
	}

	private static void collect(java.awt.Container c, Class type, ArrayList found) {
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof java.awt.Container)
				collect((java.awt.Container) child, type, found);
		}
	}

	private static File product(String name) {
		return new File(new File(FolioStudio.project.getProjectDir(), "Folios"), name);
	}

	@Test
	public void walksTheFiveSteps() throws Exception {
		Window w = FolioStudio.openWizard();
		waitFor(w, JLabel.class, "Select Existing or Create New");
		JTextField field = (JTextField) Ui.find(w, JTextField.class, null);
		Ui.type(field, "");
		assertFalse("an empty name is refused", FolioStudio.button(w, "Create").isEnabled());
		Ui.type(field, "Lee Proofs");
		assertTrue(FolioStudio.button(w, "Create").isEnabled());
		Ui.onEdt(() -> field.postActionEvent());
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Project Groups...");
		assertFalse("no groups picked yet", FolioStudio.button(w, "Next").isEnabled());
		FolioStudio.press(w, ">");
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Images Per Page");
		assertEquals("8 x 10", String.valueOf(combo(w, 1).getSelectedItem()));
		choose(w, 2, "2");
		assertEquals("Pair", String.valueOf(combo(w, 3).getSelectedItem()));
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Image Options...");
		assertFalse(FolioStudio.button(w, "Line Style").isEnabled());
		Ui.click(w, "Image Borders");
		Ui.click(w, "Image Captions");
		Ui.onEdt(() -> { });
		assertTrue("borders on: their line style can be set", FolioStudio.button(w, "Line Style").isEnabled());
		assertTrue("captions on: group captions can be set", ((JCheckBox) Ui.find(w, JCheckBox.class, "Group Captions")).isEnabled());
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Order Method...");
		FolioStudio.press(w, "Cancel");
		Ui.waitForClose("Folio Design");
		String layout = new String(Files.readAllBytes(new File(product("Lee Proofs"), "digital-layout.xml").toPath()), "UTF-8");
		assertTrue(layout, layout.contains("<group name=\"All+Images\"/>"));
		assertTrue(layout, layout.contains("image-borders=\"true\" image-caption=\"true\""));
		assertTrue(layout, layout.contains("name=\"Pair\"") && layout.contains("span=\"2\""));
	}
}
