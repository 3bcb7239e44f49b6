/*
 * Builds the aligner's Swing panel (header, thumbnail list, options, progress bar with start
 * button, footer) and drives it from the shared aligner's events. onStart clears per-run state and
 * sets inProgress. onFinish and onStop collect output names resolved inside workDir. onCancel
 * reports percentages, and onResume turns the result code into a preview dialog or a reset. The
 * inProgress flag blocks setImages and addImages and decides whether closing asks for
 * confirmation. The collected paths feed the preview dialog, deletePreviewFiles, deleteFinalResult
 * and saveResultAs.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ImageProject;
import com.torberel.client.ProjectGroupProvider;
import com.torberel.client.album.flush.prefs.PrefsManager;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.Named;
import com.torberel.imagealigner.Aligner;
import com.torberel.imagealigner.AlignerEvent;
import com.torberel.imagealigner.AlignerListener;
import com.torberel.imagealigner.AlignerOptions;
import com.torberel.imagealigner.ImageAligner;
import com.torberel.imagealigner.ListenerSource;
import com.torberel.imagealigner.ProcessState;
import com.torberel.core.ui.Refreshable;
import com.torberel.imagealigner.ResultCode;
import com.torberel.imagealigner.exec.AlignerRunner;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * GUI component to drive the Aligner app.
 */
