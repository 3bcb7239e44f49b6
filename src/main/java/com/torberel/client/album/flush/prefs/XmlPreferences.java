/*
 * Keeps preference values by key in a sorted map, with a separate map of defaults, and writes them
 * to XML as one child element per value. Subclasses supply the element name, the defaults and the
 * reading logic, which calls readValueWithDefault. setValue marks the store dirty and tells every
 * registered PrefsSetter only when a value actually changes. load and writeXml clear the dirty
 * flag.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.utils.XmlUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class XmlPreferences {
    
    private Map values = null;
    
    private Map defaults = null;

    private boolean dirty = false;
    
    private Collection listeners = null;
    
    public XmlPreferences() {
        super();

        values = new TreeMap();
        defaults = new TreeMap();

        listeners = new ArrayList();
        
        // The subclass setDefaults runs here, before the subclass constructor body, so it should
        // not rely on subclass fields. The values map stays empty until a load or restoreDefaults.
        setDefaults();
    }

    public void addListener(PrefsSetter listener) {
        listeners.add(listener);
    }
    
    public void removeListener(PrefsSetter listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(String key, Object value) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            PrefsSetter setter = (PrefsSetter)i.next();
            
            setter.setPreference(key, value);
        }
    }

    public abstract String getXmlElementName();

    /**
     * Goes through setValue, so only keys whose value differs set dirty and fire listeners, in
     * sorted key order.
     */
    public final void restoreDefaults() {
        for (Iterator i = defaults.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            
            setValue((String)entry.getKey(), entry.getValue());
        }
    }
    
    protected abstract void setDefaults();
    
    protected final void setDefault(String key, Object value) {
        defaults.put(key, value);
    }

    public final void load(Element root) {
        loadFromXml(root);
        // The flag is cleared after loading so that values set while reading do not count as
        // unsaved changes.
        setDirty(false);
    }
    
    protected abstract void loadFromXml(Element root);
    
    protected final Object readValue(Element root, String key, Class type) {
        Object value = null;
        
        String s = XmlUtils.getElementText(root, key);
        if ((s != null) && !s.equals("")) {
            try {
                // Converts with the type's static valueOf, so Boolean.valueOf("true") gives TRUE.
                // A failure such as Integer.valueOf("abc") arrives as an
                // InvocationTargetException, is printed, and the default is used.
                Method valueOf = type.getMethod("valueOf", 
                                                 new Class[] { (type == String.class) ? 
                                                 				Object.class : // String only has valueOf(Object)
                                                 				String.class });
                value = valueOf.invoke(null, new String[] { s }); 
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            } catch (InvocationTargetException ite) {
                ite.printStackTrace();
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (NoSuchMethodException nsme) {
                nsme.printStackTrace();
            }
        }

        // Missing, empty or unconvertible text falls back to the default, or to null when no
        // default is set.
        if (value == null) {
            value = defaults.get(key);
        }
        
        return value;
    }
    
    protected final Object readValueWithDefault(Element root, String key, Class type, boolean value) {
        Object o = readValue(root, key, type);

        // The flag only decides whether the read value is stored; the value is returned either
        // way.
        if (value) {
            setValue(key, o);
        }

        return o;
    }
    
    public final void writeXml(Document document, Element root) {
        Element prefsRoot = document.createElement(getXmlElementName());

        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();

            Element prefElement = XmlUtils.createElementNode(document, String.valueOf(entry.getKey()), entry.getValue());
            prefsRoot.appendChild(prefElement);
        }
        
        root.appendChild(prefsRoot);

        setDirty(false);
    }
    
    public final boolean hasValue(String key) {
        return values.containsKey(key);
    }
    
    public final Object getValue(String key) {
        return values.get(key);
    }
    
    public final void setValue(String key, Object value) {
        // put returns the previous value, so the first put of a key always counts as a change. The
        // new value must not be null, because equals is called on it.
        if (!value.equals(values.put(key, value))) {
			setDirty(true);
			notifyListeners(key, value);
        }
    }
    
    protected Map getValues() {
        return values;
    }
    
    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    public boolean isDirty() {
        return dirty;
    }
}
