/*
 * Reads the XML product file written by Registration.saveRegistration, and provides the slot
 * encoding and filler elements that writer uses. Each record is split across main-line,
 * second-line and connection elements whose at attribute hides the record index as a multiple of
 * 997 plus the index. readItems recovers the index by remainder and regroups the three parts, so
 * element order and filler tags do not matter. load must run before the getters, which read the
 * parsed document; the parsed records are held in a static field shared by all instances.
 */
package com.torberel.client.registration;

import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlRegistrationReader implements RegistrationReader
{
    /**
     * Every encoded slot is SLOT_MODULUS times a multiplier from SLOT_OFFSET to 996, plus a value
     * below SLOT_MODULUS.
     */
    private static final int SLOT_MODULUS = 997;
    private static final int SLOT_OFFSET = 307;

    private static final Random random = new Random();

    /**
     * Upper bound for filler values, and the limit isValidSlot applies.
     */
    private static final int MAX_CHECK_VALUE = 994316;

    public static final String TAG_VERSION = "version";
    public static final String TAG_PHOTOGRAPHER_ID = "photographer-id";
    public static final String TAG_MAIN_LINE = "main-line";
    public static final String TAG_SECOND_LINE = "second-line";
    public static final String TAG_CONNECTION = "connection";
    public static final String TAG_VERIFICATION = "verification";
    public static final String TAG_PRODUCT_INFORMATION = "product-information";

    public static final String ATTR_AT = "at";
    public static final String ATTR_IDX = "idx";

    /**
     * Filler tag names; none matches the three record tags, so readItems never reads them.
     */
    public static final String[] OPTIONAL_TAGS = { "third-line", "extra-info", "validity-check", "auto-update" };

    /**
     * Static, so each load replaces the records seen by every instance.
     */
    private static TrialRecord[] parsedItems;

    private Document document;

    public void load(File productFile) throws RegistrationException
    {
        try
        {
            document = XmlUtils.parseXml(productFile);
            parsedItems = readItems();
        }
        catch (IOException ioe)
        {
            // All three parse failures become RegistrationException, which loadRegistration
            // catches and answers by falling back to default records.
            throw new RegistrationException(ioe);
        }
        catch (ParserConfigurationException pce)
        {
            throw new RegistrationException(pce);
        }
        catch (SAXException sae)
        {
            throw new RegistrationException(sae);
        }
    }

    /**
     * Counts main-line elements, not decoded records; for a file written by saveRegistration this
     * equals the number of products saved.
     */
    public int getItemCount()
    {
        Element root = document.getDocumentElement();
        List<Element> elements = XmlUtils.getChildElementsByTag(root, TAG_MAIN_LINE);

        return elements.size();
    }

    public String getPhotographerId()
    {
        return XmlUtils.getRootElementText(document, TAG_PHOTOGRAPHER_ID);
    }

    public String getVerificationStamp()
    {
        return XmlUtils.getRootElementText(document, TAG_VERIFICATION);
    }

    public TrialRecord getItem(int index)
    {
        return parsedItems[index];
    }
    
    public String getVersion()
    {
        return XmlUtils.getRootElementText(document, TAG_VERSION);
    }

    // hides the slot as a random multiple of SLOT_MODULUS plus the slot
    public static int makeAttributeValue(int slot)
    {
        // E.g. slot 2 with multiplier 500 gives 997*500+2 = 498502, and parseSlot("498502") gives
        // back 2.
        int value = SLOT_MODULUS * (random.nextInt(SLOT_MODULUS - SLOT_OFFSET) + SLOT_OFFSET) + slot;

        return value;
    }

    public static Element createFillerElement(Document document)
    {
        int index = random.nextInt(OPTIONAL_TAGS.length);
        int value = random.nextInt(MAX_CHECK_VALUE);
        Element result = XmlUtils.createElementNode(document, OPTIONAL_TAGS[index], value + "");

        // Filler slots come out as 5 to 8, one for each optional tag.
        result.setAttribute(ATTR_AT, makeAttributeValue(index + 5) + "");

        return result;
    }

    // recovers the slot encoded by makeAttributeValue, or -1 if the value is not a number
    public static int parseSlot(String value)
    {
        int slot = -1;

        try
        {
            slot = Integer.parseInt(value);
            // A non-number gives -1; a negative number gives a negative remainder, because Java's
            // % keeps the sign of the dividend.
            slot = slot % SLOT_MODULUS;
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }

        return slot;
    }

    public static int newAttributeSlot()
    {
        // Results run from 997*307+307 = 306386 up to 997*996+307 = 993319, each leaving remainder
        // 307 and each below MAX_CHECK_VALUE, so isValidSlot accepts every value made here.
        return SLOT_MODULUS * (random.nextInt(SLOT_MODULUS - SLOT_OFFSET) + SLOT_OFFSET) + SLOT_OFFSET;
    }

    public static boolean isValidSlot(String s)
    {
        long value = -1;

        try
        {
            value = Long.parseLong(s);
        }
        catch (NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }

        // An unparsable string leaves value at -1 and so fails, e.g. "306386" passes but "306387"
        // fails its remainder test.
        if ((value != -1) &&
            (value < MAX_CHECK_VALUE) &&
            ((value % SLOT_MODULUS) == SLOT_OFFSET))
        {
            return true;
        }
        else
        {
            return false;
        }            
    }

    /**
     * Parts are stored by the slot decoded from their at attribute; if two elements of one tag
     * decode to the same slot, the later one wins.
     */
    public TrialRecord[] readItems()
    {
        TrialRecord[] returnMe = new TrialRecord[ProductInfo.countVisible()];
        String[] mainLines = new String[returnMe.length];
        String[] secondLines = new String[returnMe.length];
        String[] connections = new String[returnMe.length];

        for (int i = 0; i < returnMe.length; ++i)
        {
            returnMe[i] = new TrialRecord();
        }

        Element root = document.getDocumentElement();
        List<Element> elements = XmlUtils.getChildElementsByTag(root, TAG_MAIN_LINE);

        for (Element e : elements)
        {
            String at = e.getAttribute(ATTR_AT);
            String s = XmlUtils.getText(e);
            int index = parseSlot(at);

            mainLines[index] = s;
        }

        elements = XmlUtils.getChildElementsByTag(root, TAG_SECOND_LINE);

        for (Element e : elements)
        {
            String at = e.getAttribute(ATTR_AT);
            String s = XmlUtils.getText(e);
            int index = parseSlot(at);

            secondLines[index] = s;
        }

        elements = XmlUtils.getChildElementsByTag(root, TAG_CONNECTION);

        for (Element e : elements)
        {
            String at = e.getAttribute(ATTR_AT);
            String s = XmlUtils.getText(e);
            int index = parseSlot(at);

            connections[index] = s;
        }

        for (int i = 0; i < returnMe.length; ++i)
        {
            returnMe[i] = buildItem(mainLines[i], secondLines[i], connections[i]);
        }

        return returnMe;
    }

    /**
     * No main line gives a default record; a main line with no connection uses the two-part
     * constructor, and all three parts use the full one.
     */
    private TrialRecord buildItem(String ml, String sl, String con)
    {
        if (ml == null)
        {
            return new TrialRecord();
        }
        else if (con == null)
        {
            return new TrialRecord(ml, sl);
        }
        else
        {
            return new TrialRecord(ml, sl, con);
        }
    }
}
