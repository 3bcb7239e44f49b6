package com.torberel.client.album.flush.prefs;

import com.torberel.core.ui.common.ActionMatcher;
import com.torberel.core.ui.common.LoginDialog;
import com.torberel.utils.HotKeyEventQueue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Object encapsulation of a GUI device to set lab mode privileges for the running
 * designer.
 */
public class LabOnlyLoginShortcut
{

    /**
     * Separable reference to the window associates for a call to <code>fireLabModeChanged
     * </code>.
     */
    private Preferences host = null;

    /**
     * The security model for computing login information.
     */
    private ActionMatcher loginSession = null;

    /**
     * Translation constructor. Installs the alpha-key that triggers this entry point.
     */
    public LabOnlyLoginShortcut(Preferences host)
    {
        this.host = host;
        // APP_NAME is a compile-time constant, so it is available here even though it is declared
        // further down.
        loginSession = new ActionMatcher(APP_NAME);
        // The shortcut is bound to the host's window, not to this object.
        installShortcut(host.getWindow());
    }

    /**
     * Installs the Ctrl+Shift+L shortcut that opens the lab-only login dialog.
     */
    public void installShortcut(final Window host)
    {
        // Define the login dialog shortcut entry point.
        AbstractAction act = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {

                // typed in the context of this window?
                if (host.isActive())
                {
                    // The matched state is captured before the dialog, so a lab-mode change is
                    // announced only when the login actually changed it.
                    boolean oldMode = loginSession.isMatched();
                    showLoginDialog();
                    if (oldMode != loginSession.isMatched())
                    {
                        // The qualified name is needed because the window parameter host shadows
                        // the Preferences field.
                        LabOnlyLoginShortcut.this.host.fireLabModeChanged();
                    }
                }
            }
        };

        // Force this program to pick it up ..
        HotKeyEventQueue.getInstance().getInputMap(host).put(
           KeyStroke.getKeyStroke(KeyEvent.VK_L,
             InputEvent.SHIFT_MASK + InputEvent.CTRL_MASK), "CHECK_LOGIN");
        // "CHECK_LOGIN" must be the same name used in the input map above. The masks are distinct
        // bits, so adding them equals OR-ing them into Ctrl+Shift.
        HotKeyEventQueue.getInstance().getActionMap(host).put(
          "CHECK_LOGIN", act);
    }

    /**
     * Shared login interrogator.
     */
    private void showLoginDialog()
    {
        // The dialog is given loginSession, which the caller re-reads for its matched state after
        // the dialog closes.
        new LoginDialog(host.getWindow(), "Lab-Only Login", loginSession).
          setVisible(true);
    }

    /**
     * Returns the current login session object.
     */
    public ActionMatcher getLoginSession()
    {
        return loginSession;
    }


    // app name for matching login data
    private static final String APP_NAME = "torberel";
}
