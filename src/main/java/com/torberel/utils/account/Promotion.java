/*
 * A promotion read from either a DOM element or a map, with fields that can be changed afterwards.
 * The four type constants select how computeDiscount turns the amount into a discount. Parsing
 * errors in the constructors are swallowed, so any field that fails keeps its initial value.
 */
package com.torberel.utils.account;

import com.torberel.utils.XmlUtils;

import java.util.Map;

import org.w3c.dom.Element;

public class Promotion {
  public static final String promoNone = "PromoNone";
  public static final String promoFlatDiscount = "PromoFlatDiscount";
  public static final String promoWaiveProratedFee = "PromoWaiveProratedFee";
  public static final String promoPercent = "PromoPercent";
  
  private String description = null;
  private String id = null;
  private float amount = 0f;
  private boolean active = true;
  private String message = null;
  private String type = null;
  /**
   * Neither constructor sets this; it stays null until setPromoCode is called.
   */
  private String promoCode = null;
  /**
   * computeDiscount applies a discount only when this and active are both true.
   */
  private boolean validated = false;

  //expecting DOM Element for promotion
  public Promotion(Element promotion) {
    description = XmlUtils.getElementText(promotion, "Description");
    id = XmlUtils.getElementText(promotion, "Id");
    try {
      // When the text is missing or is not a number, parseFloat throws, the exception is caught,
      // and amount stays 0.
      amount = Float.parseFloat(XmlUtils.getElementText(promotion, "Amount"));
    }
    catch (Exception e) {}
    try {
      // Only the text "TRUE", in any letter case, makes the promotion active. Any other text makes
      // it inactive.
      active = "TRUE".equalsIgnoreCase(XmlUtils.getElementText(promotion, "Active"));
    }
    catch (Exception e) {}
    message = XmlUtils.getElementText(promotion, "Message");
    type = XmlUtils.getElementText(promotion, "Type");
    try {
      validated = "TRUE".equalsIgnoreCase(XmlUtils.getElementText(promotion, "Validated"));
    }
    catch (Exception e) {}
  }

  //expecting Map for promotion
  public Promotion(Map promomap) {
    description = (String)promomap.get("Description");
    // Unlike the Element constructor, this constructor replaces a missing description and message
    // with "".
    description = (description == null) ? "" : description;

    id = (String)promomap.get("Id");
    try {
      amount = Float.parseFloat((String)promomap.get("Amount"));
    }
    catch (Exception e) {}
    try {
      // A missing "Active" entry gives false, since equalsIgnoreCase(null) returns false. A
      // non-String value fails the cast and is caught, which keeps the initial true.
      active = "TRUE".equalsIgnoreCase((String)promomap.get("Active"));
    }
    catch (Exception e) {}
    message = (String)promomap.get("Message");
    message = (message == null) ? "" : message;

    type = (String)promomap.get("Type");
    try {
      validated = "TRUE".equalsIgnoreCase((String)promomap.get("Validated"));
    }
    catch (Exception e) {}
  }
  
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setAmount(float amount) {
    this.amount = amount;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getPromoCode() {
    return promoCode;
  }

  public void setPromoCode(String promoCode) {
    this.promoCode = promoCode;
  }

  public boolean isValidated() {
    return validated;
  }

  public void setValidated(boolean validated) {
    this.validated = validated;
  }

  /**
   * Returns zero or a negative amount to add to the price. For example, a flat discount with
   * amount 5 gives -5. A percent promotion with amount 0.2 and price 50 gives -10. Waiving a
   * prorated fee of 12.5 gives -12.5. An unknown type, PromoNone, or an inactive or unvalidated
   * promotion gives 0.
   */
  public float computeDiscount (float price, float proratedFee) {
    float discount = 0f;
    if (validated && active) {
      if (promoFlatDiscount.equals(type))
        discount -= amount;
      else if (promoPercent.equals(type))
        discount -= amount * price;
      else if (promoWaiveProratedFee.equals(type))
        discount -= proratedFee;
      else if (promoNone.equals(type))
        ;
    }

    return discount;
  }

}
