/*
 * A final LabSystem whose constructor passes the Workspace to LabSystem and then runs a private
 * init step.
 */
package com.torberel.core.studio;

import com.torberel.core.system.LabSystem;
import com.torberel.core.system.ProjectRegistry;
import com.torberel.core.system.Workspace;

public final class StudioItem extends LabSystem 
{

  public StudioItem(Workspace manager, ProjectRegistry projectManager)
  {
    super(manager);
    init();
  }

private final void init()
{
}

}
