package com.torberel.utils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

/**
 * The six Autocrop (and UnitCrop) values of a lab's order file: the centre of the crop in percent
 * of the picture's width and height, the point of the print area that centre is placed on (50 50,
 * the middle), and the crop's width and height in percent of the picture. The whole picture is
 * "50 50 50 50 100 100".
 */
public class AutoCropUtils {

	/**
	 * The crop of a picture of the given pixel size fitted to an area of the given aspect (width
	 * over height). A turned area is placed around the whole picture, so it gets the whole picture.
	 */
	public static double[] computeAutocrop(Dimension picture, CropMask crop, double aspect, float rotation) {
		if (rotation != 0)
			return new double[] { 50, 50, 50, 50, 100, 100 };
		Rectangle2D unit = CropMask.fitCropRect(crop.getBounds(), aspect, picture);
		return computeCropAutocrop(picture, new Rectangle2D.Double(unit.getX() * picture.width, unit.getY() * picture.height,
				unit.getWidth() * picture.width, unit.getHeight() * picture.height), crop);
	}

	/**
	 * The values of a crop given in pixels of a picture of the given pixel size.
	 */
	public static double[] computeCropAutocrop(Dimension picture, Rectangle2D pixels, CropMask crop) {
		return new double[] { 100 * pixels.getCenterX() / picture.width, 100 * pixels.getCenterY() / picture.height, 50, 50,
				100 * pixels.getWidth() / picture.width, 100 * pixels.getHeight() / picture.height };
	}
}
