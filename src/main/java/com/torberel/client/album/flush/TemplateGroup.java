/*
 * Keeps a named list of template entries and stores it as an XML file. When a group is read back,
 * each file name listed in the file is looked up in a GroupList, and only names it finds are kept.
 * Adding or removing templates saves the file at once, through toXml and save. A new group gets a
 * time-stamped file in the "Groups" folder under the data directory and is written as soon as it
 * is created.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TemplateGroup {

	/**
	 * Holds TemplateEntry objects; toXml casts each element to that type.
	 */
	protected ArrayList templates;

	protected String groupName;

	protected File file;

	protected GroupList templateIndex;

	public TemplateGroup(File f, GroupList templateIndex) throws IOException,
			ParserConfigurationException, SAXException {
		this.templateIndex = templateIndex;

		Document doc = XmlUtils.parseXml(f);

		groupName = XmlUtils.getRootElementText(doc, "GroupName");

		NodeList templates = doc.getElementsByTagName("DigitalTemplateThumb");

		this.templates = new ArrayList();

		int templateCount = templates.getLength();

		// Only the file name of each entry is used for the lookup, so "Templates/foo.xml" is
		// looked up as "foo.xml". Names the index does not know are dropped, and the next save
		// removes them from the file.
		for (int i = 0; i < templateCount; i++) {
			Node nd = templates.item(i);

			if (nd instanceof Element) {
				File templateFile = new File(AppSettings.getDataDir(),
						XmlUtils.getText((Element) nd));

				TemplateEntry te = this.templateIndex.findTemplate(templateFile
						.getName());

				if (te != null) {
					this.templates.add(te);
				}
			}
		}

		this.file = f;
	}

	protected TemplateGroup() {
    
	}

	public String toString() {
		return groupName;
	}

	public ArrayList getTemplates() {
		return templates;
	}

	public TemplateGroup(String groupName, GroupList templateIndex)
			throws IOException, ParserConfigurationException, SAXException {
		this.groupName = groupName;
		this.templates = new ArrayList();

		this.templateIndex = templateIndex;
		this.file = newGroupFile();

		save();
	}

	/**
	 * Names the file after the current time in milliseconds and reads the clock again until it
	 * finds a name that is not taken.
	 */
	private static File newGroupFile() {
		File groupDir = new File(AppSettings.getDataDir(), "Groups");

		groupDir.mkdirs();

		File f = new File(groupDir, String.valueOf(System.currentTimeMillis())
				+ ".xml");

		while (f.exists()) {
			f = new File(groupDir, String.valueOf(System.currentTimeMillis()) + ".xml");
		}

		return f;
	}

	/**
	 * contains relies on equals, so entries already in the group and repeats within the array are
	 * added only once. The file is saved even when nothing was added.
	 */
	public void addTemplates(Object[] templates) throws Exception {
		for (int i = 0; i < templates.length; i++) {
			if (!this.templates.contains(templates[i])) {
				this.templates.add(templates[i]);
			}
		}

		save();
	}

	public void removeTemplates(Object[] templates) throws Exception {
		// removeAll drops every occurrence of each given entry.
		this.templates.removeAll(Arrays.asList(templates));

		save();
	}

	public void deleteFile() {
		FileUtils.deleteFile(file);
	}

	/**
	 * The cast requires the factory in toXml to produce a Crimson XmlDocument. Opening the stream
	 * truncates the file, and the stream is closed even when the write fails.
	 */
	public synchronized void save() throws ParserConfigurationException,
			IOException {
		Document doc = toXml();

		OutputStream os = new FileOutputStream(file);

		try {
			((XmlDocument) doc).write(os);

			os.flush();
		} finally {
			os.close();
		}
	}

	public Document toXml() throws ParserConfigurationException {
		DocumentBuilder db = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		Document doc = db.newDocument();
		Element root = doc.createElement("TemplateGroup");

		root.appendChild(XmlUtils.createElementNode(doc, "GroupName",
				this.groupName));

		for (Iterator it = this.templates.iterator(); it.hasNext();) {
			TemplateEntry tg = (TemplateEntry) it.next();

			// Only the file name is written, which matches the name lookup done when the group is
			// loaded.
			Element node = XmlUtils.createElementNode(doc, "DigitalTemplateThumb", tg
					.getFile().getName());

			root.appendChild(node);
		}

		doc.appendChild(root);

		return doc;
	}

}
