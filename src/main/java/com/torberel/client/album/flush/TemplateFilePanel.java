package com.torberel.client.album.flush;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * A floating window of the designer that works on the composite's files (the mask window); the
 * designer's editing keys act while focus is inside one.
 */
public class TemplateFilePanel extends JDialog {

	public TemplateFilePanel(Window owner, String title) {
		super(owner, title);
	}
}
