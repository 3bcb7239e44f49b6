package com.torberel.core.ui;

import com.torberel.core.ui.common.ColorButton;
import com.torberel.core.ui.common.LinePreview;
import com.torberel.core.ui.common.MessageDialog;
import com.torberel.core.ui.common.StrikeThroughButton;
import com.torberel.core.ui.common.StyledButton;
import com.torberel.core.ui.common.WarningDialog;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;

/**
 * The Class FormPanel is a table-layout panel with helpers for adding form components.
 */
public class FormPanel extends JPanel implements PanelState, PaneEventHandler, ComponentListener {

	// ///////////////////////////////////////////////////////
	// Utility variables
	// ///////////////////////////////////////////////////////

	/**
	 * Unique sequence number.
	 */
	private static final long serialVersionUID = 0;

	/** Specify the white space between components, in pixels. */
	public static int gap;

	/** Specify the white space around the margin, in pixels. */
	public static int margin;

	/** Specifies the height of a row in pixels. */
	public static int rowHeight;

	/** Specifies the width of a column in pixels. */
	public static int columnWidth;

	/** Specify the label font size. */
	public static int labelFontSize;

	/** Specify the button font size, in points. */
	public static int buttonFontSize;

	/** Specify the frame title font size, in points. */
	public static int titleFontSize;

	/** Specify the field font size, in points. */
	public static int fieldFontSize;

	/** Specifies the narrow button width. */
	public static int narrowButtonWidth;

	/** Specifies the medium button width. */
	public static int mediumButtonWidth;

	/** Specifies a medium plus a narrow button width, and twice that. */
	public static final int wideButtonWidth, doubleWideButtonWidth;

	/** Specifies the default height of buttons in this dialog. use instead of a literal */
	public static int buttonHeight;

	/**
	 * Set in the static block to buttonHeight: 20 on Mac, 23 elsewhere.
	 */
	public static final int defaultHeight;

	//////////////////////////////////////////////////          
	// Add Label Specifications
	//////////////////////////////////////////////////
	public static final int FLAG_NONE = 0;					//0b00000000
	public static final int FLAG_LABEL_BEFORE = 1 << 0;	//0b00000001	
	public static final int FLAG_LABEL_AFTER = 1 << 1;	//0b00000010
	public static final int FLAG_BORDER_LINE = 1 << 2;	//0b00000100
	public static final int FLAG_BORDER_TITLED = 1 << 3;	//0b00001000
	public static final int FLAG_BORDER_ETCHED = 1 << 4;	//0b00010000
	public static final int FLAG_BORDER_TITLED_MATTE = 1 << 5;
	public static final int FLAG_BORDER_MATTE_TOP = 1 << 6;
	public static final int FLAG_BORDER_MATTE_BOTTOM = 1 << 7;
	/**
	 * Evaluates to 0x160 and includes the TITLED_MATTE and MATTE_TOP bits; applyBorder tells it
	 * apart from them only because it compares whole values.
	 */
	public static final int FLAG_BORDER_BOTTOM_BLACK = (1 << 8) | FLAG_BORDER_TITLED_MATTE | FLAG_BORDER_MATTE_TOP;
	public static final int FLAG_BORDER_RAISED = 0x3210;

	public final int appendRow(double rowSize){
		// layoutManager is null until setupLayout succeeds, so this and the other row/column
		// helpers need setupLayout to have run first.
		int row = layoutManager.getNumRow();
		layoutManager.insertRow(row, rowSize);
		return row;
	}

	public final int appendColumn(double columnSize){
		int column = layoutManager.getNumColumn();
		layoutManager.insertColumn(column, columnSize);
		return column;
	}

	public final void setRowSize(int row, double rowSize){
		layoutManager.insertColumn(row, rowSize);
	}

	public final void setColumnSize(int column, double columnSize){
		layoutManager.insertRow(column, columnSize);
	}

	public final void setRow(int row, double rowSize){
		layoutManager.insertRow(row, rowSize);
	}

	public final void setColumn(int column, double columnSize){
		layoutManager.insertColumn(column, columnSize);
	}

	public final void setGap(int gap, double pixels){
		layoutManager.setColumn(gap, pixels);
	}

	public final void reset(){
		// Components are removed before rows and columns, so no remaining child refers to a row or
		// column as it is removed.
		removeAll();
		removeColumns();
		removeRows();
	}

	public final void removeRows(){
		// The loop stops at index 1, so index 0 is never passed, and nothing happens when the
		// count is 0 or 1.
		for(int rowIndex = layoutManager.getNumRow() - 1; rowIndex > 0; rowIndex--){
			layoutManager.deleteRow(rowIndex);
		}
	}

	public final void removeColumns(){
		for(int rowIndex = layoutManager.getNumColumn() - 1; rowIndex > 0; rowIndex--){
			layoutManager.deleteColumn(rowIndex);
		}
	}

	public final void removeComponent(Component c){
		// This only drops the component from the layout manager; it stays a child of the panel and
		// is still painted and counted by getComponents().
		layoutManager.removeLayoutComponent(c);
	}

	/**
	 * A PaneEventHandler whose handlers all do nothing; being an inner class, each instance holds
	 * its enclosing panel.
	 */
	class WindowListener implements PaneEventHandler{
		public void onAction(ActionEvent e) {
		}

		public void onChange(ChangeEvent e) {
		}

		public void onDocumentChanged(DocumentEvent e) {
		}

		public void onDocumentInserted(DocumentEvent e) {
		}

		public void onDocumentRemoved(DocumentEvent e) {
		}

		public void onFocusGained(FocusEvent e) {
		}

		public void onFocusLost(FocusEvent e) {
		}

	}

	//////////////////////////////////////////////////          
	// Specifications for the field methods
	//////////////////////////////////////////////////

