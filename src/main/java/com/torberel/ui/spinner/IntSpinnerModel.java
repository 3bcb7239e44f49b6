package com.torberel.ui.spinner;

import javax.swing.SpinnerNumberModel;

/**
 * Whole numbers from min to max in steps. The value is kept as a Double, so it
 * prints with a decimal point ("600.0"); getIntegerValue gives it as an Integer.
 */
public class IntSpinnerModel extends SpinnerNumberModel
{
	public IntSpinnerModel(int value, int min, int max, int step)
	{
		super((double) value, (double) min, (double) max, (double) step);
	}

	public void setValue(Object value)
	{
		super.setValue(new Double(((Number) value).doubleValue()));
	}

	public Integer getIntegerValue()
	{
		return new Integer(getNumber().intValue());
	}
}
