/*
 * Runs the modal New Project dialog. It closes the current project, gathers existing project names
 * from a ProjectManager, and asks for a name plus a customer ID or job type depending on settings,
 * and optionally a storage location; it then creates and opens the project. The next button, the
 * Enter key and Enter in the text fields all lead to createProject, while the Cancel button and
 * closing the window lead to cancel. The dialog is modal and shown inside the constructor, so
 * construction blocks until it is disposed. Finishing creation, closing the lab preferences dialog
 * and cancelling each open projectHandle.
 */
package com.torberel.client;

import com.torberel.client.network.Computer;
import com.torberel.client.network.ConnectionManager;
import com.torberel.client.network.RemoteLocation;
import com.torberel.client.projectionsales.ProjectionSales;
import com.torberel.client.registration.Registration;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import layout.TableLayout;

import org.w3c.dom.Document;

public class NewProjectDialog extends JPanel implements ActionListener, WindowListener , ProjectManager.RemoteProjectListener
{

    /**
     * Stays null when closeProject declines or the ProjectManager cannot be built, because the
     * constructor returns before creating it.
     */
    public JDialog dialog = null;

    private ImageMain mainWindow = null;

    /**
     * Set from the trimmed text of nameField in createProject and passed to LabChooserDialog or
     * ImageProject.createNewProject.
     */
    public String projectName = null;

    // List of existing project names
    private List existingProjects = null;

    // The name field
    private JTextField nameField = null;

    // The cust. id/phone field
    private JTextField customerIdField = null;

    // The job type box
    private JComboBox jobTypeBox = null;

    // The locations box if necessary
    private JComboBox locationBox = null;

    // Whether the dialog was cancelled
    private boolean cancelled = false;

    // the project locator
    private ProjectManager remoteProjectFinder = null;

    // the project handle to return
    private WaitGate projectHandle = new WaitGate();

