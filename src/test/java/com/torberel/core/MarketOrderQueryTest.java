/*
 * Starts a storefront server on a free loopback port over a temporary folder, registers an
 * account, makes a demo event as the album, posts an order to it, and checks that the market-order
 * query lists the order until markOrderProcessed is called. Every call reaches the server through
 * the URL in the torberel.serverUrl system property, which has to be set before the first account
 * call.
 */
package com.torberel.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DigestUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import storefrontserver.StorefrontServer;

/**
 * A customer's order on the studio's web album reaches the studio's market-order query; once the
 * studio marks it processed it is no longer listed.
 */
public class MarketOrderQueryTest {

	@Test
	public void placedOrderIsListedUntilProcessed() throws Exception {
		File folder = Files.createTempDirectory("storefront").toFile();
		// Port 0 lets the system choose a free port, which getLocalPort reads below.
		ServerSocket server = StorefrontServer.start(0, folder);
		try {
			System.setProperty("torberel.serverUrl", "http://127.0.0.1:" + server.getLocalPort() + "/");
			String pid = WebAlbumConfig.registerAccount(false, "Ann", "Lee", "ann@studio.test", "Lee Photo", "555 123 4567", "1 Main St", "Town", "NY", "10001", "");
			// The password is passed as the digest of its text, and that digest is what every
			// later call sends as the password.
			String pw = DigestUtil.digest("secret1".getBytes());
			assertTrue(WebAlbumConfig.setAccountPassword("ann@studio.test", pw));
			String album = WebAlbumConfig.createDemoEvent(pid, pw, "Smith Wedding", "P1", "1");
			String order = placeOrder("album_id=" + album + "\nname=Smith prints\nimage.0=a.jpg\nsize.a.jpg.0=4x6=2=0=0\n");

			ApiRequest request = new ApiRequest();
			request.queryMarketOrders(pid, pw, "s1");
			File list = new File(folder, "list.xml");
			request.fetchToFile(list);
			// The listing is fetched into a file in the server's temporary folder and searched for
			// the order's iden attribute.
			assertTrue(new String(Files.readAllBytes(list.toPath()), "UTF-8").contains("iden=\"" + order + "\""));

			WebAlbumConfig.markOrderProcessed(order);
			// A fresh request is made after marking; the same file is overwritten and must not
			// contain the order id anywhere.
			request = new ApiRequest();
			request.queryMarketOrders(pid, pw, "s1");
			request.fetchToFile(list);
			assertFalse(new String(Files.readAllBytes(list.toPath()), "UTF-8").contains(order));
		} finally {
			// Closing the socket in finally frees the port even when an assertion fails.
			server.close();
		}
	}

	private static String placeOrder(String properties) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppSettings.serverUrl + "storefront/order").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(properties.getBytes("ISO-8859-1"));
		out.close();
		String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
		// A successful reply is accept|-| followed by the order id, so substring(9) drops those
		// nine characters and returns the id.
		assertTrue(reply, reply.startsWith("accept|-|"));
		return reply.substring(9);
	}
}
