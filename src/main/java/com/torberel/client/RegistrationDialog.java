/*
 * Runs the software registration flow away from the calling thread. A wait dialog covers a check
 * that the server can be reached, and an account dialog runs when no photographer id is stored. A
 * modal dialog then either offers additional components or goes straight to the payment and update
 * view. The dialog field holds the most recently built dialog, and the button commands act on it:
 * Close disposes it, the register button swaps to the payment view, Pay opens a registration page
 * in the browser, and the update button fetches the account's products, applies them and lists
 * them.
 */
package com.torberel.client;

import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.ui.WaitDialog;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.VersionUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.account.AccountDialog;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.ConnectionChecker;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import layout.TableLayout;

import com.torberel.imagealigner.ImageAligner;

public class RegistrationDialog implements ActionListener, WindowListener
{
	private static final int PHASE_ONE = 1;
	private static final int PHASE_TWO = 2;
	private static final int PHASE_THREE = 3;
	
	private int selectedIndex = -1;
	private JDialog dialog = null;
	private ImageMain mainWindow = null;
	
	private JPanel contentPanel = null;
	private JPanel registerPanel = null;
	private JPanel updatePanel = null;
	/**
	 * Parent for every dialog and message; a Dialog owner becomes the parent of new dialogs, and
	 * any other owner is cast to Frame.
	 */
	private Window owner = null;
	
	private boolean updateOnly = false;
	
	public RegistrationDialog( ImageMain mainWindow, boolean updateOnly )
	{
		this.updateOnly = updateOnly;
		this.mainWindow = mainWindow;
		this.owner = mainWindow;
		// The whole flow, modal dialogs included, runs on a new thread, so the constructor returns
		// at once.
		startBackgroundFlow();
	}

	public RegistrationDialog( ImageMain mainWindow, JDialog owner, boolean updateOnly )
	{
		this.updateOnly = updateOnly;
		this.mainWindow = mainWindow;
		this.owner = owner;
		startBackgroundFlow();
	}
	
