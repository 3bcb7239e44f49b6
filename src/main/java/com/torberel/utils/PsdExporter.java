/*
 * Exports the editor's composite as a layered PSD file on its own thread, once start is called.
 * The file is opened in the constructor. run renders the composite again on a square working page
 * at the export DPI. It then paints each layer alone onto a transparent image the size of the
 * flattened render and passes everything to write. However the export ends, run closes the stream,
 * deletes the file if any step failed, and disposes the working page.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateEditor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the editor's open composite, as last saved, to a Photoshop (PSD) file: one RGB layer per
 * composite layer, bottom first, over the flattened image, at the export DPI of the settings.
 */
public class PsdExporter extends Thread {

	private DataOutputStream out;

	private TemplateEditor editor;

	private File destFile;

	/**
	 * Opens the file, so a file that can't be written fails here, before the thread starts.
	 */
	public PsdExporter(File destFile, TemplateEditor editor) throws IOException {
		this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));
		this.editor = editor;
		this.destFile = destFile;
	}

	public void run() {
		DigitalTemplatePanel composite = editor.getComposite();
		int dpi = AppSettings.getExportDpi();
		// The page side is the template's longer dimension times the DPI; a 10 by 8 template at
		// 300 dpi gives 3000.
		int size = (int) Math.round(Math.max(composite.getTemplateWidth(), composite.getTemplateHeight()) * dpi);
		DigitalTemplatePanel page = null;
		boolean failed = false;
		try {
			page = new DigitalTemplatePanel(TemplateEditor.createTemplateEditor(ImageMain.instance, new Dimension(size, size)),
					composite.getContext(), composite.getTemplateFile(), size, false);
			BufferedImage merged = page.renderFullImage();
			ArrayList layers = new ArrayList();
			for (int i = 0; i < page.getLayers().size(); i++) {
				// Each layer image matches the flattened image's size, because write sizes every
				// channel plane as its width times height.
				BufferedImage image = new BufferedImage(merged.getWidth(), merged.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				((Layer) page.getLayers().get(i)).paint(g);
				g.dispose();
				layers.add(image);
			}
			write(merged, layers, dpi, out);
		} catch (Exception ex) {
			failed = true;
			ex.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException ex) {
				failed = true;
			}
			// A failed render, write or close would leave a partial file, so it is removed.
			if (failed)
				destFile.delete();
			if (page != null)
				page.disposeTemplate();
		}
	}

	/**
	 * The file layout: header, no colour mode data, a resolution resource, the layer records and
	 * their uncompressed channels, then the flattened image as raw R, G and B planes.
	 */
	static void write(BufferedImage merged, ArrayList layers, int dpi, DataOutputStream out) throws IOException {
		int w = merged.getWidth();
		int h = merged.getHeight();
		int plane = w * h;
		// Header: signature, version 1, six reserved bytes, three channels, height before width, 8
		// bits per channel and RGB mode, then an empty colour mode data section.
		out.writeBytes("8BPS");
		out.writeShort(1);
		out.write(new byte[6]);
		out.writeShort(3);
		out.writeInt(h);
		out.writeInt(w);
		out.writeShort(8);
		out.writeShort(3);
		out.writeInt(0);

		// 28 = 4 signature + 2 id + 2 empty name + 4 size + 16 data bytes.
		out.writeInt(28);
		out.writeBytes("8BIM");
		out.writeShort(0x03ED);
		out.writeShort(0);
		out.writeInt(16);
		for (int i = 0; i < 2; i++) {
			// The DPI is 16.16 fixed point, written once for horizontal and once for vertical
			// resolution.
			out.writeInt(dpi << 16);
			out.writeShort(1);
			out.writeShort(1);
		}

		// 78 bytes: bounds, channel count, four 6-byte channel entries, blend fields, extra
		// length, two empty lengths and a 12-byte name field.
		int recordSize = 16 + 2 + 4 * 6 + 12 + 4 + 8 + 12;
		// One 10x10 layer gives 2 + 78 + 4 * 102 = 488, an even length.
		int layerInfo = 2 + layers.size() * (recordSize + 4 * (2 + plane));
		layerInfo += layerInfo % 2;
		out.writeInt(4 + layerInfo + 4);
		out.writeInt(layerInfo);
		out.writeShort(layers.size());
		for (int i = 0; i < layers.size(); i++) {
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(h);
			out.writeInt(w);
			out.writeShort(4);
			for (int c = -1; c < 3; c++) {
				out.writeShort(c);
				out.writeInt(2 + plane);
			}
			out.writeBytes("8BIMnorm");
			out.write(new byte[] { (byte) 255, 0, 0, 0 });
			out.writeInt(8 + 12);
			out.writeInt(0);
			out.writeInt(0);
			String name = "Layer " + (i + 1);
			out.writeByte(name.length());
			out.writeBytes(name);
			out.write(new byte[11 - name.length()]);
		}
		for (int i = 0; i < layers.size(); i++) {
			BufferedImage image = (BufferedImage) layers.get(i);
			// Alpha, red, green and blue, in the order of the channel ids -1 to 2 in each record.
			int[] shifts = { 24, 16, 8, 0 };
			for (int c = 0; c < 4; c++) {
				out.writeShort(0);
				writePlane(out, image, shifts[c]);
			}
		}
		// The length was already rounded, so the odd test is recomputed to write the pad byte.
		if ((2 + layers.size() * (recordSize + 4 * (2 + plane))) % 2 != 0)
			out.writeByte(0);
		out.writeInt(0);

		// The flattened image is stored raw as red, green and blue planes, without alpha.
		out.writeShort(0);
		writePlane(out, merged, 16);
		writePlane(out, merged, 8);
		writePlane(out, merged, 0);
	}

	private static void writePlane(DataOutputStream out, BufferedImage image, int shift) throws IOException {
		int w = image.getWidth();
		int[] row = new int[w];
		byte[] bytes = new byte[w];
		for (int y = 0; y < image.getHeight(); y++) {
			image.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++)
				bytes[x] = (byte) (row[x] >> shift);
			out.write(bytes);
		}
	}
}
