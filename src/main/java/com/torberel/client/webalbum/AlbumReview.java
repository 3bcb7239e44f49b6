package com.torberel.client.webalbum;

import com.torberel.utils.XmlUtils;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that is used to manage the local and remote album
 * IDs and the album type.
 */
public class AlbumReview {

    /**
     * Values for the album type field.
     */
    public static final String MATTED_ALBUM = "mattedalbum";
    public static final String LIGHT_TABLE_GROUP = "lighttablegroup";
    
	/**
	 * Local album name tag
	 */
	private static final String LOCAL_ALBUM_NAME_TAG = "local-album-name";
	
	/**
	 * Remote album ID tag
	 */
	private static final String REMOTE_ALBUM_ID_TAG = "remote-album-id";

	/**
	 * Album type tag
	 */
	private static final String ALBUM_TYPE_TAG = "album-type";
	
	/**
	 * Album review tag
	 */
	private static final String ALBUM_REVIEW_TAG = "album-review";
	
	private String localAlbumName = null; 
	private String remoteAlbumId = null;
	private String albumType = null;
	
	
	/**
	 * Read the settings from an album review element. The values are only
	 * taken when all of them are present.
	 */
	public AlbumReview(Document doc, Element albumReviewElement) {
	    String localName = XmlUtils.getElementText(albumReviewElement, LOCAL_ALBUM_NAME_TAG);
	    String remoteId = XmlUtils.getElementText(albumReviewElement, REMOTE_ALBUM_ID_TAG);
	    String type = XmlUtils.getElementText(albumReviewElement, ALBUM_TYPE_TAG);
	    
	    
	    // All three values must be present and non-empty. If any one is missing, all three stay
	    // null.
	    if (localName != null && !"".equals(localName) 
	    	&& remoteId != null && !"".equals(remoteId) 
	    	&& type != null && !"".equals(type)) {
			localAlbumName = localName;
	 		remoteAlbumId = remoteId;
			albumType = type;	    	
	    }
	}
	
	/**
	 * Constructor
	 */
	public AlbumReview(String localName, String remoteId, String type) {
		localAlbumName = localName;
		remoteAlbumId = remoteId;
		albumType = type;
	}

	/**
	 * @return The local album name, or null if not set
	 */
	public String getLocalAlbumName() {
		// An empty string is reported as null, the same as an unset value.
		if (localAlbumName != null && !"".equals(localAlbumName)) {
			return localAlbumName;
		}
		
		return null;
	}

	/**
	 * @return The remote album ID, or null if not set
	 */
	public String getRemoteAlbumId() {
		if (remoteAlbumId != null && !"".equals(remoteAlbumId)) {
			return remoteAlbumId;
		}
		
		return null;
	}

	/**
	 * @return The type of album, or null if not set
	 */
	public String getAlbumType() {
		if (albumType != null && !"".equals(albumType)) {
			return albumType;
		}
		
		return null;
	}

	
	/**
	 * Write the album review settings into the given parent element
	 */
	public void writeXml(Document doc, Element parentElement)
	throws ParserConfigurationException {
	    // The element is always written. Its children are written only when none of the three
	    // values is null. Empty strings are written, but reading them back leaves all three null.
	    Element albumElement = doc.createElement(ALBUM_REVIEW_TAG);
	    parentElement.appendChild(albumElement);
	    
	    if (localAlbumName != null && remoteAlbumId != null && albumType != null) {
		    albumElement.appendChild(
		    		XmlUtils.createElementNode(
		    				doc, LOCAL_ALBUM_NAME_TAG, localAlbumName));
		    albumElement.appendChild(
		    		XmlUtils.createElementNode(
		    				doc, REMOTE_ALBUM_ID_TAG, remoteAlbumId));
		    albumElement.appendChild(
		    		XmlUtils.createElementNode(
		    				doc, ALBUM_TYPE_TAG, albumType));
	    }
	}
	
	
}
