/*
 * Sends the contents of an order's directory to the lab server over plain sockets, then confirms
 * the order was registered and reports its details. upload drives the process. It sorts the files
 * so the one named 1234567.ini goes last and sums their sizes for the progress dialog. For each
 * file it opens a fresh connection through connect, sends a path-and-length header, streams the
 * bytes with sendFile and reads the server's reply until the server closes the connection. Only
 * after the last file does it call completeUpload and finishUpload, which polls queryDatabase and
 * then calls registerOrderOnline. The inherited cancelled flag stops both streaming and connection
 * retries. The static received field carries the offline dialog's answer back to connect.
 */
package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.LabOrder;
import com.torberel.client.registration.Registration;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderRegistry;
import com.torberel.utils.order.UploadThread;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <p>Creates the connection with a lab and sends the order files across the wire.</p>
 */
public class OrderUploader  extends UploadThread implements Comparator{
    /**
     * Supplies the host and port, plus two identifiers. getOrderId forms the upload folder and is
     * the id shown to the user; getOrderNumber is what finishUpload queries.
     */
    protected MillersOrderSettings serverInfo = null;
    /**
     * May be null, in which case registerOrderOnline does nothing.
     */
    protected LabOrder orderInfo = null;

    /**
     * When false, the dialogs and progress updates guarded by this flag are skipped. The
     * termination notice and the server-offline prompt are still shown.
     */
    protected boolean showDialogs = true;
    /**
     * Static, so every uploader shares it. showServerOffline stores the chosen button index here
     * on the Swing thread, and connect reads it once invokeAndWait returns. connect resets it to
     * null at the start of each call.
     */
    private static Object received = null;
    /**
     * Creates a new uploader.
     */
    public OrderUploader(Lab lab, Window parent, File orderFile, MillersOrderSettings server, LabOrder orderInfo) {
        super(lab,  parent , orderFile);
        serverInfo = server;
        this.orderInfo = orderInfo;

    }

