package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.group.AlbumImageGroup;
import com.torberel.client.group.ImageGroup;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One photo of a project. The high-res original stays where it was imported from; the project
 * holds a low-res copy in its Images folder and a thumbnail in thumbs, both named like the local
 * file, and, from file version 1.3, the image's data in ImageData/<key>.xml (an image-data
 * element: name, id, original file, import id, flags, rotation, size, crop sets and events).
 * An image is keyed by its id, or by its name when the id is "-1".
 */
public class ImageItem {

	/**
	 * Properties the images can be sorted by, after their name.
	 */
	public static final String[] SORT_PROPERTY_KEYS = {"file-date", "import-id"};

	public static final int SORT_PROPERTY_COUNT = SORT_PROPERTY_KEYS.length;

	/**
	 * True while changes to the image's data are not yet written.
	 */
	public boolean pendingChanges = false;

	private ImageProject project;
	private File projectDir;
	private String name;
	private String id = "-1";
	private String localName;
	private long importId;
	private File originalFile;
	private boolean trashed = false;
	private boolean selected = false;
	private boolean composite = false;
	private int rotation = 0;
	private Dimension originalSize = null;
	private Long templateCropSetId = null;
	private ArrayList cropMasks = new ArrayList();
	private ArrayList events = new ArrayList();
	private BufferedImage thumbnail = null;

	/**
	 * Reads an image-data element as saveChanges writes it.
	 */
	public ImageItem(Element e, ImageProject project) {
		this(project.getProjectDir(), XmlUtils.getElementText(e, "image-name"), 0, project);
		id = XmlUtils.getElementText(e, "image-id");
		localName = XmlUtils.getElementText(e, "local-name");
		originalFile = new File(XmlUtils.getElementText(e, "image-original-file"));
		importId = Long.parseLong(XmlUtils.getElementText(e, "image-import-id"));
		trashed = "true".equals(XmlUtils.getElementText(e, "trash"));
		selected = "true".equals(XmlUtils.getElementText(e, "selected"));
		rotation = Integer.parseInt(XmlUtils.getElementText(e, "rotation"));
		String w = XmlUtils.getElementText(e, "original-width");
		if (w != null)
			originalSize = new Dimension(Integer.parseInt(w), Integer.parseInt(XmlUtils.getElementText(e, "original-height")));
		String t = XmlUtils.getElementText(e, "template-crop-set-id");
		if (t != null)
			templateCropSetId = Long.valueOf(t);
		NodeList nodes = e.getElementsByTagName("crop-set");
		for (int i = 0; i < nodes.getLength(); i++)
			cropMasks.add(CropMask.fromElement((Element) nodes.item(i)));
		nodes = e.getElementsByTagName("event");
		for (int i = 0; i < nodes.getLength(); i++)
			events.add(XmlUtils.getText((Element) nodes.item(i)));
	}

	/**
	 * An image whose local file in the project's Images folder carries its name.
	 */
	public ImageItem(File projectDir, String name, long importId, ImageProject project) {
		this.project = project;
		this.projectDir = projectDir;
		this.name = name;
		this.localName = name;
		this.importId = importId;
		this.originalFile = getLocalFile();
	}

	/**
	 * An image of a pre-1.3 project file whose local file carries the id of its image-data node.
	 */
	public ImageItem(File projectDir, String name, long importId, Node node, ImageProject project) {
		this(projectDir, name, importId, null, node, project);
	}

	/**
	 * An image of a pre-1.3 project file with the id of its image-data node and the given local
	 * file name; null names the local file by the id.
	 */
	public ImageItem(File projectDir, String name, long importId, String localName, Node node, ImageProject project) {
		this(projectDir, name, importId, project);
		id = XmlUtils.getElementText((Element) node, "image-id");
		this.localName = localName == null ? id : localName;
		originalFile = getLocalFile();
	}

	/**
	 * A new image imported from original under the given name. The original must be an image
	 * file the program can read; its pixel size is taken now, the local copy and thumbnail are
	 * made by reloadImage.
	 */
	public ImageItem(File projectDir, String name, File original, long importId, ImageProject project) throws IOException {
		this(projectDir, name, importId, project);
		originalFile = original;
		originalSize = readSize(original);
		changed();
	}

