package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Asks what to do about an image whose file now has its width and height swapped (turned by 90
 * degrees outside the program). Shown, modal, when built. KEEP_ROTATED asks whether the turned
 * file is accepted; CHOOSE_FILE asks for another file of the image in the right orientation.
 */
public class ImageSizeDialog {

	public static final int KEEP_ROTATED = 0;

	public static final int CHOOSE_FILE = 1;

	/**
	 * True when the user accepted the turned file.
	 */
	public boolean accepted = false;

	private File selectedFile = null;

	public ImageSizeDialog(Component parent, ImageItem image, int mode) {
		if (mode == KEEP_ROTATED) {
			String[] options = { "Cancel", "Continue" };
			int answer = JOptionPane.showOptionDialog(parent, "<html>The image " + image.getName()
					+ " has been turned by 90 degrees outside " + ImageMain.productName
					+ ". <p>If you continue, its crops will be reset and need to be reviewed.", "Image Rotated",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
			accepted = answer == 1;
			return;
		}
		String[] options = { "Cancel", "Choose File..." };
		int answer = JOptionPane.showOptionDialog(parent, "<html>The high-resolution file of " + image.getName()
				+ " is turned by 90 degrees <p>against the image in the project. Please choose a file of this"
				+ " <p>image in the orientation it has in the project.", "Image Rotated",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		if (answer != 1)
			return;
		JFileChooser chooser = new JFileChooser(image.getOriginalFile());
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			selectedFile = chooser.getSelectedFile();
			accepted = true;
		}
	}

	/**
	 * The file chosen in CHOOSE_FILE mode, or null.
	 */
	public File getSelectedFile() {
		return selectedFile;
	}
}
