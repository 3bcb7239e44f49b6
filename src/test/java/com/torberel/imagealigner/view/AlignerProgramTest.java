package com.torberel.imagealigner.view;

import static com.torberel.imagealigner.ImageAlignerTest.picture;
import static com.torberel.imagealigner.ImageAlignerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.imagealigner.ImageAlignerTest;
import com.torberel.testing.Ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;

import org.junit.Test;

/**
 * The Image Aligner as a program of its own, started by its main as the README's command does, on
 * the image files named on its command line, with the stand-in aligner of stubs/ and its trial banner.
 */
public class AlignerProgramTest {

	@Test(timeout = 120000)
	public void theProgramMakesAMontageOfTheFilesGiven() throws Exception {
		ImageAlignerTest.installStandIn();
		File a = picture("a.jpg", 60, 40, Color.red);
		AlignerOptionsPanel.main(new String[] { a.getPath(), picture("b.jpg", 70, 40, Color.green).getPath() });
		Window frame = Ui.waitForWindow("LP Image Aligner");
		Ui.click(Ui.waitForWindow("Resource Intensive"), "OK");
		assertNotNull(Ui.find(frame, TrialBanner.TrialPanel.class, null));
		AbstractButton start = (AbstractButton) Ui.find(frame, AbstractButton.class, "Start");
		waitFor(start, "Start");
		Ui.click(frame, "Start");

		Ui.click(Ui.waitForWindow("LP Image Aligner Result"), "Save & Add to Project");
		final JFileChooser chooser = (JFileChooser) Ui.find((Container) Ui.waitForWindow("Save"), JFileChooser.class, null);
		final File saved = new File(a.getParentFile(), "montage.jpg");
		// a file of the same name in the folder the program runs in is not the one chosen
		File namesake = new File("montage.jpg").getAbsoluteFile();
		namesake.deleteOnExit();
		Files.write(namesake.toPath(), new byte[] { 1 });
		Ui.onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(saved);
				chooser.approveSelection();
			}
		});
		waitFor(start, "Start");
		assertTrue(namesake.exists());
		BufferedImage montage = ImageIO.read(saved);
		assertEquals(130, montage.getWidth());
		assertEquals(40, montage.getHeight());
	}
}
