/*
 * Writes a 1000x500 solid red PNG to a temporary folder, runs ImageViewer.main on it, and finds
 * the viewer component and the "Scale" button in the newest frame. assertShows paints the viewer
 * into a 1200x700 off-screen image on the event thread, then checks the preferred size and three
 * pixels: the centre, one just inside the image's top-left corner and one just outside it. Two
 * button clicks must switch to a quarter-size view labelled "Fit" and then back. The frame field
 * carries the window to closeFrame, which disposes it after the test.
 */
package com.torberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the image viewer program on an image file and steps from the image to its
 * scaled view and back with the program's button.
 */
public class ImageViewerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only once main has opened its window, so it is still null if the test fails before that.
	 */
	private Frame frame;

	@After
	public void closeFrame()
	{
		// Null when the test failed before the frame was found.
		if(frame != null)
			frame.dispose();
	}

	@Test
	public void showsTheImageFileAndStepsToTheNextView() throws Exception
	{
		// The 2:1 aspect is kept at a quarter size, 250x125, which is checked after the first
		// click.
		BufferedImage picture = new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 1000, 500);
		g.dispose();
		File file = tmp.newFile("picture.png");
		ImageIO.write(picture, "png", file);

		ImageViewer.main(new String[] {file.getPath()});

		Frame[] frames = Frame.getFrames();
		// The last entry of Frame.getFrames is taken as the frame that main has just opened.
		frame = frames[frames.length - 1];
		// With a null text, any ImageViewer matches; find casts to JButton only when a text is
		// given.
		final ImageViewer viewer = (ImageViewer) find(frame, ImageViewer.class, null);
		final JButton button = (JButton) find(frame, JButton.class, "Scale");
		assertNotNull(viewer);
		assertNotNull(button);

		assertShows(viewer, new Dimension(1000, 500));

		// invokeAndWait runs the click on the event thread and returns after it, so the text and
		// size checks below see its result.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		assertEquals("Fit", button.getText());
		// 1000 / 4 = 250 and 500 / 4 = 125.
		assertShows(viewer, new Dimension(250, 125));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		assertEquals("Scale", button.getText());
		assertShows(viewer, new Dimension(1000, 500));
	}

	/** Paints the viewer and checks that it shows a red image of the given size. */
	private static void assertShows(final ImageViewer viewer, Dimension size) throws Exception
	{
		// The shot is larger than the full-size image in both directions, so a border around the
		// image stays outside it: 100 pixels on each side at 1000x500.
		final BufferedImage shot = new BufferedImage(1200, 700, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				viewer.setSize(1200, 700);
				Graphics2D g = shot.createGraphics();
				viewer.paint(g);
				g.dispose();
			}
		});
		assertEquals(size, viewer.getPreferredSize());
		// (600, 350) is the centre of the 1200x700 shot, so it is red at any centred size.
		assertEquals(Color.red.getRGB(), shot.getRGB(600, 350));
		// At 1000x500 this is (101, 101). At 250x125 it is (476, 289), because 125 / 2 is 62 in
		// integer division.
		assertEquals(Color.red.getRGB(), shot.getRGB(600 - size.width / 2 + 1, 350 - size.height / 2 + 1));
		// Two pixels outside the corner: (98, 98) at full size. 0xff000000 is opaque black, which
		// is what getRGB gives for a TYPE_INT_RGB pixel that was never painted or was painted
		// black.
		assertEquals(0xff000000, shot.getRGB(600 - size.width / 2 - 2, 350 - size.height / 2 - 2));
	}

	/** The first component of the type (and with the button text, if given) in c. */
	private static Component find(Container c, Class type, String text)
	{
		// Depth first: each child is tested and then searched before its next sibling.
		Component[] children = c.getComponents();
		for(int i = 0; i < children.length; i++)
		{
			// Because of this cast, a text may only be given when the type is a JButton type.
			if(type.isInstance(children[i])
					&& (text == null || text.equals(((JButton) children[i]).getText())))
				return children[i];
			if(children[i] instanceof Container)
			{
				Component found = find((Container) children[i], type, text);
				if(found != null)
					return found;
			}
		}
		// Null when nothing matches; the test's assertNotNull reports that.
		return null;
	}
}
