/*
 * Implements a modal "Manage Projects" dialog that lists the projects known to a ProjectManager
 * and lets the user delete a project, back it up to a zip file, or restore a backup into the
 * projects folder. The table is filled once from the manager's entries, and later changes are
 * applied as a diff. reloadProjects snapshots the old entry map into previousProjects, builds a
 * fresh manager, and refreshTable inserts or removes rows so the selection stays on a sensible
 * row. Delete and restore run inside DialogUtils.SwingWorker jobs, and backup runs on a plain
 * Thread. All three share the progress bar shown by showPanel and hidden by hidePanel. In host
 * mode the panel also listens for remote locations and reports each result in a list with a
 * counter.
 */
package com.torberel.client;

import com.torberel.client.network.RemoteLocation;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.FileChooser;
import com.torberel.ui.ProjectTableAdapter;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ProgressDialog2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipException;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import layout.TableLayout;

/**
 * Panel that fills the dialog's content pane. As a RemoteProjectListener it receives one
 * onProjectFound call per remote location once it is registered in host mode.
 */
public class ManageProjectsPanel extends JPanel implements ProjectManager.RemoteProjectListener {
    private JDialog dialog = null;
    /**
     * Main application frame. It is used to find and close the currently open project and to
     * rebuild its menu bar after changes.
     */
    private ImageMain mainFrame = null;
    private javax.swing.JPanel contentPanel = null;
    /**
     * Progress bar shown while a backup or restore runs. It is passed to FileUtils as a
     * JProgressBar for zipping and as a ProgressView for unzipping.
     */
    private ProgressDialog2 progressPanel = null;
    private JTable projectTable = null;
    private AbstractTableModel tableModel = null;
    /**
     * listModel and progressBar are only created in host mode, so only host-mode paths may touch
     * them.
     */
    private DefaultListModel listModel = null;
    private DefaultListSelectionModel selectionModel = null;
    private JProgressBar progressBar = null;
    /**
     * Project names used to detect name clashes on restore. buildTableData replaces this list with
     * the manager's names, delete removes the deleted id, and restore adds the new name.
     */
    private ArrayList remoteLocations = new ArrayList();
    /**
     * Last folder or file chosen in a file chooser. The next chooser opens there, and
     * restoreBackup also reads the chosen backup file from it.
     */
    private File currentFolder = null;
    private boolean hostMode = false;
    private ProjectManager hostProjectManager = null;
    /**
     * Snapshot of the entry map taken before the manager is recreated. refreshTable compares it
     * with the new map to find added and removed projects.
     */
    private Map previousProjects = null;
    private static final String NO_PROJECTS_MESSAGE = "You have no projects.";
    /**
     * True while the table holds the single placeholder row instead of real entries.
     */
    private boolean noProjects = false;
    /**
     * Boxed index of the option most recently picked in the create-folder prompt.
     */
    private Object lastOption = null;

