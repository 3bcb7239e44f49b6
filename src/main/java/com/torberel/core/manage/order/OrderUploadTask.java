/*
 * Uploads one market order file on a minimum-priority UploadThread and reports the outcome,
 * together with that order, to registered listeners. upload checks connectivity, registers the
 * upload to get a session key, streams the file over a socket, closes both, and then signals
 * success or failure. Connection problems are recorded as flags on the order, and cleanup deletes
 * the directory that holds the order file.
 */
package com.torberel.core.manage.order;

import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.FileUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.order.UploadThread;

import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;

public class OrderUploadTask extends UploadThread {

	
	/**
	 * Notified in registration order.
	 */
	private ArrayList uploadListeners = new ArrayList();
	
	public interface UploadListener {
		public void onUploadFinished(boolean success, MarketOrder caller);
	}
	
	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}
	
	public void removeUploadListener(Object listener) {
		uploadListeners.remove(listener);
	}
	
	private void notifyListeners(boolean success) {
		Iterator iterator = uploadListeners.iterator();
		while (iterator != null && iterator.hasNext()) {
			UploadListener listener = (UploadListener)iterator.next();
			// The order is passed with each result, so one listener can serve several tasks.
			listener.onUploadFinished(success, order);
		}
	}
	
	MarketOrder order = null;

	public OrderUploadTask(Lab lab, Window parent, File orderFile, MarketOrder order) {
		super(lab, parent, orderFile);
		this.order = order;
		setPriority(Thread.MIN_PRIORITY);
	}

	
	
	
	
	protected void init() {
		
		// Progress is not shown, but the dialog is still created.
		showProgress = false;
		createProgressDialog();
	}

	/**
	 * Uploads the file.
	 */
	public boolean upload() {
		// Check the connection first
		if (!testConnection()) {
			// testConnection has already fired the failure, so this only sets the connection flags
			// again.
			showConnectionLost();
			return false;
		}

		// Open Client Socket & Data Output Steams
		int retry = 0;

		// The session key is requested before the stream opens and is used by completeUpload only
		// after a successful send.
		String sessionKey = registerUpload(orderFile.length());
		
		boolean status = false;

		DataOutputStream socketOut = null;

		try {

			socketOut = openUploadStream();
			// Having no stream is treated as a cancellation and reported as a failure.
			if (socketOut == null) {
				cancelled = true;
				showConnectionLost();
				fireFailure();
				return false;
			}

			status = sendFile(socketOut);
			
			closeOutput(socketOut);
			closeSocket();

			// Success
			if (retry == 0 && !cancelled && status) {
				// showSuccess fires the success event before completeUpload runs with the session
				// key.
				showSuccess();
				completeUpload(sessionKey);
				return true;
			}
			// Show Cancel Upload
			if (cancelled) {
				showTerminated();
				return false;
			} else if (!status) {
				showConnectionLost();
				fireFailure();
				return false;
			}

		}
		catch (IOException ex) {
			System.err.println(new StringBuffer(" CONNECTION PROBLEMS ").append(ex).toString());
			showConnectionLost();
			fireFailure();
			closeOutput(socketOut);
			closeSocket();
			return false;
		} finally {
			closeOutput(socketOut);
			closeSocket();
		}
		fireSuccess();
		return true;
	}

	/**
	 * Cleans up objects after upload is processed.
	 */
	public void cleanup() {
		if (progressDialog != null) {
			progressDialog = null;
		}
		if (orderFile != null) {
			// The whole parent directory is deleted, so the order file must sit in a directory of
			// its own.
			FileUtils.deleteDirectory(orderFile.getParentFile());
			orderFile = null;
		}
	}

	protected boolean testConnection() {
		boolean status = false;
		// The dialog argument is ignored by waitForConnection.
		status = waitForConnection(null);

		if (!status) {
			order.setFlag("Internet Connection Could Not be Established",true);
			fireFailure();
			return false;
		}
		
		return status;
	}
	
	/**
	 * Returns true if an internet connection is available. Otherwise, false.
	 */
	public static boolean waitForConnection(JDialog dialog) {
		return ConnectionChecker.isConnected();
	}
	
	protected Socket connect(boolean waitForConnection) throws IOException {
		int retry = 0;
		Socket socket = null;

		// Without a delay, attempts go as retry 0→1→2→3 and the fourth failure sets cancelled, so
		// there are at most four tries. IOExceptions are swallowed, and a cancellation from
		// elsewhere also ends the loop.
		while (socket == null && !cancelled) {
			try {
				socket = connectToAddress();
			}
			catch (IOException ex) {

			}

			if (socket == null && retry < 3) {
				retry++;
			} else if (socket == null) {
				cancelled = true;
			}
		}

		if (socket == null) {
			showServerOffline();
		}

		return socket;
	}

	
	
	protected void showConnectionLost() {
		// The two connection flags exclude each other: each show method raises one and clears the
		// other.
		order.setFlag("Internet Connection Could Not be Established",true);
		order.setFlag("Could not Connect to Your Lab",false);
	}

	protected void showServerOffline() {
		order.setFlag("Could not Connect to Your Lab",true);
		order.setFlag("Internet Connection Could Not be Established",false);
	}

	protected void showSuccess() {
		// Both outcome methods only notify listeners and show no dialog.
		fireSuccess();
	}

	protected void showTerminated() {
		fireFailure();
	}

	public void fireFailure() {
		notifyListeners(false);
	}

	public void fireSuccess() {
		notifyListeners(true);
	}
}
