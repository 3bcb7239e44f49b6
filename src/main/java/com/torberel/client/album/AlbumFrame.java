/*
 * Builds the album side panel: a two-column grid of command buttons above a scroll pane that shows
 * the open album's AlbumPanel2. actionPerformed sends each button either to a dialog or to the
 * open album. newAlbum with createAlbum, and loadAlbum, replace the open album through
 * closeCurrentAlbum and then showAlbum. The window field is the state they share: while an
 * ImageWindow exists, a shown album is put in full-screen mode and focused on a page, and closing
 * the album or reattaching turns that mode off again.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.utils.AppSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * The album builder beside the main window: the pages of the open album with the album commands.
 * Detached, it designs in its own window (ImageWindow) on the focused page or spread.
 */
public class AlbumFrame extends JPanel implements ActionListener {
	/**
	 * The catalog that ships with the program, put in the data folder on first use.
	 */
	private static final String SHIPPED_CATALOG = "Demo";

	/**
	 * Supplies the current project, and is the dialogs' parent while the panel is not detached.
	 */
	public ImageMain mainWindow;
	private AlbumPanel2 album = null;
	private final JScrollPane scrollPane = new JScrollPane();
	private final JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
	/**
	 * Non-null exactly while detached; isDetached, isDesignMode, Print, Full Screen and showAlbum
	 * all branch on it.
	 */
	private ImageWindow window = null;

