/*
 * Preferences page for ruler and guide display, snap-to-grid, default guide lines and canvas
 * bounds. Each control is bound to a model key when it is built, and refresh reads those keys back
 * into the controls. The default guide distance is a single stored value, Value, shown either in
 * the inches field or, multiplied by 100, in the percent field. Both fields are bound to that key,
 * and the radio pair decides which one is active.
 */
package com.torberel.client.album.flush.prefs;

import layout.TableLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 *  User interface for the ruler, guide line and canvas preferences
 */

public class RulerGuidesPrefsPanel extends PrefsPanel
{
	/**
	 * Text placed in whichever guide field is not in use, and in both fields by resetGuideValues.
	 */
	private static final String DEFAULT_VALUE = "0.0";
	
	private JCheckBox 		rulerCheckBox = null,
							layerGuidesCheckBox = null,
							customGuidesCheckBox = null,
							snapToGridCheckBox = null,
							limitBoundsCheckBox = null,
							defaultGuidesCheckBox = null;

	private JRadioButton 	inchesRadio = null,
							percentRadio = null;
	
	private ButtonGroup 	unitGroup = null;
	
	private JTextField 		inchesField = null,
							percentField = null,
							snapToleranceField = null;
	
	/**
	 * Takes a RulerPrefsModel rather than any XmlPreferences, and builds every control before
	 * returning, which refresh needs.
	 */
	public RulerGuidesPrefsPanel(RulerPrefsModel prefs)
	{
		super(prefs);
		initLayout();
	}
	
	private void initLayout()
	{
		double Fill = TableLayout.FILL, border = 10;
		
		// Rows alternate between sections and 20-pixel gaps; the grid, guide and canvas panels sit
		// in rows 1, 3 and 5.
		double geometry[][] =
						{{border, Fill,	border},
						{border, 0.4, 20, 0.3, 20, Fill, border}};	
		setLayout(new TableLayout(geometry));
		JPanel gridPanel = buildGridPanel();
		add(gridPanel, "1,1");

		JPanel guidePanel = buildGuidePanel();
		add(guidePanel, "1,3");
	
		JPanel panel = buildCanvasPanel();
		add(panel, "1,5");
	}
	
	private JPanel buildGridPanel()
	{
		double Fill = TableLayout.FILL, Prf = TableLayout.PREFERRED;
		
		double geo[][] =
					{{Fill},
					{.15, 15, Fill, 5, Fill, 5, Fill, 5, Fill, 5, Fill}};
		JPanel panel = new JPanel(new TableLayout(geo));	
		JLabel label = new JLabel("<html><b>When the grid option is selected:");
		panel.add(label, "0,0");
		
		rulerCheckBox = new JCheckBox("Display Ruler");
		bindButton(rulerCheckBox, "Ruler");
		panel.add(rulerCheckBox, "0,2");
		
		layerGuidesCheckBox = new JCheckBox("Display Layer Guide Lines");
		bindButton(layerGuidesCheckBox, "LayerGuides");
		panel.add(layerGuidesCheckBox, "0,4");
		
		customGuidesCheckBox = new JCheckBox("Display Custom Guide Lines");
		bindButton(customGuidesCheckBox, "CustomGuides");
		panel.add(customGuidesCheckBox, "0,6");
		
		snapToGridCheckBox = new JCheckBox("Enable Snap-To-Grid");
		bindButton(snapToGridCheckBox, "SnapToGrid");
		panel.add(snapToGridCheckBox, "0,8");

		snapToleranceField = new JTextField(10);
		// The snap tolerance text is bound to SnapToGridDefaultValue, which refresh reads back as
		// an Integer.
		bindDocument(snapToleranceField.getDocument(), "SnapToGridDefaultValue");
		double innerRows[][] =
				{{20, Prf, Prf, Fill},
				 {Prf}};
		JPanel innerPanel = new JPanel(new TableLayout(innerRows));
		innerPanel.add(new JLabel("Snap Tolerance: "), "1,0");
		innerPanel.add(snapToleranceField, "2,0");
		panel.add(innerPanel, "0,10");
		
		return panel;
	}
	
	private JPanel buildGuidePanel()
	{
		double Fill = TableLayout.FILL;
		
		double geo[][] = 
					{{25.0, 25.0, 0.1, 5.0, Fill},
					{.15, 15.0, .25, 5.0, Fill, 5.0, Fill}}; 
		JPanel panel = new JPanel(new TableLayout(geo));
		panel.add(new JLabel("<html><b>Default Guide Lines"), "0,0,4,0");
		
		defaultGuidesCheckBox = new JCheckBox("Enable Default Guide Lines");
		bindButton(defaultGuidesCheckBox, "DefaultGuides");
		panel.add(defaultGuidesCheckBox, "0,2,4,2");
		
		inchesRadio = new JRadioButton();
		// The binding strings pair the InchesSelected key with true for the inches radio and with
		// false for the percent radio.
		bindButton(inchesRadio, "InchesSelected,true");
		panel.add(inchesRadio, "1,4");
		
		percentRadio = new JRadioButton();
		bindButton(percentRadio, "InchesSelected,false");
		panel.add(percentRadio, "1,6");
		
		// Grouping makes the radios mutually exclusive; setGuideValue and getGuideValue rely on
		// this to pick a field.
		unitGroup = new ButtonGroup();
		unitGroup.add(inchesRadio);
		unitGroup.add(percentRadio);
		
		inchesField = new JTextField(DEFAULT_VALUE);
		bindDocument(inchesField.getDocument(), "Value");
		panel.add(inchesField, "2,4");
		
		panel.add(new JLabel("inches from the edge of the canvas"), "4,4");
		
		percentField = new JTextField(DEFAULT_VALUE);
		bindDocument(percentField.getDocument(), "Value");
		panel.add(percentField, "2,6");

		panel.add(new JLabel("percent from the edge of the canvas"), "4,6");
		
		return panel;
	}
	
