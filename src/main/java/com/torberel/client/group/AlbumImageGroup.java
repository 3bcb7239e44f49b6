/*
 * Image group whose only change is allowing every single-image insert, so through insertImage or
 * addImage the same image can be listed more than once, while addImages still skips images already
 * present.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;

import java.io.File;

public class AlbumImageGroup extends ImageGroup {
    public static final String ALBUM_PREFIX = "Album - ",
        EMPTY_NAME = "";
    
    public AlbumImageGroup( File f, ImageProject client) throws Exception {
        super( f, client);
    }

    public AlbumImageGroup( String name, ImageProject client, int initialCapacity) {	
		super( name, client, initialCapacity);
	}

    protected boolean canInsertImage( ImageItem iData, int index) {
	    return true;
	}
}
