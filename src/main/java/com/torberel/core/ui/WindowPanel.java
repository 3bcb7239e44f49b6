package com.torberel.core.ui;

import com.torberel.core.ui.common.ProgressPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * The center slot holds one replaceable form, and events are forwarded to it. setupLayout builds
 * the north tool bar and south progress pane, but they are attached only by addNorth and addSouth.
 */
class WindowPanel extends FormPanel {
	/** Initializes this widget.
	 * @param owner The parent frame
	 * @param handler The event handler for forms */
	public WindowPanel(BaseFrame owner, UiListener handler) {
		this.owner = owner;
		this.setHandler(handler);
	}

	/** Sets the event handler for forms. */
	private final void setHandler(UiListener handler) {
		this.listener = handler;
	}

	/** Forms a panel in the center of this window.
	 * @param content Holds the form */
	public void setContent(FormPanel content) {
		// Passing the current panel does nothing. Otherwise the old form is removed first, so the
		// center never holds two forms.
		if (this.content != content) {
			clearContent();
			this.content = content;
			add(this.content, BorderLayout.CENTER);
			invalidate();
		}
	}

	public void clearContent() {
		if (this.content != null) {
			remove(this.content);
			this.content = null;
		}
	}

	/** Supplies the handle on this window's tool bar.
	 * @return The tool bar widget */
	public IconToolBar getNorth() {
		return this.north;
	}

	public ProgressPane getSouth() {
		return this.south;
	}

	/** Extends the UI's life cycle, initializing graphics. */
	public boolean setupLayout() {
		this.setLayout(new BorderLayout());
		// If the tool bar fails, && short-circuits and the progress pane is not created.
		if (createNorth() && createSouth()) {
			return true;
		} else {
			return false;
		}
	}

	/** Breaks down initializations, ending the UI's life cycle. */
	public boolean tearDownLayout() {
		if (clearNorth() && clearSouth()) {
			return true;
		} else {
			return false;
		}
	}

	/** Supplies the status of forms. */
	public boolean canGoForward() {
		// Requires content to be set. With no content, this and every forwarder below throw
		// NullPointerException.
		return this.content.canGoForward();
	}

	public boolean canGoBack() {
		return this.content.canGoBack();
	}

	/** Creates and initializes this window's tool bar. */
	private final boolean createNorth() {
		this.north = new IconToolBar(owner, this.listener);
		if (this.north != null && this.north.initLayout()) {
			return true;
		} else {
			return false;
		}
	}

	private final boolean createSouth() {
		this.south = new ProgressPane(owner);
		if (this.south != null && this.south.setupLayout()) {
			return true;
		} else {
			return false;
		}
	}

	/** Drops the tool bar. */
	private final boolean clearNorth() {
		// Only drops the reference and always returns true. If the tool bar is attached, call
		// removeNorth first, or it stays in the panel.
		this.north = null;
		if (this.north == null) {
			return true;
		} else {
			return false;
		}
	}

	private final boolean clearSouth() {
		this.south = null;
		if (this.south == null) {
			return true;
		} else {
			return false;
		}
	}

	/** Adds the tool bar to this panel. */
	public void addNorth() {
		add(this.north, BorderLayout.NORTH);
		invalidate();
	}

	public void removeNorth() {
		remove(this.north);
		invalidate();
	}

	public void addSouth() {
		add(this.south, BorderLayout.SOUTH);
		invalidate();
	}

	public void removeSouth() {
		remove(this.south);
		invalidate();
	}

	/** Forwards events to the content form. */
	public void onAction(ActionEvent e) {
		this.content.onAction(e);
	}

	public void onChange(ChangeEvent e) {
		this.content.onChange(e);
	}

	public void onDocumentChanged(DocumentEvent e) {
		this.content.onDocumentChanged(e);
	}

	public void onDocumentInserted(DocumentEvent e) {
		this.content.onDocumentInserted(e);
	}

	public void onDocumentRemoved(DocumentEvent e) {
		this.content.onDocumentRemoved(e);
	}

	public void onFocusGained(FocusEvent e) {
		this.content.onFocusGained(e);
	}

	public void onFocusLost(FocusEvent e) {
		this.content.onFocusLost(e);
	}

	BaseFrame owner;
	FormPanel content;
	IconToolBar north;
	ProgressPane south;
	private static final long serialVersionUID = 0L;
}
