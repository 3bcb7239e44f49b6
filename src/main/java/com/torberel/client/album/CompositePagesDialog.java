/*
 * Collects options in a modal dialog and turns a range of album pages into composite templates,
 * one saved template per page or per two-page spread. The constructor first narrows the album's
 * pages with selectPages, then builds and shows the dialog, which blocks until it is disposed.
 * Generate validates the fields on the event thread, then a worker thread walks the chosen range
 * and calls buildComposite for each page, which reads the option widgets directly and turns each
 * image location into a template layer. The buttons and the color chooser all report back through
 * actionPerformed, and the compositesRemoved flag carries a result from buildComposite to the
 * final message.
 */
package com.torberel.client.album;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.ShadowLayer;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.ui.ColorChooser;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ProgressDialog2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import layout.TableLayout;

public class CompositePagesDialog implements ActionListener, WindowListener {
	private ImageProject client = null;
	private Frame frame = null;
	
	private AlbumPanel2 albumPanel = null;
	
	private JTextField namePrefixField = null;
	private JTextField startField = null;
	private JTextField endField = null;
	private JComboBox borderSizeBox = null;
	private JButton borderColorButton = null;
	private JButton backgroundColorButton = null;
	private JTextField opacityField = null;
	private JCheckBox shadowsBox = null;
	
	private JDialog dialog = null;
	
	/**
	 * Output of selectPages; a zero-based index here plus one is the page number the user types
	 * and the number pageName puts into a composite's name.
	 */
	private ArrayList pages = null;
	// will be true if there are composite images
	// in the album and they were left out of the generated pages.
	private boolean compositesRemoved = false;
	
	/**
	 * Replaced with a new editor on every buildComposite call, so it only ever holds the template
	 * currently being built.
	 */
	private TemplateEditor document = null;
	
	private ColorChooser colorChooser = null;
	/**
	 * Set by whichever color button was clicked last, so the chooser's shared "OK" reply is
	 * applied to that button only.
	 */
	private boolean borderColorSelected = true;
	
	public CompositePagesDialog(Frame frame, ImageProject client, AlbumPanel2 albumPanel) {
		this.frame = frame;
		this.client = client;
		this.albumPanel = albumPanel;
		
		// Must run before showDialog, because buildOptionsPanel fills the end field with
		// pages.size().
		this.pages = selectPages(new ArrayList(albumPanel.getPages()));
		
		this.showDialog();
	}
	
	private void showDialog() {
		this.dialog = new JDialog(frame, "Generate Composite Pages", true);
		DialogUtils.setupDialog(this.dialog);
		
		// In TableLayout, -2 means preferred size and -1 means fill; here rows 1, 3 and 5 hold the
		// title, options and buttons, with fixed 10 and 20 pixel gaps around them.
		double[][] size = {{10, 350, 10}, {10, -2, 10, -2, 20, -2, 10}};
		
		Container contentPane = this.dialog.getContentPane();
		contentPane.setLayout(new TableLayout(size));
		
		String htmlStart = new String("<html>");
		
		JLabel topLabel = new JLabel(htmlStart + "<font size=5><span align=center><b>" + "Generate Composite Pages");
		contentPane.add(topLabel, "1,1,c,c");
		
		JPanel optionsPanel = this.buildOptionsPanel();
		contentPane.add(optionsPanel, "1,3");
		
		JPanel buttonPanel = this.buildButtonPanel();
		contentPane.add(buttonPanel, "1,5");
		
		this.dialog.pack();
		this.dialog.setLocation(DialogUtils.getLocationRelativeTo(this.dialog, frame));
		// The dialog is modal, so this call blocks until closeDialog disposes it, and the
		// constructor returns only then.
		this.dialog.setVisible(true);
	}

