/*
 * Builds an XML list in memory from a table of ids to versions and writes it to a file, all inside
 * the constructor, so creating the object is the write. Each table key becomes one entry holding
 * an id element and a version element under a single root.
 */
package com.torberel.utils.templatesUpdate;

import com.torberel.utils.XmlUtils;
import com.torberel.utils.maskfilesUpdate.MaskFilePaths;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Element;

/**
 *  Writes a list of mask or template folders, id to version, in the format MaskFileParser reads.
 */

public class TemplateRepository
{
    public TemplateRepository(String xmlFile, Hashtable entries){
        XmlDocument doc = new XmlDocument();
        Element root = doc.createElement(MaskFilePaths.versionTagName);
        doc.appendChild(root);
        // Hashtable keys come in no fixed order, so entry order in the file can differ between
        // runs; an empty table writes only the root.
        for (Enumeration en = entries.keys(); en.hasMoreElements();) {
            Object id = en.nextElement();
            Element entry = doc.createElement(MaskFilePaths.maskFileTagName);
            entry.appendChild(XmlUtils.createElementNode(doc, MaskFilePaths.idTagName, id));
            entry.appendChild(XmlUtils.createElementNode(doc, MaskFilePaths.versionTagValue, entries.get(id)));
            root.appendChild(entry);
        }
        try {
            OutputStream out = new FileOutputStream(xmlFile);
            try {
                doc.write(out);
            } finally {
                // Closed in finally so the file handle is released even when the write fails.
                out.close();
            }
        } catch (IOException e) {
            // A failed write is printed, then rethrown unchecked with the file name, so callers
            // see a RuntimeException.
            e.printStackTrace();
            throw new RuntimeException("Could not write " + xmlFile + ": " + e.toString());
        }
    }
}
