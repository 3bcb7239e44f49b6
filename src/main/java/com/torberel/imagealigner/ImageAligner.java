/*
 * Static facade over the installed image aligner. It locates the install and per-user data
 * directories, decides whether the install is complete, fetches a license from the web album
 * server and stores it, and reads status values such as mode and trial counts from the
 * AlignerRunner parameter map. It also runs external commands while draining their output. Loading
 * the class has effects: it creates the data directory, checks the install and, on Mac, marks the
 * executable runnable. Listeners added with addListener are refreshed after each license fetch.
 */
package com.torberel.imagealigner;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.core.ui.Refreshable;
import com.torberel.imagealigner.exec.AlignerRunner;
import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;
import com.torberel.utils.XmlUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ImageAligner {
  public static String appName = "LP Image Aligner";
  public static String executableName = "LPImageAligner";
  public static String stateFileName = "DualAlign-LP-v2.state";
  public static String libexifWindows = "libexif.dll";
  public static String libexifMac = "libexif.dylib";
  public static String redistributableName = "redist.exe";

  public static File userDataDir = AppSettings.getDataDir();
  public static final String configFileName = "ia-config.xml";
  public final static String zipFileName = "image aligner.zip";
  private static final String licenseUrlBase = new StringBuffer().append(WebAlbumConfig.serverUrl).append("dslp_api.php?function=get_image_aligner_license&").toString();
  private static final String SEPARATOR = "|*|";
  public static final String licenseFileName = "DualAlign-LP-license.txt";
  /**
   * The platform decides which exif library must be present for isInstalled to report a complete
   * install.
   */
  private static String[] requiredFiles = AppSettings.isMac ?
        new String[]{ImageAligner.executableName,ImageAligner.stateFileName,ImageAligner.libexifMac}
      : new String[]{ImageAligner.executableName,ImageAligner.stateFileName,ImageAligner.libexifWindows};
  
  /**
   * A platform-specific default path is handed to AppSettings.getImageAlignerDir, and its result
   * becomes the install directory used by every check and write below.
   */
  public static File installDir = AppSettings.getImageAlignerDir(AppSettings.isMac ? 
      new File("/Applications/ExampleCo/ImageAligner")
      : new File("C:\\Program Files\\ExampleCo\\ImageAligner"));
  
  /**
   * Initialized through getDataDirectory, so loading the class creates the folder if it is
   * missing.
   */
  public static File dataDir = getDataDirectory();

  /**
   * Raw set of Refreshable objects; being a set, it keeps one entry when the same listener is
   * added twice.
   */
  public static Set listeners = new HashSet();
  
  public static void addListener(Refreshable refreshable) {
    ImageAligner.listeners.add(refreshable);
  }
  
  public static void removeListener(Refreshable refreshable) {
    ImageAligner.listeners.remove(refreshable);
  }
  
  /**
   * Calls refresh on each listener on the calling thread, in the set's unspecified order.
   */
  static void notifyListeners() {
    for(Iterator itr=ImageAligner.listeners.iterator();itr.hasNext();) {
      Refreshable next = (Refreshable)itr.next();
      next.refresh();
    }
  }
  
  /**
   * Cached result of the last refreshLicense call; it mirrors isInstalled, not the activation
   * mode.
   */
  private static boolean licensed = false;
  
  static {
    // This block must stay below installDir and requiredFiles: static initializers run in textual
    // order and isInstalled reads both, so placed above them it would see null fields.
    licensed = refreshLicense();
    setExecutable();
  }
  
  /**
   * Rechecks only that the install directory holds the required files, caches that result in
   * licensed and returns it; no server and no license file are consulted.
   */
  public static boolean refreshLicense() {
    licensed = ImageAligner.isInstalled();
    return licensed;
  }
  
  public static boolean checkLicense() {
    return refreshLicense();
  }
  
  /**
   * Requests a license only when the runner does not already report an activated mode. The XML
   * reply is parsed, and a statuscode of 0 causes the licenseinfo text to be written to the
   * license file in the install directory. I/O and XML errors are printed and swallowed. Listeners
   * are notified either way, and the return value is a fresh isActivated() check, so writing the
   * file does not by itself make it true.
   */
  public static boolean fetchLicense() {
    //no need, we are already activated
    if(ImageAligner.isActivated()) return true;
    
    //contact server
    int todayCheckSum = DateChecksum.getInstance().todayCode();
    String photographerId = Registration.getPhotographerId();
    //and generate the URL
    StringBuffer urlString = new StringBuffer(licenseUrlBase);
    // Appends parameters=<checksum>|*|<photographerId> to the base URL.
    urlString.append("parameters=").append(todayCheckSum).append(SEPARATOR)
             .append(photographerId);
    InputStream licenseStream = null;
    boolean success = false;
    try {
      licenseStream = new URL(urlString.toString()).openStream();
      Document doc = null;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // These two features, together with turning off entity expansion, stop the parser from
      // fetching or expanding external entities named in the server reply.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(licenseStream);
      //parse <statuscode>
      String statuscode = XmlUtils.getRootElementText(doc, "statuscode");
      if(Integer.parseInt(statuscode) == 0) {
        //success
        //parse <licenseinfo>
        String licenseinfo = 
          XmlUtils.getRootElementText(doc,"licenseinfo");
        //and save it to file
        File licenseFile = new File(installDir, licenseFileName);
        FileOutputStream out = new FileOutputStream(licenseFile);
        // getBytes() uses the platform default charset; the 5 KB buffer only sizes each copy chunk
        // and does not limit the file.
        copyStream(new ByteArrayInputStream(licenseinfo.getBytes()),out, 5 *1024);
        out.close();
        success = true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } finally {
      try {
        if(licenseStream!= null) licenseStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Runs once the try block has finished, whatever its outcome, so listeners refresh even when
    // the request failed.
    notifyListeners();
    return ImageAligner.isActivated();
  }
  
  /**
   * Removes every occurrence of the token followed by whitespace and one run of word characters.
   * The token becomes part of a regular expression, so characters such as . or + in it act as
   * regex syntax. Example: "-crop 2 -blend 1" with token "-crop" becomes " -blend 1".
   */
  public static String removeTokenValue(String cmd, String token) {
    String res = cmd.replaceAll(new StringBuffer().append(token).append("\\s+\\w+").toString(), "");
    return res;
  }
  
  /**
   * Applies removeTokenValue once per token in array order, each pass working on the previous
   * result.
   */
  public static String removeTokens(String cmd, String[] tokens) {
    String result = cmd;
    for(int i=0;i<tokens.length;i++) {
      result = removeTokenValue(result, tokens[i]);
    }
    return result;
  }
  
  /**
   * Nulls each occurrence of the token and the slot after it, then resumes past both, so a value
   * equal to the token is not treated as another token. A matched token must not be in the last
   * slot, or the second assignment indexes past the end and throws ArrayIndexOutOfBoundsException.
   * Example: {"-crop","2","-blend","1"} with "-crop" becomes {null,null,"-blend","1"}.
   */
  public static void nullifyEntry(String[] cmd, String token) {
    for(int i=0;i<cmd.length;) {
      String arg = cmd[i];
      if(arg!=null && arg.equals(token)) {
        //it's a token, so set it and its value to null
        cmd[i++] = null;
        cmd[i++] = null;
      } else i++;
    }
  }
  
  /**
   * Leaves null holes in place; pass the array to compact afterwards to drop them.
   */
  public static void nullifyEntries(String[] cmd, String[] tokens) {
    for(int i=0;i<tokens.length;i++) {
      nullifyEntry(cmd, tokens[i]);
    }
  }
  
  /**
   * Keeps non-null entries in their order. Example: {"-a",null,null,"-b"} fills res as
   * {"-a","-b",null,null} with j=2 and i=4, so a trimmed two-element copy is returned; with no
   * nulls j equals i and res, a copy of the same length, is returned. A null array returns null.
   */
  public static String[] compact(String[] args) {
    if(args ==null) return null;
    String[] res = new String[args.length];
    int j=0;
    int i=0;
    for(;i<args.length;i++) {
      if(args[i]!=null) {
        res[j++] = args[i];
      }
    }
    if(j != i) {
      String[] trimmed = new String[j];
      System.arraycopy(res, 0, trimmed, 0, j);
      return trimmed;
    } else {
      return res;
    }
  }
  
  public static boolean isInstalled() {
    // A missing or empty install directory counts as not installed before any single file is
    // checked.
    boolean installed = installDir.exists() && installDir.list().length > 0;
    if(installed) {
      installed &= filesExist(installDir, requiredFiles);
    }
    return installed;
  }
  
  /**
   * Uses &= so every file is checked, and the result is true only when the directory and all of
   * the named files exist.
   */
  private static boolean filesExist(File dir, String[] filenames) {
    boolean result = dir.exists();
    if(result) {
      File f = null;
      for(int i=0;i<filenames.length;i++) {
        f = new File(dir, filenames[i]);
        result &= f.exists();
      }
    }
    return result;
  }
  
  /**
   * Runs the redistributable installer from the user data directory with the quoted switches below
   * and returns executeCommand's result.
   */
  public static boolean installRedistributable() {
    File root = new File(userDataDir, appName);
    File redist = new File(root, redistributableName);
    String cmd = new StringBuffer().append("\"").append(redist.getAbsolutePath())
                                   .append("\" ").append(" /q:a /c:\"VCREDI~3.EXE /q:a /c:\"\"msiexec /i vcredist.msi /qn\"\" \"").toString();
    return ImageAligner.executeCommand(cmd);
  }
  
  public static void prepare(String[] args) throws Exception {
  }
  
  /**
   * stderr and stdout are drained on separate StreamPumper threads while waiting, because a child
   * process can stall once an unread pipe buffer fills. True means the process ran to completion
   * without an exception; its exit value is never read, so a command that exits with an error
   * still returns true.
   */
  public static boolean executeCommand(final String cmd) {
    boolean success = false;
    try {
      // Runtime.exec(String) splits the command on whitespace into separate arguments.
      final Process p = Runtime.getRuntime().exec(cmd);
      StreamPumper error = new StreamPumper(p.getErrorStream(),"Err");
      StreamPumper output = new StreamPumper(p.getInputStream(),"Out");
      error.start();
      output.start();
      p.waitFor();
      //now we are done, let's stop the streams pumpers
      error.stopPumping();
      output.stopPumping();
      p.destroy();
      success = true;
      
    } catch(final Exception e) {
      e.printStackTrace();
    }
    return success;
  }
  
  /**
   * Follows the same steps as executeCommand, but the array form passes each element as one
   * argument, so paths that contain spaces stay whole; these pumpers are built with extra
   * arguments that include ProcessState.CLOSE_KEY.
   */
  public static boolean executeArgs(final String[] args) {
    boolean success = false;
    try {
      Process p = Runtime.getRuntime().exec(args);
      StreamPumper error = new StreamPumper(p.getErrorStream(),"Err",true,ProcessState.CLOSE_KEY);
      StreamPumper output = new StreamPumper(p.getInputStream(),"Out",true,ProcessState.CLOSE_KEY);
      error.start();
      output.start();
      p.waitFor();
      //now we are done, let's stop the streams pumpers
      error.stopPumping();
      output.stopPumping();
      p.destroy();
      success = true;
      
    } catch(final Exception e) {
      e.printStackTrace();
    }
    return success;
  }
  
  /**
   * Copies in bufsize chunks until read returns -1; neither stream is closed here.
   */
  private static final void copyStream(InputStream in, OutputStream out, int bufsize )
      throws IOException
  {
    BufferedInputStream bin = new BufferedInputStream( in );
    int bytes_read;
    long totalBytes = 0;
    byte[] chunk = new byte[bufsize];
    while( (bytes_read = bin.read( chunk )) != -1 ) {
      out.write( chunk, 0, bytes_read );
      totalBytes += bytes_read;
    }
  }
  
  /**
   * On Mac only, runs chmod +x on the aligner executable through executeArgs and returns that
   * result; on other platforms it does nothing and returns false. The static initializer calls it.
   */
  public static boolean setExecutable() {
    boolean success = false;
      //it's on mac
      if(AppSettings.isMac) {
        //we have to chmod +x the executable
        File exec = new File(installDir, executableName);
        CommandLine cl = new CommandLine();
        cl.addEntry(new CommandArgument.Builder( "chmod" ).build())
        .addEntry(new CommandArgument.Builder("+x").build())
        .addEntry(new CommandArgument.Builder(exec.getAbsolutePath()).build());
        success = executeArgs(cl.flatten());
      }
      return success;
  }
  
  public static boolean isValid() {
    // Returns true only when the runner's valid parameter, once trimmed, is exactly 1; any other
    // text gives false.
    String value = queryValue("LP: valid").trim();
    if(value.equals("1")) {
      return true;
    } else if(value.equals("0")) {
      return false;
    }  else {
      return false;
    }
  }
  
  /**
   * Substring match, so any mode text that contains trial counts; a missing value gives false.
   */
  public static boolean isTrial() {
    String mode = queryValue("LP: current_mode");
    if(mode!= null && mode.indexOf("trial") > -1) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Substring match on the mode parameter: a mode that contains activated gives true, and a
   * missing value gives false.
   */
  public static boolean isActivated() {
    String mode = queryValue("LP: current_mode");
    if(mode!=null && mode.indexOf("activated") > -1) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns -1 once activated. Otherwise a missing or non-numeric value lands in the
   * NumberFormatException handler, which Integer.parseInt also throws for null, and leaves 0; a
   * value of "12" gives 12.
   */
  public static int getTrialDaysRemaining() {
    if(isActivated()) return -1;
    String days = queryValue("LP: num_trial_days_remaining");
    int res = 0;
    try {
    res = Integer.parseInt(days);
    } catch(final NumberFormatException e) {
      e.printStackTrace();
    }
    return res;
  }
  
  /**
   * Follows the same rules as getTrialDaysRemaining, read from the trial-runs parameter.
   */
  public static int getTrialRunsRemaining() {
    if(isActivated()) return -1;
    String runs = queryValue("LP: num_trial_runs_remaining");
    int res = 0;
    try {
      res = Integer.parseInt(runs);
    } catch(final NumberFormatException e) {
      e.printStackTrace();
    }
    return res;
  }
  
  public static String getVersion() {
    String version = queryValue("LP: version");
    if(version!=null) return version;
    else return "Error retrieving version";
  }
  
  /**
   * Looks the key up in the AlignerRunner singleton's parameter map; the key strings used in this
   * class match the constants in ProcessState, so the two must change together. A key the runner
   * has not reported yields null.
   */
  public static String queryValue(String key) {
    Map params = AlignerRunner.getInstance().getParameters();
    return (String) params.get(key);
  }
  
  public static Map getStatusMap() {
    return AlignerRunner.getInstance().getParameters();
  }

  /**
   * Checks only that the file exists, not what it contains.
   */
  public static boolean hasLicenseFile() {
    File licenseFile = new File(installDir, licenseFileName);
    return licenseFile.exists();
  }
  
  /**
   * Names the folder after the current time in milliseconds and, while that name is taken, keeps
   * reading the clock until it gives a free name, so two calls in the same millisecond get
   * different folders. The path is built from AppSettings.getDataDir() rather than from the cached
   * dataDir field.
   */
  public static File createRunDirectory() {
    File dataDir = new File(AppSettings.getDataDir(), ImageAligner.appName);
    File runDir = new File(dataDir, new StringBuffer().append(System.currentTimeMillis()).toString());
    while(runDir.exists()) {
      runDir = new File(dataDir, new StringBuffer().append(System.currentTimeMillis()).toString());
    }
    runDir.mkdirs();
    return runDir;
  }
  
  /**
   * Creates the folder and any missing parents when it is absent.
   */
  public static File getDataDirectory() {
    File dataDir = new File(AppSettings.getDataDir(), ImageAligner.appName);
    if(!dataDir.exists()) {
      dataDir.mkdirs();
    }
    return dataDir;
  }
  
  /**
   * Deletes each direct subfolder whose last-modified time is more than one day old; plain files
   * are excluded by the filter.
   */
  public static void cleanOldRunDirectories() {
    File dataDir = ImageAligner.dataDir;
    File[] children = dataDir.listFiles(new FileFilter() {

      public boolean accept(File pathName) {
        return pathName.isDirectory();
      }
    });
    long now = System.currentTimeMillis();
    // 1000 * 3600 * 24 = 86,400,000 ms, one day, which fits in an int before the cast. A folder
    // last changed 25 hours ago has a diff of 90,000,000 and is deleted.
    long maxDiff = (long)(1000 * 3600 * 24);
    for(int i=0;i<children.length;i++) {
      long lastUsage = children[i].lastModified();
      long diff = now - lastUsage;
      if(diff > maxDiff) {
        FileUtils.deleteDirectory(children[i]);
      }
    }
  }
}
