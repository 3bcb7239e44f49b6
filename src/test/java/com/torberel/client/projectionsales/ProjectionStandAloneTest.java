package com.torberel.client.projectionsales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Window;
import java.io.File;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * Sales mode: the first new project, with no lab preferences yet, offers the stand-alone tool,
 * which writes the stand-alone lab file and makes the project on it.
 */
public class ProjectionStandAloneTest {

	@Test
	public void newProjectInSalesModeUsesTheStandAloneLab() throws Exception {
		Ui.newHome();
		ImageMain.salesMode = true;
		Window welcome = Ui.startProgram();
		File lab = new File(AppSettings.getLabsDir(), "1.lab");
		lab.delete();
		Ui.click(welcome, "Create A New Project");
		final Window newProject = Ui.waitForWindow("New Project");
		final JTextField name = (JTextField) Ui.find(newProject, JTextField.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				name.setText("Sales");
			}
		});
		Ui.click(newProject, "Setup Lab Preferences");
		Ui.click(Ui.waitForWindow("Setup Lab Preferences"), "Use As Stand-Alone Tool");
		Ui.click(Ui.waitForWindow("Stand-Alone Tool"), "Yes");
		for (int i = 0; i < 300 && ImageMain.instance.getCurrentProject() == null; i++)
			Thread.sleep(100);

		assertTrue("the stand-alone lab file is written", lab.exists());
		assertTrue(ProjectionSales.isLabPreferencesSet());
		assertEquals("Sales", ImageMain.instance.getCurrentProject().getProjectName());
		assertEquals("1", ImageMain.instance.getCurrentProject().getLab().getLabId());
	}
}
