package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Asks the user to locate a missing original. Run it on the event thread (invokeAndWait). When
 * the chooser is cancelled, the cancel prompt of the CancelDialogText asks what to do: its default
 * option opens the chooser again, any other answer ends the dialog with that answer as the result.
 * A picked file ends it with the default option as the result.
 */
public class ImportDialog implements Runnable {

	/**
	 * The texts of the cancel prompt. The options are indexes into getOptions; closing the prompt
	 * answers getCancelOption.
	 */
	public interface CancelDialogText {
		String getTitle();

		String getMessage();

		String[] getOptions();

		int getDefaultOption();

		int getCancelOption();
	}

	private Window owner;
	private File file;
	private ImageItem image;
	private BufferedImage thumbnail;
	private CancelDialogText text;
	private boolean relink;
	private int result;
	private File chosenFile;
	private File chosenFolder;

	public ImportDialog(Frame owner, File file, BufferedImage thumbnail, CancelDialogText text) {
		this.owner = owner;
		this.file = file;
		this.thumbnail = thumbnail;
		this.text = text;
	}

	/**
	 * With relink, a picked file becomes the image's original.
	 */
	public ImportDialog(Window owner, File file, ImageItem image, CancelDialogText text, boolean relink) {
		this.owner = owner;
		this.file = file;
		this.image = image;
		this.thumbnail = image.getThumbnail();
		this.text = text;
		this.relink = relink;
	}

	/**
	 * Without cancel texts a cancelled chooser ends the dialog at once.
	 */
	public ImportDialog(Window owner, File file, ImageItem image, boolean relink) {
		this(owner, file, image, null, relink);
	}

	public void run() {
		JFileChooser chooser = new JFileChooser(file == null ? null : file.getParentFile());
		chooser.setDialogTitle(file == null ? "Locate Image" : "Locate " + file.getName());
		if (file != null)
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), file.getName()));
		if (thumbnail != null)
			chooser.setAccessory(new JLabel(new ImageIcon(thumbnail)));
		result = text == null ? 0 : text.getDefaultOption();
		while (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) {
			if (text == null)
				return;
			String[] options = text.getOptions();
			int answer = JOptionPane.showOptionDialog(owner, text.getMessage(), text.getTitle(), JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[text.getDefaultOption()]);
			if (answer == JOptionPane.CLOSED_OPTION)
				answer = text.getCancelOption();
			if (answer != text.getDefaultOption()) {
				result = answer;
				return;
			}
		}
		chosenFile = chooser.getSelectedFile();
		chosenFolder = chosenFile.getParentFile();
		if (relink) {
			image.setOriginalFile(chosenFile);
			image.refreshFile();
		}
	}

	/**
	 * Runs the dialog over the given window.
	 */
	public void showOver(Window window) {
		owner = window;
		run();
	}

	public int getResult() {
		return result;
	}

	public File getChosenFile() {
		return chosenFile;
	}

	public File getChosenFolder() {
		return chosenFolder;
	}
}
