/*
 * Drives the credit card step of billing: it copies the form into the shared CustomerData, checks
 * the card number, and reports the outcome to one listener as a "change_credit_card" event whose
 * new value is operation_continue, operation_goback or operation_cancelled. Plan details come from
 * the settings' attribute map, keyed by the plan id that getChosenPlan reads, and
 * validateCouponCode sends that id with a coupon to the web service and wraps the reply in a
 * Promotion.
 */
package com.torberel.utils.account;

import com.torberel.core.utils.WebServiceClient;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.XmlUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreditCardPresenter {
	PropertyChangeListener listener = null;
	PropertyChangeSupport changeSupport = null;
	private CustomerData settings   = null;
	

	public CreditCardPresenter(PropertyChangeListener l, CustomerData settings) {
		listener  = l;
		this.settings = settings;
		changeSupport  = new PropertyChangeSupport(this);
		// Every fire method sends "operation_status_none" as the old value and a different new
		// value, so PropertyChangeSupport never suppresses the event as unchanged.
		changeSupport.addPropertyChangeListener("change_credit_card", listener); 
	}
	
	protected void validateCardForm(BillingPanel page) {
		// Saving runs before the check, so the entered values reach the settings even when the
		// number is rejected.
		saveCardFields(page);
		String s = page.cardNumberField.getText();
		char[] ac = s.toCharArray();
		int len = 0;
		boolean flag = false;
		for(int i = 0; i < ac.length; i++)
			if(Character.isDigit(ac[i]))
			{
				len++;
			} else
			{
				flag = true;
			}

		// The number must be exactly 16 digits with nothing else: "4111 1111 1111 1111" has 16
		// digits, but its spaces set flag, so it is rejected.
		if(flag || len != 16)
		{
			DialogUtils.showMessage(page.parent, "<html>Please enter a valid credit card number,<p>excluding spaces and dashes.", "Enter VALID credit card number", 2);
		} else
		{
			changeSupport.firePropertyChange("change_credit_card", "operation_status_none", "operation_continue");
		}
	}
	
	public Promotion validateCouponCode(String componCode) throws Exception {
		
		WebServiceClient webClient = new WebServiceClient(false); 
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = docBuilder.newDocument();
        
        // The request is a promotiondata element holding two promotionattribute elements told
        // apart by their Key attribute: the coupon code and the chosen plan id, which is "" when
        // no plan is set.
        Element elPromotionData = doc.createElement("promotiondata");
        
        Element elPromotionAttribute1 =(Element) XmlUtils.createElementNode(doc, "promotionattribute", componCode);
        elPromotionAttribute1.setAttribute("Key", "couponcode");
        elPromotionData.appendChild(elPromotionAttribute1);
        
        Element elPromotionAttribute2 =(Element) XmlUtils.createElementNode(doc, "promotionattribute", getChosenPlan());
        elPromotionAttribute2.setAttribute("Key", "planid");
        elPromotionData.appendChild(elPromotionAttribute2);
        
        doc.appendChild(elPromotionData);
				
		// Any failure in building, sending or parsing reaches the caller as an exception.
		Document retDoc = webClient.invoke("validate_coupon_code", doc);
		Promotion promotion = new Promotion(webClient.parseProperties(retDoc));
		return promotion;
			

	}
	
	/**
	 * Returns two items in the list, namely the monthy fee and the prorated for this plan.
	 * Neither item can be null, so if we have to return "0.00" for one of these items if in case
	 * such data is missing.
	 */
	protected ArrayList getPlanPrices() {
		String chosenPlan = getChosenPlan();
		
		HashMap planMap = settings.getAttributeMap();
		ArrayList prices = new ArrayList();
		// getChosenPlan turns a missing plan into "", so an unset plan lands in this zero branch
		// unless the map has an "" key.
		if(!planMap.containsKey(chosenPlan)) {
			prices.add(0, "0.00");
			prices.add(1, "0.00");
			return prices;
		}
		// The attribute map is nested: each plan id maps to its own map of fee and name strings.
		planMap  = (HashMap) planMap.get(chosenPlan);
		String monthlyFee = (String) planMap.get("monthly_fee");
		String proratedFee = (String) planMap.get("prorated_fee");
		
		// If we don't have both values, fall back to zero prices.
		if(monthlyFee == null || proratedFee == null) {
			prices.add(0, "0.00");
			prices.add(1, "0.00");
			return prices;
		}
		prices.add(0, monthlyFee);
		prices.add(1, proratedFee);
		return prices;
	}
	
	/**
	 * This method returns the name of the chosen plan,
	 * or null if the plan is not known.
	 */
	protected String getPlanName() {
		String chosenPlan = getChosenPlan();
		HashMap planMap = settings.getAttributeMap();
		if(!planMap.containsKey(chosenPlan)) {
			return null;
		}
		planMap  = (HashMap) planMap.get(chosenPlan);
		// A known plan with no "plan_name" entry also yields null.
		return (String) planMap.get("plan_name");
	}
	
	protected void fireGoBack() {
		changeSupport.firePropertyChange("change_credit_card", "operation_status_none", "operation_goback");
	}

	protected String getChosenPlan() {
		String s = settings.getAttribute("ChosenBillingPlan");
		// Never null: a missing or an empty attribute both become "".
		return s != null && !"".equals(s) ? s : "";
	}
	
	protected void saveBillingAmount(String amount) {
		settings.setAttribute2("BillingAmount", amount);
	}
	
	protected void savePromotionCode(String s) {
		s = s != null ? s : "";
		settings.setAttribute2("PromotionCode", s);
	}
		
	private void saveCardFields(BillingPanel page) {
		settings.setAttribute2("CCCardType", (String) page.cardTypeBox.getSelectedItem());
		settings.setAttribute2("CCNum", page.cardNumberField.getText());
		settings.setAttribute2("CCExpirationMonth", (String) page.expMonthBox.getSelectedItem());
		settings.setAttribute2("CCExpirationYear", (String) page.expYearBox.getSelectedItem());
	}
	
	protected void fireCancelled() {
		changeSupport.firePropertyChange("change_credit_card", "operation_status_none", "operation_cancelled");
		
	}

}
