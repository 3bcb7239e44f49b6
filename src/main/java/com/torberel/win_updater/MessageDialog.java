/*
 * Builds a modeless dialog with an optional icon on the left and an optional centered message. The
 * dialog is sized to fit, placed relative to its parent and not resizable. It can be shown at
 * creation, and the caller disposes it when done.
 */
package com.torberel.win_updater;

import com.torberel.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Represents a dialog with a given message and image.
 * 
 * The MessageDialog does not block the caller program, but
 * after being shown, it must be manually disposed or closed.
 */
public class MessageDialog extends JDialog
{
	private JLabel label = null;

	public MessageDialog(Frame parent, String title, String message, Icon icon)
	{
		// The four-argument form always shows the dialog on creation.
		this(parent, title, message, icon, true);
	}

	public MessageDialog(Frame parent, String title, String message, Icon icon, boolean setVisible)
	{
		// false makes the dialog modeless, so showing it does not block the caller, which
		// Cleanup.main relies on.
		super(parent, title, false);
		init(parent, message, icon, setVisible);
	}

	public MessageDialog(Dialog parent, String title, String message, Icon icon, boolean setVisible)
	{
		super(parent, title, false);
		init(parent, message, icon, setVisible);
	}

	private void init(Window parent, String message, Icon icon, boolean setVisible)
	{
	    double[][] size = {{-1.0}, {-1.0}};

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		if(icon != null)
		{
			c.add(new JLabel(icon), BorderLayout.WEST);
		}

		if(message != null)
		{
			label = new JLabel(message, JLabel.CENTER);
			c.add(label, BorderLayout.CENTER);
		}

		// pack sizes the dialog to the icon and label before its location is computed from that
		// size.
		pack();

		setLocation(SwingUtils.getLocationRelativeTo(this, parent));
		setResizable(false);

		if(setVisible)
		{
			// show() returns at once because the dialog is modeless.
			show();
			repaint();
			repaint();
		}
	}

	public void setMessage(String msg)
	{
		// The label exists only when the dialog was built with a non-null message.
		label.setText(msg);
		repaint();
	}
}
