/*
 * Runs the Image Aligner end to end from the Light Table. Before the client starts, an aligner
 * executable from stubs/imagealigner is copied into a temporary folder, and the torberel.aligner
 * system property is set to that folder. Each test builds a project from generated gradient JPEGs,
 * waits for the import and the Light Table selection, opens the aligner and presses Start. Results
 * are saved through the result window's "Save & Add to Project", and the @After method closes the
 * aligner, confirming a cancel when a run is still going. The static main window and the pictures
 * folder are shared by all tests.
 */
package com.torberel.imagealigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabRegistry;
import com.torberel.client.LightTable;
import com.torberel.imagealigner.view.AlignerPanel;
import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Image Aligner as the Light Table opens it, driving the stand-in aligner program of stubs/
 * (found where the torberel.aligner setting points), inside the trial as a new user has it.
 */
public class ImageAlignerTest {

	private static ImageMain main;
	private static File pictures;

	/**
	 * A new data folder, and the stand-in aligner installed where the setting points (before the
	 * aligner classes read it).
	 */
	public static void installStandIn() throws Exception {
		Ui.newHome();
		File dir = Files.createTempDirectory("aligner").toFile();
		File exe = new File(dir, "LPImageAligner");
		// The source path is relative, so it resolves against the working directory the tests run
		// in.
		Files.copy(new File("stubs/imagealigner/LPImageAligner").toPath(), exe.toPath());
		exe.setExecutable(true);
		new File(dir, "DualAlign-LP-v2.state").createNewFile();
		new File(dir, "libexif.dll").createNewFile();
		System.setProperty("torberel.aligner", dir.getPath());
		// Every generated picture and saved montage is written to this shared folder.
		pictures = Files.createTempDirectory("pictures").toFile();
	}

	/** The client started, its trials begun. */
	@BeforeClass
	public static void start() throws Exception {
		installStandIn();
		main = Ui.showMain();
	}

