/*
 * Builds a Swing signup form that collects a coupon code, card type, card number and expiry month
 * and year, shows the chosen plan's price and total, and hands every user action to the
 * CreditCardPresenter. The constructor lays out the whole form once, reading the plan code, plan
 * name and price list from the presenter and saving an initial billing amount back to it. Button
 * clicks reach actionPerformed, which asks the presenter to validate the form or go back, or
 * starts a thread to check the coupon. The initial layout and each coupon check both go through
 * updateTotal, which recomputes the displayed total and the saved billing amount from the second
 * price entry.
 */
package com.torberel.utils.account;

import com.torberel.ui.WaitDialog;
import com.torberel.utils.IconLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import layout.TableLayout;

public class BillingPanel extends JPanel implements ActionListener {
	protected Component parent = null;
	
	/**
	 * Supplies plan data and receives every save, validate and navigation request; it must be
	 * non-null, because construction reads from it immediately.
	 */
	private CreditCardPresenter controller = null;

	/**
	 * These widgets are created inside buildPaymentPanel and stay null until the constructor
	 * finishes; being protected, they are reachable from subclasses and from classes in this
	 * package.
	 */
	protected JComboBox cardTypeBox = null;
	protected JComboBox expMonthBox = null;
	protected JComboBox expYearBox = null;
	protected JTextField couponField = null;
	protected JTextField cardNumberField = null;
	protected JLabel totalLabel = null;
	
	/**
	 * These are the display strings for the card type box, so the selected item is always one of
	 * these two values.
	 */
	public static final String CARD_VISA = "Visa";
	public static final String CARD_MASTERCARD = "Mastercard";
	
	public static final String CARD_PREFIX_5 = "5";
	public static final String CARD_PREFIX_6 = "6";
	public static final String CARD_PREFIX_2 = "2"; 
	public static final String CARD_PREFIX_7 = "7";
	public static final String CARD_PREFIX_1 = "1";
	public static final String CARD_PREFIX_4 = "4";

	public BillingPanel(Container parent, CreditCardPresenter controller) {
		super();
		this.parent = parent;
		this.controller = controller;
		// The entire widget tree is built here, so the presenter must already know the chosen
		// plan, its name and its prices when the panel is constructed.
		buildLayout();
	}
	
	private void buildLayout() {
		// This is one preferred-width column, with a 10-pixel spacer row above the single content
		// row at cell 0,1.
		double dim[][] = {
				// columns:                                                                    
		  {TableLayout.PREFERRED}, 
				// rows:
		  {10,TableLayout.PREFERRED}
		};
		TableLayout tl = new TableLayout(dim);
		this.setLayout(tl);
		
		this.add(buildPaymentPanel(), "0,1");
	} 
	    
