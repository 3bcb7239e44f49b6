package com.torberel.client.projectionsales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * The projection sales edition, started with -Dtorberel.salesEdition=true: the first new project,
 * with no lab preferences yet, offers the stand-alone tool, which writes the stand-alone lab file
 * and makes the project on it; the next new project opens on that lab and its projection window
 * opens.
 */
public class ProjectionStandAloneTest {

	/** Types the name into the New Project dialog and presses its button that reads the text. */
	private static void newProject(Window welcome, final String projectName, String button) throws Exception {
		Ui.click(welcome, "Create A New Project");
		final Window newProject = Ui.waitForWindow("New Project");
		final JTextField name = (JTextField) Ui.find(newProject, JTextField.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				name.setText(projectName);
			}
		});
		Ui.click(newProject, button);
	}

	private static ImageProject waitForProject(String name) throws InterruptedException {
		for (int i = 0; i < 300 && (ImageMain.instance.getCurrentProject() == null || !name.equals(ImageMain.instance.getCurrentProject().getProjectName())); i++)
			Thread.sleep(100);
		return ImageMain.instance.getCurrentProject();
	}

	@Test
	public void newProjectInSalesEditionUsesTheStandAloneLab() throws Exception {
		Ui.newHome();
		System.setProperty("torberel.salesEdition", "true");
		Window welcome = Ui.startProgram();
		File lab = new File(AppSettings.getLabsDir(), "1.lab");
		lab.delete();
		newProject(welcome, "Sales", "Setup Lab Preferences");
		Ui.click(Ui.waitForWindow("Setup Lab Preferences"), "Use As Stand-Alone Tool");
		Ui.click(Ui.waitForWindow("Stand-Alone Tool"), "Yes");
		ImageProject project = waitForProject("Sales");

		assertTrue("the stand-alone lab file is written", lab.exists());
		assertTrue(ProjectionSales.isLabPreferencesSet());
		assertEquals("1", project.getLab().getLabId());

		// the next new project goes straight to its images, on the same lab
		Ui.click(Ui.waitForWindow("Add Images"), "Later");
		Ui.clickMenu(ImageMain.instance, "New / Open Project");
		newProject(Ui.waitForWindow("Welcome"), "Second", "Add Images");
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		Ui.click(Ui.waitForWindow("Add Images"), "Choose Folder");
		Ui.choose(shoot);
		project = waitForProject("Second");
		for (int i = 0; i < 300 && project.getImageByKey("a.jpg") == null; i++)
			Thread.sleep(100);
		assertEquals("1", project.getLab().getLabId());

		Ui.select(ImageMain.instance.getLightTable().getLightTable(), new ImageItem[] { project.getImageByKey("a.jpg") });
		Ui.click(ImageMain.instance.getLightTable(), " Projection ");
		Ui.click(Ui.waitForWindow("Need To Adjust Settings"), "OK");
		Ui.click(Ui.waitForWindow("Screen Settings"), "OK");
		Ui.waitForWindow(ProjectionSalesFrame.TITLE);
	}
}
