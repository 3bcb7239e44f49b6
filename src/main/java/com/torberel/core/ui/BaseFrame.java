/*
 * Builds an abstract Swing frame that shows a main form alone, or beside a right-hand context or
 * help panel, inside one split pane. Two listener classes catch form events: ContentPaneListener
 * sends them to the subclass hooks and ContextPaneListener to the context panel's form. Both drop
 * any event that arrives while eventBusy or windowActive is set, so an event raised during
 * handling is discarded rather than nested. Showing goes through checkMainPanel
 * (validateMainPanel) and then canShowWindow, on the event thread directly or through
 * invokeAndWait. Closing goes through checkContextPanel (validateContextPanel). Size fields carry
 * the chosen dimensions between layout calls.
 */
package com.torberel.core.ui;

import com.torberel.core.ui.common.ErrorDialog;
import com.torberel.core.ui.common.MessageDialog;
import com.torberel.core.ui.common.ProgressPane;
import com.torberel.core.ui.common.WarningDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

public abstract class BaseFrame extends JFrame {
	public ContentPaneListener contentListener;
	public ContextPaneListener contextListener;
	public PaneEventHandler paneHandler;

	/**
	 * Prefixes "help/", so page "index.html" is looked up as "help/index.html". resourceLoader
	 * must be assigned before any help page is loaded, as calling through a null reference throws.
	 */
	URL getHelpUrl(String pageName) {
		return resourceLoader
				.getResource(new StringBuffer("help/").append(pageName).toString());
	}

	/**
	 * Values for mode, which is 0 until showMainMode or showContextMode first runs.
	 */
	protected static final int MODE_MAIN = 1;
	protected static final int MODE_CONTEXT = 2;
	protected static final int MODE_HELP = 3;
	protected int mode;
	/**
	 * mainSize is applied as the main panel's preferred size in each show*Mode call and is
	 * refreshed from the real size on every resize.
	 */
	protected Dimension mainSize;
	protected Dimension mainPrefSize;
	protected Dimension mainMinSize;
	protected Dimension mainMaxSize;
	protected Dimension contextSize;
	/**
	 * Set together by buildHelpPane to the help pane size; mainPrefSizeCopy is also the size given
	 * to the context panel.
	 */
	protected Dimension mainPrefSizeCopy;
	protected Dimension mainMaxSizeCopy;
	protected Dimension mainMinSizeCopy;
	protected ImageIcon iconImage;
	protected String title;
	/**
	 * Holds the result of the last validation; a true value lets later show calls skip
	 * validateMainPanel.
	 */
	protected boolean shown = false;
	/**
	 * Re-entrancy guard: raised while a hook or validation runs so events fired in the meantime
	 * are dropped.
	 */
	protected boolean eventBusy = false;
	/**
	 * While set by activateWindow, every routed event is dropped, whatever eventBusy holds.
	 */
	protected boolean windowActive = false;
	/**
	 * One runnable, reused by every off-thread showOnEdt call.
	 */
	private final WindowThread windowThread;
	/**
	 * Shared by all frames; used only to find help pages.
	 */
	public static ClassLoader resourceLoader = null;

	protected boolean isMainMode() {
		return (mode == BaseFrame.MODE_MAIN) ? true : false;
	}

	protected boolean isContextMode() {
		return (mode == BaseFrame.MODE_CONTEXT) ? true : false;
	}

	protected boolean isHelpMode() {
		return (mode == BaseFrame.MODE_HELP) ? true : false;
	}

	/** This is an essential method that initializes the contents of the form. */
	protected abstract boolean validateMainPanel();

	/** Tells whether the window may be closed. */
	protected abstract boolean validateContextPanel();

	/** Adds a condition for showing this window. */
	protected abstract boolean canShowWindow();

	/** Adds a condition for hiding this window. */
	protected abstract boolean canHideWindow();

	/**
	 * These hooks are called only by ContentPaneListener, with eventBusy already raised, so they
	 * need not guard against re-entry.
	 */
	protected abstract void onAction(ActionEvent e);

	protected abstract void onChange(ChangeEvent e);

	protected abstract void onDocumentChanged(DocumentEvent e);

	protected abstract void onDocumentInserted(DocumentEvent e);

	protected abstract void onDocumentRemoved(DocumentEvent e);

	protected abstract void onFocusGained(FocusEvent e);

	protected abstract void onFocusLost(FocusEvent e);

