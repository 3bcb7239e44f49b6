/*
 * Builds the help page for storefront order automation: a centered title above a scrolling panel.
 * That panel holds an overview text, a link to tutorials, and a legend that pairs each
 * order-status icon with its explanation. The content is assembled in isReady rather than in the
 * constructor, which only stores the order manager and position values. Each call to isReady
 * creates new sub-panels and adds them to this panel. Icons are read from the OrderManagement
 * instance, so it must be non-null before isReady runs.
 */
package com.torberel.core.manage.order;

import com.torberel.core.system.LabSystem;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.ui.HyperlinkLabel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * 
 * A panel that describes the different states of the order management tool
 *
 */

public class StorefrontHelpPanel extends FormPanel {

	private static final long serialVersionUID = 0L;

	/**
	 * Shown bold and centered at the top of the panel.
	 */
	private static final String HELP_TITLE = "Storefront Order Automation Help";

	/**
	 * Shared fonts: body for text areas, heading and subheading for section titles, label for
	 * status names.
	 */
	private static final Font BODY_FONT = new Font("SansSerif", Font.PLAIN, 11);
	private static final Font HEADING_FONT = new Font("SansSerif", Font.BOLD, 13);
	private static final Font SUBHEADING_FONT = new Font("SansSerif", Font.BOLD, 12);
	private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 11);
	
	/**
	 * Shown under the overview heading; the three status texts below each pair with one icon in
	 * the legend.
	 */
	private static final String OVERVIEW_TEXT =	"Storefront Order Automation is designed to improve the efficiency with which your Snapline Storefront orders are handled. " +
												"All orders can be automatically downloaded into SL Digital Studio, and the OM tool then reviews and validates all orders. " +
												"You may also elect to automatically upload these validated orders directly to your lab and/or have the finished orders sent directly to your customer, " +
												"for a completely \"hands off\" setup.";
	/**
	 * Explains the error icon, iconInvalid.
	 */
	private static final String ERROR_TEXT = 	"Storefront Order Automation encountered an error with an order. The possible errors include unknown projects, missing high-resolution images, " +
												"changes in high-resolution image sizes (possible due to rotation), missing project images, missing lab catalogs, " +
												"and finally an incomplete online order (possibly due to internet connection).";
	/**
	 * Explains the warning icon, iconYielded.
	 */
	private static final String WARNING_TEXT = 	"Storefront Order Automation was able to import your order, but encountered issues that you may want to review. An order may not meet your preferred " +
												"Storefront Order Automation minimum price reqiuirement, also, an order may contain items that you have set up online that are custom to your storefront offerings, " +
												"and are not recognized by Digital Studio. These include custom services and custom products.";
	/**
	 * Explains the verified icon, iconVerified.
	 */
	private static final String VERIFIED_TEXT = "The order was successfully imported into the software, and (if turned on in the settings) uploaded to your photo finishing lab.";
	
	/**
	 * Source of the status icons used by the legend.
	 */
	OrderManagement order;
	LabSystem settings;
	int orderIndex = 0;
	int orderCount = 0;
	/**
	 * Only records its arguments; no components are added until isReady runs.
	 */
	public StorefrontHelpPanel(OrderManagement order, UiListener listener, int orderIndex, int orderCount) {		
		super(listener);
		setOrderFields(order, orderIndex, orderCount);
	}
	private void setOrderFields(OrderManagement order, int orderIndex, int orderCount){
		this.order = order;
		this.orderIndex = orderIndex;
		this.orderCount = orderCount;
	}
	public boolean isReady () {
		boolean success = true;
		
		// Grid for the scrolling content; all column and row sizes are set before any component is
		// placed in it.
		FormPanel overviewPanel = createPanel();
		overviewPanel.setColumnSize(0, margin);
		overviewPanel.setColumnSize(1, -2.0);
		overviewPanel.setColumnSize(2, gap);
		overviewPanel.setColumnSize(3, -2.0);
		overviewPanel.setColumnSize(4, margin);
		overviewPanel.setColumnSize(5, -2.0);
		overviewPanel.setColumnSize(6, 3*margin);
		overviewPanel.setColumnSize(7, -2.0);
		overviewPanel.setColumnSize(8, rowHeight);
		overviewPanel.setColumnSize(9, -2.0);
		overviewPanel.setColumnSize(10, margin);
		
		overviewPanel.setRowSize(0, rowHeight);
		overviewPanel.setRowSize(1, -1.0);
		overviewPanel.setRowSize(2, margin);
		
		// A two-pixel dark line along the top edge separates this content from the title.
		overviewPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.darkGray));
		
		JLabel overviewProductLabel = overviewPanel.addLabel("Overview Statement/Product Description:", "1,1");
		overviewProductLabel.setFont(HEADING_FONT);
		// Each text area wraps on word boundaries and takes the panel's background so it reads as
		// plain text.
		JTextArea textArea = overviewPanel.addTextArea(null, null, "1,3", 0);
		textArea.setText(OVERVIEW_TEXT);
		textArea.setFont(BODY_FONT);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setBackground(overviewPanel.getBackground());
		
		// The link label is centered in its cell below the overview text.
		HyperlinkLabel thisLink = new HyperlinkLabel("<html><strong>Click Here to View Instructional Videos and Tutorials</strong></html>","http://www.snapline.example/website/order_management.php");
		
		thisLink.setHorizontalAlignment(SwingConstants.CENTER);
		overviewPanel.add(thisLink, "1,5");
		
		overviewPanel.addLabel("Order Status/Icon Help", "1,7").setFont(SUBHEADING_FONT);
		
		// Nested grid for the legend, with an icon, a bold underlined title and an explanation for
		// each of error, warning and verified.
		FormPanel statusPanel = createPanel();
		statusPanel.setColumnSize(0, -2.0);
		statusPanel.setColumnSize(1, -2.0);
		statusPanel.setColumnSize(2, rowHeight);
		statusPanel.setColumnSize(3, -2.0);
		statusPanel.setColumnSize(4, -2.0);
		statusPanel.setColumnSize(5, rowHeight);
		statusPanel.setColumnSize(6, -2.0);
		statusPanel.setColumnSize(7, -2.0);
		
		statusPanel.setRowSize(0, -2.0);
		statusPanel.setRowSize(1, rowHeight);
		statusPanel.setRowSize(2, rowHeight);
		statusPanel.setRowSize(3, -1.0);
		
		statusPanel.addIconLabel(order.iconInvalid, null, "0,0,C,T", 0);
		statusPanel.addLabel("<html><strong><u>Order Error", "2,0,3,0").setFont(LABEL_FONT);
		statusPanel.setFont(LABEL_FONT);
		textArea = statusPanel.addTextArea(null, null, "3,1", 0);
		textArea.setText(ERROR_TEXT);
		textArea.setFont(BODY_FONT);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// All three legend text areas take the outer panel's background, not the background of
		// statusPanel.
		textArea.setBackground(overviewPanel.getBackground());
		
		statusPanel.addIconLabel(order.iconYielded, null, "0,3,C,T", 0);
		statusPanel.addLabel("<html><strong><u>Order Warning", "2,3,3,3").setFont(LABEL_FONT);
		statusPanel.setFont(LABEL_FONT);
		textArea = statusPanel.addTextArea(null, null, "3,4", 0);
		textArea.setText(WARNING_TEXT);
		textArea.setFont(BODY_FONT);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setBackground(overviewPanel.getBackground());
		
		statusPanel.addIconLabel(order.iconVerified, null, "0,6,C,T", 0);
		statusPanel.addLabel("<html><strong><u>Order Verified", "2,6,3,6").setFont(LABEL_FONT);
		statusPanel.setFont(LABEL_FONT);
		textArea = statusPanel.addTextArea(null, null, "3,7", 0);
		textArea.setText(VERIFIED_TEXT);
		textArea.setFont(BODY_FONT);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setBackground(overviewPanel.getBackground());
		
		// The legend sits inside the overview grid, so it scrolls with the rest of the content.
		overviewPanel.add(statusPanel, "1,9");
		
		// Outer layout of this panel, holding the title and the scroll pane.
		setColumnSize(0, margin);
		setColumnSize(1, -2.0);
		setColumnSize(2, rowHeight);
		setColumnSize(3, -1.0);
		setColumnSize(4, margin);

		setRowSize(0, -1.0);
		
		addMarkedLabel("<html><strong>" + HELP_TITLE, "0,1", 0)
		.setHorizontalAlignment(SwingConstants.CENTER);
		JScrollPane scrollPane = new JScrollPane(overviewPanel);
		// Only vertical scrolling is offered.
		scrollPane.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, "0,3");
		
		// Always true, since building the page involves no check that can fail.
		return success;
	}

	/**
	 * Back navigation is always allowed from this page.
	 */
	public boolean canGoBack () {
		return true;
	}
	
	/**
	 * No actions are handled; the page only shows information.
	 */
	public void onAction (ActionEvent event) {

	}

}