	/** The aligner is closed with its close button, as the user leaves it. */
	@After
	public void closeAligner() throws Exception {
		final AlignerPanel panel = main.getAligner();
		// The state is read before closing, because closing during a running montage brings up a
		// confirmation that must be answered.
		boolean running = panel.isInProgress();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				closeButton(panel).doClick();
			}
		});
		if (running)
			Ui.click(Ui.waitForWindow("Cancel the Current Montage?"), "OK");
	}

	/**
	 * Depth-first search for the JButton whose tooltip is "Cancel & Close"; it returns null if
	 * none is found.
	 */
	private static JButton closeButton(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof JButton && "Cancel & Close".equals(((JButton) c.getComponent(i)).getToolTipText()))
				return (JButton) c.getComponent(i);
			if (c.getComponent(i) instanceof Container) {
				JButton b = closeButton((Container) c.getComponent(i));
				if (b != null)
					return b;
			}
		}
		return null;
	}

	public static File picture(String name, int width, int height, Color color) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Fills a gradient from the color at the top-left to white at the bottom-right, then
		// writes a JPEG into the pictures folder, replacing any file of the same name.
		g.setPaint(new java.awt.GradientPaint(0, 0, color, width, height, Color.white));
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = new File(pictures, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** A new project of the files is open in the main window, its images selected on the Light Table. */
	private static ImageProject openProject(String name, File[] files) throws Exception {
		final ImageProject project = ImageProject.createNewProject(name, LabRegistry.getInstance().getLab("1"));
		for (int i = 0; i < files.length; i++)
			project.importImageNamed(files[i], files[i].getName(), System.currentTimeMillis());
		// Waits up to 400 × 50 ms, about 20 s, for the import queue to finish before the project
		// is reopened.
		for (int i = 0; i < 400 && !project.getImportQueue().isFinished(); i++)
			Thread.sleep(50);
		Ui.onEdt(new Runnable() {
			public void run() {
				main.closeProject();
				// openProject is expected to return null when the project opens.
				assertEquals(null, main.openProject(project));
			}
		});
		final LightTable table = main.getLightTable().getLightTable();
		// Waits up to 10 s until the Light Table shows exactly the project's images, no more and
		// no fewer.
		for (int i = 0; i < 100 && !(table.getItems() != null && table.getItems().size() == files.length
				&& table.getItems().containsAll(project.getAllImagesList())); i++)
			Thread.sleep(100);
		Ui.onEdt(new Runnable() {
			public void run() {
				table.refreshSelection();
			}
		});
		// Every image has to be selected, because the aligner opens with the selected photos.
		assertEquals(files.length, table.getSelectedPhotos().length);
		return project;
	}

	/** Opens the aligner with the Light Table's button and answers its first note. */
	private static AlignerPanel openAligner() throws Exception {
		// The button's text includes the surrounding spaces, and the "Resource Intensive" note has
		// to be confirmed before the aligner appears.
		Ui.click(main.getLightTable(), " Image Aligner ");
		Ui.click(Ui.waitForWindow("Resource Intensive"), "OK");
		return main.getAligner();
	}

	public static void waitFor(AbstractButton b, String text) throws Exception {
		// Waits up to 30 s for the button to be enabled with the given text; the Start button
		// reads "Cancel" while a run is going.
		for (int i = 0; i < 300 && !(b.isEnabled() && text.equals(b.getText())); i++)
			Thread.sleep(100);
		assertTrue(b.getText(), b.isEnabled() && text.equals(b.getText()));
	}

	private static ImageItem image(ImageProject project, String name) {
		// Linear search by name that returns null when no image matches; saveResult polls on it.
		for (Iterator it = project.getAllImagesList().iterator(); it.hasNext();) {
			ImageItem image = (ImageItem) it.next();
			if (name.equals(image.getName()))
				return image;
		}
		return null;
	}

	/** Saves the result window's montage under the name through Save & Add, and waits for it in the project. */
	private File saveResult(Window result, ImageProject project, String name) throws Exception {
		Ui.click(result, "Save & Add to Project");
		final JFileChooser chooser = (JFileChooser) Ui.find((Container) Ui.waitForWindow("Save"), JFileChooser.class, null);
		final File saved = new File(pictures, name);
		Ui.onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(saved);
				chooser.approveSelection();
			}
		});
		// Waits up to 10 s for the saved file to appear in the project, without failing; callers
		// assert on it afterwards.
		for (int i = 0; i < 100 && image(project, name) == null; i++)
			Thread.sleep(100);
		return saved;
	}

	@Test(timeout = 120000)
	public void montageOfThreeImagesIsAddedToTheProject() throws Exception {
		ImageProject project = openProject("Montage", new File[] { picture("a.jpg", 60, 40, Color.red),
				picture("b.jpg", 60, 40, Color.green), picture("c.jpg", 60, 40, Color.blue) });
		AlignerPanel panel = openAligner();
		assertEquals(3, panel.getImageList().getItems().size());
		final int[] progress = new int[1];
		((JProgressBar) Ui.find(panel, JProgressBar.class, null)).addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Keeps the highest value the bar reached, so progress seen at any point during
				// the run counts.
				progress[0] = Math.max(progress[0], ((JProgressBar) e.getSource()).getValue());
			}
		});
		AbstractButton start = (AbstractButton) Ui.find(panel, AbstractButton.class, "Start");
		waitFor(start, "Start");
		Ui.click(panel, "Start");

		Window result = Ui.waitForWindow("LP Image Aligner Result");
		assertTrue(progress[0] > 0);
		File saved = saveResult(result, project, "montage.jpg");
		assertNotNull(image(project, "montage.jpg"));
		BufferedImage montage = ImageIO.read(saved);
		// Three 60 × 40 images side by side give a montage 3 × 60 = 180 wide and 40 high.
		assertEquals(180, montage.getWidth());
		assertEquals(40, montage.getHeight());
		waitFor(start, "Start");
		assertFalse(result.isShowing());
	}

	@Test(timeout = 120000)
	public void theMaximumImageSizeLimitsTheMontage() throws Exception {
		ImageProject project = openProject("Limit", new File[] { picture("k.jpg", 60, 40, Color.red),
				picture("l.jpg", 60, 40, Color.green), picture("m.jpg", 60, 40, Color.blue) });
		final AlignerPanel panel = openAligner();
		Ui.click(panel, "Show options");
		Ui.onEdt(new Runnable() {
			public void run() {
				JTextField maxSize = (JTextField) Ui.find(panel, JTextField.class, null);
				maxSize.setText("90");
				// postActionEvent fires the field's action, so the new value is applied as if
				// Enter had been pressed.
				maxSize.postActionEvent();
			}
		});
		AbstractButton start = (AbstractButton) Ui.find(panel, AbstractButton.class, "Start");
		waitFor(start, "Start");
		Ui.click(panel, "Start");
		File saved = saveResult(Ui.waitForWindow("LP Image Aligner Result"), project, "limited.jpg");
		// With a maximum size of 90, the width is limited to 90 instead of the 180 that three
		// 60-wide images would give.
		assertEquals(90, ImageIO.read(saved).getWidth());
		waitFor(start, "Start");
	}

	@Test(timeout = 120000)
	public void aRunningMontageIsCancelled() throws Exception {
		// large enough that the montage takes the aligner a while
		openProject("Cancel", new File[] { picture("d.jpg", 5000, 4000, Color.red),
				picture("e.jpg", 5000, 4000, Color.green), picture("f.jpg", 5000, 4000, Color.blue) });
		AlignerPanel panel = openAligner();
		AbstractButton start = (AbstractButton) Ui.find(panel, AbstractButton.class, "Start");
		waitFor(start, "Start");
		Ui.click(panel, "Start");
		// While the run is going, the same button reads "Cancel"; clicking it stops the run and
		// turns it back into "Start".
		waitFor(start, "Cancel");
		Ui.click(panel, "Cancel");
		waitFor(start, "Start");
		assertEquals("Canceled", ((JProgressBar) Ui.find(panel, JProgressBar.class, null)).getString());
	}

	@Test(timeout = 120000)
	public void aMissingHighResFileStopsTheRun() throws Exception {
		File gone = picture("h.jpg", 60, 40, Color.red);
		openProject("Missing", new File[] { picture("g.jpg", 60, 40, Color.red), gone });
		AlignerPanel panel = openAligner();
		// The file is deleted after the aligner has opened with both images, so the missing file
		// only comes to light when Start is pressed.
		assertTrue(gone.delete());
		AbstractButton start = (AbstractButton) Ui.find(panel, AbstractButton.class, "Start");
		waitFor(start, "Start");
		Ui.click(panel, "Start");
		Window message = Ui.waitForWindow("Can't Locate High-res Images");
		assertNotNull(Ui.find((Container) message, JLabel.class, "h.jpg"));
		Ui.click(message, "OK");
		// The button still reads "Start", so the run never began.
		assertEquals("Start", start.getText());
	}
}
