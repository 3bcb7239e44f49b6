package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.order.OrderOption;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class is used to print a summary of an order that has been placed
 */

public class OrderSummaryPrinter extends Thread implements Pageable, Printable {

   /**
    * Values must stay 1, 2, 3 in this order: initialize turns the chosen option index 0–2 into a
    * size by adding 1.
    */
   public final static int SIZE_SMALL = 1;
   public final static int SIZE_MEDIUM = 2;
   public final static int SIZE_LARGE = 3;
   private ArrayList projects = null;
   private LabOrder order = null;
   private int pageCount = -1;

   /** The bodyFont object for this particular image*/
   private Font bodyFont = null;
   /** The headerFont object for this particular image*/
   private Font headerFont = null;

   /** The bodyFontSize for this particular image*/
   private int bodyFontSize = -1;
   /** The headerFontSize object for this particular image*/
   private int headerFontSize = -1;
   /** The number of extra lines between rows*/
   private int lineSpacing = -1;

   /** The size to print thumbnail images*/
   private static final double THUMBNAIL_SIZE = 150;

   /** Affects fonts, images and overall size of page*/
   private double scale = 1.0;
   /** The page format of the summary*/
   private PageFormat pageFormat;

   /** The project the summary is being printed for*/
   private ImageProject project = null;

   /** The PrinterJob that prints the summary*/
   private PrinterJob printerJob = PrinterJob.getPrinterJob();

   /** The window that owns this print dialog*/
   private Window owner = null;

   private ArrayList pendingItems = null;

   /** These map item to the quantities ordered for that image*/
   private Hashtable itemOrders = null;

   /** The size to print thumbnail images*/
   private double thumbnailSize = 0;

   /** The top margin of the page*/
   double topMargin = -1;
   /** The side margin of the page*/
   double leftMargin = -1;
   /** The printable width of the page*/
   double contentWidth = -1;
   /** The printable height of the page*/
   double contentHeight = -1;
   /** The number of pixels between quantites and photo*/
   private int columnGap = -1;
   /** The number of pixels between each photo*/
   private int cellPadding = 37;
   /** The total space required for each line*/
   double rowHeight = -1;
   /** Lines that do not fit on th current page*/
   private ArrayList overflowLines = new ArrayList();

   /** The number of calls to the print() method*/
   int printCallCount = 1;
   /** Should we track progress*/
   private boolean showProgress = false;
   /** The progress dialog*/
   private ProgressDialog2.ThreadDialog progressDialog = null;
   /** Has printing been cancelled*/
   private boolean cancelled = false;
   /** Are we currently printing*/
   private boolean printing = true;
   /** An image to buffer drawings to*/
   private BufferedImage offscreenImage = null;
   /** The size to print fonts and thumbnail images*/
   private int printSize = SIZE_LARGE;
   /**
    * The key is the page number, the value an ArrayList containing the
    * keys for ImageProject items
    */
   private HashMap pagesByNumber = new HashMap();

   /**
    * Only stores references; prompting, layout and pagination happen in run() on this thread.
    */
   public OrderSummaryPrinter(LabOrder order, ImageProject project, Window owner) {
      this.order = order;
      this.project = project;
      this.owner = owner;
   }
   /** This method initializes this printer object*/
   private void initialize() {
      // On the alternate platform no prompt is shown and printSize keeps its SIZE_LARGE default.
      if (!AppSettings.isMac) {
         /* Ask User For The Print Size */
         String message = "<html>What size font and thumbnail would you like <p>to use?";
         String[] options = new String[] {
                            "Small", "Medium", "Large"};
         // Closing the prompt returns -1, so printSize becomes 0; every size check then falls
         // through to the large settings.
         int response = JOptionPane.showOptionDialog(owner, message, "What Print Size?",
                                                     JOptionPane.YES_NO_CANCEL_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null, options, options[0]);
         /* Note: This depends upon the constants being in ascending order */
         printSize = response + 1;
      }



      // The sorted order decides both the order items are paginated in and the number shown before
      // each item's name.
      this.projects = order.getSelectedImagesWithCrops();
      Collections.sort(projects);
      itemOrders = order.getImageQuantityMap();
      /* Adjust The Scaling Factor */

      scale = 2.5 / 1.2;

      /* Setup Summary Printing */
      // Fonts must exist before paginate, which measures rows with the body and header font sizes
      // and lineSpacing. With scale 2.5 / 1.2 ≈ 2.083, large text gives body 25, header 29 and
      // lineSpacing 6.
      createFonts();
      computeMargins();
      setupPageFormat();
      // Must run before setPageable: getNumberOfPages, getPageFormat and getPrintable all use
      // pageCount, which is -1 until now.
      paginate();
      this.printerJob.setPageable(this);
      this.printerJob.setJobName("Order Summary");
   }
   /* This method computes the margins in the page*/

