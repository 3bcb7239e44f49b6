package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new user creates a project from the welcome dialog. In the trial the lab chooser leaves the
 * demo lab out (only sales mode offers it), so the lab comes from Find More Labs on the lab server
 * stand-in; then a folder of images goes in: a second a.jpg in a subfolder is renamed, a file
 * that is no image is skipped.
 */
public class NewProjectTest {

	@BeforeClass
	public static void home() throws Exception {
		Ui.newHome();
	}

	@Test
	public void newProjectGetsFolderOfImages() throws Exception {
		File folder = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(folder, "a.jpg", Color.red);
		Ui.jpeg(folder, "b.jpg", Color.blue);
		Ui.jpeg(new File(folder, "second card"), "a.jpg", Color.green);
		FileOutputStream out = new FileOutputStream(new File(folder, "broken.jpg"));
		out.write("not an image".getBytes());
		out.close();

		Ui.click(Ui.startProgram(), "Create A New Project");
		Window named = Ui.waitForWindow("New Project");
		Ui.type((JTextField) Ui.find(named, JTextField.class, null), "Smith Wedding");
		Ui.click(named, "Choose Lab");
		Window chooser = Ui.waitForWindow("Choose A Lab");
		Ui.click(chooser, "Add Images");
		Ui.click(Ui.waitForWindow("Please choose a lab"), "OK");
		Ui.click(chooser, "Find More Labs");
		Ui.click(Ui.waitForWindow("Find More Labs"), "OK");
		Thread.sleep(500);
		Ui.click(chooser, "Add Images");
		Window add = Ui.waitForWindow("Add Images");
		((JCheckBox) Ui.find(add, JCheckBox.class, "subfolders")).setSelected(true);
		Ui.click(add, "Choose Folder");
		Ui.chooseFile(folder);
		Ui.click(Ui.waitForWindow("Bad Image File!"), "Skip & Continue");
		Ui.click(Ui.waitForWindow("Rename Image?"), "Rename");

		ImageProject project = ImageMain.instance.getCurrentProject();
		assertEquals("Smith Wedding", project.getProjectName());
		assertEquals("2", project.getLab().getLabId());
		for (int i = 0; i < 200 && !(project.getAllImagesList().size() == 3 && project.getImportQueue().isFinished()); i++)
			Thread.sleep(50);
		Set names = new HashSet();
		for (Iterator it = project.getAllImagesList().iterator(); it.hasNext();)
			names.add(((ImageItem) it.next()).getName());
		assertEquals(new HashSet(Arrays.asList(new String[] {"a.jpg", "b.jpg", "a_1.jpg"})), names);
		Ui.waitForClose("Adding 4 images");
		// the renamed one is the second card's picture, its thumbnail made
		assertTrue(Ui.near(Color.green, project.getImageByKey("a_1.jpg").getThumbnail().getRGB(30, 20)));
		assertTrue(Ui.near(Color.red, project.getImageByKey("a.jpg").getThumbnail().getRGB(30, 20)));
	}
}
