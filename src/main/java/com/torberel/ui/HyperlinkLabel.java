/*
 * Clicks are caught by a mouse listener installed in the constructor. Action listeners are kept as
 * one AWTEventMulticaster chain, so a single actionPerformed call on the chain reaches each of
 * them in the order they were added.
 */
package com.torberel.ui;

import com.torberel.utils.BrowserLauncher;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A link: a click opens its URL, if it has one, in the system browser and sends
 * the action command to the action listeners.
 */
public class HyperlinkLabel extends JLabel
{
	private String url;
	private String actionCommand = null;
	/**
	 * Stays null until the first addActionListener call; each later call adds one more link to the
	 * chain.
	 */
	private ActionListener listeners = null;

	public HyperlinkLabel(String url)
	{
		this(url, url);
	}

	public HyperlinkLabel(String text, String url)
	{
		super(text);
		this.url = url;
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The URL is opened before the listeners run. With a null URL only the listeners
				// are told, and the event carries a null command unless setActionCommand was
				// called.
				if(HyperlinkLabel.this.url != null)
					BrowserLauncher.open(HyperlinkLabel.this.url);
				if(listeners != null)
					listeners.actionPerformed(new ActionEvent(HyperlinkLabel.this,
						ActionEvent.ACTION_PERFORMED, actionCommand));
			}
		});
	}

	public void addActionListener(ActionListener l)
	{
		listeners = AWTEventMulticaster.add(listeners, l);
	}

	public void setActionCommand(String command)
	{
		actionCommand = command;
	}
}
