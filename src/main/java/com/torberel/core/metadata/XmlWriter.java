/*
 * Writes XML text as UTF-8 to a file or stream, tracking a tab indent level that startElement
 * raises and endElement lowers, so those calls must be paired. Attribute values and element text
 * are written as given, without escaping; urlEncode can prepare such values. Each write call
 * flushes at once. writeNode serializes a DOM node directly to the underlying byte stream,
 * bypassing the character writer.
 */
package com.torberel.core.metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.Attributes;

public class XmlWriter
{

  /**
   * Platform line separator, used for every line break, including those in copied text.
   */
  private static final String LINE_SEPARATOR =
                       System.getProperty("line.separator");

  private OutputStreamWriter writer;
  private OutputStream out;

  private int indent = 0;

  public XmlWriter(File file)
    throws java.io.IOException
  {
    out = new FileOutputStream(file);
    writer = new OutputStreamWriter(out, java.nio.charset.Charset.forName("UTF-8"));
  }

  public XmlWriter(OutputStream out)
  {
    this.out = out;
    writer = new OutputStreamWriter(out, java.nio.charset.Charset.forName("UTF-8"));
  }

  /**
   * Leaves the writer null, so the writing methods need one of the other constructors.
   */
  public XmlWriter() {}

  /**
   * Copies text line by line, replacing each original line ending with the platform separator and
   * decoding with the platform default charset. Closes the input when done, and returns false on
   * any I/O error.
   */
  public boolean copyStream(InputStream in)
  {
    boolean status = false;
    InputStreamReader reader;
    BufferedReader buffer;

    String line = "";

    try
    {
      reader = new InputStreamReader(in);
      buffer = new BufferedReader(reader);
      line = buffer.readLine();

      while (line != null)
      {
        writer.write(line);
        this.newLine();
        line = buffer.readLine();
      }

      writer.flush();

      buffer.close();
      reader.close();

      status = true;
    }
    catch (IOException e)
    {
      e.printStackTrace(System.err);
    }

    return status;

  }

  public void writeDeclaration() throws IOException
  {
    write("<?xml version='1.0' encoding='UTF-8'?>");
    newLine();
  }

  /**
   * Writes a final line break, then closes the writer, which also closes the underlying stream.
   */
  public void close() throws IOException
  {
    newLine();
    writer.flush();
    writer.close();
  }

  /**
   * The value is trimmed and written inline. For example name "size" with value " 4 " gives
   * <size>4</size> at the current indent, while a null value gives a self-closing tag.
   */
  public void writeElement(String name, String value,
                           Attributes attr)
    throws IOException
  {
    if (value != null)
    {
      writeStartTag(name.trim(), attr);
      write(">");
      write(value.trim());
      writeEndTag(name);
      newLine();
    }
    else
      writeEmptyElement(name, attr);
  }

  public void writeEmptyElement(String name, Attributes attr)
    throws IOException
  {
    writeStartTag(name.trim(), attr);
    write("/>");
    newLine();
  }

  public void startElement(String name, Attributes attr)
    throws IOException
    {
      writeStartTag(name.trim(), attr);
      write(">");
      newLine();
      indent++;
    }

  /**
   * Decrementing before indenting aligns the end tag with its start tag.
   */
  public void endElement(String name)
    throws IOException
    {
      indent--;
      writeIndent();
      writeEndTag(name);
      newLine();
    }

  /**
   * Leaves the tag open for the caller to close; each attribute uses its local name, falling back
   * to the qualified name when the local name is empty.
   */
  private void writeStartTag(String name, Attributes attr)
    throws IOException
  {
    writeIndent();
    write(new StringBuffer("<").append(name).toString());

    if (attr != null)
      for (int i = 0; i < attr.getLength(); i++)
      {
        name = attr.getLocalName(i);
        if ("".equals(name))
          name = attr.getQName(i);
        write(" ");
        write(new StringBuffer(String.valueOf(name))
              .append("=\"")
              .append(attr.getValue(i))
              .append("\"")
              .toString());
      }
  }

  private void writeEndTag(String name) throws IOException
  {
    write(new StringBuffer("</").append(name.trim()).append(">").toString());
  }

  public void write(String value) throws IOException
  {
    if (value != null)
    {
      writer.write(value);
      writer.flush();
    }
  }

  public void newLine() throws IOException
  {
    writer.write(LINE_SEPARATOR);
  }

  public void writeIndent() throws IOException
  {
    for (int i = 0; i < indent; i++)
      writer.write('\t');
  }

  /**
   * Serializes the node without an XML declaration straight to the raw output stream, so the
   * indent level is not applied.
   */
  public void writeNode(org.w3c.dom.Node n)
    throws javax.xml.transform.TransformerException
  {
    javax.xml.transform.TransformerFactory factory = null;
    javax.xml.transform.Transformer transformer = null;
    javax.xml.transform.dom.DOMSource source = null;
    javax.xml.transform.stream.StreamResult result = null;

    factory = TransformerFactory.newInstance();
    transformer = factory.newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    source = new javax.xml.transform.dom.DOMSource(n);
    result = new javax.xml.transform.stream.StreamResult(out);
    transformer.transform(source, result);

    factory = null;
    transformer = null;
    source = null;
    result = null;
  }

  /**
   * If encoding fails, the input is returned unchanged.
   */
  public String urlEncode(String s)
  {
    try { s =  URLEncoder.encode(s, "UTF-8"); }
    catch (UnsupportedEncodingException e) { e.printStackTrace(System.err); }

    return s;
  }


}