    /**
     * Returns true only when the last file's send finished, no reply read after a send contained
     * "Error", and the user did not cancel. completeUpload and finishUpload have run by then, and
     * finishUpload's own result does not change the return value.
     */
    public boolean upload(){
        if (!testConnection()) {
            return false;
        }
        System.currentTimeMillis();
        boolean uploadError = false;
        Socket uploadSocket = null;
        String msg = null;
        if (progressDialog != null) {
            progressDialog.setTitle("Connecting to lab...");
        }
        // Every entry in the order file's parent directory is uploaded, not only orderFile itself.
        String pathToCompressedFiles = orderFile.getParent();
        File dir = new File(pathToCompressedFiles);
        File[] fileList = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. An empty
        // directory instead gives an empty array: the loop never runs, uploadFinished stays false,
        // and the user sees showConnectionLost.
        if (fileList == null) {
            if (showDialogs) {
                if (AppSettings.useThreadedDialogs) {
                    // If the waiting dialog cannot be shown (the call returns false), the same
                    // message is shown without waiting. The other dialogs in this class follow the
                    // same pattern.
                    if (!!! DialogUtils.showMessageAndWait(owner,"No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE)) {
                        DialogUtils.showMessage(owner,"No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE);
                    }
                }
                else {
                    DialogUtils.showMessage(owner,"No uncompressed files to upload!", "Upload Error", JOptionPane.WARNING_MESSAGE);
                }
            }
            return false;
        }
        // Arrays.asList is a view backed by the array. Collections.sort is stable, and compare
        // ranks only the file named 1234567.ini, so that file moves to the end and every other
        // file keeps the order listFiles gave.
        List<File> fileArrayList = Arrays.asList(fileList);
        Collections.sort(fileArrayList,this);
        Iterator<File> fileIterator = fileArrayList.iterator();
        int totalSize = 0;
        while (fileIterator.hasNext()) {
            File f = fileIterator.next();
            totalSize += f.length();

        }
        // Receives the total byte count and returns the id that completeUpload needs after a
        // successful upload.
        String fileID = registerUpload(totalSize);
        BufferedInputStream bip = null;
        DataInputStream dip = null;
        DataOutputStream dop = null;

        try {
        	serverInfo.getOrderNumber();
        	String orderNumber = serverInfo.getOrderId();
            boolean uploadFinished = false;

            if (showDialogs) {
                // The progress scale is in thousands of bytes, matching setProgress in sendFile.
                // For example, 2,500,000 bytes gives a maximum of 2500.
                progressDialog.setMaximum( totalSize / 1000);
                progressDialog.setTitle("Connecting. Please Wait...");
            }
            // Carries the running byte total from one file to the next, so progress is cumulative
            // across the whole order.
            long bytesRead = 0;
            int sIndex = 0;
            fileIterator = fileArrayList.iterator();
            while (fileIterator.hasNext()) {
                // Each file gets its own connection, and the previous file's socket is closed
                // before reconnecting. On the first pass the socket is null and closeSocket
                // returns at once.
                closeSocket(uploadSocket);
                uploadSocket = null;
                try {
                    // Only the first connection updates the progress title; later connections pass
                    // false.
                    if (sIndex == 0) {
                        uploadSocket = connect(true);
                    }
                    else {
                        uploadSocket = connect(false);
                    }
                    sIndex++;
                }
                catch (Exception e) {
                    System.err.println(new StringBuffer( " could not connect to the server").append( e).toString());
                }
                // A cancel raised while connecting ends the upload quietly, after closing whatever
                // socket was opened.
                if (cancelled) {
                    if(uploadSocket!=null)
                    try {
                        uploadSocket.close();
                    }
                    catch (Exception e) {
                        System.err.println( " could not close stream ");
                    }
                    return false;
                }
                // A null socket means connect gave up because the user chose Cancel or no answer
                // came back. It is recorded as a cancel so the later checks treat it that way.
                if ( (uploadSocket == null)) {
                    cancelled = true;
                    return false;
                }
                bip = null;
                dip = null;
                dop = null;
                msg = null;

                bip = new BufferedInputStream(uploadSocket.getInputStream());
                dip = new DataInputStream(bip);
                dop = new DataOutputStream(uploadSocket.getOutputStream());
                    File f = fileIterator.next();

                    // The header is the backslash-separated path, a newline, the decimal length
                    // and a newline. For example, order id 42 and a 1500-byte file a.jpg give
                    // "TorbeRel\42\a.jpg\n1500\n". getBytes uses the platform's default charset.
                    String path = new StringBuffer( "TorbeRel\\").append( orderNumber).append( "\\").append( f.getName()).toString();
                    String fileSize = String.valueOf(f.length());
                    String cmd = new StringBuffer( String.valueOf( path)).append( "\n").append( fileSize).append( "\n").toString();
                    byte[] oStream = cmd.getBytes();
                    dop.write(oStream, 0, oStream.length);
                    dop.flush();
                    // The server must answer with one line before any bytes are sent. End of
                    // stream, or "Error" anywhere in that line, aborts the whole upload.
                    msg = dip.readLine();
                    if (msg == null) {
                        showConnectError(msg);
                        return false;
                    }
                    else {
                        if (msg.indexOf("Error") != -1) {
                            showConnectError(msg);
                            return false;
                        }
                    }
                    // sendFile returns the new running total, or 0 on cancel. A zero-length first
                    // file also leaves the total at 0, so uploadFinished is false and no reply is
                    // read for that file.
                    bytesRead = sendFile(f,dop,totalSize,bytesRead);
                    uploadFinished = bytesRead > 0;
                    if (uploadFinished) {
                        // read the server's reply until it closes the connection
                        msg = dip.readLine();
                        String lastMsg = null;
                        while (msg != null) {
                            lastMsg = msg;
                        	msg = dip.readLine();
                        }
                            if (lastMsg != null) {
                                if (lastMsg.indexOf("Error") != -1) {
                                    // The flag stays set and the loop still moves on to the next
                                    // file; it is checked only after every file.
                                    uploadError = true;
                                    showUploadError(lastMsg);

                                }
                            }
                            else { // the connection closed without any reply
                                // Getting no reply line at all counts as an error too; msg is null
                                // at this point.
                                uploadError = true;
                                showUploadError(msg);
                            }
                    } // end upload finished
                } // end for files
                // Closes the last file's streams and socket. Earlier files' sockets were closed at
                // the top of the loop.
                closeInput(dip);
                closeOutput(dop);
                closeSocket(uploadSocket);



                // completeUpload runs before finishUpload, and true is returned whatever
                // finishUpload reports.
                if (!uploadError && !cancelled &&uploadFinished) {
                    completeUpload(fileID);
                    finishUpload();
                    return true;
                }
                else {
                    if (cancelled) {
                        if (AppSettings.useThreadedDialogs) {
                            if (!!! DialogUtils.showMessageAndWait(owner,"Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE)) {
                                DialogUtils.showMessage(owner,"Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
                            }
                        }
                        else {
                            DialogUtils.showMessage(owner,"Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
                        }

                        return false;
                    }
                    // Reached when the last send made no progress without a cancel, for example
                    // when the directory was empty.
                    if (!uploadFinished) {
                        showConnectionLost();
                        return false;
                    }
                    return false;
                }

            }
            catch (IOException ioE) {
                System.err.println(new StringBuffer( " CONNECTION PROBLEMS ").append( ioE).toString());
                showConnectionLost();
                closeInput(dip);
                closeOutput(dop);
                closeSocket(uploadSocket);
            }
            finally {
                // Each close sits in its own try, so a failure on one does not skip the others.
                try {
                    dop.close();
                    dop = null;
                }
                catch (Exception e) {e.printStackTrace();}
                try {
                    uploadSocket.close();
                    uploadSocket = null;
                }
                catch (Exception e) {e.printStackTrace();}

                try {
                    dip.close();
                    dip = null;
                }
                catch (Exception e) {
                	e.printStackTrace();
                }

                closeInput(dip);
                closeOutput(dop);
                closeSocket(uploadSocket);
            }
            return false;
        }
		/**
		 * Streams one file in 1024-byte chunks and updates the progress dialog. bytesRead is the
		 * total carried in from earlier files, and the returned value includes it.
		 */
		protected long sendFile(File infile,OutputStream os,int totalSize, long bytesRead) throws IOException{
			// Returns 0 for a missing file or stream, which upload reads as an unfinished send.
			if(infile==null || os==null){
				return 0;
			}

			int count = -1;
			long bytesSent = bytesRead;
			long totalBytesRead = bytesRead;
			double totalDouble = 0;
			DecimalFormat df = new DecimalFormat("0.00");
			// The size text uses the whole order's total, but the unit depends on this file's
			// length. For example, totalSize 3,072,000 with a 2,000,000-byte file gives "3.00MB";
			// with a small file it gives "3000.00k".
			double totalK = (double) totalSize;
			String uploadSizeMessage = new StringBuffer( String.valueOf( df.format(totalK / 1024))).append( "k").toString();
			if(infile.length() > 1000000){
				uploadSizeMessage = new StringBuffer( String.valueOf( df.format(totalK / 1024000))).append( "MB").toString();
			}
			uploadSizeMessage = new StringBuffer( "Total upload size: ").append( uploadSizeMessage).toString();
			if (showDialogs) {
				progressDialog.setTitle(uploadSizeMessage);
			}
			  byte[] buffer = new byte[1024];
	          FileInputStream fip = new FileInputStream(infile);
	          try {

			  // cancelled is checked before each read, so a cancel takes effect after the current
			  // chunk is written.
			  while((count = fip.read(buffer)) != -1 && !cancelled) {
	              // write to output stream
	              os.write(buffer,0,count);
		          bytesSent += count;
		          totalBytesRead = bytesSent;
		          // The long division happens before the conversion to double, so only whole
		          // thousands count. For example, 2,500,700 bytes gives 2500, which is above 1000
		          // and shows as "2.44MB Sent"; 800,000 bytes shows as "800.00K Sent".
		          totalDouble = totalBytesRead / 1000;
		          double byteKilos = totalDouble;
		          if (showDialogs) {
		              if (byteKilos > 1000) {
	                      String sentMessage = new StringBuffer( String.valueOf( df.format(byteKilos / 1024))).append( "MB Sent").toString();
		                  progressDialog.setStatus(sentMessage);

		              }
		              else {
	                      progressDialog.setStatus(new StringBuffer( String.valueOf( df.format(byteKilos))).append( "K Sent").toString());
		              }
		              progressDialog.setProgress( (int) (totalBytesRead / 1000));
		          }
	          }
	          } finally {
	          // Closes the file even when a write to the socket throws.
	          fip.close();
	          }
	          // A cancel discards the progress and reports 0.
	          if (cancelled) {
	          	return 0;
	          } else{
	          	return totalBytesRead;
	          }
         }

        /**
         * Returns a connected socket, or null when the user gives up or the upload is cancelled.
         * Each failed attempt shows the offline prompt before retrying.
         */
        protected Socket connect(boolean showDialog) {
            Socket retSock = null;
            received = null;
            boolean connected = false;

            String servType = lab.getServerType();
            // hopper is never changed, so the title always reads "Testing <type> server 1".
            int hopper = 1;
            String msg = null;
            if (showDialog) {
                msg = new StringBuffer( "Testing ").append( servType).append( " server ").toString();
                if (progressDialog != null) {
                    progressDialog.setTitle(new StringBuffer( String.valueOf( msg)).append( String.valueOf( hopper)).toString());
                }
            }

        	retSock = connectToAddress();
        	if(retSock == null){
        		connected = false;
        	}else{
        		connected = true;
        	}

            // Cancel is index 0 and ends the attempt. A null answer also ends it. Any other value
            // retries, including the -1 that JOptionPane returns when the dialog is closed.
            // Setting cancelled elsewhere stops the loop and returns the null socket.
            while (!connected && !cancelled) {
                    showServerOffline();
                    if (received == null) {
                        return null;
                    }
                    else {
                        if ( ( (Integer) received).intValue() == 0) {
                            // this means that the connection was cancelled
                            return null;
                        }
                    }
                	retSock = connectToAddress();
                	if(retSock == null){
                		connected = false;
                	}else{
                		connected = true;
                	}
            } // end while !connected
            return retSock;
        }

        /**
         * Ignores a null socket. A failure to close is logged, not thrown.
         */
        protected void closeSocket(Socket stream) {
            if (stream == null) {
                return;
            }
            try {
                stream.close();
            }
            catch (IOException ex1) {
                System.err.println(new StringBuffer( " COULD NOT CLOSE INPUT STREAM ").append( ex1).toString());
            }

        }

    /**
     * invokeAndWait blocks the upload thread until the user answers. If it throws, received stays
     * null and connect gives up.
     */
    protected void showServerOffline() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                	String message = "<html>We could not create a connection with your labs server. <p>"+
                	"There are several reasons why this might happen but the <p>most likely reason is that your labs server is not <p>"+
                	"currently connected to the Internet. Please try again in <p>a few seconds. If this problem persists, please contact <p>"+
                	"your lab and make them aware of the problem. Press the <p>\"Cancel\" button to stop the process of creating and <p>"+
                	"uploading a lab order.";
                    String buttons[] = {"Cancel", "Try again"};
                    // The prompt is placed over the progress dialog when there is one, and over
                    // the main window otherwise.
                    Window parent = ImageMain.instance;
                    if (progressDialog != null) {
                        parent = progressDialog;
                    }
                    // "Try again" is the default button, and the returned value is an index into
                    // buttons.
                    int returnValue = JOptionPane.showOptionDialog(parent, message, "Lab server offline", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[1]);
                    received = new Integer(returnValue);
                }
            });
        }
        catch (Exception e) {
            System.err.println(new StringBuffer( " COULD NOT WAIT! ").append( e).toString());
        }

    } // end show server not responding

