/*
 * Drives the storefront web address and billing plan step of account setup, keeping the chosen
 * address and plan in the shared CustomerData. handleSubmit stores the typed address, then either
 * finishes at once or validates it. Validation checks locally for blanks, spaces and listed
 * special characters, then asks the server through WebAlbumConfig. Each outcome that moves the
 * step on is sent to the listener as a choose_storefront_billing_plan property change whose new
 * value names the result. loadPricingPlans fetches plans from a web service and parses them into
 * per-plan maps, which it also stores in settings.
 */
package com.torberel.utils.account;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.core.utils.WebServiceClient;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.DialogUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the storefront address and billing plan steps of the setup.
 */
public class StorefrontSetup {

	// Listener notified of the storefront billing plan steps
	PropertyChangeListener listener = null;
	/**
	 * Created with this object as event source, and the listener is registered for the
	 * choose_storefront_billing_plan property only. Every event uses "operation_status_none" as
	 * old value and a different new value, so PropertyChangeSupport never drops one as unchanged.
	 */
	PropertyChangeSupport changeSupport = null;
	
	private CustomerData settings = null; 
	
	// operations
	private static final String PRICING_PLANS_OPERATION = "get_all_storefront_pricing_plans";
	
	
	public StorefrontSetup(PropertyChangeListener listener,CustomerData settings) {
		this.listener = listener;
		this.settings = settings;
		changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener("choose_storefront_billing_plan",  this.listener);
		
	}

	protected void handleSubmit(SetupRequest request) {
		
		// The typed address is saved before any check, so it stays in settings even when
		// validation later rejects it.
		setStorefrontSubdomain(request.addressField.getText());
		// Without a plan selection, any plan other than "4" needs the address checked
		boolean changePlan = false;
		// changePlan becomes true only when the request has no plan selected and the stored plan
		// is anything but "4".
		if(!request.planSelected){
			if(!"4".equals(settings.getAttribute("ChosenBillingPlan"))){
				changePlan = true;
			}
		}
		
		// check storefront address
		String address = settings.getAttribute("StorefrontHomepageSubdomain"); 
		
		// With a plan selected, or with none selected and a stored plan other than "4", the
		// address is validated. With none selected and "4" stored, operation_finish is sent and no
		// address check runs. Example: planSelected false and ChosenBillingPlan "4" leave
		// changePlan false, so the finish event fires.
		if(!changePlan && !request.planSelected){
			if("4".equals(settings.getAttribute("ChosenBillingPlan"))){
				changeSupport.firePropertyChange("choose_storefront_billing_plan",
						"operation_status_none", "operation_finish");
			}
		}else{
			validateWebAddress(address,request);	
		}
		
	}

