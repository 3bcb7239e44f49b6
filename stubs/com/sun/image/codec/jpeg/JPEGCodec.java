/*
 * Replacement for com.sun.image.codec.jpeg.JPEGCodec, removed from the JDK: the decoder hands on
 * to the JPEG reader of javax.imageio. It reads JPEG only and leaves the stream open.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGCodec {

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
		return new JPEGImageDecoder() {
			public BufferedImage decodeAsBufferedImage() throws IOException {
				ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
				ImageInputStream iis = ImageIO.createImageInputStream(in);
				try {
					reader.setInput(iis, true, true);
					return reader.read(0);
				} finally {
					reader.dispose();
					iis.close();
				}
			}
		};
	}
}
