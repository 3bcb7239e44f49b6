/*
 * Picks the wrapper class from a DOM type code: ElementWrapper for elements, TextWrapper for text,
 * and a plain NodeWrapper for every other code, including 0 from a failed lookup.
 */
package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;
import org.w3c.dom.Node;

public class NodeFactory {
	
	public static NodeWrapper createWrapper(DMWebKitView owner,String nodeAccessor,short nodeType,DOMDocument ownerDocument,Node ownerElement) {
		switch (nodeType) {
			case Node.ELEMENT_NODE:return new ElementWrapper(owner,nodeAccessor,ownerDocument,ownerElement);
			case Node.TEXT_NODE:return new TextWrapper(owner,nodeAccessor,ownerDocument,ownerElement); 
			default:return new NodeWrapper(owner,nodeAccessor,nodeType,ownerDocument,ownerElement);    
		}		
	}
}
