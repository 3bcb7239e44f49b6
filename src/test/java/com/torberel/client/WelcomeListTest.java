package com.torberel.client;

import static org.junit.Assert.assertEquals;

import com.torberel.testing.Ui;

import java.awt.Window;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The welcome dialog of a new user lists no projects; a project that appears in the data folder
 * meanwhile (made by a Lightroom import or another copy of the program) joins the list and opens
 * from it.
 */
public class WelcomeListTest {

	@BeforeClass
	public static void home() throws Exception {
		Ui.newHome();
	}

	private static Object firstRow(JTable table) {
		try {
			return table.getValueAt(0, 0);
		}
		catch (RuntimeException changing) {
			return null;
		}
	}

	@Test
	public void projectMadeMeanwhileJoinsTheList() throws Exception {
		Window welcome = Ui.startProgram();
		JTable projects = (JTable) Ui.find(welcome, JTable.class, null);
		assertEquals(RecentProjectsList.NO_PROJECTS_MESSAGE, projects.getValueAt(0, 0));

		ImageProject made = ImageProject.createNewProject("Made Elsewhere", LabRegistry.getInstance().getLab("1"));
		made.saveProjectAsync();
		while (made.isSaving())
			Thread.sleep(20);
		made.stopImportQueue();
		// the list changes on the watcher's thread: read it once it has settled
		for (int i = 0; i < 100 && !"Made Elsewhere".equals(firstRow(projects)); i++)
			Thread.sleep(50);
		assertEquals(1, projects.getRowCount());
		assertEquals("Made Elsewhere", projects.getValueAt(0, 0));

		final JTable list = projects;
		Ui.onEdt(new Runnable() {
			public void run() {
				list.setRowSelectionInterval(0, 0);
			}
		});
		Ui.click(welcome, "Open");
		for (int i = 0; i < 200 && ImageMain.instance.getCurrentProject() == null; i++)
			Thread.sleep(50);
		assertEquals("Made Elsewhere", ImageMain.instance.getCurrentProject().getProjectName());
	}
}
