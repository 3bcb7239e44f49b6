/*
 * Static helpers that read images with ImageIO, encode them as JPEG at a chosen quality, and
 * derive new images by scaling, cropping, rotating, greying, sepia toning and inverting. Each
 * transform draws or copies pixels into a newly allocated BufferedImage and returns it, except
 * crop, whose result shares the source's pixel data. Scaling and rotation choose the output pixel
 * type through typeOf and draw with bilinear interpolation. Rotation sizes its canvas from
 * getRotatedBounds. The file writer and toByteArray both pass through the stream writer, which
 * opens and closes its own ImageIO writer and output stream.
 */
package com.torberel.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image reading, JPEG writing, scaling, rotation and colour helpers. Rotations are in degrees,
 * clockwise, about the image centre.
 */
public class ImageScaler {

	public static BufferedImage loadImage(File file) throws IOException {
		// ImageIO.read returns null when no registered reader recognises the file, so callers must
		// check the result.
		return ImageIO.read(file);
	}

	public static void writeJpeg(BufferedImage image, File file, float quality) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			writeJpeg(image, out, quality);
		} finally {
			// Closed in finally so the file handle is released even when encoding throws.
			out.close();
		}
	}

	// JPEG holds no alpha, so an image with alpha is written over white
	public static void writeJpeg(BufferedImage image, OutputStream out, float quality) throws IOException {
		if (image.getColorModel().hasAlpha()) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, Color.white, null);
			g.dispose();
			image = rgb;
		}
		// Takes the first registered JPEG writer; next() throws NoSuchElementException if none is
		// registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Explicit mode must be set before setCompressionQuality, which otherwise throws
		// IllegalStateException; quality runs from 0 to 1.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			// Closing the image stream flushes its buffered bytes to out, and dispose releases the
			// writer's resources.
			ios.close();
			writer.dispose();
		}
	}

	public static byte[] toByteArray(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 0.95, so the bytes are lossy and any alpha is flattened onto white by writeJpeg.
		writeJpeg(image, out, 0.95f);
		return out.toByteArray();
	}

	public static BufferedImage scale(BufferedImage image, double factor) {
		return scaleImageTo(image, factor, factor);
	}

	public static BufferedImage scaleImageTo(BufferedImage image, double scaleX, double scaleY) {
		// Clamped to at least one pixel because BufferedImage rejects zero sizes: a width of 3 at
		// factor 0.1 rounds 0.3 to 0, then becomes 1.
		int width = Math.max(1, (int) Math.round(image.getWidth() * scaleX));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scaleY));
		BufferedImage scaled = new BufferedImage(width, height, typeOf(image));
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	public static BufferedImage crop(BufferedImage image, Rectangle area) {
		// getSubimage throws RasterFormatException when the area reaches outside the image, and
		// writes to either image show in the other.
		return image.getSubimage(area.x, area.y, area.width, area.height);
	}

	// the bounds of the rectangle turned about its centre
	public static Rectangle2D getRotatedBounds(Rectangle2D bounds, double degrees) {
		// A 100x50 rectangle at the origin turned 90 degrees about (50,25) gives bounds x 25 to
		// 75, y -25 to 75, so its width and height swap.
		return AffineTransform.getRotateInstance(Math.toRadians(degrees), bounds.getCenterX(),
				bounds.getCenterY()).createTransformedShape(bounds).getBounds2D();
	}

	// the four corners, clockwise from the top left
	public static Point2D[] getCorners(Rectangle2D r, double scale) {
		return new Point2D[] { new Point2D.Double(r.getMinX(), r.getMinY()),
				new Point2D.Double(r.getMaxX(), r.getMinY()),
				new Point2D.Double(r.getMaxX(), r.getMaxY()),
				new Point2D.Double(r.getMinX(), r.getMaxY()) };
	}

	public static BufferedImage rotateImage(BufferedImage image, double degrees) {
		return rotateImage(image, degrees, null);
	}

	// the corners the turned image leaves are filled with the background, or left clear when null
	public static BufferedImage rotateImage(BufferedImage image, double degrees, Color background) {
		int w = image.getWidth();
		int h = image.getHeight();
		Rectangle2D bounds = getRotatedBounds(new Rectangle2D.Double(0, 0, w, h), degrees);
		// Only the bounds' size is used; at 45 degrees a 100x50 image gives 100·cos45 + 50·sin45 ≈
		// 106.07, rounded to a 106x106 canvas.
		BufferedImage rotated = new BufferedImage((int) Math.round(bounds.getWidth()),
				(int) Math.round(bounds.getHeight()), typeOf(image));
		Graphics2D g = rotated.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, rotated.getWidth(), rotated.getHeight());
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Translating to the canvas centre before rotating makes the turn happen about that
		// centre; in the other order the image would swing about the canvas corner.
		g.translate(rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
		g.rotate(Math.toRadians(degrees));
		// Drawn centred on the translated origin, so the image turns about its own centre.
		g.drawImage(image, -w / 2, -h / 2, null);
		g.dispose();
		return rotated;
	}

	// any image drawn into a new ARGB image
	public static BufferedImage toBufferedImage(Image image) {
		// getWidth(null) returns -1 for an image not yet loaded, and the constructor then throws.
		BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return copy;
	}

	public static BufferedImage toGrayscale(BufferedImage image) {
		BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = gray.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return gray;
	}

	// brown tones from the grey level: red up 40, green up 20, blue down 20
	public static BufferedImage toSepia(BufferedImage image) {
		BufferedImage sepia = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				// The weights 30, 59 and 11 sum to 100, so grey stays within 0 to 255; pure red
				// (255,0,0) gives 76, toned to (116,96,56).
				int grey = (((argb >> 16) & 0xff) * 30 + ((argb >> 8) & 0xff) * 59 + (argb & 0xff) * 11) / 100;
				int r = Math.min(255, grey + 40);
				int gr = Math.min(255, grey + 20);
				int b = Math.max(0, grey - 20);
				// The source's alpha byte is carried over unchanged.
				sepia.setRGB(x, y, (argb & 0xff000000) | (r << 16) | (gr << 8) | b);
			}
		}
		return sepia;
	}

	// a negative; alpha is kept
	public static BufferedImage invertImage(BufferedImage image) {
		BufferedImage inverted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// XOR with 0x00ffffff turns each colour byte c into 255 − c and leaves the alpha
				// byte alone: 0xFF102030 becomes 0xFFEFDFCF.
				inverted.setRGB(x, y, image.getRGB(x, y) ^ 0x00ffffff);
			}
		}
		return inverted;
	}

	// nothing is cached here; images are read afresh each time
	public static void clearCache() {
	}

	// the type of the image when a new one of it can be made, else ARGB
	private static int typeOf(BufferedImage image) {
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, which would throw
		// IllegalArgumentException.
		return image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
	}
}
