/*
 * Sets up a temporary install folder with two files ending in "_tmp", one of them beside an older
 * file of the same name, and a shell script that touches a marker file. Cleanup runs in a separate
 * JVM with that folder as its working directory, the command "cleanup_and_restart" and the
 * script's path. The test expects exit status 1, each "_tmp" file in place of the file named
 * without the suffix, and the script run, shown by the marker.
 */
package com.torberel.win_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the updater clean-up program as the updater does: in the install folder, with
 * the command and the program to restart.
 */
public class CleanupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void renamesTmpFilesAndRestartsTheProgram() throws Exception
	{
		File dir = tmp.getRoot();
		write(new File(dir, "lab.xml_tmp"), "new lab");
		write(new File(dir, "torberel.jar"), "old jar");
		write(new File(dir, "torberel.jar_tmp"), "new jar");
		File marker = new File(dir, "restarted");
		File program = new File(dir, "program.sh");
		write(program, "#!/bin/sh\ntouch '" + marker.getAbsolutePath() + "'\n");
		// setExecutable returns false if the permission cannot be changed; the restart needs the
		// script to be executable.
		assertTrue(program.setExecutable(true));

		// The test's own java and class path are used, so the Cleanup class under test is the one
		// that runs.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Cleanup.class.getName(),
				"cleanup_and_restart", program.getAbsolutePath())
				.directory(dir).inheritIO().start();
		assertEquals(1, p.waitFor());

		assertEquals("new lab", read(new File(dir, "lab.xml")));
		assertEquals("new jar", read(new File(dir, "torberel.jar")));
		assertFalse(new File(dir, "lab.xml_tmp").exists());
		assertFalse(new File(dir, "torberel.jar_tmp").exists());
		// Polls for up to 50 × 100 ms, because the restarted script may finish after Cleanup has
		// exited.
		for(int i = 0; i < 50 && !marker.exists(); i++)
			Thread.sleep(100);
		assertTrue("the program was not restarted", marker.exists());
	}

	private static void write(File f, String s) throws Exception
	{
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
