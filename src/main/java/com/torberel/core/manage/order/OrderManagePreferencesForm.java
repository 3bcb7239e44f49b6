/*
 * Builds and runs a Swing settings panel for automated storefront orders. The panel holds minimum
 * and maximum price cutoffs, five option checkboxes, a studio-profile button and a save button.
 * isReady must run first, because it creates the fields that every other method reads; canGoBack
 * then copies the stored global preferences into them. onAction reacts to the widgets' action
 * commands. It gates auto-upload on a complete lab configuration, normalizes the price text, and
 * writes every field back through OrderManagementPrefs. After a successful save it asks the
 * manager to recheck orders and refresh the window.
 */
package com.torberel.core.manage.order;

import com.torberel.core.TorbeRelException;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.core.ui.common.ErrorDialog;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.core.ui.common.StudioInfoDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class OrderManagePreferencesForm extends FormPanel
{
	/*
	 * ************************************************
	 * Constants
	 * ************************************************
	 */
	private static final long serialVersionUID = 0L;

	private static final String MIN_PRICE_LABEL = "Minimum Price Cutoff:   $";
	private static final String MAX_PRICE_LABEL = "Maximum Price Cutoff:   $";
	private static final String AUTO_UPLOAD_LABEL = "Auto-Upload valid orders directly to my lab";
	private static final String PHOTO_ALBUMS_LABEL = "Place orders for images in online Photo Albums";
	private static final String DROP_SHIPPING_LABEL = "Enable drop shipping";
	private static final String EDIT_STUDIO_LABEL = "Edit Studio Information";
	private static final String CROP_WARNING_LABEL = "Warn me when customer crops exist";
	private static final String NOTES_WARNING_LABEL = "Warn me when customer notes exist";

	/**
	 * The *_KEY values are the action commands given to the widgets and matched in onAction. Only
	 * the two cost keys also name stored preferences; the checkbox states are stored under
	 * separate literal names such as is-auto-upload-enabled.
	 */
	private static final String MIN_COST_REQUIREMENT_KEY = "min-cost-requirement";
	private static final String MAX_COST_CUTOFF_KEY = "max-cost-cutoff";
	private static final String AUTO_UPLOAD_ENABLED_KEY = "auto-update";
	private static final String PLACE_ORDERS_ON_PHOTO_ALBUMS_KEY = "order-photo-albums";
	private static final String PAUSE_CROPPED_ORDERS_KEY = "warn-for-customer-crops";
	private static final String PAUSE_ORDERS_WITH_NOTES_KEY = "warn-for-customer-notes";
	private static final String SHIPTO_INFO_KEY = "shipto-info";
	private static final String STUDIO_INFO_KEY = "studio-info";
	private static final String SAVE_LABEL = "Save Preferences";
	private static final String SAVE_CONFIG_KEY = "save-config";
	private static final String TITLE_LABEL = "Storefront Order Automation Preferences";

	/*
	 * ************************************************
	 * Parameters
	 * ************************************************
	 */
	OrderManagement manager;
	/**
	 * Supplies the parent frame for the message, warning and studio dialogs shown from onAction.
	 */
	private ProgressView owner;


	/*
	 * ************************************************
	 * Members
	 * ************************************************
	 */
	JTextField minPriceField;
	JTextField maxPriceField;
	JCheckBox autoUploadCheckBox;
	JCheckBox dropShippingCheckBox;
	JCheckBox photoAlbumsCheckBox;

	JCheckBox cropWarningCheckBox;
	JCheckBox notesWarningCheckBox;

	JButton editStudioButton;



	/**
	 * Accepts input only when a JFormattedTextField's formatter can parse its current text; other
	 * components, and fields without a formatter, always pass. Because shouldYieldFocus returns
	 * the same result, text that fails to parse keeps the focus in its field.
	 */
	public class FormattedTextFieldVerifier extends InputVerifier
	{
		public boolean verify(JComponent input)
		{
			if (input instanceof JFormattedTextField) {
				JFormattedTextField ftf = (JFormattedTextField)input;
				JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
				if (formatter != null) {
					String text = ftf.getText();
					try {
						formatter.stringToValue(text);
						return true;
					} 
					catch (ParseException e) {
						return false;
					}
				}
			}
			return true;
		}
		public boolean shouldYieldFocus(JComponent input) {
			return verify(input);
		}
	}

	/*
	 * ************************************************
	 * Class Implementation
	 * ************************************************
	 */
	public OrderManagePreferencesForm (OrderManagement manager, UiListener listener, ProgressView owner)
	{
		super(listener);
		// Only stores the collaborators; no widgets exist until isReady builds them.
		bindDependencies(manager, listener, owner);
	}

	private void bindDependencies(OrderManagement manager, UiListener listener, ProgressView owner)
	{
		this.manager = manager;
		this.listener = listener;
		this.owner = owner;
	}

	/**
	 * Builds the options, price, studio and footer sub-panels, lays them out on this panel and
	 * fills the widget fields that the other methods rely on; the result is always true.
	 */
	public boolean isReady()
	{
		boolean isReady = true;
		FormPanel optionsPanel = createPanel();
		optionsPanel.setColumnSize(0, this.margin * 3);	// - padding
		optionsPanel.setColumnSize(1, -2);	// - Auto-Upload CheckBox
		optionsPanel.setColumnSize(2, 3);	// - padding
		optionsPanel.setColumnSize(3, -2);	// - Drop Shipping CheckBox
		optionsPanel.setColumnSize(4, this.margin * 2);	// - padding
		optionsPanel.setColumnSize(5, -2);	// - Photo Albums CheckBox
		optionsPanel.setColumnSize(6, 3);	// - padding
		optionsPanel.setColumnSize(7, -2);	// - Crop Warning CheckBox
		optionsPanel.setColumnSize(8, 3);	// - padding
		optionsPanel.setColumnSize(9, -2);	// - Note Warning CheckBox
		optionsPanel.setColumnSize(10, this.margin); // - padding
		optionsPanel.setRowSize(0, -1.0);		// - row 0
		optionsPanel.setRowSize(1, this.margin);		// - padding
		optionsPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.darkGray));

		// The checkbox constraints name the odd columns 1, 3, 5, 7 and 9 sized above, so the five
		// options sit side by side with padding columns between them.
		this.autoUploadCheckBox = optionsPanel.addLabeledCheckBox(AUTO_UPLOAD_LABEL, AUTO_UPLOAD_ENABLED_KEY, "0,1,l,c", null, 2);

		// Its action command is SHIPTO_INFO_KEY, which onAction uses to show the drop-shipping
		// note when this box becomes checked.
		this.dropShippingCheckBox = optionsPanel.addCheckBox(DROP_SHIPPING_LABEL, SHIPTO_INFO_KEY, "0,3,l,c", 0);

		this.photoAlbumsCheckBox = optionsPanel.addCheckBox(PHOTO_ALBUMS_LABEL, PLACE_ORDERS_ON_PHOTO_ALBUMS_KEY, "0,5,l,c", 0);

		this.cropWarningCheckBox = optionsPanel.addCheckBox(CROP_WARNING_LABEL, PAUSE_CROPPED_ORDERS_KEY, "0,7,l,c", 0);

		this.notesWarningCheckBox = optionsPanel.addCheckBox(NOTES_WARNING_LABEL, PAUSE_ORDERS_WITH_NOTES_KEY, "0,9,l,c", 0);


		//*********************************************************************************************************
		//******************** ADD PRICE CUTOFF FIELDS ************************************************************
		//*********************************************************************************************************
		FormPanel pricePanel = createPanel();
		pricePanel.setColumnSize(0, this.margin); // - padding
		pricePanel.setColumnSize(1, -2); // - min price
		pricePanel.setColumnSize(2, this.margin); // - padding
		pricePanel.setColumnSize(3, -2); // - max price
		pricePanel.setColumnSize(4, this.rowHeight); // - padding (between price & note)
		pricePanel.setColumnSize(5, -2); // - note
		pricePanel.setRowSize(0, .15);   // - padding
		pricePanel.setRowSize(1, -1.0);   // - currency labels
		pricePanel.setRowSize(2, 1.0);   // - padding (between labels & fields)
		pricePanel.setRowSize(3, 55);  // - edit fields
		pricePanel.setRowSize(4, .3);   // - padding
		pricePanel.setFont(new Font("Arial", Font.PLAIN, 11));
		pricePanel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.lightGray));

		// In these constraints the first number matches the row sizes set above (1 for labels, 3
		// for edit fields) and the second the columns (1 for the minimum, 3 for the maximum).
		pricePanel.addLabel(MIN_PRICE_LABEL, "1,1,r,c");

		this.minPriceField = pricePanel.addTextField("", MIN_COST_REQUIREMENT_KEY, "3,1,l,c", "", 0);
		// 4 is SwingConstants.RIGHT, so amounts align to the right; six columns sets the field's
		// preferred width.
		this.minPriceField.setHorizontalAlignment(4);
		this.minPriceField.setColumns(6);

		pricePanel.addLabel(MAX_PRICE_LABEL, "1,3,r,c");

		this.maxPriceField = pricePanel.addTextField("", MAX_COST_CUTOFF_KEY, "3,3,l,c", "", 0);
		this.maxPriceField.setHorizontalAlignment(4);
		this.maxPriceField.setColumns(6);

		// A read-only, word-wrapping JTextArea serves as a multi-line label; removing the
		// highlighter hides selection, and copying the options panel background lets it blend in.
		JTextArea noteLabel = new JTextArea("***Note*** Orders LESS than the minimum or GREATER than the maximum cut-off will pause for your approval before being uploaded");
		noteLabel.setEditable(false);
		noteLabel.setLineWrap(true);
		noteLabel.setWrapStyleWord(true);
		noteLabel.setHighlighter(null);
		noteLabel.setBackground(optionsPanel.getBackground());
		Color fontColor = new Color(220, 67, 1);
		Font fontStyle = new Font("Arial", Font.PLAIN, 11);

		noteLabel.setForeground(fontColor);
		noteLabel.setFont(fontStyle);
		pricePanel.add(noteLabel, "0,5,4,5");


		//*********************************************************************************************************
		//******************** ADD STUDIO PROFILE FIELDS **********************************************************
		//*********************************************************************************************************

		FormPanel studioInfoPanel = createPanel();
		studioInfoPanel.setColumnSize(0, this.margin); // - padding
		studioInfoPanel.setColumnSize(1, -2); // - profile label
		studioInfoPanel.setColumnSize(2, -2); // - edit button
		studioInfoPanel.setColumnSize(3, this.margin); // - padding
		studioInfoPanel.setRowSize(0, -2);   // - padding
		studioInfoPanel.setRowSize(1, -1.0);   // - content
		studioInfoPanel.setRowSize(2, this.margin);   // - padding
		studioInfoPanel.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, Color.lightGray));

		studioInfoPanel.addMarkedLabel("Click below to edit your Studio Profile:", "0,1,2,1,c,c", 0);
		// Its action command STUDIO_INFO_KEY makes onAction open the studio dialog on the
		// manager's lab configuration.
		this.editStudioButton = studioInfoPanel.addButton(EDIT_STUDIO_LABEL, STUDIO_INFO_KEY, "0,2,2,2,c,c", 0);


		//*********************************************************************************************************
		//******************** ADD SAVE BUTTON ********************************************************************
		//*********************************************************************************************************
		FormPanel footerPanel = createPanel();
		footerPanel.setColumnSize(0, 27); // - padding
		footerPanel.setColumnSize(1, -2); // - save button
		footerPanel.setRowSize(0, .5);
		footerPanel.setRowSize(1, -2);
		footerPanel.setRowSize(2, .5);
		// SAVE_CONFIG_KEY is the command that makes onAction normalize the prices, store every
		// option and save.
		footerPanel.addButton(SAVE_LABEL, SAVE_CONFIG_KEY, "1,1", 0);

		// Row 1 holds everything: the title in column 1, then the options, price, studio and
		// footer panels in columns 3, 5, 9 and 11.
		this.setColumnSize(0, this.margin); // - padding
		this.setColumnSize(1, -2); // - content
		this.setColumnSize(2, this.rowHeight); // - padding
		this.setColumnSize(3, -2); // - content
		this.setColumnSize(4, this.margin); // - padding
		this.setColumnSize(5, -2); // - content
		this.setColumnSize(6, this.margin); // - padding
		this.setColumnSize(7, -2); // - content
		this.setColumnSize(8, this.margin); // - padding
		this.setColumnSize(9, -2); // - content
		this.setColumnSize(10, -1.0); // - content
		this.setColumnSize(11, -2); // - content
		this.setColumnSize(12, this.margin); // - padding

		this.setRowSize(0, this.margin); // - padding
		this.setRowSize(1, -1); // - content
		this.setRowSize(2, this.margin); // - padding

		// - Add header
		JLabel titleLabel = this.addMarkedLabel("<html><strong>" + TITLE_LABEL, "1,1", 0);
		// The html prefix in the text makes the JLabel render it as HTML, so the title shows in
		// bold, centered here.
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// - Add panels
		this.add(optionsPanel, "1,3");
		this.add(pricePanel, "1,5");
		this.add(studioInfoPanel, "1,9");

		// - Add footer
		this.add(footerPanel, "1,11");

		
		return isReady;
	}
	
	/**
	 * Reads the stored is-auto-upload-enabled preference; Boolean.valueOf gives false when it is
	 * missing or holds any text other than true, ignoring case.
	 */
	public void applyAutoUploadState(boolean enabled)
	{
		this.autoUploadCheckBox.setSelected(Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-auto-upload-enabled")));
	}

	/**
	 * Reloads every widget from the stored global preferences, dropping unsaved edits, and always
	 * allows going back. isReady must have run first, since the widget fields are null until then.
	 */
	public boolean canGoBack()
	{
		boolean allowBack = true;
		String priceLimit = OrderManagementPrefs.getGlobalPref(MIN_COST_REQUIREMENT_KEY);
		String maxCostCutoff = OrderManagementPrefs.getGlobalPref(MAX_COST_CUTOFF_KEY);

		// Prices appear exactly as stored, for example 5.00 after a save of 5.
		this.minPriceField.setText(priceLimit);
		this.maxPriceField.setText(maxCostCutoff);

		// A missing preference yields false here, so the matching box is unchecked.
		this.autoUploadCheckBox.setSelected(Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-auto-upload-enabled")));
		this.dropShippingCheckBox.setSelected(Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-drop-shipping-enabled")));
		this.photoAlbumsCheckBox.setSelected(Boolean.valueOf(OrderManagementPrefs.getGlobalPref("place-orders-on-photo-albums")));
		this.cropWarningCheckBox.setSelected(Boolean.valueOf(OrderManagementPrefs.getGlobalPref("pause-customer-cropped-orders")));
		this.notesWarningCheckBox.setSelected(Boolean.valueOf(OrderManagementPrefs.getGlobalPref("pause-customer-orders-with-notes")));
		
		return allowBack;
	}


	/**
	 * Called to respond to UI action events.
	 * @param e ActionEvent event args
	 */
	public void onAction(ActionEvent e)
	{
		// Every action ends the edit of the console's order tree before it is handled.
		this.manager.hideConsole();
		// Only checking auto-upload is gated: unchecking it, or checking it while the lab
		// configuration is complete, needs no further action.
		if(AUTO_UPLOAD_ENABLED_KEY.equals(e.getActionCommand()))
		{
			if(this.autoUploadCheckBox.isSelected() && !this.manager.getLabConfig().isComplete())
			{
				// - Clear the selection
				this.autoUploadCheckBox.setSelected(false);

				// - Let the user know they need to have the studio info to set
				(new ErrorDialog(this, this.manager.console, this.manager.getLabConfig().buildMissingFieldsMessage(), "Incomplete Studio Information")).showModal();


				// - Open the studio info dialog
				StudioInfoDialog dialog = new StudioInfoDialog(this, this.manager.console, this.manager.getLabConfig());
				// - Show the dialog
				dialog.showModal();

				// Auto-upload is switched back on only if the user accepted the studio dialog;
				// cancelling leaves it off.
				if(dialog.isAccepted())
				{
					this.autoUploadCheckBox.setSelected(true);
				}
				
			}
		}
		else if(SAVE_CONFIG_KEY.equals(e.getActionCommand()))
		{
			// - Price limits
			double priceLimitValue;
			String priceLimit = "";
			String textPriceLimit = this.minPriceField.getText();
			try
			{
				priceLimitValue = Double.valueOf(textPriceLimit);
				// Positive values are re-printed by String.valueOf, so 5 becomes 5.0 and then
				// 5.00, and 12.5 becomes 12.50. Zero or negative text is kept as typed, so 0
				// becomes 0.00 and -3 becomes -3.00.
				priceLimit = (priceLimitValue > 0) ? String.valueOf(priceLimitValue) : textPriceLimit;
				int priceIndex = priceLimit.lastIndexOf(".");
				System.err.println("###### OrderManageConfigForm.handleActionEvent(): DECIMAL: " + priceIndex + "  " + priceLimit.length());
				// No dot gets .00 appended; one digit after the dot (length minus index is 2) gets
				// one 0; longer fractions such as 12.345 stay as they are.
				if(priceIndex == -1)
				{
					priceLimit += ".00";
				}
				else if((priceLimit.length() - priceIndex) == 2)
				{
					priceLimit += "0";
				}
				this.minPriceField.setText(priceLimit);
				OrderManagementPrefs.setGlobalPref(MIN_COST_REQUIREMENT_KEY, priceLimit);
			}
			catch(NumberFormatException ex)
			{
				// Empty or non-numeric text resets the minimum to 0.00 in both the preference and
				// the field.
				OrderManagementPrefs.setGlobalPref(MIN_COST_REQUIREMENT_KEY, "0.00");
				this.minPriceField.setText("0.00");
			}


			priceLimit = "";
			textPriceLimit = this.maxPriceField.getText();
			try
			{
				priceLimitValue = Double.valueOf(textPriceLimit);
				// Same normalization as the minimum, with one extra case below.
				priceLimit = (priceLimitValue > 0) ? String.valueOf(priceLimitValue) : textPriceLimit;
				int priceIndex = priceLimit.lastIndexOf(".");
				if(priceIndex == -1)
				{
					priceLimit += ".00";
				}
				else if((priceLimit.length() - priceIndex) == 2)
				{
					priceLimit += "0";
				}
				else if((priceLimit.length() - priceIndex) == 1)
				{
					// A trailing dot can only survive in kept non-positive text, such as 0., which
					// becomes 0.00.
					priceLimit += "00";
				}
				this.maxPriceField.setText(priceLimit);
				OrderManagementPrefs.setGlobalPref(MAX_COST_CUTOFF_KEY, priceLimit);
			}
			catch(NumberFormatException ex)
			{
				// Unparseable or empty text clears the maximum to an empty string, whereas the
				// minimum falls back to 0.00.
				OrderManagementPrefs.setGlobalPref(MAX_COST_CUTOFF_KEY, "");
				this.maxPriceField.setText("");
			}

			// - Option flags
			OrderManagementPrefs.setGlobalPref("is-drop-shipping-enabled", String.valueOf(this.dropShippingCheckBox.isSelected()));
			// Each box is stored as the text true or false, the form that canGoBack reads back
			// with Boolean.valueOf.
			OrderManagementPrefs.setGlobalPref("is-auto-upload-enabled", String.valueOf(this.autoUploadCheckBox.isSelected()));
			OrderManagementPrefs.setGlobalPref("place-orders-on-photo-albums", String.valueOf(this.photoAlbumsCheckBox.isSelected()));
			OrderManagementPrefs.setGlobalPref("pause-customer-cropped-orders", String.valueOf(this.cropWarningCheckBox.isSelected()));
			OrderManagementPrefs.setGlobalPref("pause-customer-orders-with-notes", String.valueOf(this.notesWarningCheckBox.isSelected()));

			// - Save preferences
			if(!OrderManagementPrefs.savePrefs())
			{
				// On failure no order recheck or window refresh runs, and the values set above are
				// not reverted here.
				showMessageDialog(this, this.owner.getParentFrame(), "Your preferences failed to be saved!", "Save Preferences Failed");
			}
			else
			{
				// - Notify of the change
				try
				{
					// Reload and refresh run only after a successful save. A TorbeRelException
					// from either is printed, and the success message is still shown.
					this.manager.orderProcessor.checkAllOrders();
		
					this.manager.refreshWindow();
				}
				catch(TorbeRelException ex)
				{
					ex.printStackTrace();
				}
				showDialog(this, this.owner.getParentFrame(), "Your preferences were successfully saved!", "Save Preferences");
			}

		}
		else if(STUDIO_INFO_KEY.equals(e.getActionCommand()))
		{
			// - Open the studio info dialog
			StudioInfoDialog dialog = new StudioInfoDialog(this, this.owner.getParentFrame(), this.manager.getLabConfig());
			// - Show the dialog
			dialog.showModal();
		}
		else if(SHIPTO_INFO_KEY.equals(e.getActionCommand()))
		{
			// The note shows only when the box has just become checked; unchecking is silent, and
			// nothing is stored until Save.
			if(this.dropShippingCheckBox.isSelected())
			{
				showDialog(this, this.owner.getParentFrame(), "<html><strong>Please Note:</strong> Online orders sent to labs that do not<br>offer drop shipping will be shipped to your studio.", "Drop Shipping Warning");
			}
		}
	}
}
