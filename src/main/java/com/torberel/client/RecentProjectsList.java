/*
 * Keeps a table of known projects in sync with a ProjectManager store, newest first. Projects
 * arrive from remote locations reporting back, finished Lightroom imports and new extensionless
 * files in the project names folder. Each arrival goes through addProject, which reads the file
 * into the store, and then refreshRows, which diffs the store's time-keyed map against
 * cachedEntries and inserts only missing rows at their sorted position. Rows live in a
 * ProjectDateModel holding a full list plus a filtered visible list, wrapped in a sortable
 * ProjectTableAdapter, so a row has a table index, a visible index and a full-list position.
 */
package com.torberel.client;

import com.torberel.client.ProjectManager.Entry;
import com.torberel.client.lightroom.ExtensionlessFilter;
import com.torberel.client.lightroom.LightroomImportTarget;
import com.torberel.client.network.Computer;
import com.torberel.client.network.RemoteLocation;
import com.torberel.core.file.DirectoryWatch;
import com.torberel.core.file.FileChangeListener;
import com.torberel.core.file.FileWatcher;
import com.torberel.core.importer.ImportItemListener;
import com.torberel.core.importer.ImportManager;
import com.torberel.core.importer.ImportTask;
import com.torberel.ui.ProjectTableAdapter;
import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import layout.TableLayout;

public class RecentProjectsList extends JPanel implements ProjectManager.RemoteProjectListener, ImportItemListener, ItemListener, FileChangeListener {
    
    public static final String NO_PROJECTS_MESSAGE = "You have no projects.";
    
    private ProjectManager store = null;
    /**
     * Snapshot of the store's time-keyed map as last shown in the table, set by loadEntries and
     * replaced at the end of each refreshRows; its keys mark which projects already have rows.
     */
    private Map cachedEntries = null;
    private JTable projectTable = null;
    private JProgressBar loadingBar = new JProgressBar();
    /**
     * False while the table holds only the placeholder row; hasProjects reports it.
     */
    private boolean projectsFound = false;
    private JScrollPane tableScroll = null;
    
    /**
     * Fixed at construction from the configured remote locations; buildLayout, createTableModel
     * and createTable use it to pick the layout, model and column widths.
     */
    private boolean hasRemoteLocations = false;
    /**
     * The same JTable as projectTable: createTable builds it and buildLayout stores the return
     * value in projectTable.
     */
    private JTable dateTable = null;
    /**
     * createTableModel only returns a ProjectDateModel or its subclass, so the casts to
     * ProjectDateModel hold.
     */
    private AbstractTableModel tableModel = null;
    /**
     * This, remoteProgress and localOnlyCheckBox are created only when remote locations are
     * configured and otherwise stay null.
     */
    private DefaultListModel remoteListModel = null;
    /**
     * Shared by the table and the code that restores selection after inserts and filter changes;
     * its indices are table rows, not model rows.
     */
    private DefaultListSelectionModel selectionModel = null;
    private JProgressBar remoteProgress = null;
    private JCheckBox localOnlyCheckBox = null;    
    
    
    public RecentProjectsList(Collection importers) {        
        
        ImportManager importer = null;
        // Registering on every importer routes each importer's item callbacks to this panel.
        for(Iterator itr = importers.iterator(); itr.hasNext(); ) {
            importer = (ImportManager)itr.next();
            importer.addListener(this);
        }
        
        // Must be set before buildLayout, which reads it to choose the layout and table model.
        hasRemoteLocations = AppSettings.getRemoteLocations().size() != 0;
        store = ProjectManager.create(true);
        buildLayout();
        // Watches the project names folder for files without an extension; new ones arrive in
        // onFilesAdded.
        DirectoryWatch dw = new DirectoryWatch(AppSettings.getProjectNamesFolder(), new ExtensionlessFilter());
        dw.addListener(this);
        FileWatcher.getInstance().add(dw);
        
        // Store callbacks are enabled only after the table, model and cache exist, since
        // onProjectFound calls refreshRows.
        store.addListener(this);
    }
    
    
    /*
     * Callbacks.
     */
   
