package com.torberel.client.webalbum.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.testing.OnlineStudio;
import com.torberel.testing.Ui;
import com.torberel.utils.AppSettings;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing in on the storefront page with "Import my price lists" sends the lab's price lists up;
 * the web album groups page sends the project's image groups to the project's web album, whose
 * orders the storefront order automation then takes.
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

	private static boolean signedIn;

	/** Signed in on the storefront page, the price lists sent up then. */
	private static void signIn() throws Exception {
		if (signedIn)
			return;
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		OnlineStudio.logIn("ann@lee.example", "secret1");
		studio.webSignIn("ann@lee.example", "secret1", true);
		Ui.click(Ui.waitForWindow("Uploaded Price Lists"), "OK");
		signedIn = true;
	}

	@Test(timeout = 180000)
	public void priceListsAndGroupsGoUp() throws Exception {
		signIn();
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

	@Test(timeout = 180000)
	public void aGroupTheServerCannotStoreIsReported() throws Exception {
		signIn();
		studio.follow("Web album groups");
		studio.page("Groups:");
		// the server cannot write b.jpg of Favorites: a folder stands in its place
		File blocked = new File(studio.serverDir, "albums/" + new File(studio.serverDir, "albums").list()[0] + "/groups/Favorites/low_res/b.jpg");
		blocked.delete();
		assertTrue(blocked.mkdirs());
		try {
			studio.follow("Upload the groups");
			Window done = Ui.waitForWindow("Web Album Upload");
			Object stopped = Ui.find(done, JLabel.class, "The upload stopped");
			Ui.click(done, "OK");
			Ui.waitForClose("Web Album Upload");
			assertNotNull(stopped);
		} finally {
			blocked.delete();
		}
	}

	@Test(timeout = 180000)
	public void automationTakesTheOrdersOfTheWebAlbum() throws Exception {
		signIn();
		studio.follow("Web album groups");
		studio.page("Groups:");
		String album = new File(studio.serverDir, "albums").list()[0];
		WebOrderDownloadTest.customerOrders("album_id=" + album + "\nname=Kim Prints\nimage.0=a.jpg\nsize.a.jpg.0=4 x 6=1=0=0\n" + WebOrderDownloadTest.CUSTOMER);
		String order = new File(studio.serverDir, "orders").list()[0].replace(".properties", "");

		// Setup > Preferences > Storefront Order Automation, turned on
		SwingUtilities.invokeLater(() -> studio.main.actionPerformed(new ActionEvent(studio.main, ActionEvent.ACTION_PERFORMED, "preferences")));
		Window prefs = Ui.waitForWindow("Preferences");
		Ui.page(prefs, "Storefront Order Automation");
		Ui.click(prefs, "Turn Storefront Order Automation On");
		Ui.click(prefs, "Save & Close");
		Ui.click(Ui.waitForWindow("Storefront Order Automation Configuration"), "OK");
		// its first pass takes the order, of the lab of the account's price lists
		File list = new File(new File(AppSettings.getDataDir(), "1"), "market-order-list.xml");
		String orders = "";
		for (int i = 0; i < 300 && !orders.contains(order); i++) {
			Thread.sleep(100);
			orders = list.exists() ? new String(Files.readAllBytes(list.toPath()), "UTF-8") : "";
		}
		assertTrue(orders, orders.contains("order-iden=\"" + order + "\" project-iden=\"" + studio.project.getProjectId() + "\" catalog-iden=\"1\""));
	}
}
