/*
 * Modal dialog that edits a Theme text style (font family, size, tint, bold and italic) with a
 * preview label showing the result. Each font, size, bold, italic or colour change edits the
 * working copy in style and then calls reinitialize, while initialize pushes style back into the
 * preview and the controls. setStyle supplies the starting Theme, showCentered restarts from a
 * fresh copy of it on each showing, and createContentPane hands the edited copy back. Tint is
 * picked through a ColorChooser whose OK and cancel commands arrive here and decide whether its
 * colour is applied.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.Theme;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.PaneEventHandler;
import com.torberel.core.ui.StandardDialog;
import com.torberel.ui.ColorChooser;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

public class TextStyleDialog extends StandardDialog
{
	private static final long serialVersionUID = 0;

	private static String textStyleTitle = "Text Style Editor";
	private static String textColorTitle = "Text Color Editor";
	
	private static String fontLabel = "Font:";
	private static String sizeLabel = "Size:";
	private static String tintLabel = "Tint:";
	
	private static String boldLabel = "Bold";
	private static String italicLabel = "Italic";

	private static String setFontNameCommand = "set-font-name";
	private static String setFontSizeCommand = "set-font-size";
	private static String setFontTintCommand = "set-font-tint";
	private static String setBoldCommand = "set-bold-face";
	private static String setItalicCommand = "set-itlc-face";
	private static String okCommand = "OK";
	private static String cancelCommand = "cancel";
	
	private static String linePreviewLabel = "Line Preview:";
	
	/**
	 * Working copy changed by the controls. initialStyle stays as given to setStyle so each
	 * showing can start over from it.
	 */
	private Theme style;
	private Theme initialStyle;
	private JComboBox fontCombo = null;
	private JComboBox sizeCombo = null;
	private ColorButton tintButton = null;
	private JCheckBox boldCheck = null;
	private JCheckBox italicCheck = null;
	private ColorChooser colorChooser = null;
	private JLabel previewLabel = null;
	
	/**
	 * Top entry of the size list. init only raises it, and the constructor passes this value
	 * itself, so it stays at 24 here.
	 */
	private int maxFontSize = 24;
	
	public TextStyleDialog(PaneEventHandler owner, BaseFrame frame, String okLabel)
	{
		super(owner, frame, textStyleTitle);
		init(null, maxFontSize, okLabel);
	}
	
	private void init(Theme initialStyle, int initialFontSize, String okLabel)
	{
		if(initialFontSize > maxFontSize)
			maxFontSize = initialFontSize;
		
		style = initialStyle;
		
		if(style == null)
			style = new Theme();
		
		setOkAction(okLabel);
		setResizable(false);
		setModal(true);
	}
	
	protected void populatePane(FormPanel pane)
	{		
		pane.setColumnSize(0, FormPanel.margin);
		pane.setColumnSize(1, 80.0);
		pane.setColumnSize(2, FormPanel.rowHeight);
		pane.setColumnSize(3, -2.0);
		pane.setColumnSize(4, FormPanel.rowHeight);
		pane.setColumnSize(5, -2.0);
		pane.setColumnSize(6, FormPanel.rowHeight);
		pane.setColumnSize(7, -2.0);
		pane.setColumnSize(8, FormPanel.margin);
		pane.setRowSize(0, FormPanel.margin);
		pane.setRowSize(1, -3.0);
		pane.setRowSize(2, FormPanel.rowHeight);
		pane.setRowSize(3, -3.0);
		pane.setRowSize(4, FormPanel.rowHeight);
		pane.setRowSize(5, -3.0);
		pane.setRowSize(6, FormPanel.margin);
		
		// createButtonPane fills fontCombo with the installed font families and selects the
		// style's font, so it must run after fontCombo is assigned. populateSizes likewise needs
		// sizeCombo.
		fontCombo = pane.addComboBox(fontLabel, setFontNameCommand, "1,5", "1,3", 1);
		createButtonPane();
		
		sizeCombo = pane.addComboBox(sizeLabel, setFontSizeCommand, "3,5", "3,3", 1);
		populateSizes();
		
		tintButton = pane.addCustomComponent(tintLabel, setFontTintCommand, "5,5", "5,3", 1);
		tintButton.setColor(style.getColor());
		
		FormPanel subPane = createPane();
		subPane.setColumnSize(0, -2.0);
		subPane.setColumnSize(1, -2.0);
		subPane.setRowSize(0, 0.4);
		subPane.setRowSize(1, 0.2);
		subPane.setRowSize(2, 0.4);

		boldCheck = subPane.addCheckBox(boldLabel, setBoldCommand, "0,0,c,c", 0);
		boldCheck.setFont(boldCheck.getFont().deriveFont(Font.BOLD));
		italicCheck = subPane.addCheckBox(italicLabel, setItalicCommand, "2,0,c,c", 0);
		italicCheck.setFont(italicCheck.getFont().deriveFont(Font.ITALIC));
		
		pane.add(subPane, "1,7,5,7");
		
		previewLabel = pane.addMarkedLabel(linePreviewLabel, "1,1,5,1", 1);
		previewLabel.setBackground(Color.white);
		previewLabel.setForeground(Color.black);
		previewLabel.setOpaque(true);
		previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		previewLabel.setMaximumSize(previewLabel.getSize());
		previewLabel.setMinimumSize(previewLabel.getSize());
		
		reinitialize();
	};
	
	protected void layoutContent(){};

	protected void showCentered()
	{
		// Unsaved edits from an earlier showing are dropped here: style restarts from
		// initialStyle, or a default Theme if none was set, before the controls are refreshed.
		if(initialStyle != null)
			style = new Theme(initialStyle);
		else
			style = new Theme();
		
		initialize();
		
		super.showCentered();
	}
	
	public void onAction(ActionEvent e)
	{
		// OK and cancel only finish the colour chooser: OK applies its colour, and both clear
		// colorChooser so the next tint click builds a new one.
		if(setFontNameCommand.equals(e.getActionCommand()))
		{
			setFontName((String) fontCombo.getSelectedItem());
		}
		else if(setFontSizeCommand.equals(e.getActionCommand()))
			setFontSize(((Float) sizeCombo.getSelectedItem()).floatValue());
		else if(setFontTintCommand.equals(e.getActionCommand()))
			openColorChooser();
		else if(setBoldCommand.equals(e.getActionCommand()))
			setBold(boldCheck.isSelected());
		else if(setItalicCommand.equals(e.getActionCommand()))
			setItalic(italicCheck.isSelected());
		else if(okCommand.equals(e.getActionCommand()))
			finishColor(true);
		else if(cancelCommand.equals(e.getActionCommand()))
			finishColor(false);
	};
	
	public void onChange(ChangeEvent e){};

	/**
	 * Returns the working copy, so callers read the edited style here.
	 */
	public Theme createContentPane(){ return style;};

	public void setStyle(Theme style)
	{
		this.initialStyle = style;
		// Edits go to a new Theme built from the argument, while the argument itself is kept as
		// initialStyle for later showings.
		this.style = new Theme(style);
		
		if(isShown())
			reinitialize();
	}
	
	private void createButtonPane()
	{
		String[] fontNames = 
			GraphicsEnvironment.getLocalGraphicsEnvironment().
				getAvailableFontFamilyNames();

		for (int i = 0; i < fontNames.length; i++) {
			fontCombo.addItem(fontNames[i]);
			if(fontNames[i].equals(style.getFontName()))
				fontCombo.setSelectedIndex(i);
		}
	}
	
	private void populateSizes()
	{
	    // One Float per whole size from 8 to maxFontSize: with 24 that is 24-7 = 17 entries, 8
	    // through 24.
	    Float[] sizes = new Float[maxFontSize-7];
	    for(int i=8; i<=maxFontSize; i++)
	    	sizes[i-8] = new Float(i);
	    
	    for(int i=0; i<sizes.length; i++)
	    {
	    	sizeCombo.addItem(sizes[i]);
	    	// Compared with the integer part of the style's size, so a size of 10.5 selects the 10
	    	// entry here.
	    	if(sizes[i].floatValue() == style.getFontSize().intValue())
	    		sizeCombo.setSelectedIndex(i);
	    }
	}

	private void openColorChooser()
	{
		// Created once and reused until finishColor clears it.
		if(colorChooser == null)
			colorChooser = new ColorChooser(tintButton, textColorTitle, 
				false, paneListener, paneListener,
				tintButton.getBackground(), this, true, false, true);
	}
	
	private void finishColor(boolean setColor)
	{
		if(setColor)
			applyColor();
		
		colorChooser = null;
	}
	
	private void setFontName(String name)
	{
		style.setFontName(name);
		reinitialize();
	}
	
	private void setFontSize(float size)
	{
		style.setFontSize(size);
		reinitialize();
	}
	
	private void applyColor()
	{
		// Reads the chooser, so this only runs from finishColor before colorChooser is cleared.
		style.setColor(colorChooser.getSelectedColor());
		reinitialize();
	}
	
	private void setBold(boolean bold)
	{
		if(bold)
			style.enableBold();
		else
			style.disableBold();
		reinitialize();
	}
	
	private void setItalic(boolean italic)
	{
		if(italic)
			style.enableItalic();
		else
			style.disableItalic();
		reinitialize();
	}
	
	/**
	 * Only the first matching font and size are selected. A font missing from the list leaves the
	 * combo as it was, and sizes must match exactly, so 10.5 selects nothing.
	 */
	protected void initialize()
	{
		previewLabel.setText(style.getFontName());
		previewLabel.setFont(style.getFont());
		previewLabel.setBackground(style.getBackground());
		previewLabel.setForeground(style.getColor());
		for(int i=0; i<fontCombo.getItemCount(); i++)
		{
			if(fontCombo.getItemAt(i).equals(style.getFontName()))
			{
				fontCombo.setSelectedIndex(i);
				break;
			}
		}
		for(int i=0; i<sizeCombo.getItemCount(); i++)
		{
			if(((Float)sizeCombo.getItemAt(i)).floatValue() == style.getFontSize().floatValue())
			{
				sizeCombo.setSelectedIndex(i);
				break;
			}
		}
		tintButton.setColor(style.getColor());
		boldCheck.setSelected(style.isBold());
		italicCheck.setSelected(style.isItalic());
		
		this.invalidate();
	}
}
