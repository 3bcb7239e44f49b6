package com.torberel.client.webalbum;

import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Simple dialog for resequencing groups in the project
 */
public class ResequenceGroupsDialog extends JPanel {
	
	private JDialog dialog = null;
	
	private JList groupList = null;
	
	/**
	 * This is the list the owner returns, and moves change it in place. Save hands the same list
	 * back.
	 */
	private ArrayList groups = null;
	
	private ResequenceWebGroups owner = null;

	/**
	 * Constructor, builds and shows the dialog
	 */
	public ResequenceGroupsDialog(ResequenceWebGroups owner) {
		super();
		
		this.owner = owner;
		
		//groups object that gets handed back to the owner
		//when the dialog is saved
		groups = owner.getGroups();
		
		buildUi();
	}
	
	
	/**
	 * Build the panel and show it in a modal dialog
	 */
	public void buildUi() {
		// Columns: 10-pixel margin, the list filling the rest (-1), 1-pixel gap, 20-pixel buttons,
		// 10-pixel margin. Rows: margin, up button, gap, down button, filler, gap, 28-pixel save
		// button, margin.
		double[][] cellSizes =
		{
			{10,-1,1,20,10},
			{10,20,10,20,-1,5,28,10}
		};
		this.setLayout(new TableLayout(cellSizes));
		
		groupList = new JList(groups.toArray());
		
		// The list spans rows 1 to 4 of column 1. The save button spans columns 1 to 3 of row 6.
		this.add(new JScrollPane(groupList), "1,1,1,4");
		
		JButton up = new JButton(IconLoader.load("Up16.gif"));
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveUp();
			}
		});
		this.add(up, "3,1");
		
		JButton down = new JButton(IconLoader.load("Down16.gif"));
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveDown();
			}
		});
		this.add(down, "3,3");
		
		JButton ok = new JButton("Save & Close");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndClose();
			}
		});
		this.add(ok, "1,6,3,6");
		
		// The dialog is modal, so setVisible below blocks until it is disposed.
		dialog = new JDialog(owner.getFrame(), "Sequence Groups", true);
		dialog.getContentPane().add(this);
		dialog.setResizable(false);
		dialog.setSize(270,240);
		dialog.setLocationRelativeTo(owner.getGroupCombo());
		dialog.setVisible(true);
	}
	
	/**
	 * Move the selected groups one position up
	 */
	private void moveUp() {
		Object [] selected = groupList.getSelectedValues();
		if (selected == null || selected.length == 0) {
			DialogUtils.showMessage((Component) this, (Object) "Please select a group(s) to move.", "Select group(s)", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		int [] newSelectedIndices = new int[selected.length];

		// Selected groups are handled from the top down. A group already at index 0, or directly
		// below a selected group that stayed, stays where it is and stays selected.
		int limit = 0;
		for (int i = 0; i < selected.length; i ++) {
			int idx = groups.indexOf(selected[i]);
			if (idx > limit) {
				newSelectedIndices[i] = idx - 1;
				groups.add(idx - 1, groups.remove(idx));
				limit = idx;
			} else {
				newSelectedIndices[i] = idx;
				limit = idx + 1;
			}
		}
		
		// Set items into list
		groupList.setListData(groups.toArray());
		
		// Add selection back
		groupList.setSelectedIndices(newSelectedIndices);
	}

	/**
	 * Move the selected groups one position down
	 */
	private void moveDown() {
		Object [] selected = groupList.getSelectedValues();
		if (selected == null || selected.length == 0) {
			DialogUtils.showMessage((Component) this, (Object) "Please select a group(s) to move.", "Select group(s)", JOptionPane.WARNING_MESSAGE);
			return;
		}

		int [] newSelectedIndices = new int[selected.length];

		int limit = groups.size() - 1;
		for (int i = selected.length - 1; i >= 0; i --) {
			int idx = groups.indexOf(selected[i]);
			// A group already in the last position, or directly above a selected group that stayed,
			// stays where it is and stays selected there.
			if (idx < limit) {
				newSelectedIndices[i] = idx + 1;
				groups.add(idx + 1, groups.remove(idx));
				limit = idx;
			} else {
				newSelectedIndices[i] = idx;
				limit = idx - 1;
			}
		}
		
		// Set items into list
		groupList.setListData(groups.toArray());
		
		// Add selection back
		groupList.setSelectedIndices(newSelectedIndices);
	}

	/**
	 * Hand the new order back to the owner and close the dialog
	 */
	private void saveAndClose() {
		// Hands the list back before closing. For WebAlbumPanel this rebuilds the combo in the new
		// order.
		owner.setGroups(groups);
		dialog.dispose();
	}
	
	/**
	 * Interface that provides methods for the dialog to
	 * operate on the groups for sequencing.
	 */
	public interface ResequenceWebGroups {
		/** @return The groups to operate on for resequencing */
		public ArrayList getGroups();
		/** @param groups The groups when resequencing is completed */
		public void setGroups(ArrayList groups);
		/** @return The frame of the main program panel */
		public JFrame getFrame();
		/** @return The combo box the dialog is placed relative to */
		public JComboBox getGroupCombo();
	}
}
