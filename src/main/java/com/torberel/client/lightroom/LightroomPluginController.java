/*
 * Turns actions and selections on the Lightroom preferences panel into changes on the Lightroom
 * prefs model and on disk. Install unzips the plugin archive into the plugin folder, writes the
 * settings file and starts the folder importer. Uninstall deletes the folder and stops the
 * importer. The lab and host choices store either the selected item or the empty-string sentinel
 * that means "prompt". After each handled action or selection the view is refreshed, so the
 * install button and radio buttons follow the new model and the new folder state.
 */
package com.torberel.client.lightroom;

import com.torberel.client.album.flush.prefs.PrefsController;
import com.torberel.client.album.flush.prefs.PrefsPanel;
import com.torberel.client.album.flush.prefs.XmlPreferences;
import com.torberel.client.network.Computer;
import com.torberel.core.importer.FolderImporter;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;
import com.torberel.utils.Lab;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipException;

import javax.swing.event.DocumentEvent;

public class
LightroomPluginController
    extends PrefsController
{

    //constants
    private static final String pluginSettingsSection = "PluginSettings";
    private static final String lpdsPathLabel = "LPDSPath";
    private static final String importFolderLabel = "ImportFolder";
    private static final String keyValueSeparator = "=";


    /**
     * The settings-file keys reuse the label strings, so each line reads like "LPDSPath=<absolute
     * path>".
     */
    private static final String lpdsPathKey = lpdsPathLabel;
    private static final String importFolderKey = importFolderLabel;

    //data
    private FolderImporter importer = null;

    public LightroomPluginController() { }

    /**
     * The importer is optional. When it is null, install and uninstall still change the plugin
     * folder but start or stop no watching.
     */
    public void
    setImporter(FolderImporter importer) { this.importer = importer; }

    @Override
    protected void
    handleAction(ActionEvent e)
    {
        //evaluate the action
        String command = e.getActionCommand();

        if (command != null)
        {
            //fetch the view and model
            XmlPreferences prefs = getModel();
            // The cast holds only while createView is the panel factory, since it returns a
            // LightroomPrefsPanel.
            LightroomPrefsPanel view = (LightroomPrefsPanel) getPanel();

            if (command.equals(LightroomPrefsPanel.installPluginCommand))
            {
                view.setCursor(new Cursor(Cursor.WAIT_CURSOR));

                try {

                    //create plugin folder, if necessary
                    File pluginFolder = LightroomPlugin.getInstance().getPluginFolder();
                    if ( !pluginFolder.exists() ) {
                        if (pluginFolder.mkdirs() == false) {
                            System.err.println("Unable to install Lightroom plugin! Could not create plugin folder: " + pluginFolder.getAbsolutePath());
                        }
                    }

                    //unzip plugin archive into the plugin folder
                    File pluginZip = LightroomPlugin.getInstance().getPluginZip();
                    FileUtils fUtils = new FileUtils();
                    // The null progress view runs the unzip with no progress display.
                    fUtils.unzip(pluginZip, pluginFolder, (ProgressView) null);

                    //create settings file
                    writeSettingsFile();

                    //start importer, if not running
                    if (importer != null) {
                        importer.startWatching();
                    }
                }
                catch (ZipException zipx) {
                    zipx.printStackTrace();
                    FileUtils.deleteRecursively(LightroomPlugin.getInstance().getPluginFolder());
                }
                catch (IOException iox) {
                    iox.printStackTrace();
                    FileUtils.deleteRecursively(LightroomPlugin.getInstance().getPluginFolder());
                }
                finally {
                    view.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

            } //end if install-plugin
            else if (command.equals(LightroomPrefsPanel.uninstallPluginCommand))
            {
                view.setCursor(new Cursor(Cursor.WAIT_CURSOR));

                try {

                    //delete plugin folder
                    File pluginFolder = LightroomPlugin.getInstance().getPluginFolder();
                    // Failure to delete is only logged. The importer is still stopped, and the
                    // button keeps showing uninstall because the folder still exists.
                    if ( !FileUtils.deleteRecursively(pluginFolder) ) {
                        System.err.println("Unable to uninstall Lightroom plugin! Could not delete plugin folder");
                    }

                    //stop importer, if running
                    if (importer != null) {
                        importer.stopWatching();
                    }
                }
                catch (SecurityException sx) {
                    sx.printStackTrace();
                }
                finally {
                    view.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }

            } //end if uninstall-plugin
            else if (command.equals(LightroomPrefsPanel.labChooseCommand))
            {
                // Stores the lab id from the combo box. A non-empty id tells the panel to use this
                // lab instead of prompting.
                prefs.setValue(LightroomPrefs.defaultLabIdKey, view.getSelectedLab().getId());
            } //end if lab-choose
            else if (command.equals(LightroomPrefsPanel.labPromptCommand))
            {
                // The empty string is the sentinel that refresh reads as prompt mode.
                prefs.setValue(LightroomPrefs.defaultLabIdKey, LightroomPrefs.emptyDefault);
            } //end if lab-prompt
            else if (command.equals(LightroomPrefsPanel.hostChooseCommand))
            {
                prefs.setValue(LightroomPrefs.defaultCreateHostNameKey, view.getSelectedHost().getName());
                // The host is stored as a name plus an absolute root path. The panel uses the pair
                // later to find the matching Computer.
                prefs.setValue(LightroomPrefs.defaultCreateHostPathKey, view.getSelectedHost().getRoot().getAbsolutePath());
            } //end if host-choose
            else if (command.equals(LightroomPrefsPanel.hostPromptCommand))
            {
                prefs.setValue(LightroomPrefs.defaultCreateHostNameKey, LightroomPrefs.emptyDefault);
                prefs.setValue(LightroomPrefs.defaultCreateHostPathKey, LightroomPrefs.emptyDefault);
            } //end if host-prompt

            //refresh view
            refresh();
        }
    }

    @Override
    protected void
    handleDocumentChange(DocumentEvent e)
    {
        //do not implement
    }

    @Override
    protected void
    handleItemChange(ItemEvent e)
    {
        // Acts only on SELECTED events. The DESELECTED event that a combo box also fires on a
        // change is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {

            //evaluate the component
            Component component = (Component) e.getSource();
            // The source is told apart by its component name, matched against the panel's
            // selection-name constants.
            String componentName = component.getName();

            if (componentName != null)
            {
                //fetch the model
                XmlPreferences prefs = getModel();

                if (componentName.equals(LightroomPrefsPanel.labSelectionName)) {
                    prefs.setValue(LightroomPrefs.defaultLabIdKey, ((Lab) e.getItem()).getId());
                }
                else if (componentName.equals(LightroomPrefsPanel.hostSelectionName)) {

                    Computer computer = (Computer) e.getItem();
                    prefs.setValue(LightroomPrefs.defaultCreateHostNameKey, computer.getName());
                    // This path stores getPath(), while the host-choose action stores
                    // getAbsolutePath(). The two are equal only when the root is already absolute.
                    prefs.setValue(LightroomPrefs.defaultCreateHostPathKey, computer.getRoot().getPath());
                }

                //refresh view
                refresh();
            }
        }
    }

    @Override
    protected XmlPreferences
    createModel()
    {
        return new LightroomPrefs();
    }

    @Override
    protected PrefsPanel
    createView(XmlPreferences prefs)
    {
        return new LightroomPrefsPanel(prefs);
    }

    /**
     * Ignores every argument and returns true.
     */
    @Override
    public boolean
    isReady(
        final boolean accountsAreValid,
        final boolean albumLayoutsAreValid,
        final boolean jobsAreValid,
        final boolean copyDirectiveIsValid,
        final boolean printerSpoolingIsValid)
    {
        //the Lightroom plugin is always ready
        return true;
    }

    //writes the LPDS path and import folder to the plugin's settings file
    private void
    writeSettingsFile()
        throws IOException
    {
        PrintWriter writer = null;
        try {

            // FileOutputStream truncates any existing settings file. It throws
            // FileNotFoundException, an IOException, when the file cannot be created, for example
            // when the plugin folder does not exist.
            writer = new PrintWriter(new FileOutputStream(LightroomPlugin.getInstance().getSettingsFile()));

            File lpdsFolder = AppSettings.getDataDir();
            File importFolder = AppSettings.getImportFolder();

            // PrintWriter does not throw on println. A write error shows only through checkError,
            // so only opening the file can raise the IOException.
            writer.println(lpdsPathKey + keyValueSeparator + lpdsFolder.getAbsolutePath());
            writer.println(importFolderKey + keyValueSeparator + importFolder.getAbsolutePath());

            writer.flush();
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
