/*
 * Modal dialog that gathers album print options and hands them to AlbumPrintTask. The constructor
 * builds the controls and shows the dialog, so it returns only after the dialog is disposed. The
 * size combo, the print-type combo and the two checkboxes each write one field: thumbnailSize,
 * showStructure, printImageNames and printWhiteMats. print and printPreview read all four when
 * clicked and build a task from them. The two differ in the number they pass (150 versus 72) and
 * in whether a ProgressDialog runs the task.
 */
package com.torberel.client.album;

import com.torberel.utils.AppSettings;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ProgressDialog;
import layout.TableLayout;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PrintAlbumDialog extends JDialog {

	private JLabel previewLabel = null;

	private JLabel descriptionLabel = null;

	private AlbumPanel2 album = null;

	/**
	 * Starts at 110 to match the first size option, which the combo shows selected and whose
	 * preview icon buildLayout loads.
	 */
	private int thumbnailSize = 110;

	/**
	 * applySize tests entries 0 and 1 by equality; any other text, including entry 2, falls
	 * through to the largest size.
	 */
	final String[] sizeOptions = { "Thumbnails", "Medium", "Large" };

	private boolean printWhiteMats = false;

	/**
	 * False matches the initial print selection, Album Layout, and the layout description shown
	 * first.
	 */
	private boolean showStructure = false;

	private boolean printImageNames = false;

	private final String structureDescription = "<html>"
			+ "<font size=4><b><u>Description</u></b></font>"
			+ "<p>The album structure shows the mats, their layout id's, the location of the images, and the corresponding image names.";

	private final String layoutDescription = "<html>"
			+ "<font size=4><b><u>Description</u></b></font>"
			+ "<p>The album layout prints the album mats and their images as they are shown in Album Builder.";

	public PrintAlbumDialog(AlbumPanel2 album, JFrame parent) {
		super(parent, "Print Album",true);
		this.album = album;
		buildLayout();
	}

	private void buildLayout() {
		final double borderSize = 10;

		// Columns alternate 10 px borders with content widths; rows hold the option panel (1), the
		// preview and description (3), the two checkboxes (5 and 6) and the buttons (8).
		final double size[][] = { { borderSize, 75, borderSize, 120,
				borderSize, 75, borderSize, 115, borderSize },
				{ borderSize, 25, borderSize, 200, borderSize, 25, 25, 2, 28,
						borderSize } };

		getContentPane().setLayout(new TableLayout(size));
		double labelWidth = 80;
		double comboWidth = 115;
		if (AppSettings.largeLayout) {
			labelWidth = 65;
			comboWidth = 145;
		}
		// With largeLayout the label columns shrink from 80 to 65 and the print combo column grows
		// from 115 to 145.
		final double[][] size2 = { { 0, labelWidth, borderSize, 110,
				borderSize, labelWidth, borderSize, comboWidth, 0 }, { 25 } };

		final JPanel panel = new JPanel();
		panel.setLayout(new TableLayout(size2));
		panel.add(new JLabel("Size : "), "1,0,r,f");
		final JComboBox sizeBox = new JComboBox(sizeOptions);
		sizeBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				applySize((String) sizeBox.getSelectedItem());
			}

		});
		panel.add(sizeBox, "2,0,4,0");

		panel.add(new JLabel("Print : "), "5,0,r,f");
		// The listener compares the selection with this first entry: a match shows the layout
		// description, and anything else shows the structure one.
		final String selectedPrint = "Album Layout";
		final String[] printSelections = { "Album Layout", "Album Structure" };
		final JComboBox printBox = new JComboBox(printSelections);
		printBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				if (((String) printBox.getSelectedItem())
						.equals(selectedPrint)) {
					showLayoutDescription();
				} else {
					showStructureDescription();
				}
			}

		});
		panel.add(printBox, "6,0,7,0");
		getContentPane().add(panel, "0,1,8,1");

		// Same icon that applySize sets for Thumbnails, so the preview agrees with the default
		// size.
		previewLabel = new JLabel(IconLoader.loadIcon("Structure4.gif"));
		getContentPane().add(previewLabel, "1,3,5,3");

		descriptionLabel = new JLabel(layoutDescription);
		getContentPane().add(descriptionLabel, "7,3");

		final JCheckBox namesCheck = new JCheckBox(
				"Print image names on the mats");
		namesCheck.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				printImageNames = namesCheck.isSelected();
			}

		});
		getContentPane().add(namesCheck, "1,5,7,5");

		final JCheckBox whiteCheck = new JCheckBox("Print white mats (to save ink)");
		whiteCheck.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				printWhiteMats = whiteCheck.isSelected();
			}

		});
		getContentPane().add(whiteCheck, "1,6,7,6");

		final JButton printButton = new JButton("Print"); // Print button
		printButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				print();
			}
		});
		getContentPane().add(printButton, "1,8");

		final JButton previewButton = new JButton("Print Preview");
		previewButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				printPreview();
			}
		});
		getContentPane().add(previewButton, "3,8");

		final JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				closeDialog();
			}
		});
		getContentPane().add(closeButton, "5,8");

		setSize(440, 372);
		setTitle("Print Album");
		setResizable(false);
		
		//position relative to main window
		final Rectangle currentBounds = album.mainFrame.getBounds();
		// Centres the dialog on the main frame using the size set above; e.g. a frame at x=100
		// that is 1000 wide gives 100 + 500 - 220 = 380.
		setLocation((int) (currentBounds.getX() + (currentBounds.getWidth() / 2) - (getSize().getWidth()/2)), (int) (currentBounds.getY() + (currentBounds.getHeight() / 2) - (getSize().getHeight()/2)));
		
		getContentPane().validate();
		// The dialog is modal, so this call blocks until closeDialog disposes it.
		setVisible(true);
	}

	private void showLayoutDescription() {
		descriptionLabel.setText(layoutDescription);
		showStructure = false;
	}

	private void showStructureDescription() {
		descriptionLabel.setText(structureDescription);
		showStructure = true;
	}

	private void closeDialog() {
		dispose();
	}

	private void applySize(String size) {
		if (size.equals(sizeOptions[0])) {
			thumbnailSize = 110;
			previewLabel.setIcon(IconLoader.loadIcon("Structure4.gif"));
		} else if (size.equals(sizeOptions[1])) {
			thumbnailSize = 200;
			previewLabel.setIcon(IconLoader.loadIcon("Structure2.gif"));
		} else {
			thumbnailSize = 300;
			previewLabel.setIcon(IconLoader.loadIcon("Structure1.gif"));
		}
		repaint();
	}

	/**
	 * Uses the option fields as they stand at click time and starts the task directly, with no
	 * progress dialog.
	 */
	public void print() {
		AlbumPrintTask task = new AlbumPrintTask(
				album, thumbnailSize, printWhiteMats, showStructure, printImageNames, 150, this);
		task.start();
	}

	/**
	 * Same task as print but with 72 instead of 150, run through a ProgressDialog owned by this
	 * dialog.
	 */
	public void printPreview() {
		AlbumPrintTask task = new AlbumPrintTask(
				album, thumbnailSize, printWhiteMats, showStructure, printImageNames, 72, this);
		ProgressDialog d = new ProgressDialog(this, 1);
		d.runTask(task);
	}

}
