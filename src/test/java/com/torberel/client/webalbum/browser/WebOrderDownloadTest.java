/*
 * Drives the studio's storefront page to build the project's web album, posts a customer order for
 * that album straight to the storefront server over HTTP, then has the studio download it and
 * checks the resulting lab order in the open project. The OnlineStudio made in start is shared by
 * the test and by the helpers webAlbum and customerOrders, which CardBillingTest and
 * WebAlbumUploadTest also call. The order can be posted only after the groups page has run,
 * because webAlbum finds no album until a folder whose album.properties names the project exists.
 */
package com.torberel.client.webalbum.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.client.LabOrder;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.testing.OnlineStudio;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A customer orders from the studio's web album of the project; the studio downloads the order
 * from its storefront page into the open project, as a lab order with the ordered sizes and the
 * customer's crop.
 */
public class WebOrderDownloadTest {

	private static OnlineStudio studio;

	@BeforeClass
	public static void start() throws Exception {
		studio = new OnlineStudio();
		studio.account("ann@lee.example", "secret1");
	}

	/** The web album the stand-in keeps for the project. */
	private static String webAlbum() throws Exception {
		// listFiles gives null when the albums folder does not exist yet; the loop condition
		// treats that as no album, so the method returns null instead of throwing.
		File[] albums = new File(studio.serverDir, "albums").listFiles();
		for (int i = 0; albums != null && i < albums.length; i++) {
			Properties p = new Properties();
			// Every album folder must hold album.properties, since a folder without one makes
			// FileInputStream throw FileNotFoundException.
			FileInputStream in = new FileInputStream(new File(albums[i], "album.properties"));
			p.load(in);
			in.close();
			// The first album whose project property equals the open project's id is returned;
			// albums of other projects are skipped.
			if (studio.project.getProjectId().equals(p.getProperty("project")))
				return albums[i].getName();
		}
		return null;
	}

	/** The buyer's billing (0 to 6) and shipping details as the storefront keeps them. */
	static final String CUSTOMER = "customer.0=bill_first_name=Jane\ncustomer.1=bill_last_name=Smith\ncustomer.2=bill_address=2 Oak St\n"
			+ "customer.3=bill_city=Dayton\ncustomer.4=bill_state=OH\ncustomer.5=bill_zip=45402\ncustomer.6=bill_phone=937-555-0100\n"
			+ "customer.7=email=jane@smith.example\ncustomer.8=ship_first_name=Jane\ncustomer.9=ship_last_name=Smith\n"
			+ "customer.10=ship_address=2 Oak St\ncustomer.11=ship_city=Dayton\ncustomer.12=ship_state=OH\n"
			+ "customer.13=ship_zip=45402\ncustomer.14=ship_phone=937-555-0100\n";

	/** A customer's order placed on the storefront. */
	static void customerOrders(String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebAlbumConfig.serverUrl + "storefront/order").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		OutputStream out = c.getOutputStream();
		// The body is properties text sent as ISO-8859-1, the encoding of properties files;
		// getBytes turns characters outside Latin-1 into question marks.
		out.write(body.getBytes("ISO-8859-1"));
		out.close();
		// Reading the reply makes the request complete, and a status of 400 or more makes
		// getInputStream throw IOException, so a refused order fails the caller.
		c.getInputStream().readAllBytes();
	}

	@Test(timeout = 180000)
	public void storefrontOrderComesIntoTheProject() throws Exception {
		// Waiting for the demo button means the main window is built before the storefront button
		// is pressed.
		OnlineStudio.waitFor(studio.main, AbstractButton.class, "Storefront Demo");
		OnlineStudio.press(studio.main, "Online Account & Storefront");
		OnlineStudio.logIn("ann@lee.example", "secret1");
		studio.webSignIn("ann@lee.example", "secret1", false);
		// the web album groups page stores the project's groups, and so makes its web album
		studio.follow("Web album groups");
		studio.page("Groups:");
		String album = webAlbum();
		assertNotNull(album);

		// size.a.jpg.0 asks for 2 prints of 4 x 6 with a crop given as fractions x 0.1, y 0, w
		// 0.5, h 1, which the checks below look for; b.jpg asks for one 5 x 7 with 0 in the crop
		// field.
		customerOrders("album_id=" + album + "\nname=Jane Prints\nimage.0=a.jpg\nimage.1=b.jpg\n"
				+ "size.a.jpg.0=4 x 6=2=x:0.1,y:0,w:0.5,h:1=0\nsize.b.jpg.0=5 x 7=1=0=0\n" + CUSTOMER);
		studio.follow("Home");
		studio.follow("download");
		// This page text marks the end of the download; every check below depends on it having
		// run.
		studio.page("The order is in your project.");
		// an order without a card brings no billing message
		java.awt.Window[] windows = java.awt.Window.getWindows();
		// Only a showing dialog with exactly this title fails the check, so a disposed one does
		// not count.
		for (int i = 0; i < windows.length; i++)
			assertFalse(windows[i].isShowing() && windows[i] instanceof java.awt.Dialog && "Billing Information Not Found".equals(((java.awt.Dialog) windows[i]).getTitle()));

		LabOrder order = studio.project.findOrderByName("Jane Prints");
		assertNotNull(order);
		ImageItem a = studio.project.getImageByKey("a.jpg");
		ImageItem b = studio.project.getImageByKey("b.jpg");
		OrderContext fourBySix = studio.project.getLab().findSizeById("4x6");
		OrderContext fiveBySeven = studio.project.getLab().findSizeById("5x7");
		CropMask custom = null;
		// An image can carry several crop masks in one order; the mask holding 2 prints of 4 x 6
		// is taken as the ordered crop, and if several held 2 the last one would win.
		for (Iterator i = a.getCropMasksFor(order).iterator(); i.hasNext();) {
			CropMask crop = (CropMask) i.next();
			if (order.getCropSizeQuantity(a, crop, fourBySix) == 2)
				custom = crop;
		}
		assertNotNull("the 4 x 6 of a.jpg on its own crop", custom);
		Rectangle2D bounds = custom.getBounds();
		// The ordered crop had w 0.5 and x 0.1, so the mask's bounds must match those fractions
		// within 0.01.
		assertEquals(0.5, bounds.getWidth(), 0.01);
		assertEquals(0.1, bounds.getX(), 0.01);
		int fives = 0;
		// The 5 x 7 prints of b.jpg are summed over all its masks, so the check does not depend on
		// which mask holds them; the order asked for 1.
		for (Iterator i = b.getCropMasksFor(order).iterator(); i.hasNext();)
			fives += order.getCropSizeQuantity(b, (CropMask) i.next(), fiveBySeven);
		assertEquals(1, fives);
		assertTrue(studio.project.getOrders().contains(order));
	}
}
