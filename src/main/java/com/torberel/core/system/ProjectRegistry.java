/*
 * Maps project ids to projects and fills the map during construction. For each entry in
 * projectsDir, it looks under tempDir for a folder of the same name that holds project.xml, and
 * has the subclass build the project. createProject therefore runs before the subclass constructor
 * body.
 */
package com.torberel.core.system;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class ProjectRegistry
{
  protected Workspace manager;
  
  protected Map projects;
  protected File tempDir;
  protected File projectsDir;
  
  public ProjectRegistry(Workspace manager, File tempDir, File projectsDir)
  {
    super();
    init(manager, tempDir, projectsDir);
  }
  
  private final void init(Workspace manager, File tempDir, File projectsDir)
  {
    this.manager = manager;
    this.tempDir = tempDir;
    this.projectsDir = projectsDir;
    this.projects = new HashMap();
    // load projects
    loadProjects();
  }
  
  private boolean loadProjects()
  {
    // projectsDir must be an existing directory, because listFiles returns null otherwise.
    File[] workProjectFolders = projectsDir.listFiles();
    for (int i = 0; i < workProjectFolders.length; i++)
    {
      File currentDir = new File(tempDir, workProjectFolders[i].getName());
      File xmlFile = new File(currentDir, "project.xml");
      if (currentDir.exists() && xmlFile.exists())
      {
        Project project = createProject(currentDir, xmlFile);
        // The first project loaded for an id is kept, and later ones with the same id are skipped.
        if (project != null && !projects.containsKey(project.getProjectId()))
        {
          projects.put(project.getProjectId(), project);
        }
      }
    }
    if (projects.size() > 0)
      return true;
    else
      return false;
  }
  
  public Project getProject(String projectId)
  {
    Project project = null;
    if (projects.containsKey(projectId))
      project = (Project) projects.get(projectId);
    return project; 
  }
  
  public void registerProject(Project project)
  {
    // Replaces any project already stored under the same id.
    projects.put(project.getProjectId(), project);
  }
  
  
  public Map getProjects()
  {
    return projects;
  }
  
  public abstract Project createProject(File currentDir, File xmlFile);

}
