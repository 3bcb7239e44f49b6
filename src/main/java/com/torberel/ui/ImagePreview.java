package com.torberel.ui;

import java.awt.image.BufferedImage;

/**
 * Shows one image of the aligner preview at its own size, for a scroll pane.
 * The role is the image's place in the preview (-1 the result, 0 to 3 an input,
 * 5 the fitted view); every role is shown the same way.
 */
public class ImagePreview extends ImageViewer
{
	public ImagePreview(BufferedImage image, int role)
	{
		setImage(image);
	}
}
