package org.dm.webkit.dom;

/**
 * Base of the wrappers: holds the JavaScript accessor of the wrapped page object, e.g.
 * window.document.body.childNodes[2]. A null accessor marks a node that is not in the page.
 */
public class AccessorHolder {

	protected String nodeAccessor;

	public String getNodeAccessor() {
		return nodeAccessor;
	}

	public void setNodeAccessor(String nodeAccessor) {
		this.nodeAccessor=nodeAccessor;
	}
}
