package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * An image edited in the external editor the user set (a script that repaints it) comes back
 * changed; one that no longer loads after its size changed, or that the editor saved as no
 * image, is left as it was. The setup opened a second time shows its buttons once.
 */
public class ExternalEditorTest {

	static {
		try {
			Ui.newHome();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void editedImageIsPickedUp() throws Exception {
		ImageMain main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 60, 40, Color.red);
		ImageProject project = Ui.newProject(main, "Edit", shoot);
		ImageItem image = project.getImageByKey("a.jpg");
		File tools = Files.createTempDirectory("editor").toFile();
		File blue = Ui.jpeg(tools, "blue.jpg", 60, 40, Color.blue);
		File editor = new File(tools, "editor.sh");
		Files.write(editor.toPath(), ("#!/bin/sh\ncp " + blue + " \"$1\"\n").getBytes());
		editor.setExecutable(true);
		AppSettings.setEditorPath(editor.getPath());

		new ExternalEditorSetup(main, image);
		Ui.click(Ui.waitForWindow("Opening Image"), "OK");
		Ui.click(Ui.waitForWindow("Success"), "OK");
		assertTrue(Ui.near(Color.blue, image.getThumbnail().getRGB(5, 5)));

		// resized in the editor, then cut off before Continue: a warning, and the image stays
		File wide = Ui.jpeg(tools, "wide.jpg", 80, 40, Color.green);
		Files.write(editor.toPath(), ("#!/bin/sh\ncp " + wide + " \"$1\"\n").getBytes());
		new ExternalEditorSetup(main, image);
		Ui.click(Ui.waitForWindow("Opening Image"), "OK");
		Window changed = Ui.waitForWindow("Image Size Changed");
		Files.write(image.getOriginalFile().toPath(), Arrays.copyOf(Files.readAllBytes(wide.toPath()), 100));
		Ui.click(changed, "Continue");
		Ui.click(Ui.waitForWindow("Bad Image File"), "OK");
		Ui.waitForClose("Updating");
		assertEquals(new Dimension(60, 40), image.getOriginalSize());

		// saved by the editor as something that is no image: a warning, and the image stays
		Files.write(editor.toPath(), "#!/bin/sh\necho saving > \"$1\"\n".getBytes());
		new ExternalEditorSetup(main, image);
		Ui.click(Ui.waitForWindow("Opening Image"), "OK");
		Ui.click(Ui.waitForWindow("Bad Image File"), "OK");
		Ui.waitForClose("Updating");
		assertTrue(Ui.near(Color.blue, image.getThumbnail().getRGB(5, 5)));

		// with no editor set the setup opens first; Setup in the prompt after it opens it again,
		// holding one set of buttons
		AppSettings.setEditorPath("");
		SwingUtilities.invokeLater(() -> new ExternalEditorSetup(main, image));
		Window setup = Ui.waitForWindow("External Editor Setup");
		Ui.click(setup, "Locate Program");
		Ui.chooseFile(editor);
		Ui.click(setup, "Close");
		Ui.waitForClose("External Editor Setup");
		Ui.click(Ui.waitForWindow("Opening Image"), "Setup");
		JDialog again = (JDialog) Ui.waitForWindow("External Editor Setup");
		assertEquals(5, ((Container) again.getContentPane().getComponent(0)).getComponentCount());
		Ui.click(again, "Close");
		Ui.waitForClose("External Editor Setup");
	}
}
