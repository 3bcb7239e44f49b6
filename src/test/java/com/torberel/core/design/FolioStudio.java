/*
 * Sets up for the folio tests a studio with a fresh home, an install folder whose lab.zip holds
 * lab 2 with one 8 x 10 print size and a folio catalog of two proof book templates, and servers on
 * the loopback. start must run first; it keeps the lab server, its folder, the main window and a
 * new project of three solid-colour images in static fields that the tests read. labArchive builds
 * the archive from LAB, CATALOG and template parts that template packs as nested zips, and
 * openWizard, press and button drive the Folio Design wizard from the test thread by polling.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImportInstance;
import com.torberel.client.LabRegistry;
import com.torberel.testing.Ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import labserver.LabServer;

/**
 * A studio installed for a lab with a folio catalog: lab.zip in the install folder holds the lab
 * (lab 2 of the lab server replacement, which runs on the loopback as the lab setting) and a
 * catalog of one proof book in 8 x 10 with one or two images a page; the program started on a new
 * data folder with a project of three images open.
 */
class FolioStudio {

	static LabServer labServer;
	static File labServerDir;
	static ImageMain main;
	static ImageProject project;

	static void start() throws Exception {
		Ui.newHome();
		File install = Files.createTempDirectory("install").toFile();
		// The install property names the new folder, and lab.zip is written into it before the
		// servers and the main window start.
		System.setProperty("torberel.install", install.getPath());
		labArchive(new File(install, "lab.zip"));
		Ui.startServers(0);
		labServer = Ui.labServer;
		labServerDir = Ui.labDir;
		main = Ui.showMain();
		// Lab 2 is the lab written into lab.zip, so its print size and catalog are what the wizard
		// offers.
		project = ImageProject.createNewProject("Lee Portraits", LabRegistry.getInstance().getLab("2"));
		File folder = Files.createTempDirectory("shoot").toFile();
		ImportInstance shoot = new ImportInstance(folder);
		project.addImportInstance(shoot);
		Color[] colors = { Color.red, Color.green, Color.blue };
		// Three 90 x 60 JPEGs, red, green and blue, named p0 to p2 in that order; tests rely on
		// these names and colours.
		for (int i = 0; i < colors.length; i++)
			project.importImageNamed(Ui.jpeg(folder, "p" + i + ".jpg", 90, 60, colors[i]), "p" + i + ".jpg", shoot.getTimeStamp());
		// Imports run on a queue; this waits up to 200 x 50 ms = 10 s for it to finish and goes on
		// without failing if it does not.
		for (int i = 0; i < 200 && !project.getImportQueue().isFinished(); i++)
			Thread.sleep(50);
		Ui.onEdt(() -> main.openProject(project));
	}

	/** Composites > Folio Design..., and the wizard's frame once its first page, with the name field, is built. */
	static Window openWizard() throws Exception {
		Ui.clickMenu(main, "Folio Design");
		Window w = Ui.waitForWindow("Folio Design");
		// The frame appears before its first page is built, so this polls up to 300 x 100 ms = 30
		// s for the name field before returning.
		for (int i = 0; i < 300 && Ui.find(w, JTextField.class, null) == null; i++)
			Thread.sleep(100);
		return w;
	}