    public void onProjectFound(RemoteLocation location, int status) {
        // Status 0 means projects were found and the table is refreshed; 1 and 2 only label the
        // list entry, and any other value leaves the label empty.
        String statusString = "";
        switch (status) {
            case 0:
                refreshRows();
                statusString = "Success";
                break;
            case 1:
                statusString = "Empty";
                break;
            case 2:
                statusString = "Failed";
                break;
        }
        
        // Each report advances the bar by one; the second of three locations reads "2 out of 3
        // Remote Locations Loaded". This uses the remote widgets, which exist only with remote
        // locations.
        int total = AppSettings.getRemoteLocations().size();
        remoteListModel.addElement(location + " - " + statusString);
        remoteProgress.setValue(remoteProgress.getValue() + 1);
        remoteProgress.setString(remoteProgress.getValue() + " out of " + total + " Remote Locations Loaded");
    }

    
    /*
     * ImportItemListener method implementations.
     */
    
    public void onItemStarted(ImportTask task) {}

    public void onItemFinished(ImportTask task) {
        // The task result is cast to LightroomImportTarget; only status 0 adds its file, under the
        // host the target reports.
        LightroomImportTarget lrTarget = (LightroomImportTarget)task.getResult();
        if (lrTarget.getStatus() == 0) {
            File projectFile = lrTarget.getFile();
            addProject(projectFile, lrTarget.getHost());
        }
    }

    
    /*
     * FileChangeListener method implementations.
     */

    public void onFilesAdded(File parent, Collection children) {
        // Add new projects that we find in this folder to our datastore.
        Computer localhost = AppSettings.localComputer;
        // children holds names relative to parent, so each is resolved against it, and every new
        // file is recorded as a local project.
        for(Iterator itr = children.iterator(); itr.hasNext(); ) {
            File child = new File(parent, (String)itr.next());
            addProject(child, localhost);
        }
    }
    
    /**
     * Removed files are not taken out of the table or the store.
     */
    public void onFilesRemoved(File parent, Collection children) {}
    
    
    private boolean addProject(File projectFile, Computer host) {
        boolean result = false;
        
        // The check and the add share one lock, so two callbacks cannot both add the same file
        // name. The refresh runs after the lock is released and takes it again, so two refreshes
        // never diff against the same cache.
        synchronized(this) {
            // Entries are keyed by file name, so a known name is skipped even from another host;
            // an IOException is printed and leaves result false, so no refresh follows.
            if (!store.getEntriesByName().containsKey(projectFile.getName())) {
                try {
                    store.readEntry(projectFile, host);
                    result = true;
                }
                catch(IOException e) { e.printStackTrace(); }
            }
        }
        if (result) { refreshRows(); }
        return result;
    }
    
    /*
     * Updates the list with any newly added projects.
     * This call diffs the cached entries against the datastore and inserts a row
     * for every project that is not in the table yet.
     */
    private synchronized void refreshRows() {
        // Keys are sorted and reversed into descending order, as in loadEntries, so a key's index
        // here is its position in the model's full entry list.
        HashMap newData = store.getEntriesByTime();
        ArrayList newKeys = new ArrayList(newData.keySet());
        Collections.sort(newKeys);
        Collections.reverse(newKeys);
        
        // If there are no keys, that means the placehold entry is in the table,
        // so we need to remove it.
        int position = 0;
        // With an empty cache the placeholder is the only entry, so removeLast takes it out before
        // real rows go in.
        if (cachedEntries.size() == 0 && newData.size() != 0) {
           ((ProjectDateModel)tableModel).removeLast();
            projectsFound = true;
        }
        
        // If the keys of newData cannot be found in the current data, it was added.
        // Insert a row for it.
        for(Iterator itr = newKeys.iterator(); itr.hasNext(); ) {
            Object key = itr.next();
            Entry entry = (Entry)newData.get(key);
            
            // position counts every key, cached or not, so a new entry lands at its sorted index:
            // with cached k3 and k1 and new keys k3, k2, k1, k3 is skipped at 0, k2 is inserted at
            // 1 and k1 is skipped at 2.
            if (!cachedEntries.containsKey(key)) { insertEntry(entry, position); }
            
            position++;
        }
        
        // Update the list of projects that we're watching.
        cachedEntries = (Map)newData.clone();
    }
    
