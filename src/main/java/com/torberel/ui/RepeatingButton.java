/*
 * Repeats the action through a Swing Timer that a change listener starts when the button is
 * pressed and armed, and stops otherwise. The ordinary click on release still fires once, as it
 * does for any JButton.
 */
package com.torberel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A button that, held down, fires its action again every interval milliseconds
 * after half a second.
 */
public class RepeatingButton extends JButton
{
	private Timer timer;

	public RepeatingButton(Icon icon, long interval)
	{
		super(icon);
		timer = new Timer((int) interval, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireActionPerformed(new ActionEvent(RepeatingButton.this,
					ActionEvent.ACTION_PERFORMED, getActionCommand()));
			}
		});
		timer.setInitialDelay(500);
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				ButtonModel m = getModel();
				// Dragging the pointer off the button disarms it, which stops the repeats until
				// the pointer returns while the button is still held.
				if(m.isPressed() && m.isArmed())
				{
					if(!timer.isRunning())
						timer.start();
				}
				else
					timer.stop();
			}
		});
	}
}