	/**
	 * The pixel size from the file's header. A file no image reader takes is refused with an
	 * IllegalArgumentException.
	 */
	private static Dimension readSize(File file) throws IOException {
		if (!file.canRead())
			throw new FileNotFoundException(file.getPath());
		ImageInputStream in = ImageIO.createImageInputStream(file);
		try {
			Iterator readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				throw new IllegalArgumentException("Not a readable image: " + file);
			ImageReader reader = (ImageReader) readers.next();
			try {
				reader.setInput(in);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));
			}
			catch (IOException e) {
				throw new IllegalArgumentException("Not a readable image: " + file, e);
			}
			finally {
				reader.dispose();
			}
		}
		finally {
			in.close();
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The id, or the name for images without one; the project, its groups and orders use it.
	 */
	public String getKey() {
		return "-1".equals(id) ? name : id;
	}

	public String getImageName() {
		return getKey();
	}

	public String getImageDataId() {
		return getKey();
	}

	public String getGuid() {
		return getKey();
	}

	public String getUploadName() {
		return name;
	}

	public long getImportId() {
		return importId;
	}

	public File getOriginalFile() {
		return originalFile;
	}

	public void setOriginalFile(File file) {
		originalFile = file;
		changed();
	}

	/**
	 * The low-res copy in the project.
	 */
	public File getLocalFile() {
		return new File(AppSettings.getImageFolderFor(projectDir), localName);
	}

	private File getThumbnailFile() {
		return new File(new File(projectDir, "thumbs"), localName);
	}

	private File getDataFile() {
		return new File(AppSettings.getImageDataDirFor(projectDir), FileUtils.replaceInvalidChars(getKey(), '_') + ".xml");
	}

	/**
	 * Drops the cached thumbnail, so it is read again from its file.
	 */
	public void refreshFile() {
		thumbnail = null;
	}

	/**
	 * The files the image keeps in the project.
	 */
	public File[] getFiles() {
		return new File[] {getLocalFile(), getThumbnailFile(), getDataFile(), getEventsFile(), getCropServicesFile()};
	}

	/**
	 * The events file of projects older than 1.3, one event a line.
	 */
	public File getEventsFile() {
		return new File(new File(projectDir, "events"), localName + ".txt");
	}

	public ArrayList getEvents() {
		return events;
	}

	public File getCropServicesFile() {
		return new File(new File(projectDir, "cropservices"), FileUtils.replaceInvalidChars(getKey(), '_') + ".xml");
	}

	public boolean hasCropServices() {
		return getCropServicesFile().exists();
	}

	public Document getCropServicesDoc() throws ParserConfigurationException, SAXException, IOException {
		return XmlUtils.parseXml(getCropServicesFile());
	}

	/**
	 * The original's pixel size, read from the original or the local copy when not yet known.
	 */
	public Dimension getOriginalSize() {
		if (originalSize == null) {
			try {
				originalSize = readSize(originalFile.exists() ? originalFile : getLocalFile());
			}
			catch (Exception e) {
				return new Dimension(0, 0);
			}
		}
		return new Dimension(originalSize);
	}

	/**
	 * The original's size as shown, turned by the rotation.
	 */
	public Dimension getRotatedSize() {
		Dimension d = getOriginalSize();
		return rotation % 180 == 0 ? d : new Dimension(d.height, d.width);
	}

	/**
	 * Selected to be sent with the order for its crop services.
	 */
	public boolean isSelected() {
		return selected;
	}

	public boolean isTrashed() {
		return trashed;
	}

	public void setTrashed(boolean trashed) {
		if (this.trashed != trashed) {
			this.trashed = trashed;
			changed();
		}
	}

	/**
	 * A composite made in the designer; its design lives in the project's Templates folder. The
	 * project marks its composites each time it opens.
	 */
	public boolean isComposite() {
		return composite;
	}

	public void setComposite(boolean composite) {
		this.composite = composite;
	}

	/**
	 * Whether one of the project's album groups holds the image.
	 */
	public boolean isUsedInAlbums() {
		Object[] groups = project.getGroups();
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] instanceof AlbumImageGroup && ((ImageGroup) groups[i]).containsImage(this))
				return true;
		}
		return false;
	}

	/**
	 * Whether the album group open in the project holds the image.
	 */
	public boolean isInOpenAlbum() {
		ImageGroup active = project.getActiveGroup();
		return active instanceof AlbumImageGroup && active.containsImage(this);
	}

	/**
	 * Whether a composite uses a crop set of the image.
	 */
	public boolean isUsedInComposites() {
		return templateCropSetId != null;
	}

	public void setTemplateCropSetId(Long id) {
		templateCropSetId = id;
		changed();
	}

	/**
	 * The design of a composite, null when the image has none.
	 */
	public Document getTemplateSetDocument() throws ParserConfigurationException, SAXException, IOException {
		File dir = TemplateFiles.findTemplateDir(this, project);
		return dir == null ? null : XmlUtils.parseXml(new File(dir, "template.xml"));
	}

	/**
	 * An image the project does not hold, such as a preview.
	 */
	public boolean isTemporary() {
		return project.getImageByKey(getKey()) != this;
	}

	public ArrayList getCropMasks() {
		return cropMasks;
	}

	/**
	 * The crops of the given mode that the order has no prints of.
	 */
	public ArrayList getCropsFor(LabOrder order, int mode) {
		ArrayList result = new ArrayList();
		for (Iterator it = cropMasks.iterator(); it.hasNext();) {
			CropMask mask = (CropMask) it.next();
			if (mask.getMode() == mode && !order.hasCrop(this, mask))
				result.add(mask);
		}
		return result;
	}

	public CropMask findCropById(Long cropId) {
		for (Iterator it = cropMasks.iterator(); it.hasNext();) {
			CropMask mask = (CropMask) it.next();
			if (mask.getId() == cropId.longValue())
				return mask;
		}
		return null;
	}

	public void removeCropMask(CropMask mask) {
		if (cropMasks.remove(mask))
			changed();
	}

	/**
	 * A sort property: the original's date or the import id, as Long.
	 */
	public Object getProperty(Object key) {
		if (SORT_PROPERTY_KEYS[0].equals(key))
			return new Long(originalFile.lastModified());
		if (SORT_PROPERTY_KEYS[1].equals(key))
			return new Long(importId);
		return null;
	}

	/**
	 * Read from the thumbnail file, null when it cannot be read.
	 */
	public BufferedImage getThumbnail() {
		if (thumbnail == null) {
			try {
				thumbnail = ImageIO.read(getThumbnailFile());
			}
			catch (IOException e) {
				return null;
			}
		}
		return thumbnail;
	}

	/**
	 * Read from the local copy, null when it cannot be read.
	 */
	public BufferedImage getLowResImage() {
		try {
			return ImageIO.read(getLocalFile());
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Frees the cached thumbnail.
	 */
	public void releaseResources() {
		thumbnail = null;
	}

	/**
	 * Makes the local copy (at most the proxy size on its longer side) and the thumbnail again
	 * from the original, turned by the rotation.
	 */
	public void reloadImage() throws IOException {
		reloadImage(originalFile);
	}

	/**
	 * The same from the given copy of the original, such as one the user located.
	 */
	public void reloadImage(File source) throws IOException {
		BufferedImage image = ImageIO.read(source);
		if (image == null)
			throw new IOException("Not a readable image: " + source);
		originalSize = new Dimension(image.getWidth(), image.getHeight());
		BufferedImage proxy = scale(image, AppSettings.getProxySize(), rotation);
		image.flush();
		write(proxy, getLocalFile());
		write(scale(proxy, AppSettings.getThumbnailSize(), 0), getThumbnailFile());
		thumbnail = null;
	}

	private static BufferedImage scale(BufferedImage image, int max, int rotation) {
		double f = Math.min(1.0, (double) max / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * f)), h = Math.max(1, (int) Math.round(image.getHeight() * f));
		boolean turned = rotation % 180 != 0;
		BufferedImage result = new BufferedImage(turned ? h : w, turned ? w : h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(result.getWidth() / 2.0, result.getHeight() / 2.0);
		g.rotate(Math.toRadians(rotation));
		g.drawImage(image, -w / 2, -h / 2, w, h, null);
		g.dispose();
		return result;
	}

	private static void write(BufferedImage image, File file) throws IOException {
		file.getParentFile().mkdirs();
		if (!ImageIO.write(image, "jpg", file))
			throw new IOException("No JPEG writer for " + file);
	}

	/**
	 * Marks the data changed and, in projects that keep a data file per image, writes it.
	 */
	private void changed() {
		pendingChanges = true;
		if (project.getFileVersion() >= ImageProject.VERSION_1_3)
			saveChanges();
	}

	/**
	 * Writes the image's data file; failures are logged and leave pendingChanges set.
	 */
	public void saveChanges() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element e = doc.createElement("image-data");
			doc.appendChild(e);
			e.appendChild(XmlUtils.createElementNode(doc, "image-name", name));
			e.appendChild(XmlUtils.createElementNode(doc, "image-id", id));
			e.appendChild(XmlUtils.createElementNode(doc, "local-name", localName));
			e.appendChild(XmlUtils.createElementNode(doc, "image-original-file", originalFile.getAbsolutePath()));
			e.appendChild(XmlUtils.createElementNode(doc, "image-import-id", String.valueOf(importId)));
			e.appendChild(XmlUtils.createElementNode(doc, "trash", String.valueOf(trashed)));
			e.appendChild(XmlUtils.createElementNode(doc, "selected", String.valueOf(selected)));
			e.appendChild(XmlUtils.createElementNode(doc, "rotation", String.valueOf(rotation)));
			if (originalSize != null) {
				e.appendChild(XmlUtils.createElementNode(doc, "original-width", String.valueOf(originalSize.width)));
				e.appendChild(XmlUtils.createElementNode(doc, "original-height", String.valueOf(originalSize.height)));
			}
			if (templateCropSetId != null)
				e.appendChild(XmlUtils.createElementNode(doc, "template-crop-set-id", templateCropSetId));
			for (Iterator it = cropMasks.iterator(); it.hasNext();)
				e.appendChild(CropMask.toElement((CropMask) it.next(), doc));
			for (Iterator it = events.iterator(); it.hasNext();)
				e.appendChild(XmlUtils.createElementNode(doc, "event", it.next()));
			File file = getDataFile();
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				((XmlDocument) doc).write(out);
			}
			finally {
				out.close();
			}
			pendingChanges = false;
		}
		catch (Exception ex) {
			System.err.println("Could not save the data of image " + name + ": " + ex);
		}
	}

	public String toString() {
		return name;
	}
}
