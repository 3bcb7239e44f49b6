/*
 * Loads a lab's settings either from the "lab.zip" archive in the install folder or from an XML
 * file in the system's labs folder, and holds them for the rest of the program. In both cases
 * SystemCatalogReader parses the lab XML and pushes each recognised element into this object
 * through its setters. The zip path can also load a folio catalog and proof info from the same
 * archive. After a load, the data folder is derived from the system data folder plus the lab id,
 * and loadMode records which path ran.
 */
package com.torberel.core.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.xml.sax.Attributes;

import com.torberel.core.design.proof.ProofInfo;
import com.torberel.core.metadata.CatalogBase;
import com.torberel.core.metadata.FolioCatalog;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.ZipMetadataFile;
import com.torberel.utils.AppSettings;

@SuppressWarnings("unused")
public class LabSystem extends CatalogBase {
	/**
	 * Relative name, so the designs folder is resolved against the process's working directory,
	 * not the install folder.
	 */
	private static String designsDirName = "designs";

	/**
	 * Creates the folder on first use with mkdir, which makes only the last level, then returns
	 * the same File either way.
	 */
	public File getDesignsDir() {
		File folder = new File(designsDirName);
		if (!folder.exists()) {
			folder.mkdir();
		}
		return folder;
	}

	/**
	 * File.listFiles returns null when the path is not a directory or cannot be read, so callers
	 * must allow for null as well as an empty array.
	 */
	public File[] listDesignFiles() {
		return getDesignsDir().listFiles();
	}

	private static final String rootPath = "./";
	private static final String labZipName = "lab.zip";
	private static final String labXmlName = "lab.xml";
	private static final String proofInfoName = "proof_info.xml";
	private static final String folioCatalogName = "folio_catalog.xml";
	/**
	 * Values for loadMode; it starts at 0, so both isLoadedFromFile and isLoadedFromZip stay false
	 * until a load method records one of these.
	 */
	private static final long FROM_FILE = 1;
	private static final long FROM_ZIP = 2;
	private Workspace source;
	private FolioCatalog folioCatalog;
	private ProofInfo proofInfo;
	/**
	 * True only when the matching part was both found in the archive and parsed; kept in step with
	 * the nulling of the object below.
	 */
	private boolean hasFolioCatalog;
	private boolean hasProofInfo;
	private long loadMode;
	/**
	 * Set to the system data folder joined with the lab id, only after the lab XML has been read.
	 */
	private File dataDir;
	private String labName;
	private String labId;
	private boolean requireAccountNumber;
	private boolean requireAccountPassword;
	private boolean requireLabAuthorizedLogin;
	private boolean showOrderIdField;
	private boolean dropShip;
	private boolean allowPrintLevelServices;
	private String bwId;
	private String sepiaId;
	protected OrderLedgerModel listener;

	/** Copies the lab settings of a catalog into this system. */
	class SystemCatalogReader extends MetadataReader {
		/**
		 * Qualified outer reference, so the setter calls below plainly target the LabSystem being
		 * loaded.
		 */
		final LabSystem owner = LabSystem.this;
		static final String TAG_LAB_NAME = "lab-name", TAG_LAB_ID = "lab-id";
		static final String TAG_DROP_SHIP = "drop-ship";
		static final String TAG_ALLOW_PRINT_LEVEL_SERVICES = "allow-print-level-services";
		static final String TAG_REQUIRE_ACCOUNT_NUMBER = "require-account-number";
		static final String TAG_REQUIRE_ACCOUNT_PASSWORD = "require-account-password";
		static final String TAG_SHOW_ORDER_ID_FIELD = "show-order-id-field";
		static final String TAG_REQUIRE_LAB_AUTHORIZED_LOGIN = "require-lab-authorized-account-login";
		static final String TAG_BW_ID = "bw-id";
		static final String TAG_SEPIA_ID = "sepia-id";

		public void onElementStart(String localName, Attributes attrs) {
		}