public class AlignerPanel extends JPanel implements
    ListenerSource, AlignerListener, FilesDropListener, Refreshable {

    /**
     * Layout cells of the panel's rows.
     */
    public static final String ROW_HEADER = "1,1";
    /**
     * Each constant is a "column,row" cell in the size table below. Column 1 is the filling
     * column, and rows 1, 3, 5, 7 and 9 are the content rows between the thin gap rows.
     */
    public static final String ROW_IMAGES = "1,3";
    public static final String ROW_OPTIONS = "1,5";
    public static final String ROW_PROGRESS = "1,7";
    /**
     * Status text is painted inside the progress bar by setStatus, so the status row is the same
     * cell as the progress row.
     */
    public static final String ROW_STATUS = ROW_PROGRESS;
    public static final String ROW_FOOTER = "1,9";

    /**
     * The first array holds the column sizes and the second the row sizes. Whole numbers are
     * pixels, and 0.3 gives the options row 30% of the space left after the fixed and preferred
     * rows. The images row takes the rest.
     */
    private double size[][] = {{2, TableLayout.FILL, 2}, 			// Columns
        {2,
                TableLayout.PREFERRED,       // header
                2, TableLayout.FILL,         // images
                2, 0.3,                      // options
                1, TableLayout.PREFERRED,    // progress
                1, TableLayout.PREFERRED,    // footer
                2}
    };

    /**
     * working dir for run operation
     */
    public static final File workDir = ImageAligner.createRunDirectory();
    /**
     * the panel with aligner options.
     */
    private AlignerOptionsPanel optionsPanel;
    /**
     * panel holding the progress bar and the start button
     */
    private JPanel progressPanel;
    private JProgressBar progressBar;
    /**
     * Set by the first beginAlignment call so the initial images are added only once. requestClose
     * clears it so the next session adds them again.
     */
    private boolean initialized = false;
    private boolean cancelRequested = false;
    /**
     * The text restoreStatus puts back in the progress bar. It changes only through
     * setStatusMessage.
     */
    private String statusMessage = "";
    private JLabel previewLabel = new JLabel();
    private DragDropPanel imagesPanel;
    private JLabel titleLabel;
    /**
     * Created in createButtonPanel. onCancel reads its text, and while it shows cancelingText,
     * percentage updates leave the button alone.
     */
    private RunCancelButton startButton = null;

    private JButton minimizeButton =new JButton (IconLoader.loadIcon("image-aligner-minimize.png"));
    private JButton closeButton = new JButton(IconLoader.loadIcon("image-aligner-close.png"));
    /**
     * indicates that run operation is in progress
     */
    private boolean inProgress;

    public ImageListView getImageList() {
        return imageList;
    }

    /**
     * the panel with image thumbnails.
     */
    private ImageListView imageList;
    /**
     * Created in attachClient and read lazily by the provider built in createImageListView, so it
     * stays null until a client is attached.
     */
    private ImageGroup imageGroup;
    /**
     * Overwritten by both setImages and getSelectedPaths.
     */
    private List selectedImages;
    /**
     * onStop appends here, onFinish fills previewPaths and finalResultPath, and onStart clears all
     * three before each run.
     */
    private List resultPaths = new ArrayList();
    private List previewPaths = new ArrayList();
    private String finalResultPath;

    /**
     * Shared instance, so the ListenerSource methods below delegate to it instead of keeping their
     * own listener list.
     */
    Aligner aligner = AlignerRunner.getInstance();

    public void addListener(AlignerListener listener) {
        aligner.addListener(listener);
    }

    public void dispatchEvent(AlignerEvent event) {
        aligner.dispatchEvent(event);
    }

    public void removeListener(AlignerListener listener) {
        aligner.removeListener(listener);
    }

    /**
     * Listeners told about a saved result file, by saveResultAs here and by SaveAsListener.
     */
    private List fileListeners = new ArrayList();

    /**
     * The contains check stops a listener registered twice from being called twice.
     */
    public void addFileListener(FileSelectionListener listener) {
        if (!fileListeners.contains(listener))
            fileListeners.add(listener);
    }

    /**
     * Null entries in the list are skipped rather than called.
     */
    public void notifyFileListeners(File file) {
        for (Iterator iterator = fileListeners.iterator();
             iterator.hasNext();) {
            FileSelectionListener fileSelectionListener =
                    (FileSelectionListener) iterator.next();
            if (fileSelectionListener != null)
                fileSelectionListener.fileChosen(file);
        }
    }

    public void removeFileListener(FileSelectionListener listener) {
        fileListeners.remove(listener);
    }

    private List stateListeners = new ArrayList();

    public void addStateListener(PreviewActionListener listener) {
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public void removeStateListener(PreviewActionListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Calls onAccept on each state listener. The header's minimize button triggers it.
     */
    public void notifyStopped() {
        for (Iterator iterator = stateListeners.iterator(); iterator.hasNext();) {
            PreviewActionListener listener = (PreviewActionListener) iterator.next();
            listener.onAccept();
        }
    }

    /**
     * Calls onReject on each state listener. Both branches of requestClose trigger it.
     */
    public void notifyResumed() {
        for (Iterator iterator = stateListeners.iterator(); iterator.hasNext();) {
            PreviewActionListener listener = (PreviewActionListener) iterator.next();
            listener.onReject();
        }
    }

    /**
     * Constructs a ImageAligner panel
     */
    public AlignerPanel() {
        // workDir is static and shared by all instances, and requestClose deletes it, so it is
        // recreated when missing.
        if (!workDir.exists()) workDir.mkdirs();
        ImageAligner.addListener(this);
        TableLayout layout = new TableLayout(size);
        layout.setHGap(5);
        setLayout(layout);
        // createImageListView also assigns imagesPanel, so it must run before imagesPanel is
        // configured on the next lines.
        imageList = createImageListView();
        imageList.addListener(this);
        LineBorder border = new LineBorder(Color.black, 2);
        imagesPanel.setLayout(new TableLayout(new double[][]{{TableLayout.FILL}, {TableLayout.PREFERRED}}));
        imagesPanel.add(imageList, "0,0,");
        // The start button is created here and must exist before updateOptionsEnabled runs.
        // createOptionsPanel needs imageList to exist already.
        progressPanel = createButtonPanel();
        JPanel header = createHeaderPanel();
        JPanel options = createOptionsPanel();
        add(header, ROW_HEADER);
        add(new JScrollPane(imagesPanel), ROW_IMAGES);
        add(options, ROW_OPTIONS);
        add(progressPanel, "1,7");
        add(createFooterPanel(), ROW_FOOTER);
        aligner.addListener(this);
    }

    /**
     * Registers the options panel as a drop listener of imageList, so it hears every add and
     * remove. Returns the options panel itself.
     */
    private JPanel createOptionsPanel() {
        optionsPanel = new AlignerOptionsPanel(aligner);
        imageList.addListener(optionsPanel);
        CompoundBorder cb = BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Options"),
            BorderFactory.createEtchedBorder());
        return optionsPanel;
    }

    /**
     * Reuses an existing bar or button if already built. The 0–100 range matches the percent codes
     * shown by onCancel.
     */
    private JPanel createButtonPanel() {

        JPanel buttonPanel = new JPanel();
        if (progressBar == null)
            progressBar = new JProgressBar(0, 100);

        if (startButton == null)
            startButton = new RunCancelButton(this);
        // String painting is what makes setStatus text visible on the bar.
        progressBar.setStringPainted(true);
        // Puts the panel chosen by TrialBanner.selectPanel first. refresh later removes
        // TrialBanner.trialPanel from this panel.
        buttonPanel.add(TrialBanner.selectPanel(aligner));
        buttonPanel.add(progressBar);
        // buttonPanel keeps FlowLayout, which places components in add order and does not use the
        // constraint string.
        buttonPanel.add(startButton, "3,0,c,c");
        buttonPanel.setBorder(BorderFactory.createTitledBorder(""));
        return buttonPanel;
    }

    /**
     * Centres previewLabel in a single filling cell with a lowered bevel border.
     */
    private JPanel createPreviewPanel() {
        previewLabel.setHorizontalAlignment(JLabel.CENTER);
        previewLabel.setVerticalAlignment(JLabel.CENTER);
        JPanel previewPanel = new JPanel();
        double[][] layout = {{TableLayout.FILL}, {TableLayout.FILL}};
        previewPanel.setLayout(new TableLayout(layout));
        previewPanel.add(previewLabel, "0,0");
        previewPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        return previewPanel;
    }

    private JPanel createFooterPanel() {
        JPanel footerPanel = new JPanel();
        Font font = new Font("Arial", Font.BOLD, 14);
        JLabel powerdBy = new JLabel("<html>Powered by: i2Align</html>");
        powerdBy.setFont(font);
        footerPanel.add(powerdBy);
        return footerPanel;
    }

    /**
     * The anonymous provider reads the imageGroup field on each call, so it returns whatever group
     * attachClient set later. The drop panel and view are linked in both directions.
     */
    private ImageListView createImageListView() {
        ProjectGroupProvider client = new ProjectGroupProvider() {
            public Named getProjectGroup() {
                return imageGroup;
            }
        };
        imagesPanel = new DragDropPanel();
        ImageListView view = new ImageListView(client, imagesPanel, this);
        imagesPanel.setImageList(view);
        return view;
    }

    /**
     * Columns are 1px, 60px (3 × 20), filling, three 20px, then 1px. Rows are 1px, 20px, filling,
     * then 1px.
     */
    private JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel();
        double fill = TableLayout.FILL;
        double pref = TableLayout.PREFERRED;
        double col = 20;
        double[][] layout =
        {
            {
                1,
                3 * col,
                fill,
                col,
                col,
                col,
                1,
            },
            {
                1,
                col,
                fill,
                1
            }
        };
        TableLayout layoutManager = new TableLayout(layout);
        headerPanel.setLayout(layoutManager);
        layoutManager.setHGap(1);
        layoutManager.setVGap(1);



        closeButton.setRolloverIcon(IconLoader.loadIcon("image-aligner-close-hover.png"));

        minimizeButton.setRolloverIcon (IconLoader.loadIcon("image-aligner-minimize-hover.png"));
        Font font = new Font("Arial", Font.BOLD, 14);
        titleLabel = new JLabel(ImageAligner.appName);
        titleLabel.setFont(font);
        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        // "2,1,2,2" spans column 2 across rows 1 to 2. The buttons sit in columns 4 and 5 of row
        // 1, and column 3 stays empty.
        headerPanel.add(titleLabel, "2,1,2,2");
        minimizeButton.setToolTipText("Hide");
        minimizeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                notifyStopped();
            }
        });
        headerPanel.add(minimizeButton, "4,1");
        closeButton.setToolTipText("Cancel & Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestClose();
            }
        });
        headerPanel.add(closeButton, "5,1");
        return headerPanel;
    }

    /**
     * With no run in progress, it resets at once. During a run it may first ask for confirmation,
     * controlled by the ShowCancelWarning preference, and then stops the run through a
     * SwingWorker.
     */
    public void requestClose() {
        if (inProgress) {
            PrefsManager prefs = AppSettings.getPrefsManager();
            Boolean displayWarning = (Boolean) prefs.getValue(
                "ImageAlignerPrefs", "ShowCancelWarning");
            int option = JOptionPane.CANCEL_OPTION;
            // The preference is unboxed here, so it must hold a non-null Boolean.
            if (displayWarning) {
                Object[] displayResult = DialogUtils
                    .showMessageWithCheckBox(
                        null,
                        "<html>Closing LP Image Aligner will cancel the current montage!<br><br>"
                        +
                        "Are you sure you want to close?",
                        "Cancel the Current Montage?",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        new String[]{"OK", "Cancel"},
                        "",
                        "Don't show this again");
                // Element 1 is the checkbox state and element 0 the chosen option index. With
                // buttons "OK" and "Cancel", choosing OK gives 0, which equals
                // JOptionPane.OK_OPTION.
                Boolean dontShow = (Boolean) displayResult[1];
                option = ((Integer)displayResult[0]).intValue();
                if (dontShow) {
                    prefs.setValue("ImageAlignerPrefs", "ShowCancelWarning",
                        Boolean.FALSE);
                    AppSettings.save();
                }
            }
            // option starts as CANCEL_OPTION (2), so the run stops only if the warning is off or
            // the dialog returned 0.
            if (!displayWarning || displayWarning &&
                option == JOptionPane.OK_OPTION) {
                new DialogUtils.SwingWorker() {
                    public Object construct() {
                        AlignerPanel.this.setCursor(new Cursor(
                            Cursor.WAIT_CURSOR));
                        startButton.setEnabled(false);
                        // The canceling text makes onCancel ignore further progress events until
                        // finished restores startText.
                        startButton.setText(RunCancelButton.cancelingText);
                        aligner.validate();
                        return null;
                    }

                    public void finished() {
                        AlignerPanel.this.setCursor(new Cursor(
                            Cursor.DEFAULT_CURSOR));
                        notifyResumed();
                        initialized = false;
                        clearSelection();
                        startButton.setText(RunCancelButton.startText);
                        startButton.setEnabled(true);
                    }
                }.start();
            }
        }
        else {
            initialized = false;
            notifyResumed();
            clearSelection();
        }
        // The constructor and beginAlignment recreate workDir when it is missing.
        FileUtils.deleteRecursively(workDir);
    }

    /**
     * deleteResult is not used; every close request goes through requestClose.
     */
    public void onCloseRequest(boolean deleteResult) {
        requestClose();
    }

    /*
     * creates the aligner's image group for the client
     */
    public void attachClient(ImageProject client) {
        // The listener prunes from the list returned by getItems any item no longer among the
        // project's images.
        imageGroup = new ImageGroup("Image Aligner", client);
        client.getAllImagesGroup().addListener(new ImageGroup.ImageGroupListener() {
            public void onGroupChanged(ImageGroup group) {
                List imageItems = imageList.getItems();
                if (imageItems != null) {
                    imageItems.retainAll(group.getImages());
                }
            }
        });
        imageList.setGroup(imageGroup);
        imageList.setClient(client);
    }

    /**
     * Throws while a run is active. Files are collected in list order, so 3 items give files[0..2]
     * for the options panel.
     */
    public void setImages(List images) {
        if (inProgress)
            throw new RuntimeException("Can't set images while in progress");
        imageList.setItems(images);
        selectedImages = images;
        int index = 0;
        File[] files = new File[images.size()];
        for (Iterator iterator = images.iterator(); iterator.hasNext();) {
            ImageItem item = (ImageItem) iterator.next();
            files[index++] = item.getOriginalFile();
        }
        optionsPanel.setImageFiles(files);
        setStatus("Click Start");
    }

    /**
     * The list view may show its large-selection warning and drop the addition. The status is set
     * either way.
     */
    public void addImages(List images) {
        if (inProgress)
            throw new RuntimeException("Can't add images while in progress");
        imageList.addImages(images);
        setStatus("Click Start");
    }


    public AlignerOptionsPanel getOptionsPanel() {
        return optionsPanel;
    }

    public JPanel getImagesPanel() {
        return imagesPanel;
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * The event line is a file name inside workDir. Any name containing "preview" is added to
     * previewPaths. Any other name replaces finalResultPath, so the last one received wins.
     */
    public void onFinish(AlignerEvent event) {
        String path = resolveInOutputDir(event.getLine());
        if (path.indexOf("preview") > -1)
            previewPaths.add(path);
        else
            finalResultPath = path;
    }

    /**
     * Joins workDir's absolute path, the platform separator and the name.
     */
    private String resolveInOutputDir(String fileName) {
        return new StringBuffer(workDir.getAbsolutePath())
            .append(File.separator)
            .append(fileName)
            .toString();
    }

    public void onStop(AlignerEvent event) {
        String path = resolveInOutputDir(event.getLine());
        resultPaths.add(path);
    }

    /**
     * Shows a canceling message with an indeterminate bar and records the cancel request.
     */
    public void onPause(AlignerEvent event) {
        setStatus("Canceling...Please wait...");
        progressBar.setIndeterminate(true);
        cancelRequested = true;
    }

    /**
     * Polls every 50 ms until aligner.isCancelled() is false. A TERMINATED state shows
     * "Terminated". Otherwise the line is parsed as an integer result code (non-numeric text
     * throws NumberFormatException). SUCCESS and PARTIAL_MONTAGE open the result dialog, CANCELLED
     * shows "Canceled", and any other code shows "Failed".
     */
    public void onResume(AlignerEvent event) {
        while (aligner.isCancelled()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        boolean finished = false;
        final ResultCode resultCode;
        String msg = "Failed";
        if (event.getState() == ProcessState.TERMINATED)
            msg = "Terminated";
        else {
            resultCode = ResultCode.fromCode(Integer.parseInt(event.getLine()));
            if (resultCode == ResultCode.SUCCESS) {
                finished = true;
                msg = "Displaying the result...";
                // Captured now so the later Runnable shows this run's result even if onStart
                // clears the field first.
                final String resultPath = finalResultPath;
                progressBar.setIndeterminate(true);
                startButton.setEnabled(false);
                /*
                 * setup the preview panel
                 */
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        new AlignerPreviewDialog(AlignerPanel.this).showResult(resultPath,
                            resultPaths,
                            resultCode.toString());
                    }

                });
            } else if (resultCode == ResultCode.PARTIAL_MONTAGE) {
                finished = true;
                msg = "Displaying the result...";
                final String resultPath = finalResultPath;
                progressBar.setIndeterminate(true);
                startButton.setEnabled(false);
                /*
                 * setup the preview panel
                 */
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        new AlignerPreviewDialog(AlignerPanel.this).showResult(resultPath,
                            resultPaths,
                            resultCode.toString());
                    }

                });
            } else if (resultCode == ResultCode.CANCELLED)
                msg = "Canceled";
        }
        setStatus(msg);
        // Only runs that opened no dialog reset here. updateOptionsEnabled then sets the start
        // button from the license and image-count check in every case.
        if (!finished) {
            resetRunState(false, true);
        }
        updateOptionsEnabled();
    }

    /**
     * Clears inProgress, zeroes the bar and unlocks the options. success chooses between an
     * enabled button with startText and a disabled one with cancelText. onResume calls it with
     * (false, true).
     */
    void resetRunState(boolean canceled, boolean success) {
        inProgress = false;
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        optionsPanel.setControlsEnabled(true);
        if (canceled)
            restoreStatus();
        startButton.setEnabled(success);
        startButton.setText(success ? RunCancelButton.startText : RunCancelButton.cancelText);
    }

    public void abort() {
        aligner.validate();
        deletePreviewFiles();
    }

    /**
     * Runs a new alignment with the given variation number, waits one second on the calling
     * thread, then deletes the preview files.
     */
    public void alignWithOption(int option) {
        AlignerOptions options = new AlignerOptions.Builder().
            setVariationNumber(option).build();
        aligner.prepareAlignment(options, null);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        deletePreviewFiles();
    }

    /**
     * Missing files are skipped. The path list is kept until onStart clears it.
     */
    void deletePreviewFiles() {
        for (Iterator iterator = previewPaths.iterator(); iterator.hasNext();) {
            Object previewPath = iterator.next();
            String aPath = previewPath.toString();
            File preview = new File(aPath);
            if (preview.exists())
                preview.delete();
        }

    }

    /**
     * finalResultPath must be set, since new File(null) throws NullPointerException.
     */
    void deleteFinalResult() {
        File finalResult = new File(finalResultPath);
        finalResult.delete();
    }

    /**
     * Tries a rename first and falls back to copying, for example when the target lies on another
     * file system. Copy errors are printed.
     */
    void saveResultAs(File newFile) {
        File result = new File(finalResultPath);
        boolean success = result.renameTo(newFile);
        try {
            if (!success)
                FileUtils.copyFile(result, newFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        notifyFileListeners(newFile);
    }

    /**
     * Clears the previous run's paths before any onFinish or onStop event for this run arrives.
     */
    public void onStart(AlignerEvent event) {
        resultPaths.clear();
        previewPaths.clear();
        finalResultPath = null;
        inProgress = true;
        setStatus("Starting...");
        progressBar.setIndeterminate(true);
    }

    /**
     * Locks the option controls while the final result is produced.
     */
    public void onProgress(AlignerEvent event) {
        progressBar.setIndeterminate(false);
        setStatus("Producing the final result...");
        optionsPanel.setControlsEnabled(false);
    }

    /**
     * Shows the previews for the user to choose from, with the start button off and the bar
     * indeterminate.
     */
    public void onError(AlignerEvent event) {
        progressBar.setIndeterminate(true);
        startButton.setEnabled(false);
        setStatus("Waiting for user choice...");
        AlignerPreviewDialog dlg = new AlignerPreviewDialog(this);
        setEnabled(false); // disable this panel, till user picks a choice from the preview
        dlg.showPreviews(previewPaths, resultPaths, "Pick up a choice, and press continue");
    }

    /**
     * The event code is a percentage. For example, 40 shows "40% Completed" and sets the bar to
     * 40. A code of 100 only enables the button, leaving the bar and text as they were.
     */
    public void onCancel(AlignerEvent event) {
        if (startButton.getText().equals(RunCancelButton.cancelingText))
            return;
        startButton.setEnabled(true);
        startButton.setText(RunCancelButton.cancelText);
        int code = event.getCode();
        if (code == 100)
            return;
        if (progressBar.isIndeterminate())
            progressBar.setIndeterminate(false);
        setStatus(code + "% Completed");
        progressBar.setValue(code);
    }

    /**
     * Uses every item in the list, not only highlighted ones. The HashSet drops duplicate absolute
     * paths and does not keep list order.
     */
    public String[] getSelectedPaths() {
        Set paths = new HashSet();
        selectedImages = imageList.getItems();
        for (Iterator iterator = selectedImages.iterator();
             iterator.hasNext();) {
            ImageItem item = (ImageItem) iterator.next();
            paths.add(item.getOriginalFile().getAbsolutePath());
        }
        String[] pathArray = new String[paths.size()];
        System.arraycopy(paths.toArray(), 0, pathArray, 0, pathArray.length);
        return pathArray;
    }

    public void setStatus(String msg) {
        progressBar.setString(msg);
        revalidate();
        repaint();
    }

    public void restoreStatus() {
        setStatus(statusMessage);
    }

    /**
     * Clear the images list panel.
     */
    public void clearSelection() {
        // Removes every image from the view's group through an array copy, then empties the list
        // view.
        ImageGroup group = imageList.getImageGroup();
        List images = group.getImages();
        ImageItem[] items = new ImageItem[images.size()];
        System.arraycopy(images.toArray(), 0, items, 0, items.length);
        group.removeImages(items);
        imageList.setItems(new ArrayList());
    }

    /**
     * Returns the items whose original file no longer exists on disk.
     */
    public List getMissingImages() {
        List images = imageList.getItems();
        List missing = new ArrayList();
        for (Iterator iterator = images.iterator(); iterator.hasNext();) {
            ImageItem image = (ImageItem) iterator.next();
            if (!image.getOriginalFile().exists())
                missing.add(image);
        }
        return missing;
    }

    /**
     * Called by the list view's refreshAlbum after each add or remove, so start-button readiness
     * follows the image count.
     */
    public void onFilesDropped(List images) {
        updateOptionsEnabled();
        imagesPanel.repaint();
    }

    /**
     * workDir is recreated if a close deleted it. When the ShowInitialWarning preference is true,
     * the notice is queued for later on the event thread, and its checkbox result (element 1) can
     * turn that preference off.
     */
    public void beginAlignment(ImageItem[] images) {

        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        if (!initialized) {
            updateOptionsEnabled();
            initialized = true;
            if (images != null)
                imageList.addImageArray(images);
        }
        final PrefsManager prefs = AppSettings.getPrefsManager();
        if (((Boolean) prefs.getValue("ImageAlignerPrefs",
            "ShowInitialWarning")).booleanValue()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Boolean dontShow = (Boolean) DialogUtils
                        .showMessageWithCheckBox(
                            null,
                            "<html><b>Please Note:</b> LP Image Aligner is a resource intensive process.<br><br>"
                            +
                            "For best performance it is recommended that you close any other resource intensive <br>"
                            +
                            "applications (such as Photoshop) before using the LP Image Aligner tool.",
                            "The LP Image Aligner is a Resource Intensive Process!",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            new String[]{"OK"},
                            "",
                            "Don't show this again")[1];
                    if (dontShow.booleanValue()) {
                        prefs.setValue("ImageAlignerPrefs",
                            "ShowInitialWarning", Boolean.FALSE);
                        AppSettings.save();
                    }
                }
            });
        }
    }

    /**
     * Enables Start only if the license check passes and the list holds at least two items. One
     * image disables it; two enable it.
     */
    void updateOptionsEnabled() {
        boolean ready = ImageAligner.checkLicense() && (imageList.getItems()
            != null && imageList.getItems().size() > 1);
        startButton.setEnabled(ready);
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /*
     * Refreshable's implementation
     */
    public void refresh() {
        // Removes the trial banner panel from the progress panel.
        progressPanel.remove(TrialBanner.trialPanel);
        repaint();
    }
}
