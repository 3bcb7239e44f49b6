/*
 * Wraps a modal LabDialog that lists the labs of the LabRegistry in a sorted combo box and keeps
 * the user's pick in the outer selectedLab. The caller builds it, calls buildPanel on getDialog,
 * which returns once the dialog is disposed, and then reads getSelectedLab.
 */
package com.torberel.client;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import layout.TableLayout;

/**
 * Asks which of the installed labs an open project is linked to. Unlike LabChooserDialog it
 * creates no project. getSelectedLab is null when the user cancels.
 */
public class ChooseLabDialog {

	private LabDialog dialog;
	private JComboBox labComboBox = new JComboBox();
	/**
	 * Set only by the OK button.
	 */
	private Lab selectedLab = null;

	public ChooseLabDialog(ImageMain mainWindow, String projectName) {
		dialog = new LabDialog(mainWindow, projectName);
	}

	public LabDialog getDialog() {
		return dialog;
	}

	public Lab getSelectedLab() {
		return selectedLab;
	}

	public class LabDialog extends JDialog implements ActionListener {

		private ImageMain mainWindow;
		private String projectName;

		LabDialog(ImageMain mainWindow, String projectName) {
			super(mainWindow, "Choose A Lab", true);
			this.mainWindow = mainWindow;
			this.projectName = projectName;
		}

		/**
		 * Fills the dialog with the labs, sorted, and shows it; returns when it is closed.
		 */
		public void buildPanel() {
			double[][] size = { { 10, -2, 10, -1, 10 }, { 10, -2, 10, 24, 10, -2, 10 } };
			JPanel panel = new JPanel(new TableLayout(size));
			panel.add(new JLabel("<html><b>Choose the lab for " + projectName), "1,1,3,1");
			panel.add(new JLabel("Labs :"), "1,3");
			// The registry's labs are copied into a list and sorted by Lab's natural order before
			// they fill the combo box.
			ArrayList labs = new ArrayList(LabRegistry.getInstance().getLabs().values());
			Collections.sort(labs);
			for (int i = 0; i < labs.size(); i++)
				labComboBox.addItem(labs.get(i));
			panel.add(labComboBox, "3,3");
			JPanel buttons = new JPanel();
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(this);
			buttons.add(cancel);
			JButton ok = new JButton("OK");
			ok.setActionCommand("ok");
			ok.addActionListener(this);
			buttons.add(ok);
			panel.add(buttons, "1,5,3,5");
			setContentPane(panel);
			pack();
			setLocation(DialogUtils.getCenteredLocation(this, mainWindow));
			setVisible(true);
		}

		public void actionPerformed(ActionEvent e) {
			// Cancel has no action command of its own, so its command is its label and only OK
			// stores a lab; both buttons dispose the dialog.
			if ("ok".equals(e.getActionCommand()))
				selectedLab = (Lab) labComboBox.getSelectedItem();
			dispose();
		}
	}
}
