/*
 * Replacement for the JPEG decoder type of com.sun.image.codec.jpeg, removed from the JDK.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGDecoder {

	BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException;
}