	private JPanel buildCanvasPanel()
	{
		double Fill = TableLayout.FILL, Prf = TableLayout.PREFERRED;
		
		double geo[][] = {{Fill},
						  {Prf, 5, Prf, 5, Prf, Fill}};
		JPanel panel = new JPanel(new TableLayout(geo));	
		panel.add(new JLabel("<html><b>Canvas Options"), "0,0");
		
		limitBoundsCheckBox = new JCheckBox("Restrict images to inside the bounds of the canvas");
		bindButton(limitBoundsCheckBox, "limit-bounds");
		panel.add(limitBoundsCheckBox, "0,2");
		
		return panel;
	}
	
	/**
	 * Reads every key with a cast, so each must be present with the right type: Boolean for the
	 * check boxes and InchesSelected, Integer for the tolerance, and Double for Value.
	 */
	public void refresh()
	{
		XmlPreferences model = getPrefs();
		
		rulerCheckBox.setSelected((Boolean)model.getValue("Ruler"));
		layerGuidesCheckBox.setSelected((Boolean)model.getValue("LayerGuides"));
		customGuidesCheckBox.setSelected((Boolean)model.getValue("CustomGuides"));
		snapToGridCheckBox.setSelected((Boolean)model.getValue("SnapToGrid"));
		setSnapTolerance(((Integer)model.getValue("SnapToGridDefaultValue")).intValue());
		
		boolean enabled = (Boolean)model.getValue("DefaultGuides");
		boolean inches = (Boolean)model.getValue("InchesSelected");
		double guideValue = ((Double)model.getValue("Value")).doubleValue();
		// A stored 0.05 is shown as 5.0 in percent mode; in inches mode it is shown unchanged.
		if (inches == false)		// convert the stored value to a percentage (* 100)
			guideValue *= 100;
		
		defaultGuidesCheckBox.setSelected(enabled);
		// Radio selection is set before setGuideValue and setGuidesEnabled, because both read the
		// radios to choose a field.
		inchesRadio.setSelected(inches);
		percentRadio.setSelected(inches == false);		
		setGuideValue(guideValue);			
		// setGuidesEnabled already enables only the selected field; setInchesMode then applies the
		// same choice again when guides are on.
		setGuidesEnabled(enabled);
		if (enabled == true)
			setInchesMode(inches);
		
		limitBoundsCheckBox.setSelected((Boolean)model.getValue("limit-bounds"));
	}
	
	public String toString()
	{
		return "Ruler & Guide Lines";
	}
	
	public String getBorderTitle()
	{
		return "Ruler & Guide Line Preferences";
	}

	/**
	 * Enables exactly one of the two fields: inches when set is true, percent otherwise.
	 */
	public void setInchesMode(boolean set)
	{
		inchesField.setEnabled(set);
		percentField.setEnabled(!set);
	}
	
	/**
	 * Disabling guides greys out both radios and both fields; enabling them turns on only the
	 * field whose radio is selected.
	 */
	public void setGuidesEnabled(boolean set)
	{
		inchesRadio.setEnabled(set);
		percentRadio.setEnabled(set);
		inchesField.setEnabled(set && inchesRadio.isSelected());
		percentField.setEnabled(set && percentRadio.isSelected());
	}
	
	public void resetGuideValues()
	{
		inchesField.setText(DEFAULT_VALUE);
		percentField.setText(DEFAULT_VALUE);
	}
	
	/**
	 * Writes the value as text into the field of the selected unit and resets the other field to
	 * 0.0; 5.0 in percent mode gives percent 5.0 and inches 0.0.
	 */
	public void setGuideValue(double value)
	{
		String display = String.valueOf(value);
		if (inchesRadio.isSelected() == true)
		{
			inchesField.setText(display);
			percentField.setText(DEFAULT_VALUE);
		}
		else
		{
			percentField.setText(display);
			inchesField.setText(DEFAULT_VALUE);
			try
			{
				inchesField.getDocument().insertString(0, "", null);
			}
			catch (Exception e)
			{}				// ignored
		}
	}
	
	/**
	 * Returns the number in the active field as displayed, so a percent value is not divided back
	 * by 100. Empty or unparsable text prints to the error stream and yields 0.
	 */
	public double getGuideValue()
	{
		String guideText = inchesRadio.isSelected() == true ? 
								inchesField.getText() : percentField.getText();
		double parse = 0;
		try
		{
			parse  = Double.parseDouble(guideText);
		}
		catch (NumberFormatException e)
		{
			System.err.println("Bad number when getting the guide value");
			System.err.println(e);
		}
		return parse;
	}

	private void setSnapTolerance(int value)
	{
		snapToleranceField.setText(String.valueOf(value));
	}
}
