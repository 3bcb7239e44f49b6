package com.torberel.client.album;

import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;
import java.util.Map;

/**
 * One half of a panorama spread: side 1 is the left page, side 2 the right. Both halves share
 * the spread's mat and images; side 1 keeps them in its page file.
 */
public class PageView extends AlbumMatPanel {
	public int side;
	public PageView partner = null;
	private boolean locked = false;

	public PageView(AlbumPanel2 album, Map layout, String panoId, Dimension matSize, Dimension offset,
			Dimension pageSize, Color matColor, int side) {
		super(album, (Map) null, (Map) null, matSize, offset, pageSize, matColor);
		this.side = side;
		applyLayout(panoId, layout);
	}

	/**
	 * The left half read back from its page file; it makes its right half.
	 */
	public PageView(AlbumPanel2 album, String layoutId, Map layout, Dimension matSize, Dimension offset,
			Dimension pageSize, Map parsedPage, Color matColor, int side) {
		super(album, layoutId, layout, matSize, offset, pageSize, parsedPage, matColor);
		this.side = side;
		PageView right = new PageView(album, layout, layoutId, matSize,
				new Dimension(offset.width - matSize.width, offset.height), pageSize, matColor, 2);
		right.setPartner(this);
		setPartner(right);
	}

	public PageView getPartner() {
		return partner;
	}

	public void setPartner(PageView partner) {
		this.partner = partner;
		this.parent = partner;
		if (side == 2) {
			imagesByLocation = partner.imagesByLocation;
			cropSetIds = partner.cropSetIds;
		}
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void dropImageAt(ImageItem image, Point point, String session, String location) {
		if (!locked)
			super.dropImageAt(image, point, session, location);
	}

	/**
	 * Shows the spread in the full-screen view from the given side.
	 */
	public void setSideCopy(int side) {
		albumPanel.showFocusedPage(side == this.side ? this : partner, true);
	}

	public Dimension getViewSize() {
		return getPageSize();
	}

	protected void changed() {
		super.changed();
		if (partner == null || albumPanel.getPages() == null || !albumPanel.getPages().contains(partner))
			return;
		if (side == 2)
			partner.changed();
		else
			partner.repaint();
	}

	protected void writePage(PrintWriter out) {
		if (side != 1)
			return;
		super.writePage(out);
		out.println("\t<OppositePageID>" + partner.getSessionId() + "</OppositePageID>");
	}

	public MatComponent createSubPanel(Dimension size, Dimension offset, boolean interactive) {
		if (!interactive)
			return super.createSubPanel(size, offset, false);
		AlbumPageView view = new AlbumPageView(albumPanel, this, getViewSize(), size, offset, insetSize,
				getBackground(), side);
		view.load(cropSetIds, imagesByLocation, boundsByLocation);
		view.layout = layout;
		view.layoutId = layoutId;
		subPanels.add(view);
		return view;
	}
}
