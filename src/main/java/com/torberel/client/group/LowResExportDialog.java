/*
 * Builds the dialog for exporting a group of low-resolution images. It replaces the parent's
 * layout but reuses its inherited fields and action handling, with both buttons sending their
 * commands back to this dialog.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.DialogUtils;
import layout.TableLayout;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * A variation of ExportDialog for exporting low-res images.
 */
public class LowResExportDialog extends ExportDialog {
	/**
	 * Constructor
	 */
	public LowResExportDialog(Window mainWindow, ImageGroup oGroup,
			ImageProject oProject) {
		super(mainWindow, oGroup, oProject);
	}

	/**
	 * Builds the dialog UI for low res exports.
	 */
	protected void buildDialog() {
		// Columns are 10-wide margins around two 140-wide columns with a fill column between them;
		// rows 7 and 9 have zero height, and the fill row pushes the button row 11 to the bottom.
		double[][] rows = { { 10, 140, TableLayout.FILL, 140, 10 },
				{ 10, 60, 10, 28, 15, 20, 15, 0, 15, 0, TableLayout.FILL, 28,
						10 } };

		// Initialize the components.
		if (owner instanceof Dialog) {
			// The owner's type picks the JDialog constructor so the modal dialog is parented to
			// the owning Dialog or Frame.
			dialog = new JDialog((Dialog) owner, "Export Low Resolution Image Group", true);
		} else {
			dialog = new JDialog((Frame) owner, "Export Low Resolution Image Group", true);
		}
		Container pane = dialog.getContentPane();
		pane.setLayout(new TableLayout(rows));
		pane.add(
				new JLabel(
						"<html>Please select an Image Group of low res images to export. Press the Export To... button to locate the folder you wish to export images into."),
				"1,1,3,1");

		pane.add(new JLabel("Image Group:"), "1,3,r,f");
		groupCombo = new GroupComboBox();
		client.populateGroupComboBox(groupCombo, true, false);
		groupCombo.setSelectedItem(selectedGroup);
		pane.add(groupCombo, "2,3,3,3");

		renameCheckBox = new JCheckBox("Rename images to retain sequence.");
		renameCheckBox.setSelected(true);
		pane.add(renameCheckBox, "1,5,3,5");

		// The crop and high-res boxes are created unchecked but not added to the pane, so the user
		// cannot change them here.
		cropCheckBox = new JCheckBox("Crop images using 1st Crop Mask in list.");
		cropCheckBox.setSelected(false);

		highResCheckBox = new JCheckBox("Export high-res (excludes composite images).");
		highResCheckBox.setSelected(false);

		JButton btn = new JButton("Export To...");
		btn.addActionListener(this);
		btn.setActionCommand("exportto");
		pane.add(btn, "1,11");

		btn = new JButton("Close");
		btn.addActionListener(this);
		btn.setActionCommand("close");
		pane.add(btn, "3,11");

		// Size and position the dialog.
		dialog.setSize(355, 265);
		dialog.setLocation(DialogUtils.getLocationRelativeTo(dialog, owner));
		// The dialog is modal, so this call blocks until it is closed.
		dialog.setVisible(true);
	}
}