	/**
	 * Routes the window, component and form events of the main panel to this
	 * frame, one event at a time.
	 */
	public class ContentPaneListener extends WindowAdapter implements UiListener,
			ComponentListener {
		final BaseFrame owner = BaseFrame.this;

		public void windowOpened(WindowEvent e) {
		}

		/**
		 * The window is disposed only when validateContextPanel returns true; otherwise the close
		 * request is ignored.
		 */
		public void windowClosing(WindowEvent e) {
			if (owner.checkContextPanel()) {
				owner.dispose();
			}
		}

		public void windowClosed(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowActivated(WindowEvent e) {
		}

		public void windowDeactivated(WindowEvent e) {
		}

		public void windowStateChanged(WindowEvent e) {
		}

		public void windowGainedFocus(WindowEvent e) {
		}

		public void windowLostFocus(WindowEvent e) {
		}

		/**
		 * The "show-help" command toggles the help panel first, and onAction still receives the
		 * same event afterwards.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				if ("show-help".equals(e.getActionCommand())) {
					if (owner.isHelpMode()) {
						owner.hideHelpMode();
					} else {
						owner.showHelpMode();
					}
				}
				// The finally clears the flag even if the hook throws, so one failure does not
				// block all later events.
				try {
					owner.onAction(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void stateChanged(ChangeEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.onChange(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void changedUpdate(DocumentEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.onDocumentChanged(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void insertUpdate(DocumentEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.onDocumentInserted(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void removeUpdate(DocumentEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.onDocumentRemoved(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void focusGained(FocusEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.onFocusGained(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void focusLost(FocusEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.onFocusLost(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void componentHidden(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		/**
		 * The context size is saved only outside main mode, so the next context view reopens at
		 * the width the user last left it.
		 */
		public void componentResized(ComponentEvent e) {
			owner.mainSize.width = owner.mainPanel.getSize().width;
			owner.mainSize.height = owner.mainPanel.getSize().height;
			if (!owner.isMainMode()) {
				owner.contextSize.width = owner.contextPanel.getSize().width;
				owner.contextSize.height = owner.contextPanel.getSize().height;
			}
		}

		public void componentShown(ComponentEvent e) {
		}
	}

	/**
	 * This class routes the form events of the context panel to that panel.
	 * 
	 * @see ContentPaneListener
	 */
	public class ContextPaneListener implements UiListener {
		final BaseFrame owner = BaseFrame.this;

		/**
		 * Each event goes to the context panel, which forwards it to its current form, under the
		 * same busy guard as the main panel.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.contextPanel.onAction(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void stateChanged(ChangeEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.contextPanel.onChange(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void changedUpdate(DocumentEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.contextPanel.onDocumentChanged(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void insertUpdate(DocumentEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.contextPanel.onDocumentInserted(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void removeUpdate(DocumentEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.contextPanel.onDocumentRemoved(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void focusGained(FocusEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.contextPanel.onFocusGained(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}

		public void focusLost(FocusEvent e) {
			if (!owner.isEventBusy()) {
				owner.eventBusy = true;
				try {
					owner.contextPanel.onFocusLost(e);
				} finally {
					owner.eventBusy = false;
				}
			}
		}
	}

	/** Shows the window when run on the event dispatch thread. */
	private class WindowThread extends Thread {
		final BaseFrame owner = BaseFrame.this;

		private WindowThread() {
		}

		public void run() {
			// Same steps as the event-thread branch of showOnEdt; kept as a Runnable so
			// invokeAndWait can run them on the event thread.
			if ((owner.isShown() || owner.checkMainPanel()) && owner.canShowWindow()) {
				owner.copyMainSize(owner.mainPrefSize);
				owner.copyContextSize(owner.mainPrefSizeCopy);
				owner.setLocationRelativeTo(owner.parentFrame);
				owner.setVisible(true);
			}
		}
	}

	/** Declares panels, event handlers, reference to enclosing frame. */
	public BaseFrame() {
		// Created before initialize, since the final field must be assigned in every constructor.
		this.windowThread = new WindowThread();
		initialize((Frame) null, (String) null, (String) null);
	}

	public BaseFrame(String title) {
		super(title);
		this.windowThread = new WindowThread();
		initialize((Frame) null, title, (String) null);
	}

	public BaseFrame(Frame parent, String title, String iconName) {
		super(title);
		this.windowThread = new WindowThread();
		initialize((Frame) null, title, iconName);
	}

	/**
	 * Listeners are built before the panels because each panel is handed its listener at creation.
	 * A resize weight of 1.0 gives all extra width to the left (main) side.
	 */
	private void initialize(Frame parent, String title, String iconName) {
		this.parentFrame = parent;
		this.contentListener = new ContentPaneListener();
		this.contextListener = new ContextPaneListener();
		this.mainSize = new Dimension();
		this.mainPrefSize = new Dimension();
		this.mainMinSize = new Dimension();
		this.mainMaxSize = new Dimension();
		this.contextSize = new Dimension();
		this.mainPrefSizeCopy = new Dimension();
		this.mainMaxSizeCopy = new Dimension();
		this.mainMinSizeCopy = new Dimension();
		this.splitPane = new JSplitPane();
		this.splitPane.setResizeWeight(1.0);
		this.mainPanel = createWindowPanel(this.contentListener);
		this.contextPanel = createWindowPanel(this.contextListener);
		if (title != null) {
			setTitleText(title);
		}
		if (iconName != null) {
			setIconFromName(iconName);
		}
		// contentListener closes the window, and only when the subclass allows it
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// One listener object receives window, focus, state and component events, so close and
		// resize handling live in ContentPaneListener.
		this.addWindowListener(this.contentListener);
		this.addWindowFocusListener(this.contentListener);
		this.addWindowStateListener(this.contentListener);
		this.addComponentListener(this.contentListener);
		getContentPane().add(this.splitPane, BorderLayout.CENTER);
	}

	protected boolean isEventBusy() {
		return (this.eventBusy || this.windowActive) ? true : false;
	}

	protected boolean isShown() {
		return this.shown;
	}

	/**
	 * Blocks all routed events until deactivateWindow is called.
	 */
	public void activateWindow() {
		this.windowActive = true;
	}

	public void deactivateWindow() {
		this.windowActive = false;
	}

	public void setTitleText(String title) {
		this.title = title;
		this.setTitle(title);
	}

	public void setIconFromName(String name) {
		this.iconImage = com.torberel.utils.IconLoader.loadIcon(name);
		this.setIconImage(this.iconImage.getImage());
	}

	public IconToolBar getMainPanelState() {
		return this.mainPanel.getNorth();
	}

	public IconToolBar getContextPanelState() {
		return this.contextPanel.getNorth();
	}

	public ProgressPane getMainStatusBar() {
		return this.mainPanel.getSouth();
	}

	public ProgressPane getContextStatusBar() {
		return this.contextPanel.getSouth();
	}

	/** The status bar that ProgressView calls on the frame go to. */
	public ProgressPane getProgressView() {
		return getMainStatusBar();
	}

	public void refreshPanels() {
		this.mainPanel.addNorth();
		this.contextPanel.addNorth();
	}

	public void reloadPanels() {
		this.mainPanel.addSouth();
		this.contextPanel.addSouth();
	}

	/**
	 * Events raised while the subclass fills its form are dropped. On success the preferred size
	 * becomes mainSize and the frame is laid out in main mode.
	 */
	public boolean checkMainPanel() {
		this.eventBusy = true;
		this.shown = validateMainPanel();
		if (this.shown) {
			copyMainSize(this.mainPrefSize);
			showMainMode();
		}
		this.eventBusy = false;
		return this.shown;
	}

	/**
	 * Returns validateContextPanel's result and stores its inverse in shown; a true result means
	 * closing is allowed and forces revalidation on the next show.
	 */
	public boolean checkContextPanel() {
		this.eventBusy = true;
		this.shown = !validateContextPanel();
		this.eventBusy = false;
		return !this.shown;
	}

	/**
	 * On the event thread the steps run inline. Elsewhere invokeAndWait blocks the caller until
	 * they finish, and interruption or an exception is only printed.
	 */
	public final void showOnEdt() {
		if (SwingUtilities.isEventDispatchThread()) {
			if ((isShown() || checkMainPanel()) && canShowWindow()) {
				copyMainSize(this.mainPrefSize);
				// The context size comes from mainPrefSizeCopy, which stays 0 by 0 until
				// buildHelpPane sets it.
				copyContextSize(this.mainPrefSizeCopy);
				setLocationRelativeTo(this.parentFrame);
				setVisible(true);
			}
		} else {
			try {
				SwingUtilities.invokeAndWait(this.windowThread);
			} catch (InterruptedException e) {
				e.printStackTrace(System.err);
			} catch (InvocationTargetException e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Runs the same checks and size copies as showOnEdt, but neither positions nor shows the
	 * frame.
	 */
	public final void showWindow() {
		if ((isShown() || checkMainPanel()) && canShowWindow()) {
			copyMainSize(this.mainPrefSize);
			copyContextSize(this.mainPrefSizeCopy);
		}
	}

	public void resetProgress() {
		this.contextPanel.resetProgress();
	}

	/**
	 * Returns true only when the frame had been validated as shown and the subclass allows hiding.
	 */
	public final boolean hideWindow() {
		boolean result = false;
		if (isShown() && canHideWindow()) {
			setVisible(false);
			result = true;
		}
		return result;
	}

	public void setMainSize(int width, int height) {
		this.mainPrefSize.width = width;
		this.mainPrefSize.height = height;
	}

	/**
	 * Stores into mainMinSize, which setContent then applies as the main panel's minimum size.
	 */
	public void setContextSize(int width, int height) {
		this.mainMinSize.width = width;
		this.mainMinSize.height = height;
	}

	public void setMaxSize(int width, int height) {
		this.mainMaxSize.width = width;
		this.mainMaxSize.height = height;
	}

	private void copyMainSize(Dimension size) {
		this.mainSize.width = size.width;
		this.mainSize.height = size.height;
	}

	private void copyContextSize(Dimension size) {
		this.contextSize.width = size.width;
		this.contextSize.height = size.height;
	}

	/**
	 * Adds a button to the tool bar of the main panel.
	 * 
	 * @see #prependMainButton
	 */
	public void addMainButton(Icon icon, String button, String description) {
		getMainPanelState().prependButton(icon, button, description);
	}

	/** Adds a button to the tool bar of the main panel. */
	public void prependMainButton(Icon icon, String button, String description) {
		getMainPanelState().addButton(icon, button, description);
	}

	public FormPanel createFormPanel() {
		FormPanel panel = new FormPanel(this.contentListener);
		if (panel != null) {
			panel.setupLayout();
		}
		return panel;
	}

	public FormPanel createHelpPanel(String fileName) {
		FormPanel panel = new FormPanel(this.contentListener, fileName);
		if (panel != null) {
			panel.setupLayout();
		}
		return panel;
	}

	protected FormPanel createFormPanel(UiListener listener) {
		FormPanel panel = new FormPanel(listener);
		if (panel != null) {
			panel.setupLayout();
		}
		return panel;
	}

	/**
	 * All three copies get width by height. The text pane is narrowed by 16 for the two outer
	 * 8-wide columns and by 40 more, so 400 by 300 gives 344 by 284. It returns true only when the
	 * text pane was created.
	 */
	public boolean buildHelpPane(int width, int height) {
		this.scrollablePane = new ScrollablePane(this.contentListener);
		this.mainPrefSizeCopy.width = width;
		this.mainPrefSizeCopy.height = height;
		this.mainMinSizeCopy.width = width;
		this.mainMinSizeCopy.height = height;
		this.mainMaxSizeCopy.width = width;
		this.mainMaxSizeCopy.height = height;
		this.scrollablePane.setPreferredSize(this.mainPrefSizeCopy);
		this.scrollablePane.setMinimumSize(this.mainMaxSizeCopy);
		this.scrollablePane.setMaximumSize(this.mainMinSizeCopy);
		if (this.scrollablePane != null) {
			this.helpContainer = createFormPanel();
			if (this.helpContainer != null) {
				this.helpContainer.setColumnSize(0, 8.0);
				this.helpContainer.setColumnSize(1, -1.0);
				this.helpContainer.setColumnSize(2, 8.0);
				this.helpContainer.setRowSize(0, 8.0);
				this.helpContainer.setRowSize(1, -1.0);
				this.helpContainer.setRowSize(2, 8.0);
				// "1," + 1 yields "1,1", the middle cell between the 8-sized border rows and
				// columns.
				this.helpTextPane = this.helpContainer.addTextPane((String) null, (String) null, "1," + 1, 0);
				this.helpTextPane.setContentType("text/html");
				this.helpTextPane.setPreferredSize(new Dimension(width - 16 - 40, height
						- 16));
				this.helpContainer.add(this.helpTextPane, "1," + 1);
				this.helpContainer.doLayout();
			}
		}
		if (this.helpTextPane != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs buildHelpPane to have run first, since it loads into helpTextPane. A missing page is
	 * skipped, and a read failure is only printed.
	 */
	public void loadHelpPage(String fileName) {
		try {
			URL url = getHelpUrl(fileName);
			if (url != null) {
				this.helpTextPane.setPage(url);
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	public boolean canShowHelp() {
		return true;
	}

	/** Shows the main panel alone. */
	public void showMainMode() {
		// A zero divider hides the split. pack() then sizes the frame to mainSize before centering
		// it over the parent.
		this.splitPane.setDividerSize(0);
		this.splitPane.setLeftComponent(this.mainPanel);
		this.splitPane.setRightComponent(null);
		this.mainPanel.setPreferredSize(this.mainSize);
		pack();
		setLocationRelativeTo(this.parentFrame);
		this.mode = BaseFrame.MODE_MAIN;
	}

	public void showContextMode() {
		this.splitPane.setDividerSize(0);
		this.splitPane.setLeftComponent(this.mainPanel);
		this.splitPane.setRightComponent(this.contextPanel);
		this.mainPanel.setPreferredSize(this.mainSize);
		this.contextPanel.setPreferredSize(this.contextSize);
		pack();
		this.contextPanel.canGoBack();
		setLocationRelativeTo(this.parentFrame);
		this.mode = BaseFrame.MODE_CONTEXT;
	}

	public void setContent(FormPanel panel) {
		this.mainPanel.setContent(panel);
		this.mainPanel.setPreferredSize(this.mainPrefSize);
		this.mainPanel.setMinimumSize(this.mainMinSize);
	}

	/**
	 * Uses helpContainer, which stays null until buildHelpPane has run.
	 */
	public void showHelpMode() {
		showContextPanel(BaseFrame.MODE_HELP, this.helpContainer);
	}

	/** Creates, but does not visualize, content and status bars. */
	private WindowPanel createWindowPanel(UiListener listener) {
		WindowPanel panel = new WindowPanel(this, listener);
		if (panel != null) {
			panel.setupLayout();
		}
		return panel;
	}

	/**
	 * Replaces the contents of the panel on the right, or adds contents if there
	 * was no previous panel. The width of the right panel should align with that of
	 * the panel held in the left one, though the panels contents differ.
	 */
	public void showContextPanel(int name, FormPanel panel) {
		// The context panel gets mainPrefSizeCopy as both preferred and minimum size. Mode is set
		// after showContextMode, so the given name (for example MODE_HELP) replaces MODE_CONTEXT.
		this.contextPanel.setContent(panel);
		this.contextPanel.setPreferredSize(this.mainPrefSizeCopy);
		this.contextPanel.setMinimumSize(this.mainPrefSizeCopy);
		this.contextPanel.invalidate();
		showContextMode();
		this.mode = name;
	}

	public void hideHelpMode() {
		this.contextPanel.clearContent();
		showMainMode();
	}

	/**
	 * Blocks until the modal dialog closes; true only when the user accepted it.
	 */
	public boolean showZipDialog(BaseFrame owner, String title, String message) {
		MessageDialog dialog = null;
		if ((dialog = new MessageDialog(null, owner, title, message)) != null) {
			dialog.showModal();
		}
		return (dialog != null && dialog.isAccepted()) ? true : false;
	}

	public boolean showFileDialog(BaseFrame owner, String title, String message) {
		WarningDialog dialog = null;
		if ((dialog = new WarningDialog(null, owner, title, message)) != null) {
			dialog.showModal();
		}
		return (dialog != null && dialog.isAccepted()) ? true : false;
	}

	public boolean showEditDialog(BaseFrame owner, String title, String message) {
		StandardDialog dialog = null;
		if ((dialog = new ErrorDialog(null, owner, title, message)) != null) {
			dialog.showModal();
		}
		return (dialog != null && dialog.isAccepted()) ? true : false;
	}

	/**
	 * Used for centering; a null parent centers the frame on the screen.
	 */
	private Frame parentFrame = null;
	private JSplitPane splitPane;
	private WindowPanel mainPanel = null;
	private WindowPanel contextPanel = null;
	ScrollablePane scrollablePane = null;
	FormPanel helpContainer = null;
	JTextPane helpTextPane = null;
	private static final long serialVersionUID = 1L;
}
