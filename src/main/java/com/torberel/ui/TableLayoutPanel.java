/*
 * Sets a scroll pane's step sizes. An arrow click moves by itemHeight vertically or by cellSize
 * horizontally, and a page step moves one visible height or width. The panel keeps its preferred
 * size instead of following the viewport, so scroll bars appear whenever it is larger. Both steps
 * start at 10 pixels.
 */
package com.torberel.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel of cells for a scroll pane: one scroll step moves by one cell across
 * (setCellSize) or one item down (setItemHeight).
 */
public class TableLayoutPanel extends JPanel implements Scrollable
{
	private int cellSize = 10;
	private int itemHeight = 10;

	public TableLayoutPanel()
	{
	}

	public TableLayoutPanel(LayoutManager layout)
	{
		super(layout);
	}

	public void setCellSize(int width)
	{
		cellSize = width;
	}

	public void setItemHeight(int height)
	{
		itemHeight = height;
	}

	/**
	 * Sets one step for both directions, overwriting any earlier setCellSize or setItemHeight
	 * value.
	 */
	public void setScrollIncrement(int increment)
	{
		cellSize = increment;
		itemHeight = increment;
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
	{
		return orientation == SwingConstants.VERTICAL ? itemHeight : cellSize;
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
	{
		return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return false;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}
}
