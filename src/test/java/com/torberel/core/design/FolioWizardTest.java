/*
 * Drives the Folio Design wizard on FolioStudio's shared studio and checks what it writes in the
 * project's Folios and Folio Orders folders and in the lab server's orders folder. The wizard
 * builds its pages asynchronously, so the helpers poll from the test thread: waitFor and
 * waitForDesignPage hold until a page's components exist, create and toOrderPage walk the pages in
 * order (name, groups, design, image options, order method), and combo picks design-page combos by
 * their place in the component tree. The tests share one project, so each uses its own product
 * name, since an existing name cannot be created again.
 */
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
		// The first text field found in the wizard is the product name field of its first page.
		JTextField field = (JTextField) Ui.find(w, JTextField.class, null);
		Ui.type(field, name);
		// postActionEvent fires the field's Enter action on the event thread.
		Ui.onEdt(() -> field.postActionEvent());
	}

	/** Waits for the component, then for the click that shows its page to end. */
	private static void waitFor(Window w, Class type, String text) throws Exception {
		for (int i = 0; i < 300 && Ui.find(w, type, text) == null; i++)
			Thread.sleep(100);
		assertNotNull("no " + text, Ui.find(w, type, text));
		// Running an empty task on the event thread lets the queued page change finish before the
		// test reads the page.
		Ui.onEdt(() -> {});
	}

	/** Waits for the design page and for its page sizes, which the page loads as it is entered. */
	private static void waitForDesignPage(Window w) throws Exception {
		waitFor(w, JLabel.class, "Images Per Page");
		// The size combo, index 1, has no selection until the page has loaded its sizes; waiting
		// for one keeps choose from acting on a page not yet filled.
		for (int i = 0; i < 300 && combo(w, 1).getSelectedItem() == null; i++)
			Thread.sleep(100);
	}

	/** A new product of the project's images, one or two a page, with or without borders, on the order page. */
	private static Window toOrderPage(String name, String perPage, boolean borders) throws Exception {
		Window w = FolioStudio.openWizard();
		create(w, name);
		FolioStudio.press(w, "Next");
		// The > button moves the project's groups into the product; Next on the groups page stays
		// disabled until a group is picked.
		FolioStudio.press(w, ">");
		FolioStudio.press(w, "Next");
		waitForDesignPage(w);
		choose(w, 2, perPage);
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Image Options...");
		if (borders)
			Ui.click(w, "Image Borders");
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Order Method...");
		return w;
	}

	/** Picks the item of the text in the design page's combo (0 style, 1 size, 2 images per page, 3 template). */
	private static void choose(Window w, int combo, String text) throws Exception {
		JComboBox box = combo(w, combo);
		Ui.onEdt(() -> {
			// Items are compared by their string form; with no match the selection stays as it
			// was, and with duplicates the last match wins.
			for (int i = 0; i < box.getItemCount(); i++)
				if (text.equals(String.valueOf(box.getItemAt(i))))
					box.setSelectedIndex(i);
		});
	}

	/**
	 * Combos are counted depth-first in component order, so the index follows the design page's
	 * layout: 0 style, 1 size, 2 images per page, 3 template.
	 */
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

	/** Creates the product and opens its cover designer with the design page's Customize. */
	private static CoverDesigner openCoverDesigner(Window w, String name) throws Exception {
		create(w, name);
		FolioStudio.press(w, "Next");
		FolioStudio.press(w, ">");
		FolioStudio.press(w, "Next");
		FolioStudio.press(w, "Customize");
		CoverDesigner designer = null;
		// The cover designer is its own window, found by type among all windows once showing;
		// after 30 s without it null is returned.
		for (int i = 0; i < 300 && designer == null; i++) {
			Thread.sleep(100);
			for (Window x : Window.getWindows())
				if (x instanceof CoverDesigner && x.isShowing())
					designer = (CoverDesigner) x;
		}
		return designer;
	}

	private static File product(String name) {
		return new File(new File(FolioStudio.project.getProjectDir(), "Folios"), name);
	}

	@Test
	public void walksTheFiveSteps() throws Exception {
		Window w = FolioStudio.openWizard();
		waitFor(w, JLabel.class, "Select Existing or Create New");
		assertTrue("opens at its 760 x 620, not " + w.getSize(), w.getWidth() >= 760 && w.getHeight() >= 620);
		JTextField field = (JTextField) Ui.find(w, JTextField.class, null);
		// An empty name must leave Create disabled.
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
		waitForDesignPage(w);
		assertEquals("8 x 10", String.valueOf(combo(w, 1).getSelectedItem()));
		// Choosing 2 images per page must switch the template to Pair, the catalog's template with
		// two areas.
		choose(w, 2, "2");
		assertEquals("Pair", String.valueOf(combo(w, 3).getSelectedItem()));
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Image Options...");
		JButton lineStyle = FolioStudio.button(w, "Line Style");
		// Line Style stays disabled until borders are on; after both clicks the empty event-thread
		// task lets them take effect before the checks.
		assertFalse(lineStyle.isEnabled());
		Ui.click(w, "Image Borders");
		Ui.click(w, "Image Captions");
		Ui.onEdt(() -> { });
		assertTrue("borders on: their line style can be set", lineStyle.isEnabled());
		assertTrue("captions on: group captions can be set", ((JCheckBox) Ui.find(w, JCheckBox.class, "Group Captions")).isEnabled());
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Order Method...");
		FolioStudio.press(w, "Cancel");
		Ui.waitForClose("Folio Design");
		// Cancel still leaves digital-layout.xml with the choices made: the All Images group with
		// its space written as +, borders and captions on, and the Pair template spanning 2.
		String layout = new String(Files.readAllBytes(new File(product("Lee Proofs"), "digital-layout.xml").toPath()), "UTF-8");
		assertTrue(layout, layout.contains("<group name=\"All+Images\"/>"));
		assertTrue(layout, layout.contains("image-borders=\"true\" image-caption=\"true\""));
		assertTrue(layout, layout.contains("name=\"Pair\"") && layout.contains("span=\"2\""));
	}

	@Test
	public void generatesThePortfolioAndReadsItBack() throws Exception {
		Window w = toOrderPage("Smith Book", "1", true);
		File folio = product("Smith Book");
		// the preview: the first sheet shows the first image (red)
		for (int i = 0; i < 300 && !FolioStudio.button(w, "Order").isEnabled(); i++)
			Thread.sleep(100);
		// Order enables once the preview is made; with one image a page, sheets[0]'s thumbnail
		// must be red at its centre, the colour of p0.
		File[] sheets = new File(folio, "work").listFiles((d, n) -> n.startsWith("layout.") && n.endsWith(".sheet"));
		java.awt.image.BufferedImage preview = javax.imageio.ImageIO.read(new File(sheets[0], "thumb.jpg"));
		assertTrue(Ui.near(java.awt.Color.red, preview.getRGB(preview.getWidth() / 2, preview.getHeight() / 2)));
		// Saving to file puts the order zip in the project's Folio Orders folder, which the checks
		// below read.
		Ui.click(w, "Save order to File");
		FolioStudio.press(w, "Order");
		Window done = Ui.waitForWindow("Product Generation Succeeded");
		Ui.click(done, "Close");
		FolioStudio.press(w, "Close");
		Ui.waitForClose("Folio Design");
		String layout = new String(Files.readAllBytes(new File(folio, "digital-layout.xml").toPath()), "UTF-8");
		assertTrue(layout, layout.contains("<order iden="));
		assertTrue(new File(folio, "digital-design.xml").exists());
		// cover and three sheets, one image each
		File[] orders = new File(FolioStudio.project.getProjectDir(), "Folio Orders").listFiles((d, n) -> n.startsWith("Smith Book") && n.endsWith(".zip"));
		assertEquals(1, orders.length);
		ZipFile zip = new ZipFile(orders[0]);
		// Page files take the product name and a two-digit index from 00, the cover; 03 is the
		// third sheet and holds p2.jpg, the last image imported.
		for (String page : new String[] { "Smith Book-00.xml", "Smith Book-01.xml", "Smith Book-02.xml", "Smith Book-03.xml", "images/p2.jpg", "order.xml" })
			assertNotNull(page, zip.getEntry(page));
		assertTrue(new String(zip.getInputStream(zip.getEntry("Smith Book-03.xml")).readAllBytes(), "UTF-8").contains("<Image>p2.jpg</Image>"));
		zip.close();

		w = FolioStudio.openWizard();
		Ui.type((JTextField) Ui.find(w, JTextField.class, null), "Smith Book");
		// Typing an existing name disables Create; the three Nexts then walk the saved product to
		// its image options, where the borders chosen earlier must be read back.
		assertFalse("an existing product is not made again", FolioStudio.button(w, "Create").isEnabled());
		FolioStudio.press(w, "Next");
		FolioStudio.press(w, "Next");
		FolioStudio.press(w, "Next");
		waitFor(w, JLabel.class, "Select Image Options...");
		assertTrue("the borders read back", ((JCheckBox) Ui.find(w, JCheckBox.class, "Image Borders")).isSelected());
		FolioStudio.press(w, "Cancel");
		Ui.waitForClose("Folio Design");
	}

	@Test
	public void customizesTheCover() throws Exception {
		Window w = FolioStudio.openWizard();
		CoverDesigner designer = openCoverDesigner(w, "Cover Book");
		assertNotNull("the cover designer opens", designer);
		DigitalTemplatePanel cover = designer.getEditor().getComposite();
		ArrayList dropped = new ArrayList();
		dropped.add(FolioStudio.project.getImageByKey("p1.jpg"));
		// The drop goes straight to the composite's handler on the event thread, with p1.jpg at
		// the composite's centre point.
		Ui.onEdt(() -> cover.onImagesDropped(dropped, new Point(cover.getWidth() / 2, cover.getHeight() / 2)));
		FolioStudio.press(designer, "Save & Close");
		// The designer closes after the save, so the test polls up to 30 s for it to hide.
		for (int i = 0; i < 300 && designer.isShowing(); i++)
			Thread.sleep(100);
		FolioStudio.press(w, "Cancel");
		Ui.waitForClose("Folio Design");
		// The edited cover is kept in the product's work folder as exactly one design.*.cover
		// folder whose template.xml names the dropped image.
		File[] covers = new File(product("Cover Book"), "work").listFiles((d, n) -> n.startsWith("design.") && n.endsWith(".cover"));
		assertEquals(1, covers.length);
		String template = new String(Files.readAllBytes(new File(covers[0], "template.xml").toPath()), "UTF-8");
		assertTrue(template, template.contains("p1.jpg"));
		// the product keeps the customized cover as a folder of its layers
		File[] saved = product("Cover Book").listFiles((d, n) -> n.startsWith("design.") && n.endsWith(".cover"));
		assertEquals(1, saved.length);
		template = new String(Files.readAllBytes(new File(saved[0], "template.xml").toPath()), "UTF-8");
		assertTrue(template, template.contains("p1.jpg"));
	}

	@Test
	public void keepsTheCoverOpenWhenItCannotBeSaved() throws Exception {
		Window w = FolioStudio.openWizard();
		CoverDesigner designer = openCoverDesigner(w, "Blocked Book");
		// a folder stands where the cover's thumbnail is written
		File thumb = designer.getEditor().getComposite().getThumbFile();
		thumb.delete();
		assertTrue(thumb.mkdir());
		FolioStudio.press(designer, "Save & Close");
		Ui.click(Ui.waitForWindow("Could Not Save"), "OK");
		Ui.onEdt(() -> { });
		assertTrue("the cover stays open with its work", designer.isShowing());
		// Removing the folder lets the second save succeed and close the designer.
		assertTrue(thumb.delete());
		FolioStudio.press(designer, "Save & Close");
		for (int i = 0; i < 300 && designer.isShowing(); i++)
			Thread.sleep(100);
		assertFalse("saved, it closes", designer.isShowing());
		FolioStudio.press(w, "Cancel");
		Ui.waitForClose("Folio Design");
	}

	@Test
	public void uploadsTheOrderToTheLab() throws Exception {
		Window w = toOrderPage("Lab Book", "2", false);
		Ui.click(w, "Upload order to Lab");
		FolioStudio.press(w, "Order");
		Window done = Ui.waitForWindow("Product Order");
		Ui.click(done, "Close");
		FolioStudio.press(w, "Close");
		Ui.waitForClose("Folio Design");
		// The lab server keeps one folder per received order, each with order.zip; exactly one is
		// expected because no other test in the class uploads.
		File[] received = new File(FolioStudio.labServerDir, "orders").listFiles();
		assertEquals(1, received.length);
		ZipFile zip = new ZipFile(new File(received[0], "order.zip"));
		assertNotNull(zip.getEntry("order.xml"));
		// With two images a page the three images fill two sheets after the cover, so the last
		// page file is 02.
		assertNotNull(zip.getEntry("Lab Book-02.xml"));
		zip.close();
	}
}
