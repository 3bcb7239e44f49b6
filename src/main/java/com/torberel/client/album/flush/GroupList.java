package com.torberel.client.album.flush;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The group of all saved templates of the current lab. It is kept like any other group in the
 * data Groups folder, under the lab's group file name, and is the index the other groups look
 * their templates up in.
 */
public class GroupList extends TemplateGroup {

	public GroupList(String fileName) {
		this.templateIndex = this;
		this.groupName = "All Templates";
		this.templates = new ArrayList();
		this.file = new File(new File(AppSettings.getDataDir(), "Groups"), fileName);
		if (!file.exists()) {
			return;
		}
		try {
			Document doc = XmlUtils.parseXml(file);
			groupName = XmlUtils.getRootElementText(doc, "GroupName");
			NodeList nodes = doc.getElementsByTagName("DigitalTemplateThumb");
			for (int i = 0; i < nodes.getLength(); i++) {
				File dir = new File(AppSettings.getDataDir(), XmlUtils.getText((Element) nodes.item(i)));
				if (new File(dir, "template.xml").exists()) {
					templates.add(new TemplateEntry(dir));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The names of the group files this list stands for, which are not loaded as groups of
	 * their own.
	 */
	public ArrayList getFileNames() {
		ArrayList names = new ArrayList();
		names.add(file.getName());
		return names;
	}

	public TemplateEntry findTemplate(String dirName) {
		for (Iterator it = templates.iterator(); it.hasNext();) {
			TemplateEntry entry = (TemplateEntry) it.next();
			if (entry.getFile().getName().equals(dirName)) {
				return entry;
			}
		}
		return null;
	}

	public void addTemplate(File templateDir) throws Exception {
		file.getParentFile().mkdirs();
		addTemplates(new Object[] { new TemplateEntry(templateDir) });
	}

	public void removeTemplate(TemplateEntry entry) throws Exception {
		removeTemplates(new Object[] { entry });
	}
}