    /*
     * Displays the components of the list.
     */
    public void buildLayout() {
        // The loading bar sits alone in a one-cell panel and starts hidden until showProgress.
        double[][] progressSize = {{TableLayout.FILL}, {TableLayout.FILL}};
        JPanel progressPanel = new JPanel(new TableLayout(progressSize));
        
        progressPanel.add(loadingBar, "0,0");
        loadingBar.setPreferredSize(new Dimension(380, 22));
        loadingBar.setVisible(false);
        
        double[][] layoutSize = null;
        // Row 1 holds the loading bar and row 3 the table filling the remaining height; with
        // remote locations, row 5 holds the remote section below a 10-pixel gap.
        if (!hasRemoteLocations) {
            layoutSize = new double[][] { {0, TableLayout.FILL, 0},
                                          {0, TableLayout.PREFERRED, 1, 
                                           TableLayout.FILL, 0}
                                        };
        }
        else {
            layoutSize = new double[][] { {0, TableLayout.FILL, 0},
                                          {0, TableLayout.PREFERRED, 1, 
                                           TableLayout.FILL, 10, TableLayout.PREFERRED, 0}
                                        };
        }
        
        setLayout(new TableLayout(layoutSize));
        add(progressPanel, "1,1");
        
        // createTable also creates tableModel and selectionModel, which the callbacks rely on.
        projectTable = createTable();
        tableScroll = new JScrollPane(projectTable);
        tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tableScroll.setBackground(Color.white);
        add(tableScroll, "1,3");
        
        if (hasRemoteLocations) {
            double[][] remoteLayout = {{5, TableLayout.FILL, 5}, 
                                       {5, 25, 5, TableLayout.FILL, 5, 15, 5}
                                      };
            JPanel remoteSection = new JPanel(new TableLayout(remoteLayout));
            
            int totalLocations = AppSettings.getRemoteLocations().size();
            // The bar's maximum is the number of remote locations, matching one onProjectFound
            // report per location.
            remoteProgress = new JProgressBar(0, totalLocations);
            remoteProgress.setStringPainted(true);
            remoteProgress.setPreferredSize(new Dimension(300, 22));
            remoteProgress.setString("0 out of " + totalLocations + " Remote Locations Loaded");
            remoteSection.add(remoteProgress, "1,1");
            
            remoteListModel = new DefaultListModel();
            JList remoteList = new JList(remoteListModel);
            remoteSection.add(new JScrollPane(remoteList), "1,3");
            
            // The checkbox starts from the saved local-only setting, the same setting the model
            // applies in its constructor.
            localOnlyCheckBox = new JCheckBox("Only show local projects", AppSettings.isShowLocalOnly());
            localOnlyCheckBox.addItemListener(this);
            remoteSection.add(localOnlyCheckBox, "1,5,c,c");
            
            remoteSection.setPreferredSize(new Dimension(200, 120));
            remoteSection.setBorder(new EtchedBorder());
            
            add(remoteSection, "1,5");
        }
    }

    /*
     * ItemListener method implementations.
     */
    
    public void itemStateChanged(ItemEvent e) {
        // The selection is carried over by entry rather than by row number, because refiltering
        // renumbers the rows.
        if (e.getSource() == localOnlyCheckBox) {
            
            // Get a reference to the currently selected entry, none when no row is selected.
            int selectedRow = selectionModel.getMaxSelectionIndex();
            // modelRow maps the sorted table row to a visible-model row before the entry is read.
            Entry selectedEntry = selectedRow < 0 ? null : ((ProjectDateModel)tableModel).entryAt(modelRow(selectedRow));
            
            // Figure out whether we're filtering local projects only, and refilter the project table.
            boolean onlyLocal = localOnlyCheckBox.isSelected();
            ((ProjectDateModel)tableModel).setFilter(onlyLocal ? new LocalOnlyFilter() : null);
            // Data-changed is fired because the visible list is rebuilt wholesale.
            tableModel.fireTableDataChanged();
            
            // Set the selection index.
            int postFilterRow = viewRow(((ProjectDateModel)tableModel).visibleIndexOf(selectedEntry));
            // If the entry was filtered out, the nearest visible entry before it is selected
            // instead. With no entry it is -1, which selects nothing.
            selectionModel.setSelectionInterval(postFilterRow, postFilterRow);
            
            // Save this new setting.
            AppSettings.setShowLocalOnly(onlyLocal);
            // Persisting the choice makes the next model start with the same filter.
            AppSettings.save();
        }
    }
    
    
    /**
     * showProgress and hideProgress only toggle the loading bar's visibility; its value is driven
     * through getProgressBar.
     */
    public void showProgress() {
        loadingBar.setVisible(true);
        loadingBar.repaint();
        repaint();
    }
    
