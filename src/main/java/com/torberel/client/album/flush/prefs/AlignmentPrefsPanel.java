/*
 * Preferences page with one check box that turns alignment verification on or off. The box is
 * bound to the EnableAlignmentVerification key, which SavingPrefsController writes to the model,
 * and refresh copies the stored value back into the box.
 */
package com.torberel.client.album.flush.prefs;

import layout.TableLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * User preferences for alignment
 */

public class AlignmentPrefsPanel extends PrefsPanel
{
	private JCheckBox 		alignmentCheckBox = null;
	
	public AlignmentPrefsPanel(XmlPreferences prefs)
	{
		super(prefs);
		buildLayout();		
	}
	
	private void buildLayout()
	{
		double border = 10;
		double[][] geometry =
						{{border, TableLayout.FILL, border},
						 {border, 60, 30, border}};	
		setLayout(new TableLayout(geometry));
		
		JLabel label = new JLabel("<html><b>Alignment Verification</b>"
				+ "<p>When activated, alignment verification will check to make sure"
				+ " that any layers that appear to have one or more of their edges lined up"
				+ " with each other are in fact aligned, and not just very close.");
		this.add(label, "1,1");
		
		alignmentCheckBox = new JCheckBox("Enable Alignment Verification");
		bindButton(alignmentCheckBox, "EnableAlignmentVerification");
		this.add(alignmentCheckBox, "1,2");
	}
	
	/**
	 * Its list name and border title read as saving options, matching SavingPrefsController, which
	 * creates this panel.
	 */
	public String toString()
	{
		return "Saving Options";
	}
	
	public String getBorderTitle()
	{
		return "Saving Preferences";
	}
	
	public void refresh()
	{
		XmlPreferences prefs = getPrefs();
		// The stored value must be a non-null Boolean, because it is cast and unboxed.
		alignmentCheckBox.setSelected((Boolean)prefs.getValue("EnableAlignmentVerification"));
	}
}