		/**
		 * Only elements with text matter. Booleans are true only for the exact text "true", so
		 * "True" or " true" give false, and unknown elements are ignored.
		 */
		public void onElementText(String localName, String chars) {
			if (TAG_LAB_NAME.equals(localName)) {
				owner.setLabName(chars);
			} else if (TAG_LAB_ID.equals(localName)) {
				owner.setLabId(chars);
			} else if (TAG_REQUIRE_ACCOUNT_NUMBER.equals(localName)) {
				owner.setRequireAccountNumber("true".equals(chars));
			} else if (TAG_REQUIRE_ACCOUNT_PASSWORD.equals(localName)) {
				owner.setRequireAccountPassword("true".equals(chars));
			} else if (TAG_REQUIRE_LAB_AUTHORIZED_LOGIN.equals(localName)) {
				// One element sets three flags; if require-account-number or
				// require-account-password also appear, whichever comes later in the document
				// wins.
				owner.setRequireLabAuthorizedLogin("true".equals(chars));
				owner.setRequireAccountNumber("true".equals(chars));
				owner.setRequireAccountPassword("true".equals(chars));
			} else if (TAG_SHOW_ORDER_ID_FIELD.equals(localName)) {
				owner.setShowOrderIdField("true".equals(chars));
			} else if (TAG_DROP_SHIP.equals(localName)) {
				owner.setDropShip("true".equals(chars));
			} else if (TAG_ALLOW_PRINT_LEVEL_SERVICES.equals(localName)) {
				owner.setAllowPrintLevelServices("true".equals(chars));
			} else if (TAG_BW_ID.equals(localName)) {
				owner.setBwId(chars);
			} else if (TAG_SEPIA_ID.equals(localName)) {
				owner.setSepiaId(chars);
			}
		}
	}

	/**
	 * The null first argument goes to CatalogBase; resetState then clears the loaded parts so a
	 * fresh object reports nothing loaded.
	 */
	protected LabSystem(Workspace source) {
		super(null, source);
		resetState(source);
	}

	private final void resetState(Workspace source) {
		this.source = source;
		this.proofInfo = null;
		this.folioCatalog = null;
		this.hasFolioCatalog = false;
		this.hasProofInfo = false;
	}

	public Workspace getSource() {
		return source;
	}

	/**
	 * Returns null when no archive is found, so a non-null result always has an archive behind it.
	 */
	public static final LabSystem openZip(Workspace source) {
		LabSystem catalog = new LabSystem(source);
		if (catalog != null && !catalog.loadZip(labZipName)) {
			catalog = null; // can not load what we wanted
		}
		return catalog;
	}

	/**
	 * Returns the object even when the file is missing or fails to parse; callers must check
	 * isLoadedFromFile to tell.
	 */
	public static final LabSystem openFile(Workspace source, String fileName) {
		LabSystem catalog = new LabSystem(source);
		if (catalog != null) {
			catalog.loadFile(fileName);
		}
		return catalog;
	}

	/**
	 * A null name falls back to "lab.zip" in the install folder.
	 */
	protected static ZipMetadataFile findCatalog(String fileName) {
		// With fileName "x.zip", the archive opened is "x.zip" under the install folder's path.
		ZipMetadataFile catalog = openArchive(AppSettings.getInstallDir().getPath(), (fileName == null ? labZipName
				: fileName));
		return catalog;
	}

	/**
	 * Reads lab.xml, then folio_catalog.xml, then proof_info.xml from the archive, each only if
	 * its entry exists. It returns true whenever the archive opened, even if no entry parsed.
	 */
	private boolean loadZip(String fileName) {
		try {
			InputStream istream = null;
			MetadataReader reader = null;
			ZipEntry entry = null;
			this.archive = findCatalog(fileName);
			if (archive != null) {
				// Read first so the lab id is known when the data folder is built below.
				entry = getArchive().getEntry(labXmlName);
				if (entry != null) {
					istream = getArchive().getInputStream(entry);
					if (istream != null) {
						reader = new SystemCatalogReader();
						if (reader != null) {
							reader.readFrom(istream);
						}
					}
					entry = null;
					istream = null;
					reader = null;
				}
				entry = getArchive().getEntry(folioCatalogName);
				if (entry != null) {
					istream = getArchive().getInputStream(entry);
					if (istream != null) {
						folioCatalog = new FolioCatalog(getSystem(), getArchive());
						// Short-circuits, so readCatalog runs only on a constructed catalog; a
						// false result drops the catalog.
						this.hasFolioCatalog = (folioCatalog != null)
								&& (folioCatalog.readCatalog(istream));
						if (!hasFolioCatalog) {
							folioCatalog = null; // if didn't read or parse, reset
						}
					}
					entry = null;
					istream = null;
				}
				entry = getArchive().getEntry(proofInfoName);
				if (entry != null) {
					proofInfo = new ProofInfo();
					// Success means load() returned non-null; the archive entry is only checked
					// for presence.
					this.hasProofInfo = (proofInfo != null)
							&& (proofInfo.load() != null);
					if (!hasProofInfo) {
						proofInfo = null; // if didn't read or parse, reset
					}
					entry = null;
				}
				// Uses the lab id from lab.xml; java.io.File throws NullPointerException for a
				// null child name, which the catch below handles.
				this.setDataDir(new File(getSystem().getDataDir(), getLabId()));
			}
			// Also reached when no archive was found; only an exception skips this.
			this.loadMode = LabSystem.FROM_ZIP;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			this.proofInfo = null;
			this.folioCatalog = null;
		}
		return (archive != null) ? true : false;
	}

