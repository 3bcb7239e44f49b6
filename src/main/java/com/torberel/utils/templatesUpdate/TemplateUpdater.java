/*
 * Each method either returns a TemplatePaths location or passes its arguments straight to an
 * inherited MaskFileManager method, so that class's comparisons, pruning, counting and listing run
 * on the template folders and lists.
 */
package com.torberel.utils.templatesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.maskfilesUpdate.MaskFileManager;

import java.util.Hashtable;

/**
 *  The mask file comparisons and downloads, done for the template folders and lists.
 */

public class TemplateUpdater extends MaskFileManager
{
    public TemplateUpdater(ImageMain imageMain){
        super(imageMain);
    }

    /**
     * A null or empty value gives null; otherwise the value is appended to the server's templates/
     * folder, e.g. "12" gives serverDirectory + "12".
     */
    public String resolveServerPath(String value){
        if (value != null && value.length() != 0)
        {
            return TemplatePaths.serverDirectory + value;
        }
        return null;
    }

    /**
     * Templates share the mask files' local folder, since TemplatePaths.localDirectory is taken
     * from MaskFilePaths.
     */
    public String getLocalDirectory(){
        return TemplatePaths.localDirectory;
    }

    public String getLocalListFile(){
        return TemplatePaths.getLocalTemplates();
    }

    public Hashtable compareItems(String serverFile, String referenceFile, int flag){
        return compareMasks(serverFile, referenceFile, flag);
    }

    public boolean pruneStaleItems(Hashtable items){
        return pruneStaleMasks(items);
    }

    public int countItems(String file, int value){
        return countMasks(file, value);
    }

    public Hashtable collectPending(String directory){
        return listDirectoryNames(directory);
    }
}
