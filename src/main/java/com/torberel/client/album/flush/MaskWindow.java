/*
 * Shows the mask file of the held layer's first area, and either copies a chosen file into the
 * Masks folder under the composite's directory and sets it on that area, or clears it. setLayer
 * has to be called whenever the selection changes, because it both records the layer and enables
 * the buttons. Choose is enabled only when a layer is held, and Remove only when that layer
 * already has a mask, so actionPerformed always has a layer.
 */
package com.torberel.client.album.flush;

import com.torberel.ui.FileChooser;
import com.torberel.utils.FileUtils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The floating "Masks" window: gives the selected layer a mask image (copied into the composite's
 * Masks folder), or takes it away.
 */
public class MaskWindow extends TemplateFilePanel implements ActionListener {

	private DigitalTemplatePanel composite;
	private Layer layer = null;
	private JLabel maskLabel = new JLabel();
	private JButton chooseButton = new JButton("Choose Mask...");
	private JButton removeButton = new JButton("Remove Mask");

	public MaskWindow(DigitalTemplatePanel composite, int yOffset) {
		super(SwingUtilities.getWindowAncestor(composite), "Masks");
		this.composite = composite;
		getContentPane().setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(maskLabel);
		getContentPane().add(chooseButton);
		getContentPane().add(removeButton);
		chooseButton.addActionListener(this);
		removeButton.addActionListener(this);
		pack();
		setLocation(getX(), getY() + yOffset);
		setLayer(null);
	}

	public void setComposite(DigitalTemplatePanel composite) {
		this.composite = composite;
		setLayer(null);
	}

	public void setLayer(Layer layer) {
		// Text layers count as no layer here, so both buttons are disabled for them.
		this.layer = (layer instanceof TextLayer2) ? null : layer;
		File mask = (this.layer == null) ? null : this.layer.getFirstArea().getUserMaskFile();
		maskLabel.setText((mask == null) ? "No mask" : mask.getName());
		chooseButton.setEnabled(this.layer != null);
		removeButton.setEnabled(mask != null);
	}

	public void actionPerformed(ActionEvent e) {
		File mask = null;
		if (e.getSource() == chooseButton) {
			FileChooser chooser = new FileChooser();
			// Any result other than 0 returns and leaves the mask unchanged.
			if (chooser.showDialog(this) != 0)
				return;
			File masksDir = new File(composite.getDirectory(), "Masks");
			masksDir.mkdirs();
			// The copy keeps the chosen file's name. If copying throws, the method returns and the
			// layer keeps its old mask.
			mask = new File(masksDir, chooser.getSelectedFile().getName());
			try {
				FileUtils.copyFile(chooser.getSelectedFile(), mask);
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		// The Remove button reaches this line with mask still null, which clears the mask. The
		// area's shape is then rebuilt and setLayer refreshes the label and buttons.
		layer.getFirstArea().setUserMaskFile(mask);
		layer.getFirstArea().updateShape();
		setLayer(layer);
		composite.repaint();
		composite.notifyEditor();
	}
}
