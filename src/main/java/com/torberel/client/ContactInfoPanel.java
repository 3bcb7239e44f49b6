/*
 * Builds a Swing form for studio contact details, a colour-instruction note and remake ("RTN")
 * details. Each field starts from the shared formValues map, and the shared change listener is
 * attached to every field's document. Each document is tagged with a "name" property; except for
 * the account password, that tag equals the formValues key the field was filled from. The current
 * lab, taken from the main frame, decides which labels carry a "*" and which of three fields goes
 * in the fifth row. Only the RTN checkbox writes into formValues directly, and both text areas use
 * a nested document type that caps their content at 100 characters.
 */
package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import layout.TableLayout;

public class ContactInfoPanel extends JPanel {

    /**
     * Raw map read by getValue and written by the RTN checkbox; values are cast to String, so
     * anything stored under a field key must be a String or null.
     */
    private Map    formValues = null;
    private FormChangeListener changeListener= null;
    private ImageMain mainFrame = null;

    /**
     * All three arguments are used by buildForm during construction, so main must already have a
     * current lab and formValues must be non-null.
     */
    public ContactInfoPanel(FormChangeListener docListener,  Map formValues, ImageMain main) {
        changeListener=docListener;
        this.formValues = formValues;
        this.mainFrame = main;
        buildForm();

    }

