/*
 * Holds each product's registration and trial state in a static TrialRecord array indexed by
 * ProductInfo code, together with the photographer id and the time of the last server check.
 * startRegistrationCheck fills that array from the product file found on disk, or from the legacy
 * .config file when there is none, and saves at once if the load needed configuration. A
 * background thread then asks the web service for trial periods and registered components, updates
 * the same array and saves again. saveRegistration always rebuilds product.xml from the array
 * under a file lock. The check...Trial, isRegistered and getDaysRemaining methods read the array
 * directly, so a load must happen before any of them is called.
 */
package com.torberel.client.registration;

import com.torberel.client.ImageMain;
import com.torberel.client.RegistrationDialog;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.file.SimpleFileStore;
import com.torberel.core.utils.WebServiceClient;
import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manages product registration and trial periods.
 *
 * Registration data is read from product.xml, product510.config or product.config
 * (the first one found, in that order) and is always saved to product.xml.
 */
public class Registration
{
    /**
     * Separates a product id from its alt-key flag in each entry given to
     * applyRegisteredComponents, e.g. "id,1".
     */
    public final static String LIST_SEPARATOR = ",";

    /**
     * The value may be null, since loadRegistration passes whatever the reader returns;
     * getPhotographerId turns null into "".
     */
    public static void setPhotographerId(String id)
    {
        photographerId = id;
    }

    /**
     * Get the photographer associated with the current installation.
     */
    public static String getPhotographerId()
    {
        // Mapping null to "" lets callers such as the web check thread call length() without a
        // null test.
        return ((photographerId == null) ? "" : photographerId);
    }

    /**
     * True only when the current photographer id equals one entry of the fixed list below; a null
     * or empty id gives false before the list is searched.
     */
    public static boolean isKnownPhotographer()
    {
        // photographer ids that are treated as known
        String[] photogs = { "1668",
                             "1908",
                             "1645",
                             "2219",
                             "1410",
                             "825",
                             "3318",
                             "1637",
                             "1220",
                             "1599",
                             "1880",
                             "1311",
                             "825",
                             "1988",
                             "3020"
                           };

        if (("".equals(photographerId)) || (photographerId == null)) return false;

        for (int i = 0; i < photogs.length; ++i)
        {
            if (photogs[i].equals(photographerId)) return true;
        }

        return false;
    }

    /**
     * Returns the first of the three candidate files that exists in the data directory; when none
     * exists it returns the product.xml path anyway, and loadRegistration sees that it does not
     * exist and builds defaults.
     */
    public static File getProductFile()
    {
        String[] names = { PRODUCT_XML_FILE, PRODUCT_510_CONFIG_FILE, PRODUCT_CONFIG_FILE };
        File result = null;

        for (int i = 0; i < names.length; ++i)
        {
            result = new File(AppSettings.getDataDir(), names[i]);

            // Clearing result on a miss means a non-null value after the loop always names a file
            // that exists.
            if (result.exists()) break;
            else result = null;
        }

        if (result == null)
            result = new File(AppSettings.getDataDir(), PRODUCT_XML_FILE);

        return result;
    }

    /**
     * saveRegistration always writes here, whichever file was read, so after the first save
     * getProductFile finds product.xml ahead of the older .config names.
     */
    public static File getDefaultProductFile()
    {
        return new File(AppSettings.getDataDir(), PRODUCT_XML_FILE);
    }

