/*
 * Swing panel showing the worker's progress bar, optionally the queue list, and three buttons
 * whose presses become ImportCompletionListener events. Cancel Selected sends the tasks
 * highlighted in the queue list and Cancel All every listed task, the running one included; Pause
 * / Resume sends a toggle. The panel itself changes neither queue nor worker, since registered
 * listeners such as ImportManager act on the events.
 */
package com.torberel.core.importer;

import com.torberel.core.queue.PriorityQueue;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class ImportControlPanel extends JPanel implements ActionListener {
	
	/**
	 * Constants
	 */
	private static final String TOGGLE_COMMAND = "toggle";
	
	private static final String CANCEL_CURRENT_COMMAND = "cancel-current";
	
	private static final String CANCEL_ALL_COMMAND = "cancel-all";
	
	
	/**
	 * Variables
	 */
	private ImportProgressPanel progressPanel = null;
	
	private ImportQueuePanel queuePanel = null;
	
	private Collection listeners = null;
	
	private JButton cancelCurrentButton = null;
	
	private JButton cancelAllButton = null;
	
	private PriorityQueue queue = null;
	
	
	public ImportControlPanel(PriorityQueue queue, ImportWorker worker) {
		this(queue, worker, true);
	}
	
	public ImportControlPanel(PriorityQueue queue, ImportWorker worker, boolean isQueue) {
		this.queue = queue;
		progressPanel = new ImportProgressPanel(worker);
		// The queue panel is made even when it is not shown, since Cancel reads its tasks. Not shown,
		// rows 3 and 5 stay empty and only the progress bar and buttons are shown.
		queuePanel = new ImportQueuePanel(this.queue, worker);
		listeners = new ArrayList();
		
		// Outer grid: a 10-pixel margin column on each side of one filling column. Rows alternate
		// content with 5-pixel gaps: progress at row 1, separator at 3, queue list at 5 (the only
		// row that stretches), separator at 7 and buttons at 9.
		double[][] size = {
			// Columns
				{
				10, TableLayout.FILL, 10
			},
			// Rows
				{
					10, TableLayout.PREFERRED,
					5, TableLayout.PREFERRED,
					5, TableLayout.FILL,
					5, TableLayout.PREFERRED,
					5, TableLayout.PREFERRED,
					10
				}
		};
		setLayout(new TableLayout(size));
		add(progressPanel, "1,1");
		if (isQueue) {
			// The constraint "0,3,2,3" spans columns 0 through 2, so the separator runs across
			// both margins.
			add(createSeparator(), "0,3,2,3");
			add(queuePanel, "1,5");
		}
		
		// Panel of buttons
		double[][] buttonsSize = {
			{
				TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL
			},
			{
				TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, 10, TableLayout.PREFERRED, TableLayout.FILL
			}
		};
		// Buttons sit in columns 1, 3 and 5 with filling columns between and around them, so they
		// stay centred with even gaps; the note label in row 4 spans all seven columns.
		JPanel buttonsPanel = new JPanel(new TableLayout(buttonsSize));
		
		cancelCurrentButton = new JButton("Cancel Selected");
		cancelCurrentButton.setActionCommand(CANCEL_CURRENT_COMMAND);
		cancelCurrentButton.addActionListener(this);
		buttonsPanel.add(cancelCurrentButton, "1,1");
		
		cancelAllButton = new JButton("Cancel All");
		cancelAllButton.setActionCommand(CANCEL_ALL_COMMAND);
		cancelAllButton.addActionListener(this);
		buttonsPanel.add(cancelAllButton, "3,1");
		
		JButton toggleButton = new JButton("Pause / Resume");
		toggleButton.setActionCommand(TOGGLE_COMMAND);
		toggleButton.addActionListener(this);
		buttonsPanel.add(toggleButton, "5,1");
		
		// Warning text
		buttonsPanel.add(new JLabel("<html><b>Note:</b> If an import is canceled, the process will need to be restarted by an export from Lightroom."), "0,4,6,4");
		
		add(createSeparator(), "0,7,2,7");
		add(buttonsPanel, "1,9");
	}
	
	private JSeparator createSeparator() {
		return new JSeparator(SwingConstants.HORIZONTAL);
	}
	
	public void addListener(ImportCompletionListener l) {
		listeners.add(l);
	}
	
	public void removeListener(ImportCompletionListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Listeners are called in registration order on the thread that delivered the button event,
	 * the Swing event thread for button presses.
	 */
	private void notifyToggle() {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((ImportCompletionListener)i.next()).onToggle();
		}
	}
	
	private void notifyCancel(List tasks) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((ImportCompletionListener)i.next()).onCancel(tasks);
		}
	}
	
	/**
	 * Unknown or missing commands are ignored. Cancel lists are read from the queue panel at the
	 * moment of the press.
	 */
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		if (command != null) {
			if (command.equals(CANCEL_CURRENT_COMMAND))
				notifyCancel(queuePanel.getSelectedTasks());
			else if (command.equals(CANCEL_ALL_COMMAND))
				notifyCancel(queuePanel.getAllTasks());
			else if (command.equals(TOGGLE_COMMAND))
				notifyToggle();
		}
	}
	
}