	private JPanel buildPaymentPanel() {	
		JLabel label;
		
		// The panel.
		double col_cont[][] = {
				{ 35, TableLayout.FILL, 
					TableLayout.PREFERRED, TableLayout.FILL,
					35 },
					{ 10, TableLayout.PREFERRED, 	// header text
								15, TableLayout.PREFERRED, 		// description
								30, TableLayout.PREFERRED, 		// billing information
								25, TableLayout.PREFERRED, 		// totals
								45, TableLayout.PREFERRED, 		// buttons
								15, }};										// bottom margin
		// Content sits in rows 1, 3, 5, 7 and 9, with fixed gap rows between them; the 35-pixel
		// outer columns are margins, and each section spans columns 1 to 3.
		JPanel pnl = new JPanel(new TableLayout(col_cont));

		// Add form label.
		label = new JLabel("<html><font size=5>" +
				"<strong>Secure Storefront Signup",JLabel.CENTER);		
		pnl.add(label, "1,1,3,1");
		
		// The plan code selects the branches below: code "1" takes the per-image path with a zero
		// billing amount, and any other code shows prices from the presenter.
		String planCode = controller.getChosenPlan();
		String planName = controller.getPlanName();
		
		label = new JLabel(
		"<html><font size=3>In order to utilize the " + planName + ", you must submit your" +
		"<p>credit card information to Acme Studio for billing purposes. This information" +
		"<p>is transmitted securely and can be changed at any time.", JLabel.CENTER);	
		
		pnl.add(label, "1,3,3,3");

		// The billing information panel.
		double[][] col_billing = {
				{ .5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
					5, TableLayout.PREFERRED, 100, 0.5},
					{ TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
					 	TableLayout.PREFERRED, 5, TableLayout.PREFERRED}};
		// The 0.5 columns at each end split leftover width equally, which centres the labels in
		// column 1 and the inputs from column 3 onward.
		JPanel billingPanel = new JPanel(new TableLayout(col_billing));

		billingPanel.add(new JLabel("Referral / Coupon Code:"), "1,0");
		double coupon_cont[][] = {
				{
					TableLayout.FILL,
					10, 
					TableLayout.PREFERRED 
				},
				{ TableLayout.PREFERRED }};
		JPanel couponPanel = new JPanel(new TableLayout(coupon_cont));
		couponField = new JTextField();
		
		// The TableLayout alignment f,c stretches the field across its cell horizontally and
		// centres it vertically.
		couponPanel.add(couponField, "0,0,f,c");
		
		// The button to check if the promotion code(s) is valid and update the price.
		JButton checkCode = new JButton("<html><font size=-1>Update Total");
		checkCode.addActionListener(this);
		// actionPerformed identifies this click by the action command, not the button instance, so
		// this string must match the one tested there.
		checkCode.setActionCommand("checkcouponcode");
		couponPanel.add(checkCode, "2,0");
		
		billingPanel.add(couponPanel, "3,0,6,0");

		// Add the card type choice.	
		billingPanel.add(new JLabel("Card Type:",JLabel.RIGHT), "1,2");
		
		cardTypeBox = new JComboBox();		
		cardTypeBox.addItem (CARD_VISA);
		cardTypeBox.addItem (CARD_MASTERCARD);
		
		billingPanel.add(cardTypeBox, "3,2");
		
		// Add the card number.	
		billingPanel.add(new JLabel("Card Number:",JLabel.RIGHT), "1,4");
		
		cardNumberField = new JTextField();

		billingPanel.add(cardNumberField, "3,4,6,4");
		
		// Add the expiration date menues.
		billingPanel.add(new JLabel("Expiration Date:",JLabel.RIGHT), "1,6");
		
		double date_cont[][] = {
				{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED},
				{ TableLayout.PREFERRED }};
		JPanel datePanel = new JPanel(new TableLayout(date_cont));

		expMonthBox = new JComboBox();		
		// This builds two-digit labels from 01 to 12. For i = 3 the string "3" is shorter than two
		// characters, so prepending the int 0 yields "03"; 10 to 12 pass unchanged.
		for (int i = 1; i < 13; i++) {
			String addition = Integer.valueOf(String.valueOf(i)).toString();
			if (addition.length() < 2)
				addition = 0 + addition;
			expMonthBox.addItem(addition);
		}
		datePanel.add(expMonthBox, "0,0");
		
		expYearBox = new JComboBox();
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// The box offers six years, starting at the current calendar year.
		for (int i = year; i < (year + 6); i++) {
			String addition = Integer.valueOf(String.valueOf(i)).toString();
			expYearBox.addItem(addition);
		}
		datePanel.add(expYearBox, "2,0");

		billingPanel.add(datePanel, "3,6,6,6");
		
		pnl.add( billingPanel, "1,5,3,5" );

		
		// The totals panel.
		double[][] col_total = {
				{ .5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, .5 },
					{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 15, TableLayout.PREFERRED }};
		JPanel totalPanel = new JPanel(new TableLayout(col_total));

		List<String> prices = null;
		// Per-image pricing.
		if ("1".equals(planCode)) {
			totalPanel.add(
					new JLabel("<html><font size=3>" +
							"<strong>" + planName + ":</strong>", JLabel.RIGHT), "1,0");
			totalPanel.add(
					new JLabel("<html><font size=3><strong>5 cents/image</strong>"),"3,0");
			
		} else {
			// The subscription cost.
			totalPanel.add(
					new JLabel("<html><font size=3>" +
							"<strong>" + planName + ":</strong>", JLabel.RIGHT), "1,0");
			try {
				// Index 0 is shown as the plan price and index 1 as the total. Any exception from
				// fetching or indexing the list shows Unknown instead.
				prices = controller.getPlanPrices();
				totalPanel.add(
						new JLabel("<html><font size=3><strong>$" + prices.get(0) + "</strong>"),"3,0");
			} catch(Exception e) {
				// Use for cost unknown.
				totalPanel.add(
						new JLabel("<html><font size=3><strong>Unknown</strong>"),"3,0");
			}
		}
		
	    String top = null;
		
		// The total cost.
        if ("1".equals(planCode)) {
        	top = "<html><font size=3><strong>Total:</strong>";	
        }
        else {
			String[] months = {"January", "February", "March", "April", "May", 
					"June", "July", "August", "September", "October", "November", "December"};
			// Calendar.MONTH is zero-based, so it indexes the names array directly: 0 gives
			// January and 11 gives December.
			int i = cal.get(Calendar.MONTH);
			top = "<html><font size=3><strong>Total (prorated for "+months[i]+"):</strong>";
			}

		totalPanel.add(
				new JLabel(top,JLabel.RIGHT), "1,2");
		
		// Each branch below replaces this label with a new instance before adding it, and
		// updateTotal later writes into whichever instance the field then holds.
		totalLabel = new JLabel();
		if (!"1".equals(planCode)) {
			try {
				totalLabel = new JLabel("<html><font size=3><strong>$" + prices.get(1) + "</strong>");
	        	// This saves the raw second price string; the updateTotal call just below
	        	// overwrites it with its own float rendering.
	        	controller.saveBillingAmount(prices.get(1));
				totalPanel.add(totalLabel, "3,2");
			} catch(Exception e) {
				totalLabel = new JLabel("<html><font size=3><strong>Unknown</strong>");
				totalPanel.add(totalLabel, "3,2");
			}        	
        }
        else {
        	controller.saveBillingAmount("0.00");
			totalLabel = new JLabel("<html><font size=3><strong>$0.00</strong>");
			totalPanel.add(totalLabel, "3,2");
        }
 
		// This sends the initial total through the same path that coupon checks use, so the
		// displayed and saved amounts start from the undiscounted second price.
		updateTotal(0);

		// Add the secure label.
		JLabel secureConnection = new JLabel(
		"<html><font size=3>Secure Connection (256-bit encryption)",
		IconLoader.load("security_lock.gif"), JLabel.CENTER);				
		totalPanel.add(secureConnection, "0,4,4,4");
		
		pnl.add( totalPanel, "1,7,3,7" );
		
		// The buttons.
		double[][] col_buttons = {
				{ TableLayout.PREFERRED, TableLayout.FILL, 
					TableLayout.PREFERRED},
					{ TableLayout.PREFERRED}};
		JPanel buttonPanel = new JPanel(new TableLayout(col_buttons));
			// The back button.
		JButton back = new JButton("<html><font size=4>&lt;&nbsp;Back");
		back.addActionListener(this);			
		back.setActionCommand("backbutton");
		buttonPanel.add(back, "0,0");
			// The submit button.
		JButton apply = new JButton("<html><font size=4>Submit Securely >");
		apply.addActionListener(this);			
		apply.setActionCommand("billinginfosubmitted");

		buttonPanel.add(apply, "2,0");
		pnl.add(buttonPanel, "1,9,3,9" );
		return pnl;
	}
	