	public static final int FLAG_CENTER = (1 << 6); 
	/**
	 * Same bit as FLAG_LABEL_BEFORE.
	 */
	public static final int FLAG_SMALL = (1 << 0);
	public static final int MASK_FORMAT_TYPE = 0xF << 12;
	public static final int FORMAT_FLAG_4096 = 0x1 << 12;
	public static final int FORMAT_CURRENCY = 0x2 << 12;
	public static final int FORMAT_DATE_SHORT = 0x4 << 12;
	public static final int FORMAT_DATE_LONG = 0x8 << 12;

	public static final int MASK_ALIGNMENT = 0x7 << 4;
	public static final int ALIGN_RIGHT = 0x1 << 4;
	public static final int ALIGN_LEFT = 0x2 << 4;
	/**
	 * ALIGN_TRAILING is 0x40, the same value as FLAG_CENTER and FLAG_BORDER_MATTE_TOP; which
	 * meaning applies depends on the method receiving the flag.
	 */
	public static final int ALIGN_TRAILING = 0x4 << 4;

	public static final int MASK_EDITABLE = 0x3 << 8;
	public static final int FLAG_EDITABLE = 0x1 << 8;
	public static final int FLAG_READ_ONLY = 0x2 << 8;

	public static final int MASK_BORDER = 0x3;
	public static final int MASK_BORDER_STYLE = 0x7 << 2;

    
	//////////////////////////////////////////////////          
	// Specifications for layoutComponent()
	///////////////////////////////////////////////////
    public static final int FLAG_BORDER_1 = (1 << 0);
	public static final int FLAG_BORDER_2 = (1 << 1);
	public static final int FLAG_BORDER_4 = (1 << 2);
	public static final int FLAG_BORDER_8 = (1 << 3);
	public static final int FLAG_BORDER_16 = (1 << 4);
	/**
	 * FLAG_FOCUS_256 and FLAG_FOCUS_512 share bits with FLAG_EDITABLE and FLAG_READ_ONLY;
	 * layoutComponent ignores both.
	 */
	public static final int FLAG_FOCUS_256 = (1 << 8);
	public static final int FLAG_FOCUS_512 = (1 << 9);
	public static final int FLAG_FOCUS_1024 = (1 << 10);
    /**  Registers the UiListener to listen for focus events. */
	public static final int FLAG_FOCUS_LISTENER = (1 << 11);
    /**  Registers the component with the ToolTipManager. */
	public static final int FLAG_TOOLTIP = (1 << 12);
	/**
	 * Value 8, the same bit as FLAG_BORDER_TITLED and FLAG_BORDER_8; the spinner and radio-button
	 * helpers read it as a request for a change listener.
	 */
	public static final int FLAG_CHANGE_LISTENER = (1 << 3);

	public static final int FLAG_ALT_4 = 1 << 2;
	public static final int FLAG_ALT_2 = 1 << 1;
	public static final int FLAG_ALT_1 = 1;

	private static final Color colorBlack = Color.black;
	private static final Color colorDarkGray = Color.darkGray;
	private static final Color colorLightGray = Color.lightGray;

	private static final String osName = java.lang.System.getProperties().getProperty("os.name");
	private static final Locale usLocale = new Locale("en", "US");

	// set the appropriate system properties based on the operating system
	static{
		// The match is case-sensitive and can occur anywhere in the os.name value.
		if(osName.indexOf("Mac") != -1){
			gap = 4;
			rowHeight = 7;
			margin = 10;
			labelFontSize = 14;
			buttonFontSize = 20;
			titleFontSize = 20;
			fieldFontSize = 20;
			narrowButtonWidth = 50;
			mediumButtonWidth = 80;
			buttonHeight = 20;
			// Gives a column width of 28 here and 36 on other platforms (6 * 6).
			columnWidth = rowHeight * 4;
		}else{ // all other platforms
			gap = 2;
			rowHeight = 6;
			margin = 10;
			labelFontSize = 11;
			buttonFontSize = 11;
			titleFontSize = 11;
			fieldFontSize = 11;
			narrowButtonWidth = 40;
			mediumButtonWidth = 75;
			buttonHeight = 23;
			columnWidth = rowHeight * 6;
		}
		// The blank finals are fixed once at class load: 130 and 260 on Mac, 115 and 230
		// elsewhere. Later changes to the public width fields do not update them.
		wideButtonWidth = mediumButtonWidth + narrowButtonWidth;
		doubleWideButtonWidth = wideButtonWidth + wideButtonWidth;
		defaultHeight = buttonHeight;
	}

	/** Table sizes by name, after the platform values above are set. */
	public static final double FILL = TableLayout.FILL, PREFERRED = TableLayout.PREFERRED;
	public static final int MARGIN = margin, GAP = gap, PADDING = columnWidth;

	// ////////////////////////////////////////////////////////
	// Cached variables
	// ////////////////////////////////////////////////////////

	protected static Font labelFont = null, titleFont = null;

	// ////////////////////////////////////////////////////////
	// Temporary variables
	// ////////////////////////////////////////////////////////

	protected String title;
	protected TableLayout layoutManager = null;
	protected UiListener listener;

	boolean layoutBuilt = false;

	// ////////////////////////////////////////////////////////
	// Methods
	// ////////////////////////////////////////////////////////

	public FormPanel(){
		// FLAG_NONE matches no applyBorder case, so the panel gets no border from here.
		initialize(null, null, FLAG_NONE);
	}

	public FormPanel(int borderStyle){
		initialize(null, null, borderStyle);
	}

	public FormPanel(String title){
		initialize(null, title, FLAG_NONE);
	}

	public FormPanel(UiListener listener){
		initialize(listener, null, FLAG_NONE);
	}

	public FormPanel(String title, int borderStyle){
		initialize(null, title, borderStyle);
	}
	public FormPanel(UiListener listener, int borderStyle){
		initialize(listener, null, borderStyle);
	}

