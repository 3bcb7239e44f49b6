package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;
import org.dm.webkit.WebKitJava;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * The Node interface represents a single node in the document tree.
 * It is inherited by all other Node types which makes it realy tricky 
 * in wrapping as well.
 * 
 */
public class NodeWrapper extends AccessorHolder implements Node
{
	// webkit owner of this object
	DMWebKitView owner;
	// node accessor for childNodes property of this node
	String childNodesAccessor;
	// name of this node
	String nodeName;
	// type of this node
	public static final int UNDEFINED_NODE=0;
	
	/**
	 * Zero matches none of the DOM node type constants, so getNodeTypeAsString reports it as
	 * "Undefined". The constructor and redefineChildNodes overwrite it.
	 */
	short nodeType =UNDEFINED_NODE;
	
	/**
	 * Always assigned by createAttributes in the constructor, so it is non-null for every
	 * constructed wrapper.
	 */
	NamedNodeMapWrapper  attributes;
	// child nodes of this node
	NodeListWrapper children;
	// parent node of this node
	Node parentNode;
	// Previous node in child list of the parentNode
	Node previousSibling;
	// Next node in child list of the parentNode
	Node nextSibling;
	// document which this node belongs to
	DOMDocument ownerDocument;

	
	/**
	 * Retrieve a previously registered user data object (not supported)
	 * 
	 * @param key
	 * @param data
	 * @param handler
	 * @return
	 */
	public Object getUserData(String key,Object data,UserDataHandler handler)
	{
		// These user data and namespace members are not supported and always throw instead of
		// returning a value.
		throw new NullPointerException();
	}
	/**
	 * Associate an object to a key on this node (not supported)
	 * 
	 * @param key
	 * @return
		
	 */
	public Object setUserData(String key,Object data,UserDataHandler handler)
	{
		throw new NullPointerException();
	}
	
	/**
	 * Retrieve a previously registered user data object (not supported)
	 * 
	 * @param key
	 * @return
	 */
	public Object getUserData(String key)
	{
		throw new NullPointerException();
	}
	
	
	/**
	 * Associate an object to a key on this node (not supported)
	 * 
	 * @param key
	 */
	public void setUserData(String key)
	{
		throw new NullPointerException();
	}
	
	public Object getFeature(String feature,String version)
	{
		throw new NullPointerException();
	}
	/**
	 * Tests if two nodes are equal (not supported).
	 * 
	 * This method tests for equality of nodes, not sameness (i.e., whether the two nodes are references to the same object) 
	 * which can be tested with Node.isSameNode. All nodes that are the same will also be equal, though the reverse may not be true.
	 * 
	 * Two nodes are equal if and only if the following conditions are satisfied: 
	 *  -# The two nodes are of the same type.
	 *  -# The following string attributes are equal: nodeName, localName, namespaceURI,prefix, nodeValue. This is: they are both null,or they have the same length and same characters.
	 *  -# The attributes NamedNodeMaps are equal. This is: they are both null, or they have the same length and for each node that exists in one map there is a node that exists in the other map and is equal, although not necessarily at the same index.
	 *  -# The childNodes NodeLists are equal. This is: they are both null, or they have the same length and contain equal nodes at the same index. Note that normalization can affect equality; to avoid this,nodes should be normalized before being compared.
	 * 
	 * Note: As a general rule, anything not mentioned in the description above is not significant to consider two nodes to be equal.
	 * For this reason, nodes created bydifferent implementations but which are otherwise indistinguishable would test as equal.
	 */
	public boolean isEqualNode(Node other)
	{
		throw new NullPointerException();
	}
	
	/**
	 * Returns true if this node is the same node as the reference node (not supported). 
	 * 
	 * This method provides a way to determine whether two Node references returned by the implementation reference 
	 * the same object. When two Node references are references to the same object, even if through a proxy,
	 * the references may be used completely interchangably, such that all attributes have the same values
	 * and calling the same DOM method on either reference has the same effect.
	 */
	public boolean isSameNode(Node other)
	{
		throw new NullPointerException();
	}
	
