package com.torberel.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Documents come from the JAXP provider on the class path (crimson), so callers
 * may cast them to org.apache.crimson.tree.XmlDocument to write them.
 */
public class XmlUtils {

	public static Document parseXml(File file) throws IOException, ParserConfigurationException, SAXException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/**
	 * Text of the first element named tag below parent (a Document or an Element), or null,
	 * also when parent is null.
	 */
	public static String getElementText(Node parent, String tag) {
		if (parent == null)
			return null;
		NodeList list = (parent instanceof Document) ? ((Document) parent).getElementsByTagName(tag)
				: ((Element) parent).getElementsByTagName(tag);
		if (list.getLength() == 0)
			return null;
		return getText((Element) list.item(0));
	}

	public static String getRootElementText(Document doc, String tag) {
		return getElementText(doc.getDocumentElement(), tag);
	}

	public static String getText(Element element) {
		StringBuffer sb = new StringBuffer();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(n.getNodeValue());
		}
		return sb.toString();
	}

	/**
	 * Sets the text of the first element named tag below parent, adding the element if missing.
	 */
	public static void setElementText(Element parent, String tag, String text) {
		NodeList list = parent.getElementsByTagName(tag);
		if (list.getLength() == 0) {
			parent.appendChild(createElementNode(parent.getOwnerDocument(), tag, text));
			return;
		}
		Element e = (Element) list.item(0);
		while (e.getFirstChild() != null)
			e.removeChild(e.getFirstChild());
		e.appendChild(e.getOwnerDocument().createTextNode(text));
	}

	/**
	 * A new element named tag holding the value as text; a null value gives an empty element.
	 */
	public static Element createElementNode(Document doc, String tag, Object value) {
		Element e = doc.createElement(tag);
		if (value != null)
			e.appendChild(doc.createTextNode(String.valueOf(value)));
		return e;
	}

	public static List<Element> getChildElementsByTag(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName()))
				result.add((Element) n);
		}
		return result;
	}

	public static void appendMapAsChildren(Document doc, Element parent, Map map) {
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			parent.appendChild(createElementNode(doc, String.valueOf(entry.getKey()), entry.getValue()));
		}
	}

	/**
	 * The Description text of a template file.
	 */
	public static String readDescription(File file) throws IOException, ParserConfigurationException, SAXException {
		return getElementText(parseXml(file), "Description");
	}

	/**
	 * A streaming XML writer, to a file or (no-arg constructor) to a string read by getResult().
	 */
	public static class SaxOut {
		private Writer out;

		public SaxOut() throws IOException {
			out = new StringWriter();
		}

		public SaxOut(File file) throws IOException {
			out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		}

		public void startDocument() throws SAXException {
			write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			newLine();
		}

		public void endDocument() throws SAXException {
			try {
				out.close();
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}

		public void startElement(String name, Attributes atts) throws SAXException {
			write("<" + name);
			for (int i = 0; atts != null && i < atts.getLength(); i++)
				write(" " + atts.getQName(i) + "=\"" + escape(atts.getValue(i)) + "\"");
			write(">");
		}

		public void endElement(String name) throws SAXException {
			write("</" + name + ">");
		}

		public void writeElement(String name, Attributes atts, String text) throws SAXException {
			startElement(name, atts);
			characters(text);
			endElement(name);
		}

		public void startIndentedElement(String name, Attributes atts, int indent) throws SAXException {
			indent(indent);
			startElement(name, atts);
		}

		public void endIndentedElement(String name, int indent) throws SAXException {
			indent(indent);
			endElement(name);
		}

		public void characters(String text) throws SAXException {
			write(escape(text));
		}

		public void newLine() throws SAXException {
			write(System.getProperty("line.separator"));
		}

		public String getResult() {
			return out.toString();
		}

		private void indent(int indent) throws SAXException {
			for (int i = 0; i < indent; i++)
				write("\t");
		}

		private void write(String s) throws SAXException {
			try {
				out.write(s);
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}

		private static String escape(String s) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; s != null && i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
				}
			}
			return sb.toString();
		}
	}
}
