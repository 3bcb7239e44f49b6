package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Manage Projects: a project with an image is backed up to a folder, deleted, and restored
 * from its backup with the image.
 */
public class ManageProjectsTest {

	private static File projectDir;

	@BeforeClass
	public static void earlierRun() throws Exception {
		Ui.newHome();
		ImageProject project = ImageProject.createNewProject("Smith Wedding", LabRegistry.getInstance().getLab("1"));
		File image = Ui.jpeg(Files.createTempDirectory("shoot").toFile(), "a.jpg", Color.red);
		project.importImageNamed(image, "a.jpg", 1);
		for (int i = 0; i < 200 && !project.getImportQueue().isFinished(); i++)
			Thread.sleep(50);
		project.saveProjectAsync();
		while (project.isSaving())
			Thread.sleep(20);
		project.stopImportQueue();
		projectDir = project.getProjectDir();
	}

	private static String firstRow(Window manage) {
		return String.valueOf(((JTable) Ui.find(manage, JTable.class, null)).getValueAt(0, 0));
	}

	@Test
	public void projectIsBackedUpDeletedAndRestored() throws Exception {
		Ui.click(Ui.startProgram(), "Cancel");
		Ui.clickMenu(ImageMain.instance, "Manage Projects");
		Window manage = Ui.waitForWindow("Manage Projects");
		assertEquals("Smith Wedding", firstRow(manage));

		File backups = Files.createTempDirectory("backups").toFile();
		Ui.click(manage, "Backup Project");
		Ui.chooseFile(backups);
		Ui.click(Ui.waitForWindow("Backup Successful"), "OK");
		File backup = new File(backups, "Smith Wedding.backup");
		assertTrue(backup.exists());

		Ui.click(manage, "Delete Project");
		Ui.click(Ui.waitForWindow("Are you sure?"), "Delete Project");
		for (int i = 0; i < 600 && projectDir.exists(); i++)
			Thread.sleep(50);
		assertFalse(projectDir.exists());
		assertFalse(new File(AppSettings.getProjectNamesFolder(), projectDir.getName()).exists());
		assertEquals("You have no projects.", firstRow(manage));

		Ui.click(manage, "Restore");
		Ui.chooseFile(backup);
		for (int i = 0; i < 200 && !"Smith Wedding".equals(firstRow(manage)); i++)
			Thread.sleep(50);
		assertEquals("Smith Wedding", firstRow(manage));
		ProjectManager.Entry restored = (ProjectManager.Entry) ProjectManager.create(false).getEntriesByName().values().iterator().next();
		ImageProject project = ProjectCache.getInstance().openProject(restored.getFile(), null, false, null, true);
		assertEquals("Smith Wedding", project.getProjectName());
		assertTrue(Ui.near(Color.red, project.getImageByKey("a.jpg").getLowResImage().getRGB(30, 20)));
		Ui.click(manage, "Close");
		Ui.waitForClose("Manage Projects");
	}
}
