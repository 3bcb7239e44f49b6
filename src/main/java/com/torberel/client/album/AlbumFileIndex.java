package com.torberel.client.album;

import com.torberel.utils.AppSettings;

import java.io.File;
import java.util.HashMap;

/**
 * Loads the album catalog from the company directories of a root
 * directory and writes its xml files.
 */
public class AlbumFileIndex{
	
	/**
	 * Both are static and shared by every instance; each constructor reloads xmlStore and clears
	 * what earlier instances put there.
	 */
	private static AlbumCatalog xmlStore;
	private static XmlWriter xmlWriter;
	//Root directory and path to the xml file
	private String rootDir, xmlPath;
	
	/**
	 * Loads the company directories of the given root directory,
	 * or of the default directory when it is empty.
	 */
	public AlbumFileIndex(String rootDir){
		String fSep = File.separator;
		xmlStore = AlbumCatalog.getInstance();
		if(xmlWriter == null){
			xmlWriter=new XmlWriter();
		}
		// An empty string selects the default directory.
		if(rootDir.equals("")){
			this.rootDir = AppSettings.getAlbumsDir().getAbsolutePath();
		}else{
			this.rootDir = rootDir;
		}
		xmlPath = this.rootDir;
		loadCompanies();
	}
	
	/**
	 * Writes the xml file of the given entry below the root directory
	 * and loads the company directories.
	 */
	public AlbumFileIndex(String rootDir, String key2){
		String fSep = File.separator;
		xmlStore = AlbumCatalog.getInstance();
		if(xmlWriter == null){
			xmlWriter=new XmlWriter();
		}
		if(rootDir == null || rootDir.equals("")){
			this.rootDir = AppSettings.getAlbumsDir().getAbsolutePath();
		}else{
			this.rootDir = rootDir;
		}
		// With key2 "123" the path is rootDir/123/123.XML.
		xmlPath = this.rootDir + fSep + key2 + fSep + key2 + ".XML";
		saveTo(xmlPath);
		loadCompanies();
	}
	
	/*
	 *  Creates Albumcatalog hashmap with the
	 *  keys for each company directory
	 */
	
	private void loadCompanies(){
		String dir = rootDir;
		File path  = new File(dir);
		// listFiles returns null when rootDir is not a readable directory.
		File[] list = (path.listFiles());
		if (list == null) {
			list = new File[0];
		}
		
		xmlStore.clear();
		File newFile;
		HashMap attribs = new HashMap();
		
		for (int i=0; i < list.length; i++) {
			newFile=list[i];
			if (newFile.isDirectory()){
				attribs.put("CompanyName", newFile.getName());
				xmlStore.add(newFile.getName(), attribs);
				// A fresh map for each company so entries do not share one attribute map.
				attribs = new HashMap();
			}
		}
	}
	
	/**
	 * Returns the company name associated with OrderId
	 */
	public String readCompanyName(String orderId){
		String fSep = File.separator;
		xmlStore.load();
		String xmlPath = rootDir + fSep + orderId + fSep + orderId + ".XML";
		saveTo(xmlPath);
		// The CompanyName of the company with the order ID in the file just read; null when the
		// file has no such company.
		String orderName = xmlStore.getCompanyField(orderId, "CompanyName");
		return orderName;
	}
	
	/**
	 * Writes the xml file at the given path.
	 */
	public void saveTo(String xmlPath){
		xmlWriter.write(xmlPath, null);
	}
	
	/**
	 * Writes the xml file of the given catalog key unless the
	 * catalog already holds it.
	 */
	public void saveFile(String key){
		if( xmlStore.contains(key)){
			return;
		}
		else{
				// The order ID is the text before the last underscore, so "123_4" gives "123"; a
				// key with no underscore throws StringIndexOutOfBoundsException.
				String orderID = key.substring(0, key.lastIndexOf("_"));
				String path = XmlWriter.pathPrefix(key);
				xmlWriter.write(path+xmlStore.getAttribute(key, "File"), orderID);
			}
	}
}
