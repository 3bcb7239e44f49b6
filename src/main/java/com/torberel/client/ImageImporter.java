/*
 * Imports JPEG and TIFF images into an ImageProject on a background thread, from a folder
 * (optionally with its subfolders) or from a chosen list of files. Each constructor filters the
 * candidates, pauses the project's import queue, registers an ImportInstance and starts the
 * Importer thread; nothing starts if no usable files remain. The thread walks the sorted file list
 * while the volatile running flag stays true. It checks each name, ignoring case, against the
 * names already in the project, and on a clash asks on the event thread whether to rename, skip or
 * cancel. Afterwards it disposes the progress dialog, then sorts, saves and resumes the import
 * queue on another thread.
 */
package com.torberel.client;

import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import layout.TableLayout;

public class ImageImporter {

  /**
   * Candidate image files in import order; the Importer thread walks them by position, and
   * addCurrentFile reads the entry at index.
   */
  private File[] files = null;
  private File folder = null;
  private ImageProject project = null;
  public MyProgressDialog progressDialog = null;
  public ImageMain mainWindow = null;
  /**
   * Position of the file the duplicate-name handling is working on; it must be set before
   * addCurrentFile, which reads files[index].
   */
  public int index = 0;
  /**
   * Written by dialog listeners on the event thread and by stopImport, and read by the Importer
   * loop on its own thread, so it is volatile; clearing it stops the loop before the next file,
   * never in the middle of one.
   */
  private volatile boolean running = true;
  /**
   * Set by a Rename with the remember box ticked; later clashing names are then renamed
   * automatically without asking.
   */
  private boolean rememberChoice = false;
  /**
   * Set by a Skip with the remember box ticked; later clashing names are then dropped without
   * asking.
   */
  private boolean skipAll = false;
  private int addedCount = 0;
  private Importer importer = null;
  private ImportInstance folderSource = null;
  private Component parent = null;
  /**
   * Upper-cased names of images already in the project plus those added in this run, so a clash is
   * found regardless of case and also between two files of the same batch.
   */
  private Set addedNames = null;
  /**
   * Copied from project.imagesAdded after each import; it decides whether showSummary adds the
   * rotation warning.
   */
  public boolean approximateThumbnails = false;

