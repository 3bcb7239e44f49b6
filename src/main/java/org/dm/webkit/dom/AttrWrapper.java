/*
 * Mirrors one attribute of a page element as a W3C Attr. The constructor copies its name, value
 * and specified flag out of the page through JavaScript once, and the getters return those cached
 * copies. Only setValue writes back to the page, then rereads the value so the cache matches the
 * page.
 */
package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class AttrWrapper extends NodeWrapper implements Attr{
	String name;
	String value;
	Element ownerElement;
	boolean specified=false;
	
	
	public boolean isId() {
		((String)null).toString();
		return false;
	}
	public TypeInfo getSchemaTypeInfo() {
		((String)null).toString();
		return null;
	}
	public AttrWrapper(DMWebKitView owner,String nodeAcessor,DOMDocument ownerDocument,Node ownerElement) {
		super(owner,nodeAcessor,Node.ATTRIBUTE_NODE,ownerDocument,null);
		// The owner element stays null when the given node is not an Element.
		if (ownerElement instanceof Element) {
			this.ownerElement=(Element)ownerElement;
		}		
		name=owner.runJS(JSAccessors.getObjectPropertyAccessor(nodeAcessor, "name"));
		value=owner.runJS(JSAccessors.getObjectPropertyAccessor(nodeAcessor, "value"));		
		// Only the text "true", in any case, counts as specified; any other reply gives false.
		specified=owner.runJS(JSAccessors.getObjectPropertyAccessor(nodeAcessor, "specified")).equalsIgnoreCase("true");		
	}
	
	public Element getOwnerElement() {
		return ownerElement;
	}
	
	public String toString() {
		return (name!=null)?name+" = "+value:"";
	}
		

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) throws DOMException {
		// A null argument is escaped to the bare text null, which lands inside the quotes as the
		// string "null".
		owner.runJS(this.nodeAccessor+".value=\""+escapeJS(value)+"\"");				
		// The value is reread from the page rather than copied from the argument, so the cache
		// holds what the page actually stored.
		this.value=owner.runJS(JSAccessors.getObjectPropertyAccessor(nodeAccessor, "value"));
	}

	public boolean getSpecified() {
		return specified;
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



	



}
