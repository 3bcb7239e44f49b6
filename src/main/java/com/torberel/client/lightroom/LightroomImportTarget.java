/*
 * Holds a project name, a file and a host computer on top of the ImportResult it extends; each
 * field is null until its setter is called and can be read back through its getter.
 */
package com.torberel.client.lightroom;

import com.torberel.client.network.Computer;
import com.torberel.core.importer.ImportResult;

import java.io.File;

public class LightroomImportTarget extends ImportResult
{
  private String projectName = null;
  private File file = null;
  private Computer host = null;
  
  public LightroomImportTarget()
  {
  }

  public String getProjectName()
  {
    return projectName;
  }
  
  public void setProjectName(String s)
  {
    projectName = s;
  }
  
  public File getFile()
  {
    return file;
  }
  
  public void setFile(File f)
  {
    file = f;
  }
  
  public Computer getHost()
  {
    return host;
  }
  
  public void setHost(Computer c)
  {
    host = c;
  }
}
