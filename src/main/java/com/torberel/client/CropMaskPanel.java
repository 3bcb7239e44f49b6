/*
 * Builds the edit tab around one image of the open project. On the left, the ImageDisplayPane
 * draws the image and a top-level CropEditor; on the right are the image's crop masks, the
 * orientation buttons, OrderPanel2 and GroupCheckPanel, with an OrderThumbPanel along the bottom.
 * showImage saves pending crop changes and rewires each sub-panel to the new image and project.
 * refreshMaskList then picks a mask, and setCropMask pushes it to the editor, size panel, type
 * buttons and thumbs. Dragging moves the crop through CropEditor.shift, which marks the panel
 * modified so the next showImage saves it.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import layout.TableLayout;

/**
 * The Edit / Order tab: the image with its crop editors (ImageView), the image's crop masks with
 * the horizontal, vertical and square buttons, the quantities per print size (OrderPanel2), the
 * group check boxes and the thumbs of what is ordered for the image. The field "project" holds the
 * image being edited.
 */
public class CropMaskPanel extends JPanel {

	/**
	 * Paints the image fitted into the pane and the crop editors over it; dragging moves the crop.
	 */
	public static class ImageDisplayPane extends JPanel {

		private CropMaskPanel owner;

		private CropEditor cropEditor;

		private double zoom = 1.0;

		private Point dragFrom;

		ImageDisplayPane(CropMaskPanel owner) {
			this.owner = owner;
			setBackground(Color.darkGray);
			// One adapter serves as both mouse and motion listener so that press, drag and release
			// share dragFrom. A press outside the crop rectangle leaves dragFrom null, and the
			// drag and release that follow are ignored.
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (cropEditor != null && cropEditor.getMaskBounds().contains(e.getPoint())) {
						dragFrom = e.getPoint();
						cropEditor.setSelected(true);
					}
				}

				public void mouseDragged(MouseEvent e) {
					if (dragFrom == null)
						return;
					// Each offset is taken from the previous event, not from the press, and
					// dragFrom moves on every time, so the shifts add up to the total movement;
					// for example, events at x 100, 104 and 110 shift by 4 and then by 6.
					cropEditor.shift(e.getX() - dragFrom.x, e.getY() - dragFrom.y);
					dragFrom = e.getPoint();
					repaint();
				}

