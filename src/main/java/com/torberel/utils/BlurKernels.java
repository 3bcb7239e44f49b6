package com.torberel.utils;

import java.awt.image.Kernel;

/**
 * A Gaussian blur of a given radius split into a horizontal and a vertical pass, which together
 * blur as the square kernel would at a fraction of the cost.
 */
public class BlurKernels {

	private Kernel[] kernels;

	public BlurKernels(int radius) {
		// the radius covers three standard deviations
		double sigma = radius / 3.0;
		float[] weights = new float[radius * 2 + 1];
		float total = 0;
		for (int i = -radius; i <= radius; i++) {
			weights[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
			total += weights[i + radius];
		}
		for (int i = 0; i < weights.length; i++) {
			weights[i] /= total;
		}
		kernels = new Kernel[] { new Kernel(weights.length, 1, weights), new Kernel(1, weights.length, weights) };
	}

	// [0] the horizontal pass, [1] the vertical one
	public Kernel[] getKernels() {
		return kernels;
	}
}
