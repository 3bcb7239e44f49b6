package com.torberel.client.lightroom;

import com.torberel.client.album.flush.prefs.PrefsPanel;
import com.torberel.client.album.flush.prefs.XmlPreferences;
import com.torberel.client.network.Computer;
import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;
import com.torberel.client.LabRegistry;

import info.clearthought.layout.TableLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * <code>LightroomPrefsPanel</code> is a simple prefs panel for registering and
 * unregistering the Lightroom plugin, as well as setting the default lab and
 * host to use when exporting new Lightroom projects.
 */
public class LightroomPrefsPanel extends PrefsPanel
{
	//constants
	public static final String installPluginCommand = "install-plugin";	      //ActionEvent command
	public static final String uninstallPluginCommand = "uninstall-plugin";	  //ActionEvent command
	public static final String labPromptCommand = "lab-prompt";				  //ActionEvent command
	public static final String labChooseCommand = "lab-choose";				  //ActionEvent command
	public static final String hostPromptCommand = "host-prompt";			  //ActionEvent command
	public static final String hostChooseCommand = "host-choose";			  //ActionEvent command	
	/**
	 * Component names that the controller compares in handleItemChange.
	 */
	public static final String labSelectionName = "lab-selection";            //ItemEvent name
	public static final String hostSelectionName = "host-selection";           //ItemEvent name
	private static final String installLabel = "Install Lightroom Plugin";    
	private static final String uninstallLabel = "Uninstall Lightroom Plugin";
	
	//data
	private JButton installButton = null;
	private JRadioButton useLabButton = null;
	private JRadioButton promptLabButton = null;
	private JRadioButton useHostButton = null;
	private JRadioButton promptHostButton = null;
	private JComboBox labCombo = null;
	private JComboBox hostCombo = null;
	
	//constructor
	public LightroomPrefsPanel(XmlPreferences prefs) {

		//prefs panel must be set up with prefs model
		super(prefs);
		
		//compose the layout
		initLayout();
	}

	private void initLayout() {
		
		final double f = TableLayout.FILL;
		final double d = 10.0;
		final double p = TableLayout.PREFERRED;
		final double o = 15.0;
		// Columns: 10 margin, fill, 10 margin. Rows: 10, install, 15 gap, lab, 15 gap, host, 10,
		// fill. Cells are named "column,row", so "1,3" is the lab row.
		final double[][] layout = {{d, f, d},
								   {d, p, o, p, o, p, d, f}};
		this.setLayout( new TableLayout(layout) );
		
		//add widgets
		double inset = 15.0;
		this.add(createInstallPanel(inset), "1,1");
		
		//the lab panel is shown only when lab support is enabled
		if (hasLabSupport()) 
		{
			// Without lab support the lab widgets stay null; refresh checks the same condition
			// before touching them, and the lab row is left without a component.
			this.add(createLabPanel(inset), "1,3");
		}
		
		this.add(createHostPanel(inset), "1,5");
	}

	private boolean hasLabSupport() {
		
        return LabRegistry.getInstance().isLabSupportEnabled();
	}
	
	private JPanel createInstallPanel(double inset) {
		
		double fill = TableLayout.FILL;
		double size = TableLayout.PREFERRED;
		double gap = 5.0;
		double[][] layout = {{inset, fill, size, fill, inset}, 
							 {size, gap, size, fill}};
		JPanel panelA = new JPanel( new TableLayout(layout) );
		
		//set up layout
		
		String message = "<html>If you use Adobe Lightroom, you can use this screen to install the Digital Studio Export Plugin. This will allow you export Lightroom projects directly into Digital Studio.";
		JLabel messageLabel = new JLabel(message);
		// "0,0,4,0" spans row 0 from column 0 to column 4.
		panelA.add(messageLabel, "0,0,4,0");
		
		//button for install/uninstall
		this.installButton = new JButton(installLabel);
		// Column 2 sits between two fill columns, which centers the button.
		panelA.add(this.installButton, "2,2");
		bindButton(this.installButton, installPluginCommand);
		
		return panelA;
	}
	
	private JPanel createLabPanel(double inset) {
		
		double fill = TableLayout.FILL;
		double size = TableLayout.PREFERRED;
		double gap = 5.0;
		double[][] layout = {{inset, size, gap, size, fill}, 
							 {size, gap, size, gap, size, fill}};
		JPanel panelA = new JPanel( new TableLayout(layout) );
		
		//set up layout
		
		//label for lab section
		String message = "<html><b><font size=4>Default Lab for Imported Projects";
		JLabel labLabel = new JLabel(message);
		panelA.add(labLabel, "0,0,4,0");

		//radio buttons for lab choice
		String labelA = "Use lab:";
		this.useLabButton = new JRadioButton(labelA);
		String labelB = "Prompt me when importing a new project";
		this.promptLabButton = new JRadioButton(labelB);
		panelA.add(useLabButton, "1,2");
		panelA.add(promptLabButton, "1,4,4,4");
		bindButton(useLabButton, labChooseCommand);
		bindButton(promptLabButton, labPromptCommand);
		
		//add radio buttons to button group
		ButtonGroup group = new ButtonGroup();
		group.add(this.useLabButton);
		group.add(this.promptLabButton);
				
		//combo box to choose lab
		List data = LabRegistry.getInstance().getLabs();
		// Sorts the returned list in place, so Lab must be Comparable.
		Collections.sort(data);
		this.labCombo = new JComboBox( data.toArray() );
		panelA.add(labCombo, "3,2");
		bindComboBox(this.labCombo, labSelectionName);
		
		return panelA;
	}
	
