package com.torberel.core.ui;

import com.torberel.core.ui.common.WarningDialog;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * creates and initializes StandardDialog for primary/secondary buttons
 */
public abstract class StandardDialog extends JDialog
{
	private static final long serialVersionUID = 1;
	public static final int RESULT_NONE = 0;
	public static final int RESULT_ACCEPTED = 1;
	public static final int RESULT_CANCELLED = 2;
	public static final int RESULT_CLOSED = 3;
	public static final int TYPE_OK_CANCEL = 0;
	public static final int TYPE_CLOSE = 1;
	public static final int TYPE_MODAL_OK_CANCEL = 2;
	public static final int TYPE_MODAL_CLOSE = 3;
	public static final int TYPE_MODAL_SAVE_CLOSE = 4;
	public static final int TYPE_PLAIN_CONTENT = 5;
	public static final int TYPE_PLAIN_CLOSE = 6;
	private static final String OK_LABEL = "OK";
	private static final String CANCEL_LABEL = "Cancel";
	private static final String CLOSE_LABEL = "Close";
	private static final String SAVE_LABEL = "Save";
	/**
	 * By default ok and save share FORE_ACTION, and cancel and close share BACK_ACTION. With
	 * unchanged commands, Save therefore matches okAction in actionPerformed and hides the dialog.
	 */
	private static final String BACK_ACTION = "back-action";
	private static final String FORE_ACTION = "fore-action";
	private final DialogThread dialogThread;
	protected int dialogType = TYPE_OK_CANCEL;
	protected BaseFrame owner;
	protected FormPanel contentPane;
	protected FormPanel buttonPane;
	protected DialogPaneListener paneListener;
	protected PaneEventHandler callback;
	private boolean shown;
	private boolean updating;
	private JButton primaryButton;
	private JButton secondaryButton;
	protected String cancelAction;
	protected String okAction;
	protected String closeAction;
	protected String saveAction;

	/**
	 * Stays RESULT_NONE until accept, cancel or close runs; actionPerformed only tests for
	 * RESULT_CLOSED.
	 */
	protected int result;

	public int getResult()
	{
		return result;
	}
	
	public boolean isAccepted()
	{
		return (result == RESULT_ACCEPTED);
	}
	
	protected void accept()
	{
		result = RESULT_ACCEPTED;
	}
	
	public boolean isCancelled()
	{
		return (result == RESULT_CANCELLED);
	}
	
	protected void cancel()
	{
		result = RESULT_CANCELLED;
	}
	
	protected boolean isClosed()
	{
		return (result == RESULT_CLOSED);
	}
	
	protected void close()
	{
		result = RESULT_CLOSED;
	}
	
	protected boolean isUpdating()
	{
		return updating;
	}

	protected boolean isShown()
	{
		return shown;
	}

	/**
	 * method applies to primary button
	 * @param okAction
	 */
	public void setOkAction(String okAction)
	{
		
		// Null is ignored. Before the button pane exists only the field changes, and
		// createButtonPane picks the value up later.
		if (okAction != null)
		{			
			this.okAction = okAction;
			if (primaryButton != null)
				primaryButton.setActionCommand(okAction);
		}
	}

	/**
	 * method applies to secondary button
	 * @param cancelAction
	 */
	public void setCancelAction(String cancelAction)
	{
		
		if (cancelAction != null)
		{			
			this.cancelAction = cancelAction;
			if (secondaryButton != null)
				secondaryButton.setActionCommand(cancelAction);
		}
	}

	/**
	 * method applies to secondary button
	 * @param closeAction
	 */
	public void setSecondaryAction(String closeAction)
	{
		if (closeAction != null)
		{			
			this.closeAction = closeAction;
			if (secondaryButton != null)
				secondaryButton.setActionCommand(closeAction);
		}
	}

	/**
	 * method applies to primary button
	 * @param closeAction
	 */
	public void setPrimaryAction(String closeAction)
	{
		
		// Writes saveAction, the field the primary button of the save/close type is built from, and
		// changes only the primary button's command.
		if (closeAction != null)
		{			
			this.saveAction = closeAction;
			if (primaryButton != null)
				primaryButton.setActionCommand(closeAction);
		}
	}

	/**
	 * abstract method to populate dialog content
	 * @param pane
	 */
	protected abstract void populatePane(FormPanel pane);

