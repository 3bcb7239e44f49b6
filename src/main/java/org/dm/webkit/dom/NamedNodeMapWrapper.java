/*
 * Stands for a page attribute list at one accessor and caches its length once, at construction.
 * ElementWrapper uses that count and the per-index accessor strings to build its AttrWrappers. The
 * NamedNodeMap lookup and edit methods all throw RuntimeException.
 */
package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NamedNodeMapWrapper extends AccessorHolder implements NamedNodeMap{
	
	DMWebKitView owner;
	int attrNumber;
	
	public NamedNodeMapWrapper(DMWebKitView owner,String accessor) {
		super();
		this.nodeAccessor=accessor;
		this.owner=owner;
		// Length text that cannot be parsed gives 0, and later changes on the page never update
		// this count.
		this.attrNumber=JSAccessors.getIntFromString(owner.runJS(JSAccessors.getObjectPropertyAccessor(accessor, "length")));
	}
	
	public int getLength() { //DOM method
		return getAttrNumber();
	}

	public int getAttrNumber() {
		return attrNumber;
	}
	
	public String getItemAccessor(int index) {
		// An out-of-range index returns an empty string instead of throwing; an index of 1 within
		// range gives accessor.item(1).
		if (index<0 || index>=getAttrNumber()) {
			//toDo - throw DOM exception here
			return "";
		}
		return nodeAccessor+".item("+index+")";
	}

	public Node getNamedItem(String name) {
		throw new RuntimeException("getNamedItem isn't implemented");
	}

	public Node getNamedItemNS(String namespaceURI, String localName) {
		throw new RuntimeException("getNamedItemNS isn't implemented");
	}

	public Node item(int index) {
		throw new RuntimeException("item isn't implemented");
	}

	public Node removeNamedItem(String name) throws DOMException {
		throw new RuntimeException("removeNamedItem isn't implemented");
	}

	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		throw new RuntimeException("removeNamedItemNS isn't implemented");
	}

	public Node setNamedItem(Node arg) throws DOMException {
		throw new RuntimeException("setNamedItem isn't implemented");
	}

	public Node setNamedItemNS(Node arg) throws DOMException {
		throw new RuntimeException("setNamedItemNS isn't implemented");
	}

}