				public void mouseReleased(MouseEvent e) {
					if (dragFrom == null)
						return;
					dragFrom = null;
					cropEditor.setSelected(false);
					// After a drag, the size fields and thumbs are brought up to date with the
					// moved crop.
					ImageDisplayPane.this.owner.sizePanel.markInvalidFields();
					ImageDisplayPane.this.owner.refreshThumbs();
					repaint();
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		/**
		 * Turns the crop of the pane's image to type 1 (horizontal), 2 (vertical) or 3 (square),
		 * keeping its centre.
		 */
		public static void setMaskType(ImageDisplayPane pane, int type) {
			CropMask mask = pane.owner.cropMask;
			Dimension pixels = pane.owner.project.getRotatedSize();
			Rectangle2D r = mask.getBounds();
			// w and h give the crop's size in image pixels, so orientation is judged on the image
			// rather than on the fractions; for example, 0.2 by 0.8 of a 1000 by 500 image is 200
			// by 400, a vertical crop.
			double w = r.getWidth() * pixels.width, h = r.getHeight() * pixels.height;
			mask.setCropType(type);
			if (type == 3) {
				mask.setCropRect(CropMask.fitCropRect(r, 1, pixels));
			} else if ((type == 1 && h > w) || (type == 2 && w > h)) {
				Rectangle2D turned = new Rectangle2D.Double(r.getCenterX() - h / pixels.width / 2, r.getCenterY() - w / pixels.height / 2,
						h / pixels.width, w / pixels.height);
				mask.setCropRect(CropMask.fillCropRect(turned, 0, pixels));
			}
			// The editor is pointed at the mask again so that its level and on-screen rectangle
			// follow the new type.
			if (pane.cropEditor != null)
				pane.cropEditor.setContext(mask);
		}

		public void setCropEditor(CropEditor cropEditor) {
			this.cropEditor = cropEditor;
			repaint();
		}

		public CropEditor getCropEditor() {
			return cropEditor;
		}

		public Dimension getViewSize() {
			return getSize();
		}

		/**
		 * Where the image is drawn: fitted into the pane, centred.
		 */
		public Rectangle2D getImageRect() {
			ImageItem image = owner.project;
			if (image == null || getWidth() == 0)
				return new Rectangle2D.Double(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight()));
			Dimension pixels = image.getRotatedSize();
			// Fits the rotated image into the pane less 20 pixels, times zoom, then centres it;
			// for example, a 520 by 420 pane and a 1000 by 500 image give scale 0.5 and a 500 by
			// 250 rectangle at 10, 85.
			double scale = zoom * Math.min((getWidth() - 20.0) / pixels.width, (getHeight() - 20.0) / pixels.height);
			double w = pixels.width * scale, h = pixels.height * scale;
			return new Rectangle2D.Double((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
		}

		/**
		 * Makes the crop editor follow its mask again.
		 */
		public void refresh() {
			if (cropEditor != null && owner.cropMask != null)
				cropEditor.setContext(owner.cropMask);
		}

		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			ImageItem image = owner.project;
			if (image == null)
				return;
			Graphics2D g = (Graphics2D) graphics;
			BufferedImage picture = image.getLowResImage();
			Rectangle2D r = getImageRect();
			if (picture != null)
				g.drawImage(picture, (int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight(), null);
			if (cropEditor != null) {
				// prepareShape recomputes the editor's rectangle from the current image rectangle,
				// so a resized pane draws the crop in the right place.
				cropEditor.prepareShape(g);
				cropEditor.paintAll(g);
			}
		}
	}

	public ImageMain mainWindow;

	/**
	 * The image being edited.
	 */
	public ImageItem project;

	public CropMask cropMask;

	public ImageDisplayPane imagePane;

	public OrderPanel2 sizePanel;

	private ImageProject currentProject;

	private ImageView imageView;

	private JList maskList = new JList(new DefaultListModel());

	private JToggleButton horizontalButton = new JToggleButton("H");

	private JToggleButton verticalButton = new JToggleButton("V");

	private JToggleButton squareButton = new JToggleButton("S");

	private ButtonGroup typeButtons = new ButtonGroup();

	private GroupCheckPanel groupPanel;

	private JPanel thumbHolder = new JPanel(new BorderLayout());

	private OrderThumbPanel thumbPanel;

	private ImageProject thumbProject;

	/**
	 * Set by setModified and cleared by saveCropState.
	 */
	private boolean cropDirty = false;

	/**
	 * The last orientation chosen with H or V, or -1 until one is chosen; the square button leaves
	 * it unchanged.
	 */
	private int preferredCropType = -1;

	/**
	 * True while setCropMask selects the mask in the list, so the list listener does not call
	 * setCropMask again for that change.
	 */
	private boolean selectingMask = false;

	public CropMaskPanel(ImageMain mainWindow) {
		super(new BorderLayout());
		this.mainWindow = mainWindow;
		imagePane = new ImageDisplayPane(this);
		imageView = new ImageView(imagePane);
		sizePanel = new OrderPanel2(this);
		groupPanel = new GroupCheckPanel(this);

		horizontalButton.setToolTipText("Horizontal crop");
		verticalButton.setToolTipText("Vertical crop");
		squareButton.setToolTipText("Square crop");
		horizontalButton.addActionListener(new HorizontalOrientationListener(this));
		verticalButton.addActionListener(new VerticalOrientationListener(this));
		squareButton.addActionListener(new SquareOrientationListener(this));
		typeButtons.add(horizontalButton);
		typeButtons.add(verticalButton);
		typeButtons.add(squareButton);

		maskList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		maskList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Ignores adjusting events, selections made by setCropMask, and a cleared
				// selection.
				if (!e.getValueIsAdjusting() && !selectingMask && maskList.getSelectedValue() != null)
					setCropMask((CropMask) maskList.getSelectedValue());
			}
		});

