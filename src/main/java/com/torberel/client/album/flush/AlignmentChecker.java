package com.torberel.client.album.flush;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Alignment verification before a save: finds layers whose edges look lined up with another
 * layer's edge but miss it by a pixel or two, and offers to line them up exactly.
 */
public class AlignmentChecker {

	/** Edges closer than this many screen pixels, but not equal, look lined up. */
	private static final double TOLERANCE = 2.5;

	public static void check(DigitalTemplatePanel composite) {
		ArrayList layers = composite.getLayers();
		ArrayList fixes = new ArrayList();
		for (int i = 1; i < layers.size(); i++) {
			Layer layer = (Layer) layers.get(i);
			if (layer.getRotation() != 0)
				continue;
			Rectangle2D b = layer.getDisplayBounds();
			double dx = 0, dy = 0;
			for (int j = 0; j < i; j++) {
				Layer other = (Layer) layers.get(j);
				if (other.getRotation() != 0)
					continue;
				Rectangle2D o = other.getDisplayBounds();
				if (dx == 0)
					dx = nearMiss(new double[] { b.getMinX(), b.getMaxX() }, new double[] { o.getMinX(), o.getMaxX() });
				if (dy == 0)
					dy = nearMiss(new double[] { b.getMinY(), b.getMaxY() }, new double[] { o.getMinY(), o.getMaxY() });
			}
			if (dx != 0 || dy != 0)
				fixes.add(new Object[] { layer, new Rectangle2D.Double(b.getX() + dx, b.getY() + dy, b.getWidth(), b.getHeight()) });
		}
		if (fixes.size() == 0)
			return;
		int answer = JOptionPane.showConfirmDialog(composite,
				"<html>" + fixes.size() + " layer(s) look lined up with another layer but are a little off.<p>Line them up exactly?",
				"Alignment Verification", JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION)
			return;
		for (int i = 0; i < fixes.size(); i++) {
			Object[] fix = (Object[]) fixes.get(i);
			((Layer) fix[0]).setDisplayBounds((Rectangle2D) fix[1]);
		}
		composite.setModified(true);
		composite.repaint();
	}

	/**
	 * The shift that puts one of the edges exactly on a nearby edge, or 0.
	 */
	private static double nearMiss(double[] edges, double[] others) {
		for (int i = 0; i < edges.length; i++) {
			for (int j = 0; j < others.length; j++) {
				double d = others[j] - edges[i];
				if (d != 0 && Math.abs(d) < TOLERANCE)
					return d;
			}
		}
		return 0;
	}
}
