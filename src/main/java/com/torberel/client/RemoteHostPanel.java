package com.torberel.client;

import com.torberel.utils.DialogUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import layout.TableLayout;

/**
 * Panel for entering a remote computer by name or by IP address.
 */
public class RemoteHostPanel extends JPanel 
	implements ActionListener {

	/**
	 * reference to the dialog that contains this panel
	 */
	private JDialog dialog = null;

	/**
	 * text field to store each label for the IP address
	 */
	private JTextField[] ipFields = new JTextField[4];

	/**
	 * field that stores the host name for the remote host
	 */
	private JTextField hostNameField = null;

	/**
	 * spare button, never created
	 */
	private JButton spareButton = null;

	/**
	 * ok button
	 */
	private JButton okButton = null;

	/**
	 * cancel button
	 */
	private JButton cancelButton = null;

	/**
	 * radio button to indicate that IP address entered
	 */
	private JRadioButton ipAddressRadio = null;

	/**
	 * radio button to indicate that host name entered
	 */
	private JRadioButton hostNameRadio = null;

	/**
	 * panel that contains the components to enter the IP address
	 */
	private JPanel ipAddressPanel = null;

	/**
	 * panel that contains the components to enter the host name
	 */
	private JPanel hostNamePanel = null;

	/**
	 * the remote host entered, set once the entry is valid
	 */
	private InetAddress remoteAddress= null;

	/**
	 * flag to indicate that the interface should be set up for the
	 * user to type in the host name
	 */
	private static final int HOST_NAME_MODE= 0;

	/**
	 * flag to indicate that the interface should be configured
	 * for the user to enter an IP address
	 */
	private static final int IP_ADDRESS_MODE= 1;


	/**
	 * creates the panel shown in the given dialog
	 */
	public RemoteHostPanel(JDialog hostDialog) {
		// The dialog is kept so that OK and Cancel can dispose it.
		dialog = hostDialog;
		buildUi();
	}

	/**
	 * initializes all the gui components
	 */
	private void buildUi() {

		// add the radio buttons for the remote host options
		double[][] size1 = {{10,TableLayout.FILL,10},
			{10,.1,TableLayout.FILL,10,.1,TableLayout.FILL,10,.2,10}};
		// Rows 1 and 4 hold the radios, rows 2 and 5 the entry panels, and row 7 the buttons. The
		// 10-pixel rows are margins.
		this.setLayout(new TableLayout(size1));

		// radio for computer name
		ButtonGroup remoteHostGroup = new ButtonGroup();
		hostNameRadio = new JRadioButton("Add by Computer Name", false);
		hostNameRadio.addActionListener(this);
		remoteHostGroup.add(hostNameRadio);
		this.add(hostNameRadio, "1,1");

		// build host name panel
		double[][] hostSize = {{10,.7,.3,10},{10,.5,.5,10}};
		hostNamePanel = new JPanel(new TableLayout(hostSize));
		hostNamePanel.setBorder(new EtchedBorder());
		hostNamePanel.add(new JLabel("Enter the remote computer's name:"), "1,1,2,1");
		hostNameField = new JTextField();
		hostNamePanel.add(hostNameField, "1,2");
		this.add(hostNamePanel, "1,2");

		// radio for IP address
		ipAddressRadio = new JRadioButton("Add by IP address", true);
		ipAddressRadio.addActionListener(this);
		remoteHostGroup.add(ipAddressRadio);
		this.add(ipAddressRadio, "1,4");

		// build IP address panel
		double[][] ipSize = {{10,.25,5,5,.25,5,5,.25,5,5,.25,10},{10,.5,.5,10}};
		ipAddressPanel = new JPanel(new TableLayout(ipSize));
		ipAddressPanel.setBorder(new EtchedBorder());

		// The label spans columns 1 to 10, across all four number fields.
		ipAddressPanel.add(new JLabel("Enter the remote computer's IP address:"), "1,1,10,1");

		for (int i=0;i<4;i++) {
			ipFields[i] = new JTextField();
			// Fields go in columns 1, 4, 7 and 10 (the .25 columns). The dots go in columns 3, 6
			// and 9, so there are three dots between four fields.
			ipAddressPanel.add(ipFields[i], new StringBuffer(String.valueOf(1+i*3)).append(",2").toString());
			if (i!=3) {
				ipAddressPanel.add(new JLabel("<html><b>."), new StringBuffer(String.valueOf(3+i*3)).append(",2").toString());	
			}
		}
		this.add(ipAddressPanel, "1,5");
                                                                        
		// add ok and cancel buttons
		double[][] optionSize = {{TableLayout.FILL,.25,10,.25,10},
			{TableLayout.FILL,28,10}};
		JPanel optionPanel = new JPanel(new TableLayout(optionSize));

		cancelButton = new JButton("Cancel");
		okButton = new JButton("OK");
		cancelButton.addActionListener(this);
		okButton.addActionListener(this);

		optionPanel.add(cancelButton, "1,1");
		optionPanel.add(okButton, "3,1");

		this.add(optionPanel, "1,7");

		// select the mode to initialize
		hostNameRadio.setSelected(true);
		// Host name mode starts active, matching the radio selected above. The ButtonGroup clears
		// the IP radio's initial selection.
		showMode(HOST_NAME_MODE);
		
	}

	/**
	 * return the host address when no name is known for the remote host,
	 * otherwise its canonical host name
	 */
	public String getRemoteHostName() {
		// remoteAddress stays null until OK accepts an entry, so after Cancel both getters return
		// null.
		if (remoteAddress != null ) {
			String str = remoteAddress.getHostName();
			// getHostName returns the literal address text when no name can be found for it. In
			// that case the address text itself is returned.
			if (str.equals(remoteAddress.getHostAddress())) {
				return str;
			} else {
				// Looking up the canonical name may query the name service again.
				return remoteAddress.getCanonicalHostName();
			}
		} else {

			return null;
		}
	}

	/**
	 * return just the IP address for the remote host
	 */
	public String getRemoteHostAddress() {
		if (remoteAddress != null ) {
			return remoteAddress.getHostAddress();
		} else {
			return null;
		}
	}

	/**
	 * changes the interface to the different mode specified
	 */
	private boolean showMode(int mode) {
		// An unknown mode returns false and changes neither panel.
		boolean retVal = true;
		switch (mode) {
			case HOST_NAME_MODE:
				DialogUtils.enableEntireComponent(hostNamePanel, true);
				DialogUtils.enableEntireComponent(ipAddressPanel, false);
				break;
			case IP_ADDRESS_MODE:
				DialogUtils.enableEntireComponent(ipAddressPanel, true);
				DialogUtils.enableEntireComponent(hostNamePanel, false);
				break;
			default:
				retVal = false;
		}

		return retVal;
	}


	/**
	 * handles events for option panel
	 */
	public void actionPerformed(ActionEvent ae) {

		Object source = ae.getSource();
		if (source == spareButton) {

		} else if (source == cancelButton) {
			// Cancel leaves remoteAddress as it was.
			dialog.dispose();
		} else if (source == okButton) {
			// The IP panel's enabled state, set through showMode, decides which entry is read.
			if (ipAddressPanel.isEnabled()) {
				// create an IPv4 address from the text entered

				// check to make sure all entries are valid
				byte[] address = new byte[4];
				try {
					for (int i=0;i<4;i++) {
						// Blank or non-numeric text makes parseInt throw NumberFormatException,
						// which shows the range message below.
						int curNumber = Integer.parseInt(ipFields[i].getText());
						if (curNumber >= 0 && curNumber <= 255 ) {
							// The cast keeps the octet bits: 200 is stored as byte -56 but still
							// means 200 in the address.
							address[i] = (byte)curNumber;
						} else {
							throw new NumberFormatException();
						}
					}

					// valid address was entered, create the address
					remoteAddress = InetAddress.getByAddress(address);

					// The dialog closes only on success. On any failure it stays open for another
					// try.
					dialog.dispose();

				} catch (java.lang.NumberFormatException e) {
					JOptionPane.showMessageDialog(this, "The IP address entered is not valid, each number must be between 0 and 255", "Invalid IP", JOptionPane.WARNING_MESSAGE);
				} catch (java.net.UnknownHostException e) {
					JOptionPane.showMessageDialog(this, new StringBuffer("Unable to locate a host at ").append(ipFields[0].getText()).append(".").append(ipFields[1].getText()).append(".").append(ipFields[2].getText()).append(".").append(ipFields[3].getText()).toString(), "Invalid IP", JOptionPane.WARNING_MESSAGE);
				}

			} else {
				
				try {
					// Only exactly empty text is refused. Any other text, including spaces, is
					// passed to getByName.
					if (!hostNameField.getText().equals("")) {
						// getByName may perform a name lookup, which runs here on the event
						// thread.
						remoteAddress = InetAddress.getByName(hostNameField.getText());
						dialog.dispose();
					} else {
						JOptionPane.showMessageDialog(this, "You need to enter a host name.", "Invalid Host Name", JOptionPane.WARNING_MESSAGE);
					}
				} catch (java.net.UnknownHostException e) {
					JOptionPane.showMessageDialog(this, new StringBuffer("Unable to locate host ").append(hostNameField.getText()).toString(), "Invalid Host Name", JOptionPane.WARNING_MESSAGE);
				}
				
			}
		} else if (source == ipAddressRadio) {
			showMode(IP_ADDRESS_MODE);
		} else if (source == hostNameRadio) {
			showMode(HOST_NAME_MODE);
		}

	}

}
