package com.torberel.core.ui;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

/** Defines a master event handler. */
public interface UiListener extends ActionListener, ChangeListener,
		DocumentListener, FocusListener {
}
