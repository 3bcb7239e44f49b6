/*
 * Finishes an update after the main program has exited. It parses a command and shows a
 * non-blocking wait dialog. After a five-second pause it renames every file in the working
 * directory whose name ends in "_tmp" to the name without that suffix, falling back to a copy when
 * a rename fails. On Mac it also reads a version from torberel.jar.log, asks a server for a
 * replacement jar URL, downloads that jar and swaps it in for torberel.jar, keeping the old jar as
 * torberel.jar.tmp until the swap succeeds. Finally it disposes the dialog, optionally relaunches
 * the given executable, and exits the JVM.
 */
package com.torberel.win_updater;

import com.torberel.utils.SystemResources;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Cleanup extends JFrame
{
	/**
	 * Static frame used as the invisible parent of the wait dialog and of the error prompt.
	 */
	public static Cleanup cleanup				= null;

	private static final String UPDATE_COMMAND_CLEANUP_RESTART	= "cleanup_and_restart";
	private static final String UPDATE_COMMAND_RESTART_ONLY		= "restart_only";
	private static final String UPDATE_COMMAND_CLEANUP_ONLY		= "cleanup_only";

	/**
	 * Base query URL; getTorbeRelJarURL appends the version read from the log file.
	 */
	private static final String TORBEREL_JAR_URL_PATH	= "http://updates.example/updates/win_updater_log.php?version=";

	public static void main(String[] args)
	{
		// args[0] = command (cleanup_and_restart, restart_only, cleanup_only)
		// args[1] = location of the executable to restart
		String command	= "";
		String exeLocation	= "";
		// Any argument count other than two falls back to cleanup only, with exeLocation left
		// empty, so no restart is attempted.
		if(args.length != 2)
		{
		    command		= UPDATE_COMMAND_CLEANUP_ONLY;
		}
		else
		{
			command	= args[0];
			exeLocation	= args[1];
		}
		boolean bDoCleanup	= false;
		boolean bDoRestart	= false;
		if(command.equals(UPDATE_COMMAND_CLEANUP_RESTART))
		{
			bDoCleanup	= true;
			bDoRestart	= true;
		}
		else if(command.equals(UPDATE_COMMAND_RESTART_ONLY))
		{
			bDoRestart	= true;
		}
		else if(command.equals(UPDATE_COMMAND_CLEANUP_ONLY))
		{
			bDoCleanup	= true;
		}
		else
		{
			// Unknown commands exit before any window is created or any file is touched.
			System.exit(0);
		}

		cleanup	= new Cleanup();
		Dimension dim	= Toolkit.getDefaultToolkit().getScreenSize();
		// The frame is sized to the full screen but never shown; it serves only as the parent that
		// MessageDialog positions against.
		cleanup.setSize((int)dim.getWidth(), (int)dim.getHeight());

		cleanup.setTitle("TorbeRel Updater");
		cleanup.setVisible(false);

		// display message dialog
		MessageDialog waitDialog	= new MessageDialog(cleanup, " Please wait... ",
			 "Completing Update...", SystemResources.getImageIcon("hourglass.gif"));
		waitDialog.setSize(new Dimension(200, 100));
		waitDialog.setVisible(true);
		// Paints at once so the message is drawn before this thread sleeps below.
		waitDialog.paint(waitDialog.getGraphics());
		waitDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// sleep untill all other processes have exited...
		try
		{
			// Five-second pause so the calling program can exit and release its files; an
			// interruption just ends the wait early.
			Thread.sleep(5000);
		}
		catch(InterruptedException ie)
		{
		}

		/*************************************************************
		 * Cleanup - rename files ending in '_tmp' to drop the suffix *
		 *************************************************************/
		if(bDoCleanup)
		{
			File thisDir	= new File(".");
			// Lists the current working directory, and names are matched on their final component
			// only.
			File[] fileList	= thisDir.listFiles();

			// attempt to rename all files ending in "_tmp"
			for(int i=0; i<fileList.length; i++)
			{
				// rename this file if necessary
				if(fileList[i].getName().endsWith("_tmp"))
				{
					// get new name
					int index 			= fileList[i].getName().indexOf("_tmp");
					// endsWith guarantees a match, and indexOf finds the first "_tmp", so
					// "a_tmp_tmp" becomes "a", not "a_tmp".
					String newName 		= fileList[i].getName().substring(0, index);

					// rename file
					File newFile		= new File(fileList[i].getParent(), newName);
					// renameTo can fail, for example when the target exists or is locked; copyFile
					// then overwrites the target and deletes the source.
					if(!fileList[i].renameTo(newFile))
					{
						try
						{
							copyFile(fileList[i], newFile);
						}
						catch(IOException ioe)
						{
							String[] choices	= new String[] {"Cancel", "Ok"};
							String msg			= "<html>There was an error while updating your TorbeRel software.<br>" +
												  "Please close all other copies of the software and press 'Ok' below.<br>" +
												  "If this does not work, please press 'Cancel' and try again later.";
							// The returned index follows the array order, so 0 means "Cancel" and
							// 1 means "Ok"; closing the dialog returns -1, which also takes the
							// retry branch.
							int answer	= JOptionPane.showOptionDialog(cleanup, msg, "Error Updating",
											JOptionPane.OK_CANCEL_OPTION,
											JOptionPane.WARNING_MESSAGE,
											null, choices, choices[1]);

							// Cancel deletes every ".log" file whose name contains "_tmp" and
							// quits without restarting.
							if(answer == 0)
							{
                                File thisDir2	= new File(".");
                                File[] fileList2	= thisDir2.listFiles();
                                for(int j=0; j<fileList2.length; j++)
                                {
                                    if(fileList2[j].getName().indexOf("_tmp") != -1 && fileList2[j].getName().endsWith(".log"))
                                    {
                                        deleteFile(fileList2[j]);
                                    }
                                }
                                System.exit(0);
							}
							else
							{
								// retry the same file
								i--;
							}
						}
					}
				}
			}
        }

        String operatingSystem  = System.getProperty("os.name");
        boolean isMac   = false;
        if(operatingSystem == null)
        {
            isMac   = false;
        }
        else
        {
            // Any os.name containing "Mac" enables the jar hotfix below and the "open -a"
            // relaunch.
            isMac   = operatingSystem.indexOf("Mac") != -1;
        }

        /***************************************************************
         * MAC ONLY OPERATION:                                         *
         * Check to see if a newer version of torberel.jar exists     *
         * on the server and if it does, download it.                  *
         ***************************************************************/
        if(isMac)
        {
            try
            {
                // read version number from log file (a text file on the first line)
                InputStreamReader fReader = new FileReader(new File("./torberel.jar.log"));
                BufferedReader br = new BufferedReader(fReader);
                // Only the first line is read; an empty file gives null, which StringBuffer.append
                // turns into the text "null" in the query.
                String versionNumber = br.readLine();
                br.close();
                fReader.close();
                // get correct URL path for torberel.jar with this version number
                String jarURL   = getTorbeRelJarURL(versionNumber);
                // The sentinel "NO_UPDATE", which is also returned on any request failure, leaves
                // torberel.jar untouched.
                if(!"NO_UPDATE".equals(jarURL))
                {
                    // save the downloaded jar to torberel.jar.tmphotfix
                    File tempHotfixJarFile  = new File("./torberel.jar.tmphotfix");
                    // The download goes to a separate file, so a failed transfer throws before the
                    // current jar is moved.
                    downloadFile(new URL(jarURL), tempHotfixJarFile);

                    // cleanup (delete torberel.jar.tmp, etc)
                    File tempFile1  = new File("./torberel.jar.tmp");
                    File tempFile2  = new File("./torberel.jar.tmp2");
                    // Removes old copies so torberel.jar.tmp is free to receive the current jar.
                    if(tempFile1.exists())
                    {
                        tempFile1   = makeDeleteable(tempFile1);
                        tempFile1.delete();
                    }
                    if(tempFile2.exists())
                    {
                        tempFile2   = makeDeleteable(tempFile2);
                        tempFile2.delete();
                    }

                    // move the current jar aside and put the downloaded one in its place
                    File mainTorbeRelJar   = new File("./torberel.jar");
                    // Moves the live jar to torberel.jar.tmp, by rename or by copy and delete, so
                    // it can be restored if installing the download fails.
                    if(!mainTorbeRelJar.renameTo(tempFile1))
                    {
                        copyFile(mainTorbeRelJar, tempFile1);
                        deleteFile(mainTorbeRelJar);
                    }
                    // Installs the download by rename or copy; copyFile also deletes the
                    // downloaded file once the copy succeeds.
                    if(!tempHotfixJarFile.renameTo(mainTorbeRelJar))
                    {
                        try
                        {
                            copyFile(tempHotfixJarFile, mainTorbeRelJar);
                        }
                        catch(IOException copyError)
                        {
                            // put the current jar back in its place
                            if(!tempFile1.renameTo(mainTorbeRelJar))
                            {
                                copyFile(tempFile1, mainTorbeRelJar);
                            }
                            // After the restore, the rethrow lands in the outer catch, which only
                            // prints the trace, so execution still reaches the restart.
                            throw copyError;
                        }
                    }

                    // delete unused files
                    if(tempFile1.exists())
                    {
                        tempFile1   = makeDeleteable(tempFile1);
                        tempFile1.delete();
                    }
                }
            }
            catch(IOException ioe)
            {
                // Any I/O failure in the Mac step is printed and otherwise ignored.
                ioe.printStackTrace();
            }
        }

		/****************************************
		 * Restart program if necessary WIN/MAC *
		 ****************************************/
		waitDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		waitDialog.dispose();
		
		if(bDoRestart)
		{
			String[] cmds;
			// On Mac the executable path is passed to "open -a"; elsewhere it is run directly as
			// the only command element.
			if(isMac)
			{
				cmds	= new String[3];
				cmds[0]	= "open";
				cmds[1]	= "-a";
				cmds[2]	= exeLocation;
			}
			else
			{
				cmds	= new String[1];
				cmds[0]	= exeLocation;
			}

			try
			{
				Process proc = Runtime.getRuntime().exec(cmds);

				// close the process error stream
				InputStream stderr = proc.getErrorStream();
				InputStreamReader isr = new InputStreamReader(stderr);
				BufferedReader br = new BufferedReader(isr);
				// The child's error stream is closed at once; the child is not waited for, and
				// launch failures are ignored.
				br.close();
				isr.close();
				stderr.close();
			}
			catch(IOException ioe)
			{
			}
		}

		// Exits with status 1 whichever branch ran.
		System.exit(1);
	}

	/**
	 * Copies in 1 KB chunks, overwriting the target, then deletes the source, so it acts as a
	 * move; if a read or write throws, the source is not deleted.
	 */
	private static void copyFile(File from, File to) throws IOException
	{
		FileInputStream in 	= new FileInputStream(from);
		FileOutputStream out 	= new FileOutputStream(to);
		byte[] buffer 			= new byte[1024];
		int len;

		while((len = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, len);
		}

		in.close();
		out.flush();
		out.close();

		deleteFile(from);
	}

	/**
	 * Returns false for null; otherwise tries delete twice, the second time on a fresh File built
	 * from the absolute path.
	 */
	private static boolean deleteFile(File file)
	{
		if(file == null)
		{
			return false;
		}

		boolean deleted	= file.delete();
		if(!deleted)
		{
			file	= makeDeleteable(file);
			deleted	= file.delete();
		}

		return deleted;
	}

	/**
	 * Returns a new File for the same absolute path as the given one.
	 */
	private static File makeDeleteable(File file)
	{
		FilePermission fp 	= new FilePermission(file.getAbsolutePath(), "delete");
		return new File(file.getAbsolutePath());
	}

	/**
	 * Streams the URL body into outFile in 4 KB chunks, creating or overwriting it; the streams
	 * are closed in finally even when the copy throws, and IOExceptions reach the caller.
	 */
	public static boolean downloadFile(URL url, File outFile) throws IOException
	{
		URLConnection c 			= null;
		InputStream in 				= null;
		OutputStream out 			= null;
		int bytesRead				= 0;
		int totalBytes				= 0;
		int intFileSize		= 0;

		try
		{
			c 		= url.openConnection();

			in 		= url.openStream();
			out 	= new FileOutputStream(outFile);

			byte[] buffer 	= new byte[4096];
			int ct 			= 0;

			while((bytesRead = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, bytesRead);
				totalBytes 	+= bytesRead;
			}
		}
		finally
		{
			if(in != null)
			{
				in.close();
			}

			if(out != null)
			{
				out.close();
			}
		}

		if(totalBytes == intFileSize)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Returns the URL String of the torberel.jar update for a given version,
	 * or "NO_UPDATE" if none is available.
	 **/
	public static String getTorbeRelJarURL(String versionNumber)
	{
		// The version is appended unencoded, e.g. "2.1" gives the base URL followed by "2.1".
		String path     = new StringBuffer(TORBEREL_JAR_URL_PATH).append(versionNumber).toString();
		String response = null;

		// try to get the response from the server
		try
		{
			URL url = new URL(path);
			InputStream is = url.openStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			// Only the first response line counts, and it is returned verbatim as the jar URL.
			response = br.readLine();

			is.close();
			isr.close();
			br.close();
		}
		catch(Exception e)
		{
		    // Any failure, including a malformed URL, is treated as no update.
		    e.printStackTrace();
			return "NO_UPDATE";
		}

		// if we get a null value from the server, it means no update is available either...
		if(response == null)
		{
			return "NO_UPDATE";
		}
		else
		{
			return response;
		}
	}


}
