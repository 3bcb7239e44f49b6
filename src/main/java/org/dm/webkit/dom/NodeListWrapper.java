package org.dm.webkit.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fixed list of node wrappers; a null array is an empty list.
 */
public class NodeListWrapper implements NodeList {

	NodeWrapper[] nodes;

	public NodeListWrapper(NodeWrapper[] nodes) {
		this.nodes=nodes;
	}

	public int getLength() {
		return (nodes==null ? 0:nodes.length);
	}

	public Node item(int index) {
		if (index<0 || index>=getLength()) return null;
		return nodes[index];
	}
}
