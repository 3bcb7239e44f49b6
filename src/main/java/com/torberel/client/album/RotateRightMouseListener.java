/*
 * Press-and-hold handling for the rotate-right button, mirroring the left listener with a step of
 * +0.01. A press rotates once, then after 300 ms (500 ms in touch mode) a background thread
 * repeats the step every 100 ms on the event thread. Composite photos are ignored without a
 * message.
 */
package com.torberel.client.album;

import com.torberel.utils.AppSettings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class RotateRightMouseListener extends MouseAdapter {
	final CropEditorPanel panel;
	/**
	 * Counts presses so that a thread from an earlier press sees a newer count and stops.
	 */
	private int pressCount;

	RotateRightMouseListener(CropEditorPanel panel) {
		this.panel = panel;
	}

	public void mousePressed(MouseEvent e) {
		if (CropEditorPanel.getPhoto(this.panel) == null || !CropEditorPanel.getPhoto(this.panel).isComposite()) {
			CropEditorPanel.setRotating(this.panel, true);
			if (CropEditorPanel.getEditState(this.panel) != null) {
				CropEditorPanel.setRotationAngle(this.panel, 0.01D);
				CropEditorPanel.rotateBy(this.panel, CropEditorPanel.getRotationAngle(this.panel));
				final int press = ++this.pressCount;
				(new Thread(new Runnable() {
					final RotateRightMouseListener listener;

					{
						this.listener = RotateRightMouseListener.this;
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
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										held[0] = RotateRightMouseListener.this.step(press);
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
		}
	}

	public void mouseReleased(MouseEvent e) {
		CropEditorPanel.setRotating(this.panel, false);
		CropEditorPanel.resetCursor(this.panel);
	}

	/**
	 * Ends the loop when the press is stale, the button has been released, or the mask's
	 * canRotateLeft check returns false; otherwise it rotates by +0.01 once more.
	 */
	private boolean step(int press) {
		if (press != this.pressCount || !CropEditorPanel.isRotating(this.panel) || !CropEditorPanel.getEditState(this.panel).canRotateLeft()) {
			return false;
		}
		CropEditorPanel.rotateBy(this.panel, CropEditorPanel.getRotationAngle(this.panel));
		return true;
	}
}
