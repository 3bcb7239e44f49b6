package com.torberel.ui.spinner;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * The field with up and down arrows that shows an IntSpinnerModel or an OptionSpinner.
 */
public class SpinnerField extends JSpinner
{
	public SpinnerField(SpinnerModel model)
	{
		super(model);
	}
}
