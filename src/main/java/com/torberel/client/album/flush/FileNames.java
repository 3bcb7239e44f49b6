package com.torberel.client.album.flush;

import com.torberel.utils.ImageScaler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Names of the files the designer derives from others.
 */
public class FileNames {

	/**
	 * The grey mask kept beside a file: HR_12 gives HR_12_mask.
	 */
	public static File maskFileFor(File file) {
		return new File(file.getParentFile(), file.getName() + "_mask");
	}

	/**
	 * Writes the grey mask of a user mask beside it and returns it; with no source image the
	 * user mask file is read.
	 */
	public static BufferedImage writeMaskImage(BufferedImage source, File userMask) throws IOException {
		if (source == null) {
			source = ImageScaler.loadImage(userMask);
		}
		BufferedImage mask = ImageScaler.toGrayscale(source);
		ImageScaler.writeJpeg(mask, maskFileFor(userMask), 1.0f);
		return mask;
	}
}
