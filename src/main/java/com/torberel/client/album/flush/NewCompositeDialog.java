/*
 * Modal dialog that asks for a new composite's name and the largest print size it is meant for,
 * then creates it. Before the fields are built, chooseDefaultName reads the saved settings and
 * picks the first name not already used by a project or trash image. createComposite validates the
 * name and both numbers, builds a DigitalTemplatePanel through newComposite, and sets its size and
 * description. It saves the choices back to the settings when they differ from the defaults, then
 * passes the panel to the TemplateEditor. The constructor shows the dialog, so it returns only
 * once the dialog is disposed.
 */
package com.torberel.client.album.flush;

import com.torberel.client.CompositeSettings;
import com.torberel.client.ImageProject;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class NewCompositeDialog implements ActionListener {

	private static final String HORIZONTAL = "Horizontal";

	protected JDialog dialog = null;

	protected TemplateEditor compositeHolder = null;

	protected JFrame frame = null;

	protected JTextField nameField = null;

	protected ImageProject project = null;

	protected JTextField widthField = null;

	protected JTextField heightField = null;

	/**
	 * Set by chooseDefaultName; defaultName, defaultWidth and defaultHeight are compared with the
	 * final inputs to decide whether the settings need saving.
	 */
	protected String defaultName = null;

	private String compositeBaseName = null;

	protected String defaultWidth = null;

	protected String defaultHeight = null;

	public NewCompositeDialog(TemplateEditor compositeHolder,
			JFrame frame, ImageProject project, String width, String height) {
		this.compositeHolder = compositeHolder;
		this.frame = frame;
		this.project = project;
		showDialog(width, height);
	}

	protected void showDialog(String width, String height) {
		dialog = new JDialog(frame, "New Composite", true);
		// HEIGHT is the row for the size hint label and Y the column for the Height label; both
		// grow under largeLayout.
		double HEIGHT = 30;
		int Y = 45;
		if (AppSettings.largeLayout) {
			HEIGHT = 45;
			Y = 55;
		}

		final double[][] dialogSize = { { 10, 75, 5, 40, 15, Y, 5, 40, 5, 40,
				TableLayout.FILL, 10 }, { 10, 40, 15, 22, 15, 22, 15, HEIGHT, 20, 28, 10 } };
		Container container = dialog.getContentPane();
		container.setLayout(new TableLayout(dialogSize));

		container.add(
				new JLabel("<html><font size=5>Create New Composite Image"),
				"1,1,10,1");

		container.add(new JLabel("Name :", SwingConstants.RIGHT), "1,3");
		// Must run before the fields are created: it sets defaultName, and also defaultWidth and
		// defaultHeight, which the null fallbacks below read.
		chooseDefaultName();
		nameField = new JTextField(defaultName);
		nameField.selectAll();
		container.add(nameField, "3,3,9,3");
		((JPanel) container).getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"VK_ENTER");
		((JPanel) container).getActionMap().put("VK_ENTER", 
				new AbstractAction() {
					// Bound with WHEN_IN_FOCUSED_WINDOW, so Enter in any field runs the same
					// checks as the Create Composite button; the casts rely on the default content
					// pane being a JPanel.
					public void actionPerformed(ActionEvent arg0) {
		                createComposite();
		            }
				});
		
		// A null width or height from the caller means the saved or built-in default is used.
		if (width == null) {
			width = defaultWidth;
		}
		container.add(new JLabel("*Width:", SwingConstants.RIGHT), "1,5");
		widthField = new JTextField(width);
		widthField.selectAll();

		container.add(widthField, "3,5");

		if (height == null) {
			height = defaultHeight;
		}
		
		container.add(new JLabel("*Height:", SwingConstants.RIGHT), "5,5");
		heightField = new JTextField(height);
		heightField.selectAll();
		container.add(heightField, "7,5");
		
		container.add(new JLabel(
				"<html>*Estimate the biggest print you plan on making "
					+ "from this composite." +
						"You will still be able to order any size print "
						+ "from it."), "1,7,10,7");

		// The two .5 columns share the spare width, centring both buttons.
		final double[][] buttonSize = { { .5, 100, 10, 140, .5 }, { -1 } };
		final JPanel buttonPanel = new JPanel(new TableLayout(buttonSize));

		JButton button = new JButton("Cancel");
		button.setActionCommand("cancel");
		button.addActionListener(this);
		buttonPanel.add(button, "1,0");

		button = new JButton("Create Composite");
		button.setActionCommand("create");
		button.addActionListener(this);
		buttonPanel.add(button, "3,0");

		container.add(buttonPanel, "1,9,10,9");

		int YY = 255;
		if (AppSettings.largeLayout) {
			YY = 270;
		}

		dialog.setSize(370, YY);

		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, frame));

		dialog.setResizable(false);
		// Modal: blocks until Cancel or a successful create disposes the dialog.
		dialog.setVisible(true);
	}

	 protected void chooseDefaultName() {
	 	CompositeSettings props = project.getPrefs();
	 	String name = props.getCompositeName();
	 
	 	if (name == null || "".equals(name)) {
	 		name =  "Composite";
	 	} else {
	 		// strip a trailing numeric suffix to get the base name
	 		int nameIndex = name.lastIndexOf("_");
	 		// Example: a saved name of Wedding_003 becomes Wedding, while Wedding_x, _5 and
	 		// Wedding_ stay whole, because the tail is not a number or the underscore comes first.
	 		if (nameIndex > 0) {
	 			try {
	 				Integer.parseInt(name.substring(nameIndex + 1));
	 				name = name.substring(0, nameIndex);
	 			} catch (NumberFormatException ex) {
	 			}
	 		}
	 	}
		String trimmed = name;
		ArrayList images = project.getAllImagesList();
		ArrayList trash = project.getTrashGroup().getImages();
		// Keyed by full item name; only membership matters, so a trash item with the same name as
		// a live image just overwrites the entry.
		HashMap compositeMap = new HashMap();
		//add all the current images
		for (int i = 0; i < images.size(); i++) {
			ImageItem li = (ImageItem) images.get(i);
			compositeMap.put(li.getName(), images.get(i));
		}
		//add all the trash
		for (int i = 0; i < trash.size(); i++) {
			ImageItem li = (ImageItem) trash.get(i);
			compositeMap.put(li.getName(), trash.get(i));
		}
		
		int i = 0;
		String suffix = "";
		// Candidates are tested with .comp appended. Example: if Wedding.comp and Wedding_001.comp
		// exist, the loop stops at Wedding_002; past 99 the suffix is unpadded, as in _100.
		while (compositeMap.containsKey(trimmed + ".comp")) {
			i++;
			suffix = i + "";
			if (i < 10)
				suffix = "00" + suffix;
			else if (i < 100)
				suffix = "0" + suffix;
			
			trimmed = name + "_" + suffix;
		}
		compositeBaseName = name;
		defaultName = trimmed;
 		// A missing or empty saved size falls back to 10 by 8.
 		defaultWidth = props.getCompositeWidth();
 		if (defaultWidth == null || "".equals(defaultWidth)) {
 			defaultWidth = "10";
 		}
 		defaultHeight = props.getCompositeHeight();
 		if (defaultHeight == null || "".equals(defaultHeight)) {
 			defaultHeight = "8";
 		}
 	}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action == null) {
			return;
		}
		if (action.equals("cancel")) {
			dialog.dispose();
		} else if (action.equals("create")) {
			createComposite();
		}
	}

	protected void createComposite() {
		String name = nameField.getText();
		name = name == null ? null : name.trim();
		// The name is trimmed before every check and before it is stored.
		if ((name == null) || ("".equals(name))) {
			DialogUtils.showMessage(dialog,
					"Please enter in a name for the new composite.",
					"Enter Name",
					2);
			return;
		}

		// check for illegal characters
		if (FileUtils.containsIllegalCharacters(name)) {
			DialogUtils.showMessage(
					dialog,
					"<html>Please do not use any of the following characters:"
							+ "<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp;"
							+ " &lt; &nbsp; &gt; &nbsp; | &nbsp; ~" + "<br><br>"
							+ " in the image name.",
					"No Special Characters",
					2);
			return;

		}

		// Requires at least one letter, digit or underscore; e.g. --! is rejected and a- passes.
		if (!name.matches(".*\\w.*")) {
			DialogUtils.showMessage(dialog,
					"<html>The name you have chosen is illegal. Names <p>must"
							+ " contain more then just punctuation.",
					"Choose Different Name", 
					2);
			return;
		}
		// Everything from the last dot on is dropped, so Party.v2.comp becomes Party.v2 before the
		// duplicate check and the description.
		int nn = name.indexOf(".");
		if (nn != -1) {
			name = name.substring(0, name.lastIndexOf("."));
		}

		Set imageKeys = project.getImageKeys();
		Iterator it = imageKeys.iterator();
		boolean alreadyFound = false;
		// Compares case-insensitively against each project image name without its extension, so
		// wedding clashes with Wedding.comp.
		while (it.hasNext()) {
			ImageItem ii = project.getImageByKey((String) it.next());
			String test = ii.getName();
			int index = test.lastIndexOf('.');
			if (index >= 0) {
				test = test.substring(0, index);
			}
			if (name.equalsIgnoreCase(test)) {
				alreadyFound = true;
				break;
			}
		}

		if (alreadyFound) {
			DialogUtils.showMessage(
					dialog,
					"<html>The name you have chosen is already used by "
							+ "another <p>image in this project. Please choose a different name",
					"Choose Different Name",
					2);
			return; // name already used
		}

		double width = 0;
		try {
			// Any parse failure or a value below 1 shows the same message and leaves the dialog
			// open; e.g. 1 passes, while 0.5 and 10in fail.
			width = Double.parseDouble(widthField.getText().trim());
			if (width < 1) {
				throw new NumberFormatException();
			}
		} catch (Exception ex) {
			DialogUtils.showMessage(dialog,
					"<html>Please enter in numbers greater"
							+ "<p> then 1 for the width and height",
					"Numbers Only",
					2);
			return;
		}

		double height = 0;
		try {
			height = Double.parseDouble(heightField.getText().trim());
			if (height < 1) {
				throw new NumberFormatException();
			}
		} catch (Exception ex) {
			DialogUtils.showMessage(dialog,
					"<html>Please enter in numbers greater"
						+ "<p> than 1 for the width and height",
					"Numbers Only",
					2);
			return;
		}


		// Protected factory hook, so a subclass can supply a different panel.
		DigitalTemplatePanel panel = newComposite();

		panel.setTemplateWidth(width);
		panel.setTemplateHeight(height);

		panel.setDescription(name);
		panel.saveDescription();
		
		// Saves only when a value changed; e.g. accepting Composite_002 with 10 and 8 untouched
		// writes nothing. The comparisons use trimmed text and the name after its extension was
		// removed.
		if (!defaultName.equals(name) ||
			!defaultHeight.equals(heightField.getText().trim()) ||
			!defaultWidth.equals(widthField.getText().trim())) {
 			// persist the name, height and width
 			CompositeSettings props = project.getPrefs();
 			props.setCompositeName(name);
 			props.setCompositeHeight(heightField.getText().trim());
 			props.setCompositeWidth(widthField.getText().trim());
 			props.save();
 		}

		// The panel is handed over before the dialog closes, so an exception from setComposite
		// leaves the dialog open.
		compositeHolder.setComposite(panel);
		
		dialog.dispose();
	}

	protected DigitalTemplatePanel newComposite() {
		return new DigitalTemplatePanel(project, compositeHolder);
	}
}