    /**
     * Used when no ProjectManager exists yet: it builds one over the lab IDs and registers as its
     * listener before reading names, then shows the dialog and blocks until it closes.
     */
    public NewProjectDialog( ImageMain mainWindow)
    {
        this.mainWindow = mainWindow;

        // If the current project cannot be closed, nothing is built and no dialog appears.
        if( !this.mainWindow.closeProject())
        {
            return;
        }

        LabRegistry labReg = LabRegistry.getInstance();

        ArrayList labIds = new ArrayList();

        // Without current lab info, every lab ID known to the registry is searched; otherwise only
        // the current lab's ID is.
        if( labReg.lacksLabInfo())
        {
            labIds.addAll( LabRegistry.getInstance().getLabs().keySet() );
        }
        else
        {
            labIds.add( labReg.getLabInfo().getLabId() );
        }

		// An IOException here is printed, and the constructor returns without showing a dialog.
		try {
			remoteProjectFinder = new ProjectManager( labIds, true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		remoteProjectFinder.addListener(this);

        // get the list of existing projects
        synchronized( remoteProjectFinder)
        {
            // The list is read under the finder's lock, the same lock onProjectFound and
            // createProject take, so this read does not race with their refreshes.
            existingProjects = remoteProjectFinder.getNames();
        }

        // The third argument makes the dialog modal, so the setVisible call below blocks this
        // constructor until dispose is called.
        dialog = new JDialog( mainWindow, "New Project", true);

        dialog.addWindowListener( this);

        dialog.setResizable( false);

        // Build the dialog
        dialog.getContentPane().setLayout( new GridLayout( 1, 1, 0, 0));
        // The dialog field must be assigned before buildContent runs, because the panel builders
        // size the window through that field.
        dialog.getContentPane().add( buildContent( dialog));

        // Configure and Show
        dialog.setLocation( DialogUtils.getCenteredLocation( dialog,  this.mainWindow));

        // Only this constructor passes the dialog through DialogUtils.setupDialog.
        DialogUtils.setupDialog(dialog);      

        dialog.setVisible( true);
    }

    /**
     * Reuses a ProjectManager supplied by the caller instead of building one; the remaining steps
     * match the other constructor.
     */
    public NewProjectDialog( ImageMain mainWindow, ProjectManager remoteProjectFinder)
    {
        this.mainWindow = mainWindow;

        if( !this.mainWindow.closeProject())
        {
            return;
        }

        this.remoteProjectFinder = remoteProjectFinder;

        // Registering before the first getNames read means projects found later still refresh
        // existingProjects.
        this.remoteProjectFinder.addListener(this);

        // get the list of existing projects
        synchronized( remoteProjectFinder)
        {
            existingProjects = remoteProjectFinder.getNames();
        }

        dialog = new JDialog( mainWindow, "New Project", true);

        dialog.addWindowListener( this);

        dialog.setResizable( false);

        // Build the dialog
        dialog.getContentPane().setLayout( new GridLayout( 1, 1, 0, 0));
        dialog.getContentPane().add( buildContent( dialog));

        // Configure and Show
        dialog.setLocation( DialogUtils.getCenteredLocation( dialog,  this.mainWindow));
        dialog.setVisible( true);

    }

    /**
     * Called when the projects list changes
     *
     * @param location      the location
     * @param result        the result
     */
    public void onProjectFound( RemoteLocation location, int result)
    {
        // Sync the data
        synchronized( remoteProjectFinder)
        {
            // Ignores location and result and rereads the whole name list, so the duplicate check
            // in createProject also sees projects found after the dialog opened.
            existingProjects = remoteProjectFinder.getNames();
        }
    }


    // Build the dialog content
    private JPanel buildContent( JDialog dialog)
    {

        // Configure the enter key
        dialog.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW).put( KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, 0), "VK_ENTER");
        // Enter anywhere in the focused window runs createProject through submitProject, even when
        // a button or combo box has focus.
        dialog.getRootPane().getActionMap().put( "VK_ENTER", new AbstractAction()
        {
            public void actionPerformed( ActionEvent e)
            {
                NewProjectDialog.submitProject( NewProjectDialog.this);
            }
        });

        JPanel addedContent = null;

        List subscriptions = AppSettings.getRemoteLocations();

        // A non-empty list of remote locations adds the location row and enlarges the dialog to
        // fit it.
        boolean areWeOnANetwork = (subscriptions.size() == 0) ? false : true;

        double[][] contentMatrix;

        // With a network the rows are 1 for content, 3 for the location panel (75 px) and 5 for
        // the buttons (30 px). Without one, row 1 holds content and row 3 the buttons (40 px). The
        // 10 px rows between them are spacers.
        if( areWeOnANetwork)
        {
            // Build up the matrices
            double[] x = {10, TableLayout.FILL, 10};
            double[] y = {10, TableLayout.FILL, 10, 75, 10, 30, 10};

            contentMatrix = new double[][]{x, y};
        }
        else
        {
            // Build up the matrices
            double[] x = {10, TableLayout.FILL, 10};
            double[] y = {10, TableLayout.FILL, 10, 40, 10};

            contentMatrix = new double[][]{x, y};
        }

        // Advanced by 2 after each panel, so the next panel lands on the next content row and
        // skips the spacer.
        int yCursor = 1;

        int addedWidth = 0;

        int addedHeight = 0;

        // Create the container.
        JPanel cont = new JPanel( new TableLayout( contentMatrix));

        // Create the name panel
        if (Registration.isKnownPhotographer())
        {
            // A known photographer gets the job type panel; otherwise the customer ID panel is
            // used if enabled, else the plain name panel. Each builder sets a base dialog size,
            // and the extra width and height are applied only on a network.
            addedContent = buildJobTypePanel();
            addedHeight = 50;
        }
        else
        {
            if (AppSettings.isCustomerIdEnabled())
            {
                addedContent = buildCustomerPanel();
                addedWidth = 35;
                addedHeight = 55;
            }
            else
            {
                addedContent = buildNamePanel();
                addedHeight = 40;
            }
        }

        // Check if there are subscriptions and add the height
        if( com.torberel.utils.AppSettings.getRemoteLocations().size() != 0)
        {
            // Set the proper dialog  size
            Dimension dialogSize = dialog.getSize();

            // Example: the customer panel sets 435 x 235, so on a network the dialog becomes 470 x
            // 290 to fit the location row.
            dialog.setSize( dialogSize.width + addedWidth, dialogSize.height + addedHeight);
        }

        // Add the project creator
        cont.add( addedContent, 1 + "," + yCursor);
        yCursor += 2;

        // Build the Location panel if it exists.
        if( areWeOnANetwork)
        {
            double x[][] = {{15, TableLayout.FILL, 50}, {10, TableLayout.FILL, TableLayout.FILL, 10}};
            JPanel locMan = new JPanel( new TableLayout( x));
            locMan.add( new JLabel( "Create Project On:"), "1,1");

            // Get the available locatoins
            List remoteLocations = new ArrayList();

            // The local computer goes in first, so it is the combo box's initial selection ahead
            // of the subscribed locations.
            remoteLocations.add( AppSettings.localComputer);

            remoteLocations.addAll( subscriptions);

            // Build up the computers that the project could be stored on
            locationBox = new JComboBox( remoteLocations.toArray());

            locMan.add( locationBox, "1,2");

            cont.add( locMan, 1 + "," + yCursor);
            yCursor += 2;
        }

        // Create the Button
        double[][] XBUTTONS = {{10, TableLayout.FILL, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10}, {28}};

        JPanel buttons = new JPanel();
        // The FILL column pushes Cancel (column 2) and the next button (column 4) against the
        // right edge.
        buttons.setLayout( new TableLayout( XBUTTONS));

        // The label previews the path createProject will take: lab preference setup in sales mode
        // while unset, the lab chooser in trial mode, otherwise straight to adding images.
        String buttonString = "Add Images >";

        if( ImageMain.salesMode)
        {
            // Determine if sales should open a lab preferences
            if( !ProjectionSales.isLabPreferencesSet())
            {
                buttonString = "Setup Lab Preferences >";
            }
        }
        else if( mainWindow.isTrialMode())
        {
            buttonString = "Choose Lab >";
        }


        JButton button = new JButton( "Cancel");

        button.setActionCommand( "cancel");

        button.addActionListener( this);

        buttons.add( button, "2,0");


        JButton nextbutton = new JButton( buttonString);

        // actionPerformed matches these exact command strings, so renaming one disconnects its
        // button.
        nextbutton.setActionCommand( "next");

        nextbutton.addActionListener( this);

        buttons.add( nextbutton, "4,0");

        cont.add( buttons, 1 + "," + yCursor);
        // Done with Buttons

        yCursor += 2;


        return cont;

    }

