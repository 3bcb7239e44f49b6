/*
 * Builds JavaScript expression strings by joining an accessor and a member with a dot; some
 * helpers also evaluate them through the view's runJS, which returns the result as text. Parsing
 * helpers turn that text into numbers and fall back to 0, or to a given default, on any failure.
 */
package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;

public class JSAccessors {	//class that helps to create all required JavaScript accessors. 
							//JavaScript accessor - string like: document.body.children[0]
	
	public static String getProperty(DMWebKitView owner,String objectAccessor,String propertyName) {
		return owner.runJS(getObjectPropertyAccessor(objectAccessor, propertyName));
	}
	
	public static void setProperty(DMWebKitView owner,String objectAccessor,String propertyName,String propertyValue) {
		// The value is always written as a quoted, escaped string literal, so a number passed in
		// becomes a JavaScript string.
		owner.runJS(getObjectPropertyAccessor(objectAccessor, propertyName)+"=\""+escapeJS(propertyValue)+"\"");
	}
	
	public static String getObjectArrayAccessor(String objectAccessor,String arrName,int index) {
		// Example: ("document.body","children",2) gives document.body.children[2].
		return objectAccessor+"."+arrName+"["+index+"]";
	}
	
	public static String getObjectPropertyAccessor(String objectAccessor,String propertyName) {		
		return objectAccessor+"."+propertyName;
	}
	
	public static String getObjectMethodAccessor(String objectAccessor,String methodName) {
		return objectAccessor+"."+methodName+"()";
	}
	
	public static String callMethod(DMWebKitView owner,String objectAccessor,String methodName,String[] parameters) {
		// Example: parameters {"a","b"} give accessor.method("a","b"), while a null or empty array
		// gives accessor.method().
		StringBuffer sb=new StringBuffer(objectAccessor+"."+methodName+"(");
		if ((parameters!=null) && (parameters.length>0)) {
			for (int i=0;i< parameters.length;i++) {
				if (i>0)sb.append(",");
				sb.append("\""+escapeJS(parameters[i])+"\"");
			}
		}
		sb.append(")");
		return owner.runJS(sb.toString());
	}
			
	public static int getArrayLength(DMWebKitView owner,String arrayAccessor) {
		int length=0;
		String lengthString=JSAccessors.getProperty(owner,arrayAccessor,"length");
		try {
			// Null or non-numeric text throws NumberFormatException, which is caught so the length
			// stays 0.
			length=Integer.parseInt(lengthString);
		} catch (Throwable t) {}
		
		return length;
	}
	
	public static short getNodeType(DMWebKitView owner,String nodeAccessor) {
		short nodeType=0;
		int ntype=0;
		String ntypeString=JSAccessors.getProperty(owner,nodeAccessor,"nodeType");
		try {
			// On failure the type stays 0, which matches no DOM node type constant, so NodeFactory
			// falls back to a plain NodeWrapper.
			nodeType=Short.parseShort(ntypeString);  
		} catch (Throwable t) {} 
		return nodeType;
	}

	public static int getIntFromString(String str) {
		return getIntFromString(str, 0);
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

	public static int getIntFromString(String str,int defaultValue) {
		int value=defaultValue;
		try {
			value=Integer.parseInt(str);
		} catch (Throwable t) {}
		return value;
	}
}
