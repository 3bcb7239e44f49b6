/*
 * Presents the start-up dialog, where the user creates a new project, opens one from a
 * recent-projects list, or cancels into the main window. The constructor builds the dialog;
 * showDialog displays it. Create, cancel and a completed open each end by calling open on the
 * WaitGate returned by getSession. Opening runs on a SwingWorker and keeps the dialog in a loading
 * mode, tracked by the modal flag, during which closing the window is ignored. Each failure path
 * restores the cursor, busy state and mode so the user can try again.
 */
package com.torberel.client;

import com.torberel.client.network.Computer;
import com.torberel.client.network.ConnectionManager;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import layout.TableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;

public class WelcomePanel extends JPanel
    implements WindowListener, ActionListener
{

    public WelcomePanel(ImageMain mainFrame)
    {
        dialog = null;
        this.mainFrame = null;
        contentPane = null;
        projectList = null;
        projectSession = new WaitGate();
        modal = false;
        this.mainFrame = mainFrame;
        buildDialog();
    }

    protected void buildDialog()
    {
        // true makes the dialog modal, so showDialog blocks the caller until the dialog is hidden
        // or disposed.
        dialog = new JDialog(mainFrame, (new StringBuffer("Welcome To ")).append(ImageMain.productName).toString(), true);
        dialog.addWindowListener(this);
        // 0 is DO_NOTHING_ON_CLOSE, so the close button only reaches windowClosing, which decides
        // whether to cancel.
        dialog.setDefaultCloseOperation(0);
        buildContent();
        initHook();
        dialog.setResizable(true);
        // Sizing must come before computeCenteredLocation, which centers using the current size.
        // The dialog is taller when there are recent projects to list and slightly smaller in
        // compact mode.
        if (AppSettings.compactMode)
        {
            if (AppSettings.getRecentProjects().size() == 0)
            {
                dialog.setSize(420, 450);
            } else
            {
                dialog.setSize(450, 530);
            }
        } else
        if (AppSettings.getRecentProjects().size() == 0)
        {
            dialog.setSize(428, 455);
        } else
        {
            dialog.setSize(458, 535);
        }
        dialog.setLocation(computeCenteredLocation(dialog, mainFrame));
    }

    public void showDialog()
    {
        dialog.setVisible(true);
    }

    /**
     * Centers childComp on the whole screen using its current size and clamps negative coordinates
     * to 0. A 458x535 dialog on a 1280x800 screen gives x 411 and y 132 after truncation.
     */
    public static Point computeCenteredLocation(Component childComp, Component nextTo)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension compSize = childComp.getSize();
        int x = (int)(screenSize.getWidth() / 2D - compSize.getWidth() / 2D);
        int y = (int)(screenSize.getHeight() / 2D - compSize.getHeight() / 2D);
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        return new Point(x, y);
    }

    private void buildContent()
    {
        contentPane = dialog.getContentPane();
        projectList = new RecentProjectsList(mainFrame.getImporters());
        double size[][] = {
            {
                10D, -1D, 10D
            }, {
                10D, 100D, 20D, -1D, 10D
            }
        };
        contentPane.setLayout(new TableLayout(size));
        JPanel newProjectSelectionPanel;
        JButton newProjectButton;
        if (AppSettings.compactMode)
        {
            double sizes[][] = {
                {
                    5D, 0.5D, 200D, 0.5D
                }, {
                    5D, 29D, 0.5D, 28D, 0.5D
                }
            };
            newProjectSelectionPanel = new JPanel(new TableLayout(sizes));
        } else
        {
            double sizes[][] = {
                {
                    5D, 0.5D, 200D, 0.5D
                }, {
                    5D, 29D, 0.5D, 32D, 0.5D
                }
            };
            newProjectSelectionPanel = new JPanel(new TableLayout(sizes));
        }
        newProjectSelectionPanel.setBorder(new EtchedBorder());
        newProjectSelectionPanel.add(new JLabel("<html><font size=+1><b>Create A New Project"), "1,1,3,1");
        newProjectButton = new JButton("Create A New Project >");
        newProjectButton.setToolTipText("Create a new project and proceed to the add images screen");
        newProjectButton.addActionListener(this);
        newProjectButton.setActionCommand("create");
        if (projectList.hasProjects())
        {
            ComponentUtils.setFocusable(newProjectButton, false);
        }
        newProjectSelectionPanel.add(newProjectButton, "2,3");
        contentPane.add(newProjectSelectionPanel, "1,1");
        double openTableSize[][];
        JPanel openButtonsPanel;
        JButton cancelButton;
        JButton openButton;
        if (AppSettings.compactMode)
        {
            double sizes[][] = {
                {
                    5D, -1D, -2D, 5D, -2D, 
                    5D
                }, {
                    2D, 28D, -1D, 10D, 28D, 
                    5D
                }
            };
            openTableSize = (sizes);
        } else
        {
            double sizes[][] = {
                {
                    5D, -1D, 80D, 5D, 80D, 
                    5D
                }, {
                    2D, 28D, -1D, 10D, 31D, 
                    5D
                }
            };
            openTableSize = (sizes);
        }
        openButtonsPanel = new JPanel(new TableLayout(openTableSize));
        openButtonsPanel.setBorder(new EtchedBorder());
        openButtonsPanel.add(new JLabel("<html><font size=+1><b>Open A Project"), "1,1,4,1");
        openButtonsPanel.add(projectList, "1,2,4,2");
        // A double click on a row opens the selected project through the same path as the Open
        // button.
        projectList.getProjectTable().addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    openSelectedProject();
                }
            }
        });
        // Key code 10 is Enter. A binding in the table's focused input map takes precedence over
        // the table's default Enter handling, so Enter opens the selected project.
        projectList.getProjectTable().getInputMap().put(KeyStroke.getKeyStroke(10, 0), "ENTER");
        projectList.getProjectTable().getActionMap().put("ENTER", new AbstractAction() {

            public void actionPerformed(ActionEvent e)
            {
                openSelectedProject();
            }
        });
        cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText((new StringBuffer("Cancel the opening or creating of a project and proceed to the main screen of ")).append(ImageMain.productName).toString());
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        openButtonsPanel.add(cancelButton, "2,4");
        openButton = new JButton("Open");
        openButton.setToolTipText("Open the selected project in the list above");
        openButton.addActionListener(this);
        openButton.setActionCommand("open");
        openButtonsPanel.add(openButton, "4,4");
        // When projects exist, focus goes to the table with the lead on the first row, so Enter
        // can act on the list at once.
        if (projectList.hasProjects())
        {
            projectList.getProjectTable().grabFocus();
            projectList.getProjectTable().getSelectionModel().setLeadSelectionIndex(0);
        }
        contentPane.add(openButtonsPanel, "1,3");
    }

    /**
     * The welcome dialog is disposed first; this thread then waits on the new-project dialog's
     * handle before opening the session gate and disabling the pro components.
     */
    private void createNewProject()
    {
        dialog.dispose();
        (new NewProjectDialog(mainFrame, projectList.getStore())).getProjectHandle().await();
        projectSession.open();
        mainFrame.disableProComponents();
    }

    private void initHook()
    {
    }

    /**
     * The UI is locked and the pro components are disabled before the dialog closes and the
     * session gate opens.
     */
    public void cancel()
    {
        mainFrame.lockUi();
        mainFrame.disableProComponents();
        dialog.dispose();
        projectSession.open();
    }

    public WaitGate getSession()
    {
        return projectSession;
    }

    /**
     * Does nothing when the list is empty; otherwise the load runs on a SwingWorker so the
     * progress bar can update while the project opens.
     */
    public void openSelectedProject()
    {
        if (!projectList.hasProjects())
        {
            return;
        }
        (new DialogUtils.SwingWorker() {

            public Object construct()
            {
                ImageProject project = null;
                // Loading mode makes windowClosing ignore close requests until setModalMode(false)
                // runs on each exit path below. Cursor 3 is the wait cursor and Cursor 0 the
                // default.
                setModalMode(true);
                projectList.showProgress();
                DialogUtils.setBusy(contentPane, false);
                projectList.getProgressBar().setEnabled(true);
                dialog.setCursor(new Cursor(3));
                try
                {
                    Computer selectedComputer = projectList.getSelectedSource();
                    // With no selected source there is nothing to open: the UI is restored and the
                    // worker ends without a message.
                    if (selectedComputer == null)
                    {
                        projectList.hideProgress();
                        dialog.setCursor(new Cursor(0));
                        DialogUtils.setBusy(contentPane, true);
                        setModalMode(false);
                        return null;
                    }
                    // The local computer is connected to directly; any other computer must pass
                    // the reachability check, or an error is shown and nothing is opened.
                    if (selectedComputer.equals(AppSettings.localComputer))
                    {
                        ConnectionManager.connect();
                    } else
                    if (!ConnectionManager.isReachable(selectedComputer.getName()))
                    {
                        String message = (new StringBuffer("<html>Unable to find computer ")).append(selectedComputer.getName()).append(". <p>").toString();
                        projectList.hideProgress();
                        dialog.setCursor(new Cursor(0));
                        DialogUtils.setBusy(contentPane, true);
                        DialogUtils.showMessage(dialog, message, "Connect Error", 2);
                        setModalMode(false);
                        return null;
                    }
                    // The current computer is set only after the connection checks above pass,
                    // just before the project is opened.
                    AppSettings.setCurrentComputer(selectedComputer);
                    project = ProjectCache.getInstance().openProject(projectList.getSelectedFile(), projectList.getProgressBar(), true, mainFrame, false);
                }
                catch (ImageProject.HaltOpenProjectException e)
                {
                    // A halted open ends quietly: the cursor, busy state and mode are restored,
                    // but no message is shown.
                    dialog.setCursor(new Cursor(0));
                    DialogUtils.setBusy(contentPane, true);
                    setModalMode(false);
                    return null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    String message = (new StringBuffer("<html>There was an error loading your project. Please try <p>to load the project again. If the problem persists <p>please notify Acme Photo of the following error: <p><p>")).append(e.toString()).toString();
                    dialog.setCursor(new Cursor(0));
                    projectList.hideProgress();
                    DialogUtils.showMessage(dialog, message, "Error Loading Project", 0);
                    DialogUtils.setBusy(contentPane, true);
                    setModalMode(false);
                    return null;
                }
                try
                {
                    // An empty lock text means the lock could not be acquired; otherwise it names the machine holding it
                    String lockText = mainFrame.openProject(project);
                    // With an empty lock text the user is warned, but the open still goes on to
                    // complete below.
                    if (lockText != null && lockText.equals(""))
                    {
                        String errorMessage = "<html>We were unable to acquire a lock on the project. This is most <p>likely because the operating system does not support the type <p>of file lock we are trying to acquire. <p><p>Before continuing, please make sure all open instances of this <p>project are closed (including on other computers if this computer <p>is being used as a server), as this can potentially corrupt the <p>project.";
                        if (!DialogUtils.showMessageAndWait(dialog, errorMessage, "Unable to Lock Project", 2, true))
                        {
                            DialogUtils.showMessage(dialog, errorMessage, "Unable to Lock Project", 2);
                        }
                    } else
                    if (lockText != null)
                    {
                        // For a project locked elsewhere, its import queue is shut down, the
                        // message names the machine holding the lock, and the worker returns
                        // without opening it.
                        project.getImportQueue().shutdown();
                        String errorMessage = (new StringBuffer("<html>This project file is already in use on the <p>following machine: <center><p><p>")).append(lockText).append("</center><p><p>").append("In order to open the project, you need to close <p> ").append("the open instance first.<p>").toString();
                        dialog.setCursor(new Cursor(0));
                        projectList.hideProgress();
                        DialogUtils.showMessage(dialog, errorMessage, "Error Loading Project", 2);
                        DialogUtils.setBusy(contentPane, true);
                        setModalMode(false);
                        return null;
                    }
                    (new File(AppSettings.getProjectsDirectory().getPath(), projectList.getSelectedFile().getName())).setLastModified(System.currentTimeMillis());
                    // By this point the modification time of the same-named file in the projects
                    // directory has been set to now. The cursor resets, the dialog closes and the
                    // session gate opens.
                    dialog.setCursor(new Cursor(0));
                    dialog.dispose();
                    projectSession.open();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    String message = (new StringBuffer("<html>There was an error loading your project. Please try <p>to load the project again. If the problem persists <p>please notify Acme Photo of the following error: <p><p>")).append(e.toString()).toString();
                    dialog.setCursor(new Cursor(0));
                    projectList.hideProgress();
                    DialogUtils.showMessage(dialog, message, "Error Loading Project", 0);
                    DialogUtils.setBusy(contentPane, true);
                }
                // Reached both after success and after the second catch, so loading mode ends here
                // for both.
                setModalMode(false);
                return null;
            }
        }).start();
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if (command == null)
        {
            return;
        }
        if (command.equals("create"))
        {
            createNewProject();
        } else
        if (command.equals("cancel"))
        {
            cancel();
        } else
        if (command.equals("open"))
        {
            openSelectedProject();
        }
    }

    /**
     * Keeps the dialog's Swing modality and the modal flag in step; windowClosing reads the flag,
     * not the dialog.
     */
    protected void setModalMode(boolean isModal)
    {
        dialog.setModal(isModal);
        modal = isModal;
    }

    public void windowOpened(WindowEvent windowevent)
    {
    }

    /**
     * Outside a load, closing acts like Cancel and drops the dialog reference; during a load the
     * close request is ignored.
     */
    public void windowClosing(WindowEvent windowevent)
    {
        if (!modal)
        {
            cancel();
            dialog = null;
        }
    }

    public void windowClosed(WindowEvent windowevent)
    {
    }

    public void windowIconified(WindowEvent windowevent)
    {
    }

    public void windowDeiconified(WindowEvent windowevent)
    {
    }

    public void windowActivated(WindowEvent windowevent)
    {
    }

    public void windowDeactivated(WindowEvent windowevent)
    {
    }

    private JDialog dialog;
    private ImageMain mainFrame;
    private Container contentPane;
    private RecentProjectsList projectList;
    private WaitGate projectSession;
    private boolean modal;
}
