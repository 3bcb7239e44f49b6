/*
 * An abstract base for a project. It reads name, id, order fields, file version, pidcis and lab
 * from a project XML file, and manages a work directory holding three scratch image folders.
 * loadProjectFile feeds the file through ProjectFileReader, whose callbacks write straight into
 * this object's fields and resolve the lab through the Workspace. createWorkDirs builds or empties
 * the folders and then calls the subclass's prepareStorage; clearImageDirs calls releaseStorage
 * and then deletes the folders. The lab getters need a loaded file, and the image folder getters
 * return null until createWorkDirs has run.
 */
package com.torberel.core.system;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.ui.common.ProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

public abstract class Project
{
  /**
   * Element names in the project file, matched by ProjectFileReader.
   */
  protected static final String PROJECT_NAME_KEY = "project-name";
  protected static final String PROJECT_ID_KEY = "project-id";
  protected static final String ORDER_COUNT_KEY = "number-of-orders";
  protected static final String CURRENT_ORDER_KEY = "current-order-number";
  protected static final String LAB_ID_KEY = "lab-id";
  protected static final String FILE_VERSION_KEY = "project-file-version";
  protected static final String PIDCIS_KEY = "pidcis";
  /**
   * Names of the scratch folders created inside the work directory.
   */
  protected static final String REMOTED_IMAGES_DIR_NAME = "remoted-images";
  protected static final String ROTATED_IMAGES_DIR_NAME = "rotated-images";
  protected static final String REDUCED_IMAGES_DIR_NAME = "reduced-images";
  
  /**
   * Resolved from the file's lab-id through Workspace.getLab. It is null when no file was read or
   * the id is unknown.
   */
  protected LabSystem lab;
  protected String projectName     = null;
  protected String projectId       = null;
  protected String orderCount      = null;
  protected String currentOrder    = null;
  protected String fileVersion     = null;
  protected String pidcis          = null;
  
  protected File    workDir         = null;
  protected File    projectDir      = null;
  protected File    cacheDir        = null;
  protected File    projectFile     = null;
  protected File    locatedImagesDir = null;
  protected File    remotedImagesDir = null;
  protected File    rotatedImagesDir = null;
  protected File    reducedImagesDir = null;
  
  protected boolean remote         = false;
  
  /**
   * Both sets are created empty by the constructor. The getters return these sets themselves, so
   * callers change them in place.
   */
  Set pendingSet;
  Set doneSet;
  
  public Project(){
    initSets();
  }
  
  private final void initSets() {
    pendingSet = new HashSet();
    doneSet = new HashSet();
  }
  
  public LabSystem getLab()
  {
    return lab;
  }
  
  /**
   * Needs lab to be set, which requires a loaded project file that names a lab the Workspace
   * knows.
   */
  public String getLabTitle()
  {
    return getLab().getLabName();
  }
  
  public String getLabId()
  {
    return getLab().getLabId();
  }
  
  public String getProjectName()
  {
    return projectName;
  }
  
  public String getProjectId()
  {
    return projectId;
  }
  
  public String getOrderCount()
  {
    return orderCount;
  }
  
  public String getCurrentOrderNumber()
  {
    return currentOrder;
  }
  
  public String getFileVersion()
  {
    return fileVersion;
  }
  
  public String getPidcis()
  {
    return pidcis;
  }
  
  public File getProjectDir() {
    return projectDir;
  }
  
  public File getProjectFile() {
    return projectFile;
  }
  
  public File getWorkDir() {
    return workDir;
  }
  
  public File getCacheDir() {
    return cacheDir;
  }
  
  public File getLocatedImagesDir() {
    return locatedImagesDir;
  }
  
  public File getRemotedImagesDir() {
    return remotedImagesDir;
  }
  
  protected File getRotatedImagesDir() {
    return rotatedImagesDir;
  }
  
  protected File getReducedImagesDir() {
    return reducedImagesDir;
  }
  
  public boolean isRemote() {
    return remote;
  }
  
  protected String currentTimestamp()
  {
    return String.valueOf(System.currentTimeMillis());
  }
  
  /**
   * A null progress view never stops the work. Otherwise, work goes on only while the view is
   * running.
   */
  protected final boolean shouldContinue(ProgressView progress)
  {
    boolean ok = true;
    if (progress != null && !progress.isRunning())
      ok = false;
    return ok;
  }
  
  /**
   * As an inner class, each callback writes into the enclosing Project. Tags not listed are
   * ignored, and a repeated tag overwrites the earlier value.
   */
  class ProjectFileReader extends MetadataReader
  {
    Workspace manager;
    
    ProjectFileReader(Workspace manager)
    {
      super();
      this.manager = manager;
    }
    
