package com.torberel.utils;

import com.torberel.client.ImageProject;

import java.awt.Dimension;

import org.w3c.dom.Element;

/**
 * A print size or product a lab offers: its id, description, print dimensions in inches and
 * price. Read from a print-size element of the lab file or of a price list.
 */
public class OrderContext {

	/**
	 * The 0 x 0 size that holds crop services of crops with no print ordered.
	 */
	public static final OrderContext ZERO_SIZE = new OrderContext(0, 0);

	protected String id = null;
	protected String description = null;
	protected double width = 0;
	protected double height = 0;
	protected double price = 0;
	protected boolean active = true;
	protected String family = "";
	protected int resolution = 0;
	protected int quantityMultiple = 1;

	/**
	 * A size known only by its dimensions; its id and description are its size text, e.g. "4x6".
	 */
	public OrderContext(double width, double height) {
		this.width = width;
		this.height = height;
		this.id = getSize();
		this.description = id;
	}

	/**
	 * A size of the given dimensions, minimum resolution in dpi and quantity multiple, with the
	 * key as id and description.
	 */
	public OrderContext(double width, double height, double price, int resolution, int quantityMultiple, String key, boolean active, String family) {
		this.width = width;
		this.height = height;
		this.price = price;
		this.resolution = resolution;
		this.quantityMultiple = quantityMultiple;
		this.id = key;
		this.description = key;
		this.active = active;
		this.family = family;
	}

	/**
	 * Reads id, description, width, height and the optional price, active, family, resolution
	 * (minimum dpi) and quantity-multiple.
	 */
	public OrderContext(Element e) {
		id = XmlUtils.getElementText(e, "id");
		description = XmlUtils.getElementText(e, "description");
		width = parse(XmlUtils.getElementText(e, "width"));
		height = parse(XmlUtils.getElementText(e, "height"));
		price = parse(XmlUtils.getElementText(e, "price"));
		active = !"false".equalsIgnoreCase(XmlUtils.getElementText(e, "active"));
		String f = XmlUtils.getElementText(e, "family");
		family = f == null ? "" : f;
		resolution = (int) parse(XmlUtils.getElementText(e, "resolution"));
		String m = XmlUtils.getElementText(e, "quantity-multiple");
		quantityMultiple = m == null ? 1 : Integer.parseInt(m.trim());
	}

	private static double parse(String s) {
		return s == null || s.trim().length() == 0 ? 0 : Double.parseDouble(s.trim());
	}

	public String getId() {
		return id;
	}

	/**
	 * The product id, which also keys order services and the project's packages.
	 */
	public String getKey() {
		return id;
	}

	public String getProductCode() {
		return id;
	}

	public String getProductCode(ImageProject project) {
		return getProductCode();
	}

	/**
	 * The key matching this item with its entry in the project's price list.
	 */
	public String keyFor(ImageProject project) {
		return getProductCode(project);
	}

	public String getDescription() {
		return description;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Width over height.
	 */
	public double getAspectRatio() {
		return height == 0 ? 0 : width / height;
	}

	/**
	 * The dimensions as text without trailing zeros: 2.5 x 3.5 gives "2.5x3.5", 4 x 6 gives "4x6".
	 */
	public String getSize() {
		return format(width) + "x" + format(height);
	}

	private static String format(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	public double getPrice() {
		return price;
	}

	/**
	 * Prints of this size are ordered in multiples of this; 1 takes any quantity.
	 */
	public int getQuantityMultiple() {
		return quantityMultiple;
	}

	/**
	 * The pixel size a print needs at the minimum resolution, long side as height; 0 x 0 when
	 * the size asks for none.
	 */
	public Dimension getMinimumResolution() {
		double s = Math.min(width, height), l = Math.max(width, height);
		return new Dimension((int) Math.ceil(s * resolution), (int) Math.ceil(l * resolution));
	}

	/**
	 * Whether a crop of the given pixel size, in either orientation, reaches the minimum.
	 */
	public boolean isResolutionSufficient(Dimension pixels, int cropType) {
		Dimension min = getMinimumResolution();
		return Math.min(pixels.width, pixels.height) >= min.width && Math.max(pixels.width, pixels.height) >= min.height;
	}

	public boolean isActive() {
		return active;
	}

	public String getFamily() {
		return family;
	}

	/**
	 * A copy of the values a price list may change: description, price and active.
	 */
	public OrderContext snapshot() {
		OrderContext copy = new OrderContext(width, height);
		copy.copyFrom(this);
		return copy;
	}

	public void copyFrom(OrderContext other) {
		description = other.description;
		price = other.price;
		active = other.active;
	}

	/**
	 * Writes this item as a print-size element, the form the Element constructor reads.
	 */
	public Element toElement(org.w3c.dom.Document doc) {
		Element e = doc.createElement("print-size");
		e.appendChild(XmlUtils.createElementNode(doc, "id", id));
		e.appendChild(XmlUtils.createElementNode(doc, "description", description));
		e.appendChild(XmlUtils.createElementNode(doc, "width", String.valueOf(width)));
		e.appendChild(XmlUtils.createElementNode(doc, "height", String.valueOf(height)));
		e.appendChild(XmlUtils.createElementNode(doc, "price", String.valueOf(price)));
		e.appendChild(XmlUtils.createElementNode(doc, "active", String.valueOf(active)));
		e.appendChild(XmlUtils.createElementNode(doc, "family", family));
		e.appendChild(XmlUtils.createElementNode(doc, "resolution", String.valueOf(resolution)));
		e.appendChild(XmlUtils.createElementNode(doc, "quantity-multiple", String.valueOf(quantityMultiple)));
		return e;
	}

	/**
	 * Items are equal when they are of the same class and have the same id.
	 */
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		return id == null ? this == o : id.equals(((OrderContext) o).id);
	}

	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	public String toString() {
		return description == null ? getSize() : description;
	}
}