    /**
     * Replaces items with one record per visible product and returns true when the caller should
     * save a new file: when the file is missing, has a name no reader handles, or fails to load.
     */
    private static boolean loadRegistration(File productFile)
    {
        boolean needConfig = false;
        items = new TrialRecord[ProductInfo.countVisible()];

        if (productFile.exists())
        {
            String fileName = productFile.getName();
            RegistrationReader reader = null;

            // The reader is chosen by file name alone; .config names get the record-format reader
            // and product.xml gets the XML reader.
            if ((fileName.equalsIgnoreCase(PRODUCT_CONFIG_FILE)) || (fileName.equalsIgnoreCase(PRODUCT_510_CONFIG_FILE)))
                reader = new FileRecordReader(new VersionFormatProvider());
            else if (fileName.equalsIgnoreCase(PRODUCT_XML_FILE))
                reader = new XmlRegistrationReader();

            if (reader != null)
            {
                try
                {
                    reader.load(productFile);
                }
                catch (RegistrationException e)
                {
                    System.err.println("Encountered error while reading registration file: " + fileName);
                    e.printStackTrace();

                    // Dropping the reader routes a failed load to the default-records branch
                    // below, so items is always fully filled.
                    reader = null;
                }
            }

            if (reader != null)
            {
                // Records come over by position; slots past the reader's count keep fresh default
                // records from the next loop.
                for (int i = 0; i < reader.getItemCount(); ++i)
                {
                    TrialRecord item = reader.getItem(i);

                    items[i] = item;
                }

                for (int i = reader.getItemCount(); i < ProductInfo.countVisible(); ++i)
                {
                    items[i] = new TrialRecord();
                }

                String verification = reader.getVerificationStamp();
                // The stamp is the millisecond time saveRegistration wrote; with no stamp the
                // value is 0, so the thirty-day test in the web check thread treats the last check
                // as long past.
                lastCheckTime = (verification != null) ? Long.parseLong(verification) : 0;
        
                setPhotographerId(reader.getPhotographerId());
            }
            else
            {
                needConfig = true;

                for (int i = 0; i < ProductInfo.countVisible(); ++i)
                {
                    items[i] = new TrialRecord();
                }
            }
        }
        else
        {
            // No product file at all: every record starts as a default, and only the record at
            // code 0 takes its flag from the legacy file.
            for (int i = 0; i < ProductInfo.countVisible(); ++i)
            {
                items[i] = new TrialRecord();
            }

            needConfig = true;

            // determine if LPDS V4 registration is present
            boolean isV4 = loadLegacyConfig();

            items[0].setExpired(isV4);
        }        

        return needConfig;
    }

    /**
     * Loading and the first save run on the calling thread; only the server work below runs in the
     * background, so the caller returns without waiting for the network.
     */
    public static void startRegistrationCheck(int type)
    {
        if (loadRegistration(getProductFile()))
        {
            saveRegistration();
        }

        Thread webCheckThread = new Thread(new Runnable()
        {
            public void run()
            {
                // A save happens here only when the server replaced at least one trial record.
                if (refreshOnlineData())
                    saveRegistration();

                String id = getPhotographerId();
                long currentTime = System.currentTimeMillis();

                // With no photographer id, getPhotographerId returns "" and the component check is
                // skipped entirely.
                if (id.length() > 0)
                {
                    ArrayList regComps = null;

                    try
                    {
                        regComps = WebAlbumConfig.getRegisteredComponents(id);
                    }
                    catch (IOException ex)
                    {
                        System.err.println("Unable to connect to server to get registered components!");
                        ex.printStackTrace();
                    }

                    // The reply must contain an "accept" entry; a reply without it, or a
                    // connection failure that leaves regComps null, falls to the thirty-day
                    // branch.
                    if ((regComps != null) &&
                        (regComps.contains("accept")))
                    {
                        applyRegisteredComponents(regComps);
                    }
                    else
                    {
                        // the server could not confirm the registration; after more than
                        // 30 days since the last check, records registered with an alt key are reset
                        if ((currentTime - getLastCheckTime()) > THIRTY_DAYS_MILLIS)
                        {
                            for (int i = 0; i < getItems().length; ++i)
                            {
                                TrialRecord tr = getItems()[i];

                                if (tr.altKey == true)
                                {
                                    tr.setExpired(false);
                                }
                            }

                            // Saving also writes the current time as the verification stamp, so
                            // the next load measures thirty days from this save.
                            saveRegistration();
                        }
                    }
                }
            }
        });

        webCheckThread.start();
    }

    /**
     * Package-visible entry point used by the web check thread; it only delegates.
     */
    static boolean refreshOnlineData()
    {
        return updateTrialPeriods();
    }

