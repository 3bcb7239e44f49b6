/*
 * Provides the button that starts or cancels an alignment run for an AlignerPanel. Its label acts
 * as its state: the Start label leads to a start, and any other label leads to a cancel. A start
 * first checks the aligner's registration, then stops if any image's high-resolution file is
 * missing. It then switches to the starting label and, on a new thread, locks the option controls,
 * reads the selections, writes a file list in the shared work directory, creates the tool's job
 * and deletes the list files. A cancel disables the button and calls the aligner's validate on
 * another thread.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ImageMain;
import com.torberel.client.RegistrationDialog;
import com.torberel.imagealigner.AlignerOptions;
import com.torberel.imagealigner.FileList;
import com.torberel.imagealigner.ImageAligner;
import com.torberel.imagealigner.ImageType;
import com.torberel.imagealigner.ToolType;
import com.torberel.imagealigner.WorkDirectory;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class RunCancelButton extends JButton {

    AlignerPanel controller;
    /**
     * Only startText is compared in the click handler: any other label, including the starting
     * label, sends a click to the cancel branch.
     */
    static String startText = "Start";
    static String startingText = "Starting...";
    static String cancelText = "Cancel";
    static String cancelingText = "Canceling...";

    /**
     * Creates the start / cancel button for the given panel
     */
    RunCancelButton(final AlignerPanel controller) {
        this.controller = controller;
        setText(startText);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final AlignerPanel alignerPanel = RunCancelButton.this.controller;
                if (getText().equals(startText)) {

                    // When the aligner is not valid, the user is asked to register, and the start
                    // goes on only if validity holds after that prompt.
                    if (!ImageAligner.isValid()) {
                        boolean isValid = confirmRegistration(null);
                        if (!isValid) {
                            return;
                        }
                    }

                    List<ImageItem> missingImages = alignerPanel.getMissingImages();
                    // Any missing image stops the start after every missing name is listed in one
                    // warning; for example, two missing images give two name lines before the
                    // hint.
                    if (missingImages.size() > 0) {
                        StringBuffer msg = new StringBuffer("<html>We could not find the high-res images for the following images:<br><br>");
                        for (ImageItem image : missingImages) {
                            msg.append(image.getName() + "<br>");
                        }
                        msg.append("<br>");
                        msg.append("Note: Try re-linking the missing images by going to the Tools<br>icon on the top-right of the Light-Table.");
                        DialogUtils.showMessage(null, msg, "Can't Locate High-res Images", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // The label changes before the thread starts, so a second click during the
                    // start goes to the cancel branch.
                    setText(startingText);
                    new Thread(new Runnable() {
                        public void run() {

                            // Get the user's selections
                            AlignerOptionsPanel op = alignerPanel.getOptionsPanel();
                            // Controls are locked before the selections are read, so they cannot
                            // change between the reads.
                            op.setControlsEnabled(false);
                            String targetImage = op.getExposureTarget();
                            ToolType tool = op.getSelectedTool();
                            AlignerOptions options = op.buildOptions();
                            String[] selectedPaths = alignerPanel.getSelectedPaths();

                            // Image list and work directory
                            FileList list;
                            try {
                                // The exposure target, a single space when no images are known,
                                // goes into the list together with the selected paths.
                                list = new FileList(ImageType.PHOTOGRAPHIC, AlignerPanel.workDir, selectedPaths, targetImage);
                            } catch (IllegalStateException ex) {
                                // The list file could not be written: the run fails as a failed
                                // aligner run does.
                                ex.printStackTrace();
                                alignerPanel.setStatus("Failed");
                                alignerPanel.resetRunState(false, true);
                                return;
                            }
                            // Output goes to the same work directory that holds the list.
                            WorkDirectory outputFolder = new WorkDirectory(AlignerPanel.workDir, "", "LP-DA", "JPG");
                            setEnabled(false);
                            // createJob runs on this thread, and the list files are deleted only
                            // after it returns.
                            tool.createJob(alignerPanel.aligner, list, options, outputFolder);
                            list.deleteListFiles();
                        }
                    }).start();
                } else {
                    // The button is disabled at once so further clicks are ignored while
                    // cancelling.
                    setEnabled(false);
                    setText(cancelingText);
                    new Thread(new Runnable() {
                        public void run() {
                            alignerPanel.aligner.validate();
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Shows the registration prompt and returns whether the tool may run; the parent component
     * only positions the dialog.
     */
    public static boolean confirmRegistration(Component parent) {
        // Invalid registration
        // Request registration!
        int trialRuns = ImageAligner.getTrialRunsRemaining();
        String msg = "<html>Please Note: The demo version of the Image Aligner tool has expired. " +
                "<p>If you wish to continue using it, please register it now.";
        // The text depends on the remaining trial runs: 0 or fewer gives the used-up message, and
        // any other count, such as 3, keeps the expiry message.
        if (trialRuns <= 0) {
            msg = "<html>Please Note: You have used all the 25 montages the demo version allows. " +
                    "<p>If you wish to continue using it, please register it now.";
        }

        String[] btns = new String[]{"Register Now", "Cancel"};
        int resp = JOptionPane.showOptionDialog(parent, msg, "Registration",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, btns, btns[0]);

        // Option 0 is "Register Now": it opens the registration dialog and returns false, so the
        // current start is dropped. Any other answer, including closing the dialog (-1), returns a
        // fresh validity check.
        if (resp == 0) {
            new RegistrationDialog(ImageMain.instance, true);
            return false;
        }

        // Gives it another chance
        return ImageAligner.isValid();
    }
}
