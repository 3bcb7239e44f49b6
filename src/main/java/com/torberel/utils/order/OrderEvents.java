package com.torberel.utils.order;

import com.torberel.client.LabOrder;
import com.torberel.utils.Lab;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The order services dialog: a check box for each service the lab offers on the order. Closing
 * it tells the listeners the services chosen. A subclass builds its own dialog in place of reset.
 */
public class OrderEvents implements ActionListener, WindowListener, OrderService.ServiceDisplay {

	/**
	 * Hears the services chosen when the dialog closes.
	 */
	public interface OrderServicesSelected {
		void onServicesChanged(ArrayList services);
	}

	protected Window owner;
	protected JDialog dialog;
	protected Lab lab;
	protected LabOrder order;
	protected ArrayList services = new ArrayList();
	private ArrayList listeners = new ArrayList();

	public OrderEvents(Lab lab, Window owner, LabOrder order) {
		this.lab = lab;
		this.owner = owner;
		this.order = order;
		reset();
	}

	/**
	 * Builds the dialog from the lab's services.
	 */
	protected void reset() {
		services = new ArrayList(lab.getServices(this, order));
		JPanel boxes = new JPanel(new GridLayout(0, 1));
		for (Iterator it = services.iterator(); it.hasNext();) {
			OrderService service = (OrderService) it.next();
			service.getToggleButton().setSelected(service.isDefault());
			boxes.add(service.getToggleButton());
		}
		if (owner instanceof Dialog)
			dialog = new JDialog((Dialog) owner, "Order Services", true);
		else
			dialog = new JDialog((Frame) owner, "Order Services", true);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(this);
		JButton button = new JButton("Save & Close");
		button.addActionListener(this);
		dialog.getContentPane().add(new JScrollPane(boxes), BorderLayout.CENTER);
		dialog.getContentPane().add(button, BorderLayout.SOUTH);
		dialog.setSize(350, 400);
		dialog.setLocationRelativeTo(owner);
	}

	public void addListener(OrderServicesSelected listener) {
		listeners.add(listener);
	}

	/**
	 * Shows the dialog (true), which is modal, or hides it.
	 */
	public void setReady(boolean ready) {
		dialog.setVisible(ready);
	}

	/**
	 * The services chosen for the order or for any of its sizes.
	 */
	public ArrayList getSelectedServices() {
		ArrayList selected = new ArrayList();
		for (Iterator it = services.iterator(); it.hasNext();) {
			OrderService service = (OrderService) it.next();
			if (service.hasSelection())
				selected.add(service);
		}
		return selected;
	}

	protected void saveAndClose() {
		dialog.setVisible(false);
		ArrayList selected = getSelectedServices();
		for (Iterator it = listeners.iterator(); it.hasNext();)
			((OrderServicesSelected) it.next()).onServicesChanged(selected);
	}

	public void actionPerformed(ActionEvent e) {
		saveAndClose();
	}

	public void windowClosing(WindowEvent e) {
		saveAndClose();
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public OrderService getSelectedService() {
		return null;
	}

	public OrderProduct createHeader(String groupName, OrderService service) {
		return null;
	}

	public void onServiceSelected(OrderService service) {
	}
}
