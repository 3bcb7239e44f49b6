/*
 * Keeps live projects and their pending orders as a two-level Swing tree, and persists them to a
 * ledger XML file, with completed orders in a separate archive XML file in the same directory.
 * load reads the archive first, then replaces the live projects with the ledger's contents, both
 * through the inner reader, whose element callbacks resolve projects in a ProjectRegistry and
 * build StorefrontOrder objects. Each change to the live tree fires a TreeModelEvent delivered on
 * the event dispatch thread. saveLedger and saveArchive rewrite each file through writeLedger,
 * which reports I/O errors through the shared writeFailed flag, while the readingArchive flag
 * decides where parsed orders go.
 */
package com.torberel.core.system;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;

import com.torberel.core.metadata.Metadata;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

public class OrderLedgerModel
	implements TreeModel, PropertyChangeListener
{
private static final String LEDGER_FILE_NAME = "order-ledger.xml";
private static final String ARCHIVE_FILE_NAME = "order-ledger-archive.xml";

/**
 * Projects shown under the root, in insertion order; only these, and only their pending orders,
 * are tree nodes.
 */
private Set projects;
/**
 * Projects whose done sets are written to the archive file; the tree methods do not consult this
 * set.
 */
private Set archivedProjects;
private Vector listeners;

/**
 * True only after a load that read the ledger successfully or found no ledger file; load itself
 * never sets it back to false.
 */
public boolean getLoaded() {
    return loaded;
}

public void setLoaded(boolean aLoaded) {
    loaded = aLoaded;
}

/**
 * Inner class tied to its model: while parsing it holds the reader's cursor (current project and
 * order), and it writes either XML file from the model's sets.
 */
public class LedgerOrderListMetadata
        extends Metadata
{
private static final String LEDGER_ROOT_TAG = "ledger-root";
private static final String PROJECT_LIST_TAG = "project-list";
public static final String PROJECT_ITEM_TAG = "project-item";
public static final String PROJECT_IDEN_ATTR = "iden";
public static final String ORDER_LIST_TAG = "order-list";
public static final String ORDER_ITEM_TAG = "order-item";
public static final String ORDER_IDEN_ATTR = "iden";
public static final String ORDER_NAME_ATTR = "name";
public static final String IMPORTED_ATTR = "order-imported";
public static final String UPLOADED_ATTR = "order-uploaded";
public static final String CLEARED_ATTR = "order-cleared";
public static final String CREATE_DATE_ATTR = "create-date";
public static final String STATUS_DATE_ATTR = "status-date";
public static final String FILE_LOCATION_ATTR = "order-file-location";
public static final String MARKET_ORDER_ITEM_TAG = "market-order-item";

/**
 * Parsing cursor: readProject sets the project and readOrderItem attaches each new order to it, so
 * an order-item belongs to the nearest preceding project-item.
 */
private StorefrontOrder currentOrder;
private Project currentProject;
final OrderLedgerModel owner;

    public LedgerOrderListMetadata() {
        owner = OrderLedgerModel.this;
    }

    public LedgerOrderListReader createReader(ProjectRegistry theCatalog) {
        return new LedgerOrderListReader(theCatalog);
    }

    /**
     * Writes ledger-root, then, only if there are projects, a project-list with one project-item
     * per project, each holding an order-list of order-item elements. The archive run writes
     * archivedProjects with their done sets and no details; the ledger run writes projects with
     * their pending sets and lets writeOrderDetails add child elements inside each order-item.
     */
    void writeLedger(XmlWriter theWriter, boolean isArchive) {
        MetadataAttributes aTagList;
        Set aProjectSet;
        Set anOrderSet;

        // One attribute list is cleared and refilled for each element; the root element gets it
        // while still empty.
        aTagList = new MetadataAttributes();
        aProjectSet = null;
        anOrderSet = null;

        if (isArchive)
            aProjectSet = getArchivedProjects(owner);
        else
            aProjectSet = getProjects(owner);

        // Reset first so a failure from an earlier save does not make this one report failure.
        owner.writeFailed = false;
        try {
            theWriter.startElement(LEDGER_ROOT_TAG, aTagList);
            if (aProjectSet.size() > 0) {
                theWriter.startElement(PROJECT_LIST_TAG, null);
                for (Iterator projectIter = aProjectSet.iterator(); projectIter.hasNext();) {
                    Project aPrj = (Project)projectIter.next();
                    aTagList.clear();
                    aTagList.addEncodedAttribute(PROJECT_IDEN_ATTR, aPrj.getProjectId());
                    theWriter.startElement(PROJECT_ITEM_TAG, aTagList);
                    theWriter.startElement(ORDER_LIST_TAG, null);

                    if (isArchive)
                        anOrderSet = aPrj.getDoneSet();
                    else
                        anOrderSet = aPrj.getPendingSet();
                    for (Iterator orderIter = anOrderSet.iterator(); orderIter.hasNext();) {
                        StorefrontOrder anOrder = (StorefrontOrder)orderIter.next();
                        aTagList.clear();
                        aTagList.addEncodedAttribute(ORDER_IDEN_ATTR, anOrder.getOrderNumber());
                        aTagList.addEncodedAttribute(ORDER_NAME_ATTR, anOrder.getName());
                        aTagList.addEncodedAttribute(IMPORTED_ATTR, String.valueOf(anOrder.isImported()));
                        aTagList.addEncodedAttribute(UPLOADED_ATTR, String.valueOf(anOrder.isUploaded()));
                        aTagList.addEncodedAttribute(CLEARED_ATTR, String.valueOf(anOrder.isCleared()));
                        // The primary and secondary ids are stored as the create-date and
                        // status-date longs; readOrderItem maps them back the same way.
                        aTagList.addLongAttribute(CREATE_DATE_ATTR, anOrder.getPrimaryId());
                        aTagList.addLongAttribute(STATUS_DATE_ATTR, anOrder.getSecondaryId());
                        // A null contact info is written as empty text, so it reads back as ""
                        // rather than null.
                        aTagList.addEncodedAttribute(FILE_LOCATION_ATTR, (anOrder.getContactInfo() != null) ? anOrder.getContactInfo() : "");

                        theWriter.startElement(ORDER_ITEM_TAG, aTagList);
                        // Only ledger orders get extra content; archived orders carry attributes
                        // only.
                        if (isArchive == false)
                            owner.writeOrderDetails(anOrder, theWriter);
                        theWriter.endElement(ORDER_ITEM_TAG);
                    }
                    theWriter.endElement(ORDER_LIST_TAG);
                    theWriter.endElement(PROJECT_ITEM_TAG);
                }
                theWriter.endElement(PROJECT_LIST_TAG);
            }
            theWriter.endElement(LEDGER_ROOT_TAG);
        }
        catch (IOException e) {
            // Write errors are printed and recorded, so saveLedger and saveArchive return false
            // after one.
            owner.writeFailed = true;
            e.printStackTrace(System.err);
        }
    }

    /**
     * Static accessors let the reader and the outer model reach this object's private cursor
     * fields.
     */
    static void setCurrentProject(LedgerOrderListMetadata ledgerOrderlistmetadata, Project project) {
        ledgerOrderlistmetadata.currentProject = project;
    }

    static Project getCurrentProject(LedgerOrderListMetadata ledgerOrderlistmetadata) {
        return ledgerOrderlistmetadata.currentProject;
    }

    static void setCurrentOrder(LedgerOrderListMetadata ledgerOrderlistmetadata, StorefrontOrder storefrontorder) {
        ledgerOrderlistmetadata.currentOrder = storefrontorder;
    }

    static StorefrontOrder getCurrentOrder(LedgerOrderListMetadata ledgerOrderlistmetadata) {
        return ledgerOrderlistmetadata.currentOrder;
    }

    static OrderLedgerModel getOwner(LedgerOrderListMetadata ledgerOrderlistmetadata) {
        return ledgerOrderlistmetadata.owner;
    }
    /**
     * Parser callbacks for both files: project-item and order-item are handled here, and every
     * other element goes to the model's handleStartElement and handleEndElement hooks, where a
     * false return ends the document.
     */
    public class LedgerOrderListReader extends MetadataReader
    {
        private ProjectRegistry catalog;
        final LedgerOrderListMetadata metadata;

        protected LedgerOrderListReader(ProjectRegistry theCatalog) {
            metadata = LedgerOrderListMetadata.this;
            catalog = theCatalog;
        }

        /**
         * Looks the iden attribute up in the catalog and makes that project current. An empty iden
         * or an unknown project prints an error and calls markFailed; after an unknown id the
         * current project is null, while an empty iden leaves the previous one in place.
         */
        protected void readProject(String theName, Attributes theETags) {
            String aProjectName;
            aProjectName = getString(theETags, PROJECT_IDEN_ATTR, "");
            if (aProjectName.length() > 0) {
                setCurrentProject(metadata, catalog.getProject(aProjectName));
                if (getCurrentProject(metadata) != null) {
                    // A project seen for the first time in the ledger joins the live list. One
                    // already listed, or one read from the archive, is recorded as archived instead.
                    if (!getOwner(metadata).readingArchive && !OrderLedgerModel.getProjects(getOwner(metadata)).contains(getCurrentProject(metadata))) {
                        // Going through addProject fires a nodes-inserted event for the new
                        // project row.
                        OrderLedgerModel.addProjectTo(getOwner(metadata), getCurrentProject(metadata));
                    } else if (!OrderLedgerModel.getArchivedProjects(getOwner(metadata)).contains(getCurrentProject(metadata)))
                        OrderLedgerModel.getArchivedProjects(getOwner(metadata)).add(getCurrentProject(metadata));
                } else {
                    System.err.println((new StringBuffer()).append("Error: Parsing exception with project ").append(aProjectName).toString());
                    markFailed();
                }
            } else {
                System.err.println((new StringBuffer()).append("Error: Parsing exception with project ").append(aProjectName).toString());
                markFailed();
            }
        }

        /**
         * handleEndElement returns true by default, so element text ends parsing only if a
         * subclass overrides it.
         */
        public void onElementText(String theName, String theText) {
            if (!getOwner(metadata).handleEndElement(theName, theText))
                finishDocument();
        }

        public void onElementStart(String theName, Attributes theETags) {
            if (theName.equals(PROJECT_ITEM_TAG)) {
                readProject(theName, theETags);
            } else if (theName.equals(ORDER_ITEM_TAG)) {
                // Order items are read only while the base reader's isOk() holds; otherwise the
                // element goes to no handler.
                if (isOk())
                    getOwner(metadata).readOrderItem(theName, theETags);
            } else if (!getOwner(metadata).handleStartElement(theName, theETags))
                finishDocument();
        }
    }

}

/**
 * Created once in initialize; the cursor accessors below return null or do nothing if it is null.
 */
protected LedgerOrderListMetadata metadata;
private boolean loaded = false;
private boolean dirty = false;
/**
 * True only while loadArchive is reading; it routes projects and orders to the archive sets, and
 * the finally block there resets it.
 */
private boolean readingArchive = false;
/**
 * Set by writeLedger when the writer throws, and read by saveLedger and saveArchive after closing.
 */
private boolean writeFailed = false;

    /**
     * Hook for elements other than project-item and order-item; returning false ends the parse,
     * and the default accepts and ignores them.
     */
    protected boolean handleStartElement(String theName, Attributes theETags) {
        return true;
    }

    protected boolean handleEndElement(String theName, String theText) {
        return true;
    }

    /**
     * Hook called between the start and end of each ledger order-item, so subclasses can nest
     * elements there; the default adds nothing.
     */
    protected void writeOrderDetails(StorefrontOrder theStorefrontOrder, XmlWriter theWriter) throws IOException {
    }

    /**
     * Missing attributes read as empty text, false or 0L, since Boolean.valueOf("") is false. Each
     * ledger order is attached to the project from the most recent project-item and registered as
     * a change listener. An archive order goes into that project's done set instead, once per
     * order number.
     */
    protected void readOrderItem(String theName, Attributes theETags) {
        if (metadata != null) {
            // A fresh order per element; it stays the current order after the call, so
            // getCurrentOrder returns the last one read.
            LedgerOrderListMetadata.setCurrentOrder(metadata, new StorefrontOrder());
            LedgerOrderListMetadata.getCurrentOrder(metadata).setOrderNumber(MetadataReader.getString(theETags, LedgerOrderListMetadata.ORDER_IDEN_ATTR, ""));
            LedgerOrderListMetadata.getCurrentOrder(metadata).setName(MetadataReader.getString(theETags, LedgerOrderListMetadata.ORDER_NAME_ATTR, ""));
            LedgerOrderListMetadata.getCurrentOrder(metadata).setPrimaryId(MetadataReader.getLong(theETags, LedgerOrderListMetadata.CREATE_DATE_ATTR, 0L));
            LedgerOrderListMetadata.getCurrentOrder(metadata).setImported((Boolean.valueOf(MetadataReader.getString(theETags, LedgerOrderListMetadata.IMPORTED_ATTR, ""))).booleanValue());
            LedgerOrderListMetadata.getCurrentOrder(metadata).setUploaded((Boolean.valueOf(MetadataReader.getString(theETags, LedgerOrderListMetadata.UPLOADED_ATTR, ""))).booleanValue());
            LedgerOrderListMetadata.getCurrentOrder(metadata).setCleared((Boolean.valueOf(MetadataReader.getString(theETags, LedgerOrderListMetadata.CLEARED_ATTR, ""))).booleanValue());
            LedgerOrderListMetadata.getCurrentOrder(metadata).setSecondaryId(MetadataReader.getLong(theETags, LedgerOrderListMetadata.STATUS_DATE_ATTR, 0L));
            LedgerOrderListMetadata.getCurrentOrder(metadata).setContactInfo(MetadataReader.getString(theETags, LedgerOrderListMetadata.FILE_LOCATION_ATTR, ""));

            // Archive orders get no listener or tree event, and duplicates by order number are
            // dropped; ledger orders become tree nodes.
            if (readingArchive)
                addArchivedOrder(LedgerOrderListMetadata.getCurrentProject(metadata), LedgerOrderListMetadata.getCurrentOrder(metadata));
            else
                attachOrder(LedgerOrderListMetadata.getCurrentProject(metadata), LedgerOrderListMetadata.getCurrentOrder(metadata));
        }
    }

    /**
     * These expose the parse cursor; setting the project between reads changes where the next
     * order-item is attached.
     */
    public StorefrontOrder getCurrentOrder() {
        if (metadata == null) return null;
        return LedgerOrderListMetadata.getCurrentOrder(metadata);
    }

    public void setCurrentOrder(StorefrontOrder theOrder) {
        if (metadata != null) {
            LedgerOrderListMetadata.setCurrentOrder(metadata, theOrder);
        }
    }

    public Project getCurrentProject() {
        if (metadata == null) return null;
        return LedgerOrderListMetadata.getCurrentProject(metadata);
    }

    public void setCurrentProject(Project theProject) {
        if (metadata != null) {
            LedgerOrderListMetadata.setCurrentProject(metadata, theProject);
        }
    }

  public OrderLedgerModel() {
    initialize();
  }

  /**
   * The collections are set up before metadata, which binds itself to this instance as its owner.
   */
  private final void initialize() {
    projects = new LinkedHashSet();
    archivedProjects = new LinkedHashSet();
    listeners = new Vector();
    metadata = new LedgerOrderListMetadata();
  }

  /**
   * Reads the archive, removes every live project with removal events, then reads the ledger,
   * which re-adds projects and orders. A null or missing directory skips both reads but still
   * clears the live projects. archivedProjects is not cleared, but readProject and
   * addArchivedOrder skip projects and order numbers already held, so repeated loads add no
   * duplicates.
   */
  public void load(ProjectRegistry theRegistry, File theDirectory) {
	File      aSourceFile;
	MetadataReader aReader;
	FileReader		aFileReader;

    boolean   aResult;
    aResult = false;

    loadArchive(theRegistry, theDirectory);

    // A snapshot is needed because removeProject removes from projects, and removing during a set
    // iteration would throw ConcurrentModificationException.
    Object[] aLive = projects.toArray();
    for (int i = 0; i < aLive.length; i++)
      removeProject((Project)aLive[i]);
    if (theDirectory != null) {
    	if (theDirectory.exists()) {
	      aSourceFile = new File(theDirectory, LEDGER_FILE_NAME);
	      if (aSourceFile.exists()) {
	        try {
	          aReader = createReader(theRegistry);
	          aFileReader = new FileReader(aSourceFile);
	          if ((aFileReader != null) && (aReader != null))
	        	  aResult = aReader.readFrom(aFileReader);
	        }
	        catch (IOException e) {
	          aResult = false;
	          e.printStackTrace(System.err);
	        }
	        // A failed read leaves loaded unchanged.
	        if (aResult)
	        	setLoaded(true);
	      } else {
	    	  // No ledger file counts as a successful, empty load.
	    	  setLoaded(true);
	      }
    	}
    }
  }

  /**
   * Fills archivedProjects and their done sets from the archive file; a missing file, the read
   * result and I/O errors are all ignored.
   */
  public void loadArchive(ProjectRegistry theRegistry, File theDirectory) {
	File      aSourceFile;
	MetadataReader aReader;
	FileReader		aFileReader;

    if (theDirectory != null) {
    	if (theDirectory.exists()) {
	      aSourceFile = new File(theDirectory, ARCHIVE_FILE_NAME);
	      if (aSourceFile.exists()) {
	        try {
	          aReader = createReader(theRegistry);
	          aFileReader = new FileReader(aSourceFile);
	          // Set before reading so readProject and readOrderItem send everything to the archive
	          // sets.
	          readingArchive = true;
	          if ((aFileReader != null) && (aReader != null))
	        	  aReader.readFrom(aFileReader);
	        }
	        catch (IOException e) {
	        }
	        finally {
	          readingArchive = false;
	        }
	      }
    	}
    }
  }

  public LedgerOrderListMetadata.LedgerOrderListReader createReader(ProjectRegistry theRegistry) {
    return metadata.createReader(theRegistry);
  }

  /**
   * Creates the directory with mkdir (one level only), deletes any old ledger, then writes a new
   * one. Returns false if directory creation, deletion or file creation fails, if an IOException
   * escapes, or if writeLedger recorded a failure; the old file is already gone once writing
   * starts.
   */
  public boolean saveLedger(File theDirectory) {
	File aTarget;
    XmlWriter aWriter;
    boolean aResult;

    aResult = true;
    if (!theDirectory.exists()) {
      if (!theDirectory.mkdir())
    	  aResult = false;
    }

    if (aResult) {
      try {
        aTarget = new File(theDirectory, LEDGER_FILE_NAME);
        if (aTarget.exists()) {
          if (!aTarget.delete())
            aResult = false;
        }
        if (aResult) {
	        if (aTarget.createNewFile()) {
	          aWriter = new XmlWriter(aTarget);
	          aWriter.writeDeclaration();
	          metadata.writeLedger(aWriter, false);
	          aWriter.close();
	          // writeLedger catches its own IOExceptions, so this flag is how they reach the
	          // result; exceptions from the writer's other calls land in the catch below.
	          aResult = !writeFailed;
	        }
	        else
	          aResult = false;
        }
      }
      catch (IOException e) {
        aResult = false;
      }
    }
    return aResult;
  }

  /**
   * Same steps as saveLedger, for the archive file: archivedProjects with their done sets, without
   * order details.
   */
  public boolean saveArchive(File theDirectory) {
    File aTarget;
    XmlWriter aWriter;

    boolean   aResult;
    aResult = true;
    if (!theDirectory.exists()) {
      if (!theDirectory.mkdir())
        aResult = false;
    }

    if (aResult) {
      try {
        aTarget = new File(theDirectory, ARCHIVE_FILE_NAME);
        if (aTarget.exists()) {
          if (!aTarget.delete())
            aResult = false;
        }
        if (aResult) {
          if (aTarget.createNewFile()) {
            aWriter = new XmlWriter(aTarget);
            aWriter.writeDeclaration();
            metadata.writeLedger(aWriter, true);
            aWriter.close();
            aResult = !writeFailed;
          }
          else
            aResult = false;
        }
      }
      catch (IOException e) {
        aResult = false;
      }
    }
    return aResult;
  }

  /**
   * Loads the archive first so orders already archived are kept when the archive file is
   * rewritten. A pending order moves to its project's done set when it is imported and uploaded,
   * or cleared: imported true, uploaded false, cleared false stays; cleared true alone moves.
   * Returns whether anything moved; if so both files are saved and their results are ignored.
   */
  public boolean archiveCompletedOrders(ProjectRegistry theRegistry, File theDirectory) {
    boolean   	aResult;
    Project 	aProject;
    Object		anArray[];
    Object		anArray2[];
    int       	i, j;
    StorefrontOrder		anOrder;

    aResult = false;

    //load archive collection
    loadArchive(theRegistry, theDirectory);

    //scan project collection
    anArray = projects.toArray();
    for (i = 0; i < anArray.length; i++) {
      aProject = (Project)anArray[i];

      anArray2 = aProject.getPendingSet().toArray();
      for (j = 0; j < anArray2.length; j++) {
        anOrder = (StorefrontOrder)anArray2[j];
        if ((anOrder.isImported() && anOrder.isUploaded()) || (anOrder.isCleared())) {
          aResult = true;
          aProject.getDoneSet().add(anOrder);
          if (!archivedProjects.contains(aProject))
            archivedProjects.add(aProject);
          // Detaching fires the removal event and stops listening to the order.
          detachOrder(aProject, anOrder);
        }
      }

      // Any project left with no pending orders leaves the tree, including one that had none
      // before the scan.
      if (aProject.getPendingSet().size() == 0)
        removeProject(aProject);
    }// for each project

    if (aResult) {
      saveArchive(theDirectory);
      saveLedger(theDirectory);
    }

    return aResult;
  }

  /**
   * Takes the project from the order itself and returns false with no change if it has none or its
   * pending set already holds the same order number. Otherwise it adds the project if new,
   * attaches the order and returns saveLedger's result; the order stays in memory even when saving
   * fails. Done orders are not checked.
   */
  public boolean addOrder(StorefrontOrder theOrder, File theDirectory) {
    Iterator  anOrderIterator;
    Project 	aProject;
    StorefrontOrder		anOrder;
    boolean   matches;
    boolean   aResult = false;

    // get the project
    aProject = theOrder.getOrderPackage();
    if (aProject != null) {
      // check project order list for existing order
      matches = false;
      anOrderIterator = aProject.getPendingSet().iterator();
      while (anOrderIterator.hasNext()) {
        anOrder = (StorefrontOrder)anOrderIterator.next();
        if (anOrder.getOrderNumber().equals(theOrder.getOrderNumber())) {
          matches = true;
          break;
        }
      }

      if (!matches) {
        // add project if it doesn't exist already
        if (!projects.contains(aProject))
          addProject(aProject);

        // add order to project
        attachOrder(aProject, theOrder);

        // commit changes
        aResult = saveLedger(theDirectory);
      }
    }


    return aResult;
  }

  private void addProject(Project theProject) {
    projects.add(theProject);
    // The project is added before firing so getIndexOfChild finds its real position rather than
    // the 0 it returns for a missing child.
    fireNodesInserted(projectPath(theProject), getIndexOfChild(getRoot(), theProject), theProject);
  }

  private void removeProject(Project theProject) {
    int aNdeIdx;
    // Index taken before removal for the same reason: afterwards the lookup would fall back to 0.
    aNdeIdx = getIndexOfChild(getRoot(), theProject);
    projects.remove(theProject);
    fireNodesRemoved(projectPath(theProject), aNdeIdx, theProject);
  }

  private void attachOrder(Project theProject, StorefrontOrder theOrder) {
    theProject.getPendingSet().add(theOrder);
    // Adding first also lets orderPath find the project, since findProjectOf searches pending
    // sets.
    fireNodesInserted(orderPath(theOrder), getIndexOfChild(theProject, theOrder), theOrder);

    // The model hears each order's property changes and turns them into nodes-changed events.
    theOrder.addChangeListener(this);
  }

  /**
   * Dedupes by order number; done orders are not tree nodes, so no event fires.
   */
  private void addArchivedOrder(Project theProject, StorefrontOrder theOrder) {
    Iterator anOrderIterator = theProject.getDoneSet().iterator();
    while (anOrderIterator.hasNext()) {
      if (((StorefrontOrder)anOrderIterator.next()).getOrderNumber().equals(theOrder.getOrderNumber()))
        return;
    }
    theProject.getDoneSet().add(theOrder);
  }

  private void detachOrder(Project theProject, StorefrontOrder theOrder) {
    int aNdeIdx;
    aNdeIdx = getIndexOfChild(theProject, theOrder);
    theProject.getPendingSet().remove(theOrder);
    // The path is built directly because findProjectOf can no longer find the removed order.
    fireNodesRemoved(new TreePath(new Object[] {getRoot(), theProject}), aNdeIdx, theOrder);
    theOrder.removeChangeListener(this);
  }

  /**
   * Searches only live projects' pending orders, matching project id then order number, and stops
   * at the first hit.
   */
  public boolean hasOrder(String theProjectId, String theOrderNo) {
    Iterator  aProjectIterator, anOrderIterator;
    Project 	aProject;
    StorefrontOrder		anOrder;
    boolean		aResult = false;

    aProjectIterator = projects.iterator();
    while (aProjectIterator.hasNext()) {
      aProject = (Project)aProjectIterator.next();

      if (aProject.getProjectId().equals(theProjectId)) {
        anOrderIterator = aProject.getPendingSet().iterator();
        while (anOrderIterator.hasNext()) {
          anOrder = (StorefrontOrder)anOrderIterator.next();
          if (anOrder.getOrderNumber().equals(theOrderNo)) {
            aResult = true;
            break;
          }
        }
        if (aResult)
          break;
      }

    }
    return aResult;
  }

  /**
   * Maps a flat index over the tree in display order: each project, then its pending orders. With
   * A holding two orders and B one, 0 is A, 1 and 2 are A's orders, 3 is B and 4 is B's order. For
   * 3: A's block spans 3 indices, so 3 - 3 = 0 at B, which returns B. Negative or past-the-end
   * indices return null.
   */
  public Object getNodeAt(int theIndex) {
    int       anIndex;
    Set       anOrderSet;
    Object    aResult = null;
    if (projects != null) {
      anIndex = 0;

      while ((anIndex < projects.size()) && (theIndex >= 0)) {

        anOrderSet = ((Project)projects.toArray()[anIndex]).getPendingSet();

        if (theIndex <= anOrderSet.size()) {
          // reached end of scan
          if (theIndex == 0) {
            aResult = projects.toArray()[anIndex];
            break;
          } else {
            aResult = anOrderSet.toArray()[theIndex - 1];
            break;
          }
        }
        else {
          // reduce search space (skip the project node and its orders)
          theIndex -= anOrderSet.size() + 1;
          anIndex++;
        }
      }
    }
    return aResult;
  }

  /**
   * Projects plus all pending orders, so valid getNodeAt indices run from 0 to this minus one; 5
   * in the example above.
   */
  public int getNodeCount() {
    // count projects
    int   aResult;
    aResult = projects.size();

    // count orders in each project
    for (int i = 0; i < projects.size(); i++) {
      aResult += ((Project)(projects.toArray()[i])).getPendingSet().size();
    }

    return aResult;
  }

  public void addTreeModelListener(TreeModelListener l) {
    listeners.add(l);
  }

  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(l);
  }

  /**
   * Root children are projects and project children are pending orders, both in set order; other
   * nodes give null, and an index out of range throws ArrayIndexOutOfBoundsException.
   */
  public Object getChild(Object theNode, int theIndex) {
    Object  aResult = null;
    if (theNode instanceof OrderLedgerModel) {
      aResult = projects.toArray()[theIndex];
    }
    else if (theNode instanceof Project) {
      aResult = ((Project)theNode).getPendingSet().toArray()[theIndex];
    }
    return aResult;
  }

  public int getChildCount(Object theNode) {
    int anIndex = 0;
    if (theNode instanceof OrderLedgerModel) {
      anIndex = projects.size();
    }
    else if (theNode instanceof Project) {
      anIndex = ((Project)theNode).getPendingSet().size();
    }
    return anIndex;
  }

  /**
   * Orders and any other object are leaves; so is a project or root with no children.
   */
  public boolean isLeaf(Object theNode) {
    boolean aResult = true;
    if (theNode instanceof OrderLedgerModel) {
      aResult = projects.size() == 0;
    }
    else if (theNode instanceof Project) {
      aResult = ((Project)theNode).getPendingSet().size() == 0;
    }
    return aResult;
  }

  /**
   * Only logs; edits made through the tree do not change the model.
   */
  public void valueForPathChanged(TreePath theAnchor, Object theValue) {
    System.out.println("FolioLayout.valueForPathChanged()");
    System.out.println((new StringBuffer()).append("*** valueForPathChanged : ").append(theAnchor).append(" --> ").append(theValue).toString());
  }

  /**
   * Matches by identity. 0 is returned for the first child, for a missing child, for an unknown
   * parent and when node and child are the same, so callers must look up a child while it is still
   * present.
   */
  public int getIndexOfChild(Object theNode, Object theChild) {
    int aResult = 0;

    if (theNode != theChild) {
      Object[] aSource = null;

      if (theNode instanceof OrderLedgerModel) {
        aSource = projects.toArray();
      }
      else if (theNode instanceof Project) {
        aSource = ((Project)theNode).getPendingSet().toArray();
      }

      if (aSource != null) {
        for (int i = 0; (aResult == 0 && i < aSource.length); i++) {
          if (aSource[i] == theChild) {
            aResult = i;
          }
        }
      }
    }
    return aResult;
  }

  /**
   * The model is its own root, which is why the tree methods test for OrderLedgerModel.
   */
  public Object getRoot() {
    return this;
  }

  /**
   * Path to an order's parent: root, then the project whose pending set holds it.
   */
  private TreePath orderPath(StorefrontOrder theOrder) {
    return new TreePath(new Object[] {getRoot(), findProjectOf(theOrder)});
  }

  /**
   * A project's parent is the root alone, so the argument does not affect the path.
   */
  private TreePath projectPath(Project theProject) {
    return new TreePath(new Object []{getRoot()});
  }

  /**
   * First live project whose pending set contains the order, or null.
   */
  private Project findProjectOf(StorefrontOrder theOrder) {
    Iterator  aProjectIterator;
    Project     aResult;
    Project aProject;

    aResult = null;
    aProjectIterator = projects.iterator();
    while (aProjectIterator.hasNext()) {
      aProject = (Project)aProjectIterator.next();
      if (aProject.getPendingSet().contains(theOrder)) {
        aResult = aProject;
        break;
      }
    }
    return aResult;
  }

  /**
   * Sent by orders registered in attachOrder; becomes a nodes-changed event on that order's row.
   */
  public void propertyChange(PropertyChangeEvent theEvent) {
    StorefrontOrder		anOrder;
    Project 	aProject;

    anOrder= (StorefrontOrder)theEvent.getSource();
    aProject = findProjectOf(anOrder);

    fireNodesChanged(orderPath(anOrder), getIndexOfChild(aProject, anOrder), anOrder);
  }

  /**
   * Off the event dispatch thread, invokeAndWait blocks until listeners have run, and
   * interruptions or listener exceptions are only printed. On that thread it dispatches directly,
   * since invokeAndWait throws an Error when called from it.
   */
  public void fireNodesChanged(TreePath thePath, int theNodeIndex, Object theNode) {
    final TreeModelEvent  event = new TreeModelEvent(this, thePath, new int[]{theNodeIndex}, new Object[]{theNode});
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            notifyNodesChanged(OrderLedgerModel.this, event);
          }
        });
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
        ex.printStackTrace();
      }
    } else {
      dispatchNodesChanged(event);
    }
  }

  /**
   * Same thread handling as fireNodesChanged, for insertions.
   */
  public void fireNodesInserted(TreePath thePath, int theNodeIndex, Object theNode) {
    final TreeModelEvent  event = new TreeModelEvent(this, thePath, new int[]{theNodeIndex}, new Object[]{theNode});
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            notifyNodesInserted(OrderLedgerModel.this, event);
          }
        });
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
        ex.printStackTrace();
      }
    } else {
      dispatchNodesInserted(event);
    }
  }

  /**
   * Same thread handling, for removals; the index must be the child's position before removal.
   */
  public void fireNodesRemoved(TreePath thePath, int theNodeIndex, Object theNode) {
    final TreeModelEvent  event = new TreeModelEvent(this, thePath, new int[]{theNodeIndex}, new Object[]{theNode});
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            notifyNodesRemoved(OrderLedgerModel.this, event);
          }
        });
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      catch (InvocationTargetException ex) {
        ex.printStackTrace();
      }
    } else {
      dispatchNodesRemoved(event);
    }
  }

  /**
   * Calls each registered listener in registration order.
   */
  private void dispatchNodesChanged(TreeModelEvent theEvent) {
    Iterator iter = listeners.iterator();
    while(iter.hasNext())
      ((TreeModelListener)iter.next()).treeNodesChanged(theEvent);
  }

  private void dispatchNodesInserted(TreeModelEvent theEvent) {
    Iterator iter = listeners.iterator();
    while(iter.hasNext())
      ((TreeModelListener)iter.next()).treeNodesInserted(theEvent);
  }

  private void dispatchNodesRemoved(TreeModelEvent theEvent) {
    Iterator iter = listeners.iterator();
    while(iter.hasNext())
      ((TreeModelListener)iter.next()).treeNodesRemoved(theEvent);
  }


    /**
     * Static accessors let the inner reader and the anonymous runnables reach private members.
     */
    static Set getProjects(OrderLedgerModel orderlistmodel)
    {
        return orderlistmodel.projects;
    }

    static void addProjectTo(OrderLedgerModel orderlistmodel, Project project)
    {
        orderlistmodel.addProject(project);
    }

    static Set getArchivedProjects(OrderLedgerModel orderlistmodel)
    {
        return orderlistmodel.archivedProjects;
    }

    static void notifyNodesChanged(OrderLedgerModel orderlistmodel, TreeModelEvent treemodelevent)
    {
        orderlistmodel.dispatchNodesChanged(treemodelevent);
    }

    static void notifyNodesInserted(OrderLedgerModel orderlistmodel, TreeModelEvent treemodelevent)
    {
        orderlistmodel.dispatchNodesInserted(treemodelevent);
    }

    static void notifyNodesRemoved(OrderLedgerModel orderlistmodel, TreeModelEvent treemodelevent)
    {
        orderlistmodel.dispatchNodesRemoved(treemodelevent);
    }
}