	public FormPanel(UiListener listener, String title){
		initialize(listener, title, FLAG_NONE);
	}

	public FormPanel(UiListener listener, String title, int borderStyle){
		initialize(listener, title, borderStyle);
	}

	private void initialize(UiListener listener, String title, int borderStyle){
		this.listener = listener;
		// The stored title is an empty string rather than null, so getTitle returns "" when no
		// title was given.
		this.title = (title == null) ? "" : title;
		// set the border
		this.applyBorder(this, this.title, borderStyle);
	}

	public final void refresh(int borderStyle){
		// Reuses the stored title. A flag that applyBorder does not match leaves the current
		// border as it is.
		this.applyBorder(this, this.title, borderStyle);
	}

	// ////////////////////////////////////////////////////////
	// PanelState methods
	// ////////////////////////////////////////////////////////

	/**
	 * Tests if the panel is in a valid state
	 * @return true, if panel is in a valid state; false, otherwise
	 */
	public boolean isReady(){
		return true;
	}

	/**
	 * Tests if the panel has completed its tasks
	 * @return true, if panel is done; false, otherwise
	 */
	public boolean isDone(){
		return true;
	}

	/**
	 * Determines if the wizard can go back to the previous frame
	 * @return true, if can go back one frame; false, otherwise
	 */
	public boolean canGoBack(){
		return true;
	}

	/**
	 * Determines if the wizard can go forward to the next frame
	 * @return true, if can go forward one frame; false, otherwise
	 */
	public boolean canGoForward(){
		return true;
	}

	/**
	 * Resets the progress status for the panel
	 */
	public void resetProgress(){
	}

	/**
	 * Sets up the panel's layout
	 * @return true, if layout is built
	 */
	public boolean setupLayout(){
		// labelFont and titleFont are static and shared by every FormPanel, so each call
		// overwrites the fonts that all other panels use for labels and titled borders.
		titleFont = this.getFont();
		labelFont = this.getFont();

		// If getFont() is still null, no TableLayout is installed and the add helpers' string
		// constraints are not laid out by TableLayout.
		if(titleFont == null || labelFont == null){ return layoutBuilt; }

		layoutManager = new TableLayout();

		if(layoutManager != null){
			this.setLayout(layoutManager);
			// layoutBuilt follows isReady(), so a subclass that overrides isReady to return false
			// gets a panel with a TableLayout that still reports as not built.
			layoutBuilt = isReady();
		}
		return layoutBuilt;
	}

	/**
	 * Tears down the panel's layout
	 * 
	 * @return true, if the layout is not built; otherwise, return false.
	 */
	public boolean tearDownLayout(){
		// Clearing the static fonts affects every FormPanel, not only this one; labels created
		// afterwards by any panel get a null font until some panel runs setupLayout again.
		titleFont = null;
		labelFont = null;
		layoutManager = null;
		if(layoutManager == null){
			setLayout(layoutManager);
			// With the default isDone() returning true, layoutBuilt becomes false and the method
			// returns true.
			layoutBuilt = !isDone();
		}
		return !layoutBuilt;
	}

	public LayoutManager getLayoutManager(){
		return layoutManager;
	}

	public void setLayoutManager(LayoutManager layoutManager){
		// The cast throws ClassCastException for anything other than a TableLayout. The field
		// changes but setLayout is not called, so the panel keeps laying out with its current
		// manager.
		this.layoutManager = (TableLayout) layoutManager;
	}

	//////////////////////////////////////////////////          
	//////////////////////////////////////////////////	          

	/**
	 * Adds a label in the label font.
	 */
	private void addLabelText(String label, Object constraintText){
		JLabel labelText = new JLabel(label);
		labelText.setFont(labelFont);
		add(labelText, constraintText);
	}

	//////////////////////////////////////////////////          
	//////////////////////////////////////////////////	          

	public JProgressBar addProgressBar(String label, String labelConstraint, int labelFlag){
		JLabel labelText = null;
		JProgressBar progressBar = new JProgressBar();
		if((labelFlag & FLAG_LABEL_BEFORE) != 0){
			// The label is painted inside the bar as its string; no separate JLabel is added.
			progressBar.setStringPainted(true);
			progressBar.setString(label);
		}
		add(progressBar, labelConstraint);
		return progressBar;
	}

	/**
	 * Adds a header panel with an optional titled or etched border.
	 */
	public final LinePreview addHeaderPanel(String title, String constraint, int flag){
		LinePreview headerPanel = new LinePreview();
		// FLAG_LABEL_BEFORE maps to value 4, the titled black line border carrying the title;
		// FLAG_LABEL_AFTER maps to value 8, the black/light-gray etched border with no title. If
		// both are set, the second call replaces the first border.
		if((flag & FLAG_LABEL_BEFORE) != 0) this.applyBorder(headerPanel, title, FLAG_BORDER_LINE); 
		if((flag & FLAG_LABEL_AFTER) != 0) this.applyBorder(headerPanel, null, FLAG_BORDER_TITLED);

		add(headerPanel, constraint);
		return headerPanel;
	}

	/**
	 * Adds a text area; editable when FLAG_SMALL is set.
	 */
	public final JTextArea addTextArea(String textAreaName, String constraint, String labelConstraint, int flag){
		JTextArea textArea = new JTextArea();
		if((flag & FLAG_SMALL) != 0){
			textArea.setEditable(true);
		}
		add(textArea, labelConstraint);
		return textArea;
	}

	/**
	 * Adds a text pane; editable when FLAG_SMALL is set.
	 */
	public final JTextPane addTextPane(String textAreaName, String constraint, String labelConstraint, int flag){
		JTextPane textPane = new JTextPane();
		if((flag & FLAG_SMALL) != 0){
			textPane.setEditable(true);
		}
		add(textPane, labelConstraint);
		return textPane;
	}

