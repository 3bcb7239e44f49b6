package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.utils.AddressLookup;
import com.torberel.utils.order.OrderSettings;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The settings of a Miller's order: its ids, the toggle options of the finishing services
 * dialog, the drop ship address (the OrderSettings fields) and the host of the lab's upload
 * server, which the lookup service gives for the current lab's address.
 */
public class MillersOrderSettings extends OrderSettings {

	private String orderId = null;
	private ArrayList options = new ArrayList();
	private String[] server = null;

	public MillersOrderSettings() {
	}

	public MillersOrderSettings(Map properties) {
		super(properties);
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * The database knows the order by its id.
	 */
	public String getOrderNumber() {
		return orderId;
	}

	/**
	 * No entry id is given to the order; the writer writes its key all the same.
	 */
	public String getIdentityId() {
		return null;
	}

	public void setOptions(ArrayList options) {
		this.options = options;
	}

	/**
	 * The toggle options (logo, corrections, paper, archive).
	 */
	public ArrayList getImageServices() {
		return options;
	}

	/**
	 * The services chosen in the grid, per order size.
	 */
	public ArrayList getOrderServices() {
		return getEntries() == null ? new ArrayList() : getEntries();
	}

	public boolean isDropShipping() {
		return isEnabled();
	}

	public String getDropShipName() {
		return getTitle();
	}

	public String getDropShipAddress1() {
		return getSubtitle();
	}

	public String getDropShipAddress2() {
		return getSummary();
	}

	public String getDropShipCity() {
		return getNote();
	}

	public String getDropShipState() {
		return getLabel();
	}

	public String getDropShipZip() {
		return getCaption();
	}

	public String getHost() {
		return server()[0];
	}

	public String getPort() {
		return server()[1];
	}

	/**
	 * The first "host_port_n" the lookup gives; port "0" when there is none.
	 */
	private String[] server() {
		if (server == null) {
			server = new String[] { null, "0" };
			try {
				StringTokenizer tok = new StringTokenizer((String) AddressLookup.lookup(ImageMain.instance.getCurrentLab().getAddress()).get(0), "_-");
				server = new String[] { tok.nextToken(), tok.nextToken() };
			}
			catch (Exception e) {
				System.err.println("Could not look up the lab's upload server: " + e);
			}
		}
		return server;
	}
}