	private JPanel createHostPanel(double inset) {
		
		double fill = TableLayout.FILL;
		double size = TableLayout.PREFERRED;
		double gap = 5.0;
		double[][] layout = {{inset, size, gap, size, fill}, 
							 {size, gap, size, gap, size, fill}};
		JPanel panelA = new JPanel( new TableLayout(layout) );
		
		//set up layout
		
		//label for host section
		String message = "<html><b><font size=4>Default Network Computer for Imported Projects";
		JLabel hostLabel = new JLabel(message);
		panelA.add(hostLabel, "0,0,4,0");

		//radio buttons for host choice
		String labelA = "Use host:";
		this.useHostButton = new JRadioButton(labelA);
		String labelB = "Prompt me when importing a new project";
		this.promptHostButton = new JRadioButton(labelB);
		panelA.add(useHostButton, "1,2");
		panelA.add(promptHostButton, "1,4,4,4");
		bindButton(useHostButton, hostChooseCommand);
		bindButton(promptHostButton, hostPromptCommand);
		
		//add radio buttons to button group
		ButtonGroup group = new ButtonGroup();
		group.add(this.useHostButton);
		group.add(this.promptHostButton);
				
		//combo box to choose host
		this.hostCombo = new JComboBox( AppSettings.getComputers().toArray() );
		panelA.add(hostCombo, "3,2");
		bindComboBox(this.hostCombo, hostSelectionName);
		
		return panelA;
	}
	
	
	//getters and setters
	public String getBorderTitle() {
		return "Lightroom Preferences";
	}
	
	public String toString() {
		return "Lightroom";
	}			
	
	public void refresh() {
		
		//get prefs
		XmlPreferences prefs = this.getPrefs();
		
		//install/uninstall plugin
		boolean isInstalled = this.isPluginInstalled();
		this.installButton.setText(isInstalled ? uninstallLabel : installLabel);
		// The controller branches on this command, so label and command must switch together.
		this.installButton.setActionCommand(isInstalled ? uninstallPluginCommand : installPluginCommand);
		
		//the lab panel is shown only when lab support is enabled
		if (hasLabSupport()) 
		{
			//prompt for a lab, or use the saved one
			String labID = (String) prefs.getValue(LightroomPrefs.defaultLabIdKey);
			// An empty ID means prompt mode; the stored value must not be null, or equals throws.
			boolean useLab = labID.equals(LightroomPrefs.emptyDefault) ? false : true;
			this.setLabMode(!useLab);

			if (useLab)
			{
				this.selectLab(labID);
			}
		}
		
		//prompt for a host, or use the saved one
		String hostName = (String) prefs.getValue(LightroomPrefs.defaultCreateHostNameKey);
		// Same rule as the lab: an empty name means prompt, and the path is read only when a name
		// is set.
		boolean useHost = hostName.equals(LightroomPrefs.emptyDefault) ? false : true;
		this.setHostMode(!useHost);
		
		if (useHost)
		{
			String hostPath = (String) prefs.getValue(LightroomPrefs.defaultCreateHostPathKey);
			this.selectHost(hostName, hostPath);
		}
	}

	private boolean isPluginInstalled() {
		
		boolean isInstalled = LightroomPlugin.getInstance().isInstalled();
		return isInstalled;
	}
	
	/**
	 * True selects the prompt radio and disables the combo; false selects the use radio and
	 * enables it.
	 */
	private void setLabMode(boolean promptWhenImporting) {
		
		this.promptLabButton.setSelected(promptWhenImporting);
		this.useLabButton.setSelected(!promptWhenImporting);
		this.labCombo.setEnabled( useLabButton.isSelected() );
	}
	
	private void setHostMode(boolean promptWhenImporting) {
		
		this.promptHostButton.setSelected(promptWhenImporting);
		this.useHostButton.setSelected(!promptWhenImporting);
		this.hostCombo.setEnabled( useHostButton.isSelected() );
	}

	private void selectLab(String labID) {
		
		Lab lab = LabRegistry.getInstance().findLab(labID);
		this.labCombo.setSelectedItem(lab);		
	}
	
	public Lab getSelectedLab() {
		
		Lab selectedLab = (Lab) this.labCombo.getSelectedItem();
		return selectedLab;
	}
	
	private void selectHost(String hostName, String hostPath) {
		
		Computer host = findHost(hostName, hostPath);
		// A null host clears the combo's selection; a non-null one selects the combo's own equal
		// entry.
		this.hostCombo.setSelectedItem(host);		
	}
	
	public Computer getSelectedHost() {
		
		Computer selectedHost = (Computer) this.hostCombo.getSelectedItem();
		return selectedHost;
	}
	
	private Computer findHost(String hostName, String hostPath) {
		
		Computer host = null;
		List hosts = AppSettings.getComputers();
		// Matching relies on Computer.equals; returns null when no stored host matches.
		int ix = hosts.indexOf(new Computer(hostName, new File(hostPath)));
		if (ix >= 0)
		{
			host = (Computer) hosts.get(ix);
		}
		
		return host;
	}
	
	
}