    /**
     * Make the contact to the web services and update this users trial periods if necessary.
     *
     * @return <CODE>true</CODE> if an online update occured, <CODE>false</CODE> otherwise.
     */
    private static boolean updateTrialPeriods()
    {
        boolean updated = false;

        Document document = buildRegistrationDocument();

        // No photographer id means no document, so no request is sent and nothing is updated.
        if (document == null) return false;

        WebServiceClient wsc = new WebServiceClient(true);
        HashMap productProps = null;

        try
        {
            // The document goes out under the trial-period query name and the reply is parsed into
            // a map from product id to value string; any exception is logged and reported as no
            // update, leaving items untouched.
            productProps = (HashMap)wsc.parseProperties(wsc.invoke(TRIAL_PERIODS_QUERY, document));
        }
        catch (SSLHandshakeException ssle)
        {
            System.out.println("Registration.updateTrialPeriods(): Found SSLHandshakeException: ");
            ssle.printStackTrace();
            return false;
        }
        catch (IOException ioe)
        {
            System.out.println("Registration.updateTrialPeriods(): Found IOException: ");
            ioe.printStackTrace();
            return false;
        }
        catch (Exception e)
        {
            System.out.println("Registration.updateTrialPeriods(): Found Exception: ");
            e.printStackTrace();
            return false;
        }

        System.out.println("Registration.getOnlineRegistrationData()... returned from web_services: ");
        Set entries =  productProps.entrySet();

        Iterator iter = entries.iterator();

        while (iter.hasNext())
        {
            Map.Entry me = (Map.Entry)iter.next();
            String key = (String)me.getKey();
            String value = (String)me.getValue();
            System.out.println("Registration.getOnlineRegistrationData() (key, value)" + key + ", " + value + "000");
        }

        // Each visible product whose id appears in the reply gets a new record built from that
        // value with "000" appended, e.g. "12345" becomes "12345000"; products absent from the
        // reply keep their current records.
        for (int i = 0; i < ProductInfo.countVisible(); ++i)
        {
            ProductInfo pinfo = ProductInfo.findByCode(i);
            String code = pinfo.getId();

            // for each product returned by the server, replace its TrialRecord

            if (productProps.get(code) != null)
            {
                items[i] = new TrialRecord(code, (String)productProps.get(code) + "000");
                updated = true;
            }
        }

        return updated;
    }


    /**
     * Each entry of the list is a product id, optionally followed by
     * <CODE>LIST_SEPARATOR</CODE> and <CODE>1</CODE> when registered with an alt key.
     * All products not listed are reset; the result is saved.
     */
    public static void applyRegisteredComponents(ArrayList registeredComponents)
    {
        // Every record is cleared first, so after this loop only products listed by the server
        // have the flag set.
        for (int i = 0; i < ProductInfo.countVisible(); ++i)
        {
            items[i].setExpired(false);
        }

        for (Iterator iter = registeredComponents.iterator(); iter.hasNext();)
        {
            String lineItem = (String)iter.next();
            // An entry "id,1" gives altKey true; "id" alone or "id,0" gives false, since only a
            // second part equal to "1" counts.
            String[] splitNums = lineItem.split(LIST_SEPARATOR);

            String num = splitNums[0];

            TrialRecord tr = null;

            // Ids with no ProductInfo are skipped without error.
            ProductInfo pinfo = ProductInfo.findById(num);

            if (pinfo != null)
            {
                int index = pinfo.getCode();
                tr = items[index];
            }

            if (tr != null)
            {
                boolean altKey = false;
                
                if (splitNums.length > 1)
                {
                    String altKeyNum = splitNums[1];
                    altKey = altKeyNum.equals("1") ? true : false;
                }

                tr.setExpired(true);
                tr.setAltKey(altKey);
            }
        }

        // Records the successful confirmation in memory before saving, which is what the
        // thirty-day test in the web check thread compares against.
        lastCheckTime = System.currentTimeMillis();
        saveRegistration();
    }

