package com.torberel.client.album.flush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImportInstance;
import com.torberel.client.LabRegistry;
import com.torberel.client.registration.Registration;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The composite designer of an open project, used from the main window's Composites menu, the
 * designer tab and the export tab.
 */
public class CompositeDesignerTest {

	static ImageMain main;
	static ImageProject project;
	static TemplateEditor tab;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		LabRegistry.getInstance();
		ImageMain.groupShortcutsEnabled = false; ImageMain.rankingKeysEnabled = false; // TEMP until t5 lands
		Registration.startRegistrationCheck(0);
		Ui.onEdt(() -> main = new ImageMain());
		File folder = Files.createTempDirectory("shoot").toFile();
		project = ImageProject.createNewProject("Portraits", LabRegistry.getInstance().getLab("1"));
		ImportInstance shoot = new ImportInstance(folder);
		project.addImportInstance(shoot);
		project.importImageNamed(jpeg(folder, "a.jpg", Color.red), "a.jpg", shoot.getTimeStamp());
		waitFor(() -> project.getImportQueue().isFinished());
		Ui.onEdt(() -> {
			assertNull(main.openProject(project));
			main.setVisible(true);
		});
		tab = main.getDesignerPanel().getSelectionModel();
	}

	static File jpeg(File dir, String name, Color color) throws Exception {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 60, 40);
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	static AbstractButton button(Container c, String command) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand()))
				return (AbstractButton) child;
			AbstractButton b = child instanceof Container ? button((Container) child, command) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static void press(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void type(Window w, String text) throws Exception {
		JTextField field = (JTextField) Ui.find(w, JTextField.class, null);
		Ui.onEdt(() -> field.setText(text));
	}

	/** Answers the message of the title with OK and gives its text. */
	static void dismiss(String title) throws Exception {
		Window w = Ui.waitForWindow(title);
		Ui.click(w, "OK");
		waitFor(() -> !w.isShowing());
	}

	/** Composites, New Composite... with the name: the tab's new composite. */
	static DigitalTemplatePanel newComposite(String name) throws Exception {
		DigitalTemplatePanel old = tab.getComposite();
		SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(main, 0, "newcomposite")));
		Window dialog = Ui.waitForWindow("New Composite");
		type(dialog, name);
		Ui.click(dialog, "Create Composite");
		waitFor(() -> tab.getComposite() != old && tab.getComposite() != null);
		return tab.getComposite();
	}

	/** The tab's Save; the first save's hint about ordering is told not to come again. */
	static void save() throws Exception {
		boolean hint = AppSettings.isShowPlaceOrderHint();
		press(button(main, "savecomposite"));
		if (hint) {
			Window w = Ui.waitForWindow("Place Order");
			JCheckBox again = (JCheckBox) Ui.find(w, JCheckBox.class, "Don't show");
			Ui.onEdt(() -> again.setSelected(true));
			Ui.click(w, "OK");
		}
		waitFor(() -> !tab.getComposite().isModified());
		Ui.onEdt(() -> {});
	}

	/** A project photo dropped on the composite at the point. */
	static void drop(DigitalTemplatePanel c, ImageItem photo, Point p) throws Exception {
		ArrayList items = new ArrayList();
		items.add(photo);
		ImageSlot area = c.layerAt(p).getFirstArea();
		Ui.onEdt(() -> c.onImagesDropped(items, p));
		waitFor(() -> area.getPicture() == photo);
	}

	static Point center(DigitalTemplatePanel c) {
		return new Point(c.getWidth() / 2, c.getHeight() / 2);
	}

	@Test(timeout = 120000)
	public void newCompositeChecksItsNameAndStartsWithAWhiteBackground() throws Exception {
		SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(main, 0, "newcomposite")));
		Window dialog = Ui.waitForWindow("New Composite");
		type(dialog, " ");
		Ui.click(dialog, "Create Composite");
		dismiss("Enter Name");
		type(dialog, "Class/Photo");
		Ui.click(dialog, "Create Composite");
		dismiss("No Special Characters");
		type(dialog, "A");
		Ui.click(dialog, "Create Composite");
		dismiss("Choose Different Name");
		type(dialog, "Class Photo");
		Ui.click(dialog, "Create Composite");
		waitFor(() -> tab.getComposite() != null && "Class Photo".equals(tab.getComposite().getDescription()));

		DigitalTemplatePanel c = tab.getComposite();
		assertSame(main.getDesignerPanel(), main.getTabbedPane().getSelectedComponent());
		assertEquals(1, c.getLayers().size());
		Layer background = (Layer) c.getLayers().get(0);
		assertEquals(new Rectangle2D.Double(0, 0, 1, 1), background.getBaseBounds());
		assertEquals(Color.white, background.getColorValue());
		assertEquals(10.0, c.getTemplateWidth(), 0);
		assertEquals(8.0, c.getTemplateHeight(), 0);
		assertEquals(new File(project.getProjectDir(), "Templates"), c.getDirectory().getParentFile());
		assertTrue(button(main, "savecomposite").isEnabled());
	}

	/** The composite's tile in the Saved tab of the panel, double-clicked. */
	static void reopen(ThumbnailBrowser saved, String name) throws Exception {
		ArrayList composites = project.getCompositeGroup().getImages();
		waitFor(() -> saved.count() == composites.size());
		int index = composites.indexOf(project.getImageByKey(name + ".comp"));
		Component tile = (Component) saved.thumbnails.get(index);
		Ui.onEdt(() -> tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
	}

	@Test(timeout = 120000)
	public void saveSaveAsAndReopen() throws Exception {
		DigitalTemplatePanel c = newComposite("Family");
		drop(c, project.getImageByKey("a.jpg"), center(c));
		save();
		File first = c.getDirectory();
		assertTrue(new File(first, "template.xml").isFile());
		assertTrue(new File(first, "lowRes.jpg").isFile());
		ImageItem family = project.getImageByKey("Family.comp");
		assertNotNull(family);
		assertTrue(family.isComposite());
		assertTrue(project.getCompositeGroup().getImages().contains(family));
		assertEquals(c.getImageDataId(), family.getKey());

		press(button(main, "savecompositeas"));
		Window name = Ui.waitForWindow("Enter Name");
		type(name, "Family Copy");
		Ui.click(name, "OK");
		waitFor(() -> project.getImageByKey("Family Copy.comp") != null && !tab.getComposite().isModified());
		Ui.onEdt(() -> {});
		File second = tab.getComposite().getDirectory();
		assertFalse(first.equals(second));
		assertTrue(new File(second, "template.xml").isFile());
		assertTrue(new File(second, "lowRes.jpg").isFile());
		assertTrue(new File(first, "template.xml").isFile());

		reopen(main.getDesignerPanel().getToolState(), "Family");
		waitFor(() -> "Family".equals(tab.getComposite().getDescription()));
		DigitalTemplatePanel again = tab.getComposite();
		assertEquals(first, again.getDirectory());
		assertEquals(1, again.getLayers().size());
		assertEquals("a.jpg", again.layerAt(center(again)).getFirstArea().getPicture().getName());
		assertFalse(again.isModified());
	}
}
