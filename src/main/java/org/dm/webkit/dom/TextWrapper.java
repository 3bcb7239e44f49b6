package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextWrapper extends NodeWrapper implements Text
{
	// text information
	String data;
	/**
	 * Cached from the JS length property. It is zero when that property cannot be parsed.
	 */
	int length;	
	

	/**
	 * DOM Level 3 - unimplemented
	 */
	public Text replaceWholeText(String newData)
	{
		throw new NullPointerException();
	}
	/**
	 * DOM Level 3 - unimplemented
	 */
	public Text getWholeText(String newData) 
	{
		throw new NullPointerException();
	}
	/**
	 * Returns the text of all logically-adjacent text nodes to this node,
	 * concatenated in document order.
	 * 
	 * DOM Level 3 - unimplemented
	 */
	public String getWholeText() 
	{
		throw new NullPointerException();
	}


	/**
	 * Returns whether this text node contains element content whitespace.
	 * 
	 * DOM Level 3 - unimplemented
	 */
	public boolean isElementContentWhitespace() 
	{
		throw new NullPointerException();
	}
	/*
	 * TEXT
	 */
	/*
	 * Glue to JS
	 */
	/**
	 * define data - validating that its not an orphan node
	 */
	protected void defineData()
	{
		// An orphan has no JS node, so it keeps the data set locally through setNodeValue.
		if(isOrphan()) return;
		data=JSAccessors.getProperty(owner,nodeAccessor,"data");
		String len=JSAccessors.getProperty(owner,nodeAccessor,"length");
		try
		{
			length = Integer.parseInt(len);
		}
		catch(Throwable e)
		{
			length = 0;
		}		        
	}
	
	
	/**
	 * The nodeValue attribute is the same as data attribute
	 * @throws DOMException
	 */
	public void setNodeValue(String nodeValue)throws DOMException
	{
		// if its an orphan, no need to refresh...
		if(isOrphan() && nodeValue!=null)
		{
			// An orphan with a non-null value stores it locally. getCreateString uses it when the
			// node is inserted.
			data=nodeValue;
			length=data.length();
		}
		else
		{
			// setting value in the original JS Node
			super.setNodeValue(nodeValue);
			// Re-reads data and length so the cache matches the JS node.
			defineData();
		}
		
	}
	/**
	 * JS code creating this text node when it is an orphan
	 * @return
	 */
	
	public String getCreateString ()
	{
		// An attached node has no create string, which is null from the base class.
		if(!isOrphan())  return super.getCreateString ();
		StringBuffer  createNode= new StringBuffer();
		// Declares newNode, which insertBefore's JS statement refers to.
		createNode.append("var newNode = window.document.createTextNode(\"");
		createNode.append(escapeJSString(data));	
		createNode.append("\");\n");
			
			
		return createNode.toString();
	}
	public String toString()
	{
		// The type is printed as a number, which is 3 for text nodes.
		return new StringBuffer("TEXT [data ").append(getData().trim()).append(" length ").append(getLength()).append("]").append("    [").append(getNodeType()).append("]").toString();
	}

	/**
	 * Returns the character data of the node that implements this interface. The
	 * DOM implementation may not put arbitrary limits on the amount of data that
	 * may be stored in character data nodes. Therefore, retrieving all the data
	 * within very long character data nodes via this method may fail on some
	 * implementations as a result of memory constraints.
	 */
	public String getData()
	{
		return (data!=null? data:"");
	}
	/**
	 * Returns the number of 16-bit units that are available through data and the
	 * substringData method below. This may have the value zero, meaning that the
	 * character data of the node that implements this interface is the empty
	 * string.
	 */
	public int getLength()
	{
		// A null data string reports a length of zero, whatever the cached length is.
		return (data!=null? length:0);
	}
	/**
	 * Breaks this node into two nodes at the specified offset, keeping both in
	 * the tree as siblings. After being split, this node will contain all the
	 * content up to the offset point. A newNode of the same type, which contains
	 * all the content at and after the offset point, is returned. If the
	 * original node had a parentNode, the newNode is inserted as the next
	 * sibling of the original node.
	 */
	public Text splitText(int offset)throws DOMException
	{
		// lets remember node index for returning valid result
		
		int index=-1;
		
		// The index is taken before the split, because the rebuild below replaces this wrapper in
		// the parent's list.
		if(parentNode instanceof NodeWrapper)
		index=((NodeWrapper)parentNode).getChildIndex((Node)this);
	
		JSAccessors.callMethod(owner, nodeAccessor, "splitText",new String[]{""+offset});
		// Re-reads data and length so the cache holds only the text before offset.
		defineData();
		
		if(parentNode instanceof NodeWrapper)
		((NodeWrapper)parentNode).redefineChildNodes();
		
		// lets return valid result
		if(index!=-1)
		{
			// The result is the rebuilt wrapper after this node's former index, which holds the text
			// at and after offset.
			Node node=parentNode.getChildNodes().item(index+1);
			
			if(node instanceof TextWrapper)
			{
				return (TextWrapper)node;
			}
		}
		return null;	
	}
	
	/**
	 * Sets the text data of the JS node
	 */
	public void setData(String arg)throws DOMException
	{
		// setting property
		JSAccessors.setProperty(owner,nodeAccessor,"data",arg);
		// refresh length and other linked properties
		normalize();
		// Runs after normalize, so the cache reflects any text that was merged.
		defineData();
	}
	
	/**
	 * Appends text to the JS node
	 */
	public void appendData(String arg)throws DOMException
	{
		// setting by calling method
		JSAccessors.callMethod(owner,nodeAccessor,"appendData",new String[]{arg});
		// refresh length and other linked properties
		normalize();
		defineData();
	}
	
	/**
	 * Replaces a range of the text in the JS node
	 */
	public void replaceData(int offset, int count, String arg) throws DOMException 
	{
		// setting by calling method
		JSAccessors.callMethod(owner,nodeAccessor,"replaceData",new String[]{""+offset,""+count,arg});
		// refresh length and other linked properties
		defineData();
	}
	
	/**
	 * Deletes a range of the text in the JS node
	 */
	public void deleteData(int offset, int count) throws DOMException 
	{
		// setting by calling method
		JSAccessors.callMethod(owner,nodeAccessor,"deleteData",new String[]{""+offset,""+count});
		// refresh length and other linked properties
		defineData();
	}
	
	/**
	 * Inserts text at the given offset in the JS node
	 */
	public void insertData(int offset, String arg) throws DOMException 
	{
		// setting by calling method
		JSAccessors.callMethod(owner,nodeAccessor,"insertData",new String[]{""+offset,arg});
		// refresh length and other linked properties
		defineData();
	}
	
	/**
	 * Returns a range of the text of the JS node
	 */
	public String substringData(int offset, int count) throws DOMException 
	{
		// getting by calling method
		String result=JSAccessors.callMethod(owner,nodeAccessor,"substringData",new String[]{""+offset,""+count});
		// This is read from the JS node, not from the cached data.
		return result;
	}
	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param nodeAccessor
	 * @param ownerDocument
	 *default create for Text
	 */
	public TextWrapper(DMWebKitView owner,String nodeAccessor, DOMDocument ownerDocument,Node parentNode)
	{
		// Passing TEXT_NODE makes the base constructor normalize before reading children.
		// defineData can only run after super has set the accessor.
		super(owner,nodeAccessor,TEXT_NODE,ownerDocument,parentNode);
		defineData();
		
	}

}
