/*
 * Extends the SAX attribute list with helpers for writing metadata: text values are URL-encoded as
 * UTF-8 and longs are written in decimal.
 */
package com.torberel.core.metadata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Metadata
{
  public class MetadataAttributes
   extends org.xml.sax.helpers.AttributesImpl
   {

     public MetadataAttributes() { }

     /**
      * If encoding fails the raw text is stored unchanged; MetadataReader.getString reverses this
      * encoding.
      */
     public void addEncodedAttribute(String name, String Text)
     {
       String encoded = Text;
       try { encoded =  URLEncoder.encode(Text, "UTF-8"); }
       catch (UnsupportedEncodingException e) {}

     addAttribute(null, name, name, null, encoded);
    }

    public void addLongAttribute(String name, long Value)
    {
      addAttribute(null, name, name, null, String.valueOf(Value));
    }
  }
}
