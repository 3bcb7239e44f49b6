/*
 * Hosts the crop-mask editor: a toolbar with black-and-white and sepia toggles, rotate buttons
 * with an angle readout, a services button and an external-editor button, a preview panel below
 * it, and a button back to the designer. setUp must run before any toolbar action, because it
 * supplies the photo and crop mask that every handler reads, and it marks the panel ready until
 * returnToDesigner clears the flag. The colour toggles and the services dialog push changes to the
 * current project's lab and order, then refresh the preview and the services button border.
 * Rotation is driven by the two rotate listeners through the static accessors at the end.
 */
package com.torberel.client.album;

import com.torberel.client.ExternalEditorSetup;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.client.ImageMain;
import com.torberel.client.SwingCompat;
import com.torberel.client.album.flush.EditorView;
import com.torberel.client.album.flush.PreviewPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class CropEditorPanel extends JPanel implements ActionListener, MouseListener {
	private JFrame parentFrame = null;
	private ImageMain main = null;
	private ImageItem photo = null;
	private CropMask editState = null;
	private PreviewPanel previewPanel = null;
	private JToggleButton bwToggle = null;
	private JToggleButton sepiaToggle = null;
	private JButton servicesButton = null;
	private ImageProject appContext = null;
	private AlbumMatPanel pagePanel = null;
	protected JTextField rotationText = null;
	private final JButton rotateLeftButton = new JButton(IconLoader.getIcon("RotateCropSetLeft.gif"));
	private final JButton rotateRightButton = new JButton(IconLoader.getIcon("RotateCropSetRight.gif"));
	/**
	 * Step size per rotation tick, set by the rotate listeners to -0.01 or 0.01 on each press and
	 * reused by every repeat step while the button is held.
	 */
	private double rotationAngle = 0.0;
	/**
	 * True from a rotate press until its release; the listeners' repeat loops stop as soon as they
	 * see it false.
	 */
	private boolean rotating = false;
	/**
	 * Set by setUp and cleared by returnToDesigner, so callers can tell whether the panel
	 * currently holds a photo and mask.
	 */
	private boolean ready = false;

	public CropEditorPanel(JFrame frame, ImageMain main) {
		this.main = main;
		this.parentFrame = frame;
		// The project is captured once here for the colour and services handlers, while
		// updateServicesBorder looks up the current project again on every call.
		this.appContext = main.getCurrentProject();
		buildLayout();
		// Both this panel and the preview get the listener, so a double-click on either one
		// returns to the designer.
		addMouseListener(this);
		previewPanel.addMouseListener(this);
	}

	private void buildLayout() {
		// TableLayout sizes below 1 are fractions of the free space, larger values are pixels, and
		// -1 fills what remains; the toolbar goes in row 2 across columns 1 to 3, the preview in
		// the 80% middle column of row 4, and the return button in row 6.
		double[][] outer = {{10.0, 0.1, 0.8, 0.1, 10.0}, {10.0, 40.0, 28.0, 10.0, -1.0, 10.0, 28.0, 30.0, 10.0}};
		setLayout(new TableLayout(outer));
		double[][] centered = {{0.5, 520.0, 0.5}, {-1.0}};
		JPanel row = new JPanel(new TableLayout(centered));
		Border buttonBorder = null;
		if (!AppSettings.touchMode) {
			try {
				buttonBorder = null;
			} catch (Exception e) {
			}
		}
		// Odd columns hold controls (1 black and white, 3 sepia, 5 rotate left, 7 angle text, 9
		// rotate right, 11 services, 13 external editor), and the even columns are gaps or glue.
		double[][] tableSize = {{5.0, 135.0, 5.0, 55.0, 10.0, 30.0, 5.0, 30.0, 5.0, 30.0, 10.0, 55.0, 5.0, 135.0, 5.0}, {-1.0}};
		JToolBar toolBar = new JToolBar();
		toolBar.setLayout(new TableLayout(tableSize));
		toolBar.setFloatable(false);
		toolBar.add(Box.createHorizontalGlue(), "0,0");
		bwToggle = new JToggleButton("Black & White");
		bwToggle.addActionListener(this);
		bwToggle.setActionCommand("bw");
		if (buttonBorder != null) {
			bwToggle.setBorder(buttonBorder);
		}
		toolBar.add(bwToggle, "1,0");
		toolBar.add(Box.createHorizontalGlue(), "2,0");
		sepiaToggle = new JToggleButton("Sepia");
		sepiaToggle.addActionListener(this);
		sepiaToggle.setActionCommand("sepia");
		if (buttonBorder != null) {
			sepiaToggle.setBorder(buttonBorder);
		}
		toolBar.add(sepiaToggle, "3,0");
		toolBar.add(Box.createHorizontalGlue(), "4,0");
		rotateLeftButton.addMouseListener(new RotateLeftMouseListener(this));
		rotateLeftButton.setToolTipText("Rotate mask left");
		rotateLeftButton.setMinimumSize(new Dimension(30, 15));
		SwingCompat.setFocusable(rotateLeftButton, false);
		toolBar.add(rotateLeftButton, "5,0");
		rotationText = new JTextField("0°");
		rotationText.setEditable(false);
		// 0 is SwingConstants.CENTER, so the angle text is centred in its cell.
		rotationText.setHorizontalAlignment(0);
		toolBar.add(rotationText, "7,0");
		rotateRightButton.setNextFocusableComponent(rotateLeftButton);
		rotateRightButton.addMouseListener(new RotateRightMouseListener(this));
		SwingCompat.setFocusable(rotateRightButton, false);
		rotateRightButton.setSize(new Dimension(30, 15));
		rotateRightButton.setPreferredSize(new Dimension(30, 15));
		rotateRightButton.setMinimumSize(new Dimension(30, 15));
		toolBar.add(rotateRightButton, "9,0");
		rotateRightButton.setToolTipText("Rotate mask right");
		servicesButton = new JButton("Services");
		servicesButton.addActionListener(this);
		servicesButton.setActionCommand("services");
		if (buttonBorder != null) {
			servicesButton.setBorder(buttonBorder);
		}
		toolBar.add(servicesButton, "11,0");
		toolBar.add(Box.createHorizontalGlue(), "12,0");
		JButton externalButton = new JButton("Open in external editor");
		externalButton.addActionListener(this);
		externalButton.setActionCommand("externaleditor");
		if (buttonBorder != null) {
			externalButton.setBorder(buttonBorder);
		}
		toolBar.add(externalButton, "13,0");

		row.add(toolBar, "1,0");
		add(row, "1,2,3,2");
		// Inside an EditorView the preview shares that window's selection model; any other frame
		// gets a standalone preview.
		if (this.parentFrame instanceof EditorView) {
			previewPanel = new PreviewPanel(((EditorView) this.parentFrame).getSelectionModel(), this);
		} else {
			previewPanel = new PreviewPanel(this);
		}

		add(previewPanel, "2,4");
		JButton returnButton = new JButton("<< Return To Designer");
		returnButton.addActionListener(this);
		returnButton.setActionCommand("return");
		double[][] rowSize = {{0.5, 200.0, 0.5}, {-1.0}};
		JPanel bottomRow = new JPanel(new TableLayout(rowSize));
		bottomRow.add(returnButton, "1,0");
		add(bottomRow, "1,6,3,6");
	}

	/**
	 * Loads a photo and one of its crop masks into the editor and syncs the zoom, angle text,
	 * toggles and services border to that mask; the page panel is kept so returnToDesigner can
	 * push the edited mask back.
	 */
	public void setUp(ImageItem photo, CropMask editState, AlbumMatPanel pagePanel) {
		this.photo = photo;
		this.editState = editState;
		this.pagePanel = pagePanel;
		previewPanel.setImage(photo, editState);
		// The zoom is a percentage, so a mask scale of 0.5 shows the preview at 50.
		previewPanel.getCropView().setZoom(this.editState.getScale() * 100.0);
		// Both rotate buttons are re-enabled here whatever the mask's limits; applyRotation
		// re-checks the limits after the first step.
		updateRotationText();
		syncToggles();
		updateServicesBorder();
		ready = true;
	}

	private void syncToggles() {
		bwToggle.setSelected(editState.isBlackWhite());
		sepiaToggle.setSelected(editState.isSepia());
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Turns black and white on or off to match the toggle, both on the mask and at the lab, for
	 * every print size ordered for this crop.
	 */
	private void applyBlackWhite() {
		boolean doRequest = true;
		// Only the size of each ordered quantity is passed on, so the lab call applies to the
		// sizes ordered for this photo and crop.
		ArrayList orderQuantities = appContext.getCurrentOrder().getQuantitiesForCrop(photo, editState);
		ArrayList carrier = new ArrayList();
		Iterator quantityIterator = orderQuantities.iterator();

		while (quantityIterator.hasNext()) {
			ImageOrder.Qty qty = (ImageOrder.Qty) quantityIterator.next();
			carrier.add(qty.size);
		}

		if (bwToggle.isSelected()) {
			// Sepia is cleared at the lab and on the mask before black and white is set, which
			// keeps the two effects from being active together.
			if (editState.isSepia()) {
				if (doRequest) {
					appContext.getLab().setSepia(photo, editState, carrier, appContext.getCurrentOrder(), false);
				}
				editState.setSepia(false);
			}

			sepiaToggle.setSelected(false);
			editState.setBlackWhite(true);
			if (doRequest) {
				appContext.getLab().setBlackWhite(photo, editState, carrier, appContext.getCurrentOrder(), true);
				ArrayList send = new ArrayList();
				String carrierName = appContext.getLab().getBwServiceId();
				if (appContext.getLab().usesNewFormat()) {
					send.add(appContext.getLab().getServiceCode(carrierName));
				} else {
					send.add(appContext.getLab().getServiceName(carrierName));
				}
			}
		} else {
			editState.setBlackWhite(false);
			if (doRequest) {
				appContext.getLab().setBlackWhite(photo, editState, carrier, appContext.getCurrentOrder(), false);
			}
		}

		// The preview is redrawn after the mask flags change, so it shows the new effect before
		// the mask is updated under the photo id and the border is refreshed.
		previewPanel.updatePreview();
		editState.update(photo.getId());
		updateServicesBorder();
	}

	/**
	 * Mirrors applyBlackWhite with the roles swapped: turning sepia on first clears black and
	 * white at the lab and on the mask.
	 */
	private void applySepia() {
		boolean doRequest = true;
		ArrayList orderQuantities = appContext.getCurrentOrder().getQuantitiesForCrop(photo, editState);
		ArrayList carrier = new ArrayList();
		Iterator quantityIterator = orderQuantities.iterator();

		while (quantityIterator.hasNext()) {
			ImageOrder.Qty qty = (ImageOrder.Qty) quantityIterator.next();
			carrier.add(qty.size);
		}

		if (sepiaToggle.isSelected()) {
			if (editState.isBlackWhite()) {
				if (doRequest) {
					appContext.getLab().setBlackWhite(photo, editState, carrier, appContext.getCurrentOrder(), false);
				}

				editState.setBlackWhite(false);
			}

			editState.setSepia(true);
			bwToggle.setSelected(false);
			if (doRequest) {
				appContext.getLab().setSepia(photo, editState, carrier, appContext.getCurrentOrder(), true);
				ArrayList names = new ArrayList();
				String sepiaName = appContext.getLab().getSepServiceId();
				if (appContext.getLab().usesNewFormat()) {
					names.add(appContext.getLab().getServiceCode(sepiaName));
				} else {
					names.add(appContext.getLab().getServiceName(sepiaName));
				}
			}
		} else {
			editState.setSepia(false);
			if (doRequest) {
				appContext.getLab().setSepia(photo, editState, carrier, appContext.getCurrentOrder(), false);
			}
		}

		// Cursor type 3 is the wait cursor and 0 the default, so the wait cursor shows only while
		// the preview is rebuilt.
		setCursor(new Cursor(3));
		previewPanel.updatePreview();
		setCursor(new Cursor(0));
		editState.update(photo.getId());
		updateServicesBorder();
	}

	/**
	 * The lab's services dialog opens only when the parent is an ImageWindow; afterwards the
	 * border, preview and both toggles are re-read from the mask, so they match whatever state the
	 * dialog left.
	 */
	private void openServices() {
		LabOrder order = appContext.getCurrentOrder();
		if (parentFrame instanceof ImageWindow) {
			appContext.getLab().showServices((ImageWindow) parentFrame, photo, editState, order);
		}

		updateServicesBorder();
		String page = order.getImageService(photo.getId());
		ArrayList enhances = appContext.getLab().splitServices(page);
		ArrayList names = new ArrayList();
		Iterator carrierName = enhances.iterator();

		String name;
		while (carrierName.hasNext()) {
			name = (String) carrierName.next();
			names.add(appContext.getLab().getServiceCode(name));
		}

		if (appContext.getLab().usesNewFormat()) {
			ArrayList ignore = new ArrayList();
			name = order.getImageService(photo.getId() + editState.getId());
			if (name != null && !"".equals(name)) {
				ignore.addAll(appContext.getLab().splitServices(name));
			}

			ArrayList ignoreQS = new ArrayList();
			Iterator iter = ignore.iterator();

			while (iter.hasNext()) {
				String carrier = (String) iter.next();
				ignoreQS.add(appContext.getLab().getServiceCode(carrier));
			}
		}

		setCursor(new Cursor(3));
		previewPanel.updatePreview();
		// The toggles are set from the mask rather than flipped, because the dialog may have
		// turned either effect on or off.
		if (editState.isBlackWhite()) {
			bwToggle.setSelected(true);
		} else {
			bwToggle.setSelected(false);
		}

		if (editState.isSepia()) {
			sepiaToggle.setSelected(true);
		} else {
			sepiaToggle.setSelected(false);
		}

		setCursor(new Cursor(0));
	}

	/**
	 * Rotates the mask by the given step within the photo's rotated size, then refreshes the
	 * button limits, the angle text and the zoom, since a rotation can change the mask's scale.
	 */
	private void applyRotation(double angle) {
		editState.rotate(angle, photo.getRotatedSize());
		rotateLeftButton.setEnabled(editState.canRotateLeft());
		rotateRightButton.setEnabled(editState.canRotateRight());
		rotationText.setText(editState.getRotationText());
		previewPanel.getCropView().setZoom(editState.getScale() * 100.0);
		this.repaint();
	}

	/**
	 * Runs when a rotate button is released: it flashes the wait cursor back to the default,
	 * records the mask under the photo id and repaints.
	 */
	private void refreshCursor() {
		setCursor(new Cursor(3));
		setCursor(new Cursor(0));
		editState.update(photo.getId());
		this.repaint();
	}

	private void updateRotationText() {
		rotationText.setText(editState.getRotationText());
		rotateLeftButton.setEnabled(true);
		rotateRightButton.setEnabled(true);
	}

	/**
	 * Shows a 2-pixel blue border on the services button when a service applies to this photo or
	 * crop, and a 1-pixel gray one otherwise.
	 */
	private void updateServicesBorder() {
		ImageProject project = this.main.getCurrentProject();
		boolean painted = false;
		String page = project.getCurrentOrder().getImageService(this.photo.getId());
		boolean high = false;
		// The photo-level service string wins; only when it is null or empty is the key built from
		// the photo and mask ids consulted, along with the order's crop-service match.
		if (page == null && this.editState != null || "".equals(page) && this.editState != null) {
			page = project.getCurrentOrder().getImageService(this.photo.getId() + this.editState.getId());
			high = project.getCurrentOrder().hasCropServiceMatching(this.photo.getId(), this.editState.getId() + "");
		}

		// Trace: with a null crop-level string and a crop match, this test fails and the
		// empty-string test fails too (null is not ""), so the border turns blue; with an empty
		// string it stays gray.
		if (page == null && !high) {
			painted = true;
		} else if (this.servicesButton == null || "".equals(page)) {
			painted = true;
		} else {
			this.servicesButton.setBorder(new LineBorder(Color.blue, 2, false));
		}

		if (painted && this.servicesButton != null) {
			this.servicesButton.setBorder(new LineBorder(Color.gray, 1, false));
		}

	}

	/**
	 * Stores the edited crop and redraws the design pages; ready is cleared first so other code
	 * sees the editor as no longer active.
	 */
	private void returnToDesigner() {
		this.ready = false;
		this.refreshPreview();
		// The crop area is copied from the preview into the mask before the photo image and pages
		// are refreshed, so the refreshed pages show the new crop.
		this.editState.setCropRect(this.previewPanel.getCropView().getCropArea());
		this.photo.refreshImage();
		if (this.parentFrame instanceof ImageWindow) {
			((ImageWindow) this.parentFrame).setCursor(new Cursor(3));
			((ImageWindow) this.parentFrame).refreshPages();
			((ImageWindow) this.parentFrame).setCursor(new Cursor(0));
			// The page panel gets the updated mask only when the parent is an ImageWindow.
			this.pagePanel.updateCropSetFor(this.photo.getId(), this.editState);
		}

	}

	public void refreshPreview() {
		this.previewPanel.updatePreview();
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		// Any click count above one counts as a double-click, so a triple-click also returns to
		// the designer.
		if (e.getClickCount() > 1) {
			this.returnToDesigner();
		}

	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Routes each toolbar command string set in buildLayout to its handler; a null command does
	 * nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd == null) {
			return;
		}

		if (cmd.equals("return")) {
			this.returnToDesigner();
		} else if (cmd.equals("bw")) {
			this.applyBlackWhite();
		} else if (cmd.equals("sepia")) {
			this.applySepia();
		} else if (cmd.equals("externaleditor")) {
			// The external editor needs an EditorView parent; in any other frame this command does
			// nothing.
			if (this.parentFrame instanceof EditorView) {
				new ExternalEditorSetup(this.main, this.photo, (EditorView) this.parentFrame);
			}
		} else if (cmd.equals("services")) {
			this.openServices();
		}

	}

	// Accessors used by the rotate button listeners.
	static ImageItem getPhoto(CropEditorPanel panel) {
		return panel.photo;
	}

	static JFrame getParentFrame(CropEditorPanel panel) {
		return panel.parentFrame;
	}

	static void setRotating(CropEditorPanel panel, boolean rotating) {
		panel.rotating = rotating;
	}

	static CropMask getEditState(CropEditorPanel panel) {
		return panel.editState;
	}

	static void setRotationAngle(CropEditorPanel panel, double angle) {
		panel.rotationAngle = angle;
	}

	static double getRotationAngle(CropEditorPanel panel) {
		return panel.rotationAngle;
	}

	/**
	 * Goes through applyRotation, so every listener step also updates the buttons, the angle text
	 * and the zoom.
	 */
	static void rotateBy(CropEditorPanel panel, double angle) {
		panel.applyRotation(angle);
	}

	static boolean isRotating(CropEditorPanel panel) {
		return panel.rotating;
	}

	/**
	 * Called on each rotate button release, after the rotating flag is cleared.
	 */
	static void resetCursor(CropEditorPanel panel) {
		panel.refreshCursor();
	}
}
