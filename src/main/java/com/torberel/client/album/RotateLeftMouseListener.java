/*
 * Press-and-hold handling for the rotate-left button of a CropEditorPanel. A press rotates the
 * mask by -0.01 at once, then a background thread waits 300 ms (500 ms in touch mode) and repeats
 * the step every 100 ms on the event thread. Repeats end on release, on a newer press, or once the
 * mask cannot rotate further left. Holding for about one second gives roughly nine steps, about
 * -0.09.
 */
package com.torberel.client.album;

import com.torberel.utils.AppSettings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class RotateLeftMouseListener extends MouseAdapter {
	final CropEditorPanel panel;
	/**
	 * Counts presses so that a thread left over from an earlier press sees a newer count and
	 * stops.
	 */
	private int pressCount;

	RotateLeftMouseListener(CropEditorPanel panel) {
		this.panel = panel;
	}

	public void mousePressed(MouseEvent e) {
		// A missing photo still lets rotation go ahead when a mask exists; only composite photos
		// are refused with a message.
		if (CropEditorPanel.getPhoto(this.panel) == null || !CropEditorPanel.getPhoto(this.panel).isComposite()) {
			CropEditorPanel.setRotating(this.panel, true);
			if (CropEditorPanel.getEditState(this.panel) != null) {
				CropEditorPanel.setRotationAngle(this.panel, -0.01D);
				CropEditorPanel.rotateBy(this.panel, CropEditorPanel.getRotationAngle(this.panel));
				final int press = ++this.pressCount;
				(new Thread(new Runnable() {
					final RotateLeftMouseListener listener;

					{
						this.listener = RotateLeftMouseListener.this;
					}

					public void run() {
						try {
							int delay = 300;
							if (AppSettings.touchMode) {
								delay = 500;
							}

							Thread.sleep(delay);

							// Keep rotating while the button is held down.
							final boolean[] held = new boolean[1];
							while (true) {
								// invokeAndWait runs the step on the event thread and waits for
								// it, so the flag holding the step's result is read only after the
								// step has finished.
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										held[0] = RotateLeftMouseListener.this.step(press);
									}
								});
								if (!held[0]) {
									break;
								}
								Thread.sleep(100L);
							}
						} catch (Exception ex) {
							System.err.println(" COULD NOT SLEEP THE ROTATE CROP MASK BUTTON " + ex);
						}

					}
				})).start();
			}
		} else if (CropEditorPanel.getPhoto(this.panel).isComposite()) {
			JOptionPane.showMessageDialog(CropEditorPanel.getParentFrame(this.panel), "Cannot rotate crops on composite images.");
		}

	}

	public void mouseReleased(MouseEvent e) {
		CropEditorPanel.setRotating(this.panel, false);
		CropEditorPanel.resetCursor(this.panel);
	}

	/**
	 * Returns false, which ends the loop, when the press is stale, the button is up or the mask
	 * refuses a further left step; otherwise it rotates once more.
	 */
	private boolean step(int press) {
		if (press != this.pressCount || !CropEditorPanel.isRotating(this.panel) || !CropEditorPanel.getEditState(this.panel).canRotateLeft()) {
			return false;
		}
		CropEditorPanel.rotateBy(this.panel, CropEditorPanel.getRotationAngle(this.panel));
		return true;
	}
}
