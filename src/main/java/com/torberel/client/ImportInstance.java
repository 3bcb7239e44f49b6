package com.torberel.client;

import com.torberel.utils.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One import of images into a project: the folder they came from and the time stamp that the
 * imported images carry as their import id.
 */
public class ImportInstance {

	private File folder;
	private long timeStamp;

	public ImportInstance(File folder) {
		this(folder, System.currentTimeMillis());
	}

	public ImportInstance(File folder, long timeStamp) {
		this.folder = folder;
		this.timeStamp = timeStamp;
	}

	/**
	 * Reads an import-instance element of the project file.
	 */
	public ImportInstance(Element e) {
		this(new File(XmlUtils.getElementText(e, "folder")), Long.parseLong(XmlUtils.getElementText(e, "time-stamp")));
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public Element toElement(Document doc) {
		Element e = doc.createElement("import-instance");
		e.appendChild(XmlUtils.createElementNode(doc, "folder", folder.getPath()));
		e.appendChild(XmlUtils.createElementNode(doc, "time-stamp", String.valueOf(timeStamp)));
		return e;
	}
}
