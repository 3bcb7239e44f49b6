package com.torberel.ui;

import com.torberel.win_updater.MessageDialog;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.Icon;

/**
 * A "please wait" window: the updater's MessageDialog, under the name the program uses.
 */
public class WaitDialog extends MessageDialog
{
	public WaitDialog(Frame parent, String title, String message, Icon icon)
	{
		super(parent, title, message, icon);
	}

	public WaitDialog(Frame parent, String title, String message, Icon icon, boolean setVisible)
	{
		super(parent, title, message, icon, setVisible);
	}

	public WaitDialog(Dialog parent, String title, String message, Icon icon, boolean setVisible)
	{
		super(parent, title, message, icon, setVisible);
	}
}
