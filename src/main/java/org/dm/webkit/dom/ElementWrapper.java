/*
 * Mirrors a page element as a W3C Element in one of two modes, chosen by isOrphan from
 * NodeWrapper. While bound to a page node, attribute reads and writes run JavaScript against its
 * accessor, and the attrs array caches AttrWrapper copies that setAttribute keeps in step. While
 * orphan, attributes go into the orphanAttributes map instead, and getCreateString turns the tag
 * name and that map into a script that creates the node. Once setNodeAccessor binds the element,
 * the map is dropped.
 */
package org.dm.webkit.dom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dm.webkit.DMWebKitView;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class ElementWrapper extends NodeWrapper implements Element{
	
	/**
	 * One cached AttrWrapper per page attribute, in the page's item order; null while none have
	 * been found.
	 */
	AttrWrapper attrs[];
	String tagName;
	/**
	 * Filled only while the element is orphan, and read by getAttribute, hasAttribute and
	 * getCreateString in that mode.
	 */
	HashMap orphanAttributes;	//keys - attribute names, values - attribute values
	
	//DOM level 3 methods, not implemented
	public void setIdAttributeNode(Attr idAttr, boolean isId) {
		((String)null).toString();		
	}

	public void setIdAttributeNS(String namespaceURI, String localName,boolean isId) throws DOMException {
		((String)null).toString();		
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException {
		((String)null).toString();		
	}
	
	public TypeInfo getSchemaTypeInfo() {
		((String)null).toString();
		return null;
	}
	//end of dom3 methods
	
	public ElementWrapper(DMWebKitView owner,String nodeAccessor,DOMDocument ownerDocument,Node ownerNode) {
		super(owner,nodeAccessor,Node.ELEMENT_NODE,ownerDocument,ownerNode);		
		// Attributes are read before the tag name; both come from the page through nodeAccessor.
		rectreateAttrs();
		tagName=owner.runJS(JSAccessors.getObjectPropertyAccessor(nodeAccessor, "tagName"));
	}
	
	//refill attrs array
	protected void rectreateAttrs() {
		// This is the count the attribute map read once, when it was built.
		int attrNum=attributes.getAttrNumber();
		
		// With a count of 0 the array is left as it was, so a new element without attributes keeps
		// attrs null.
		if (attrNum>0) {
			attrs=new AttrWrapper[attrNum];
			for (int i=0;i<attrNum;i++) {
				attrs[i]=new AttrWrapper(owner,attributes.getItemAccessor(i),ownerDocument,this);
			}
				
		}
	}
	
	protected AttrWrapper getAtrrWrapperByName(String name) {
		// A null name, or no cached attributes, gives null without a search.
		if ((name==null) || (attrs==null) || (attrs.length<1)) return null;
		else {			
			for (int i=0;i<attrs.length;i++) {				
					AttrWrapper value=attrs[i];
					// The match ignores case and the first one wins, so "ID" finds an attribute
					// stored as "id".
					if ((value.name!=null) && (value.name.equalsIgnoreCase(name))) {
						return value;
					}
				
			};
			
		}
		return null;
	}
	
	public void setNodeAccessor(String nodeAccessor) {	//if element was orphan but now it isn't - clear orphan attributes vector
		boolean oldOrphanStatus=isOrphan();
		super.setNodeAccessor(nodeAccessor);
		// The map is cleared only on the change from orphan to bound; staying orphan, or rebinding
		// an already bound element, keeps it.
		if ((oldOrphanStatus==true) && (isOrphan()==false)) {
			if (orphanAttributes!=null) {
				orphanAttributes.clear();
				orphanAttributes=null;
			}
		}
	}
	
	public void setAttribute(String name, String value) throws DOMException {
		// A null name or null value is ignored silently: no exception and no change.
		if ((name==null)|| (value==null)) return;
		if (!isOrphan()) {			
			owner.runJS(nodeAccessor+".setAttribute(\""+escapeJS(name)+"\",\""+escapeJS(value)+"\")");
			
			AttrWrapper atr=getAtrrWrapperByName(name);
			// For an existing attribute only the cached value is updated, without rereading the
			// page.
			if (atr!=null) {
				atr.value=value;
			}
			else {
				// For a new attribute the order matters: rectreateAttrs reads the attributes map,
				// so it runs after createAttributes.
				createAttributes();
				rectreateAttrs();
			} 
		} else {
			if (orphanAttributes==null) {
				orphanAttributes=new HashMap();
			}
			// A repeated name overwrites the earlier value.
			orphanAttributes.put(name, value);			
		}
	}	

	public String getCreateString() {		//additionaly add addition string with all orphanAttributes values
		if (!isOrphan()) return super.getCreateString();
		else {
			StringBuffer res=new StringBuffer();
			// Example: tag "div" with orphan attribute id=a gives var newNode =
			// window.document.createElement("div"); followed by newNode.setAttribute("id","a");
			res.append("var newNode = window.document.createElement(\"");
			res.append(escapeJS(tagName));
			res.append("\");\n");
			if ((orphanAttributes!=null) && (orphanAttributes.size()>0)) {
				// The calls follow HashMap iteration order, so the setAttribute lines come out in
				// no fixed order.
				for (Iterator iter=orphanAttributes.keySet().iterator();iter.hasNext();) {
					String name=(String)iter.next();
					String value=(String)orphanAttributes.get(name);
					res.append("newNode.setAttribute(\"");
					res.append(escapeJS(name));
					res.append("\",\"");
					res.append(escapeJS(value));
					res.append("\");\n");
				}
			}		
			return res.toString();
		}
	}

	protected void populateElementVector(Vector vec,String tagName) {
		if ((vec==null) || (tagName==null)) return;
		if (children==null) return;
		// The search is depth-first and pre-order: a match is added before its own descendants are
		// searched, and this element itself is never tested.
		for (int i=0;i<children.getLength();i++) {
			NodeWrapper curNode=(NodeWrapper)children.item(i);
			if (curNode instanceof ElementWrapper) {
				String curTag=((ElementWrapper)curNode).getTagName();  
				// Tag comparison is case-sensitive, unlike the attribute lookup, so the caller's
				// case must match the stored tagName.
				if ((curTag!=null) && (curTag.equals(tagName))) {
					vec.addElement(curNode);
				}
				
				((ElementWrapper)curNode).populateElementVector(vec, tagName);
			}
		};					
	}
	
	public NodeList getElementsByTagName(String tagname) {
		// Returns null rather than an empty list when there are no children or no matches.
		if (children==null) return null;
		Vector vec=new Vector();
		populateElementVector(vec, tagname);
		if (vec.size()<1) return null;
		NodeWrapper[] resArray=new NodeWrapper[vec.size()];
		for (int i=0;i<resArray.length;i++) {
			resArray[i]=(NodeWrapper)vec.elementAt(i);
		}
		return new NodeListWrapper(resArray); 
	}

	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		throw new RuntimeException("setAttributeNode isn't implemented");
	}

	public Attr getAttributeNode(String name) {
		return getAtrrWrapperByName(name);
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		throw new RuntimeException("removeAttributeNode isn't implemented");
	}

	public String getAttribute(String name) {
		// While orphan, the value is read from the map, giving null when the name is absent, and
		// no page call is made.
		if (isOrphan()) return (orphanAttributes==null) ? null : (String)orphanAttributes.get(name);
		return owner.runJS(nodeAccessor+".getAttribute(\""+escapeJS(name)+"\")");
	}
	
	public void removeAttribute(String name) throws DOMException {
		throw new RuntimeException("removeAttribute isn't implemented");
	}

	public boolean hasAttribute(String name) {
		if (isOrphan()) return (orphanAttributes!=null) && orphanAttributes.containsKey(name);
		String res=owner.runJS(nodeAccessor+".hasAttribute(\""+escapeJS(name)+"\")");
		// Only the reply "true", in any case, counts; any other text gives false.
		if ("true".equalsIgnoreCase(res)) return true;
		else return false;		
	}
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		throw new RuntimeException("hasAttributeNS isn't implemented");
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		throw new RuntimeException("getAttributeNS isn't implemented");
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName,String value) throws DOMException {
		throw new RuntimeException("setAttributeNS isn't implemented");
	}

	
	public void removeAttributeNS(String namespaceURI, String localName)throws DOMException {
		throw new RuntimeException("removeAttributeNS isn't implemented");
	}
	
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		throw new RuntimeException("getAttributeNodeNS isn't implemented");
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		throw new RuntimeException("setAttributeNodeNS isn't implemented");
	}

	public String getTagName() {
		return tagName;
	}

	private static String escapeJS(String str) {
		if (str==null) return "null";
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<str.length();i++) {
			char c=str.charAt(i);
			if (c=='\\' || c=='"' || c=='\'') {
				sb.append('\\').append(c);
			} else if (c<0x20 || c==0x2028 || c==0x2029 || c=='<' || c=='>') {
				String hex=Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		throw new RuntimeException("getElementsByTagNameNS isn't implemented");
	}

	public String toString() {
		StringBuffer attrStr=new StringBuffer();
		if ((attrs!=null) && (attrs.length>0)) {
			attrStr.append(" ATTRIBUTES\n");
			for (int i=0;i<attrs.length;i++) {
				// Each attribute goes on its own line as "name = value".
				attrStr.append(attrs[i].toString()+"\n");
			}
		}
		StringBuffer res=new StringBuffer("ELEMENT ");
		res.append(super.toString());
		res.append(attrStr.toString());
		res.append("    ["+getNodeType()+"]");
		return res.toString();
	}

	

	

}
