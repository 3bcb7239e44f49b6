package com.torberel.utils.maskfilesUpdate;

import static org.junit.Assert.assertEquals;

import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Mask folders are synchronised from the update server stand-in on the loopback, as the
 * MaskFileManager program does it: new masks are fetched, and a newer version replaces the old.
 */
public class MaskFileSyncTest {

	private static File serverDir;

	/**
	 * The folder of the update stand-in of the test run, started with the others as the README
	 * starts them; the update setting points at it before the update classes read it.
	 */
	public static synchronized File serverDir() throws Exception {
		if (serverDir == null) {
			System.setProperty("torberel.home", Files.createTempDirectory("webupdate").toString());
			Ui.startServers(0);
			serverDir = Ui.updateDir;
		}
		return serverDir;
	}

	@Test
	public void maskFilesAreSynchronised() throws Exception {
		write(new File(serverDir(), "12/mask.png"), "first");
		write(new File(serverDir(), "12.version"), "1");
		MaskFileManager.main(new String[0]);
		File mask = new File(AppSettings.getDataDir(), "12/mask.png");
		assertEquals("first", read(mask));

		write(new File(serverDir(), "12/mask.png"), "second");
		write(new File(serverDir(), "12.version"), "1.5");
		MaskFileManager.main(new String[0]);
		assertEquals("second", read(mask));
		assertEquals("1.5", new MaskFileParser(MaskFilePaths.getLocalMaskFile()).getEntries().get("12"));
	}

	public static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
	}
}
