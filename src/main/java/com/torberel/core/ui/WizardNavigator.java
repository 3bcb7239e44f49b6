/*
 * Builds a wizard footer: a centred message label above a row of optional Cancel, Back, Next and
 * Finish buttons, laid out with TableLayout. Each button carries an action command, and the shared
 * ButtonListener maps it to one fire method that visits every registered PaneLifecycle in
 * registration order. Callers report the wizard's position through updateButtons, which enables
 * Back except on the first step and Finish only on the last. When finishOnLast is set, Next
 * becomes Finish on the last step.
 */
package com.torberel.core.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class WizardNavigator extends JPanel
{
	// Dispatches the wizard-navigation button action commands to the step listeners
	private class ButtonListener implements ActionListener
	{
		public static final String CANCEL_COMMAND = "cancel";
		public static final String BACK_COMMAND = "back";
		public static final String NEXT_COMMAND = "next";
		public static final String FINISH_COMMAND = "finish";

		@Override
		public void actionPerformed( ActionEvent ea )
		{
			String cmd = ea.getActionCommand();

			// A null command, or any command other than the four known ones, is ignored.
			if (cmd != null)
				if (cmd.equals( CANCEL_COMMAND ))
					fireCancel();
				else
					if (cmd.equals( BACK_COMMAND ))
						fireBack();
					else
						if (cmd.equals( NEXT_COMMAND ))
							fireNext();
						else
							if (cmd.equals( FINISH_COMMAND ))
								fireFinish();
		}
	}
	
	private static final String CANCEL_TEXT = "Cancel";
	private static final String BACK_TEXT = "< Back";
	private static final String NEXT_TEXT = "Next >";
	private static final String FINISH_TEXT = "Finish";

	/**
	 * Raw list of PaneLifecycle listeners in the order they were added; duplicates are kept and
	 * are visited once per registration.
	 */
	private Collection stepListeners  = null;
	private JButton cancelButton = null;
	private JButton backButton = null;
	private JButton nextButton = null;
	private JButton finishButton = null;
	private JLabel messageLabel = null;
	/**
	 * When true, Next is relabelled Finish on the last step and stays enabled there.
	 */
	private boolean finishOnLast = false;

	public WizardNavigator( boolean showCancel, boolean showBack, boolean showNext, 
			boolean showFinish )
	{
		super();

		stepListeners = new ArrayList();
		buildButtons( showCancel, showBack, showNext, showFinish );
	}

	public void setFinishOnLast( boolean value )
	{
		finishOnLast = value;
	}

	private void buildButtons( boolean showCancel, boolean showBack, boolean showNext, 
			boolean showFinish )
	{
		// One column fills the width; the rows are a flexible top spacer, the preferred-height
		// message label, a 5-pixel gap, the preferred-height button row and a 10-pixel bottom
		// margin.
		setLayout( new TableLayout( new double[][] { { -1 }, { -1, -2, 5, -2, 10 } } ) );

		messageLabel = new JLabel( "", JLabel.CENTER );
		add( messageLabel, "0,1" );

		// Buttons are centred with 20-pixel horizontal gaps and no vertical gap; a button that is
		// not shown is never created, so its field stays null.
		JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 20, 0 ) );
		ButtonListener listener = new ButtonListener();

		if (showCancel)
		{
			cancelButton = new JButton( CANCEL_TEXT );
			cancelButton.setActionCommand( ButtonListener.CANCEL_COMMAND );
			cancelButton.addActionListener( listener );
			buttonPanel.add( cancelButton );
		}

		if (showBack)
		{
			backButton = new JButton( BACK_TEXT );
			backButton.setActionCommand( ButtonListener.BACK_COMMAND );
			backButton.addActionListener( listener );
			buttonPanel.add( backButton );
		}

		if (showNext)
		{
			nextButton = new JButton( NEXT_TEXT );
			nextButton.setActionCommand( ButtonListener.NEXT_COMMAND );
			nextButton.addActionListener( listener );
			buttonPanel.add( nextButton );
		}

		if (showFinish)
		{
			finishButton = new JButton( FINISH_TEXT );
			finishButton.setActionCommand( ButtonListener.FINISH_COMMAND );
			finishButton.addActionListener( listener );
			buttonPanel.add( finishButton );
		}

		add( buttonPanel, "0,3" );
	}

	public void addStepListener( PaneLifecycle value )
	{
		stepListeners.add( value );
	}

	private void fireCancel()
	{
		Iterator iter = stepListeners.iterator();

		while (iter.hasNext())
		{
			PaneLifecycle temp = (PaneLifecycle) iter.next();
			temp.getOutputDir();
		}
	}

	private void fireBack()
	{
		Iterator iter = stepListeners.iterator();

		while (iter.hasNext())
		{
			PaneLifecycle temp = (PaneLifecycle) iter.next();
			temp.getCurrentPartFile();
		}
	}

	private void fireNext()
	{
		Iterator iter = stepListeners.iterator();

		while (iter.hasNext())
		{
			PaneLifecycle temp = (PaneLifecycle) iter.next();
			temp.dismissProgressDialog();
		}
	}

	private void fireFinish()
	{
		Iterator iter = stepListeners.iterator();

		while (iter.hasNext())
		{
			PaneLifecycle temp = (PaneLifecycle) iter.next();
			temp.refresh();
		}
	}

	public void resetButtons()
	{
		// With zero steps, 0 == 0 - 1 is false, so the state is first but not last: Back and
		// Finish are disabled and Next is enabled.
		updateButtons( 0, 0 );
	}

	public void updateButtons( int currentStep, int totalSteps )
	{
		boolean first = (currentStep == 0) ? true : false;
		// Example: step 2 of 3 gives first false and last true, so Back and Finish are both
		// enabled.
		boolean last = (currentStep == totalSteps - 1) ? true : false;

		if (backButton != null)
			backButton.setEnabled( !first );

		if (nextButton != null)
		{
			nextButton.setEnabled( finishOnLast || !last );

			if (finishOnLast)
			{
				// Keep the button width when its label switches between next and finish
				double width = nextButton.getPreferredSize().getWidth();
				nextButton.setText( last ? FINISH_TEXT : NEXT_TEXT );
				nextButton.setActionCommand( last ? ButtonListener.FINISH_COMMAND : ButtonListener.NEXT_COMMAND );
				// After the first call the preferred size is fixed, so on later calls
				// getPreferredSize returns that pinned width rather than one computed from the
				// current label.
				nextButton.setPreferredSize( new Dimension( (int) width,
						(int) nextButton.getPreferredSize().getHeight() ) );
			}
		}

		if (finishButton != null)
			finishButton.setEnabled( last );
	}
}
