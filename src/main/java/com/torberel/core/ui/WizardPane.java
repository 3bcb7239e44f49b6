/*
 * Hosts one TabPanel page above a button bar in a frame and runs it as a wizard. Callers store the
 * page with setPage; setupPanes then builds the bar, lays out the page and installs both, and
 * tearDown releases them. These two methods also back validateMainPanel and validateContextPanel.
 * Button clicks reach WizardPaneListener, which moves the page forward or back, adjusts Back and
 * Next and passes each event on to the page. Progress calls other than getParentFrame go to
 * getProgressView.
 */
package com.torberel.core.ui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

import com.torberel.core.ui.common.ProgressView;

public class WizardPane extends BaseFrame implements ProgressView
{
    private static final long serialVersionUID = 0;

	static final String CANCEL_LABEL = "Cancel";
	/**
	 * Only NEXT_COMMAND and BACK_COMMAND move the page; the stop and make commands reach the page
	 * only through onAction.
	 */
	static final String STOP_COMMAND = "stop-target";
	static final String CREATE_LABEL = "Create";
	static final String MAKE_COMMAND = "make-target";
    static final String BACK_LABEL = "Back";
    static final String BACK_COMMAND = "back-wizard";
    static final String NEXT_LABEL = "Next";
    static final String NEXT_COMMAND = "next-wizard";
        
    /**
     * Passed to createFormPanel when the button bar is built.
     */
    private WizardPaneListener listener = null;
    private TabPanel page = null;
    private FormPanel buttonBar = null;
    private FormPanel mainPane = null;
    
    private JButton nextButton = null;
    private JButton backButton = null;
    private JButton createButton = null;
    private JButton cancelButton = null;
    
	public WizardPane()
	{
		super();
		init();
	}

    public WizardPane( String caption )
    {
        super( caption );
        init();
    }

    public WizardPane( String caption, String rsrcRef )
    {
        super( null, caption, rsrcRef );
        init();
    }
    
    public void init()
    {
    	// Must run before setupPanes, because the button bar is built with this listener and
    	// setupPanes writes into mainPane.
    	listener = new WizardPaneListener();
    	mainPane = createFormPanel( new WizardPaneListener() );
    }
    
    public void setPage( TabPanel value )
    {
    	page = value;
    }
    
    public boolean setupPanes()
    {
    	buttonBar = createButtonBar();
    	// activatePage lays out the page stored by setPage, so setPage has to be called first.
    	page = activatePage();
    	
    	if ((buttonBar == null) ||
    		(buttonBar == null))
    	{
    		buttonBar = null;
    		page = null;
    	}
    	else
    	{
    		mainPane.setRowSize( 0, -1 );
	    	mainPane.setColumnSize( 0, -1 );
	    	mainPane.setColumnSize( 1, -2 );
		
	    	mainPane.add( page, "0,0" );
	    	mainPane.add( buttonBar, "0,1" );

	    	setContent( mainPane );
    	}
    	
    	// Returns true only when both the bar and the page exist after setup.
    	if ((buttonBar == null) ||
        	(page== null))
    	{
    		return false;
    	}
    	else
    		return true;
    }
    
    public boolean tearDown()
    {
    	boolean result = true;
    	
    	// Button references are dropped first, so button methods such as showNext throw a
    	// NullPointerException if they are called after tearDown.
    	clearButtons();
    	
    	deactivatePage();
    	// After this, mainPane and page stay null until init and setPage run again.
    	mainPane.tearDownLayout();
    	mainPane = null;
    	
    	return result;
    }
    
    /**
     * Releases the page through tearDown and disposes of the frame.
     */
    public void close()
    {
    	tearDown();
    	dispose();
    }
    
    private TabPanel activatePage()
    {
    	page.setupLayout();
    	return page;
    }
    
    private void deactivatePage()
    {
    	// The result of isDone is ignored, and the page is released either way.
    	page.isDone();
    	page = null;
    }
    
    public boolean canRetreat()
    {
        // Going back is allowed only when the page and the button bar both agree; if either
        // refuses, it is blocked.
        if (page.canGoBack() &&
        	(buttonBar.canGoBack()))
        	return true;
        else
        	return false;
    }
    
    public boolean canAdvance()
    {
        // Uses the same rule for moving forward: the page and the bar must both agree.
        if (page.canGoForward() &&
            	(buttonBar.canGoForward()))
            	return true;
            else
            	return false;
    }
    