    private void showConnectError(String err) {
        if (showDialogs) {
            String msg = new StringBuffer( "<html>There was an error connecting to Acme Photo's server. <p>").append( "Please wait a couple minutes and try again. If <p>").append( "this problem persists, please notify Acme Photo's <p>").append( "customer support of the following problem <p><p><b>").append( err).toString();
            if (AppSettings.useThreadedDialogs) {
                if (!!! DialogUtils.showMessageAndWait(progressDialog,msg, "Could not connect to server", JOptionPane.ERROR_MESSAGE)) {
                    DialogUtils.showMessage(progressDialog,msg, "Could not connect to server", JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                DialogUtils.showMessage(progressDialog,msg, "Could not connect to server", JOptionPane.ERROR_MESSAGE);
            }
        }

    } // end show connect error

    private void showUploadError(String errMsg) {
        if (showDialogs) {
            String msg = new StringBuffer( "<html>Acme Photo's server notified us they had a problem receiving <p>").append( "the upload. Please wait a couple minutes and try again. <p>").append( "If this problem persists, please notify Acme Photo's <p>").append( "customer support of the following problem <p><p><b>").append( errMsg).toString();
            if (AppSettings.useThreadedDialogs) {
                if (!!! DialogUtils.showMessageAndWait(progressDialog,msg, "Order upload error", JOptionPane.ERROR_MESSAGE)) {
                    DialogUtils.showMessage(progressDialog,msg, "Order upload error", JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                DialogUtils.showMessage(progressDialog,msg, "Order upload error", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Succeeds once the response contains a "1". The check runs once, then up to three more times
     * with no delay between tries. For example, the responses null, "0", "1" succeed on the third
     * query.
     */
    private boolean finishUpload() {
        String orderNumber = serverInfo.getOrderNumber();
        String fileID = serverInfo.getOrderId();
        String response = queryDatabase(orderNumber);
        boolean wasError = response == null;
        int tryAttempts = 0;
        if (!wasError) {
            // A "1" anywhere in the response counts, not only a response that equals "1".
            if (response.indexOf("1") == -1) {
                wasError = true;

            }
        }

        while (wasError && tryAttempts < 3) {
            tryAttempts++;
            response = queryDatabase(orderNumber);
            if (response == null) {
                wasError = true;
            }
            else {
                if (response.indexOf("1") == -1) {
                    wasError = true;

                }
                else {
                    wasError = false;
                }
            }
        }

        if (wasError) {
            if (showDialogs) {
                String msg2 = "<html>Error: Could not connect to Acme Photo's database to <p>" +
                              "notify them the upload was completed! The order was <p>" +
                              "uploaded completely, but there was an error telling <p>" +
                              "Acme Photo that the upload was finished. Please try to <p>" +
                              "upload again. If this happens again, please notify <p>" +
                              "Acme Photo's customer support right away!<p><p>" +
                              "P.S. It may be possible that they can still use the <p>" +
                              "order that you uploaded, so if it was a really huge <p>" +
                              "order, and you don't want to upload it again,  you <p>" +
                              "may want to contact them to see if they can recover it.";
                if (AppSettings.useThreadedDialogs) {
                    if (!!! DialogUtils.showMessageAndWait(null, msg2, "Could not update Acme Photo's database", JOptionPane.WARNING_MESSAGE)) {
                        System.err.println(" COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE ACME PHOTO DATABASE ");
                        DialogUtils.showMessage(null, msg2, "Could not update Acme Photo's database", JOptionPane.WARNING_MESSAGE);
                    }
                }
                else {
                    DialogUtils.showMessage(null, msg2, "Could not update Acme Photo's database", JOptionPane.WARNING_MESSAGE);
                }

            }
            // A failure is logged with the photographer id, or with "NoKey" when there is none.
            String id = Registration.getPhotographerId();
            if (id == null) {
                id = "NoKey";
            }
            ConnectionChecker.logEvent("USER_UPLOADED_ORDER_BUT_COULDNOT_REGISTER_IN_ACME_PHOTO_DATABASE_"+id);
            return false;
        }

        if (showDialogs) {
            // The user is given getOrderId as the reference, which is the same id used in the
            // upload paths.
            String msg2 =  new StringBuffer( "<html>Upload was sucessful! <p><p><b>").append( "PLEASE NOTE:</b> use the order id: ").append( fileID).append( "<p>").append( "when referring to your order with Acme Photo's <p>").append( "customer service.").toString();
            if (AppSettings.useThreadedDialogs) {
            	// The anonymous Runnable needs a final copy of the message.
            	final String msg3 = msg2;
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            DialogUtils.showMessage(owner,msg3, "Upload Complete", JOptionPane.
                                 INFORMATION_MESSAGE);
                        }
                    });
                }
                catch (Exception e) {
                    System.err.println( new StringBuffer( " COULD NOT WAIT TO SHOW A USER AN UPLOAD ERROR THAT WE COULD NOT UPDATE ACME PHOTO DATABASE ").append( e).toString());
                    DialogUtils.showMessage(owner,msg2, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);
                }

            }
            else {
               DialogUtils.showMessage(owner,msg2, "Upload Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        // Runs only after the database check succeeded.
        registerOrderOnline();
        return true;
    }

    /**
     * Failures are printed and swallowed, so this step never changes the upload's outcome.
     */
    protected void registerOrderOnline() {
        // report the order details online
        if (orderInfo != null) {
            try {
                OrderRegistry.register(AppSettings.
                         labServerUrl, serverInfo.getOrderId(), "5",
                         Registration.getPhotographerId(),
                         String.valueOf(orderInfo.getTotalImages()),
                         orderInfo.getSizeTotals(true));
            }
            catch (Exception e) {
                System.err.println(new StringBuffer(" THERE WAS AN ERROR TRYING TO REGISTER ACME PHOTO ORDER INFORMATION ONLINE ").append( e).toString());
                e.printStackTrace();
            }
        }



    }

    /**
     * Subclasses can override this to use a different registration check. finishUpload passes
     * getOrderNumber here.
     */
    protected String queryDatabase(String orderNumber){
        return MillersOrderService.checkOrderRegistered(orderNumber);
    }

    /**
     * The port is parsed on every call, and this method catches only IOException, not
     * NumberFormatException. A connect failure, including an unknown host, returns null, and
     * connect then treats the server as offline.
     */
    protected Socket connectToAddress(){
        String address = serverInfo.getHost();
        int port = Integer.parseInt(serverInfo.getPort());
        Socket sock = null;
        try{
            sock = new Socket(address, port);
        }catch (IOException ioe){
            System.err.println(new StringBuffer("COULD NOT CONNECT WITH ACME PHOTO UPLOAD SERVER SOCKET").append(ioe).toString());
        }
        return sock;
    }

    /**
     * Only the file named 1234567.ini is ranked, and always after the other file. Every other
     * pair, and any non-File argument, compares equal.
     */
    public int compare(Object obj1, Object obj2){
        if(obj1 instanceof File && obj2 instanceof File){
            File f1 = (File)obj1;
            File f2 = (File)obj2;
            if("1234567.ini".equals(f1.getName())){
                return 1;
            }if("1234567.ini".equals(f2.getName())){
                return -1;
            }
        }
        return 0;
    }

}
