/*
 * A registry that creates StudioProject objects and passes the projects directory as both of
 * ProjectRegistry's directory arguments.
 */
package com.torberel.core.studio;

import com.torberel.core.system.Project;
import com.torberel.core.system.ProjectRegistry;
import com.torberel.core.system.Workspace;
import com.torberel.utils.AppSettings;

import java.io.File;

public class StudioProjectManager extends ProjectRegistry
{
  protected StudioProjectManager(Workspace manager)
  {
    super(manager, AppSettings.getProjectsDirectory(), AppSettings.getProjectsDirectory());
  }
  
  public Project createProject(File currentDir, File xmlFile)
  {
    // This runs during ProjectRegistry construction. The project reads its file and is then
    // registered under its id, replacing any project with the same id.
    Project project = new StudioProject(currentDir, xmlFile);
    if (project != null)
    {
      project.loadProjectFile(xmlFile, manager);
      registerProject(project);
    }
    else 
      project = null;
    return project;
  }

}
