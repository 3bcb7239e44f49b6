/*
 * Builds a modal lab picker whose combo box is filled from the lab registry, sorted, and
 * optionally stripped of the demo lab with id "1". The lab used last is preselected. Button
 * commands arrive in actionPerformed: "findlabs" checks the connection and opens a LabFinder with
 * this object as its chooser, "cancel" closes, and "addimages" creates and opens a project for the
 * chosen lab. The shared WaitGate from getLockHandler is opened after a cancel or window close, or
 * after a new project's add-images dialog has finished.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;

import com.torberel.client.projectionsales.ProjectionSales;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import layout.TableLayout;

/**
 * Handles creation of the lab chooser dialog
 */
public class LabChooserDialog implements ActionListener, WindowListener, LabFinder.LabChooser
{
	protected JDialog dialog = null;
	protected ImageMain mainWindow = null;
	protected ImageProject project = null;
	protected String projectName = null;
	protected Map labs = new HashMap();
	protected JComboBox labComboBox = new JComboBox();
	/**
	 * Opened by closeDialog and at the end of a successful createProject, releasing whoever awaits
	 * getLockHandler().
	 */
	protected WaitGate projectLock = new WaitGate();
	/**
	 * When false, reloadLabs drops the lab with id "1", the demo lab.
	 */
	protected boolean includeDemoLab = true;

	public LabChooserDialog(ImageMain mainWindow, String projectName, boolean includeDemoLab)
	{
		this.mainWindow = mainWindow;
		this.project = this.mainWindow.getCurrentProject();
		this.projectName = projectName;
		this.includeDemoLab = includeDemoLab;
		// The dialog is modal, so setVisible(true) at the end of the constructor blocks until the
		// dialog is disposed.
		dialog = new JDialog(this.mainWindow, "Choose A Lab", true);
		dialog.addWindowListener(this);
		dialog.setResizable(false);
		dialog.setSize(new Dimension(395, 245));
		dialog.getContentPane().add(buildPanel());
		// Must follow buildPanel, which fills the combo box; if no lab matches, the box keeps its
		// default selection.
		selectLab(AppSettings.getLastLabId());
		dialog.setLocation(DialogUtils.getCenteredLocation(dialog, this.mainWindow));
		dialog.setVisible(true);
	}