    public void onElementStart(String tag, Attributes atts)
    {}
    
    public void onElementText(String tag, String text)
    {
      if(tag.equals(PROJECT_NAME_KEY))
        projectName = text;
      else if(tag.equals(PROJECT_ID_KEY))
        projectId = text;
      else if(tag.equals(ORDER_COUNT_KEY))
        orderCount = text;
      else if(tag.equals(CURRENT_ORDER_KEY))
        currentOrder = text;
      else if(tag.equals(LAB_ID_KEY))
        lab = manager.getLab(text);
      else if (tag.equals(FILE_VERSION_KEY))
        fileVersion = text;
      else if (tag.equals(PIDCIS_KEY))
        pidcis = text;
    }
  }
  
  /**
   * Returns true only when the reader reports success. A missing file prints its stack trace and
   * returns false.
   */
  public boolean loadProjectFile(File xmlFile, Workspace manager)
  {
    boolean ok = false;
    try
    {
      InputStream xml = new FileInputStream(xmlFile);
      if (xml != null)
      {
        ProjectFileReader reader = new ProjectFileReader(manager);
        ok = (reader != null) && reader.readFrom(xml);
      }
      xml.close();
    }
    catch (FileNotFoundException ex)
    {
      ex.printStackTrace();
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    return ok;
  }
  
  public boolean createWorkDirs()
  {
    boolean ok = true;
    // Only a remote project creates its work directory. mkdir needs the parent to exist and fails
    // if the directory already exists. A local project's work directory is the project directory.
    if (isRemote())
    { 
      ok = getWorkDir().mkdir();
    } 
    
    if (ok)
    {
      //create remoted-images dir.
      remotedImagesDir = new File(new StringBuffer().append(getWorkDir())
          .append(File.separator).append(REMOTED_IMAGES_DIR_NAME).toString());
      remotedImagesDir.deleteOnExit();
      // An existing folder is emptied rather than recreated, so files left from an earlier run are
      // dropped. Each step runs only if the previous one succeeded.
      if (remotedImagesDir.exists())
        ok = Workspace.deleteContents(remotedImagesDir);
      else
        ok = remotedImagesDir.mkdir();
    }
    if (ok)
    {
      //create rotated-images dir.
      rotatedImagesDir = new File(new StringBuffer().append(getWorkDir())
          .append(File.separator).append(ROTATED_IMAGES_DIR_NAME).toString());
      rotatedImagesDir.deleteOnExit();
      if (rotatedImagesDir.exists())
        ok = Workspace.deleteContents(rotatedImagesDir);
      else
        ok = rotatedImagesDir.mkdir();
    }
    if (ok)
    {
      //create reduced-images dir.
      reducedImagesDir = new File(new StringBuffer().append(getWorkDir())
          .append(File.separator).append(REDUCED_IMAGES_DIR_NAME).toString());
      reducedImagesDir.deleteOnExit();
      if (reducedImagesDir.exists())
        ok = Workspace.deleteContents(reducedImagesDir);
      else
        ok = reducedImagesDir.mkdir();
    }
    if (ok)
    {
      // The subclass hook runs last, and only once all three folders are ready.
      ok = prepareStorage();
    }
    return ok;
  }
  
  public boolean clearImageDirs()
  {
    boolean deleted = true;
    // A single & evaluates every operand, so each deletion is attempted even after one fails. The
    // result is true only if all of them succeed.
    deleted = releaseStorage() &
              Workspace.deleteRecursively(reducedImagesDir) &
              Workspace.deleteRecursively(rotatedImagesDir) &
              Workspace.deleteRecursively(remotedImagesDir);
    // A remote work directory is temporary and is removed as a whole. A local project directory is
    // left in place.
    if (isRemote())
      deleted &= Workspace.deleteRecursively(workDir);
    return deleted;
  }
  
  public File getTemplatesDir()
  {
    // The folder is created on first request. The result is null when the folder is missing and
    // cannot be made.
    File dir = new File(getProjectDir(), "templates");
    if (!dir.exists() && !dir.mkdir())
      dir = null;
    return dir;
  }
  
  public File getLayoutsDir()
  {
    File dir = new File(getProjectDir(), "layouts");
    if (!dir.exists() && !dir.mkdir())
      dir = null;
    return dir;
  }
  
  public File getLayoutsFolder()
  {
    // Gives the same directory and result as getLayoutsDir.
    File dir = new File(getProjectDir(), "layouts");
    if (!dir.exists() && !dir.mkdir())
      dir = null;
    return dir;
  }
  
  protected abstract boolean prepareStorage();
  
  protected abstract boolean releaseStorage();

  public Set getPendingSet() {
    return pendingSet;
  }

  public Set getDoneSet() {
    return doneSet;
  }
}
