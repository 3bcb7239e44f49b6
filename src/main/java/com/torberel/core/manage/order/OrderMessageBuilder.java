/*
 * Turns one market order's problem lists into a single HTML message. build resets the html buffer,
 * reads the order's issue map, then appends the customer notes, each recognised error and each
 * recognised warning, in the order the market order lists them. If none of the messages was
 * recognised, it appends an import-status section instead. Each error or warning section looks up
 * its message text in the issue map to list the affected items. The helpers write to html and read
 * groupedProblems, so build must have set both first; appendWarnings is public, and if called
 * before any build it meets null fields.
 */
package com.torberel.core.manage.order;

import com.torberel.utils.ImageItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.BadLocationException;

public final class OrderMessageBuilder {
   /**
    * Replaced by a new buffer on each build, so a later build starts empty and leaves the buffer
    * returned by an earlier call as it was.
    */
   private StringBuffer html = null;
   private MarketOrder orderData = null;
   private OrderManagement activity = null;
   /**
    * Maps a message text to the list of items affected by that problem; taken from the order at
    * the start of build.
    */
   private Map groupedProblems = null;

   public OrderMessageBuilder(MarketOrder orderData, OrderManagement activity) {
      this.orderData = orderData;
      this.activity = activity;
   }

   public StringBuffer build() {
      this.groupedProblems = this.orderData.getIssueMap();
      // Counts only the error and warning sections that were actually written.
      int count = 0;
      this.html = new StringBuffer();

      try {
         this.html.append("<html>");
         this.appendCustomerNotes();
         count += this.appendErrors();
         count += this.appendWarnings();
         // Example: one recognised error and no warnings give count 1 and no status section; an
         // order whose messages are all unrecognised gives 0 and gets the status section. The
         // increment afterwards does not change the returned HTML.
         if (count == 0) {
            this.appendImportStatus();
            ++count;
         }

         this.html.append("</html>");
      } catch (BadLocationException e) {
         e.printStackTrace();
      }

      return this.html;
   }

   /**
    * Error, warning and plain headings share the underlined h3 form and differ only in their
    * prefix.
    */
   private void appendError(String text) throws BadLocationException {
      this.html.append((new StringBuffer("<h3><u>ERROR: ")).append(text).append("</u></h3>").toString());
   }

   private void appendWarning(String text) throws BadLocationException {
      this.html.append((new StringBuffer("<h3><u>WARNING: ")).append(text).append("</u></h3>").toString());
   }

   private void appendHeading(String text) throws BadLocationException {
      this.html.append((new StringBuffer("<h3><u>")).append(text).append("</u></h3>").toString());
   }

