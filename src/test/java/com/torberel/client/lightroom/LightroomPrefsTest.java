/*
 * Installs the plug-in the way a user would, from the Lightroom page of the Preferences dialog, in
 * a home whose user.home is set when the class loads. The modules folder must not exist
 * beforehand; after the install, settings.txt inside the plug-in folder must name the watched
 * import folder on its second line, and the page must then offer an uninstall. An export built
 * with LightroomImportTest's helpers is then dropped into the watched folder and must be consumed
 * and registered as a project.
 */
package com.torberel.client.lightroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * A user without the plug-in installs it from the Lightroom preferences page, with a default lab
 * and host: the plug-in lands in Lightroom's modules folder with its settings naming the watched
 * folder, and an export dropped there becomes a project without a restart.
 */
public class LightroomPrefsTest {

	static {
		try {
			// A static initializer runs when the class loads, before the test, so every later
			// lookup of user.home sees the temporary one; the checked exception is wrapped because
			// a static block cannot throw it.
			System.setProperty("user.home", new File(Ui.newHome(), "user").getPath());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void preferencesPageInstallsPluginAndSetsTheWatchedFolder() throws Exception {
		File modules = LightroomPlugin.getInstance().getModulesDirectory();
		// mkdirs returns false if the folder already exists, so this also checks the home is
		// fresh.
		assertTrue(modules.mkdirs());
		Ui.click(Ui.startProgram(), "Cancel");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Posted without waiting, so the test thread stays free to find the Preferences
				// window the action command opens.
				ImageMain.instance.actionPerformed(new ActionEvent(ImageMain.instance, 0, "preferences"));
			}
		});
		final Window dialog = Ui.waitForWindow("Preferences");
		final JTree tree = (JTree) Ui.find(dialog, JTree.class, null);
		Ui.onEdt(new Runnable() {
			public void run() {
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
				// Selects the root child whose text is Lightroom, showing that page so its buttons
				// can be found.
				for (int i = 0; i < root.getChildCount(); i++)
					if ("Lightroom".equals(root.getChildAt(i).toString()))
						tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
			}
		});
		Ui.click(dialog, "Use lab:");
		Ui.click(dialog, "Use host:");
		Ui.click(dialog, "Install Lightroom Plugin");
		File settings = new File(new File(modules, "lpds.lrdevplugin"), "settings.txt");
		// Polls up to 10 seconds for the plug-in's settings file.
		for (int i = 0; i < 100 && !settings.exists(); i++)
			Thread.sleep(100);
		assertTrue(new File(settings.getParentFile(), "PLACEHOLDER.txt").exists());
		List lines = Files.readAllLines(settings.toPath());
		// Reads the second line, so the file must have at least two lines; the path is absolute.
		assertEquals("ImportFolder=" + AppSettings.getImportFolder().getAbsolutePath(), lines.get(1));
		assertNotNull(Ui.find(dialog, javax.swing.AbstractButton.class, "Uninstall Lightroom Plugin"));
		Ui.click(dialog, "Save & Close");

		File export = LightroomImportTest.export("ProjectImport1.xml", "Garden", new String[] { "a.jpg" }, false);
		LightroomImportTest.drop(export);
		File dropped = new File(AppSettings.getImportFolder(), export.getName());
		// Waits up to 30 seconds for the dropped export to leave the watched folder.
		for (int i = 0; i < 300 && dropped.exists(); i++)
			Thread.sleep(100);
		assertFalse(dropped.exists());
		assertNotNull(LightroomImportTest.projectDir("Garden"));
	}
}
