/*
 * Reads a folio catalog XML through a SAX-driven reader that fills product types, template
 * designs, service groups and option flags, then extracts per-template sheet and cover bundles
 * from the zip archive to disk. The inner reader reacts to each start tag by creating a collection
 * or adding to the current one. Container tags must therefore come before their children:
 * product-set before product-type, portfolio-templates before portfolio-template,
 * portfolio-services before portfolio-service. Templates are loaded from archive entries while
 * parsing, so the archive must be open and product types already read. The extract methods reopen
 * the archive when needed, and extractTemplates closes it again.
 */
package com.torberel.core.metadata;

import com.torberel.core.design.TemplateDesign;
import com.torberel.core.system.ProductType;
import com.torberel.core.system.Workspace;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.xml.sax.Attributes;

public class FolioCatalog extends CatalogBase
{
  public static final String SHEET_ENTRY = "sheet";
  public static final String COVER_ENTRY = "cover";

  protected MetadataReader reader;

  /**
   * Archive entries for a template sit under this prefix plus the perma id and a slash, for
   * example folio_catalog/abc/sheet.lpt for perma id abc.
   */
  static final String CATALOG_PREFIX = "folio_catalog/";

  public static final int RENDERED_TYPE = 0;
  public static final int PRODUCED_TYPE = 1;
  /**
   * Set by setOutputMode from the portfolio tag; imageQuality applies only to the rendered type
   * and orderTransform only to the produced type.
   */
  int outputType = RENDERED_TYPE;
  int imageQuality = 0;
  String orderTransform = null;

  /**
   * One selectable option in a service group; its group is copied from the group's label when the
   * option is added.
   */
  public class FolioServiceItem
  {
    String group, value, id, seq;

    FolioServiceItem(String group, String value, String id, String seq)
    {
      this.group = group;
      this.value = value;
      this.id = id;
      this.seq = seq;
    }

    public final String getGroup()
    {
      return group;
    }

    public final String getValue()
    {
      return value;
    }

    public String toString()
    {
      return value;
    }

    public final String getId()
    {
      return id;
    }

    public final String getSeq()
    {
      return seq;
    }
  }

  /**
   * A service group read from a portfolio-service tag, whose type attribute becomes the flags that
   * hasFlag tests bitwise.
   */
  public class FolioServiceList
  {
    Integer flags;
    String groupName;
    List items;

    private FolioServiceList(Integer flags, String name)
    {
      this.flags = flags;
      this.groupName = name;
      items = new ArrayList();
    }

    /**
     * Both values are unboxed, so neither may be null; for example flags 6 with test 2 gives 2 & 6
     * = 2, true, while test 1 gives 0, false.
     */
    public final boolean hasFlag(Integer test)
    {
      return ((test.intValue() & flags.intValue()) != 0);
    }

    public final String getLabel()
    {
        return groupName;
    }

    public final String getGroupName()
    {
      return groupName;
    }

    public final List getItems()
    {
      return items;
    }

    void addItem(String group, String value, String id, String seq)
    {
      items.add(new FolioServiceItem(group, value, id, seq));
    }
  }

  /**
   * Each collection stays null until its container tag is read; productTypes is keyed by
   * ProductType.getTypeId() and keeps insertion order.
   */
  Map productTypes;
  Set templates;
  Set services;