   // Escapes markup characters so customer text is shown literally.
   private static String escapeHtml(String text) {
      // Example: Tom & "Jo" <3 becomes Tom &amp; &quot;Jo&quot; &lt;3. Apostrophes pass through
      // unchanged, and the text must not be null.
      StringBuffer escaped = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char ch = text.charAt(i);
         if (ch == '<') {
            escaped.append("&lt;");
         } else if (ch == '>') {
            escaped.append("&gt;");
         } else if (ch == '&') {
            escaped.append("&amp;");
         } else if (ch == '"') {
            escaped.append("&quot;");
         } else {
            escaped.append(ch);
         }
      }
      return escaped.toString();
   }

   private void appendCustomerNotes() {
      // Runs only for a non-null, non-empty label, and decodes the label as URL-encoded UTF-8
      // text.
      if (this.orderData.getLabel() != null && !"".equals(this.orderData.getLabel())) {
         String notes = "";

         try {
            // Example: Hi%20there+%26co decodes to Hi there &co, which escapeHtml then writes as
            // Hi there &amp;co.
            notes = URLDecoder.decode(this.orderData.getLabel(), "UTF-8");
         } catch (UnsupportedEncodingException e) {
            // If the decode throws, notes stays empty and the section shows an empty pair of
            // quotes.
            e.printStackTrace();
         }

         // The notes appear in quotes, in bold dark blue at 115% size, followed by three line
         // breaks before the first error section.
         this.html.append((new StringBuffer("<h2 style=\"color:#000099;\"><u>Customer Notes</u></h2><span style=\"color:#000099;font-size:115%;\">")).append("<strong>").append("\"").append(escapeHtml(notes)).append("\"").append("</strong></span>").append("<br><br><br>").toString());
      }

   }

   private int appendErrors() throws BadLocationException {
      // Each message is compared with fixed texts by exact equality; a message with no matching
      // branch writes nothing and is not counted.
      ArrayList messages = this.orderData.getErrorMessages(false);
      int count = 0;
      Iterator iterator = messages.iterator();

      while(iterator.hasNext()) {
         String message = (String)iterator.next();
         ArrayList affected = null;
         // With no entry in the issue map, affected stays null and the section prints only its
         // advice, with no item list.
         if (this.groupedProblems.containsKey(message)) {
            affected = (ArrayList)this.groupedProblems.get(message);
         }

         // Each heading repeats the matched message text, so a section's heading is the same
         // string as its key in the issue map.
         if ("Project Not Found".equals(message)) {
            this.appendError("Project Not Found");
            this.appendProjectNotFound(affected);
            ++count;
         } else if ("Missing High Resolution Images".equals(message)) {
            this.appendError("Missing High Resolution Images");
            this.appendMissingHighResImages(affected);
            ++count;
         } else if ("Original Image Size has Changed".equals(message)) {
            this.appendError("Original Image Size has Changed");
            this.appendImageSizeChanged(affected);
            ++count;
         } else if ("Missing Project Images".equals(message)) {
            this.appendError("Missing Project Images");
            this.appendMissingProjectImages(affected);
            ++count;
         } else if ("Problem Importing Order into LP Digital Studio".equals(message)) {
            this.appendError("Problem Importing Order into LP Digital Studio");
            this.appendImportProblem(affected);
            ++count;
         } else if ("Your Lab's Catalog is Missing Required Products".equals(message)) {
            this.appendError("Your Lab's Catalog is Missing Required Products");
            this.appendMissingCatalogProducts(affected);
            ++count;
         } else if ("Your Project is Missing Crop Masks".equals(message)) {
            this.appendError("Your Project is Missing Crop Masks");
            this.appendMissingCropMasks(affected);
            ++count;
         } else if ("Internet Connection Could Not be Established".equals(message)) {
            this.appendError("Internet Connection Could Not be Established");
            this.appendNoInternet(affected);
            ++count;
         } else if ("Could not Connect to Your Lab".equals(message)) {
            this.appendError("Could not Connect to Your Lab");
            this.appendNoLabConnection(affected);
            ++count;
         } else if ("No Standard Products Ordered".equals(message)) {
            this.appendError("No Standard Products Ordered");
            this.appendCustomOnlyOrder(affected);
            ++count;
         } else if ("No Products were Found for This Order".equals(message)) {
            this.appendError("No Products were Found for This Order");
            this.appendNoProducts(affected);
            ++count;
         } else if ("There was an Error Adding Credit Card Info to the Order".equals(message)) {
            this.appendError("There was an Error Adding Credit Card Info to the Order");
            this.appendCreditCardError(affected);
            ++count;
         } else if ("Corrupt Images were Found in this Order".equals(message)) {
            this.appendError("Corrupt Images were Found in this Order");
            this.appendCorruptImages(affected);
            ++count;
         }
      }

      return count;
   }

   /**
    * Matches the warning list in the same way as appendErrors and returns only the number of
    * warnings it recognised.
    */
   public int appendWarnings() throws BadLocationException {
      ArrayList messages = this.orderData.getWarningMessages(false);
      int count = 0;
      Iterator iterator = messages.iterator();

      while(iterator.hasNext()) {
         String message = (String)iterator.next();
         ArrayList affected = null;
         if (this.groupedProblems.containsKey(message)) {
            affected = (ArrayList)this.groupedProblems.get(message);
         }

         // Warnings get a WARNING prefix but otherwise produce the same heading, advice and
         // item-list layout as errors.
         if ("Custom Product(s) in Order".equals(message)) {
            this.appendWarning("Custom Product(s) in Order");
            this.appendCustomProducts(affected);
            ++count;
         } else if ("Custom Service(s) in Order".equals(message)) {
            this.appendWarning("Custom Service(s) in Order");
            this.appendCustomServices(affected);
            ++count;
         } else if ("Minimum Price Requirement Not Met".equals(message)) {
            this.appendWarning("Minimum Price Requirement Not Met");
            this.appendMinimumPriceNotMet(affected);
            ++count;
         } else if ("Maximum Price Cutoff Exceeded".equals(message)) {
            this.appendWarning("Maximum Price Cutoff Exceeded");
            this.appendMaximumPriceExceeded(affected);
            ++count;
         } else if ("Problem Downloading Online Photo Album".equals(message)) {
            this.appendWarning("Problem Downloading Online Photo Album");
            this.appendPhotoAlbumProblem(affected);
            ++count;
         } else if ("Problem Adding the Order to the Order Activity".equals(message)) {
            this.appendWarning("Problem Adding the Order to the Order Activity");
            this.appendActivityLedgerProblem(affected);
            ++count;
         } else if ("Problem Setting the Order to 'Processed' Online".equals(message)) {
            this.appendWarning("Problem Setting the Order to 'Processed' Online");
            this.appendProcessedStatusProblem(affected);
            ++count;
         } else if ("There are Customer Defined Crops in Order".equals(message)) {
            this.appendWarning("There are Customer Defined Crops in Order");
            this.appendCropMaskWarning(affected);
            ++count;
         } else if ("The Customer Added Notes to this Order".equals(message)) {
            this.appendWarning("The Customer Added Notes to this Order");
            this.appendNotesWarning(affected);
            ++count;
         }
      }

      return count;
   }

   /**
    * Picks one of three texts: uploaded and imported, imported only, or neither. Example: uploaded
    * true with imported false still falls to the error branch, because both success branches need
    * imported. The order's status text is the heading in all three cases, with an ERROR prefix
    * only in the last.
    */
   private void appendImportStatus() throws BadLocationException {
      boolean imported = this.orderData.isImported();
      boolean uploaded = this.orderData.isUploaded();
      String status = this.orderData.getStatusText();
      if (uploaded && imported) {
         this.appendHeading(status);
         this.html.append("Your order was successfully imported into Digital Studio, and uploaded to your lab. No further action is required on your part, and in the future this order will no longer appear in the Storefront Order Automation console window. If you would like to review the storefront order at a later date, please use the 'Order Activity' section of the tool.");
      } else if (imported) {
         this.appendHeading(status);
         this.html.append("Your order was successfully reviewed and imported into Digital Studio. It is now ready to be uploaded to your lab. To do this, navigate back to the Storefront Order Automation console window, check the checkbox next to the order, and click the 'Upload Orders' button. This order will continue to be displayed in the console window until you have successfully uploaded the order to your lab. Once you have done so, the order will be cleared and sent to the 'Order Activity' section of the tool.");
      } else {
         this.appendError(status);
         this.html.append("There was a problem importing your order into Digital Studio. This error could not be identified during processing. The order was both unable to import into the software, as well as upload to the lab. Please contact Northwind Imaging to resolve this issue.<br><br>");
         this.html.append("For more information, click <a href=\"http://www.northwind-imaging.example/website/support.php\">here</a> to visit our online support webpage.<br><br>");
      }

   }

   /**
    * Each item is either an ImageItem, listed by its name, or otherwise cast to String; any other
    * type fails that cast with a ClassCastException. An empty list still writes the title and an
    * empty ul.
    */
   private void appendAffectedProducts(ArrayList items) {
      this.html.append("<u>The affected products include the following:</u><br>");
      this.html.append("<ul>");

      String name;
      // The li for each item is appended in the loop's update step, after the body has set name
      // for that item.
      for(Iterator iterator = items.iterator(); iterator.hasNext(); this.html.append((new StringBuffer("<li>")).append(name).append("</li>").toString())) {
         Object item = iterator.next();
         name = "";
         if (item instanceof ImageItem) {
            ImageItem image = (ImageItem)item;
            name = image.getName();
         } else {
            name = (String)item;
         }
      }

      this.html.append("</ul>");
   }

   /**
    * Each section method has the same shape: fixed advice text, the affected-item list only when
    * the issue map had an entry, then two line breaks.
    */
   private void appendProjectNotFound(ArrayList affected) throws BadLocationException {
      this.html.append("The project associated with this order may have been moved to a different hard drive, or removed from the computer. If it has been moved to a new location, you should relink your project to the new location.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Advice covers moved high resolution images and points to relinking; the item list names what
    * was ordered from them.
    */
   private void appendMissingHighResImages(ArrayList affected) throws BadLocationException {
      this.html.append("Some or all of the high resolution images ordered could not be found. If they have been moved to a new location, you should relink your project images to the new location.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Covers high resolution images whose size differs from what was first imported, for example
    * after rotating or cropping.
    */
   private void appendImageSizeChanged(ArrayList affected) throws BadLocationException {
      this.html.append("Some or all of the high resolution images ordered have been changed.  In most cases, this would be caused by rotating or cropping the images. You should re-import the file, as it was originally imported into this project.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Covers images missing from the project itself, as distinct from the high resolution files on
    * disk.
    */
   private void appendMissingProjectImages(ArrayList affected) throws BadLocationException {
      this.html.append("Ordered images are missing from the project. This can be caused by a voluntary or accidental deletion of the images, or the project could have become corrupted. If you cannot locate and re-import the images, contact Technical Support for assistance.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * The advice gives the menu path for downloading the order again, then falls back to support.
    */
   private void appendImportProblem(ArrayList affected) throws BadLocationException {
      this.html.append("Go to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then View Orders, then click Download for this order. If this doesn't address the issue, please contact Technical Support.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * The affected list names the products the lab catalog does not have.
    */
   private void appendMissingCatalogProducts(ArrayList affected) throws BadLocationException {
      this.html.append("Products cannot be ordered unless they are in the lab catalog; contact your lab for information.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Covers crop masks assigned when the storefront event was created that can no longer be found.
    */
   private void appendMissingCropMasks(ArrayList affected) throws BadLocationException {
      this.html.append("When this storefront event was created, each image was assigned a crop mask for use online. One or more of  these crop masks cannot be found. Please contact Technical Support for assistance.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * The no-internet and lab-connection sections differ only in their advice: this one assumes no
    * connection at all, and the next assumes the internet is reachable but the lab is not.
    */
   private void appendNoInternet(ArrayList affected) throws BadLocationException {
      this.html.append("Please check your internet connection; orders cannot be uploaded until the connection is restored.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   private void appendNoLabConnection(ArrayList affected) throws BadLocationException {
      this.html.append("Please check your internet connection settings (such as firewalls, antivirus software). Storefront Order Automation was able to detect your internet connection, but was not able to connect directly to your lab. If this problem persists, please contact your lab as they may be experiencing a problem.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Tells the user to place the order by hand and then mark it processed; the advice says the
    * list below holds all the custom products.
    */
   private void appendCustomOnlyOrder(ArrayList affected) throws BadLocationException {
      this.html.append("This order consists entirely of customized order items. These products cannot be printed through your lab's automated ordering system, so you must be sure to place this order manually. To help you place this order, all custom products have been listed below. Also, you can find additional details on these products by navigating to the next tab, 'Order Details'. Once you have placed the order, you may clear it from Storefront Order Automation by clicking the button in the upper right-hand corner labelled 'Manually Set to Processed'. It will then be considered imported and uploaded.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Covers an order that names no product at all; the advice leads to the order details online
    * and then to marking it processed by hand.
    */
   private void appendNoProducts(ArrayList affected) throws BadLocationException {
      this.html.append("This order was placed with no indication of what product the customer intended to order. Please attempt to locate any existing order details by navigating to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then View Orders, and select the View Details link for this order. If you cannot find the details here, please contact Northwind Imaging Technical Support; otherwise, use the details to create your order manually, then click the button in the upper right-hand corner labelled 'Manually Set to Processed' when finished.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * The advice covers saving card details in the regular order process so they can be sent with
    * storefront orders.
    */
   private void appendCreditCardError(ArrayList affected) throws BadLocationException {
      this.html.append("Please be sure that you have saved your credit card information in the standard 'Create Order' process located on the Invoicing Screen. You must choose the option where LP Digital Studio remembers this information, so that Storefront Order Automation can use send the card number to your lab with each storefront order. If you have already done this, be sure your lab is set up to accept customer credit cards, and if this is the case, please contact Northwind Imaging Technical Support for assistance.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * The advice is to relink the project to uncorrupted copies of the original high resolution
    * images.
    */
   private void appendCorruptImages(ArrayList affected) throws BadLocationException {
      this.html.append("The Storefront Order Automation has detected one or more corrupt images located in this storefront order. The simplest way to fix this error is to locate the the project's original high resolution images, and relink the project's images to these uncorrupted images.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Warning sections use the same shape as the error sections; these describe orders that were
    * imported but were not uploaded automatically.
    */
   private void appendCustomProducts(ArrayList affected) throws BadLocationException {
      this.html.append("This order contains studio-created Custom Products. The order has been imported to your computer, but can not be automatically uploaded to the lab. Please be sure to fulfill both the lab and the studio components of this order.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Same wording as the custom products section, with services in place of products.
    */
   private void appendCustomServices(ArrayList affected) throws BadLocationException {
      this.html.append("This order contains studio-created Custom Services. The order has been imported to your computer, but can not be automatically uploaded to the lab. Please be sure to fulfill both the lab and the studio components of this order. <br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * The minimum and maximum price sections share their wording except for which limit blocked the
    * automatic upload.
    */
   private void appendMinimumPriceNotMet(ArrayList affected) throws BadLocationException {
      this.html.append("The minimum price requirement for automatic upload to the lab is not met by this order. Please be sure the order is fulfilled for your customer.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   private void appendMaximumPriceExceeded(ArrayList affected) throws BadLocationException {
      this.html.append("The maximum allowed price cutoff for automatic upload to the lab has been exceeded in this order. Please be sure the order is fulfilled for your customer.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Covers missing online photo album data, which the text says may leave out the album group.
    */
   private void appendPhotoAlbumProblem(ArrayList affected) throws BadLocationException {
      this.html.append("There was a problem downloading Online Photo Album information for this order. This may result in the absence of the sequential photo album group on the Light le. To view this details, go to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then View Orders, and select the View Details link for this order.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Covers an order that could not be added to the Order Activity ledger.
    */
   private void appendActivityLedgerProblem(ArrayList affected) throws BadLocationException {
      this.html.append("This order will not be added to your Order Activity ledger.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Covers a failure to mark the order processed online, with steps to do it by hand.
    */
   private void appendProcessedStatusProblem(ArrayList affected) throws BadLocationException {
      this.html.append("There was a problem telling the online ordering system that this order has been successfully downloaded to your computer. This may be due to an internet connection problem, and may prevent the order from being removed from the Storefront Order Automation console. Try restarting LP Digital Studio to see if the order still shows up. If it does, you can manually set it to processed by doing the following: go to the Storefront tab in LP Digital Studio, then Online Account & Storefront, then View Orders, then View Details for this order, and finally click the Manually Set to Processed button.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Shown when the crop-pause preference stopped the order; the advice names the preference that
    * turns this warning off.
    */
   private void appendCropMaskWarning(ArrayList affected) throws BadLocationException {
      this.html.append("This order contains customer defined crop masks, and your Storefront Order Automation settings indicate that you would like to pause orders where cropping has been modified. If you would prefer not to be warned for orders with modified crop masks, you may shut the setting off under the 'preferences' section of Storefront Order Automation.<br><br>");
      if (affected != null) {
         this.appendAffectedProducts(affected);
      }

      this.html.append("<br><br>");
   }

   /**
    * Unlike the other sections, this one writes no affected-item list; the notes themselves
    * already appear at the top, from appendCustomerNotes.
    */
   private void appendNotesWarning(ArrayList affected) throws BadLocationException {
      this.html.append("Your online storefront customer has added order notes for you to review, so Storefront Order Automation has paused this order before taking further action. If you would prefer not to be warned for orders containing notes, you may shut the setting off under the 'preferences' section of Storefront Order Automation.<br><br>");
      this.html.append("<br><br>");
   }
}
