package com.torberel.ui.spinner;

import javax.swing.SpinnerListModel;

/**
 * Steps through a fixed list of options (getList).
 */
public class OptionSpinner extends SpinnerListModel
{
	public OptionSpinner(Object[] options)
	{
		super(options);
	}
}