    // Build the project name and customer id panel
    private JPanel buildCustomerPanel()
    {
        double margin = 15;

        // The name field sits in the 240 px column 1 and the customer ID field in the FILL column
        // 3, both on row 4 under their labels on row 3. The empty panel spanning columns 1 to 3 on
        // row 6 only takes up space.
        double[][] sizes = {{margin, 240, 15, TableLayout.FILL, margin},
                {margin - 5, 35, 25, TableLayout.PREFERRED, TableLayout.PREFERRED, 40, 28, margin}};

        // Add the row
        JPanel panel = new JPanel( new TableLayout( sizes));
        // Do stuff to build up the panel.
        panel.add( new JLabel( "<html><font size=+1><b>Create A New Project</b></font></html>"),
                "1,1");

        panel.add( new JLabel( "Choose a name for the project :"), "1,3");

        nameField = new JTextField();

        nameField.setToolTipText( "The name that the project will be called");

        // Enter in this field fires next, the same as clicking the next button.
        nameField.setActionCommand( "next");

        nameField.addActionListener( this);

        panel.add( nameField, "1,4");

        panel.add( new JLabel( "Cust. ID / Phone # :"), "3,3");

        customerIdField = new JTextField();

        customerIdField.setToolTipText( "The customer id or phone number:");

        customerIdField.setActionCommand( "next");

        customerIdField.addActionListener( this);

        panel.add( customerIdField, "3,4");

        double[][] finalSizeMat = {{TableLayout.FILL, 85, 10, 130}, {TableLayout.FILL}};

        panel.add( new JPanel( new TableLayout( finalSizeMat)), "1,6,3,6");

        // Base size that buildContent may enlarge on a network.
        dialog.setSize( 435, 235);


        return panel;
    }


