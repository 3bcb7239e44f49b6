package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.torberel.client.projectionsales.ProjectionSales;
import com.torberel.utils.AppSettings;
import layout.TableLayout;

/**
 * This class is used to prompt the user for
 * lab preference information
 */
public class LabPreferencesDialog implements ActionListener {

   /** The dialog asking the question*/
   private JDialog dialog = null;
   /** Did user choose a lab*/
   private boolean labChosen = false;
   /** Has user clicked the close button*/
   private boolean closed = false;
   /** An object for knowing the dialog has completed*/
   private WaitGate completion = null;

   /**
    * The dialog is modal, so the constructor returns only after it is dismissed or closed.
    */
   public LabPreferencesDialog(JFrame theFrame) {
      this.completion = new WaitGate();
      showDialog(theFrame);
   }
   /**
    * This method displays the lab preferences dialog*/
   private void showDialog(JFrame dialogParent) {
      this.dialog = new JDialog(dialogParent, "Setup Lab Preferences", true);
      if (!AppSettings.isMac) {
         dialog.setSize(390, 215);
      }
      else {
         dialog.setSize(415, 225);
      }

      dialog.setLocation(WelcomePanel.computeCenteredLocation(dialog,
       dialogParent));

      JPanel questionPanel = null;
      JLabel messageLabel = null;
      JButton fullButton = null;
      JButton liteButton = null;
      // Buttons span columns 2–4 (80 + 30 + 80 = 190 wide) in the 28-pixel rows 3 and 7; the OR
      // label sits in the 30-pixel column 3, row 5, between them. FILL rows and columns take the
      // rest.
      double[][] questionLayout =
       new double[][] {
       new double[] { 10, TableLayout.FILL, 80, 30, 80, TableLayout.FILL, 10}, //columns
       new double[] { 10, TableLayout.FILL, 10, 28, 10, 10, 10, 28, 10, TableLayout.FILL, 10} //rows
       };

      questionPanel = new JPanel(new TableLayout(questionLayout));
      /* Add the message label*/
      messageLabel = new JLabel("<html>Do you want to integrate the Projection Sales Tool with a <p>Northwind Imaging lab or use it as a stand-alone tool?", JLabel.CENTER);
      questionPanel.add(messageLabel, "1,1,5,1");

      fullButton = new JButton("Choose A Lab");
      fullButton.setActionCommand("chooseLab");
      fullButton.addActionListener(this);
      questionPanel.add(fullButton, "2,3,4,3");
      questionPanel.add(new JLabel("<html><b>OR</b>", JLabel.CENTER), "3,5");
      liteButton = new JButton("Use As Stand-Alone Tool");
      liteButton.setActionCommand("standAlone");
      liteButton.addActionListener(this);
      questionPanel.add(liteButton, "2,7,4,7");

      messageLabel = new JLabel("<html><b>Note</b>: This setting can later be changed under Setup -> <p>Preferences -> Projection, but it will only affect new projects.", JLabel.CENTER);
      questionPanel.add(messageLabel, "1,9,5,9");

      dialog.getContentPane().add(questionPanel);
      dialog.addWindowListener(new WindowAdapter() {

         // Closing counts as neither choice: labChosen stays false, and completion is still
         // opened.
         public void windowClosing(WindowEvent we) {
            closed = true;
            completion.open();
         }
      });

      dialog.setResizable(false);
      dialog.setVisible(true);

   }

   /**
    * Every path that ends the dialog calls completion.open(); a No on the stand-alone warning
    * leaves the dialog up.
    */
   public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();
      if ("chooseLab".equals(command)) {
         labChosen = true;
         dialog.dispose();
         this.completion.open();
      }
      else if ("standAlone".equals(command)) {
         String message = "<html>PLEASE NOTE: The stand-alone tool can only be used to record <p>orders. Any orders created using the stand-alone tool cannot <p>be sent to a lab. <p><p>Would you like to continue?";
         int response = JOptionPane.showOptionDialog(dialog, message,
          "Stand-Alone Tool", JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE, null, null, null);
         if (response == JOptionPane.YES_OPTION) {
            /* Create A Lab File For Projection Sales File*/
            ProjectionSales.createLabFile(new File(AppSettings.getLabsDir(),
             "1" + ".lab"));
            // The stand-alone choice writes a 1.lab file in the labs directory and reloads labs;
            // labChosen stays false.
            ProjectionSales.reloadLabs();
            this.dialog.dispose();
            this.completion.open();
         }
      }
   }

   /*
    * @return Returns a completion object so that we can listen for this
    *  dialog to complete
    */
   public WaitGate getCompletion() {
      return this.completion;
   }
   /*
    * @return Returns true if the user choose a lab
    */

   public boolean isLabChosen() {
      return this.labChosen;
   }
   /* Has user clicked the close button*/

   public boolean isClosed() {
      return this.closed;
   }

}
