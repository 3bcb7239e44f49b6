/*
 * Replacement for com.sun.image.codec.jpeg.JPEGImageDecoder, removed from the JDK.
 */
package com.sun.image.codec.jpeg;

public interface JPEGImageDecoder extends JPEGDecoder {
}