   private void computeMargins() {
      /* Initialize Margin Settings */
      topMargin = 1.5 * 75;
      leftMargin = 75;
      // With these margins the content area is 1275 - 150 = 1125 wide and 1650 - 225 = 1425 high.
      contentWidth = 1275 - (leftMargin * 2);
      contentHeight = 1650 - (topMargin * 2);
      if (printSize == SIZE_SMALL) {
         thumbnailSize = 75;
      }
      else if (printSize == SIZE_MEDIUM) {
         thumbnailSize = 1.5 * 75;
      }
      else {
         // Small gives 75, medium 112.5, large 150, or 225 on the alternate platform.
         thumbnailSize = AppSettings.isMac ? 225 : THUMBNAIL_SIZE;
      }
      /* Initialize Table Cell Settings */
      columnGap = 22;
      cellPadding = 22;

      rowHeight = cellPadding + cellPadding + headerFontSize + 1;
   }

   /*
    * Creates the fonts that will be used in the print job, it also
    *  sets several font size variables
    */
   private void createFonts() {
      if (printSize == SIZE_SMALL) {
         bodyFontSize = (int) (8 * scale);
         headerFontSize = (int) (10 * scale);
      }
      else if (printSize == SIZE_MEDIUM) {
         bodyFontSize = (int) (10 * scale);
         headerFontSize = (int) (12 * scale);

      }
      else {
         bodyFontSize = (int) (12 * scale);
         headerFontSize = (int) (14 * scale);

      }
      headerFont = new Font("Arial", Font.PLAIN, headerFontSize);
      bodyFont = new Font("Arial", Font.PLAIN, bodyFontSize);
      // A quarter of the body size, truncated: 25 gives 6.
      lineSpacing = (int) (bodyFontSize / 4.0);
   }

   /**
    * Page index 0 holds the order header and totals, so items start at key 2. Keys in
    * pagesByNumber are page index + 1, and only the page where an item starts lists its key; pages
    * that continue it get its remaining lines through overflowLines when drawn.
    */
   private void paginate() {
      int page = 2;
      int currentHeight = 0;
      int needHeight;
      ImageItem item;

      /* Loop through all the items we are printing*/
      for (Iterator allSelected = projects.iterator(); allSelected.hasNext(); ) {
         item = (ImageItem) allSelected.next();
         // rowHeight is added on top of the measured height as spacing between items.
         needHeight = measureItemHeight(item) + (int) this.rowHeight;
         /* If We Need To Move To A New Page, Do So Now*/
         if ((this.thumbnailSize + headerFontSize + currentHeight) > this.contentHeight) {
            page++;
            currentHeight = 0;
         }
         /* Get the Items in Page, and Add Page to The Map*/
         Integer pageNumber = new Integer(page);
         ArrayList currentPageList = (ArrayList) pagesByNumber.get(pageNumber);
         if (currentPageList == null) {
            currentPageList = new ArrayList();
            pagesByNumber.put(pageNumber, currentPageList);
         }

         /* Add The Item   */
         currentPageList.add(item.getKey());
         /* Compute the  Height Of The Item*/
         while (currentHeight + needHeight > this.contentHeight) {
            page++;
            currentHeight += needHeight - this.contentHeight;
            needHeight = 0;
         }
         currentHeight += needHeight;
      }
      /* Update The Page Count */
      pageCount = page;

   }

   /**
    * Height of one item: a table of quantity rows plus a header row, a 5-pixel gap and, if any, a
    * services block, set beside a thumbnail; the taller of the two plus title and padding. Items
    * without an entry in itemOrders measure 0 here. Large text, two quantities, no services: 3 ×
    * (25 + 6) = 93, +5 = 98, max with 150, +29 +22 = 201.
    */
   private int measureItemHeight(ImageItem item) {
      /* Get The List Of Orders For The Item*/
      ImageOrder imageInfo = (ImageOrder) itemOrders.get(item);
      if (imageInfo == null) {
         return 0;
      }
      int rows = imageInfo.getQuantities().size() + 1;
      int requiredHeight = (rows * this.bodyFontSize) + (rows * this.lineSpacing);
      /* Add In Spacing For Service Section*/
      requiredHeight += 5;
      /* Add Services To Total*/
      String serviceKey = order.getImageService(item.getKey());
      if (serviceKey != null) {
         // StringTokenizer treats '-' as the delimiter character, so runs of dashes collapse and a
         // single '-' inside a name also splits. The +1 counts the services header row.
         rows = new StringTokenizer(serviceKey, "--").countTokens() + 1;
         requiredHeight += (rows * this.bodyFontSize) + (rows * this.lineSpacing);
      }
      /* Add The Thumbnail Size and Header Font, and a Blank Line */
      requiredHeight = (int) (Math.max(requiredHeight, this.thumbnailSize))
                     + this.headerFontSize
                     + this.cellPadding;
      return requiredHeight;
   }
   /*

    * @param value boolean indicating whether we should track progress
    */

   public void setShowProgress(boolean value) {
      this.showProgress = value;
   }
   /* This method creates the Progress dialog to show progress*/

