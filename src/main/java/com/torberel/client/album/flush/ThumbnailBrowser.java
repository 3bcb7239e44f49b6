/*
 * Panel with a horizontally scrolling strip of thumbnails, one per image in the project's
 * composite group, plus a Save As Template button above it. It listens to both the composite group
 * and the TemplateEditor, and once the UI exists either kind of change rebuilds the whole strip on
 * the event thread. The UI itself is built later through invokeLater, from either the constructor
 * or setComposite. A double-click opens the thumbnail's file in the editor and records its
 * position in currentIndex, which the next/previous methods then move through.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.ui.TableLayoutPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * This class displays all the thumbnails showing what templates has been
 * created for this composite in the Composite Editor to pick from.
 */
public class ThumbnailBrowser extends JPanel implements ActionListener,
		MouseListener, TemplateEditor.CompositeUpdated,ImageGroup.ImageGroupListener {

	protected TemplateEditor composite = null;

	protected ImageProject project = null;

	protected TableLayoutPanel thumbnailPanel = null;

	protected JScrollPane scrollPane = null;

	/**
	 * Holds the Thumbnails in the same order as thumbnailPanel's children, so indexes here match
	 * positions in the strip.
	 */
	protected ArrayList thumbnails = new ArrayList();

	/**
	 * Position used for navigation; it is not reset when the strip is rebuilt, so callers rely on
	 * resetIndex or on the bounds checks in nextFile and previousFile.
	 */
	protected int currentIndex = 0;

	/**
	 * Create a new ThumbnailBrowser connected to the composite and project. It
	 * will display thumbnails of the templates and will update when the
	 * composite has changed. A double-click on a thumbnail will load it in the
	 * composite.
	 * 
	 * @param composite
	 *            the composite
	 * @param project
	 *            The project the composite belongs to
	 */
	public ThumbnailBrowser(final TemplateEditor composite,
			ImageProject project) {
		super();
		this.composite = composite;
		this.project = project;
		if (project != null) {
			ImageGroup composites = project.getCompositeGroup();
			if (composites != null) {
				composites.addListener(this);
			}
		}
		composite.addCompositeListener(this);
		// The UI is built later on the event thread. Until buildUi runs, thumbnailPanel
		// and scrollPane are null, and onCompositeUpdated skips the rebuild. An OutOfMemoryError
		// during the build is handed to the composite.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					buildUi();
				} catch (OutOfMemoryError ome) {
					ThumbnailBrowser.this.composite.handleOutOfMemory();
				}
			}
		});
	}

	/**
	 * Creates a new uninitialized ThumbnailBrowser
	 */
	public ThumbnailBrowser() {
		// Leaves project, composite and the UI unset; setComposite supplies them later.
		super();
	}

	/**
	 * Build the dialog user interface.
	 */
	protected void buildUi() {
		final double filler = TableLayout.FILL;
		final double preferred = TableLayout.PREFERRED;
		final int width = AppSettings.largeLayout ? 22 : 20;
		// Rows: a zero gap, the button row (20 px, or 22 under largeLayout), another zero gap,
		// then the scroll pane filling the rest.
		final double[][] dialogSize = { { 5, TableLayout.FILL }, { 0, width, 0, TableLayout.FILL } };
		setLayout(new TableLayout(dialogSize));

		// With TableLayout's preferred size, each button takes its natural width after a
		// 40 px gap.
		final double[][] buttonSize = { { 40, preferred, 40, preferred, filler }, { filler } };
		final JPanel buttonPanel = new JPanel(new TableLayout(buttonSize));

		JButton button = new JButton("Save As Template");
		button.addActionListener(this);
		button.setActionCommand("saveastemplate");
		buttonPanel.add(button, "1,0");

		button = new JButton("<html>Import Photoshop"
				+ "<font size=1>(TM)</font> File");

		button.addActionListener(this);
		button.setActionCommand("importphotoshopfile");
		add(buttonPanel, "1,1");

		// add all the thumbnails
		thumbnails = new ArrayList();
		thumbnailPanel = new TableLayoutPanel(new FlowLayout(FlowLayout.LEFT));
		// 140 matches the size each Thumbnails is given in addThumbnail.
		thumbnailPanel.setCellSize(140);
		thumbnailPanel.setBackground(Color.white);

		if (project != null) {
			loadThumbnails();
		}

		scrollPane = new JScrollPane(thumbnailPanel);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scrollPane, "0,3,1,3");

		validate();
	}

	/**
	 * Receives the template.xml File chosen in loadThumbnails, or null when the image has no
	 * template folder; that value is what getFile later returns.
	 */
	public void addThumbnail(File templateFolder, ImageItem masterImage)
			throws Exception {
		Thumbnails t = new Thumbnails(masterImage, templateFolder,
				140);
		t.addMouseListener(this);
		thumbnailPanel.add(t);
		thumbnails.add(t);
	}

	protected void loadThumbnails() {
		thumbnails.clear();
		
		// Maps each image to its template.xml by scanning the template folder's subdirectories,
		// skipping Images. A directory counts only if its stored id resolves to a non-trashed
		// image and TemplateFiles finds template files in it.
		File tf = composite.getTemplateFolder();
		File[] tfiles = tf.listFiles();
		HashMap map = new HashMap();
		if (tfiles != null) {
			for (int i = 0; i < tfiles.length; i++) {
				if (tfiles[i].getName().equals("Images")) {
					continue;
				}
				if (tfiles[i].isDirectory()) {
					ImageItem lid = findImage(tfiles[i]);
					if (lid != null) {
						if (TemplateFiles.hasTemplateFiles(tfiles[i])
								&&!lid.isTrashed()) {
							File templateFile = new File(tfiles[i],
									"template.xml");
							map.put(lid, templateFile);
						}
					}
				}
			}
		}

		// Thumbnails follow the composite group's order, not the folder listing. An image with no
		// mapped folder still gets a thumbnail with a null file, and an exception for one image is
		// printed and skipped so the rest still load.
		ArrayList composites = project.getCompositeGroup().getImages();
		for (ImageItem image : (ArrayList<ImageItem>)composites) {
			try {
				File f = (File) map.get(image);
				addThumbnail(f, image);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	private ImageItem findImage(File folder) {
		// A folder with no readable id yields null, which loadThumbnails skips.
		if (TemplateFiles.readImageDataId(folder) == null) {
			return null;
		}
		return project.getImageByKey(TemplateFiles.readImageDataId(folder));
	}

	/**
	 * Any change to the composite group triggers the same full rebuild; onCompositeUpdated uses
	 * the null argument only when re-posting itself.
	 */
	public void onGroupChanged(ImageGroup og) {
		// this will rebuild the table
		onCompositeUpdated(null);
	}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action == null) {
			return;
		}
		// open needs no handling here; double-clicks open templates through mouseReleased.
		if (action.equals("open")) {
			// nothing to do
		} else if (action.equals("importphotoshopfile")) {
			composite.getEditor().importPhotoshopFile();
		} else if (action.equals("saveastemplate")) {
			composite.saveAsTemplate();
		}
	}

	public void onCompositeUpdated(final DigitalTemplatePanel ttc) {
		// Calls from other threads are re-posted to the event thread, where the method runs again
		// with the same argument.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					onCompositeUpdated(ttc);
				}
			});
			return;
		}
		if (thumbnailPanel == null || scrollPane == null) {
			return;
		}
		
		//rebuild the thumbnails
		thumbnailPanel.removeAll();
		loadThumbnails();
		
		//force a refresh of the panel
		scrollPane.getViewport().revalidate();
		scrollPane.revalidate();
		thumbnailPanel.doLayout();
		thumbnailPanel.invalidate();
		thumbnailPanel.validate();
		thumbnailPanel.repaint();
		repaint();
	}

	public File nextFile() {
		// Moves only when a next entry exists; e.g. with 3 thumbnails and currentIndex at 2 it
		// returns null and leaves the index at 2.
		if (currentIndex + 1 >= thumbnails.size()) {
			return null;
		} else {
			currentIndex++;
			return ((Thumbnails) thumbnails.get(currentIndex)).getFile();
		}
	}

	public File previousFile() {
		if (currentIndex - 1 < 0) {
			return null;
		} else {
			currentIndex--;
			return ((Thumbnails) thumbnails.get(currentIndex)).getFile();
		}
	}

	public File currentFile() {
		// An out-of-range index, including on an empty strip, gives null rather than an exception.
		if (currentIndex >= 0 && currentIndex < thumbnails.size()) {
			return ((Thumbnails) thumbnails.get(currentIndex)).getFile();
		} else {
			return null;
		}
	}

	public void resetIndex() {
		// Points at the last thumbnail, e.g. 3 when there are four, or 0 when there are none.
		currentIndex = thumbnails.size() - 1;
		currentIndex = currentIndex < 0 ? 0 : currentIndex;
	}

	public int count() {
		return thumbnails.size();
	}

	public boolean hasNext() {
		if (currentIndex + 1 < thumbnails.size()) {
			return true;
		}
		return false;
	}

	public boolean hasPrevious() {
		if (currentIndex - 1 >= 0) {
			return true;
		}
		return false;
	}

	public void advance() {
		// Unlike nextFile, there is no bounds check here; check hasNext or hasPrevious first, or
		// currentFile will return null.
		currentIndex++;
	}

	public void retreat() {
		currentIndex--;
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
		// A double-click is detected on release; the thumbnail's list position becomes the current
		// index before its file is opened.
		if (me.getClickCount() > 1 && me.getSource() instanceof Thumbnails) {
			currentIndex = thumbnails.indexOf(me.getSource());
			composite.openTemplate(((Thumbnails) me.getSource()).getFile());
		}
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void setComposite(ImageProject project, TemplateEditor composite) {

		// A null project clears the panel and ignores the composite argument. Otherwise both are
		// replaced, listeners are added to the new ones, and the UI is rebuilt on the event
		// thread.
		if (project == null) {
			removeAll();
			invalidate();
			validate();
			repaint();
		}
		if (project != null) {
			this.composite = composite;
			this.project = project;
			if (project != null) {
				ImageGroup composites = project.getCompositeGroup();
				if (composites != null) {
					composites.addListener(this);
				}
			}
			composite.addCompositeListener(this);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						removeAll();
						buildUi();
					} catch (OutOfMemoryError ome) {
						ThumbnailBrowser.this.composite.handleOutOfMemory();
					}
				}
			});
		}
	}

	/**
	 * One square tile that shows an image's thumbnail centred on black with its name at the
	 * bottom; getFile returns the file given at construction.
	 */
	private class Thumbnails extends JPanel {

		private File file = null;

		private BufferedImage image = null;

		private String name = "Temlate Name Here";

		public Thumbnails(ImageItem item, File templateFolder, int thumbnailSize) {
			setOpaque(true);
			this.file = templateFolder;
			setPreferredSize(new Dimension(thumbnailSize, thumbnailSize));
			setBackground(Color.black);
			name = item.getName();
			image = item.getThumbnail();
		}

		public void paint(Graphics graphics) {
			super.paint(graphics);

			graphics.setColor(getBackground());
			graphics.fillRect(0, 0, getSize().width, getSize().height);

			if (image != null) {
				final int iw = image.getWidth();
				final int ih = image.getHeight();

				// Example for a 140 px tile and a 120x90 image: x = 10 and y = 25, drawn at y =
				// 22, three pixels up to leave room for the name. The name is drawn only when
				// there is an image.
				final int x = (getWidth() - iw) / 2;
				final int y = (getHeight() - ih) / 2;

				graphics.drawImage(image, x, y - 3, iw, ih, this);

				if (name != null) {

					graphics.setFont(new Font("Ariel", Font.PLAIN, 10));
					graphics.setColor(Color.white);

					final FontMetrics metrics = graphics.getFontMetrics();
					// Centres the name horizontally, with its baseline one pixel below the tile
					// height minus the font's maximum descent.
					graphics.drawString(name, getWidth() / 2
							- metrics.stringWidth(name) / 2, getHeight()
							- metrics.getMaxDescent() + 1);
				}
			}
		}

		public File getFile() {
			return file;
		}

	}
}
