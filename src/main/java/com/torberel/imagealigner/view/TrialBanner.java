/*
 * Chooses the panel shown in the aligner's banner area. A trial panel with a label and a help
 * button is chosen when the license, registration or activation check fails, and an empty panel
 * otherwise. The trial panel listens to the aligner, so its help button is disabled on start and
 * enabled on resume. The help text is built on each click from the license status map and the
 * registration's remaining days.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.registration.Registration;
import com.torberel.imagealigner.Aligner;
import com.torberel.imagealigner.AlignerEvent;
import com.torberel.imagealigner.AlignerListener;
import com.torberel.imagealigner.ImageAligner;
import com.torberel.utils.IconLoader;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Displays a banner showing trial information
 *
 */
public class TrialBanner {

    /**
     * One static instance is shared; it is built when TrialBanner is first loaded, so its label
     * reflects the license check at that moment.
     */
    static class TrialPanel extends JPanel implements AlignerListener {
        void setHelpEnabled(boolean enabled) {
            helpButton.setEnabled(enabled);
        }
        JButton helpButton = new JButton(IconLoader.getIcon("image-aligner-help.png"));

        TrialPanel() {
            // -2 is TableLayout's preferred size
            double[][] size = {
                    {-2.0, 2, 20},
                    {-2.0}
            };
            // A preferred-width label column, a two-pixel gap and a 20-pixel column for the help
            // button share one preferred-height row.
            setLayout(new TableLayout(size));
            String label = "Error";
            // The label reads Trial only when the license check passes, and Error otherwise.
            if (ImageAligner.checkLicense()) {
                label = "Trial";
            }
            JLabel l = new JLabel(label);
            add(l, "0,0");
            add(helpButton, "2,0");
            helpButton.setToolTipText("More info");
            helpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Runnable r = new Runnable() {
                        public void run() {
                            String message = buildTrialMessage();
                            JOptionPane.showMessageDialog(null, message,
                                    "LP Image Aligner", JOptionPane.INFORMATION_MESSAGE);
                        }
                    };

                    // The dialog is queued on the event thread with invokeLater, so it opens after
                    // the click handling ends.
                    SwingUtilities.invokeLater(r);
                }
            });
        }

        String buildTrialMessage() {
            String buy = null;
            // With a valid license the message lists the version and runs left from the status map
            // and the days left from the registration; otherwise it says required files are
            // missing.
            if (ImageAligner.checkLicense()) {
                Map info = ImageAligner.getStatusMap();
                StringBuffer sb = new StringBuffer();
                sb.append("<html>Image Aligner tool is currently in trial mode.<br>");
                sb.append("You are allowed to use it for 25 times in 30 days,<br>whichever comes first.<br>");
                sb.append("Version: ").append(info.get("LP: version")).append("<br>");
                sb.append("Number of days remaining: ");
                sb.append(Registration.getDaysRemaining("LP Image Aligner")).append("<br>");
                sb.append("Number of runs remaining: ").append(info.get("LP: num_trial_runs_remaining"));
                buy = sb.toString();
            } else {
                buy = "The tool is not working because one or more required files are not found!";
            }

            return buy;
        }

        /**
         * Only start and resume change the help button; all other aligner events are ignored.
         */
        public void onStart(AlignerEvent e) {
            helpButton.setEnabled(false);
        }

        public void onResume(AlignerEvent e) {
            helpButton.setEnabled(true);
        }

        public void onFinish(AlignerEvent e) {
        }

        public void onStop(AlignerEvent e) {
        }

        public void onPause(AlignerEvent e) {
        }

        public void onProgress(AlignerEvent e) {
        }

        public void onError(AlignerEvent e) {
        }

        public void onCancel(AlignerEvent e) {
        }
    }

    /**
     * Created once when the class loads and returned by every selectPanel call that needs it.
     */
    public static TrialPanel trialPanel = new TrialPanel();
    public static JPanel blankPanel = new JPanel() {
    };

    public static JPanel selectPanel(Aligner holder) {
        JPanel p = null;
        // The trial panel is chosen when any one of the three checks fails, and it is registered
        // as a listener on the given aligner each time this branch runs.
        if (!ImageAligner.checkLicense() ||
                !Registration.isRegistered("LP Image Aligner") ||
                !ImageAligner.isActivated()) {
            holder.addListener(trialPanel);
            p = trialPanel;
        } else {
            p = blankPanel;
        }

        return p;
    }
}