  class FolioCatalogReader
    extends MetadataReader
  {
    final static String TAG_PRODUCT_SET = "product-set";
    final static String TAG_PRODUCT_TYPE = "product-type";
    final static String TAG_PRODUCT_ID = "iden";
    final static String TAG_NAME = "name";
    final static String TAG_PORTFOLIO = "portfolio";

    final static String TAG_PORTFOLIO_TEMPLATES = "portfolio-templates";
    final static String TAG_PORTFOLIO_TEMPLATE = "portfolio-template";
    final static String TAG_PORTFOLIO_OPTIONALS = "portfolio-optionals";
    final static String TAG_PORTFOLIO_SERVICES = "portfolio-services";
    final static String TAG_PORTFOLIO_SERVICE = "portfolio-service";
    final static String TAG_SERVICE_OPTION = "service-option";
    final static String TAG_PROOF_BORDERS = "proof-borders";
    final static String TAG_PROOF_CAPTIONS = "proof-captions";
    final static String TAG_PROOF_GROUPING = "proof-grouping";

    TemplateDesign currentTemplate = null;
    // retrieved by start-tag for service-option
    String serviceId, serviceSeq;
    /**
     * The group most recently started; each later service-option text is attached to it.
     */
    volatile FolioServiceList currentGroup;

    /**
     * Any other type leaves the output mode unchanged; "rendered" needs a numeric image-quality
     * attribute, since parseInt throws on null or non-numeric text.
     */
    private void setOutputMode(String type, String quality, String transform)
    {
      if (type.equals("rendered"))
      {
        outputType = RENDERED_TYPE;
        imageQuality = Integer.parseInt(quality);
      }
      else if (type.equals("produced"))
      {
        outputType = PRODUCED_TYPE;
        orderTransform = transform;
      }
    }

    void startGroup(Integer type, String label)
    {
      // Records the group and makes it current, so option text goes into it until the next
      // portfolio-service tag.
      services.add(currentGroup = new FolioServiceList(type, label));
    }

    void addServiceOption(String text, String id, String seq)
    {
      currentGroup.addItem(currentGroup.getLabel(), text, id, seq);
    }

    void setBorderFlags(Integer flags)
    {
      borderFlags = flags;
    }

    void setCaptionFlags(Integer flags)
    {
      captionFlags = flags;
    }

    void setGroupingFlags(Integer flags)
    {
      groupingFlags = flags;
    }

    /**
     * The sheet bundle is required: without it the result is null. Steps run in order (design from
     * the sheet, cover thumbnail if a cover entry exists, sheet thumbnail), and each runs only if
     * all earlier ones succeeded. Any failing step makes the result null.
     */
    public TemplateDesign loadTemplate(Integer typeId, String productId,
                                       String permaId, String canvasSize, String cover)
    {
      boolean loadOk = true;
      // findProductType reads productTypes, so the product-set must already have been parsed.
      TemplateDesign design = new TemplateDesign(findProductType(typeId), productId, permaId, cover);
      InputStream input;
      String zipPath =  new StringBuffer(CATALOG_PREFIX).append(permaId).append('/').toString();
      ZipEntry  sEntry = getArchive().getEntry(zipPath + SHEET_ENTRY + ".lpt");
      ZipEntry  cEntry = getArchive().getEntry(zipPath + COVER_ENTRY + ".lpt");

      loadOk = sEntry != null;

      if (loadOk && sEntry != null)
        loadOk = design.loadDesign(canvasSize, getArchive().findEntryStream(sEntry, "template.xml"));

      if (loadOk && cEntry != null)
        loadOk = design.loadCanvasImage(getArchive().findEntryStream(cEntry, "thumb.jpg"));

      if (loadOk && sEntry != null)
        loadOk = design.loadDesignImage(getArchive().findEntryStream(sEntry, "thumb.jpg"));

      if (!loadOk)
        design = null;

      input = null;
      cEntry = sEntry = null;

      return design;
    }

    void addTemplate(Integer typeId, String productId, String permaId,
                     String canvasSize, String cover)
    {
      // Kept even when null, so onElementText can set the title on this template when the element
      // closes.
      currentTemplate = loadTemplate(typeId, productId, permaId, canvasSize, cover);

      if (currentTemplate == null)
        System.err.println(new StringBuffer("Folio-Template Load Failure: ")
                           .append(permaId).toString());
      else
        templates.add(currentTemplate);
    }

    private void addProductType(String productId, String title)
    {
      ProductType type = new ProductType(productId, title);
      if (type == null)
        System.err.println("Bad product type identifier.");
      else
        productTypes.put(type.getTypeId(), type);
    }

     /**
      * Dispatches on the local tag name. Each container tag creates a fresh collection, replacing
      * anything read before. The tags inside portfolio-optionals set catalog-wide flags.
      * Integer.valueOf throws NumberFormatException on a missing or non-numeric type attribute.
      */
     public void onElementStart(String name, Attributes attr)
     {
       if (name.equals(TAG_PORTFOLIO))
         setOutputMode(attr.getValue("type"), attr.getValue("image-quality"),
                       attr.getValue("order-transform"));

       else if (name.equals(TAG_PRODUCT_SET))
         productTypes = new LinkedHashMap();

       else if (name.equals(TAG_PRODUCT_TYPE))
          addProductType(attr.getValue(TAG_PRODUCT_ID),
                         attr.getValue(TAG_NAME));
       else if (name.equals(TAG_PORTFOLIO_TEMPLATES))
         templates = new LinkedHashSet();

       else if (name.equals(TAG_PORTFOLIO_TEMPLATE))
         addTemplate(Integer.valueOf(attr.getValue("type")),
                     attr.getValue("productid"), attr.getValue("file"),
                     attr.getValue("size"), attr.getValue("cover"));

       else if (name.equals(TAG_PORTFOLIO_SERVICES))
         services = new LinkedHashSet();

       else if (name.equals(TAG_PORTFOLIO_SERVICE))
         startGroup(Integer.valueOf(attr.getValue("type")), attr.getValue("group"));

       else if (name.equals(TAG_SERVICE_OPTION))
       {
         // The id and seq are held until the option's end tag, where onElementText pairs them with
         // the option's text.
         serviceId = attr.getValue("id");
         serviceSeq = attr.getValue("seq");
       }
       else if (!name.equals(TAG_PORTFOLIO_OPTIONALS))
       {
         // The proof tags each overwrite one catalog-wide flag set from their type attribute.
         if (name.equals(TAG_PROOF_BORDERS))
           setBorderFlags(Integer.valueOf(attr.getValue("type")));

         else if (name.equals(TAG_PROOF_CAPTIONS))
           setCaptionFlags(Integer.valueOf(attr.getValue("type")));

         else if (name.equals(TAG_PROOF_GROUPING))
           setGroupingFlags(Integer.valueOf(attr.getValue("type")));
       }
    }

    /**
     * Called at each end tag with the collected text. currentElement still names the closing
     * element, because the parser pops its stack only after this call. Blank text is ignored, so
     * an untitled template keeps its default title and a service option without text is never
     * added.
     */
    public void onElementText(String tag, String text)
    {
      if (text.trim().length() > 0)
      {
        if (currentElement().equals(TAG_PORTFOLIO_TEMPLATE))
        {
          // the template may have failed to load
          if (currentTemplate != null)
            currentTemplate.setTitle(text.trim());
        }

        else if (currentElement().equals(TAG_SERVICE_OPTION))
          addServiceOption(text.trim(), serviceId, serviceSeq);
      }
    }
  }

