/*
 * Progress bar that follows the task the worker is running: on each start it registers for that
 * task's progress and step callbacks and on finish unregisters, so the task's range, value and
 * text updates show on the bar. Step callbacks arrive but change nothing.
 */
package com.torberel.core.importer;

import info.clearthought.layout.TableLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ImportProgressPanel extends JPanel implements ImportItemListener, StepListener, ProgressListener {
	
	private ImportTask task = null;
	
	private JProgressBar progressBar = null;
	
	
	public ImportProgressPanel(ImportWorker worker) {
		double[][] size = {
			{TableLayout.FILL}, {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL}
		};
		setLayout(new TableLayout(size));
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		add(progressBar, "0,1");
		
		worker.addListener((ImportItemListener)this);
	}
	
	public void onItemStarted(ImportTask task) {
		this.task = task;
		this.task.addListener((ProgressListener)this);
		this.task.addListener((StepListener)this);
	}
	
	/**
	 * Uses the stored task rather than the argument, so it relies on each finish following its
	 * matching start.
	 */
	public void onItemFinished(ImportTask item) {
		this.task.removeListener((ProgressListener)this);
		this.task.removeListener((StepListener)this);
		this.task = null;
	}
	
	public void onStep(int step) {
		
	}
	
	public void setRange(int minimum, int maximum) {
		progressBar.setMinimum(minimum);
		progressBar.setMaximum(maximum);
	}
	
	public void setText(String text) {
		progressBar.setString(text);
	}
	
	public void setValue(int value) {
		progressBar.setValue(value);
	}
	
}