	public String lookupNamespaceURI(String prefix)
	{
		throw new NullPointerException();
	}
	public boolean isDefaultNamespace(String namespaceURI)
	{
		throw new NullPointerException();
	}
	
	public String lookupPrefix(String namespaceURI)
	{
		throw new NullPointerException();
	}
	
	public void setTextContent(String textContent)
	{
		throw new NullPointerException();
	}
	
	public String getTextContent()
	{
		throw new NullPointerException();
	}
	
	/**
	 *  Compares the reference node, i.e. the node on which this method is being called, with a node,
	 *  i.e. the one passed as a parameter, with regard to their position in the document and according
	 *  to the document order (not supported).
	 */
	public short compareDocumentPosition(Node other)
	{
		throw new NullPointerException();
	}
	
	/**
	 *	The absolute base URI of this node or null if undefined. This value is computed according to 
	 *	XML Base (http://www.w3.org/TR/2001/REC-xmlbase-20010627/). However, when the Document supports the feature 
	 *	"HTML" [DOM Level 2 HTML], the base URI is computed using first the value of the href attribute of the HTML BASE element 
	 *   if any, and the value of the documentURI attribute from the Document interface otherwise (not supported).
	 */
	public String getBaseURI(Node other)
	{
		throw new NullPointerException();
	}
	
	/**
	 * The absolute base URI of this node or null if undefined. This value is computed according to
	 * XML Base (http://www.w3.org/TR/2001/REC-xmlbase-20010627/). However, when the Document supports the feature 
	 * "HTML" [DOM Level 2 HTML], the base URI is computed using first the value of the href attribute of the HTML BASE element 
	 * if any, and the value of the documentURI attribute from the Document interface otherwise (not supported).
	 */
	public String getBaseURI()
	{
		throw new NullPointerException();
	}
		
	/**
	 * create new wrapper for a node corresponding to nodeAccessor
	 * @param owner
	 * @param nodeAccessor
	 * @param nodeType
	 * @param ownerDocument
	 * @param parentNode
	 */
	public NodeWrapper(DMWebKitView owner,String nodeAccessor,short nodeType,DOMDocument ownerDocument,Node parentNode)
	{
		// The fields must be set before the two calls below, because both build JS accessors from
		// nodeAccessor and owner. The child wrappers also receive ownerDocument and this node as
		// their parent.
		this.parentNode=parentNode;
		this.nodeAccessor=nodeAccessor;
		this.ownerDocument=ownerDocument;
		this.owner=owner;
		this.nodeType=nodeType;
		// nodeType is checked for TEXT_NODE first and then replaced by the value read from JS.
		redefineChildNodes();
		createAttributes();		

	}
	
	public String getCreateString ()
	{
		// Null means this node type cannot be created in JS, so insertBefore gives up on it and
		// returns null.
		return null;
	}
	
