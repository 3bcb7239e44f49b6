package com.torberel.utils.templatesUpdate;

import com.torberel.utils.maskfilesUpdate.MaskFilePaths;

import java.io.File;

/**
 *  The template lists: the templates are numbered folders beside the masks in the data
 *  folder; the server keeps them, and their lists, in its templates/ folder.
 */

public class TemplatePaths
{
    public static String localDirectory = MaskFilePaths.localDirectory;
    public static String serverDirectory = MaskFilePaths.serverDirectory + "templates/";

    public static String getLocalTemplates(){
        return (localDirectory + File.separator + "templateLocalFile.xml");
    }

    public static String getServerTemplates(){
        return (serverDirectory + "templateServerFile.xml");
    }

    public static String getPriorityTemplates(){
        return (serverDirectory + "templatePriorityFile.xml");
    }
}
