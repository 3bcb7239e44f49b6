package com.torberel.utils;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;

/**
 * Two convolutions run one after the other, as for the two passes of a BlurKernels blur.
 */
public class DualConvolveOp {

	private ConvolveOp first;
	private ConvolveOp second;

	public DualConvolveOp(ConvolveOp first, ConvolveOp second) {
		this.first = first;
		this.second = second;
	}

	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		return second.filter(first.filter(src, null), dst);
	}
}
