package com.torberel.core.design.proof;

import java.util.ArrayList;

/**
 * The proof sizes a lab offers for folio products. The lab archive's proof_info.xml is only
 * checked for presence, so load has nothing to read and the size list stays empty.
 */
public class ProofInfo {

	private ArrayList sizes = new ArrayList();

	public ProofInfo() {
	}

	/**
	 * Returns this info once loaded, or null when it could not be read.
	 */
	public ProofInfo load() {
		return this;
	}

	/**
	 * The ProofSize entries.
	 */
	public ArrayList getSizes() {
		return sizes;
	}

	/**
	 * One proof print size: its key (e.g. "4x6"), width and height in inches and resolution.
	 */
	public static class ProofSize {

		private String key;
		private double width;
		private double height;
		private int resolution;

		public ProofSize(String key, double width, double height, int resolution) {
			this.key = key;
			this.width = width;
			this.height = height;
			this.resolution = resolution;
		}

		public String getKey() {
			return key;
		}

		public double getWidth() {
			return width;
		}

		public double getHeight() {
			return height;
		}

		public int getResolution() {
			return resolution;
		}
	}
}
