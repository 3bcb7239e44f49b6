package com.torberel.client;

import java.awt.Frame;

/**
 * Window helpers; setFocusable and getImageDimensions come from ComponentUtils.
 */
public class SwingCompat extends ComponentUtils {

	public static void maximize(Frame frame) {
		frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
	}
}