	/**
	 * Adds a label (JLabel) to the this panel.
	 */
	public final JLabel addLabel(String label, String labelConstraint){
		JLabel labelText = new JLabel(label);
		add(labelText, labelConstraint);
		return labelText;
	}

	/**
	 * Adds a label (JLabel) to the this panel.
	 */
	public final JLabel addMarkedLabel(String label, String labelConstraint, int labelFlag){
		JLabel labelText = new JLabel(label);
		if((labelFlag & FLAG_LABEL_BEFORE) != 0 || (labelFlag & FLAG_LABEL_AFTER) != 0){
			// With FLAG_LABEL_AFTER alone, the label gets a titled line border repeating its own
			// text. Whenever FLAG_LABEL_BEFORE is set, it gets the etched border from value 8
			// instead.
			if ((labelFlag & FLAG_LABEL_BEFORE) == 0) this.applyBorder(labelText, label, FLAG_BORDER_LINE);
			else this.applyBorder(labelText, null, FLAG_BORDER_TITLED);
		}
		add(labelText, labelConstraint);
		return labelText;
	}

	/**
	 * Adds a label (JLabel) to the this panel.
	 */
	public final JLabel addIconLabel(Icon icon, String tooltip, String labelConstraint, int labelFlag){
		JLabel labelText = new JLabel(icon);
		// FLAG_BORDER_TITLED is 8, which applyBorder draws as an etched border rather than a
		// titled one.
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) applyBorder(labelText, null, FLAG_BORDER_TITLED);
		add(labelText, labelConstraint);
		return labelText;
	}

	public final JLabel addStyledLabel(String label, String labelConstraint){
		JLabel labelText = new JLabel(label);
		labelText.setFont(labelFont);
		add(labelText, labelConstraint);
		return labelText;
	}

	/**
	 * Adds a combo box (JComboBox) to the this panel.
	 * 
	 * Use the flags to specify:
	 * 0x01 - place label before
	 * 0x02 - etched border
	 * 0x04 - editable
	 * 0x08 - listen to editor actions
	 * 0x10 - listen to editor document changes
	 * 0x20 - center the entries
	 * 0x40 - listen to editor focus
	 * @param comboBoxName the action command; when set, the listener receives action events
	 */
	public final JComboBox addComboBox(String name, String comboBoxName, Object constraint, String labelConstraint, int labelFlag){
		JComboBox comboBox = new JComboBox();
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(name, labelConstraint);
		if((labelFlag & 0x02) != 0) this.applyBorder(comboBox, null, FLAG_BORDER_TITLED);
		if((labelFlag & 0x04) != 0) comboBox.setEditable(true);
		if((labelFlag & 0x08) != 0) comboBox.getEditor().addActionListener(listener);
		// The casts rely on the look and feel's default editor component being a JTextField and
		// its renderer being a JLabel. The document listener is attached even when the box is not
		// editable.
		if((labelFlag & 0x10) != 0) ((JTextComponent)comboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(listener);
		if((labelFlag & 0x20) != 0){ 
			((JLabel)comboBox.getRenderer()).setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			((JTextField)comboBox.getEditor().getEditorComponent()).setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		}
		if((labelFlag & 0x40) != 0) comboBox.getEditor().getEditorComponent().addFocusListener(listener);

		if(comboBoxName != null){
			comboBox.setActionCommand(comboBoxName);
			comboBox.addActionListener(listener);
		}
		add(comboBox, constraint);
		return comboBox;
	}

	/**
	 * Adds a combo box (JComboBox) to the this panel.
	 * 
	 * @param title
	 *          the title to assign to the combo box
	 * @param constraint
	 *          the preliminary constraint object
	 * @param actionName
	 *          the action command to use when an action event occurs
	 */
	public final JComboBox addTitledComboBox(String title, String constraint, String actionName){
		// instantiate the combo box
		JComboBox comboBox = new JComboBox();
		// set the combo box's border
		comboBox.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title));
		// if this is an action component then register the actions that will handle its events
		if(actionName != null){
			comboBox.setActionCommand(actionName);
			comboBox.addActionListener(listener);
		}
		// add the combo box to the panel
		add(comboBox, constraint);
		// return the combo box
		return comboBox;
	}

	/**
	 * Adds a text field (JTextField) to the this panel.
	 * 
	 * Use the flags to specify:
	 * FLAG_LABEL_BEFORE - place label before
	 * @param fieldName the action command; when set, the listener receives action events
	 */
	public final JTextField addTextField(String name, String fieldName, String constraint, String labelConstraint, int labelFlag){
		JTextField textField = null;
		textField = new JTextField();
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(name, labelConstraint);
		if(fieldName != null){
			textField.setActionCommand(fieldName);
			textField.addActionListener(listener);
		}
		add(textField, constraint);
		return textField;
	}

	/**
	 * Adds a formatted text field (JFormattedTextField) to the this panel.
	 * 
	 * Use the flags to specify the format type, editability, alignment and
	 * FLAG_LABEL_BEFORE - place label before
	 * @param fieldName the action command; when set, the listener receives action events
	 */
	public final JFormattedTextField addFormattedField(String name, String fieldName, String constraint, String labelConstraint, int labelFlag){
		// The switch matches the masked value exactly, so FORMAT_FLAG_4096, no format bits, or two
		// format bits together (for example 0x6000) all fall to the plain number format.
		JFormattedTextField formattedTextField = null;
		// create the formatter and define an approach the formatter will use in displaying the data
		switch(labelFlag & MASK_FORMAT_TYPE){
		case FORMAT_CURRENCY:
			// Currency is always formatted for the fixed US locale, while the date and number
			// formats use the default locale.
			formattedTextField = new JFormattedTextField(DecimalFormat.getCurrencyInstance(usLocale));
			break;
		case FORMAT_DATE_SHORT:
			formattedTextField = new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));
			break;
		case FORMAT_DATE_LONG:
			formattedTextField = new JFormattedTextField(DateFormat.getDateInstance(DateFormat.LONG));
			break;
		default:
			formattedTextField = new JFormattedTextField(NumberFormat.getNumberInstance());
			break;
		}

		// set the editability of the field
		switch(labelFlag & MASK_EDITABLE){
		// Only FLAG_EDITABLE on its own makes the field editable; FLAG_READ_ONLY, both bits, or
		// neither give a read-only field.
		case FLAG_EDITABLE:
			formattedTextField.setEditable(true);
			break;
		default:
			formattedTextField.setEditable(false);
			break;
		}
		// set the alignment of the field
		switch(labelFlag & MASK_ALIGNMENT){
		case ALIGN_LEFT:
			formattedTextField.setHorizontalAlignment(SwingConstants.LEFT);
			break;
		case ALIGN_TRAILING:
			formattedTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			break;
		// Any other alignment value, including ALIGN_RIGHT alone, several alignment bits, or none,
		// centers the text. ALIGN_TRAILING gives RIGHT.
		default:
			formattedTextField.setHorizontalAlignment(SwingConstants.CENTER);
			break;			
		}
		// if specified, add a label to the field
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(name, labelConstraint);
		// if specified, add an action handler to the component
		if(fieldName != null){
			formattedTextField.setActionCommand(fieldName);
			formattedTextField.addActionListener(listener);
		}
		// add the formatted field to the panel
		add(formattedTextField, constraint);
		// return the formatted field
		return formattedTextField;
	}

	/**
	 * Adds a short date field.
	 * 
	 * @param fieldName the action command of the field
	 * @param constraint the constraint to be applied to the field
	 */
	public final JFormattedTextField addDateField(String name, String fieldName, String constraint, String labelConstraint, int labelFlag){
		//text field used to display selected day
		JFormattedTextField formattedTextField = null;
		// create the formatter and define an approach the formatter will use in displaying the data
		formattedTextField = new JFormattedTextField(DateFormat.getDateInstance(DateFormat.SHORT));
		// set the alignment of the field
		formattedTextField.setHorizontalAlignment(SwingConstants.CENTER);
		// if specified, add a label to the field
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(name, labelConstraint);
		// if specified, add an action handler to the component
		if(fieldName != null){
			formattedTextField.setActionCommand(fieldName);
			formattedTextField.addActionListener(listener);
		}
		// add the formatted field to the panel
		add(formattedTextField, constraint);
		// return the formatted field
		return formattedTextField;
	}

	/**
	 * Adds a day-of-month spinner.
	 * 
	 * @param constraint the constraint to be applied to the field
	 */
	public final JSpinner addDaySpinner(String name, Calendar calendar, String constraint, String labelConstraint, int labelFlag){
		// The range is 1 to the actual length of the calendar's current month, for example 1 to 30
		// for a 30-day month. It is fixed at creation and does not follow later changes made in a
		// month spinner.
		JSpinner spinner = null;
		// day range of the calendar's current month
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(calendar.get(Calendar.DAY_OF_MONTH), 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 1); 
		// Actually create the day spinner
		spinner = new JSpinner(spinnerModel);
		// if specified, add a label to the field
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(name, labelConstraint);
		if((labelFlag & FLAG_CHANGE_LISTENER) != 0) spinner.addChangeListener(listener);
		add(spinner, constraint);
		return spinner;
	}

	/**
	 * Adds a month spinner.
	 * 
	 * @param constraint the constraint to be applied to the field
	 */
	public final JSpinner addMonthSpinner(String name, Calendar calendar, String constraint, String labelConstraint, int labelFlag){
		JSpinner spinner = null;
		// create the month strings; getMonths ends with an empty thirteenth entry, which is left out
		String [] monthArray = java.util.Arrays.copyOf((new java.text.DateFormatSymbols()).getMonths(), 12);
		// create the month spinner model with these strings and set the current month
		SpinnerModel spinnerModel  = new SpinnerListModel(monthArray);
		// Calendar.MONTH is zero-based, matching the index of getMonths(). For example, the fourth
		// month, value 3, selects monthArray[3]. The model's value is set before the spinner is
		// built so it opens on that month.
		spinnerModel.setValue(monthArray[calendar.get(Calendar.MONTH)]);
		// Actually create the month spinner
		spinner = new JSpinner(spinnerModel);
		// if specified, add a label to the field
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(name, labelConstraint);
		if((labelFlag & FLAG_CHANGE_LISTENER) != 0) spinner.addChangeListener(listener);
		add(spinner, constraint);
		// Format the textfield to use the spacing needed
		((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(8);
		((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
		return spinner;
	}

	/**
	 * Adds a year spinner covering ten years either side of the calendar's year.
	 * 
	 * @param constraint the constraint to be applied to the field
	 */
	public final JSpinner addYearSpinner(String name, Calendar calendar, String constraint, String labelConstraint, int labelFlag){
		JSpinner spinner = null;
		// Covers the calendar year Y from Y-10 to Y+10, 21 values, stepping by 1.
		SpinnerModel spinnerModel = new SpinnerNumberModel(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR)-10, calendar.get(Calendar.YEAR)+10, 1);
		spinner = new JSpinner(spinnerModel);
		// The "#" pattern shows the year without a grouping separator, so a four-digit year is not
		// displayed with a comma.
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "#"));
		// if specified, add a label to the field
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(name, labelConstraint);
		if((labelFlag & FLAG_CHANGE_LISTENER) != 0) spinner.addChangeListener(listener);
		add(spinner, constraint);
		return spinner;
	}

	//////////////////////////////////////////////////          
	//////////////////////////////////////////////////	          

	/**
	 * Add a tree (JTree) to the this panel.
	 * 
	 * The flags are those of layoutComponent().
	 */
	public final JTree addTree(String label, String treeName, String constraint, int labelFlag){

		JTree tree = new JTree();

		// layoutComponent returns false, so the border goes on the tree itself while the scroll
		// pane wrapping it is what gets added at the constraint.
		if(placeComponent(tree, label, treeName, labelFlag, constraint)){ tree = null; }
		else{
			JScrollPane scroller = new JScrollPane(tree);
			add(scroller, constraint);
		}

		return tree;
	}

	/**
	 * Add a tree (JTree) to the this panel.
	 * 
	 * The flags are those of layoutComponent().
	 */
	public final JTree addTreeWithModel(TreeModel treeModel, String label, String treeName, String constraint, int labelFlag){

		JTree tree =  new JTree(treeModel);

		if(placeComponent(tree, label, treeName, labelFlag, constraint)){ tree = null; }
		else{
			JScrollPane scroller = new JScrollPane();
			scroller.setViewportView(tree);
			add(scroller, constraint);
		}

		return tree;
	}

	/**
	 * Adds a list (JList) to the this panel.
	 */
	public final JList addList(String name, String listName, String constraint, int labelFlag){
		JList list = new JList();

		if(!placeComponent(list, name, listName, labelFlag, constraint)){
			JScrollPane scroller = new JScrollPane(list);
			add(scroller, constraint);
		}

		return list;
	}

	private final boolean placeComponent(JComponent component, String label, String componentName, int labelFlag, String constraint){
		// TableLayoutConstraints parses the same string that is later passed to add for the scroll
		// pane, so the label is positioned relative to that cell.
		return layoutComponent(component, label, componentName, labelFlag, new TableLayoutConstraints(constraint));
	}

	/**
	 * Adds a label and a border to the component (if specified).
	 * 
	 * @return false
	 */
	private final boolean layoutComponent(JComponent component, String label, String componentName, int labelFlag, TableLayoutConstraints constraint){
		boolean indexedLayout = false;
		// 0x3 covers FLAG_LABEL_BEFORE and FLAG_LABEL_AFTER. If both are set, the switch below
		// matches neither case and the label keeps the unshifted constraint.
		if((labelFlag & 0x3) != 0){

			JLabel labelText = new JLabel(label);
			labelText.setFont(labelFont);

			// The label constraint starts as a copy of the component's a and b values in both
			// pairs, with alignments 0 and 3; the switch then moves it back by 2.
			TableLayoutConstraints labelConstraint = new TableLayoutConstraints(constraint.col1, constraint.row1, constraint.col1, constraint.row1, 0, 3);

			switch(labelFlag & 0x3){
			case FLAG_LABEL_BEFORE:
				labelConstraint.row2 = (labelConstraint.row1 -= 2);
				break;
			case FLAG_LABEL_AFTER:
				labelConstraint.col2 = (labelConstraint.col1 -= 2);
				break;
			}

			add(labelText, labelConstraint);
		}

		// 0x1C covers FLAG_BORDER_LINE, FLAG_BORDER_TITLED and FLAG_BORDER_ETCHED. Only one of
		// them at a time gives a border; combinations give none.
		if((labelFlag & 0x1C) != 0){
			switch(labelFlag & 0x1C){
			case FLAG_BORDER_LINE:
				component.setBorder(BorderFactory.createLineBorder(colorBlack));
				break;

			case FLAG_BORDER_TITLED:
				// Uses the static labelFont, which is null until some panel has run setupLayout.
				component.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(colorBlack), label, 1, 1, labelFont));
				break;

			case FLAG_BORDER_ETCHED:
				component.setBorder(BorderFactory.createEtchedBorder());
				break;
			}
		}

		if((labelFlag & FLAG_FOCUS_LISTENER) != 0) component.addFocusListener(listener);
		// setToolTipText already registers a component with the ToolTipManager; this flag
		// registers components directly.
		if((labelFlag & FLAG_TOOLTIP) != 0) ToolTipManager.sharedInstance().registerComponent(component);

		return indexedLayout;
	}

	/**
	 * Adds a button; the flags pick a wide, narrow or medium preferred size.
	 */
	public final JButton addButton(String label, String actionName, String constraint, int flag){
		JButton button = new JButton(label);
		// FLAG_ALT_1 is checked first, so 0x3 gives the wide size. Bits other than 1, 2 and 4 keep
		// the button's natural size.
		if(flag != FLAG_NONE){
			if((flag & FLAG_ALT_1) != 0){
				button.setPreferredSize(new Dimension(wideButtonWidth, buttonHeight));
			}else if((flag & FLAG_ALT_2) != 0){
				button.setPreferredSize(new Dimension(narrowButtonWidth, buttonHeight));
			}else if((flag & FLAG_ALT_4) != 0){
				button.setPreferredSize(new Dimension(mediumButtonWidth, buttonHeight));
			}
		}
		if(actionName != null){
			button.setActionCommand(actionName);
			button.addActionListener(listener);
		}
		add(button, constraint);
		return button;
	}

	/**
	 * Adds an icon button; without flags it is drawn without border and background.
	 */
	public final JButton addIconButton(Icon icon, String actionName, String constraint, int flag){
		JButton button = new JButton(icon);
		// Any non-zero flag keeps the normal button border and background.
		if(flag == FLAG_NONE){
			button.setContentAreaFilled(false);
			button.setBorderPainted(false);
			button.setOpaque(false);
		}
		if(actionName != null){
			button.setActionCommand(actionName);
			button.addActionListener(listener);
		}
		add(button, constraint);
		return button;
	}

	/**
	 * Adds a check box to this panel.
	 */
	public final JCheckBox addCheckBox(String label, String actionName, String constraint, int flag){
		JCheckBox checkBox = new JCheckBox(label);
		if(actionName != null){
			checkBox.setActionCommand(actionName);
			checkBox.addActionListener(listener);
		}
		add(checkBox, constraint);
		return checkBox;
	}

	/**
	 * Adds a check box with an optional separate label.
	 */
	public final JCheckBox addLabeledCheckBox(String label, String actionName, String constraint, String labelConstraint, int flag){
		JCheckBox checkBox = new JCheckBox();
		// With FLAG_LABEL_BEFORE the text goes into a separate label and the check box itself has
		// no text.
		if((flag & FLAG_LABEL_BEFORE) != 0) addLabelText(label, labelConstraint);
		else if(label != null) checkBox.setText(label);

		if(actionName != null){
			checkBox.setActionCommand(actionName);
			checkBox.addActionListener(listener);
		}
		// The name lets the listener identify the source. A button's change listener fires on
		// every model change, including rollover and press, not only on selection.
		if((flag & FLAG_ALT_2) != 0){
			checkBox.setName(actionName);
			checkBox.addChangeListener(listener);
		}
		add(checkBox, constraint);
		return checkBox;
	}

	/**
	 * Adds a radio button to this panel.
	 */
	public final JRadioButton addRadioButton(String label, String uiName, String constraint, int flag){
		JRadioButton radioButton = new JRadioButton(label);

		// Here FLAG_LABEL_BEFORE only selects the label font; no separate label is added.
		if((flag & FLAG_LABEL_BEFORE) != 0) radioButton.setFont(labelFont);
		// The name is set only with this flag, so change events from radio buttons added without
		// it carry no name.
		if((flag & FLAG_CHANGE_LISTENER) != 0){
			radioButton.setName(uiName);
			radioButton.addChangeListener(listener);
		}
		if(uiName != null){
			radioButton.setActionCommand(uiName);
			radioButton.addActionListener(listener);
		}

		add(radioButton, constraint); 
		return radioButton;
	}

	/**
	 * Adds a button with a black background.
	 */
	public final StyledButton addColorButton(String label, String uiName, String constraint, int flag){
		StyledButton colorButton = new StyledButton(label);
		colorButton.setBackground(Color.BLACK);

		if((flag & FLAG_LABEL_BEFORE) != 0) colorButton.setPreferredSize(new Dimension(120,25));

		if(uiName != null){
			colorButton.setActionCommand(uiName);
			colorButton.addActionListener(listener);
		}

		add(colorButton, constraint);
		return colorButton;
	}

	/**
	 * Adds a compact button.
	 */
	public final StrikeThroughButton addCompactButton(String label, String uiName, String constraint, int flag){
		StrikeThroughButton compactButton = new StrikeThroughButton(label);
		compactButton.setPreferredSize(new Dimension(70,25));

		// Overrides the 70x25 size set just above.
		if((flag & FLAG_LABEL_BEFORE) != 0) compactButton.setPreferredSize(new Dimension(120,25));

		if(uiName != null){
			compactButton.setActionCommand(uiName);
			compactButton.addActionListener(listener);
		}

		add(compactButton, constraint);
		return compactButton;
	}

	/**
	 * Adds a color button with an optional label.
	 */
	public final ColorButton addCustomComponent(String label, String labelName, Object constraint, Object labelConstraint, int labelFlag){
		ColorButton colorButton = new ColorButton();
		if((labelFlag & FLAG_LABEL_BEFORE) != 0) addLabelText(label, labelConstraint);
		if(labelName != null){
			colorButton.setActionCommand(labelName);
			colorButton.addActionListener(listener);
		}
		add(colorButton, constraint);
		return colorButton;
	}

	/**
	 * Applies the border to a pane component.
	 */
	public void applyBorder(JComponent pane, String label, int borderFlag){
		// The switch compares the whole flag value, not single bits, so a combination such as
		// FLAG_ALT_1 | FLAG_ALT_2 or FLAG_NONE matches no case and leaves the existing border
		// unchanged.
		switch(borderFlag){

		// FLAG_ALT_1, FLAG_ALT_2 and FLAG_ALT_4 have the same values as FLAG_LABEL_BEFORE,
		// FLAG_LABEL_AFTER and FLAG_BORDER_LINE (1, 2, 4), so callers passing those names land in
		// these cases.
		case FLAG_ALT_1:
			pane.setBorder(BorderFactory.createLineBorder(colorBlack, 1));
			break;

		case FLAG_ALT_2:
			pane.setBorder(BorderFactory.createLineBorder(colorLightGray, 1));
			break;

		case FLAG_ALT_4:
			pane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(colorBlack), label, 1, 1, labelFont));
			break;

		case FLAG_BORDER_8:
			pane.setBorder(BorderFactory.createEtchedBorder(colorBlack, colorLightGray));
			break;

		case FLAG_BORDER_16:
			pane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, colorLightGray), label, 1, 1, labelFont));
			break;

		case FLAG_BORDER_TITLED_MATTE:
			pane.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, colorDarkGray));
			break;

		case FLAG_BORDER_MATTE_TOP:
			pane.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, colorLightGray));
			break;

		// FLAG_BORDER_BOTTOM_BLACK is 0x100 | 0x20 | 0x40 = 0x160; because the switch matches
		// exact values, it does not also trigger the FLAG_BORDER_TITLED_MATTE or
		// FLAG_BORDER_MATTE_TOP cases.
		case FLAG_BORDER_BOTTOM_BLACK:
			pane.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, colorBlack));
			break;

		case FLAG_BORDER_RAISED:
			pane.setBorder(BorderFactory.createRaisedBevelBorder());
			break;
		}
	}

	public final String getTitle(){ return title; }

	/**
	 * Always returns null.
	 */
	public final javax.swing.Icon getIcon(){ return null; }

	// ////////////////////////////////////////////////////////
	// ComponentListener interface
	// ////////////////////////////////////////////////////////

	public void componentHidden(ComponentEvent e){
	}

	public void componentMoved(ComponentEvent e){
	}

	public void componentResized(ComponentEvent e){
	}

	public void componentShown(ComponentEvent e){
	}

	// ////////////////////////////////////////////////////////
	// Function used to enable/disable the functionality provided
	// ////////////////////////////////////////////////////////

	public void setEnabled(boolean enabled){

		Component[] components = this.getComponents();

		for(int mainCtr = 0; mainCtr < components.length; mainCtr++){
			// Only direct children are changed. Component.setEnabled does not cascade, so a tree
			// or list inside a scroll pane added here keeps its own enabled state.
			components[mainCtr].setEnabled(enabled);
		}

		// finally, perform the super method to set this panel's enable status
		super.setEnabled(enabled);
	}

	// ////////////////////////////////////////////////////////
	// Misc methods
	// ////////////////////////////////////////////////////////

	public void onAction(ActionEvent e){
	}

	public void onChange(ChangeEvent e) {
		
	}

	public void onFocusLost(FocusEvent e){
	}

	public void onFocusGained(FocusEvent e){
	}

	public void onDocumentChanged(DocumentEvent e){
	}

	public void onDocumentInserted(DocumentEvent e) {
		
	}

	public void onDocumentRemoved(DocumentEvent e) {
		
	}

	protected final FormPanel createPanel(){
		return createConfiguredPanel(null, 0);
	}

	protected final FormPanel createTitledPanel(String panelTitle){
		return createConfiguredPanel(panelTitle, 0);
	}

	protected final FormPanel createFlaggedPanel(int borderFlag){
		return createConfiguredPanel(null, borderFlag);
	}

	protected final FormPanel createConfiguredPanel(String panelTitle, int flags){
		// The child panel shares this panel's listener. Its setupLayout also overwrites the static
		// fonts used by every panel.
		FormPanel dialogPanel = new FormPanel(listener, panelTitle, flags);
		// The result of setupLayout is ignored, so the returned panel may have no TableLayout if
		// its font is still null.
		if(dialogPanel != null) dialogPanel.setupLayout();
		return dialogPanel;
	}

	/**
	 * Creates a scaled version of the original buffered image.
	 * @param origim the original image that is to be scaled.
	 * @param destSize the maximum dimension for either the width or height
	 * @return scaled image
	 */
	protected BufferedImage scaleImage(BufferedImage origim, double destSize){

		// The copy keeps origim's image type; the BufferedImage constructor rejects TYPE_CUSTOM,
		// so origim needs a predefined type.
		BufferedImage img = null; 
		double scale;
		int width, height;
		Image scaledImage;
		Graphics2D g;

		// The longer side becomes destSize. For example, 800x600 with destSize 200 gives scale
		// 0.25 and a 200x150 result.
		scale = destSize / Math.max(origim.getWidth(), origim.getHeight());

		// A very thin image can round to 0. For example, 1000x1 with destSize 100 gives height
		// round(0.1) = 0, and the BufferedImage constructor rejects a zero size.
		width = Math.round((float)(origim.getWidth() * scale));
		height = Math.round((float)(origim.getHeight() * scale));

		// create a scaled version of the image
		scaledImage = origim.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		// create a new image based on the new dimensions
		img = new BufferedImage(width, height, origim.getType());
		// draw the scaled image on the new buffered image
		g = img.createGraphics();
		g.drawImage(scaledImage, 0, 0, null);
		g.dispose();	
		// release some memory
		scaledImage = null;

		return img;
	}

	/**
	 * Shows a message dialog modally.
	 * 
	 * @param dialogs the event handler of the dialog
	 * @param parent the parent frame
	 * @param message the message to show
	 * @param title the dialog title
	 * @return true, if the dialog was accepted
	 */
	protected boolean showDialog(PaneEventHandler dialogs, BaseFrame parent, String message, String title){
		// The result is read only after showModal returns, and is true only when the dialog
		// reports it was accepted.
		MessageDialog msgDialog = null;
		msgDialog = new com.torberel.core.ui.common.MessageDialog(dialogs, parent, message, title);
		// if the dialog was created successfully, show it modally
		if(msgDialog != null) msgDialog.showModal();
		// if the dialog was created successfully and accepted
		if(msgDialog != null && msgDialog.isAccepted()) return true;
		// otherwise return false. 
		else return false;
	}

	/**
	 * Shows a warning dialog modally.
	 * 
	 * @param dialogs the event handler of the dialog
	 * @param parent the parent frame
	 * @param message the message to show
	 * @param title the dialog title
	 * @return true, if the dialog was accepted
	 */
	protected boolean showPromptDialog(PaneEventHandler dialogs, BaseFrame parent, String message, String title){
		WarningDialog msgDialog = null;
		msgDialog = new com.torberel.core.ui.common.WarningDialog(dialogs, parent, message, title);
		// if the dialog was created successfully, show it modally
		if(msgDialog != null) msgDialog.showModal();
		// if the dialog was created successfully and accepted
		if(msgDialog != null && msgDialog.isAccepted()) return true;
		// otherwise return false. 
		else return false;
	}

	/**
	 * Shows an error dialog modally.
	 * 
	 * @param dialogs the event handler of the dialog
	 * @param parent the parent frame
	 * @param message the message to show
	 * @param title the dialog title
	 * @return true, if the dialog was accepted
	 */
	protected boolean showMessageDialog(PaneEventHandler dialogs, BaseFrame parent, String message, String title){
		// Declared as StandardDialog but created as an ErrorDialog; acceptance is read the same
		// way as in the other two dialogs.
		StandardDialog msgDialog = null;
		msgDialog = new com.torberel.core.ui.common.ErrorDialog(dialogs, parent, message, title);
		// if the dialog was created successfully, show it modally
		if(msgDialog != null) msgDialog.showModal();
		// if the dialog was created successfully and accepted
		if(msgDialog != null && msgDialog.isAccepted()) return true;
		// otherwise return false. 
		else return false;
	}
}
