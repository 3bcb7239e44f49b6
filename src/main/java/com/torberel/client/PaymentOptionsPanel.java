/*
 * Builds the payment step of a lab order as a grid: two payment choices followed by billing and
 * card fields. The panel keeps no values of its own. Each control starts from the shared
 * order-field map and writes its changes back under the CreateLabOrderDialog keys, so that map is
 * what the dialog reads.
 */
package com.torberel.client;

import com.torberel.utils.Lab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import layout.TableLayout;

/**
 * The payment step of the lab order: the account on file with the lab, or a credit card with its
 * billing address. Every choice and field goes straight into the order fields under the keys of
 * CreateLabOrderDialog, which checks them.
 */
public class PaymentOptionsPanel extends JPanel {

	/** The first one is the United States, where a state is required. */
	public static final String[] COUNTRIES = { "United States", "Canada" };

	/**
	 * Months are two-digit strings, so the stored expiry month looks like "03", not "3".
	 */
	private static final String[] MONTHS = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };

	private Map orderFields;

	public PaymentOptionsPanel(Map orderFields, Lab lab) {
		this.orderFields = orderFields;
		double p = TableLayout.PREFERRED;
		// Column 1 holds the labels and column 3 the controls, and -1 lets column 3 take the
		// remaining width. Odd rows hold content and even rows are gaps. The radio buttons use
		// rows 1 and 3, and the thirteen fields use rows 5 through 29, which leaves row 31 empty.
		double[][] size = { { 10, p, 10, -1, 10 }, { 10, p, 5, p, 10, p, 5, p, 5, p, 5, p, 5, p, 5, p, 5, p, 5, p, 5, p, 5, p, 5, p, 5, p, 5, p, 10 } };
		setLayout(new TableLayout(size));

		final JRadioButton onFile = new JRadioButton("Bill my account on file with " + lab.getName());
		final JRadioButton card = new JRadioButton("Pay by credit card");
		ButtonGroup group = new ButtonGroup();
		group.add(onFile);
		group.add(card);
		// Each click writes both flags as "true"/"false" strings, so the button not picked is
		// cleared explicitly rather than left at an old value.
		ActionListener choice = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PaymentOptionsPanel.this.orderFields.put(CreateLabOrderDialog.INFO_ON_FILE_KEY, String.valueOf(onFile.isSelected()));
				PaymentOptionsPanel.this.orderFields.put(CreateLabOrderDialog.CREDIT_CARD_SELECTED_KEY, String.valueOf(card.isSelected()));
			}
		};
		onFile.addActionListener(choice);
		card.addActionListener(choice);
		// Setting the selection from the stored flags fires no ActionEvent, so the map is
		// rewritten only once the user clicks. If neither flag is "true", neither button starts
		// selected.
		onFile.setSelected("true".equals(orderFields.get(CreateLabOrderDialog.INFO_ON_FILE_KEY)));
		card.setSelected("true".equals(orderFields.get(CreateLabOrderDialog.CREDIT_CARD_SELECTED_KEY)));
		add(onFile, "1,1,3,1");
		add(card, "1,3,3,3");

		int row = 5;
		row = addField("Name:", new JTextField(), CreateLabOrderDialog.BILLING_NAME_KEY, row);
		row = addField("Address:", new JTextField(), CreateLabOrderDialog.BILLING_ADDRESS_LINE1_KEY, row);
		row = addField("", new JTextField(), CreateLabOrderDialog.BILLING_ADDRESS_LINE2_KEY, row);
		row = addField("City:", new JTextField(), CreateLabOrderDialog.BILLING_CITY_KEY, row);
		row = addField("State:", new JTextField(), CreateLabOrderDialog.BILLING_STATE_KEY, row);
		row = addField("Postal Code:", new JTextField(), CreateLabOrderDialog.BILLING_POSTAL_CODE_KEY, row);
		JComboBox country = new JComboBox(COUNTRIES);
		country.setEditable(true);
		row = addField("Country:", country, CreateLabOrderDialog.BILLING_COUNTRY_KEY, row);
		row = addField("Phone:", new JTextField(), CreateLabOrderDialog.BILLING_PHONE_KEY, row);
		row = addField("Name on Card:", new JTextField(), CreateLabOrderDialog.BILLING_CC_NAME_KEY, row);
		row = addField("Card Number:", new JTextField(), CreateLabOrderDialog.BILLING_CC_NUMBER_KEY, row);
		row = addField("Expiration Month:", new JComboBox(MONTHS), CreateLabOrderDialog.BILLING_CC_EXP_MONTH_KEY, row);
		// Ten expiry years starting with the current one: for current year Y the box offers Y to
		// Y+9.
		String[] years = new String[10];
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < years.length; i++)
			years[i] = String.valueOf(year + i);
		row = addField("Expiration Year:", new JComboBox(years), CreateLabOrderDialog.BILLING_CC_EXP_YEAR_KEY, row);
		// This is the last field, so the returned row is not needed. The width of 4 columns only
		// sizes the field and does not limit what can be typed.
		addField("Security Code:", new JTextField(4), CreateLabOrderDialog.BILLING_CC_CVV_KEY, row);
	}

	/**
	 * Shows the field under its label, starting from the stored value, and stores each change.
	 * Returns the next row.
	 */
	private int addField(String label, final Object field, final String key, int row) {
		add(new JLabel(label, JLabel.RIGHT), "1," + row);
		Object value = orderFields.get(key);
		if (field instanceof JComboBox) {
			final JComboBox box = (JComboBox) field;
			if (value != null)
				box.setSelectedItem(value);
			// A combo box stores its selection right away, so an unset key becomes the first
			// entry, for example "01" for the month or "United States" for the country.
			orderFields.put(key, box.getSelectedItem());
			box.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					orderFields.put(key, box.getSelectedItem());
				}
			});
			add(box, "3," + row);
		}
		else {
			final JTextComponent text = (JTextComponent) field;
			// A null value leaves the field empty. The listener is added afterwards, so this
			// initial text is not written back to the map.
			text.setText((String) value);
			text.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					orderFields.put(key, text.getText());
				}

				public void removeUpdate(DocumentEvent e) {
					orderFields.put(key, text.getText());
				}

				// Plain text fields have no attribute changes worth keeping, so only inserts and
				// removals update the map.
				public void changedUpdate(DocumentEvent e) {
				}
			});
			add(text, "3," + row);
		}
		// Stepping by two skips the gap row below the field.
		return row + 2;
	}
}
