package com.torberel.utils;

import com.torberel.client.ImageProject;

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
	 * Reads id, description, width, height and the optional price, active and family.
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
	public double getAspect() {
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