	/**
	 * Escapes a value for use inside a double-quoted JS string literal
	 */
	static String escapeJSString(String value)
	{
		// For example, a"b\ becomes a\"b\\. U+2028 and U+2029 are escaped because they end a line
		// inside a JS string literal.
		if(value==null) return null;
		StringBuffer escaped=new StringBuffer(value.length());
		for(int i=0;i<value.length();i++)
		{
			char ch=value.charAt(i);
			switch(ch)
			{
				case '\\': escaped.append("\\\\"); break;
				case '"': escaped.append("\\\""); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '\u2028': escaped.append("\\u2028"); break;
				case '\u2029': escaped.append("\\u2029"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * @return true if new created node which isn't inserted into document
	 */
	protected boolean isOrphan()
	{
		// removeChild clears the accessor of the node it detaches, so removed nodes count as
		// orphans.
		if (nodeAccessor==null) return true;
		else return false;
	}
	/**
	 * Retrieve child node index
	 * 
	 * @param node
	 *            child node whose index we want to retrieve
	 * @return child node index or -1
	 */
	public int getChildIndex(Node node)
	{
		// Matches by reference, not equality. After a rebuild the children are new wrapper
		// objects, so a reference taken before the rebuild gives -1.
		if(node==null) return -1;
		if(children==null) return -1;
		for(int i=0;i<children.getLength();i++)
		{
			if(node==children.item(i)) return i;
		}
		return -1;
	}
	/**
	 * (Re)retrieve child nodes of this node
	 */
	protected void redefineChildNodes()
	{
		
		/* normalize text nodes first */
		if(nodeType==Node.TEXT_NODE)
		{
			// Merges adjacent JS text nodes before childNodes is read, so the count below matches
			// what stays in the tree.
			normalize();
		}
		
		childNodesAccessor=JSAccessors.getObjectPropertyAccessor(nodeAccessor,"childNodes");
		// getting number of children nodes
		int count=JSAccessors.getArrayLength(owner,childNodesAccessor);
		// getting node name
		nodeName=JSAccessors.getProperty(owner,nodeAccessor,"nodeName");
		// getting node type
		String nodeType=JSAccessors.getProperty(owner,nodeAccessor,"nodeType");
		// The JS value replaces the type passed to the constructor.
		this.nodeType=(short)JSAccessors.getIntFromString(nodeType);
		// When there are no children the list is built from null, and hasChildNodes reports false.
		NodeWrapper nodes[]=null;
		/* in case of empty nodes the array stays null */
		if(count>0) nodes=new NodeWrapper[count];
		for(int i=0;i<count;i++)
		{
			/*
			 getting childnode accessor by index, since the
			 childNodes array can be dynamic 
			 */
			String accessor=JSAccessors.getObjectArrayAccessor(nodeAccessor,"childNodes", i);
			short type=JSAccessors.getNodeType(owner,accessor);
			// creating Node
			nodes[i]=NodeFactory.createWrapper(owner,accessor,type,ownerDocument,this);
			// Siblings are linked only within this rebuild. The first child keeps a null
			// previousSibling and the last child a null nextSibling.
			if(i>0)
			{
				nodes[i-1].nextSibling=nodes[i];
				nodes[i].previousSibling=nodes[i-1];
			}
		}
		// Every call replaces all child wrappers, so references to earlier child wrappers are no
		// longer in this list.
		children=new NodeListWrapper(nodes);
	}
	
	
	/**
	 * initialize attributes
	 */
	protected void createAttributes()
	{
		// getting access to Node's active JS attributes
		String attributesAccessor=JSAccessors.getObjectPropertyAccessor(nodeAccessor, "attributes");
		attributes=new NamedNodeMapWrapper(owner,attributesAccessor);
	}
	
	
	/**
	 * Conflate all text nodes
	 */
	public void normalize()
	{		
		// Only the JS tree is changed here. The wrappers stay as they are until redefineChildNodes
		// runs.
		owner.runJS(JSAccessors.getObjectMethodAccessor(nodeAccessor,"normalize"));
	}
	/**
	 * get number of this nodes children
	 */
	public int getChildrenCount()
	{
		return (children==null ? 0:children.getLength());
	}
	
	/**
	 * get this nodes name
	 */
	public String getNodeName() 
	{
		return nodeName;
	
	}
	
	/**
	 * get the local name of this node, which is the node name
	 */
	public String getLocalName() 
	{
		return getNodeName();
	
	}
		
	/**
	 * get native node type
	 */
	public short  getNodeType() 
	{
		return nodeType;	
	}
	
	/**
	 * get a wrapped child node according to the passed index
	 * @param index
	 * @return
	 */
	public NodeWrapper getNodeWrapper(int index)
	{
		// An index out of range gives null rather than an exception.
		if(index >= 0 && index < getChildrenCount())
		{
			return (NodeWrapper)children.item(index);
		}
		else
			return null;
	}
	
	/**
	 * print this node with no indent
	 */
	public void printNode()
	{
		printNode("");
	}
	
	/**
	 * print this node with a given indent
	 */
	public void printNode(String indent)
	{
		// print this node
		System.out.println(indent+this.toString());

		// show child nodes tree
		indent+="    ";
		for(int i = 0; i < getChildrenCount(); i++)
		{
			NodeWrapper nw = getNodeWrapper(i);
			if(nw != null) 
			{
				nw.printNode(indent);
			}
		}
	}
	
	/**
	 * needed for tests
	 */
	public void testNode(Document doc)
	{
		for(int i = 0; i < getChildrenCount(); i++)
		{
			NodeWrapper nw = getNodeWrapper(i);
			if(nw!=null) {
				if(nw instanceof TextWrapper)
				{
					TextWrapper tnw=(TextWrapper)nw;
				
					String data=tnw.getData();
					if(data.startsWith("zzzzz")&&WebKitJava.testCount<1)
					{
						Element f=doc.createElement("FONT");
						f.setAttribute("color","808080");
						f.setAttribute("size", "+2");
						int index = getChildIndex(tnw);
						// The returned text wrapper is now an orphan, so appending it below
						// re-creates it in JS from its cached data.
						Node newNode = replaceChild(f, tnw);
						
						// After the rebuild, the old index holds the wrapper of the inserted FONT
						// element.
						Node fontNode = getChildNodes().item(index);
						fontNode.appendChild(newNode);
						WebKitJava.testCount=1;
					}
				}
				nw.testNode(doc);
			}
		}
	}
	
	/**
	 * return this node name
	 * @return This node name.
	 */
	public String toString()
	{
		return getNodeName();
	}
		
	
	/**
	 * get attributes of this node 
	 * @return
	 */
	public NamedNodeMap getAttributes()
	{
		return attributes;
	}
	
	/**
	 * check if this node has attributes 
	 * @return
	 */
	public boolean hasAttributes() 
	{
		// This is true only when the JS node has at least one attribute.
		if(attributes != null && attributes.getLength() > 0)
			return true;
		else
			return false;

	}
	
	/**
	 * nodeType 
	 */
	static public String getNodeTypeAsString(int node_type)
	{
		switch(node_type)
		{
			case Node.ATTRIBUTE_NODE: return "Attribute";
			case Node.CDATA_SECTION_NODE: return "CDATA";
			case Node.COMMENT_NODE: return "Comment";
			case Node.DOCUMENT_FRAGMENT_NODE: return "Document Fragment";
			case Node.DOCUMENT_NODE: return "Document";
			case Node.DOCUMENT_TYPE_NODE:return "Document Type";
			case Node.ELEMENT_NODE:return "Element";
			case Node.ENTITY_NODE:return "Entity";
			case Node.ENTITY_REFERENCE_NODE:return "Entity Reference";
			case Node.NOTATION_NODE:return "Notation";
			case Node.PROCESSING_INSTRUCTION_NODE:return "Processing Instruction";
			case Node.TEXT_NODE:return "Text";
			default: return "Undefined";
		}
	}
	
	/*
	 * NODE IMPLEMENTATION
	 */
	

	/**
	 * set the nodeValue of this Node
	 * @param nodeValue
	 * @throws DOMException
	 */
	public void setNodeValue(String nodeValue)throws DOMException
	{
		// For example, the value a"b produces the JS statement accessor.nodeValue="a\"b".
		owner.runJS(getNodeAccessor()+ ".nodeValue=\""+ escapeJSString(nodeValue)+ "\"");
	}

				
	/**
	 * return the nodeValue of this Node
	 * @return
	 * @throws DOMException
	 */
	public String  getNodeValue() throws DOMException
	{
		// This is read from JS on every call and never cached.
		String nodeValue=JSAccessors.getProperty(owner,getNodeAccessor(),"nodeValue");
		return nodeValue;
	}
		
	// trivial
	public Node getParentNode() 
	{
		return parentNode;
	}
	
	/**
	 *	The ownerDocument attribute is the Document object associated with this node. 
	 *	It is also used to create new nodes. When this node is a Document this is null.
	 * 
	 * @return
	 */
	public Document getOwnerDocument()
	{
		return ownerDocument;
	}
	
	/**
	 * Return the previous sibling Node 
	 */
	public Node getPreviousSibling()
	{
		return previousSibling;
	}
	
	/**
	 * Return the nextSibling Node
	 */
	public Node getNextSibling()
	{
		return nextSibling;
	}
	
	// trivial
	public NodeList getChildNodes()
	{
		return children;
	}
		
	// trivial
	public Node getFirstChild()
	{
		if(!hasChildNodes())
		{
			return null;
		}
		return children.item(0);
	}
	
	// trivial
	public Node getLastChild()
	{
		if(!hasChildNodes())
		{
			return null;
		}
		return children.item(children.getLength()-1);
	
	}
	
	/**
	 * insert a newChild before refChild (or at the end when refChild is null)
	 * and return the node found at the reference index afterwards.
	 * 
	 * Orphan nodes are first created in JS from their create string.
	 * The child list is rebuilt after insertion.
	 */
	public Node insertBefore(Node newChild,Node refChild)  throws DOMException
	{
		// checking exceptions
		if(newChild==null)
		{
			throw new DOMException(DOMException.NOT_FOUND_ERR,"newChild in insertBefore couldn't be null");
		}
		// checking exceptions
		if(isOrphan())
		{
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,"inserting node into the \"orphan\" node isn't supported");
		}
		
		/* remember index of refChild - this will be a return value */
		int refIndex = -1; 
		/* appendChild */
		if (refChild == null){
			// Before insertion the count equals the index the appended node will have afterwards.
			refIndex = getChildrenCount();
		}	
		/* insertBefore or replaceChild */
		if(refChild != null){
			// refChild's index before insertion is where newChild sits afterwards. For example,
			// with [A,B,C], insertBefore(N,B) gives index 1, and the rebuilt list [A,N,B,C] has N
			// at index 1. If refChild is not a child of this node, the index stays -1 and the
			// method returns null.
			refIndex = getChildIndex(refChild);
		}
		// a child of this node taken from an earlier slot shifts the later ones down by one
		int oldIndex = getChildIndex(newChild);
		if(oldIndex != -1 && refIndex != -1 && oldIndex < refIndex) refIndex--;
		
		// getting refChild accessor
		String refChildAccessor = refChild == null? null:((NodeWrapper)refChild).getNodeAccessor();
		// child might be inserted from other place or orphan
		if(!((NodeWrapper)newChild).isOrphan())
		{
			String newChildAccessor=((NodeWrapper)newChild).getNodeAccessor();
			// JS insertBefore moves an attached node from its old place, so a different old
			// parent rebuilds its wrapper list as well.
			JSAccessors.callMethod(owner,nodeAccessor,"insertBefore",new String[]{newChildAccessor,refChildAccessor});
			Node oldParent=((NodeWrapper)newChild).parentNode;
			if(oldParent instanceof NodeWrapper && oldParent!=this)
			{
				((NodeWrapper)oldParent).redefineChildNodes();
				((NodeWrapper)newChild).setNodeAccessor(null);
				((NodeWrapper)newChild).parentNode = null;
			}
		}
		else
		{
			// creating new JS Node object
			String createString=((NodeWrapper)newChild).getCreateString();
			// unknown node type
			if(createString==null) return null;
			
			StringBuffer command= new StringBuffer(createString);
			// The create string must declare newNode. A null refChildAccessor concatenates as
			// null, which makes JS insertBefore append.
			String insertBeforeMethod=nodeAccessor+".insertBefore(newNode,"+refChildAccessor+")\n";			
			command.append(insertBeforeMethod);
			owner.runJS(command.toString());
		}
		// The result is the fresh wrapper at refIndex, not the newChild object that was passed in.
		redefineChildNodes();
	
		if(refIndex!=-1) 
		{
			Node r=getChildNodes().item(refIndex);
			
			return r;
		}
		else 
			return null; 
	}

	/**
	 * Adds the node newChild to the end of the list of children of this node. 
	 */
	public Node appendChild(Node newChild) throws DOMException
	{
		// checking exceptions
		if(newChild==null)
		{
			throw new DOMException(DOMException.NOT_FOUND_ERR,"newChild in appendChild couldn't be null");
		}
		// checking exceptions
		if(isOrphan())
		{
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,"appending new child into the \"orphan\" node isn't supported");
		}
		
		return insertBefore(newChild,null);
	}
	
	/**
	 * Replaces the child node oldChild with newChild in the list of children, 
	 * and returns the removed node.
	 */
	public Node replaceChild(Node newChild,Node oldChild) throws DOMException
	{
		// checking exceptions
		if(newChild==null)
		{
			throw new DOMException(DOMException.NOT_FOUND_ERR,"newChild in replaceChild couldn't be null");
		}
		if(oldChild==null)
		{
			throw new DOMException(DOMException.NOT_FOUND_ERR,"oldChild in replaceChild couldn't be null");
		}
		// checking exceptions
		if(isOrphan())
		{
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,"replacing  child in the \"orphan\" node isn't supported");
		}
		// checking orphan
		if(((NodeWrapper)oldChild).isOrphan())
		{
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,"oldChild in replaceChild couldn't be  \"orphan\" node");
		}
		// insert a newChild before oldChild and then remove oldChild
		
		Node inserted = insertBefore(newChild,oldChild);
		
		// The removed node returned is that rebuilt wrapper, not the oldChild argument.
		return removeChild(inserted.getNextSibling());
	}
	