	private void validateWebAddress(String address, SetupRequest request) {
		// Trimmed once here; every later check and the stored value use the trimmed address.
		address = address.trim();
		
		if ("".equals(address.trim())) {
			DialogUtils.showMessage(request.parent,(Object)"Please enter a Storefont Web Address.", "Enter Web Address", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// can't have spaces
		if (address.indexOf(" ") != -1) {
			DialogUtils.showMessage(request.parent,(Object)"Your web address cannot contain any spaces.", "No Spaces", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// can't have any special characters
		boolean foundSC = false;
		// Each character of this string, including the separating spaces, is tested with indexOf.
		// The display string lists the same characters with the angle brackets escaped for the
		// HTML message. Example: "my.shop" is rejected for the '.', while "my-shop" passes because
		// '-' is not listed.
		String noSCword = " ! @ # $ % ^ & * ( ) _ + = ~ ` [ ] { } \\ | \" ' : ; ? / <> . ";
		String noSCWordActualDisplay = " ! @ # $ % ^ & * ( ) _ + = ~ ` [ ] { } \\ | \" ' : ; ? / &lt; &gt; . ";
		char[] noSCWords = noSCword.toCharArray();
		if("".equals(address.trim())) {
			foundSC = true;
		}
		// Stops at the first listed character found.
		for(int j = 0; j < noSCWords.length && !foundSC; j++){
			if(address.indexOf(noSCWords[j]) != -1) {
				foundSC = true;
			}
		}
		
		if (foundSC){
			
			String error1 = "<html>Your web address cannot contain any of <p>" +
					"the following characters: <p><p>" +
					"<b>" + noSCWordActualDisplay;
			
			DialogUtils.showMessage(request.parent,(Object)error1, "No Special Characters", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		boolean passedAddressAvailability = false;
		
		try {
			// A false result from isAddressTaken leads to the not-available path below, and a true
			// result lets the address go on to the server check. An IOException is shown through
			// request.showError and ends validation.
			passedAddressAvailability = WebAlbumConfig.isAddressTaken(address);
		} catch (IOException e) {
			e.printStackTrace();
			request.showError(null, e.toString());
			return;
		}
		
		if (!passedAddressAvailability) {
			// The address may already be this account's own storefront
			try {
				// Element 0 must be "accept", and element 1 is read as the account's current
				// subdomain. If it equals the typed address, operation_continue is sent without
				// the second server check.
				ArrayList currentAddress = WebAlbumConfig.getStorefrontAddress(Registration.getPhotographerId());
				if ("accept".equals(currentAddress.get(0))) {
					String currentSubdomain = (String)currentAddress.get(1);
					if (currentSubdomain != null && currentSubdomain.equals(address)) {
						changeSupport.firePropertyChange("choose_storefront_billing_plan",
								"operation_status_none", "operation_continue");
						return;
					}
				}
			} catch (IOException e) {
				// fall through to the not available message
			}
			// If storefront is not available, let user choose other info
			DialogUtils.showMessage(request.parent,(Object)("<html>The web address you chose is already used.<p>" +
					"Please try a different address."),"Address Not Available",JOptionPane.WARNING_MESSAGE);
			// Reached when the address is not the account's own or when looking that up failed.
			return;
		}
		
		// Stored before the server check, so a rejected address still remains in settings.
		settings.setAttribute2("StorefrontHomepageSubdomain", address);
		// operation_continue is sent only when the server also accepts the address. On rejection
		// the user has already seen a message and no event fires.
		boolean success = checkAddressAvailable(request);
		if(success){
			changeSupport.firePropertyChange("choose_storefront_billing_plan",
					"operation_status_none", "operation_continue");
		}
	}

	protected void goBack() {
		changeSupport.firePropertyChange("choose_storefront_billing_plan",
				"operation_status_none", "operation_goback");
	}

	protected void setChosenBillingPlan(String chosenPlan) {
		settings.setAttribute2("ChosenBillingPlan", chosenPlan);
	}

	/**
	 * Null and empty both come back as "", so callers never get null.
	 */
	protected String getChosenBillingPlan() {
		String chosenPlan = settings.getAttribute("ChosenBillingPlan");

		if (chosenPlan != null && !"".equals(chosenPlan)) {
			return chosenPlan;
		}
		return "";
	}

	protected void setStorefrontSubdomain(String address) {
		settings.setAttribute2("StorefrontHomepageSubdomain", address);
	}
	
	/**
	 * Same null-to-empty rule as getChosenBillingPlan.
	 */
	protected String getStorefrontSubdomain() {
		String address = settings.getAttribute("StorefrontHomepageSubdomain");
		if (address != null && !"".equals(address)) {
			return address;
		}
		return "";
	}
	
	protected String getWebSite() {
		String address = settings.getAttribute("WebSite");
		if (address != null && !"".equals(address)) {
			return address;
		}
		return "";
	}
	
	private boolean checkAddressAvailable(SetupRequest request){
		String address = settings.getAttribute("StorefrontHomepageSubdomain");
			
		ArrayList checkAddress = null;
		try{
			checkAddress = WebAlbumConfig.checkAddressAvailability(Registration.getPhotographerId(),address);
		} catch (IOException e) {
			// On an IOException this generic text is shown through showError and false is
			// returned, so no continue event fires.
			String clientErrorMessage = "Error setting storefront address.";
		if(checkAddress != null && checkAddress.size() > 1){
			clientErrorMessage = (String)checkAddress.get(1);
		}
		request.showError(null, clientErrorMessage);
		return false;
	}
	
	// The reply's element 0 must be "accept"; any other value shows the already-used message and
	// returns false.
	if(!"accept".equals((String)checkAddress.get(0))){
		// If storefront is not available, let user choose other info
		DialogUtils.showMessage(request.parent,(Object)("<html>The web address you chose is already used.<p>" +
				"Please try a different address."),"Address Not Available",JOptionPane.WARNING_MESSAGE);
		return false;
	}
		
		return true;
	}

	protected Map loadPricingPlans(SetupRequest request) {
		WebServiceClient wcl = new WebServiceClient(true);
		Document doc = null;
        try {
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		   DocumentBuilder builder = factory.newDocumentBuilder();
		   doc = builder.newDocument();
		 } catch (ParserConfigurationException e) {
		 	System.err.println("Error saving user preferences");
	         e.printStackTrace();
		 }
        
        // The request carries no data from settings, only a ParentData root with one placeholder
        // child.
        Element parentNode = (Element)doc.createElement("ParentData");
        parentNode.appendChild(XmlUtils.createElementNode(doc,"PlaceholderNode","PlaceholderValue"));
        doc.appendChild(parentNode);
        HashMap h = null;
        
		try {
			h = (HashMap)wcl.parseProperties(wcl.invoke(PRICING_PLANS_OPERATION, doc));
		} catch (SSLHandshakeException e2) {
			e2.printStackTrace();
			String secureErrorMessage = "<html>There was a problem with the secure connection to the Northwind Photo <p>" +
			"server, which can be caused by having the incorrect date set on <p>" +
			"your computer. Please verify that this information is correct, <p>" +
			"then restart the computer and try again.<p><p>";
			request.showError(secureErrorMessage, e2.toString());
			return null;
		} catch (IOException e2) {
			e2.printStackTrace();
			request.showError(null, e2.toString());
			return null;
		}
		HashMap pricingPlans = new HashMap();
	
	// Every key other than success is a plan key. A success value of "false" returns null at once
	// and leaves settings unchanged, since the map is stored only after the loop.
	for (Iterator i = h.keySet().iterator(); i.hasNext();) {
		String key = (String)i.next();
		if("success".equals(key)){
			if("false".equals((String)h.get(key))){
				return null;
			}
			continue;
		}
		// for each key plan create a hashmap
		// and add name value pairs
		HashMap currentPlan = new HashMap();
		String value = (String)h.get(key);
		// need to loop over name value pairs to fill currentPlan
		StringTokenizer st = new StringTokenizer(value, "|*|");
		// StringTokenizer treats '|' and '*' each as a delimiter and skips empty tokens, so
		// "name=Gold|*|price=10" yields "name=Gold" and "price=10", stored as name→Gold and
		// price→10.
		while (st.hasMoreTokens()) {
		    String nameValuePair = st.nextToken();
		    // Only the text between the first and second '=' is kept, so "a=b=c" stores a→b. A
		    // pair with nothing after '=' makes the second nextToken throw NoSuchElementException.
		    StringTokenizer pairST = new StringTokenizer(nameValuePair, "=");
		    String name = pairST.nextToken();
		    String pValue = pairST.nextToken();
		    currentPlan.put(name, pValue);
		}
		pricingPlans.put(key, currentPlan);
	} 
	
	// The map of plan key to name-value map is handed to settings before it is returned.
	settings.setAttributeMap(pricingPlans);
	
	return pricingPlans;
	}

	/**
	 * Cancellation is reported like the other outcomes, as a property change with
	 * operation_cancelled as its new value.
	 */
	protected void cancel() {
		changeSupport.firePropertyChange("choose_storefront_billing_plan",
				"operation_status_none", "operation_cancelled");
		
	}

}
