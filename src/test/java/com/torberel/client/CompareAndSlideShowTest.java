/*
 * Checks the compare window and the slide show by what they paint: each window is drawn into an
 * image and pixels are tested against solid colours. One project of a red a.jpg and a blue b.jpg
 * is set up once for both tests, and the slide show is expected to start on red.
 */
package com.torberel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.Ui;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Compare two images of the light table side by side, and a slide show of the group stepped with
 * the arrow key.
 */
public class CompareAndSlideShowTest {

	static ImageMain main;
	static ImageProject project;

	@BeforeClass
	public static void start() throws Exception {
		Ui.newHome();
		main = Ui.showMain();
		File shoot = Files.createTempDirectory("shoot").toFile();
		Ui.jpeg(shoot, "a.jpg", 120, 80, Color.red);
		Ui.jpeg(shoot, "b.jpg", 120, 80, Color.blue);
		project = Ui.newProject(main, "Compare", shoot);
	}

	/** The window drawn into an image, as it shows. */
	private static BufferedImage picture(final Window window) throws Exception {
		// Painting runs on the event thread into an RGB image of the window's size.
		final BufferedImage shot = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
		Ui.onEdt(new Runnable() {
			public void run() {
				window.paint(shot.getGraphics());
			}
		});
		return shot;
	}

	private static boolean near(Color expected, int rgb) {
		Color c = new Color(rgb);
		// Near means the summed channel differences stay under 60: (250,10,0) against red differs
		// by 5+10+0=15 and passes, while blue differs by 510.
		return Math.abs(c.getRed() - expected.getRed()) + Math.abs(c.getGreen() - expected.getGreen()) + Math.abs(c.getBlue() - expected.getBlue()) < 60;
	}

	/** Whether the middle of the window comes to show the colour within 10 s. */
	private static boolean shows(Window window, Color color) throws Exception {
		// 100 tries 100 ms apart make the 10 s limit, since the middle of the window may not show
		// the image on the first shot.
		for (int i = 0; i < 100; i++) {
			BufferedImage shot = picture(window);
			if (near(color, shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2)))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void compareTwoImages() throws Exception {
		ImageItem a = project.getImageByKey("a.jpg"), b = project.getImageByKey("b.jpg");
		Ui.select(main.getLightTable().getLightTable(), new ImageItem[] {a, b});
		Ui.click(main.getLightTable(), "Compare");
		Window compare = Ui.waitForWindow("Compare Images");
		assertNotNull(Ui.find(compare, JLabel.class, "a.jpg"));
		assertNotNull(Ui.find(compare, JLabel.class, "b.jpg"));
		BufferedImage shot = picture(compare);
		int middle = shot.getHeight() / 2;
		// Quarter and three-quarter width sample the two halves, so a.jpg is expected left and
		// b.jpg right.
		assertTrue(near(Color.red, shot.getRGB(shot.getWidth() / 4, middle)));
		assertTrue(near(Color.blue, shot.getRGB(shot.getWidth() * 3 / 4, middle)));
		compare.dispose();
	}

	@Test
	public void slideShowOfTheGroup() throws Exception {
		Ui.click(main.getLightTable(), "Slide Show");
		final Window show = Ui.waitForWindow("Slide Show");
		assertTrue(shows(show, Color.red));
		// The key press is posted to the system queue so the window gets it as a real key,
		// stepping to the next image.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new KeyEvent(show, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
		assertTrue(shows(show, Color.blue));
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new KeyEvent(show, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		// Escape closes the show later, so showing is polled for up to 5 s before the check.
		for (int i = 0; i < 50 && show.isShowing(); i++)
			Thread.sleep(100);
		assertTrue(!show.isShowing());
	}
}