	/**
	 * removing a childNode 
	 * @param oldChild
	 * @return removed child node
	 * @throws DOMException
	 */
	public Node removeChild(Node oldChild) throws DOMException
	{
		// checking exceptions
		if(oldChild==null)
		{
			throw new DOMException(DOMException.NOT_FOUND_ERR,"oldChild in removeChild couldn't be null");
		}
		// checking exceptions
		if(isOrphan())
		{
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,"removing  child from the \"orphan\" node isn't supported");
		}
		// checking orphan
		if(((NodeWrapper)oldChild).isOrphan())
		{
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,"oldChild in removeChild couldn't be  \"orphan\" node");
		}
		
		Node removed=oldChild;
		// building the JS removal command
		StringBuffer command= new StringBuffer();
			
		// The command must be built while oldChild still has its accessor, because it is cleared
		// below.
		String removeChildMethod=	nodeAccessor+
									".removeChild("+
									((NodeWrapper)oldChild).getNodeAccessor()+
									")\n";
	
		command.append(removeChildMethod);
			
		owner.runJS(command.toString());
	
		// reconstruct node tree
		redefineChildNodes();
		((NodeWrapper)removed).setNodeAccessor(null);
		((NodeWrapper)removed).parentNode = null;
		// removed is now an orphan with no parent, so it can be inserted again through its create
		// string.
		return removed;
	}

	public boolean hasChildNodes() 
	{
		if(children!=null&&children.getLength()>0)
			return true;
		else
			return false;
	}
	
	public Node cloneNode(boolean deep)
	{
		// These remaining members always throw RuntimeException.
		throw new RuntimeException("cloneNode isn't implemented");
	}

	public boolean isSupported(String feature,String version)
	{
		
		throw new RuntimeException("isSupported isn't implemented");		
	}
	

	public String getNamespaceURI() 
	{
		throw new RuntimeException("getNamespaceURI isn't implemented");
		
	}

	public String getPrefix() 
	{
		throw new RuntimeException("getPrefix isn't implemented");	
	}

	public void setPrefix(String prefix) throws DOMException 
	{
		throw new RuntimeException("setPrefix isn't implemented");
	}
	
}
