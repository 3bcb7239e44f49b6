/*
 * Uploads an order file to a lab server on its own thread, then shows a result message and deletes
 * the folder that held the file. run calls upload, which checks the internet connection and
 * registers the upload. It then opens a socket, sends a leading long value and the file size, and
 * streams the file in 1 KB blocks while updating the progress dialog. If the stream fails
 * mid-transfer, sendFile reconnects every three seconds and either resends from the start or, when
 * the server gave a session id, resumes from the offset the server reports. The shared cancelled
 * flag, set from dialogs on the event thread, is checked by the connect, reconnect and copy loops.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.registration.Registration;
import com.torberel.utils.Lab;
import com.torberel.utils.UploadRegistry;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.AddressLookup;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.AppSettings;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Uploads an order file to the lab's server, showing progress and
 * reconnecting (and resuming where possible) when the connection drops.
 */
public class UploadThread extends Thread {
    /**
     * Set to true by UploadCloseListener, showServerOffline and connect. The
     * loops in connect, sendFile and copyFileData check it to stop.
     */
    protected boolean cancelled = false;
    /**
     * Created by init in the constructor, then disposed and cleared in cleanup; several methods
     * use it without a null check, so they must run before cleanup.
     */
    protected ProgressDialog2.ThreadDialog progressDialog = null;
    protected boolean showProgress = true;
    protected Lab lab = null;
    protected Window owner = null;
    protected File orderFile = null;
    protected Socket socket = null;
    /**
     * Null until the first handshake reads one; sendFile resumes a dropped transfer only when it
     * is set.
     */
    protected String sessionId = null;
    /**
     * Static, so every instance shares it; the prompt's Runnable stores the chosen option index
     * here for waitForConnection to read.
     */
    private static Object dialogResult = null;
    /**
     * Two decimals for the sizes shown in the dialog, for example 1.50MB.
     */
    private DecimalFormat format = new DecimalFormat("0.00");

    public UploadThread(Lab lab, Window owner, File orderFile) {
        this.lab = lab;
        this.orderFile = orderFile;
        this.owner = owner;
        init();
    }

    protected void init() {
        createProgressDialog();
    }


    /**
     * cleanup runs whatever upload returns, so the order file's folder is deleted after success,
     * failure or cancel.
     */
    public void run() {
        this.upload();
        this.cleanup();
    }


    /**
     * Returns true only when the whole file was sent without a cancel, after which completeUpload
     * reports the registered id. A failed connection test or a null upload stream returns false
     * with no message; a cancel shows the terminated message, and a lost connection shows the
     * connection-lost message.
     */
    public boolean upload() {
        if (!testConnection()) {
            return false;
        }

        boolean error = false;
        if (this.progressDialog != null)
            this.progressDialog.setTitle("Connecting to lab...");
        long fileSize = this.orderFile.length();
        // Registration happens before the socket opens; on failure the id is "NOID", and it is
        // still passed to completeUpload after a successful send.
        String orderID = this.registerUpload(fileSize);
        DataOutputStream oos = null;
        try {
            oos = this.openUploadStream();
            // A null stream means connect gave up or the user cancelled, so cancelled is set
            // before returning.
            if (oos == null) {
                cancelled = true;
                return false;
            }
            boolean uploadedFully = this.sendFile(oos);
            closeOutput(oos);
            closeSocket();

            if (!error && !cancelled && uploadedFully) {
                showSuccess();
                completeUpload(orderID);
            } else {
                // We are still here because an error occured.
                if (cancelled) {
                    showTerminated();
                    return false;
                } else if (!uploadedFully) {
                    showConnectionLost();
                    return false;
                }
            }
        } catch (IOException ex) {
            System.err.println(new StringBuffer(" CONNECTION PROBLEMS ").append(ex).toString());
            this.showConnectionLost();
            closeOutput(oos);
            closeSocket();
            return false;
        } finally {
            closeOutput(oos);
            closeSocket();
        }

        return true;
    }


    /**
     * Connects with retry, writes a leading long and reads back a session id as a UTF string. If
     * that exchange fails, it reconnects once and writes a different leading long without reading
     * a session id. Either way it then writes the file length and sets the progress maximum in
     * thousands of bytes, the unit copyFileData reports, so a 2,500,000-byte file gives a maximum
     * of 2500.
     */
    protected DataOutputStream openUploadStream() throws IOException {
        DataOutputStream oos = null;
        this.socket = this.connect(true);
        if (this.cancelled || this.socket == null) {
            return null;
        }
        try {
            oos = new DataOutputStream(this.socket.getOutputStream());
            oos.writeLong(323478995);
            DataInputStream in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
            sessionId = in.readUTF();
        } catch (IOException ex) {
            ex.printStackTrace();
            closeSocket();
            this.socket = this.connect(true);
            if (!this.cancelled && this.socket != null) {
                oos = new DataOutputStream(this.socket.getOutputStream());
                oos.writeLong(323478994);
            } else
                return null;
        }
        oos.writeLong(this.orderFile.length());

        this.progressDialog.setMaximum((int) (this.orderFile.length() / 1000));
        this.progressDialog.setTitle("Connecting. Please Wait...");

        return oos;
    }


