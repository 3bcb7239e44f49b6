package com.torberel.client;

import javax.swing.event.DocumentListener;

/**
 * Hears the edits of a form's fields.
 */
public interface FormChangeListener extends DocumentListener {
}