	/**
	 * called by dismiss() method
	 */
	protected abstract void layoutContent();

	/**
	 * to initialize some values
	 */
	protected void initialize()
	{
	}

	/**
	 * reacts to button actions
	 * @param evt
	 */
	protected void onAction(ActionEvent evt)
	{
	}

	/**
	 * reacts to value changes
	 * @param evt
	 */
	protected void onChange(ChangeEvent evt)
	{
	}

	/**
	 * constructor
	 * @param owner
	 * @param title
	 */
	public StandardDialog(JFrame owner, String title, int flagDiControllo)
	{
		// No BaseFrame owner or callback is kept; the flag is used as the dialog type.
		super(owner, title);
		this.dialogThread = new DialogThread();
		this.shown = false;
		this.updating = false;
		this.cancelAction = BACK_ACTION;
		this.okAction = FORE_ACTION;
		this.closeAction = BACK_ACTION;
		this.saveAction = FORE_ACTION;
		this.result = RESULT_NONE;
		this.configure((BaseFrame)null, (PaneEventHandler)null, flagDiControllo);
	}

	/**
	 * constructor
	 * @param owner
	 * @param title
	 */
	public StandardDialog(BaseFrame owner, String title)
	{
		// owner must not be null, because its eventHandler becomes the callback.
		super(owner, title);
		this.dialogThread = new DialogThread();
		this.shown = false;
		this.updating = false;
		this.cancelAction = BACK_ACTION;
		this.okAction = FORE_ACTION;
		this.closeAction = BACK_ACTION;
		this.saveAction = FORE_ACTION;
		this.result = RESULT_NONE;
		this.configure(owner, owner.paneHandler, 0);
	}

	/**
	 * constructor
	 * @param callback
	 * @param owner
	 * @param title
	 */
	public StandardDialog(PaneEventHandler callback, BaseFrame owner, String title)
	{
		super(owner, title);
		this.dialogThread = new DialogThread();
		this.shown = false;
		this.updating = false;
		this.cancelAction = BACK_ACTION;
		this.okAction = FORE_ACTION;
		this.closeAction = BACK_ACTION;
		this.saveAction = FORE_ACTION;
		this.result = RESULT_NONE;
		configure(owner, callback, 0);
	}

	public StandardDialog(PaneEventHandler callback, BaseFrame owner, String title, int dialogType)
	{
		super(owner, title);
		this.dialogThread = new DialogThread();
		this.shown = false;
		this.updating = false;
		this.cancelAction = BACK_ACTION;
		this.okAction = FORE_ACTION;
		this.closeAction = BACK_ACTION;
		this.saveAction = FORE_ACTION;
		this.result = RESULT_NONE;
		this.configure(owner, callback, dialogType);
	}

	/**
	 * configures the dialog
	 * @param owner
	 * @param callback
	 * @param dialogType
	 */
	private void configure(BaseFrame owner, PaneEventHandler callback, int dialogType)
	{
		this.owner = owner;
		this.callback = callback;
		paneListener = new DialogPaneListener();
		this.addWindowListener(paneListener);
		this.addWindowFocusListener(paneListener);
		this.addWindowStateListener(paneListener);
		dialogType = this.dialogType = dialogType;
		// Only the modal and plain types set modality; TYPE_OK_CANCEL and TYPE_CLOSE keep the
		// JDialog default.
		switch (dialogType)
		{
		default:
			break;

		case TYPE_MODAL_OK_CANCEL:
		case TYPE_MODAL_CLOSE:
		case TYPE_MODAL_SAVE_CLOSE:
			this.setModal(true);
			break;

		case TYPE_PLAIN_CONTENT:
		case TYPE_PLAIN_CLOSE:
			this.setModal(false);
			break;
		}
	}

	/**
	 * creates an untitled formpanel page 
	 * @return formpanel
	 */
	protected final FormPanel createPane()
	{
		return this.createPaneFor(paneListener, null, 0);
	}

	/**
	 * creates titled formpanel page 
	 * @param title
	 * @return formpanel
	 */
	protected final FormPanel createTitledPane(String title)
	{
		return this.createPaneFor(paneListener, title, 0);
	}

	/**
	 * creates titled formpanel page according to flags 
	 * @param title
	 * @return formpanel
	 */
	protected final FormPanel createTitledPaneOfType(String title, int flags)
	{
		return this.createPaneFor(paneListener, title, flags);
	}