	private void startBackgroundFlow()
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				startFlow( RegistrationDialog.this );
			}
		}).start();
	}
	
	/**
	 * Each step can end the flow: a cancelled connection check or an account dialog that does not
	 * complete returns before any registration view is shown.
	 */
	private void runRegistrationCheck()
	{
		WaitDialog waitDialog = showWaitDialog();
		
		// lets make sure we have internet access before running registration
		if( !checkInternetConnection( waitDialog ) )
		{
			waitDialog.dispose();
			return;
		}
		waitDialog.dispose();
		
		// make sure this computer has a registration before continuing
		if( !ensureRegistrationUpdated() )
		{
			return;
		}
		
		// launch the appropriate UI dialog
		
		if( owner instanceof Dialog )
		{
			dialog = new JDialog( (Dialog)owner, "Software Registration", true );
		}
		else
		{
			dialog = new JDialog( (Frame)owner, "Software Registration", true );	
		}
		
		// updateOnly opens the payment view directly; otherwise the prompt comes first, and its
		// register button leads to that same payment view.
		if( updateOnly )
		{
			
			showOnlinePayment();
		}
		else
		{
			showAdditionalComponents();
		}
	}

	private WaitDialog showWaitDialog()
	{
		// show the wait dialog while the internet connection is tested
		WaitDialog waitDialog = new WaitDialog( mainWindow, "Please Wait..", "Testing Internet Connection...", IconLoader.load("hourglass.gif"), false );
		waitDialog.setVisible( true );
		return waitDialog;
	}
	
	public void showAdditionalComponents()
	{
		double s = TableLayout.PREFERRED;
		// The two .5 columns share the spare width, so Close in column 2 and the register button
		// in column 4 sit centred, 15 pixels apart; rows 1, 3 and 5 hold the title, text and
		// buttons, and the labels span columns 1 to 5.
		double[][] cellArea = { {10, .5, s, 15, s, .5, 10}, {10, s, 25, s, 25, s, 10} };
	
		if( owner instanceof Dialog )
		{
			dialog = new JDialog( (Dialog)owner, "Software Registration", true );
		}
		else
		{
			dialog = new JDialog( (Frame)owner, "Software Registration", true );	
		}
		Container cont = dialog.getContentPane();
		cont.setLayout( new TableLayout( cellArea ) );
		String text;
		// Only the body text depends on the edition; the title label is the same in both branches.
		if( !ImageMain.projectionEdition )
		{
			text = "<html>If you would like to register additional pay components, <p>including the Composite Designer and the Album Builder tool, <p>please press the registration button below.";
			cont.add( new JLabel( "<html><font size=5>Register Additional Components?", JLabel.CENTER ), "1,1,5,1" );
			cont.add( new JLabel( text ), "1,3,5,3" );
		}
		else
		{
			text = "<html>If you would like to register the Projection Sales Tool, <p>please press the registration button below.";
			cont.add( new JLabel( "<html><font size=5>Register Additional Components?", JLabel.CENTER ), "1,1,5,1" );
			cont.add( new JLabel( text ), "1,3,5,3" );
		}

		JButton addi = new JButton( "Register Additional Components" );
		addi.addActionListener( this );
		addi.setActionCommand( "registeradditionalcomponents" );
		cont.add( addi, "4,5" );

		JButton cancel = new JButton( "Close" );
		cancel.addActionListener( this );
		cancel.setActionCommand( "cancel" );
		cont.add( cancel, "2,5" );

		dialog.pack();
		dialog.setResizable( false );
		dialog.setLocation( DialogUtils.getLocationRelativeTo( dialog, owner ) );
		dialog.addWindowListener( this );
		// The dialog is modal, so this call blocks the calling thread until the dialog is closed
		// or disposed.
		dialog.setVisible( true );
	}
	
	public void showOnlinePayment()
	{
		double s = TableLayout.PREFERRED;
		// Rows 1, 3, 5, 7 and 9 hold the title, the step-one text, the Pay button, the step-two
		// text and the update button; the .5 columns on either side centre column 2.
		double[][] cellArea = { {10, .5, s, .5, 10}, {10, s, 25, s, 10, s, 15, s, 10, s, 15} };
	
		if( owner instanceof Dialog )
		{
			dialog = new JDialog( (Dialog)owner, "Software Registration", true );
		}
		else
		{
			dialog = new JDialog( (Frame)owner, "Software Registration", true );	
		}
		Container cont = dialog.getContentPane();
		cont.setLayout( new TableLayout( cellArea ) );
		
		cont.add( new JLabel( "<html><font size=5>Register Additional Components", JLabel.CENTER ), "1,1,3,1" );
		
		cont.add( new JLabel( "<html>1) To pay for additional components, proceed to the Northwind Imaging payment <p> &nbsp;&nbsp;&nbsp;&nbsp; website by clicking here:" ), "1,3,3,3" );
		
		double[][] tinyTableCellArea = { {.5, s, .5}, {s} };
		JPanel panel = new JPanel( new TableLayout( tinyTableCellArea ) );
		JButton pay = new JButton( "Pay Here" );
		pay.addActionListener( this );
		pay.setActionCommand( "registeronline" );
		panel.add( pay, "1,0" );
		cont.add( panel, "2,5" );
		
		cont.add( new JLabel( "<html>2) To update your registered components on this computer click here:" ), "1,7,3,7" );
		
		JButton update = new JButton( "Update The Registration On This Computer" );
		update.addActionListener( this );
		update.setActionCommand( "updatethiscomputer" );
		cont.add( update, "2,9" );
		
		dialog.pack();
		dialog.setResizable( false );
		dialog.setLocation( DialogUtils.getLocationRelativeTo( dialog, owner ) );
		dialog.addWindowListener( this );
		dialog.setVisible( true );
	}
	
	/**
	 * Returns true at once when a photographer id is stored. With an empty id it starts the
	 * account dialog's process and returns true only if that dialog reports completion, after a
	 * success message; a false result ends the flow in runRegistrationCheck.
	 */
	public boolean ensureRegistrationUpdated()
	{
		boolean ret = true;
		if( "".equals( Registration.getPhotographerId() ) )
		{
			AccountDialog ad = new AccountDialog( mainWindow );
			ad.getProcess().start();
			if( ad.isCompleted() )
			{
				JOptionPane.showMessageDialog( owner, "<html>The registration on this computer has <p>been updated successfully.", "Success", JOptionPane.INFORMATION_MESSAGE );
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			ret = true;
		}
		return ret;
	}

	private void closeDialog()
	{
		// Shared by the Close button and windowClosing; in online mode the dialog is closed
		// through ConnectionChecker instead of a plain dispose.
		if( com.torberel.utils.AppSettings.isOnlineMode )
			ConnectionChecker.closeSafely( dialog );
		else
			dialog.dispose();
	}

	private void openRegistrationPage( boolean addComponents )
	{
		// The wait cursor covers building the URL and launching the browser, and it is reset once
		// BrowserLauncher.open returns.
		dialog.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		String edition = null;
		// The cis flag is tested first, so it wins if both edition flags are set; the chosen value
		// begins the query string.
		if( ImageMain.cisEdition )
		{
			edition = "?app=cis";
		}
		else if( ImageMain.projectionEdition )
		{
			edition = "?app=proj_sales";
		}
		else
		{
			edition = "?app=dslp";
		}
		
		// For a cis edition in online mode with no current lab and templates enabled, this gives
		// ?app=cis&action=reg&u= then the id, &p= then the password, &lid= left empty, &m=1 and
		// &ver= then the formatted version; with templates disabled, &show_tmp=false is added at
		// the end.
		String params = edition
							+ "&action=reg&u=" 
							+ Registration.getPhotographerId()
							+ "&p="
							+ WebAlbumPreferences.getPw()
							+ "&lid="
							+ ( mainWindow.getCurrentLab() == null ? "" : mainWindow.getCurrentLab().getLabId() )
							+ "&m=" 
							+ ( com.torberel.utils.AppSettings.isOnlineMode ? "1" : "2" )
							+ "&ver="
							+ VersionUtils.format( ImageMain.fullVersion )
							+ ( ImageMain.templatesEnabled ? "" : "&show_tmp=false" );
		
		String url = null;
		// webRegistration chooses which page path under the server URL receives the same query.
		if( ImageMain.webRegistration )
		{
			url = new StringBuffer( WebAlbumConfig.serverUrl + "registration/index.php" ).append( params ).toString();
		}
		else
		{
			url = new StringBuffer( WebAlbumConfig.serverUrl + "northwind/utils/rd.php" ).append( params ).toString();
		}
			
		BrowserLauncher.open( url );
		
		dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );		
	}

	private void showConnectionError( String error )
	{
		// The error text is placed last, after the request to report it.
		String msg = new StringBuffer( "<html>There was a problem connecting to the Northwind Imaging <p>" )
							.append( "server. Please wait a few seconds and try again. If<p>" )
							.append( "this problem persists please report the follow error <p>" )
							.append( "to Northwind Imaging:<p><p>" )
							.append( error )
							.toString();
		DialogUtils.showMessage( dialog, msg, "Connection Error", JOptionPane.ERROR_MESSAGE );
	}

	/**
	 * Checks reachability again each time the user presses OK and keeps looping while the server
	 * is unreachable and the parent dialog is visible. Returns false only when Cancel is chosen,
	 * which also hides the parent; in every other case, including the parent being hidden before a
	 * connection is found, it returns true.
	 */
	public boolean checkInternetConnection( JDialog parentDialog )
	{
		boolean ret = ConnectionChecker.isReachable( WebAlbumConfig.serverUrl );
		boolean cancel = false;
		
		while( !ret && parentDialog.isVisible() )
		{
			String msg =  "<html>Please make sure you are connected to the Internet and then<p>press \"OK\".<p><p>If you feel that you have received this message in error please <p>check to see if your firewall is blocking the connection, then <p>restart the program.<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such <p>as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  <p>firewall by going to Control Panel -> Network Connections -> <p>Properties -> Advanced, then uncheck the firewall button.";
			String[] options = {"Cancel", "OK"};
			int r = JOptionPane.showOptionDialog( parentDialog, msg, "Unable to Connect to the Internet", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1] );
			// the first option is "Cancel"
			if( r == 0 )
			{
				cancel = true;
				ret = true;
				parentDialog.setVisible( false );
				break;
			}
			ret = ConnectionChecker.isReachable( WebAlbumConfig.serverUrl );
		}
		
		return cancel ? false : true;
	}
	
	public void actionPerformed( ActionEvent ev )
	{
		String actionCommand = ev.getActionCommand();
		// Commands without text are ignored; the others are matched against the strings set on
		// each button.
		if( actionCommand == null ) return;
		
		if( actionCommand.equals( "cancel" ) )
		{
			closeDialog();
		}
		else if( actionCommand.equals( "registeradditionalcomponents" ) )
		{
			// Runs on the event thread, so the modal payment view opened here holds this handler
			// until that view is closed.
			dialog.dispose();
			showOnlinePayment();
		}
		else if( actionCommand.equals( "registeronline" ) )
		{
			openRegistrationPage( false );
		}
		else if( actionCommand.equals( "updatethiscomputer" ) )
		{
			updateRegistration();
		}
	}

	/**
	 * On a fetch failure the wait dialog is closed, the error is shown and the current dialog
	 * stays open for another try; otherwise the fetched products are applied before the five
	 * component names are checked.
	 */
	private void updateRegistration()
	{
		WaitDialog waitDialog = showWaitDialog();		

		String id = Registration.getPhotographerId();
		ArrayList products = null;
		boolean doContinue = true;
		try
		{
			products = WebAlbumConfig.fetchAccountItems( id );
		}
		catch( IOException fetchError )
		{
			fetchError.printStackTrace();
			waitDialog.dispose();
			showConnectionError( fetchError.toString() );
			doContinue = false;
		}
		
		if( !doContinue ) 
		{
			waitDialog.dispose();
			return;
		}
		
		waitDialog.dispose();
		
		Registration.applyRegisteredComponents( products );
		
		boolean hasTemplateDesigner = Registration.isRegistered( "LP Template Designer" );
		boolean hasAlbumBuilder = Registration.isRegistered( "LP Album Designer" );
		boolean hasProduction = Registration.isRegistered( "LP Production Studio" );
		boolean hasProjection = Registration.isRegistered( "LP Projection Studio" );
		boolean hasImageAligner = Registration.isRegistered("LP Image Aligner");
		
		boolean hasComponents = ( hasProduction 
								   || hasProjection 
                                   || hasTemplateDesigner 
		                           || hasAlbumBuilder 
		                           || hasImageAligner );

		boolean restartRequired = false;
		
		// When the image aligner is registered, its license is fetched; the result is only logged
		// and changes neither the message nor the flow.
		if(hasImageAligner){						
		System.err.println("Now IA is registered, we need to bring the L file");
			boolean success = ImageAligner.fetchLicense();	
			System.err.println("The L file was successful +" + success);
		}
		
		
		
		String msg = null;
		if( hasComponents )
		{
			msg = "<html>Your account has the following products registered:<br><br>";
			msg += "<b>";
			if( hasProduction )
			{
				msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Production Studio<br>";
			}
			if( hasProjection )
			{
				msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Projection Tool<br>";
			}
			if( hasTemplateDesigner )
			{
				msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Composite Designer<br>";
			}
			if( hasAlbumBuilder )
			{
				msg += "&nbsp;&nbsp;&nbsp;&nbsp;- Album Builder<br>";
			}
			
			if( hasImageAligner ){
				
			
				msg += "&nbsp;&nbsp;&nbsp;&nbsp;- LP Image Aligner<br>";
			}
			msg += "</b>";
			
			// The restart note is added only for a registered projection component, and only when
			// web registration is on and noRestartNeeded is off.
			if( hasProjection ) 
			{
				if( ImageMain.webRegistration && !ImageMain.noRestartNeeded )
				{
					msg += "<br>In order for these changes to take effect, you will need<br>to restart the program"; 
				}
			}
		}
		else
		{
			msg = "<html>Your registration shows that you have not <br>purchased any pay components.";
		}
		JOptionPane.showMessageDialog( dialog, msg, "Registration Updated", JOptionPane.INFORMATION_MESSAGE );
		// The dialog closes only when at least one component was found; with none, it stays open
		// after the message. A lone LP Album Designer registration, for example, lists Album
		// Builder, adds no restart note and closes the dialog.
		if( hasComponents )
		{
			dialog.dispose();
		}
	}

	public void windowClosing(java.awt.event.WindowEvent ev)
	{
		closeDialog();
	}
	
	public void windowIconified(java.awt.event.WindowEvent ev)
	{

	}
	
	public void windowDeiconified(java.awt.event.WindowEvent ev)
	{

	}
	
	public void windowOpened(java.awt.event.WindowEvent ev)
	{

	}
	
	public void windowDeactivated(java.awt.event.WindowEvent ev)
	{

	}
	
	public void windowActivated(java.awt.event.WindowEvent ev)
	{

	}
	
	public void windowClosed(java.awt.event.WindowEvent ev)
	{

	}
	
	// STATIC CALLS
	
	static void startFlow( RegistrationDialog parent )
	{
		// Entry point for the thread started by the constructors; the whole check and its dialogs
		// run on that thread.
		parent.runRegistrationCheck();
	}
}
