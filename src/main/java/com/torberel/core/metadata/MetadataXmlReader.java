package com.torberel.core.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Abstract SAX reader. Subclasses receive each element start and each assembled text value, and
 * can query the innermost open element. Parse state lives in instance fields, so one instance must
 * not parse two documents at once.
 */
public abstract class MetadataXmlReader
{
	/**
	 * Local names of the open elements, innermost on top; it exists only between startDocument and
	 * endDocument.
	 */
	Stack elementStack = null;
	String currentText = null;
	boolean textPending = false;
	InputSource inputSource = null;

	/**
	 * Keeps the element stack and assembles text; every other SAX event is ignored.
	 */
	class MetadataHandler implements ContentHandler
	{
		/*
		 * Receive an object for locating the origin of SAX document events.
		 *
		 * <p>SAX parsers are strongly encouraged (though not absolutely required)
		 * to supply a locator: if it does so, it must supply the locator to the
		 * application by invoking this method before invoking any of the other
		 * methods in the ContentHandler interface.</p>
		 *
		 * <p>The locator allows the application to determine the end position of
		 * any document-related event, even if the parser is not reporting an
		 * error.  Typically, the application will use this information for
		 * reporting its own errors (such as character content that does not
		 * match an application's business rules).  The information returned by
		 * the locator is probably not sufficient for use with a search engine.</p>
		 *
		 * <p>Note that the locator will return correct information only during
		 * the invocation of the events in this interface.  The application
		 * should not attempt to use it at any other time.</p>
		 *
		 * @param locator an object that can return the location of
		 *                any SAX document event
		 * @see org.xml.sax.Locator
		 */
		public void setDocumentLocator(Locator locator)
		{
		}

		/*
		 * Receive notification of the beginning of a document.
		 *
		 * <p>The SAX parser will invoke this method only once, before any
		 * other methods in this interface or in DTDHandler (except for
		 * setDocumentLocator).</p>
		 *
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void startDocument() throws SAXException
		{
			elementStack = new Stack();
		}

		/**
		 * Receive notification of the end of a document.
		 *
		 * <p>The SAX parser will invoke this method only once, and it will
		 * be the last method invoked during the parse.  The parser shall
		 * not invoke this method until it has either abandoned parsing
		 * (because of an unrecoverable error) or reached the end of
		 * input.</p>
		 *
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void endDocument() throws SAXException
		{
			// The stack is null after a document ends, so currentElement() called outside a parse
			// throws NullPointerException.
			elementStack.clear();
			elementStack = null;
		}


		/**
		 * Begin the scope of a prefix-URI Namespace mapping.
		 *
		 * <p>The information from this event is not necessary for
		 * normal Namespace processing: the SAX XML reader will
		 * automatically replace prefixes for element and attribute
		 * names when the http://xml.org/sax/features/namespaces
		 * feature is true (the default).</p>
		 *
		 * <p>There are cases, however, when applications need to
		 * use prefixes in character data or in attribute values,
		 * where they cannot safely be expanded automatically; the
		 * start/endPrefixMapping event supplies the information
		 * to the application to expand prefixes in those contexts
		 * itself, if necessary.</p>
		 *
		 * <p>Note that start/endPrefixMapping events are not
		 * guaranteed to be properly nested relative to each-other:
		 * all startPrefixMapping events will occur before the
		 * corresponding startElement event, and all endPrefixMapping
		 * events will occur after the corresponding endElement event,
		 * but their order is not guaranteed.</p>
		 *
		 * @param prefix The Namespace prefix being declared.
		 * @param uri The Namespace URI the prefix is mapped to.
		 * @exception org.xml.sax.SAXException The client may throw
		 *            an exception during processing.
		 * @see #endPrefixMapping
		 * @see #startElement
		 */
		public void startPrefixMapping(String prefix, String uri) throws SAXException
		{
		}

		/**
		 * End the scope of a prefix-URI mapping.
		 *
		 * <p>See startPrefixMapping for details.  These events will
		 * always occur immediately after the corresponding endElement
		 * event, but the order of endPrefixMapping events is not
		 * otherwise guaranteed.</p>
		 *
		 * @param prefix The Namespace prefix being declared.
		 * @exception org.xml.sax.SAXException The client may throw
		 *            an exception during processing.
		 * @see #startPrefixMapping
		 * @see #endElement
		 */
		public void endPrefixMapping(String prefix) throws SAXException
		{
		}