	private JPanel buildOptionsPanel() {
		double pre = -2;
		double fill = -1;
		double spaceSize = 2;
		double vSpaceSize = 12;
		
		// Even rows hold the widgets and odd rows are gaps; rows 12 and 13 are zero high, so the
		// opacity panel placed at row 12 gets no height while its field keeps the default "100".
		double[][] size = {{fill, pre, fill}, {pre, spaceSize, pre, vSpaceSize, pre, vSpaceSize,
		    pre, vSpaceSize, pre, vSpaceSize, pre, vSpaceSize, 0, 0, pre, vSpaceSize, pre, 10}};
		
		JPanel panel = new JPanel(new TableLayout(size));
		
		String htmlStart = "<html>";
		
		JLabel label1 = new JLabel(htmlStart + "<b>Name prefix for your composite pages:");
		panel.add(label1, "1,0");
		
		this.namePrefixField = new JTextField(this.albumPanel.getAlbumSetting("AlbumNameID"));
		panel.add(this.namePrefixField, "1,2");
		
		JLabel label2 = new JLabel(htmlStart + "<b>Pages you would like generated:");
		panel.add(label2, "1,4");
		
		double[][] size2 = {{pre, 50, 25, pre, 50, fill}, {pre}};
		JPanel page_panel = new JPanel(new TableLayout(size2));
		
		JLabel label4 = new JLabel("Starting: ");
		page_panel.add(label4, "0,0");
		this.startField = new JTextField("1");
		page_panel.add(this.startField, "1,0");
		
		JLabel label5 = new JLabel("Ending: ");
		page_panel.add(label5, "3,0");
		// Defaults to the last selected page, so the initial range covers every page from 1 to
		// pages.size().
		this.endField = new JTextField("" + this.pages.size());
		page_panel.add(this.endField, "4,0");
		
		panel.add(page_panel, "1,6");
		
		double[][] border_size_size= {{pre, pre, fill}, {pre}};
		
		JPanel borderSizePanel = new JPanel(new TableLayout(border_size_size));
		JLabel border_size_label = new JLabel(htmlStart + "<b>Border Size: ");
		borderSizePanel.add(border_size_label, "0,0");
		
		// Border sizes 0 to 15; index 2 makes the default value 2.
		Integer[] number_array = new Integer[16];
		for(int n = 0; n < 16; n++) {
			number_array[n] = new Integer(n);
		}
		
		this.borderSizeBox = new JComboBox(number_array);
		this.borderSizeBox.setSelectedIndex(2);
		borderSizePanel.add(this.borderSizeBox, "1,0");
		
		
		panel.add(borderSizePanel, "1,8");
		
		JPanel borderColorPanel = new JPanel(new TableLayout(border_size_size));
		JLabel borderColorLabel = new JLabel(htmlStart + "<b>Border Color: ");
		borderColorPanel.add(borderColorLabel, "0,0");
		
		this.borderColorButton = new JButton();
		this.borderColorButton.setPreferredSize(new Dimension(35, borderColorButton.getPreferredSize().height));
		this.borderColorButton.addActionListener(this);
		this.borderColorButton.setActionCommand("setbordercolor");
		this.borderColorButton.setBackground(Color.white);
		// With the content area unfilled but the button opaque, it shows as a plain swatch of its
		// background, and buildComposite reads that background back as the chosen color.
		this.borderColorButton.setContentAreaFilled(false);
		this.borderColorButton.setOpaque(true);
		this.borderColorButton.setBorder(new LineBorder(Color.black));
		
		borderColorPanel.add(this.borderColorButton, "1,0");
		
		panel.add(borderColorPanel, "1,10");
		
		JPanel opacityPanel = new JPanel(new TableLayout(border_size_size));
		JLabel opacityLabel = new JLabel(htmlStart + "<b>Background Opacity (0-100): ");
		opacityPanel.add(opacityLabel, "0,0");
		
		this.opacityField = new JTextField("100");
		this.opacityField.setPreferredSize(new Dimension(60, this.opacityField.getPreferredSize().height));
		opacityPanel.add(this.opacityField, "1,0");
		
		panel.add(opacityPanel, "1,12");
		
		JPanel backgroundColorPanel = new JPanel(new TableLayout(border_size_size));
		JLabel backgroundColorLabel = new JLabel(htmlStart + "<b>Background Color: ");
		backgroundColorPanel.add(backgroundColorLabel, "0,0");
		
		this.backgroundColorButton = new JButton();
		this.backgroundColorButton.setPreferredSize(new Dimension(35, this.backgroundColorButton.getPreferredSize().height));
		this.backgroundColorButton.addActionListener(this);
		this.backgroundColorButton.setActionCommand("setbackgroundcolor");
		this.backgroundColorButton.setContentAreaFilled(false);
		this.backgroundColorButton.setOpaque(true);
		// Starts at the album's mat color; it becomes the color of each template's background
		// layer.
		this.backgroundColorButton.setBackground(this.albumPanel.getMatColor());
		this.backgroundColorButton.setBorder(new LineBorder(Color.black));
		
		backgroundColorPanel.add(this.backgroundColorButton, "1,0");
		
		panel.add(backgroundColorPanel, "1,14");
		
		this.shadowsBox = new JCheckBox(htmlStart + "<b>Add shadows to all image layers");
		panel.add(this.shadowsBox, "1,16");
		
		
		
		
		return panel;
	}
	
