package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.group.AlbumImageGroup;
import com.torberel.client.group.ImageGroup;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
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
public class ImageItem implements Comparable {

	/**
	 * Properties the images can be sorted by, after their name.
	 */
	public static final String[] SORT_PROPERTY_KEYS = {"file-date", "import-id"};

	/**
	 * Names the preferences show for SORT_PROPERTY_KEYS.
	 */
	public static final String[] SORT_PROPERTY_NAMES = {"File Date", "Import Order"};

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
	private final CropListeners listeners = new CropListeners();
	private CropMask lockedMask = null;
	private HashMap attributes = new HashMap();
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
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++)
			attributes.put(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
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
	 * An image exported by Lightroom: the high-res file is the original, the low-res copy and the
	 * thumbnail are taken into the project as they are.
	 */
	public ImageItem(ImageProject project, long importId, String name, File highRes, File lowRes, File thumbnail) throws IOException {
		this(project.getProjectDir(), name, highRes, importId, project);
		getLocalFile().getParentFile().mkdirs();
		getThumbnailFile().getParentFile().mkdirs();
		FileUtils.copyFile(lowRes, getLocalFile());
		FileUtils.copyFile(thumbnail, getThumbnailFile());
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

	public void setName(String name) {
		this.name = name;
		changed();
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

	public String getFileName() {
		return originalFile.getName();
	}

	/**
	 * Whether the original is where the project last saw it.
	 */
	public boolean isLocated() {
		return originalFile.exists();
	}

	/**
	 * Whether the project's copy is scaled from an original kept elsewhere (older projects hold
	 * only their own copy).
	 */
	public boolean isScaled() {
		return !originalFile.equals(getLocalFile());
	}

	/**
	 * Whether the project is opened from another computer, so its files are reached over the
	 * network.
	 */
	public boolean isRemote() {
		return AppSettings.isRemote();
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

	public void setOriginalSize(Dimension size) {
		originalSize = new Dimension(size);
		changed();
	}

	/**
	 * Sets the size as shown, the original's turned by the rotation.
	 */
	public void setDisplaySize(Dimension size) {
		setOriginalSize(rotation % 180 == 0 ? size : new Dimension(size.height, size.width));
	}

	/**
	 * The local copy's pixel size: the size as shown, at most the proxy size on its longer side.
	 */
	public Dimension getReducedSize() {
		Dimension d = getRotatedSize();
		double f = Math.min(1.0, (double) AppSettings.getProxySize() / Math.max(d.width, d.height));
		return new Dimension((int) Math.round(d.width * f), (int) Math.round(d.height * f));
	}

	/**
	 * Width over height as shown.
	 */
	public double getAspectRatio() {
		Dimension d = getRotatedSize();
		return d.height == 0 ? 0 : (double) d.width / d.height;
	}

	/**
	 * The largest size of the image's shape that fits in the box.
	 */
	public Dimension getScaledSize(Dimension box) {
		double ratio = getAspectRatio();
		if (box.width / ratio <= box.height)
			return new Dimension(box.width, (int) Math.round(box.width / ratio));
		return new Dimension((int) Math.round(box.height * ratio), box.height);
	}

	/**
	 * Degrees clockwise, a multiple of 90.
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Turns the image a quarter clockwise, or back, and makes its local copy and thumbnail again.
	 */
	public void rotate(boolean clockwise) {
		int turn = clockwise ? 90 : 270;
		rotation = (rotation + turn) % 360;
		if (isScaled())
			refreshImage();
		else
			turnLocalCopy(turn);
		changed();
	}

	/**
	 * Turns the local copy, which is its own original, by the given degrees and makes the
	 * thumbnail again; failures are logged.
	 */
	private void turnLocalCopy(int turn) {
		try {
			BufferedImage image = ImageIO.read(getLocalFile());
			if (image == null)
				throw new IOException("Not a readable image: " + getLocalFile());
			BufferedImage turned = scale(image, Math.max(image.getWidth(), image.getHeight()), turn);
			write(turned, getLocalFile());
			write(scale(turned, AppSettings.getThumbnailSize(), 0), getThumbnailFile());
			thumbnail = null;
		}
		catch (IOException e) {
			System.err.println("Could not reload image " + name + ": " + e);
		}
	}

	/**
	 * The part of the local copy that the crop takes.
	 */
	public BufferedImage render(CropMask mask) {
		BufferedImage image = getLowResImage();
		if (image == null)
			return null;
		Rectangle2D b = mask.getBounds();
		return ImageScaler.crop(image, new Rectangle((int) (b.getX() * image.getWidth()), (int) (b.getY() * image.getHeight()),
				(int) (b.getWidth() * image.getWidth()), (int) (b.getHeight() * image.getHeight())));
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
	 * The crops the order has prints of.
	 */
	public ArrayList getCropMasksFor(LabOrder order) {
		ArrayList result = new ArrayList();
		for (Iterator it = cropMasks.iterator(); it.hasNext();) {
			CropMask mask = (CropMask) it.next();
			if (order.hasCrop(this, mask))
				result.add(mask);
		}
		return result;
	}

	/**
	 * The first crop the order has prints of, else the first crop; null without crops.
	 */
	public CropMask getCropMaskFor(LabOrder order) {
		ArrayList ordered = getCropMasksFor(order);
		if (!ordered.isEmpty())
			return (CropMask) ordered.get(0);
		return cropMasks.isEmpty() ? null : (CropMask) cropMasks.get(0);
	}

	public void addCropMask(CropMask mask) {
		addCropMask(mask, true);
	}

	/**
	 * Without save the image's data is written by the next saveChanges.
	 */
	public void addCropMask(CropMask mask, boolean save) {
		cropMasks.add(mask);
		if (save)
			changed();
		else
			pendingChanges = true;
	}

	/**
	 * Puts the mask in place of the crop of the same name, or adds it.
	 */
	public void replaceCropMask(CropMask mask) {
		for (int i = 0; i < cropMasks.size(); i++) {
			if (((CropMask) cropMasks.get(i)).getName().equals(mask.getName())) {
				cropMasks.set(i, mask);
				changed();
				return;
			}
		}
		addCropMask(mask);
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
	 * The largest crop of the default print shape (width over height, -1 for the whole image) in
	 * the image's orientation.
	 */
	public CropMask createDefaultMask(double aspect) {
		Dimension d = getRotatedSize();
		Rectangle2D.Double whole = new Rectangle2D.Double(0, 0, 1, 1);
		int cropType = aspect == 1 ? 3 : d.width >= d.height ? 1 : 2;
		return new CropMask(aspect < 0 ? whole : (Rectangle2D.Double) CropMask.fitCropRect(whole, aspect, d), cropType, 0);
	}

	/**
	 * A new crop named for a print size: the largest of the size's shape (width over height),
	 * landscape or upright, in the middle of the image.
	 */
	public CropMask createCropMask(String name, int type, double aspect, boolean landscape) {
		Rectangle2D.Double whole = new Rectangle2D.Double(0, 0, 1, 1);
		Rectangle2D r = landscape ? CropMask.computeLandscapeBounds(whole, aspect, getRotatedSize()) : CropMask.computePortraitBounds(whole, aspect, getRotatedSize());
		return new CropMask(name, aspect == 1 ? 3 : landscape ? 1 : 2, type, r);
	}

	/**
	 * Marks the crop a batch order made: while the image holds it, the image keeps its groups and
	 * stays out of the trash. The image takes it into its crops.
	 */
	public void lockMask(CropMask mask) {
		addCropMask(mask, false);
		lockedMask = mask;
	}

	public boolean isLocked() {
		return lockedMask != null && cropMasks.contains(lockedMask);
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
	 * Read from the thumbnail file; a blank one of the image's shape until the import queue has
	 * made it.
	 */
	public BufferedImage getThumbnail() {
		if (thumbnail == null) {
			try {
				thumbnail = ImageIO.read(getThumbnailFile());
			}
			catch (IOException e) {
				Dimension d = getOriginalSize();
				double f = (double) AppSettings.getThumbnailSize() / Math.max(1, Math.max(d.width, d.height));
				return new BufferedImage(Math.max(1, (int) (d.width * f)), Math.max(1, (int) (d.height * f)), BufferedImage.TYPE_INT_RGB);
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
	 * The original turned by the rotation, else the local copy.
	 */
	public BufferedImage getHighResImage() {
		try {
			BufferedImage image = ImageIO.read(originalFile);
			if (image != null)
				return rotation == 0 ? image : scale(image, Math.max(image.getWidth(), image.getHeight()), rotation);
		}
		catch (IOException e) {
		}
		return getLowResImage();
	}

	/**
	 * The crop's part of the original (all of it without a crop).
	 */
	public BufferedImage renderHighRes(CropMask mask) {
		return crop(getHighResImage(), mask);
	}

	/**
	 * The crop's part of the local copy.
	 */
	public BufferedImage renderLowRes(CropMask mask) {
		return crop(getLowResImage(), mask);
	}

	private static BufferedImage crop(BufferedImage image, CropMask mask) {
		if (image == null || mask == null)
			return image;
		java.awt.Rectangle r = mask.getBoundsFor(new Dimension(image.getWidth(), image.getHeight())).getBounds().intersection(new java.awt.Rectangle(image.getWidth(), image.getHeight()));
		return r.isEmpty() ? image : image.getSubimage(r.x, r.y, r.width, r.height);
	}

	/**
	 * Makes the local copy and thumbnail again from the original; failures are logged.
	 */
	public void refreshImage() {
		try {
			reloadImage();
		}
		catch (IOException e) {
			System.err.println("Could not reload image " + name + ": " + e);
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
		setImage(image);
		image.flush();
	}

	/**
	 * Makes the local copy and thumbnail from the given original image, such as one just edited.
	 */
	public void setImage(BufferedImage image) throws IOException {
		originalSize = new Dimension(image.getWidth(), image.getHeight());
		BufferedImage proxy = scale(image, AppSettings.getProxySize(), rotation);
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
			writeXml(doc, e);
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
			for (Iterator it = new ArrayList(listeners.list).iterator(); it.hasNext();) {
				CropMask.CropSetSavedNotify l = (CropMask.CropSetSavedNotify) it.next();
				for (Iterator m = cropMasks.iterator(); m.hasNext();)
					l.onCropSetSaved(name, (CropMask) m.next());
			}
		}
		catch (Exception ex) {
			System.err.println("Could not save the data of image " + name + ": " + ex);
		}
	}

	/**
	 * Those told of each crop when the image's data is saved.
	 */
	public CropListeners getListeners() {
		return listeners;
	}

	public static class CropListeners {
		private ArrayList list = new ArrayList();

		public void addListener(CropMask.CropSetSavedNotify listener) {
			if (!list.contains(listener))
				list.add(listener);
		}

		public void removeListener(CropMask.CropSetSavedNotify listener) {
			list.remove(listener);
		}
	}

	/**
	 * Adds the image's data to the element, the form the Element constructor reads.
	 */
	public void writeXml(Document doc, Element e) {
		for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			e.setAttribute(key, (String) attributes.get(key));
		}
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
	}

	/**
	 * The attributes of the image's data element, kept as read.
	 */
	public HashMap getAttributes() {
		return attributes;
	}

	public String toString() {
		return name;
	}

	/**
	 * By name, as the light table sorts by image name.
	 */
	public int compareTo(Object o) {
		return new StringUtils.CompareStrings().compare(name, ((ImageItem) o).name);
	}
}
