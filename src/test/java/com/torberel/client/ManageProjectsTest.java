/*
 * Drives the Manage Projects window end to end against a project built once for the class.
 * earlierRun creates that project on lab "1" with one red image, waits for the import and the save
 * to finish, and keeps its folder in projectDir. The test backs the project up to a temp folder
 * and deletes it, polling until both its folder and its entry in the project names folder are
 * gone. It then restores from the backup file and reopens the project to check the image colour,
 * and finally checks the prompts for Delete and Backup when no row is selected. Reads of the first
 * row go through firstRow on the event thread, and each asynchronous step is awaited by bounded
 * polling.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Manage Projects: a project with an image is backed up to a folder, deleted, and restored
 * from its backup with the image; Delete and Backup with no project selected ask for one.
 */
public class ManageProjectsTest {

	/**
	 * Set only by earlierRun; the test uses it to watch for the folder's deletion and, through its
	 * folder name, to find the project's entry in the names folder.
	 */
	private static File projectDir;

	@BeforeClass
	public static void earlierRun() throws Exception {
		Ui.newHome();
		ImageProject project = ImageProject.createNewProject("Smith Wedding", LabRegistry.getInstance().getLab("1"));
		File image = Ui.jpeg(Files.createTempDirectory("shoot").toFile(), "a.jpg", Color.red);
		project.importImageNamed(image, "a.jpg", 1);
		// Waits at most 200 × 50 ms = 10 s for the import, so the save below includes the imported
		// image.
		for (int i = 0; i < 200 && !project.getImportQueue().isFinished(); i++)
			Thread.sleep(50);
		project.saveProjectAsync();
		// saveProjectAsync returns at once; polling isSaving keeps the test from starting on a
		// half-written project.
		while (project.isSaving())
			Thread.sleep(20);
		project.stopImportQueue();
		projectDir = project.getProjectDir();
	}

	/** The first row's name as the table shows it (none while the list is being filled again). */
	private static String firstRow(Window manage) throws Exception {
		final JTable table = (JTable) Ui.find(manage, JTable.class, null);
		final String[] name = new String[1];
		// The table is read on the event thread because the window refills it there; the
		// one-element array carries the value out of the anonymous Runnable, which can only
		// capture final locals.
		Ui.onEdt(new Runnable() {
			public void run() {
				name[0] = table.getRowCount() == 0 ? null : String.valueOf(table.getValueAt(0, 0));
			}
		});
		return name[0];
	}

	@Test
	public void projectIsBackedUpDeletedAndRestored() throws Exception {
		// The start dialog is dismissed with Cancel before the main window's menu is used.
		Ui.click(Ui.startProgram(), "Cancel");
		Ui.clickMenu(ImageMain.instance, "Manage Projects");
		Window manage = Ui.waitForWindow("Manage Projects");
		assertEquals("Smith Wedding", firstRow(manage));

		File backups = Files.createTempDirectory("backups").toFile();
		Ui.click(manage, "Backup Project");
		Ui.chooseFile(backups);
		Ui.click(Ui.waitForWindow("Backup Successful"), "OK");
		// The backup is expected in the chosen folder, named after the project plus ".backup".
		File backup = new File(backups, "Smith Wedding.backup");
		assertTrue(backup.exists());

		Ui.click(manage, "Delete Project");
		Ui.click(Ui.waitForWindow("Are you sure?"), "Delete Project");
		File name = new File(AppSettings.getProjectNamesFolder(), projectDir.getName());
		// Deletion finishes in the background; this polls up to 600 × 50 ms = 30 s until both the
		// project folder and its name entry are gone.
		for (int i = 0; i < 600 && (projectDir.exists() || name.exists()); i++)
			Thread.sleep(50);
		assertFalse(projectDir.exists());
		assertFalse(name.exists());
		// firstRow gives null while the list is being refilled, so the loop keeps waiting through
		// that state until the placeholder text is the first row.
		for (int i = 0; i < 200 && !"You have no projects.".equals(firstRow(manage)); i++)
			Thread.sleep(50);
		assertEquals("You have no projects.", firstRow(manage));

		Ui.click(manage, "Restore");
		Ui.chooseFile(backup);
		for (int i = 0; i < 200 && !"Smith Wedding".equals(firstRow(manage)); i++)
			Thread.sleep(50);
		assertEquals("Smith Wedding", firstRow(manage));
		// The restored project is the only one, so the first entry by name is it; opening it
		// through ProjectCache lets the image check below read restored data.
		ProjectManager.Entry restored = (ProjectManager.Entry) ProjectManager.create(false).getEntriesByName().values().iterator().next();
		ImageProject project = ProjectCache.getInstance().openProject(restored.getFile(), null, false, null, true);
		assertEquals("Smith Wedding", project.getProjectName());
		// Pixel (30, 20) of the low-res image must still be near red, which shows that the image
		// content came back with the backup, not just the project name.
		assertTrue(Ui.near(Color.red, project.getImageByKey("a.jpg").getLowResImage().getRGB(30, 20)));

		// with the project clicked off, Delete and Backup ask for one
		final JTable table = (JTable) Ui.find(manage, JTable.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				Rectangle row = table.getCellRect(0, 0, false);
				// The ids run from MOUSE_PRESSED to MOUSE_RELEASED, so one press and one release
				// are dispatched; with Ctrl held, the click toggles the row out of the selection,
				// which the next assertion checks.
				for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++)
					table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, row.x + 5, row.y + 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		assertEquals(-1, table.getSelectedRow());
		// Each button's label is one of these words plus " Project", and its prompt ends in the
		// same word in lower case, for example "Please select a project to delete".
		String[] buttons = {"Delete", "Backup"};
		for (int i = 0; i < buttons.length; i++) {
			Ui.click(manage, buttons[i] + " Project");
			Window ask = Ui.waitForWindow("Select Project");
			assertNotNull(Ui.find(ask, JLabel.class, "Please select a project to " + buttons[i].toLowerCase()));
			Ui.click(ask, "OK");
			// Waiting for the prompt to close keeps the next click from arriving while the modal
			// dialog is still up.
			Ui.waitForClose("Select Project");
		}
		Ui.click(manage, "Close");
		Ui.waitForClose("Manage Projects");
	}
}
