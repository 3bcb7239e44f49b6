package com.torberel.utils;

import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.utils.order.OrderEvents;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderService;

import java.awt.Window;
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
 * elements it offers and its order-option elements; for ordering online the server-url,
 * server-type, lab-address and local-port, requires-login and the account-number and
 * remember-password the user chose; the service-list, inline-services and drop-ship switches.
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

	private boolean flag(String tag) {
		return "true".equals(text(tag));
	}

	private void set(String tag, String value) {
		XmlUtils.setElementText(doc.getDocumentElement(), tag, value);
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
		return flag("new-format");
	}

	public String getBwServiceId() {
		return text("bw-id");
	}

	public String getSepServiceId() {
		return text("sepia-id");
	}

	/**
	 * The bleed margin of the lab's prints, in inches; -1 when the lab names none.
	 */
	public float getBleedMargin() {
		String margin = text("bleed-margin");
		return margin == null ? -1f : Float.parseFloat(margin);
	}

	public String getDefaultPriceListName() {
		return text("price-list-name");
	}

	public void setPriceListName(String name) {
		set("price-list-name", name);
	}

	public String getAccountNumber() {
		return text("account-number");
	}

	public void setAccountNumber(String number) {
		set("account-number", number);
	}

	public void setAccountPassword(String password) {
		set("account-password", password);
	}

	public boolean isRememberPassword() {
		return flag("remember-password");
	}

	public void setRememberPassword(boolean remember) {
		set("remember-password", String.valueOf(remember));
	}

	public boolean requiresLogin() {
		return flag("requires-login");
	}

	/**
	 * Reads the login the user saved for the lab from its lab file again.
	 */
	public void loadCredentials() {
		File file = new File(AppSettings.getLabsDir(), labId + ".lab");
		if (!file.exists())
			return;
		try {
			Document saved = XmlUtils.parseXml(file);
			String[] tags = {"account-number", "account-password", "remember-password"};
			for (int i = 0; i < tags.length; i++) {
				String value = XmlUtils.getRootElementText(saved, tags[i]);
				if (value != null)
					set(tags[i], value);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lab's own server, else the program's.
	 */
	public String getServerUrl() {
		String url = text("server-url");
		return url == null ? AppSettings.labServerUrl : url;
	}

	public String getServerType() {
		return text("server-type");
	}

	public String getAddress() {
		return text("lab-address");
	}

	/**
	 * -1 when the lab names no port.
	 */
	public int getLocalPort() {
		String port = text("local-port");
		return port == null ? -1 : Integer.parseInt(port);
	}

	/**
	 * The largest order the lab takes by upload, in bytes: max-upload-size, else 700 MB.
	 */
	public long getMaxUploadSize() {
		String size = text("max-upload-size");
		return size == null ? 734003200L : Long.parseLong(size);
	}

	public boolean usesServiceList() {
		return flag("service-list");
	}

	public boolean showsInlineServices() {
		return flag("inline-services");
	}

	public boolean supportsDropShip() {
		return flag("drop-ship");
	}

	public boolean hasAccountPassword() {
		return getAccountPassword() != null;
	}

	public String getAccountPassword() {
		return text("account-password");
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

	public ArrayList getOrderLevelOptions() {
		return options;
	}

	/**
	 * The highest button group of the options; groups are numbered from 1.
	 */
	public int getToggleGroupCount() {
		int count = 0;
		for (Iterator it = options.iterator(); it.hasNext();)
			count = Math.max(count, ((OrderOption) it.next()).getButtonGroup());
		return count;
	}

	/**
	 * A view of each option for the display, working on the order.
	 */
	public ArrayList getServices(OrderService.ServiceDisplay display, LabOrder order) {
		ArrayList services = new ArrayList();
		for (Iterator it = options.iterator(); it.hasNext();)
			services.add(((OrderOption) it.next()).createView(display, order));
		return services;
	}

	/**
	 * The ids of a service text, joined with LabOrder.SEPARATOR; empty for null.
	 */
	public ArrayList splitServices(String services) {
		ArrayList ids = new ArrayList();
		if (services == null)
			return ids;
		String[] parts = services.split(LabOrder.SEPARATOR);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0)
				ids.add(parts[i]);
		}
		return ids;
	}

	/**
	 * The id of a service given by id or name, as the new format writes it; the name otherwise.
	 */
	public String getServiceCode(String service) {
		OrderOption option = findOptionById(service);
		if (option == null)
			option = findOptionByName(service);
		return option == null ? service : option.getOptionId();
	}

	public String getServiceName(String service) {
		OrderOption option = findOptionById(service);
		if (option == null)
			option = findOptionByName(service);
		return option == null ? service : option.getDescription();
	}

	/**
	 * Puts the standard-flag service on the crop's prints of the sizes, or takes it off.
	 */
	public void applyServices(ImageItem image, CropMask mask, ArrayList sizes, LabOrder order, boolean on) {
		setCropService(getStandardFlag(), image, mask, sizes, order, on);
	}

	/**
	 * The same with the proof-flag service.
	 */
	public void applyServicesAlt(ImageItem image, CropMask mask, ArrayList sizes, LabOrder order, boolean on) {
		setCropService(getProofFlag(), image, mask, sizes, order, on);
	}

	public void setBlackWhite(ImageItem image, CropMask mask, ArrayList sizes, LabOrder order, boolean on) {
		setCropService(getBwServiceId(), image, mask, sizes, order, on);
	}

	public void setSepia(ImageItem image, CropMask mask, ArrayList sizes, LabOrder order, boolean on) {
		setCropService(getSepServiceId(), image, mask, sizes, order, on);
	}

	/**
	 * Lets the user pick services in a modal dialog over the window and puts them on the crop's
	 * ordered prints.
	 */
	public void showServices(Window owner, ImageItem image, CropMask mask, LabOrder order) {
		OrderEvents dialog = new OrderEvents(this, owner, order);
		dialog.setReady(true);
		ArrayList sizes = new ArrayList();
		for (Iterator it = order.getQuantitiesForCrop(image, mask).iterator(); it.hasNext();)
			sizes.add(((ImageOrder.Qty) it.next()).size);
		for (Iterator it = dialog.getSelectedServices().iterator(); it.hasNext();)
			setCropService(((OrderService) it.next()).getId(), image, mask, sizes, order, true);
	}

	/**
	 * The new format keeps a crop's services per size, the old one per image and crop.
	 */
	private void setCropService(String service, ImageItem image, CropMask mask, ArrayList sizes, LabOrder order, boolean on) {
		if (service == null)
			return;
		String key = image.getKey(), cropId = String.valueOf(mask.getId());
		if (!usesNewFormat()) {
			order.setImageServices(key + cropId, toggle(order.getImageService(key + cropId), service, on));
			return;
		}
		for (Iterator it = sizes.iterator(); it.hasNext();) {
			String code = ((OrderContext) it.next()).getId();
			String services = toggle(order.getCropService(key, cropId, code), service, on);
			if (services == null)
				order.removeCropServiceById(key, cropId, code, true);
			else
				order.putCropService(key, cropId, code, services);
		}
	}

	/**
	 * The service text with the service added or taken out; null when none is left.
	 */
	private String toggle(String services, String service, boolean on) {
		ArrayList ids = splitServices(services);
		ids.remove(service);
		if (on)
			ids.add(service);
		StringBuffer text = new StringBuffer();
		for (Iterator it = ids.iterator(); it.hasNext();)
			text.append(text.length() == 0 ? "" : LabOrder.SEPARATOR).append(it.next());
		return ids.isEmpty() ? null : text.toString();
	}

	public boolean hasPaymentOptions() {
		return flag("payment-options");
	}

	public boolean requiresAccountNumber() {
		return flag("require-account-number");
	}

	public boolean requiresOrderNumber() {
		return flag("require-order-number");
	}

	public boolean requiresAccountPassword() {
		return flag("require-account-password");
	}

	/**
	 * Whether an order carries the album pages (mat images) of its albums.
	 */
	public boolean supportsAlbumData() {
		return flag("album-data");
	}

	/**
	 * Integer.MAX_VALUE when the lab sets no limit.
	 */
	public int getMaxPrintsPerOrder() {
		String max = text("max-prints-per-order");
		return max == null ? Integer.MAX_VALUE : Integer.parseInt(max);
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