	/** Waits up to 30 s for the button of exactly the text to be enabled, and presses it. */
	static void press(Window w, String text) throws Exception {
		JButton b = null;
		// The button is looked up again on each pass because a page change replaces components;
		// the loop ends once it is found, enabled and showing.
		for (int i = 0; i < 300 && (b == null || !b.isEnabled() || !b.isShowing()); i++) {
			Thread.sleep(100);
			b = button(w, text);
		}
		// After 30 s with no enabled button the test fails here; a found and enabled but hidden
		// button still passes this check.
		if (b == null || !b.isEnabled())
			throw new AssertionError("no enabled button " + text);
		final JButton button = b;
		// invokeLater does not wait, so a click that opens a modal dialog cannot block the test
		// thread; callers wait for the outcome themselves.
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			// The search is depth-first in component order and the text must match exactly, so the
			// first match in that order is returned.
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			JButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The lab's single print size has id 8x10, the productid the catalog's templates refer to.
	 */
	static final String LAB = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lab><lab-id>2</lab-id><lab-name>Loopback Photo Lab</lab-name>"
			+ "<lab-number>2</lab-number><lab-address>loopback-lab</lab-address><local-port>-1</local-port>"
			+ "<max-upload-size>2000000000</max-upload-size><print-sizes>"
			+ "<print-size><id>8x10</id><description>8 x 10</description><width>8</width><height>10</height><price>3.50</price></print-size>"
			+ "</print-sizes></lab>";

	/**
	 * Two templates of product type 1 in 8 x 10: Classic uses folder one and Pair uses folder two,
	 * the folder names labArchive writes the parts under.
	 */
	static final String CATALOG = "<?xml version=\"1.0\"?>\n<folio-catalog><portfolio type=\"rendered\" image-quality=\"90\"/>"
			+ "<product-set><product-type iden=\"1\" name=\"Proof Book\"/></product-set><portfolio-templates>"
			+ "<portfolio-template type=\"1\" productid=\"8x10\" file=\"one\" size=\"8 x 10\" cover=\"yes\">Classic</portfolio-template>"
			+ "<portfolio-template type=\"1\" productid=\"8x10\" file=\"two\" size=\"8 x 10\" cover=\"yes\">Pair</portfolio-template>"
			+ "</portfolio-templates><portfolio-services><portfolio-service type=\"1\" group=\"Finish\">"
			+ "<service-option id=\"11\" seq=\"1\">Lustre</service-option><service-option id=\"12\" seq=\"2\">Gloss</service-option>"
			+ "</portfolio-service></portfolio-services><portfolio-optionals><proof-borders type=\"1\"/><proof-captions type=\"1\"/>"
			+ "<proof-grouping type=\"1\"/></portfolio-optionals></folio-catalog>";

	/** The lab archive: lab.xml, folio_catalog.xml and the templates' sheet and cover. */
	static void labArchive(File file) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		entry(zip, "lab.xml", LAB.getBytes("UTF-8"));
		entry(zip, "folio_catalog.xml", CATALOG.getBytes("UTF-8"));
		// Areas are fractions of the page as x, y, width, height: one has a single area inset by
		// 0.1, two stacks two areas of height 0.4 at y 0.05 and 0.55, leaving 0.05 above and below
		// and 0.1 between.
		double[][] one = { { 0.1, 0.1, 0.8, 0.8 } }, two = { { 0.1, 0.05, 0.8, 0.4 }, { 0.1, 0.55, 0.8, 0.4 } };
		entry(zip, "folio_catalog/one/sheet.lpt", template(8, 10, one, Color.white));
		entry(zip, "folio_catalog/one/cover.lpt", template(8, 10, one, Color.lightGray));
		entry(zip, "folio_catalog/two/sheet.lpt", template(8, 10, two, Color.white));
		// Both covers use the single area of one, whatever the sheet holds.
		entry(zip, "folio_catalog/two/cover.lpt", template(8, 10, one, Color.lightGray));
		zip.close();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	/** A template part (.lpt): template.xml with a background and the image areas, and thumb.jpg. */
	static byte[] template(double width, double height, double[][] areas, Color color) throws Exception {
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n<DigitalTemplate><ID>1</ID><Description></Description><Version>1.6</Version>");
		xml.append("<TemplateWidth>").append(width).append("</TemplateWidth><TemplateHeight>").append(height).append("</TemplateHeight>");
		// Layer 0 is the background, covering the whole page in the given colour and holding no
		// image; the image areas follow as gray layers numbered from 1, each holding an image.
		xml.append(layer(0, new double[] { 0, 0, 1, 1 }, color, false));
		for (int i = 0; i < areas.length; i++)
			xml.append(layer(i + 1, areas[i], Color.gray, true));
		xml.append("</DigitalTemplate>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		entry(zip, "template.xml", xml.toString().getBytes("UTF-8"));
		// The thumbnail is a 40 x 50 JPEG of the background colour, written into a new temporary
		// folder and read back as bytes.
		File thumb = Ui.jpeg(Files.createTempDirectory("thumb").toFile(), "thumb.jpg", 40, 50, color);
		entry(zip, "thumb.jpg", Files.readAllBytes(thumb.toPath()));
		zip.close();
		// A .lpt part is itself a zip, returned as bytes so labArchive can store it as one entry
		// of lab.zip.
		return bytes.toByteArray();
	}

	private static String layer(int sequence, double[] r, Color c, boolean holdsImage) {
		// MaxX and MaxY are the far edges, the sums of x and width and of y and height: for the
		// area 0.1, 0.55, 0.8, 0.4 about 0.9 and 0.95.
		return "<Layer><LayerType>type-image</LayerType><X>" + r[0] + "</X><Y>" + r[1] + "</Y><Width>" + r[2] + "</Width><Height>" + r[3]
				+ "</Height><MaxX>" + (r[0] + r[2]) + "</MaxX><MaxY>" + (r[1] + r[3]) + "</MaxY><LayerRotation>0</LayerRotation><ColorR>" + c.getRed()
				+ "</ColorR><ColorG>" + c.getGreen() + "</ColorG><ColorB>" + c.getBlue() + "</ColorB><ColorA>255</ColorA><Opacity>1.0</Opacity>"
				+ "<Sequence>" + sequence + "</Sequence><ImageArea><ImageX>0</ImageX><ImageY>0</ImageY><ImageWidth>1</ImageWidth>"
				+ "<ImageHeight>1</ImageHeight><HoldsImage>" + holdsImage + "</HoldsImage></ImageArea></Layer>";
	}
}
