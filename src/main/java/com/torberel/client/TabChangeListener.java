/*
 * Watches the Tool Box tabs and acts when the rename panel is chosen: projects with getFileVersion
 * below 1.3 load their files on a new thread, while newer ones only refresh.
 */
package com.torberel.client;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

	// refreshes the rename panel when its tab is selected
	class TabChangeListener implements ChangeListener
		{
				public void stateChanged(ChangeEvent evt)
					{
					if(((JTabbedPane)evt.getSource()).getSelectedComponent() == renamePanel)
						{
						if (LightTablePanel.groupOf(toolBox.getPanel()).getFileVersion() < 1.3)
							{
							new Thread()
							{
							public void run()
								{
								renamePanel.loadProjectFiles();
								}
							}.start();
							}
						else
							renamePanel.refresh();
						}
				  }
			
		TabChangeListener(LightTablePanel.ToolBox toolBox, RenameDialog renamePanel)
			{
			this.toolBox = toolBox;
			this.renamePanel = renamePanel;
			}

		final LightTablePanel.ToolBox toolBox;

		private final RenameDialog renamePanel;
		}