	/**
	 * Resolves fileName against the system's labs folder. It succeeds only if the file exists and
	 * readFrom reports a parse success, and only then sets the data folder and FROM_FILE.
	 */
	private boolean loadFile(String fileName) {
		boolean result = false;
		FileInputStream istream = null;
		SystemCatalogReader reader = null;
		File src;
		try {
			src = new File(this.getSystem().getLabsDir(), fileName);
			if (src != null && src.exists()) {
				istream = new FileInputStream(src);
				if (istream != null) {
					reader = new SystemCatalogReader();
					if (reader != null) {
						if (reader.readFrom(istream)) {
							this.setDataDir(new File(this.getSystem()
									.getDataDir(), getLabId()));
							istream = null;
							result = true;
						} else {
							System.err
									.println("Error: Parsing exception with catalog "
											+ fileName);
						}
					}
					if (result) {
						this.loadMode = LabSystem.FROM_FILE;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public OrderLedgerModel getListener() {
		return listener;
	}

	public void setListener(OrderLedgerModel listener) {
		this.listener = null;
		this.listener = listener;
	}

	public final boolean isLoadedFromFile() {
		return (this.loadMode == LabSystem.FROM_FILE) ? true : false;
	}

	public final boolean isLoadedFromZip() {
		return (this.loadMode == LabSystem.FROM_ZIP) ? true : false;
	}

	public String getLabName() {
		return labName;
	}

	public void setLabName(String labName) {
		this.labName = labName;
	}

	public String getLabId() {
		return labId;
	}

	public void setLabId(String labId) {
		this.labId = labId;
	}

	public final File getDataDir() {
		return this.dataDir;
	}

	public final void setDataDir(File dataDir) {
		this.dataDir = dataDir;
	}

	public boolean isRequireAccountNumber() {
		return requireAccountNumber;
	}

	public void setRequireAccountNumber(boolean requireAccountNumber) {
		this.requireAccountNumber = requireAccountNumber;
	}

	public boolean isRequireAccountPassword() {
		return requireAccountPassword;
	}

	public void setRequireAccountPassword(boolean requireAccountPassword) {
		this.requireAccountPassword = requireAccountPassword;
	}

	public boolean isRequireLabAuthorizedLogin() {
		return requireLabAuthorizedLogin;
	}

	public void setRequireLabAuthorizedLogin(boolean requireLabAuthorizedLogin) {
		this.requireLabAuthorizedLogin = requireLabAuthorizedLogin;
	}

	public boolean isShowOrderIdField() {
		return showOrderIdField;
	}

	public void setShowOrderIdField(boolean showOrderIdField) {
		this.showOrderIdField = showOrderIdField;
	}

	public boolean isDropShip() {
		return dropShip;
	}

	public void setDropShip(boolean dropShip) {
		this.dropShip = dropShip;
	}

	public boolean isAllowPrintLevelServices() {
		return allowPrintLevelServices;
	}

	public final void setAllowPrintLevelServices(boolean allowPrintLevelServices) {
		this.allowPrintLevelServices = allowPrintLevelServices;
	}

	public final String getBwId() {
		return bwId;
	}

	public final void setBwId(String bwId) {
		this.bwId = bwId;
	}

	public final String getSepiaId() {
		return sepiaId;
	}

	public final void setSepiaId(String sepiaId) {
		this.sepiaId = sepiaId;
	}

	public final boolean hasFolioCatalogLoaded() {
		return this.hasFolioCatalog;
	}

	public final boolean hasProofInfoLoaded() {
		return this.hasProofInfo;
	}

	public final FolioCatalog getFolioCatalog() {
		return folioCatalog;
	}

	public final ProofInfo getProofInfo() {
		return proofInfo;
	}

	/**
	 * Compares the id as a string, so a null id gives false rather than an exception.
	 */
	public final boolean isLabIdFive() {
		return "5".equals(getLabId());
	}
}