   private void createProgressDialog() {
      if (AppSettings.isMac && this.owner instanceof JDialog) {
         this.progressDialog = new ProgressDialog2.ThreadDialog((JDialog) this.owner,
          0, this.owner.getBounds(), false);
      }
      else if (this.owner instanceof JDialog) {
         this.progressDialog = new ProgressDialog2.ThreadDialog((JDialog) this.owner,
          0, this.owner.getBounds(), true);
      }
      else {
         this.progressDialog = new ProgressDialog2.ThreadDialog((JFrame) this.owner,
          0, this.owner.getBounds(), !AppSettings.isMac);

      }
      // Closing does nothing by itself; the listener below asks first and cancels only on Yes.
      this.progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      this.progressDialog.addWindowListener(new WindowAdapter() {

         public void windowClosing(WindowEvent e) {
            try {
               // The question is queued on the event thread rather than shown inside the close
               // event.
               SwingUtilities.invokeLater(new Runnable() {

                  public void run() {
                     String message = "<html><b>Do you want to cancel printing?";
                     String[] options = new String[] {
                                        "Yes", "No"};
                     int answer = JOptionPane.showOptionDialog(progressDialog, message,
                      "Cancel Printing", JOptionPane.OK_CANCEL_OPTION,
                      JOptionPane.WARNING_MESSAGE, null, options,
                      options[1]);
                     // With custom options the result is the chosen index; "Yes" is index 0, equal
                     // to OK_OPTION. "No" or closing the question keeps printing and raises the
                     // priority of this printer thread.
                     if (answer == JOptionPane.OK_OPTION) {
                        cancelPrinting();
                     }
                     else {
                        setPriority(Thread.MAX_PRIORITY);
                     }
                  }
               });
            }
            catch (Exception ie) {
               System.err.println("COULD NOT WAIT " + ie);
            }
         }
      });

      // Needs pageCount from paginate, so this is only valid after initialize.
      this.progressDialog.setMaximum(getNumberOfPages());
   }

   /** Asks for the print size and prints the summary*/
   public void run() {
      // initialize must come first: it prompts for the size and paginates before the print dialog
      // opens.
      initialize();
      printSummary();
   }
   /**
    * This method is called to create and send a print job to the printer*/

   public void printSummary() {
      /*  Prompt the user with a print dialog */
      if (this.printerJob.printDialog()) {
         try {
            if (showProgress) {
               createProgressDialog();
               // Reset per job so a cancel from an earlier run does not stop this one; print()
               // returns NO_SUCH_PAGE while it is set.
               this.cancelled = false;
               SwingUtilities.invokeLater(this.progressDialog);
               Thread.sleep(15);
               this.progressDialog.setTitle("Please Wait...");
            }
            this.printing = false;
            // print() skips odd-numbered calls, so the count must restart at 1 for each job.
            this.printCallCount = 1;
            /* Print The Summary*/
            this.printerJob.print();
            this.dismissProgressDialog();
            // A cancelled job ends without the success message.
            if (!this.cancelled) {
               DialogUtils.showMessageDialog(this.owner, "Summary printed successfully!",
                               "Success!", JOptionPane.INFORMATION_MESSAGE);
            }
         }
         catch (Exception ex) {
            this.dismissProgressDialog();
            String message = "<html>There was an error printing your order summary. <p>";
            message += "Please restart the program to see if this fixes <p>";
            message += "problem. If the problem persists, plase notify <p>";
            message += "Northwind Imaging of the following error: <p><p>" + ex;
            DialogUtils.showMessageDialog(this.owner, message, "Error Printing",
                            JOptionPane.ERROR_MESSAGE);
            System.out.println(" printer exceptoion " + ex);
            ex.printStackTrace();
         }
         this.printing = true;
      }
      else {
         // Reached when the print dialog is cancelled; nothing is printed.
         this.dismissProgressDialog();
      }
   }

   /** Cancels the current printjob*/
   public void cancelPrinting() {
      // The next page that reaches the drawing checks in print() returns NO_SUCH_PAGE, which ends
      // the job.
      this.cancelled = true;
      this.dismissProgressDialog();

   }
   /** Dismisses the Progress Dialog if it is showing*/
   private void dismissProgressDialog() {
      if (this.progressDialog != null) {
         this.progressDialog.dispose();
      }
   }
   /** This method sets up the layout of the page*/
   private void setupPageFormat() {
      this.pageFormat = new PageFormat();
      Paper myPaper = new Paper();
      double height = 1650;
      double width = 1275;

      // The layout uses a 1275 × 1650 page that print() shrinks by 0.48; the alternate platform
      // shifts the imageable area up by 450.
      if (AppSettings.isMac) {
         myPaper.setImageableArea(0, -450, width, height);
      }
      else {
         myPaper.setImageableArea(0, 0, width, height);
      }
      /* Create the page with the margins and dimensions*/
      this.pageFormat.setOrientation(PageFormat.PORTRAIT);
      this.pageFormat.setPaper(myPaper);
   }

   /** This method returns the PageFormat for the page*/
   public PageFormat getPageFormat(int pageIndex) throws
    IndexOutOfBoundsException {
      // Bounds match getPrintable and the page count from paginate; every page shares one
      // PageFormat.
      if ((pageIndex < 0) || (pageIndex >= this.pageCount)) {
         throw new IndexOutOfBoundsException();
      }
      return this.pageFormat;

   }
   /** This method returns the number of pages to be printed*/

