package com.torberel.client.album.flush;

import javax.swing.JPanel;

/**
 * The template browser of an editor view: built once the template groups have loaded, it tells
 * which group is selected and shows newly saved templates.
 */
public abstract class ViewState extends JPanel {

	public abstract void initialize();

	public abstract TemplateGroup getSelectedGroup();

	public abstract void refresh();
}
