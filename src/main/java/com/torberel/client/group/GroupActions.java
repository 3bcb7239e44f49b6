/*
 * Both actions ask through JOptionPane dialogs anchored to the clicked button, and do nothing when
 * there is no project.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * The Grouping panel's Add Group and Remove Group buttons.
 */
public class GroupActions {

	public static void addGroup(ImageProject project, JButton button) {
		if (project == null)
			return;
		String name = JOptionPane.showInputDialog(button, "Please enter a name for the new group:", "Add Group",
				JOptionPane.QUESTION_MESSAGE);
		// Cancel (null) or a blank name ends silently. The name is trimmed before it is checked
		// and stored.
		if (name == null || name.trim().length() == 0)
			return;
		// A false from createGroup is reported as a name that is already taken.
		if (!project.createGroup(name.trim()))
			JOptionPane.showMessageDialog(button, "There is already a group named " + name.trim() + ".", "Add Group",
					JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Asks which group to remove; its images stay in the project.
	 */
	public static void removeGroup(ImageProject project, JButton button) {
		// With no project or no groups, no dialog is shown; groups[0] is the preselected choice.
		Object[] groups = project == null ? new Object[0] : project.getGroups();
		if (groups.length == 0)
			return;
		Object group = JOptionPane.showInputDialog(button, "Please select the group to remove:", "Remove Group",
				JOptionPane.QUESTION_MESSAGE, null, groups, groups[0]);
		// Cancelling returns null and removes nothing; a false from deleteGroup shows an error.
		if (group != null && !project.deleteGroup((ImageGroup) group))
			JOptionPane.showMessageDialog(button, "The group " + group + " could not be removed.", "Remove Group",
					JOptionPane.ERROR_MESSAGE);
	}
}
