/*
 * A Project backed by an ImageProject from ProjectCache, with helpers that produce a usable file
 * for each page image. One constructor records the directories and leaves the ImageProject to be
 * opened later by openProject. The other wraps an open ImageProject, copies its name, id and
 * directories, and gives a remote project a fresh timestamped work directory under the cache. The
 * helpers ask the user through dialogs, download files or write scaled JPEGs into the folders made
 * by createWorkDirs, and they check the ProgressView so that a stopped run ends the work.
 */
package com.torberel.core.studio;

import com.torberel.client.ImageProject;
import com.torberel.client.ImageSizeDialog;
import com.torberel.client.ImportDialog;
import com.torberel.client.ProjectCache;
import com.torberel.client.SwingCompat;
import com.torberel.client.network.ConnectionManager;
import com.torberel.core.system.Project;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

public class StudioProject extends Project
{
  ImageProject project;

  /**
   * Texts for the dialog's cancel prompt. Both the cancel choice and the default choice are index
   * 1 in getOptions, which is "No".
   */
  private class LocateText implements ImportDialog.CancelDialogText
  {
    public static final int OPTION_YES = 0;
    public static final int OPTION_NO = 1;

    public String getTitle()
    {
      return "Cancel Order?";
    }

    public String getMessage()
    {
      return "Are you sure you want to cancel this order?";
    }

    public String[] getOptions()
    {
      return new String[]{"Yes", "No"};
    }

    public int getCancelOption()
    {
      return OPTION_NO;
    }

    public int getDefaultOption()
    {
      return OPTION_NO;
    }
  }

  public StudioProject(File projectDir, File projectFile)
  {
    // Passing null leaves every attribute unset, so the directories are set here instead and
    // remote stays false.
    attachProject((ImageProject) null);
    this.projectDir = projectDir;
    this.workDir    = projectDir;
    this.cacheDir   = projectDir;
    this.projectFile = projectFile;
  }

  public StudioProject(ImageProject project)
  {
    attachProject(project);
  }

  private void attachProject(ImageProject project)
  {
    if (project != null)
    {
      this.project = project;
      // Set attributes:
      remote = AppSettings.isRemote();
      projectName = project.getProjectName();
      projectId = project.getProjectId();
      projectDir = project.getProjectDir();
      workDir = project.getProjectDir();
      cacheDir = new File(AppSettings.cacheDirPath);
      // setup workspace
      projectFile = new File(projectDir, "project.xml");
      if (isRemote())
      {
        // Each remote session gets its own work directory, named "remote." plus the millisecond
        // clock. The directory is only created later, by createWorkDirs.
        workDir = new File(getCacheDir(), "remote." + currentTimestamp());
        // deleteOnExit removes a directory only if it is empty by then. It works in reverse order
        // of registration, so the files and folders registered later are deleted first.
        workDir.deleteOnExit();
      }
    }
  }

  protected boolean prepareStorage()
  {
    return true;
  }

  public boolean releaseStorage()
  {
    boolean released = true;
    if (project != null)
    {
      ProjectCache.getInstance().closeProject(project);
      project = null;
    }
    return released;
  }

  public ImageProject getImageProject()
  {
    return project;
  }

  public boolean isLocalPage(ImageItem imageItem)
  {
    if (!isRemote() && !imageItem.isScaled())
      return true;
    else
      return false;
  }

  public boolean isRemotePage(ImageItem imageItem)
  {
    if (isRemote() && !imageItem.isScaled())
      return true;
    else
      return false;
  }

  /**
   * Only scaled items are checked. The result is true when the original file's actual size differs
   * from the recorded size, for example when 1200x800 was recorded but the file now reads
   * 800x1200.
   */
  public boolean needsResize(ImageItem imageItem)
  {
    boolean resized = false;
    if (imageItem.isScaled())
    {
      Dimension currentDimensions = imageItem.getOriginalSize();
      resized = !SwingCompat.getImageDimensions(imageItem.getOriginalFile()).equals(currentDimensions);
    }
    return resized;
  }

