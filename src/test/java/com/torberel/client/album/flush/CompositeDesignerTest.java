/*
 * Tests the composite designer on one shared project holding a single red image, opened after the
 * welcome dialog is cancelled. The helpers act as a user would. newComposite goes through the New
 * Composite dialog, save answers the one-time ordering hint, and drop places the image in the
 * layer under a point. openInWindow opens a saved composite in the separate designer window, and
 * drawLayer draws a layer with the add-layer tool. waitFor polls a condition and then drains the
 * event thread, so each check reads settled state. A composite made by one test is still in the
 * project, and in tab, when the next test begins.
 */
package com.torberel.client.album.flush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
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
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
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
	/**
	 * Set once in start and shared by every test. tab is the designer tab's editor, whose current
	 * composite the helpers read and replace.
	 */
	static TemplateEditor tab;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		// The welcome dialog is cancelled first, so the main window has no project before this one
		// is made.
		Ui.click(Ui.startProgram(), "Cancel");
		main = ImageMain.instance;
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", Color.red);
		project = Ui.newProject(main, "Portraits", shoot);
		tab = main.getDesignerPanel().getSelectionModel();
	}

	/** Waits for the condition, then for the event that made it true to end. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms up to 300 times, about 30 s. Unlike the other pollers in these tests,
		// it fails the test itself if the condition is still false.
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
		Ui.onEdt(() -> {});
	}

	/**
	 * Finds a button by its action command rather than its text, depth-first. The first match
	 * wins, and null is returned if none matches.
	 */
	public static AbstractButton button(Container c, String command) {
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
		// doClick runs later on the event thread, so press returns before the click's dialogs
		// appear and a modal one cannot hold up the test.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void type(Window w, String text) throws Exception {
		// Types into the first text field found in the window.
		JTextField field = (JTextField) Ui.find(w, JTextField.class, null);
		Ui.onEdt(() -> field.setText(text));
	}

	/** Answers the message of the title with OK and gives its text. */
	static void dismiss(String title) throws Exception {
		Window w = Ui.waitForWindow(title);
		Ui.click(w, "OK");
		// Fails the test if the message is still showing after about 30 s.
		waitFor(() -> !w.isShowing());
	}

	/** Composites, New Composite... with the name: the tab's new composite. */
	static DigitalTemplatePanel newComposite(String name) throws Exception {
		// The old composite is kept to tell the new one apart. If the old one has unsaved changes,
		// the action first asks whether to save, and Don't Save drops those changes.
		DigitalTemplatePanel old = tab.getComposite();
		// The newcomposite command is sent to the main window later on the event thread, because
		// it opens modal dialogs.
		SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(main, 0, "newcomposite")));
		if (old != null && old.isModified())
			Ui.click(Ui.waitForWindow("Save Composite?"), "Don't Save");
		Window dialog = Ui.waitForWindow("New Composite");
		type(dialog, name);
		Ui.click(dialog, "Create Composite");
		waitFor(() -> tab.getComposite() != old && tab.getComposite() != null);
		return tab.getComposite();
	}

	/** The tab's Save; the first save's hint about ordering is told not to come again. */
	static void save() throws Exception {
		// The hint setting is read before the click. Once the box is ticked, later saves skip the
		// dialog, and the save counts as done when the composite reports no unsaved changes.
		boolean hint = AppSettings.isShowPlaceOrderHint();
		press(button(main, "savecomposite"));
		if (hint) {
			Window w = Ui.waitForWindow("Place Order");
			JCheckBox again = (JCheckBox) Ui.find(w, JCheckBox.class, "Don't show");
			Ui.onEdt(() -> again.setSelected(true));
			Ui.click(w, "OK");
		}
		waitFor(() -> !tab.getComposite().isModified());
	}

	/** A project photo dropped on the composite at the point. */
	static void drop(DigitalTemplatePanel c, ImageItem photo, Point p) throws Exception {
		ArrayList items = new ArrayList();
		items.add(photo);
		// The slot is read from the layer under the point before the drop, so the wait checks that
		// this exact slot holds the photo.
		ImageSlot area = c.layerAt(p).getFirstArea();
		Ui.onEdt(() -> c.onImagesDropped(items, p));
		waitFor(() -> area.getPicture() == photo);
	}

	static Point center(DigitalTemplatePanel c) {
		// Integer centre of the panel; for example, 801 by 641 gives (400, 320).
		return new Point(c.getWidth() / 2, c.getHeight() / 2);
	}

	@Test(timeout = 120000)
	public void newCompositeChecksItsNameAndStartsWithAWhiteBackground() throws Exception {
		SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(main, 0, "newcomposite")));
		Window dialog = Ui.waitForWindow("New Composite");
		// Three names are refused in turn, each with its own message dialog. The New Composite
		// dialog stays open throughout, so each next name is typed into the same dialog.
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
		// The background's base bounds cover the page as fractions from 0 to 1 each way, and the
		// composite's folder sits directly under the project's Templates folder.
		assertEquals(new Rectangle2D.Double(0, 0, 1, 1), background.getBaseBounds());
		assertEquals(Color.white, background.getColorValue());
		assertEquals(10.0, c.getTemplateWidth(), 0);
		assertEquals(8.0, c.getTemplateHeight(), 0);
		assertEquals(new File(project.getProjectDir(), "Templates"), c.getDirectory().getParentFile());
		assertTrue(button(main, "savecomposite").isEnabled());
	}

	/** The composite's tile in the Saved tab of the panel, double-clicked. */
	static void reopen(ThumbnailBrowser saved, String name) throws Exception {
		// The Saved tab shows the composite group's images in order, so the tile's index is the
		// index of name.comp in that list. The method first waits until there is one tile per
		// composite, then sends a double-click as a released event with a click count of 2.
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
		// A save writes template.xml and lowRes.jpg into the composite's folder and adds name.comp
		// as a composite image, keyed by the composite's image data id.
		assertTrue(new File(first, "template.xml").isFile());
		assertTrue(new File(first, "lowRes.jpg").isFile());
		ImageItem family = project.getImageByKey("Family.comp");
		assertNotNull(family);
		assertTrue(family.isComposite());
		assertTrue(project.getCompositeGroup().getImages().contains(family));
		assertEquals(c.getImageDataId(), family.getKey());

		// Save As asks for a name and writes to a new folder, leaving the first folder's files in
		// place.
		press(button(main, "savecompositeas"));
		Window name = Ui.waitForWindow("Enter Name");
		type(name, "Family Copy");
		Ui.click(name, "OK");
		waitFor(() -> project.getImageByKey("Family Copy.comp") != null && !tab.getComposite().isModified());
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
		// The image dropped before the save is still at the centre of the reopened composite's
		// only layer, and reopening leaves the composite unmodified.
		assertEquals("a.jpg", again.layerAt(center(again)).getFirstArea().getPicture().getName());
		assertFalse(again.isModified());
	}

	@Test(timeout = 120000)
	public void reopenedWhenItsCropIsGoneAndNoCopyWasStored() throws Exception {
		DigitalTemplatePanel c = newComposite("Cropless");
		drop(c, project.getImageByKey("a.jpg"), center(c));
		save();
		File file = new File(c.getDirectory(), "template.xml");
		// A second composite is made and saved before the first one's file is edited below.
		newComposite("Cropless Other");
		save();
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The (?s) flag lets .*? cross lines, and the lazy match removes each ImageData block on
		// its own rather than everything between the first and last. Every CropSetID is then set
		// to 1, so reopening has to place a.jpg without a stored copy and without its original
		// crop.
		xml = xml.replaceAll("(?s)<ImageData>.*?</ImageData>", "").replaceAll("<CropSetID>\\d+</CropSetID>", "<CropSetID>1</CropSetID>");
		Files.write(file.toPath(), xml.getBytes("UTF-8"));

		reopen(main.getDesignerPanel().getToolState(), "Cropless");
		waitFor(() -> "Cropless".equals(tab.getComposite().getDescription()));
		DigitalTemplatePanel again = tab.getComposite();
		assertEquals("a.jpg", again.layerAt(center(again)).getFirstArea().getPicture().getName());
	}

	@Test(timeout = 180000)
	public void shadowSettingsOpenedOnTwoLayersLeaveTheShadowAsItWas() throws Exception {
		newComposite("Shadow Pair");
		save();
		EditorWindow window = openInWindow("Shadow Pair");
		TemplateEditor editor = window.getSelectionModel();
		DigitalTemplatePanel c = editor.getComposite();
		Layer layer = drawLayer(window);
		// A drag from the centre to itself acts as a click that selects the drawn layer before the
		// shadow window opens.
		drag(c, center(c), center(c));
		Ui.onEdt(() -> editor.toggleShadowWindow(true));
		Window shadowWindow = Ui.waitForWindow("Shadow Settings");
		Ui.click(shadowWindow, "Show drop shadow");
		waitFor(() -> layer.getShadow() != null);
		JTextField radius = (JTextField) Ui.find(shadowWindow, JTextField.class, null);
		Ui.onEdt(() -> radius.setText("30"));
		// The radius is read after 30 is typed, and the final check compares against this value.
		int before = layer.getShadow().getRadiusPixels();
		Ui.onEdt(() -> editor.toggleShadowWindow(false));

		// the background first, then the shadowed layer with Shift
		Point corner = new Point(5, 5), inside = center(c);
		Ui.onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, corner.x, corner.y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, corner.x, corner.y, 1, false, MouseEvent.BUTTON1));
			// The Shift press adds the layer to the background already selected instead of
			// replacing it, which gives two selected layers.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK, inside.x, inside.y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), MouseEvent.SHIFT_DOWN_MASK, inside.x, inside.y, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(2, c.getSelectedLayers().size());
		Ui.onEdt(() -> editor.toggleShadowWindow(true));
		Ui.waitForWindow("Shadow Settings");
		// An empty event-thread task lets the reopened window finish its setup before the radius
		// is read.
		Ui.onEdt(() -> {});
		assertEquals(before, layer.getShadow().getRadiusPixels());
		Ui.onEdt(() -> editor.toggleShadowWindow(false));
		window.dispose();
	}

	/** The designer window once it shows (up to 30 s). */
	public static EditorWindow shownWindow() throws Exception {
		// Returns null rather than failing if no window shows in time. If several show at once,
		// the last one in Window.getWindows() is returned.
		EditorWindow window = null;
		for (int i = 0; i < 300 && window == null; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof EditorWindow && w.isShowing())
					window = (EditorWindow) w;
			Thread.sleep(100);
		}
		return window;
	}

	/** Composites, Composite Designer...: the designer window with the saved composite opened. */
	static EditorWindow openInWindow(String name) throws Exception {
		// Existing designer windows are disposed first, so shownWindow finds the new one.
		for (Window w : Window.getWindows())
			if (w instanceof EditorWindow)
				Ui.onEdt(w::dispose);
		SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(main, 0, "designer")));
		EditorWindow window = shownWindow();
		TemplateEditor editor = window.getSelectionModel();
		// The designer window has its own Saved tab, so reopen works on the window's tool state
		// rather than the main tab's.
		reopen(window.getToolState(), name);
		waitFor(() -> editor.getComposite() != null && name.equals(editor.getComposite().getDescription()));
		return window;
	}

	/** The mouse pressed at the one point, dragged to the other and released on the composite. */
	static void drag(DigitalTemplatePanel c, Point from, Point to) throws Exception {
		// The press, one drag event and the release are sent in a single event-thread task, so no
		// other event falls between them.
		Ui.onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, to.x, to.y, 0, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, to.x, to.y, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** A layer drawn with the add-layer tool over the middle of the composite in the window. */
	static Layer drawLayer(EditorWindow window) throws Exception {
		DigitalTemplatePanel c = window.getSelectionModel().getComposite();
		int count = c.getLayers().size();
		// showtools is pressed only when the editor is locked, and the wait then makes sure it has
		// unlocked before the add-layer tool is toggled on.
		if (window.getSelectionModel().isLocked())
			press(button(window, "showtools"));
		waitFor(() -> !window.getSelectionModel().isLocked());
		press(button(window, "addlayer"));
		waitFor(() -> window.getSelectionModel().isAddLayerToggled());
		// The drag runs from 3/10 to 6/10 of each side; on an 800-pixel-wide panel that is 240 to
		// 480. The new layer is therefore 0.3 of the page wide and is appended after the existing
		// layers.
		drag(c, new Point(c.getWidth() * 3 / 10, c.getHeight() * 3 / 10), new Point(c.getWidth() * 6 / 10, c.getHeight() * 6 / 10));
		assertEquals(count + 1, c.getLayers().size());
		return (Layer) c.getLayers().get(count);
	}

	/** Save As Template in the window's Saved tab, into the selected template group. */
	static TemplateEntry saveAsTemplate(EditorWindow window, String name) throws Exception {
		// Save As Template first asks to save the composite, answered with Save Now, and the
		// naming dialog's box for the current group must already be ticked. The entry is matched
		// by its toString, so null is returned if the wait passed only on a name contained in a
		// longer one.
		press((AbstractButton) Ui.find(window, AbstractButton.class, "Save As Template"));
		Window first = Ui.waitForWindow("Save Composite First");
		Ui.click(first, "Save Now");
		Window dialog = Ui.waitForWindow("Enter Name");
		JCheckBox toGroup = (JCheckBox) Ui.find(dialog, JCheckBox.class, "Add template to current group");
		assertTrue(toGroup.isSelected());
		type(dialog, name);
		Ui.click(dialog, "OK");
		GroupList all = tab.getGroupList();
		waitFor(() -> all.getTemplates().toString().contains(name));
		for (Object entry : all.getTemplates())
			if (name.equals(entry.toString()))
				return (TemplateEntry) entry;
		return null;
	}

	/** A double-click on the template in the designer tab's template list. */
	static void applyLayout(TemplateEntry template) throws Exception {
		// The template list is found in the designer tab's view state. The double-click is queued
		// rather than run, because it opens the modal New Composite dialog.
		JList list = (JList) Ui.find((Container) main.getDesignerPanel().getViewState(), JList.class, null);
		waitFor(() -> list.getModel().getSize() > 0);
		Ui.onEdt(() -> list.setSelectedValue(template, false));
		assertSame(template, list.getSelectedValue());
		SwingUtilities.invokeLater(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
	}

	@Test(timeout = 180000)
	public void savedAsTemplateIntoAGroupAndAppliedAsALayout() throws Exception {
		newComposite("Two Up");
		save();
		EditorWindow window = openInWindow("Two Up");
		Rectangle2D drawn = drawLayer(window).getBaseBounds();
		TemplateEntry template = saveAsTemplate(window, "Two Up Layout");
		// Allows up to about 10 s for the thumbnail to be written next to the template.
		for (int i = 0; i < 100 && !new File(template.getTemplateDir(), "thumb.jpg").isFile(); i++)
			Thread.sleep(100);
		assertTrue(template.getTemplateFile().isFile());
		assertTrue(new File(template.getTemplateDir(), "thumb.jpg").isFile());
		// the group keeps it on disk (written after the template)
		waitFor(() -> new GroupList(main.getCurrentLab().getId()).findTemplate(template.getFile().getName()) != null);

		DigitalTemplatePanel before = tab.getComposite();
		applyLayout(template);
		Window dialog = Ui.waitForWindow("New Composite");
		type(dialog, "From Layout");
		Ui.click(dialog, "Create Composite");
		// The applied layout gives two layers, the background and the drawn one, and index 1 is
		// compared with the drawn layer by x and width.
		waitFor(() -> tab.getComposite() != before && tab.getComposite() != null && tab.getComposite().getLayers().size() == 2);
		DigitalTemplatePanel c = tab.getComposite();
		assertEquals("From Layout", c.getDescription());
		Rectangle2D applied = ((Layer) c.getLayers().get(1)).getBaseBounds();
		assertEquals(drawn.getX(), applied.getX(), 0.001);
		assertEquals(drawn.getWidth(), applied.getWidth(), 0.001);
		window.dispose();
	}

	@Test(timeout = 180000)
	public void addedToTheOrderWithAQuantity() throws Exception {
		newComposite("Wall Print");
		save();
		EditorWindow window = openInWindow("Wall Print");
		drawLayer(window);
		TemplateEntry template = saveAsTemplate(window, "Wall Print Layout");
		window.dispose();
		// the lab's template names the print size it is made for
		String xml = new String(Files.readAllBytes(template.getTemplateFile().toPath()), "UTF-8");
		// Only the first opening DigitalTemplate tag is matched. $1 keeps the tag and the
		// DefaultPrintSize element is placed right after it.
		xml = xml.replaceFirst("(<DigitalTemplate[^>]*>)", "$1<DefaultPrintSize>5x7</DefaultPrintSize>");
		Files.write(template.getTemplateFile().toPath(), xml.getBytes("UTF-8"));

		DigitalTemplatePanel before = tab.getComposite();
		applyLayout(template);
		Window dialog = Ui.waitForWindow("New Composite");
		type(dialog, "Wall Print Order");
		Ui.click(dialog, "Create Composite");
		waitFor(() -> tab.getComposite() != before && tab.getComposite() != null && tab.getComposite().getLayers().size() == 2);
		DigitalTemplatePanel c = tab.getComposite();
		assertEquals("5x7", c.getDefaultPrintSize().getSize());
		drop(c, project.getImageByKey("a.jpg"), center(c));

		// The quantity field is found by its starting text, 0. Ordering with 3 typed asks to save
		// the composite first, and the order then holds quantity 3 at the composite's default
		// print size.
		JTextField quantity = (JTextField) Ui.find(main.getDesignerPanel(), JTextField.class, "0");
		assertTrue(quantity.isEnabled());
		Ui.onEdt(() -> quantity.setText("3"));
		press(button(main, "orderproduct"));
		Ui.click(Ui.waitForWindow("Save Composite?"), "Save");
		waitFor(() -> project.getImageByKey("Wall Print Order.comp") != null);
		ImageItem image = project.getImageByKey("Wall Print Order.comp");
		waitFor(() -> project.getCurrentOrder().getImageQuantities(image) != null
				&& project.getCurrentOrder().getImageQuantities(image).getQuantityForSize(c.getDefaultPrintSize()) == 3);
	}

	@Test(timeout = 180000)
	public void selectedCompositesExportedToPsdFiles() throws Exception {
		DigitalTemplatePanel c = newComposite("Poster");
		drop(c, project.getImageByKey("a.jpg"), center(c));
		save();
		Ui.onEdt(() -> main.getTabbedPane().setSelectedIndex(main.getTabbedPane().indexOfTab("Composite Export")));
		Container export = (Container) main.getTabbedPane().getSelectedComponent();
		// After Select All, the export button is looked up again after a fixed pause before it is
		// clicked.
		waitFor(() -> Ui.find(export, AbstractButton.class, "Export Selected Composites to PSD") != null);
		Ui.click(export, "Select All");
		Thread.sleep(500);
		waitFor(() -> Ui.find(export, AbstractButton.class, "Export Selected Composites to PSD") != null);
		Ui.click(export, "Export Selected Composites to PSD");
		File folder = Files.createTempDirectory("psd").toFile();
		Ui.chooseFile(folder);
		File psd = new File(folder, "Poster.PSD");
		// Exporting to the chosen folder must write name.PSD and leave the tab with no composite.
		waitFor(() -> psd.isFile() && tab.getComposite() == null);
		// The output of the external identify command is merged with its errors, so any failure
		// text shows in the assertion message.
		Process identify = new ProcessBuilder("identify", psd.getPath()).redirectErrorStream(true).start();
		String out = new String(identify.getInputStream().readAllBytes());
		assertEquals(out, 0, identify.waitFor());
		assertTrue(out, out.contains("PSD"));
	}

	/** The field that the listener hears the mouse of. */
	static JTextField field(Container c, Object mouseListener) {
		// Finds the text field that has the given object among its mouse listeners; the tests use
		// it with the editor to reach the opacity field.
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField && java.util.Arrays.asList(child.getMouseListeners()).contains(mouseListener))
				return (JTextField) child;
			JTextField f = child instanceof Container ? field((Container) child, mouseListener) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	static JTextField field(Container c, String documentName) {
		// Matches the name property of each field's document, such as w or rotation. The search is
		// depth-first and the first match wins.
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField && documentName.equals(((JTextField) child).getDocument().getProperty("name")))
				return (JTextField) child;
			JTextField f = child instanceof Container ? field((Container) child, documentName) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** The layer's place and size as fractions of the page. */
	static Rectangle2D bounds(Layer layer) {
		// getBaseBounds holds the left, top, right and bottom edges as fractions, so the width is
		// right minus left; edges at 0.3 and 0.6 give a width of 0.3.
		Rectangle2D edges = layer.getBaseBounds();
		return new Rectangle2D.Double(edges.getX(), edges.getY(), edges.getWidth() - edges.getX(), edges.getHeight() - edges.getY());
	}

	@Test(timeout = 180000)
	public void layersMovedResizedRotatedBorderedShadowedAndUndone() throws Exception {
		newComposite("Layers");
		save();
		EditorWindow window = openInWindow("Layers");
		TemplateEditor editor = window.getSelectionModel();
		DigitalTemplatePanel c = editor.getComposite();
		Layer photo = drawLayer(window);
		Rectangle2D drawn = bounds(photo);
		assertEquals(0.3, drawn.getWidth(), 0.02);
		drop(c, project.getImageByKey("a.jpg"), center(c));

		// With the text tool on, a click near the corner opens Edit Text, and the new text layer
		// is added third, at index 2.
		press(button(window, "text"));
		waitFor(() -> editor.isTextToggled());
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		Window text = Ui.waitForWindow("Edit Text");
		javax.swing.JTextArea words = (javax.swing.JTextArea) Ui.find(text, javax.swing.JTextArea.class, null);
		Ui.onEdt(() -> words.setText("Smith Family"));
		Ui.click(text, "OK");
		waitFor(() -> c.getLayers().size() == 3);
		assertEquals("Smith Family", ((TextLayer2) c.getLayers().get(2)).getTextStyle().getText());

		// move the photo layer by dragging it
		Point inside = center(c);
		// Dragging right by a tenth of the panel's width moves the layer's left edge by 0.1 of the
		// page and leaves its width unchanged.
		drag(c, inside, new Point(inside.x + c.getWidth() / 10, inside.y));
		assertEquals(drawn.getX() + 0.1, bounds(photo).getX(), 0.02);
		assertEquals(drawn.getWidth(), bounds(photo).getWidth(), 0.01);
		assertEquals(java.util.Collections.singletonList(photo), c.getSelectedLayers());

		// resize by its width in inches, rotate by the field and the tilt button
		JTextField width = field(window, "w");
		// Setting the field is enough, with no Enter: 2 of the composite's width of 10 gives a
		// layer width of 0.2.
		Ui.onEdt(() -> width.setText("2"));
		assertEquals(0.2, bounds(photo).getWidth(), 0.01);
		JTextField rotation = field(window, "rotation");
		Ui.onEdt(() -> rotation.setText("15"));
		assertEquals(15, photo.getRotation(), 0.01);
		// The tilt button adds one degree, taking the rotation from 15 to 16.
		press(button(window, "rotateimageright"));
		waitFor(() -> Math.abs(photo.getRotation() - 16) < 0.01);

		// border size and colour
		javax.swing.JComboBox border = (javax.swing.JComboBox) Ui.find(window, javax.swing.JComboBox.class, "combobordersize");
		// Choosing 5 in the combo sets the border width at once, with no OK step.
		Ui.onEdt(() -> border.setSelectedItem("5"));
		assertEquals(5, photo.getFirstArea().getBorderWidth(), 0.01);
		press(button(window, "selectbordertint"));
		Window chooser = Ui.waitForWindow("Choose Border Color");
		javax.swing.JColorChooser colors = (javax.swing.JColorChooser) Ui.find(chooser, javax.swing.JColorChooser.class, null);
		Ui.onEdt(() -> colors.setColor(Color.blue));
		Ui.click(chooser, "OK");
		waitFor(() -> Color.blue.equals(photo.getFirstArea().getBorderColor()));

		// opacity on the slider of the opacity field
		JTextField opacityField = field(window, editor);
		assertEquals("100", opacityField.getText());
		// the popup holds only the slider; where it closes again at once, as focus comes back to
		// the editor, it is opened once more, as a person would
		javax.swing.JSlider[] slider = new javax.swing.JSlider[1];
		// Up to five tries, one second apart. The slider is recognised as the only child of a
		// showing dialog's content pane.
		for (int tries = 0; tries < 5 && (slider[0] == null || !slider[0].isShowing()); tries++) {
			SwingUtilities.invokeLater(() -> opacityField.dispatchEvent(new MouseEvent(opacityField, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
			Thread.sleep(1000);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponentCount() == 1
						&& ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JSlider)
					slider[0] = (javax.swing.JSlider) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
		}
		// A slider value of 40 gives an opacity of 0.4.
		Ui.onEdt(() -> slider[0].setValue(40));
		assertEquals(0.4, photo.getOpacity(), 0.01);
		// clicking elsewhere closes the popup and keeps the opacity as an undo step
		Window popup = SwingUtilities.getWindowAncestor(slider[0]);
		Ui.onEdt(() -> popup.dispatchEvent(new java.awt.event.WindowEvent(popup, java.awt.event.WindowEvent.WINDOW_DEACTIVATED)));
		assertFalse(popup.isShowing());

		// a drop shadow from the effects menu
		press(button(window, "showeffects"));
		JCheckBox[] effects = new JCheckBox[1];
		// The effects popup is found by its Shadows... box in any showing window, and ticking that
		// box opens Shadow Settings.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && effects[0] == null)
					effects[0] = (JCheckBox) Ui.find(w, JCheckBox.class, "Shadows...");
			return effects[0] != null;
		});
		JCheckBox shadows = effects[0];
		Ui.onEdt(() -> shadows.setSelected(true));
		Window shadowWindow = Ui.waitForWindow("Shadow Settings");
		Ui.click(shadowWindow, "Show drop shadow");
		waitFor(() -> photo.getShadow() != null);
		Ui.onEdt(() -> editor.toggleShadowWindow(false));

		// undo takes the shadow away, redo brings it back
		AbstractButton undo = (AbstractButton) Ui.find(window, AbstractButton.class, "Undo");
		AbstractButton redo = (AbstractButton) Ui.find(window, AbstractButton.class, "Redo");
		// The edits above enable Undo, and since nothing has been undone yet, Redo starts out
		// disabled.
		waitFor(() -> undo.isEnabled());
		assertFalse(redo.isEnabled());
		Ui.click(window, "Undo");
		Ui.onEdt(() -> {});
		assertTrue(redo.isEnabled());
		assertEquals(3, editor.getComposite().getLayers().size());
		// One undo removes only the shadow: three layers remain and the opacity of 0.4 from the
		// earlier step stays.
		assertNull(((Layer) editor.getComposite().getLayers().get(1)).getShadow());
		Layer undone = (Layer) editor.getComposite().getLayers().get(1);
		assertEquals(0.4, undone.getOpacity(), 0.01);
		Ui.click(window, "Redo");
		Ui.onEdt(() -> {});
		assertFalse(redo.isEnabled());
		assertNotNull(((Layer) editor.getComposite().getLayers().get(1)).getShadow());
		// Redo brings back the shadow, and the rotation of 16 set before it is unchanged.
		assertEquals(16, ((Layer) editor.getComposite().getLayers().get(1)).getRotation(), 0.01);
		window.dispose();
	}

	/** The right-click menu of the composite at the point, and the item of it with the text chosen. */
	static void chooseFromMenu(DigitalTemplatePanel c, Point p, String text) throws Exception {
		// A right-button press flagged as a popup trigger opens the context menu. The item is then
		// found in whichever showing window holds it and clicked on the event thread.
		Ui.onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3)));
		JMenuItem[] item = new JMenuItem[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && item[0] == null)
					item[0] = (JMenuItem) Ui.find(w, JMenuItem.class, text);
			return item[0] != null;
		});
		Ui.onEdt(item[0]::doClick);
	}

	@Test(timeout = 180000)
	public void layerMenuDuplicatesNothingUnselectedAndRemovesTheLayerUnderIt() throws Exception {
		DigitalTemplatePanel c = newComposite("Menu");
		Layer background = (Layer) c.getLayers().get(0);
		// a Ctrl-click takes the background out of the selection that opening made
		Point p = center(c);
		Ui.onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), MouseEvent.CTRL_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
		// With nothing selected, Duplicate Layer leaves a single layer, while Remove Layer removes
		// the background under the point.
		assertTrue(c.getSelectedLayers().isEmpty());
		chooseFromMenu(c, p, "Duplicate Layer");
		assertEquals(1, c.getLayers().size());
		chooseFromMenu(c, p, "Remove Layer");
		assertTrue(c.getLayers().isEmpty());
		// The removed background must no longer be among the panel's mouse-motion listeners.
		assertFalse(java.util.Arrays.asList(c.getMouseMotionListeners()).contains(background));
	}

	@Test(timeout = 180000)
	public void unitSwappedWithALayerSelectedLeavesTheLayer() throws Exception {
		newComposite("Units");
		save();
		EditorWindow window = openInWindow("Units");
		DigitalTemplatePanel c = window.getSelectionModel().getComposite();
		Layer layer = drawLayer(window);
		// A drag from the centre to itself selects the drawn layer before the unit is swapped.
		drag(c, center(c), center(c));
		assertEquals(java.util.Collections.singletonList(layer), c.getSelectedLayers());
		Rectangle2D before = bounds(layer);
		press(button(window, "swapunitofmeasure"));
		Ui.onEdt(() -> {});
		// Swapping the unit of measure must leave the layer's width and x unchanged to within
		// 0.001.
		assertEquals(before.getWidth(), bounds(layer).getWidth(), 0.001);
		assertEquals(before.getX(), bounds(layer).getX(), 0.001);
		window.dispose();
	}
}