     // Build the type of job panel
    private JPanel buildJobTypePanel()
    {
        double margin = 15;

        double[][] sizes = {{margin, 240, 15, TableLayout.FILL, margin}, {10, 35, 25, 22, 22, 40, 28, margin}};

        // Add the row
        JPanel panel = new JPanel( new TableLayout( sizes));
        // Do stuff to build up the panel.
        panel.add( new JLabel( "<html><font size=+1><b>Create A New Project</b></font></html>"),
                "1,1");

        panel.add( new JLabel( "Choose a name for the project :"), "1,3");

        nameField = new JTextField();

        nameField.setToolTipText( "The name that the project will be called");

        nameField.setActionCommand( "next");

        nameField.addActionListener( this);

        panel.add( nameField, "1,4");

        panel.add( new JLabel( "Job Type:"), "3,3");

        // The chosen entry's text is saved as the project's job type after creation.
        String[] jobTypes = { "Seniors", "Family", "Sports", "Dance", "Panoramas", "Underclass", "Other" };

        jobTypeBox = new JComboBox( jobTypes);

        panel.add( jobTypeBox, "3,4");

        double[][] finalSizeMat = {{TableLayout.FILL, 85, 10, 130}, {TableLayout.FILL}};

        panel.add( new JPanel( new TableLayout( finalSizeMat)), "1,6,3,6");

        dialog.setSize( 435, 235);


        return panel;
    }

    // Build the project name panel
    private JPanel buildNamePanel()
    {
        double margin = 15;

        // Spans such as 1,4,6,4 stretch the title, prompt and field across columns 1 to 6 of this
        // finer grid, giving the field 245 px (15+70+10+85+10+55).
        double[][] sizes = {{margin, 15, 70, 10, 85, 10, 55, 75, margin + 5},
                {margin - 5, 35, 25, 22, 22, 25, 3, 0, 10, 28, margin}};

        // Add the row
        JPanel panel = new JPanel( new TableLayout( sizes));
        // Do stuff to build up the panel.
        panel.add( new JLabel( "<html><font size=+1><b>Create A New Project</b></font></html>"),
                "1,1,6,1");

        panel.add( new JLabel( "Choose a name for the project :"), "1,3,7,3");

        nameField = new JTextField();

        nameField.setToolTipText( "Name the project will be called");

        nameField.setActionCommand( "next");

        nameField.addActionListener( this);

        panel.add( nameField, "1,4,6,4");

        // The name-only layout uses a narrower 360 x 245 base size.
        dialog.setSize( 360, 245);

        return panel;
    }

