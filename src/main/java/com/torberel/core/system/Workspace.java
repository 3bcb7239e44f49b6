/*
 * Holds the labs the application knows, keyed by lab id, and tracks which of them is current.
 * Construction makes sure the labs directory exists, loads the current lab from LabSystem.openZip,
 * then loads every file ending in .lab in that directory. Subclasses set projectRegistry. Static
 * helpers delete directory trees and pick a cache directory.
 */
package com.torberel.core.system;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Workspace
{
  private File labsDir;
  private File dataDir;

  protected LabSystem currentLab = null;

  protected Map labs;
  protected ProjectRegistry projectRegistry;

  public Workspace(File dataDir, File labsDir)
  {
    init(dataDir, labsDir);
  }

  private final void init(File dataDir, File labsDir)
  {
    this.dataDir = dataDir;
    this.labsDir = labsDir;
    if (!this.labsDir.exists())
      this.labsDir.mkdirs();
    loadLabs();
  }

  /**
   * Picks the lax.dir property first, then deployment.user.cachedir, then the working directory.
   */
  public static File getCacheDirectory()
  {
    File cacheDir = null;
    if (cacheDir == null)
    {
      String laxDir = System.getProperty("lax.dir");
      if (laxDir != null)
        cacheDir = new File(laxDir);
    }
    if (cacheDir == null)
    {
      String jvmCacheDir = System.getProperty("deployment.user.cachedir");
      if (jvmCacheDir != null)
        cacheDir = new File(jvmCacheDir);
    }
    if (cacheDir == null)
    {
      // Resolving a relative name against the working directory and taking its parent yields that
      // directory. No file is created.
      cacheDir = (new File(new File("temp.zip").getAbsolutePath())).getParentFile();
    }
    return cacheDir;
  }

  public LabSystem getCurrentLab()
  {
    return currentLab;
  }

  /**
   * Returns null for an unknown id.
   */
  public LabSystem getLab(String labId)
  {
    return (LabSystem) labs.get(labId);
  }

  protected boolean loadLabs()
  {
    boolean discovered = false;
    labs = new HashMap();
    if (labs != null)
    {
      // The current lab is added first, so loadLab skips any .lab file with the same id.
      if (loadCurrentLab())
      {
      }
      File[] files = labsDir.listFiles();
      for (int i = 0; i < files.length; i++)
      {
        if (files[i].getName().endsWith(".lab"))
          loadLab(files[i].getName());
      }
      return true;
    }
    else
      return discovered;
  }

  public boolean loadCurrentLab()
  {
    // The opened lab replaces any entry with its id. A null result leaves no current lab.
    currentLab = LabSystem.openZip(this);
    if (currentLab != null)
      labs.put(currentLab.getLabId(), currentLab);
    if (currentLab != null)
      return true;
    else
      return false;
  }

  /**
   * Empties the directory but keeps it. Every deletion is attempted, and the result is true when
   * the directory is missing or every entry was deleted.
   */
  public static boolean deleteContents(File dir)
  {
    boolean removed = true;
    if (dir.exists())
    {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++)
      {
        if (files[i].isDirectory())
          removed &= deleteRecursively(files[i]);
        else
          removed &= files[i].delete();
      }
      return removed;
    }
    else
      return removed;
  }

  public static boolean deleteRecursively(File dir)
  {
    boolean removed = true;
    if (dir != null && dir.exists())
    {
      File[] files = dir.listFiles();
      // listFiles returns null for a plain file, so a file passed here is simply deleted.
      if (dir.listFiles() != null)
      {
        for (int i = 0; i < files.length; i++)
        {
          if (files[i].isDirectory())
            removed &= deleteRecursively(files[i]);
          else
            removed &= files[i].delete();
        }
      }
      removed &= dir.delete();
    }
    return removed;
  }

  public boolean hasCurrentLab()
  {
    if (currentLab != null)
      return true;
    else
      return false;
  }

  public boolean isCurrentLabReady()
  {
    if (hasCurrentLab() && currentLab.hasProofInfoLoaded())
      return true;
    else
      return false;
  }

  public boolean isCurrentLabLoaded()
  {
    if (hasCurrentLab() && currentLab.hasFolioCatalogLoaded())
      return true;
    else
      return false;
  }

  public File getDataDir()
  {
    return dataDir;
  }

  public File getLabsDir()
  {
    return labsDir;
  }

  /**
   * Also returns true when a lab with the same id was already loaded and this one was dropped.
   */
  public boolean loadLab(String path)
  {
    LabSystem lab = LabSystem.openFile(this,path);
    if (lab != null && !labs.containsKey(lab.getLabId()))
      labs.put(lab.getLabId(), lab);
    if (lab != null)
      return true;
    else
      return false;
  }
}
