package com.torberel.client;

import java.awt.Insets;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Styles a strip of icon-only tabs: tight tab insets, and optionally no content border.
 */
public class TabbedPaneUtils {

	/**
	 * Gives the tabs tight insets; without a content border the selected panel sits flush
	 * against the tab strip.
	 */
	public static void applyStyle(JTabbedPane tabs, final boolean contentBorder) {
		tabs.setUI(new BasicTabbedPaneUI() {
			protected Insets getTabInsets(int tabPlacement, int tabIndex) {
				return new Insets(2, 2, 2, 2);
			}

			protected Insets getContentBorderInsets(int tabPlacement) {
				return contentBorder ? super.getContentBorderInsets(tabPlacement) : new Insets(0, 0, 0, 0);
			}
		});
		tabs.setFocusable(false);
	}
}
