/*
 * Replacement for com.sun.image.codec.jpeg.ImageFormatException, removed from the JDK. The
 * javax.imageio decoder behind JPEGCodec reports bad data as IOException, so nothing throws this.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
}
