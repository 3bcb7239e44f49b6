/*
 * Base panel for preference sections that tags each bound control with an XML key and keeps the
 * bound buttons, documents and combo boxes in lists. One listener of each kind can then be
 * attached to all of them at once and read the key back from the event source. It holds the
 * XmlPreferences it edits and, as a PrefsSetter, receives setPreference calls, which by default do
 * nothing.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public abstract class PrefsPanel extends JPanel implements PrefsSetter {
    
    /**
     * Name of the document property under which bindDocument stores the key.
     */
    public static final String xmlKeyProperty = "XMLKey";

    private Collection buttons = null;
    
    private Collection documents = null;
    
    private Collection comboBoxes = null;

    private XmlPreferences prefs = null;
        
    public PrefsPanel(XmlPreferences prefs) {
        super();
        this.prefs = prefs;
        
        // getBorderTitle is called from this constructor, before any subclass constructor body
        // runs, so it must not depend on subclass fields.
        setBorder(new TitledBorder(new EtchedBorder(), getBorderTitle()));

        buttons = new ArrayList();
        documents = new ArrayList();
        comboBoxes = new ArrayList();
    }
    
    /**
     * Binding must happen before addActionListeners, which covers only the buttons bound so far;
     * the same holds for documents and combo boxes.
     */
    protected void bindButton(AbstractButton button, String xmlKey) {
        button.setActionCommand(xmlKey);
        buttons.add(button);
    }
    
    protected void bindDocument(Document document, String xmlKey) {
        document.putProperty(xmlKeyProperty, xmlKey);
        documents.add(document);
    }
    
    protected void bindComboBox(JComboBox combo, String xmlKey) {
        combo.setName(xmlKey);
        comboBoxes.add(combo);
    }
    
    public void addActionListeners(ActionListener l) {
        for (Iterator i = buttons.iterator(); i.hasNext();) {
            AbstractButton b = (AbstractButton)i.next();
            b.addActionListener(l);
        }
    }
    
    public void addDocumentListeners(DocumentListener l) {
        for (Iterator i = documents.iterator(); i.hasNext();) {
            Document d = (Document)i.next();
            
            d.addDocumentListener(l);
        }
    }
    
    public void addItemListeners(ItemListener l) {
        for (Iterator i = comboBoxes.iterator(); i.hasNext();) {
            JComboBox b = (JComboBox)i.next();
            
            b.addItemListener(l);
        }
    }

    protected XmlPreferences getPrefs() {
        return prefs;
    }
    
    public void setPreference(String key, Object value) {
        // subclasses override as needed
    }
    
    public abstract void refresh();

    public abstract String toString();

    public abstract String getBorderTitle();
    
}
