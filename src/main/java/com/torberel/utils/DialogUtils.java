package com.torberel.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The later name of SwingUtils: its workers and message, input and placement helpers are inherited,
 * and the names the newer callers use are added here.
 */
public class DialogUtils extends SwingUtils {

	public static void showMessage(Component c, Object message, String title, int messageType) {
		showMessageLater(c, message, title, messageType);
	}

	public static void showMessageDialog(Component c, Object message, String title, int messageType) {
		showMessageLater(c, message, title, messageType);
	}

	public static Point getCenteredLocation(Component child, Component parent) {
		return getLocationRelativeTo(child, parent);
	}

	public static Point getCenteredLocation(Dimension size, Rectangle over) {
		return getLocationRelativeTo(size, over);
	}

	public static boolean setEnabledState(Container comp, boolean enabled) {
		return enableEntireComponent(comp, enabled);
	}

	public static boolean setBusy(Container comp, boolean enabled) {
		return enableEntireComponent(comp, enabled);
	}

	// Escape closes the dialog the way its close box does, so its window listeners decide.
	public static void setupDialog(final JDialog dialog) {
		dialog.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	// the wait tile is the glass pane of the component's window
	public static void setWaitTileVisible(Component c, boolean visible) {
		JRootPane root = SwingUtilities.getRootPane(c);
		if (root != null) {
			root.getGlassPane().setVisible(visible);
		}
	}
}
