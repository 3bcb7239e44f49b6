/*
 * Holds a named, ordered list of images, tells registered listeners after each change, and saves
 * to or loads from XML. Groups can be linked in pairs as mutually exclusive: adding an image here
 * removes it from every linked group. When built from XML, linked group names are only stored as
 * pending, and resolvePendingMutexGroups must be called once the client can look groups up by
 * name. Equality and ordering go by name alone, which is also how the TreeSet of linked groups
 * tells groups apart.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;
import com.torberel.utils.StringUtils.CompareStrings;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ImageGroup implements Comparable, Named {
	/**
	 * Element names read by the XML constructor and loadFile and written by toXml, plus fixed
	 * names of special groups.
	 */
	public static final String ALL_IMAGES_NAME = "All Images",
		TRASH_NAME = "Trash",
		UNGROUPED_NAME = "Ungrouped",
		ORDERED_NAME = "Ordered Images",
		LAST_ACCESSED_KEY = "LastAccessedGroup",
		COMPOSITE_NAME = "Composite Images",
		ROOT_TAG = "lab-prints-group",
		IMAGE_LIST_TAG = "image-list",
		IMAGE_NAME_TAG = "image-name",
		GROUP_NAME_TAG = "image-group-name",
		MUTEX_GROUPS_TAG = "mutex-groups",
		MUTEX_TAG = "mutex";
	public static final int NO_FLAGS = 0;

	public boolean dirty = false;
	/**
	 * Guarded by its own monitor in add, remove and notify.
	 */
	private ArrayList listeners = new ArrayList();
	protected ImageProject client;

	/**
	 * May hold null entries where insertImage padded past the end; getImageNames, getDesignImages
	 * and toXml skip them.
	 */
	protected ArrayList images = null;
	private String name = null;	
	/**
	 * Groups that lose an image whenever this group gains it; linkGroups keeps the relation
	 * symmetric.
	 */
	private Set linkedGroups = new TreeSet();
	/**
	 * Names read from XML, turned into linkedGroups by resolvePendingMutexGroups.
	 */
	private Set pendingMutexNames = new TreeSet();
	

 	/**
 	 * Parses the file and builds the group through the Document constructor; parse errors
 	 * propagate to the caller.
 	 */
 	public ImageGroup(File f, ImageProject client) throws Exception {
	    this(XmlUtils.parseXml(f), client);
	}

	public ImageGroup( String name, ImageProject client) {
		this(name, client, 5);
	}

	public ImageGroup( String name, ImageProject client, int initialCapacity) {	
		this.name = name;
		this.client = client;
		
		images = new ArrayList( initialCapacity);
	}

	/**
	 * Reads the group name from the root element and images from every image-name element in
	 * document order. Keys the client cannot resolve give null and are skipped by insertImage, as
	 * are duplicates in the base class. Expects the document's first child to be the root element.
	 */
	public ImageGroup( Document xmlDoc, ImageProject client) {
		this.client = client;
		images = new ArrayList();
		
		Element rootElement = (Element)xmlDoc.getFirstChild();
		name = XmlUtils.getElementText( rootElement, GROUP_NAME_TAG);
		NodeList imageNameList = xmlDoc.getElementsByTagName( "image-name");
		
		for( int i = 0; i < imageNameList.getLength(); i++) {
			ImageItem item = client.getImageByKey(
					XmlUtils.getText( (Element)imageNameList.item( i)));
			// No links exist yet, so adding here removes nothing elsewhere.
			addImage( item);
		}

		NodeList mutexList = xmlDoc.getElementsByTagName( MUTEX_TAG);

		for( int i = 0; i < mutexList.getLength(); i++) {
			Element mutexElement = (Element)mutexList.item( i);
			pendingMutexNames.add( XmlUtils.getText( mutexElement));
		}
		
		this.client = client;
	}
	
	/**
	 * Holds the listener lock for the whole pass, so add and remove calls from other threads wait
	 * until every listener has run.
	 */
	public void notifyListeners() {
	    synchronized( listeners) {
	        Iterator itr = listeners.iterator();
	        
	        while( itr.hasNext())
	            ((ImageGroupListener)itr.next()).onGroupChanged( this);
	    }
	}
	
	public void addListener( ImageGroupListener listener) {
	    synchronized( listeners) {
	        listeners.add( listener);
	    }
	}

	public void removeListener( ImageGroupListener listener) {
	    synchronized( listeners) {
	        listeners.remove( listener);
	    }
	}
	
	public boolean hasListener( ImageGroupListener listener) {
	    return listeners.contains( listener);
	}
	
	/**
	 * Replaces the image list with the images named in the file, skipping unknown keys, then
	 * notifies once. Unlike the XML constructor it does not check for duplicates or re-read mutex
	 * names. A missing file is ignored, and a file that fails to parse is reported and leaves the
	 * group as it was.
	 */
	public void loadFile( File f, ImageProject client) {
		if( !f.exists())
			return;

		try {
			Document tmpDoc = XmlUtils.parseXml( f);
			Element tmpElem = (Element)tmpDoc.getFirstChild();
			name = XmlUtils.getElementText( tmpElem, GROUP_NAME_TAG);

			NodeList imageNameList = tmpDoc.getElementsByTagName( "image-name");
			ArrayList tmpArray = new ArrayList();
			
			for(int i = 0; i < imageNameList.getLength(); i++) {
		    	ImageItem item = client.getImageByKey(XmlUtils.getText( (Element)imageNameList.item( i)));
					if( item != null) 
						tmpArray.add(item);
			}
					    				
				// Assigns a new list, so a list obtained earlier from getImages no longer reflects
				// this group.
				images= tmpArray;
				notifyListeners();
			
			
		} catch( IOException e) { e.printStackTrace();
		} catch( ParserConfigurationException e) { e.printStackTrace();
		} catch( SAXException e) { e.printStackTrace(); }
	}

	public boolean isReadOnly() {
		return false;
	}
	
	public boolean isOrdered() {
		return false;
	}
	
	/**
	 * Adds or removes the link on both groups so the relation stays symmetric.
	 */
	public static void linkGroups( ImageGroup group01, ImageGroup group02, boolean setMutex) {
		if( setMutex) {
			group01.linkedGroups.add( group02);
			group02.linkedGroups.add( group01);
		} else {
			group01.linkedGroups.remove( group02);
			group02.linkedGroups.remove( group01);
		}
	}
	
	public boolean isLinkedWith( ImageGroup group) {
		return linkedGroups.contains( group);
	}
	
	public boolean hasLinkedGroups() {
		if( linkedGroups.size() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Looks up each pending name on the client and links it one way; the other group links back
	 * when it resolves its own names, since toXml writes both sides. Each name must resolve to a
	 * group, as the TreeSet cannot hold null. Clearing the pending set means a second call adds
	 * nothing.
	 */
	public void resolvePendingMutexGroups() {
		Iterator mutexItr = pendingMutexNames.iterator();
		
		while( mutexItr.hasNext()) {
			linkedGroups.add( client.findGroupByName( (String)mutexItr.next()));
		}
		
		pendingMutexNames.clear();
	}

	/**
	 * Appends each image not already present, notifies once if any was added, then removes the
	 * whole array from each linked group; canInsertImage is not consulted here.
	 */
	public void addImages( ImageItem[] iDataArray) {
		boolean notify = false;
		
		for( int i = 0; i < iDataArray.length; i++) {
		    synchronized(images) {
			    if( !containsImage( iDataArray[ i])) {
					images.add( iDataArray[ i]);
					notify = true;
				}
		    }
		}
		
		if( notify) {
		    notifyListeners();
		    Iterator itr = linkedGroups.iterator();
		    ImageGroup nextGroup;
		    
		    while( itr.hasNext()) {
		        nextGroup = (ImageGroup)itr.next();
		        nextGroup.removeImages( iDataArray);
		    }
		}
	}

	public void addImage( ImageItem iData) {
	    addImage( iData, true);
	}

	public void addImage( ImageItem iData, boolean notify) {
	    insertImage( iData, notify, images.size());
	}

	/**
	 * Skipped for null or when canInsertImage refuses. An index past the end pads with nulls: with
	 * two images and index 5, nulls go at 2, 3 and 4 and the image at 5; a negative index makes
	 * ArrayList throw. The image is then removed from every linked group, each of which notifies
	 * its own listeners.
	 */
	public void insertImage( ImageItem iData, boolean notify, int index) {
	    if( iData == null || !canInsertImage( iData, index))
	        return;
	 
	    if( index > images.size())
	        for( int i = images.size(); i < index; i++)
	            images.add( i, null);
	    
	    images.add( index, iData);
	    
	    Iterator itr = linkedGroups.iterator();
	    
	    while( itr.hasNext())
	        ((ImageGroup)itr.next()).removeImage( iData);
	    
	    if( notify)
	        notifyListeners();
	}
	
	/**
	 * Base rule is no duplicates; subclasses may override to allow them.
	 */
	protected boolean canInsertImage( ImageItem iData, int index) {
	    return !containsImage( iData);
	}
	
	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Sorts in place with CompareImages; Collections.sort is stable, so entries that compare equal
	 * keep their current order.
	 */
	public void sortImages( int sortFlag, int descending) {
		Comparator sortComparator = new CompareImages( sortFlag, descending);
		Collections.sort( images, sortComparator);
		notifyListeners();
	}

	/**
	 * Removes each listed image that is present and notifies once only if something was removed;
	 * linked groups are not touched and a null array is ignored.
	 */
	public void removeImages( ImageItem[] iDataArray) {
	    if( iDataArray == null)
	        return;
		boolean notify = false;
		
		for( int i = 0; i < iDataArray.length; i++) {
		    synchronized(images) {
			    if( containsImage( iDataArray[ i])) {
					images.remove( iDataArray[ i]);
					notify = true;
				}
		    }
		}
		
		if( notify) {
		    notifyListeners();
		}
	}
		
	public void removeImage( ImageItem iData) {
	    removeImage( iData, true);
	}
	
	/**
	 * Removes the first occurrence only; listeners are notified when asked even if nothing was
	 * removed.
	 */
	public void removeImage( ImageItem iData, boolean notify) {
		images.remove( iData);
		
		if( notify) {
		    notifyListeners();
		}
	}
	
	public boolean containsImage( ImageItem iData) {
	    synchronized( images) {
	        return images.contains( iData);
	    }
	}
	
	/**
	 * Image names in list order, skipping null padding entries.
	 */
	public ArrayList getImageNames() {
		ArrayList tmpList = new ArrayList();
		String tmpName = null;
		
		Iterator itr = images.iterator();
		
		while( itr.hasNext()) {
		    ImageItem item = (ImageItem)itr.next();
			if( item != null) {
				tmpName = item.getImageName();
				tmpList.add( tmpName);
			}
		}

		return tmpList;
	}

	/**
	 * The live list, not a copy; changes made through it notify nobody.
	 */
	public ArrayList getImages() {
		return images;
	}
	
	/**
	 * The images a folio design can use: all but composites.
	 */
	public ArrayList getDesignImages() {
		ArrayList result = new ArrayList();
		for (Iterator it = getImages().iterator(); it.hasNext();) {
			ImageItem item = (ImageItem) it.next();
			if (item != null && !item.isComposite())
				result.add(item);
		}
		return result;
	}

	/**
	 * The client argument is ignored in this class.
	 */
	public ArrayList getImagesFor(ImageProject client) {
	    return getImages();
	}
	
    /**
     * Orders by name, the same key equals uses.
     */
    public int compareTo(Object o) {
      return this.name.compareTo(((ImageGroup)o).name);
    }

	public boolean equals(Object o) {
		if(o instanceof ImageGroup)
			return this.name.equals(((ImageGroup)o).name);
		else
			return false;
	}
	
    /**
     * Moves an {@link ImageItem} to a new position in this ImageGroup,
     * specified as a position before and after the moved item.
     * 
     * @param item the {@link ImageItem} being moved
     * @param before an {@link ImageItem}, the item just above the position being moved to.
     * @param after an {@link ImageItem}, the item just below the position being moved to.
     *      If equal to item, moves towards the top of the list.
     */
    public void moveImage(ImageItem item, ImageItem before, ImageItem after) {
        // Removes item first, so the indices below refer to the shortened list. Example: in
        // A,B,C,D, moving D with before A and after B puts it at B's index 1, giving A,D,B,C; when
        // after is item it goes right after before. A neighbour not in the list yields index 0.
        images.remove(item);
        
        // A null before means the top, a null after means the end.
        if (before == null) {
            images.add(0, item);
        }
        else if (after == null) {
            images.add(item);
        }
        else {
            int index = (after == item)? images.indexOf(before) + 1 : images.indexOf(after);
            if (index < 0) {
                index = 0;
            }
            images.add(index, item);
        }
        
        notifyListeners();
    }

    /**
     * Moves a list of {@link ImageItem}s to a new position in this ImageGroup,
     * as specified by the items before and after the move destination.
     * The order of items in the list is maintained.
     * 
     * @param itemsToMove an ArrayList of the item types being moved
     * @param before the item just before the move destination
     * @param after the item just after the move destination
     */
    public void moveImages(ArrayList itemsToMove, ImageItem before, ImageItem after) {
        
        // remove all the items that are being moved
        for (int i = 0; i < itemsToMove.size(); i++) {
            // Removes the first occurrence of each moved item; they are re-added together in the
            // list's order.
            images.remove( itemsToMove.get(i));
        }
        
        if (before == null) {
            images.addAll(0, itemsToMove);
        }
        else if (after == null) {
            images.addAll(itemsToMove);
        }
        else {
            // Same rule as moveImage, with after compared against the first moved item.
            int index = (after == itemsToMove.get(0))? images.indexOf(before) + 1 : images.indexOf(after);
            if (index < 0) {
                index = 0;
            }
            images.addAll(index, itemsToMove);
        }

        notifyListeners();
    }
            
	/**
	 * Writes root, name, image-list and mutex-groups elements in the layout the XML constructor
	 * reads back; null entries are reported on standard error and left out.
	 */
	public Document toXml() throws ParserConfigurationException {
	    Document tmpDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootElement = tmpDoc.createElement( ROOT_TAG);
		tmpDoc.appendChild( rootElement);
		
		// add the name element to the new XML doc
		rootElement.appendChild( XmlUtils.createElementNode( tmpDoc,
				GROUP_NAME_TAG, name));

		// add the image list to the new XML doc
		Element imageListElement = tmpDoc.createElement( IMAGE_LIST_TAG);
		rootElement.appendChild( imageListElement);
		Iterator itr = images.iterator();
		
		while( itr.hasNext()) {
		    ImageItem iData = (ImageItem)itr.next();
		    if(iData == null)
		    	System.err.println("iData is null!! Group is holding a null image?!");
		    else
		    	imageListElement.appendChild( XmlUtils.createElementNode( tmpDoc,
		    		IMAGE_NAME_TAG, iData.getImageName()));
		}
		
		Element mutexList = tmpDoc.createElement( MUTEX_GROUPS_TAG);
		itr = linkedGroups.iterator();
		
		while( itr.hasNext())
			mutexList.appendChild( XmlUtils.createElementNode( tmpDoc, MUTEX_TAG, 
			        ((ImageGroup)itr.next()).name));
		
		rootElement.appendChild( mutexList);
		
		return tmpDoc;
	}

	/**
	 * Comparator for sortImages: key 0 compares toString through CompareStrings, keys 1 to
	 * SORT_PROPERTY_COUNT compare the matching ImageItem sort property, and any other key leaves
	 * every pair equal.
	 */
	public static class CompareImages implements Comparator {
		private int sortKey = 0;
		private int descending = 0;

		public CompareImages( int sortFlag, int desc) {
			sortKey = sortFlag;
			descending = desc;
		}

		public int compare( Object o1, Object o2) {

			// check for correct Object type
			if( !(o1 instanceof ImageItem) || !(o2 instanceof ImageItem))
				return 0;

			int result = 0;

			ImageItem iData1 = (ImageItem)o1;
			ImageItem iData2 = (ImageItem)o2;

			if( sortKey == 0) { // sort by name (warning: ad-hoc use of the toString method!)
				CompareStrings stringComparator = new CompareStrings();

				result = stringComparator.compare( iData1.toString(), iData2.toString());
			}
			else if( sortKey >= 1 && sortKey <= ImageItem.SORT_PROPERTY_COUNT) {
				Object property1 = iData1.getProperty( ImageItem.SORT_PROPERTY_KEYS[ sortKey - 1]);
				Object property2 = iData2.getProperty( ImageItem.SORT_PROPERTY_KEYS[ sortKey - 1]);

				// A property that is itself a Comparator is asked to compare the two values;
				// otherwise Comparable values compare naturally, and anything else counts as
				// equal.
				if( property1 instanceof Comparator && property2 instanceof Comparator)
					result = ((Comparator)property1).compare( property1, property2);
				else if( property1 instanceof Comparable && property2 instanceof Comparable)
					result = ((Comparable)property1).compareTo( property2);
				else
					result = 0;
			}
			
			// Only a value of exactly 1 reverses the order.
			if( descending == 1)
				result *= -1;

			return result;
		}
	}
	
	/**
	 * Callback fired by notifyListeners after a change.
	 */
	public interface ImageGroupListener {
	    public void onGroupChanged( ImageGroup group);
	}
}
