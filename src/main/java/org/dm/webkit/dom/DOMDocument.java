/*
 * Presents the loaded page as a W3C Document whose data lives in the web view. The constructor
 * asks the page for the node types of document.documentElement and document.body and has
 * NodeFactory build a wrapper for each; later lookups return those wrappers without asking the
 * page again. createElement and createTextNode build wrappers with a null accessor, so they are
 * not tied to any page node. Most other Document and Node methods do no work: one group
 * dereferences a null String and so ends in a NullPointerException, and the other throws a
 * RuntimeException naming the method.
 */
package org.dm.webkit.dom;

import org.dm.webkit.DMWebKitView;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public class DOMDocument extends AccessorHolder implements Document {

	/**
	 * The view whose runJS evaluates every script; it is passed on to each wrapper this document
	 * creates.
	 */
	DMWebKitView owner;
	NodeWrapper rootWrapper;		//root content node
	NodeWrapper bodyWrapper;		//body content of a web page
	
	public DOMDocument(DMWebKitView owner) {
		super();
		this.owner=owner;
		// The document's own accessor is the root element's expression rather than window.document
		// itself.
		nodeAccessor="window.document.documentElement";
		String bodyAccessor="window.document.body";
		// A type the page cannot report parses as 0, which matches no DOM constant, so NodeFactory
		// then builds a plain NodeWrapper.
		short rootNodeType=JSAccessors.getNodeType(owner, nodeAccessor);
		// Both the root and the body wrapper get null as their owner node.
		rootWrapper=NodeFactory.createWrapper(owner, nodeAccessor, rootNodeType, this,null);		
		bodyWrapper=NodeFactory.createWrapper(owner, bodyAccessor, JSAccessors.getNodeType(owner, bodyAccessor), this,null);
	}	
	
	/**
	 * This method and every one down to getFeature dereference a null String, so each call ends in
	 * a NullPointerException and its return statement is never reached.
	 */
	public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
		((String)null).toString();
		return null;
	}

	public void normalizeDocument() {
		((String)null).toString();		
	}

	public DOMConfiguration getDomConfig() {
		((String)null).toString();
		return null;
	}

	public Node adoptNode(Node source) {
		((String)null).toString();
		return null;
	}

	public void setDocumentURI(String documentURI) {
		((String)null).toString();		
	}

	public void setDocumentURI() {
		((String)null).toString();		
	}

	public String getDocumentURI() {
		((String)null).toString();
		return null;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {		
		((String)null).toString();		
	}

	public boolean getStrictErrorChecking() {
		((String)null).toString();
		return false;
	}

	public void setXmlStandalone(boolean xmlStandalone) {
		((String)null).toString();		
	}

	public boolean getXmlStandalone() {
		((String)null).toString();
		return false;		
	}
	
	public boolean isDefaultNamespace(String namespaceURI) {
		((String)null).toString();
		return false;
	}

	public boolean isSameNode(Node other) {
		((String)null).toString();
		return false;
	}

	public short compareDocumentPosition(Node other) {
		((String)null).toString();
		return -1;
	}

	public String lookupPrefix(String namespaceURI) {
		((String)null).toString();
		return null;
	}

	public void setTextContent(String textContent) {             
		((String)null).toString();		
	}

	public String getTextContent() {
		((String)null).toString();
		return null;
	}

	public String lookupNamespaceURI(String prefix) {
		((String)null).toString();
		return null;
	}

	public String getBaseURI() {
		((String)null).toString();
		return null;
	}

	public void setXmlVersion(String xmlVersion) {
		((String)null).toString();		
	}

	public String getXmlVersion() {
		((String)null).toString();
		return null;
	}

	public boolean isEqualNode(Node arg) {
		((String)null).toString();
		return false;
	}

	public void setXmlEncoding(String xmlEncoding) {
		((String)null).toString();		
	}

	public String getXmlEncoding() {
		((String)null).toString();
		return null;
	}

	public void setInputEncoding(String inputEncoding) {
		((String)null).toString();		
	}

	public String getInputEncoding() {
		((String)null).toString();
		return null;
	}

	public Object setUserData(String key, Object data, UserDataHandler handler) {
		((String)null).toString();
		return null;
	}

	public Object getUserData(String key) {
		((String)null).toString();
		return null;
	}

	public Object getFeature(String feature, String version) {
		((String)null).toString();
		return null;
	}

	
	/**
	 * Returns the wrapper built in the constructor; the page is not queried again, so a later
	 * change of documentElement is not reflected here.
	 */
	public NodeWrapper getRootNode() {				
		return rootWrapper;
	}

	public ElementWrapper getBodyElement() {				
		// Gives null when the body lookup produced a plain NodeWrapper, for example when its type
		// could not be read and came back as 0.
		return (bodyWrapper instanceof ElementWrapper)?(ElementWrapper)bodyWrapper:null;
	}
	
	public Element getElementById(String elementId) {
		// Like the other RuntimeException methods in this class, this fails on every call, so
		// callers must not reach it through the Document interface.
		throw new RuntimeException("getElementById isn't implemented");
	}

	public ProcessingInstruction createProcessingInstruction(String target,String data) throws DOMException {
		throw new RuntimeException("createProcessingInstruction isn't implemented");
	}

	public Attr createAttribute(String name) throws DOMException {
		throw new RuntimeException("createAttribute isn't implemented");
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		throw new RuntimeException("createAttributeNS isn't implemented");
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		throw new RuntimeException("createElementNS isn't implemented");
	}

	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		throw new RuntimeException("importNode isn't implemented");
	}

	public NodeList getElementsByTagName(String tagname) {
		throw new RuntimeException("getElementsByTagName isn't implemented");
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		throw new RuntimeException("getElementsByTagNameNS isn't implemented");
	}

	public EntityReference createEntityReference(String name) throws DOMException {
		throw new RuntimeException("createEntityReference isn't implemented");
	}

	public CDATASection createCDATASection(String data) throws DOMException {
		throw new RuntimeException("createCDATASection isn't implemented");
	}

	public Comment createComment(String data) {
		throw new RuntimeException("createComment isn't implemented");
	}

	public Text createTextNode(String data) {
		// The cast holds because NodeFactory maps TEXT_NODE to TextWrapper; the null accessor
		// leaves the wrapper without a page node.
		TextWrapper res=(TextWrapper)NodeFactory.createWrapper(owner, null, Node.TEXT_NODE, this,null);
		// The text is applied after construction because the factory takes no content argument.
		res.setNodeValue(data);
		return res;
	}

	public DocumentFragment createDocumentFragment() {
		throw new RuntimeException("createDocumentFragment isn't implemented");
	}

	public Element createElement(String tagName) throws DOMException {
		// The cast holds because NodeFactory maps ELEMENT_NODE to ElementWrapper.
		ElementWrapper res=(ElementWrapper)NodeFactory.createWrapper(owner, null, Node.ELEMENT_NODE, this,null);
		// This overwrites whatever the constructor read through the null accessor; getCreateString
		// later puts this value into the createElement script.
		res.tagName=tagName;
		return res;
	}

	public Element getDocumentElement() {
		NodeWrapper rootNode=getRootNode();
		// Null when the root wrapper is not an ElementWrapper, for example when its type lookup
		// gave 0.
		return (rootNode instanceof ElementWrapper)?(ElementWrapper)rootNode:null;
	}

	public DOMImplementation getImplementation() {
		throw new RuntimeException("getImplementation isn't implemented");
	}

	public DocumentType getDoctype() {
		throw new RuntimeException("getDoctype isn't implemented");
	}

	public String getNodeName() {
		throw new RuntimeException("getNodeName isn't implemented");
	}

	public String getNodeValue() throws DOMException {
		throw new RuntimeException("getNodeValue isn't implemented");
	}

	public void setNodeValue(String nodeValue) throws DOMException {
		throw new RuntimeException("setNodeValue isn't implemented");
	}

	public short getNodeType() {
		throw new RuntimeException("getNodeType isn't implemented");
	}

	/**
	 * The document is the top of the tree, so parent, both siblings and owner document answer null
	 * rather than throwing.
	 */
	public Node getParentNode() {		
		return null;
	}

	public NodeList getChildNodes() {
		throw new RuntimeException("getChildNodes isn't implemented");
	}

	public Node getFirstChild() {
		throw new RuntimeException("getFirstChild isn't implemented");
	}

	public Node getLastChild() {
		throw new RuntimeException("getLastChild isn't implemented");
	}

	public Node getPreviousSibling() {
		return null;
	}

	public Node getNextSibling() {
		return null;
	}

	public NamedNodeMap getAttributes() {
		throw new RuntimeException("getAttributes isn't implemented");
	}

	public Document getOwnerDocument() {
		return null;
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		throw new RuntimeException("insertBefore isn't implemented");
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		throw new RuntimeException("replaceChild isn't implemented");
	}

	public Node removeChild(Node oldChild) throws DOMException {
		throw new RuntimeException("removeChild isn't implemented");
	}

	public Node appendChild(Node newChild) throws DOMException {
		throw new RuntimeException("appendChild isn't implemented");
	}

	public boolean hasChildNodes() {
		throw new RuntimeException("hasChildNodes isn't implemented");
	}

	public Node cloneNode(boolean deep) {
		throw new RuntimeException("cloneNode isn't implemented");
	}

	public void normalize() {
		throw new RuntimeException("normalize isn't implemented");
	}

	public boolean isSupported(String feature, String version) {
		throw new RuntimeException("isSupported isn't implemented");
	}

	public String getNamespaceURI() {
		throw new RuntimeException("getNamespaceURI isn't implemented");
	}

	public String getPrefix() {
		throw new RuntimeException("getPrefix isn't implemented");
	}

	public void setPrefix(String prefix) throws DOMException { 
		throw new RuntimeException("setPrefix isn't implemented");		
	}

	public String getLocalName() {
		throw new RuntimeException("getLocalName isn't implemented");
	}

	public boolean hasAttributes() {
		throw new RuntimeException("hasAttributes isn't implemented");
	}

	


}