    public void hideProgress() {
        loadingBar.setVisible(false);
        loadingBar.repaint();
        repaint();
    }
    
    public JProgressBar getProgressBar() { return loadingBar; }
    
    public JTable getProjectTable() { return projectTable; }
    
    public File getSelectedFile() {
        // The adapter maps the sorted table row to a visible-model row; no selection gives null,
        // and the placeholder row is returned like any other entry.
        int selectedRow = projectTable.getSelectedRow();
        File selectedFile = null;
        if (selectedRow >= 0) {
            int internalRow = ((ProjectTableAdapter)dateTable.getModel()).modelIndex(selectedRow);
            selectedFile = ((ProjectDateModel)tableModel).entryAt(internalRow).getFile();
        }
        return selectedFile;
    }
    
    public Computer getSelectedSource() {
        // Same mapping as getSelectedFile, returning the entry's computer instead.
        int selectedRow = projectTable.getSelectedRow();
        Computer selectedSource = null;
        if (selectedRow >= 0) {
            int internalRow = ((ProjectTableAdapter)dateTable.getModel()).modelIndex(selectedRow);
            selectedSource = ((ProjectDateModel)tableModel).entryAt(internalRow).getComputer();
        }
        return selectedSource;
    }
    
    private AbstractTableModel createTableModel() {
        List entries = loadEntries();
         
        AbstractTableModel model = null;
        // The host-date model adds a location column and is used only when remote locations exist.
        if (hasRemoteLocations) { model = new ProjectHostDateModel(entries); }
        else { model = new ProjectDateModel(entries); }
        
        return model;
    }
    
    public JTable createTable() {
        tableModel = createTableModel();
        // The adapter sits between table and model and sorts rows by header clicks, which
        // setTableHeader feeds to it.
        ProjectTableAdapter adapter = new ProjectTableAdapter(tableModel);
        dateTable = new JTable(adapter);
        adapter.setTableHeader(dateTable.getTableHeader());
        dateTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
        dateTable.getTableHeader().setToolTipText("Click to specify sorting; Control-Click to specify secondary sorting");
        
        selectionModel = new DefaultListSelectionModel();
        // Row 0, the newest project or the placeholder, starts selected.
        selectionModel.setSelectionInterval(0, 0);
        dateTable.setSelectionModel(selectionModel);
        
        TableColumnModel columnModel = dateTable.getColumnModel();
        // Widths follow the model's column count: three columns with remote locations, two
        // without.
        if (hasRemoteLocations) {
            columnModel.getColumn(0).setPreferredWidth(600);
            columnModel.getColumn(1).setPreferredWidth(300);
            columnModel.getColumn(2).setPreferredWidth(225);
        }
        else {    
            columnModel.getColumn(0).setPreferredWidth(600);
            columnModel.getColumn(1).setPreferredWidth(255);
         }
        
        dateTable.setGridColor(Color.white);
        
        return dateTable;
    }

    
    /*
     * Gets the current list of projects we have.
     */
    private List loadEntries() {
        
        // cachedEntries is filled from the same map as the rows, so the first refreshRows inserts
        // only projects added after this load.
        HashMap data = store.getEntriesByTime();
        List result = new ArrayList();
        cachedEntries = (Map)data.clone();
        
        // If there's no data, the table just displays a single row with a message
        // that there are no projects.
        if (data.size() != 0) {
            projectsFound = true;
            ArrayList keys = new ArrayList(data.keySet());
            Collections.sort(keys);
            Collections.reverse(keys);
            for(Iterator itr = keys.iterator(); itr.hasNext(); ) { result.add(data.get(itr.next())); }
        }
        else {
            projectsFound = false;
            // The placeholder carries NO_PROJECTS_MESSAGE and an empty computer; refreshRows
            // removes it once real projects appear.
            result.add(new Entry("", NO_PROJECTS_MESSAGE, new Computer("", new File(""))));
        }
        
        return result;
    }
    