    // Validate and create the project
    private void createProject()
    {

        // Require that a valid name was specified
        synchronized( remoteProjectFinder)
        {
            // Holding the finder's lock stops onProjectFound from replacing existingProjects
            // between the empty check and the duplicate check.
            projectName = nameField.getText();
            // Trimming makes a name of only spaces count as empty, and makes a trailing space
            // irrelevant to the duplicate check.
            projectName = ( projectName == null) ? projectName : projectName.trim();

            if( projectName == null || projectName.equals( ""))
            {
                DialogUtils.showMessage( dialog,
                        "<html>" +
                                "Please enter a name for the new <p>" +
                                "project in the text field provided",
                        "Enter Name", 2);
                // Returning leaves the dialog open for another try, and projectHandle is not
                // opened.
                return;
            } // Null check

            // Duplicates are found by an exact equals match against the most recently refreshed
            // name list.
            if( existingProjects.contains( projectName))
            {
                DialogUtils.showMessage( dialog,
                        "<html>A project with this name already exists. <p>" +
                                "Please choose a different name.</p></html>",
                        "Already Exists!", 2);
                return;
            }
        } // Project List

        try
        {
            // Without a location box, meaning no remote locations, the project stays on the local
            // computer and the last location is not updated.
            Computer projectLocaion = AppSettings.localComputer;

            // Get the String name
            if( locationBox != null)
            {
                projectLocaion = (Computer)locationBox.getSelectedItem();
                // Check for available connection
                // Check to see if its local
                if( AppSettings.localComputer.equals( projectLocaion))
                {
                    // reconnect all computers
                    ConnectionManager.connect();
                }
                else
                {
                    // A remote choice must be reachable by name; otherwise an error is shown and
                    // the dialog stays open.
                    if( !ConnectionManager.isReachable( projectLocaion.getName()))
                    {
                        // Check for connection
                        String error = "<html>" + "Unable to find computer " +
                                projectLocaion.getName() + ". " + "<p>";

                        DialogUtils.showMessage( dialog,
                                error,
                                "Connect Error", 2);
                        return;
                    } // Location not found.
                }

                // Set the last project location
                AppSettings.setLastProjectLocation( projectLocaion);
            }

            // Find the current lab
            Lab currentLab = LabRegistry.getInstance().getLabInfo();

            // Taken from labPrefs.isLabChosen(). When true, the lab file is not loaded here and
            // the lab chooser branch below runs instead.
            boolean chooseLabAfterCreation = false ;

            if( ImageMain.salesMode)
            {
                // Determine if we should start up the lab prefs dialog
                if( !ProjectionSales.isLabPreferencesSet())
                {
                    // The New Project dialog is disposed before the preferences dialog opens, and
                    // the await blocks until that dialog signals completion.
                    dialog.dispose();

                    LabPreferencesDialog labPrefs = new LabPreferencesDialog( mainWindow);

                    labPrefs.getCompletion().await();

                    chooseLabAfterCreation = labPrefs.isLabChosen();

                    // Closing the preferences dialog ends the whole flow. The handle is opened
                    // without creating a project, and the preferences flag is not saved.
                    if( labPrefs.isClosed())
                    {
                        projectHandle.open();
                        return;
                    }

                    ProjectionSales.setLabPreferencesSet( true);

                    ProjectionSales.save();
                }

                if( !chooseLabAfterCreation)
                {
                    // Get the Proper Lab.
                    try
                    {
                        File preselectedLab = ProjectionSales.getLabFile();

                        // Falls back to 1.lab in the labs directory when no lab file is configured
                        // or the configured one is missing. If that file is missing too, the
                        // thrown Exception lands in the catch below.
                        if( preselectedLab == null ||
                                !preselectedLab.exists())
                        {
                            preselectedLab = new File( AppSettings.getLabsDir(),
                                    "1.lab");
                        }

                        if( !preselectedLab.exists())
                        {
                            throw new Exception();
                        }

                        Document doc = XmlUtils.parseXml( preselectedLab);
                        currentLab = new Lab( doc);
                    }
                    catch( Exception exceptionCaught)
                    {
                        // The failure is only reported: currentLab keeps the registry's lab and
                        // creation continues.
                        DialogUtils.showMessage( dialog,
                                "<html>An error was encountered while loading lab " +
                                        "<p>information, please try again later.",
                                "Error Loading Lab", 2);
                    }
                }
            } // Salesman mode

            Lab finalLab = currentLab;


            // Trial mode outside sales mode, or a deferred lab choice, hands projectName to
            // LabChooserDialog instead of creating the project here.
            if( ( !ImageMain.salesMode && mainWindow.isTrialMode()) || chooseLabAfterCreation)
            {
                // Needs to call the Lab dialog before the AddImages Dialog
                dialog.dispose();

                LabChooserDialog labDialog = new LabChooserDialog( mainWindow, 
                    projectName, ImageMain.salesMode);
                // Blocks until the lab chooser releases its lock handler, then opens
                // projectHandle.
                labDialog.getLockHandler().await();


                projectHandle.open();
            }
            else
            {
                // Check if a folder should be made
                if( projectLocaion instanceof RemoteLocation)
                {
                    // The share root is the root path under /Volumes on a Mac, and otherwise a UNC
                    // path built from the computer name and root path.
                    File networkIp = null ;

                    if( com.torberel.utils.AppSettings.isMac)
                    {
                    	networkIp = new File ( "/Volumes", projectLocaion.getRoot().getPath() ) ;
                    }
                    else
                    {
                    	networkIp = new File( "\\\\" + projectLocaion.getName(), 
                                              projectLocaion.getRoot().getPath());
                    }

                    File defaultProjectDir = com.torberel.utils.AppSettings.getProjectsDirectory();

                    String projectSuffix = ConnectionManager.toNetworkFile( defaultProjectDir).getPath() ;

                    // Together these three substrings drop the drive and the first folder of the
                    // local projects path. With a backslash separator, C:\Data\Shared\Projects
                    // becomes \Data\Shared\Projects, then Data\Shared\Projects, then
                    // \Shared\Projects. If no colon is found the path is kept whole; if the last
                    // step finds no separator, substring(-1) throws and the outer catch reports
                    // it.
                    projectSuffix = projectSuffix.substring( projectSuffix.indexOf( ":") + 1, projectSuffix.length() ) ;
                    
                    projectSuffix = projectSuffix.substring( projectSuffix.indexOf( File.separator ) + 1, projectSuffix.length() ) ;
                    
                    // Resolve each side of the server string
                    projectSuffix =
                    projectSuffix.substring( projectSuffix.indexOf( File.separator), projectSuffix.length());

                    // A missing folder prompts the user. Any answer but Yes returns with the
                    // dialog still open, and Yes leads to mkdirs followed by a recheck.
                    File newProjectDir = new File( networkIp, projectSuffix) ;

                    // Ask to add projects
                    if( !newProjectDir.exists() && JOptionPane.showOptionDialog( dialog,
                            "<html>The selected location currently is not a valid Acme Imaging " +
                                    "<p>directory. Would you like to make this location a Acme Imaging " +
                                    "<p>directory? <p>",
                            "Invalid Acme Imaging Directory", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.YES_OPTION)
                    {
                        return;
                    }
                    // Make one
                    newProjectDir.mkdirs();

                    // Check
                    if( !newProjectDir.exists())
                    {
                        JOptionPane.showMessageDialog( dialog,
                        "<html>The selected location could not be converted to a " +
                                "<p>Acme Imaging directory. Please make sure that the folder " +
                                "<p>has the appropriate share settings and try again. <p>",
                        "Invalid Acme Imaging Directory", JOptionPane.WARNING_MESSAGE);

                        return;
                    }
                }

                // The wait cursor covers creation and opening; both the success path and the catch
                // restore the default cursor.
                dialog.setCursor( new Cursor( Cursor.WAIT_CURSOR));
                // Set a handle on this Project
                final ImageProject project = ImageProject.createNewProject( projectName, finalLab);
                project.saveProjectAsync();

                // Add any initial groups
                String[] defaultGroups = com.torberel.utils.AppSettings.getDefaultGroups();
                if( defaultGroups != null)
                {
                    // Groups are created from the last configured name to the first.
                    for( int i = defaultGroups.length - 1; i >= 0; --i)
                    {
                        project.createGroup( defaultGroups[i] );
                    }
                }

                // Sets new project to current project
                String locked = mainWindow.openProject( project);

                // Only an empty string triggers the lock warning. Null or any other value passes
                // silently, and the flow continues either way.
                if( locked != null && locked.equals( ""))
                {
                    DialogUtils.showMessage( dialog,
                        "<html>We were unable to acquire a lock on the project. This is most " +
                                "<p>likely because the operating system does not support the type " +
                                "<p>of file lock we are trying to acquire. <p>" +
                                "<p>" +
                                "Before continuing, please make sure all open instances of this " +
                                "<p>project are closed (including on other computers if this computer " +
                                "<p>is being used as a server), as this can potentially corrupt the " +
                                "<p>project.",
                        "Unable to Lock Project",
                        2);
                }

                // The menu bar is reinstalled and the window revalidated so the newly opened
                // project shows up.
                mainWindow.installMenuBar();
                mainWindow.invalidate();
                mainWindow.validate();
                mainWindow.repaint();

                dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
                dialog.dispose();

                // Blocks until the add images step releases its gate, then opens projectHandle.
                new AddImagesDialog( mainWindow, project).getGate().await();

                projectHandle.open();
            }

            // Set the customer ID
            if( customerIdField != null)
            {
                // Customer ID and job type go into the prefs of whichever project mainWindow
                // reports as current after the branch above, and each is saved right away.
                String customerID = customerIdField.getText();
                if( customerID != null)
                {
                    CompositeSettings prefs = mainWindow.getCurrentProject().getPrefs();
                    prefs.setCustomerId( customerID);
                    prefs.save();
                }
            }

            // Set job type
            if( jobTypeBox != null)
            {
                CompositeSettings prefs = mainWindow.getCurrentProject().getPrefs();
                prefs.setJobType(jobTypeBox.getSelectedItem().toString());
                prefs.save();         	
            	
            }

        }
        catch( Exception ex)
        {
            // Any failure, including the substring case above, is printed and reported, and
            // projectHandle is not opened on this path.
            ex.printStackTrace(   );
            dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
            DialogUtils.showMessage( dialog,
                "<html>There was a problem creating the new project. <p>" +
                        "Please close and then open " + ImageMain.productName + " and then try <p>" +
                        "to add the project again. If this problem persists please <p>" +
                        "notify Acme Imaging of the issue.",
                "Problem creating project", 2);

        }
    }

    /**
     * Returns the gate that is opened when creation finishes, when the lab preferences dialog is
     * closed, or when the user cancels.
     */
    public WaitGate getProjectHandle()
    {
        return projectHandle ;
    }

    // Cancels the dialog
    private void cancel()
    {
        // Besides closing the dialog, cancelling locks the main UI and disables its pro components
        // before releasing waiters.
        cancelled = true;
        mainWindow.lockUi();
        mainWindow.disableProComponents();
        dialog.dispose();
        projectHandle.open();
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void actionPerformed( ActionEvent e)
    {
        // Determine where this came from.
        String actionCommand = e.getActionCommand();
        if( actionCommand == null)
        {
            return;
        }

        if( actionCommand.equals( "next"))
        {
            // createProject rereads and trims the field, so this value is overwritten there.
            projectName = nameField.getText();
            createProject();
        }
        else if( actionCommand.equals( "cancel"))
        {
            cancel();
        }
    }

    public void windowClosing( WindowEvent e)
    {
        // Closing from the title bar also goes through cancel, so waiters on projectHandle are
        // released.
        cancel();
    }

    public void windowIconified( WindowEvent e)
    {
    }

    public void windowDeiconified( WindowEvent e)
    {
    }

    public void windowOpened( WindowEvent e)
    {
    }

    public void windowDeactivated( WindowEvent e)
    {
    }

    public void windowActivated( WindowEvent e)
    {
    }

    public void windowClosed( WindowEvent e)
    {
    }

    /**
     * Static bridge used by the Enter key action bound in buildContent.
     */
    static void submitProject( final NewProjectDialog anNPD)
    {
        anNPD.createProject();
    }
}
