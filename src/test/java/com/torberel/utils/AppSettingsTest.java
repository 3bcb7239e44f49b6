package com.torberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings written by AppSettings come back after a new start (reload of the settings file),
 * both its own settings and those kept by the designer's preference models.
 */
public class AppSettingsTest {

	@BeforeClass
	public static void useTemporaryDataFolder() throws Exception {
		System.setProperty("torberel.home", Files.createTempDirectory("settings").toString());
	}

	@Test
	public void settingsSurviveARestart() {
		assertTrue(AppSettings.isShowRuler());
		AppSettings.setStudioName("Studio & Co <1>");
		AppSettings.setSlideShowSeconds(9);
		AppSettings.addDefaultGroup("Family");
		AppSettings.addDefaultGroup("Portraits");
		AppSettings.setShowRuler(false);
		AppSettings.setSnapTolerance(25);
		assertTrue(AppSettings.save());
		assertTrue(new File(AppSettings.getDataDir(), "settings.xml").exists());

		// unsaved changes are lost by the new start
		AppSettings.setStudioName("changed");
		AppSettings.setShowRuler(true);
		AppSettings.reload();

		assertEquals("Studio & Co <1>", AppSettings.getStudioName());
		assertEquals(9, AppSettings.getSlideShowSeconds());
		assertEquals(2, AppSettings.getDefaultGroups().length);
		assertEquals("Portraits", AppSettings.getDefaultGroups()[1]);
		assertFalse(AppSettings.isShowRuler());
		assertEquals(25, AppSettings.getSnapTolerance());
		assertEquals(Boolean.FALSE, AppSettings.getPrefsManager().getValue("RulerPrefs", "Ruler"));
	}
}