  public ImageImporter(File iFolder, ImageProject imageProject, ImageMain imageMain,
                       boolean subDirectories, Component iparent) {
    folder = iFolder;
    parent = iparent;
    project = imageProject;
    mainWindow = imageMain;
    // A missing path or a plain file ends construction here; importer stays null, so startImporter
    // and waitForImport do nothing.
    if (!folder.exists() || !folder.isDirectory()) {
      running = false;
      final String folderPath = folder.getAbsolutePath();
      // The message is queued on the event thread rather than shown here, so the constructor
      // returns without waiting for it.
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          JOptionPane.showMessageDialog(null, "Directory does not exist: " +
                                        folderPath);
        }
      });
      return;
    }
    files = listImages(iFolder, subDirectories);
    // Only regular files count as something to import; the filter also accepts directories, so a
    // listing may hold them.
    boolean hasFiles = false;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        hasFiles = true;
        break;
      }
    }
    if (!hasFiles) {
      running = false;
      DialogUtils.showMessageDialog(mainWindow,
                                    "<html>There are no images of the correct type in :<p> </p>" +
                                    "<p>" + folder.getAbsolutePath() +
                                    "</p><p> </p><p>Please try a different folder.</p></html>",
                                    "No images found!",
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }
    // The project's background import queue stays paused for the whole run and is resumed by the
    // Importer's follow-up thread after the save has been started.
    if (imageProject.getImportQueue() != null) {
      imageProject.getImportQueue().pause();
    }
    // Every file of this run shares this one ImportInstance and its timestamp.
    folderSource = new ImportInstance(folder);
    imageProject.addImportInstance(folderSource);
    progressDialog = new MyProgressDialog(files.length, mainWindow.getBounds());
    importer = new Importer();
    startImporter();
  }

  public ImageImporter(File[] iFiles, ImageProject imageProject, ImageMain imageMain, Component iparent) {
    parent = iparent;
    project = imageProject;
    mainWindow = imageMain;
    boolean hasFiles = false;
    // A null array leaves hasFiles false, so the warning below is shown and nothing starts.
    if (iFiles != null) {
      files = filterFiles(iFiles, new MyFileFilter());
      if (files.length == 0) {
        hasFiles = false;
      } else {
        hasFiles = true;
      }
    }
    if (!hasFiles) {
      DialogUtils.showMessageDialog(mainWindow,
                                    "<html><p>The image(s) you are trying to add to the project are not of the correct type. <p>" +
                                    "Please make sure you select only JPEG and TIFF files, and try again.",
                                    "Incorrect type.",
                                    JOptionPane.WARNING_MESSAGE);
      // running stays true here, but importer is still null, so startImporter does nothing.
      return;
    }
    if (imageProject.getImportQueue() != null) {
      imageProject.getImportQueue().pause();
    }
    // The source is recorded as the parent folder of the first file passed in, taken before
    // filtering.
    folderSource = new ImportInstance(iFiles[0].getParentFile());
    imageProject.addImportInstance(folderSource);
    progressDialog = new MyProgressDialog(files.length, mainWindow.getBounds());
    importer = new Importer();
    startImporter();
  }

  /**
   * Starts the worker only if construction got far enough to create it and nothing has stopped the
   * import; a Thread can be started only once.
   */
  public void startImporter() {
    if (running && importer != null) {
      importer.start();
    }
  }

  /**
   * Exposes the worker as a Runnable; it is null when construction stopped early.
   */
  public Runnable getImporter() {
    return importer;
  }

  /**
   * Blocks the caller until the Importer thread ends; the follow-up sort, save and
   * garbage-collection threads it starts are not waited for.
   */
  public void waitForImport() throws InterruptedException {
    if (importer != null) {
      importer.join();
    }
  }

  public MyProgressDialog getProgressDialog() {
    return progressDialog;
  }

  /**
   * Returns null for a null folder. The flat case lists the folder field, which the folder
   * constructor sets to the same directory before calling this.
   */
  public File[] listImages(File iFolder, boolean subDirectories) {
    if (iFolder == null) {
      return null;
    }
    MyFileFilter filter = new MyFileFilter();
    if (subDirectories) {
      return FileUtils.listFilesRecursive(iFolder, filter);
    } else {
      return filterFiles(folder.listFiles(), filter);
    }
  }

  //Filenames include the path.
  private File[] filterFiles(File[] iFiles, FilenameFilter filter) {
    // Keeps only regular files the filter accepts, passing the parent folder and bare name as
    // FilenameFilter expects; a null array gives null, and no matches give an empty array, which
    // the file-list constructor treats as nothing to import.
    if (iFiles == null) {
      return null;
    }
    ArrayList result = new ArrayList();
    for (int i = 0; i < iFiles.length; i++) {
      File f = iFiles[i];
      if (f.isFile()) {
        if (!filter.accept(f.getParentFile(), f.getName())) {
          continue;
        }
        result.add(f);
      }
    }
    // Sorted with the SubDirectoryFiles comparator, so the import and the progress bar follow that
    // fixed order.
    Collections.sort(result, new FileUtils.SubDirectoryFiles());
    return (File[])result.toArray(new File[0]);
  }

  public ImageProject getProject() {
    return project;
  }

  /**
   * Builds the clash set from every image the project holds, upper-casing each name; for example
   * IMG_01.jpg and img_01.JPG both become IMG_01.JPG.
   */
  private static Set collectUpperNames(final ImageProject proj) {
    Set result = new HashSet();
    Set keys = proj.getImageKeys();
    for (final Iterator it = keys.iterator(); it.hasNext(); ) {
      String key = (String)it.next();
      ImageItem img = proj.getImageByKey(key);
      String name = img.getName().toUpperCase();
      result.add(name);
    }
    return result;
  }

  private Set getUpperNames() {
    return collectUpperNames(project);
  }

  private ImageItem addFile(File iFile, long timestamp) {
    return addFileNamed(iFile, iFile.getName(), timestamp);
  }

  /**
   * Imports one file under the given name and returns the new item, or null after reporting a
   * failure; errors are caught here and never reach the Importer loop.
   */
  private ImageItem addFileNamed(File iFile, String name, long timestamp) {
    ImageItem result = null;
    try {
      // Invalid characters become underscores before import, and the cleaned name is the one
      // recorded in addedNames.
      name = FileUtils.replaceInvalidChars(name, '_');
      result = project.importImageNamed(iFile, name, timestamp);
      approximateThumbnails = project.imagesAdded;
      addedCount++;
      // Recording the name lets a later file with the same name in this batch be caught as a
      // clash.
      addedNames.add(name.toUpperCase());
    } catch (IOException ex) {
      // An IOException shows a general warning and stops the whole run, unlike the per-image
      // errors below, which let the user skip or cancel.
      reportProblem(ex);
    } catch (OutOfMemoryError ex) {
      String msg = ex.toString();
      if (msg != null) {
        // An OutOfMemoryError whose text mentions corrupt JPEG data is reported as a bad file; any
        // other is reported as an image too large for the memory available.
        if (msg.indexOf("Corrupt JPEG data") != -1) {
          System.err.println("THERE WAS AN ERROR WHEN TRYING TO ADD AN IMAGE TO THE PROJECT " +
                             ex);
          reportBadImage(iFile);
        } else {
          reportOutOfMemory(iFile);
        }
      } else {
        reportOutOfMemory(iFile);
      }
      ex.printStackTrace();
    } catch (Exception ex) {
      reportBadImage(iFile);
      System.err.println("THERE WAS AN ERROR WHEN TRYING TO ADD AN IMAGE TO THE PROJECT " +
                         ex);
      ex.printStackTrace();
    }
    return result;
  }

  private void reportOutOfMemory(File iFile) {
    String message = "<html>The image:<p><p>" +
                     iFile.getAbsolutePath() +
                     "<p><p>" +
                     "is too big for the amount of memory allocated to <p>" +
                     ImageMain.productName + " (this program). This image will not <p>" +
                     "be added to your project." +
                     "To better understand how to avoid this issue, go to our <p>" +
                     "knowledgebase website at http://www.imagevendor.example/website/support/esupport/index.php<p>" +
                     "look for \"Out of Memory error.<p>";
    askSkipOrCancel(message, "Image Too Big!");
  }

  private void reportBadImage(File iFile) {
    String message = "<html>There was an error adding the image:<p><p>" +
                     iFile.getAbsolutePath() +
                     "<p><p>" +
                     "Please verify that the file was saved as an 8-bit JPG or TIF <p>" +
                     "sRGB image. In some cases, opening the image in an external <p>" +
                     "editor (such as Photoshop), making a slight change, and <p>" +
                     "re-saving it may resolve the issue.<p><p>" +
                     "If you would like to skip this image, please make note of <p>" +
                     "the file name first, as you will not be reminded again.<p>";
    askSkipOrCancel(message, "Bad Image File!");
  }

  private void reportMissingFile(File iFile) {
    String message = "<html>There was an error adding the image:<p><p>" +
                     iFile.getAbsolutePath() +
                     "<p><p>" +
                     "The image was not able to be found, and as a result cannot <p>" +
                     "be imported. You will need to find and re-import this image <p>" +
                     "after this import completes, if you wish to include this image<p>" +
                     "in your project.<p>";
    askSkipOrCancel(message, "File not found!");
  }

  /**
   * Shows a two-button warning and waits for the answer; only Cancel (option 1) stops the import,
   * while Skip & Continue or closing the dialog lets the loop go on to the next file.
   */
  private void askSkipOrCancel(final String message, final String title) {
    final String[] options = new String[] {"Skip & Continue", "Cancel"};
    try {
      // invokeAndWait blocks the Importer thread, so the question is answered before the next file
      // is tried.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          int option = JOptionPane.showOptionDialog(mainWindow, message,
              title,
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,
              options,
              options[0]);
          if (option == 1) {
            stopImport();
          }
        }
      });
    } catch (Exception e) {
      System.err.println(" COULD NOT WAIT ");
    } catch (Error e) {
      int option = JOptionPane.showOptionDialog(mainWindow, message,
                                                title,
                                                JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.WARNING_MESSAGE,
                                                null,
                                                options,
                                                options[0]);
      if (option == 1) {
        stopImport();
      }
    }
  }

  /**
   * Shows the message and then clears running, so the Importer loop ends after the current file.
   */
  private void reportProblem(final Exception ex) {
    final String message = "<html>" +
                           "There was a problem locating and adding some or all" +
                           " of your images. <p>Please check to make sure they are valid image </p>" +
                           "<p>files, and try to add them again. If </p>" +
                           "<p>this problem persists, please notify Acme Imaging of this following error: </p>" +
                           "<p> </p><p>" + ex + "</p></html>";

    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          JOptionPane.showMessageDialog(mainWindow, message,
                                        "Problem adding images",
                                        JOptionPane.WARNING_MESSAGE);
        }
      });
      running = false;
    } catch (Exception e) {
      // If waiting fails, the message is queued instead and the run is stopped without waiting for
      // it to be seen.
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          JOptionPane.showMessageDialog(mainWindow, message,
                                        "Problem adding images",
                                        JOptionPane.WARNING_MESSAGE);
        }
      });
      running = false;
    }
  }

  /**
   * Asks the user how to handle a name clash for files[i], on the event thread and blocking until
   * the modal dialog closes; returns the imported item after Rename, or null after Skip, Cancel,
   * closing the dialog or a failed wait.
   */
  public ImageItem renameImageAt(int i) {
    ImageItem result = null;
    index = i;
    try {
      RenameImage renameImg = new RenameImage(files[i],
                                              mainWindow.getBounds(), true, this, project);
      SwingUtilities.invokeAndWait(renameImg);
      result = renameImg.getResult();
    } catch (Exception e) {
      System.err.println(" COULD NOT WAIT " + e);
    }
    return result;
  }

  /**
   * Accepts directories so a recursive listing can descend into them. Otherwise it passes only
   * visible files whose name does not start with ._ and ends, ignoring case, in .JPEG, .JPG, .TIF
   * or .TIFF; for example photo.Tif passes as PHOTO.TIF.
   */
  public static class MyFileFilter implements FilenameFilter, FileFilter {

    public boolean accept(File iFile, String iName) {
      File file = new File(iFile, iName);
      boolean result = false;
      if (file.isDirectory()) {
        result = true;
      } else {
        if (!file.isHidden() && !file.getName().startsWith("._")) {
          iName = iName.toUpperCase();
          result = iName.endsWith(".JPEG") ||
                   iName.endsWith(".JPG") ||
                   iName.endsWith(".TIF") ||
                   iName.endsWith(".TIFF");
        }
      }
      return result;
    }

    /**
     * The FileFilter form splits the file into parent and name and reuses the same rule.
     */
    public boolean accept(File iFile) {
      return accept(iFile.getParentFile(), iFile.getName());
    }
  }

  /**
   * Reports the outcome by count: 0 gives the Complete title, 1 the singular text, 2 or more the
   * number. The result dialog, with its opt-out box, is shown only when at least one image was
   * added and the thumbnail notice setting is on.
   */
  private void showSummary() {
    int addedImages = addedCount;
    String addedStr = null;
    String summary = null;
    String title = "Rotation conflicts detected.";
    if (approximateThumbnails) {
      JOptionPane.showMessageDialog(parent,
                                    "<html>The images that have been added are \"best guess\"<p>" +
                                    "thumbnail images, and may not have the correct <p>" +
                                    "rotation of the actual image. You should double <p>" +
                                    "check your rotation changes after all of the images <p>" +
                                    "have been fully loaded into the program.", title,
                                    JOptionPane.WARNING_MESSAGE);
    }
    addedStr = null;
    String completionTitle = "Success!";
    if (addedImages == 0) {
      summary = "<html>No images have been added to this project";
      completionTitle = "Complete";
    } else if (addedImages == 1) {
      summary = "<html>1 image added successfully!";
    } else {
      summary = "<html>" + String.valueOf(addedImages) +
                " images were added successfully!";
    }
    if (addedImages != 0 && AppSettings.isShowThumbnailNotice()) {
      addedStr = summary +
                 "<p><p>" +
                 "The system has loaded in the preview thumbnails from<p>" +
                 "your high-res images, which you can start working<p>" +
                 "with in the software. Please note that the preview<p>" +
                 "thumbnails are only as accurate as the program that<p>" +
                 "embedded the thumbnail is.<p><p>" +
                 "The progress bar in the upper right of the screen<p>" +
                 "shows the progress of updating the thumbnails from<p>" +
                 "your high-resolution files. This process will<p>" +
                 "provide a better quality thumbnail and ensure the<p>" +
                 "thumbnails accuracy. After the progress bar has<p>" +
                 "finished you may want to review any changes you made<p>" +
                 "using the preview thumbnails, to ensure it is<p>" +
                 "accurately applied to the updated thumbnail.";
      JCheckBox doNotShowAgain = new JCheckBox(
          "Do not show me this message again.");
      // Each toggle stores the inverse of the box state and saves settings at once, so ticking the
      // box turns the notice off.
      doNotShowAgain.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          AppSettings.setShowThumbnailNotice(!( (JCheckBox)e.getSource()).
                                             isSelected());
          AppSettings.save();
        }
      });
      JPanel content = new JPanel();
      content.setLayout(new BorderLayout());
      content.add(new JLabel(addedStr), BorderLayout.CENTER);
      content.add(doNotShowAgain, BorderLayout.SOUTH);
      JOptionPane.showMessageDialog(parent, content,
                                    completionTitle,
                                    JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Only clears the flag; the Importer notices it before its next file, so the file being imported
   * finishes first.
   */
  public void stopImport() {
    running = false;
  }

  /**
   * Worker thread that runs the import loop and then hands sorting, saving and the queue resume to
   * another thread.
   */
  private class Importer extends Thread {
    public void run() {
      // shown and hidden on the event thread, in turn with the questions the import asks there
      SwingUtilities.invokeLater(progressDialog);
      // Reset so that only this run's imports decide it; addFileNamed updates it after each file.
      approximateThumbnails = false;
      // Without a progress dialog the run ends before touching the project.
      if (progressDialog == null) {
        return;
      }
      // The clash set is taken once at the start and then grown by addFileNamed as files are
      // added.
      addedNames = getUpperNames();
      long timeStamp = folderSource.getTimeStamp();
      final ArrayList added = new ArrayList();
      // Starts at index, normally 0, and checks running before every file, so a stop from any
      // dialog ends the loop between files.
      for (int i = index; i < files.length && running; i++) {
        // A missing file is reported with a skip-or-cancel question; a directory is passed over
        // without a message.
        if (!files[i].exists() || files[i].isDirectory()) {
          if (!files[i].exists()) {
            reportMissingFile(files[i]);
          }
        } else {
          // On a name clash, ignoring case, skipAll drops the file, rememberChoice renames it
          // automatically with the next free suffix, and otherwise the user is asked.
          if (addedNames.contains(files[i].getName().toUpperCase())) {
            if (!skipAll) {
              ImageItem img = null;
              if (rememberChoice) {
                // addCurrentFile imports files[index], so index must point at this file first.
                index = i;
                String name = uniqueName(files[i].getName());
                img = addCurrentFile(name, true);
                index--;
                added.add(img);
              } else {
                // A null result means the user skipped or cancelled, so nothing is recorded.
                img = renameImageAt(i);
                if (img != null) {
                  added.add(img);
                }
              }
            }
          } else {
            // Files without a clash are imported under their own name with the run's shared
            // timestamp.
            ImageItem img = addFile(files[i], timeStamp);
            added.add(img);
          }
        }
        // Progress counts every handled file, skipped or not; for example, after the third of ten
        // files the bar reads 3 of 10 and shows that file's name.
        progressDialog.setProgress(i + 1, files[i].getName());
      }
      // Disposed on the event thread, where the dialog was built.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          progressDialog.dispose();
        }
      });
      (new Thread(new Runnable() {
        public void run() {
          // Runs on a separate thread so the Importer can finish at once. It sorts and filters the
          // items added this run, starts the save, then resumes the import queue paused by the
          // constructor, with half-second pauses between the steps.
          project.sortAndFilterImages(added);
          try {
            // sleep here is the static Thread.sleep, reachable because the enclosing Importer
            // extends Thread.
            sleep(500);
          } catch (Exception e) {
            e.printStackTrace();
          }
          ;
          project.saveProjectAsync();
          try {
            sleep(500);
          } catch (Exception e) {
            e.printStackTrace();
          }
          ;
          // The queue paused by the constructor is resumed only after the save has been started.
          if (project.getImportQueue() != null) {
            project.getImportQueue().resumeImport();
          }
        }
      })).start();
      try {
        // A low-priority thread requests garbage collection three times after the run.
        Thread t = new Thread(new Runnable() {
          public void run() {
            for (int i = 0; i < 3; i++) {
              System.gc();
            }
            ;
          }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
      } catch (Exception e) {
        System.err.println(" e " + e);
      };
    }
  }

  /**
   * Modal progress window that run builds on the event thread; closing it in any way clears
   * running.
   */
  private class MyProgressDialog extends JDialog implements Runnable, WindowListener {
    JProgressBar bar;
    int total = 0;
    Rectangle bounds;

    public MyProgressDialog(int number, Rectangle bounds) {
      // The parent is cast to JDialog, so a non-null parent of any other type makes this
      // constructor throw ClassCastException.
      super((JDialog) parent);
      this.total = number;
      this.bounds = bounds;
      addWindowListener(this);
      DialogUtils.setupDialog(this);
    }

    /**
     * Lays out one column with the bar and a stop button below 2-pixel gaps; the bar spans 0 to
     * total. Because the dialog is modal, setVisible does not return until the dialog is disposed,
     * while the event thread keeps serving the Importer's questions.
     */
    public void run() {
      double layout[][] = {
          {TableLayout.PREFERRED},
          {2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED}
      };
      getContentPane().setLayout(new TableLayout(layout));
      bar = new JProgressBar(0, total);
      bar.setStringPainted(true);
      // The width is fixed at 205 pixels while the bar keeps its own height, so pack sizes the
      // window around it.
      bar.setPreferredSize(new Dimension(205, bar.getPreferredSize().height));
      getContentPane().add(bar, "0,1");
      JButton cancel = new JButton("Stop Adding Images");
      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // A button press, a mouse click and Escape (key char 27) all clear running, which stops
          // the import before the next file.
          running = false;
        }
      });
      cancel.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          running = false;
        }
      });
      cancel.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (e.getKeyChar() == (char)27) {
            running = false;
          }
        }
      });
      cancel.setToolTipText("Stop adding images");
      getContentPane().add(cancel, "0,3");
      setModal(true);
      setResizable(true);
      setTitle("Adding " + String.valueOf(total) + " images");
      pack();
      setLocation(DialogUtils.getCenteredLocation(this, parent));
      setVisible(true);
    }

    /**
     * bar is null until run has built the window on the event thread, so updates made before then
     * are dropped.
     */
    public void setProgress(int index, String path) {
      if (bar != null) {
        bar.setValue(index);
        bar.setString(path);
      }
    }

    public void windowClosing(WindowEvent e) {
      ImageImporter.this.running = false;
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    /**
     * Also fires when the Importer disposes the window at the end, by which time the loop has
     * already finished.
     */
    public void windowClosed(WindowEvent e) {
      ImageImporter.this.running = false;
    }
  }

  /**
   * Modal question shown when a file's name clashes with one already present: Cancel stops the
   * import, Skip Image drops the file, and Rename imports it under the first free suffixed name;
   * the remember box makes Skip or Rename apply to later clashes.
   */
  public class RenameImage extends JDialog implements Runnable {
    File file = null;
    ImageImporter owner = null;
    boolean showRemember = false;
    ImageProject project = null;
    Rectangle bounds = null;
    ImageItem result = null;

    public RenameImage(File iFile, Rectangle iBounds, boolean iShowRemember,
                       ImageImporter iOwner, ImageProject iProj) {
      // Owned by the progress dialog, which is shown at the same time.
      super(progressDialog);
      file = iFile;
      bounds = iBounds;
      showRemember = iShowRemember;
      owner = iOwner;
      project = iProj;
      if (AppSettings.largeLayout) {
        setSize(340, 345);
      } else {
        setSize(340, 325);
      }
      setModal(true);
      // Centred horizontally on the given bounds, since 170 is half the 340-pixel width; 152 is
      // the vertical offset from the centre.
      setLocation( (int) (bounds.getX() + bounds.getWidth() / 2 - 170),
                  (int) (bounds.getY() + bounds.getHeight() / 2 - 152));
      addWindowListener(new WindowAdapter() {
        // Closing the window counts as Cancel and stops the import.
        public void windowClosing(WindowEvent e) {
          if (owner != null) {
            owner.stopImport();
          }
          dispose();
        }
      });
    }

    public ImageItem getResult() {
      return result;
    }

    public void run() {
      // The proposed name is computed once, shown in the message and used if Rename is pressed.
      String uniqueName = uniqueName(file.getName());
      String message = "<html>There is already an image in this project named the same as image: <p>" +
                       "<p>" + file.getName() +
                       "</p><p> </p>" +
                       "<p>You can rename this image to:<p> <p>" + uniqueName +
                       "<p> <p>" +
                       "by pressing the \"Rename\" button (Note: this will not change your original High-Res image's name), " +
                       "or skip adding this image by pressing \"Skip Image\"." +
                       " If you would like to " +
                       "stop adding images all together, press the \"Cancel\" button.";
      setTitle("Rename Image?");
      double upperLabelRow = 220;
      if (AppSettings.largeLayout) {
        upperLabelRow = 240;
      }
      // Columns 2, 4 and 6 hold the buttons (75, 105 and 90 pixels wide) with 20-pixel gaps
      // between them; the message spans columns 1 to 7 in a row 220 or 240 pixels high, above the
      // checkbox row and the button row.
      double layout[][] = {
          {5, 5, 75, 20, 105, 20, 90, 5, 5},
          {5, upperLabelRow, 25, 5, 25, 5}
      };
      getContentPane().setLayout(new TableLayout(layout));
      getContentPane().add(new JLabel(message), "1,1,7,1");
      final JCheckBox box = new JCheckBox("Remember for the rest of this folder");
      if (showRemember) {
        getContentPane().add(box, "1,2,7,2");
      }
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (owner != null) {
            owner.stopImport();
          }
          dispose();
        }
      });
      // Without the remember option, Cancel moves to the centre column and no Skip button is
      // added, leaving only Cancel and Rename.
      if (showRemember) {
        getContentPane().add(cancel, "2,4");
      } else {
        getContentPane().add(cancel, "4,4");
      }
      JButton skip = new JButton("Skip Image");
      skip.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (owner != null) {
            // A ticked box sets skipAll, so later clashes are dropped without asking.
            owner.skipCurrent(box.isSelected());
          }
          dispose();
        }
      });
      if (showRemember) {
        getContentPane().add(skip, "4,4");
      }
      JButton rename = new JButton("Rename");
      rename.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (owner != null) {
            // Imports the file at the owner's index, which renameImageAt set; a ticked box sets
            // rememberChoice for later clashes.
            result = owner.addCurrentFile(uniqueName, box.isSelected());
          }
          dispose();
        }
      });
      getContentPane().add(rename, "6,4");
      this.getContentPane().validate();
      // Modal, so this blocks inside invokeAndWait until a button or closing the window disposes
      // the dialog, after which renameImageAt reads result.
      setVisible(true);
    }
  }

  /**
   * Appends _1, _2 and so on before the last dot until the upper-cased name is not in addedNames;
   * for example IMG.jpg, with IMG.JPG and IMG_1.JPG taken, gives IMG_2.jpg. The name must contain
   * a dot, which the extension filter ensures for listed files.
   */
  private String uniqueName(String name) {
    String uniqueName = name;
    Set upperNames = addedNames;
    int i = 1;
    while (upperNames.contains(uniqueName.toUpperCase())) {
      uniqueName = name.substring(0, name.lastIndexOf(".")) + "_" +
                   String.valueOf(i) + name.substring(name.lastIndexOf("."));
      i++;
    }
    return uniqueName;
  }

  /**
   * Stores the remember choice and imports files[index] under the given name with this run's
   * timestamp.
   */
  private ImageItem addCurrentFile(String name, boolean remembering) {
    rememberChoice = remembering;
    return addFileNamed(files[index], name, folderSource.getTimeStamp());
  }

  /**
   * A ticked remember box makes every later clash be skipped; index moves past the current file.
   */
  private void skipCurrent(boolean remembering) {
    skipAll = remembering;
    index++;
  }

}
