/*
 * Runs a modal, step-by-step wizard that collects contact details, optional payment details and
 * lab order options, then passes them to an order creator that builds the order file and uploads
 * it or writes it out. Before any panel is built, the constructor runs checks (demo lab, album
 * rules for lab number "6", image count) and can return without showing the dialog. Each text
 * field built here writes into the shared orderFields map through the document listener, keyed by
 * its Document's "name" property; the payment and lab "6" contact panels receive the same map.
 * Moving forward validates the current step and applies its changes. Finishing applies every step
 * with the flag set, and the lab-options step then starts the order thread. The high-res and
 * customer-id AppSettings flags changed during ordering are restored in isCancelled, which also
 * disposes the dialog.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumStorage;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.millers.MillersOrderCreator;
import com.torberel.client.millers.MillersOrderSettings;
import com.torberel.client.millers.FinishingServicesDialog;
import com.torberel.client.millers.OrderUploader;
import com.torberel.client.registration.Registration;
import com.torberel.core.BooleanHolder;
import com.torberel.core.ui.PaneLifecycle;
import com.torberel.core.ui.WizardNavigator;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.Lab;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.account.AccountDialog;
import com.torberel.utils.order.OrderServicesPanel;
import com.torberel.utils.order.OrderSettings;
import com.torberel.utils.order.OrderEvents;
import com.torberel.utils.order.OrderCreator;
import com.torberel.utils.order.DropShipPanel;
import com.torberel.utils.order.UploadThread;
import com.torberel.utils.ImageItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import layout.TableLayout;

/**
 * Wizard dialog that starts a lab order.
 * Each step of the wizard has its own panel.
 */
