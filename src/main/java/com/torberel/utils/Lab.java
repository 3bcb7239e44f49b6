package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.utils.order.OrderOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A photo lab, read from its lab file (lab.xml, kept as labs/<lab-id>.lab): lab-id, lab-name,
 * lab-number, the bw-id and sepia-id crop services, the standard-flag and proof-flag service
 * texts, new-format, the price-list-name and account-password the user chose, the print-size
 * elements it offers and its order-option elements.
 */
public class Lab implements Comparable {

	private Document doc;
	private ArrayList sizes = new ArrayList();
	private ArrayList options = new ArrayList();
	private String labId;

	public Lab(Document doc) {
		this.doc = doc;
		labId = text("lab-id");
		NodeList nodes = doc.getElementsByTagName("print-size");
		for (int i = 0; i < nodes.getLength(); i++)
			sizes.add(new OrderContext((Element) nodes.item(i)));
		nodes = doc.getElementsByTagName("order-option");
		for (int i = 0; i < nodes.getLength(); i++)
			options.add(OrderOption.fromElement((Element) nodes.item(i)));
	}

	/**
	 * Text of a root child, null when absent or empty.
	 */
	private String text(String tag) {
		String s = XmlUtils.getRootElementText(doc, tag);
		return s == null || s.length() == 0 ? null : s;
	}

	public String getLabId() {
		return labId;
	}

	public String getId() {
		return getLabId();
	}

	public String getName() {
		return text("lab-name");
	}

	public String getLabNumber() {
		return text("lab-number");
	}

	public String getStandardFlag() {
		return text("standard-flag");
	}

	public String getProofFlag() {
		return text("proof-flag");
	}

	public boolean usesNewFormat() {
		return "true".equals(text("new-format"));
	}

	public String getBwServiceId() {
		return text("bw-id");
	}

	public String getSepServiceId() {
		return text("sepia-id");
	}

	public String getDefaultPriceListName() {
		return text("price-list-name");
	}

	public void setPriceListName(String name) {
		XmlUtils.setElementText(doc.getDocumentElement(), "price-list-name", name);
	}

	public boolean hasAccountPassword() {
		return getAccountPassword() != null;
	}

	public String getAccountPassword() {
		return text("account-password");
	}

	public void setAccountPassword(String password) {
		XmlUtils.setElementText(doc.getDocumentElement(), "account-password", password);
	}

	public String getAccountNumber() {
		return text("account-number");
	}

	public void setAccountNumber(String number) {
		XmlUtils.setElementText(doc.getDocumentElement(), "account-number", number);
	}

	/**
	 * The print sizes, followed by the packages added with addSize.
	 */
	public ArrayList getPrintSizes() {
		return sizes;
	}

	public void addSize(OrderContext size) {
		if (!sizes.contains(size))
			sizes.add(size);
	}

	public OrderContext findSizeById(String id) {
		for (Iterator it = sizes.iterator(); it.hasNext();) {
			OrderContext size = (OrderContext) it.next();
			if (size.getId() != null && size.getId().equals(id))
				return size;
		}
		return null;
	}

	/**
	 * Finds a size by its dimensions text, e.g. "4x6".
	 */
	public OrderContext findSizeByKey(String key) {
		for (Iterator it = sizes.iterator(); it.hasNext();) {
			OrderContext size = (OrderContext) it.next();
			if (size.getSize().equals(key))
				return size;
		}
		return null;
	}

	public OrderOption findOptionById(String id) {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OrderOption option = (OrderOption) it.next();
			if (id != null && id.equals(option.getOptionId()))
				return option;
		}
		return null;
	}

	public OrderOption findOptionByName(String name) {
		for (Iterator it = options.iterator(); it.hasNext();) {
			OrderOption option = (OrderOption) it.next();
			if (name != null && name.equals(option.getDescription()))
				return option;
		}
		return null;
	}

	/**
	 * A catalog without a lab-id takes the id of the project that holds it.
	 */
	public void resolveLab(ImageProject project) {
		if (labId == null)
			labId = project.getLabId();
	}

	/**
	 * Writes the lab file back to labs/<lab-id>.lab; false when that fails.
	 */
	public boolean save() {
		try {
			File dir = AppSettings.getLabsDir();
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, labId + ".lab"));
			try {
				((XmlDocument) doc).write(out);
			}
			finally {
				out.close();
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * By name, ignoring case.
	 */
	public int compareTo(Object o) {
		return String.valueOf(getName()).compareToIgnoreCase(String.valueOf(((Lab) o).getName()));
	}

	public String toString() {
		return getName();
	}
}
