/*
 * Keeps every setting as a string in one sorted map keyed by tag name. reload fills the map from
 * the children of settings.xml, and save writes it back. Typed helpers turn a missing key into the
 * caller's default, while put and putList change only the map, so nothing reaches disk until save.
 * A child element named Prefs goes to the PrefsManager, whose registered controllers hold the
 * designer's values. The class also derives platform flags, the data folder and the paths below
 * it, and the server base URLs.
 */
package com.torberel.utils;

import com.torberel.client.lightroom.LightroomPluginController;

import com.torberel.client.album.flush.prefs.PhotoshopPrefsController;
import com.torberel.client.album.flush.prefs.PrefsManager;
import com.torberel.client.album.flush.prefs.RulerPrefsController;
import com.torberel.client.album.flush.prefs.SavingPrefsController;
import com.torberel.client.network.Computer;
import com.torberel.client.registration.ProductInfo;
import com.torberel.client.registration.Registration;
import com.torberel.client.network.RemoteLocation;
import com.torberel.imagealigner.ImageAlignerPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every setting of the program, read at start from settings.xml in the data folder and written
 * back by save(). The data folder (projects, labs, templates, albums, settings) is
 * ~/torberel unless the system property torberel.home names another one.
 */
public class AppSettings {

	/**
	 * os.name is read once; isMac and isWindows are prefix tests on it, so both are false on any
	 * other system.
	 */
	private static final String OS = System.getProperty("os.name");
	public static final boolean isMac = OS.startsWith("Mac");
	public static final boolean isWindows = OS.startsWith("Windows");
	/**
	 * Both are prefix tests on os.version and can only be true on a Mac.
	 */
	public static final boolean onMacOs102 = isMac && System.getProperty("os.version").startsWith("10.2");
	public static final boolean onMacOs103 = isMac && System.getProperty("os.version").startsWith("10.3");
	public static final String userHome = System.getProperty("user.home");
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Looked up once when the class loads, and also used as the name of the local Computer.
	 */
	public static String localHost = hostName();

	/** Screen and platform flags of the user interface. */
	public static boolean useAltDrag = isMac;
	public static boolean transparencySupported = true;
	public static boolean isOnlineMode = true;
	/**
	 * Plain flags that stay false until other code sets them; none of them is read from or written
	 * to the settings file.
	 */
	public static boolean useNativeLook, compactLayout, compactMode, compactLabels, compactButtons, shortLabels,
			smallFonts, narrowHeader, largeLayout, useLargeRows, extendedLayout, usesWideLayout, isFiveVersion,
			touchMode, skipButtonBorder, keepWindowOpen, repaintAfterUpdate, copyToArgb, testEncoding,
			useThreadedDialogs, useNullRootFrame, useWebKit, compatibilityMode, alwaysShowDialog;

	/**
	 * Fixed at class load: the torberel.home property if set, else user.home/torberel. The
	 * settings file, every folder getter below and the local Computer's root all hang off it.
	 */
	private static final File dataDir = new File(System.getProperty("torberel.home", new File(userHome, "torberel").getPath()));
	/**
	 * Only the path is computed here; the folder itself is not created.
	 */
	public static String cacheDirPath = new File(dataDir, "Cache").getPath();

	/** This computer; its root is the data folder. */
	public static final Computer localComputer = new Computer(localHost, dataDir);
	/** The computer whose projects are worked on. */
	private static Computer currentComputer = localComputer;

	private static final String PREFS_TAG = "Prefs";
	/**
	 * A TreeMap keeps the keys sorted, so save writes settings in alphabetical tag order, and a
	 * tag repeated in the file keeps only its last value.
	 */
	private static final Map<String, String> values = new TreeMap<String, String>();
	private static final PrefsManager prefs = new PrefsManager();

	public static final LightroomPluginController lightroomController = new LightroomPluginController();

	static {
		// This block must stay below values and prefs, because Java runs static initializers in
		// textual order and reload reads both. The controllers are registered before reload so
		// that its prefs.load call finds them.
		prefs.register(new RulerPrefsController());
		prefs.register(new SavingPrefsController());
		prefs.register(new PhotoshopPrefsController());
		prefs.register(new ImageAlignerPrefs.Controller());
		prefs.register(lightroomController);
		// The URL fields below are initialized after this call, so their str lookups already see
		// the loaded settings; placed above this block they would always get their defaults.
		reload();
	}

