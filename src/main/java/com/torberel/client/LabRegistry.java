package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The labs the program knows: every labs/<lab-id>.lab file, keyed by lab id. An installation
 * made for one lab carries that lab as lab.xml inside lab.zip in the install folder; that lab is
 * the lab info and wins over a lab file with the same id. The demo lab (id "1") ships with the
 * program and is copied into the labs folder when it is missing there.
 */
public class LabRegistry {

	private static final String DEMO_LAB = "1.lab";

	private static LabRegistry instance = null;

	private Map labs = new LinkedHashMap();

	private Lab labInfo = null;

	public static synchronized LabRegistry getInstance() {
		if (instance == null)
			instance = new LabRegistry();
		return instance;
	}

	private LabRegistry() {
		File dir = AppSettings.getLabsDir();
		installDemoLab(dir);
		try {
			Document doc = readLabInfo();
			if (doc != null) {
				labInfo = new Lab(doc);
				labs.put(labInfo.getLabId(), labInfo);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].getName().endsWith(".lab"))
				continue;
			try {
				Lab lab = new Lab(XmlUtils.parseXml(files[i]));
				if (lab.getLabId() != null && !labs.containsKey(lab.getLabId()))
					labs.put(lab.getLabId(), lab);
			}
			catch (Exception e) {
				System.err.println("Invalid lab file " + files[i] + ": " + e);
			}
		}
	}

	/**
	 * Reads the labs folder again, e.g. after a lab file was written there.
	 */
	public static synchronized void reload() {
		instance = new LabRegistry();
	}

	private static void installDemoLab(File dir) {
		File target = new File(dir, DEMO_LAB);
		if (target.exists())
			return;
		try {
			dir.mkdirs();
			InputStream in = LabRegistry.class.getResourceAsStream("/labs/" + DEMO_LAB);
			try {
				Files.copy(in, target.toPath());
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			System.err.println("Could not install the demo lab: " + e);
		}
	}

	/**
	 * lab.xml of the install folder's lab.zip, or null without one.
	 */
	private static Document readLabInfo() throws Exception {
		File zip = new File(AppSettings.getInstallDir(), "lab.zip");
		if (!zip.exists())
			return null;
		ZipFile zf = new ZipFile(zip);
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zf.getInputStream(zf.getEntry("lab.xml")));
		}
		finally {
			zf.close();
		}
	}

	/**
	 * Lab id -> Lab, in load order.
	 */
	public Map getLabs() {
		return labs;
	}

	public ArrayList getLabList() {
		return new ArrayList(labs.values());
	}

	public Lab getLab(String labId) {
		return (Lab) labs.get(labId);
	}

	public boolean hasLabInfo() {
		return labInfo != null;
	}

	public boolean lacksLabInfo() {
		return !hasLabInfo();
	}

	public Lab getLabInfo() {
		return labInfo;
	}

	/**
	 * A fresh copy of the lab's file, to be written elsewhere.
	 */
	public Document loadLabDocument(String labId) throws Exception {
		if (labInfo != null && labInfo.getLabId().equals(labId))
			return readLabInfo();
		return XmlUtils.parseXml(new File(AppSettings.getLabsDir(), labId + ".lab"));
	}
}
