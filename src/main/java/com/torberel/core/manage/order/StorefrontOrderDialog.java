/*
 * Status dialog for storefront order processing. populatePane lays out a header with progress
 * text, a note line, and a button that opens the console. initialize fills the texts from the
 * manager's counts, then packs the dialog on the event thread. The window's close button does
 * nothing, so only code can close the dialog.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.StandardDialog;
import com.torberel.utils.AppSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class StorefrontOrderDialog extends StandardDialog {
	
	private static final long serialVersionUID = 0L;
	/**
	 * Links the footer button to onAction.
	 */
	private static String infoButtonCommand = "info-button";
	
	private OrderManagement manager;
	private JLabel statusLabel;
	private JLabel noteLabel;
	
	private static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 13);
	private static final Font NOTE_FONT = new Font("SansSerif", Font.ITALIC, 12);
	
	public StorefrontOrderDialog(OrderManagement mgr) {
		super(mgr.frame, "Storefront Order Automation", 6);
		this.manager = mgr;
		setResizable(false);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	protected void layoutContent() {
		
	}

	protected void onAction(ActionEvent ev) {
		if(infoButtonCommand.equals(ev.getActionCommand())) {
			// Only the footer button's command is handled; other actions do nothing.
			this.manager.showConsole(false);
		}
		
	}

	protected void populatePane(FormPanel pane) {
		// contentPane stacks three parts at index 1: the header at 0, the note at 1 and the footer
		// at 2.
		contentPane.setColumnSize(0, FormPanel.PREFERRED);
		contentPane.setColumnSize(1, FormPanel.PREFERRED);
		contentPane.setColumnSize(2, FormPanel.PREFERRED);
		contentPane.setRowSize(0, FormPanel.rowHeight);
		contentPane.setRowSize(1, FormPanel.PREFERRED);
		contentPane.setRowSize(2, FormPanel.rowHeight);
		
		FormPanel headerPanel = createPane();
		headerPanel.setColumnSize(0, FormPanel.gap);
		headerPanel.setColumnSize(1, FormPanel.PREFERRED);
		headerPanel.setColumnSize(2, FormPanel.gap);
		headerPanel.setRowSize(0, FormPanel.gap);
		headerPanel.setRowSize(1, 0.5d);
		headerPanel.setRowSize(2, FormPanel.PREFERRED);
		headerPanel.setRowSize(3, 0.5d);
		headerPanel.setRowSize(4, FormPanel.gap);
		
		FormPanel notePanel = createPane();
		notePanel.setColumnSize(0, FormPanel.PREFERRED);
		notePanel.setColumnSize(1, FormPanel.rowHeight);
		notePanel.setRowSize(0, FormPanel.gap);
		notePanel.setRowSize(1, 0.5d);
		notePanel.setRowSize(2, FormPanel.PREFERRED);
		notePanel.setRowSize(3, 0.5d);
		notePanel.setRowSize(4, FormPanel.gap);
		
		FormPanel footerPanel = createPane();
		footerPanel.setColumnSize(0, FormPanel.PREFERRED);
		footerPanel.setColumnSize(1, FormPanel.rowHeight);
		footerPanel.setRowSize(0, FormPanel.gap);
		footerPanel.setRowSize(1, 0.5d);
		footerPanel.setRowSize(2, FormPanel.PREFERRED);
		footerPanel.setRowSize(3, 0.5d);
		footerPanel.setRowSize(4, FormPanel.gap);
		
		this.statusLabel = headerPanel.addMarkedLabel("Updating lab order list...", "2,1", 0);
		this.statusLabel.setFont(HEADER_FONT);
		
		// The note starts empty, so the border check below adds nothing here; createContentPane
		// sets the text and the border.
		this.noteLabel = notePanel.addMarkedLabel("", "2,0", 0);
		this.noteLabel.setFont(NOTE_FONT);
		Color lightGreen = new Color(0, 81, 40);
		this.noteLabel.setForeground(lightGreen);
		if(!"".equals(noteLabel.getText())) {
			this.noteLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		}
		
		footerPanel.addButton("<html><strong>Open Storefront Order Manager", infoButtonCommand, "2,0", 0);
		
		contentPane.add(headerPanel, "1,0");
		contentPane.add(notePanel, "1,1");
		contentPane.add(footerPanel, "1,2");
		
		reinitialize();
	}
	
	protected void initialize() {
		// Must run after populatePane, since it writes to the status and note labels created
		// there.
		createContentPane();
		// The Thread object is used only as a Runnable on the event dispatch thread. Packing there
		// resizes the dialog to fit the new label texts.
		SwingUtilities.invokeLater(new Thread(new Runnable() {
			final StorefrontOrderDialog dialog;
			
			public void run() {
				dialog.pack();
				dialog.getContentPane().invalidate();
				dialog.repaint();
			}
			
			{
				dialog = StorefrontOrderDialog.this;
			}
		}));
	}
	
	private void createContentPane() {
		int enterCount = manager.getEnterCount();
		int otherCount = manager.getOtherCount();
		int uploadCount = manager.getUploadCount();
		// An enterCount of 0 shows the pending message whatever the other counts are. For example,
		// enterCount 5 and otherCount 3 give "3 of 5 lab storefront orders processed...".
		if(enterCount == 0) {
			this.statusLabel.setText("No lab storefront orders pending...");
		} else {
			StringBuffer buf = new StringBuffer();
			buf.append(otherCount);
			buf.append(" of ");
			buf.append(enterCount);
			buf.append(" lab storefront orders processed...");
			this.statusLabel.setText(buf.toString());
		}
		
		if(uploadCount > 0) {
			// A count of exactly 1 uses the singular wording and any larger count the plural; zero
			// or less clears the note.
			if(uploadCount != 1) {
				StringBuffer buf = new StringBuffer();
				buf.append("<html>&nbsp;&nbsp;** <strong>Note:</strong> There are <strong>");
				buf.append(uploadCount);
				buf.append(" new orders</strong> for other labs **&nbsp;&nbsp;</html>");
				this.noteLabel.setText(buf.toString());
			} else {
				StringBuffer buf = new StringBuffer();
				buf.append("<html>&nbsp;&nbsp;** <strong>Note:</strong> There is <strong>");
				buf.append(uploadCount);
				buf.append(" new order</strong> for another lab **&nbsp;&nbsp;</html>");
				this.noteLabel.setText(buf.toString());
			}
		} else {
			this.noteLabel.setText("");
		}
		
		// The border is added only for a non-empty note; clearing the note later does not remove a
		// border set earlier.
		if(!"".equals(noteLabel.getText())) {
			noteLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		}
	}
	
	protected void showCentered() {
		// Centers the dialog horizontally on the screen, with a fixed top offset of 50 in compact
		// layout or 70 otherwise. For example, a screen width of 1920 and a dialog width of 400
		// give x = 960 - 200 = 760.
		setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - (getSize().width / 2), AppSettings.compactLayout ? 50 : 70);
		setVisible(true);
	}
	
}