   public int getNumberOfPages() {
      return this.pageCount;
   }
   /**
    * This method returns the Pringable interface in this class*/

   public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
      if ((pageIndex < 0) || (pageIndex >= this.pageCount)) {
         throw new IndexOutOfBoundsException();
      }
      return this;
   }

   /** This method prints the page at pageIndex to the graphics*/
   public int print(Graphics graphics, PageFormat format, int pageIndex) {

      /* Check To See If This Method Was Called Before*/
      if (this.printCallCount % 2 != 0) {
         // Only every second call draws: with the count starting at 1, calls 1, 3, 5... return
         // PAGE_EXISTS at once and calls 2, 4, 6... render. Drawing consumes overflowLines, so
         // each page must be rendered exactly once and in order.
         this.printCallCount++;
         return Printable.PAGE_EXISTS;
      }
      this.printCallCount++;
      Graphics2D graphics2D = null;
      /* Make sure that the given page index is valid*/
      if ((pageIndex < 0) || (pageIndex >= this.pageCount)) {
         return Printable.NO_SUCH_PAGE;
      }
      if (this.cancelled) {
         return Printable.NO_SUCH_PAGE;
      }
      if (!AppSettings.isMac) {
         // Draws straight onto the printer graphics, scaled by 0.48 so the 1275-wide layout page
         // spans 612 units.
         graphics2D = (Graphics2D) graphics;
         /* Scale For Printing*/
         graphics2D.scale(.48, .48);
      }
      else {
         /* Print Buffered Upscaled Image*/
         if (offscreenImage != null) {
            // The previous page's buffer is dropped before a new 1125 × 1425 one is allocated for
            // this page.
            offscreenImage.flush();
            this.offscreenImage = null;
            System.gc();
         }
         offscreenImage = new BufferedImage((int) contentWidth, (int) contentHeight,
          BufferedImage
          .TYPE_INT_RGB);
         graphics2D = offscreenImage.createGraphics();
         graphics2D.setColor(java.awt.Color.white);
         // A new TYPE_INT_RGB image starts black, so it is filled white first.
         graphics2D.fillRect(0, 0, (int) contentWidth, (int) contentHeight);
      }

      if (pageIndex == 0) {
         this.drawHeader(graphics2D);
      }
      else {
         // Item pages are keyed by index + 1. A page that only continues an earlier item has no
         // entry; drawItemPages then prints just the overflow.
         ArrayList currentItemList = (ArrayList) pagesByNumber.get(new Integer(
          pageIndex + 1));
         if (showProgress) {
            this.progressDialog.setProgress(pageIndex);
         }
         this.drawItemPages(graphics2D, currentItemList, format);
      }
      if (AppSettings.isMac) {
         // The buffer is placed at the margins with the same 0.48 scale, so the drawing inside it
         // only moves down, not right.
         Graphics2D targetGraphics = (Graphics2D) graphics;
         targetGraphics.scale(.48, .48);
         graphics.drawImage(offscreenImage, (int) leftMargin,
                            (int) topMargin, null);
      }
      return Printable.PAGE_EXISTS;
   }

   private void drawHeader(Graphics graphics) {
      if (!AppSettings.isMac) {
         /* Move to top left of printable area*/
         graphics.translate((int) leftMargin,
                            (int) topMargin);
      }
      else {
         graphics.translate(0, (int) topMargin);
      }
      graphics.setColor(Color.black);
      /* Loop counters*/
      int currentHeight = 0;
      /* Used for column offsets*/
      int lineHeight = headerFontSize + lineSpacing;
      int preImageGap = (int) this.thumbnailSize + columnGap + columnGap;
      String stringToPrint = null;
      /* Print The Table Header*/
      int headerFontSize = (int) (18 * this.scale);
      Font tableHeaderFont = new Font("Arial", Font.PLAIN, headerFontSize);
      graphics.setFont(tableHeaderFont);
      FontMetrics myFontMetrics = graphics.getFontMetrics();
      stringToPrint = "Order Summary";
      // Centres each line: half the content width minus half the text width.
      double x = contentWidth / 2.0
       - myFontMetrics.getStringBounds(stringToPrint, graphics).getWidth() / 2.0;
      graphics.drawString(stringToPrint, (int) x, 0);
      graphics.translate(0, (2 * headerFontSize));
      currentHeight += 2 * headerFontSize;
      graphics.setFont(this.headerFont);
      myFontMetrics = graphics.getFontMetrics();
      stringToPrint = "Order Name: " + this.order.getOrderName() +
       "  Project Name: " + this.project.getProjectName();
      x = contentWidth / 2.0
       - myFontMetrics.getStringBounds(stringToPrint, graphics).getWidth() / 2.0;
      graphics.drawString(stringToPrint, (int) x, 0);
      graphics.translate(0, headerFontSize);
      currentHeight += headerFontSize;
      graphics.setFont(this.bodyFont);
      myFontMetrics = graphics.getFontMetrics();

      /* Create The Current Date and Print It*/
      Calendar calendar = new GregorianCalendar();
      stringToPrint = ConnectionChecker.getMonthName(calendar.get(Calendar.MONTH) +
       2) + " " + calendar.get(Calendar.DATE) +
       ", " + calendar.get(Calendar.YEAR);
      x = contentWidth / 2.0
       - myFontMetrics.getStringBounds(stringToPrint, graphics).getWidth() / 2.0;
      graphics.drawString(stringToPrint, (int) x, 0);

      graphics.setFont(this.headerFont);
      myFontMetrics = graphics.getFontMetrics();
      graphics.translate(0, 4 * headerFontSize);
      currentHeight += 4 * headerFontSize;
      stringToPrint = "Totals";
      x = contentWidth / 2.0
       - myFontMetrics.getStringBounds(stringToPrint, graphics).getWidth() / 2.0;
      graphics.drawString(stringToPrint, (int) x, 0);
      graphics.translate(0, (int) (2 * this.scale));
      currentHeight += 2 * this.scale;
      graphics.drawLine((int) (contentWidth / 4), 0, (int) (contentWidth -
       (contentWidth / 4)), 0);
      graphics.translate(0, this.headerFontSize);
      currentHeight += this.headerFontSize;

      graphics.setFont(this.bodyFont);
      myFontMetrics = graphics.getFontMetrics();
      // Totals are removed as they are printed; those that don't fit go to overflowLines and come
      // first on the next page.
      ArrayList totals = this.getOrderTotals();
      int totalCount = totals.size();
      for (int i = 0; (i < totalCount) &&
          ((currentHeight + lineHeight) < this.contentHeight); i++) {
         stringToPrint = (String) totals.remove(0);
         x = contentWidth / 2.0
          - myFontMetrics.getStringBounds(stringToPrint, graphics).getWidth() / 2.0;
         graphics.drawString(stringToPrint, (int) x, 0);
         graphics.translate(0, lineHeight);
         currentHeight += lineHeight;
      }
      this.overflowLines.addAll(totals);

   }
   /**
    * Builds one line per ordered size with the total quantity of that size
    */

   private ArrayList getOrderTotals() {
      Hashtable quantityMapping = this.order.getSizeTotals(true);
      ArrayList stringList = new ArrayList();
      OrderContext currentSize = null;
      // Copied before reversing so the lab's own list keeps its order. Totals follow the reversed
      // size order, and sizes with no total are left out.
      ArrayList theSizes = new ArrayList(this.project.getLab().getPrintSizes());
      Collections.reverse(theSizes);

      /* Create the item list strings*/
      for (Iterator allSizes = theSizes.iterator(); allSizes.hasNext(); ) {
         currentSize = (OrderContext) allSizes.next();
         if (quantityMapping.containsKey(currentSize)) {
            stringList.add(currentSize.getDescription() + "  -  " +
             quantityMapping.get(currentSize));
         }
      }
      return stringList;
   }
   /**
    * Draws the overflow lines of the previous page, then the items on this page
    *
    * @param graphics
    * @param imageKeys
    * @param pageFormat
    */

   private void drawItemPages(Graphics graphics, ArrayList imageKeys,
                              PageFormat pageFormat) {
      graphics.setFont(this.bodyFont);
      graphics.setColor(java.awt.Color.black);

      /* Measure The Font*/
      FontMetrics myFontMetrics = graphics.getFontMetrics();

      /* The title of the item (File Name)*/
      String itemTitle = null;
      /* The line for the item*/
      String itemLine = null;
      /* The current item to print*/
      ImageItem currentItem = null;
      /* An Iterator For The List*/
      Iterator itemIterator = null;
      /* Used for column offsets*/
      int lineHeight = bodyFontSize + lineSpacing;
      /* Loop counters*/
      int i, currentHeight;
      i = currentHeight = 0;

      /* Move to top left of printable area*/
      if (!AppSettings.isMac) {
         graphics.translate((int) leftMargin,
                            (int) this.topMargin);
      }
      else {
         graphics.translate(0, (int) this.topMargin);

      }
      /* Used for column offsets*/
      int preImageGap = (int) this.thumbnailSize + columnGap + columnGap;
      /* A Tokenizer to chunk the lines up*/
      StringTokenizer theTokenizer = null;
      /* A Font To Use For Headers*/
      Font tableHeaderFont = new Font(this.bodyFont.getName(),
                                      Font.BOLD, this.bodyFont.getSize());
      /* Where to start the quantity column*/
      double sizeStart = 80.0;
      /* Where to start the mask column*/
      double quantityStart = 120.0;
      /* The Number of services that the current crop*/
      int selectedServices = 0;
      // Lines left over from the previous page come first, indented to the table column. They are
      // consumed by remove(0), so this state carries from one page to the next.
      if (this.overflowLines.size() > 0) {
         /* Print Spillover Lines From Previous Page*/
         graphics.translate(preImageGap, 0);
         graphics.setFont(this.bodyFont);
         /* Print The Leftover Lines*/
         int overflowCount = this.overflowLines.size();
         for (i = 0; (i < overflowCount) &&
             (currentHeight < this.contentHeight); i++) {
            /* Get The Current Line and Print It*/
            itemLine = (String) overflowLines.remove(0);
            /* Test For Services String*/
            if ("Ordered Services:".equals(itemLine)) {
               // The marker queued when the services header didn't fit; it gets the same 5-pixel
               // gap and bold font as an in-place header.
               graphics.translate(0, 5);
               currentHeight += 5;
               graphics.setFont(tableHeaderFont);
               graphics.drawString("Ordered Services:", 0, 0);
               graphics.setFont(this.bodyFont);
            }
            else {
               /* Print The Item Line*/
               theTokenizer = new StringTokenizer(itemLine, "^");
               /* Make Sure We Are Only Printing Complete Lines*/
               if (theTokenizer.countTokens() == 3) {
                  // Split on '^' characters; only a line giving exactly three tokens is spread
                  // over the three columns, any other line is drawn whole.
                  graphics.drawString(theTokenizer.nextToken(), 0, 0);
                  graphics.drawString(theTokenizer.nextToken(), (int) (sizeStart *
                   this.scale),
                                      0);
                  graphics.drawString(theTokenizer.nextToken(), (int) (quantityStart *
                   this.scale),
                                      0);

               }
               else {
                  graphics.drawString(itemLine, 0, 0);
               }
            }
            /* Translate Down By One Line*/
            graphics.translate(0, lineHeight);
            currentHeight += lineHeight;
         }
         /* Translate Back Over To The Left Margin*/
         graphics.translate(0 - preImageGap, 0);

         /* Have We Added All The Overflow Text*/
         if (this.overflowLines.size() == 0) {
            // The separator under a spilled item is drawn here, after its last overflow line.
            graphics.translate(0, this.cellPadding);
            currentHeight += this.cellPadding;
            /* Add a Horizontal Line Break*/
            graphics.drawLine(0, 0, (int) this.contentWidth, 0);
            graphics.translate(0, this.cellPadding + this.headerFontSize);
            currentHeight += this.cellPadding + this.headerFontSize;
         }
      }
      // Pages that only continue an earlier item have no key list.
      if (imageKeys == null) {
         return;
      }
      /* Loop through all the items we are printing*/
      itemIterator = imageKeys.iterator();
      ArrayList itemLines = null;
      BufferedImage itemImage = null;
      /* The width of the thumbail*/
      int thumbnailWidth = -1;
      /* The height of the thumbnail*/
      int thumbnailHeight = -1;
      /* The x value of where to start drawing the thumbnail*/
      int thumbnailX = -1;
      /* The y value of where to start drawing the thumbnail*/
      int thumbnailY = -1;
      /* The page height at which the current item's table starts*/
      int itemTop = 0;
      /* The height of the current item's table*/
      int tableHeight = 0;

      // No height check before starting an item; placement relies on paginate.
      while (itemIterator.hasNext()) {
         String imageKey = (String) itemIterator.next();
         currentItem = this.project.getImageByKey(imageKey);
         if (showProgress) {
            this.progressDialog.setMessage(currentItem.getName());
         }

         /* Indicate Which Item We Are Printing*/
         graphics.setFont(this.headerFont);
         // Numbered by 1-based position in the sorted list.
         itemTitle = this.projects.indexOf(currentItem) + 1 + ") " +
          currentItem.getName();
         graphics.drawString(itemTitle, 0, 0);
         currentHeight += this.headerFontSize + this.cellPadding;
         graphics.translate(0, this.headerFontSize + this.cellPadding);
         itemTop = currentHeight;

         /* Create The Thumnail*/
         itemImage = this.makeThumbnail(currentItem, this.thumbnailSize);
         thumbnailWidth = itemImage.getWidth();
         thumbnailHeight = itemImage.getHeight();
         // Centres the thumbnail horizontally in a thumbnailSize-wide box.
         thumbnailX = (int) ((this.thumbnailSize / 2.0) - (thumbnailWidth / 2));
         thumbnailY = (int) ((this.thumbnailSize / 2.0) - (thumbnailHeight / 2));
         /* Print The Image*/
         graphics.drawImage(itemImage, thumbnailX, 0 - this.bodyFontSize, null);
         // The image was drawn at y = -bodyFontSize so its top lines up with the top of the header
         // text, whose baseline is at 0; the table then starts right of the thumbnail column.
         graphics.translate(preImageGap, 0);

         /* Print The Table Header*/
         graphics.setFont(tableHeaderFont);
         tableHeight = 0;
         graphics.drawString("Size", 0, 0);
         // Column x positions are 80 × 2.083 = 166 and 120 × 2.083 = 250.
         graphics.drawString("Qty.", (int) (sizeStart * this.scale), 0);
         graphics.drawString("Mask", (int) (quantityStart * this.scale), 0);

         /* Move Down By One Line*/
         graphics.translate(0, bodyFontSize + lineSpacing);
         tableHeight += bodyFontSize + lineSpacing;
         /* Reset Font For Mask Lines*/
         graphics.setFont(this.bodyFont);

         /* Get A List Of Strings To Print*/
         itemLines = this.getItemLines(currentItem);
         // Each line is size^quantity^mask. Lines that would pass contentHeight stay in itemLines
         // and go to overflowLines.
         int lineCount = itemLines.size();
         /* Print all the item lines*/
         for (i = 0; (i < lineCount) &&
             (itemTop + tableHeight + lineHeight < this.contentHeight); i++) {
            /* Get The Current Line*/
            itemLine = (String) itemLines.remove(0);

            /* Print The Item Line*/
            theTokenizer = new StringTokenizer(itemLine, "^");
            /* Print The Size*/
            graphics.drawString(theTokenizer.nextToken(), 0, 0);
            /* Print The Quantities*/
            graphics.drawString(theTokenizer.nextToken(), (int) (sizeStart *
             this.scale), 0);
            /* Print The Mask*/
            graphics.drawString(theTokenizer.nextToken(), (int) (quantityStart *
             this.scale), 0);

            /* Move Down By One Line*/
            graphics.translate(0, lineHeight);
            tableHeight += lineHeight;
         }
         /* Add Any Leftover Linesy*/
         this.overflowLines.addAll(itemLines);
         /* Print The Ordered Services */
         ArrayList serviceNames = this.getServiceNames(imageKey);
         selectedServices = serviceNames.size();

         /* Make Sure We Printed A Service*/
         if (selectedServices > 0) {
            graphics.setFont(tableHeaderFont);
            // The same 5-pixel gap that measureItemHeight reserves.
            graphics.translate(0, 5);
            tableHeight += 5;
            /* Make Sure We Can Room*/
            if ((itemTop + tableHeight + lineHeight) > this.contentHeight) {
               // Without room for the header, a marker string is queued so the next page prints it
               // as the header; the services after it overflow too.
               overflowLines.add("Ordered Services:");
            }
            else {
               /* Print Header*/
               graphics.drawString("Ordered Services:", 0, 0);
               graphics.translate(0, lineHeight);
               tableHeight += lineHeight;
            }

            graphics.setFont(this.bodyFont);
            for (int s = 0; (s < selectedServices) &&
                 (itemTop + tableHeight + lineHeight < this.contentHeight); s++) {
               /* Print The Current Service*/
               graphics.drawString((String) serviceNames.remove(0), 0, 0);
               /* Move Down One Line*/
               graphics.translate(0, lineHeight);
               tableHeight += lineHeight;
            }
            /* Add The Leftover Services into the Overflow ArrayList*/
            overflowLines.addAll(serviceNames);
         }
         /* Go back to next image*/
         int translateY = -1;
         // The next item starts below whichever is taller, the thumbnail column or the table.
         // Large text, table 93: 150 - 93 - 25 = 32 further down, currentHeight = itemTop + 125.
         if ( (this.thumbnailSize - this.bodyFontSize) >
                tableHeight) {
            translateY = (int) this.thumbnailSize - tableHeight -
             this.bodyFontSize;
            currentHeight = itemTop + ((int) this.thumbnailSize - bodyFontSize);
         }
         else {
            translateY = 0;
            currentHeight = itemTop + tableHeight;
         }
         graphics.translate( -preImageGap, translateY);
         /* Have We Added All The Overflow Text*/
         if (this.overflowLines.size() == 0) {
            // If the item spilled, this separator is left to the page that finishes it.
            graphics.translate(0, this.cellPadding);
            currentHeight += this.cellPadding;
            /* Add a Horizontal Line Break*/
            graphics.drawLine(0, 0, (int) this.contentWidth, 0);
            graphics.translate(0, this.cellPadding + this.headerFontSize);
            currentHeight += this.cellPadding + this.headerFontSize;
         }
         i++;
      }
   }

   /**
    * This method returns an array list of string descriptions for the sizes
    * that have been ordered for the given item*/
   private ArrayList getItemLines(ImageItem theItem) {
      /* Get The List Of Orders For The Item*/
      ImageOrder theLines = order.getImageQuantities(theItem);
      ArrayList stringList = new ArrayList();
      ArrayList theSizes = new ArrayList();
      ArrayList quantities = new ArrayList();
      ArrayList masks = new ArrayList();
      ArrayList cropList = theItem.getCropMasksFor(this.project.getCurrentOrder());
      ImageOrder.Qty currentQuantity = null;
      String currentServiceKey = null;

      /* Add The Items to Our Lists*/
      for (Iterator allLines = theLines.getQuantities().iterator(); allLines.hasNext(); ) {
         // The three lists are filled in step, so index q refers to the same order line in each.
         currentQuantity = (ImageOrder.Qty) allLines.next();
         theSizes.add(currentQuantity.size.getKey());
         quantities.add(new Long(currentQuantity.quantity));
         masks.add(theItem.findCropById(new Long(
          currentQuantity.crop.getId())));

      }

      /* Get All The Sizes*/
      ArrayList allSizes = new ArrayList(this.project.getLab().getPrintSizes());
      // Copied before reversing; lines are grouped by size in reversed lab order, and by original
      // order within a size.
      Collections.reverse(allSizes);

      /* Add The Items*/
      String newString = null;
      OrderContext currentSize = null;
      CropMask theMask = null;
      String formattedMask = null;
      Map serviceOptionsMap = null;
      /* Loop through all the size filters, if an orders contains an order of
       * that size, we add it to the string
       */
      for (Iterator allSizeFilters = allSizes.iterator(); allSizeFilters.hasNext(); ) {
         currentSize = (OrderContext) allSizeFilters.next();
         /* Check to see if we have an order of this size */
         if (theSizes.contains(currentSize.getKey())) {
            /* Build the itemLines string */
            for (int q = 0; q < theSizes.size(); q++) {
               /* Add The Order String*/
               if (theSizes.get(q).equals(currentSize.getKey())) {

                  theMask = (CropMask) masks.get(q);
                  // The mask label is its text plus its 1-based position in the crop list, or 0 if
                  // it isn't listed.
                  formattedMask = theMask.toString() +
                   " " + (cropList.indexOf(theMask) + 1);
                  newString = currentSize.getDescription() + "^" +
                   quantities.get(q) + "^" + formattedMask;

                  /* Get The Applicable Services and Add Them to the String*/
                  currentServiceKey = order.getImageService(theItem.getKey() +
                   theMask.getId());
                  /* Get Any Crop Specific Services*/
                  String cropServiceKey = order.getCropService(theItem.getKey(),
                   theMask.getId() + "", currentSize.getKey());
                  /* Add All The Applicable Services To The TableRow*/
                  serviceOptionsMap = new HashMap();
                  // Image-and-mask services load first and crop-specific ones after, so for a
                  // shared key the crop entry wins. Null or empty keys add nothing.
                  if (currentServiceKey != null && !"".equals(currentServiceKey)) {
                     /* Load The Service Options By Image Key*/
                     serviceOptionsMap.putAll(order.getServiceMap(
                      currentServiceKey, this.project.getLab()));
                  }
                  if (cropServiceKey != null && !"".equals(cropServiceKey)) {
                     serviceOptionsMap.putAll(order.getServiceMapOrdered(cropServiceKey,
                      this.project.getLab()));
                  }

                  OrderOption currentOption = null;
                  /* Loop through all the options for the current crop and add
                   *  them all to the string
                   */
                  if (serviceOptionsMap.size() > 0) {
                     for (Iterator allOptions = serviceOptionsMap.values().
                          iterator(); allOptions.hasNext(); ) {
                        currentOption = (OrderOption) allOptions.next();
                        if (currentOption != null) {
                           /* If it isn't selected, add it to the list*/
                           if (!currentOption.isInitiallySelected()) {
                              // Only options not selected by default are named on the line.
                              newString += ", " + currentOption.getDescription();
                           }
                        }
                     }
                  }
                  /* Add the string to the arrayList*/
                  stringList.add(newString);
               }
            }
         }
      }
      return stringList;
   }

   /**
    * This method returns an array list of string descriptions for the services
    * that have been ordered for the given item*/
   private ArrayList getServiceNames(String imageKey) {
      /* The list of descriptions to print*/
      ArrayList namesArray = new ArrayList();
      /* Get The  Services For The Item*/
      String selectedServices = this.order.getImageService(imageKey);
      /* If It is null , then we don't have any services for this*/
      if (selectedServices != null) {
         /* Create a Tokenizer to split up the list*/
         StringTokenizer theTokenizer = new StringTokenizer(selectedServices,
          "--");
         /* The option looked up by its value*/
         OrderOption currentOption = null;
         /* Loop through all the services and add their descriptions */
         while (theTokenizer.hasMoreTokens()) {
            // Each '-'-separated token is looked up as a service option of the project's lab.
            currentOption = this.project.getLab().findOptionById(theTokenizer.nextToken());
            namesArray.add(currentOption.getDescription());
         }
         return namesArray;
      }
      else {
         /* Just return empty arraylist */
         return namesArray;
      }
   }
   /**
    * This method returns an image that is the thumbnailof the given ImageItem
    * It has been sized smaller then the original*/
   private BufferedImage makeThumbnail(ImageItem theItem, double thumbnailSize) {
      BufferedImage biImage = theItem.getLowResImage();
      BufferedImage biTarget = null;
      // Integer division: the result is below 1 only when the width is less than the height, so
      // the longer side is scaled to thumbnailSize. 3000 × 2000 at 150 uses 150 / 3000 = 0.05,
      // giving 150 × 100. A zero height throws ArithmeticException.
      if ((biImage.getWidth() / biImage.getHeight()) < 1.0) {
         double scale = thumbnailSize / biImage.getHeight();
         biTarget = ImageScaler.scale(biImage, scale);
      }
      else {
         double scale = thumbnailSize / biImage.getWidth();
         biTarget = ImageScaler.scale(biImage, scale);
      }

      /* Return the photo*/
      return biTarget;
   }
}
