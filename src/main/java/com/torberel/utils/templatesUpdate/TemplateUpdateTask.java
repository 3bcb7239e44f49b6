package com.torberel.utils.templatesUpdate;

import com.torberel.utils.Downloader;
import com.torberel.utils.FileUtils;

import java.io.File;
import java.net.URL;

/**
 *  Fetches one mask or template folder: the server sends the folder as a zip, which is
 *  unpacked into the local folder of the same name.
 */

public class TemplateUpdateTask
{
    private String serverPath;
    private String localDirectory;

    public TemplateUpdateTask(String serverPath, String localDirectory){
        this.serverPath = serverPath;
        this.localDirectory = localDirectory;
    }

    /**
     * @return false when the folder could not be fetched.
     */
    public boolean execute(){
        String name = serverPath.endsWith("/") ? serverPath.substring(0, serverPath.length() - 1) : serverPath;
        name = name.substring(name.lastIndexOf('/') + 1);
        File zip = new File(localDirectory, name + ".zip");
        try {
            new File(localDirectory).mkdirs();
            Downloader.download(new URL(serverPath), zip);
            new FileUtils().unzip(zip, new File(localDirectory, name), null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            zip.delete();
        }
    }
}
