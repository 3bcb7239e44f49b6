package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.order.OrderCreator;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

/**
 * The Miller's order: the lab takes the files uncompressed. The images and composite files are
 * copied into the order folder, and the order ini (named as OrderUploader sends it last) takes
 * the place of order.xml. The order file the listeners get lies in that folder.
 */
public class MillersOrderCreator extends OrderCreator {

	private static final String INI_FILE_NAME = "1234567.ini";

	private MillersOrderSettings settings;

	public MillersOrderCreator(ImageMain mainWindow, boolean uploading, MillersOrderSettings settings, Window owner) {
		super(mainWindow, uploading, settings, owner, mainWindow.getCurrentProject().getCurrentOrder());
		this.settings = settings;
	}

	protected boolean openStreams(File file) {
		return true;
	}

	protected boolean writeImage(ImageItem image) {
		return copy(image.getOriginalFile(), image.getName());
	}

	protected boolean writeFileToZip(File file) {
		return copy(file, file.getName());
	}

	protected boolean writeOrderXml() {
		return new MillersIniWriter(orderContents, settings, new File(outputDir, INI_FILE_NAME), order).writeFile();
	}

	private boolean copy(File file, String name) {
		try {
			FileUtils.copyFile(file, new File(outputDir, name));
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			cancelled = true;
			return false;
		}
	}
}
