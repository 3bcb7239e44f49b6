package com.torberel.client.album;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The album products of the catalog files (one a company, under the data folder's Albums folder):
 * companies, designs, sizes, colours and mats, each element kept by its ID with its attributes.
 * A mat lists its openings by location. Beside them an index of entries (the company folders and
 * the sizes read) tells which files are loaded.
 */
public class AlbumCatalog {
	private static AlbumCatalog instance = null;

	private Map entries = new HashMap();
	/**
	 * Element name -> (ID -> attributes).
	 */
	private Map tables = new HashMap();

	public static synchronized AlbumCatalog getInstance() {
		if (instance == null)
			instance = new AlbumCatalog();
		return instance;
	}

	public void add(String key, Map attributes) {
		entries.put(key, attributes);
	}

	public void clear() {
		entries.clear();
	}

	public boolean contains(String key) {
		return entries.containsKey(key);
	}

	/**
	 * Starts a new load: the entries and everything read are dropped.
	 */
	public void load() {
		entries.clear();
		tables.clear();
	}

	public Map getEntries() {
		return entries;
	}

	public String getAttribute(String key, String attribute) {
		Map attributes = (Map) entries.get(key);
		return attributes == null ? null : (String) attributes.get(attribute);
	}

	/**
	 * Adds the elements of a catalog file; each keeps its file and folder, and each size is
	 * entered in the index.
	 */
	void read(Element root, File file) {
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element e = (Element) nodes.item(i);
			Map attributes = attributesOf(e);
			attributes.put("File", file.getPath());
			attributes.put("Directory", file.getParentFile().getName());
			if ("Mat".equals(e.getTagName())) {
				Map openings = new HashMap();
				NodeList list = e.getElementsByTagName("Opening");
				for (int j = 0; j < list.getLength(); j++) {
					Map opening = attributesOf((Element) list.item(j));
					openings.put(opening.get("Location"), opening);
				}
				attributes.put("Openings", openings);
			}
			table(e.getTagName()).put(e.getAttribute("ID"), attributes);
			if ("Size".equals(e.getTagName()))
				add(e.getAttribute("ID"), attributes);
		}
	}

	private static Map attributesOf(Element e) {
		Map attributes = new HashMap();
		NamedNodeMap list = e.getAttributes();
		for (int i = 0; i < list.getLength(); i++) {
			Node a = list.item(i);
			attributes.put(a.getNodeName(), a.getNodeValue());
		}
		return attributes;
	}

	private Map table(String name) {
		Map table = (Map) tables.get(name);
		if (table == null) {
			table = new HashMap();
			tables.put(name, table);
		}
		return table;
	}

	private String field(String table, String id, String field) {
		Map row = (Map) table(table).get(id);
		return row == null ? null : (String) row.get(field);
	}

	/**
	 * A field of an album size (AlbumWidth, AlbumHeight in inches, MaxPages, SizeDescription).
	 */
	public String getSetting(String sizeId, String field) {
		return field("Size", sizeId, field);
	}

	public String getCompanyField(String companyId, String field) {
		return field("Company", companyId, field);
	}

	public String getDesignField(String designId, String field) {
		return field("Design", designId, field);
	}

	public String getPageField(String matId, String field) {
		return field("Mat", matId, field);
	}

	/**
	 * The catalog file of a company.
	 */
	public String lookupCompanyId(String companyId) {
		return getCompanyField(companyId, "File");
	}

	/**
	 * The openings of a mat: location -> X, Y, W, H (inches), Shape, Angle, PrintSize.
	 */
	public Map getSizeMap(String matId) {
		Map mat = (Map) table("Mat").get(matId);
		return mat == null ? null : (Map) mat.get("Openings");
	}

	public Map getInsertColorMap(String sku) {
		return table("InsertColor");
	}

	public Map getCoverColorMap(String sku) {
		return table("CoverColor");
	}

	public Map getImprintColorMap(String sku) {
		return table("ImprintColor");
	}

	/**
	 * The sizes of all loaded catalogs, by ID.
	 */
	public Map getSizes() {
		return table("Size");
	}

	/**
	 * The mats of a size, by ID.
	 */
	public Map getSizeEntries(String sizeId) {
		Map mats = new HashMap();
		for (Iterator i = table("Mat").entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (sizeId.equals(((Map) e.getValue()).get("Size")))
				mats.put(e.getKey(), e.getValue());
		}
		return mats;
	}

	public Map getSizeMats(String sizeId, String numImages) {
		Map mats = getSizeEntries(sizeId);
		for (Iterator i = mats.values().iterator(); i.hasNext();) {
			if (!numImages.equals(((Map) i.next()).get("NumImages")))
				i.remove();
		}
		return mats;
	}

	/**
	 * The default mat of a size for each number of images, null when the size has none.
	 */
	public Map getDefaultMatMap(String sizeId) {
		Map defaults = new HashMap();
		for (Iterator i = getSizeEntries(sizeId).entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Map mat = (Map) e.getValue();
			if ("true".equals(mat.get("Default")))
				defaults.put(new Integer((String) mat.get("NumImages")), e.getKey());
		}
		return defaults.isEmpty() ? null : defaults;
	}

	/**
	 * The IDs of all mats, in name order.
	 */
	public Collection getAlbumNames() {
		return new TreeSet(table("Mat").keySet());
	}
}
