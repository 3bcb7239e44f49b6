/*
 * Drives the running program end to end: it makes a project with one red JPEG, creates and saves a
 * composite, reopens that composite from the Composite Designer's tiles and saves it as a
 * template, then opens the projection window on the image and double-clicks the template in its
 * templates list. The main window and project are handed to ProjectionSalesTest's static fields
 * before its helpers open, press, flush and inspect the projection frame. Each wait polls up to
 * 300 times at 100 ms, about 30 seconds, inside the three-minute timeout.
 */
package com.torberel.client.projectionsales;

import static com.torberel.client.album.flush.CompositeDesignerTest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CompositeDesignerTest;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.EditorWindow;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateEntry;
import com.torberel.testing.Ui;
import com.torberel.ui.TableLayoutPanel;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The templates tab of the projection window: a template saved in the designer is listed, and a
 * double-click shows the projected image in it.
 */
public class ProjectionTemplateTest {

	@Test(timeout = 180000)
	public void doubleClickedTemplateShowsTheImage() throws Exception {
		Ui.newHome();
		Ui.click(Ui.startProgram(), "Cancel");
		final ImageMain main = ImageMain.instance;
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		// ProjectionSalesTest's helpers read these static fields, so both are set before any of
		// those helpers is called below.
		ProjectionSalesTest.main = main;
		ProjectionSalesTest.project = Ui.newProject(main, "Templates", shoot);

		// Composites, New Composite... and the designer tab's Save
		Ui.clickMenu(main, "New Composite");
		Window dialog = Ui.waitForWindow("New Composite");
		Ui.type((JTextField) Ui.find(dialog, JTextField.class, null), "Plain");
		Ui.click(dialog, "Create Composite");
		// Waits until the designer holds the new composite so the save below acts on it; after 300
		// tries the test goes on anyway.
		for (int i = 0; i < 300 && main.getDesignerPanel().getSelectionModel().getComposite() == null; i++)
			Thread.sleep(100);
		// The click is queued with invokeLater rather than run and waited for, because the save
		// opens the Place Order dialog, which is answered from this thread on the next line.
		SwingUtilities.invokeLater(button(main, "savecomposite")::doClick);
		Ui.click(Ui.waitForWindow("Place Order"), "OK");
		// Composites, Composite Designer...: the saved composite opened from the window's tiles and
		// saved as a template
		Ui.clickMenu(main, "Composite Designer");
		final EditorWindow window = CompositeDesignerTest.shownWindow();
		Container tiles = null;
		// The tile panel is looked up again on each pass, since it may not exist yet or may still
		// be empty when the window first shows.
		for (int i = 0; i < 300 && (tiles == null || tiles.getComponentCount() == 0); i++) {
			Thread.sleep(100);
			tiles = (Container) Ui.find(window.getToolState(), TableLayoutPanel.class, null);
		}
		final Component tile = tiles.getComponent(0);
		// A released event with a click count of 2, sent on the event thread, is the double-click
		// that opens the saved composite from its tile.
		Ui.onEdt(() -> tile.dispatchEvent(new MouseEvent(tile, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
		for (int i = 0; i < 300 && window.getSelectionModel().getComposite() == null; i++)
			Thread.sleep(100);
		Ui.click(window.getToolState(), "Save As Template");
		dialog = Ui.waitForWindow("Enter Name");
		Ui.type((JTextField) Ui.find(dialog, JTextField.class, null), "Plain Layout");
		Ui.click(dialog, "OK");
		// The designer window is only disposed once the name dialog has gone.
		Ui.waitForClose("Enter Name");
		Ui.onEdt(window::dispose);

		ProjectionSalesFrame frame = ProjectionSalesTest.open("a.jpg");
		ProjectionSalesTest.press(frame, "options");
		final JList list = (JList) Ui.find((ProjectionTemplatePanel) Ui.find(frame, ProjectionTemplatePanel.class, null), JList.class, null);
		// The list fills after it is shown, so it is polled until it has an entry; the one
		// template saved above is expected at index 0.
		for (int i = 0; i < 300 && list.getModel().getSize() == 0; i++)
			Thread.sleep(100);
		final TemplateEntry template = (TemplateEntry) list.getModel().getElementAt(0);
		assertEquals("Plain Layout", template.toString());
		// Selecting the entry first gives the click count of 2 a template to act on.
		Ui.onEdt(() -> {
			list.setSelectedValue(template, false);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		ProjectionSalesTest.flush();

		DigitalTemplatePanel shown = frame.getSelectionModel().getComposite();
		assertEquals(template.getTemplateDir(), shown.getDirectory());
		ImageItem a = ProjectionSalesTest.project.getImageByKey("a.jpg");
		// Counts layers whose first area holds this very ImageItem, compared by identity; exactly
		// one means the image was placed once.
		int pictures = 0;
		for (Iterator i = shown.getLayers().iterator(); i.hasNext();)
			if (((Layer) i.next()).getFirstArea().getPicture() == a)
				pictures++;
		assertEquals(1, pictures);
		// The red area found must be more than 100 wide, which is larger than the 60 by 40 source
		// image.
		assertTrue("the image is drawn", ProjectionSalesTest.drawn(frame, Color.red).width > 100);
		ProjectionSalesTest.press(frame, "close");
	}
}