	/** Base URL (ending in "/") of the online services (account, registration, storefront, hosting, web albums, API): property torberel.serverUrl, else the ServerUrl setting. */
	public static String serverUrl = System.getProperty("torberel.serverUrl", str("ServerUrl", "http://localhost/"));
	/** Base URL of the lab services (lab list and catalogs, address lookup, login, upload registration, order query): property torberel.labServerUrl, else the LabServerUrl setting, else serverUrl. */
	public static String labServerUrl = System.getProperty("torberel.labServerUrl", str("LabServerUrl", serverUrl));
	/** Base URL of the updates (update logs, mask and template lists): property torberel.updateServerUrl, else the UpdateServerUrl setting, else serverUrl. */
	public static String updateServerUrl = System.getProperty("torberel.updateServerUrl", str("UpdateServerUrl", serverUrl));

	/** How the online services list an ordered image's sizes: records carrying the crop rectangle. */
	public static final String SIZE_MODE = "crop_rect";

	// ---- the data folder and the folders and files in it

	public static File getDataDir() {
		return dataDir;
	}

	private static File getSettingsFile() {
		return new File(dataDir, "settings.xml");
	}

	/** The projects folder, made when missing: a new user has none yet. */
	public static File getProjectsDirectory() {
		return FileUtils.ensureDirectory(new File(dataDir, "Projects"));
	}

	public static File getProjectNamesFolder() {
		// Goes through getProjectsDirectory, so asking for this path also makes the projects
		// folder; the ProjectNameFiles folder itself is not made here.
		return new File(getProjectsDirectory(), "ProjectNameFiles");
	}

	public static File getProjectFileFor(File projectDir) {
		return new File(projectDir, "project.xml");
	}

	public static File getImageDataDirFor(File projectDir) {
		return FileUtils.ensureDirectory(new File(projectDir, "ImageData"));
	}

	public static File getImageFolderFor(File projectDir) {
		return new File(projectDir, "Images");
	}

	public static List getRecentProjects() {
		// listFiles returns null when the path is not a readable folder, and the result is then an
		// empty list. Otherwise the list holds every file and folder inside, in the file system's
		// order, as a fresh copy the caller may change.
		File[] dirs = getProjectsDirectory().listFiles();
		return dirs == null ? new ArrayList() : new ArrayList(Arrays.asList(dirs));
	}

	public static File getLabsDir() {
		return new File(dataDir, "Labs");
	}

	/** A lab's own folder in the labs folder, made when missing. */
	public static File getLabDirectory(Lab lab) {
		return FileUtils.ensureDirectory(new File(getLabsDir(), lab.getLabId()));
	}

	public static File getAlbumsDir() {
		return new File(dataDir, "Albums");
	}

	/**
	 * The size correlations that the album builder starts each album from.
	 */
	public static File albumFile() {
		return new File(getAlbumsDir(), "SizeCorrelations");
	}

	/**
	 * The album builder's file of the lab named in the settings.
	 */
	public static File labFile() {
		return new File(getAlbumsDir(), getLabName());
	}

	public static File getLabTemplatesDir(String labId) {
		return new File(new File(dataDir, "LabTemplates"), labId);
	}

	/** The folder for an update download location: the labs or albums folder, else a name relative to the data folder. */
	public static File getDirectoryFor(String location) {
		// Two fixed location keys map to the labs and albums folders. Any other value is taken as
		// a name inside the data folder; for example, "Masks" gives dataDir/Masks.
		if ("lab-lite-dir".equals(location))
			return getLabsDir();
		if ("album-co-dir".equals(location))
			return getAlbumsDir();
		return new File(dataDir, location);
	}

	public static File getBillingDir() {
		return FileUtils.ensureDirectory(new File(dataDir, "Billing"));
	}

	public static File getBillingPrefsFile() {
		return new File(getBillingDir(), "billing.xml");
	}

	public static File getImportFolder() {
		return new File(dataDir, "Lightroom Import");
	}

	public static File getUploadDirectory() {
		return new File(dataDir, "Upload");
	}

