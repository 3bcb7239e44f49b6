package com.torberel.client.album.flush;

import javax.swing.JPanel;

/**
 * A panel of the designer's template files; the designer's editing keys act while focus is
 * inside one.
 */
public class TemplateFilePanel extends JPanel {
}