	private JPanel buildButtonPanel() {
		double pre = -2;
		double fill = -1;
		double spaceSize = 50;
		
		double[][] size = {{fill, pre, spaceSize, pre, fill}, {pre}};
		
		JPanel panel = new JPanel(new TableLayout(size));
		
		JButton cancelButton = new JButton("Close");
		cancelButton.addActionListener(CompositePagesDialog.this);
		cancelButton.setActionCommand("cancelgenerate");
		panel.add(cancelButton, "1,0");
		
		JButton generateButton = new JButton("Generate Pages");
		generateButton.addActionListener(CompositePagesDialog.this);
		generateButton.setActionCommand("generatepages");
		panel.add(generateButton, "3,0");
		
		return panel;
	}
	
	/**
	 * Validation runs on the calling thread and aborts on the first bad field; the long work then
	 * runs on a new thread, and the dialog closes only if every page was built.
	 */
	private void startGeneration() {
		if(!this.validateInputs()) {
			return;
		}
		
		new Thread(new Runnable() {
			public void run() {
				// Cleared on each run so the final message reflects only this run's pages.
				CompositePagesDialog.this.compositesRemoved = false;
				
				int index;
				int start = Integer.parseInt(CompositePagesDialog.this.startField.getText());
				int end = Integer.parseInt(CompositePagesDialog.this.endField.getText());
				
				// One progress step per page number in the range, e.g. start 3 and end 7 gives a
				// maximum of 5.
				ProgressDialog2 progress = new ProgressDialog2(CompositePagesDialog.this.dialog, (end - start) + 1, CompositePagesDialog.this.dialog.getBounds());
				progress.setMessage("Generating Composites");
				progress.setStringPainted(true);
				progress.setString("Page 1 of " + ((end - start) + 1));
				
				try {
					AlbumMatPanel page = null;
					
					int count = 1;
					// Walks zero-based indices start-1 to end-1; for start 1 and end 4 that is
					// indices 0 to 3.
					for(index = start - 1; index < end; index++) {
						page = (AlbumMatPanel)CompositePagesDialog.this.pages.get(index);
						CompositePagesDialog.this.buildComposite(page, index);
						
						progress.setValue(count);
						
						// A spread consumes two page slots, so the next index is skipped and
						// progress advances twice; for start 1, end 4 with a spread at index 0,
						// the loop next builds index 2 and count becomes 3.
						if(page instanceof PageView) {
							index++;
							count++;
						}
						
						count++;
						
						progress.setString("Page " + count + " of " + ((end - start) + 1));
					}
				}catch(Exception e) {
					e.printStackTrace();
					
					String str = "<html>There was an error generating your composite <p>pages. Please close and open the program and <p>try again. If you continue to have the error <p>please report the following error: <p><p>" + 
					e.toString();
					
					DialogUtils.showMessage(CompositePagesDialog.this.dialog, str, "Error Generating Composites", JOptionPane.ERROR_MESSAGE);
					
					return;
				}finally {
					// Runs before the error return as well, so the progress window is closed in
					// every case.
					if(progress != null) {
						progress.setVisible(false);
						progress.close();
					}
				}
				
				// Set by buildComposite when a location held a composite image, which it leaves
				// empty.
				if(CompositePagesDialog.this.compositesRemoved) {
					String str = "<html>The pages building complete.<p><p>" +
					"PLEASE NOTE: There was one or more composite <p>" +
					"images used in your album design. These <p>" +
					"composites have been removed from the generated <p>" +
					"pages because a composite can not be put inside <p>" +
					"another composite.";
					
					JOptionPane.showMessageDialog(CompositePagesDialog.this.dialog, str, "Composite images removed.", JOptionPane.INFORMATION_MESSAGE);
				}else {
					JOptionPane.showMessageDialog(CompositePagesDialog.this.dialog, "<html>Your composite pages were <p>generated successfully!", "Success", JOptionPane.INFORMATION_MESSAGE);
				}
				
				// show a message that these are approximations and not
				// exactly the pages in the album and that they should
				// not be used in slip in albums
				if(AppSettings.isShowApproximationMessage()) {
					String str = "<html>The pages generated are a close approximation <p>" +
					"to the pages for the actual album. Because they <p>" +
					"are not exact, we do not recommend that you use <p>" +
					"these generated composites as slip in page for a <p>" +
					"slip in style matted album.";
					
					String[] buttons = {"OK"};
					
					// Element 1 of the returned array is the state of the "Don't show this message
					// again" check box.
					Object[] objs = DialogUtils.showMessageWithCheckBox(CompositePagesDialog.this.frame, str, "Approximation Message", JOptionPane.YES_NO_OPTION, 
							JOptionPane.INFORMATION_MESSAGE, null, buttons, (Object)buttons[0], "Don't show this message again");
					
					boolean dontShowAgain = ((Boolean)objs[1]).booleanValue();
					
					if(dontShowAgain) {
						AppSettings.setShowApproximationMessage(false);
						AppSettings.save();
					}
				}
				
				// Reached only after a successful run and its messages.
				CompositePagesDialog.this.closeDialog();
			}
		}).start();
	}
	