    /**
     * The constructor builds everything and then shows the modal dialog. Because setVisible(true)
     * on a modal JDialog blocks, the constructor only returns after the dialog has been disposed.
     */
    public ManageProjectsPanel(ImageMain parentFrame) {
        this.mainFrame = parentFrame;
        hostMode = false;

        // Create project manager
        hostProjectManager = ProjectManager.create(hostMode);
        // The snapshot is taken now so that the first refreshTable has a baseline to compare
        // against.
        previousProjects = (Map)hostProjectManager.getEntriesByName().clone();

        dialog = new JDialog(parentFrame, "Manage Projects", true);
        // Closing the window goes through close() so the main frame's menu bar is rebuilt, just as
        // when the Close button is used.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing (WindowEvent evt) {
                close();
            }
        });
        dialog.getContentPane().setLayout(new GridLayout(1,1,0,0));
        dialog.setSize(new Dimension(500,420));


        // One-cell TableLayout, 300 wide and 20 high, holding only the progress bar. showPanel
        // places it in the 20-pixel row between the title and the table.
        double column[][] = {{300}, {20}};
        contentPanel = new JPanel(new TableLayout(column));

        progressPanel = new ProgressDialog2(dialog);

        contentPanel.add(progressPanel, "0,0");

        buildLayout();

        // The listener is registered after buildLayout, because onProjectFound writes to listModel
        // and progressBar, which buildLayout creates.
        if (hostMode) {
            hostProjectManager.addListener(this);
        }

        dialog.getContentPane().add(this);

        // Backup and restore choosers start in the default directory until the user picks
        // somewhere else.
        currentFolder = FileUtils.getDefaultDirectory();

        dialog.setLocation(DialogUtils.getLocationRelativeTo(dialog, parentFrame));
        // The dialog is centred relative to the main frame before it is shown.
        dialog.setVisible(true);
    }

    /**
     * Called per remote location with a result code: 0 for success, 1 for empty, 2 for failed. Any
     * other code leaves the text empty. With the bar at 2 and five configured locations, the bar
     * moves to 3 and reads "3 out of 5 Remote Locations Loaded".
     */
    public void onProjectFound(RemoteLocation remoteLocation, int result)
    {
        // In host mode, report the result of loading a remote location
        if (hostMode) {
            ArrayList locations = AppSettings.getRemoteLocations();
            // The total is read from the current settings on each call, while the bar's maximum
            // was fixed from the settings when the layout was built.
            int max = locations.size();
            String resultString = "";

            switch (result) {
                case 0:
                    resultString = "Success";
                    // Only a successful load can bring new entries, so only this case re-runs the
                    // table diff.
                    refreshTable();
                    break;
                case 1:
                    resultString = "Empty";
                    break;
                case 2:
                    resultString = "Failed";
                    break;
            }

            // Add to Host Location list
            listModel.addElement(remoteLocation + " - " + resultString);

            // Update progress bar
            progressBar.setValue(progressBar.getValue()+1);
            progressBar.setString(new StringBuffer(progressBar.getValue()+"").append(" out of ").append(max).append(" Remote Locations Loaded").toString());

        }
    }

    /**
     * Column 0 holds either a ProjectManager.Entry or the placeholder message String. The
     * placeholder row therefore yields null, and callers answer null with a "please select a
     * project" warning.
     */
    private ProjectManager.Entry getSelectedEntry() {
        int selected = projectTable.getSelectedRow();
        Object value = projectTable.getModel().getValueAt(selected, 0);
        if (value instanceof ProjectManager.Entry) {
            return (ProjectManager.Entry)value;
        }
        else {
            return null;
        }
    }

    /**
     * Builds a TableLayout grid. The columns are a 10 margin, the 300-wide table, a 5 gap, the
     * 150-wide buttons, a 15-wide help icon and a 10 margin. Component cells are given as
     * "col,row" or "col1,row1,col2,row2" spans over these indices.
     */
    private void buildLayout() {
        double x2 = 10;
        double[][] size =
                new double[2][];

        double[] sizex2;
        double[] sizey2;
        if (hostMode) {
            // Host mode
            sizex2 = new double[]{x2, 300, 5, 150, 15, x2};
            // Host mode adds a PREFERRED row (index 13) for the monitor panel and a 10-pixel gap,
            // which moves the Close button's 28-high row to index 15.
            sizey2 = new double[]{15, 28, 20, 15, 13,10,15,13,10,15,39,TableLayout.FILL,x2,TableLayout.PREFERRED,x2,28, x2};
            size[0] = sizex2;
            size[1] = sizey2;
        } else {
            // regular users
            sizex2 = new double[]{x2, 300, 5, 150, 15, x2};
            // Row 11 is FILL, so extra dialog height goes to the table, which spans rows 3 to 11.
            // Row 13 is the 28-high row that holds the Close button.
            sizey2 = new double[]{15, 28, 20, 15, 13,10,15,13,10,15,39,TableLayout.FILL,x2,28, x2};
            size[0] = sizex2;
            size[1] = sizey2;
        }

        this.setLayout(new TableLayout(size));
        javax.swing.JLabel lab = new JLabel("<html><font size=+1><b>Your Projects");
        // 1, 1, 3, 1
        add(lab, "1,1,3,1");

        // Create table and table model for projects
        tableModel = createTableModel();
        // The table shows the model through a ProjectTableAdapter, which is also handed the
        // table's header.
        projectTable = new JTable(new ProjectTableAdapter(tableModel));
        ((ProjectTableAdapter) projectTable.getModel()).setTableHeader(projectTable.getTableHeader());
        projectTable.setGridColor(Color.white);
        projectTable.setToolTipText(" This is a list of your projects");

        selectionModel = new DefaultListSelectionModel();
        // The first row starts selected. refreshTable later reads the current row back with
        // getMaxSelectionIndex and shifts it as rows come and go.
        selectionModel.setSelectionInterval(0,0);

        projectTable.setSelectionModel(selectionModel);

        // Set the width of the columns
        TableColumnModel tcm = projectTable.getColumnModel();
        // In host mode the second column holds each entry's computer name.
        if (hostMode) {
            // Host mode only
            tcm.getColumn(0).setPreferredWidth(600);
            tcm.getColumn(1).setPreferredWidth(300);            
        } else {
            // Regular users
            tcm.getColumn(0).setPreferredWidth(600);
        }

        // 1, 3, 1, 11
        add(new JScrollPane(projectTable), "1,3,1,11");

        // Create delete button for project removal
        javax.swing.JButton projDeleteButton = new JButton("<html>Delete Project");
        // The delete button's handler only calls deleteSelectedProject, which does the checks and
        // confirmation.
        projDeleteButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                deleteSelectedProject();
            }
        });
        // 3, 3, 3, 4
        add(projDeleteButton, "3,3,3,4");

        JButton projDeleteHelpButton = new JButton(IconLoader.getIcon("Help16.gif"));
        projDeleteHelpButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                DialogUtils.showMessage((java.awt.Component)dialog, "<html><font size=+1><b>Delete Project FAQ</b><font size=-1><p><p><b>What will happen when I delete a project?</b><p>Deleting a project will remove all files associated with the <p>project. This includes all orders, album designs, and groupings. <p><p><b>Can I recover a deleted project?</b><p>We give you a warning when deleting your project, but once deleted, <p>a project cannot be recovered. For this reason it is recommended <p>that you backup any project you may wish to use in the <p>future, so it can be restored.<p><p><b>Will my high resolution files be affected?</b><p>Your high resolution files will not be deleted or modified in <p>any way.", "Delete Project Instructions", -1);
            }
        });
        // 4, 3
        projDeleteHelpButton.setMaximumSize(new Dimension(15,15));
        projDeleteHelpButton.setToolTipText("Delete Project FAQ");
        // Each help icon sits in the narrow column 4, level with the top row of its button.
        add(projDeleteHelpButton, "4,3");





        // Create backup button for backuping projects
        javax.swing.JButton projBackupButton = new JButton("<html>Backup Project");
        projBackupButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                // Get the project selected by the user
                ProjectManager.Entry entry = getSelectedEntry();
                if (entry == null) {
                    DialogUtils.showMessage((Component)dialog, "Please select a project to backup.", "Select Project", JOptionPane.WARNING_MESSAGE);
                    return;
                } else if (((Object) entry) instanceof String) {
                    DialogUtils.showMessage((Component)dialog, "You have no projects to backup.", "No projects.", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                // Check to see if this project is currently open and/or is still importing
                if (mainFrame.getCurrentProject() != null && entry.getId().equals(mainFrame.getCurrentProject().getProjectName()) && !mainFrame.getCurrentProject().getImportQueue().isFinished() && !mainFrame.getCurrentProject().getImportQueue().isPaused()) {
                    String stopImport = "You cannot back up a project while its image importer is active.\n"
                        +"Please either wait for the import to complete, or suspend \n"
                        +"it manually by closing the importer window.";
                    DialogUtils.showMessage((Component)dialog, stopImport, "Project still importing.", JOptionPane.WARNING_MESSAGE);
                    return;                    
                }

                FileChooser folderChooser = new FileChooser(currentFolder);
                folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                folderChooser.setApproveButtonText("Save in folder");
                folderChooser.setApproveButtonToolTipText("Select the folder you wish to place the backup into.");
                folderChooser.setDialogTitle("Select a folder to place the backup into.");

                // Any result other than APPROVE_OPTION, such as cancelling or closing the chooser,
                // silently skips the backup.
                int returnValue = folderChooser.showDialog(dialog);
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    // The chosen folder is remembered for the next chooser even if
                    // resolveBackupFolder later rejects it or swaps it for another.
                    currentFolder = folderChooser.getSelectedFile();
                    backupProject(folderChooser.getSelectedFile());
                }

            }
        });
        // 3, 6, 3, 7
        add(projBackupButton, "3,6,3,7");


        JButton projBackupHelpButton = new JButton(IconLoader.getIcon("Help16.gif"));
        projBackupHelpButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                DialogUtils.showMessage((java.awt.Component)dialog, "<html><font size=+1><b>Backup Project FAQ</b><font size=-1><p><p><b>What will happen when I backup my project?</b><p>When you backup a project all the files associated<p>with that project are put into a compressed <p>file that you can store on your hard drive or other media <p>(e.g. CD or DVD).<p><p><b>Will my orders and album designs be backed up as well?</b><p>Yes. All orders and album designs will be backed up as well.<p><p><b>Will my high resolution files be backed up?</b><p>No. Your high resolution files will not be included in this<p>backup. Only the internal files of the program.", "Backup Project FAQ", -1);
            }
        });
        // 4, 6
        projBackupHelpButton.setMaximumSize(new Dimension(15,15));
        projBackupHelpButton.setToolTipText("Backup Project FAQ");
        add(projBackupHelpButton, "4,6");




        //
        // Create restore backup button
        //

        // Two-line centered label unless either layout flag is set
        String restoreBtnText;
        // With either settings flag set the label stays on one line. Otherwise an HTML break
        // splits it into two lines.
        if (AppSettings.compactLabels || AppSettings.isWindows) {
            restoreBtnText = "<html>Restore A Backed-up Project";
        } else {
            restoreBtnText = "<html><align=center>Restore A Backed-up <p>Project";
        }
        javax.swing.JButton projRestoreButton = new JButton(restoreBtnText);
        projRestoreButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                restoreBackup();
            }
        });
        // 3, 9, 3, 10
        add(projRestoreButton, "3,9,3,10");




        JButton projRestoreHelpButton = new JButton(IconLoader.getIcon("Help16.gif"));
        projRestoreHelpButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                DialogUtils.showMessage((java.awt.Component)dialog, "<html><font size=+1><b>Restore Backup FAQ</b><font size=-1><p><p><b>How do I restore a backed-up project?</b><p>You can restore a backed-up project that you created with <p>Digital Studio by first pressing the \"Restore A Backed-up <p>Project\" button. This will pop up a window allowing you to <p>select the backup file you wish to restore. Once you have<p>restored, you press the Open, or Restore button.<p><p><b>What will happen when I restore a project?</b><p>Restoring a project will restore the project to your list of current <p>projects. The album designs, orders, and other project information will <p>be restored to their current state from the time of the backup.<p><p><b>Will my high resolution files be affected?</b><p>Your high resolution files will not be deleted or modified in <p>any way.", "Restore Backup FAQ", -1);
            }
        });
        // 4, 9
        projRestoreHelpButton.setMaximumSize(new Dimension(15,15));
        projRestoreHelpButton.setToolTipText("Restore Backup FAQ");
        add(projRestoreHelpButton, "4,9");



        // Create Close Button
        javax.swing.JButton closeButton = new JButton("Close");
        closeButton.setToolTipText("Close the Manage Projects window.");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent evt) {
                close();
            }
        });

        // In host mode the inner TableLayout splits its height 30/70 between the progress bar and
        // the list of location results. The bar counts up to the number of remote locations
        // configured when the layout was built.
        if (hostMode) {
            // Create Host Project Monitor Progress Bar
            double[] pSizex = new double[]{5, TableLayout.FILL, 5};
            double[] pSizey = new double[]{5,0.3,5,0.7,5};
            JPanel progressPanel = new JPanel(new TableLayout(new double[][]{pSizex, pSizey}));
            progressBar = new JProgressBar(0, AppSettings.getRemoteLocations().size());
            progressBar.setStringPainted(true);
            progressBar.setPreferredSize(new Dimension(300,22));
            progressPanel.add(progressBar,"1,1");
            // Create Host Project Monitor List
            listModel = new DefaultListModel();
            JList projectList = new JList(listModel);
            progressPanel.add(new JScrollPane(projectList),"1,3");
            progressPanel.setPreferredSize(new Dimension(200,110));
            progressPanel.setBorder(new EtchedBorder());
            // Add progress panel to panel
            // 1,13,3,13
            add(progressPanel, "1,13,3,13");
            // Add close button
            // 3, 15
            add(closeButton, "3,15");
        } else {            
            // 3,13
            add(closeButton, "3,13");
        }

        // This flag follows whether buildTableData produced the placeholder row, so the first
        // refreshTable knows to remove it.
        noProjects = hostProjectManager.getEntriesByName().isEmpty();
    }

    /**
     * The host model adds a "Project Location" column, so in host mode each data row must have two
     * cells.
     */
    private AbstractTableModel createTableModel () {
        Object[][] data = buildTableData();
        return (hostMode?new ProjectHostModel(data):new ProjectModel(data));
    }

    /**
     * Keys are sorted and then reversed, so rows appear in descending key order. For example
     * "Alpha", "Beta", "Gamma" show as Gamma, Beta, Alpha. refreshTable sorts the same way, so row
     * indices line up with list positions.
     */
    private Object[][] buildTableData () {
        Map map = hostProjectManager.getEntriesByName();
        // Refreshing the names here keeps the restore name-clash check in step with the manager
        // that filled the table.
        remoteLocations = hostProjectManager.getNames();
        Object[][] result = null;

        // Collect and sort the project keys
        ArrayList set = new ArrayList(map.keySet());
        Collections.sort(set);
        Collections.reverse(set);

        // If there are no projects then return a placeholder row
        if (set.size() == 0) {
            if (hostMode) {
                result = new Object[1][2];
            } else {
                result = new Object[1][1];
            }
            result[0][0] = NO_PROJECTS_MESSAGE;
            if (hostMode) {
                result[0][1] = "";
            }
            return result;
        }

        set = new ArrayList(map.keySet());
        Collections.sort(set);
        Collections.reverse(set);


        if (hostMode) {
            result = new Object[set.size()][2];
        } else {
            result = new Object[set.size()][1];
        }

        int cnt = 0;
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            ProjectManager.Entry entry = (ProjectManager.Entry)map.get(key);
            // The Entry object itself is stored in column 0, which lets getSelectedEntry return it
            // straight from the model.
            result[cnt][0] = entry;
            if (hostMode) {
                result[cnt][1] = entry.getComputerName();
            }
            cnt++;
        }
        return result;
    }


    /**
     * The old entries must be snapshotted before the manager is replaced; otherwise refreshTable
     * would compare the new map with itself and find no changes. In host mode the list and counter
     * are cleared because the new manager reports its remote locations again.
     */
    private synchronized void reloadProjects () {
        // Force remote entries to reload
        if (hostMode) {
            listModel.removeAllElements();
            progressBar.setValue(0);
        }

        previousProjects = (Map)hostProjectManager.getEntriesByName().clone();
        hostProjectManager = ProjectManager.create(hostMode);
        if (hostMode) {
            hostProjectManager.addListener(this);
        }

        refreshTable();
    }

    /**
     * Diffs previousProjects against the manager's current map in two passes over lists sorted
     * like buildTableData. The first pass removes rows whose keys are gone, and the second inserts
     * rows for new keys at their sorted position. Each change nudges the selected row so it stays
     * on the same item where it can.
     */
    private synchronized void refreshTable() {
        Map map = hostProjectManager.getEntriesByName();
        ArrayList list = new ArrayList(map.keySet());

        // Sort the new list
        Collections.sort(list);
        Collections.reverse(list);

        // Sort the old list
        ArrayList oldList = new ArrayList(previousProjects.keySet());
        Collections.sort(oldList);
        Collections.reverse(oldList);

        // Select the correct row, depending on where the new row was instered
        int selectedRow = selectionModel.getMaxSelectionIndex();

        // Look over the old list looking for projects that were removed.
        Iterator it = oldList.iterator();
        int cnt = 0;

        // Remove the placeholder row shown while there were no projects
        if (noProjects) {
            ((ProjectModel)tableModel).removeLastRow();
            previousProjects.remove(NO_PROJECTS_MESSAGE);
            selectedRow = 0;
        }

        // A key that is in the old snapshot but not in the new map has its row removed at that
        // key's position in the old sorted list.
        while (it.hasNext()) {
            Object key = it.next();
            if (!map.containsKey(key)) {
                ((ProjectModel)tableModel).removeRow(cnt);
                // If the removed row was at or above the selection, the selection moves up one,
                // but never below 0. For example, with row 2 selected and row 0 removed, row 1
                // becomes selected.
                if (selectedRow >= cnt && selectedRow-1 >= 0) {
                    selectedRow--;
                }
                selectionModel.setSelectionInterval(selectedRow, selectedRow);
            }
            cnt++;
        }

        // Look over the new list looking for projects that were added.
        it = list.iterator();
        cnt = 0;
        while (it.hasNext()) {
            Object key = it.next();
            ProjectManager.Entry entry = (ProjectManager.Entry)map.get(key);
            // A new key's row is inserted at its index in the new sorted list.
            if (!previousProjects.containsKey(key)) {
                Object[] row = null;
                if (hostMode) {
                    row = new Object[] { entry, entry.getComputerName() };
                } else {
                    row = new Object[] { entry };
                }
                ((ProjectModel)tableModel).insertRow(cnt, row);
                // If the insert lands at or above the selection, the selection moves down one
                // while it stays under the map size. For example, with row 2 selected, an insert
                // at 1 and a map of 5 entries, row 3 becomes selected.
                if (selectedRow >= cnt && selectedRow+1 < map.size()) {
                    selectedRow++;
                }
                selectionModel.setSelectionInterval(selectedRow, selectedRow);
            }
            cnt++;
        }

        // When every project is gone the placeholder row is appended again and selected, so the
        // table is never empty.
        noProjects = map.isEmpty();
        if (noProjects) {
            Object[] row = null;
            if (hostMode) {
                row = new Object[] { (Object)NO_PROJECTS_MESSAGE, null };
            } else {
                row = new Object[] { (Object)NO_PROJECTS_MESSAGE };
            }
            ((ProjectModel)tableModel).addRow(row);
            selectionModel.setSelectionInterval(0,0);
        }
    }

    /**
     * Shows the progress bar in cell 1,2 and re-lays out the panel; hidePanel removes it the same
     * way. Backup and restore call these around their work.
     */
    private void showPanel() {
        add(contentPanel,"1,2");
        invalidate();
        validate();
        repaint();
    }

    private void hidePanel() {
        remove(contentPanel);
        invalidate();
        validate();
        repaint();
    }

    /**
     * Disposing the modal dialog lets the constructor return. The main frame's menu bar is then
     * rebuilt, presumably to reflect any projects that were added or deleted.
     */
    public void close () {

        dialog.dispose();

        ImageMain.instance.installMenuBar();        
        ImageMain.instance.invalidate();
        ImageMain.instance.validate();
        ImageMain.instance.repaint();

    }

    /**
     * Validates the selection and then runs the rest in a SwingWorker. The worker warns more
     * strongly if the project has web albums, asks for confirmation, closes the project if it is
     * open, deletes its folder and name file, and reloads the table.
     */
    private void deleteSelectedProject () {
        final ProjectManager.Entry selectedItem;

        selectedItem = getSelectedEntry();
        if (selectedItem == null) {
            DialogUtils.showMessage((Component)dialog, "Please select a project to delete.", "Select Project", JOptionPane.WARNING_MESSAGE);
            return;
        } else if (((Object) selectedItem) instanceof String) {
            DialogUtils.showMessage((Component)dialog, "You have no projects to delete.", "No projects to delete.", JOptionPane.WARNING_MESSAGE);
            return;
        }

        final DialogUtils.SwingWorker worker = new DialogUtils.SwingWorker() {
            public Object construct () {
                // Check for web albums here, and have alternate message displayed
                boolean currProjHasWebAlbums = hasWebAlbums(selectedItem.getId(), selectedItem.getFile());
                String warning;

                warning =
                        "<html>WARNING: Deleting this project will remove any orders, <p>" +
                        "album designs, and project files associated with the project. <p>" +
                        "Your original high resolution images will not be deleted. Pressing <p>" +
                        "\"Delete Project\" will delete the selected project. \"Cancel\" will <p>" +
                        "cancel this operation.";

                if (currProjHasWebAlbums) {
                    warning =
                        "<html>WARNING: Deleting this project will remove any orders, album designs, and <p>"+
                        "project files associated with the project. Your original high resolution images <p>"+
                        "will not be deleted. <p><p>"+
                        "PLEASE NOTE: It appears that this project has one or more web albums. <p>"+
                        "While we cannot detect if these albums are still active, we HIGHLY RECOMMEND <p>"+
                        "that if they are, you DO NOT delete this project without creating a backup. <p>"+
                        "If orders are placed through an active online album, it will be very difficult <p>"+
                        "to fulfill them if you do not have this project to work with!<p><p>"+
                        "Pressing \"Delete Project\" will delete the selected project. \"Cancel\" will cancel <p>"+
                        "this operation.";
                 }

                // "Delete Project" is option index 1 and the default button. Index 0 (Cancel) and
                // -1 (the dialog closed without a choice) both abort.
                String[] options = {"Cancel", "Delete Project"};
                int result = JOptionPane.showOptionDialog(dialog, warning, "Are you sure?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE , null, options, options[1]);

                // If the cancel was pressed return to the main window
                if (result != 1) {
                    return null;
                }

                // The wait cursor is set only after confirmation, and every later exit path
                // restores the default cursor.
                setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

                try {
                    // An open project must be closed before its folder is removed. If the main
                    // frame refuses to close it, for example because the user cancels, nothing is
                    // deleted.
                    if (mainFrame.getCurrentProject() != null && selectedItem.getId().equals(mainFrame.getCurrentProject().getProjectName())) {
                        if (!mainFrame.closeProject()) {
                            setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                            return null;
                        }
                    }

                    File projectDir = selectedItem.getFile();
                    // The folder is deleted first, and then the name file keyed by the folder's
                    // name. Dropping the id from remoteLocations means a later restore may reuse
                    // the name.
                    FileUtils.deleteRecursively(projectDir);
                    ProjectManager.deleteProjectFile(projectDir.getName());
                    remoteLocations.remove(selectedItem.getId());

                    // reloadProjects rebuilds the manager, and the diff removes the deleted row
                    // and shifts the selection.
                    reloadProjects();

                    mainFrame.installMenuBar();
                    mainFrame.invalidate();
                    mainFrame.validate();
                    mainFrame.repaint();
                } catch (Exception fileDeleteException) {
                    // An error occurred while deleting the project
                    String message =
                        "<html>We were unable to locate the project directory corresonding <p>"+
                        "to this project name. Please restart the program and try again. If this <p>"+
                        "problem persists, please report the following error to Acme Imaging.<p>"+
                        fileDeleteException.toString();

                    DialogUtils.showMessage((Component)dialog, message, "Could not delete project!", JOptionPane.ERROR_MESSAGE);
                }
                setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                return null;
            }
        };
        worker.start();
    }

    /**
     * Resolves the target folder and re-reads the selection, then names the backup after the
     * project id with unsafe characters replaced by '_' and the ".backup" suffix. The file goes
     * through FileUtils.getUniqueFile before zipping. The zip itself runs on a new thread that
     * drives the progress bar.
     */
    private void backupProject (File chosenDir) {
        try {
            chosenDir = resolveBackupFolder(chosenDir);
            // A null folder means the user cancelled, picked a network path, or hit an error that
            // was already reported.
            if (chosenDir == null) {
                return;
            }

            final String baseName;
            final File projectDir;

            // Backup the selected project
            ProjectManager.Entry selectedEntry = getSelectedEntry();
            // The selection can be empty here even though the caller checked it, so the backup is
            // quietly skipped.
            if (selectedEntry == null) {
                return;
            } else {
                baseName = FileUtils.replaceInvalidChars(selectedEntry.getId(), '_');
                projectDir = selectedEntry.getFile();
            }

            final File backupFile = FileUtils.getUniqueFile(new File(chosenDir, baseName + ".backup"));
            Thread backupThread = new Thread(new Runnable() {
                public void run () {
                    showPanel();
                    setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
                    // Get all files in directory
                    File[] files = FileUtils.listFilesRecursive(projectDir, null);
                    progressPanel.setStringPainted(true);
                    progressPanel.setString(new StringBuffer("Backing up ").append(baseName).toString());
                    if (files != null) {
                        progressPanel.setMaximum(files.length);
                        progressPanel.setValue(0);
                    }
                    try {
                        // zipFolder advances the given bar while it compresses the whole project
                        // directory into the backup file.
                        FileUtils.zipFolder(projectDir, backupFile, (JProgressBar)progressPanel);
                        String message = "<html>Project backed-up successfully!";
                        DialogUtils.showMessage((Component)dialog, message, "Backup Successful", JOptionPane.INFORMATION_MESSAGE);
                        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                    } catch (Exception ex) {
                        System.err.println(" THERE WAS A PROBLEM BACKING UP "+ex);
                        String message =
                            "<html>There was a problem backing-up your project. Please <p>"+
                            "restart the program and try again. If this problem persists, <p>"+
                            "please report the following error to Acme Imaging <p>"+
                            ex.toString();

                        DialogUtils.showMessage((Component)dialog, message, "Problem backing-up project", JOptionPane.ERROR_MESSAGE);
                    }
                    // Success and failure both end here, so the cursor is reset and the progress
                    // bar is removed either way.
                    setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                    hidePanel();
                }
            });
            backupThread.start();
        } catch (Exception ex) {
            System.err.println(" THERE WAS A PROBLEM BACKING UP "+ex);
            String message =
                "<html>There was a problem backing-up your project. Please <p>"+
                "restart the program and try again. If this problem persists, <p>"+
                "please report the following error to Acme Imaging <p>"+
                ex.toString();

            DialogUtils.showMessage((Component)dialog, message, "Problem backing-up project", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lets the user pick a backup file, unzips it into a new folder named from the current time
     * under the projects directory, and opens it to read its name and lab. It resolves name
     * clashes with the user, writes the project name file that points at the folder, and reloads
     * the table. Every failure or cancel path deletes the extracted folder.
     */
    private void restoreBackup () {
        FileChooser fc = new FileChooser(currentFolder);
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setApproveButtonText("Restore");
        fc.setApproveButtonToolTipText("Restore the backup file you selected.");
        fc.setDialogTitle("Locate backup file to restore.");

        int returnValue = fc.showDialog(dialog);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            // currentFolder now holds the selected backup file itself, and the worker reads the
            // zip source from it.
            currentFolder = fc.getSelectedFile();
        } else {
            return;
        }

        // The restore folder's name is the current time in this pattern, and the same stamp is
        // later written into the project name file as the folder reference.
        final SimpleDateFormat df = new SimpleDateFormat("MMddyyyymmhhss");
        final String dateStamp = df.format(new Date());
        final File restoreFolder = new File(AppSettings.getProjectsDirectory(), dateStamp);
        // The folder is created before the worker starts, so every failure path must delete it.
        FileUtils.ensureDirectory(restoreFolder);

        DialogUtils.SwingWorker restoreWorker = new DialogUtils.SwingWorker() {
            public Object construct () {
                ImageProject restoredImageProject = null;

                try {
                    showPanel();
                    setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));

                    progressPanel.setStringPainted(true);
                    progressPanel.setString("Restoring Backup");
                    FileUtils fus = new FileUtils();
                    // A ZipException from here, for example when the file is not a zip, is handled
                    // by the first catch below.
                    fus.unzip(currentFolder, restoreFolder, (ProgressView)progressPanel);

                    try {
                        // The project is opened only to read its metadata, and the finally block
                        // closes it again.
                        restoredImageProject = ProjectCache.getInstance().openProject(restoreFolder, null, false, mainFrame, false);
                    } catch (ImageProject.HaltOpenProjectException openException) {
                        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                        hidePanel();
                        FileUtils.deleteRecursively(restoreFolder);
                        return null;
                    } catch (Exception openException) {
                        openException.printStackTrace();
                        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                        String message =
                            "<html>There was an error loading your project. Please try <p>"+
                            "to load the project again. If the problem persists <p>"+
                            "please notify Acme Imaging of the following error: <p>"+openException.toString();

                        DialogUtils.showMessage((Component)mainFrame, message, "Error Loading Project", JOptionPane.ERROR_MESSAGE);
                        hidePanel();
                        FileUtils.deleteRecursively(restoreFolder);
                        return null;
                    }

                    String labId = restoredImageProject.getLabId();
                    if (labId == null) {
                        // Backups without a lab id take the lab that is currently selected in the
                        // main frame.
                        labId = mainFrame.getCurrentLab().getId();
                    }

                    String projectName = restoredImageProject.getProjectName();
                    String originalName = projectName;
                    if (projectName == null) {
                        projectName = "";
                    }
                    boolean changed = false;

                    // The loop keeps prompting while the name is taken or blank; cancelling the
                    // prompt sets the name to null and ends it. For example, restoring "Wedding"
                    // when "Wedding" exists prompts; entering "  " trims to blank and prompts
                    // again; entering "Wedding 2" ends the loop with changed set to true.
                    while ((projectName != null) && (remoteLocations.contains(projectName) || "".equals(projectName.trim()))) {
                        projectName = "";
                        String str = new StringBuffer("<html>There is already an existing project named:<p><p>").append(originalName).append("<p><p> Please enter a new name for the restored project.").toString();
                        String newProjectName = JOptionPane.showInputDialog(dialog, str, "Enter name for restored project", JOptionPane.QUESTION_MESSAGE);
                        if (newProjectName != null) {
                            changed = true;
                            projectName = newProjectName;
                        } else {
                            projectName = null;
                        }
                    }

                    // If we were given a project name to use then go ahead and change the project name
                    if (projectName != null) {
                        // The restored project is only renamed and re-saved when the user typed a
                        // new name; otherwise its stored name is kept.
                        if (changed) {
                            restoredImageProject.setProjectName(projectName);
                            restoredImageProject.saveProjectAsync();
                        }

                        // The name is added to remoteLocations so a second restore in the same
                        // session also detects the clash.
                        remoteLocations.add(projectName);
                        File baseDir = AppSettings.getProjectNamesFolder();
                        // Projects for which isPidcis is true get an extra 1.1 argument when their
                        // name file is written.
                        if (restoredImageProject.isPidcis()) {
                            ProjectManager.writeProjectFile(projectName, dateStamp, baseDir, labId, restoredImageProject.getFileVersion(), 1.1);
                        } else {
                            ProjectManager.writeProjectFile(projectName, dateStamp, baseDir, labId, restoredImageProject.getFileVersion());
                        }
                        // The table diff then inserts the restored project's row.
                        reloadProjects();
                    } else {
                        hidePanel();
                        showPanel();
                        progressPanel.setStringPainted(true);
                        progressPanel.setString("Canceling Restore");
                        FileUtils.deleteRecursively(restoreFolder);
                    }
                } catch (ZipException zipEx) {
                    setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                    DialogUtils.showMessage((Component)dialog, "<html>There was a problem restoring your project. The file you <p>selected may not have been a "+ImageMain.productName+" backup file, or the <p>file itself may be corrupted. Please try again.<p>"+zipEx.toString(), "Error Restoring Backup", JOptionPane.ERROR_MESSAGE);
                    FileUtils.deleteRecursively(restoreFolder);
                } catch (IOException ex) {
                    setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                    String message =
                        "<html>There was a problem restoring your project. The file you <p>"+
                        "selected may not have been a "+ImageMain.productName+" backup file, or the <p>"+
                        "file itself may be corrupted. Please try again. If this problem <p>"+
                        "persists, please notify Acme Imaging of the following error <p>"+
                        ex.toString();

                    DialogUtils.showMessage((Component)dialog, message, "Error Restoring Backup", JOptionPane.ERROR_MESSAGE);
                    // Remove restored folder
                    FileUtils.deleteRecursively(restoreFolder);
                } finally {
                    if (restoredImageProject != null) {
                        ProjectCache.getInstance().closeProject(restoredImageProject);
                    }
                }

                // Every path that reaches here hides the progress bar and rebuilds the main
                // frame's menus.
                setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
                // Hidepanel and refresh menus
                hidePanel();
                mainFrame.installMenuBar();
                mainFrame.invalidate();
                mainFrame.validate();
                mainFrame.repaint();
                return null;
            }
        };
        restoreWorker.start();
    }

    /**
     * Exposes the shared progress component as a JProgressBar.
     */
    public JProgressBar getProgressBar() {
        return progressPanel;
    }

    /**
     * Table model backed by a fixed Object[][]. Each insert or remove builds a new array one row
     * longer or shorter, reuses the untouched row arrays, and fires the matching row event so the
     * JTable updates.
     */
    public class ProjectModel extends AbstractTableModel {
        protected String[] columnNames = null;
        protected Object[][] rows = null;

        public ProjectModel (Object[][] rows) {
            this.rows = rows;
            columnNames = new String[1];
            columnNames[0] = "Project Name";
        }

        public boolean addRow (Object[] data) {
            // Appending is an insert at index rows.length, which insertRow accepts.
            return insertRow(rows.length, data);
        }

        /**
         * Valid indices run from 0 to rows.length inclusive; anything else returns false with no
         * change. For example, inserting at 1 into three rows gives old row 0, the new row, then
         * old rows 1 and 2. The new row is copied into a fresh array of data.length cells.
         */
        public boolean insertRow (int index, Object[] data) {
            if ((index < 0) || (index > rows.length)) {
                return false;
            }
            Object[][] tmpRows = new Object[rows.length+1][data.length];
            for (int i=0; i<tmpRows.length; i++) {
                if (i < index) {
                    tmpRows[i] = rows[i];
                } else if (i == index) {
                    System.arraycopy(data, 0, tmpRows[i], 0, data.length);
                } else {
                    tmpRows[i] = rows[i-1];
                }
            }
            rows = tmpRows;
            this.fireTableRowsInserted(index, index);
            return true;
        }

        public boolean removeLastRow() {
            // On an empty model this asks for index -1, which removeRow rejects with false.
            return removeRow(rows.length-1);
        }

        /**
         * The index must name an existing row. That check also stops an empty model before rows[0]
         * is read for the width. For example, removing index 1 of three rows keeps old rows 0 and
         * 2.
         */
        public boolean removeRow (int index) {
            if ((index < 0) || (index >= rows.length)) {
                return false;
            }
            Object[][] tmpRows = new Object[rows.length-1][rows[0].length];
            for (int i=0; i<rows.length; i++) {
                if (i < index) {
                    tmpRows[i] = rows[i];
                } else if (i > index) {
                    tmpRows[i-1] = rows[i];
                }
            }
            rows = tmpRows;
            this.fireTableRowsDeleted(index, index);
            return true;
        }

        public int getColumnCount () {
            return columnNames.length;
        }

        public int getRowCount () {
            return rows.length;
        }

        public String getColumnName (int col) {
            return columnNames[col];
        }

        public Object getValueAt (int row, int col) {
            return rows[row][col];
        }

        /**
         * Column 1 is always reported as String. Other columns take the class of row 0's value, so
         * column 0 is Entry with real rows and String with the placeholder.
         */
        public Class getColumnClass(int c) {
            if (c == 1) {
                return(new String()).getClass();
            } else {
                return getValueAt(0, c).getClass();
            }
        }

        /**
         * Cells are read-only, and setValueAt below ignores writes.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public void setValueAt(Object value, int row, int col) {
        }
    }

    /**
     * Same row storage as ProjectModel, with a second column header. The column names are replaced
     * after the superclass constructor has set the single default name.
     */
    public class ProjectHostModel extends ProjectModel {
        public ProjectHostModel (Object[][] rows) {
            super(rows);
            this.columnNames = new String[2];
            this.columnNames[0] = "Project Name";
            this.columnNames[1] = "Project Location";
        }
    }

    /**
     * Returns true only when the project folder has a "WebAlbums" entry that lists at least one
     * file. listFiles gives null when that path is missing or is not a directory, which counts as
     * no web albums.
     */
    private boolean hasWebAlbums (String projectName, File projectDir) {
        File webAlbumDir = new File(projectDir, "WebAlbums");
        if (webAlbumDir == null) {
            return false;
        } else {
            File[] albums = webAlbumDir.listFiles();
            if (albums == null) {
                return false;
            } else if (albums.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts files whose name ends in ".backup" in any letter case, so "trip.BACKUP" matches.
     */
    public class MyFileFilter extends FileFilter {
        public MyFileFilter() {
        }
        public boolean accept(File file) {
            // Accept if file ends with .backup
            if (file.getName().toUpperCase().endsWith(".backup".toUpperCase())) {
                return true;
            } else {
                return false;
            }
        }
        public String getDescription() {
            return "Backup files";
        }
    }

    /** User is attempting to backup the current project. Create the folder
      * if needed.
      * @param folder the folder to backup into or create.
      * @return null on failure or the folder object if success.
      */
    public File resolveBackupFolder (File folder) {

        // Loops until the folder exists as a directory and, on Windows, is not a network share
        // path starting with two slashes or backslashes. Each pass either returns null (cancel,
        // network path, error, or an abandoned chooser) or changes the folder and tests it again.
        String folderPath = folder.getAbsolutePath();

        // Only allow writing to local drive - not network shares!
        while (true) {
          // Folder is missing or is a network share
          if (!folder.exists() || !folder.isDirectory() ||
            (folderPath.startsWith("\\\\") && AppSettings.isWindows) ||
            (folderPath.startsWith("//") && AppSettings.isWindows))
          {

              // Does the user want to create a folder?
              if (folderPath.startsWith("\\\\") || folderPath.startsWith("//")) {
                  // Its a network folder - create is not OK
                  DialogUtils.showMessage((Component)dialog, "<html>PLEASE NOTE: You cannot backup projects accross the network. <p>Please create the backup on your computer and copy to the <p>networked computer.", "Can't write to network", JOptionPane.WARNING_MESSAGE);
                  // Any candidate path starting with two slashes or backslashes that fails the
                  // checks is refused outright, without offering to create it.
                  return null;
              }

              String message =
                  "<html>The folder you selected :<p><p>" + folder.getAbsolutePath() +
                  "<p><p>" +
                  "does not exist. If you would like to make it into a new folder <p>" +
                  "press \"Create Folder\" button. Press the \"New Location...\" <p>" +
                  "button if you would like to select a different folder, or <p>" +
                  "press \"Cancel\" to stop this operation";

              // The option indices are 0 for Cancel, 1 for Create Folder and 2 for New Location,
              // which is the default. Closing the prompt returns -1, which matches no case, so the
              // loop asks again about the same folder.
              String[] options = {"Cancel", "Create Folder", "New Location..."};
              try {
                  int result = JOptionPane.showOptionDialog(mainFrame, message, 
                      "Create Folder?",
                      JOptionPane.YES_NO_CANCEL_OPTION, 
                      JOptionPane.QUESTION_MESSAGE,
                      null,
                      options,
                      options[2]
                  );

                  // The result is kept in lastOption, and the switch reads it back from there.
                  lastOption = new Integer(result);
                  switch (((Integer) lastOption).intValue()) {
                  case 0:
                      return null;
                  case 1:
                      // Create the new folder
                      folder.mkdirs();
                      // The break only leaves the switch. The loop re-tests the folder, so if
                      // mkdirs failed the user is asked again.
                      break;

                  case 2:
                      // User is selecting another folder
                      JFileChooser fc = new JFileChooser(currentFolder);
                      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                      fc.setApproveButtonText("Select Folder");
                      fc.setApproveButtonToolTipText("Select the folder you wish to place the backup into.");
                      fc.setDialogTitle("Select a folder to place the backup into.");

                      // An approved choice becomes both currentFolder and the new candidate, which
                      // the next pass checks just like the first.
                      int returnValue = fc.showOpenDialog(dialog);

                      if (returnValue == JFileChooser.APPROVE_OPTION) {

                          currentFolder = fc.getSelectedFile();
                          folder = currentFolder;
                          folderPath = folder.getAbsolutePath();

                      } else {

                          return null;

                      }
                  }
              } catch (Exception ex) {
                  // Something went wrong
                  System.err.println(" PROBLEM WAITING "+ex);
                  // Any exception from the prompt, mkdirs or the chooser aborts with a generic
                  // warning and a null result.
                  DialogUtils.showMessage((Component)mainFrame, "<html>There was a problem creating the folder to put the backup into. <p>Please try again and select a different folder.", "Problem with folder", JOptionPane.WARNING_MESSAGE);
                  return null;
              }
          } else {
              // Done!
              break;
          }
        }
        // Reached only through the else branch, so the returned folder existed as a directory when
        // it was last checked.
        return folder;
    }

}
