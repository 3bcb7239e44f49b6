package com.torberel.client;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The image side of the edit panel: the navigator above the image with its crop editors.
 */
public class ImageView extends JPanel {

	public CropMaskPanel.ImageDisplayPane imagePanel;

	public ImageNavigator navigator;

	public ImageView(CropMaskPanel.ImageDisplayPane imagePanel) {
		super(new BorderLayout());
		this.imagePanel = imagePanel;
		navigator = new ImageNavigator(this);
		navigator.add(navigator.previousButton);
		navigator.add(navigator.imageCombo);
		navigator.add(navigator.nextButton);
		navigator.add(navigator.infoButton);
		add(navigator, BorderLayout.NORTH);
		add(imagePanel, BorderLayout.CENTER);
	}

	public void refresh() {
		imagePanel.refresh();
		imagePanel.repaint();
	}
}