    private FormPanel createButtonBar()
    {
    	FormPanel paneBar = createFormPanel( listener );

		paneBar.setColumnSize( 0, FormPanel.margin );
		paneBar.setColumnSize( 1, 30 );
		paneBar.setColumnSize( 2, FormPanel.margin );
		
		paneBar.setRowSize( 0, FormPanel.margin );
		paneBar.setRowSize( 1, -2 );
		paneBar.setRowSize( 2, 0.4 );
		paneBar.setRowSize( 3, -2 );
		paneBar.setRowSize( 4, -1 );
		paneBar.setRowSize( 5, -2 );
		paneBar.setRowSize( 6, 0.4 );
		paneBar.setRowSize( 7, -2 );
		paneBar.setRowSize( 8, FormPanel.margin );

		backButton = paneBar.addButton( BACK_LABEL, BACK_COMMAND, "1,1", 4 );
		cancelButton = paneBar.addButton( CANCEL_LABEL, STOP_COMMAND, "3,1", 1 );
    	createButton = paneBar.addButton( CREATE_LABEL, MAKE_COMMAND, "5,1", 1 );
		nextButton = paneBar.addButton( NEXT_LABEL, NEXT_COMMAND, "7,1", 4 );
	    
	    // Back starts hidden and disabled, and the listener shows it once Next is pressed.
	    hideBack();
	    
	    return paneBar;
    }
    
    private void clearButtons()
    {
    	nextButton = null;
    	backButton = null;
    	createButton = null;
    	cancelButton = null;
    	buttonBar = null;
    }
    
    public void resetCancelButton()
    {
    	// Restores the default Cancel label and tooltip and makes the button visible and enabled
    	// again after hideCancel or disableCancel.
    	setCancelText( "Cancel", "Cancel" );
    }
    
    public void setCancelText( String newText, String newTooltip )
    {
    	cancelButton.setText( newText );
    	cancelButton.setToolTipText( newTooltip );
    	cancelButton.setEnabled( true );
    	cancelButton.setVisible( true );
    }

    public void disableCancel()
    {
    	cancelButton.setEnabled( false );
    }
    
    public void hideCancel()
    {
    	cancelButton.setEnabled( false );
    	cancelButton.setVisible( false );
    }
    
    public void showCreate()
    {
    	createButton.setEnabled( true );
    	createButton.setVisible( true );
    }

    public void setCreateTextEnabled( String newText, String newTooltip )
    {
    	createButton.setText( newText );
    	createButton.setToolTipText( newTooltip );
    	// invalidate marks the button for re-layout because the new text may need a different
    	// size; showCreate then enables and shows it.
    	createButton.invalidate();
    	
    	showCreate();
    }

    public void setCreateTextDisabled( String newText, String newTooltip )
    {
    	// Works like setCreateTextEnabled but leaves the button visible and disabled.
    	createButton.setText( newText );
    	createButton.setToolTipText( newTooltip );
    	createButton.setVisible( true );
    	createButton.setEnabled( false );
    }
    
    public void showCreateDisabled()
    {
    	createButton.setVisible( true );
    	createButton.setEnabled( false );
    }

    public void hideCreate()
    {
    	createButton.setEnabled( false );
    	createButton.setVisible( false );
    }
    
    public void showBack()
    {
    	backButton.setEnabled( true );
    	backButton.setVisible( true );
    }

    public void disableBack()
    {
    	backButton.setEnabled( false );
    }
    
    public void hideBack()
    {
    	backButton.setEnabled( false );
    	backButton.setVisible( false );
    }

    public void showNext( boolean focus )
    {
    	nextButton.setVisible( true );
    	nextButton.setEnabled( true );
    	
    	// The Back handler passes false, so focus stays where it was.
    	if (focus)
    		nextButton.requestFocusInWindow();
    }

    public void showNextDisabled()
    {
    	nextButton.setVisible( true );
    	nextButton.setEnabled( false );
    }
    
    public void hideNext()
    {
    	nextButton.setEnabled( false );
    	nextButton.setVisible( false );
    }
    
	protected void onAction( ActionEvent event )
	{
		// The on* handlers forward to the current page without a null check, so they need a page
		// set between setupPanes and tearDown.
		page.onAction( event );
	}
	
	protected void onChange( ChangeEvent event )
	{
		page.onChange( event );
	}
	
	protected void onDocumentChanged( DocumentEvent event )
	{
		page.onDocumentChanged( event );
	}
	
	protected void onDocumentInserted( DocumentEvent event )
	{
		page.onDocumentInserted( event );
	}
	
	protected void onDocumentRemoved( DocumentEvent event )
	{
		page.onDocumentRemoved( event );
	}
	
	protected void onFocusGained( FocusEvent event )
	{
		page.onFocusGained( event );
	}
	