    /*
     * Inserts a row in the table at the specified position. 
     */
    private void insertEntry(Entry entry, int position) {
        
        // Get a reference to the currently selected entry.
        int selectedRow = selectionModel.getMaxSelectionIndex();
        // With nothing selected, the new entry itself becomes the selection target.
        Entry selectedEntry = selectedRow < 0 ? entry : ((ProjectDateModel)tableModel).entryAt(modelRow(selectedRow));
        
        // Add the new entry.
        ((ProjectDateModel)tableModel).insertEntry(position, entry);
        
        // Set the selection index.
        int postFilterRow = viewRow(((ProjectDateModel)tableModel).visibleIndexOf(selectedEntry));
        // The previously selected entry is found again and mapped back to its sorted table row, so
        // the selection follows the entry rather than staying on a row number.
        selectionModel.setSelectionInterval(postFilterRow, postFilterRow);
    }
    
    /*
     * The selection holds table rows, which the adapter sorts by the clicked header; these map a
     * table row to its row in the model and back (-1 for none).
     */
    private int modelRow(int viewRow) {
        return ((ProjectTableAdapter)dateTable.getModel()).modelIndex(viewRow);
    }
    
    private int viewRow(int modelRow) {
        // Inverts the adapter mapping by scanning every table row, so it is linear in the row
        // count; it returns -1 when no row maps to modelRow.
        for (int row = 0; row < dateTable.getModel().getRowCount(); row++) {
            if (modelRow(row) == modelRow) { return row; }
        }
        return -1;
    }
    
    public boolean hasProjects() { return projectsFound; }
    
    public ProjectManager getStore() { return store; }
    
    /*
     * TableModel
     ***************************************************************************************************************/
    
    /*
     * Table model with the project name and date columns.
     */
    private class ProjectDateModel extends AbstractTableModel {
        
        /**
         * Protected so the subclass can replace the two names with three.
         */
        protected String[] columnNames = null;
        /**
         * entries is the full list in descending key order; visibleEntries is the same list object
         * when no filter is set, otherwise a filtered copy, and every row index the table uses
         * refers to it.
         */
        private List entries = null;
        private List visibleEntries = null;
        private ProjectFilter filter = null;
        
    
        public ProjectDateModel(List data) {
            entries = data;
            // The saved local-only setting is applied at creation, before any event fires.
            setFilter(AppSettings.isShowLocalOnly() ? new LocalOnlyFilter() : null);
            columnNames = new String[2];
            columnNames[0] = "Project Name";
            columnNames[1] = "Date Created";
        }
    
        public void setFilter(ProjectFilter newFilter) {
            filter = newFilter;
            applyFilter();
        }
        
        private void applyFilter() {
            // A filter rebuilds the copy in one pass over entries on every call; without one the
            // visible list aliases entries, so inserts show through directly.
            if (filter != null) {
                visibleEntries = new ArrayList();
                for(Iterator itr = entries.iterator(); itr.hasNext(); ) {
                    Entry entry = (Entry)itr.next();
                    if (filter.accepts(entry)) { visibleEntries.add(entry); }
                }
            }
            // There is no filter, so show all entries.
            else { visibleEntries = entries; }
        }
        
        public boolean addEntry(Entry e) {
            return insertEntry(entries.size(), e);
        }
        
        public boolean insertEntry(int position, Entry e) {
            boolean result = false;
            // position may equal the list size to append; outside 0..size nothing changes and
            // false is returned, and the insert event fires only if the entry passes the filter.
            if (position >= 0 && position <= entries.size()) {
                entries.add(position, e);
                
                applyFilter();
                int postFilterRow = visibleEntries.indexOf(e);
                if (postFilterRow >= 0) { fireTableRowsInserted(postFilterRow, postFilterRow); }
                result = true;
            }
            return result;
        }
    
        public boolean removeLast() {
            // On an empty list this asks for position -1, which fails the range check and returns
            // false.
            return removeEntryAt(entries.size() - 1);
        }
        
