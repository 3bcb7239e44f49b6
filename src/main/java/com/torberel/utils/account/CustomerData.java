package com.torberel.utils.account;

import com.torberel.utils.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CustomerData {
  /**
   * Holds only String values, since getAttribute casts every value it returns to String.
   */
  private HashMap attributes = new HashMap();
  private HashMap attributeMap = new HashMap();

  //Keys for registration fields
  public static final String photographerId        = "PhotographerID";
  public static final String firstName             = "FirstName";
  public static final String lastName              = "LastName";
  public static final String studioName            = "StudioName";
  public static final String phoneNumber           = "PhoneNumber";
  public static final String addressLine1          = "AddressLine1";
  public static final String city                  = "City";
  public static final String state                 = "State";
  public static final String zipCode               = "ZipCode";
  public static final String country               = "Country";
  public static final String webSite               = "WebSite";
  public static final String emailAddress          = "EmailAddress";
  public static final String confirmedEmailAddress = "ConfirmedEmailAddress";
  public static final String password              = "Password";
  public static final String confirmedPassword     = "ConfirmedPassword";

      //Keys for existing user login fields
  public static final String loginEmailAddress     = "LoginEmailAddress";
  public static final String loginEmailPassword    = "LoginEmailPassword";

      //Keys for password resetting fields
  public static final String forgotPasswordUsername   = "ForgotPasswordUsername";
  public static final String changePwCurrentPassword  = "ChangePWCurrentPassword";
  public static final String changePwNewPassword1     = "ChangePWNewPassword1";
  public static final String changePwNewPassword2     = "ChangePWNewPassword2";

      //keys for billing fields
  public static final String storefrontHomepageSubdomain = "StorefrontHomepageSubdomain";
  public static final String chosenBillingPlan           = "ChosenBillingPlan";
  public static final String ccNum                       = "CCNum";
  public static final String ccCardType                  = "CCCardType";
  public static final String ccExpirationMonth           = "CCExpirationMonth";
  public static final String ccExpirationYear            = "CCExpirationYear";
  public static final String billingAmount               = "BillingAmount";
  public static final String promotionCode               = "PromotionCode";

      //keys for billing plan map values
  public static final String billingId         = "billing_id";
  /**
   * The plan-map keys are lower-case with underscores, unlike the form-field keys above.
   */
  public static final String planName         = "plan_name";
  public static final String monthlyFee        = "monthly_fee";
  public static final String commissionRate    = "commission_rate";
  public static final String perImageFee       = "per_image_fee";
  public static final String maximumUploads    = "maximum_uploads";
  public static final String promotion         = "promotion";
  public static final String enabled           = "enabled";
  public static final String proratedFee       = "prorated_fee";


  public CustomerData() {
  }

  /**
   * Replaces any earlier value for the same key.
   */
  public void setAttribute2(String attr, String val) {
    attributes.put(attr, val);
  }

  /**
   * Returns null for a key that was never set. createAccount calls trim on the password value, so
   * that key must be set before createAccount runs.
   */
  public String getAttribute(String attr) {
    return (String)attributes.get(attr);
  }

  public void setAttributeMap(Map m) {
    // Keeps the given map itself rather than a copy. A Map that is not a HashMap fails the cast
    // with ClassCastException.
    attributeMap = (HashMap)m;
  }

  /**
   * Returns the stored map, not a copy, so changes made by the caller show up here.
   */
  public HashMap getAttributeMap() {
    return attributeMap;
  }

  /**
   * Starts from an empty attributes map and fills it from the document. attributeMap stays empty.
   */
  public CustomerData(Document configurationDoc) {
    loadAttributes(configurationDoc);
  }

  //Load configuration from configurationDoc into the attributes HashMap
  private void loadAttributes(Document configurationDoc)
  {
    //create a list containing all CustomerAttributes
    NodeList attrList = configurationDoc.getElementsByTagName("CustomerAttribute");

    String key = null;
    String value = null;

    // getElementsByTagName matches elements at any depth, in document order. If a key appears
    // twice, the later element's text overwrites the earlier one.
    for (int i = 0; i < attrList.getLength(); i++) {
      Element curAttr = (Element)attrList.item(i);
      key = curAttr.getAttribute("key");
      value = XmlUtils.getText(curAttr);
      attributes.put(key, value);
    }
  }//loadAttributes


  //Constructs an XML config doc based on the current attribute values
  public Document toDocument()
  {
    Document configurationDoc=null;

    try {
      // If the builder cannot be configured, only an error is printed, and configurationDoc is
      // still null when createElement is called below.
      DocumentBuilder documentBuilder =DocumentBuilderFactory.newInstance().newDocumentBuilder();
      configurationDoc = documentBuilder.newDocument();
    } catch (ParserConfigurationException exception) {
      System.err.println("Error saving user preferences");
      exception.printStackTrace();
    }

    //Fill in the rest of the document
    Element root = configurationDoc.createElement("CustomerData");
    configurationDoc.appendChild(root);

    //add each of the configuration attributes
    Element e = null;
    // Iterates the HashMap's entries, so the order of the elements in the output is unspecified.
    Set s = attributes.entrySet();
    Iterator i = s.iterator();
    Map.Entry entry = null;

    //create an attribute node for each configuration attribute entry
    while(i.hasNext()) {
      entry = (Map.Entry)i.next();
      e = XmlUtils.createElementNode(configurationDoc, "CustomerAttribute" , (String)entry.getValue());
      // Writes the key as the "key" attribute, matching what loadAttributes reads, so the document
      // can be loaded back.
      e.setAttribute("key",(String)entry.getKey());
      root.appendChild(e);
    }
    return configurationDoc;
  }//toDocument

}//class CustomerData
