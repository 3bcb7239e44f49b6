/*
 * Represents an image placed on a page layer, built either directly from a picture and crop mask
 * or from a saved XML element. writeXml writes its state back under the element names that the XML
 * constructor reads. The bitmap shown is a low-resolution copy of the image file with an "LR_"
 * prefix, in the same folder; the high-resolution copy uses "HR_". Loading that bitmap also starts
 * a low-priority scale thread from ImageSlot. Painting and hit testing call updateShape first, so
 * the clip shape matches the current geometry, and the bitmap is drawn over the page's display
 * bounds, scaled by the zoom factor.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.AppSettings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlacedImage extends ImageSlot {

	protected float zoom = 0.0F;

	protected Dimension highResSize = null;

	protected File imageFile = null;

	public PlacedImage(Rectangle2D imageBounds, Shape clipShape,
			Layer page, ImageItem picture, CropMask cropSet,
			ImageProject albumContext, File file, Dimension highResSize) {

		this.imageBounds = imageBounds;
		this.clipShape = clipShape;
		this.shapeArea = new ImageAreaShape(clipShape, this);
		this.page = page;
		this.picture = picture;
		this.cropSet = cropSet;
		this.albumContext = albumContext;
		this.imageFile = file;
		this.highResSize = highResSize;

		// The shape is updated before the bitmap loads, and reloadImage reads the page through
		// getDisplayArea, so page must already be set at this point.
		updateShape();

		reloadImage();
	}

	public PlacedImage(ImageProject albumContext, Element node, Layer page,
			boolean templateMode) throws Exception {

		this.albumContext = albumContext;
		this.page = page;
		this.templateMode = templateMode;

		String imageFileName = XmlUtils.getElementText(node, "Image");

		// A missing or empty Image element leaves imageFile null. Otherwise the path is resolved
		// against the canvas and may then be moved: into the canvas folder itself when that
		// folder's path contains the data directory's path, or into an "Images" folder when no
		// "LR_" copy exists beside the resolved file. Example: /a/b/c/photo.jpg becomes
		// /a/b/Images/photo.jpg.
		if (imageFileName != null && !"".equals(imageFileName)) {
			imageFile = page.getCanvas().resolveFile(imageFileName);
			
			File dataDir = AppSettings.getDataDir();
			File canvasDir = page.getCanvas().getDirectory();
			if ( canvasDir!=null && canvasDir.getAbsolutePath().indexOf(dataDir.getAbsolutePath())!=-1 ) {
				imageFile = new File(canvasDir, imageFile.getName());
			} else if ( !getLowResFile().exists() ){
				imageFile = page.getCanvas().resolveFile(imageFileName);
				File dataImageDir = new File(imageFile.getParentFile().getParentFile(), "Images");
				imageFile = new File(dataImageDir, imageFile.getName());
			}
			
			
		}

		String maskFileName = XmlUtils.getElementText(node, "ImageMaskFile");

		if (maskFileName != null && !"".equals(maskFileName)) {
			maskFile = page.getCanvas().resolveFile(maskFileName);
		}

		// ImageX, ImageY, ImageWidth and ImageHeight are required, because a missing or
		// non-numeric value makes parseFloat throw, and that exception leaves the constructor.
		float imageX = Float.parseFloat(XmlUtils.getElementText(node, "ImageX"));
		float imageY = Float.parseFloat(XmlUtils.getElementText(node, "ImageY"));

		float imageWidth = Float.parseFloat(XmlUtils.getElementText(node,
				"ImageWidth"));
		float imageHeight = Float.parseFloat(XmlUtils.getElementText(node,
				"ImageHeight"));

		String hrWidth = XmlUtils.getElementText(node, "HighResWidth");
		String hrHeight = XmlUtils.getElementText(node, "HighResHeight");

		// The high-res size is set only when both values are present; otherwise it stays null and
		// getPictureSize falls back to 100x100.
		if (hrWidth != null && !"".equals(hrWidth) && hrHeight != null
				&& !"".equals(hrHeight)) {
			this.highResSize = new Dimension(Integer.parseInt(hrWidth),
					Integer.parseInt(hrHeight));
		}

		imageBounds = new Rectangle2D.Float(imageX, imageY, imageWidth,
				imageHeight);

		shapeArea = new ImageAreaShape((Element) node.getElementsByTagName("ImageAreaShape").item(0), this);

		updateShape();

		// Template mode skips loading, so image and frameBounds stay unset and paintImage returns
		// at once.
		if (!templateMode) {
			reloadImage();
		}
	}

	public void paintContent(Graphics2D g) {

		Shape closure = g.getClip();

		if (image != null ) {
			return;
		}

		updateShape();

		g.setClip(closure);
	}

	public void paintImage(Graphics2D g) {

		Shape closure = g.getClip();

		// Page handles above zero skip drawing after the shape update; this return happens before
		// the clip is changed.
		if (image == null || clipShape == null || frameBounds == null) {
			return;
		}

		updateShape();

		if (page.getHandle() > 0)
			return;

		Rectangle r = clipShape.getBounds();

		// The clip applies only when the shape is more than 5 pixels tall. At a height of exactly
		// 5, the image is drawn unclipped.
		if (r.height > 5)
			g.clip(clipShape);

		frameBounds = getDisplayArea();

		// The image is first scaled by zoom, then stretched into the display area with each
		// coordinate rounded, so an x of 10.4 becomes 10 and 10.5 becomes 11.
		g.drawImage(ImageScaler.scale(image, zoom), Math
				.round((float) frameBounds.getX()), Math.round((float) frameBounds.getY()),
				Math.round((float) frameBounds.getWidth()), Math
						.round((float) frameBounds.getHeight()), null);

		g.setClip(closure);
	}

	public void setZoom(float newZoom) {
		this.zoom = newZoom;
	}

	/**
	 * Returns the zoom factor last passed to setZoom, which is 0 until it is set.
	 */
	public float getDefaultBounds() {
		return zoom;
	}

	protected void reloadImage() {

		image = loadLowRes();
		frameBounds = getDisplayArea();
		// Each call starts a new scale thread on the freshly loaded bitmap, even when that bitmap
		// is null.
		scaleThread = new ImageSlot.MyScaleThread(image);
		scaleThread.setPriority(Thread.MIN_PRIORITY);
		scaleThread.start();
	}

	public void ensureFiles() {
	}

	/**
	 * @return Returns the high-res image size, or 100x100 if it is unknown.
	 */
	public Dimension getPictureSize() {
		if (highResSize != null)
			return highResSize;

		return new Dimension(100, 100);
	}

	protected BufferedImage loadLowRes() {
		// Any exception, such as a missing "LR_" file, is printed, and the method returns null.
		// Example: /x/photo.jpg is loaded from /x/LR_photo.jpg.
		try {
			return ImageScaler.loadImage(new File(imageFile.getParentFile(),
					"LR_" + imageFile.getName()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public boolean containsPoint(Point p) {
		updateShape();

		return clipShape.contains(p);
	}

	/**
	 * @return Returns the imageFile.
	 */
	public File getImageFile() {
		return imageFile;
	}

	/**
	 * @param imageFile
	 *            The imageFile to set.
	 */
	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public File getHighResFile() {
		return new File(imageFile.getParentFile(), "HR_" + imageFile.getName());
	}

	public void resetShape() throws Exception {
	
	}

	public File getLowResFile() {
		return new File(imageFile.getParentFile(), "LR_" + imageFile.getName());
	}

	public Rectangle2D getDisplayArea() {
		// The page's display bounds are used, not imageBounds, so frameBounds always covers the
		// whole display area of the page.
		return page.getDisplayBounds();
	}

	public void fitCropSet(CropMask template) {
		Rectangle2D tbounds = getPageBounds();
		double width = tbounds.getWidth();
		double height = tbounds.getHeight();

		// orientation code from the aspect ratio: 3 square, 1 wider, 2 taller
		int orientation = 1;
		double ratio = width / height;

		// Doubles are compared exactly here: 500x500 gives 3, 400x300 gives 1 and 300x400 gives 2.
		// A zero height makes the ratio infinite, giving 1; a zero width and height gives NaN,
		// which fails both tests and gives 2.
		if (ratio == 1) {
			orientation = 3;
		} else if (ratio > 1) {
			orientation = 1;
		} else {
			orientation = 2;
			ratio = 1 / ratio;
		}

		template.setCropType(orientation);

		template.setCropRect(new Rectangle2D.Double(0, 0, 1, 1));
	}

	public CropMask createCropSet() {
		Rectangle2D tbounds = getPageBounds();
		double width = tbounds.getWidth();
		double height = tbounds.getHeight();

		// orientation code from the aspect ratio: 3 square, 1 wider, 2 taller
		int orientation = 1;
		double ratio = width / height;

		if (ratio == 1) {
			orientation = 3;
		} else if (ratio > 1) {
			orientation = 1;
		} else {
			orientation = 2;
			ratio = 1 / ratio;
		}

		// The new mask is registered with the picture but not stored in this slot's cropSet field.
		CropMask cropSet = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), orientation, 2);

		cropSet.setCropRect(new Rectangle2D.Double(0, 0, 1, 1));

		picture.addCropMask(cropSet, false);

		return cropSet;
	}

	public void writeXml(Document doc, Element node, boolean copy,
			boolean thumbRefsOnly) throws ParserConfigurationException,
			IOException {

		node.appendChild(XmlUtils.createElementNode(doc, "ImageX", String
				.valueOf(imageBounds.getX())));
		node.appendChild(XmlUtils.createElementNode(doc, "ImageY", String
				.valueOf(imageBounds.getY())));

		node.appendChild(XmlUtils.createElementNode(doc, "ImageWidth", String
				.valueOf(imageBounds.getWidth())));
		node.appendChild(XmlUtils.createElementNode(doc, "ImageHeight", String
				.valueOf(imageBounds.getHeight())));

		shapeArea.writeXml(doc, node);

		node.appendChild(XmlUtils.createElementNode(doc, "CropSetID",
				cropSet == null ? "" : String.valueOf(cropSet.getId())));
		// An unknown high-res size is written as empty text, which the XML constructor reads back
		// as null.
		node.appendChild(XmlUtils.createElementNode(doc, "HighResWidth",
				highResSize == null ? "" : String.valueOf(highResSize.width)));
		node.appendChild(XmlUtils.createElementNode(doc, "HighResHeight",
				highResSize == null ? "" : String.valueOf(highResSize.height)));
		node.appendChild(XmlUtils.createElementNode(doc, "ImageMaskFile",
				maskFile == null ? "" : maskFile.getAbsolutePath()));
		// imageFile must be set here, because its absolute path is written unconditionally.
		node.appendChild(XmlUtils.createElementNode(doc, "Image", imageFile
				.getAbsolutePath()));
	}

}
