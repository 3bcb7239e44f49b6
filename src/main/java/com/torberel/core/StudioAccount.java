package com.torberel.core;

import com.torberel.client.registration.Registration;
import com.torberel.core.studio.StudioApplication;
import com.torberel.core.system.LabSystem;
import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;

/**
 * Represents the Account info for a photography studio/user.
 */
public class StudioAccount {

  /** The studio name. */
  private String studioName = null;
  
  /** The contact name. */
  private String contactName = null;
  
  /** The lab name. */
  private String labName = null;
  
  /** The locale. */
  private String locale = null;
  
  /** The contact email. */
  private String contactEmail = null;
  
  /** The account number. */
  private String accountNumber = null;
  
  /** The account password. */
  private String accountPassword = null;
  
  private boolean contactRequired = false;

  private LabSystem session = null;
  
  private Lab settings = null;
  /**
   * Instantiates a new studio account.
   */
  public StudioAccount(LabSystem session) {
    super();
    // With a null session nothing is loaded. isAccountNumberRequired, isPasswordRequired,
    // loadDefaults and saveSettings then throw NullPointerException.
    attachSession(session);
  }
  
  private final void attachSession(LabSystem session) {
    this.session = session;
    if(this.session != null) {
      // The session's source must be a StudioApplication, otherwise this throws
      // ClassCastException.
      this.settings = ((StudioApplication)session.getSource()).getProduct();
      loadDefaults();
      // The contact name comes from Registration, not AppSettings, and is set after the defaults
      // are loaded.
      setContactName(Registration.getPhotographerId());
    }
  }
  
  /**
   * Gets values from the settings.
   */
  public final void loadDefaults() {
    setStudioName(AppSettings.getStudioName());
    setLabName(AppSettings.getLabName());
    setLocale(AppSettings.getLocale());
    setContactEmail(AppSettings.getEmailAddress());
    // Only this lab id turns on the contact-email requirement. Nothing sets the flag back to
    // false, so calling this again never clears it.
    if(session.getLabId().equals("16")) {
      contactRequired = true;
    }
    // The product settings value wins. AppSettings is used only when that value is null or empty.
    String num = settings.getAccountNumber();
    setAccountNumber((num != null && num.length() > 0) ? num : AppSettings.getAccountNumber());
    String pwd = settings.getAccountPassword();
    // The password comes only from the product settings. There is no AppSettings fallback.
    setAccountPassword((pwd != null && pwd.length() > 0) ? pwd : "");
  }
  
  /**
   * The product settings are marked modified only when an account number, or a required password,
   * was copied into them. Returns true only if both saves succeed. AppSettings.save is skipped
   * when settings.save fails.
   */
  public final boolean saveSettings() {
    boolean changed = false;
    AppSettings.setStudioName(getStudioName());
    AppSettings.setLabName(getLabName());
    AppSettings.setLocale(getLocale());
    AppSettings.setEmailAddress(getContactEmail());
    if (getAccountNumber() != null && getAccountNumber().length() > 0) {
      settings.setAccountNumber(getAccountNumber());
      AppSettings.setAccountNumber(getAccountNumber());
      changed = true;
    }
    if (isPasswordRequired() && getAccountPassword() != null && getAccountPassword().length() > 0) {
    	settings.setAccountPassword(getAccountPassword());
    	changed = true;
    }
    if(settings.save() && AppSettings.save()) {
      return true;
    }
    return false;
  }
  
  /**
   * Return true if the user has all the information for this account.
   * @return boolean
   */
  public boolean isComplete() {
    // The studio name is always required; the other fields depend on session flags. These
    // conditions must match buildMissingFieldsMessage.
    boolean ret = true;
    if( studioName == null || studioName.length() == 0) {
      ret = false;
    }
    if( isContactRequired() && (contactEmail == null || contactEmail.length() == 0)) {
      ret = false;
    }

    if( isAccountNumberRequired() && (accountNumber == null || accountNumber.length() == 0)) {
      ret = false;
    }

    if( isPasswordRequired() &&  (accountPassword == null || accountPassword.length() == 0)) {
      ret = false;
    }
    return ret;
  }
  
