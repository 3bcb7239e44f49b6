/*
 * Starts the program in a new home, cancels the Welcome window, then uses java.awt.Robot to click
 * the main window and press Ctrl+Shift+L as real input. Between steps it waits on windows by
 * title, so the dialogs are handled in the order they appear.
 */
package com.torberel.client.album.flush.prefs;

import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.testing.Ui;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;

import org.junit.Test;

/**
 * Ctrl+Shift+L in the main window of the started program opens the Lab-Only Login, which refuses
 * a wrong login.
 */
public class LabOnlyLoginTest {

	@Test
	public void ctrlShiftLOpensTheLabOnlyLoginThatRefusesAWrongOne() throws Exception {
		Ui.newHome();
		Ui.click(Ui.startProgram(), "Cancel");
		Ui.waitForClose("Welcome");
		// the user clicks into the main window and presses the keys
		ImageMain main = ImageMain.instance;
		Point at = main.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(at.x + main.getWidth() / 2, at.y + main.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Key events go to the active window, so this loop waits up to 100 × 50 ms = 5 seconds for
		// the main window to become active; it goes on without failing if it never does.
		for (int i = 0; i < 100 && !main.isActive(); i++)
			Thread.sleep(50);
		int[] keys = { KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_L };
		for (int i = 0; i < keys.length; i++)
			robot.keyPress(keys[i]);
		for (int i = keys.length - 1; i >= 0; i--)
			robot.keyRelease(keys[i]);
		Window login = Ui.waitForWindow("Lab-Only Login");
		Ui.type((JPasswordField) Ui.find(login, JPasswordField.class, null), "wrong");
		Ui.click(login, "OK");
		Ui.click(Ui.waitForWindow("Invalid Login"), "OK");
		Ui.waitForClose("Invalid Login");
		// After the error is dismissed, the login stays open for another try; only Cancel closes
		// it.
		assertTrue(login.isShowing());
		Ui.click(login, "Cancel");
		Ui.waitForClose("Lab-Only Login");
	}
}
