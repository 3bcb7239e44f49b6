package com.torberel.utils.account;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import layout.TableLayout;

/**
 * The storefront step of the setup: the storefront web address and the billing plan, from the
 * plans the server offers. The controller checks and keeps them.
 */
public class SetupRequest extends JPanel implements ActionListener {

	protected Component parent = null;
	protected JTextField addressField = null;
	/** Whether the user picked a plan in this step. */
	protected boolean planSelected = false;

	private StorefrontSetup controller = null;

	public SetupRequest(Container p, StorefrontSetup controller) {
		parent = p;
		this.controller = controller;
		double pr = TableLayout.PREFERRED;
		double[][] size = { { 10, pr, 10, 250, 10 }, { 10, pr, 5, pr, 15, pr, 10, pr, 10, pr, 15, pr, 10 } };
		setLayout(new TableLayout(size));
		add(new JLabel("<html><font size=5><strong>Storefront Setup", JLabel.CENTER), "1,1,3,1");
		add(new JLabel("<html><strong>Setup: Step 2 of 3", JLabel.CENTER), "1,3,3,3");
		add(new JLabel("<html><font size=4>Web Address:", JLabel.RIGHT), "1,5");
		addressField = new JTextField(controller.getStorefrontSubdomain());
		add(addressField, "3,5");
		add(new JLabel("<html><font size=4>Billing Plan:", JLabel.RIGHT), "1,7");
		add(buildPlans(), "3,7,3,9");

		JPanel buttons = new JPanel();
		JButton back = new JButton("< Back");
		back.setActionCommand("back");
		back.addActionListener(this);
		buttons.add(back);
		JButton next = new JButton("Continue >");
		next.setActionCommand("continue");
		next.addActionListener(this);
		buttons.add(next);
		add(buttons, "1,11,3,11");
	}

	/**
	 * One choice a plan the server offers, by plan id; the chosen plan starts selected.
	 */
	private JPanel buildPlans() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		Map plans = controller.loadPricingPlans(this);
		if (plans == null)
			return panel;
		ButtonGroup group = new ButtonGroup();
		for (Iterator it = new TreeMap(plans).entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Map plan = (Map) entry.getValue();
			if ("false".equals(plan.get(CustomerData.enabled)))
				continue;
			final String id = (String) entry.getKey();
			JRadioButton button = new JRadioButton(plan.get(CustomerData.planName) + " ($" + plan.get(CustomerData.monthlyFee) + "/month)");
			button.setSelected(id.equals(controller.getChosenBillingPlan()));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					controller.setChosenBillingPlan(id);
					planSelected = true;
				}
			});
			group.add(button);
			panel.add(button);
		}
		return panel;
	}

	/**
	 * A non-null errorMessage replaces the generic text; extErr is appended. Anything but
	 * "Try Again" cancels the setup.
	 */
	protected void showError(String errorMessage, String extErr) {
		String message = errorMessage != null ? errorMessage + extErr
				: "<html>There was a problem connecting to the server. Please wait a few<p>seconds and try again:<p><p>" + extErr;
		String[] choices = { "Try Again", "Cancel" };
		int choice = JOptionPane.showOptionDialog(this, message, "Error", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, choices, choices[0]);
		if (choice != 0)
			controller.cancel();
	}

	public void actionPerformed(ActionEvent e) {
		if ("continue".equals(e.getActionCommand()))
			controller.handleSubmit(this);
		else
			controller.goBack();
	}
}
