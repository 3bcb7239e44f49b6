/*
 * Gives FolderImporter a folder, a filter built from the ProjectImport prefix and the .xml
 * extension, and a 3000 ms period, and turns each file passed to parseFile into a
 * LightroomProjectImportTask in mode 0.
 */
package com.torberel.client.lightroom;

import com.torberel.core.file.PrefixSuffixFilter;
import com.torberel.core.importer.FolderImporter;
import com.torberel.core.importer.ImportManager;
import com.torberel.core.importer.ImportTask;
import com.torberel.utils.AppSettings;

import java.io.File;

// importer for Lightroom project import files found in a folder:
public class LightroomImporter extends FolderImporter
{
  private static final long timeoutMillis = 3000;
  
  public static final String fileNamePrefix = "ProjectImport";
  public static final String fileExtension = ".xml";
  
  // mode for creating Lightroom import job:
  private static final int defaultMode = 0;
  
  /**
   * Read once when the class is loaded, so a later change to the import folder setting does not
   * reach the one-argument constructor.
   */
  private static final File defaultDirectory = AppSettings.getImportFolder();
  
  public LightroomImporter(ImportManager manager)
  {
    this(manager, defaultDirectory);
  }
  
  public LightroomImporter(ImportManager manager, File dir)
  {
    super(manager, dir, new PrefixSuffixFilter(fileNamePrefix, fileExtension));
  }

  protected long getPeriod()
  {
    return timeoutMillis;
  }

  protected ImportTask parseFile(File f)
  {
    ImportTask task = null;
    
    try
    {
      task = new LightroomProjectImportTask(defaultMode, f);
    }
    catch (LightroomImportException lie)
    {
      // For a file that cannot be read, the stack trace is printed and null is returned instead of
      // a task; other exceptions are not caught here.
      lie.printStackTrace();
    }
    
    return task;
  }
}