    /**
     * Builds a parameter list which can be sent to the server to test for
     * registration, in the form:
     *
     *  <CODE>registered_components=id|*|id...&amp;check_reg=true</CODE>
     *
     * listing the ids of the registered products.
     */
    public static String buildRegistrationQuery()
    {
        int productNum = 0;
        StringBuffer buffer = new StringBuffer("registered_components=");
        // numberUsed puts the "|*|" separator only between ids: two registered products give
        // "registered_components=A|*|B&check_reg=true", none gives
        // "registered_components=&check_reg=true".
        boolean numberUsed = false;

        if (isRegistered("LP Digital Studio V5"))
        {
            buffer.append(ProductInfo.findByName("LP Digital Studio V5").getId());
            numberUsed = true;
        }

        if (isRegistered("LP Album Designer"))
        {
            if (numberUsed) buffer.append("|*|");
            buffer.append(ProductInfo.findByName("LP Album Designer").getId());
            numberUsed = true;
        }

        if (isRegistered("LP Template Designer"))
        {
            if (numberUsed) buffer.append("|*|");
            buffer.append(ProductInfo.findByName("LP Template Designer").getId());
            numberUsed = true;
        }

        if (isRegistered("LP Production Studio"))
        {
            if (numberUsed) buffer.append("|*|");
            buffer.append(ProductInfo.findByName("LP Production Studio").getId());
            numberUsed = true;
        }

        if (isRegistered("LP Projection Studio"))
        {
            if (numberUsed) buffer.append("|*|");
            buffer.append(ProductInfo.findByName("LP Projection Studio").getId());
            numberUsed = true;
        }

        if (isRegistered("LP Image Aligner"))
        {
            if (numberUsed) buffer.append("|*|");
            buffer.append(ProductInfo.findByName("LP Image Aligner").getId());
            numberUsed = true;
        }

        buffer.append("&check_reg=true");
        return buffer.toString();
    }
    
    /**
     * Builds the prefix saveRegistration writes before a flagged record's key, from an MD5 digest
     * of the photographer id; "@@" remains only when MD5 is not available.
     */
    private static String makeRegistrationMark()
    {
        String regMark = "@@";

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(photographerId.getBytes());

            byte[] data = md.digest();

            regMark = data.toString();
        }
        catch (NoSuchAlgorithmException nsae)
        {
            System.err.println("makeRegistrationMark: " + nsae.toString());
        }