		/*
		 * Receive notification of the beginning of an element.
		 *
		 * <p>The Parser will invoke this method at the beginning of every
		 * element in the XML document; there will be a corresponding
		 * endElement event for every startElement event (even when the
		 * element is empty). All of the element's content will be
		 * reported, in order, before the corresponding endElement
		 * event.</p>
		 *
		 * <p>If the element name has a namespace prefix, the prefix will
		 * still be attached.  Note that the attribute list provided will
		 * contain only attributes with explicit values (specified or
		 * defaulted): #IMPLIED attributes will be omitted.</p>
		 *
		 * @param uri The Namespace URI, or the empty string if the
		 *        element has no Namespace URI or if Namespace
		 *        processing is not being performed.
		 * @param localName The local name (without prefix), or the
		 *        empty string if Namespace processing is not being
		 *        performed.
		 * @param qName The qualified name (with prefix), or the
		 *        empty string if qualified names are not available.
		 * @param attributes The attributes attached to the element.  If
		 *                there are no attributes, it shall be an empty
		 *                Attributes object.
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// The element is pushed before onStartElement, so currentElement() inside that
			// callback already returns this element.
			elementStack.push(localName);
			onStartElement(localName, attributes);
		}

		/*
		 * Receive notification of the end of an element.
		 *
		 * <p>The SAX parser will invoke this method at the end of every
		 * element in the XML document; there will be a corresponding
		 * startElement event for every endElement event (even when the
		 * element is empty).</p>
		 *
		 * <p>If the element name has a namespace prefix, the prefix will
		 * still be attached to the name.</p>
		 *
		 * @param uri The Namespace URI, or the empty string if the
		 *        element has no Namespace URI or if Namespace
		 *        processing is not being performed.
		 * @param localName The local name (without prefix), or the
		 *        empty string if Namespace processing is not being
		 *        performed.
		 * @param qName The qualified name (with prefix), or the
		 *        empty string if qualified names are not available.
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// currentText is cleared at each element end so text from one element is never joined
			// onto the next.
			if(textPending)
			{
				textPending = false;
				onText(currentText);
			}
			elementStack.pop();
			currentText = null;
		}

		/*
		 * Receive notification of character data inside an element.
		 *
		 * @param ch the characters.
		 * @param start the start position in the array.
		 * @param length the number of characters to use from the array.
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void characters(char ch[], int start, int length) throws SAXException
		{
			// When a chunk ends exactly at the end of the parser's buffer, the text is taken to
			// continue. That chunk is held, and the next call appends to it and delivers the
			// result. At most two chunks are joined per onText call, e.g. a chunk ending at index
			// 8192 of an 8192-char buffer is held, and the following chunk completes it.
			if(textPending)
			{
				textPending = false;
				currentText = currentText.concat(new String(ch, start, length));
			}
			else
			{
				// A chunk that stops short of the buffer's end is delivered at once.
				textPending = ch.length == start + length ? true : false;
				currentText = new String(ch, start, length);
			}

			// - NOTE: Text is handled as it becomes available and thus may be invoked more than once
			//		     for a single text event
			if(!textPending)
			{
				// onText also gets any whitespace between elements that the parser reports as
				// characters.
				onText(currentText);
			}
		}

		/**
		 * Receive notification of ignorable whitespace in element content.
		 *
		 * @param ch the characters.
		 * @param start the start position in the array.
		 * @param length the number of characters to use from the array.
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void ignorableWhitespace(char ch[], int start, int length) throws SAXException
		{
		}

		/**
		 * Receive notification of a processing instruction.
		 *
		 * @param target the processing instruction target.
		 * @param data the processing instruction data.
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void processingInstruction(String target, String data) throws SAXException
		{
		}

		/**
		 * Receive notification of a skipped entity.
		 *
		 * @param name the name of the skipped entity.
		 * @exception org.xml.sax.SAXException any SAX exception, possibly
		 *            wrapping another exception
		 */
		public void skippedEntity(String name) throws SAXException
		{
		}
	}

	MetadataHandler handler = new MetadataHandler();


	/**
	 * Returns false on an IO or SAX error and then resets inputSource to null.
	 */
	public boolean parse(InputStream inputStream)
	{
		boolean parseSuccess = true;
		inputSource = new InputSource(inputStream);

		parseSuccess = parseSource(inputSource);

		//XML Parsing failed
		if(!parseSuccess)
		{
			inputSource = null;
		}

		return parseSuccess;
	}

	/**
	 * Returns true without parsing when the source is null. It parses this.inputSource, which
	 * parse() has just set to the same object.
	 */
	private boolean parseSource(InputSource inputSource)
	{
		boolean parseSuccess = true;
		XMLReader parser = null;

		if(inputSource != null)
		{
			try
			{
				parser = XMLReaderFactory.createXMLReader();
				// - Do not resolve external entities
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Clears any chunk still held from an earlier parse so it is not joined onto this
				// document's first text.
				textPending = false;
				parser.setContentHandler(handler);
				parser.parse(this.inputSource);
			}
			catch(IOException e)
			{
				parseSuccess = false;
				e.printStackTrace(System.err);
			}
			catch(SAXException e)
			{
				parseSuccess = false;
				e.printStackTrace(System.err);
			}
		}

		return parseSuccess;
	}

	/**
	 * Only valid from inside the callbacks while at least one element is open. An empty stack
	 * makes Stack.peek throw EmptyStackException.
	 */
	protected String currentElement()
	{
		// - Get the tail element from the stack
		return (String)elementStack.peek();
	}

	/*
	 * ************************************************
	 * Business logic
	 * ************************************************
	 */
	protected abstract void onStartElement(String localName, Attributes attributes);

	protected abstract void onText(String text);
}