	/**
	 * creates untitled formpanel page according to flags 
	 * @param flags
	 * @return formpanel
	 */
	protected final FormPanel createPaneOfType(int flags)
	{
		return this.createPaneFor(paneListener, null, flags);
	}

	/**
	 * creates formpanel page according to flags 
	 * @param listener
	 * @return pane
	 */
	protected final FormPanel createPaneFor(UiListener listener, String title, int flags)
	{
		FormPanel pane = new FormPanel(listener, title, flags);
		if (pane != null)
			pane.setupLayout();
		return pane;
	}

	/**
	 * @param listener
	 * @return formpanel
	 */
	protected FormPanel createDefaultPane(UiListener listener)
	{
		return this.createPaneFor(paneListener, null, 0);
	}

	protected void showCentered()
	{
		this.setLocationRelativeTo(this.getParent());
		this.setVisible(true);
	}

	/**
	 * hides the dialog
	 */
	public void hideDialog()
	{
		this.setVisible(false);
	}

	public final boolean prepareContent()
	{
		// While updating is true, the pane listener ignores events fired during the build.
		updating = true;
		// build the content only once
		if (!this.isShown())
		{
			// create and configure the standard dialog pane
			if (dialogType == TYPE_PLAIN_CONTENT)
			{
				// get the proper content pane
				contentPane = this.createContentPane();
				// custom content initialization
				this.populatePane(contentPane);
				// align the content pane
				FormPanel dialogPane = this.createPane();
				// initialize the pane
				dialogPane.setColumnSize(0, FormPanel.margin);
				dialogPane.setColumnSize(1, -1.0);
				dialogPane.setColumnSize(2, FormPanel.margin);
				dialogPane.setRowSize(0, FormPanel.margin);
				dialogPane.setRowSize(1, -1.0);
				dialogPane.setRowSize(2, FormPanel.margin);
				// and add it
				dialogPane.add(contentPane, "1,1");
				this.getContentPane().add(dialogPane);
			}
			else if (dialogType == TYPE_PLAIN_CLOSE)
			{
				// get the proper content pane
				contentPane = this.createContentPane();
				// custom content initialization
				this.populatePane(contentPane);
				// align the content pane
				FormPanel dialogPane = this.createPane();
				// initialize the pane
				dialogPane.setColumnSize(0, -1.0);
				dialogPane.setRowSize(0, -1.0);
				// and add it
				dialogPane.add(contentPane, "0,0");
				this.getContentPane().add(dialogPane);
			}
			else
			{
				// create the panes
				buttonPane = this.createButtonPane();
				contentPane = this.createContentPane();
				// custom content initialization (input)
				this.populatePane(contentPane);
				// align the panes
				FormPanel dialogPane = this.createPane();
				// initialize the pane
				dialogPane.setColumnSize(0, FormPanel.margin);
				dialogPane.setColumnSize(1, -1.0);
				dialogPane.setColumnSize(2, FormPanel.rowHeight);
				dialogPane.setColumnSize(3, -2.0);
				dialogPane.setColumnSize(4, FormPanel.margin);
				dialogPane.setRowSize(0, FormPanel.margin);
				dialogPane.setRowSize(1, -1.0);
				dialogPane.setRowSize(2, FormPanel.margin);
				// and add them
				dialogPane.add(contentPane, "1,1");
				dialogPane.add(buttonPane, "1,3");
				this.getContentPane().add(dialogPane);
			}
			this.pack();
			// shown stays true until dismiss, so later calls return at once without building
			// again.
			shown = true;
		}
		updating = false;
		return shown;
	}

