/*
 * Shows a modal "Open Album" dialog that lists the current project's albums and asks the owning
 * AlbumFrame to load the chosen one. The constructor builds the dialog, fills the list through
 * listAlbums, and blocks in setVisible until the dialog is disposed. Selection events keep
 * selectedAlbum in step with the list. albumFiles maps each listed name to the base path that
 * openSelectedAlbum turns into a ".album" file. When the project has no albums, the list holds a
 * placeholder message that openSelectedAlbum refuses to open.
 */
package com.torberel.client.album;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import layout.TableLayout;

public class AlbumOpenPanel extends JPanel
{
    /**
     * Created for each instance in the constructor, and disposed on every close path.
     */
    private JDialog dialog = null;

    private AlbumFrame owner = null;

    private JPanel panel = null;

    private String albumsDir = null;

    /**
     * Name of the current list selection; it is "" until the list's first selection event fires,
     * and it is compared against noAlbumsMessage before opening.
     */
    public String selectedAlbum = null;

    /**
     * Maps each album name shown in the list to a File whose path, with ".album" appended, is the
     * album file; listAlbums replaces it.
     */
    private Map albumFiles = null;

    private final String noAlbumsMessage = "No albums available";

    public AlbumOpenPanel(AlbumFrame owner)
    {
        this.owner = owner;
        // Project directory followed by "albums" and a separator, so "/proj" gives
        // "/proj/albums/".
        albumsDir = new StringBuffer().append(this.owner.mainWindow.getCurrentProject().getProjectDir()).append(File.separator).append("albums").append(File.separator).toString();
        albumFiles = new HashMap();
        // The modal dialog's parent is the album window when it is detached and the main window
        // otherwise, so the dialog sits over the window the user is working in.
        if (this.owner.isDetached())
            dialog = new JDialog(this.owner.getWindow(), "", true);
        else
            dialog = new JDialog(this.owner.mainWindow, "", true);
        dialog.addWindowListener(new WindowAdapter()
        {
            final AlbumOpenPanel outer = AlbumOpenPanel.this;

            public void windowClosing(WindowEvent e)
            {
                outer.dialog.setVisible(false);
                outer.dialog.dispose();
            }
        });

        dialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
        dialog.setTitle("Open Album");
        dialog.setSize(new Dimension(410, 390));
        buildUi();

        dialog.getContentPane().add(panel);

        Rectangle d = this.owner.mainWindow.getBounds();
        // Places the dialog's corner 200 pixels up and left of the main window's centre, which is
        // about half the dialog's size; a 1000x800 window at (0,0) gives (300,200).
        dialog.setLocation((int) (d.getWidth() / 2 - 200 + d.getX()), (int) (d.getHeight() / 2 - 200 + d.getY()));

        dialog.setResizable(false);
        // The dialog is modal, so this call blocks until a close path disposes it, and the
        // constructor returns only after that.
        dialog.setVisible(true);

    }

    private void buildUi()
    {
        panel = new JPanel();
        panel.setPreferredSize(new Dimension(400, 385));
        // TableLayout column widths and row heights in pixels; each constraint string below names
        // the first column, first row, last column and last row that a component spans.
        double[][] cells =
        { { 10, 150, 68, 80, 5, 80, 10 }, { 10, 1, 22, 22, 175, 22, 9, 22, 9, 22, 6, 22, 10 } };
        panel.setLayout(new TableLayout(cells));
        panel.setBorder(new EtchedBorder());
        JLabel title = new JLabel("<html><font size=+1><b>Open Album</b></font></html>");
        panel.add(title, "1,2,5,2");
        selectedAlbum = "";
        List albumList = listAlbums();
        JList list = new JList(albumList.toArray());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            final AlbumOpenPanel outer = AlbumOpenPanel.this;

            public void valueChanged(ListSelectionEvent e)
            {
                outer.selectedAlbum = (String) ((JList) e.getSource()).getSelectedValue();
            }
        });
        // Fires the selection listener, so the first entry, or the placeholder message, starts as
        // selectedAlbum.
        list.setSelectedIndex(0);
        list.addMouseListener(new MouseAdapter()
        { // double mouse click opens the album.
            final AlbumOpenPanel outer = AlbumOpenPanel.this;

            public void mouseClicked(MouseEvent m)
            {
                if (m.getClickCount() == 2)
                    outer.openSelectedAlbum();
            }
        });
        JScrollPane pane = new JScrollPane(list);
        pane.setPreferredSize(new Dimension(380, 84));

        panel.add(pane, "1,4,5,8");
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener()
        {
            final AlbumOpenPanel outer = AlbumOpenPanel.this;

            public void actionPerformed(ActionEvent e)
            {
                outer.dialog.dispose();
            }
        });
        cancel.setToolTipText("Cancel opening an album");
        panel.add(cancel, "3,10,3,11");

        JButton open = new JButton("Open");
        open.addActionListener(new ActionListener()
        {
            final AlbumOpenPanel outer = AlbumOpenPanel.this;

            public void actionPerformed(ActionEvent e)
            {
                outer.openSelectedAlbum();
            }
        });
        open.setToolTipText("Open the selected album");
        panel.add(open, "5,10,5,11");
    }

    private void openSelectedAlbum()
    {

        // Null, empty or the placeholder text means there is nothing real to open, so the dialog
        // stays up.
        if (selectedAlbum == null || selectedAlbum.equals("") || selectedAlbum.equals(noAlbumsMessage))
        {
            return;

        }
        // The wait cursor covers the load; run() is called directly, so loadAlbum executes on this
        // thread and finishes before the dialog is disposed below.
        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        (new Thread(new Runnable()
        {
            final AlbumOpenPanel outer = AlbumOpenPanel.this;

            public void run()
            {
                // Looks up the file for the chosen name and appends ".album", so an entry mapped
                // to "/proj/albums/trip" loads "/proj/albums/trip.album".
                File album = new File(new StringBuffer(((File) outer.albumFiles.get(outer.selectedAlbum)).toString()).append(".album").toString());
                outer.owner.loadAlbum(album);
            }
        })).run();

        dialog.dispose();
    }

    private List listAlbums()
    {
        // loadAlbumNames returns an array whose first element is the list of names and whose
        // second is a Hashtable from name to file; both are copied into new collections here.
        Object data[] = AlbumStorage.loadAlbumNames(owner.mainWindow.getCurrentProject());
        ArrayList result = new ArrayList((ArrayList) data[0]);
        albumFiles = new HashMap((Hashtable) data[1]);

        // A project with no albums gets the placeholder as its only entry, which openSelectedAlbum
        // ignores.
        if (result.size() == 0)
            result.add(0, noAlbumsMessage);

        return result;
    }

}
