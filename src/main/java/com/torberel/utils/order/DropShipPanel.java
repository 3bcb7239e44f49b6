package com.torberel.utils.order;

import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The drop ship dialog: whether the lab ships the order to a recipient, and where. The answers
 * go into the order settings (enabled, title = name, subtitle and summary = address lines, note =
 * city, label = state, caption = zip, tag = shipping service, output file = an attached file).
 */
public class DropShipPanel implements ActionListener {

	/**
	 * Hears that the drop ship settings were saved.
	 */
	public interface DropShipModified {
		void createOrder();
	}

	private OrderSettings settings;
	private JDialog dialog;
	private JCheckBox enabled = new JCheckBox("Drop ship this order");
	private JTextField[] fields = new JTextField[6];
	private JComboBox state = new JComboBox(ConnectionChecker.getStates());
	private JLabel file = new JLabel();
	private File chosenFile;
	private ArrayList listeners = new ArrayList();

	public DropShipPanel(Window owner, boolean modal, OrderSettings settings) {
		this.settings = settings;
		if (owner instanceof Dialog)
			dialog = new JDialog((Dialog) owner, "Drop Ship Order", modal);
		else
			dialog = new JDialog((Frame) owner, "Drop Ship Order", modal);
		String[] labels = { "Name*", "Address 1*", "Address 2", "City*", "Zip*", "Shipping Service" };
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		form.add(enabled);
		form.add(new JLabel());
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new JTextField();
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
			if (i == 3) {
				form.add(new JLabel("State*"));
				form.add(state);
			}
		}
		form.add(button("Attach File...", "attach"));
		form.add(file);
		JPanel buttons = new JPanel();
		buttons.add(button("Cancel", "cancel"));
		buttons.add(button("Save", "save"));
		dialog.getContentPane().add(form, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
	}

	private JButton button(String text, String command) {
		JButton button = new JButton(text);
		button.setActionCommand(command);
		button.addActionListener(this);
		return button;
	}

	public void addListener(DropShipModified listener) {
		listeners.add(listener);
	}

	/**
	 * Shows the dialog with the settings' values (true), or hides it.
	 */
	public void setActive(boolean active) {
		if (active) {
			chosenFile = null;
			enabled.setSelected(settings.isEnabled());
			String[] values = { settings.getTitle(), settings.getSubtitle(), settings.getSummary(), settings.getNote(),
					settings.getCaption(), settings.getTag() };
			for (int i = 0; i < fields.length; i++)
				fields[i].setText(values[i]);
			state.setSelectedItem(settings.getLabel());
			file.setText(settings.getOutputFile() == null ? "" : settings.getOutputFile().getName());
			dialog.setLocation(DialogUtils.getCenteredLocation(dialog, dialog.getOwner()));
		}
		dialog.setVisible(active);
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("attach".equals(command)) {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
				chosenFile = chooser.getSelectedFile();
				file.setText(chooser.getSelectedFile().getName());
			}
		}
		else if ("cancel".equals(command)) {
			dialog.setVisible(false);
		}
		else if ("save".equals(command)) {
			if (enabled.isSelected() && (blank(0) || blank(1) || blank(3) || blank(4))) {
				DialogUtils.showMessage(dialog, "Please fill in the required (*) fields.", "Drop Ship Order", JOptionPane.WARNING_MESSAGE);
				return;
			}
			settings.setEnabled(enabled.isSelected());
			settings.setTitle(fields[0].getText());
			settings.setSubtitle(fields[1].getText());
			settings.setSummary(fields[2].getText());
			settings.setNote(fields[3].getText());
			settings.setLabel((String) state.getSelectedItem());
			settings.setCaption(fields[4].getText());
			settings.setTag(fields[5].getText());
			if (chosenFile != null)
				settings.setOutputFile(chosenFile);
			dialog.setVisible(false);
			for (Iterator it = listeners.iterator(); it.hasNext();)
				((DropShipModified) it.next()).createOrder();
		}
	}

	private boolean blank(int field) {
		return fields[field].getText().trim().length() == 0;
	}
}
