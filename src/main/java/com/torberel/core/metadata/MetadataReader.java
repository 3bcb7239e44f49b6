/*
 * Parses an XML document with a SAX parser and passes each element to subclass callbacks:
 * onElementStart with the local name and attributes at each start tag, and onElementText with the
 * trimmed collected text at each end tag. The inner parser keeps a stack of open element names,
 * read by currentElement. It also holds a handler reference that a child reader takes over through
 * attachChild and hands back through forwardText. readFrom resets the status to OK, parses, and
 * returns isOk. Static helpers read typed attribute values with defaults.
 */
package com.torberel.core.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class MetadataReader
{

  protected int depth = 0;

  /**
   * Adapts SAX events to the current handler, keeping a stack of open element names and a text
   * buffer.
   */
  class MetadataParser
    implements ContentHandler
  {
    /**
     * Cleared at each end tag, so the text delivered at an end tag holds all characters since the
     * previous end tag, including those of nested elements.
     */
    StringBuffer text = new StringBuffer();
    Stack elements = null;
    MetadataReader handler = null;

    private MetadataParser(MetadataReader handler)
    {
      if (handler == null)
        throw new NullPointerException("MetadataHandler requires a metadta-reader");

      reset(handler);
    }

    private void reset(MetadataReader handler)
    {
      this.handler = handler;
      this.elements = new Stack();
    }

    protected final String peekElement()
    {
      return (String) elements.peek();
    }

    public void setHandler(MetadataReader handler)
    {
      this.handler = handler;
    }

    public void setDocumentLocator(org.xml.sax.Locator loc)
    {}
    public void startDocument() throws org.xml.sax.SAXException
    {}
    /**
     * Nulls the stack, after which startElement and endElement skip stack operations and
     * currentElement can no longer be used.
     */
    public void endDocument()  throws org.xml.sax.SAXException
    {
      if (elements != null)
      {
        elements.clear();
        elements = null;
      }
    }

    public void startPrefixMapping(String prefix, String uri)
      throws org.xml.sax.SAXException
    {}

    public void endPrefixMapping(String prefix) throws org.xml.sax.SAXException
    {}

    public void startElement(String nameSpaceUri, String localName, String qName,
                             org.xml.sax.Attributes atts)
      throws org.xml.sax.SAXException
    {
      if (elements != null)
        elements.push(localName);

      handler.onElementStart(localName, atts);
    }

    public void endElement(String nameSpaceUri, String localName,
                           String qName)  throws org.xml.sax.SAXException
    {

      // Text is delivered before the pop, so the callback still sees its own element as current.
      handler.onElementText(localName, text.toString().trim());

      text.setLength(0);
      if (elements != null)
        elements.pop();
    }

    public void characters(char[] ch, int start, int length)
      throws org.xml.sax.SAXException
    {
      text.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
      throws org.xml.sax.SAXException
    {}

    public void processingInstruction(String target, String data) throws SAXException {}

    public void skippedEntity(String name) throws org.xml.sax.SAXException
    {}
  }

  protected MetadataReader() { }

  /**
   * Shares the parent's parser and makes itself the handler, so later SAX events reach this child
   * until forwardText hands control back; the parent must already have a parser.
   */
  protected MetadataReader(MetadataReader parent)
  {
    this.parent = parent;
    parent.attachChild(this);
  }

  public MetadataParser getParser()
  {
    return parser;
  }

  /**
   * Switches the parser back to the parent and passes it the text; with no parent nothing happens.
   */
  protected void forwardText(String tag, String text)
  {
    if (parent != null)
    {
      getParser().setHandler(parent);
      parent.onElementText(tag, text);
    }
  }

  void attachChild(MetadataReader child)
  {
    child.setParser(getParser());
    getParser().setHandler(child);
  }

  void setParser(MetadataParser myParser)
  {
    parser = myParser;
  }

  public final boolean isOk()
  {
    return (status == STATE_OK);
  }

  public final boolean isFailed()
  {
    return (status != STATE_OK);
  }

  protected final void markOk()
  {
    status = STATE_OK;
  }

  protected final void markFailed()
  {
    status = STATE_FAILED;
  }

  /**
   * Marks the reader failed and ends the document, so isOk reports false afterward.
   */
  protected final void finishDocument()
  {
    try
    {
      status = STATE_FAILED;
      parser.endDocument();
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }

  }

  protected final void resetDepth()
  {
    depth = 0;
  }

  public void dispatchStart(String tag, Attributes attr)
  {
    onElementStart(tag, attr);
  }

  /**
   * A character stream is used as given, with no encoding set; the InputStream variant declares
   * UTF-8.
   */
  public boolean readFrom(Reader in)
  {
    InputSource source;
    markOk();
    // SAX Preffered input type
    source = new InputSource(in);

    if (source == null)
      markFailed();

    else
    {
      if (!parseSource(source))
      {
        markFailed();
      }

      source = null;
    }

    return isOk();
  }

  public boolean readFrom(InputStream in)
  {
    InputSource source;

    markOk();
    // SAX Preffered input type
    source = new InputSource(in);

    if (source == null)
      markFailed();

    else
    {
      // Declares the byte stream to the parser as UTF-8.
      source.setEncoding("UTF-8");

      if (!parseSource(source))
      {
        markFailed();
      }

      source = null;
    }

    return isOk();
  }

  /**
   * Builds a fresh MetadataParser on each call, so the element stack starts empty. Returns false
   * if creating the XML reader or parsing throws; errors are printed, not rethrown.
   */
  private boolean parseSource(InputSource source)
  {
    XMLReader xmlReader;
    boolean parseStatus = true;

    if (source != null)
    {
      xmlReader = null;

      this.parser = new MetadataParser(this);
      if (this.parser != null)
      {
        try
        {

          xmlReader = null;

          try
          {
            // use default JVM parser
            xmlReader = XMLReaderFactory.createXMLReader();
          }
          catch (org.xml.sax.SAXException e)
          {
            // try Crimson parser
            final String parserClass = "org.apache.crimson.parser.XMLReaderImpl";
            // Fallback: when the factory cannot create a reader, a named parser class is loaded
            // reflectively.
            xmlReader = (XMLReader) Class.forName(parserClass).newInstance();
          }

          // refuse external entities where the parser supports it
          try
          {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          }
          catch (org.xml.sax.SAXException e)
          {}

          // init parsing-handler
          xmlReader.setContentHandler(this.parser);
          xmlReader.parse(source);
        }
        catch (IOException e)
        {
          parseStatus = false;
          e.printStackTrace(System.err);
        }
        catch (org.xml.sax.SAXException e)
        {
          parseStatus = false;
          e.printStackTrace(System.err);
        }
        catch (InstantiationException e)
        {
          parseStatus = false;
          e.printStackTrace(System.err);
        }
        catch (IllegalAccessException e)
        {
          parseStatus = false;
          e.printStackTrace(System.err);
        }
        catch (ClassNotFoundException e)
        {
          parseStatus = false;
          e.printStackTrace(System.err);
        }
      }
    }

    return parseStatus;
  }

  /**
   * Reads the top of the element stack; it throws if no element is open.
   */
  protected final String currentElement()
  {
    return (String) parser.elements.peek();
  }

  /**
   * The attribute is parsed as a decimal RGB integer, for example "16711680" gives red; a missing
   * or unparsable value returns the default.
   */
  public static final java.awt.Color getColor(Attributes attr, String name, java.awt.Color defaultColor)
  {
    java.awt.Color result = defaultColor;
    try
    {
      String colorString = attr.getValue(name);
      if (colorString != null)
        result = new java.awt.Color(Integer.parseInt(colorString));
    }
    catch (NumberFormatException e)
    {}
    return result;
  }

  /**
   * The value is URL-decoded, and an absent or empty attribute returns the default.
   */
  public static final String getString(Attributes attr, String name, String defaultString)
  {
    String result = defaultString, value;

    value = urlDecode(attr.getValue(name));

    if (value != null)
      result = value;

    return result;
  }

  /**
   * Unlike getColor, this and the other numeric getters let NumberFormatException escape for
   * malformed text.
   */
  public static final double getDouble(Attributes attr, String name, double defaultValue)
  {
    double value = defaultValue;
    String valueString  = attr.getValue(name);
    if (valueString != null)
      value = Double.parseDouble(valueString);
    return value;
  }

  public static final long getLong(Attributes attr, String name, long defaultValue)
  {
    long value = defaultValue;
    String valueString  = attr.getValue(name);
    if (valueString != null)
      value = Long.parseLong(valueString);
    return value;
  }

  public static final int getInt(Attributes attr, String name, int defaultValue)
  {
    int value = defaultValue;
    String valueString  = attr.getValue(name);
    if (valueString != null)
      value = Integer.parseInt(valueString);
    return value;
  }

  public abstract void onElementStart(String tag, Attributes attr);
  public abstract void onElementText(String tag, String text);

  /**
   * STATE_READY shares the value of STATE_OK.
   */
  protected static final int STATE_OK = 0,
                   STATE_READY = 0,
                   STATE_FAILED = -1;

  protected int status = STATE_OK;
  private MetadataParser parser;
  private MetadataReader parent;

  /**
   * Null and empty input both give null; for example "a+b%21" decodes to "a b!". If UTF-8 were
   * unsupported the input would be returned unchanged.
   */
  public static String urlDecode(String s)
  {
    String result = s;

    if (s == null || "".equals(s))
      result =  null;

    else
    {
      try
      {
        result = URLDecoder.decode(s, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace(System.err);
      }
    }

    return result;
  }
}
