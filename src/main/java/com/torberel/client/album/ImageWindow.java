package com.torberel.client.album;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The album builder's own window: the focused page or spread, large, to design on; the crop
 * editor takes its place while a crop is edited.
 */
public class ImageWindow extends JFrame {
	private final AlbumFrame owner;
	private final JPanel viewArea = new JPanel(new BorderLayout());
	private final JPanel cards = new JPanel(new CardLayout());
	private CropEditorPanel cropEditor = null;
	private boolean showingPages = true;

	public ImageWindow(AlbumFrame owner) {
		super("Album Builder");
		this.owner = owner;
		cards.add(viewArea, "pages");
		getContentPane().add(cards, BorderLayout.CENTER);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				ImageWindow.this.owner.setDetached(false);
			}
		});
		setSize(900, 700);
		setLocationRelativeTo(owner.mainWindow);
	}

	public Container getViewArea() {
		return viewArea;
	}

	/**
	 * The width and height the window takes around its view area.
	 */
	public int[] getChromeSize() {
		Insets insets = getInsets();
		return new int[] { insets.left + insets.right + 10, insets.top + insets.bottom + 10 };
	}

	CropEditorPanel showCropEditor() {
		if (cropEditor == null) {
			cropEditor = new CropEditorPanel(this, owner.mainWindow);
			cards.add(cropEditor, "crop");
		}
		((CardLayout) cards.getLayout()).show(cards, "crop");
		showingPages = false;
		return cropEditor;
	}

	/**
	 * Back from the crop editor: the pages again, drawn anew.
	 */
	public void refreshPages() {
		((CardLayout) cards.getLayout()).show(cards, "pages");
		showingPages = true;
		if (owner.getCurrentAlbum() != null)
			owner.getCurrentAlbum().refreshFocus();
	}

	boolean isShowingPages() {
		return showingPages;
	}
}
