package com.torberel.utils;

import com.torberel.client.OptionalPriceItem;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A package the user put together for a lab, stored one file each in the packages folder: its
 * lab-id, id, description and price, and a package-size (size-id, quantity) per print size.
 */
public class CropSet extends OptionalPriceItem {

	private CropSet(Element e) {
		super(e);
	}

	/**
	 * Created when missing.
	 */
	public static File getPackagesDir() {
		return FileUtils.ensureDirectory(new File(AppSettings.getDataDir(), "Packages"));
	}

	/**
	 * Sizes the lab does not offer are left out of the package.
	 */
	public static CropSet fromDocument(Document doc, Lab lab) {
		CropSet set = new CropSet(doc.getDocumentElement());
		NodeList sizes = doc.getElementsByTagName("package-size");
		for (int i = 0; i < sizes.getLength(); i++) {
			Element e = (Element) sizes.item(i);
			OrderContext size = lab.findSizeById(XmlUtils.getElementText(e, "size-id"));
			if (size != null)
				set.sizeMap.put(size, Integer.valueOf(XmlUtils.getElementText(e, "quantity").trim()));
		}
		return set;
	}
}