	/**
	 * Selects the first Lab item whose id equals labId and leaves the selection unchanged when
	 * none matches.
	 */
	public void selectLab(String labId)
	{
		int itmCnt = labComboBox.getItemCount();
		for (int i = 0; i < itmCnt; i++)
		{
			Object item = labComboBox.getItemAt(i);
			if (item instanceof Lab)
			{
				Lab lab = (Lab)item;
				if (labId.equals(lab.getId()))
				{
					labComboBox.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Returns null when the box is empty; createProject checks the item with instanceof before
	 * calling this.
	 */
	public Lab getSelectedLab()
	{
		return (Lab)labComboBox.getSelectedItem();
	}

	protected JPanel buildPanel()
	{
		// TableLayout sizes: values between 0 and 1 are shares of leftover space and -2 means
		// preferred size, so the two .5 columns center the content between 10-pixel margins;
		// "1,1,7,1" spans columns 1 to 7 of row 1.
		double[][] size = { { 10, .5, 40, -2, 140, 120, 40, .5, 10 }, { 10, 40, .5, 24, 10, 28, .5, 28, 10 } };
		JPanel results = new JPanel(new TableLayout(size));
		results.add(new JLabel("<html><font size=+1><b>Choose A Lab"), "1,1,7,1");
		results.add(new JLabel("Labs :"), "2,3");
		// A fresh combo box replaces the field's initial one, so selectLab and getSelectedLab work
		// on the box that is actually shown.
		labComboBox = new JComboBox();
		reloadLabs();
		results.add(labComboBox, "3,3,6,3");

		// The -1 first column fills the width, pushing the three preferred-size buttons right with
		// 5-pixel gaps: Cancel, Find More Labs, Add Images.
		double[][] size2 = { { -1, -2, 5, -2, 5, -2 }, { -1 } };
		JPanel buttonPanel = new JPanel(new TableLayout(size2));
		JButton button = new JButton("Find More Labs");
		button.addActionListener(this);
		button.setActionCommand("findlabs");
		buttonPanel.add(button, "3,0");
		JButton cancelBtn = new JButton("Cancel");
		cancelBtn.addActionListener(this);
		cancelBtn.setActionCommand("cancel");
		buttonPanel.add(cancelBtn, "1,0");
		JButton optionsBtn = new JButton("Add Images >");
		optionsBtn.addActionListener(this);
		optionsBtn.setActionCommand("addimages");
		buttonPanel.add(optionsBtn, "5,0");
		results.add(buttonPanel, "1,7,7,7");

		return results;
	}

	/**
	 * Copies the registry's values into a new list so reloadLabs can remove and sort entries
	 * without changing the registry's map.
	 */
	protected ArrayList getLabList()
	{
		LabRegistry labReg = LabRegistry.getInstance();
		Map labs = labReg.getLabs();
		return new ArrayList(labs.values());
	}

	public void reloadLabs()
	{
		labComboBox.removeAllItems();
		ArrayList labs = getLabList();
		if (labs != null)
		{
			// If not going to include demo lab, remove it.
			if (!includeDemoLab)
			{
				Iterator iter = labs.iterator();
				while (iter.hasNext())
				{
					Lab lab = (Lab)iter.next();
					if (lab.getId().equals("1"))
					{
						// Breaking right after the removal keeps the iterator from being advanced
						// over a modified list.
						labs.remove(lab);
						break;
					}
				}
			}

			// Order comes from Lab's own compareTo.
			Collections.sort(labs);
			Iterator sorted = labs.iterator();
			while (sorted.hasNext())
			{
				labComboBox.addItem(sorted.next());
			}
		}
	}

	protected void createProject()
	{
		// Check if the lab list is empty or the user did not choose a lab
		Object labSelected = labComboBox.getSelectedItem();
		if (labSelected == null || !(labSelected instanceof Lab))
		{
			DialogUtils.showMessage((Component) mainWindow, (Object) "<html>Please select a lab from the dropdown box. If no <p>labs are avaiable, please press the Find More Lab <p>button to find additional labs.", "Please choose a lab", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Get selected lab as a lab object
		Lab selectedLab = getSelectedLab();

		// Warn the user when the demo lab (id "1") was chosen
		if (selectedLab.getId().equals("1"))
		{
			String str = "Cancel", cnt = "Continue";
			String[] options = new String[]
			{
				str, cnt
			};
			// The result is 0 for Cancel, 1 for Continue and -1 when the dialog is closed; only 0
			// stops, so closing the warning goes ahead.
			int response = JOptionPane.showOptionDialog(dialog, "<html>PLEASE NOTE: The Demo Lab is for demo purposes only, and <p>you will not be able to create orders with this project. <p>"
					+ "<p>Please press the Find More Labs button if you would like <p>locate a lab to send orders to.", "Demo Lab Warning", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
			// The first option is "Cancel"
			if (response == 0)
				return;
		}

		// Store selected lab
		AppSettings.setLastLabId(selectedLab.getId());

		// The choice is stored and saved before project creation, so it persists even if creation
		// fails below.
		AppSettings.save();
		if (ImageMain.projectionSalesMode)
		{
			// The lab file is named after the lab id, e.g. id 42 gives "42.lab" in the labs
			// directory.
			ProjectionSales.setLabFile(new File(AppSettings.getLabsDir(), selectedLab.getId() + ".lab"));
			ProjectionSales.save();
		}

		// Set cursor to progress to show user we're doing stuff.
		try
		{
			dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			// Create project
			ImageProject currentProject = ImageProject.createNewProject(projectName, selectedLab);
			currentProject.saveProjectAsync();

			//set user-specified default crop masks
			String[] masksToAdd = AppSettings.getDefaultGroups();
			if (masksToAdd != null)
			{
				// Walks the array from the end, so {A, B, C} creates groups C, B, A in that order.
				for (int i = masksToAdd.length - 1; i >= 0; --i)
					currentProject.createGroup(masksToAdd[i]);
			}

			// Only an empty string triggers the lock warning; null or any other text passes
			// silently.
			String lockError = mainWindow.openProject(currentProject);

			// An empty result means the project lock could not be acquired
			if (lockError != null && lockError.equals(""))
			{
				DialogUtils.showMessage((Component) dialog, (Object) ("<html>We were unable to acquire a lock on the project. This is most <p>" + "likely because the operating system does not support the type <p>"
						+ "of file lock we are trying to acquire. <p>" + "<p>" + "Before continuing, please make sure all open instances of this <p>"
						+ "project are closed (including on other computers if this computer <p>" + "is being used as a server), as this can potentially corrupt the <p>"
						+ "project."), "Unable to Lock Project", JOptionPane.WARNING_MESSAGE);
			}

			mainWindow.installMenuBar();
			mainWindow.invalidate();
			mainWindow.validate();
			mainWindow.repaint();

			dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

			// The chooser is disposed before the add-images dialog opens, and projectLock is
			// opened only once that dialog's gate is released.
			dialog.dispose();
			AddImagesDialog aid = new AddImagesDialog(mainWindow, currentProject);
			aid.getGate().await();

			// Release whoever waits on the lock handler
			projectLock.open();
		}
		catch (Exception e)
		{
			// On any failure the cursor is reset and the chooser stays open so the user can retry.
			dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			DialogUtils.showMessage((Component) dialog, (Object) ("<html>There was a problem creating the new project. <p>" + "Please close and then open " + ImageMain.productName
					+ " and then try <p>" + "to add the project again. If this problem persists please <p>" + "notify Examplesoft of the issue."), "Problem creating project",
					JOptionPane.WARNING_MESSAGE);

		}
	}

	/**
	 * Checks if there is an internet connection, and asks the user to connect if there isn't
	 */
	protected boolean checkInternet()
	{
		dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Repeats until a connection is found or Cancel (0) is pressed; closing the prompt returns
		// -1, so the check simply runs again.
		while (!ConnectionChecker.isConnected())
		{
			String msg = "<html>Please make sure you are connected to the Internet and press the <p>\"" + "Continue\" button. If you are connected to the Internet and you keep <p>"
					+ "receiving this message, you may need to restart the program for it to detect <p>" + "your connection.";

			String str = "Cancel", cnt = "Continue";
			String[] options = new String[]
			{
				str, cnt
			};
			int response = JOptionPane.showOptionDialog(dialog, msg, "Please connect to the Internet", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
			// The first option is "Cancel"
			if (response == 0)
			{
				dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return false;
			}
		}
		dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		return true;
	}

	protected void closeDialog()
	{
		// Locks the main window's UI and disables its pro components before releasing waiters on
		// projectLock.
		mainWindow.lockUi();
		mainWindow.disableProComponents();
		dialog.dispose();
		projectLock.open();
	}

	public WaitGate getLockHandler()
	{
		return projectLock;
	}

	// *****************************************************************
	// ************* ACTION LISTENER IMPLEMENTATION BELOW **************
	public void actionPerformed(ActionEvent evt)
	{
		String cmd = evt.getActionCommand();
		// Events without a command are ignored.
		if (cmd == null)
		{
			return;
		}
		if (cmd.equals("findlabs"))
		{
			if (!checkInternet())
				return;
			// This dialog is passed as the LabFinder's chooser callback.
			new LabFinder(mainWindow, this);
		}
		else if (cmd.equals("cancel"))
		{
			closeDialog();
		}
		else if (cmd.equals("addimages"))
		{
			createProject();
		}
	}

	// *****************************************************************
	// *************** WINDOW LISTENER IMPLEMENTATION BELOW *************
	public void windowActivated(WindowEvent evt)
	{

	}

	public void windowClosed(WindowEvent evt)
	{

	}

	public void windowClosing(WindowEvent evt)
	{
		// Closing the window is handled the same as pressing Cancel.
		closeDialog();
	}

	public void windowDeactivated(WindowEvent evt)
	{

	}

	public void windowDeiconified(WindowEvent evt)
	{

	}

	public void windowIconified(WindowEvent evt)
	{

	}

	public void windowOpened(WindowEvent evt)
	{

	}

}
