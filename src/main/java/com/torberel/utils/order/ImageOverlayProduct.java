package com.torberel.utils.order;

import com.torberel.client.LabOrder;
import com.torberel.utils.XmlUtils;

import java.awt.Window;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An image-overlay product of an order size, as the order file holds it. Nothing in the program
 * edits it: it is read with the order and written back unchanged.
 */
public class ImageOverlayProduct implements OrderProduct {

	private Element element;

	public ImageOverlayProduct(LabOrder service, Element element) {
		this.element = element;
	}

	public Element toElement(Document doc) {
		return (Element) doc.importNode(element, true);
	}

	/**
	 * The overlay has no view of its own.
	 */
	public void show(boolean visible, Window owner) {
	}

	public String getId() {
		return XmlUtils.getElementText(element, "id");
	}
}
