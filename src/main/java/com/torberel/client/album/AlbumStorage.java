/*
 * Keeps album data on disk under the project directory's Albums folder and tells registered
 * listeners when album name files are saved or deleted. Each album's preferences go to an XML file
 * in a folder named after its ID, and its name goes to a small file in Albums/AlbumNames. Plain
 * key=value files, line files and small XML lists of orders and images are written and read back
 * through matching pairs of methods, so each writer's format must stay in step with its reader.
 * The SAX handler classes fill their maps as parse events arrive and hand them out afterwards
 * through getters.
 */
package com.torberel.client.album;

import com.torberel.client.ImageProject;
import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes album preferences, album name files and the order lists.
 */
public class AlbumStorage {
  /**
   * One static list shared by every caller in the program; listeners are called in the order they
   * were added, and one added twice is called twice.
   */
  private static ArrayList listeners = new ArrayList();

  /**
   * Callback pair fired with the album ID or name passed to the notify methods below, on the
   * thread that performed the save or delete.
   */
  public interface AlbumListModified {
    void onAlbumSaved(String albumID);

    void onAlbumDeleted(String albumID);
  }

  ;

  /**
   * A listener must not add or remove listeners from inside its callback: changing the list during
   * this iteration makes the iterator throw ConcurrentModificationException.
   */
  public static void notifyAlbumSaved(String albumID) {
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      ((AlbumListModified) i.next()).onAlbumSaved(albumID);
    }
  }

  public static void notifyAlbumDeleted(String albumID) {
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      ((AlbumListModified) i.next()).onAlbumDeleted(albumID);
    }
  }

  public static void addListener(AlbumListModified listener) {
    listeners.add(listener);
  }

  /**
   * ArrayList.remove drops only the first matching entry, so a listener added twice stays
   * registered once.
   */
  public static void removeListener(AlbumListModified listener) {
    listeners.remove(listener);
  }

  public static boolean hasListener(AlbumListModified listener) {
    return listeners.contains(listener);
  }

  /**
   * Root tag of the document built by buildAlbumDocument; loadAlbumPreferences looks elements up
   * by name and does not check this tag.
   */
  private static final String preferencesRootTag = "AlbumPreferences";

  public static final String imageElement = "image";
  public static final String sizeAttribute = "size";

  /**
   * returns the album file, creating its directory if needed
   */
  public static File albumFile(ImageProject page, String albumID) {
    // The path is <projectDir>/Albums/<albumID>/<albumID>.album, so an ID of "42" gives
    // Albums/42/42.album.
    File file = new File(page.getProjectDir() + File.separator + "Albums" + File.separator + albumID, albumID + ".album");

    // this is stored within a directory so make the parents if there are no parents
    if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }

    return file;
  }


  /**
   * saves the album preferences into the album file
   */
  public static boolean saveAlbum(ImageProject page, String albumName, Map albumDataMap) {
    try {
      // Any failure, including a ClassCastException from a map value of the wrong type, lands in
      // the catch below, shows a dialog and returns false.
      Document albumDoc = buildAlbumDocument(albumDataMap);

      // The file is chosen by the "AlbumID" entry in the map, not by the albumName argument.
      File f = albumFile(page, (String) albumDataMap.get("AlbumID"));
      if (f == null) {
        return false;
      }

      OutputStream os = new FileOutputStream(f);
      ((XmlDocument) albumDoc).write(os);
      os.flush();
      os.close();

      return true;

    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, " There has been an error " + e);
      e.printStackTrace();
    }

    return false;
  }

  /**
   * This gets all the data ready for writing to the xml file
   *
   * @throws javax.xml.parsers.ParserConfigurationException
   */
  public static Document buildAlbumDocument(Map albumData) throws ParserConfigurationException {
    // A fresh factory and builder on each call, so nothing is shared between calls.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.newDocument();
    Element rootElement = doc.createElement(preferencesRootTag);

    // Each element's tag matches its map key one for one, and loadAlbumPreferences reads the same
    // tags back into the same keys; a new field needs a line in both methods. Every value must be
    // a String except "OrderNumber", which must be an Integer, or the cast throws
    // ClassCastException.
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumID", (String) albumData.get("AlbumID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumNameID", (String) albumData.get("AlbumNameID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumNotesID", (String) albumData.get("AlbumNotesID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumCompanyID", (String) albumData.get("AlbumCompanyID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumDesignID", (String) albumData.get("AlbumDesignID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumDirectory", (String) albumData.get("AlbumDirectory")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumSizeID", (String) albumData.get("AlbumSizeID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "CoverMaterialID", (String) albumData.get("CoverMaterialID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "CoverColorID", (String) albumData.get("CoverColorID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "CoverBorderID", (String) albumData.get("CoverBorderID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "CoverImprintingColorID", (String) albumData.get("CoverImprintingColorID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "InsertColorID", (String) albumData.get("InsertColorID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "CoverTitleID", (String) albumData.get("CoverTitleID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "CoverText1ID", (String) albumData.get("CoverText1ID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "CoverText2ID", (String) albumData.get("CoverText2ID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "SpineTitleID", (String) albumData.get("SpineTitleID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumVolumeID", (String) albumData.get("AlbumVolumeID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "AlbumAssemblyID", (String) albumData.get("AlbumAssemblyID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "StudioImprintsID", (String) albumData.get("StudioImprintsID")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "NotesToAlbumCompanyID", (String) albumData.get("NotesToAlbumCompanyID")));
    // Uses the Integer form of createElementNode; the value is parsed back with new Integer when
    // loaded.
    rootElement.appendChild(XmlUtils.createElementNode(doc, "OrderNumber", (Integer) albumData.get("OrderNumber")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "album-liner-color", (String) albumData.get("album-liner-color")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "cover-imprinting-color", (String) albumData.get("cover-imprinting-color")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "cover-imprinting-type", (String) albumData.get("cover-imprinting-type")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "imprinting-one", (String) albumData.get("imprinting-one")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "imprinting-two", (String) albumData.get("imprinting-two")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "monogram", (String) albumData.get("monogram")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "monogram-size", (String) albumData.get("monogram-size")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "studio-logo", (String) albumData.get("studio-logo")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "coat", (String) albumData.get("coat")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "slip-case", (String) albumData.get("slip-case")));
    rootElement.appendChild(XmlUtils.createElementNode(doc, "album-hosting-id", (String) albumData.get("album-hosting-id")));


    // The root is attached only after all children are added, so the document has a single root
    // holding every field.
    doc.appendChild(rootElement);
    return doc;
  } // end build document



  /**
   * Returns a Map of the album preferences read from the given file
   */
  public static Map loadAlbumPreferences(File file) {
    // If the file cannot be parsed, the map stays empty rather than null, and callers see no keys
    // at all.
    Map map = new HashMap();

    Document doc = null;
    try {
      doc = XmlUtils.parseXml(file);
    } catch (Exception e) {
      System.err.println("Invalid systems prefs xml file!: " + file.getAbsolutePath() + " " + e);
    }

    if (doc != null) {
      // Each value is whatever XmlUtils.getElementText returns for that tag in the document.
      map.put("AlbumID", XmlUtils.getElementText(doc, "AlbumID"));
      map.put("AlbumNameID", XmlUtils.getElementText(doc, "AlbumNameID"));
      map.put("AlbumNotesID", XmlUtils.getElementText(doc, "AlbumNotesID"));
      map.put("AlbumCompanyID", XmlUtils.getElementText(doc, "AlbumCompanyID"));
      map.put("AlbumDesignID", XmlUtils.getElementText(doc, "AlbumDesignID"));
      map.put("AlbumDirectory", XmlUtils.getElementText(doc, "AlbumDirectory"));
      map.put("AlbumSizeID", XmlUtils.getElementText(doc, "AlbumSizeID"));
      map.put("CoverMaterialID", XmlUtils.getElementText(doc, "CoverMaterialID"));
      map.put("CoverColorID", XmlUtils.getElementText(doc, "CoverColorID"));
      map.put("CoverBorderID", XmlUtils.getElementText(doc, "CoverBorderID"));
      map.put("CoverImprintingColorID", XmlUtils.getElementText(doc, "CoverImprintingColorID"));
      map.put("InsertColorID", XmlUtils.getElementText(doc, "InsertColorID"));
      map.put("CoverTitleID", XmlUtils.getElementText(doc, "CoverTitleID"));
      map.put("CoverText1ID", XmlUtils.getElementText(doc, "CoverText1ID"));
      map.put("CoverText2ID", XmlUtils.getElementText(doc, "CoverText2ID"));
      map.put("SpineTitleID", XmlUtils.getElementText(doc, "SpineTitleID"));
      map.put("AlbumVolumeID", XmlUtils.getElementText(doc, "AlbumVolumeID"));
      map.put("AlbumAssemblyID", XmlUtils.getElementText(doc, "AlbumAssemblyID"));
      map.put("StudioImprintsID", XmlUtils.getElementText(doc, "StudioImprintsID"));
      map.put("NotesToAlbumCompanyID", XmlUtils.getElementText(doc, "NotesToAlbumCompanyID"));
      // new Integer throws NumberFormatException when the text is not a decimal integer; that
      // exception is not caught here and reaches the caller.
      map.put("OrderNumber", new Integer(XmlUtils.getElementText(doc, "OrderNumber")));

      map.put("album-liner-color", XmlUtils.getElementText(doc, "album-liner-color"));
      map.put("cover-imprinting-color", XmlUtils.getElementText(doc, "cover-imprinting-color"));
      map.put("cover-imprinting-type", XmlUtils.getElementText(doc, "cover-imprinting-type"));
      map.put("imprinting-one", XmlUtils.getElementText(doc, "imprinting-one"));
      map.put("imprinting-two", XmlUtils.getElementText(doc, "imprinting-two"));
      map.put("monogram", XmlUtils.getElementText(doc, "monogram"));
      map.put("monogram-size", XmlUtils.getElementText(doc, "monogram-size"));
      map.put("studio-logo", XmlUtils.getElementText(doc, "studio-logo"));
      map.put("coat", XmlUtils.getElementText(doc, "coat"));
      map.put("slip-case", XmlUtils.getElementText(doc, "slip-case"));
      map.put("album-hosting-id", XmlUtils.getElementText(doc, "album-hosting-id"));
    }

    return map;
  }


  /**
   * The writers use these names, while the SAX handlers compare against the literal strings
   * "image", "size", "qty" and "name"; changing a constant here alone would make saved files
   * unreadable by those handlers.
   */
  public final static String tag = "image";
  public final static String sizeTag = "size";
  public static final String qtyAttribute = "qty";
  public static final String nameAttribute = "name";

  /**
   * loads the album names; returns the list of names and a table from each name to its album file
   */
  public static Object[] loadAlbumNames(ImageProject page) {
    // The name list keeps every entry, including duplicates, while the table keeps only the last
    // file for a repeated name.
    ArrayList names = new ArrayList();
    Hashtable namePathMap = new Hashtable();

    File albumNamesFile = new File(page.getProjectDir().toString() + File.separator + "Albums" + File.separator + "AlbumNames");

    // listFiles returns null when AlbumNames does not exist or is not a directory, and that case
    // gives two empty containers.
    File[] name_files = albumNamesFile.listFiles();
    if(name_files == null){
      return new Object[]{new ArrayList(), new Hashtable()};
    }

    List nameFiles = Arrays.asList(name_files);
    // Reverses the order listFiles gave, which the File API does not fix, so the list order
    // follows the platform's listing.
    Collections.reverse(nameFiles);

    for (Iterator iterator = nameFiles.iterator(); iterator.hasNext();) {
      File file = (File) iterator.next();
      try {

        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        // Only the first line counts; saveAlbumName fills it with its albumId argument, and an
        // empty file gives null.
        String name = br.readLine();

        names.add(name);

        // getParent strips "AlbumNames", so a name file called "abc" maps to
        // <projectDir>/Albums/abc/abc.
        namePathMap.put(name, new File(albumNamesFile.getParent() + File.separator + file.getName(), file.getName()));

        br.close();
        fr.close();

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return new Object[]{names, namePathMap};
  }

  public static void saveAlbumName(String albumName, String albumId, ImageProject page) {
    try {
      File nameDirectory = new File(page.getProjectDir().toString() + File.separator + "Albums" + File.separator + "AlbumNames");

      if (!nameDirectory.exists()) {
        nameDirectory.mkdirs();
      }

      // The album name itself is the file name, so a name with path separators or characters the
      // file system rejects makes FileWriter throw.
      File nameFile = new File(nameDirectory, albumName);

      FileWriter fw = new FileWriter(nameFile);
      PrintWriter pw = new PrintWriter(fw);

      // The file holds just the ID and a line separator; loadAlbumNames reads this first line
      // back.
      pw.println(albumId);

      pw.close();
      fw.close();

      // Listeners are told only after the write finished; any IOException is swallowed silently,
      // leaving listeners unnotified and the caller uninformed.
      notifyAlbumSaved(albumId);

    } catch (IOException e) {
    }
  }

  public static void replaceAlbumName(String previousName, String changedName, ImageProject page) {
    try {
      File nameDirectory = new File(page.getProjectDir().toString() + File.separator + "Albums" + File.separator + "AlbumNames");

      if (!nameDirectory.exists()) {
        nameDirectory.mkdirs();
      }

      // The file keeps the previous name as its file name and gets changedName as its single line.
      File nameFile = new File(nameDirectory, previousName);

      FileUtils.deleteFile(nameFile);

      FileWriter fw = new FileWriter(nameFile);
      PrintWriter pw = new PrintWriter(fw);

      pw.println(changedName);

      pw.close();
      fw.close();

      // Listeners receive changedName, and as in saveAlbumName an IOException skips this
      // notification silently.
      notifyAlbumSaved(changedName);

    } catch (IOException e) {
    }
  }


  /**
   * deletes the file with the name of the album on it and fires notification to any listeners
   * that we deleted an album
   */
  public static boolean deleteAlbumName(File nameDirectory, String fileName, String albumName) {
    // nameDirectory is taken as the project directory, so the deleted file is
    // <nameDirectory>/Albums/AlbumNames/<fileName>.
    boolean success = FileUtils.deleteFile(new File(nameDirectory.getAbsolutePath() + File.separator + "Albums" + File.separator + "AlbumNames", fileName));
    // No notification when the delete fails or no album name is given.
    if (success && albumName != null) {
      notifyAlbumDeleted(albumName);
    }
    return success;
  }

  /**
   * Writes the map to a file.
   */
  public static void writeKeyValueFile(Map map, File file) {
    // A null map writes nothing and leaves any existing file untouched; otherwise the file is
    // overwritten.
    if (map == null) {
      return;
    }

    try {
      FileWriter fw = new FileWriter(file);

      for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        // String.valueOf turns a null key or value into the text "null"; order follows the map's
        // iteration order. Values holding "=" or line breaks do not read back unchanged through
        // readIntKeyMapFile or readStringMapFile.
        fw.write(String.valueOf(entry.getKey()) + "=" + String.valueOf(entry.getValue()) + AppSettings.LINE_SEPARATOR);
      }

      fw.flush();
      fw.close();
    } catch (IOException e) {
      System.err.println("THERE WAS AN ERROR WRITING OUT THE DEFUALT MATS! " + e);
    }
  }

  /**
   * loads the keyvalue files into an Integer keyed map
   */
  public static Map readIntKeyMapFile(File file) {
    // Null for a null or missing file, but an empty map for an empty file, so callers can tell the
    // two apart.
    if (file == null) {
      return null;
    }

    if (!file.exists()) {
      return null;
    }

    Map map = new HashMap();
    try {
      // read the mats file
      FileReader freader = new FileReader(file);
      BufferedReader mats = new BufferedReader(freader);

      String l = mats.readLine();

      while (l != null) {
        // Each line must look like key=value with an integer key. StringTokenizer skips empty
        // tokens and keeps only the first two, so "3=a=b" gives 3 -> "a" and "3==a" gives 3 ->
        // "a". A blank line, a line without '=' or a non-numeric key is skipped.
        StringTokenizer st = new StringTokenizer(l, "=");
        try {
          // toString on the token is a no-op; the value stays the second "="-separated token.
          map.put(new Integer(st.nextToken()), st.nextToken().toString());
        } catch (RuntimeException e) {
          System.err.println("Skipping unreadable line in " + file + ": " + l);
        }
        l = mats.readLine();
      }

      mats.close();
      freader.close();

    } catch (IOException e) {
      // On a read error the entries read so far are still returned.
      System.err.println("THERE WAS AN ERROR READING IN THE DEFAULT MAT FILE! " + e);
    }

    return map;
  }

  /**
   * writes an array of lines into the file
   */
  public static void writeLinesFile(ArrayList lines, File file) {
    // A null list writes nothing; each element must be a String or the cast throws
    // ClassCastException, and a null element is written as "null".
    if (lines == null) {
      return;
    }

    try {
      FileWriter fw = new FileWriter(file);

      for (Iterator i = lines.iterator(); i.hasNext();) {
        String line = (String) i.next();
        fw.write(line + AppSettings.LINE_SEPARATOR);
      }

      fw.flush();
      fw.close();
    } catch (IOException e) {
      System.err.println("THERE WAS AN ERROR WRITING OUT THE DEFUALT MATS! " + e);
    }
  }


  /**
   * Reads in the file and returns an array of lines
   */
  public static ArrayList readLinesFile(File file) {
    // Null for a null or missing file, an empty list for an empty one; readLinesFile returns lines
    // without their separators, so a list written by writeLinesFile comes back equal.
    if (file == null) {
      return null;
    }

    if (!file.exists()) {
      return null;
    }

    ArrayList lines = new ArrayList();
    try {
      // read the mats file
      FileReader freader = new FileReader(file);
      BufferedReader mats = new BufferedReader(freader);

      String l = mats.readLine();

      while (l != null) {
        lines.add(l);
        l = mats.readLine();
      }

      mats.close();
      freader.close();

    } catch (IOException e) {
      System.err.println("THERE WAS AN ERROR READING IN THE DEFAULT MAT FILE! " + e);
    }

    return lines;
  }

  /**
   * Reads the XML written by writeUncorrelatedOrders into a map from each image element's text to
   * its size attribute.
   */
  public static class OpenUncorrelatedOrders extends DefaultHandler {
    private StringBuffer textBuffer = new StringBuffer();
    private SAXParser parser = null;
    private Map orders = new HashMap();
    /**
     * Set by an image start tag and cleared after every end tag, so text outside an image gets "".
     */
    private String currentSize = "";


    /**
     * Parsing happens inside the constructor, so getOrders is ready as soon as the object exists;
     * a parser error is only printed and leaves whatever entries were stored before it.
     */
    public OpenUncorrelatedOrders(File file) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      try {
        parser = factory.newSAXParser();
        parseFile(file);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }


    public Map getOrders() {
      return orders;
    }


    public void parseFile(File file) {
      try {
        parser.parse(file, this);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }


    public void characters(char c[], int start, int length) {
      // SAX may deliver one element's text in several calls, so it is gathered here and consumed
      // at the end tag.
      textBuffer.append(c, start, length);
    }


    public void startElement(String uri, String local, String name, Attributes attrs) throws SAXException {

      if ("image".equals(name)) {
        currentSize = attrs.getValue("size");
      }
    }


    public void endElement(String uri, String local, String name) throws SAXException {
      // Every closing tag adds an entry keyed by the trimmed text collected since the previous end
      // tag, including the root's; writeUncorrelatedOrders skips null or empty keys when saving. A
      // repeated key keeps the last size.
      orders.put(textBuffer.toString().trim(), currentSize);
      // Clearing here keeps text from one element out of the next key.
      textBuffer.setLength(0);
      currentSize = "";
    }

  }

  public static void writeUncorrelatedOrders(Map uncorrelatedOrders, File orderFile) {
    try {
      // Output looks like <UnCorrelatedOrders><image
      // size="8x10">text</image>...</UnCorrelatedOrders>, the shape OpenUncorrelatedOrders reads.
      XmlUtils.SaxOut fileOut = new XmlUtils.SaxOut(orderFile);

      fileOut.startDocument();
      fileOut.startElement("UnCorrelatedOrders", null);
      fileOut.newLine();

      for (Iterator i = uncorrelatedOrders.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();

        // Null or empty keys are left out, as they carry no order text; every value must be a
        // String or the cast throws ClassCastException.
        if (entry.getKey() == null || "".equals((String) entry.getKey())) {
          continue;
        }

        String size = (String) entry.getValue();

        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "size", "size", "", size);

        fileOut.writeElement(tag, attrs, (String) entry.getKey());
      }

      fileOut.endElement("UnCorrelatedOrders");
      fileOut.newLine();
      fileOut.endDocument();
    } catch (IOException e) {
      System.err.println(" there was an error the uncorrelated orders " + e);
    } catch (SAXException e) {
      System.err.println(" there was an error saving the uncorrelated orders " + e);
    }
  }


  /**
   * Flattens an album page XML into a map from element names to their trimmed text, numbering the
   * elements inside each MatImage.
   */
  public static class OpenAlbumPage extends DefaultHandler {
    private int imageCount = 0;
    private boolean inMatImage = false;
    /**
     * Null until parseFile runs; each parseFile call replaces it with a new map, so one handler
     * can be reused across files.
     */
    private Map results = null;

    private StringBuffer textBuffer = new StringBuffer();
    private SAXParser parser = null;

    /**
     * If no parser can be created, parser stays null and parseFile later fails inside its catch,
     * returning an empty map.
     */
    public OpenAlbumPage() {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      try {
        parser = factory.newSAXParser();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public Map getResults() {
      return results;
    }

    public Map parseFile(File file) {
      // Resetting here keeps counts and text from the previous file out of this one.
      results = new HashMap();
      textBuffer.setLength(0);
      imageCount = 0;
      try {
        parser.parse(file, this);
      } catch (Throwable t) {
        t.printStackTrace();
        System.out.println("ERROR IN FILE: " + file);
      }

      return results;
    }


    public void characters(char ch[], int start, int length) {
      textBuffer.append(ch, start, length);
    }


    public void startElement(String uri, String local, String name, Attributes attrs) throws SAXException {
      if ("MatImage".equals(name)) {
        inMatImage = true;
      }
    }


    public void endElement(String uri, String local, String name) throws SAXException {
      // elements inside a MatImage are keyed with the index of that image
      if (inMatImage) {
        // The count is the index of the MatImage being read, so a "Path" in the second MatImage
        // becomes "Path1". The MatImage end tag itself also lands here, as "MatImage0",
        // "MatImage1" and so on. Outside a MatImage, a later element with the same name overwrites
        // an earlier one.
        results.put(name + String.valueOf(imageCount), textBuffer.toString().trim());
      } else {
        results.put(name, textBuffer.toString().trim());
      }

      // The index moves on only after the closing MatImage has stored its key, so all keys of one
      // image share the same number.
      if ("MatImage".equals(name)) {
        imageCount++;
        inMatImage = false;
      }


      // Because the buffer is cleared at every end tag, a parent element's value is only the text
      // after its last child closed.
      textBuffer.setLength(0);
    }

    public void endDocument() {
      // With two MatImage elements this stores "2"; a page without any leaves the key absent
      // instead of storing "0".
      if (imageCount != 0) {
        results.put("NumberOfImages", String.valueOf(imageCount));
      }
    }
  }

  /**
   * Reads the XML written by writeUnorderedImages into a map from image name to a map of size text
   * to Integer quantity.
   */
  public static class OpenUnorderedImages extends DefaultHandler {
    private StringBuffer textBuffer = new StringBuffer();
    private SAXParser parser = null;
    private Map images = new HashMap();
    private Map currentSizes = new HashMap();
    private String currentName = "";
    /**
     * Attributes of the latest non-image start tag are copied here, since the Attributes object
     * given to startElement is only valid during that call.
     */
    AttributesImpl lastAttributes = null;


    public OpenUnorderedImages(File file) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      try {
        parser = factory.newSAXParser();
        parseFile(file);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }


    public Map getImages() {
      return images;
    }


    public void parseFile(File file) {
      try {
        parser.parse(file, this);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }


    public void characters(char c[], int start, int length) {
      textBuffer.append(c, start, length);
    }


    public void startElement(String uri, String local, String name, Attributes attrs) throws SAXException {

      if ("image".equals(name)) {
        currentName = attrs.getValue("name");
      } else {
        // Size elements and the root both land here; a size end tag reads qty from this copy.
        lastAttributes = new AttributesImpl(attrs);
      }
    }


    public void endElement(String uri, String local, String name) throws SAXException {
      if ("size".equals(name)) {
        new Integer(lastAttributes.getValue("qty"));

        for (int i = 0; i < lastAttributes.getLength(); i++) {

        }

        // Maps the trimmed size text to its qty; a missing or non-numeric qty throws
        // NumberFormatException, which stops parsing in parseFile's catch and keeps only the
        // images finished before it.
        currentSizes.put(textBuffer.toString().trim(), Integer.valueOf(lastAttributes.getValue("qty")));
      } else if ("image".equals(name)) {
        // The finished map is stored and a new one started, so images never share a size map.
        images.put(currentName, currentSizes);
        currentSizes = new HashMap();
        currentName = "";

      }

      textBuffer.setLength(0);
    }
  }


  /**
   * Overwrites the file with key=value lines for readStringMapFile; every key and value must be a
   * String or the cast throws ClassCastException, which is not caught here.
   */
  public static void writeStringMapFile(Map uncorrelatedOrders, File orderFile) {
    if (uncorrelatedOrders == null) {
      return;
    }

    try {
      FileWriter fw = new FileWriter(orderFile);

      for (Iterator i = uncorrelatedOrders.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        fw.write((String) entry.getKey() + "=" + (String) entry.getValue() + AppSettings.LINE_SEPARATOR);
      }

      fw.flush();
      fw.close();

    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  public static void writeUnorderedImages(Map orders, File orderFile) {
    try {
      // One attribute set is reused for every element and cleared before each use, so attributes
      // from one element never carry into the next.
      AttributesImpl attrs = new AttributesImpl();

      // Output looks like <UnOrderedImages><image name="a.jpg"><size
      // qty="2">5x7</size></image>...</UnOrderedImages>, the shape OpenUnorderedImages reads. A
      // null map throws NullPointerException, which is not caught.
      XmlUtils.SaxOut fileOut = new XmlUtils.SaxOut(orderFile);

      fileOut.startDocument();
      fileOut.startElement("UnOrderedImages", null);
      fileOut.newLine();

      for (Iterator i = orders.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        attrs.clear();
        attrs.addAttribute("", nameAttribute, nameAttribute, "", (String) entry.getKey());
        fileOut.startElement(tag, attrs);
        fileOut.newLine();

        // Each value must be a Map of size to quantity; String.valueOf lets both keys and
        // quantities be of any type.
        Map sizeMap = (Map) entry.getValue();
        for (Iterator i2 = sizeMap.entrySet().iterator(); i2.hasNext();) {
          Map.Entry entry2 = (Map.Entry) i2.next();
          attrs.clear();
          attrs.addAttribute("", qtyAttribute, qtyAttribute, "", String.valueOf(entry2.getValue()));

          fileOut.writeElement(sizeTag, attrs, String.valueOf(entry2.getKey()));
        }

        fileOut.endElement(tag);
      }

      fileOut.endElement("UnOrderedImages");
      fileOut.newLine();
      fileOut.endDocument();

    } catch (IOException e) {
      System.err.println(" there was an error in outputting the unordered images " + e);
    } catch (SAXException e) {
      System.err.println(" there was an error saving the unordered images " + e);
    }
  }


  /**
   * Never returns null: a missing file gives an empty map, and a read error keeps the entries read
   * so far.
   */
  public static Map readStringMapFile(File file) {
    Map stringMap = new HashMap();

    if (file.exists()) {
      try {
        FileReader freader = new FileReader(file);
        BufferedReader mats = new BufferedReader(freader);

        String l = mats.readLine();

        while (l != null) {
          // Same line format as readIntKeyMapFile with String keys. A blank line or a line without
          // '=' is skipped.
          StringTokenizer st = new StringTokenizer(l, "=");
          try {
            stringMap.put(st.nextToken().toString(), st.nextToken().toString());
          } catch (NoSuchElementException e) {
            System.err.println("Skipping unreadable line in " + file + ": " + l);
          }
          l = mats.readLine();
        }

        mats.close();
        freader.close();

      } catch (IOException e) {
        System.err.println("THERE WAS AN ERROR READING IN THE DO NOT ORDER LIST! " + e);
      }
    }

    return stringMap;
  }

  /**
   * Each line of the file becomes one entry, read back the way writeDoNotOrderList wrote it; a
   * missing file gives an empty list.
   */
  public static ArrayList readDoNotOrderList(ImageProject page) {
    ArrayList donotList = new ArrayList();
    File dontOrderFile = AlbumPanel2.getDoNotOrderFile(page);

    if (dontOrderFile.exists()) {
      try {
        FileReader freader = new FileReader(dontOrderFile);
        BufferedReader mats = new BufferedReader(freader);

        String l = mats.readLine();

        while (l != null) {
          donotList.add(l);
          l = mats.readLine();

        }

        mats.close();
        freader.close();

      } catch (IOException e) {
        System.err.println("THERE WAS AN ERROR READING IN THE DO NOT ORDER LIST! " + e);
      }
    }

    return donotList;
  }

  public static void writeDoNotOrderList(ArrayList donotorders, ImageProject page) {
    // A null list leaves the existing file as it is; otherwise the file is overwritten with one
    // line for each entry.
    if (donotorders != null) {
      try {

        File f = AlbumPanel2.getDoNotOrderFile(page);

        FileWriter fw = new FileWriter(f);

        for (Iterator i = donotorders.iterator(); i.hasNext();) {
          String line = (String) i.next();
          fw.write(line + AppSettings.LINE_SEPARATOR);
        }

        fw.flush();
        fw.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