    /**
     * Copies the file; on an IOException it closes the socket and calls connect(false) every three
     * seconds until a socket and stream are open or the user cancels. Without a session id it
     * writes a leading long and the length, then reopens the file at byte 0. With a session id it
     * writes a different leading long and the id, reads how many bytes the server holds, and skips
     * the reopened file to that offset before copying resumes.
     */
    protected boolean sendFile(DataOutputStream oos) throws IOException {
        if (this.orderFile == null || oos == null)
            return false;

        double bytes = this.orderFile.length();
        String fileSize = this.format.format(bytes / 1024) + "k";
        // Above 1,000,000 bytes the size is shown in MB using 1024000 bytes per MB: 2,048,000
        // bytes shows 2.00MB, while 512,000 bytes shows 500.00k.
        if (this.orderFile.length() > 1000000) {
            fileSize = this.format.format(bytes / 1024000) + "MB";
        }
        String totalSize = new StringBuffer("Total upload size: ").append(fileSize).toString();
        this.progressDialog.setTitle(totalSize);

        // This stream is replaced on each reconnect; the finally block closes whichever one is
        // current.
        InputStream in = new FileInputStream(orderFile);
        boolean retryConnection = true;
        long bytesSent = 0;
        try {
            while (retryConnection) {
                try {   //send file to server
                    this.progressDialog.setTitle(totalSize);

                    // bytesSent is passed by value, so copyFileData's running count starts at this
                    // offset for the progress display and does not flow back here.
                    copyFileData(in, oos, bytesSent);

                    retryConnection = false;

                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Failed connection with server, lets wait for it to come back...
                    this.progressDialog.setStatus("Reconnecting. Please Wait...");
                    closeOutput(oos);
                    closeSocket();
                    this.socket = null;
                    while (this.socket == null) {
                        try {
                            // A null socket from connect, which only happens once cancelled is
                            // set, makes getOutputStream throw NullPointerException; that lands in
                            // the catch below, where the cancelled check returns false.
                            this.socket = this.connect(false);
                            oos = new DataOutputStream(this.socket.getOutputStream());
                        }
                        catch (Exception e) {
                            // Do nothing. Just wait for it to come back...
                            if (this.cancelled) {
                                return false;
                            }
                            try {
                                sleep(3000);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                            if (this.cancelled) {
                                return false;
                            }
                        }
                    }
                    if (sessionId == null) {
                        // No session to resume: send the whole file again
                        oos.writeLong(323478994);
                        oos.writeLong(this.orderFile.length());
                        oos.flush();

                        this.progressDialog.setMaximum((int) (this.orderFile.length() / 1000));
                        this.progressDialog.setStatus("Reconnecting. Please Wait...");
                        in.close();
                        in = new FileInputStream(this.orderFile);
                        bytesSent = 0;
                    } else { // resume the session from the offset the server reports
                        try {
                            oos.writeLong(323478996);
                            oos.writeUTF(sessionId);
                            oos.flush();

                            DataInputStream serverIn = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
                            bytesSent = serverIn.readLong();
                            in.close();
                            in = new FileInputStream(this.orderFile);
                            in.skip(bytesSent);
                            oos.writeLong(this.orderFile.length());

                            this.progressDialog.setMaximum((int) (this.orderFile.length() / 1000));
                            this.progressDialog.setStatus("Reconnecting. Please Wait...");
                        } catch (IOException resumeEx) {
                            // Clearing sessionId makes any later reconnect take the full-resend
                            // branch.
                            sessionId = null;
                            resumeEx.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early returns on cancel, so the current upload
            // stream is always flushed and closed.
            if (oos != null) {
                oos.flush();
                oos.close();
            }
            in.close();
        }

        // A cancel during copyFileData leaves the retry loop normally, so this check is what
        // reports it as a failure.
        if (this.cancelled) {
            return false;
        }
        return true;
    }

    private void copyFileData(InputStream in, DataOutputStream oos, long bytesSent) throws IOException {
        int bytesRead = -1;
        double kbytes = 0;
        byte[] buffer = new byte[1024];
        // cancelled is checked after each read, so a cancel stops the copy before the next block
        // is written.
        while (((bytesRead = in.read(buffer)) != -1) && !this.cancelled) {
            oos.write(buffer, 0, bytesRead);
            bytesSent += bytesRead;

            // bytesSent / 1000 is integer division done before widening. For example, 1,536,000 bytes
            // gives 1536, shown as "1.50MB Sent"; 800,000 bytes shows "800.00K Sent".
            kbytes = (bytesSent / 1000);
            if (kbytes > 1000) {   //more than a megabyte
                this.progressDialog.setStatus(this.format.format(kbytes / 1024) + "MB Sent");
            } else {
                this.progressDialog.setStatus(this.format.format(kbytes) + "K Sent");
            }
            this.progressDialog.setProgress((int) (bytesSent / 1000));
        }
        oos.flush();
    }


    /**
     * Disposes the progress dialog and deletes the directory holding the
     * order file.
     */
    public void cleanup() {
        // The fields are nulled so that a second call does nothing.
        if (this.progressDialog != null) {
            this.progressDialog.dispose();
            this.progressDialog = null;
        }
        if (this.orderFile != null) {
            // Deletes the whole parent directory, not just the file, so the order file has to sit
            // in a folder of its own.
            FileUtils.deleteDirectory(this.orderFile.getParentFile());
            this.orderFile = null;
        }
    }

     protected void showSuccess() {
        // With threaded dialogs on, it waits for the user; if that wait fails, it falls back to a
        // message that does not wait.
        if (AppSettings.useThreadedDialogs) {
            if (!DialogUtils.showMessageAndWait(this.owner, "Upload Completed Successfully!",
                    "Upload Successful", JOptionPane.INFORMATION_MESSAGE)) {
                DialogUtils.showMessage(this.owner, "Upload Completed Successfully!",
                        "Upload Successful", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            DialogUtils.showMessage(this.owner, "Upload Completed Successfully!",
                    "Upload Successful", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    protected void showTerminated() {
        if (AppSettings.useThreadedDialogs) {
            if (!DialogUtils.showMessageAndWait(this.owner, "Your upload was terminated.",
                    "Upload Terminated", JOptionPane.WARNING_MESSAGE)) {
                DialogUtils.showMessage(this.owner, "Your upload was terminated.",
                        "Upload Terminated", JOptionPane.WARNING_MESSAGE);
            }
        } else {
            DialogUtils.showMessage(this.owner, "Your upload was terminated.",
                    "Upload Terminated", JOptionPane.WARNING_MESSAGE);
        }
    }

    protected void closeInput(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ex) {
            System.err.println(new StringBuffer(" COULD NOT CLOSE INPUT STREAM ").append(ex).toString());
        }
    }

    protected void closeOutput(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException ex) {
            System.err.println(new StringBuffer(" COULD NOT CLOSE INPUT STREAM ").append(ex).toString());
        }
    }

    protected void closeSocket() {
        if (this.socket == null) {
            return;
        }
        try {
            this.socket.close();
        } catch (IOException ex) {
            System.err.println(new StringBuffer(" COULD NOT CLOSE INPUT STREAM ").append(ex).toString());
        }
    }

    /**
     * Creates the progress dialog. Closing it asks the user whether to
     * cancel the upload.
     */
    protected void createProgressDialog() {
        // The progress dialog's owner follows the owner window's type, with the main window used
        // for any other Window; the initial maximum of 100 is replaced in openUploadStream.
        if (this.owner instanceof JDialog) {
            this.progressDialog = new ProgressDialog2.ThreadDialog((JDialog) this.owner, 100, this.owner.getBounds(), false);
        } else if (this.owner instanceof JFrame) {
            this.progressDialog = new ProgressDialog2.ThreadDialog((JFrame) this.owner, 100, this.owner.getBounds(), false);
        } else {
            this.progressDialog = new ProgressDialog2.ThreadDialog(ImageMain.instance, 100, ImageMain.instance.getBounds(), false);
        }
        // DO_NOTHING_ON_CLOSE keeps the dialog open so that UploadCloseListener can ask before
        // anything is cancelled.
        this.progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.progressDialog.addWindowListener(new UploadCloseListener(this));
        this.progressDialog.setProgressVisible(true);
        this.progressDialog.setVisible(this.showProgress);
    }


    protected void showConnectionLost() {
        String noConnection = "<html>The connection to the lab was lost. This could <p>" +
                "be caused by network problems or by your lab taking it's <p>" +
                "server off-line. Please try again in a couple of minutes. <p>" +
                "If this problem persists please contact your lab.";
        // Same fallback as showSuccess: if waiting for the user fails, the message is shown
        // without waiting.
        if (AppSettings.useThreadedDialogs) {
            if (!DialogUtils.showMessageAndWait(ImageMain.instance, noConnection, "Connection lost",
                    JOptionPane.WARNING_MESSAGE)) {
                System.err.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE KESTRELS DATABASE ");
                DialogUtils.showMessage(ImageMain.instance, noConnection, "Connection lost",
                        JOptionPane.WARNING_MESSAGE);
            }
        } else {
            DialogUtils.showMessage(ImageMain.instance, noConnection, "Connection lost",
                    JOptionPane.WARNING_MESSAGE);
        }
    }


    /**
     * Sets a status title, then blocks in waitForConnection with the progress dialog as the parent
     * of any prompt.
     */
    protected boolean testConnection() {
        if (this.progressDialog != null)
            this.progressDialog.setTitle("Testing connection...");

        JDialog dialog = null;
        if (dialog == null)
            return waitForConnection(this.progressDialog);
        else {
            return waitForConnection(dialog);
        }
    }

    /**
     * Asks the user to connect to the internet until a connection is found.
     *
     * @param parent owner of the message, or null to use the main window.
     * @return false if the user pressed "Cancel", true once connected.
     */
    public static boolean waitForConnection(final JDialog parent) {
        // Reset so that a result from an earlier prompt is not read.
        dialogResult = null;
        boolean connected = ConnectionChecker.isConnected();
        while (!connected) {
            try {
                // invokeAndWait shows the prompt on the event thread and blocks this thread until
                // the user answers, so dialogResult is set before it is read.
                SwingUtilities.invokeAndWait(new Runnable() {
                    private final JDialog dialogOwner;

                    {
                        this.dialogOwner = parent;
                    }

                    public void run() {
                        String message = "<html>Please make sure you are connected to the internet and <p>" +
                                "then press the continue button. If you cannot connect <p>" +
                                "and wish to cancel creating and upload this order press <p>" +
                                "the \"Cancel\" button";
                        String[] options = new String[]{"Cancel", "Continue"};
                        Window w = ImageMain.instance;
                        if (this.dialogOwner != null)
                            w = this.dialogOwner;
                        int retVal = JOptionPane.showOptionDialog(w, message,
                                "Please connect to internet", JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
                        setDialogResult(new Integer(retVal));
                    }
                });
            } catch (Exception e) {
                System.err.println(new StringBuffer(" COULD NOT WAIT! ").append(e).toString());
            }
            // Index 0 is "Cancel"; closing the prompt returns CLOSED_OPTION (-1), which counts as
            // Continue, so the connection is checked again.
            if (((Integer) dialogResult).intValue() == 0) {
                return false;
            }
            connected = ConnectionChecker.isConnected();
        }
        return true;
    }


    /**
     * With retry true, each failure asks the user through showServerOffline and loops until a
     * socket opens or the user cancels. With retry false, a connection error is rethrown, while a
     * null result without an error sets cancelled and returns null.
     */
    protected Socket connect(boolean retry) throws IOException {
        dialogResult = null;
        String labAddress = this.lab.getName();
        this.progressDialog.setTitle(new StringBuffer("Testing ").append(labAddress).append(" server").toString());
        Socket labSocket = null;
        while (labSocket == null && !this.cancelled) {
            try {
                labSocket = connectToAddress();
            } catch (IOException ex) {
                ex.printStackTrace();
                if (!retry) {
                    throw ex;
                }
                showServerOffline();
                continue;
            }

            //we're still here, therefor the connection has failed
            //ask the if they'd like to try again or cancel
            if (labSocket == null && retry) {
                showServerOffline();
            } else if (labSocket == null) {
                this.cancelled = true;
            }
        }
        return labSocket;
    }

    /**
     * Looks up the lab's address list and tries each entry in order, keeping the first socket that
     * connects. Lookup failures are rethrown as IOException. If every attempt failed with an
     * error, the last error is thrown; if the list is empty or no entry parses, it returns null
     * without an error.
     */
    protected Socket connectToAddress() throws IOException {
        Socket labSocket = null;
        IOException lastEx = null;
        ArrayList labAddresses = null;
        try {
            labAddresses = AddressLookup.lookup(this.lab.getAddress());
        } catch (Exception e) {
            System.err.println("Changing net exception to IOException");
            throw new IOException(e.toString());
        }
        int i = 0;
        for (; i < labAddresses.size(); i++) {
            String labIP = (String) labAddresses.get(i);
            System.err.println(new StringBuffer(">>>>>>>>>>>>>>> IP ADDRESS FOUND: ").append(labIP).toString());
            String ip = null;
            int port = 0;
            int localPort = 0;
            // An entry split on '_' or '-' must give exactly three tokens, host, port and a third
            // that is read and ignored; any other count skips the entry.
            StringTokenizer tok = new StringTokenizer(labIP, "_-");
            if (tok.countTokens() != 3) {
                continue; //host with problems, go on to the next host
            }
            ip = tok.nextToken().toString();
            port = new Integer(tok.nextToken().toString()).intValue();
            tok.nextToken().toString();

            localPort = this.lab.getLocalPort();
            try {
                // A local port of -1 means no local binding; otherwise the socket binds to that
                // port on the local host, and a BindException falls back to an unbound socket.
                if (localPort != -1) {
                    try {
                        labSocket = new Socket(ip, port, InetAddress.getLocalHost(), localPort);
                    } catch (BindException bindEx) {
                        System.out.println(" COULD NOT BIND ADD ");
                        bindEx.printStackTrace();
                        labSocket = new Socket(ip, port);
                    }
                } else {
                    labSocket = new Socket(ip, port);
                }
                if (labSocket == null) {
                    continue;
                }
                //we have a connection to the lab. Leave.
                break;
            } catch (IOException ex) {
                if (labSocket != null) {
                    try {
                        labSocket.close();
                    } catch (Exception closeEx) {
                        closeEx.printStackTrace();
                    }
                }
                System.err.println(new StringBuffer(" could not connect to lab with specific ip ").append(ex).toString());
                lastEx = ex;
            }
        }
        if (labSocket == null && lastEx != null) {
            throw lastEx;
        }
        return labSocket;
    }

    /**
     * Tells the user the lab's server could not be reached and asks whether
     * to try again; pressing "Cancel" cancels the upload.
     */
    protected void showServerOffline() {
        try {
            // invokeAndWait blocks the upload thread until the user answers, so cancelled is
            // already set when connect checks it.
            SwingUtilities.invokeAndWait(new Runnable() {
                final UploadThread thread;

                {
                    this.thread = UploadThread.this;
                }

                public void run() {
                    String message = "<html>We could not create a connection with your labs server. <p>" +
                            "There are several reasons why this might happen but the <p>" +
                            "most likely reason is that your labs server is not <p>" +
                            "currently connected to the Internet. Please try again in <p>" +
                            "a few seconds. If this problem persists, please contact <p>" +
                            "your lab and make them aware of the problem. Press the <p>" +
                            "\"Cancel\" button to stop the process of creating and <p>" +
                            "uploading a lab order.";
                    String[] options = new String[]{"Cancel", "Try again"};
                    ImageMain main = ImageMain.instance;
                    int retVal = JOptionPane.showOptionDialog(this.thread.progressDialog, message,
                            "Lab server offline", JOptionPane.YES_NO_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
                    // Index 0 is "Cancel"; closing the prompt leaves cancelled unchanged, so
                    // connect tries again.
                    if (retVal == 0) {
                        this.thread.cancelled = true;
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(new StringBuffer(" COULD NOT WAIT! ").append(e).toString());
        }
    }


    protected String registerUpload(long fileSize) {
        // Registers the upload and returns its id, or "NOID" on failure.
        String orderRegistration;
        try {
            String photographerId = Registration.getPhotographerId();
            ArrayList hosts = UploadRegistry.register(photographerId,
                    String.valueOf(fileSize), this.lab.getAddress());
            // The first entry of the list the registry returns is used as the upload id.
            orderRegistration = (String) hosts.get(0);
        } catch (Exception ex) {
            System.err.println(new StringBuffer("ERROR TRYING TO REGISTER THE UPLOAD ").append(ex).toString());
            orderRegistration = "NOID";
        }
        return orderRegistration;
    }

    /**
     * Errors are only logged, so a failed completion does not change the success message already
     * shown.
     */
    protected void completeUpload(String orderRegistration) {
        try {
            UploadRegistry.complete(orderRegistration);
        } catch (Exception e) {
            System.err.println(new StringBuffer(" THE UPLOAD COMPLETED HAD AN ERROR ").append(e).toString());
        }
    }


    public boolean acceptResponse(String reponse) {
        return true;
    }

    /**
     * Called from the prompt's Runnable on the event thread to store its choice in the shared
     * static field.
     */
    static void setDialogResult(Object dialogResult) {
        UploadThread.dialogResult = dialogResult;
    }
}