        public boolean removeEntryAt(int position) {
            boolean result = false;
            if (position >= 0 && position < entries.size()) {

                // The visible row is looked up before removal, since afterwards the entry is gone
                // and indexOf would give -1.
                int postFilterRow = visibleEntries.indexOf(entries.get(position));
                entries.remove(position);   
                
                applyFilter();
                if (postFilterRow >= 0) { fireTableRowsDeleted(postFilterRow, postFilterRow); }
                fireTableStructureChanged();
                result = true;
            }
            return result;
        }

        public int getColumnCount() { return columnNames.length; }
    
        public int getRowCount() { return visibleEntries.size(); }

        public String getColumnName(int col) { return columnNames[col]; }

        public Object getValueAt(int row, int col) {
            Object result = null;
        
            Entry entry = entryAt(row);
            switch (col) {
                case 0:
                    result = entry.getId();
                    break;
                case 1:
                    result = entry.getDate();
                    break;
            }
            return result;
        }
    
        public Class getColumnClass(int columnIndex) {
            // Column 1 is declared String; other columns take the class of row 0's value, so they
            // need at least one visible row.
            if (columnIndex == 1) { return new String().getClass(); }
            return getValueAt(0, columnIndex).getClass();
        }
    
        public boolean isCellEditable(int row, int col) { return false; }
    
        public void setValueAt(Object value, int row, int col) {}
        
        /**
         * Both take and return visible rows, not positions in the full list.
         */
        public int indexOfEntry(Entry e) { return visibleEntries.indexOf(e); }
        
        public Entry entryAt(int row) { return (Entry)visibleEntries.get(row); }
        
        /*
         * Returns the index in the visible model nearest to the specified entry.
         * We do this by getting the index in the full data set and iterating
         * up until we find an entry that can be accepted, using its index
         * in the visible model.
         */
        public int visibleIndexOf(Entry e) {
            // Example with entries A, B, C, D and only A and C visible: D steps back to C and
            // returns 1; B steps back to index 0 and returns 0; A returns 0 at once; a visible
            // entry past index 0 returns its own visible index; an entry not in the list returns
            // -1.
            int index = entries.indexOf(e);
            int foundIndex = index;
            if (foundIndex > 0) {
                Entry candidate = e;
                while (!visibleEntries.contains(candidate) && index > 0) {
                    index--;
                    candidate = (Entry)entries.get(index);
                }
                if (index > 0) { foundIndex = visibleEntries.indexOf(candidate); }
                else { foundIndex = 0; }
            }
            return foundIndex;
        }
    }
    
    /*
     * Simple table model with the date column and a project location.
     */
     private class ProjectHostDateModel extends ProjectDateModel {
      
        public ProjectHostDateModel(List data) {
            super(data);
            // The superclass constructor has already applied the filter; only the column names
            // change, with the location inserted as column 1.
            columnNames = new String[3];
            columnNames[0] = "Project Name";
            columnNames[1] = "Project Location";
            columnNames[2] = "Date Created";
        }
    
        public Object getValueAt(int row, int col) {
            Object result = null;
        
            Entry entry = entryAt(row);
            switch (col) {
                case 0:
                    result = entry.getId();
                    break;
                case 1:
                    // The inherited getColumnClass declares column 1 String and takes the date
                    // column's class from row 0.
                    result = entry.getComputerName();
                    break;
                case 2:
                    result = entry.getDate();
                    break;
            }
            return result;
        }
     }
     
     private interface ProjectFilter {
         public boolean accepts(Entry e);
     }
     
     private class LocalOnlyFilter implements ProjectFilter {
         
         public LocalOnlyFilter() {}
         
         public boolean accepts(Entry entry) {
             // An entry counts as local when its computer name exactly equals
             // AppSettings.localHost.
             return entry.getComputerName().equals(AppSettings.localHost);
         }
     }
    
    
        
    /*
     * Exceptions.
     ***************************************************************************************************************/
    
    private class IllegalRowSizeException extends RuntimeException {
        
        public IllegalRowSizeException() { super(); }
        
        public IllegalRowSizeException(String msg) { super(msg); }
        
        public IllegalRowSizeException(int reqSize, int usedSize) {
            // For example, arguments 3 and 2 give "Invalid row size: required size 3, used size
            // 2".
            super("Invalid row size: required size " + reqSize + ", used size " + usedSize);
        }
    }
}
