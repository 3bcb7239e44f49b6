package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.client.album.flush.ImageEditorPanel;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplateSizes;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.album.flush.CanvasScroller;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.GroupList;
import com.torberel.client.album.flush.NewCompositeDialog;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.ImageSlot;
import com.torberel.utils.Lab;
import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.OrderContext;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Composite editor with its own Save, Save As, quantity, Add to Order and invert-colours controls.
 * It is the ActionListener for those controls and dispatches on their action-command strings.
 */
public class CompositeEditorPanel extends CompositeEditor implements
		ActionListener {

	private static final String ORDER_PROMPT = "Please order this product from the Edit / Order screen.";

	/**
	 * Names ("shadow", "mask") of the windows closed by applyTintChoice. openTintChooser reopens
	 * them and then empties this list.
	 */
	private ArrayList suspended = new ArrayList();

	private JButton orderButton;
	private JTextField quantityField;
	private JLabel orderStatusLabel;

	private JCheckBox invertClientCheckBox;

	public CompositeEditorPanel(ImageEditorPanel editor, ImageMain imageMain) {
		super(editor, imageMain);
	}

	/**
	 * Fills with the same grey used in layoutComponents before the children paint, so uncovered
	 * areas match the rest of the panel.
	 */
	public void paint(Graphics g) {
		g.setColor(new Color(240, 240, 240));
		g.fillRect(0, 0, getSize().width, getSize().height);
		super.paint(g);
	}

	protected void layoutComponents() {
		Color BG = new Color(240, 240, 240);
		// TableLayout uses -2 for preferred size. The top panel spans rows 1-3 of the 100-wide
		// column 1, and the properties bar sits on row 1 of the fill column 3. The side panel
		// takes rows 5-6 of column 1 and the canvas takes rows 3-6 of column 3.
		double[][] sizes = { { 0, 100, 7, TableLayout.FILL, 0 },
				{ 0, -2, 5, 45, 10, 115, TableLayout.FILL, 0 } };

		layout = new TableLayout(sizes);
		setLayout(layout);
		setOpaque(true);
		setBackground(BG);
		super.setOpaque(true);
		super.setBackground(BG);

		add(createToolsPanel(), "1,1,1,3");
		add(createPropertiesBar(), "3,1"); // Add a panel for variables of the
											// currently-selected element

		layout.setColumn(1, 0D);

		// Show the toolbar
		editor.setToolbarVisible(true);

		// Create the canvas scroller
		canvas = new CanvasScroller(this);
		canvas.setStatusVisible(false);
		canvas.setOpaque(true);
		canvas.setBackground(BG);
		JScrollPane pane = canvas.getScrollPane();
		pane.setOpaque(true);
		pane.setBackground(BG);
		pane.setOpaque(true);
		pane.setBackground(BG);
		pane.getViewport().setOpaque(true);
		pane.getViewport().setBackground(BG);

		// Declared final so the anonymous listeners below can read the current scrollbar values.
		final JScrollBar horizontalScrollBar = pane.getHorizontalScrollBar();
		final JScrollBar verticalScrollBar = pane.getVerticalScrollBar();

		// Add a listener to the canvas scroller so we can track scrolling
		// position
		horizontalScrollBar
				.addAdjustmentListener(new AdjustmentListener() {
					public void adjustmentValueChanged(AdjustmentEvent e) {
						scrollX = horizontalScrollBar.getValue();
					} // adjustmentValueChanged
				});

		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				scrollY = verticalScrollBar.getValue();
			} // adjustmentValueChanged
		});

		// Create a canvas holder. The holder keeps the canvas centered if it's
		// smaller than the viewport.
		canvasPanel = new JPanel(new GridBagLayout());
		canvasPanel.setOpaque(true);
		canvasPanel.setBackground(BG);
		canvasPanel.add(pane);

		add(createLayersPanel(), "1,5,1,6");
		add(canvasPanel, "3,3,3,6");
		DialogUtils.setEnabledState(this, false);
	}

	protected JPanel createPropertiesBar() {
		super.createPropertiesBar();

		final double CSZ = TableLayout.PREFERRED; // CONTENT SIZE
		final double GSZ = 0.4D; // GAP SIZE
		// Controls go in odd columns 1-11 and the checkbox goes in fill column 12. A TableLayout
		// size between 0 and 1 is a share of the leftover width, so column 4 takes 40% of it and
		// pushes the quantity controls right.
		double[][] sizes = { { 10, CSZ, 25, CSZ, GSZ, CSZ, 10, CSZ, 25, CSZ,
				25, CSZ, TableLayout.FILL, 10 }, { CSZ } };

		JPanel pane = new JPanel(new TableLayout(sizes));

		ImageIcon saveIcon = IconLoader.loadIcon("save.png");
		ImageIcon saveAsIcon = IconLoader.loadIcon("save_as.png");

		// Save button
		JButton saveButton = new JButton("Save", saveIcon);
		saveButton.addActionListener(this);
		saveButton.setActionCommand("savecomposite");
		saveButton.setEnabled(false);
		pane.add(saveButton, "1,0");

		// Save As button
		JButton saveAsButton = new JButton("Save As", saveAsIcon);
		saveAsButton.addActionListener(this);
		saveAsButton.setEnabled(false);
		saveAsButton.setActionCommand("savecompositeas");
		pane.add(saveAsButton, "3,0");

		pane.add(new JLabel("Quantity:"), "5,0");
		// Starts at "0". refreshPlaceOrderControls later overwrites it with the quantity already
		// ordered.
		quantityField = new JTextField("0");
		quantityField.setHorizontalAlignment(SwingConstants.CENTER);
		quantityField.setPreferredSize(new Dimension(50, 20));
		pane.add(quantityField, "7,0");

		orderButton = new JButton("Add to Order");
		orderButton.addActionListener(this);
		// Stays disabled until refreshPlaceOrderControls finds a default print size on the
		// composite.
		orderButton.setEnabled(false);
		orderButton.setActionCommand("orderproduct");
		pane.add(orderButton, "9,0");

		// Put the "Can't see stuff in image?" button on the right of the status
		// text
		orderStatusLabel = new JLabel(ORDER_PROMPT);
		pane.add(orderStatusLabel, "11,0");

		invertClientCheckBox = new JCheckBox(
				"<html><strong>Can't see parts of the image? Click here!");
		// Shown only by refreshPlaceOrderControls, and only when the composite has ordered sizes.
		// The "r,c" alignment right-aligns it in the fill column.
		invertClientCheckBox.setVisible(false);
		invertClientCheckBox.setActionCommand("invertclientonly");
		invertClientCheckBox.addActionListener(this);
		pane.add(invertClientCheckBox, "12,0,r,c");

		return pane;
	}

	/**
	 * The title is "<lab>: <project>", plus ": <image name>" when the composite's image data id
	 * matches a project image. ImageMain.productName replaces the lab when there is no lab or it
	 * has no name. A current project is required.
	 */
	protected void updateTitle(String documentName) {
		String docName = null;
		Lab currentLab = imageMain.getCurrentLab();
		String labName;
		if ((currentLab == null) || (currentLab.getName() == null))
			labName = ImageMain.productName;
		else
			labName = currentLab.getName();

		String title = labName + ": "
				+ imageMain.getCurrentProject().getProjectName();

		if ((composite != null) && (composite.getImageDataId() != null)) {
			ImageItem img = imageMain.getCurrentProject().getImageByKey(
					composite.getImageDataId());
			if (img != null)
				title += ": " + img.getName();
		}

		editor.getFrame().setTitle(title);
	}

	/**
	 * Closes the currently-opened template (if any) without saving.
	 */
	public void closeComposite() {
		// The layer list is emptied even when no composite is open.
		layerList.setLayers(new ArrayList());

		if (composite == null) {
			return;
		}

		canvas.clearSelection();
		canvas.removeAll();

		canvas.invalidate();
		canvas.validate();

		updateTitle("");

		invalidate();
		validate();
		repaint();

		// Hide the wait tile
		if (isEnabled()) {
			DialogUtils.setWaitTileVisible(this, false);
		}

		// Dispose of the composite
		disposeCompositeAsync(composite);
		composite = null;

		// Remove the canvas holder
		remove(canvasPanel);
		canvas.setComposite(null);

		// Refresh the display
		invalidate();
		validate();
		repaint();

		return;
	}

	/**
	 * Method to create the default rulers, grid, and custom guides when the
	 * user starts editing a new image.
	 */
	public void createDefaultGuides() {
		// The prefs "Value" is used as a fraction, but AppSettings gives a percent and is divided
		// by 100. For example, 10% of a 1000-wide composite gives a spacing of 100. With inches
		// selected and a template width of 10, that becomes 100 * 100 / 10 = 1000.
		if (composite == null) {
			return;
		}

		boolean inches = false;
		double percentage = 0D;

		if (!ImageMain.useAppSettings) {
			// These casts need prefs to hold a Boolean and a Double under these keys. A missing
			// key throws a NullPointerException.
			inches = ((Boolean) prefs.get("InchesSelected")).booleanValue();
			percentage = ((Double) prefs.get("Value")).doubleValue();
		} else {
			inches = (AppSettings.isGuideInches());
			double percent = AppSettings.getGuideValue();
			percentage = percent / 100D;
		}

		// Obtain the values neccesary for the grid spacing
		double width = percentage * composite.getWidth();
		double height = percentage * composite.getHeight();

		if (inches) {
			width *= 100D;
			height *= 100D;

			width /= composite.getTemplateWidth();
			height /= composite.getTemplateHeight();
		}

		// Create the grid
		addGuides(width, height, 0);

		// Refresh the display
		invalidate();
		validate();
		repaint();

		return;
	}

	protected DigitalTemplatePanel buildTemplate(File file) throws Exception {
		return new DigitalTemplatePanel(this, imageMain.getCurrentProject(), file);
	}

	/**
	 * Creates a new composite of the given size.
	 * 
	 * @param widthStr
	 */
	public DigitalTemplatePanel newComposite(String widthStr, String heightStr) {
		// Goes on only when canClose() returns true; otherwise it returns null and leaves
		// everything as it was.
		if (!canClose()) {
			return null;
		}

		if (composite != null) {
			composite.clearSelection();
			clearLayerProperties();
		}

		// This is captured after clearLayerProperties. If composite has a different identity once
		// NewCompositeDialog is constructed, a new composite was made; if it is the same, the dialog
		// produced nothing.
		DigitalTemplatePanel oldComposite = composite;

		new NewCompositeDialog(this, editor.getFrame(),
				imageMain.getCurrentProject(), widthStr, heightStr);

		if (oldComposite != composite) {
			disposeCompositeAsync(oldComposite);

			// Now we have a template, create the default grid, rulers, etc.

			boolean isDefault = false;
			if (!ImageMain.useAppSettings) {
				isDefault = ((Boolean) prefs.get("DefaultGuides"))
						.booleanValue();
			} else {
				isDefault = (AppSettings.isDefaultGuides());
			}
			if (isDefault) {
				createDefaultGuides();
			}

			relayoutCanvas();

			editor.getToolState().resetIndex();
			// The back button reflects the undo count. Forward is always disabled for a fresh
			// composite.
			navBackButton.setEnabled((editor.getToolState()
					.count() != 0));
			navForwardButton.setEnabled(false);

			// Show the Edit tab if it is on the lighttable screen.
			if (ImageMain.useAppSettings) {
				imageMain.showLightTab();
			}
		}

		return composite;
	}

	public void updateThumbnail() throws Exception {
		// First time saving?
		boolean firstTime = imageMain.getCurrentProject().getCurrentOrder()
				.getSelectedImagesWithCrops().size() == 0;

		super.updateThumbnail();

		if (firstTime && AppSettings.isShowPlaceOrderHint()) {
			imageMain.repaint();

			try {
				// Pause briefly before showing the hint
				Thread.currentThread().sleep(500);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			imageMain.repaint();

			final String URL_MESSAGE = "<html>Now that you have saved your composite you can<br>order it on the Edit/Order screen by entering in<br>a quantity for the corresponding lab product or<br>print size. <br><br>If you are unsure which print size or product to<br>order please contact your lab.";

			final String closeBy[] = { "OK" };
			Object ret[] = DialogUtils.showMessageWithCheckBox(imageMain,
					URL_MESSAGE, "Place Order",
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
					null, closeBy, "OK",
					"Don't show this message again");

			// ret[1] must be the Boolean state of the "Don't show" checkbox; the setting is
			// written at once.
			if (((Boolean) ret[1]).booleanValue()) {
				AppSettings.setShowPlaceOrderHint(false);

				// Save immediately
				AppSettings.save();
			}
		}
	}

	/**
	 * Load the groups in the data directory. We only load groups that haven't
	 * been blacklisted.
	 */
	protected void loadGroups() {
		// Requires a current lab. Loads the folders under <data dir>/Groups in File sort order,
		// skips names on the exclusion list, and keeps only groups with at least one template.
		// Folders that fail to load are logged and skipped. listFiles returns null when the
		// directory is missing, and then no groups are added.
		groupList = new GroupList(imageMain.getCurrentLab().getId());

		// Load all the groups from the file system
		File dataDir = new File(AppSettings.getDataDir(), "Groups");
		File[] files = dataDir.listFiles();

		if (files == null) {
			return;
		}

		// Strip out the ones that have been blacklisted
		ArrayList blacklist = groupList.getFileNames();

		Arrays.sort(files);

		for (int i = 0; i < files.length; i++) {
			if (blacklist.contains(files[i].getName())) {
				continue;
			}

			try {
				TemplateGroup group = new TemplateGroup(files[i],
						groupList);
				if (group.getTemplates().size() > 0) {
					groups.add(group);
				}
			} catch (Exception ex) {
				System.err.println(" error in the file " + files[i]);
				ex.printStackTrace();
				continue;
			}
		}

		return;
	}

	/**
	 * Left empty, so this panel registers no key bindings.
	 */
	protected void registerKeyBindings() {
	}

	/**
	 * Applies the ruler, guide and grid settings to the display.
	 */
	public void applyGuideOptions() {
		// Each feature is updated only when the settings enable it; it then follows the grid
		// toggle. Disabled features keep their current state, but editor.applyFlags always
		// receives all four flags.
		ignoreDocumentEvents = false;

		boolean showGrid = gridToggle.isSelected();
		boolean rulers = false;
		boolean layerGuidesEnabled = false;
		boolean customGuidesEnabled = false;
		boolean snapToGridEnabled = false;

		if (!ImageMain.useAppSettings) {
			rulers = ((Boolean) prefs.get("Ruler")).booleanValue();
			layerGuidesEnabled = ((Boolean) prefs.get("LayerGuides"))
					.booleanValue();
			customGuidesEnabled = ((Boolean) prefs.get("CustomGuides"))
					.booleanValue();
			snapToGridEnabled = ((Boolean) prefs.get("SnapToGrid"))
					.booleanValue();
		} else {
			rulers = (AppSettings.isShowRuler());
			layerGuidesEnabled = (AppSettings.isShowLayerGuides());
			customGuidesEnabled = (AppSettings.isShowCustomGuides());
			snapToGridEnabled = (AppSettings.isSnapToGrid());
		}

		if (rulers) {
			setRulerVisible(showGrid);
		}

		if (layerGuidesEnabled) {
			setLayerGuides(showGrid);
		}

		if (customGuidesEnabled) {
			setCustomGuides(showGrid);
		}

		if (snapToGridEnabled) {
			setSnapToGrid(showGrid);
		}

		editor.applyFlags(showGrid, rulers, layerGuidesEnabled,
				customGuidesEnabled);

		// Refresh the display
		invalidate();
		validate();
		repaint();

		return;
	}

	/**
	 * Set whether custom guides are shown or not.
	 * 
	 * @param visible
	 *            True if they should be shown
	 */
	public void setCustomGuides(boolean visible) {
		// Writes the settings file on every call, whichever preference source is active.
		customGuides = visible;

		AppSettings.setShowCustomGuides(customGuides);
		AppSettings.save();
	}

	/**
	 * Set whether layer guides are shown or not.
	 * 
	 * @param visible
	 *            True if they should be shown
	 */
	public void setLayerGuides(boolean visible) {
		layerGuides = visible;

		AppSettings.setShowLayerGuides(layerGuides);
		AppSettings.save();
	}

	/**
	 * Reopens the shadow and mask windows that were suspended.
	 */
	public void openTintChooser() {
		// Open the shadow window if it was suspended
		if (suspended.contains("shadow")) {
			// contains() is used, so duplicate entries reopen each window only once.
			toggleShadowWindow(true);
		}

		// Open the mask-tint window if it was suspended
		if (suspended.contains("mask")) {
			toggleMaskWindow(true);
		}

		// Reset so a second call reopens nothing until applyTintChoice runs again.
		suspended = new ArrayList();

		return;
	}

	/**
	 * Closes the open shadow and mask windows and remembers them so they can
	 * be reopened.
	 */
	public void applyTintChoice() {

		// If the shadow window was opened, close it and add it to the list
		// of suspended windows
		if (shadowWindow != null) {
			// Only windows that are currently open are closed and recorded.
			toggleShadowWindow(false);
			suspended.add("shadow");
		}

		// If the mask-tint window was opened, close it and add it to the list
		// of suspended windows
		if (maskWindow != null) {
			toggleMaskWindow(false);
			suspended.add("mask");
		}

		return;
	}

	public void openTemplate(File file) {

		super.openTemplate(file);
		// refreshPlaceOrderControls dereferences composite, so super.loadTemplate must leave one
		// open.
		refreshPlaceOrderControls();
	}

	/**
	 * Order matters: the template is parsed first, then a composite of the template's size is
	 * obtained through newComposite, then files are copied, the XML is applied, and masks are
	 * copied. The background copy runs last. Every exit path restores the default cursor.
	 */
	public void applyLayout(File templateFile, boolean tryToRepair) {
		// Set a wait cursor
		editor.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// Get the XML from the file
		DigitalTemplatePanel loadedTemplate = null;
		try {
			loadedTemplate = new DigitalTemplatePanel(this, imageMain
					.getCurrentProject(), templateFile);
		} catch (Exception e1) {
			e1.printStackTrace();
			DialogUtils
					.showMessage(this,
							"<html>There was an error loading your template:<p><p> "
									+ e1.toString(), "Error",
							JOptionPane.ERROR_MESSAGE);
			editor.getFrame().setCursor(
					new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// If we don't have a composite currently loaded, create one with the
		// size of
		// the template we just opened. (Otherwise, we should already have a
		// composite
		// of exactly the right size from when the user opened the "new
		// composite" dialog.)
		if (composite == null) {
			// Whole sizes are passed without a decimal part, so 8.0 becomes "8" while 8.5 stays
			// "8.5".
			newComposite(loadedTemplate.getTemplateWidth() == (int) loadedTemplate
					.getTemplateWidth() ? (int) loadedTemplate.getTemplateWidth()
					+ "" : loadedTemplate.getTemplateWidth()
					+ "", loadedTemplate.getTemplateHeight() == (int) loadedTemplate
					.getTemplateHeight() ? (int) loadedTemplate
					.getTemplateHeight()
					+ "" : loadedTemplate.getTemplateHeight() + "");
			if (composite == null)
				return;
		} else {
			// Is the current composite the same size as the new one? If not,
			// make
			// a new composite.
			DigitalTemplatePanel oldComposite = composite;
			newComposite(loadedTemplate.getTemplateWidth() == (int) loadedTemplate
					.getTemplateWidth() ? (int) loadedTemplate.getTemplateWidth()
					+ "" : loadedTemplate.getTemplateWidth() + "",
					loadedTemplate.getTemplateHeight() == (int) loadedTemplate
							.getTemplateHeight() ? (int) loadedTemplate
							.getTemplateHeight()
							+ "" : loadedTemplate.getTemplateHeight() + "");

			// If no new composite was created, the user canceled, so discard
			// this template.
			if (oldComposite == composite || composite == null) {
				editor.getFrame().setCursor(
						new Cursor(Cursor.DEFAULT_CURSOR));
				try {
					loadedTemplate.disposeTemplate();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}

		// Set a wait cursor
		editor.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// Copy the files into the current composite
		File templateImagesDir = TemplateFiles.getImagesDir(composite);
		File templateDirectory = composite.getDirectory();
		// The default print size comes from the folder that contains the template file.
		OrderContext printSize = TemplateSizes.getDefaultSize(composite.getContext(),
				templateFile.getParentFile());
		composite.setDefaultPrintSize(printSize);
		try {

			// Copy the files for each layer
			copyTemplateResources(templateFile.getParentFile(), templateImagesDir,
					templateDirectory, loadedTemplate);

			// Load the XML into the loaded composite
			composite.reloadTemplate(XmlUtils.parseXml(templateFile));

			// Mask images should be copied as well, but mask files are
			// different from the other layer files.
			Iterator it = composite.getLayers().iterator();

			Layer layer;
			while (it.hasNext()) {
				layer = (Layer) it.next();

				// Get the mask area's mask
				ImageSlot area = layer.getFirstArea();
				// Layers without a first area have no mask to copy.
				if (area == null)
					continue;
				if (area.getUserMaskFile() != null) {

					// Copy the mask files
					TemplateFiles.copyMaskFiles(templateDirectory, new File(
							templateFile.getParent() + File.separator
									+ "Masks", area.getUserMaskFile()
									.getName()), area, layer.getShadow());
				}
			}

			relayoutCanvas();

			composite.repaint();

			// Copy the files for each layer (edited images, etc.)
			// Should be done last.
			copyTemplateResourcesAsync(templateFile.getParentFile(),
					templateImagesDir, templateDirectory, loadedTemplate);
		} catch (Exception e1) {
			e1.printStackTrace();
			DialogUtils
					.showMessage(this,
							"<html>There was an error loading your template:<p><p> "
									+ e1.toString(), "Error",
							JOptionPane.ERROR_MESSAGE);
			editor.getFrame().setCursor(
					new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		editor.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		refreshPlaceOrderControls();
		refreshAfterUndo();
	}

	/**
	 * Requires a non-null composite. Quantity and order are enabled only when the composite has a
	 * default print size; the label then shows that size's name instead of ORDER_PROMPT. The
	 * quantity is looked up by composite.getImageDataId().
	 */
	private void refreshPlaceOrderControls() {
		int currentQuantity = 0;

		// Does the composite define its print size?
		OrderContext printSize = composite.getDefaultPrintSize();

		// If so, make the textbox and button active
		boolean enable = (printSize != null);

		String statusText = ORDER_PROMPT;

		if (enable) {
			// Find the ordered quantity of that size.
			ImageProject project = imageMain.getCurrentProject();
			LabOrder order = project.getCurrentOrder();
			ImageItem image = project.getImageByKey(composite.getImageDataId());
			if (image != null) {
				ImageOrder imageOrder = order.getImageQuantities(image);
				if (imageOrder != null)
					currentQuantity = imageOrder
							.getQuantityForSize(printSize);
			}

			statusText = printSize.getDescription();

		}

		// Enable the Place Order panel, providing a reason if it's not
		// available
		quantityField.setText(currentQuantity + "");
		quantityField.setEnabled(enable);
		orderButton.setEnabled(enable);
		orderStatusLabel.setText(statusText);

		// Show the "invert client colors" checkbox when the composite has
		// ordered sizes, but uncheck it because it only applies to the
		// current composite
		invertClientCheckBox.setVisible(composite.hasClientOnlyLayers());
		invertClientCheckBox.setSelected(false);
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// A null command is ignored. Other commands match the setActionCommand strings set in
		// createPropertiesBar.
		if (cmd == null)
			return;

		if (cmd.equals("savecomposite")) {
			saveIfNeeded(false);
		} else if (cmd.equals("savecompositeas")) {
			saveComposite();
		} else if (cmd.equals("invertclientonly")) {
			// Show a message only if the "don't show this again" box
			// hasn't be checked yet
			if (AppSettings.isShowInvertHint()) {
				final String URL_MESSAGE = "<html>This option inverts the color of layers that are used to display<br>information about the product you are creating.  Inverting the<br>colors <strong>does not</strong> affect printing, but it may make it easier for<br>you to see certain aspects of the product while you are creating it.";

				final String closeBy[] = { "OK" };
				Object ret[] = DialogUtils.showMessageWithCheckBox(
						this, URL_MESSAGE, "Inverting Colors",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null, closeBy, "OK",
						"Do not show this message again");

				if (((Boolean) ret[1]).booleanValue()) {
					AppSettings.setShowInvertHint(false);

					// Save immediately
					AppSettings.save();
				}
			}

			// Runs on both checking and unchecking, because every click of the checkbox fires an
			// action.
			invertClientLayers();
		} else if (cmd.equals("orderproduct")) {
			// Runs on the event thread, so each click's order finishes before the next is handled.
			placeOrderFromField();
		}

		return;
	}

	/**
	 * Colour channels are inverted, so (255, 200, 0) becomes (0, 55, 255). Non-text layers get
	 * their colour back on a second call. Text layers instead get a border set to the inverse of
	 * their text colour.
	 */
	private void invertClientLayers() {
		// Invert the colors of the editable layers
		Iterator it = composite.getEditableLayers().iterator();
		Layer layer;
		while (it.hasNext()) {
			layer = (Layer) it.next();
			if (layer instanceof TextLayer2) {
				TextLayer2 textLayer = (TextLayer2) layer;
				TextLayer textStyle = textLayer.getTextStyle();

				Color oldColor = textStyle.getTextColor();

				textStyle
						.setBorderColor(new Color(255 - oldColor.getRed(),
								255 - oldColor.getGreen(),
								255 - oldColor.getBlue()));
				textStyle.resetAttributes();

			} else {
				Color oldColor = layer.getColorValue();
				layer.setColor(new Color(255 - oldColor.getRed(), 255
						- oldColor.getGreen(), 255 - oldColor.getBlue()));
			}
		}

		validate();
		repaint();

		return;
	}

	/**
	 * Non-integers and quantities of 0 or less all lead to the same "valid number" warning. A
	 * modified composite is ordered only if the user picks "Save" (index 1); Cancel or closing the
	 * dialog orders nothing. A failed order resets the field to 0.
	 */
	private void placeOrderFromField() {
		try {
			int quantity = Integer.parseInt(quantityField.getText());

			// Parse out the quantity from the textbox.
			if (quantity <= 0)
				throw new NumberFormatException(); // Ignore 0 quantity

			boolean modified = composite.isModified();

			// Save the composite if ordering with an unsaved composite
			if (modified) {
				java.lang.String message = "<html>Your composite image has been modified. You must save it before you can order."
						+ "<br>Would you like to save it now?";
				java.lang.String options[] = new String[] { "Cancel", "Save" };
				int response = JOptionPane.showOptionDialog(this, message,
						"Save Composite?",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options,
						options[1]);
				if (response == 1) {
					saveIfNeeded(false);
					composite.setModified(false);
					modified = false;
				}
			}

			// Only proceed with ordering if the template hasn't changed or if
			// the
			// user chose to save the template.
			if (!modified) {
				if (!placeOrder(quantity)) {
					quantityField.setText("" + 0);
				}

			}
		} catch (NumberFormatException e) {
			// Show an error if what the user entered wasn't an integer
			DialogUtils
					.showMessage(
							this,
							"Please enter a valid number for the quantity.",
							"Invalid Quantity",
							JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Place an order for this composite.
	 * 
	 * @param quantity
	 */
	public boolean placeOrder(int quantity) {
		boolean success = false;

		// Make sure this is actually a good product.
		if (composite == null || quantity <= 0)
			return success;

		// Obtain the ordered size and the others needed to create the order
		OrderContext printSize = composite.getDefaultPrintSize();

		double scale = printSize.getAspectRatio();

		ImageProject project = imageMain.getCurrentProject();
		LabOrder order = project.getCurrentOrder();

		ImageItem image = project.getImageByKey(composite.getImageDataId());

		// Place the order
		try {
			// If the product has no image yet, save the thumbnail to create
			// one.
			if (image == null) {
				// A missing project image is created by saving the thumbnail, then looked up
				// again. If it is still missing, the exception is caught below, a warning is shown
				// and false is returned.
				updateThumbnail();
				image = project.getImageByKey(composite.getImageDataId());
			}
			// Create an entry in the orders file for this product
			order.addQuantity(image, image.getCropMaskFor(order), printSize,
					quantity);

			// Save to file
			order.save();

			success = true;
		} catch (Exception e) {
			DialogUtils
					.showMessage(
							this,
							"<html>An error was encountered while trying to order this product. To order this product,"
									+ "<br>please find this product on the Light Table, double-click on it to open it in the Edit / Order"
									+ "<br>screen, and place an order using the fields on the left.",
							"Unable to Place Order",
							JOptionPane.WARNING_MESSAGE);
			System.err
					.println("Error ordering product from Digital Products screen:");
			e.printStackTrace();
		}

		return success;
	}
	
}
