/*
 * Holds a metadata zip archive with its file location and workspace, so subclasses can reopen the
 * archive on demand after it has been closed. openArchive turns a missing file or any construction
 * failure into null. ensureArchive uses the remembered location to reopen. closeArchive clears the
 * reference whether or not close succeeds.
 */
package com.torberel.core.metadata;

import com.torberel.core.system.Workspace;

import java.io.File;

public abstract class CatalogBase
{
  int pendingFlags = 0;
  int pendingMode = 0;
  int pendingCount = 0;

  protected static ZipMetadataFile openArchive(String path, String name)
  {
    return openArchive(new File(path, name));
  }

  protected static ZipMetadataFile openArchive(File file)
  {
    ZipMetadataFile archive = null;

    try { if (file.exists()) archive = new ZipMetadataFile(file); }
    catch (Exception e) { archive = null; }

    return archive;
  }

  public CatalogBase(ZipMetadataFile archive, Workspace system)
  {
    // The location is captured once here; when the archive passed in is null, ensureArchive has
    // nothing to reopen later.
    location = archive != null ? archive.getFile() : null;
    this.archive = archive;
    this.system = system;
  }

  protected ZipMetadataFile getArchive()
  {
    return archive;
  }

  protected Workspace getSystem()
  {
    return system;
  }

  public boolean ensureArchive()
  {
    // Reopens only when there is no archive or it reports closed, and only if a location was
    // remembered.
    if ((archive == null || !archive.isOpen()) && location != null)
      archive = openArchive(location);

    return (archive != null);
  }

  public boolean closeArchive()
  {
    if (archive != null)
    {
      try
      {
        archive.close();
        archive = null;
      }
      catch (Exception e)
      {
        archive = null;
        System.err.println("SystemCatalogManager: could not shut system archive");
        e.printStackTrace(System.err);
      }
    }

    // Reports true after a failed close as well, because both paths clear the reference.
    return (archive == null);
  }

  private File location;
  protected ZipMetadataFile archive;
  protected Workspace system;
}