	/**
	 * Updates the total display for the plan by the value of the discount, if any.
	 * @param discountAmt - The amount to discount the plan price by.
	 */
	private void updateTotal(float discountAmt) {
		
		String planCode = controller.getChosenPlan();
		List<String> prices = controller.getPlanPrices();
		float price = Float.parseFloat(prices.get(1)); 
		// The argument is added to the second price, so only a negative value lowers the total.
		// For a price of 20.00 and an argument of -25, the sum is -5, which is clamped to 0 and
		// shown as $0.00.
		price += discountAmt;
		
		if (price < 0.0f) {
			price = 0.0f;
		}
		
		if (!"1".equals(planCode)) {			
			// Locale.US fixes the dollar sign and two decimals whatever the default locale is, so
			// 12.5 displays as $12.50, while the saved amount goes through Float.toString and is
			// "12.5".
			NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
			totalLabel.setText("<html><font size=3><strong>" + nf.format(price) + "</strong>");
			controller.saveBillingAmount(price + "");
		}
		else {
			controller.saveBillingAmount("0.00");
			totalLabel.setText("<html><font size=3><strong>$0.00</strong>");		
		}
	}
	
	/**
	 * Action performed.
	 */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Commands are the strings set on the three buttons in buildPaymentPanel; a null or
        // unrecognised command is ignored.
        if (command == null) return;
        
