/*
 * Swing document model that keeps only digits, plus a minus sign when the minimum is zero or
 * below, and drops any insertion whose resulting text would not parse as an int within the
 * configured bounds.
 */
package com.torberel.core.document.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Subclass of PlainDocument that only allows numeric characters to
 * be entered.
 * 
 */
public class NumericDocument extends PlainDocument {
	
	private static final long serialVersionUID = 0;
	private int minimum = Integer.MIN_VALUE;
	private int maximum = Integer.MAX_VALUE;
	
	
	/**
	 * Parses the whole text; an empty field, a lone minus or any other unparsable text prints the
	 * exception and yields 0.
	 */
	public final int getNumeric() {
		System.out.println("NumericDocument.getNumeric()");
		int val = 0;
		try {
			val = Integer.parseInt(getText(0, getLength()));
		} catch (NumberFormatException e) {
			e.printStackTrace(System.err);
		} catch (BadLocationException e) {
			e.printStackTrace(System.err);
		}
		return val;
	}
	
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}
	
	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}
	
	public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
		char[] charArray = string.toCharArray();
		char[] charStore = new char[charArray.length];
		int count = 0;
		for (int i = 0; i < charStore.length; i++)
			if (Character.isDigit(charArray[i]) || (minimum <= 0 && charArray[i] == '-'))
				charStore[count++] = charArray[i];
		try {
			String text = new StringBuffer(getText(0, getLength())).insert(offset, new String(charStore, 0, count)).toString();
			// A lone minus cannot be parsed but begins a negative number, so it is inserted
			// without the range check.
			if (text.equals("-")) {
				super.insertString(offset, new String(charStore, 0, count), attributes);
				return;
			}
			int num = Integer.parseInt(text);
			// A value below minimum still passes if it is positive and at most a tenth of maximum,
			// so a number can be typed digit by digit: with minimum 10 and maximum 100, typing 5
			// passes (5 <= 10) on the way to 50.
			if ((num >= minimum || (num > 0 && num <= maximum / 10)) && num <= maximum )
				super.insertString(offset, new String(charStore, 0, count), attributes);
		} catch (NumberFormatException e) {}
	}
	
}