	public AlbumFrame(ImageMain mainWindow) {
		super(new BorderLayout());
		this.mainWindow = mainWindow;
		toolBar.setFloatable(false);
		// Zero rows with two columns lets the grid grow rows as needed, so the twelve buttons fill
		// six rows.
		toolBar.setLayout(new GridLayout(0, 2));
		String[] commands = { "New Album", "Open Album", "Manage Albums", "Close Album", "Add Page", "Move Page",
				"Default Mats", "Full Screen", "Slide Show", "Print", "Composite Pages", "Detach" };
		for (int i = 0; i < commands.length; i++) {
			JButton button = new JButton(commands[i]);
			// The label doubles as the action command, and that string is what actionPerformed
			// compares.
			button.setActionCommand(commands[i]);
			button.addActionListener(this);
			toolBar.add(button);
		}
		add(toolBar, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		setPreferredSize(new Dimension(260, 600));
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The first four commands work without an open album; each command after the album == null
		// test needs one, so that test sits between them and answers with a message instead.
		if (command.equals("New Album")) {
			newAlbum();
		} else if (command.equals("Open Album")) {
			new AlbumOpenPanel(this);
		} else if (command.equals("Manage Albums")) {
			new AlbumManagerPanel(mainWindow);
		} else if (command.equals("Detach")) {
			// Passing window == null toggles the state: attached becomes detached and detached
			// becomes attached.
			setDetached(window == null);
		} else if (album == null) {
			JOptionPane.showMessageDialog(this, "Please create or open an album first.", command,
					JOptionPane.INFORMATION_MESSAGE);
		} else if (command.equals("Close Album")) {
			closeCurrentAlbum();
		} else if (command.equals("Add Page")) {
			album.insertPageAndRefresh(null);
		} else if (command.equals("Move Page")) {
			if (album.selectedPage != null)
				album.showPageDialog();
		} else if (command.equals("Default Mats")) {
			album.openMatDialog();
		} else if (command.equals("Full Screen")) {
			// Falls back to page 1 when no page is selected; detached, the page is focused in the
			// album window, attached, it is shown full screen.
			AlbumMatPanel page = album.selectedPage != null ? album.selectedPage : album.getPage(1);
			if (window != null)
				album.showFocusedPage(page, true);
			else
				album.showPage(page, true);
		} else if (command.equals("Slide Show")) {
			Dimension screen = getToolkit().getScreenSize();
			// Example: a 1920 x 1080 screen gives min(940, 1020) = 940, and a 12 x 10 album page
			// then gives a 940 x 783 slide, the height using integer division.
			int side = Math.min(screen.width / 2 - 20, screen.height - 60);
			new SlideShowFrame(new ArrayList(album.getPages()), new Dimension(side, side * album.getPageSize().height
					/ album.getPageSize().width));
		} else if (command.equals("Print")) {
			// The print dialog belongs to the detached window when there is one, else to the main
			// window.
			new PrintAlbumDialog(album, window != null ? (JFrame) window : mainWindow).setVisible(true);
		} else if (command.equals("Composite Pages")) {
			new CompositePagesDialog(mainWindow, mainWindow.getCurrentProject(), album);
		}
	}

	/**
	 * Asks for the album's name and size (from the catalogs in the data folder) and creates it.
	 */
	private void newAlbum() {
		// Before sizes are offered, the index is written into each catalog folder that exists
		// under the albums directory, as folder/folder.XML; catalog entries without such a folder
		// are skipped, and the key set is copied before the loop.
		AlbumFileIndex index = new AlbumFileIndex("", SHIPPED_CATALOG);
		AlbumCatalog catalog = AlbumCatalog.getInstance();
		for (Iterator i = new ArrayList(catalog.getEntries().keySet()).iterator(); i.hasNext();) {
			String folder = (String) i.next();
			if (new File(AppSettings.getAlbumsDir(), folder).isDirectory())
				index.saveTo(new File(new File(AppSettings.getAlbumsDir(), folder), folder + ".XML").getPath());
		}
		JComboBox sizes = new JComboBox(catalog.getSizes().keySet().toArray());
		JTextField name = new JTextField("Album");
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel("Album name:"));
		panel.add(name);
		panel.add(new JLabel("Album size:"));
		panel.add(sizes);
		// Cancel, no selected size or a blank name all return without creating anything.
		if (JOptionPane.showConfirmDialog(this, panel, "New Album", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION
				|| sizes.getSelectedItem() == null || name.getText().trim().length() == 0)
			return;
		createAlbum(name.getText().trim(), (String) sizes.getSelectedItem());
	}

	/**
	 * Creates an album of the given catalog size in the current project and opens it.
	 */
	private void createAlbum(String name, String sizeId) {
		ImageProject project = mainWindow.getCurrentProject();
		Map size = (Map) AlbumCatalog.getInstance().getSizes().get(sizeId);
		// The album ID is built from the current time in milliseconds.
		String albumId = "Album" + System.currentTimeMillis();
		Map info = new HashMap();
		info.put("AlbumID", albumId);
		info.put("AlbumNameID", name);
		info.put("AlbumCompanyID", size.get("Company"));
		info.put("AlbumDesignID", size.get("Design"));
		info.put("AlbumDirectory", size.get("Directory"));
		info.put("AlbumSizeID", sizeId);
		info.put("InsertColorID", size.get("InsertColor"));
		info.put("CoverColorID", size.get("CoverColor"));
		info.put("CoverImprintingColorID", size.get("ImprintColor"));
		// The album records the project's current order number.
		info.put("OrderNumber", new Integer(project.getCurrentOrderNumber()));
		AlbumStorage.saveAlbum(project, name, info);
		// The name file is named by the album's ID and holds its name, as loadAlbumNames reads it.
		AlbumStorage.saveAlbumName(albumId, name, project);
		// The open album is closed only after both files are written, and the new panel is built
		// from the same info map that was saved.
		closeCurrentAlbum();
		showAlbum(new AlbumPanel2(info, mainWindow));
	}

	/**
	 * Opens the album of the given .album file.
	 */
	public void loadAlbum(File albumFile) {
		// The current album is closed before the file's preferences are read into a new panel.
		closeCurrentAlbum();
		showAlbum(new AlbumPanel2(AlbumStorage.loadAlbumPreferences(albumFile), mainWindow, albumFile, true));
	}

	private void showAlbum(AlbumPanel2 newAlbum) {
		album = newAlbum;
		// The album is given the scroll pane before it becomes the pane's view.
		album.scrollPane = scrollPane;
		scrollPane.setViewportView(album);
		// An album whose page list is null gets no focused page even while detached.
		if (window != null && album.getPages() != null) {
			album.setFullScreenMode(true);
			album.showFocusedPage(album.getPage(1), true);
		}
		refreshFrame();
	}

	public AlbumPanel2 getCurrentAlbum() {
		return album;
	}

	public void closeCurrentAlbum() {
		if (album == null)
			return;
		// Full-screen mode is only switched on while detached (showAlbum, setDetached), so it is
		// only switched off then.
		if (window != null)
			album.setFullScreenMode(false);
		album = null;
		// Clearing the viewport removes the album panel from sight; nothing is saved here.
		scrollPane.setViewportView(null);
		refreshFrame();
	}

	public boolean isDetached() {
		return window != null;
	}

	public ImageWindow getWindow() {
		return window;
	}

	/**
	 * Opens or closes the album builder's own window.
	 */
	public void setDetached(boolean detached) {
		// Returns at once when already in the requested state, so repeated calls open no second
		// window.
		if (detached == (window != null))
			return;
		if (detached) {
			window = new ImageWindow(this);
			window.setVisible(true);
			if (album != null && album.getPages() != null) {
				album.setFullScreenMode(true);
				// Like Full Screen, focuses the selected page, or page 1 when none is selected.
				album.showFocusedPage(album.selectedPage != null ? album.selectedPage : album.getPage(1), true);
			}
		} else {
			// Full-screen mode is left before the window is disposed and the field cleared.
			if (album != null)
				album.setFullScreenMode(false);
			window.dispose();
			window = null;
		}
	}

	/**
	 * Designing on the pages happens in the detached window while it shows them.
	 */
	public boolean isDesignMode() {
		return window != null && window.isShowingPages();
	}

	public boolean isRefreshEnabled() {
		// Needs both an open album and the detached window showing pages.
		return album != null && isDesignMode();
	}

	/**
	 * Enables the album commands (false while the album is busy).
	 */
	public void setLocked(boolean enabled) {
		// Every toolbar component gets the same state, including New Album and Detach.
		Component[] buttons = toolBar.getComponents();
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setEnabled(enabled);
	}

	public void refreshFrame() {
		revalidate();
		repaint();
	}

	/**
	 * The crop editor, shown in the album builder's window.
	 */
	public CropEditorPanel getCropEditor() {
		// Forces the detached state first so that window is non-null below; when already detached,
		// setDetached does nothing.
		setDetached(true);
		return window.showCropEditor();
	}
}
