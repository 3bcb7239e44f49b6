/*
 * Holds the directories, file names and XML tag names shared by the mask update code. It picks
 * between the normal and the CIS set of list files on each call, based on ImageMain.cisMode.
 */
package com.torberel.utils.maskfilesUpdate;

import com.torberel.client.ImageMain;
import com.torberel.utils.AppSettings;

import java.io.File;

/**
 *  Centralizes the location of the different mask file paths.
 *  In CIS mode the system uses its own set of mask files.
 */

public class MaskFilePaths
{
    /**
     * Both directories are read from AppSettings once, when the class is first loaded.
     */
    public static String localDirectory = AppSettings.getDataDir().getAbsolutePath();   
    public static String serverDirectory  = AppSettings.updateServerUrl;                          
    
    public static String versionTagName = "MaskFileVersion";
    
    public static String idTagName = "ID";
    public static String versionTagValue = "VER";
    public static String maskFileTagName = "MASKFILE";
    
    public static String getLocalMaskFile(){
        if(ImageMain.cisMode==false){
            return (localDirectory +File.separator+"maskLocalFile.xml");
        }
        return (localDirectory +File.separator+"cisMaskLocalFile.xml");
    }
    
    public static String getServerMaskFile(){
        if(ImageMain.cisMode==false){
            // Server file names are appended with no separator, so serverDirectory must end with
            // its own for the url to be valid; local paths add File.separator.
            return (serverDirectory+"maskServerFile.xml");
        }
        return (serverDirectory+"cisMaskServerFile.xml");
    }
    
    public static String getPriorityMaskFile(){
        if(ImageMain.cisMode==false){
            return (serverDirectory+"maskPriorityFile.xml");
        }
        return(serverDirectory+"cisMaskPriorityFile.xml");
    }
       
}
