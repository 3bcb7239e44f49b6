/*
 * Uploads every file in an order's directory to the lab's socket server, using a new connection
 * for each file, then checks that the order was registered in the lab's database and reports the
 * outcome. The upload method drives the work: it sorts the files and sums their sizes. For each
 * file it opens a socket through connect and connectToAddress, sends a path-and-size header,
 * streams the file with the inherited sendFile and reads the server's reply lines. Failures are
 * recorded as flags on the shared MarketOrder, and listeners added through addUploadListener learn
 * the result through finishUpload or fireUploadComplete.
 */
package com.torberel.core.manage.order;

import com.torberel.client.millers.MillersOrderService;
import com.torberel.client.millers.MillersOrderSettings;
import com.torberel.client.millers.OrderUploader;
import com.torberel.client.registration.Registration;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.Lab;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class MillersUploadTask extends OrderUploader {
	
	/**
	 * Raw list of UploadListener objects; notifyListeners casts its contents, so anything stored
	 * here must be an UploadListener.
	 */
	private ArrayList listeners = new ArrayList();
	
	public void addUploadListener(UploadListener listener) {
		listeners.add(listener);
	}
	
	public void removeUploadListener(Object listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners(boolean success) {
		// Each listener gets the same order instance this task was built with, together with the
		// outcome.
		for (UploadListener l : (ArrayList<UploadListener>) listeners) {
			l.onUploadResult(success, order);
		}
	}
	
	/**
	 * The order whose flags record failures and which is handed to listeners; the constructor sets
	 * it once.
	 */
	MarketOrder order = null;

	public MillersUploadTask(Lab server, Window window, File orderFile, MillersOrderSettings pDialog, MarketOrder order){
		// The order must be non-null, because its document is read before this field is assigned.
		super(server, window, orderFile, pDialog, order.getDocument());
		this.order = order;
	}
	
	protected void init(){
		// Turns off the inherited dialog switch before the progress dialog is created.
		showDialogs = false;
		createProgressDialog();
	}

	public boolean upload(){
		if (!testConnection()) {
			return false;	
		}
		
		boolean error = false;
		
		if(progressDialog!=null)
			progressDialog.setTitle("Connecting to lab...");
		
		// establish a new connection for each file, inside the try statement
		Socket s = null;
		// Every file in the order file's parent directory is sent, not only orderFile itself.
		// listFiles returns null when that path is not a readable directory, and the upload then
		// ends as a failure.
		File orderDir = new File(orderFile.getParent());
		File[] files = orderDir.listFiles();
		
		if(files == null){
			return false;
		}
		
		List sortedFiles = Arrays.asList(files);
		// This task serves as the comparator, so files go out in a fixed order. The same sorted
		// list is used for both the size total and the send loop.
		Collections.sort(sortedFiles, this);
		
		int totalSize = 0;
		for(Iterator i = sortedFiles.iterator(); i.hasNext();){
			File file = (File) i.next();
			totalSize += file.length();
		}
		// The byte total for all files goes to registerUpload(int), and the string it returns is
		// kept for completeUpload after a successful upload.
		String totalString = registerUpload(totalSize);
		
		
		DataInputStream in=null;
		DataOutputStream out=null;
		BufferedInputStream bin=null;
		
		try{
			serverInfo.getOrderNumber();
			String extension = serverInfo.getOrderId();
			
			//loop through the files
			int i = 0;
			long numWritten = 0; // used to keep track of total bytes written
			boolean success = false;
			// For each file: close the previous file's streams and socket, connect, send the
			// header, stream the bytes, then read the server's reply until the server closes the
			// stream.
			for(Iterator j = sortedFiles.iterator(); j.hasNext();){
				
				closeInput(in);
				closeOutput(out);
				closeSocket(s);
				s = null;
				
				try{
				// Only the first file's connect call gets true. connect retries on its own and
				// sets cancelled when all attempts fail.
				if(i == 0){
					s = connect(true);
				} else {
					s = connect(false);
				}
				i++;
				} catch (Exception e) {
					System.err.println(" could not connect to the server" + e);
				}
				
				if(cancelled ){
					if(s !=null){
						try{s.close();} catch(Exception ex){System.err.println(" could not close stream " );}
					}
					return false;
				}
				
				// A null socket can still arrive without cancellation if connect threw, so it is
				// treated as a cancel.
				if(s==null){
					cancelled=true;
					return false;
				} 
				
				in=null;out=null;bin=null;
				bin = new BufferedInputStream(s.getInputStream());
				in = new DataInputStream(bin);
				
				out = new DataOutputStream(s.getOutputStream());
				
				File file = (File) j.next();
				
				// send connect string
				 String 
				 	path = "TorbeRel\\"+extension+"\\"+file.getName(),				 
					fsize = String.valueOf(file.length()),
					connectString = path + "\n" + fsize+"\n";
				byte[] cstring = connectString.getBytes();
				out.write(cstring, 0, cstring.length);
				out.flush();
				// The server answers with one line. A closed stream, or any text containing Error,
				// stops the whole upload with the connect-error flags set.
				String connectResponse = in.readLine();
				
				if (connectResponse == null){
					showConnectError(connectResponse);
					return false;		
				} else if (connectResponse.indexOf("Error") != -1) {
					// there was an error
					showConnectError(connectResponse);
					return false;
				}
				
				// connected
				numWritten = sendFile(file, out, totalSize, numWritten);
					
				// numWritten carries the running byte count between files, and the value sendFile
				// returns decides success for this file.
				if(numWritten > 0){
					success = true;
				} else {
					success = false;
				}
				
				if (success){
					// Reads every remaining line until the server closes the stream and keeps the
					// last non-null one. If that line contains Error, or no line came at all, the
					// order gets the corrupt-images flag.
					String lastLine = in.readLine();
				
					String checkString = null;
					while (lastLine != null){					
					
						checkString = lastLine;
						lastLine = in.readLine();
					}
					if(checkString!=null){
						if (checkString.indexOf("Error") != -1){
							error = true;
							showUploadError(lastLine);
						} 
					} else {
						error = true;
						showUploadError(lastLine);
					}				
				}
			}		
			
			closeInput(in);
			closeOutput(out);
			closeSocket(s);
			
			// Success needs no server error, no cancel and a positive byte count after the last
			// file; only then is the upload completed and database registration checked.
			if (!error && !cancelled && success) {
				completeUpload(totalString);
				registerUpload();
				return true;
			} 
			 else if(cancelled){
					// With alwaysShowDialog set, a waiting OK/Cancel message comes first, and a
					// warning follows only when that call returns false.
					if(AppSettings.alwaysShowDialog){
						boolean checked = DialogUtils.showMessageAndWait(owner,"Your upload was terminated.","Upload Terminated", JOptionPane.OK_CANCEL_OPTION);
						if (!checked)
							DialogUtils.showMessage(owner, "Your upload was terminated.","Upload Terminated", JOptionPane.WARNING_MESSAGE); 
					}	 else {
						DialogUtils.showMessage(owner, "Your upload was terminated.","Upload Terminated", JOptionPane.WARNING_MESSAGE);
					}
					return false;
			} else if(success==false){
				showConnectionLost();
				return false;
			} 	
		
			return false;
		} catch(IOException ex){
			System.err.println(" CONNECTION PROBLEMS "+ex);					
			showConnectionLost();
			closeInput(in);
			closeOutput(out);
			closeSocket(s);
			return false;
		} finally {
			
			// Streams and socket are closed here on every exit path, including the early returns
			// inside the loop.
			try{out.close();out=null;}catch(Exception e){e.printStackTrace();}
			try{s.close();s=null;}catch(Exception e){e.printStackTrace();}
			try{in.close();in=null;}catch(Exception e){e.printStackTrace();}
			
			closeInput(in);
			closeOutput(out);
			closeSocket(s);
		}
	}
	
	protected Socket connect(boolean firstTry) {
		Socket s = null;
		int connAttempts = 0;
		
		// Calls connectToAddress until a socket is obtained or the task is cancelled. connAttempts
		// rises to 3 over three failures, and the fourth failure sets cancelled, so at most four
		// attempts are made.
		while (s == null && !cancelled) {
			s = connectToAddress();
			
			if(s == null && connAttempts < 3){
				connAttempts++;
			} else if(s==null){
				//connection failed and exceeded max attempts
				cancelled = true;
			}
		}
		// Giving up sets the server-offline flags, which are the same flags as for a connect
		// error.
		if(s==null){
			showServerOffline();
		}
		
		return s;
	}
	
	//------------------------------------
	// registration check
	//------------------------------------
	private boolean registerUpload() {

	// check to make sure we're inserted to the database.
		String catalogCode = serverInfo.getOrderNumber();
		String lab_id = serverInfo.getOrderId();
	
		// A reply counts as registered when it contains the character 1; a null reply or any reply
		// without it is a failure.
		String result = queryDatabase(catalogCode);
		
		boolean failed = false;
		if(result == null) {
			failed = true;
		} else if(result.indexOf("1") == -1){
			failed = true;
		} 

		int numQueries = 0;
		// Retries up to three more times, so the database is asked at most four times in all.
		while(failed && numQueries < 3){
			numQueries++;
			result = queryDatabase(catalogCode);
			
			if(result == null) {
				failed = true;
			} else if(result.indexOf("1") == -1){
				failed = true;
			} else {
				failed = false;
			}
			
		}
		
		if(failed){
			// register an alert
			String photographerId = Registration.getPhotographerId();
			// A missing photographer id is logged as NoKey, so the logged event name always ends
			// with an identifier.
			if ( photographerId == null)
				photographerId = "NoKey";

			ConnectionChecker.logEvent("USER_UPLOADED_ORDER_BUT_COULDNOT_REGISTER_IN_MILLERS_DATABASE_"+photographerId);
			return false;
		} else {
			// Only a confirmed registration reaches the inherited registerOrderOnline.
			registerOrderOnline();
			return true;
		}
	}
	
	protected String queryDatabase(String catalogCode){
		// Returns the service's raw reply text; registerUpload interprets it.
		String result = MillersOrderService.checkOrderRegistered(catalogCode);
		return result;
	}
	
	protected Socket connectToAddress() {
		String host = serverInfo.getHost();
		String port = serverInfo.getPort();
		
		Socket s = null;
		try {
			// Host and port come from serverInfo. An I/O failure is logged and yields null, so
			// connect can try again.
			s = new Socket(host, Integer.parseInt(port));
		} catch (IOException ex) {
			System.err.println("COULD NOT CONNECT WITH MILLERS UPLOAD SERVER SOCKET"+ex);
		}
		
		return s;
		
	}


	//-----------------------------------------
	// record the error flags on the order
	//-----------------------------------------
	private void showConnectError(String connectResponse){
		// Each of these flag methods sets one of the three status flags and clears the other two,
		// so only one reason is recorded at a time.
		order.setFlag("Could not Connect to Your Lab", true);
		order.setFlag("Internet Connection Could Not be Established", false);
		order.setFlag("Corrupt Images were Found in this Millers Order", false);
	
	}
	
	protected void showConnectionLost(){
		order.setFlag("Internet Connection Could Not be Established", true);
		order.setFlag("Could not Connect to Your Lab", false);
		order.setFlag("Corrupt Images were Found in this Millers Order", false);
	
	}
	
	protected void showServerOffline(){
		
		order.setFlag("Could not Connect to Your Lab", true);
		order.setFlag("Internet Connection Could Not be Established", false);
		order.setFlag("Corrupt Images were Found in this Millers Order", false);
	
	}
	
	private void showUploadError(String lastLine){
		
		// Marks the server's reply as reporting bad images and clears the connection flags.
		order.setFlag("Corrupt Images were Found in this Millers Order", true);
		order.setFlag("Internet Connection Could Not be Established", false);
		order.setFlag("Could not Connect to Your Lab", false);
	
	}

	protected void showSuccess(){
		// Maps the inherited success hook to a listener notification with true.
		fireUploadComplete();
	}
	
	protected void showTerminated(){
		// Maps the inherited termination hook to a listener notification with false.
		finishUpload();
	}
	
	/**
	 * Callback for the final result; the order passed is this task's order.
	 */
	public static interface UploadListener {
		public void onUploadResult(boolean success, MarketOrder order);
	}

	public void finishUpload() {
		notifyListeners(false);
	}
	
	public void fireUploadComplete() {
		notifyListeners(true);
	}

}