    public void buildForm() {

        // Outer grid: 1 px margins around one filling column; row 1 holds the titled form and the
        // 12 px row 2 holds the required-fields footnote.
        double border = 1;
        double[][] size =
                {{border, TableLayout.FILL, border, }, // Columns
                 {border, TableLayout.FILL, 12, border, }
        }; // Rows


        setLayout(new TableLayout(size));

        double textFieldBorder = 5;
        double fieldHeight = 15;
        // Inner grid: column 1 sizes to the widest label and column 2 fills with the fields. Odd
        // rows 1 to 17 carry content and even rows are 15 px gaps, except row 14 (5 px) and the
        // final 10 px row; rows 11 and 17 are fixed at 45 px for the two text areas.
        double[][] outerTableLayoutArray = { {textFieldBorder, TableLayout.PREFERRED, TableLayout.FILL,
                                           textFieldBorder},
                                           {fieldHeight, TableLayout.PREFERRED, fieldHeight, TableLayout.PREFERRED,
                                           fieldHeight, TableLayout.PREFERRED, fieldHeight, TableLayout.PREFERRED,
                                           fieldHeight, TableLayout.PREFERRED, fieldHeight, 45, fieldHeight, TableLayout.PREFERRED,
                                           5, TableLayout.PREFERRED, fieldHeight, 45, 10 }};
        JPanel formPanel = new JPanel(new TableLayout(outerTableLayoutArray));
        formPanel.setBorder(new TitledBorder(new EtchedBorder(),
                                             "Contact Information & Notes"));
        formPanel.add(new JLabel("Studio Name* :"), "1,1");
        // Each field's document gets the listener and a "name" tag matching the key passed to
        // getValue; keep the two strings identical when adding or renaming a field.
        JTextField field = new JTextField(getValue("Studio Name"));
        field.getDocument().addDocumentListener(changeListener);
        field.getDocument().putProperty("name","Studio Name");
        formPanel.add(field, "2,1");

        // The asterisk appears only when the lab requires an account number, giving "Account
        // Number* :" instead of "Account Number :".
        String accountLabelText = ("Account Number") + ((!mainFrame.getCurrentLab().requiresAccountNumber())?"":"*")+" :";
        formPanel.add(new JLabel(accountLabelText), "1,3");
        field = new JTextField(getValue("Account Number"));
        field.getDocument().addDocumentListener(changeListener);
        field.getDocument().putProperty("name","Account Number");
        formPanel.add(field, "2,3");

        JLabel contactLabel = new JLabel("Studio's Contact :");
        contactLabel.setToolTipText("<html>"+
                                    "Name of the person the lab should contact <p>"+
                                    " if there are any questions");
        // The contact field stays referenced by field only until field is reassigned for the phone
        // number, so the else branch below must run before that reassignment.
        field = new JTextField(getValue("Studio Contact Name"));
        field.setToolTipText("<html>"+
                             "Name of the person the lab should contact <p>"+
                             " if there are any questions");
        field.getDocument().addDocumentListener(changeListener);
        field.getDocument().putProperty("name","Studio Contact Name");

        JTextField orderNumberField = new JTextField(getValue("Order ID"));
        orderNumberField.setToolTipText("<html>"+
                                        "Your order number");
        orderNumberField.getDocument().addDocumentListener(changeListener);
        orderNumberField.getDocument().putProperty("name","Order ID");


        // Unlike the other fields, the password's initial text comes from the current lab rather
        // than formValues, and its tag "labaccountpassword" is not a key read by getValue.
        JTextField accountPasswordField = new JTextField(mainFrame.getCurrentLab().getAccountPassword());
        accountPasswordField.getDocument().addDocumentListener(changeListener);
        accountPasswordField.getDocument().putProperty("name","labaccountpassword");


        // Exactly one field fills row 5. It is the order number if the lab requires one, otherwise
        // the account password if that is required, otherwise the studio contact; the other two
        // are built with listeners but not added.
        if (mainFrame.getCurrentLab().requiresOrderNumber()) {

            formPanel.add(orderNumberField, "2,5");

            formPanel.add(new JLabel("Order Number* :"), "1,5");

        } else if(mainFrame.getCurrentLab().requiresAccountPassword()) {

            formPanel.add(new JLabel("Acct. Password* :"), "1,5");
            formPanel.add(accountPasswordField,"2,5");

        } else {

            formPanel.add(contactLabel, "1,5");
            formPanel.add(field, "2,5");


        }

        formPanel.add(new JLabel("Phone Number :"), "1,7");
        field = new JTextField(getValue("Phone number"));
        field.getDocument().addDocumentListener(changeListener);
        field.getDocument().putProperty("name","Phone number");
        formPanel.add(field, "2,7");

        formPanel.add(new JLabel("Email Address :"), "1,9");
        field = new JTextField(getValue("Email Address"));
        field.getDocument().addDocumentListener(changeListener);
        field.getDocument().putProperty("name","Email Address");
        formPanel.add(field, "2,9");

        formPanel.add(new JLabel("<html>Color <br>Instructions:"),
                      "1,11,l,t");
        // LimitDocument rejects whole insertions and the initial text is inserted through it, so a
        // stored value longer than 100 characters leaves the area empty rather than truncated.
        JTextArea instructionsField = new JTextArea(new LimitDocument(100),
                                                    getValue("color-correct-instructions"), 0,
                                                    0);
        instructionsField.setLineWrap(true);
        instructionsField.getDocument().addDocumentListener(changeListener);
        instructionsField.getDocument().putProperty("name","color-correct-instructions");
        formPanel.add(new JScrollPane(instructionsField), "2,11");

        //remake of order info
        final JTextField original6DigitOrderNumber= new JTextField(getValue("remake-original-order-number"));
        final JTextArea  detailsOfWhatNeedsToBeRedone = new JTextArea(new LimitDocument(100),getValue("remake-reason"), 0, 0);
        //The 'RTN' box starts selected only if a remake reason is already present.
        final JCheckBox rtnCheckBox= new JCheckBox("RTN");
        rtnCheckBox.setSelected(!detailsOfWhatNeedsToBeRedone.getText().trim().equals(""));
        // Runs on user clicks: it enables or disables both remake fields and records the state in
        // formValues as "true" or "false". On deselection it also clears both fields, which fires
        // their document listeners.
        rtnCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                original6DigitOrderNumber.setEnabled(rtnCheckBox.isSelected());
                detailsOfWhatNeedsToBeRedone.setEnabled(rtnCheckBox.isSelected());
                ContactInfoPanel.this.formValues.put("is-rtn-selected", String.valueOf(rtnCheckBox.isSelected()));
                if (!rtnCheckBox.isSelected())
                {
                    original6DigitOrderNumber.setText("");
                    detailsOfWhatNeedsToBeRedone.setText("");
                }

            }
        });
        formPanel.add(rtnCheckBox, "2,13");
        // setSelected fires no action event, so the initial enabled state has to be set here to
        // match the box.
        original6DigitOrderNumber.setEnabled(rtnCheckBox.isSelected());
        detailsOfWhatNeedsToBeRedone.setEnabled(rtnCheckBox.isSelected());
        formPanel.add(new JLabel("Original Order # :"), "1,15");
        original6DigitOrderNumber.getDocument().addDocumentListener(changeListener);
        original6DigitOrderNumber.getDocument().putProperty("name","remake-original-order-number");
        formPanel.add(original6DigitOrderNumber, "2,15");
        //end of remake tags



        formPanel.add(new JLabel("Reason :"), "1,17,l,t");
        detailsOfWhatNeedsToBeRedone.setLineWrap(true);
        detailsOfWhatNeedsToBeRedone.getDocument().addDocumentListener(changeListener);
        detailsOfWhatNeedsToBeRedone.getDocument().putProperty("name","remake-reason");
        formPanel.add(new JScrollPane(detailsOfWhatNeedsToBeRedone), "2,17");

        this.add(formPanel, "1,1");
        this.add(new JLabel("* Denotes required fields."), "1,2");
        validate();

    }

    /**
     * A missing key yields an empty string, so no field receives null text; a non-String value
     * would throw ClassCastException at the cast.
     */
    private String getValue(String key) {

        String value = (String) formValues.get(key);
        return (value == null) ? new String("") : value;

    }

    /*** class for limiting the amount of text in the text areas ***/
    private static class LimitDocument extends PlainDocument {

        /**
         * Upper bound on the document's total character count, checked on each insertion.
         */
        private int maxLength;

        public LimitDocument(int maxLength) {
            this.maxLength = maxLength;
        }

        /**
         * this insertString method disallows the insertion of any string that causes
         * the length of the text to exceed maxLength in the document's content
         * it is called for every edit action
         */
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            // An insertion is kept only if the resulting length stays within maxLength. With 95
            // characters present, a 5-character paste is accepted (100) but a 6-character paste is
            // dropped entirely. Removals are not overridden, so deleting text is unaffected.
            if ((getLength() + str.length()) <= maxLength) {
                super.insertString(offset, str, a);
            }
        }
    }
}
