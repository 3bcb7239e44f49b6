/*
 * Lets the user rename the given images, either in a modal dialog built by show or as a panel
 * placed in another container. Rename first builds every new name and checks each against the
 * names the project already uses, ignoring the selected images' own names. Any clash stops the
 * whole batch before anything changes. Otherwise each image is renamed, the project is saved in
 * the background, and the taken names and labels are refreshed.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import layout.TableLayout;

/**
 * Renames images: one image gets the typed name, several get the base name and a running number
 * ("Smith_001"). The extension is kept. With "rename originals" set in the preferences the
 * original files are renamed too. Shown in its own dialog, or as a tab of the light table's tool
 * box.
 */
public class RenameDialog extends JPanel implements ActionListener {

	public static final int IN_DIALOG = 1;

	public static final int IN_TOOL_BOX = 2;

	private ImageItem[] images;

	private ImageProject project;

	private JDialog dialog = null;

	private JTextField nameField = new JTextField(16);

	private JTextField startField = new JTextField("1", 5);

	private JLabel countLabel = new JLabel();

	/**
	 * Upper-case names without extension that are taken.
	 */
	private Set usedNames = new HashSet();

	public RenameDialog(ImageItem[] images, int mode, ImageProject project) {
		this.project = project;
		double p = TableLayout.PREFERRED;
		setLayout(new TableLayout(new double[][] { { 10, p, 5, TableLayout.FILL, 10 }, { 10, p, 5, p, 5, p, 10, p, 10 } }));
		add(countLabel, "1,1,3,1");
		add(new JLabel("New name:"), "1,3");
		add(nameField, "3,3");
		add(new JLabel("Start number:"), "1,5");
		add(startField, "3,5");
		JPanel buttons = new JPanel();
		JButton rename = new JButton("Rename");
		rename.setActionCommand("rename");
		rename.addActionListener(this);
		buttons.add(rename);
		// Only IN_DIALOG adds Cancel, so the "cancel" command, which disposes dialog, can come
		// only from a panel that show gave a dialog.
		if (mode == IN_DIALOG) {
			JButton cancel = new JButton("Cancel");
			cancel.setActionCommand("cancel");
			cancel.addActionListener(this);
			buttons.add(cancel);
		}
		add(buttons, "1,7,3,7");
		setImages(images);
		refresh();
	}

	public static void show(Frame owner, ImageItem image, ImageProject project) {
		show(owner, new ImageItem[] { image }, project);
	}

	public static void show(Frame owner, ImageItem[] images, ImageProject project) {
		RenameDialog panel = new RenameDialog(images, IN_DIALOG, project);
		// The dialog is attached after construction; panels built for the tool box keep it null,
		// which actionPerformed checks before disposing.
		panel.dialog = new JDialog(owner, "Rename Images", true);
		panel.dialog.getContentPane().add(panel);
		panel.dialog.pack();
		panel.dialog.setLocationRelativeTo(owner);
		panel.dialog.setVisible(true);
	}

	public void setImages(ImageItem[] images) {
		this.images = images;
		countLabel.setText(images.length == 1 ? images[0].getName() : images.length + " images");
		// With one image the start number is unused, so its field is disabled and the name field
		// is prefilled with the image's name without extension.
		startField.setEnabled(images.length > 1);
		if (images.length == 1)
			nameField.setText(baseOf(images[0].getName()));
	}

	/**
	 * Reads the names taken by the project's images.
	 */
	public void refresh() {
		usedNames = new HashSet(project.getImageNamesUpper());
	}

	/**
	 * Also counts the files of the project's image folder as taken (projects before file version
	 * 1.3 name their files after the images).
	 */
	public void loadProjectFiles() {
		refresh();
		// Files are stored upper-cased without extension, the same form getImageNamesUpper is
		// compared in; a null listing adds nothing.
		String[] files = AppSettings.getImageFolderFor(project.getProjectDir()).list();
		for (int i = 0; files != null && i < files.length; i++)
			usedNames.add(baseOf(files[i]).toUpperCase());
	}

	public void actionPerformed(ActionEvent e) {
		if ("cancel".equals(e.getActionCommand())) {
			dialog.dispose();
			return;
		}
		String base = nameField.getText().trim();
		if (base.length() == 0 || images.length == 0)
			return;
		int start;
		try {
			start = Integer.parseInt(startField.getText().trim());
		} catch (NumberFormatException nfe) {
			DialogUtils.showMessage(this, "Please enter a whole start number.", "Rename Images", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The number width fits the last number and is at least 3. Start 1 with 12 images ends at
		// 12, giving Smith_001 to Smith_012. Start 995 with 10 images ends at 1004, giving
		// Smith_0995 to Smith_1004.
		int digits = Math.max(3, String.valueOf(start + images.length - 1).length());
		String[] names = new String[images.length];
		// The selected images' current names are not counted as clashes, so numbers can be
		// reassigned among them, for example when renumbering from a different start.
		Set own = new HashSet();
		for (int i = 0; i < images.length; i++)
			own.add(baseOf(images[i].getName()).toUpperCase());
		for (int i = 0; i < images.length; i++) {
			// A single image takes the typed name unchanged; only batches get the underscore and
			// padded number.
			names[i] = images.length == 1 ? base : base + "_" + pad(start + i, digits);
			if (usedNames.contains(names[i].toUpperCase()) && !own.contains(names[i].toUpperCase())) {
				DialogUtils.showMessage(this, "There is already an image named " + names[i] + ".", "Rename Images", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// Renaming begins only after every name has passed the check. Each image keeps its own
		// extension, so "IMG_4.JPG" becomes "Smith_001.JPG".
		for (int i = 0; i < images.length; i++)
			rename(images[i], names[i] + extensionOf(images[i].getName()));
		project.saveProjectAsync();
		refresh();
		// Updates the count label, and for a single image puts the new name into the name field.
		setImages(images);
		if (ImageMain.instance != null)
			ImageMain.instance.repaint();
		if (dialog != null)
			dialog.dispose();
	}

	private void rename(ImageItem image, String name) {
		File original = image.getOriginalFile();
		// The file on disk is renamed only when the preference is set and the original still
		// exists.
		if (AppSettings.isRenameOriginals() && original != null && original.exists()) {
			File renamed = new File(original.getParentFile(), name);
			boolean free = !renamed.exists();
			try {
				// a name differing only in case is the same file where case is ignored
				free = free || Files.isSameFile(original.toPath(), renamed.toPath());
			} catch (IOException e) {
			}
			// If another file holds the name or renameTo returns false, the original keeps its
			// name and path, while the image below still takes the new name.
			if (free && original.renameTo(renamed))
				image.setOriginalFile(renamed);
		}
		image.setName(name);
	}

	/**
	 * pad(7, 3) gives "007"; a number already as long as the width, such as 1004, is returned
	 * unchanged.
	 */
	private static String pad(int number, int digits) {
		String s = String.valueOf(number);
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}

	private static String baseOf(String name) {
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot as part of the name, so ".hidden" has no extension, and only
		// the last dot counts: "a.b.jpg" gives "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot) : "";
	}
}
