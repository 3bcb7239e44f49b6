package com.torberel.utils.order;

import com.torberel.client.album.AlbumPanel2;
import com.torberel.client.album.AlbumStorage;
import com.torberel.utils.XmlUtils;

import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an album for the order file: its settings as the album file holds them, and the name of
 * each image placed in it.
 */
public class AlbumXmlWriter {

	public Element toElement(AlbumPanel2 album, Document doc) throws ParserConfigurationException {
		Element element = (Element) doc.importNode(AlbumStorage.buildAlbumDocument(album.getAlbumInfo()).getDocumentElement(), true);
		for (Iterator it = album.getUsedImageKeys().iterator(); it.hasNext();) {
			String key = (String) it.next();
			element.appendChild(XmlUtils.createElementNode(doc, AlbumStorage.imageElement, album.mainFrame.getCurrentProject().getImageByKey(key).getName()));
		}
		return element;
	}
}
