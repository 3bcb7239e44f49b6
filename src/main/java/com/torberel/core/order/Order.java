/*
 * Builds a folio order on disk for one project. The constructor fixes an order folder under the
 * project's "Folio Orders" directory and a zip of the same name beside it; inspectImages and
 * checkLayout test the layout first, and submit copies the images, calls layout.load on the
 * folder, writes order.xml, zips the folder and may upload the zip. discard removes both folder
 * and zip, and a stopped ProgressView ends the loops early.
 */
package com.torberel.core.order;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.core.TorbeRelException;
import com.torberel.core.design.FolioDesign;
import com.torberel.core.design.FolioLayout;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.Workspace;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.order.UploadThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A folio order: the page documents of a layout and the images they show, gathered in a folder
 * of the project and packed into one zip file beside it, which upload mode sends to the lab.
 */
public class Order {
	private String key;
	private String notes;
	private File folder;
	private File file;

	public Order(String key, String prefix, String notes, TemplateEditor editor, StudioProject studio)
			throws TorbeRelException {
		this.key = key;
		this.notes = notes;
		// With prefix "F" and key "12" the folder is Folio Orders/F12 and the file Folio
		// Orders/F12.zip.
		folder = new File(new File(studio.getProjectDir(), "Folio Orders"), prefix + key);
		file = new File(folder.getParentFile(), prefix + key + ".zip");
		// mkdirs returns false when the folder already exists, so reusing a prefix and key whose
		// folder is still on disk throws here.
		if (!folder.mkdirs())
			throw new TorbeRelException("Could not create the order folder " + folder);
	}

	public String getKey() {
		return key;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Checks that every image of the layout has its local file.
	 */
	public boolean inspectImages(ProgressView prog, FolioLayout layout, FolioDesign design) {
		int i = 0;
		for (Iterator it = layout.iterateItems(); prog.isRunning() && it.hasNext();) {
			ImageItem item = (ImageItem) it.next();
			prog.setProgressText(item.getName());
			File f = item.getLocalFile();
			// Progress counts only images whose local file exists; the loop ends once the view
			// stops running, and that running state is the result.
			if (prog.updateRunning(f != null && f.exists()))
				prog.updateProgress(++i);
			else
				prog.showStatus("Image file missing: " + item.getName());
		}
		return prog.isRunning();
	}

	public boolean checkLayout(FolioLayout layout) {
		// True only for a finished layout that names at least one design.
		return layout.isDone() && layout.getDesignNames().hasNext();
	}

	public void addDocument(ProgressView prog, FolioLayout layout, String name, Document doc) throws IOException {
		prog.setProgressText(name);
		OutputStream out = new FileOutputStream(new File(folder, name + ".xml"));
		try {
			((XmlDocument) doc).write(out);
		} finally {
			out.close();
		}
		prog.updateProgress(prog.getProgressValue() + 1);
	}

	public void addImage(ProgressView prog, FolioLayout layout, ImageItem item) throws IOException {
		prog.setProgressText(item.getName());
		File images = new File(folder, "images");
		// The images folder is made on demand; mkdir's result is ignored because it is false when
		// the folder already exists. Items whose local files share a name map to the same target
		// path.
		images.mkdir();
		FileUtils.copyFile(item.getLocalFile(), new File(images, item.getLocalFile().getName()));
	}

	/**
	 * Writes the layout and the order notes, adds the images, packs the folder into the order
	 * file and, in upload mode, uploads it to the current lab.
	 */
	public boolean submit(ProgressView prog, FolioLayout layout, FolioDesign design) throws IOException {
		prog.showStatus("Creating order - writing order file");
		for (Iterator it = layout.iterateItems(); prog.isRunning() && it.hasNext();)
			addImage(prog, layout, (ImageItem) it.next());
		// Images are copied before the layout is loaded into the folder; a cancel during copying
		// or a failed load returns false and leaves the copied files in place for discard.
		if (!prog.isRunning() || !layout.load(folder))
			return false;
		XmlWriter writer = new XmlWriter(new File(folder, "order.xml"));
		AttributesImpl attr = new AttributesImpl();
		attr.addAttribute(null, "iden", "iden", null, key);
		attr.addAttribute(null, "name", "name", null, writer.urlEncode(layout.getName()));
		writer.writeDeclaration();
		writer.startElement("folio-order", attr);
		// A null notes value becomes an empty element rather than being skipped.
		writer.writeElement("notes", notes == null ? "" : writer.urlEncode(notes), null);
		attr.clear();
		addAttribute(attr, writer, "name", layout.getDescription());
		addAttribute(attr, writer, "address1", layout.getCreated());
		addAttribute(attr, writer, "address2", layout.getModified());
		addAttribute(attr, writer, "city", layout.getAuthor());
		addAttribute(attr, writer, "state", layout.getNotes());
		addAttribute(attr, writer, "zip", layout.getStatus());
		writer.writeEmptyElement("ship-to", attr);
		writer.endElement("folio-order");
		writer.close();
		FileUtils.zipFolder(folder, file);
		// The size limit is checked on the finished zip, so an oversized order still leaves the
		// zip on disk.
		if (file.length() > layout.getExpiry()) {
			prog.showStatus("The order is larger than the maximum file size.");
			return false;
		}
		if (layout.isUploadMode())
			return new UploadThread(ImageMain.instance.getCurrentLab(), prog.getParentFrame(), file).upload();
		return true;
	}

	public void discard() {
		Workspace.deleteRecursively(folder);
		file.delete();
	}

	private static void addAttribute(AttributesImpl attr, XmlWriter writer, String name, String value) {
		// Null values are written as empty attributes, so each ship-to attribute is present.
		attr.addAttribute(null, name, name, null, value == null ? "" : writer.urlEncode(value));
	}
}
