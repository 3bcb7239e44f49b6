package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The controller for the ruler guides preferences page.
 */
public class RulerPrefsController extends PrefsController
{


    /**
     * Overrides <code>PrefsController::createModel()</code>.
     *
     * @return a new preferences model for ruler settings. Never null.
     */
    protected XmlPreferences createModel()
    {
        // Called from the PrefsController constructor, before this subclass's own fields are
        // initialized.
        return new RulerPrefsModel();
    }

    /**
     * Overrides <code>PrefsController::createView(XmlPreferences)</code>.
     *
     * @return the ruler guides preferences panel. Never null.
     */
    protected PrefsPanel createView(XmlPreferences model)
    {
        // The cast holds because the model passed in always comes from createModel() above.
        return new RulerGuidesPrefsPanel((RulerPrefsModel) model);
    }


    /**
     * Always reports this page as ready.
     */
    public boolean isReady(boolean justOneSelected, boolean saved, boolean printed,
                           boolean homogeneousMedia, boolean clearedForPrint)
    {
        // Ignores every argument, so this page never blocks any of the checked states.
        return true;
    }

    /**
     * Implementation of a general event handler for the View widgets.
     */
    public void handleAction(ActionEvent e)
    {
        Object source = e.getSource();
        String name = e.getActionCommand();

        // If the source is neither a JCheckBox nor a JRadioButton, null is what gets stored under
        // the command name.
        Boolean value = null; // treat command of 'null' as ignorable
        RulerGuidesPrefsPanel view = (RulerGuidesPrefsPanel) getPanel();

        // Button Selection
        if (name != null)
        {
            if (source instanceof JCheckBox)
            {
                value = new Boolean(((JCheckBox) source).isSelected());
            }
            else if (source instanceof JRadioButton)
            {
                value = new Boolean(((JRadioButton) source).isSelected());
            }

            // This command must come from a JCheckBox; any other source fails the cast below.
            if (name.equals(RulerPrefsModel.DEFAULT_GUIDES_KEY))
            {
                // special handling for visual enabling/disabling of control
                view.setGuidesEnabled(((JCheckBox) source).isSelected());
            }
            else if (name.startsWith(RulerPrefsModel.INCHES_SELECTED_KEY))
            {
                // The command must have the form "InchesSelected,<flag>". For example,
                // "InchesSelected,false" gives the key "InchesSelected" and the flag "false".
                int comma = name.indexOf(",");
                String valueStr = name.substring(comma + 1, name.length());
                name = name.substring(0, comma);

                // Any text other than exactly "true" counts as false. The parsed flag replaces the
                // value read from the button's selection state.
                Boolean b = new Boolean(valueStr.equals("true"));
                // The mode must change before getGuideValue() is read, so that the stored value
                // matches the new unit.
                view.setInchesMode(b.booleanValue());
                value = b;

                // store the guide value as the view reports it after the
                //  unit change
                getModel().setValue(RulerPrefsModel.VALUE_KEY,
                                    new Double(view.getGuideValue()));
            }

            // The name has been stripped of its ",flag" suffix here, so the plain key is stored.
            getModel().setValue(name, value);
        }
    }

    /**
     * Overrides <code>PrefsController.handleDocumentChange(DocumentEvent)</code>.
     * Captures document changes in text fields, error-checks the data, and
     * stores in model.
     */
    protected void handleDocumentChange(DocumentEvent event)
    {
        // Documents whose "XMLKey" matches neither branch below are read but never stored.
        String key = (String) event.getDocument().getProperty("XMLKey");
        Document doc = event.getDocument();
        XmlPreferences mod = getModel();
        try
        {
            String s = doc.getText(0, doc.getLength());
            // Clearing a field therefore stores 0 rather than leaving the old value in the model.
            if (s.length() == 0)
            {
                s = "0"; // replace any empty field with a value of 0
            }
            if (RulerPrefsModel.SNAP_TO_GRID_DEFAULT_VALUE_KEY.equals(key))
            {
                int n = Integer.parseInt(s);
                // A negative entry is only logged by the catch below, and the model keeps its
                // previous value.
                if (n < 0)
                {
                    throw new NumberFormatException("Entered value < 0");
                }
                mod.setValue(key, new Integer(n));
            }
            else if (RulerPrefsModel.VALUE_KEY.equals(key))
            {
                double n = Double.parseDouble(s);
                if (n < 0.0)
                {
                    throw new NumberFormatException("Entered value < 0");
                }

                // The cast requires INCHES_SELECTED_KEY to hold a Boolean, which setDefaults and
                // loadFromXml both provide.
                if (!((Boolean) mod.getValue(RulerPrefsModel.INCHES_SELECTED_KEY)).booleanValue())
                {
                    // When not in inches, the entry is scaled down before storing. For example,
                    // typing 250 stores 2.5.
                    n /= 100;
                }
                mod.setValue(key, new Double(n));
            }
        }
        catch (BadLocationException bl)
        {
            System.err.println("Attempting to access invalid location in document");
            bl.printStackTrace();
        }
        catch (NumberFormatException ne)
        {
            System.err.println("Bad number entered for a field under " +
                               "Ruler Preferences in Template Designer Preferences");
            System.err.println(ne);
            ne.printStackTrace();
        }
    }

    /**
     * Overrides <code>PrefsController.handleItemChange(ItemEvent)</code>. Not implemented.
     */
    protected void handleItemChange(ItemEvent event)
    {
        /* do nothing */
    }

}
