package com.torberel.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * The program's file chooser: a JFileChooser that also remembers the window it
 * opens over and can show a message beside the files.
 */
public class FileChooser extends JFileChooser
{
	private Component parent = null;

	public FileChooser()
	{
	}

	public FileChooser(File directory)
	{
		super(directory);
	}

	/** Shows the chooser with the approve text set before; returns APPROVE_OPTION on a choice. */
	public int showDialog(Component parent)
	{
		return showDialog(parent, null);
	}

	public void setFilesSelectable(boolean files)
	{
		setFileSelectionMode(files ? FILES_AND_DIRECTORIES : DIRECTORIES_ONLY);
	}

	public void setMessage(String message)
	{
		setAccessory(new JLabel(message));
	}

	public void setParentAndTitle(Component parent, String title)
	{
		this.parent = parent;
		setDialogTitle(title);
	}

	/** Shows the chooser over the parent set before; the chosen file, or null. */
	public File chooseFile()
	{
		return showDialog(parent) == APPROVE_OPTION ? getSelectedFile() : null;
	}
}
