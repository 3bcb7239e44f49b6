/*
 * Builds an id-to-version table from a mask list, read either over a plain http url or from a
 * local file. The constructor does all the work, and getEntries hands back the table it filled. A
 * parse or I/O failure is printed rather than thrown, so the table keeps whatever entries were
 * added before it.
 */
package com.torberel.utils.maskfilesUpdate;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *  Reads a mask file list in xml format, from a file or an http url, into a table
 *  that maps each mask id to its version.
 */

public class MaskFileParser
{
	
	
	private Hashtable entries=new Hashtable();
    
	public MaskFileParser(String path) {
	
	try {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// parse the file and get DOM Document  
		Document doc = null;
        // Only a prefix of "http:", in any letter case, takes the URL branch; any other path is
        // opened as a file.
        if (path.toLowerCase().startsWith("http:")) {
            URL url = new URL(path);
            url.openConnection();
            doc = builder.parse(url.openStream());
        } else {
		    doc = builder.parse(new File(path));
        }
		// Normalizing merges adjacent text nodes, so item(0) below holds the whole id or version
		// text.
		doc.getDocumentElement().normalize();
		NodeList maskfiles = doc.getElementsByTagName(MaskFilePaths.maskFileTagName);
		int totalMaskFiles = maskfiles.getLength();
		
		for (int s = 0; s < maskfiles.getLength(); s++) {
			Node maskfilenode = maskfiles.item(s);
			if (maskfilenode.getNodeType() == Node.ELEMENT_NODE) {
				Element maskElement = (Element) maskfilenode;
				
				NodeList maskfileId = maskElement.getElementsByTagName(MaskFilePaths.idTagName); 
	            // Only the first ID and the first VER element under each mask are read. If one is
	            // missing, a NullPointerException is caught by the Throwable handler, which ends
	            // the loop with only the masks read so far.
	            Element maskfileIdElement = (Element) maskfileId.item(0);
	            NodeList maskTextIdList = maskfileIdElement.getChildNodes();
	            String _id = maskTextIdList.item(0).getNodeValue().trim();
	            
	            NodeList version = maskElement.getElementsByTagName(MaskFilePaths.versionTagValue);
	            Element versionElement = (Element) version.item(0);
	            NodeList textList = versionElement.getChildNodes();
	            String _version = textList.item(0).getNodeValue().trim();
				// Both values are stored as trimmed strings, and a repeated id keeps the version
				// from its last occurrence.
				entries.put(_id, _version);
			}
		}
		
		}catch (SAXParseException err) {
	    		
			System.out.println ("** Parsing error" + ", line " + err.getLineNumber () + ", uri " + err.getSystemId ());
			System.out.println(" " + err.getMessage ());
			
    	}catch (SAXException e) {
        	
    		Exception x = e.getException ();
    		((x == null) ? e : x).printStackTrace ();
    		
        }catch (Throwable t) {
    			t.printStackTrace ();
    	}   		
	}
	
    

	public Hashtable getEntries()
	{
		// Returns the table itself, so changes made by the caller show in later calls.
		return entries;
	}
   
}
