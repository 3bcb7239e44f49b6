package com.torberel.utils.order;

import javax.swing.JToggleButton;

/**
 * One cell of a service: the service for one order size, with its check box.
 */
public class OptionView {

	private JToggleButton button;

	public OptionView(JToggleButton button) {
		this.button = button;
	}

	public JToggleButton getToggleButton() {
		return button;
	}
}
