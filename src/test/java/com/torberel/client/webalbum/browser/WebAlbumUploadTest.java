package com.torberel.client.webalbum.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing in on the storefront page with "Import my price lists" sends the lab's price lists up;
 * the web album groups page sends the project's image groups to the project's web album.
 */
public class WebAlbumUploadTest {

	private static OnlineStudio studio;

	@BeforeClass
	public static void start() throws Exception {
		studio = new OnlineStudio();
		studio.account("ann@lee.example", "secret1");
		studio.project.createGroup("Favorites");
		studio.project.findGroupByName("Favorites").addImage(studio.project.getImageByKey("b.jpg"));
	}

	@Test(timeout = 180000)
	public void priceListsAndGroupsGoUp() throws Exception {
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		OnlineStudio.logIn("ann@lee.example", "secret1");
		studio.webSignIn("ann@lee.example", "secret1", true);
		Ui.click(Ui.waitForWindow("Uploaded Price Lists"), "OK");
		File[] lists = new File(studio.serverDir, "pricelists/1001").listFiles();
		assertEquals(1, lists.length);
		Properties list = new Properties();
		FileInputStream in = new FileInputStream(lists[0]);
		list.load(in);
		in.close();
		assertEquals("1", list.getProperty("lab"));
		// the demo lab's list arrives whole
		assertEquals("4x6|-|4 x 6|-|0.29|*|5x7|-|5 x 7|-|1.49|*|8x10|-|8 x 10|-|3.99|*|11x14|-|11 x 14|-|9.99", list.getProperty("items"));

		studio.follow("Web album groups");
		studio.follow("Upload the groups");
		Ui.click(Ui.waitForWindow("Web Album Upload"), "OK");
		File[] albums = new File(studio.serverDir, "albums").listFiles();
		assertEquals(1, albums.length);
		assertTrue(new File(albums[0], "groups/Favorites/low_res/b.jpg").exists());
		assertTrue(new File(albums[0], "groups/Favorites/thumb/b.jpg").exists());
		assertTrue(new File(albums[0], "groups/All Images/low_res/a.jpg").exists());
	}
}