  public FolioCatalog(Workspace system, ZipMetadataFile archive)
  {
    super(archive, system);
  }

  /**
   * A new reader is made on each call; the result only reports parse success, while the parsed
   * data stays in the catalog's fields.
   */
  public boolean readCatalog(InputStream in)
  {
    reader = new FolioCatalogReader();

    if (reader != null && reader.readFrom(in))
      return true;

    else
      return false;
  }

  /**
   * Needs a product-set to have been read, since getProductTypes is null before then.
   */
  public final ProductType findProductType(Integer productId)
  {
    return ((ProductType) getProductTypes().get(productId));
  }

  public final Map getProductTypes()
  {
    return productTypes;
  }

  public Set getTemplates()
  {
    return templates;
  }

  public Set getServices()
  {
    return services;
  }

  public int getImageQuality()
  {
    return imageQuality;
  }

  /**
   * Filled from the proof-borders, proof-captions and proof-grouping tags; the has methods below
   * unbox them, so the matching tag must have been read.
   */
  Integer borderFlags, captionFlags, groupingFlags;

  /**
   * Bitwise test: borderFlags 5 with test 4 gives 4 & 5 = 4, true; test 2 gives 0, false.
   */
  public boolean hasBorder(Integer test)
  {
    return ((test.intValue() & borderFlags.intValue()) != 0);
  }

  public boolean hasCaption(Integer test)
  {
    return ((test.intValue() & captionFlags.intValue()) != 0);
  }

  public boolean hasGrouping(Integer test)
  {
    return ((test.intValue() & groupingFlags.intValue()) != 0);
  }

