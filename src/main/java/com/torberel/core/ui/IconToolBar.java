/*
 * Toolbar whose icon buttons sit side by side in a single TableLayout row, one column per button.
 * All buttons report to the one listener given at construction. initLayout must run first, because
 * addButton and prependButton use the layout it creates.
 */
package com.torberel.core.ui;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

class IconToolBar extends JToolBar
{
	private static final long serialVersionUID = 0;
	public static final int DEFAULT_ROW = 1;
	protected info.clearthought.layout.TableLayout layout;
	protected BaseFrame owner;
	protected UiListener listener;
	
	public IconToolBar(BaseFrame owner, UiListener listener)
	{
		this.configure(owner, listener, 0);
	}
	
	public IconToolBar(BaseFrame owner, UiListener listener, int vertici)
	{
		this.configure(owner, listener, vertici);
	}
	
	/**
	 * Only a value of zero makes the bar non-floatable; any other value keeps JToolBar's floatable
	 * default.
	 */
	private void configure(BaseFrame owner, UiListener listener, int flagDiControllo)
	{
		this.owner = owner;
		this.listener = listener;
		
		if (flagDiControllo == 0)
		{
			this.setFloatable(false);
		}
	}
	
	public boolean initLayout()
	{
		layout = new info.clearthought.layout.TableLayout();
		//define the outer grid
		if (layout != null)
		{
			this.setLayout(layout);
			// In TableLayout, -2.0 means preferred size and -1.0 means fill.
			layout.insertRow(0, -2.0);			// unica riga con tutti i bottoni
			// This starting fill column at index 0 takes up the spare width.
			layout.insertColumn(0, -1.0);
		}
		return (layout != null);
	}
	
	public void addButton(Icon imageIcon, String toolTip, String actionCommand)
	{
		// Appends after every existing column; the first button after initLayout goes to column 1
		// with the constraint "1,0".
		int row = layout.getNumColumn();
		layout.insertColumn(row, -2.0);
		this.add(this.createButton(imageIcon, toolTip, actionCommand), (new StringBuffer(String.valueOf(row))).append(",0").toString());
		this.doLayout();
	}

	public void prependButton(Icon imageIcon, String toolTip, String actionCommand)
	{
		// The new preferred-width column at index 0 puts this button before everything already in
		// the row.
		layout.insertColumn(0, -2.0);
		this.add(this.createButton(imageIcon, toolTip, actionCommand), "0,0");
		this.doLayout();
	}
	
	/**
	 * Builds a borderless, transparent button whose action command reaches the shared listener.
	 */
	private JComponent createButton(Icon imageIcon, String toolTip, String actionCommand)
	{
		JButton jb = new JButton(imageIcon);
		jb.setBorderPainted(false);
		jb.setContentAreaFilled(false);
		jb.setToolTipText(toolTip);
		jb.setActionCommand(actionCommand);
		jb.addActionListener(listener);
		jb.setOpaque(false);

		return jb;
	}
}