public class CreateLabOrderDialog extends JDialog implements FormChangeListener,
                                                             ActionListener,
                                                             WindowListener,
                                                             OrderCreator.OrderFileListener,
                                                             OrderEvents.OrderServicesSelected,
                                                             DropShipPanel.DropShipModified,
                                                             PaneLifecycle {

    /**
     * Fixed identity of each step, used as the Step index and in the validate/apply switches. It
     * is not the step's position in the list: when payment is skipped, STEP_LAB_OPTIONS (2) sits
     * at list position 1.
     */
    private static final int STEP_CONTACT      = 0;
    private static final int STEP_PAYMENT      = 1;
    private static final int STEP_LAB_OPTIONS  = 2;

    /**
     * Titles appear after "Step n of m: " in the step label; CONTACT_SECTION_TITLE also titles the
     * default contact panel's border.
     */
    public static final String CONTACT_SECTION_TITLE     = "Contact Information & Notes";
    public static final String PAYMENT_SECTION_TITLE     = "Payment Options";
    public static final String LAB_SECTION_TITLE         = "Lab Options & Order Method";

    /**
     * Keys into orderFields. The text-field keys are also stored as each Document's "name"
     * property, which is how saveFieldChange knows which entry to update.
     */
    public static final String ACCOUNT_NUMBER_KEY   = "Account Number";
    public static final String NOTES_KEY            = "Notes";
    public static final String EMAIL_KEY            = "Email Address";
    public static final String STUDIO_NAME_KEY      = "Studio Name";
    public static final String STUDIO_CONTACT_KEY   = "Studio Contact Name";
    public static final String ORDER_ID_KEY         = "Order ID";
    public static final String PHONE_KEY            = "Phone number";
    public static final String UPLOAD_KEY           = "upload";
    public static final String FILE_SIZE_KEY        = "file-size";
    public static final String LAB_PASSWORD_KEY     = "lab-account-password";
    public static final String COLOR_CORRECT_KEY    = "color-correct-instructions";

    // remake (RTN) fields
    public static final String RTN_SELECTED_KEY              = "is-rtn-selected";
    public static final String REMAKE_REASON_KEY             = "remake-reason";
    public static final String REMAKE_ORIGINAL_ORDER_KEY     = "remake-original-order-number";

    // Payment Options fields and keys
    public static final String INFO_ON_FILE_KEY          = "is-info-on-file-selected";
    /**
     * Checkbox-style flags are stored as the strings "true"/"false", which is why the code
     * compares them with true+"" rather than with a Boolean.
     */
    public static final String CREDIT_CARD_SELECTED_KEY  = "is-credit-card-selected";
    public static final String BILLING_NAME_KEY          = "billing-name";
    public static final String BILLING_ADDRESS_LINE1_KEY = "billing-address-line-1";
    public static final String BILLING_ADDRESS_LINE2_KEY = "billing-address-line-2";
    public static final String BILLING_CITY_KEY          = "billing-city";
    public static final String BILLING_STATE_KEY         = "billing-state";
    public static final String BILLING_POSTAL_CODE_KEY   = "billing-postal-code";
    public static final String BILLING_COUNTRY_KEY       = "billing-country";
    public static final String BILLING_PHONE_KEY         = "billing-phone";
    public static final String BILLING_CC_NAME_KEY       = "billing-credit-card-name";
    public static final String BILLING_CC_NUMBER_KEY     = "billing-credit-card-number";
    public static final String BILLING_CC_EXP_MONTH_KEY  = "billing-credit-card-expiration-month";
    public static final String BILLING_CC_EXP_YEAR_KEY   = "billing-credit-card-expiration-year";
    public static final String BILLING_CC_CVV_KEY        = "billing-credit-card-cvv2";


    /** Reference to this dialog, used as parent and listener for the child dialogs.
     */
    public CreateLabOrderDialog selfDialog = null;

    /** Reference back to the main application window.
     */
    private ImageMain imageMain = null;

    /**
     * Set to true only while a field of the default contact panel is being prefilled from
     * orderFields, and reset right after.
     */
    public boolean populatingFields = false;

    /**
     * Navigation bar; its buttons are refreshed from the current step position and step count in
     * fetchLoginStatus.
     */
    private WizardNavigator navigator = null;
    /**
     * Steps in display order: contact, then payment only when the lab has payment options, then
     * lab options.
     */
    private List steps = null;
    /**
     * Step whose panel is currently in contentPanel; showStep removes it before adding the next
     * one.
     */
    private Step currentStep = null;
    private JLabel stepLabel = null;

    /**
     * True when the order is uploaded, false when compressed files are written out; the radio
     * buttons keep it in step with the media-size field's enabled state.
     */
    private boolean uploadOnline = false;
    /**
     * Shared key/value store for everything the wizard collects. It is passed to ContactInfoPanel
     * and PaymentOptionsPanel and finally handed to orderWriter.setProperties as a HashMap, so it
     * must stay a HashMap.
     */
    private Map orderFields = new HashMap();

    /**
     * List of selected services shown in the lab-options step; getDetailsDir rebuilds its rows
     * through servicesLayout.
     */
    private JPanel servicesPanel = null;
    /**
     * Services dialog used when the lab has no service list, or whenever imageMain.isLoading is
     * set; null when serviceListView is used instead.
     */
    private OrderEvents finishingServices = null;
    private JPanel servicesHolder = null;

    /**
     * Drop-ship editor sharing orderWriter; the "Drop Ship Order" button activates it.
     */
    private DropShipPanel dropShipper = null;
    /**
     * Collects the order properties and service entries; its concrete type is chosen from
     * imageMain.isLoading in the constructor.
     */
    private OrderSettings orderWriter = null;

    private JPanel contentPanel = null;



    /**
     * Thread joined by zipDetailsDir before the services dialog is marked ready.
     */
    private Thread servicesThread = null;

    /**
     * Inline service list used when the lab uses a service list and imageMain.isLoading is false;
     * its selection becomes the order entries.
     */
    private OrderServicesPanel serviceListView = null;
    private TableLayout servicesLayout = null;

    /**
     * Largest order file size in MB for the compressed-file method; parsed in validateMediaSize.
     */
    private JTextField mediaSizeField = new JTextField();

    /**
     * Set when the user declines the customer-id output; showCompletionDialog turns the setting
     * back on and saves it.
     */
    private boolean photoOneSkipped = false;

    /**
     * True after createOutputDir has flipped AppSettings high-res-at-lab for this order;
     * isCancelled flips it back and saves.
     */
    private boolean digitalOrder = false;

    /** Creates the lab order wizard dialog */
    public CreateLabOrderDialog(ImageMain mainUI) {

        // Modal dialog, so setVisible(true) at the end of the constructor blocks until the dialog
        // is closed.
        super(mainUI, "Create Lab Order", true);

        try {
            // The wait cursor covers the checks and panel building; the finally block restores it
            // even on the early returns.
            mainUI.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            this.imageMain = mainUI;
            this.selfDialog = this;

            // The navigator reports button presses back to this dialog as its step listener;
            // setFinishOnLast makes the last step show a finish action.
            this.navigator = new WizardNavigator(true, true, true, false);
            this.navigator.setFinishOnLast(true);
            this.navigator.addStepListener(this);

            this.steps = new ArrayList();

            this.stepLabel = new JLabel();

            // A trial project on lab number "1" cannot be ordered, so the warning is shown and the
            // constructor returns before setVisible, and the dialog never appears.
            if (mainUI.isTrialMode() && mainUI.getCurrentLab().getLabNumber().equals("1")) {
                String message = "<html>" +
                                 "PLEASE NOTE: The Demo Lab that you used to create this project <p>" +
                                 "is for demonstration purposes, and cannot be ordered from. <p>" +
                                 "When you create a new project, please select a lab other <p>" +
                                 "than the demo lab, so you can place orders.<p>";
                DialogUtils.showMessage(mainUI, message, "Cannot Order with Demo Lab", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // checking the album ordering rules of lab type 6
            try {
                // Album rules for lab number "6"; false means the user chose to cancel, so the
                // dialog is never shown.
                boolean proceed = this.showOrderTooBigMessage();

                if (!proceed) {
                    return;
                }
            } catch (Exception ex) {
                // Errors in the album check are only printed, and the wizard continues as if the
                // check had passed.
                ex.printStackTrace();
            }

            // Prefill must run before writeOrderXml, which reads these keys to fill the text
            // fields.
            this.reportCorruptProjectData();

            addWindowListener(this);


            // Content rows: margin, 30 px step label, gap, step panel (fill), gap, navigation bar
            // at its preferred height.
            double mainMargin = 10f;

            double[][] size = {{mainMargin, TableLayout.FILL, mainMargin},
                               {mainMargin,  30,     10, TableLayout.FILL,     10, TableLayout.PREFERRED}};

            contentPanel = new JPanel(new TableLayout(size));
            contentPanel.add(stepLabel, "1,1");

            double margin = 5f;
            double[][] navSize = {{margin, TableLayout.FILL, margin},
                                  {margin, TableLayout.FILL, margin}};

            JPanel panel = new JPanel(new TableLayout(navSize));
            panel.add(navigator, "1,1,r,c");
            panel.setBorder(new EtchedBorder());

            this.contentPanel.add(panel, "0,5,2,5");


            this.setContentPane(contentPanel);

            // No images, or more than the lab's maximum per order, ends the wizard here;
            // isCancelled disposes the dialog and restores settings.
            boolean willContinue = notifyOrderCreated();
            if (!willContinue) {
                isCancelled();
                return;
            }

            TemplateEditor.getToolSettings().attach(mainUI);

            // Choosing MillersOrderSettings here is what later lets encryptBillingInfo and
            // orderFileCreated treat orderWriter as that type when imageMain.isLoading is set.
            if (mainUI.isLoading) {
                orderWriter = new MillersOrderSettings();
            }
            else {
                orderWriter = new OrderSettings();
            }
            // The drop-ship panel edits the same orderWriter, and its changes come back through
            // the DropShipModified listener.
            dropShipper = new DropShipPanel(selfDialog, true, orderWriter);
            dropShipper.addListener(this);

            // Must run before validateLogin, which places serviceListView into the lab-options
            // panel.
            this.groupImagesByOrder();

            this.steps.add(new Step(STEP_CONTACT,
                                    this.writeOrderXml(),
                                    CONTACT_SECTION_TITLE));

            // The payment step only exists for labs with payment options, which changes the step
            // count and positions shown in the label.
            if (mainUI.getCurrentLab().hasPaymentOptions()) {
                this.steps.add(new Step(STEP_PAYMENT,
                        new PaymentOptionsPanel(this.orderFields,
                                                mainUI.getCurrentLab()),
                                                PAYMENT_SECTION_TITLE));
            }

            this.steps.add(new Step(STEP_LAB_OPTIONS,
                                    this.validateLogin(),
                                    LAB_SECTION_TITLE));

            // init this dialog the first step
            this.showStep((Step)this.steps.get(0));

        // With payments the size is fixed at 475x650; otherwise the width is fixed at 430 and the
        // height is the packed height plus 50, e.g. packed 520 becomes 570.
        if (mainUI.getCurrentLab().hasPaymentOptions()) {
                setSize(475, 650);
            }
            else {
                pack();

                // fixed width, packed height plus some extra room
                setSize((int)430, getSize().height + 50);
            }

            setLocation(DialogUtils.getLocationRelativeTo(this, mainUI));
        }
        finally {
            mainUI.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        // Reached only when none of the checks returned early.
        setVisible(true);
    }

    /**
     * Creates exactly one services source: FinishingServicesDialog when imageMain.isLoading,
     * OrderServicesPanel when the lab uses a service list, otherwise OrderEvents. Both dialog
     * types report back through this dialog's onServicesChanged.
     */
    private void groupImagesByOrder() {
        if (imageMain.isLoading) {
            finishingServices = new FinishingServicesDialog(imageMain.getCurrentLab(), selfDialog, imageMain.getCurrentProject().getCurrentOrder());
            finishingServices.addListener(selfDialog);
        }
        else {
            if (imageMain.getCurrentLab().usesServiceList()) {
                this.serviceListView = new OrderServicesPanel(imageMain.getCurrentLab(),
                                                              selfDialog,
                                                              imageMain.getCurrentProject().getCurrentOrder());
            }
            else {
                finishingServices = new OrderEvents(imageMain.getCurrentLab(), selfDialog, imageMain.getCurrentProject().getCurrentOrder());
                finishingServices.addListener(selfDialog);
            }
        }
    }

    /** Prefills the order fields from the saved settings.
     */
    private void reportCorruptProjectData() {
        this.orderFields.put("\n","\n");
        // The values come straight from AppSettings and may be whatever was saved last;
        // writeOrderXml shows them and validation checks them later.
        this.orderFields.put(ACCOUNT_NUMBER_KEY, AppSettings.getAccountNumber());
        this.orderFields.put(EMAIL_KEY , AppSettings.getEmailAddress());
        this.orderFields.put(STUDIO_CONTACT_KEY, AppSettings.getStudioContactName());
        this.orderFields.put(PHONE_KEY, AppSettings.getPhoneNumber());
        this.orderFields.put(STUDIO_NAME_KEY, AppSettings.getStudioName());
    }

    /**
     * Swaps the visible panel, rewrites the "Step n of m" label from the step's list position, and
     * refreshes the navigator buttons.
     */
    public void showStep(Step step) {

        if (this.currentStep != null) {
            this.contentPanel.remove(this.currentStep.getPanel());
        }

        this.contentPanel.add(step.getPanel(), "1,3");
        this.contentPanel.revalidate();
        this.contentPanel.repaint();

        // Label font size is 5, or 4 in compact mode.
        int size = 5;
        if (AppSettings.compactMode) {
            size = 4;
        }
        // Example with payments: the payment step is at position 1, so the label reads "Step 2 of
        // 3: Payment Options".
        this.stepLabel.setText("<html><font size=" + String.valueOf(size) + ">" +
                                "Step " + (this.indexOfStep(step) + 1) +
                                " of " + this.steps.size() +
                                ": " + step.getTitle());
        this.currentStep = step;

        this.fetchLoginStatus();
    }

    /**
     * Returns the list position of the step with the same fixed index, or -1 if none matches.
     * Example without payments: STEP_LAB_OPTIONS (2) is found at position 1.
     */
    private int indexOfStep(Step step) {
        int index = -1;
        int count = 0;
        for (Object o : this.steps) {
            Step s = (Step) o;
            if (Step.getIndexOf(s) == Step.getIndexOf(step)) {
                index = count;
                break;
            }
            count++;
        }
        return index;
    }

    /** Builds the panel of the contact information step.
     */
    public JPanel writeOrderXml() {

        JPanel panel = null;

        // Lab number "6" gets ContactInfoPanel, which receives orderFields; every other lab gets
        // the form built below.
        if ("6".equals(imageMain.getCurrentLab().getLabNumber())) {
            // lab type 6 has its own contact panel
            panel = new ContactInfoPanel(this, this.orderFields, this.imageMain);
        }
        else {
            // creating the default card panel
            panel = new JPanel();
            double margin = 1f;

            // Outer rows: margin, contact panel (fill), footnote at preferred height (-2 is
            // TableLayout's preferred size), margin.
            double[][] size = {{margin, TableLayout.FILL, margin},
                               {margin, TableLayout.FILL, -2f, margin}};

            panel.setLayout(new TableLayout(size));

            margin = 5f;

            double notSized = -2f;
            // Odd rows hold the six labelled fields (studio, account, row 5 choice, phone, email,
            // notes); even rows are 15 px gaps.
            double[][] formatSize =
            {{margin,      120,    TableLayout.FILL, margin},
             { 15,  notSized,   15, notSized,   15, notSized,   15, notSized,   15, notSized,   15, TableLayout.FILL, 10 }};
            JPanel contactPanel = new JPanel(new TableLayout(formatSize));
            contactPanel.setBorder(new TitledBorder(new EtchedBorder(), CONTACT_SECTION_TITLE));

            contactPanel.add(new JLabel("Studio Name* :"), "1,1");
            JTextField studioNameField = new JTextField();
            // Text is set before the document listener is added, so prefilling does not fire
            // saveFieldChange or write the value back to AppSettings.
            if (this.orderFields.containsKey(STUDIO_NAME_KEY)) {
                this.populatingFields = true;
                studioNameField.setText((String)this.orderFields.get(STUDIO_NAME_KEY));
                this.populatingFields = false;
            }
            Document d = studioNameField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", STUDIO_NAME_KEY);
            contactPanel.add(studioNameField, "2,1");

            // The star marks a required field; loginWithPasswordPrompt enforces the same
            // requiresAccountNumber rule.
            if (imageMain.getCurrentLab().requiresAccountNumber()) {
                contactPanel.add(new JLabel("Account Number* :"), "1,3");
            }
            else {
                contactPanel.add(new JLabel("Account Number :"), "1,3");
            }
            JTextField accountNumberField = new JTextField();
            if (this.orderFields.containsKey(ACCOUNT_NUMBER_KEY)) {
                this.populatingFields = true;
                accountNumberField.setText((String)this.orderFields.get(ACCOUNT_NUMBER_KEY));
                this.populatingFields = false;
            }
            else {
                // Stores a single space when no account number is known; isNotBlank trims it, so
                // validation still treats the field as empty.
                this.populatingFields = true;
                this.setFieldValue(ACCOUNT_NUMBER_KEY, " ");

                this.populatingFields = false;
            }
            d = accountNumberField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", ACCOUNT_NUMBER_KEY);
            contactPanel.add(accountNumberField, "2,3");

            // The studio-contact field is built and listened to even when row 5 shows another
            // field, so its value can still reach orderFields.
            JLabel orderNumberLabel = new JLabel("Studio's Contact :");
            orderNumberLabel.setToolTipText("<html>Name of the person the lab should contact <p>" +
                                            "if there are any questions");
            JTextField orderNumberField = new JTextField();
            orderNumberField.setToolTipText("<html>Name of the person the lab should contact <p>" +
                                            "if there are any questions");
            if (this.orderFields.containsKey(STUDIO_CONTACT_KEY)) {
                this.populatingFields = true;
                orderNumberField.setText((String)this.orderFields.get(STUDIO_CONTACT_KEY));
                this.populatingFields = false;
            }

            d = orderNumberField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", STUDIO_CONTACT_KEY);

            // Order id field, shown in row 5 only by the first three branches below.
            JTextField orderIdField = new JTextField();
            orderIdField.setToolTipText("<html>Your order number");
            if (this.orderFields.containsKey(ORDER_ID_KEY)) {
                this.populatingFields = true;
                orderIdField.setText((String)this.orderFields.get(ORDER_ID_KEY));
                this.populatingFields = false;
            }

            d = orderIdField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", ORDER_ID_KEY);

            // The field starts with the stored password, which also enters orderFields as
            // LAB_PASSWORD_KEY.
            JTextField passwordField = new JTextField(imageMain.getCurrentLab().getAccountPassword());
            // Stored directly because the text was set in the constructor, before any listener;
            // without this the saved password would never reach orderFields unless edited.
            this.setFieldValue(LAB_PASSWORD_KEY, passwordField.getText());

            d = passwordField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", LAB_PASSWORD_KEY);

            // row 5 shows the order number, the lab password or the studio contact
            if (imageMain.getCurrentLab().requiresOrderNumber()) {
                // Row 5 shows one field, chosen in order: required order number, optional order
                // number when imageMain.isLoading, a studio order number for lab numbers "16" and
                // "117", required lab password, else the studio contact.
                contactPanel.add(orderIdField, "2,5");
                contactPanel.add(new JLabel("Order Number* :"), "1,5");
            }
            else if (imageMain.isLoading) {
                contactPanel.add(orderIdField, "2,5");
                contactPanel.add(new JLabel("Order Number :"), "1,5");
            }
            else if ("16".equals(imageMain.getCurrentLab().getLabNumber()) || "117".equals(imageMain.getCurrentLab().getLabNumber())) {
                contactPanel.add(orderIdField, "2,5");
                contactPanel.add(new JLabel("Studio Order # :"), "1,5");
            }
            else if (imageMain.getCurrentLab().requiresAccountPassword()) {
                contactPanel.add(new JLabel("Acct. Password* :"), "1,5");
                contactPanel.add(passwordField, "2,5");
            }
            else {
                contactPanel.add(orderNumberLabel, "1,5");
                contactPanel.add(orderNumberField, "2,5");
            }

            contactPanel.add(new JLabel("Phone Number :"), "1,7");
            JTextField phoneField = new JTextField();
            if (this.orderFields.containsKey(PHONE_KEY)) {
                this.populatingFields = true;
                phoneField.setText((String)this.orderFields.get(PHONE_KEY));
                this.populatingFields = false;
            }
            d = phoneField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", PHONE_KEY);
            contactPanel.add(phoneField, "2,7");

            String emailTxt = "Email Address :";

            // Only lab number "16" marks email as required, matching the email check in
            // loginWithPasswordPrompt.
            if (imageMain.getCurrentLab().getLabNumber().equals("16")) {
                emailTxt = "Email Address* :";
            }

            contactPanel.add(new JLabel(emailTxt), "1,9");
            JTextField eMailField = new JTextField();
            if (this.orderFields.containsKey(EMAIL_KEY)) {
                this.populatingFields = true;
                eMailField.setText((String)this.orderFields.get(EMAIL_KEY));
                this.populatingFields = false;
            }
            else {
                this.populatingFields = true;
                this.setFieldValue(EMAIL_KEY, "");
                this.populatingFields = false;
            }
            d = eMailField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", EMAIL_KEY);
            contactPanel.add(eMailField, "2,9");

            contactPanel.add(new JLabel("Notes To Lab :"), "1,11,l,t");

            // notes to the lab are not available in these modes
            if (imageMain.isFiveVersion || imageMain.isLoading) {
                // In these modes the notes value is fixed to "Not available.", and that text is
                // shown in the disabled area.
                this.orderFields.put(NOTES_KEY, "Not available.");
            }

            // Four-row, line-wrapped notes area; with no saved notes, orderFields gets a single
            // space.
            JTextArea notesField = new JTextArea(4, 20);
            if (this.orderFields.containsKey(NOTES_KEY)) {
                this.populatingFields = true;
                notesField.setText((String)this.orderFields.get(NOTES_KEY));
                this.populatingFields = false;
            }
            else {
                this.populatingFields = true;
                this.setFieldValue(NOTES_KEY, " ");
                this.populatingFields = false;
            }

            // in these modes the notes to the lab are disabled
            if (imageMain.isFiveVersion || imageMain.isLoading) {
                notesField.setEnabled(false);
            }

            notesField.setLineWrap(true);
            d = notesField.getDocument();
            d.addDocumentListener(this);
            d.putProperty("name", NOTES_KEY);
            contactPanel.add(new JScrollPane(notesField), "2,11");

            panel.add(contactPanel, "1,1");
            // Footnote for the starred labels above.
            panel.add(new JLabel("* Denotes required fields."), "1,2");
        }

        return panel;
    }

    /**
     * Builds the lab-options step: a services area with optional services and drop-ship buttons,
     * and the transmit-method choice between upload and compressed files with a size limit.
     */
    private JPanel validateLogin() {

        JPanel panel = new JPanel();
        double margin = 1f;
        // -1 is TableLayout.FILL, so the last transmit-method column takes the remaining width.
        double notSized = -1f;

        double[][] size = {{margin, TableLayout.FILL, margin},
                           {margin, TableLayout.FILL,  5,   140, margin}};

        panel.setLayout(new TableLayout(size));

        // Column widths start at full size and are set to 0 to hide parts. Example: a lab with a
        // service list and no drop ship hides the separator, services button, drop-ship button and
        // drop-ship columns, and also the button row.
        double separatorSize = -1f;
        double dropShipPanelSize = -1f;
        double finishingServicesSize = 180f;


        double buttonSize = 150f;
        double buttonRowSize = 26f;
        double spacer = 2f;


        Lab currentLab = imageMain.getCurrentLab();

        boolean listServices = currentLab.usesServiceList();
        boolean includeDropShip = currentLab.supportsDropShip();

          // the services button is only shown when the lab has no service list
          if (listServices) {
              // A lab with a service list needs no "Add services" button, so its column collapses.
              separatorSize = 0f;
              finishingServicesSize = 0f;
          }

          if (includeDropShip == false) {
              dropShipPanelSize = 0f;
              buttonSize = 0f;
          }
        // Only when neither button is shown does the button row collapse to 0 height.
        if (listServices && includeDropShip == false) {
            buttonRowSize = 0f;
        }

        double[][] finishingSize =
        {{10,separatorSize, finishingServicesSize,       TableLayout.FILL,         buttonSize,     dropShipPanelSize, 10},
          { spacer,  TableLayout.FILL,      5,     buttonRowSize,    7}};
        JPanel orderPanel = new JPanel(new TableLayout(finishingSize));
        orderPanel.setBorder(new TitledBorder(new EtchedBorder(), "Lab Order Options"));

        double[][] panelSize =
        {{ TableLayout.FILL },
        { TableLayout.FILL }};

        // Single-cell holder so the services view can be swapped and revalidated as one unit in
        // getDetailsDir.
        servicesHolder = new JPanel(new TableLayout(panelSize));

        double margin2 = 10f;

        double[][] panel2Size =
        {{margin2, TableLayout.FILL, margin2},
         {margin2}};

        servicesLayout = new TableLayout(panel2Size);
        servicesPanel = new JPanel(servicesLayout);
        // Row 1 is inserted so the placeholder label has a 15 px row; getDetailsDir inserts
        // further rows the same way.
        servicesLayout.insertRow(1, 15);
        servicesPanel.add(new JLabel("No services selected."), "1,1");


        // Only a lab that shows inline services gets the live OrderServicesPanel; otherwise the
        // read-only list in servicesPanel is shown.
        if (listServices) {
            if (currentLab.showsInlineServices() && listServices) {
                servicesHolder.add(serviceListView, "0,0");
            }
            else {
                servicesHolder.add(new JScrollPane(servicesPanel), "0,0");
            }
            orderPanel.add(servicesHolder, "1,1,5,1");
        }
        else {
            servicesHolder.add(new JScrollPane(servicesPanel), "0,0");
            orderPanel.add(servicesHolder, "1,1,5,1");
        }

        // The button name is what actionPerformed dispatches on, so it must match the string
        // checked there.
        if (!listServices) {
            String buttonLabel = "Add Order Services";
            if (imageMain.isLoading) {
                buttonLabel = "Add Finishing Services";
            }

            JButton button = new JButton(buttonLabel);
            button.addActionListener(this);
            button.setName("finishingservices");
            orderPanel.add(button, "2,3");
        }
        // Named "dropship" for the same dispatch in actionPerformed.
        if (includeDropShip) {
            JButton button = new JButton("Drop Ship Order");
            button.addActionListener(this);
            button.setName("dropship");

            orderPanel.add(button, "4,3");
        }

        panel.add(orderPanel, "1,1");



        // Compact or large layouts widen the media-size column from 200 to 240 and the third
        // column from 30 to 40.
        boolean useSmallSize = AppSettings.compactMode || AppSettings.largeLayout;
        double mediaSizeColumnWidth = 200f;
        double topLabelRowHeight = 30f;

        if (useSmallSize) {
            mediaSizeColumnWidth = 240f;
            topLabelRowHeight = 40f;
        }

        // Rows: margin, upload radio (40), gap, compressed radio (15), media-size row (20),
        // margin.
        double[][] method =
        {{margin, mediaSizeColumnWidth,40f,      topLabelRowHeight,                   notSized, margin},
         {margin,  40f, 5, 15, 20f,                            margin}};

        JPanel labsPanel = new JPanel(new TableLayout(method));
        labsPanel.setBorder(new TitledBorder(new EtchedBorder(), "Transmit Order Method"));

        // Default limit of 700 MB, used only when the compressed method is chosen.
        mediaSizeField.setText("700");
        labsPanel.add(mediaSizeField, "2,4");
        mediaSizeField.setToolTipText("<html>The size of the media (storage device), you are going to put the order file on. <p>" +
                                      "We will create multiple order files if the size of the order will not fit on the <p>" +
                                      "size of the media you specify.");
        labsPanel.add(new JLabel("MB"), "3,4");
        labsPanel.add(new JLabel("       Make order files no bigger than: "), "1,4");

        ButtonGroup group = new ButtonGroup();
        JRadioButton uploadButton = new JRadioButton("Upload through the Internet.");

        // Both radio listeners keep uploadOnline and the media-size field in agreement: upload
        // disables the size field, compressed enables it.
        uploadButton.addActionListener(new ActionListener() {

            private final JRadioButton radio = uploadButton;

            public void actionPerformed(ActionEvent e) {
                uploadOnline = radio.isSelected();
                mediaSizeField.setEnabled(!radio.isSelected());
            }
        });
        labsPanel.add(uploadButton, "1,1,4,1");
        group.add(uploadButton);
        JRadioButton compressedButton = new JRadioButton("Output compressed order file(s) (to put on CD).");
        compressedButton.addActionListener(new ActionListener() {

            private final JRadioButton radio = compressedButton;

            public void actionPerformed(ActionEvent e) {
                uploadOnline = !(radio.isSelected());
                mediaSizeField.setEnabled(radio.isSelected());
            }
        });
        compressedButton.setToolTipText("<html>This option will output a compressed order file that <p>" +
                                        "you can put on a CD (or other storage device) to bring to your lab");
        labsPanel.add(compressedButton, "1,3,4,3");
        group.add(compressedButton);

        // Upload is the default, so the size field starts disabled and uploadOnline true, matching
        // the radio state.
        uploadButton.setSelected(true);
        mediaSizeField.setEnabled(false);
        uploadOnline = true;

        panel.add(labsPanel, "1,3");

        return panel;
    }

    /**
     * Returns false, after showing a warning, when the order has no images or more than the lab's
     * maximum prints per order.
     */
    private boolean notifyOrderCreated() {
        int photoCount = imageMain.getCurrentProject().getCurrentOrder().getTotalImages();
        int maxPrints = imageMain.getCurrentLab().getMaxPrintsPerOrder();

        if (photoCount == 0) {
            DialogUtils.showMessage(imageMain, "Please order an image first.", "Order image first", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Example: 120 prints against a maximum of 100 shows the too-many-prints warning and stops
        // the wizard.
        if (photoCount > maxPrints) {
            this.copyLowResImages();
            return false;
        }

        return true;
    }

    /**
     * Shows the long warning that the print count exceeds the lab maximum, with steps for
     * splitting the order; it only displays a message and changes nothing.
     */
    private void copyLowResImages() {

        int photoCount = imageMain.getCurrentProject().getCurrentOrder().getTotalImages();
        long maxPrints = imageMain.getCurrentLab().getMaxPrintsPerOrder();

        String message = "<html>Warning: The number of prints you have ordered, " + String.valueOf (photoCount) + ", is greater <p>" +
                         "than the maximum number of prints your lab can take per order, <p>" +
                         "which is " + String.valueOf (maxPrints) + ". We recommend that you break this order down into <p>" +
                         "multiple orders that the lab can record separately on their end. <p>" +
                         "To do this we recommend :<ol><li>" +
                         "Look in the table on the top of the Invoicing screen to see <p>" +
                         "if there are image that you have a ordered large quantity of.</li><li>" +
                         "Write down image names, sizes, and quantities of those images <p>" +
                         "and then locate those images in the Edit / Order screen and <p>" +
                         "set the quantity to 0 (or some number that will help you get your <p>" +
                         "order to under " + String.valueOf (maxPrints) + " prints). <b>PLEASE NOTE: We highly recommend </b><p>" +
                         "<b>that you do not use Album Crop Masks for removing quantities </b><p>" +
                         "<b>as it will result in the image getting removed from your album </b><p>" +
                         "<b>design.</b></li><li>" +
                         "Continue to do this until you have gotten your print order quantity <p>" +
                         "to under " + String.valueOf (maxPrints) + ".</li><li>" +
                         "Create a separate order by pressing the \"Add Order\" button <p>" +
                         "at the top of the Invoicing screen.</li><li>" +
                         "Re-add the order that you removed from the first order to the <p>" +
                         "second order. </li><li>" +
                         "Create Lab Order for each order.</li></ol>Sorry for any inconvenience.";


        DialogUtils.showMessage(ImageMain.instance, message, "Order too big", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Rebuilds the read-only services list from the services dialog's selection. A line is added
     * per service, a placeholder when there are none, and a drop-ship line when orderWriter is
     * enabled. With no services dialog it only revalidates the holder.
     */
    private void getDetailsDir() {
        int yPos = 1;

        if (this.finishingServices != null) {
            ArrayList services = this.finishingServices.getSelectedServices();

            // All labels are removed before rebuilding, so repeated calls do not duplicate lines.
            servicesPanel.removeAll();

            int size = 15;
            Iterator it = services.iterator();
            while (it.hasNext()) {
                String service = it.next().toString();

                // Each line gets its own 15 px row. Example: two services fill rows 1 and 2, and
                // the drop-ship spacer and line then take rows 3 and 4.
                servicesLayout.insertRow(yPos, size);
                servicesPanel.add(new JLabel(service), "1," + String.valueOf(yPos++));
            }

            // The panel is empty here only when the selection was empty.
            if (servicesPanel.getComponentCount() == 0) {
                servicesLayout.insertRow(yPos, size);
                servicesPanel.add(new JLabel("No finishing services selected."), "1," + String.valueOf(yPos++));
            }

            // orderWriter is shared with the drop-ship panel, so its enabled state shows whether
            // this order is drop shipped.
            if (orderWriter.isEnabled()) {
                servicesLayout.insertRow(yPos, 5);
                servicesPanel.add(Box.createRigidArea(new Dimension(2, 5)), "1," + String.valueOf(yPos++));

                size = 15;
                servicesLayout.insertRow(yPos, size);
                servicesPanel.add(new JLabel("Drop ship this order."), "1," + String.valueOf(yPos++));
            }
        }

        // Layout changes made after display need validate and repaint to appear.
        servicesHolder.invalidate();
        servicesHolder.validate();
        servicesHolder.repaint();
    }

    /**
     * Runs on the services button: waits on servicesThread, logging any failure, then marks the
     * services dialog ready.
     */
    private void zipDetailsDir() {

        try {
            servicesThread.join();
        }
        catch (Exception e) {
            System.err.println("COULDN'T JOIN THE THREAD IN CREATE ORDER FOR SHOWING THE SERVICES " + e);
        }

        finishingServices.setReady(true);
    }

    /**
     * Services dialog callback; the changed list is not used because getDetailsDir reads the
     * current selection itself.
     */
    public void onServicesChanged(ArrayList modifiedServices) {
        getDetailsDir();
    }

    /**
     * Drop-ship callback; refreshes the services list so the drop-ship line appears or disappears.
     */
    public void createOrder() {
        getDetailsDir();
    }

    /**
     * Closes the wizard through isCancelled, which restores settings and disposes.
     */
    public void loginIfRequired() {
        isCancelled();
    }

    /**
     * Common close path: restores the customer-id output setting if it was skipped, undoes the
     * high-res flip made for a digital order and saves, then disposes the dialog.
     */
    public void isCancelled() {
        showCompletionDialog();

        if (digitalOrder) {
            // Flipping again restores the value that createOutputDir changed, e.g. true to false
            // for the order, then back to true here.
            AppSettings.setHighResAtLab(!AppSettings.isHighResAtLab());
            digitalOrder = false;
            AppSettings.save();
        }

        dispose();
    }

    /**
     * Turns the customer-id output setting back on and saves, but only when this order skipped it.
     */
    private void showCompletionDialog() {
        if (this.photoOneSkipped) {
            AppSettings.setPhotoOneEnabled(true);
            AppSettings.save();
        }
    }

    /**
     * Replaces the value for a key; a HashMap put alone would give the same result.
     */
    private void setFieldValue(String field, String value) {
        this.orderFields.remove(field);
        this.orderFields.put(field, value);
    }

    /**
     * Modal prompt for the customer id used in the extra order output, run before the order is
     * created. It returns true only when the user closes the window and confirms cancelling the
     * order.
     */
    private boolean showUploadTerminated() {
        BooleanHolder cancelled = new BooleanHolder(false);

        // asks for the Photo One customer id before the order is created
        final JDialog dialog = new JDialog(selfDialog, "Output To Photo One", true);
        Container c = dialog.getContentPane();

        double margin = 10f;
        double buttonHeight = 22f;
        double line = 35f;
        double mainSize = -2f;

        double[][] size = {{margin, mainSize, line, mainSize, margin},
                           {margin, mainSize, margin, buttonHeight, 25f, 28f, margin}};

        c.setLayout(new TableLayout(size));


        c.add(new JLabel("<html>Output order information to Photo One using the id:"), "1,1,3,1");

        // Prefilled with the project's saved customer id.
        final JTextField photoOneIdField = new JTextField(imageMain.getCurrentProject().getPrefs().getCustomerId());

        c.add(photoOneIdField, "1,3,3,3");

        JButton dontSend = new JButton("Don't Send to Photo One");

        c.add(dontSend, "1,5");

        // Declining disables the setting for this order only; showCompletionDialog later turns it
        // back on and saves.
        dontSend.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                photoOneSkipped = true;
                AppSettings.setPhotoOneEnabled(false);
                dialog.dispose();
            }
        });

        JButton cont = new JButton("Continue");

        // Continue needs a non-blank id; the trimmed id is saved in the project prefs, and an
        // empty id keeps the dialog open with a warning.
        cont.addActionListener(new ActionListener() {

            private final JTextField photoOneField = photoOneIdField;

            public void actionPerformed(ActionEvent evt) {

                String newItemText = photoOneField.getText().trim();

                if (newItemText.length() > 0) {
                    photoOneSkipped = false;
                    imageMain.getCurrentProject().getPrefs().setCustomerId(newItemText);
                    dialog.dispose();
                }
                else {
                    JOptionPane.showMessageDialog(dialog,
                                                  "Please enter a customer ID.",
                                                  "Invalid Customer ID",
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        c.add(cont, "3,5");

        // Closing does nothing by default, so the window listener can ask for confirmation; "No"
        // leaves the prompt open.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                int result = JOptionPane.showConfirmDialog(dialog,
                                                           "Are you sure you want to cancel the order?",
                                                           "Cancel Order?",
                                                           JOptionPane.YES_NO_OPTION);

                if (result == JOptionPane.YES_OPTION) {
                    cancelled.setFlag(true);
                    dialog.dispose();
                }
            }
        });

        dialog.setSize(330, 155);

        dialog.setLocation(DialogUtils.getLocationRelativeTo(dialog, this));
        // Modal, so this blocks until one of the buttons or the confirmed close disposes the
        // dialog.
        dialog.setVisible(true);

        return cancelled.isFlag();
    }

    /**
     * For lab number "6", asks whether the order should go as a digital order, based on image
     * sizes and the saved high-res-at-lab setting. If so, it flips that setting and sets
     * digitalOrder so isCancelled can flip it back.
     */
    private void createOutputDir() {

        // A flip left over from an earlier attempt is undone first, so the checks below read the
        // saved value.
        if (this.digitalOrder == true) {
            AppSettings.setHighResAtLab(!AppSettings.isHighResAtLab());
            this.digitalOrder = false;
        }

        // Only lab number "6" runs these checks; for other labs digitalOrder stays false.
        if (imageMain.getCurrentLab() != null && "6".equals(imageMain.getCurrentLab().getLabNumber())) {
            LabOrder myOrder = imageMain.getCurrentProject().getCurrentOrder();
            // checking if you're ordering digital order and high-res at lab
            if (AppSettings.isHighResAtLab()) {
                ArrayList images = myOrder.getSelectedImagesWithCrops();

                for (Object o : images) {
                    ImageItem im = (ImageItem) o;

                    if (im != null) {
                        Dimension dim = im.getRotatedSize();

                        // Example: a selected image rotated to 1200x800 exceeds 1100 in width, so
                        // the prompt is shown.
                        if (dim.width > 1100 || dim.height > 1100) {
                            String message = "<html>It appears that you have high-resolution images in your order. <p>" +
                                             "<p>You have the System Preference selected that H&H has your <p>" +
                                             "high-resolution images at their lab. Do you wish to submit this order <p>" +
                                             "as a Digital Order?";
                            String[] options = {"Submit As Digital Order",
                                                "Continue"};

                            int option = JOptionPane.showOptionDialog(selfDialog,
                                                                      message,
                                                                      "Is this a digital order?",
                                                                      JOptionPane.YES_NO_OPTION,
                                                                      JOptionPane.WARNING_MESSAGE,
                                                                      null,
                                                                      options,
                                                                      options[0]);

                            // OK_OPTION is 0, the index of the first option, here "Submit As
                            // Digital Order".
                            if (option == JOptionPane.OK_OPTION) {
                                AppSettings.setHighResAtLab(false);
                                this.digitalOrder = true;
                            }

                            // Only the first matching image triggers a prompt, whatever the
                            // answer.
                            return;
                        }
                    }
                }
            }
            else {

                ArrayList images = myOrder.getSelectedImagesWithCrops();

                for (Object o : images) {
                    ImageItem im = (ImageItem) o;

                    if (im != null) {
                        Dimension dim = im.getRotatedSize();

                        // Here the match is exact: a width or height of 1000 triggers the
                        // question. "Yes" (option 0) sets high-res-at-lab true for this order.
                        if (dim.width == 1000 || dim.height == 1000) {
                            String message = "<html>Does H&H have your high-resolution files <p>" +
                                             "at the lab?";
                            String[] options = {"Yes",
                                                "No"};

                            int option = JOptionPane.showOptionDialog(selfDialog,
                                                                      message,
                                                                      "Is this a digital order?",
                                                                      JOptionPane.YES_NO_OPTION,
                                                                      JOptionPane.WARNING_MESSAGE,
                                                                      null,
                                                                      options,
                                                                      options[1]);

                            if (option == JOptionPane.OK_OPTION) {
                                AppSettings.setHighResAtLab(true);
                                this.digitalOrder = true;
                            }

                            return;
                        }
                    }
                }
            }

            // Reached only when no image triggered a prompt.
            this.digitalOrder = false;
        }
    }

    /**
     * Returns false, after a warning, only when the designer panel is visible, has a composite
     * open, and that composite's image is among the order's selected images; otherwise true.
     */
    private boolean initMaxPartSize() {

        if (imageMain.getDesignerPanel() != null && imageMain.getDesignerPanel().isVisible()) {
            DigitalTemplatePanel composer = imageMain.getDesignerPanel().getSelectionModel().getComposite();

            if (composer != null) {
                // checking if the composite being currently edited is in the order
                if (imageMain.getCurrentProject().getCurrentOrder().getSelectedImagesWithCrops().contains(imageMain.getCurrentProject().getImageByKey(composer.getImageDataId()))) {
                    DialogUtils.showMessage(selfDialog,
                                            "<html>Please close the Composite Designer <p>" +
                                            "creating your order.",
                                            "Close Composite Designer",
                                            JOptionPane.WARNING_MESSAGE);
                    return false;
                }

                return true;
            }
            else {
                return true;
            }
        }

        return true;
    }

    /**
     * Builds and starts the order: copies the form and transmit choice into orderWriter, sets its
     * service entries, runs the customer-id prompt and the digital-order check, then starts an
     * order creator on a background thread.
     */
    public void encryptBillingInfo() {

        // An open composite that is part of the order stops the order before anything is saved.
        if (!initMaxPartSize()) {
            return;
        }

        AppSettings.save();

        // The media size and upload flag travel as strings, e.g. "700" and "true".
        orderFields.put(FILE_SIZE_KEY, mediaSizeField.getText());
        orderFields.put(UPLOAD_KEY, String.valueOf(this.uploadOnline));

        // The cast holds because orderFields is created as a HashMap.
        orderWriter.setProperties((HashMap)orderFields);

        // Entries come from the inline service list when it exists, otherwise from the services
        // dialog.
        if (serviceListView != null) {
            orderWriter.setEntries(serviceListView.getSelectedServices());
        }
        else {
            // Waits at most five one-second sleeps for the services dialog to exist before reading
            // its selection.
            int tries = 0;
            while (this.finishingServices == null && tries < 5) {
                try { Thread.sleep(1000); } catch(Exception e) {e.printStackTrace();}
                tries++;
            }
            orderWriter.setEntries(this.finishingServices.getSelectedServices());
        }

        boolean isCancelled = false;

        // The prompt runs only when the customer-id output setting is on; confirming cancel there
        // skips the whole order.
        if (AppSettings.isPhotoOneEnabled()) {
            isCancelled = this.showUploadTerminated();
        }

        final OrderCreator creator;

        if (isCancelled == false) {

            // May flip the high-res setting before the creator reads it; isCancelled flips it back
            // later.
            this.createOutputDir();

            // The Miller casts depend on imageMain.isLoading being the same as when the
            // constructor chose MillersOrderSettings and groupImagesByOrder chose
            // FinishingServicesDialog.
            if (imageMain.isLoading) {
                ((MillersOrderSettings)orderWriter).setOrderId((String)orderFields.get(ORDER_ID_KEY));
                ArrayList selectedServices = ((FinishingServicesDialog)finishingServices).getOptionList();
                ((MillersOrderSettings)orderWriter).setOptions(selectedServices);
                creator = new MillersOrderCreator(imageMain, uploadOnline, (MillersOrderSettings)orderWriter, selfDialog);
            }
            else {
                creator = new OrderCreator(imageMain, uploadOnline, orderWriter, selfDialog, imageMain.getCurrentProject().getCurrentOrder());
            }

            // The creator reports the finished file back to orderFileCreated.
            creator.addOrderFileListener(this);
            // The creator runs as a thread and is joined on another thread, so the dialog's event
            // thread stays free during the build. An interrupted join shows an error message.
            Thread next = new Thread(new Runnable() {
                public void run() {
                    creator.start();

                    try {
                        creator.join();
                    }
                    catch (Exception e) {
                        String message = "<html>There was an error creating your order. Please restart the <p>" +
                                         "application and try again. If this problem persists, please <p>" +
                                         "contact Northwind Imaging (see www.northwind.example for contact info) <p>" +
                                         "and we will assist you in finding and fixing the problem. <p>" +
                                         "Please reference the error : <p><p>" + e.toString();
                        DialogUtils.showMessage(selfDialog, message, "Could Not Create Order!", JOptionPane.ERROR_MESSAGE);
                    }
                    // This calls the dialog's isCancelled method, not the local flag: a finished
                    // order closes the dialog, and a cancelled creator only restores the
                    // customer-id setting.
                    if (!creator.isCancelled()) {
                        isCancelled();
                    }
                    else {
                        showCompletionDialog();
                    }
                }
            });
            next.start();
        }
    }



    /**
     * Called with the finished order file: hides the wizard, starts the upload thread that matches
     * the settings type, then closes the wizard through isCancelled.
     */
    public void orderFileCreated(File zipFile, OrderSettings settings) {

        selfDialog.setVisible(false);

        // MillersOrderSettings goes to OrderUploader with the current order; any other settings go
        // to UploadThread.
        if (settings instanceof MillersOrderSettings) {
            OrderUploader uploader = new OrderUploader(imageMain.getCurrentLab(), imageMain, zipFile, (MillersOrderSettings)settings, imageMain.getCurrentProject().getCurrentOrder());
            uploader.start();
        }
        else {
            UploadThread t = new UploadThread(imageMain.getCurrentLab(), imageMain, zipFile);
            t.start();
        }

        this.isCancelled();
    }

    /**
     * Progress counts are ignored here.
     */
    public void orderStatusChanged(int numDone, OrderSettings orderFile) {
    }

    /**
     * Shown when registration is missing: "Continue" (option 1) opens the account dialog and
     * starts the order once it reports completion; "Cancel" or closing does nothing.
     */
    private void cancelOrder() {
        String message = "<html>" + ImageMain.productName + " is not registered on this computer.<p>" +
                         "Please press the Continue button to register.";
        String[] options = new String[] {"Cancel", "Continue"};
        int option = JOptionPane.showOptionDialog(this,
                                                      message,
                                                      "Register first.",
                                                      JOptionPane.OK_CANCEL_OPTION,
                                                      JOptionPane.WARNING_MESSAGE,
                                                      null,
                                                      options,
                                                      options[1]);

            if (option == 1) {
                AccountDialog diag = new AccountDialog(selfDialog);
                diag.getProcess().start();

                if (diag.isCompleted()) {
                    this.encryptBillingInfo();
                }
            }
    }

    /**
     * Runs on the drop-ship button: activates the drop-ship panel, which reports edits back
     * through createOrder.
     */
    private void closeStreams() {
        dropShipper.setActive(true);
    }


    /** Gives notification that there was an insert into the document.  The
     * range given by the DocumentEvent bounds the freshly inserted region.
     *
     * @param e the document event
     */
    public void insertUpdate(DocumentEvent e) {
        this.saveFieldChange(e);
    }

    /** Gives notification that a portion of the document has been
     * removed.  The range is given in terms of what the view last
     * saw (that is, before updating sticky positions).
     *
     * @param e the document event
     */
    public void removeUpdate(DocumentEvent e) {
        this.saveFieldChange(e);
    }

    /** Gives notification that an attribute or set of attributes changed.
     *
     * @param e the document event
     */
    public void changedUpdate(DocumentEvent e) {
        this.saveFieldChange(e);
    }

    /**
     * Copies the whole text of the changed field into orderFields under the Document's "name" key.
     * Studio name, account number, contact, phone and email are also stored in AppSettings so they
     * prefill the next order; any other name is ignored.
     */
    private void saveFieldChange(DocumentEvent e) {
        // This code saves the changes to the AppSettings
        String name = (String)e.getDocument().getProperty("name");

        // Each Document given this listener must carry a "name" property; a missing one throws at
        // once.
        if (name == null) {
            throw new NullPointerException("THE NAME OF A TEXT FIELD WAS NOT DEFINE FOR A DOCUMENT LISTENER");
        }

        String value = null;
        try {
            // Reading from 0 to getLength covers the full text, so any edit stores the complete
            // current value.
            value = e.getDocument().getText(0, e.getDocument().getLength());
        }
        catch (BadLocationException bl) {
            String message = "<html>There was a problem saving your preferences. <p>" +
                             "Please notify Northwind Imaging of the folloing error : <p><p>" + bl;
            DialogUtils.showMessage(selfDialog, message, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (name.equals(STUDIO_NAME_KEY)) {
            AppSettings.setStudioName(value);
            this.setFieldValue(STUDIO_NAME_KEY, value);
        }
        else if (name.equals(ACCOUNT_NUMBER_KEY)) {
            AppSettings.setAccountNumber(value);
            this.setFieldValue(ACCOUNT_NUMBER_KEY, value);
        }
        else if (name.equals(STUDIO_CONTACT_KEY)) {
            AppSettings.setStudioContactName(value);
            this.setFieldValue(STUDIO_CONTACT_KEY, value);
        }
        else if (name.equals(PHONE_KEY)) {
            AppSettings.setPhoneNumber(value);
            this.setFieldValue(PHONE_KEY, value);
        }
        else if (name.equals(EMAIL_KEY)) {
            AppSettings.setEmailAddress(value);
            this.setFieldValue(EMAIL_KEY, value);
        }
        else if (name.equals(NOTES_KEY)) {
            // Notes, order id, password, color-correct and remake fields stay in orderFields only
            // and are not saved to AppSettings.
            this.setFieldValue(NOTES_KEY, value);
        }
        else if (name.equals(ORDER_ID_KEY)) {
            this.setFieldValue(ORDER_ID_KEY, value);
        }
        else if (name.equals(LAB_PASSWORD_KEY)) {
            this.setFieldValue(LAB_PASSWORD_KEY, value);
        }
        else if (name.equals(COLOR_CORRECT_KEY)) {
            this.setFieldValue(COLOR_CORRECT_KEY, value);
        }
        else if (name.equals(REMAKE_REASON_KEY)) {
            this.setFieldValue(REMAKE_REASON_KEY, value);
        }
        else if (name.equals(REMAKE_ORIGINAL_ORDER_KEY)) {
            this.setFieldValue(REMAKE_ORIGINAL_ORDER_KEY, value);
        }
    }


    /**
     * Dispatches on the component name set when the button was built: "dropship" or
     * "finishingservices".
     */
    public void actionPerformed(ActionEvent e) {
        String name = ((Component)e.getSource()).getName();

        if (name.equals("dropship")) {
            closeStreams();
        }
        else if (name.equals("finishingservices")) {
            zipDetailsDir();
        }
    }


    /**
     * Closing the window takes the same path as cancelling: restore settings and dispose.
     */
    public void windowClosing(WindowEvent evt) {
        this.loginIfRequired();
    }

    public void windowOpened(WindowEvent evt) {
    }

    public void windowIconified(WindowEvent evt) {
    }

    public void windowDeiconified(WindowEvent evt) {
    }

    public void windowDeactivated(WindowEvent evt) {
    }

    public void windowClosed(WindowEvent evt) {
    }

    public void windowActivated(WindowEvent evt) {
    }

    /**
     * Checks the album ordering rules of lab type 6.
     * @return true if the order can continue
     */
    private boolean showOrderTooBigMessage() throws Exception {

        if (!"6".equals(imageMain.getCurrentLab().getLabNumber())) {
            return true;
        }

        boolean ordered = false;

        // checking every album preferences file
        Object[] albumNames = AlbumStorage.loadAlbumNames(imageMain.getCurrentProject());
        Map albumPaths = (Map) albumNames[1];
        Set keys = albumPaths.keySet();


        for (Object key : keys) {
            String element = (String) key;

            File albumFile = null;
            if (element != null) {
                albumFile = new File(albumPaths.get(element) + ".album");
            }

            Map prefs = null;
            if (albumFile != null) {
                prefs = AlbumStorage.loadAlbumPreferences(albumFile);
            }

            if (prefs != null) {
                // album preferences file was found
                if (prefs.size() >= 0) {

                    String companyId = (String) prefs.get("AlbumCompanyID");

                    if (companyId != null && companyId.toUpperCase().indexOf("HHCOLORLAB") != -1) {

                        if (ordered) {

                            // this is the second album in the current order
                            if (((Integer) prefs.get("OrderNumber")).intValue() == imageMain.getCurrentProject().getCurrentOrder().getOrderNumber()) {
                                String albumMessage = "<html><b>SINGLE ALBUM ORERS ONLY</b><p><p>" +
                                                      "It appears that you are ordering two H&H Albums<p>" +
                                                      "in this order. H&H only allows one album per <p>" +
                                                      "order at this time. Please press the Cancel Order<p>" +
                                                      "button and delete on of the albums from the menu: <p>" +
                                                      "Album Menu -> Filing -> Manage Album.<p><p>";
                                String[] options = new String[] {"Cancel Order"};
                                int option = JOptionPane.showOptionDialog(this,
                                                                          albumMessage,
                                                                          "Only one album per order",
                                                                          JOptionPane.YES_NO_OPTION,
                                                                          JOptionPane.WARNING_MESSAGE,
                                                                          null,
                                                                          options,
                                                                          options[0]);

                                if (option == JOptionPane.OK_OPTION) {
                                    return false;
                                }
                            }
                        }

                        // album belongs to the current order
                        if (((Integer) prefs.get("OrderNumber")).intValue() == imageMain.getCurrentProject().getCurrentOrder().getOrderNumber()) {

                            ordered = true;
                            String coverId = (String) prefs.get("CoverBorderID");

                            if (coverId != null && coverId.toUpperCase().indexOf("C") != -1) {
                                // album with cameo - alert about the order
                                String cameoMessage = "<html><b>CAMEO PRODUCT NOTICE</b><p><p>" +
                                                      "It appears that you are ordering an H&H Album<p>" +
                                                      "and you have an album with a cameo cover. Did<p>" +
                                                      "you remember to order your cameo image product? <p>" +
                                                      "If you did not order a cameo print please press<p>" +
                                                      "Cancel Order and then order your cameo product<p>" +
                                                      "from the Edit / Order screen.<p><p>" +
                                                      "Press Continue Order if you are ready to continue<p>" +
                                                      "with the order.";

                                String[] options = new String[] {"Cancel Order", "Continue With Order"};

                                int option = JOptionPane.showOptionDialog(this,
                                                                          cameoMessage,
                                                                          "Did you order your cameo image?",
                                                                          JOptionPane.YES_NO_OPTION,
                                                                          JOptionPane.INFORMATION_MESSAGE,
                                                                          null,
                                                                          options,
                                                                          options[1]);

                                if (option == JOptionPane.OK_OPTION) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        // album order exists but individual prints ordered as well
        // check every selected photo for ordered images other than cameo print
        if (ordered) {
            Set imageKeys = imageMain.getCurrentProject().getImageKeys();

            for (Object imageKey : imageKeys) {
                String key = (String) imageKey;
                ImageItem image = imageMain.getCurrentProject().getImageByKey(key);

                if (imageMain.getCurrentProject().getCurrentOrder().hasOrderedSizes(image)) {
                    ArrayList crops = image.getCropMasks();
                    if (crops != null) {

                        for (Object o : crops) {
                            CropMask crop = (CropMask) o;

                            if (imageMain.getCurrentProject().getCurrentOrder().hasCrop(image, crop) && crop.getType() != 2) {

                                ArrayList qtys = imageMain.getCurrentProject().getCurrentOrder().
                                                 getQuantitiesForCrop(image, crop);

                                boolean foundIndPrint = false;

                                Iterator qtyIter = qtys.iterator();

                                while (qtyIter.hasNext() && !foundIndPrint) {
                                    ImageOrder.Qty qty = (ImageOrder.Qty) qtyIter.next();

                                    if (qty.size.getDescription().toUpperCase().indexOf("CAMEO") == -1) {
                                        foundIndPrint = true;
                                    }
                                }

                                // individual prints orders exists
                                if (foundIndPrint) {
                                    String printsMessage = "<html><b>NO INDIVIDUAL PRINTS</b><p><p>" +
                                                           "It appears that you are ordering an H&H Album <p>" +
                                                           "and you have ordered prints that were not used in<p>" +
                                                           "your album. At this time H&H does not allow ordering<p>" +
                                                           "an album and individual prints in the same order.<p>" +
                                                           "If you want to remove prints from this order please<p>" +
                                                           "press Cancel Order.<p><p>" +
                                                           "Press Continue Order if you want to continue with<p>" +
                                                           "the order.";

                                    String[] options = new String[] {"Cancel Order", "Continue With Order"};

                                    int option = JOptionPane.showOptionDialog(this,
                                                                              printsMessage,
                                                                              "No prints orders outside album",
                                                                              JOptionPane.YES_NO_OPTION,
                                                                              JOptionPane.WARNING_MESSAGE,
                                                                              null,
                                                                              options,
                                                                              options[1]);

                                    // "Continue With Order" was chosen
                                    if (option == 1) {
                                        return true;
                                    }
                                    else {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }
        else { // album order doesn't exist in current order, order can continue

            return true;
        }
    }

    /**
     * These interface callbacks need no work in this dialog.
     */
    public void notifyStatus(int numDone) {
    }

    public void loginWithServer(String command) {
    }

    public void onToggled(boolean selected) {
    }

    public void showProgressDialog(int secondsEstimate) {
    }

    /**
     * Enables the navigator buttons from the current list position and the step count, e.g.
     * position 0 of 3 on the first step.
     */
    private void fetchLoginStatus() {
        this.navigator.updateButtons(this.indexOfStep(this.currentStep), this.steps.size());
    }

    /**
     * Closes the wizard through the cancel path.
     */
    public void getOutputDir() {

        this.loginIfRequired();
    }

    /**
     * Shows the previous step without validating the current one; assumes the current step is not
     * the first.
     */
    public void getCurrentPartFile() {

        int prevIndex = this.indexOfStep(this.currentStep) - 1;
        this.showStep((Step)this.steps.get(prevIndex));
        this.fetchLoginStatus();
    }

    /**
     * Moves to the next step only when the current one passes validation, applying its changes
     * first. Payment changes are not applied at this point, because the flag is false.
     */
    public void dismissProgressDialog() {
        if (this.validateStep(Step.getIndexOf(this.currentStep))) {
            this.applyStepChanges(Step.getIndexOf(this.currentStep), false);

            int nextIndex = this.indexOfStep(this.currentStep) + 1;
            this.showStep((Step)this.steps.get(nextIndex));
            this.fetchLoginStatus();
        }
    }

    /**
     * Finishing: validates the current step, then applies every step in list order with the flag
     * set. Payment cleanup therefore runs before the lab-options step starts the order.
     */
    public void refresh() {
        if (this.validateStep(Step.getIndexOf(this.currentStep))) {
            this.applyStepChanges(Step.getIndexOf(this.currentStep), false);
        }
        else {
            return;
        }

        // A validation failure returns above, so this loop runs only for a valid last step.
        for (Object o : this.steps) {
            Step step = (Step) o;
            this.applyStepChanges(Step.getIndexOf(step), true);
        }
    }

    /**
     * Applies a step's changes by its fixed index. The contact step always saves a required lab
     * password into the lab. The payment and lab-options steps act only when useNotModified is
     * true, which happens during refresh.
     */
    private void applyStepChanges(int step, boolean useNotModified) {

        switch (step) {
            case STEP_CONTACT:
                // Only labs requiring a password store it back, using the value collected in
                // orderFields.
                if (imageMain.getCurrentLab().requiresAccountPassword()) {
                    imageMain.getCurrentLab().setAccountPassword((String)orderFields.get(LAB_PASSWORD_KEY));
                    imageMain.getCurrentLab().save();
                }
                break;
            case STEP_PAYMENT:
                if (!useNotModified) {
                    break;
                }

                Object infoOnFileObject = orderFields.get(CREDIT_CARD_SELECTED_KEY);
                // Anything other than the string "true" counts as no credit card.
                boolean creditCardSelected = (infoOnFileObject != null && infoOnFileObject.equals(true+""));

                if (!creditCardSelected) {
                    // Without a card every billing value is set to null, so entries typed earlier
                    // are not sent with the order properties.
                    orderFields.put(BILLING_NAME_KEY, null);
                    orderFields.put(BILLING_ADDRESS_LINE1_KEY, null);
                    orderFields.put(BILLING_ADDRESS_LINE2_KEY, null);
                    orderFields.put(BILLING_CITY_KEY, null);
                    orderFields.put(BILLING_STATE_KEY, null);
                    orderFields.put(BILLING_POSTAL_CODE_KEY, null);
                    orderFields.put(BILLING_COUNTRY_KEY, null);
                    orderFields.put(BILLING_PHONE_KEY, null);
                    orderFields.put(BILLING_CC_NAME_KEY, null);
                    orderFields.put(BILLING_CC_NUMBER_KEY, null);
                    orderFields.put(BILLING_CC_EXP_MONTH_KEY, null);
                    orderFields.put(BILLING_CC_EXP_YEAR_KEY, null);
                    orderFields.put(BILLING_CC_CVV_KEY, null);
                }

                break;
            case STEP_LAB_OPTIONS:
                if (!useNotModified) {
                    break;
                }

                // Registration is checked with a fixed product string; registered users go
                // straight to the order, others get the registration prompt.
                boolean hasUserHasRegisteredSoft = Registration.isRegistered("LP Digital Studio V5");
                if (hasUserHasRegisteredSoft) {
                   this.encryptBillingInfo();
                }
                else {
                   this.cancelOrder();
                }
                break;
        }
    }

    /**
     * Validates by fixed step index and returns the validator's result; an index with no case
     * returns false.
     */
    private boolean validateStep(int step) {

        boolean result = false;

        switch (step) {
            case STEP_CONTACT:
                result = this.loginWithPasswordPrompt();
                break;
            case STEP_PAYMENT:
                result = this.doNothing();
                break;
            case STEP_LAB_OPTIONS:
                result = this.validateMediaSize();
                break;
        }

        return result;
    }

    /**
     * Simple helper method to perform the trim and null condition
     * @param value the String to test
     * @return true if the String is not null and not blank after trimming,
     * false otherwise
     */
    private boolean isNotBlank(String value) {
        return (value != null && value.trim().length() > 0);
    }

    /**
     * Validates the contact step. The first failing check in the else-if chain sets the message;
     * lab number "6" adds remake and order number checks only when all earlier checks passed. One
     * warning is shown on failure.
     */
    private boolean loginWithPasswordPrompt() {

        boolean ok = true;
        String message = null;
        String title = null;

        // An order number is required only when the lab requires one and imageMain.isLoading is
        // false; email only for lab number "16"; a password only when the lab requires one.
        if (!isNotBlank((String)orderFields.get(STUDIO_NAME_KEY))) {
            message = "Please provide the Studio Name.";
            title = "Studio Name";
        	ok = false;
        }
        else if (!isNotBlank((String)orderFields.get(ORDER_ID_KEY)) && imageMain.getCurrentLab().requiresOrderNumber() && !imageMain.isLoading) {
            message = "Please enter an Order Number.";
            title = "Order Number";
            ok = false;
        }
        else if (!isNotBlank((String)orderFields.get(ACCOUNT_NUMBER_KEY)) && imageMain.getCurrentLab().requiresAccountNumber()) {
            message = "Please enter your Account Number.";
            title = "Account Number";
            ok = false;
        }
        else if (!isNotBlank((String)orderFields.get(EMAIL_KEY)) && imageMain.getCurrentLab().getLabNumber().equals("16")) {
            message = "Please enter your Email Address.";
            title = "Email Address";
            ok = false;
        }
        else if (imageMain.getCurrentLab().requiresAccountPassword() && !isNotBlank((String)orderFields.get(LAB_PASSWORD_KEY))) {
            message = "<html>Please enter your Lab Account Password.<p>" +
                      "If you don't know what your password is, please <p>" +
                      "contact your lab.";
            title = "Password";
            ok = false;
        }
        else {
            // lab type 6 checks the remake (RTN) fields and the order number

            if (imageMain.getCurrentLab().getLabNumber().equals("6")) {
                // Missing remake values become empty strings so the checks below can trim and
                // compare them.
                Object selectedObj = orderFields.get(RTN_SELECTED_KEY);
                boolean isRTNSelected = (selectedObj != null && selectedObj.equals(true+""));

                String originalOrderNumber = (String)orderFields.get(REMAKE_ORIGINAL_ORDER_KEY);
                String remakeReason = (String)orderFields.get(REMAKE_REASON_KEY);

                if (originalOrderNumber == null) {
                    originalOrderNumber = "";
                }
                if (remakeReason == null) {
                    remakeReason = "";
                }

                originalOrderNumber = originalOrderNumber.trim();
                remakeReason = remakeReason.trim();

                // With RTN selected, both remake fields are required.
                if (isRTNSelected) {
                    if (originalOrderNumber.equals("") || remakeReason.equals("")) {
                        message =
                            "<html>If you are submitting a remake order, please <br>" +
                            "make sure that both the <b>Original Order #</b> <br>" +
                            "and the <b>Reason</b> fields are completed.<br><br>" +
                            "If you are not submitting a remake order, please <br>" +
                            "unselect the RTN check box.";
                        title = "Remake Information";
                        ok = false;
                    }
                }

                // One remake field filled without the other fails even when RTN is not selected.
                // These checks do not return, so a later failure replaces the message.
                if ((!originalOrderNumber.equals("") && remakeReason.equals("")) ||
                    (!remakeReason.equals("") && originalOrderNumber.equals(""))) {
                    message =
                        "<html>If you are submitting a remake order, please <br>" +
                        "make sure that both the <b>Original Order #</b> <br>" +
                        "and the <b>Reason</b> fields are completed.<br><br>" +
                        "If you are not submitting a remake order, please <br>" +
                        "unselect the RTN check box.";
                    title = "Remake Information";
                    ok = false;
                }

                // The original order number must parse as an int and be six characters. Example:
                // "12345" parses but has length 5, so the six-digit message is shown.
                if (!originalOrderNumber.equals("")) {
                    try {
                        Integer.parseInt(originalOrderNumber);
                    } catch (Exception ex) {
                        message = "<html>Please use numbers only for the <b>Original Order #</b>.";
                        title = "Remake Original Order #";
                        ok = false;
                    }

                    if (originalOrderNumber.length() != 6) {
                        message = "<html>Please make sure that <b>Original Order #</b> is 6 digits.";
                        title = "Original Order #";
                        ok = false;
                    }
                }

                // An order number, if given, follows the same rule, e.g. "12A456" fails to parse
                // and "1234567" fails the length test.
                String orderNumber = (String)orderFields.get(ORDER_ID_KEY);
                if (orderNumber == null) {
                    orderNumber = "";
                }
                orderNumber = orderNumber.trim();
                if (!orderNumber.equals("")) {
                    try {
                        Integer.parseInt(orderNumber);
                    } catch (Exception ex) {
                        message = "<html>Please use numbers only for the <b>Order Number</b>.";
                        title = "Numbers Only";
                        ok = false;
                    }

                    if (orderNumber.length() != 6) {
                        message = "<html>Please make sure that the <b>Order Number</b> is 6 digits.";
                        title = "Order Number";
                        ok = false;
                    }
                }
            }
        }

        // Only the message of the last failing check is shown.
        if (!ok) {
            DialogUtils.showMessage(selfDialog, message, title, JOptionPane.WARNING_MESSAGE);
        }

        return ok;
    }

    /**
     * Validates the payment step: one option must be chosen. With a card selected, the billing
     * fields are checked in a fixed order and the first missing one is reported.
     */
    private boolean doNothing() {
        boolean ok = true;
        String message = null;
        String title = null;

        Object infoOnFileObject = this.orderFields.get(INFO_ON_FILE_KEY);
        Object creditCardObject = this.orderFields.get(CREDIT_CARD_SELECTED_KEY);
        boolean creditCardSelected = (creditCardObject != null && creditCardObject.equals(true+""));
        boolean infoOnFileSelected = (infoOnFileObject != null && infoOnFileObject.equals(true+""));

        String countryValue = (String)this.orderFields.get(BILLING_COUNTRY_KEY);
        String phoneNumber = (String)this.orderFields.get(BILLING_PHONE_KEY);
        // A phone number must contain at least one digit: "555-0100" passes, "n/a" fails.
        Pattern p = Pattern.compile("\\d");

        // With neither option set to "true", the step cannot be left.
        if (!creditCardSelected && !infoOnFileSelected) {
            ok = false;
            message = "Please select a payment option.";
            title = "Select Payment Option";
        }
        else if (!creditCardSelected) {
            // info on file is selected, nothing to validate
        }
        else {
            // credit card is checked, validate all fields
            if (!isNotBlank((String)this.orderFields.get(BILLING_NAME_KEY))) {
                // The state is required only when the country equals the first entry of
                // PaymentOptionsPanel.COUNTRIES.
                ok = false;
                message = "Please enter a name.";
                title = "Billing Name";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_ADDRESS_LINE1_KEY))) {
                ok = false;
                message = "Please enter an address.";
                title = "Billing Address";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_CITY_KEY))) {
                ok = false;
                message = "Please enter a city.";
                title = "Billing City";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_STATE_KEY)) && PaymentOptionsPanel.COUNTRIES[0].equals(countryValue)) {
                // treat this as the US and the state should be set
                ok = false;
                message = "If your address is in the United States, please select a state.  If it is not, please select the correct country.";
                title = "Billing State";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_POSTAL_CODE_KEY))) {
                ok = false;
                message = "Please enter a postal / zip code.";
                title = "Billing Postal Code";
            }
            else if (!isNotBlank(countryValue)) {
                ok = false;
                message = "Please enter a country.";
                title = "Billing Country";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_PHONE_KEY)) || !p.matcher(phoneNumber).find()) {
                ok = false;
                message = "Please enter a valid phone number.";
                title = "Billing Phone";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_CC_NUMBER_KEY))) {
                ok = false;
                message = "Please enter a credit card number.";
                title = "Credit Card Number";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_CC_EXP_MONTH_KEY)) ||
                     !isNotBlank((String)this.orderFields.get(BILLING_CC_EXP_YEAR_KEY))) {
                ok = false;
                message = "Please enter an expiration date.";
                title = "Expiration Date";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_CC_CVV_KEY))) {
                ok = false;
                message = "Please enter a security code.  This number is normally 3 or 4 digits and can be found on the back of your credit card.";
                title = "Security Code";
            }
            else if (!isNotBlank((String)this.orderFields.get(BILLING_CC_NAME_KEY))) {
                ok = false;
                message = "Please enter the name as it appears on the credit card.";
                title = "Name on Credit Card";
            }
        }

        if (!ok) {
            DialogUtils.showMessage(selfDialog, message, title, JOptionPane.WARNING_MESSAGE);
        }

        return ok;
    }

    /**
     * With compressed output, the media size must be a whole number, and it is passed to
     * orderWriter; with upload nothing is checked.
     */
    private boolean validateMediaSize() {
        boolean ok = true;

        if (!this.uploadOnline) {
            try {
                // Example: "700" sets a 700 MB limit; "7.5" or "700MB" throws
                // NumberFormatException and blocks the step.
                int value = Integer.parseInt(mediaSizeField.getText());
                orderWriter.setMediaSize(value);
            }
            catch (NumberFormatException exc) {
                DialogUtils.showMessage(selfDialog, "<html>Please use whole numbers only for the storage media size. <p>(No letters or decimal points)", "Use whole numbers", JOptionPane.ERROR_MESSAGE);
                ok = false;
            }
        }

        return ok;
    }

    /**
     * One wizard page: its fixed step index, its panel and its title. Its list position is found
     * separately by indexOfStep.
     */
    private static class Step {
        private int index = 0;
        private JPanel panel = null;
        private String title = null;

        public Step (int theIndex, JPanel theComponent, String theTitle) {
            this.index = theIndex;
            this.panel = theComponent;
            this.title = theTitle;
        }

        /**
         * Returns the same value as getIndexOf.
         */
        public int getIndex() {
            return this.index;
        }

        public JPanel getPanel() {
            return this.panel;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Static form of getIndex, used by indexOfStep and the switch dispatch.
         */
        static int getIndexOf(Step step) {
            return step.index;
        }
    }
}
