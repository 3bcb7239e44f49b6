/*
 * Turns one Lightroom project import XML file into a network image project. The constructor parses
 * the file, keeps the LightroomProjectImportData element and requires all three image folder
 * paths. notifyListeners reads each ProjectImage entry into projectImages and checks its high-res
 * file; performImport picks a lab, a host and a free name, creates the project, adds one image per
 * entry and writes the name file. onCleanup reports the outcome and deletes the low-res and
 * thumbnail folders. performImport reads projectImages, which only notifyListeners fills, so that
 * call must come first.
 */
package com.torberel.client.lightroom;

import com.torberel.client.ImageProject;
import com.torberel.client.LabRegistry;
import com.torberel.client.ProjectManager;
import com.torberel.client.album.flush.prefs.PrefsManager;
import com.torberel.client.network.Computer;
import com.torberel.core.importer.ImportException;
import com.torberel.core.importer.ImportException2;
import com.torberel.core.importer.ImportResult;
import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LightroomProjectImportTask extends LightroomImportJob
{
  // data element for import file:
  private static final String dataElementTag = "LightroomProjectImportData";
 
  // project properties:
  private static final String projectNameTag = "ProjectName";
  /**
   * Child elements of the data element whose text gives the folder for each image size; the
   * constructor rejects the file if any of the three is missing.
   */
  private static final String highResPathTag = "HighResPath";
  private static final String lowResPathTag = "LowResPath";
  private static final String thumbnailPathTag = "ThumbnailPath";
  
  private String highResPath = null;
  private String lowResPath = null;
  private String thumbnailPath = null;
  
  // project images:
  private static final String projectImageTag = "ProjectImage";
  /**
   * One ProjectImageInfo per ProjectImage element, in document order; null until notifyListeners
   * runs, and null again after onCleanup.
   */
  private List projectImages = null;
  
  // element containing data for project:
  private Element projectElement = null;
  
  /**
   * Only the first LightroomProjectImportData element found is used, and its ProjectName text
   * becomes the project name; the three paths are kept as given, with no check that the folders
   * exist.
   */
  public LightroomProjectImportTask(int mode, File file)
    throws LightroomImportException
  {
    super(mode, file);
    
    Exception ex = null;
    
    try
    {
      Document doc = XmlUtils.parseXml(this.file);
      
      // get element containing all data required for importing lightroom project from file:
      NodeList nl = doc.getElementsByTagName(dataElementTag);
      
      // getElementsByTagName searches the whole document, so the data element may sit at any
      // depth; with no match the file is rejected.
      if (nl.getLength() == 0)
        throw new LightroomImportException("Cannot find element " + dataElementTag + " in file: " + this.file);
      
      projectElement = (Element)nl.item(0);
      
      // read project properties:
      setProjectName(XmlUtils.getElementText(projectElement, projectNameTag));
      highResPath = XmlUtils.getElementText(projectElement, highResPathTag);
      if (highResPath == null)
        throw new LightroomImportException("No high resolution image path provided");
      lowResPath = XmlUtils.getElementText(projectElement, lowResPathTag);
      if (lowResPath == null)
        throw new LightroomImportException("No low resolution image path provided");
      thumbnailPath = XmlUtils.getElementText(projectElement, thumbnailPathTag);
      if (thumbnailPath == null)
        throw new LightroomImportException("No thumbnail image path provided");
    }
    catch (IOException | ParserConfigurationException | SAXException e)
    {
      ex = e;
    }
    
    if (ex != null)
      throw new LightroomImportException("Unable to read data for Lightroom project import from file: " + this.file, ex);
  }

  /**
   * Fills projectImages from every ProjectImage element under the data element, nested ones
   * included, and throws at the first image whose high-res file is missing. Each entry is added
   * before its check, so with a.jpg present and b.jpg missing the list holds a.jpg and b.jpg, and
   * the exception names the b.jpg path.
   */
  protected void notifyListeners()
    throws LightroomImportException, ImportException
  {
    notifyStatus(getProjectName() + ": Reading project data");
    notifyProgress(0, 1);
    
    notifyValue(0);
    
    awaitResume();
    
    // process project image info.:
    NodeList nl = projectElement.getElementsByTagName(projectImageTag);
    
    // Sized to the element count, so adding every entry needs no regrowth.
    projectImages = new ArrayList(nl.getLength());
    
    for (int index = 0 ; index < nl.getLength() ; index++)
    {
      Element e = (Element)nl.item(index);
      
      ProjectImageInfo pii = new ProjectImageInfo(e);
      
      projectImages.add(pii);
      
      // Only the high-res copy is checked; this class never checks the low-res or thumbnail files.
      File f = new File(highResPath, pii.getImageName());
      
      if (!f.exists())
        throw new LightroomImportException("Unable to find high resolution image: " + f.getPath());
      
      awaitResume();
    }
  }

  /**
   * Any failure inside the try other than ImportException is wrapped in ImportException2 naming
   * the import file, including the IllegalStateException from an interrupted or failed dialog.
   */
  protected void performImport()
    throws ImportException2, ImportException
  {
    notifyStatus(getProjectName() + ": Creating project");
    notifyProgress(0, projectImages.size());

    PrefsManager prefs = AppSettings.getPrefsManager();
    
    // create ImageProject:
    try
    {
      String projectName = getProjectName();
      String message;
      
      // choose lab:
      Lab lab = null;
      LabRegistry lr = LabRegistry.getInstance();
      
      // A lab already held by the registry wins over both the saved preference and the user
      // prompt.
      if (lr.hasLabInfo())
        lab = lr.getLabInfo();
      else
        lab = chooseLab(prefs);
    
      // choose host to store project:
      Computer host = chooseHost(prefs);
      
      // if project name already exists on chosen host, then ask user to enter new name:
      List projectNames = ProjectManager.create(host).getNames();
      
      // The name is checked only against the names on the chosen host, so the host has to be
      // chosen first. askProjectName returns only a name outside that list, and setProjectName
      // makes later status and cleanup messages use it.
      if (projectNames.contains(projectName))
      {
        message = "The project name you have chosen is already in use, please enter a different name:"; 
        projectName = askProjectName(message, "Enter Project Name", projectNames, projectName);
        setProjectName(projectName);
        notifyStatus(projectName + ": Creating project");
      }
      
      // create project:   
      ImageProject project = ImageProject.createNetworkProject(projectName, lab, host, false);
      
      awaitResume();
      
      setHost(host);
          
      awaitResume();

      // add project images:
      long timestamp = System.currentTimeMillis();
      int n = 0;
      
      File hrFolder = new File(highResPath);
      File lrFolder = new File(lowResPath);
      File tFolder = new File(thumbnailPath);
      
      awaitResume();
      
      for (Iterator iter = projectImages.iterator() ; iter.hasNext() ;)
      {
        ProjectImageInfo pii = (ProjectImageInfo)iter.next();
        
        String imageName = pii.getImageName();
        File hrImage = new File(hrFolder, imageName);
        File lrImage = new File(lrFolder, pii.getLowResName());
        File tImage = new File(tFolder, pii.getThumbnailName());
        
        // All items share the timestamp taken once before the loop, and each finds its three files
        // under the three folders by the names from ProjectImageInfo, which are all the image
        // name.
        ImageItem item = new ImageItem(project, timestamp, imageName, hrImage, lrImage, tImage);
        
        project.addImage(item);

        // The value reported is the count of images added so far, so with three images the values
        // sent are 1, 2 and 3 against the bound of 3 given to notifyProgress.
        notifyValue(n + 1);
        
        awaitResume();
        
        n++;
      }
      
      // The project save is started before the name file is written; that file records the project
      // folder name, lab id and file version read from the project.
      project.saveProjectAsync();
      
      // store name in name map files:
      File projectsFolder = new File(AppSettings.getDataRoot(host), "Projects");
      File backupFilesFolder = project.getProjectDir();
      // nameFilesFolder1 sits beside the project's own folder, while nameFilesFolder2 is under the
      // Projects folder of the host's data root. The name file is written to the second, and the
      // backup file path points into the first and is named after the project folder.
      File nameFilesFolder1 = new File(backupFilesFolder.getParentFile(), "ProjectNameFiles");
      File nameFilesFolder2 = new File(projectsFolder, "ProjectNameFiles");
      
      ProjectManager.writeProjectFile(projectName, backupFilesFolder.getName(), nameFilesFolder2,
          project.getLabId(), project.getFileVersion());
      
      setBackupFile(new File(nameFilesFolder1, backupFilesFolder.getName()));
    }
    catch (ImportException ie)
    {
      // Rethrown unchanged so the generic catch below does not wrap it again.
      throw ie;
    }
    catch (Exception ex)
    {
      throw new ImportException2("Unable to create TorbeRel project from Lightroom import file: " + this.file, ex);
    }
  }

  /**
   * The status text comes from the getResult status: 0 gives complete, 1 failed and 2 terminated.
   * Any other value leaves just the name and Import, and a null result reads failed or terminated.
   * The high-res folder is never deleted here.
   */
  protected void onCleanup()
  {
    String status = getProjectName() + ": Import ";
    
    ImportResult r = getResult();
    
    if (r != null)
    {
      switch (r.getStatus())
      {
        case 0:
          status += "complete";
          break;
        case 1:
          status += "failed";
          break;
        case 2:
          status += "terminated";
          break;
      }
    }
    else
      status += "failed or terminated";
    
    notifyStatus(status);
    notifyProgress(0, 1);
    notifyValue(1);
    
    // delete low-res and thumbnail images:
    if (lowResPath != null)
    {
      // Each folder is removed with its contents, then its parent too if no regular file remains
      // anywhere beneath it. With lowResPath X/LowRes and thumbnailPath X/Thumbs, X survives the
      // first block because X/Thumbs still holds files, and the second block removes it; if the
      // high-res folder also lies under X, X stays.
      File f = new File(lowResPath);
      
      FileUtils.deleteRecursively(f);

      // getParentFile is null for a path with no parent part, such as a bare folder name, and then
      // the parent step is skipped.
      f = f.getParentFile();

      if ((f != null) && (!containsFiles(f)))
        FileUtils.deleteTree(f);
    }
    
    if (thumbnailPath != null)
    {
      File f = new File(thumbnailPath);

      FileUtils.deleteRecursively(f);

      f = f.getParentFile();
      
      if ((f != null) && (!containsFiles(f)))
        FileUtils.deleteTree(f);
    }

    // free resources:
    projectElement = null;
    // With the paths cleared, a repeated onCleanup skips both deletions.
    highResPath = null;
    lowResPath = null;
    thumbnailPath = null;
    
    if (projectImages != null)
    {
      projectImages.clear();
      projectImages = null;
    }
  }
  
  // returns true if directory contains any files:
  private boolean containsFiles(File dir)
  {
    boolean result = false;
    // listFiles is null when dir is not a folder or cannot be read, and that counts as empty.
    // Subfolders are searched depth-first and the loop stops at the first regular file, so
    // X/a/b/c.jpg gives true, while an X holding only empty subfolders gives false.
    File f[] = dir.listFiles();
    
    if (f != null)
    {
      for (int index = 0 ; index < f.length ; index++)
      {
        File fi = f[index];
        
        if (fi.isFile())
          result = true;
        else
          result = containsFiles(fi);
        
        if (result)
          break;
      }
    }
    
    return result;
  }
  
  /**
   * The saved LightroomPrefs DefaultLabID is used when it names a lab the registry knows. A null,
   * empty or unknown id falls through to a prompt listing the registry's labs, put in order by
   * Collections.sort.
   */
  private Lab chooseLab(PrefsManager prefs)
  {
    Lab lab = null;

    String labID = (String)prefs.getValue("LightroomPrefs", "DefaultLabID");
    
    if ((labID != null) && (!labID.equals("")))
      lab = LabRegistry.getInstance().getLab(labID);
    
    if (lab == null)
    {
      String message = "Choose the lab to use for the Lightroom project being imported:";
      ArrayList labList = LabRegistry.getInstance().getLabList();
      
      Collections.sort(labList);
      
      lab = (Lab)askUserChoice(message, "Select Lab", labList);
    }
    
    return lab;
  }
  
  /**
   * A host comes from preferences only when DefaultCreateHostName and DefaultCreateHostPath are
   * both set and findHost matches them; otherwise the user picks one from
   * AppSettings.getComputers.
   */
  private Computer chooseHost(PrefsManager prefs)
  {
    Computer comp = null;

    String hostName = (String)prefs.getValue("LightroomPrefs", "DefaultCreateHostName");
    String hostPath = (String)prefs.getValue("LightroomPrefs", "DefaultCreateHostPath");
    
    if ((hostName != null) && (hostPath != null))
      comp = findHost(hostName, hostPath);
    
    if (comp == null)
    {
      String message = "Choose the host to use for the Lightroom project being imported:";
      List hostList = AppSettings.getComputers();
      
      comp = (Computer)askUserChoice(message, "Select Host", hostList);
    }
    
    return comp;
  }
  
  private Computer findHost(String name, String dataDir)
  {
    Computer comp = null;
    List hostList = AppSettings.getComputers();

    // indexOf relies on Computer.equals: a throwaway Computer built from the name and path is
    // looked up, and the listed instance is returned, not the throwaway.
    int index = hostList.indexOf(new Computer(name, new File(dataDir)));
    
    if (index >= 0)
      comp = (Computer)hostList.get(index);
    
    return comp;
  }
  
  /**
   * Shows the choices as a selection with no initial pick and returns the chosen element itself.
   */
  private Object askUserChoice(String message, String title, List choices)
  {
    // ask user to make a choice from a list:
    Object choice = null;
    
    // Closing the dialog yields null, so the user is asked again until a choice is made.
    while (choice == null)
    {
      choice = showInputDialog(message, title, JOptionPane.INFORMATION_MESSAGE,
          choices.toArray(), null);
    }
    
    return choice;
  }
  
  /**
   * Asks again, with the text field filled with the last name, until the answer is not in
   * projectNames. A null answer restores the previous name, so the loop asks once more. With Trip
   * taken, typing Trip again asks again, and typing Trip2 returns Trip2.
   */
  private String askProjectName(String message, String title, List projectNames,
      String initName)
  {
    String newName = initName;
    
    while (projectNames.contains(newName))
    {
      String s = newName;
      
      newName = (String)showInputDialog(message, title, JOptionPane.INFORMATION_MESSAGE,
          null, newName);
      
      if (newName == null)
        newName = s;
    }
    
    return newName;
  }
    
  /**
   * Lets the Runnable on the event thread hand its answer back to the waiting caller, since the
   * anonymous class can capture only final locals.
   */
  private class MutableObject
  {
    public Object value = null;
  }
  
  /**
   * Builds and shows the dialog on the Swing event dispatch thread through invokeAndWait, which
   * blocks the caller until run returns. invokeAndWait throws an Error when called from that
   * thread itself, so callers must be on another thread. With selectionValues null the pane shows
   * a text field; otherwise it offers those values.
   */
  private Object showInputDialog(final Object message, final String title, 
      final int messageType, final Object selectionValues[], final Object initialSelectionValue)
  {
    final MutableObject result = new MutableObject();
    
    try
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        public void run()
        {
          // save current root frame:
          Frame rootFrame = JOptionPane.getRootFrame();
          
          try
          {
            // use null root frame when the application setting requests it:
            if (AppSettings.useNullRootFrame)
              JOptionPane.setRootFrame(null);

            // A single OK button replaces the usual OK and Cancel pair, so closing the window is
            // the only way out without answering.
            final Object options[] = {"OK"};
            final JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
            
            pane.setWantsInput(true);
            pane.setSelectionValues(selectionValues);
            pane.setInitialSelectionValue(initialSelectionValue);
            
            // createDialog gives a modal dialog, so setVisible below blocks inside run until the
            // dialog is closed.
            final JDialog dialog = pane.createDialog(null, title);

            pane.selectInitialValue();
            
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
        
            Object value = pane.getInputValue();

            // The pane keeps UNINITIALIZED_VALUE until an input is committed; here it becomes
            // null.
            if (value == JOptionPane.UNINITIALIZED_VALUE)
              result.value = null;
            else
              result.value = value;
          }
          finally
          {
            // restore current root frame:
            if (JOptionPane.getRootFrame() != rootFrame)
              JOptionPane.setRootFrame(rootFrame);
          }
        }
      });
    }
    catch (InterruptedException ie)
    {
      // An interrupt or an exception inside run ends the wait with an unchecked exception, so
      // the callers' loops do not ask again.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while waiting for user input", ie);
    }
    catch (InvocationTargetException ite)
    {
      // The cause thrown inside run is passed on, not its InvocationTargetException wrapper.
      throw new IllegalStateException("Unable to show input dialog", ite.getCause());
    }
        
    return result.value;
  }
  
  private Window findActiveDialog(Window window)
  {
    List dlgs = findModalDialogs(window);
    
    Window winActive = window;

    Dialog dlgActive = (Dialog)dlgs.get(dlgs.size() - 1);
    
    if (dlgActive.isFocusable())
      winActive = dlgActive;
    
    return winActive;
  }

  private List findModalDialogs(Window window)
  {
    List result = new ArrayList();
    
    Window windows[] = window.getOwnedWindows();
    
    for (int index = 0 ; index < windows.length ; index++)
    {
      Window wObj = windows[index];
      
      if ((wObj instanceof Dialog) && ((Dialog)wObj).isModal())
      {
        result.add(wObj);
        result.addAll(findModalDialogs(wObj));
      }
    }
    
    return result;
  }
  
  /**
   * Reads one ProjectImage element: its ImageName attribute, plus the Key and Value attributes of
   * each Entry under each MetaData element, at any depth.
   */
  private class ProjectImageInfo
  {
    private static final String ImageNameTag = "ImageName";
    private static final String MetaDataTag = "MetaData";
    private static final String EntryTag = "Entry";
    private static final String KeyTag = "Key";
    private static final String ValueTag = "Value";
    
    private String imageName = null;
    private String lowResName = null;
    private String thumbnailName = null;
    private Map metaData = null;
    
    public ProjectImageInfo(Element e) throws LightroomImportException
    {
      imageName = e.getAttribute(ImageNameTag);
      
      // DOM getAttribute returns an empty string, not null, for a missing attribute, so the length
      // test is what rejects an image without a name.
      if ((imageName == null) || (imageName.length() == 0))
        throw new LightroomImportException("No name provided for one or more images");
      
      // low-res and thumbnail images use same name as full-res:
      lowResName = imageName;
      thumbnailName = imageName;
      
      // read meta-data entries:
      NodeList nl = e.getElementsByTagName(MetaDataTag);
      
      metaData = new HashMap(nl.getLength() * 4 / 3, 0.75f);
      
      for (int index = 0 ; index < nl.getLength() ; index++)
      {
        Element e2 = (Element)nl.item(index);
        
        NodeList nl2 = e2.getElementsByTagName(EntryTag);
        
        for (int index2 = 0 ; index2 < nl2.getLength() ; index2++)
        {
          Element e3 = (Element)nl2.item(index2);
          
          String key = e3.getAttribute(KeyTag);
          String value = e3.getAttribute(ValueTag);
          
          // A repeated key keeps the last value read, and an Entry lacking Key or Value stores an
          // empty string in its place.
          metaData.put(key, value);
        }
      }
    }
    
    public String getImageName()
    {
      return imageName;
    }
    
    public void setImageName(String s)
    {
      imageName = s;
    }
    
    public String getLowResName()
    {
      return lowResName;
    }
    
    public void setLowResName(String s)
    {
      lowResName = s;
    }
    
    public String getThumbnailName()
    {
      return thumbnailName;
    }

    public void setThumbnailName(String s)
    {
      thumbnailName = s;
    }
    
    public String getMetaData(String key)
    {
      return (String)metaData.get(key);
    }
  }
}
