/*
 * Preferences page with a single text field for the DPI used when exporting Photoshop files. The
 * field's document is bound to the DefaultDPI key, so edits reach PhotoshopPrefsController, and
 * refresh writes the stored value back into the field.
 */
package com.torberel.client.album.flush.prefs;

import layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PhotoshopPrefsPanel extends PrefsPanel
{
	private JTextField		dpiField = null;
	
	public PhotoshopPrefsPanel(XmlPreferences prefs)
	{
		super(prefs);
		buildLayout();
	}
	
	private void buildLayout()
	{
		double border = 10;
		// TableLayout treats sizes below 1 as fractions of the free space and larger sizes as
		// pixels, so 0.4 gives the first section 40 percent of the remaining height.
		double[][] geometry =
						{{border, TableLayout.FILL, border},
						 {border, 0.4, 20, 0.3, TableLayout.FILL, border}};	
		setLayout(new TableLayout(geometry));
		
		// build a panel
		double[][] geo =
							{{100.0, 10.0, 100.0, TableLayout.FILL},
							 {.15, 15, TableLayout.PREFERRED, 5,
								TableLayout.FILL, 5, TableLayout.FILL, 5,
								TableLayout.FILL, 5, TableLayout.FILL}};

		JPanel printPanel = new JPanel(new TableLayout(geo));
		JLabel label = new JLabel("<html><b>When exporting Photoshop files, use the following DPI:");
		printPanel.add(label, "0,0,3,0");
		
		JLabel dpiLabel = new JLabel("Export DPI: ");
		printPanel.add(dpiLabel, "0,2");
		
		dpiField = new JTextField();
		bindDocument(dpiField.getDocument(), "DefaultDPI");
		printPanel.add(dpiField, "2,2");
		
		this.add(printPanel, "1,1");
	}
	
	public String toString()
	{
		return "Photoshop Preferences";
	}
	
	public String getBorderTitle()
	{
		return "Photoshop Preferences";
	}
	
	public void refresh()
	{
		XmlPreferences prefs = getPrefs();
		// DefaultDPI must be stored as a non-null Integer, because it is cast before toString is
		// called.
		dpiField.setText(((Integer)prefs.getValue("DefaultDPI")).toString());
	}
}
