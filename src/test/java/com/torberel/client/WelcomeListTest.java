package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.network.RemoteLocation;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The welcome dialog of a new user lists no projects; a project that appears in the data folder
 * meanwhile (made by a Lightroom import or another copy of the program) joins the list and opens
 * from it. Sorted by name, the chosen project stays chosen while others join; with another
 * computer's share set up, the local-only box filters the list and is kept, even with no row chosen.
 */
public class WelcomeListTest {

	@BeforeClass
	public static void home() throws Exception {
		Ui.newHome();
		AppSettings.addRemoteLocation(new RemoteLocation("studio2", new File("share")));
	}

	/** Makes a project as another copy of the program would and waits until the list has that many rows. */
	private static void make(String name, JTable projects, int rows) throws Exception {
		ImageProject made = ImageProject.createNewProject(name, LabRegistry.getInstance().getLab("1"));
		made.saveProjectAsync();
		while (made.isSaving())
			Thread.sleep(20);
		made.stopImportQueue();
		for (int i = 0; i < 100 && projects.getRowCount() != rows; i++)
			Thread.sleep(50);
	}

	private static Object selected(JTable table) {
		return table.getSelectedRow() < 0 ? null : nameAt(table, table.getSelectedRow());
	}

	private static Object firstRow(JTable table) {
		return nameAt(table, 0);
	}

	private static Object nameAt(JTable table, int row) {
		try {
			return table.getValueAt(row, 0);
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

		make("Made Elsewhere", projects, 1);
		// the list changes on the watcher's thread: read it once it has settled
		for (int i = 0; i < 100 && !"Made Elsewhere".equals(firstRow(projects)); i++)
			Thread.sleep(50);
		assertEquals(1, projects.getRowCount());
		assertEquals("Made Elsewhere", projects.getValueAt(0, 0));

		// sorted by name, the project chosen stays chosen when a newer one joins the list
		make("Zulu", projects, 2);
		final JTable list = projects;
		Ui.onEdt(new Runnable() {
			public void run() {
				Rectangle name = list.getTableHeader().getHeaderRect(0);
				list.getTableHeader().dispatchEvent(new MouseEvent(list.getTableHeader(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, name.x + 5, name.y + 5, 1, false, MouseEvent.BUTTON1));
				list.setRowSelectionInterval(0, 0);
			}
		});
		assertEquals("Made Elsewhere", selected(projects));
		make("Mike", projects, 3);
		for (int i = 0; i < 40 && !"Made Elsewhere".equals(selected(projects)); i++)
			Thread.sleep(50);
		assertEquals("Made Elsewhere", selected(projects));

		// with no row chosen the local-only box still filters and is kept
		Ui.onEdt(new Runnable() {
			public void run() {
				list.clearSelection();
			}
		});
		Ui.click(welcome, "Only show local projects");
		// the box is ticked on the event thread: wait until it has run
		Ui.onEdt(new Runnable() {
			public void run() {
			}
		});
		assertTrue(AppSettings.isShowLocalOnly());
		assertEquals(3, projects.getRowCount());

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