        if (command.equals("billinginfosubmitted")) {
        	// The whole panel goes to the presenter, because this class itself performs no checks
        	// on the card fields.
        	controller.validateCardForm(this);

        } else if (command.equals("backbutton")) {
        	controller.fireGoBack();
      	
		} 
        else if (command.equals("checkcouponcode")) {
        	// The coupon check runs on a new thread, so actionPerformed returns at once without
        	// waiting on validateCouponCode.
        	Thread clean = new Thread() {
    			public void run() {
    				validateCoupon();
    			}
    		};
    		
    		clean.start();
		}
    }
    
    /**
     * Validates the supplied coupon code, if any, and updates the total price accordingly.
     */
    private void validateCoupon() {
    	// Surrounding whitespace is dropped, so a code of only spaces counts as empty and the
    	// presenter is never asked.
    	String coupon = couponField.getText().trim();
		if ("".equals(coupon)) {
			JOptionPane.showMessageDialog(this, "Please enter a code.", "Enter Referral / " +
					"Coupon Code", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The window ancestor is cast to Dialog, so this panel must be shown inside a Dialog for
		// the check to proceed.
		WaitDialog waitDialog = new WaitDialog(
				(Dialog)SwingUtilities.getWindowAncestor(this), 
				"Validating", 
				"Please wait...", 
				IconLoader.load("hourglass.gif"), 
				true);
		
		waitDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		Promotion promo = null;
		
		// The finally block disposes the wait dialog on both success and failure. On failure the
		// user sees the exception text and promo stays null, hence the early return.
		try {
			promo = controller.validateCouponCode(coupon);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(
					this, 
					"<html>There was a problem validating the information <br>" +
					"you entered. Please wait a few minutes and try again. <br>" +
					"If this problem persists, please report the following error " +
					"to support: <br><br>" + ex, "Problem Validating Coupon", 
					JOptionPane.ERROR_MESSAGE);
			
			ex.printStackTrace();	
			return;						
		} finally {
			waitDialog.dispose();
		}

		// See if it validated.
		if (promo.isValidated()) {
			// A valid code gets a discount computed from both prices, which is applied through
			// updateTotal before the promotion id is saved.
			List<String> prices = controller.getPlanPrices();
			updateTotal(promo.computeDiscount(Float.parseFloat(prices.get(0)), 
					Float.parseFloat(prices.get(1))));
			controller.savePromotionCode(promo.getId());
			JOptionPane.showMessageDialog(
					BillingPanel.this,
					promo.getMessage(),
					"Code Validated!",
					JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			JOptionPane.showMessageDialog(
					this, 
					"<html>The code you entered is not valid for the following reason:<br><br>" 
					+ promo.getMessage() + "<br><br>Please double check that you have entered" +
					" it correctly. If <br>you continue to have problems, please consult with " +
					"whomever <br>you received the code from.", "Invalid Code", 
					JOptionPane.WARNING_MESSAGE);
			
	        // An invalid code restores the undiscounted total and clears any saved code, so a
	        // failed check undoes an earlier valid one.
	        updateTotal(0);
			controller.savePromotionCode(null);
		}
    }
    
}
