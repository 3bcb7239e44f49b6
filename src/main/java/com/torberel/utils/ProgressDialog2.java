package com.torberel.utils;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.common.ProgressView;

/**
 * A progress bar that is also a ProgressView. Built with an owner, a maximum and bounds it comes
 * in a small window of its own, centred on the bounds, which setVisible shows and hides; built
 * with the owner alone it is placed in the owner's layout.
 */
public class ProgressDialog2 extends JProgressBar implements ProgressView {

	private JDialog window;
	private JLabel message;
	private boolean running = false;

	public ProgressDialog2(JDialog owner) {
	}

	public ProgressDialog2(Window owner, int max, Rectangle bounds) {
		setMaximum(max);
		window = new JDialog(owner);
		message = new JLabel(" ");
		window.getContentPane().setLayout(new BorderLayout(5, 5));
		window.getContentPane().add(message, BorderLayout.NORTH);
		window.getContentPane().add(this, BorderLayout.CENTER);
		message.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		window.setSize(300, 80);
		window.setLocation(DialogUtils.getLocationRelativeTo(window.getSize(), bounds));
	}

	public void setVisible(boolean visible) {
		if (window == null) {
			super.setVisible(visible);
		} else {
			window.setVisible(visible);
		}
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	// closing the window counts as cancelling
	public void setCancelListener(WindowListener listener) {
		window.addWindowListener(listener);
	}

	public void close() {
		window.dispose();
	}

	public void startProgress(int maxValue) {
		running = true;
		setValue(0);
		setMaximum(maxValue);
		setString("");
	}

	// values are zero-based: with maximum 10, updateProgress(9) fills the bar
	public void updateProgress(int value) {
		setValue(value + 1);
	}

	public void setProgressText(String progressText) {
		setString(progressText);
	}

	public void showStatus(String statusText) {
		setString(statusText);
	}

	public void resetProgress() {
		setString(null);
		setValue(0);
	}

	public void clearStatus() {
		setString("");
	}

	public void markRunning() {
		running = true;
	}

	public void markStopped() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean updateRunning(boolean isVisible) {
		return running = running && isVisible;
	}

	public int getProgressValue() {
		return getValue();
	}

	public int getProgressMaximum() {
		return getMaximum();
	}

	// the bar belongs to no BaseFrame
	public BaseFrame getParentFrame() {
		return null;
	}

	/**
	 * A progress window with a message line, a bar and a Cancel button. Cancel closes the window the
	 * way its close box does, so the owner's window listener decides. Runnable, so that
	 * invokeLater can show it.
	 */
	public static class ThreadDialog extends JDialog implements Runnable {

		protected ProgressDialog2 bar = new ProgressDialog2(null);
		private JLabel message = new JLabel(" ");
		private JButton cancelButton = new JButton("Cancel");

		public ThreadDialog(Window owner, int max, Rectangle bounds, boolean showCancel) {
			this(owner, max, showCancel);
			setLocation(DialogUtils.getLocationRelativeTo(getSize(), bounds));
		}

		public ThreadDialog(Window owner, int max, boolean showCancel) {
			super(owner);
			bar.setMaximum(max);
			message.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
			getContentPane().setLayout(new BorderLayout(5, 5));
			getContentPane().add(message, BorderLayout.NORTH);
			getContentPane().add(bar, BorderLayout.CENTER);
			getContentPane().add(cancelButton, BorderLayout.SOUTH);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					dispatchEvent(new WindowEvent(ThreadDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			});
			setCancelEnabled(showCancel);
			setSize(320, 110);
		}

		public void run() {
			setVisible(true);
		}

		public void setMaximum(int max) {
			bar.setMaximum(max);
		}

		public void setProgress(int value) {
			bar.setValue(value);
		}

		public void setMessage(String text) {
			message.setText(text);
		}

		public void setStatus(String text) {
			setMessage(text);
		}

		public void setProgressVisible(boolean visible) {
			bar.setVisible(visible);
		}

		public void setCancelEnabled(boolean enabled) {
			cancelButton.setVisible(enabled);
		}
	}

	/**
	 * A ThreadDialog of a given size and title that shows a longer message above its bar, and
	 * reports through ProgressView.
	 */
	public static class ThreadDialogWithMessage extends ThreadDialog implements ProgressView {

		public ThreadDialogWithMessage(Window owner, Rectangle bounds, boolean modal, int width,
				int height, String title, String messageHtml, boolean showCancel) {
			super(owner, 100, showCancel);
			setModal(modal);
			setTitle(title);
			setMessage(messageHtml);
			setSize(width, height);
			setLocation(DialogUtils.getLocationRelativeTo(getSize(), bounds));
		}

		public void startProgress(int maxValue) {
			bar.startProgress(maxValue);
		}

		public void updateProgress(int value) {
			bar.updateProgress(value);
		}

		public void setProgressText(String progressText) {
			bar.setProgressText(progressText);
		}

		public void showStatus(String statusText) {
			bar.showStatus(statusText);
		}

		public void resetProgress() {
			bar.resetProgress();
		}

		public void clearStatus() {
			bar.clearStatus();
		}

		public void markRunning() {
			bar.markRunning();
		}

		public void markStopped() {
			bar.markStopped();
		}

		public boolean isRunning() {
			return bar.isRunning();
		}

		public boolean updateRunning(boolean isVisible) {
			return bar.updateRunning(isVisible);
		}

		public int getProgressValue() {
			return bar.getProgressValue();
		}

		public int getProgressMaximum() {
			return bar.getProgressMaximum();
		}

		public BaseFrame getParentFrame() {
			return null;
		}
	}
}
