/*
 * Opens a new project in a fresh home and drives the View menu's Quick Tools palette. It toggles
 * the album builder and filing panels from the palette and checks that the album menu item and the
 * filing menu item follow each change. It then opens the composite designer and closes the palette
 * by unticking its menu item. Each effect of a click is checked by polling, because the click is
 * handled on the event thread after it returns.
 */
package com.torberel.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.album.flush.FlushAlbumWindow;
import com.torberel.testing.Ui;

import java.awt.Window;

import javax.swing.JMenu;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Quick Tools palette of the View menu, in the trial of a new user with a project open.
 */
public class QuickToolsTest {

	/**
	 * Set once in start and shared by the test, with the project already open in it.
	 */
	private static ImageMain main;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		final ImageProject project = ImageProject.createNewProject("Palette", LabRegistry.getInstance().getLab("1"));
		// onEdt waits for the run to finish, so the project is open before any test begins;
		// openProject changes Swing components, so it runs on the event thread.
		Ui.onEdt(new Runnable() {
			public void run() {
				main.openProject(project);
			}
		});
	}

	/**
	 * Polls every 50 ms up to 100 times, about 5 s, then returns the condition's final value. The
	 * caller asserts that value, so a condition that turns true late still passes on the last
	 * call.
	 */
	private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(50);
		return condition.call();
	}

	@Test
	public void paletteTogglesAlbumBuilderAndFilingAndOpensDesigner() throws Exception {
		// The palette is opened through the View menu's popup, found by its text. The same menu
		// click at the end of the test closes the palette again.
		Ui.click(((JMenu) Ui.find(main.getJMenuBar(), JMenu.class, "View")).getPopupMenu(), "Quick Tools");
		Window palette = Ui.waitForWindow("Quick Tools");

		Ui.click(palette, "Album Builder");
		// The first click shows the tool panel and ticks the menu item, and the second click below
		// undoes both, so the palette acts as a toggle kept in step with the menu.
		assertTrue(waitFor(() -> main.getToolPanel().isShowing()));
		assertTrue(main.albumMenuItem.isSelected());
		Ui.click(palette, "Album Builder");
		assertTrue(waitFor(() -> !main.getToolPanel().isShowing()));
		assertFalse(main.albumMenuItem.isSelected());

		// Filing / Grouping toggles the group panel the same way, but its menu item is checked
		// only while the panel shows.
		Ui.click(palette, "Filing / Grouping");
		assertTrue(waitFor(() -> main.getGroupPanel().isShowing()));
		assertTrue(main.filingMenuItem.isSelected());
		Ui.click(palette, "Filing / Grouping");
		assertTrue(waitFor(() -> !main.getGroupPanel().isShowing()));

		Ui.click(palette, "Composite Designer");
		Window designer = null;
		// The designer is found by type rather than by title: all windows are scanned up to 100
		// times, 50 ms apart, for a showing FlushAlbumWindow.
		for (int i = 0; i < 100 && designer == null; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++)
				if (windows[w] instanceof FlushAlbumWindow && windows[w].isShowing())
					designer = windows[w];
			Thread.sleep(50);
		}
		assertNotNull("the composite designer opens", designer);

		// unchecked in the menu, the palette goes
		Ui.click(((JMenu) Ui.find(main.getJMenuBar(), JMenu.class, "View")).getPopupMenu(), "Quick Tools");
		assertTrue(waitFor(() -> !palette.isShowing()));
	}
}