		double p = TableLayout.PREFERRED, f = TableLayout.FILL;
		// Column 1 fills the width; the rows hold the mask list (80), the size panel (fill) and
		// the group checks (120).
		JPanel controls = new JPanel(new TableLayout(new double[][] { { 5, f, 5, p, 5, p, 5, p, 5 }, { 5, 80, 5, f, 5, 120, 5 } }));
		controls.add(new JScrollPane(maskList), "1,1");
		controls.add(horizontalButton, "3,1,c,t");
		controls.add(verticalButton, "5,1,c,t");
		controls.add(squareButton, "7,1,c,t");
		controls.add(sizePanel.createScrollPane(), "1,3,7,3");
		controls.add(groupPanel, "1,5,7,5");
		controls.setPreferredSize(new Dimension(300, 400));

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, imageView, controls);
		// All extra width goes to the image view.
		split.setResizeWeight(1.0);
		add(split, BorderLayout.CENTER);
		thumbHolder.setPreferredSize(new Dimension(100, 70));
		add(thumbHolder, BorderLayout.SOUTH);
		// With no image shown yet, this disables the mask controls.
		updateControls();
	}

	// Accessors for the orientation listeners

	static boolean confirmFittedMaskChange(CropMaskPanel owner) {
		String[] options = { "Cancel", "Continue" };
		// True only for Continue, option index 1; Cancel or closing the dialog gives false.
		return JOptionPane.showOptionDialog(owner, "<html>This crop mask was fitted to the image. Changing its type<p>makes it an ordinary crop mask. Do you wish to continue?",
				"Change Crop Mask?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 1;
	}

	static JList getMaskList(CropMaskPanel owner) {
		return owner.maskList;
	}

	static void setSelectedTypeButton(CropMaskPanel owner, AbstractButton button) {
		button.setSelected(true);
		// Horizontal records 1 and vertical records 2.
		if (button != owner.squareButton)
			owner.preferredCropType = button == owner.horizontalButton ? 1 : 2;
	}

	static AbstractButton getHorizontalButton(CropMaskPanel owner) {
		return owner.horizontalButton;
	}

	static AbstractButton getVerticalButton(CropMaskPanel owner) {
		return owner.verticalButton;
	}

	static AbstractButton getSquareButton(CropMaskPanel owner) {
		return owner.squareButton;
	}

	/**
	 * Shows an image of the open project with its first crop mask.
	 */
	public void showImage(ImageItem image) {
		// Crop changes are saved before project is replaced, because saveCropState saves the image
		// held in project.
		saveCropState();
		ImageProject p = mainWindow.getCurrentProject();
		// The size panel's order is reset only when the open project changes.
		if (p != currentProject) {
			currentProject = p;
			sizePanel.setOrder(p);
		}
		groupPanel.setGroupList(p);
		project = image;
		sizePanel.setViewer(image);
		sizePanel.setOrderList(p == null ? null : p.getCurrentOrder());
		groupPanel.setPhoto(image);
		imageView.navigator.setCurrentImage(image);
		// The old thumb panel stops listening to its project's orders before it is dropped.
		if (thumbPanel != null && thumbProject != null)
			thumbProject.removeOrderListener(thumbPanel);
		thumbHolder.removeAll();
		thumbPanel = image == null || p == null ? null : new OrderThumbPanel(this, image, p);
		thumbProject = p;
		if (thumbPanel != null)
			thumbHolder.add(new JScrollPane(thumbPanel), BorderLayout.CENTER);
		// Clearing cropMask stops refreshMaskList from keeping the last image's mask, so it picks
		// the first mask instead.
		cropMask = null;
		refreshMaskList(0);
		updateControls();
		revalidate();
		repaint();
	}

	/**
	 * Shows the current image again, after its crops or orders changed elsewhere.
	 */
	public void refresh() {
		// Forgetting the project makes showImage give the size panel its order again.
		currentProject = null;
		showImage(project);
	}

	/**
	 * Moves the image shown to the trash and shows its neighbour in the edit list.
	 */
	public void deleteCurrentImage() {
		ImageItem image = project;
		ArrayList rest = new ArrayList(getPhotoList());
		// The image shown next sits at the deleted image's index, or is the last image when the
		// deleted one was last. For example, deleting c from a, b, c shows b; an index of -1 gives
		// the first image, and an empty list gives null.
		int index = rest.indexOf(image);
		rest.remove(image);
		mainWindow.getCurrentProject().getTrashGroup().addImage(image);
		imageView.navigator.setImages(rest);
		showImage(rest.isEmpty() ? null : (ImageItem) rest.get(Math.min(Math.max(index, 0), rest.size() - 1)));
	}

	public ImageItem getCurrentImage() {
		return project;
	}

	public ArrayList getPhotoList() {
		return imageView.navigator.getImages();
	}

	public ImageNavigator getImageNavigator() {
		return imageView.navigator;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ImageDisplayPane getDisplayPane() {
		return imagePane;
	}

	public CropEditor getCropEditor() {
		return imagePane.getCropEditor();
	}

	public OrderPanel2 getOrderPanel() {
		return sizePanel;
	}

	public OrderThumbPanel getOrderThumbPanel() {
		return thumbPanel;
	}

	public double getZoom() {
		return imagePane.zoom;
	}

	/**
	 * The orientation last chosen with the horizontal or vertical button, or -1.
	 */
	public int getPreferredCropType() {
		return preferredCropType;
	}

	public CropMask getCropMask() {
		return cropMask;
	}

	/**
	 * Makes the mask the one edited and ordered for.
	 */
	public void setCropMask(CropMask mask) {
		cropMask = mask;
		// The flag covers only the list selection, which fires the list listener.
		selectingMask = true;
		maskList.setSelectedValue(mask, true);
		selectingMask = false;
		// Each mask gets a new top-level editor with scale 1.0.
		imagePane.setCropEditor(mask == null ? null : new CropEditor(imagePane, mask, this, 1.0));
		sizePanel.setImageView(mask);
		updateTypeButtons();
		refreshThumbs();
		updateControls();
	}

	/**
	 * Reloads the mask list from the image and selects the current mask, or the one at index.
	 */
	public void refreshMaskList(int index) {
		DefaultListModel model = (DefaultListModel) maskList.getModel();
		model.clear();
		// an image shown the first time gets the crop of the default print shape
		if (project != null && project.getCropMasks().isEmpty())
			project.addCropMask(project.createDefaultMask(AppSettings.getDefaultAspectRatio()));
		ArrayList masks = project == null ? new ArrayList() : project.getCropMasks();
		for (int i = 0; i < masks.size(); i++)
			model.addElement(masks.get(i));
		// The current mask stays selected if the image still has it; otherwise index is clamped
		// into range, so 5 with three masks selects the third.
		if (masks.isEmpty())
			setCropMask(null);
		else if (cropMask != null && masks.contains(cropMask))
			setCropMask(cropMask);
		else
			setCropMask((CropMask) masks.get(Math.max(0, Math.min(index, masks.size() - 1))));
	}

	/**
	 * Adds a crop mask fitted to the size to the image.
	 */
	public void addCropMask(OrderContext size) {
		// Takes the current mask's type, or horizontal when there is none. A square type fits
		// ratio 1, and any other type fits the size's aspect ratio, inside the whole image.
		int type = cropMask == null ? 1 : cropMask.getCropType();
		Rectangle2D.Double whole = new Rectangle2D.Double(0, 0, 1, 1);
		Rectangle2D r = CropMask.fitCropRect(whole, type == 3 ? 1 : size.getAspectRatio(), project.getRotatedSize());
		project.addCropMask(new CropMask(new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()), type, 0));
		// The mask list is not reloaded here; selectNewMask shows and selects the new mask.
		setModified(true);
	}

	/**
	 * Selects the mask added last.
	 */
	public void selectNewMask() {
		refreshMaskList(project.getCropMasks().size() - 1);
	}

	/**
	 * Puts the crop editor back on the current mask.
	 */
	public void resetMask() {
		imagePane.refresh();
		imagePane.repaint();
	}

	public void updateTypeButtons() {
		if (cropMask == null) {
			typeButtons.clearSelection();
			return;
		}
		// Type 2 selects V, 3 selects S, and any other type selects H.
		int type = cropMask.getCropType();
		(type == 2 ? verticalButton : type == 3 ? squareButton : horizontalButton).setSelected(true);
	}

	public void updateSelectedMask() {
		updateTypeButtons();
		maskList.repaint();
		imagePane.repaint();
	}

	/**
	 * Marks the image's crops as changed; changed crops are saved when another image is shown.
	 */
	public void setModified(boolean modified) {
		cropDirty = modified;
	}

	public boolean isModified() {
		return cropDirty;
	}

	public void saveCropState() {
		if (cropDirty && project != null)
			project.saveChanges();
		// The flag is cleared even when there is no image, so stale changes never carry over to
		// the next image.
		cropDirty = false;
	}

	/**
	 * Re-reads the quantities of the current mask after its orders changed.
	 */
	public void updateOrders() {
		sizePanel.refreshFields();
		refreshThumbs();
	}

	public void refreshOrder() {
		refreshThumbs();
		imagePane.repaint();
	}

	/**
	 * Highlights the thumb of the current mask and size.
	 */
	public void refreshThumbs() {
		// There is nothing to update without a thumb panel, a project or a current order.
		if (thumbPanel == null || currentProject == null || currentProject.getCurrentOrder() == null)
			return;
		thumbPanel.onOrderChanged(currentProject.getCurrentOrder());
		// A thumb is highlighted only when both a mask and a size are selected.
		if (cropMask != null && sizePanel.selected != null)
			thumbPanel.selectThumb(cropMask, sizePanel.selected);
	}

	public void updateControls() {
		boolean hasMask = cropMask != null;
		horizontalButton.setEnabled(hasMask);
		verticalButton.setEnabled(hasMask);
		squareButton.setEnabled(hasMask);
		// The mask list needs only an image; the orientation buttons and the sizes need a mask.
		maskList.setEnabled(project != null);
		sizePanel.setEnabled(hasMask);
	}
}
