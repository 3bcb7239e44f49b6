/*
 * Wraps a list for data transfer with a single flavor whose representation class is ArrayList. The
 * constructor builds the flavor array that the other methods read, and getTransferData hands back
 * the stored list only for that flavor. A static initializer resolves two classes by name when the
 * class is first initialized.
 */
package com.torberel.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

public class ListTransferable implements Transferable {
    
    private static Class photoType = null;
    private static  Class albumType = null;
    
    private DataFlavor[] flavors = null;
    private ArrayList data = null;
    
    private void initFlavors(  ArrayList objs )
    {
            flavors = new DataFlavor[1];
            // The two-argument DataFlavor constructor gives a serialized-object MIME type with
            // ArrayList as the representation class; the string becomes the human-presentable
            // name.
            flavors[ 0 ] = new DataFlavor( ArrayList.class, "application/x-java-jvm-local-objectref" );
    }
    
    public ListTransferable() {
        initFlavors( null );
    }
    
    public Object getTransferData(DataFlavor flavor) {
        // Returns the stored list itself for the supported flavor, and null instead of throwing
        // for any other flavor.
        if( flavor.equals( flavors[ 0 ] ) )
        {
            return data;
        }
        else
        {
            return null;
        }
    }
    
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for( int i=0; i<flavors.length; i++ )
            if( flavor.equals( flavors[ i ] ) )
            {
                return true;
            }
        return false;
    }

	static Class photoClassCache;
	static Class albumClassCache;
	static Class listClassCache;
    /**
     * Runs once when the class is initialized; a name that cannot be found becomes a
     * NoClassDefFoundError, so ListTransferable itself fails to load.
     */
    static 
    {
        Class _tmp = photoClassCache;
        if(photoClassCache == null) {
            try {
                _tmp = photoClassCache = Class.forName("com.torberel.utils.ImageItem");
            }
            catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
        photoType = _tmp;
        
        _tmp = albumClassCache;
        if(albumClassCache == null) {
            try {
                _tmp = albumClassCache = Class.forName("com.torberel.client.album.bc");
            }
            catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }
        albumType = _tmp;
    }

}