        return regMark;
    }

    /**
     * Returns true if the legacy .config file holds the LPDS V4 key.
     * Also reads the photographer id from that file.
     */
    private static boolean loadLegacyConfig()
    {
        boolean isConfig = false;

        File c = AppSettings.getDataDir();

        if (c != null)
        {
            File f = new File(c, ".config");

            if (f.exists())
            {
                try
                {
                    BufferedReader in = new BufferedReader(new FileReader(f));
                    String regData = in.readLine();
                    int x = -1;

                    if (regData != null)
                    {
                        // The V4 product key may appear anywhere in the first line.
                        x = regData.indexOf(ProductInfo.findByName("LP Digital Studio V4").getKey());

                        if (x > -1) isConfig = true;

                        // pass over 8 lines of data after the mark
                        int i = 0;

                        while ((regData != null) && (i < 8))
                        {
                            regData = in.readLine();
                            ++i;
                        }

                        // Only when eight more lines were read and the last was not null does that
                        // line, the ninth in the file, become the photographer id; a shorter file
                        // leaves the id unchanged. Read errors are ignored, keeping whatever
                        // isConfig already holds.
                        if ((regData != null) && (i == 8))
                        {
                            setPhotographerId(regData);
                        }
                    }
                }
                catch (IOException e) { ; }
            }
        }

        return isConfig;
    }

    /**
     * Known format version strings; saveRegistration always writes VERSION_5_2.
     */
    static final String VERSION_5_0 = "5.0.0";
    static final String VERSION_5_1 = "5.1.0";
    static final String VERSION_5_2 = "5.2.x";

    /**
     * Synchronized so a save from the web check thread and one from another caller cannot
     * interleave inside this method.
     */
    public synchronized static void saveRegistration()
    {
        Random rnd = new Random();
        String version = VERSION_5_2;
        String pid = getPhotographerId();
        Document doc = null;

        try
        {
            // If no parser can be configured, doc stays null and nothing is written.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.newDocument();

            Element root = doc.createElement(XmlRegistrationReader.TAG_PRODUCT_INFORMATION);
            doc.appendChild(root);

            root.appendChild(XmlUtils.createElementNode(doc, XmlRegistrationReader.TAG_VERSION, version));
            root.appendChild(XmlUtils.createElementNode(doc, XmlRegistrationReader.TAG_PHOTOGRAPHER_ID, pid));
            // The stamp is the save time, not lastCheckTime; loadRegistration reads it back as
            // lastCheckTime.
            root.appendChild(XmlUtils.createElementNode(doc, XmlRegistrationReader.TAG_VERIFICATION, System.currentTimeMillis() + ""));
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }

        if (doc != null)
        {
            Element mainLine = null;
            Element secondLine = null;
            Element ex1 = null;
            Element ex2 = null;
            Element ex3 = null;
            List elements = new ArrayList();
            List result = null;

            Element root = doc.getDocumentElement();

            for (int i = 0; i < items.length; ++i)
            {
                TrialRecord tr = items[i];

                ProductInfo pinfo = ProductInfo.findByCode(i);

                String first, second, third, stamp;

                // A record with the flag set stores mark, key and token plus a fresh slot number
                // that passes isValidSlot; any other record stores "::", the product salt and its
                // own value.
                if (tr.expired == true)
                {
                    first = makeRegistrationMark();
                    second = pinfo.getKey();
                    third = pinfo.getToken();
                    stamp = XmlRegistrationReader.newAttributeSlot() + "";
                }
                else
                {
                    first = "::";
                    second = pinfo.getSalt();
                    third = "";
                    stamp = tr.value;
                }

                Element main = XmlUtils.createElementNode(doc, XmlRegistrationReader.TAG_MAIN_LINE, first + second + third);
                // Each of the record's three elements carries the record index hidden by
                // makeAttributeValue, which is how readItems regroups them whatever their order in
                // the file.
                main.setAttribute(XmlRegistrationReader.ATTR_AT, XmlRegistrationReader.makeAttributeValue(i) + "");
                elements.add(main);
                
                Element second_line = XmlUtils.createElementNode(doc, XmlRegistrationReader.TAG_SECOND_LINE, stamp);
                second_line.setAttribute(XmlRegistrationReader.ATTR_AT, XmlRegistrationReader.makeAttributeValue(i) + "");
                elements.add(second_line);
                
                Element connection = XmlUtils.createElementNode(doc, XmlRegistrationReader.TAG_CONNECTION, tr.getKey());
                connection.setAttribute(XmlRegistrationReader.ATTR_AT, XmlRegistrationReader.makeAttributeValue(i) + "");
                elements.add(connection);
            }

            // shuffle the items just a bit...
            {
                result = new ArrayList();
                int size = elements.size();

                // Each pass takes a random remaining element and follows it with a filler, e.g. 6
                // products give 18 elements and 36 children, plus 0 or 1 extra filler at the end.
                for (int i = 0; i < size; ++i)
                {
                    int num = rnd.nextInt(elements.size());
                    
                    result.add(elements.get(num));
                    elements.remove(num);

                    result.add(XmlRegistrationReader.createFillerElement(doc));
                }

                int moreFillers = rnd.nextInt(2);
                
                for (int i = 0; i < moreFillers; ++i)
                {
                    result.add(XmlRegistrationReader.createFillerElement(doc));
                }
            }

            for (Iterator j = result.iterator(); j.hasNext();)
            {
                Element el = (Element)j.next();
                root.appendChild(el);
            }

            // write the document while holding the file lock
            File productFile = getDefaultProductFile();
            // A failed lock is only logged and the write continues; unlock runs in the finally
            // block either way.
            FileLockManager fileLockManager = new FileLockManager(new SimpleFileStore(), productFile);

            try
            {
                try
                {
                    fileLockManager.lock(true);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }

                OutputStream out = new FileOutputStream(productFile);
                ((XmlDocument)doc).write(out);
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                fileLockManager.unlock();
            }
        }
    }

    /**
     * Returns the live array, not a copy, so changes made by callers change the stored state.
     */
    static TrialRecord[] getItems()
    {
        return items;
    }

    /**
     * Shows a dialog only when this product has not been warned this run, has 10 or fewer days
     * left and is not registered; otherwise returns true. Choosing "Register Now" opens the
     * registration dialog and returns false; the other choice, or closing the dialog, returns true
     * while days remain and false once expired.
     */
    public static boolean checkAlbumDesignerTrial(Component c)
    {
        String message;
        String cancel =  "Continue";
        int daysRem = getDaysRemaining("LP Album Designer");
        boolean proceed = true;

        if (!albumWarned &&
            daysRem <= WARNING_DAYS &&
            !isRegistered("LP Album Designer"))
        {
            if (daysRem > 0)
            {
                // The flag is set only while days remain, so an expired trial prompts on every
                // call, e.g. daysRem 4 warns once per run but daysRem 0 warns each time.
                albumWarned = true;        // warn only once while days remain
            }

            message = "<html>" + "Please Note: You have " + String.valueOf(daysRem) + " days left of the demonstration period for " +
                                "Album Builder" + " <p>" + "before it must be registered.";

            if (daysRem <= 0)
            {
                message = "<html>Please Note: The demonstration period for Album Builder has expired. <p>" +
                          "If you wish to continue using this product, please register now.";
            }

            if (daysRem <= 0)
            {
                cancel = "Cancel";
                proceed = false;
            }

            Object[] options = {"Register Now", cancel};

            String title = "Registration";
            int n = JOptionPane.showOptionDialog(c, message, title,
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null,
                                                 options,
                                                 options[0]);

            if (n == 0)
            {
                RegistrationDialog rd = new RegistrationDialog(ImageMain.instance, true);
                return false;
            }
            else
            {
               return proceed;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Same rules as checkAlbumDesignerTrial, using the template designer's record and its own
     * warned flag.
     */
    public static boolean checkTemplateDesignerTrial(Component c)
    {
        String message;
        String cancel =  "Continue";
        int daysRem = getDaysRemaining("LP Template Designer");
        boolean proceed = true;

        if (!templateWarned &&
            daysRem <= WARNING_DAYS &&
            !isRegistered("LP Template Designer"))
        {
            if (daysRem > 0)
            {
                templateWarned = true;        // warn only once while days remain
            }

            message = "<html>" + "Please Note: You have " + String.valueOf(daysRem) + " days left of the demonstration period for " +
                                "Composite Designer" + " <p>" + "before it must be registered.";

            if (daysRem <= 0)
            {
                message = "<html>Please Note: The demonstration period for Composite Designer has expired. <p>" +
                          "If you wish to continue using this product, please register now.";
            }

            if (daysRem <= 0)
            {
                cancel = "Cancel";
                proceed = false;
            }

            Object[] options = {"Register Now", cancel};

            String title = "Registration";
            int n = JOptionPane.showOptionDialog(c, message, title,
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null,
                                                 options,
                                                 options[0]);

            if (n == 0)
            {
                RegistrationDialog rd = new RegistrationDialog(ImageMain.instance, true);
                return false;
            }
            else
            {
               return proceed;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Same rules as checkAlbumDesignerTrial, using the production studio's record and its own
     * warned flag.
     */
    public static boolean checkProductionStudioTrial(Component c)
    {
        String message;
        String cancel =  "Continue";
        int daysRem = getDaysRemaining("LP Production Studio");
        boolean proceed = true;

        if (!productionWarned &&
            daysRem <= WARNING_DAYS &&
            !isRegistered("LP Production Studio"))
        {
            if (daysRem > 0)
            {
                productionWarned = true;        // warn only once while days remain
            }

            message = "<html>" + "Please Note: You have " + String.valueOf(daysRem) + " days left of the demonstration period for " +
                                "Production Studio" + " <p>" + "before it must be registered.";

            if (daysRem <= 0)
            {
                message = "<html>Please Note: The demostration period for Production Studio has expired. <p>" +
                          "If you wish to continue using this product, please register now.";
            }

            if (daysRem <= 0)
            {
                cancel = "Cancel";
                proceed = false;
            }

            Object[] options = {"Register Now", cancel};

            String title = "Registration";
            int n = JOptionPane.showOptionDialog(c, message, title,
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null,
                                                 options,
                                                 options[0]);

            if (n == 0)
            {
                RegistrationDialog rd = new RegistrationDialog(ImageMain.instance, true);
                return false;
            }
            else
            {
               return proceed;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Same rules as checkAlbumDesignerTrial, using the projection studio's record and its own
     * warned flag; here the message is chosen by an if/else instead of being overwritten.
     */
    public static boolean checkProjectionStudioTrial(Component c)
    {
        String message;
        String cancel =  "Continue";
        int daysRem = getDaysRemaining("LP Projection Studio");
        boolean proceed = true;

        if (!projectionWarned &&
            daysRem <= WARNING_DAYS &&
            !isRegistered("LP Projection Studio"))
        {
            if (daysRem > 0)
            {
                projectionWarned = true;        // warn only once while days remain

                message = "<html>" + "Please Note: You have " + String.valueOf(daysRem) + " days left of the demonstration period for " +
                                    "Projection Sales" + " <p>" + "before it must be registered.";
            }
            else
            {
                message = "<html>Please Note: The demo version of the Projection Sales tool has expired. <p>" +
                          "If you wish to continue using it, please register it now.";
            }

            if (daysRem <= 0)
            {
                cancel = "Cancel";
                proceed = false;
            }

            Object[] options = {"Register Now", cancel};

            String title = "Registration";
            int n = JOptionPane.showOptionDialog(c, message, title,
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null,
                                                 options,
                                                 options[0]);

            if (n == 0)
            {
                RegistrationDialog rd = new RegistrationDialog(ImageMain.instance, true);
                return false;
            }
            else
            {
               return proceed;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Same rules as checkProjectionStudioTrial, using the image aligner's record and its own
     * warned flag.
     */
    public static boolean checkImageAlignerTrial(Component c)
    {
        String message;
        String cancel =  "Continue";
        int daysRem = getDaysRemaining("LP Image Aligner");
        boolean proceed = true;

        if (!alignerWarned &&
            daysRem <= WARNING_DAYS &&
            !isRegistered("LP Image Aligner"))
        {
            if (daysRem > 0)
            {
                alignerWarned = true;        // warn only once while days remain

                message = "<html>" + "Please Note: You have " + String.valueOf(daysRem) + " days left of the demonstration period for " +
                                    "Image Aligner" + " <p>" + "before it must be registered.";
            }
            else
            {
                message = "<html>Please Note: The demo version of the Image Aligner tool has expired. <p>" +
                          "If you wish to continue using it, please register it now.";
            }

            if (daysRem <= 0)
            {
                cancel = "Cancel";
                proceed = false;
            }

            Object[] options = {"Register Now", cancel};

            String title = "Registration";
            int n = JOptionPane.showOptionDialog(c, message, title,
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null,
                                                 options,
                                                 options[0]);

            if (n == 0)
            {
                RegistrationDialog rd = new RegistrationDialog(ImageMain.instance, true);
                return false;
            }
            else
            {
               return proceed;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * The argument is a product name, looked up by name, not an id; the answer is the daysLeft of
     * the record at that product's code.
     */
    public static int getDaysRemaining(String key)
    {
        ProductInfo pinfo = ProductInfo.findByName(key);
        return items[pinfo.getCode()].daysLeft;
    }

    /**
     * Reports the record's expired flag, which applyRegisteredComponents sets for each product the
     * server lists.
     */
    public static boolean isRegistered(String key)
    {
        ProductInfo pinfo = ProductInfo.findByName(key);
        return items[pinfo.getCode()].expired;
    }

    /**
     * Uses the same 10-day limit as the trial checks but ignores the warned flag, so it gives the
     * same answer on every call.
     */
    public static boolean needsAlbumRegistration()
    {
        return !isRegistered("LP Album Designer") && getDaysRemaining("LP Album Designer") <= 10;
    }

    /**
     * Returns an XML document which looks like the following:
     *
     * <CODE>
     * <?xml version='1.0'?>
     *
     * <RegistrationData>
     *  <RegistrationInfo key='test'>value</RegistrationInfo>
     * ...
     * </RegistrationData>
     * </CODE>
     */
    private static Document buildRegistrationDocument()
    {
        // With no id, null is returned and updateTrialPeriods sends nothing.
        if ((getPhotographerId() == null) ||
            ("".equals(getPhotographerId())))
        {
            return null;
        }

        Document doc = null;

        try
        {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = db.newDocument();
        }
        catch (ParserConfigurationException pce)
        {
            System.err.println("Error saving user preferences");
            pce.printStackTrace();
        }

        Element rootNode = doc.createElement("RegistrationData");
        doc.appendChild(rootNode);

        // The first entry always carries the photographer id under the key PhotographerID,
        // followed by one entry per visible product keyed by product id.
        Element n = (Element)rootNode.appendChild(XmlUtils.createElementNode(doc, "RegistrationInfo", getPhotographerId()));
        n.setAttribute("key", "PhotographerID");

        for (int i = 0; i < ProductInfo.countVisible(); ++i)
        {
            ProductInfo pinfo = ProductInfo.findByCode(i);
            String value = items[i].getValue();

            // send -1 if the record is marked expired
            if (items[i].expired == true) value = "-1";

            n = (Element)rootNode.appendChild(XmlUtils.createElementNode(doc, "RegistrationInfo", value));
            n.setAttribute("key", pinfo.getId());
        }

        return doc;
    }

    // the number of days to start prepare the user for expiration
    private static final int WARNING_DAYS = 10;
    /**
     * MILLIS_PER_DAY is 1000*60*60*24 = 86,400,000, which still fits in an int.
     */
    static final int TRIAL_DAYS = 30;
    static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    // Registration complete flags
    public static final int STATE_UNREGISTERED = 0;
    public static final int STATE_TRIAL = 1;
    public static final int STATE_REGISTERED = 2;
    public static final int STATE_EXPIRED = 3;
    public static final int STATE_OFFLINE = 4;
    public static final int STATE_ERROR = 5;

    /**
     * Milliseconds of the last confirmed check: loaded from the verification stamp, set by
     * applyRegisteredComponents and read by the web check thread.
     */
    private static long lastCheckTime;

    final static String REGISTRATION_KEY_ONE = "REGISTRATION_KEY_ONE_PLACEHOLDER";
    final static String REGISTRATION_KEY_TWO = "REGISTRATION_KEY_TWO_PLACEHOLDER";

    private static String photographerId;

    /** Query sent to web server to gain updated trial periods. */
    private static final String TRIAL_PERIODS_QUERY = "check_online_product_trial_periods";

    private static final long TRIAL_DAYS_LONG = 30;    // 30 days
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;    // the number of milliseconds that constitute a day
    /**
     * 30 * 86,400,000 = 2,592,000,000, larger than Integer.MAX_VALUE; TRIAL_DAYS_LONG being long
     * makes the product be computed in long.
     */
    private static final long THIRTY_DAYS_MILLIS = TRIAL_DAYS_LONG * ONE_DAY_MILLIS;   // the number of milliseconds that constitute 30 days

    private static final String PRODUCT_CONFIG_FILE = "product.config";
    private static final String PRODUCT_510_CONFIG_FILE = "product510.config";
    private static final String PRODUCT_XML_FILE = "product.xml";

    /**
     * One record per visible product, indexed by ProductInfo code; null until loadRegistration
     * runs.
     */
    private static TrialRecord[] items;

    static long getLastCheckTime()
    {
        return lastCheckTime;
    }

    /**
     * One warned flag per product; they live for the whole process, and nothing in this class
     * clears them.
     */
    private static boolean albumWarned = false;
    private static boolean templateWarned = false;
    private static boolean productionWarned = false;
    private static boolean projectionWarned = false;
    private static boolean alignerWarned = false;

} // end of class