	public final void dismiss()
	{
		// Blocks listener events while the dialog is hidden and layoutContent runs.
		updating = true;
		if (this.isShown())
		{
			//dialog condition must be changed on the edt
			if (SwingUtilities.isEventDispatchThread())
			{
				hideDialog();
				this.layoutContent();
			}
			else
			{
				// Exceptions from the EDT run are swallowed, and shown is still reset below.
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						final StandardDialog outer = StandardDialog.this;

						public void run()
						{
							outer.hideDialog();
							outer.layoutContent();
						}
					});
				}
				catch (InterruptedException evt)
				{
				}
				catch (InvocationTargetException evt)
				{
				}
			}
			shown = false;
		}
		updating = false;
	}

	/**
	 * when invoked, the dialog is shown from the calling thread
	 * and that thread is halted until the dialog loses the modal
	 * condition
	 * in the meanwhile the edt keeps on dispatching events
	 *  
	 * @return true if shown, false otherwise
	 */
	public final boolean showModal()
	{
		boolean shown = false;

		// On the EDT the dialog is built and shown directly; for modal types setVisible blocks
		// here until the dialog is hidden.
		if (SwingUtilities.isEventDispatchThread())
		{
			shown = (this.isShown() || this.prepareContent());
			if (shown)
				this.showCentered();
		}
		else
		{
			try
			{
				// Off the EDT the same steps run through invokeAndWait. DialogThread is only used
				// as a Runnable and is never started. The result is true whenever this call
				// returns normally.
				SwingUtilities.invokeAndWait(dialogThread);
				shown = true;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace(System.err);
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace(System.err);
			}
		}
		return shown;
	}

	/**
	 * hides the dialog
	 */
	public final void closeDialog()
	{
		this.hideDialog();
	}
	
	/**
	 * reinitializes the dialog contents
	 */
	public final void reinitialize()
	{
		// Events raised by a subclass's initialize are ignored by the pane listener.
		updating = true;
		this.initialize();
		updating = false;
	}

	/**
	 * implements a (custom function) that sets the dialog title
	 * @param title
	 */
	public void setDialogTitle(String title)
	{
		this.setTitle(title);
	}

	/**
	 * creates the content pane
	 * @return
	 */
	private final FormPanel createContentPane()
	{
		return this.createDefaultPane(paneListener);
	}

	/**
	 * creates the proper button pane for the current dialogType
	 * @return
	 */
	private final FormPanel createButtonPane()
	{
		// Types without a case here get an empty pane and no buttons. The buttons take the command
		// fields as they are at build time.
		FormPanel pane = this.createDefaultPane(paneListener);
		switch (dialogType)
		{
		default:
			break;

		case TYPE_CLOSE: // one centered button 'close'
			pane.setColumnSize(0, 0.5);
			pane.setColumnSize(1, -2.0);
			pane.setColumnSize(2, 0.5);
			pane.setRowSize(0, 0.5);
			pane.setRowSize(1, -2.0);
			pane.setRowSize(2, 0.5);
			// TYPE_CLOSE has only the secondary button, so setOkAction changes nothing on screen.
			secondaryButton = pane.addButton("Close", closeAction, "1,1", 0);
			break;

		case TYPE_OK_CANCEL:
		case TYPE_MODAL_OK_CANCEL: // two buttons: ok and cancel
			pane.setColumnSize(0, FormPanel.margin);
			pane.setColumnSize(1, -2.0);
			pane.setColumnSize(2, FormPanel.margin);
			pane.setRowSize(0, -1.0);
			pane.setRowSize(1, -2.0);
			pane.setRowSize(2, FormPanel.rowHeight);
			pane.setRowSize(3, -2.0);
			pane.setRowSize(4, -1.0);
			primaryButton = pane.addButton(OK_LABEL, okAction, "1,1", 0);
			secondaryButton = pane.addButton(CANCEL_LABEL, cancelAction, "3,1", 0);
			break;

		case TYPE_MODAL_CLOSE: // one centered button 'close'
			pane.setColumnSize(0, FormPanel.margin);
			pane.setColumnSize(1, -2.0);
			pane.setColumnSize(2, FormPanel.margin);
			pane.setRowSize(0, -1.0);
			pane.setRowSize(1, -2.0);
			pane.setRowSize(2, -1.0);
			secondaryButton = pane.addButton("Close", closeAction, "1,1", 0);
			break;

		case TYPE_MODAL_SAVE_CLOSE: // two buttons: save and close
			pane.setColumnSize(0, FormPanel.margin);
			pane.setColumnSize(1, -2.0);
			pane.setColumnSize(2, FormPanel.margin);
			pane.setRowSize(0, -1.0);
			pane.setRowSize(1, -2.0);
			pane.setRowSize(2, FormPanel.rowHeight);
			pane.setRowSize(3, -2.0);
			pane.setRowSize(4, -1.0);
			primaryButton = pane.addButton(SAVE_LABEL, saveAction, "1,1", 0);
			secondaryButton = pane.addButton(CLOSE_LABEL, closeAction, "3,1", 0);
			break;
		}
		return pane;
	}

	/**
	 * prepares and shows the dialog when run on the event dispatch thread
	 */
	private class DialogThread extends Thread
	{
		final StandardDialog outer = StandardDialog.this;

		public void run()
		{
			if (outer.isShown() || outer.prepareContent())
			{
				outer.showCentered();
			}
		}
	}

	protected boolean showInputDialog(BaseFrame owner, String title, String message)
	{
		com.torberel.core.ui.common.MessageDialog dlg;
		boolean ret = false;
		
		// Returns true only when the dialog's result is RESULT_ACCEPTED once showModal returns.
		dlg = new com.torberel.core.ui.common.MessageDialog(null, owner, title, message);
		if (dlg != null)
			dlg.showModal();
		if (dlg != null && dlg.isAccepted())
			ret = true;
		return ret;
	}
	
	protected boolean showMessageDialog(BaseFrame owner, String title, String message)
	{
		com.torberel.core.ui.common.WarningDialog dlg;
		boolean ret = false;
		
		dlg = new WarningDialog(null, owner, title, message);
		if (dlg != null)
			dlg.showModal();
		if (dlg != null && dlg.isAccepted())
			ret = true;
		return ret;
	}
	
	protected boolean showConfirmDialog(BaseFrame owner, String title, String message)
	{
		com.torberel.core.ui.common.ErrorDialog dlg;
		boolean ret = false;
		
		dlg = new com.torberel.core.ui.common.ErrorDialog(null, owner, title, message);
		if (dlg != null)
			dlg.showModal();
		if (dlg != null && dlg.isAccepted())
			ret = true;
		return ret;
	}
	
	/**
	 * manages layout events launched by dialog buttons
	 *
	 */
	public class DialogPaneListener
		extends WindowAdapter
		implements UiListener
	{
		final StandardDialog outer = StandardDialog.this;

		DialogPaneListener()
		{
		}

		public void windowOpened(WindowEvent evt)
		{
		}

		public void windowClosing(WindowEvent evt)
		{
			// Closing the window hides it, runs layoutContent and clears shown, so the next show
			// runs prepareContent again.
			outer.dismiss();
		}

		public void windowClosed(WindowEvent evt)
		{
		}

		public void windowIconified(WindowEvent evt)
		{
		}

		public void windowDeiconified(WindowEvent evt)
		{
		}

		public void windowActivated(WindowEvent evt)
		{
		}

		public void windowDeactivated(WindowEvent evt)
		{
		}

		public void windowStateChanged(WindowEvent evt)
		{
		}

		public void windowGainedFocus(WindowEvent evt)
		{
		}

		public void windowLostFocus(WindowEvent evt)
		{
		}

		public void actionPerformed(ActionEvent evt)
		{
			// updating prevents re-entry: events raised while onAction runs, or while content is
			// built, are dropped.
			if (!outer.isUpdating())
			{
				StandardDialog.setUpdating(outer, true);
				outer.onAction(evt);
				// If a subclass calls close() in onAction, the dialog stays open and the callback
				// is not reached. result is never reset here, so later presses behave the same
				// way.
				if (!outer.isClosed())
				{
					// Only the ok, cancel and close commands hide the dialog and reach the
					// callback; any other command is handled by onAction alone.
					if (okAction.equals(evt.getActionCommand()) || cancelAction.equals(evt.getActionCommand()) || closeAction.equals(evt.getActionCommand()))
					{
						outer.hideDialog();
						if (callback != null)
							callback.onAction(evt);
					}
				}
				StandardDialog.setUpdating(outer, false);
			}
		}

		public void changedUpdate(DocumentEvent evt)
		{
		}

		public void insertUpdate(DocumentEvent evt)
		{
		}

		public void removeUpdate(DocumentEvent evt)
		{
		}

		public void focusGained(FocusEvent evt)
		{
		}

		public void focusLost(FocusEvent evt)
		{
		}

		public void stateChanged(ChangeEvent evt)
		{
			if (!outer.isUpdating())
			{
				StandardDialog.setUpdating(outer, true);
				outer.onChange(evt);
				StandardDialog.setUpdating(outer, false);
			}
		}
	}

	static void setUpdating(StandardDialog gstandardDialog, boolean value)
	{
		gstandardDialog.updating = value;
	}

}