	/**
	 * Unparseable text becomes -1 and so fails the range checks; the start must lie in
	 * 1..pages.size(), the end in start..pages.size(), the opacity in 0..100. With an empty page
	 * list no start value can pass.
	 */
	private boolean validateInputs() {
		int i = -1;
		try {
			i = Integer.parseInt(this.startField.getText());
		}catch(Exception e) {}
		
		if(i <= 0 || i > this.pages.size()) {
			String str = "<html>Please enter a start number greater than 0 <p>and less than " +
			(this.pages.size() + 1) + ".";
			DialogUtils.showMessage(this.dialog, str, "Incorrect Start Page Value", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		i = -1;
		try {
			i = Integer.parseInt(this.endField.getText());
		}catch(Exception e) {}
		
		// Parsing the start text again cannot throw here, because the first check already accepted
		// it.
		if(i <= 0 || i > this.pages.size() || i < Integer.parseInt(this.startField.getText())) {
			String str = "<html>Please enter a end number greater than or equal <p>to " +
			(Integer.parseInt(this.startField.getText()) - 1) + " and less than " 
			+ (this.pages.size() + 1) + ".";
			DialogUtils.showMessage(this.dialog, str, "Incorrect End Page Value", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		i = -1;
		try {
			i = Integer.parseInt(this.opacityField.getText());
		}catch(Exception e) {}
		
		if(i < 0 || i > 100) {
			String str = "<html>Please enter an opacity integer value greater " +
			"<p>than 0 and less than or equal to 100.";
			
			DialogUtils.showMessage(this.dialog, str, "Incorrect Opacity Value", JOptionPane.WARNING_MESSAGE);
			
			return false;
		}
		
		// Passes the same one-based range that startGeneration will later read from the fields.
		if(!this.validateNames(Integer.parseInt(this.startField.getText()), Integer.parseInt(this.endField.getText()))) {
			return false;
		}
		 
		return true;
	}
	
	// start and end should be user-based starting at one
	private boolean validateNames(int start, int end) {
		// Rejects an empty or whitespace-only prefix, file-name characters that FileUtils flags,
		// and prefixes with no letter, digit or underscore, then checks every name the range would
		// produce against the project's images.
		String n = this.namePrefixField.getText();
		if(n != null) {
			n = n.trim();
		}
		
		if(n == null || "".equals(n)) {
			DialogUtils.showMessage(this.dialog, "Please enter in a name for the new composites.", "Enter Name", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		if(FileUtils.containsIllegalCharacters(n)) {
			DialogUtils.showMessage(this.dialog, "<html>Please do not use any of the following characters:<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~<br><br>" +
					" in the composite's name.", "No Special Characters", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		String name = n;
		
		// make sure that the name contains at least one word character
		if(name.matches(".*\\w.*") == false) {
			String errorName = "<html>The name you have chosen is illegal. Names <p>must contain more then just punctuation.";
			DialogUtils.showMessage(this.dialog, errorName, "Choose Different Name", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		int index = name.indexOf(".");
		if(index != -1) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		
		// Names are upper-cased so the comparison below ignores case.
		ArrayList newNames = new ArrayList();
		int i = start;
		for(; i <= end; i++) {
			newNames.add(this.pageName(i).toUpperCase());
		}
		
		// compare against the existing image names without their extensions
		String imageName;
		boolean conflict = false;
		// Each project image name is compared without its last extension; e.g. prefix "Smith" over
		// 12 pages gives "SMITH_01", which clashes with an existing "smith_01.jpg". One clash
		// rejects the whole range.
		Set s = this.client.getImageKeys();
		Iterator itera = s.iterator();
		while(itera.hasNext()) {
			String pKey = (String)itera.next();
			imageName = this.client.getImageByKey(pKey).getName();
			
			int dot = imageName.lastIndexOf('.');
			if(dot >= 0) {
				imageName = imageName.substring(0, dot);
			}
			
			if(newNames.contains(imageName.toUpperCase())) {
				conflict = true;
				break;
			}
		}
		
		if(conflict) {
			String message = "<html>The name you have chosen would conflict with the name of <p>another image in this project. Please choose a different name";
			
			DialogUtils.showMessage(this.dialog, message, "Choose Different Name", JOptionPane.WARNING_MESSAGE);
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Zero-pads the number to the digit count of the total selected pages: with 8 pages page 3 is
	 * "x_3", with 12 pages "x_03", with 150 pages "x_007" and page 42 is "x_042". The prefix is
	 * taken from the field as typed, untrimmed.
	 */
	private String pageName(int pageNumber){
		String imagePrefix = this.namePrefixField.getText();
		
		int size = this.pages.size();
		
		String name = "";
		
		if(size < 10) {
			name = imagePrefix + "_" + pageNumber;
		}else if(size < 100) {
			if(pageNumber < 10) {
				name = imagePrefix + "_0" + pageNumber;
			}else {
				name = imagePrefix + "_" + pageNumber;
			}
		}else {
			if(pageNumber < 10) {
				name = imagePrefix + "_00" + pageNumber;
			}else if(pageNumber < 100) {
				name = imagePrefix + "_0" + pageNumber;
			}else {
				name = imagePrefix + "_" + pageNumber;
			}
		}
		
		return name;
	}
	
	private void buildComposite(AlbumMatPanel page, int index) throws Exception{
		
		// A fresh editor per page; the template built below is attached to it and saved through
		// it.
		this.document = TemplateEditor.createTemplateEditor(this.albumPanel.mainFrame, new Dimension(600, 600));
		
		// The composite is named after its one-based position in the selected pages, the same
		// names validateNames checked.
		String name = pageName(index + 1);
		
		Dimension pageSize = this.albumPanel.getPageSize();
		double pageWidth = page.getWidth();
		double pageHeight = page.getHeight();
		
		// a spread covers two pages side by side
		if(page instanceof PageView) {
			pageSize = new Dimension(pageSize.width * 2, pageSize.height);
			pageWidth *= 2;
		}
		
		// For a spread both the template width and the divisor pageWidth are doubled, so a page
		// component 400 wide is treated as 800 when locations are scaled.
		DigitalTemplatePanel template = DigitalTemplatePanel.createBlank(this.client, this.document, pageSize.width, pageSize.height, 72);
		
		// set its name
		template.setDescription(name);
		template.saveDescription();
		
		// After attaching, layer 0 of the blank template serves as the background: it takes the
		// background button's color and the opacity field divided by 100, e.g. 75 gives 0.75.
		this.document.setComposite(template);
		
		((Layer)template.getLayers().get(0)).setColor(this.backgroundColorButton.getBackground());
		((Layer)template.getLayers().get(0)).setOpacity(Float.parseFloat(this.opacityField.getText())/100);
		
		// Layer 0 is the background, so the first location's layer is at index 1; count goes up
		// once per location, matching the one layer that addRectLayer appends each time.
		int count = 1;
		Map layoutShapes = page.getShapes();
		
		String locName;
		Shape shape;
		Rectangle2D bounds;
		double x, y, w, h;
		Layer l;
		
		ArrayList keys = page.getLocationOrder();
		// With no location order the composite holds only the background layer.
		if(keys != null) {
			Iterator iter = keys.iterator();
			while(iter.hasNext()) {
				locName = (String)iter.next();
				
				// A location in the order with no entry in the shapes map gives a null shape, and
				// getBounds2D then throws, ending the run through the caller's catch.
				shape = (Shape)layoutShapes.get(locName);
				
				bounds = shape.getBounds2D();
				
				// bounds relative to the page size
				x = bounds.getX()/pageWidth;
				// Bounds become fractions of the page, e.g. x 50 on a 500 wide page gives 0.1 and
				// a width of 250 gives 0.5.
				y = bounds.getY()/pageHeight;
				w = bounds.getWidth()/pageWidth;
				h = bounds.getHeight()/pageHeight;
				
				template.addRectLayer(new Rectangle2D.Double(x, y, w, h), Color.LIGHT_GRAY);
				
				// The layer just appended by addRectLayer, found by its position.
				l = (Layer)template.getLayers().get(count);
				
				if(this.shadowsBox.isSelected()) {				
					Shape areaShape = l.getFirstArea().getShape();
					
					Rectangle2D r = new Rectangle2D.Double(0, 0, 1, 1);
					
					// The shadow uses the unit rectangle and the layer's own first-area shape,
					// offset 5 to the right and 5 down with radius 18.
					ShadowLayer sLayer = new ShadowLayer(r, areaShape, l);
					sLayer.setRadius(18);
					sLayer.setOffsetX(5);
					sLayer.setOffsetY(5);
					
					l.setShadow(sLayer);
				}
				
				if(page.getLayoutShapes().containsKey(locName)) {
					Double angle = (Double)page.getLayoutShapes().get(locName);
					// Only locations listed in the layout shapes map are rotated; the angle is
					// truncated toward zero, so 12.7 becomes 12 and -3.5 becomes -3.
					l.setRotationTo((int)angle.doubleValue());
				}
				
				// The selected border size is passed on as a float, e.g. the default 2 becomes
				// 2.0.
				l.setAreasAlpha((float)((Integer)this.borderSizeBox.getSelectedItem()).intValue());
				l.setAreasColor(this.borderColorButton.getBackground());
				
				// Any other shape keeps the rectangular layer made by addRectLayer.
				if(shape instanceof Ellipse2D) {
					l.setShape("ellipse");
				}
				
				ImageItem picture = (ImageItem)page.getImagesByLocation().get(locName);
				
				// An empty location keeps a plain light gray layer; a composite picture also
				// leaves the layer empty but sets the removal flag.
				if(picture != null && !picture.isComposite()) {
					// The page's crop set is copied with copy() and then changed with setRotation(0.0), and
					// that copy goes to the template.
					CropMask cropSet = page.getCropSetAt(locName).copy();
					cropSet.setRotation(0.0);
					
					l.getFirstArea().setPicture(picture);
					
					l.getFirstArea().setCropSet(cropSet);
					l.getFirstArea().attachCropSet();
					
					// Black and white is checked first, so a crop flagged as both black and white
					// and sepia gets only the black and white service.
					if(cropSet.isBlackWhite()) {
						ArrayList list = new ArrayList();
						list.add(this.albumPanel.mainFrame.getCurrentLab().getServiceCode(
								this.albumPanel.mainFrame.getCurrentLab().getBwServiceId()));
						
						l.getFirstArea().setCropServices(list);
					}else if (cropSet.isSepia()) {
						ArrayList list = new ArrayList();
						list.add(this.albumPanel.mainFrame.getCurrentLab().getServiceCode(
								this.albumPanel.mainFrame.getCurrentLab().getSepServiceId()));
						
						l.getFirstArea().setCropServices(list);
					}
				}else if(picture != null && picture.isComposite()){
					// there is a composite image here
					this.compositesRemoved = true;
				}
				
				count++;
			}
		}
		
		// save the document here
		this.document.saveIfNeeded(false);
		// Disposed only after saving, since saveIfNeeded works on the template attached to the
		// document.
		template.disposeTemplate();
		
		template = null;
		System.gc();
	}
	
	/**
	 * The chooser reports back to this object, whose actionPerformed handles its "OK" command; it
	 * starts from the clicked button's current color.
	 */
	private void chooseColor(Component c) {
		this.colorChooser = new ColorChooser(c,
				"Choose Color", true, this, this, c.getBackground(), this.dialog, true, false, true);
	}
	
	private void applyBorderColor() {
		Color color = this.colorChooser.getSelectedColor();
		
		// No selection leaves the button, and so the generated color, unchanged.
		if(color == null) {
			return;
		}
		
		this.borderColorButton.setBackground(color);
	}
	
	private void applyBackgroundColor() {
		Color color = this.colorChooser.getSelectedColor();
		
		if(color == null) {
			return;
		}
		
		this.backgroundColorButton.setBackground(color);
	}
	
	/**
	 * Dispatches both the dialog's buttons and the color chooser's "OK"; unknown or null commands
	 * are ignored.
	 */
	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		
		if(command == null) {
			return;
		}
		
		if(command.equals("setbordercolor")) {
			this.borderColorSelected = true;
			this.chooseColor(this.borderColorButton);
		}else if(command.equals("setbackgroundcolor")) {
			this.borderColorSelected = false;
			this.chooseColor(this.backgroundColorButton);
		}else if(command.equals("OK")) {
			if(this.borderColorSelected) {
				this.applyBorderColor();
			}else {
				this.applyBackgroundColor();
			}
		}else if(command.equals("cancelgenerate")) {
			this.closeDialog();
		}else if(command.equals("generatepages")) {
			this.startGeneration();
		}
	}
	
	/**
	 * Disposing the modal dialog ends the blocking setVisible call in showDialog.
	 */
	private void closeDialog() {
		this.dialog.dispose();
	}
	
	/**
	 * returns the pages from the second one up to the last page
	 * that has layout shapes
	 */
	private ArrayList selectPages(ArrayList pages) {
		// Looks only at even indices and, for each one that is not a cover, at it and the
		// following index; the later of the two with non-null shapes becomes endPage. Every
		// inspected index must hold an AlbumMatPanel, otherwise the casts fail.
		int totalPages = pages.size();
		ArrayList list = new ArrayList();
		
		int endPage = 1;
		int i;
		for(i = 0; i < totalPages; i++) {
			// Odd indices are reached through their even partner at i + 1.
			if((i % 2) == 1) {
				continue;
			}else {
				AlbumItem item = (AlbumItem)pages.get(i);
				if(!(item instanceof CoverPage)) {
					if(!(item instanceof AlbumMatPanel)) {
						continue;
					}
					
					AlbumMatPanel page = (AlbumMatPanel)item;
					int imageCount = 0;
					if(page.getShapes() != null) {
						endPage = i;
					}
					
					// Example: 8 items with a cover at 0 and shapes on indices 1 to 5 only gives
					// endPage 5.
					if((i + 1) < totalPages) {
						page = (AlbumMatPanel)pages.get(i + 1);
						if(page.getShapes() != null) {
							endPage = i + 1;
						}
					}
				}
			}
		}
		
		// endPage is the last page to add to our list
		
		totalPages = pages.size();
		// Index 0 is always left out; with endPage 5 the list holds indices 1 to 5, and when no
		// page has shapes it still holds index 1 if that exists.
		for(i = 1; i <= endPage && i < totalPages; i++) {
			list.add(pages.get(i));
		}
		
		return list;
	}
	
	public void windowActivated(WindowEvent evt) {}
	public void windowClosed(WindowEvent evt) {}
	public void windowDeactivated(WindowEvent evt) {}
	public void windowDeiconified(WindowEvent evt) {}
	public void windowIconified(WindowEvent evt) {}
	public void windowOpened(WindowEvent evt) {}
	
	/**
	 * Closing the window by its frame control closes the dialog the same way as the Close button.
	 */
	public void windowClosing(WindowEvent evt) {
		closeDialog();
	}
}
