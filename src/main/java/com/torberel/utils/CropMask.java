package com.torberel.utils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One crop of an image: a rectangle in unit coordinates of the rotated image (0,0,1,1 is the
 * whole image) with its crop type (1 horizontal, 2 vertical, 3 square), type (2 marks an
 * automatic crop), kind (1 fits the print inside the crop, else the print fills it) and mode (5
 * marks a crop sent with the order for its services). Ids are unique per program run.
 */
public class CropMask {

	/**
	 * Told when a crop set of an image has been saved.
	 */
	public interface CropSetSavedNotify {
		public void onCropSetSaved(String name, CropMask mask);
	}

	private static long lastId = 0;

	private long id;
	private String name = "";
	private Rectangle2D.Double bounds;
	private int cropType;
	private int type;
	private int kind = 0;
	private int mode = 0;
	private boolean standardFlag = false;
	private boolean proofFlag = false;

	public CropMask(Rectangle2D.Double bounds, int cropType, int type) {
		this.id = nextId();
		this.bounds = bounds;
		this.cropType = cropType;
		this.type = type;
	}

	/**
	 * Ids grow from the current time, so a new crop never takes the id of a saved one.
	 */
	private static synchronized long nextId() {
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		return lastId;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCropType() {
		return cropType;
	}

	public void setCropType(int cropType) {
		this.cropType = cropType;
	}

	public int getType() {
		return type;
	}

	public int getKind() {
		return kind;
	}

	public int getMode() {
		return mode;
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	public void setCropRect(Rectangle2D rect) {
		bounds = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}

	public void setStandardFlag(boolean flag) {
		standardFlag = flag;
	}

	public void setProofFlag(boolean flag) {
		proofFlag = flag;
	}

	/**
	 * The same crop under a new id.
	 */
	public CropMask copy() {
		CropMask c = new CropMask((Rectangle2D.Double) bounds.clone(), cropType, type);
		c.name = name;
		c.kind = kind;
		c.mode = mode;
		c.standardFlag = standardFlag;
		c.proofFlag = proofFlag;
		return c;
	}

	/**
	 * The largest rectangle of the given print aspect (width over height, turned to match the
	 * crop's orientation) inside rect, centred on it. rect and the result are in unit coordinates
	 * of an image of the given pixel size.
	 */
	public static Rectangle2D fitCropRect(Rectangle2D rect, double aspect, Dimension image) {
		double w = rect.getWidth() * image.width, h = rect.getHeight() * image.height;
		double a = orient(aspect, w, h);
		double fw = Math.min(w, h * a), fh = fw / a;
		return centred(rect, fw / image.width, fh / image.height);
	}

	/**
	 * The smallest rectangle of the given print aspect around rect, centred on it, shrunk to fit
	 * and moved inside the image where it would leave it.
	 */
	public static Rectangle2D fillCropRect(Rectangle2D rect, double aspect, Dimension image) {
		double w = rect.getWidth() * image.width, h = rect.getHeight() * image.height;
		double a = orient(aspect, w, h);
		double fw = Math.max(w, h * a), fh = fw / a;
		double scale = Math.min(1, Math.min(image.width / fw, image.height / fh));
		Rectangle2D r = centred(rect, fw * scale / image.width, fh * scale / image.height);
		double x = Math.max(0, Math.min(r.getX(), 1 - r.getWidth()));
		double y = Math.max(0, Math.min(r.getY(), 1 - r.getHeight()));
		return new Rectangle2D.Double(x, y, r.getWidth(), r.getHeight());
	}

	/**
	 * A portrait aspect on a landscape crop, or the other way round, is turned; 0 keeps the crop's.
	 */
	private static double orient(double aspect, double w, double h) {
		if (aspect == 0)
			return w / h;
		return (aspect < 1) == (w < h) ? aspect : 1 / aspect;
	}

	private static Rectangle2D centred(Rectangle2D rect, double w, double h) {
		return new Rectangle2D.Double(rect.getCenterX() - w / 2, rect.getCenterY() - h / 2, w, h);
	}

	/**
	 * A storefront print size, "<width>x<height>".
	 */
	public static CropSettings parseTemplate(String size) {
		int x = size.indexOf('x');
		return new CropSettings(Double.parseDouble(size.substring(0, x)), Double.parseDouble(size.substring(x + 1)));
	}

	/**
	 * Writes the crop as a crop-set element, the form fromElement reads.
	 */
	public static Element toElement(CropMask mask, Document doc) {
		Element e = doc.createElement("crop-set");
		e.appendChild(XmlUtils.createElementNode(doc, "crop-set-id", String.valueOf(mask.id)));
		e.appendChild(XmlUtils.createElementNode(doc, "name", mask.name));
		e.appendChild(XmlUtils.createElementNode(doc, "crop-type", String.valueOf(mask.cropType)));
		e.appendChild(XmlUtils.createElementNode(doc, "type", String.valueOf(mask.type)));
		e.appendChild(XmlUtils.createElementNode(doc, "kind", String.valueOf(mask.kind)));
		e.appendChild(XmlUtils.createElementNode(doc, "mode", String.valueOf(mask.mode)));
		e.appendChild(XmlUtils.createElementNode(doc, "x", String.valueOf(mask.bounds.x)));
		e.appendChild(XmlUtils.createElementNode(doc, "y", String.valueOf(mask.bounds.y)));
		e.appendChild(XmlUtils.createElementNode(doc, "width", String.valueOf(mask.bounds.width)));
		e.appendChild(XmlUtils.createElementNode(doc, "height", String.valueOf(mask.bounds.height)));
		return e;
	}

	public static CropMask fromElement(Element e) {
		CropMask mask = new CropMask(new Rectangle2D.Double(
				Double.parseDouble(XmlUtils.getElementText(e, "x")), Double.parseDouble(XmlUtils.getElementText(e, "y")),
				Double.parseDouble(XmlUtils.getElementText(e, "width")), Double.parseDouble(XmlUtils.getElementText(e, "height"))),
				Integer.parseInt(XmlUtils.getElementText(e, "crop-type")), Integer.parseInt(XmlUtils.getElementText(e, "type")));
		mask.id = Long.parseLong(XmlUtils.getElementText(e, "crop-set-id"));
		mask.name = XmlUtils.getElementText(e, "name");
		mask.kind = Integer.parseInt(XmlUtils.getElementText(e, "kind"));
		mask.mode = Integer.parseInt(XmlUtils.getElementText(e, "mode"));
		return mask;
	}

	public String toString() {
		return name;
	}
}
