/*
 * Keeps an ordered list of page panels and shows them through one JTabbedPane. The pane shows
 * either every page as its own tab or only the selected page in tab 0. isReady creates the tabbed
 * pane, so it must run before any mode switch, selection or size call. selectedIndex counts pages,
 * not tabs. mode matches neither constant until a switch method is called.
 */
package com.torberel.core.ui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTabbedPane;

public class TabPanel extends FormPanel
{
	private static final long serialVersionUID = 0;
	protected JTabbedPane tabbedPane;
	static final int MODE_SINGLE = 1;
	static final int MODE_TABBED = 2;
	private int mode;
	/**
	 * Index of the last added page, always pages.size() - 1, so -1 while empty.
	 */
	private int lastIndex;
	private int selectedIndex;
	Vector pages = null;

	public TabPanel(UiListener listener)
	{
		super(listener);
		this.initialize();
	}

	/**
	 * initializes the panel
	 */
	private final void initialize()
	{
		this.lastIndex = -1;
		this.selectedIndex = 0;
		pages = new Vector();
	}

	/**
	 * returns boolean value
	 * @see com.torberel.core.ui.FormPanel#isReady()
	 */
	public boolean isReady()
	{
		// tabbedPane exists only from this point; methods that use it fail before isReady has run.
		tabbedPane = new JTabbedPane();
		layoutManager.insertColumn(0, -1.0);
		layoutManager.insertRow(0, -1.0);
		this.add(tabbedPane, "0,0");
		return super.isReady();
	}

	public boolean isDone()
	{
		return true;
	}

	public void addPage(FormPanel panel)
	{
		pages.add(panel);
		lastIndex++;
	}

	public FormPanel getSelectedPage()
	{
		// Null when no page has been added.
		return (pages.size() > 0) ? (FormPanel)pages.get(selectedIndex) : null;
	}

	public void switchToSingle()
	{
		if (this.isTabbedMode())
		{
			// remove from the end so the remaining indexes stay valid
			for (int i = lastIndex; i >= 0; i--)
				this.removeTab(i);
		}
		this.insertTab(selectedIndex, 0);
		tabbedPane.setSelectedIndex(0);
		mode = MODE_SINGLE;
	}

	public void switchToTabbed()
	{
		// From the initial state or single mode, every page is inserted in order, so page i
		// becomes tab i.
		if (!this.isTabbedMode())
		{
			// in single mode the only page sits in tab 0
			if (this.isSingleMode())
				this.removeTab(0);
			for (int i = 0; i <= lastIndex; i++)
				this.insertTab(i, i);
		}
		tabbedPane.setSelectedIndex(selectedIndex);
		mode = MODE_TABBED;
	}

	private void insertTab(int pageIndex, int tabIndex)
	{
		FormPanel page = (FormPanel)pages.get(pageIndex);
		tabbedPane.insertTab(page.getTitle(), page.getIcon(), page, "", tabIndex);
	}

	private void removeTab(int index)
	{
		tabbedPane.remove(index);
	}

	public void selectPage(int index)
	{
		int tabIndex = index;
		// Out-of-range requests are ignored: with three pages, index 3 or -1 changes nothing.
		if (index < 0 || index > lastIndex)
		{
			return;
		}
		selectedIndex = index;
		// In single mode the page occupying tab 0 is replaced, so the tab to select is 0 whatever
		// the page index.
		if (this.isSingleMode())
		{
			tabIndex = 0;				// inserisco e seleziono la pagina nella tab 0
			this.removeTab(tabIndex);
			this.insertTab(selectedIndex, tabIndex);
		}
		tabbedPane.setSelectedIndex(tabIndex);
	}

	public boolean isSingleMode()
	{
		return (mode == MODE_SINGLE);
	}

	public boolean isTabbedMode()
	{
		return (mode == MODE_TABBED);
	}

	/**
	 * Returns true once the first page is selected: from page 1 it moves to page 0 and returns
	 * true.
	 */
	public boolean selectPrevious()
	{
		if (selectedIndex > 0)
			this.selectPage(selectedIndex - 1);
		return (selectedIndex == 0);
	}

	public boolean selectNext()
	{
		if (selectedIndex < lastIndex)
			this.selectPage(selectedIndex + 1);
		// True when the last page is selected, including when the selection was already there.
		return (selectedIndex == lastIndex);
	}

	public void setEnabled(boolean enabled)
	{
		// The selected page is enabled or disabled along with this panel.
		if (pages.size() > 0)
			this.getSelectedPage().setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void applyMaximumSize(Dimension dimension)
	{
		tabbedPane.setMaximumSize(dimension);
		super.setMaximumSize(dimension);
	}

	public void applyMinimumSize(Dimension dimension)
	{
		tabbedPane.setMinimumSize(dimension);
		super.setMinimumSize(dimension);
	}

	public void applyPreferredSize(Dimension dimension)
	{
		tabbedPane.setPreferredSize(dimension);
		super.setPreferredSize(dimension);
	}

	public void validate()
	{
		tabbedPane.validate();
		super.validate();
	}
}
