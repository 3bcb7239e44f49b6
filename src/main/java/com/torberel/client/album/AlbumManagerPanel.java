/*
 * Builds and shows a modal "Manage Albums" dialog that lists the current project's album names and
 * offers delete, help and close buttons. The constructor creates the dialog, lays out this panel
 * inside it and makes it visible. Deleting is handled by DeleteAlbumListener, which reads the list
 * and album map through the package-level static accessors at the end of the class.
 * refreshAlbumList reloads names from AlbumStorage into the same JList, so it can be called again
 * after a deletion without rebuilding the layout.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import layout.TableLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class AlbumManagerPanel extends JPanel {
    /**
     * Package-visible so that DeleteAlbumListener can use it as the parent of its warning dialogs.
     */
    JDialog manageDialog = null;
    ImageMain imageMain = null;
    private AlbumManagerPanel self = null;
    private JPanel albumPanel = null;
    /**
     * Held by albumPanel rather than by this panel's own layout; getProgressBar passes it to
     * callers.
     */
    private JProgressBar progressBar = new JProgressBar();
    private JList albumList = null;
    private Map albumMap = null;
    private File selectedFile = null;
    /**
     * Shown when the project has no albums. DeleteAlbumListener compares the selection against the
     * same literal text, so the two strings must stay identical.
     */
    private static final String noAlbumsText = "You have no Albums.";

    public AlbumManagerPanel(ImageMain imageMain) {
        self = this;
        this.imageMain = imageMain;

        // Parents the dialog to the detached tool window when there is one, and to the main frame
        // otherwise.
        if (this.imageMain.getToolPanel().isDetached()) {
            manageDialog = new JDialog(this.imageMain.getToolPanel().getWindow(), "Manage Albums", true);
        } else {
            manageDialog = new JDialog(this.imageMain, "Manage Albums", true);
        }

        // Closing through the title bar goes through closeWindow, the same path as the Close
        // Window button.
        manageDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeWindow();
            }
        });

        manageDialog.getContentPane().setLayout(new GridLayout(1, 1,0,0));
        manageDialog.setSize(new Dimension(500, 390));

        // A single 382 by 22 pixel cell that holds only the progress bar.
        double[][] size = { {382}, {22} };

        albumPanel = new JPanel(new TableLayout(size));
        albumPanel.add(progressBar, "0, 0");
        
        buildLayout();

        manageDialog.getContentPane().add(this);

        // Offsets the dialog from the centre of the main frame. For a frame at (100, 50) sized
        // 1000 by 800, the dialog lands at x = 500 - 200 + 100 = 400 and y = 400 - 135 + 50 = 315.
        Rectangle rect = this.imageMain.getBounds();
        manageDialog.setLocation((int) ((rect.getWidth() / 2) - 200 + rect.getX()),
                (int) ((rect.getHeight() / 2) - 135 + rect.getY()));

        // Because the dialog is modal, setVisible blocks here until the dialog is closed.
        manageDialog.setVisible(true);
        manageDialog.setResizable(false);
    }

    /**
     * Lays out a six-column, fifteen-row TableLayout. Column 1 (300 px) holds the title and the
     * album list, column 3 (150 px) holds the buttons and column 4 (15 px) holds the help icon.
     * The FILL row lets the list take whatever height is left.
     */
    private void buildLayout() {
        double border = 10;
        double fillRemaining = TableLayout.FILL;
        double[][] size = {
            { border, 300, 5, 150, 15, border }, // Columns
            { border, 28, 2, 15, 13, border, 15, 13, border, 15, 39,
                fillRemaining, border, 28, border } // Rows
        };

        setLayout(new TableLayout(size));

        add(new JLabel("<html><font size=+1><b>Your Albums"), "1, 1, 3, 1");

        // Must run before the list is added, since the first call to refreshAlbumList is what
        // creates albumList.
        refreshAlbumList();
        // Spans rows 3 to 11, which include the FILL row, so the list stretches to the remaining
        // height.
        add(new JScrollPane(albumList), "1, 3, 1, 11");

        JButton delete = new JButton("<html>Delete Album");
        delete.addActionListener(new DeleteAlbumListener(this));
        
        // Rows 3 and 4 together give the button 15 + 13 = 28 pixels of height.
        add(delete, "3, 3, 3, 4");
        
        JButton helpButton = new JButton(IconLoader.getIcon("Help16.gif"));
        helpButton.addActionListener(new ActionListener() {

        	public void actionPerformed(ActionEvent arg0) {
        		DialogUtils.showMessage(manageDialog, 
        				"<html><font size=+1><b>Delete Album FAQ</b><font size=-1>" +
        				"<p><p>" +
        				"<b>What will happen when I delete an album?</b><p>" +
        				"Deleting the album will remove all files associated with the <p>" +
				        "album. This includes all image orders specific to the album, <p>" +
				        "the album design information, and its pages. <p><p>" +
				        
        				"<b>Can I recover a deleted Album?</b><p>" +
        				"We give you a warning when deleting your album, but once deleted, <p>" +
        				"an album cannot be recovered. For this reason it is recommended <p>" +
        				"that you make a backup of your projects. Backing up your projects <p>" +
        				"will also backup your albums and their information, allowing you to <p>" +
        				"restore them at a later date if needed.<p><p>" +
        				
        				"<b>Will my high resolution files be affected?</b><p>" +
        				"Your high resolution files will not be deleted or modified in <p>" +
        				"any way."
        				, "Delete Album FAQ"
        				, JOptionPane.PLAIN_MESSAGE);
        	}
        	
        });
        helpButton.setMaximumSize(new Dimension(15,15));
        helpButton.setToolTipText("Delete Album FAQ");
        add(helpButton, "4, 3");
        
        JButton closeWindow = new JButton("Close Window");
        closeWindow.setToolTipText("Close the Manage Albums window.");
        
        closeWindow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeWindow();
            }
        });

        add(closeWindow, "3, 13");
    }

    /**
     * Reloads the names and the album map from AlbumStorage. Element 0 of the returned array must
     * be an ArrayList of names and element 1 a Hashtable; both are copied into new collections
     * before use.
     */
    private void refreshAlbumList() {
        Object[] data = getAlbumData();

        ArrayList names = new ArrayList((ArrayList) data[0]);
        albumMap = new HashMap((Hashtable) data[1]);

        // An empty result shows one placeholder entry so the list is never blank. That entry can
        // still be selected, which is why DeleteAlbumListener checks for it.
        if (names.size() == 0) {
            names.add(0, noAlbumsText);
        }

        // The first call creates the JList. Later calls swap its data in place, so the scroll pane
        // added in buildLayout keeps showing the same component.
        if (albumList == null) {
            albumList = new JList(names.toArray());
        } else {
            albumList.removeAll();
            albumList.setListData(names.toArray());
        }
        
        albumList.setToolTipText(" This is a list of your albums");
        albumList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Loads the album stored at the selected path plus ".album" and builds an AlbumPanel2 from its
     * saved preferences.
     */
    private AlbumPanel2 openAlbum(File selectedFile) {
        AlbumPanel2 album = null;
        
        try {
        	File album_file = new File(selectedFile.getAbsolutePath() + ".album");
        	Map tmpSets = AlbumStorage.loadAlbumPreferences(album_file);
        	album = new AlbumPanel2(tmpSets, imageMain, album_file, true);
        	album.refreshAllMats();
        } catch (Exception ex) {
        	if (album == null) {
        		album = new AlbumPanel2(imageMain, null);
        	}
        	album.setBusyCursor(Cursor.DEFAULT_CURSOR);
        	DialogUtils.showMessage(imageMain, 
        			"<html>Orders for the album were locked and could not <p>"
        			+ "be removed. Please verify that all your order infomation <p>"
        			+ "is correct before submitting it to your lab. If you are <p>" 
        			+ "unable to determine if any conflicts in the order information <p>"
        			+ "we recommend that you create a new project to order from.", "Could not remove orders!"
        			, JOptionPane.WARNING_MESSAGE);
        }

        return album;
    }

    /**
     * Closes the album open in the tool panel when its "AlbumNameID" setting equals the loaded
     * album's. Nothing is closed when no album is open or when either ID is null.
     */
    private void clearCurrentIfMatches(File selectedFile, AlbumPanel2 loadedAlbum) {
        if (imageMain.getToolPanel().getCurrentAlbum() != null) {
            String currentAlbumID = imageMain.getToolPanel().getCurrentAlbum().getAlbumSetting("AlbumNameID");
            String albumToDeleteID = loadedAlbum.getAlbumSetting("AlbumNameID");

            if ((albumToDeleteID != null) && (currentAlbumID != null)
                    && (albumToDeleteID.equals(currentAlbumID))) {
                imageMain.getToolPanel().closeCurrentAlbum();
            }
        }
    }

    private void showAlbumPanel() {
        add(albumPanel, "1, 3, 5, 3");
        validate();
        repaint();
    }

    public void closeWindow() {
        manageDialog.dispose();
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Returns the two-element array that refreshAlbumList unpacks.
     */
    private Object[] getAlbumData() {
        return AlbumStorage.loadAlbumNames(imageMain.getCurrentProject());
    }
    
    /**
     * These static accessors let other classes in the package, such as DeleteAlbumListener, reach
     * this panel's private list, map and helpers.
     */
    static JList getAlbumList(AlbumManagerPanel panel) {
    	return panel.albumList;
    }

    static Map getAlbumMap(AlbumManagerPanel panel) {
    	return panel.albumMap;
    }
    
    static AlbumPanel2 openAlbumOf(AlbumManagerPanel panel, File selectedFile) {
    	return panel.openAlbum(selectedFile);
    }
    
    static void clearCurrentIfMatchesOf(AlbumManagerPanel panel
    							, File selectedFile
    							, AlbumPanel2 loadedAlbum) {
    	panel.clearCurrentIfMatches(selectedFile, loadedAlbum);
    }
    
    static void refreshAlbumListOf(AlbumManagerPanel panel) {
    	panel.refreshAlbumList();
    }
}
