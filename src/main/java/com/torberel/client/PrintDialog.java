/*
 * Shows a modal dialog listing the project's orders, with the current order preselected, and a
 * progress check box. The constructor returns only after the dialog closes. Print hands the chosen
 * order, the project and the main window to an OrderSummaryPrinter, sets its progress option and
 * starts it.
 */
package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import layout.TableLayout;

/**
 * "Print Order Summary": picks one of the project's orders and prints its summary. Modal, shown
 * when built.
 */
public class PrintDialog extends JDialog implements ActionListener {

	private ImageMain main;

	private ImageProject project;

	private JComboBox orderCombo;

	private JCheckBox progressBox = new JCheckBox("Show progress while printing", true);

	public PrintDialog(ImageMain main, ImageProject project) {
		super(main, "Print Order Summary", true);
		this.main = main;
		this.project = project;
		orderCombo = new JComboBox(project.getOrders().toArray());
		orderCombo.setSelectedItem(project.getCurrentOrder());
		double p = TableLayout.PREFERRED;
		JPanel panel = new JPanel(new TableLayout(new double[][] { { 10, p, 5, TableLayout.FILL, 10 }, { 10, p, 5, p, 10, p, 10 } }));
		panel.add(new JLabel("Order:"), "1,1");
		panel.add(orderCombo, "3,1");
		panel.add(progressBox, "1,3,3,3");
		JPanel buttons = new JPanel();
		JButton print = new JButton("Print");
		print.setActionCommand("print");
		print.addActionListener(this);
		buttons.add(print);
		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		buttons.add(cancel);
		panel.add(buttons, "1,5,3,5");
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(main);
		// Because the dialog is modal, this call blocks until actionPerformed disposes it or the
		// window is closed.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		// Both buttons close the dialog. Printing starts only for "print" with an order selected,
		// so a project with no orders prints nothing.
		dispose();
		if (!"print".equals(e.getActionCommand()) || orderCombo.getSelectedItem() == null)
			return;
		OrderSummaryPrinter printer = new OrderSummaryPrinter((LabOrder) orderCombo.getSelectedItem(), project, main);
		printer.setShowProgress(progressBox.isSelected());
		printer.start();
	}
}