	public static File getInstallDir() {
		// Uses the torberel.install property, else the JVM's working directory (user.dir).
		return new File(System.getProperty("torberel.install", System.getProperty("user.dir")));
	}

	/** The Image Aligner program's folder: property torberel.aligner, else the ImageAlignerDir setting, else def. */
	public static File getImageAlignerDir(File def) {
		// def must not be null unless the ImageAlignerDir setting exists, because its path is
		// taken as the fallback argument even when the property is set.
		return new File(System.getProperty("torberel.aligner", file("ImageAlignerDir", def).getPath()));
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	public static String getOsName() {
		return OS;
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	/** The launcher's .lax file in the install folder, or null when there is none. */
	public static File getLaxFile() {
		// listFiles returns null when the install path is not a readable folder. With several .lax
		// files, the first one in the file system's listing is taken.
		File[] files = getInstallDir().listFiles(FileUtils.extensionFilter(".lax"));
		return (files == null || files.length == 0) ? null : files[0];
	}

	/** Filled by the caller from the .lax file. */
	public static java.util.Hashtable getLaxValues() {
		return new java.util.Hashtable();
	}

	public static boolean canEditMemory() {
		File lax = getLaxFile();
		// Memory can be edited only when a .lax file exists and this process may write it.
		return lax != null && lax.canWrite();
	}

	// ---- studio and account

	public static String getAccountNumber() { return str("AccountNumber", ""); }
	/**
	 * The getter above and each pair below read one key with a default and store a new value as
	 * text; only the in-memory map changes until save.
	 */
	public static void setAccountNumber(String v) { put("AccountNumber", v); }
	public static String getEmailAddress() { return str("EmailAddress", ""); }
	public static void setEmailAddress(String v) { put("EmailAddress", v); }
	public static String getStudioContactName() { return str("StudioContactName", ""); }
	public static void setStudioContactName(String v) { put("StudioContactName", v); }
	public static String getPhoneNumber() { return str("PhoneNumber", ""); }
	public static void setPhoneNumber(String v) { put("PhoneNumber", v); }
	public static String getStudioName() { return str("StudioName", ""); }
	public static void setStudioName(String v) { put("StudioName", v); }
	public static String getLabName() { return str("LabName", ""); }
	public static void setLabName(String v) { put("LabName", v); }
	/**
	 * Defaults to the JVM's default locale as text, in the form Locale.toString gives, such as
	 * "en_US".
	 */
	public static String getLocale() { return str("Locale", java.util.Locale.getDefault().toString()); }
	public static void setLocale(String v) { put("Locale", v); }
	public static String getLastLabId() { return str("LastLabId", ""); }
	public static void setLastLabId(String v) { put("LastLabId", v); }
	public static String getSavedLogin() { return str("SavedLogin", ""); }
	public static void setSavedLogin(String v) { put("SavedLogin", v); }
	public static String getMillersProcessingNumber() { return str("MillersProcessingNumber", ""); }
	public static String getMillersUsername() { return str("MillersUsername", ""); }
	public static void registrationRequired(boolean v) { put("RegistrationRequired", v); }
	public static boolean isOffline() { return bool("Offline", false); }
	/** The projection sales edition: property torberel.salesEdition, else the SalesEdition setting. */
	public static boolean isSalesEdition() { return Boolean.parseBoolean(System.getProperty("torberel.salesEdition", str("SalesEdition", "false"))); }
	/** Group exports low-res only (false: full size): property torberel.lowResExport, else the LowResExport setting. */
	public static boolean isLowResExport() { return Boolean.parseBoolean(System.getProperty("torberel.lowResExport", str("LowResExport", "true"))); }
	public static boolean isCustomerIdEnabled() { return bool("CustomerIdEnabled", false); }
	public static boolean isPhotoOneEnabled() { return bool("PhotoOneEnabled", false); }
	public static void setPhotoOneEnabled(boolean v) { put("PhotoOneEnabled", v); }
	public static boolean isPhotoOneAutoSend() { return bool("PhotoOneAutoSend", false); }
	public static void setPhotoOneAutoSend(boolean v) { put("PhotoOneAutoSend", v); }
	public static boolean isAllowServer() { return bool("AllowServer", false); }
	public static void setAllowServer(boolean v) { put("AllowServer", v); }

	// ---- orders

	public static boolean isHighResAtLab() { return bool("HighResAtLab", false); }
	public static void setHighResAtLab(boolean v) { put("HighResAtLab", v); }
	// the PhotoOne customer file goes with each order while PhotoOne is on ("Don't Send" turns it off for one order)
	public static boolean shouldWriteCustomerFile() { return isPhotoOneEnabled(); }
	public static boolean isRemoteImportEnabled() { return bool("RemoteImportEnabled", true); }

	// ---- other computers' projects

	public static Computer getCurrentComputer() { return currentComputer; }
	/**
	 * Kept only in memory, not in the settings file; setLastProjectLocation stores a computer's
	 * name separately.
	 */
	public static void setCurrentComputer(Computer c) { currentComputer = c; }

	/** Whether the projects worked on are another computer's. */
	public static boolean isRemote() { return !localComputer.equals(currentComputer); }

	public static void setLastProjectLocation(Computer c) { put("LastProjectLocation", c.getName()); }

	/** The shares of other computers, stored as name|share a line. */
	public static ArrayList getRemoteLocations() {
		ArrayList result = new ArrayList();
		// Each entry is split at its first '|': "studio|homes" gives a location named "studio"
		// whose root folder is "homes".
		String[] entries = list("RemoteLocations");
		for (int i = 0; i < entries.length; i++) {
			int bar = entries[i].indexOf('|');
			result.add(new RemoteLocation(entries[i].substring(0, bar), new File(entries[i].substring(bar + 1))));
		}
		return result;
	}

	/**
	 * Adding never checks for an existing copy, so a location can be listed twice; removing takes
	 * out only the first matching line.
	 */
	public static void addRemoteLocation(RemoteLocation loc) { putList("RemoteLocations", loc.getName() + "|" + loc.getRoot().getPath(), true); }
	public static void removeRemoteLocation(RemoteLocation loc) { putList("RemoteLocations", loc.getName() + "|" + loc.getRoot().getPath(), false); }

	/** This computer, then the remote locations. */
	public static List getComputers() {
		// getRemoteLocations builds a new list on each call, so putting the local computer at
		// index 0 changes nothing stored.
		List result = getRemoteLocations();
		result.add(0, localComputer);
		return result;
	}

	/**
	 * A computer's data folder as reached from here: the local data folder, or the same path below
	 * the other computer's share (/Volumes/share on a Mac, a UNC path elsewhere), the share
	 * standing for the first folder of the path. Example: data folder /home/me/torberel and share
	 * "homes" give /Volumes/homes/me/torberel.
	 */
	public static File getDataRoot(Computer c) {
		// A null computer is treated as this one.
		if (c == null || localComputer.equals(c))
			return dataDir;
		String path = dataDir.getAbsolutePath();
		// Traced on Windows, "C:\Users\me\torberel" first loses "C:" (a path without ':' gets -1 +
		// 1 = 0 and loses nothing), then its leading separator, then "Users", leaving
		// "\me\torberel".
		path = path.substring(path.indexOf(':') + 1);
		path = path.substring(path.indexOf(File.separator) + 1);
		path = path.substring(path.indexOf(File.separator));
		// Outside a Mac the share becomes \\name\root, so computer "studio" with root "Users"
		// turns the path above into \\studio\Users\me\torberel.
		File share = isMac ? new File("/Volumes", c.getRoot().getPath()) : new File("\\\\" + c.getName(), c.getRoot().getPath());
		return new File(share, path);
	}
	public static String getOrderSortMethod() { return str("OrderSortMethod", "sort_images_alpha_numeric"); }
	public static void setOrderSortMethod(String v) { put("OrderSortMethod", v); }
	/**
	 * Returns null while no order folder has been set.
	 */
	public static File getOrderDirectory() { return file("OrderDirectory", null); }
	public static void setOrderDirectory(File v) { put("OrderDirectory", v); }
	public static boolean isGrayDisabled() { return bool("GrayDisabled", false); }
	public static boolean isShowPriceList() { return bool("ShowPriceList", true); }
	public static void setShowPriceList(boolean v) { put("ShowPriceList", v); }

	// ---- projects, images and the light table

	public static String[] getDefaultGroups() { return list("DefaultGroups"); }
	public static void addDefaultGroup(String name) { putList("DefaultGroups", name, true); }
	public static void removeDefaultGroup(String name) { putList("DefaultGroups", name, false); }
	public static boolean isShowLocalOnly() { return bool("ShowLocalOnly", false); }
	public static void setShowLocalOnly(boolean v) { put("ShowLocalOnly", v); }
	public static boolean isShowThumbnailNotice() { return bool("ShowThumbnailNotice", true); }
	public static void setShowThumbnailNotice(boolean v) { put("ShowThumbnailNotice", v); }
	public static boolean isResolutionCheckSupported() { return bool("ResolutionCheck", true); }
	public static void setResolutionCheckSupported(boolean v) { put("ResolutionCheck", v); }
	public static boolean isRotateByExif() { return bool("RotateByExif", true); }
	public static void setRotateByExif(boolean v) { put("RotateByExif", v); }
	public static boolean isRenameOriginals() { return bool("RenameOriginals", false); }
	public static void setRenameOriginals(boolean v) { put("RenameOriginals", v); }
	public static int getThumbnailSize() { return num("ThumbnailSize", 100); }
	public static int getProxySize() { return num("ProxySize", 1024); }
	public static void setProxySize(int v) { put("ProxySize", v); }
	public static double getProxyQuality() { return dbl("ProxyQuality", 0.75); }
	public static void setProxyQuality(double v) { put("ProxyQuality", v); }
	public static boolean isFastProxyDisplay() { return bool("FastProxyDisplay", false); }
	public static void setFastProxyDisplay(boolean v) { put("FastProxyDisplay", v); }
	public static double getDefaultAspectRatio() { return dbl("DefaultAspectRatio", 1.5); }
	public static void setDefaultAspectRatio(double v) { put("DefaultAspectRatio", v); }
	public static boolean isShowAllImages() { return bool("ShowAllImages", true); }
	public static void setShowAllImages(boolean v) { put("ShowAllImages", v); }
	public static int getAddMaskPreference() { return num("AddMaskPreference", -1); }
	public static void setAddMaskPreference(int v) { put("AddMaskPreference", v); }
	public static boolean isSelectFirstCropMaskWithOrders() { return bool("SelectFirstCropMaskWithOrders", false); }
	public static void setSelectFirstCropMaskWithOrders(boolean v) { put("SelectFirstCropMaskWithOrders", v); }
	public static boolean isSelectAlbumCropMask() { return bool("SelectAlbumCropMask", false); }
	public static void setSelectAlbumCropMask(boolean v) { put("SelectAlbumCropMask", v); }
	/** In the trial the edit panel's group boxes do not move on to the next photo. */
	public static boolean isTrialLocked() { return !Registration.isRegistered(ProductInfo.DIGITAL_STUDIO_V5); }
	public static boolean isClassicCropList() { return bool("ClassicCropList", false); }
	public static void setClassicCropList(boolean v) { put("ClassicCropList", v); }
	public static boolean isImageNameTooltip() { return bool("ImageNameTooltip", true); }
	public static void setImageNameTooltip(boolean v) { put("ImageNameTooltip", v); }
	public static boolean isShowCaptions() { return bool("ShowCaptions", true); }
	public static void setShowCaptions(boolean v) { put("ShowCaptions", v); }
	public static boolean isShowThumbBorder() { return bool("ShowThumbBorder", true); }
	public static void setShowThumbBorder(boolean v) { put("ShowThumbBorder", v); }
	public static int getSortField() { return num("SortField", 0); }
	public static void setSortField(int v) { put("SortField", v); }
	/** 0 ascending, 1 descending. */
	public static int getSortOrder() { return num("SortOrder", 0); }
	public static void setSortOrder(int v) { put("SortOrder", v); }
	/**
	 * Colours are stored as their int in decimal text, so 0x404040 is saved as "4210752" and read
	 * back by Integer.parseInt.
	 */
	public static int getLightTableBackground() { return num("LightTableBackground", 0x404040); }
	public static void setLightTableBackground(int v) { put("LightTableBackground", v); }
	public static int getLightTableTextColor() { return num("LightTableTextColor", 0xffffff); }
	public static void setLightTableTextColor(int v) { put("LightTableTextColor", v); }
	public static boolean labelsVisible() { return bool("LabelsVisible", true); }
	public static int getCompareBackgroundColor() { return num("CompareBackgroundColor", 0); }
	public static void setCompareBackgroundColor(int v) { put("CompareBackgroundColor", v); }
	public static boolean isCompareFirstCropMask() { return bool("CompareFirstCropMask", false); }
	public static void setCompareFirstCropMask(boolean v) { put("CompareFirstCropMask", v); }
	public static boolean isShowCompareTools() { return bool("ShowCompareTools", true); }
	public static void setShowCompareTools(boolean v) { put("ShowCompareTools", v); }
	public static String getEditorPath() { return str("EditorPath", ""); }
	public static void setEditorPath(String v) { put("EditorPath", v); }
	/**
	 * The default folder is computed on every call, even when the setting exists, because it is
	 * passed in as an argument.
	 */
	public static File getLastDirectory() { return file("LastDirectory", FileUtils.getDefaultDirectory()); }
	public static void setLastDirectory(File v) { put("LastDirectory", v); }
	public static File getLastExportDirectory() { return file("LastExportDirectory", FileUtils.getDefaultDirectory()); }
	public static void setLastExportDirectory(File v) { put("LastExportDirectory", v); }

	// ---- slide show

	public static int getSlideShowSeconds() { return num("SlideShowSeconds", 5); }
	public static void setSlideShowSeconds(int v) { put("SlideShowSeconds", v); }
	public static String getSlideShowTransition() { return str("SlideShowTransition", "fade-next-image"); }
	public static void setSlideShowTransition(String v) { put("SlideShowTransition", v); }
	public static boolean isSlideShowFitToScreen() { return bool("SlideShowFitToScreen", true); }
	public static void setSlideShowFitToScreen(boolean v) { put("SlideShowFitToScreen", v); }
	public static boolean isSlideShowFirstCropMask() { return bool("SlideShowFirstCropMask", false); }
	public static void setSlideShowFirstCropMask(boolean v) { put("SlideShowFirstCropMask", v); }
	public static boolean isRandomMusic() { return bool("RandomMusic", false); }
	public static void setRandomMusic(boolean v) { put("RandomMusic", v); }
	public static boolean isHideSlideShowControls() { return bool("HideSlideShowControls", false); }
	public static void setHideSlideShowControls(boolean v) { put("HideSlideShowControls", v); }
	public static boolean isHighQuality() { return bool("SlideShowHighQuality", true); }
	public static int getSlideShowVolume() { return num("SlideShowVolume", 50); }
	public static void setSlideShowVolume(int v) { put("SlideShowVolume", v); }
	public static File getSongDirectory() { return file("SongDirectory", FileUtils.getDefaultDirectory()); }
	public static void setSongDirectory(File v) { put("SongDirectory", v); }

	public static ArrayList getSongs() {
		// Songs is a list setting holding one path per line, returned as File objects in stored
		// order.
		String[] paths = list("Songs");
		ArrayList songs = new ArrayList();
		for (int i = 0; i < paths.length; i++)
			songs.add(new File(paths[i]));
		return songs;
	}

	public static void addSong(File song) {
		putList("Songs", song.getPath(), true);
	}

	public static void removeSong(int index) {
		// The index picks a stored line, and then the first equal line is removed, so with a path
		// listed twice the earlier copy goes. An index outside the list throws
		// ArrayIndexOutOfBoundsException.
		putList("Songs", list("Songs")[index], false);
	}

	// ---- designer: ruler, guides, snapping (kept by the designer's preference models)

	public static boolean isShowRuler() { return ((Boolean) pref("RulerPrefs", "Ruler")).booleanValue(); }
	/**
	 * The getter above and these pairs read and write the registered controllers' models, which
	 * are saved under the Prefs element rather than the string map. Each getter expects its model
	 * to hold a non-null value of the type it casts to.
	 */
	public static void setShowRuler(boolean v) { prefs.setValue("RulerPrefs", "Ruler", Boolean.valueOf(v)); }
	public static boolean isShowLayerGuides() { return ((Boolean) pref("RulerPrefs", "LayerGuides")).booleanValue(); }
	public static void setShowLayerGuides(boolean v) { prefs.setValue("RulerPrefs", "LayerGuides", Boolean.valueOf(v)); }
	public static boolean isShowCustomGuides() { return ((Boolean) pref("RulerPrefs", "CustomGuides")).booleanValue(); }
	public static void setShowCustomGuides(boolean v) { prefs.setValue("RulerPrefs", "CustomGuides", Boolean.valueOf(v)); }
	public static boolean isSnapToGrid() { return ((Boolean) pref("RulerPrefs", "SnapToGrid")).booleanValue(); }
	public static void setSnapToGrid(boolean v) { prefs.setValue("RulerPrefs", "SnapToGrid", Boolean.valueOf(v)); }
	public static boolean isDefaultGuides() { return ((Boolean) pref("RulerPrefs", "DefaultGuides")).booleanValue(); }
	public static void setDefaultGuides(boolean v) { prefs.setValue("RulerPrefs", "DefaultGuides", Boolean.valueOf(v)); }
	public static boolean isGuideInches() { return ((Boolean) pref("RulerPrefs", "InchesSelected")).booleanValue(); }
	public static void setGuideInches(boolean v) { prefs.setValue("RulerPrefs", "InchesSelected", Boolean.valueOf(v)); }
	public static double getGuideValue() { return ((Double) pref("RulerPrefs", "Value")).doubleValue(); }
	public static void setGuideValue(double v) { prefs.setValue("RulerPrefs", "Value", Double.valueOf(v)); }
	public static int getSnapTolerance() { return ((Integer) pref("RulerPrefs", "SnapToGridDefaultValue")).intValue(); }
	public static void setSnapTolerance(int v) { prefs.setValue("RulerPrefs", "SnapToGridDefaultValue", Integer.valueOf(v)); }
	public static boolean isAlignmentVerification() { return ((Boolean) pref("SavePrefs", "EnableAlignmentVerification")).booleanValue(); }
	public static void setAlignmentVerification(boolean v) { prefs.setValue("SavePrefs", "EnableAlignmentVerification", Boolean.valueOf(v)); }
	public static int getExportDpi() { return ((Integer) pref("PhotoshopPrefs", "DefaultDPI")).intValue(); }
	public static void setExportDpi(int v) { prefs.setValue("PhotoshopPrefs", "DefaultDPI", Integer.valueOf(v)); }
	/**
	 * From here on, the settings are plain strings in the map again.
	 */
	public static boolean isToolsCollapsed() { return bool("ToolsCollapsed", false); }
	public static void setToolsCollapsed(boolean v) { put("ToolsCollapsed", v); }
	public static boolean isAutoLocate() { return bool("AutoLocate", true); }
	public static boolean isClientOnlyWarningEnabled() { return bool("ClientOnlyWarning", true); }
	public static void setClientOnlyWarningEnabled(boolean v) { put("ClientOnlyWarning", v); }
	public static boolean isShowPlaceOrderHint() { return bool("ShowPlaceOrderHint", true); }
	public static void setShowPlaceOrderHint(boolean v) { put("ShowPlaceOrderHint", v); }
	public static boolean isShowInvertHint() { return bool("ShowInvertHint", true); }
	public static void setShowInvertHint(boolean v) { put("ShowInvertHint", v); }
	/** The notice that generated composite pages only approximate the album's pages. */
	public static boolean isShowApproximationMessage() { return bool("ShowApproximationMessage", true); }
	public static void setShowApproximationMessage(boolean v) { put("ShowApproximationMessage", v); }
	public static boolean isTextShadowAllowed() { return bool("ShowOpenWarning", true); }
	public static void setShowOpenWarning(boolean v) { put("ShowOpenWarning", v); }

	// ---- the preference models of the designer and tools

	public static PrefsManager getPrefsManager() {
		return prefs;
	}

	private static Object pref(String model, String key) {
		return prefs.getValue(model, key);
	}

	/**
	 * Reads the settings file again; settings it does not hold take their defaults.
	 */
	public static void reload() {
		// The map is emptied first, so a key removed from the file falls back to its default
		// instead of keeping an old value.
		values.clear();
		Element root = null;
		try {
			if (getSettingsFile().exists()) {
				// A failure to parse is only printed; the settings then start empty, just as when
				// there is no file.
				root = XmlUtils.parseXml(getSettingsFile()).getDocumentElement();
			}
		} catch (Exception e) {
			System.err.println("Cannot read " + getSettingsFile() + ": " + e);
		}
		Element prefsRoot = null;
		// Only element children count; any text or comment nodes between them are skipped.
		for (Node n = root == null ? null : root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			// The Prefs element is handed whole to the prefs manager. Every other element becomes
			// one map entry, from its tag name to its text.
			if (PREFS_TAG.equals(n.getNodeName()))
				prefsRoot = (Element) n;
			else
				values.put(n.getNodeName(), XmlUtils.getText((Element) n));
		}
		try {
			// Without a Prefs element an empty one is built, so prefs.load always receives an
			// element; a parser configuration failure here becomes an IllegalStateException.
			if (prefsRoot == null)
				prefsRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(PREFS_TAG);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
		prefs.load(prefsRoot);
	}

	/**
	 * Writes every setting to the settings file.
	 *
	 * @return false when it could not be written
	 */
	public static boolean save() {
		try {
			// A new document is built on each save, so the file is rewritten in full from the map
			// and the preference models.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Settings");
			doc.appendChild(root);
			// Entries come out in the TreeMap's key order.
			for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				root.appendChild(XmlUtils.createElementNode(doc, (String) entry.getKey(), entry.getValue()));
			}
			// The Prefs element is written after every plain setting, as the last child of the
			// root.
			Element prefsRoot = doc.createElement(PREFS_TAG);
			root.appendChild(prefsRoot);
			prefs.save(doc, prefsRoot);
			// Creates the data folder if it does not exist yet, so a first save can write the
			// file.
			dataDir.mkdirs();
			OutputStream out = new FileOutputStream(getSettingsFile());
			// The stream is closed even when writing fails. Any exception from building, casting
			// or writing reaches the catch below, which prints it and returns false.
			try {
				((XmlDocument) doc).write(out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			System.err.println("Cannot write " + getSettingsFile() + ": " + e);
			return false;
		}
	}

	// ---- typed access to the stored values

	private static String str(String key, String def) {
		String v = values.get(key);
		return v == null ? def : v;
	}

	private static boolean bool(String key, boolean def) {
		String v = values.get(key);
		// Boolean.valueOf gives true only for "true" in any letter case; any other stored text
		// reads as false, not as the default.
		return v == null ? def : Boolean.valueOf(v).booleanValue();
	}

	private static int num(String key, int def) {
		String v = values.get(key);
		// A stored value that is not an int, such as "12.5", throws NumberFormatException to the
		// caller.
		return v == null ? def : Integer.parseInt(v);
	}

	private static double dbl(String key, double def) {
		String v = values.get(key);
		// As with num, a stored text that Double.parseDouble cannot read throws
		// NumberFormatException.
		return v == null ? def : Double.parseDouble(v);
	}

	private static File file(String key, File def) {
		String v = values.get(key);
		// put stores a File through String.valueOf, which is its path, so this reads back the same
		// path.
		return v == null ? def : new File(v);
	}

	/** A list setting: its entries one a line. */
	private static String[] list(String key) {
		String v = values.get(key);
		// A missing or empty value gives no entries, and "a\nb" gives two.
		return (v == null || v.length() == 0) ? new String[0] : v.split("\n");
	}

	private static void putList(String key, String entry, boolean add) {
		// The entries are copied into an ArrayList because Arrays.asList is fixed-size and cannot
		// add or remove.
		List entries = new ArrayList(Arrays.asList(list(key)));
		// add appends even when the entry is already there; remove deletes only the first equal
		// entry and does nothing when there is none.
		if (add)
			entries.add(entry);
		else
			entries.remove(entry);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entries.size(); i++)
			sb.append(i == 0 ? "" : "\n").append(entries.get(i));
		values.put(key, sb.toString());
	}

	private static void put(String key, Object value) {
		// null removes the key, so its getter returns the default again. Other values are stored
		// through String.valueOf, for example true as "true" and 1024 as "1024".
		if (value == null)
			values.remove(key);
		else
			values.put(key, String.valueOf(value));
	}

	private static String hostName() {
		try {
			// Any exception while resolving the local host name gives "localhost" instead.
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