  /**
   * Replaces sheetDir with a fresh copy of the sheet bundle and returns the template.xml path
   * inside it. If an existing directory cannot be deleted, nothing happens and null is returned.
   * An absent sheet entry skips extraction without raising an error.
   */
  public  File extractSheet(File sheetDir, String permaId)
    throws CatalogException
  {
    boolean ok = true;
    File designFile = null;
    ZipEntry sheetEntry;

    if (!sheetDir.exists() || Workspace.deleteRecursively(sheetDir))
    {
      ok = ensureArchive();

      sheetEntry = getArchive().getEntry(new StringBuffer(CATALOG_PREFIX)
                                           .append(permaId).append('/')
                                           .append(SHEET_ENTRY)
                                           .append(".lpt")
                                           .toString());

      if (ok && sheetEntry != null)
        ok = sheetDir.mkdir() && getArchive().extractTo(sheetEntry, sheetDir);

      // Failure to open the archive, create the directory or extract raises a CatalogException
      // naming the perma id.
      if (!ok)
        throw new CatalogException(new StringBuffer("Folio Catalog [")
                                   .append(permaId).append("] inaccesible").toString());
      else
        designFile = new File(sheetDir, "template.xml");
    }

    return designFile;
  }

  /**
   * Same steps as extractSheet, applied to the cover bundle and coverDir.
   */
  public File extractCover(File coverDir, String permaId)
    throws CatalogException
  {
    boolean ok = true;
    File designFile = null;
    ZipEntry sheetEntry;

    if (!coverDir.exists() || Workspace.deleteRecursively(coverDir))
    {
      ok = ensureArchive();

      sheetEntry = getArchive().getEntry(new StringBuffer(CATALOG_PREFIX)
                                           .append(permaId).append('/')
                                           .append(COVER_ENTRY)
                                           .append(".lpt")
                                           .toString());

      if (ok && sheetEntry != null)
        ok = coverDir.mkdir() && getArchive().extractTo(sheetEntry, coverDir);

      if (!ok)
        throw new CatalogException(new StringBuffer("Catalog [")
                                   .append(permaId).append("] inaccesible").toString());
      else
        designFile = new File(coverDir, "template.xml");
    }

    return designFile;
  }

  /**
   * Extracts both bundles into jobDir/Templates/sheet and jobDir/Templates/cover, replacing
   * existing copies, and returns the Templates directory. Missing entries are skipped. Unlike the
   * single-bundle methods, failure is reported by returning null rather than by an exception.
   */
  public File extractTemplates(File jobDir, String permaId)
  {
    File designFile = null;
    boolean loadOk;
    File  specialDir;
    String zipPath;
    ZipEntry sEntry, cEntry;
    loadOk = ensureArchive();
    if (loadOk)
    {
      // File.mkdir creates only the last path level, so this Templates directory must already
      // exist for the bundle directories to be created.
      File templateDir = new File(jobDir, "Templates");
      loadOk = true;
      zipPath =  new StringBuffer(CATALOG_PREFIX).append(permaId).append('/').toString();
      // SHEET:
      sEntry = getArchive().getEntry(new StringBuffer(zipPath)
                                     .append(SHEET_ENTRY)
                                     .append(".lpt").toString());

      if (loadOk && sEntry != null)
      {
        specialDir = new File(templateDir, SHEET_ENTRY);

        if (specialDir.exists())
          Workspace.deleteRecursively(specialDir);

        loadOk = specialDir.mkdir() && getArchive().extractTo(sEntry, specialDir);
      }

      // COVER:
      cEntry = getArchive().getEntry(new StringBuffer(zipPath)
                                     .append(COVER_ENTRY)
                                     .append(".lpt").toString());
      // The cover step runs only if the sheet step succeeded or was skipped.
      if (loadOk && cEntry != null)
      {
        specialDir = new File(templateDir, COVER_ENTRY);

        if (specialDir.exists())
          Workspace.deleteRecursively(specialDir);

        loadOk = specialDir.mkdir() && getArchive().extractTo(cEntry, specialDir);
      }

      if (loadOk)
        designFile = templateDir;

      // After this close, the next catalog access reopens the archive through ensureArchive.
      closeArchive();
    }

    return designFile;
  }
}
