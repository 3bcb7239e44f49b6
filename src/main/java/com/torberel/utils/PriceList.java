package com.torberel.utils;

import com.torberel.client.ImageProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The studio's own prices for a lab's items, kept as labs/<lab-id>/PriceLists/<name>.xml: a
 * price-list root with its name and one print-size element per item.
 */
public class PriceList {

	public static final String DEFAULT_NAME = "Default";

	private String name;
	private Lab lab;
	private ArrayList items = new ArrayList();

	private PriceList(Document doc, Lab lab) {
		this.lab = lab;
		name = XmlUtils.getRootElementText(doc, "name");
		NodeList nodes = doc.getElementsByTagName("print-size");
		for (int i = 0; i < nodes.getLength(); i++) {
			// an entry of a package is the lab's package, with the list's price and active flag
			OrderContext item = new OrderContext((Element) nodes.item(i)), size = lab.findSizeById(item.getId());
			if (size instanceof CropSet)
				size.copyFrom(item);
			items.add(size instanceof CropSet ? size : item);
		}
	}

	private static File fileFor(Lab lab, String name) {
		File dir = new File(new File(AppSettings.getLabsDir(), lab.getLabId()), "PriceLists");
		return new File(dir, FileUtils.replaceInvalidChars(name, '_') + ".xml");
	}

	/**
	 * Null when there is no name or no readable list of that name.
	 */
	public static PriceList findPriceList(Lab lab, String name) {
		if (name == null || !fileFor(lab, name).exists())
			return null;
		try {
			return new PriceList(XmlUtils.parseXml(fileFor(lab, name)), lab);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The lab's readable price lists by name.
	 */
	public static Map loadPriceLists(Lab lab) {
		Map lists = new TreeMap();
		File[] files = fileFor(lab, DEFAULT_NAME).getParentFile().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				PriceList list = new PriceList(XmlUtils.parseXml(files[i]), lab);
				lists.put(list.getName(), list);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lists;
	}

	public static boolean hasDefault(Lab lab) {
		return fileFor(lab, DEFAULT_NAME).exists();
	}

	public static PriceList loadDefault(Lab lab) {
		return findPriceList(lab, DEFAULT_NAME);
	}

	/**
	 * Writes the default list with the given items at their current prices and returns it.
	 */
	public static PriceList createPriceList(Collection labItems, Lab lab, ImageProject project) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("price-list");
		doc.appendChild(root);
		root.appendChild(XmlUtils.createElementNode(doc, "name", DEFAULT_NAME));
		for (Iterator it = labItems.iterator(); it.hasNext();)
			root.appendChild(((OrderContext) it.next()).toElement(doc));
		File file = fileFor(lab, DEFAULT_NAME);
		if (!file.getParentFile().mkdirs() && !file.getParentFile().isDirectory())
			throw new IOException("Cannot create " + file.getParentFile());
		OutputStream out = new FileOutputStream(file);
		try {
			((XmlDocument) doc).write(out);
		}
		finally {
			out.close();
		}
		return new PriceList(doc, lab);
	}

	public String getName() {
		return name;
	}

	public Lab getLab() {
		return lab;
	}

	public ArrayList getItems() {
		return items;
	}
}
