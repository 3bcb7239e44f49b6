/*
 * Wraps one component in a vertically scrolling pane that sits in the centre cell of a
 * three-by-three grid whose outer rows and columns are margins. isReady builds that grid and must
 * run before setComponent, which adds to it. setComponent replaces the shown component and removes
 * any earlier scroll pane first.
 */
package com.torberel.core.ui;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ScrollablePane extends FormPanel
{
	private static final long serialVersionUID = 1L;

	private JScrollPane scrollPane = null;
	private JComponent component = null;
	private FormPanel layoutPane = null;

	public ScrollablePane( UiListener container )
	{
		super( container );
	}

	protected final void onLayout()
	{
		return;
	}
	
	public final boolean isReady()
	{
		if (layoutPane == null)
			layoutPane = createPanel();
		
		if (layoutPane != null)
		{
			layoutPane.setRowSize( 0, margin );
			layoutPane.setRowSize( 1, -1 );
			layoutPane.setRowSize( 2, margin );

			layoutPane.setColumnSize( 0, margin );
			layoutPane.setColumnSize( 1, -1 );
			layoutPane.setColumnSize( 2, margin );
		}
		
		// Readiness depends only on whether setComponent has already created the scroll pane.
		if (scrollPane != null)
			return true;
		else
			return false;
	}

	public final boolean isDone()
	{
		scrollPane = null;
		if (scrollPane == null)
			return true;
		else
			return false;
	}

	protected void detachComponent()
	{
		if (scrollPane != null)
			layoutPane.removeComponent( scrollPane );
	}
	
	public void setComponent( JComponent value )
	{
		detachComponent();
		
		component = value;
		scrollPane = new JScrollPane( value );
		// layoutPane is created by isReady; if setComponent runs before isReady, this add throws a
		// NullPointerException.
		layoutPane.add( scrollPane, "1,1" );
		
		// Wide content gets no horizontal bar, and only vertical overflow brings up a scroll bar.
		scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
	}
}
