/*
 * Checks a first start of the program. A setup saves one project into a fresh home before the
 * program starts. The test then expects the main window with six tabs and five menus in order, and
 * the welcome dialog's table listing only that project. After Cancel, the main window must still
 * show with no project open.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;

import java.awt.Window;

import javax.swing.JMenuBar;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program starts: its main window with the tabs and menus, and the welcome dialog listing the
 * project an earlier run left.
 */
public class StartTest {

	/**
	 * The project is saved before startProgram so the welcome list can find it. The loop waits out
	 * the asynchronous save, and the import queue is stopped once the save is done.
	 */
	@BeforeClass
	public static void earlierRun() throws Exception {
		Ui.newHome();
		Ui.startServers(0);
		ImageProject project = ImageProject.createNewProject("Earlier Shoot", LabRegistry.getInstance().getLab("1"));
		project.saveProjectAsync();
		while (project.isSaving())
			Thread.sleep(20);
		project.stopImportQueue();
	}

	@Test
	public void programStartsWithWelcomeListingProjects() throws Exception {
		Window welcome = Ui.startProgram();
		ImageMain main = ImageMain.instance;
		assertTrue(main.isShowing());
		assertEquals(6, main.getTabbedPane().getTabCount());
		assertEquals("Light Table", main.getTabbedPane().getTitleAt(0));
		JMenuBar menus = main.getJMenuBar();
		String[] names = { "File", "View", "Composites", "Setup", "Help" };
		// Menus are checked by index, so adding or moving a menu ahead of Help breaks this loop.
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], menus.getMenu(i).getText());
		JTable projects = (JTable) Ui.find(welcome, JTable.class, null);
		assertEquals(1, projects.getRowCount());
		assertEquals("Earlier Shoot", String.valueOf(projects.getValueAt(0, 0)));

		Ui.click(welcome, "Cancel");
		// Waits up to about 5 s for Cancel to close the dialog before checking what it leaves
		// behind.
		for (int i = 0; i < 100 && welcome.isShowing(); i++)
			Thread.sleep(50);
		assertFalse(welcome.isShowing());
		assertTrue(main.isShowing());
		assertNull(main.getCurrentProject());
	}
}
