/*
 * Builds the controls from the values passed in and shows itself modally from inside the
 * constructor, so the constructor returns only after the dialog closes. OK copies every control's
 * value onto the TextLayer, then refits and repaints it; both OK and Cancel dispose the dialog.
 * The colour is kept in a field, so the colour button's chooser can change it without closing the
 * dialog.
 */
package com.torberel.client.album.flush;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JColorChooser;

/**
 * The modal dialog that edits a text layer: its text, font, size, style, colour, alignment and
 * anti-aliasing. OK applies them to the text and refits the layer.
 */
public class TextEditDialog extends JDialog implements ActionListener {

	/**
	 * The selected index is passed on as the style number, so the order here decides which number
	 * each label stands for; ALIGNMENTS works the same way.
	 */
	private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };
	private static final String[] ALIGNMENTS = { "Left", "Center", "Right" };

	private TextLayer textLayer;
	private Color color;
	private JTextArea textArea;
	private JComboBox fontBox;
	private JComboBox styleBox = new JComboBox(STYLES);
	private JComboBox alignBox = new JComboBox(ALIGNMENTS);
	private JTextField sizeField;
	private JCheckBox antialiasBox = new JCheckBox("Anti-alias");
	private JButton colorButton = new JButton("Color...");

	public TextEditDialog(Window owner, TextLayer textLayer, Color color, String font, int style,
			boolean antialias, float size, String text, int alignment) {
		super(owner, "Edit Text", ModalityType.APPLICATION_MODAL);
		this.textLayer = textLayer;
		this.color = color;
		textArea = new JTextArea(text, 5, 30);
		fontBox = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		// A family that is not among the installed fonts leaves the first installed family
		// selected, and OK then applies that family.
		fontBox.setSelectedItem(font);
		// Out-of-range style or alignment values select the first or last entry instead of
		// failing. Example: style 7 selects Bold Italic.
		styleBox.setSelectedIndex(Math.max(0, Math.min(style, STYLES.length - 1)));
		alignBox.setSelectedIndex(Math.max(0, Math.min(alignment, ALIGNMENTS.length - 1)));
		// The size is shown rounded, so a size of 10.5 becomes 11 if OK is pressed without editing
		// it.
		sizeField = new JTextField(String.valueOf(Math.round(size)), 4);
		antialiasBox.setSelected(antialias);
		colorButton.setBackground(color);
		colorButton.addActionListener(this);

		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
		options.add(fontBox);
		options.add(sizeField);
		options.add(styleBox);
		options.add(alignBox);
		options.add(colorButton);
		options.add(antialiasBox);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		// Only OK has an action command, so Cancel falls through to dispose without applying
		// anything.
		ok.setActionCommand("ok");
		ok.addActionListener(this);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(options, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == colorButton) {
			Color chosen = JColorChooser.showDialog(this, "Text Color", color);
			if (chosen != null) {
				color = chosen;
				colorButton.setBackground(color);
			}
			// Returns without disposing, so the dialog stays open after a colour is picked.
			return;
		}
		if ("ok".equals(e.getActionCommand())) {
			textLayer.setText(textArea.getText());
			textLayer.setFontFamily((String) fontBox.getSelectedItem());
			textLayer.setStyle(styleBox.getSelectedIndex());
			textLayer.setAlignment(alignBox.getSelectedIndex());
			textLayer.setAntialias(antialiasBox.isSelected());
			textLayer.setTextColor(color);
			try {
				// A size that is not a number is skipped and the layer keeps its old size, while
				// the other settings still apply.
				textLayer.setFontSize(Float.parseFloat(sizeField.getText()));
			} catch (NumberFormatException ignored) {
			}
			// Runs after all the setters, so attributes and position are rebuilt once from the new
			// values.
			textLayer.resetAttributes();
			textLayer.updatePosition();
			textLayer.getPage().getCanvas().repaint();
		}
		dispose();
	}
}
