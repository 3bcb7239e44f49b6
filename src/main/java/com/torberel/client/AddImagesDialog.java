/*
 * Shows a modal dialog that offers to import one folder of images into a project, and opens a
 * WaitGate once the dialog is gone. Later, the window's close box and an approved folder choice
 * each end in close; cancelling the folder chooser leaves the dialog up. Because the dialog is
 * modal, the constructor returns only after the dialog has been disposed.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import layout.TableLayout;

/**
 * The last step of a new project: picks the folder whose images the ImageImporter adds. The
 * dialog is modal; its gate opens when it closes, while the import goes on in the background.
 */
public class AddImagesDialog implements ActionListener {

	private ImageMain mainWindow;
	private ImageProject project;
	private JDialog dialog;
	private JCheckBox subfolders = new JCheckBox("Include subfolders");
	private WaitGate gate = new WaitGate();

	public AddImagesDialog(ImageMain mainWindow, ImageProject project) {
		this.mainWindow = mainWindow;
		this.project = project;
		dialog = new JDialog(mainWindow, "Add Images", true);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		// In TableLayout sizes -1 fills and -2 takes the preferred size; the label, check box and
		// buttons sit in rows 1, 3 and 5 of the middle column.
		double[][] size = { { 10, -1, 10 }, { 10, -2, 10, -2, 10, -2, 10 } };
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><b>Add the images of a folder to " + project.getProjectName()), "1,1");
		panel.add(subfolders, "1,3");
		JPanel buttons = new JPanel();
		JButton later = new JButton("Later");
		later.setActionCommand("later");
		later.addActionListener(this);
		buttons.add(later);
		JButton add = new JButton("Choose Folder...");
		add.setActionCommand("add");
		add.addActionListener(this);
		buttons.add(add);
		panel.add(buttons, "1,5");
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, mainWindow));
		// Blocks here until close disposes the dialog.
		dialog.setVisible(true);
	}

	public WaitGate getGate() {
		return gate;
	}

	public void actionPerformed(ActionEvent e) {
		if ("add".equals(e.getActionCommand())) {
			JFileChooser chooser = new JFileChooser(AppSettings.getLastDirectory());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Returning before close keeps the dialog open for another choice or for Later.
			if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION)
				return;
			File folder = chooser.getSelectedFile();
			// The folder is remembered and saved so that the next chooser opens there.
			AppSettings.setLastDirectory(folder);
			AppSettings.save();
			new ImageImporter(folder, project, mainWindow, subfolders.isSelected(), dialog);
		}
		close();
	}

	private void close() {
		dialog.dispose();
		gate.open();
	}
}
