package com.torberel.client.labtemplates;

import com.torberel.client.album.flush.ThumbnailBrowser;
import com.torberel.ui.TableLayoutPanel;
import com.torberel.utils.AppSettings;
import layout.TableLayout;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JScrollPane;

/**
 * Panel that contains thumbnails for saved composites.
 */
public class SavedCompositesPanel extends ThumbnailBrowser {

	/**
	 * One 5-wide padding column plus a fill column. The rows are a zero gap, a description row (22
	 * in compact layout, 20 otherwise), a zero gap and a fill row (-1) for the icons. Thumbnails
	 * sit in 140-wide cells and only scroll sideways. They load only when a project is set.
	 */
	protected void buildUi() {
		final double GSZ = 0D; // GAP SIZE
		final double CSZ = TableLayout.FILL; // COLUMN SIZE
		final double CTS = -1;
		final double HPADDING = 5;
		final int RSZ = AppSettings.compactLayout ? 22 : 20; // ROW
																// SIZE

		double sizes[][] = { { HPADDING, CSZ },
			{
			/* No Title */GSZ,
			/* Description */RSZ, GSZ,
			/* IconPanel */CTS } };

		setLayout(new TableLayout(sizes));

		// Empty the old list
		thumbnails = new ArrayList();

		// Put all the thumbnails into one panel
		thumbnailPanel = new TableLayoutPanel(new FlowLayout(
				FlowLayout.LEFT));
		thumbnailPanel.setCellSize(140);

		// Set colors
		thumbnailPanel.setBackground(Color.white);

		if (project != null)
			loadThumbnails();

		// Add a scroll pane
		scrollPane = new JScrollPane(thumbnailPanel);
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		add(scrollPane, "0,3,1,3");

		// Finish the view & display it
		validate();
	}
}