	protected void onFocusLost( FocusEvent event )
	{
		page.onFocusLost( event );
	}

	protected boolean validateMainPanel()
	{
		// Validating the main panel builds the wizard, and validating the context panel tears it
		// down.
		return setupPanes();
	}

	protected boolean validateContextPanel()
	{
		return tearDown();
	}

	protected boolean canShowWindow()
	{
		return true;
	}

	protected boolean canHideWindow()
	{
		return true;
	}
    
	/**
	 * getParentFrame returns this frame itself.
	 */
	@Override
	public int getProgressValue()
	{
		return getProgressView().getProgressValue();
	}

	@Override
	public int getProgressMaximum()
	{
		return getProgressView().getProgressMaximum();
	}

	@Override
	public void startProgress( int maximum )
	{
		getProgressView().startProgress( maximum );
	}

	@Override
	public void updateProgress( int value )
	{
		getProgressView().updateProgress( value );
	}

	@Override
	public void clearStatus()
	{
		getProgressView().clearStatus();
	}

	@Override
	public void resetProgress()
	{
		getProgressView().resetProgress();
	}

	@Override
	public void showStatus( String message )
	{
		getProgressView().showStatus( message );
	}
	
	@Override
	public void setProgressText( String message )
	{
		getProgressView().setProgressText( message );
	}

	@Override
	public BaseFrame getParentFrame()
	{
		return this;
	}

	@Override
	public boolean isRunning()
	{
		return getProgressView().isRunning();
	}

	@Override
	public boolean updateRunning( boolean status )
	{
		return getProgressView().updateRunning( status );
	}

	@Override
	public void markRunning()
	{
		getProgressView().markRunning();
	}

	@Override
	public void markStopped()
	{
		// Resets progress before marking the view stopped, whereas markRunning only marks.
		getProgressView().resetProgress();
		getProgressView().markStopped();
	}
    
    /**
     * Handles window and UI events for the wizard; only window closing, actions and state changes
     * do work, and the other callbacks return at once.
     */
    class WizardPaneListener extends WindowAdapter implements UiListener
    {
    	public void windowOpened( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowClosing( WindowEvent ew )
    	{
    		// Closing the window releases the buttons, the page and the main pane through
    		// tearDown.
    		tearDown();
    	}

    	public void windowClosed( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowIconified( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowDeiconified( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowActivated( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowDeactivated( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowStateChanged( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowGainedFocus( WindowEvent ew )
    	{
    		return;
    	}

    	public void windowLostFocus( WindowEvent ew )
    	{
    		return;
    	}

    	public void actionPerformed( ActionEvent evt )
    	{
    		// The busy flag is held for the whole handling, so events raised while the page reacts
    		// are ignored rather than queued.
    		if (isEventBusy() == false)
    		{
    			eventBusy = true;
    			
	    		// Actions that arrive while the frame is hidden are dropped.
	    		if (isVisible())
	    		{
	            	if (NEXT_COMMAND.equals(evt.getActionCommand()))
	            	{
	        			// If selectNext returns true, Next is shown disabled; Back is shown after
	        			// any forward move.
	        			if (page.selectNext())
	        				showNextDisabled();
	
	        			showBack();
	            	}
	            	else
	            	if (BACK_COMMAND.equals(evt.getActionCommand()))
	            	{
	            	    // Mirrors Next: if selectPrevious returns true, Back is disabled, and Next
	            	    // is shown enabled without taking focus.
	            	    if (page.selectPrevious())
	            	        disableBack();
	            	    
	            	    showNext( false );
	            	}
	    			
	    			// Every action, whether it navigates or not, is passed on to the page after
	    			// the buttons are updated.
	    			onAction( evt );
	    		}
	    		eventBusy = false;
    		}
    	}
    	
    	public void stateChanged( ChangeEvent ec )
    	{
    		if (isEventBusy() == false)
    		{
    			eventBusy = true;
    			// Change events get the same busy guard but no visibility check.
    			onChange( ec );
    			eventBusy = false;
    		}
    	}

    	public void changedUpdate( DocumentEvent ed )
    	{
    		// The document and focus callbacks here do nothing, so this listener does not forward
    		// those events to the page.
    		return;
    	}
  
    	public void insertUpdate( DocumentEvent ed )
    	{
    		return;
    	}

    	public void removeUpdate( DocumentEvent ed )
    	{
    		return;
    	}
    	
    	public void focusGained( FocusEvent ef )
    	{
    		return;
    	}
    	
    	public void focusLost( FocusEvent ef )
    	{
    		return;
    	}
    }
}
