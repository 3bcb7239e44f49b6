/*
 * Offers the labs listed by the lab server that the registry does not hold yet, all from within
 * the constructor. It lists them, asks the user to pick one, downloads that lab's catalog zip and
 * installs its lab file, then registers the lab and has the chooser reload and select it. Any
 * failure along the way, in the network or in parsing, ends in an error dialog.
 */
package com.torberel.client;

import com.torberel.utils.AddressLookup;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Downloader;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/**
 * "Find More Labs": lists the labs the server offers that are not installed yet; the chosen lab's
 * catalog is downloaded, its lab file installed in the labs folder, and the chooser selects it.
 */
public class LabFinder {

	/**
	 * A lab list that the finder refreshes and selects in.
	 */
	public interface LabChooser {
		void selectLab(String labId);

		void reloadLabs();
	}

	public LabFinder(ImageMain owner, LabChooser chooser) {
		try {
			ArrayList offered = new ArrayList();
			ArrayList ids = new ArrayList();
			// Each server line is "id|name", so "7|Portrait Lab" gives id "7" and offer "Portrait
			// Lab". Lines without a bar and labs already in the registry are skipped, and ids and
			// offered always grow together, which keeps their indexes aligned.
			for (Iterator it = AddressLookup.request(AppSettings.labServerUrl, "labs", "").iterator(); it.hasNext();) {
				String[] lab = ((String) it.next()).split("\\|", 2);
				if (lab.length == 2 && LabRegistry.getInstance().getLab(lab[0]) == null) {
					ids.add(lab[0]);
					offered.add(lab[1]);
				}
			}
			if (offered.isEmpty()) {
				DialogUtils.showMessage(owner, "No other labs were found.", "Find More Labs", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Object choice = JOptionPane.showInputDialog(owner, "Choose the lab to add:", "Find More Labs",
					JOptionPane.QUESTION_MESSAGE, null, offered.toArray(), offered.get(0));
			if (choice == null)
				return;
			// The chosen name maps back to its id through the shared index of the two lists.
			String labId = (String) ids.get(offered.indexOf(choice));
			File file = install(labId);
			// The file is parsed before anything is registered, so a broken lab file ends in the
			// error dialog with the registry untouched.
			Lab lab = new Lab(XmlUtils.parseXml(file));
			ImageMain.application.loadLab(file.getName());
			LabRegistry.getInstance().getLabs().put(labId, lab);
			chooser.reloadLabs();
			// The list is reloaded first so that the new id is present when it is selected.
			chooser.selectLab(labId);
		}
		catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showMessage(owner, "<html>Could not get the labs from the server:<p>" + e, "Find More Labs", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Copies lab.xml of the lab's catalog zip to labs/<lab-id>.lab.
	 */
	private static File install(String labId) throws Exception {
		File target = new File(AppSettings.getLabsDir(), labId + ".lab");
		target.getParentFile().mkdirs();
		ZipInputStream zip = new ZipInputStream(new URL(Downloader.getServerUrl() + "lid=" + labId).openStream());
		try {
			// Files.copy reads the zip stream only to the end of the current entry, so the target
			// receives exactly lab.xml, replacing any file of that name.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.getName().equals("lab.xml")) {
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					return target;
				}
			}
		}
		finally {
			zip.close();
		}
		// This is reached only when no entry is named lab.xml; the stream is already closed by the
		// finally block.
		throw new java.io.IOException("The lab's catalog has no lab file");
	}
}
