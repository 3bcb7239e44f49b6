package com.torberel.utils;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A modal window with a running bar that stays up while a task thread runs.
 */
public class ProgressDialog extends JDialog {

	public ProgressDialog(JDialog owner, int max) {
		super(owner, "Please Wait...", true);
		JProgressBar bar = new JProgressBar(0, max);
		bar.setIndeterminate(true);
		getContentPane().add(bar);
		setSize(250, 60);
		setLocationRelativeTo(owner);
	}

	// starts the task and returns when it has ended
	public void runTask(final Thread task) {
		task.start();
		new Thread() {
			public void run() {
				try {
					task.join();
				} catch (InterruptedException e) {
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dispose();
					}
				});
			}
		}.start();
		setVisible(true);
	}
}