  public String buildMissingFieldsMessage() {
    // The header and an empty list are still returned when nothing is missing.
    String msg = "<html><strong><u>You are missing required Studio Contact & Account Information</u></strong>";
    msg += "<br><br><u>To proceed, please fill in the following:</u><ol>";
    if(studioName == null || studioName.length() == 0) {
      msg += "<li>Your Photography Studio Name</li>";
    }
    if( isContactRequired() && (contactEmail == null || contactEmail.length() == 0)) {
      msg += "<li>Your Contact Email Address</li>";
    }
    if( isAccountNumberRequired() && (accountNumber == null || accountNumber.length() == 0)) {
      msg += "<li>Your Lab Specific Account Number</li>";
    }
    if( isPasswordRequired() && (accountPassword == null || accountPassword.length() == 0)) {
      msg += "<li>Your Lab Specific Account Password</li>";
    }
    msg += "</ol>";
    return msg;
  }
  
  /**
   * Returns the name of the studio.
   * @return String
   */
  public String getStudioName() {
    return studioName == null ? "" : studioName;
  }
  
  /**
   * Sets the name of the studio.
   * @param name
   */
  public void setStudioName(String name) {
    studioName = (name == null ? "" : name);
  }
  
  /**
   * Returns the name of the contact.
   * @return String
   */
  public String getContactName() {
    return contactName == null ? "" : contactName;
  }
  
  /**
   * Sets the name of the contact.
   * @param name
   */
  public void setContactName(String name) {
    contactName = (name == null ? "" : name);
  }
  
  /**
   * Returns the name of the lab.
   * @return String
   */
  public String getLabName() {
    return labName == null ? "" : labName;
  }
  
  /**
   * Sets the name of the lab.
   * @param name
   */
  public void setLabName(String name) {
    labName = (name == null ? "" : name);
  }
  
  /**
   * Returns the location.
   * @return String
   */
  public String getLocale() {
    return locale == null ? "" : locale;
  }
  
  /**
   * Sets the Location or Region.
   * @param name
   */
  public void setLocale(String name) {
    locale = (name == null ? "" : name);
  }
  
  /**
   * Returns the contact email.
   * @return String
   */
  public String getContactEmail() {
    return contactEmail == null ? "" : contactEmail;
  }
  
  /**
   * Sets the contact email.
   * @param name
   */
  public void setContactEmail(String name) {
    contactEmail = (name == null ? "" : name);
  }
  
  /**
   * Returns the account number.
   * @return String
   */
  public String getAccountNumber() {
    return accountNumber == null ? "" : accountNumber;
  }
  
  /**
   * Sets the account number.
   * @param name
   */
  public void setAccountNumber(String name) {
    accountNumber = (name == null ? "" : name);
  }
  
  public boolean isAccountNumberRequired() {
    return this.session.isRequireAccountNumber();
  }
  
  public boolean isPasswordRequired() {
    // A password is required if any one of these three session flags is set.
    return (this.session.isRequireAccountPassword() || this.session.isLoadedFromFile() || this.session.isRequireLabAuthorizedLogin());
  }
  
  /**
   * Returns the account password.
   * @return String
   */
  public String getAccountPassword() {
    return accountPassword == null ? "" : accountPassword;
  }
  
  /**
   * Sets the account password.
   * @param name
   */
  public void setAccountPassword(String name) {
    accountPassword = (name == null ? "" : name);
  }
  
  public boolean isTrialAccount() {
    return this.session.isShowOrderIdField();
  }

  public boolean isContactRequired() {
    return this.contactRequired;
  }
  public String getSessionId() {
    // Returns the session's lab name, not this account's labName field, and "" when it is null.
    return this.session.getLabName() == null ? "" : this.session.getLabName();
  }
}
