package com.torberel.utils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One crop of an image: a rectangle in unit coordinates of the rotated image (0,0,1,1 is the
 * whole image) with its crop type (1 horizontal, 2 vertical, 3 square), type (2 marks an
 * automatic crop), kind (1 fits the print inside the crop, else the print fills it) and mode (5
 * marks a crop sent with the order for its services). A crop may carry the lab's standard or
 * proof flag service, be printed black and white or sepia and be turned by a small angle in
 * degrees. Ids are unique per program run.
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
	private boolean blackWhite = false;
	private boolean sepia = false;
	private double rotation = 0;
	private boolean leftGuide = false;
	private boolean rightGuide = false;
	private int owner = 0;
	private int flags = 0;
	private ArrayList listeners = new ArrayList();

	/**
	 * The furthest a crop can be turned either way, in degrees.
	 */
	private static final double MAX_ROTATION = 45;

	public CropMask(Rectangle2D.Double bounds, int cropType, int type) {
		this.id = nextId();
		this.bounds = bounds;
		this.cropType = cropType;
		this.type = type;
	}

	public CropMask(String name, int cropType, int type, Rectangle2D bounds) {
		this(new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), cropType, type);
		this.name = name;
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

	/**
	 * The print size the crop was made for.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public int getCropType() {
		return cropType;
	}

	public void setCropType(int cropType) {
		this.cropType = cropType;
	}

	public boolean isOrientationUnset() {
		return cropType == 0;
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

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Whether the print fits inside the crop rather than filling it.
	 */
	public boolean isZoomFit() {
		return kind == 1;
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	public void setCropRect(Rectangle2D rect) {
		bounds = new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}

	/**
	 * The crop in pixels of an image of the given size.
	 */
	public Rectangle2D getBoundsFor(Dimension image) {
		return new Rectangle2D.Double(bounds.x * image.width, bounds.y * image.height, bounds.width * image.width, bounds.height * image.height);
	}

	/**
	 * Makes the crop, about its centre and in its orientation, the given minimum pixel size
	 * (short side first) of an image of the given pixel size, at most the whole image.
	 */
	public void fitToMinimumSize(Dimension image, Dimension min) {
		boolean wide = bounds.width * image.width >= bounds.height * image.height;
		double w = (double) (wide ? min.height : min.width) / image.width, h = (double) (wide ? min.width : min.height) / image.height;
		Rectangle2D r = centred(bounds, Math.min(1, w), Math.min(1, h));
		bounds = new Rectangle2D.Double(Math.max(0, Math.min(r.getX(), 1 - r.getWidth())), Math.max(0, Math.min(r.getY(), 1 - r.getHeight())), r.getWidth(), r.getHeight());
	}

	/**
	 * How far the crop enlarges the image: 1 for the whole image.
	 */
	public double getScale() {
		return 1 / Math.max(bounds.width, bounds.height);
	}

	/**
	 * Back to the whole image, unturned.
	 */
	public void reset() {
		bounds = new Rectangle2D.Double(0, 0, 1, 1);
		rotation = 0;
	}

	public void setStandardFlag(boolean flag) {
		standardFlag = flag;
	}

	public boolean hasStandardFlag() {
		return standardFlag;
	}

	public void setProofFlag(boolean flag) {
		proofFlag = flag;
	}

	public boolean hasProofFlag() {
		return proofFlag;
	}

	/**
	 * The same crop under a new id with the next service flag: none, standard, proof, none again.
	 */
	public CropMask getNextCropSet() {
		CropMask next = copy();
		next.standardFlag = !standardFlag && !proofFlag;
		next.proofFlag = standardFlag;
		return next;
	}

	public boolean isBlackWhite() {
		return blackWhite;
	}

	public void setBlackWhite(boolean blackWhite) {
		this.blackWhite = blackWhite;
	}

	public boolean isSepia() {
		return sepia;
	}

	public void setSepia(boolean sepia) {
		this.sepia = sepia;
	}

	public double getRotation() {
		return rotation;
	}

	public boolean hasAngle() {
		return rotation != 0;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	/**
	 * Turns the crop by the angle, within MAX_ROTATION either way, shrinking it about its centre
	 * so its turned corners stay inside the image of the given pixel size.
	 */
	public void rotate(double angle, Dimension image) {
		rotation = Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, rotation + angle));
		double a = Math.toRadians(Math.abs(rotation));
		double w = bounds.width * image.width, h = bounds.height * image.height;
		double rw = w * Math.cos(a) + h * Math.sin(a), rh = w * Math.sin(a) + h * Math.cos(a);
		double cx = bounds.getCenterX(), cy = bounds.getCenterY();
		double f = Math.min(1, Math.min(2 * Math.min(cx, 1 - cx) * image.width / rw, 2 * Math.min(cy, 1 - cy) * image.height / rh));
		bounds = (Rectangle2D.Double) centred(bounds, bounds.width * f, bounds.height * f);
	}

	public boolean canRotateLeft() {
		return rotation > -MAX_ROTATION;
	}

	public boolean canRotateRight() {
		return rotation < MAX_ROTATION;
	}

	public String getRotationText() {
		return Math.round(rotation * 10) / 10.0 + "\u00b0";
	}

	/**
	 * The number of the order the crop was made for.
	 */
	public void setOwner(int owner) {
		this.owner = owner;
	}

	/**
	 * 0 for the default crop, 1 for a customer's crop, 2 for a customer's crop shared by prints.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isLeftGuide() {
		return leftGuide;
	}

	public void setLeftGuide(boolean leftGuide) {
		this.leftGuide = leftGuide;
	}

	public boolean isRightGuide() {
		return rightGuide;
	}

	public void setRightGuide(boolean rightGuide) {
		this.rightGuide = rightGuide;
	}

	public void addListener(CropSetSavedNotify listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(CropSetSavedNotify listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners the crop of the named image has been saved.
	 */
	public void update(String imageName) {
		for (Iterator it = new ArrayList(listeners).iterator(); it.hasNext();)
			((CropSetSavedNotify) it.next()).onCropSetSaved(imageName, this);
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
		c.blackWhite = blackWhite;
		c.sepia = sepia;
		c.rotation = rotation;
		c.leftGuide = leftGuide;
		c.rightGuide = rightGuide;
		c.owner = owner;
		c.flags = flags;
		return c;
	}

	/**
	 * The largest rectangle of the given print aspect (width over height, turned to match the
	 * crop's orientation) inside rect, centred on it. rect and the result are in unit coordinates
	 * of an image of the given pixel size.
	 */
	public static Rectangle2D fitCropRect(Rectangle2D rect, double aspect, Dimension image) {
		return fitCropRect(rect, aspect, image, true);
	}

	private static Rectangle2D fitCropRect(Rectangle2D rect, double aspect, Dimension image, boolean turn) {
		double w = rect.getWidth() * image.width, h = rect.getHeight() * image.height;
		double a = turn || aspect == 0 ? orient(aspect, w, h) : aspect;
		double fw = Math.min(w, h * a), fh = fw / a;
		return centred(rect, fw / image.width, fh / image.height);
	}

	/**
	 * Makes the crop the largest rectangle of the given print aspect in the whole image of the given
	 * pixel size (width, height), centred, smaller by zoom; turn as in fitCropRect.
	 */
	public static void fitToSize(double aspect, double zoom, double[] image, CropMask mask, boolean turn) {
		Rectangle2D r = fitCropRect(new Rectangle2D.Double(0, 0, 1, 1), aspect, new Dimension((int) image[0], (int) image[1]), turn);
		mask.setCropRect(centred(r, r.getWidth() / zoom, r.getHeight() / zoom));
	}

	/**
	 * The smallest rectangle of the given print aspect around rect, centred on it, shrunk to fit
	 * and moved inside the image where it would leave it.
	 */
	public static Rectangle2D fillCropRect(Rectangle2D rect, double aspect, Dimension image) {
		double w = rect.getWidth() * image.width, h = rect.getHeight() * image.height;
		double a = orient(aspect, w, h);
		double fw = Math.max(w, h * a), fh = fw / a;
		return placed(rect, fw, fh, image);
	}

	/**
	 * The landscape rectangle of the print aspect as wide as rect, placed the same way.
	 */
	public static Rectangle2D fitToWidth(Rectangle2D rect, double aspect, Dimension image) {
		double w = rect.getWidth() * image.width;
		return placed(rect, w, w / Math.max(aspect, 1 / aspect), image);
	}

	/**
	 * The upright rectangle of the print aspect as high as rect, placed the same way.
	 */
	public static Rectangle2D fitToHeight(Rectangle2D rect, double aspect, Dimension image) {
		double h = rect.getHeight() * image.height;
		return placed(rect, h * Math.min(aspect, 1 / aspect), h, image);
	}

	/**
	 * A rectangle of w by h pixels centred on rect, shrunk to fit and moved inside the image.
	 */
	private static Rectangle2D placed(Rectangle2D rect, double w, double h, Dimension image) {
		double scale = Math.min(1, Math.min(image.width / w, image.height / h));
		Rectangle2D r = centred(rect, w * scale / image.width, h * scale / image.height);
		double x = Math.max(0, Math.min(r.getX(), 1 - r.getWidth()));
		double y = Math.max(0, Math.min(r.getY(), 1 - r.getHeight()));
		return new Rectangle2D.Double(x, y, r.getWidth(), r.getHeight());
	}

	/**
	 * The largest landscape rectangle of the given print aspect inside rect, centred on it.
	 */
	public static Rectangle2D computeLandscapeBounds(Rectangle2D rect, double aspect, Dimension image) {
		return fitCropRect(rect, aspect == 0 ? 0 : Math.max(aspect, 1 / aspect), image, false);
	}

	/**
	 * The same upright.
	 */
	public static Rectangle2D computePortraitBounds(Rectangle2D rect, double aspect, Dimension image) {
		return fitCropRect(rect, aspect == 0 ? 0 : Math.min(aspect, 1 / aspect), image, false);
	}

	/**
	 * Makes the mask's crop the largest of the shape of crop (the mask's crop in pixels of the
	 * rotated image) that the view shows at the zoom: the whole image up to zoom 1, the middle
	 * 1/zoom of it beyond. It stays as near the crop's centre as that part allows.
	 */
	public static void fitToView(Rectangle2D crop, double zoom, Dimension view, CropMask mask, boolean turn) {
		Rectangle2D.Double r = mask.bounds;
		Dimension image = new Dimension((int) Math.round(crop.getWidth() / r.width), (int) Math.round(crop.getHeight() / r.height));
		double part = Math.min(1, 1 / zoom), lo = (1 - part) / 2, hi = (1 + part) / 2;
		Rectangle2D f = fitCropRect(centred(new Rectangle2D.Double(0, 0, 1, 1), part, part), crop.getWidth() / crop.getHeight(), image, turn);
		double x = Math.max(lo, Math.min(r.getCenterX() - f.getWidth() / 2, hi - f.getWidth()));
		double y = Math.max(lo, Math.min(r.getCenterY() - f.getHeight() / 2, hi - f.getHeight()));
		mask.bounds = new Rectangle2D.Double(x, y, f.getWidth(), f.getHeight());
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
		e.appendChild(XmlUtils.createElementNode(doc, "black-white", String.valueOf(mask.blackWhite)));
		e.appendChild(XmlUtils.createElementNode(doc, "sepia", String.valueOf(mask.sepia)));
		e.appendChild(XmlUtils.createElementNode(doc, "rotation", String.valueOf(mask.rotation)));
		e.appendChild(XmlUtils.createElementNode(doc, "left-guide", String.valueOf(mask.leftGuide)));
		e.appendChild(XmlUtils.createElementNode(doc, "right-guide", String.valueOf(mask.rightGuide)));
		e.appendChild(XmlUtils.createElementNode(doc, "owner", String.valueOf(mask.owner)));
		e.appendChild(XmlUtils.createElementNode(doc, "flags", String.valueOf(mask.flags)));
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
		mask.blackWhite = "true".equals(XmlUtils.getElementText(e, "black-white"));
		mask.sepia = "true".equals(XmlUtils.getElementText(e, "sepia"));
		mask.leftGuide = "true".equals(XmlUtils.getElementText(e, "left-guide"));
		mask.rightGuide = "true".equals(XmlUtils.getElementText(e, "right-guide"));
		String r = XmlUtils.getElementText(e, "rotation");
		mask.rotation = r == null ? 0 : Double.parseDouble(r);
		String o = XmlUtils.getElementText(e, "owner");
		mask.owner = o == null ? 0 : Integer.parseInt(o);
		String f = XmlUtils.getElementText(e, "flags");
		mask.flags = f == null ? 0 : Integer.parseInt(f);
		return mask;
	}

	public String toString() {
		return name;
	}
}