  /**
   * Looks first in the last folder where a page was found and only then asks the user. The
   * returned file may still not exist if the progress view stopped.
   */
  public File locatePageFile(ImageItem imageItem, ProgressView progress)
  {
    File file = null;
    if (locatedImagesDir != null)
      file = new File(locatedImagesDir, imageItem.getFileName());
    if (file == null || (file != null && !file.exists()))
    {
      ImportDialog dialog = new ImportDialog(progress.getParentFrame(),
          imageItem.getOriginalFile(), imageItem, new LocateText(), true);
      try
      {
        do
        {
          // invokeAndWait runs the dialog on the Swing event thread and blocks until it closes, so
          // this method must be called from another thread.
          SwingUtilities.invokeAndWait(dialog);
          // Any other result leaves file unchanged. A null file ends the loop, while a missing
          // file from the remembered folder shows the dialog again.
          if (dialog.getResult() == 1)
          {
            file = new File(dialog.getChosenFolder(), imageItem.getFileName());
            // Remembering the folder lets later pages be found there without a dialog.
            if (file.exists())
              locatedImagesDir = dialog.getChosenFolder();
          }
        } while (shouldContinue(progress) && file != null && !file.exists());
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace(System.err);
      }
      catch (InvocationTargetException ex)
      {
        ex.printStackTrace(System.err);
      }
    }
    return file;
  }

  public File getRemoteFile(ImageItem imageItem, ProgressView progress)
  {
    // The copy takes the item's name and goes into the folder made by createWorkDirs. A null
    // result means the download failed. When progress has stopped, the file is returned without
    // downloading.
    File remoteFile = new File(remotedImagesDir, imageItem.getName());
    remoteFile.deleteOnExit();
    if (shouldContinue(progress) && remoteFile != null)
    {
      //download from server.
      if (!ConnectionManager.copyRemoteFile(imageItem.getOriginalFile(), remoteFile))
      {
        remoteFile = null;
      }
    }
    return remoteFile;
  }

  public File fetchRotatedImage(ImageItem imageItem, ProgressView progress)
  {
    File rotatedFile = null;
    Dimension originLayoutSize = imageItem.getOriginalSize();
    Dimension originImageSize  = SwingCompat.getImageDimensions(imageItem.getOriginalFile());
    // The dialog is shown again while the chosen file has the layout's width and height swapped,
    // for example a 600x800 file for an 800x600 layout. The loop ends with null when no file is
    // chosen.
    do
    {
      ImageSizeDialog dialog = new ImageSizeDialog(progress.getParentFrame(), imageItem, 1);
      rotatedFile = dialog.getSelectedFile();
      if (rotatedFile != null)
        originImageSize = SwingCompat.getImageDimensions(rotatedFile);
    } while (shouldContinue(progress) && rotatedFile != null &&
      (originLayoutSize.width == originImageSize.height) &&
      (originLayoutSize.height == originImageSize.width));
    if (rotatedFile != null)
      rotatedFile.deleteOnExit();

    return rotatedFile;
  }

  public File createScaledImage(ImageItem imageItem, ProgressView progress, double scale)
  {
    // createNewFile returns false when the file already exists, so an existing reduced file is
    // returned without being rewritten. An IOException gives null.
    File reducedFile = new File(getReducedImagesDir(), imageItem.getFileName());
    reducedFile.deleteOnExit();
    try
    {
      BufferedImage scaledImage = ImageScaler.scale(imageItem.getHighResImage(), scale);
      if (scaledImage != null)
      {
        if (shouldContinue(progress) && reducedFile.createNewFile())
        {
          ImageScaler.writeJpeg(scaledImage, reducedFile, 1.0F);
        }
        scaledImage.flush();
        scaledImage = null;
      }
    }
    catch (IOException e)
    {
      e.printStackTrace(System.err);
      reducedFile = null;
    }
    return reducedFile;
  }

  /**
   * Opens the project through the cache only if no ImageProject is attached. The result is true
   * when one is attached afterwards.
   */
  public boolean openProject(ProgressView progress) throws Exception
  {
    if (project == null)
      project = ProjectCache.getInstance().openProject(
          projectDir, null, false, progress==null?null:progress.getParentFrame(), true);
    if (project != null)
      return true;
    else
      return false;

  }

  public Set getPageNames()
  {
    Set pageNameSet = null;
    if (project != null)
    {
      pageNameSet = project.getImageKeys();
    }
    return pageNameSet;
  }

  public ImageItem findPageByName(String pageName)
  {
    ImageItem imageItem = null;
    if (project != null)
    {
      Set pageKeySet = project.getImageKeys();
      // Matches the item's name rather than its key, and stops at the first match in the key set's
      // iteration order.
      for (Iterator keyItor = pageKeySet.iterator(); keyItor.hasNext() &&
           imageItem == null;)
      {
        ImageItem currImage = project.getImageByKey((String) keyItor.next());
        if (currImage.getName().equals(pageName))
          imageItem = currImage;
        else
          currImage = null;
      }
    }
    return imageItem;
  }

  public ImageItem getPage(String pageKey)
  {
    if (project != null)
      return project.getImageByKey(pageKey);
    else
      return null;
  }

}
