package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Sends image groups of a project to a web album on the online-services server, one image at a
 * time through ImageUploader (the group name is the image's classification), on its own thread.
 * With cropping, the crop mask each image goes up with is kept in the project for the orders
 * that come back (MaskLoader).
 */
public class AlbumUploader implements Runnable {

	private ImageProject project;
	private String albumId;
	private StorefrontHelpPanel panel;
	private ArrayList uploadsInProgress;
	private List groups = new ArrayList();
	private boolean withCrop;

	/** groupNames: the names joined by "|*|", or "no_groups_selected". */
	public AlbumUploader(ImageProject project, String groupNames, String albumId, String photographerId, StorefrontHelpPanel panel, ArrayList uploadsInProgress, String quality, String sharpen) {
		this(project, albumId, photographerId, panel, uploadsInProgress);
		for (String name : groupNames.split("\\|\\*\\|")) {
			if (project.findGroupByName(name) != null) {
				groups.add(project.findGroupByName(name));
			}
		}
	}

	public AlbumUploader(ImageProject project, String albumId, String photographerId, StorefrontHelpPanel panel, ArrayList uploadsInProgress) {
		this.project = project;
		this.albumId = albumId;
		this.panel = panel;
		this.uploadsInProgress = uploadsInProgress;
	}

	public List getGroups() {
		return groups;
	}

	/** Sends the chosen groups; with none chosen there is nothing to send. */
	public void uploadChanges(boolean noGroups, boolean withCrop, boolean withWatermark) {
		if (noGroups) {
			groups.clear();
		}
		this.withCrop = withCrop;
		start();
	}

	/** Sends the project's images for a demo storefront. */
	public void uploadPreview() {
		groups.add(project.getAllImagesGroup());
		start();
	}

	private void start() {
		synchronized (uploadsInProgress) {
			uploadsInProgress.add(albumId);
		}
		new Thread(this, "Album upload " + albumId).start();
	}

	public void run() {
		String message = "The images are in your web album.";
		try {
			for (int g = 0; g < groups.size(); g++) {
				ImageGroup group = (ImageGroup) groups.get(g);
				ArrayList images = new ArrayList(group.getImages());
				for (int i = 0; i < images.size(); i++) {
					ImageItem image = (ImageItem) images.get(i);
					if (ImageUploader.maxImagesReached.equals(ImageUploader.uploadImage(image, albumId, group.getName()))) {
						message = "The web album holds no more images; " + image.getName() + " and the images after it were not sent.";
						return;
					}
					saveMask(image);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = "The upload stopped: " + e;
		} finally {
			synchronized (uploadsInProgress) {
				uploadsInProgress.remove(albumId);
			}
			DialogUtils.showMessage(panel, message, "Web Album Upload", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void saveMask(ImageItem image) throws Exception {
		CropMask mask = withCrop ? image.getCropMaskFor(project.getCurrentOrder()) : null;
		File file = MaskLoader.maskFile(albumId, image, project.getProjectDir());
		if (mask == null) {
			file.delete();
			return;
		}
		file.getParentFile().mkdirs();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(CropMask.toElement(mask, doc));
		OutputStream out = new FileOutputStream(file);
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} finally {
			out.close();
		}
	}
}
