/*
 * Replacement for the vendor's online-services server (storefronts, album review hosting, web
 * orders; an outside service that cannot be had): a small HTTP server on the loopback that keeps
 * its state in a folder. Start:
 *
 *   java -cp target/classes:<bcprov jar> storefrontserver.StorefrontServer <port> <folder>
 *
 * and point the client at it with the ServerUrl setting (or -Dtorberel.serverUrl) set to
 * http://127.0.0.1:<port>/. It answers
 *   GET  dslp_api.php?function=F&parameters=A|*|B   the client's API; replies are records joined by "|-|"
 *                                                  (market_order_query: a market-order-list XML)
 *   POST dslp_upload.php                           pages of hosted albums (WebAlbumConfig.uploadImage)
 *   POST upload.php                                images of web albums (utils.ImageUploader)
 *   GET  webalbum/index.php?redir=..|id=..         the pages of the embedded browser, with hidden inputs
 *   POST storefront/order (properties body)        a customer's order on a web album (card data encrypted
 *                                                  with the account's public key, as utils.CardEncryptor does)
 *   GET  storefront/comment?album_id=&name=&comment=  a customer's comment on a hosted album
 *   GET  any other path                            the file under <folder>/www (information pages,
 *                                                  the hosting agreement), else 404
 * Licence calls (registered components, account items, trial periods, Image Aligner licence) go to
 * registrationserver.RegistrationServer and are refused there: accounts here are never paid.
 *   POST web_services/get_all_storefront_pricing_plans   the plans of <folder>/plans.properties
 * Folder: plans.properties (plan id = plan_name=..|*|monthly_fee=..|*|prorated_fee=..),
 * accounts/<id>.properties, sessions/<id>.properties, albums/<id>/ (album.properties,
 * comments.txt, pages/, groups/), orders/<id>.properties and <id>.enc, pricelists/<account>/,
 * keys/<account>.pub, mail/<address>.txt (the mails the server would send).
 * The client sends "|" and bare "%" in query strings, which com.sun.net.httpserver refuses, so the
 * public port is a relay that escapes them in the request line and hands on to the server.
 */
package storefrontserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torberel.utils.CardEncryptor;
import com.torberel.utils.DigestUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import registrationserver.RegistrationServer;

public class StorefrontServer implements HttpHandler {

	private static final String SEP = "|-|";
	private static final String FIELD = "|*|";

	private final File dir;
	private final RegistrationServer registration = new RegistrationServer();

	public StorefrontServer(File dir) {
		this.dir = dir;
	}

	/** Starts the relay on the port (0: any) and returns it; getLocalPort gives the port. */
	public static ServerSocket start(int port, File dir) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new StorefrontServer(dir));
		// a connection that sends nothing (a reachability check) holds up no other
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		final ServerSocket relay = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!relay.isClosed()) {
				try {
					Socket client = relay.accept();
					new Thread(() -> forward(client, server.getAddress().getPort())).start();
				} catch (IOException e) {
					server.stop(0);
				}
			}
			server.stop(0);
		}, "storefront relay");
		t.setDaemon(true);
		t.start();
		return relay;
	}

	private static void forward(Socket client, int port) {
		try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
			InputStream in = client.getInputStream();
			StringBuilder line = new StringBuilder();
			for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
				line.append((char) c);
			}
			String fixed = line.toString().replace("|", "%7C").replaceAll("%(?![0-9A-Fa-f]{2})", "%25");
			OutputStream up = upstream.getOutputStream();
			up.write((fixed + "\n").getBytes("ISO-8859-1"));
			Thread pump = new Thread(() -> {
				try {
					in.transferTo(up);
				} catch (IOException e) {
				}
			});
			pump.setDaemon(true);
			pump.start();
			upstream.getInputStream().transferTo(client.getOutputStream());
		} catch (IOException e) {
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			serve(ex);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, e.toString().getBytes("UTF-8"), "text/plain");
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map q = query(ex.getRequestURI().getRawQuery());
		String function = (String) q.get("function");
		if ("/web_services/get_all_storefront_pricing_plans".equals(path)) {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("Connection", "close");
			send(ex, 200, plans().getBytes("UTF-8"), "text/xml");
			return;
		}
		if (path.startsWith("/web_services/") || "/dslp_api.php".equals(path) && ("get_registered_components".equals(function) || "get_account_items".equals(function) || "get_image_aligner_license".equals(function))) {
			ex.getResponseHeaders().set("Connection", "close");
			registration.handle(ex);
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		ex.getResponseHeaders().set("Connection", "close");
		synchronized (this) {
			if ("/dslp_api.php".equals(path) && "get_cipher_file".equals(function)) {
				String[] p = params(q);
				File file = new File(dir, "orders/" + new File(p[1]).getName());
				Properties order = load(new File(dir, "orders/" + p[1].replace(".enc", "") + ".properties"));
				send(ex, file.exists() && p[0].equals(order.getProperty("owner")) ? 200 : 404, file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0], "application/octet-stream");
			} else if ("/dslp_api.php".equals(path)) {
				send(ex, 200, api(function, params(q)).getBytes("UTF-8"), "text/plain");
			} else if ("/dslp_upload.php".equals(path)) {
				send(ex, 200, uploadPage(q, body).getBytes("UTF-8"), "text/plain");
			} else if ("/upload.php".equals(path)) {
				send(ex, 200, uploadImage(q, body).getBytes("UTF-8"), "text/plain");
			} else if ("/webalbum/index.php".equals(path)) {
				q.putAll(query(new String(body, "ISO-8859-1")));
				send(ex, 200, page(q, ex.getRequestHeaders().getFirst("Cookie"), ex.getResponseHeaders()).getBytes("UTF-8"), "text/html; charset=UTF-8");
			} else if ("/storefront/order".equals(path)) {
				Properties p = new Properties();
				p.load(new ByteArrayInputStream(body));
				send(ex, 200, placeOrder(p).getBytes("UTF-8"), "text/plain");
			} else if ("/storefront/comment".equals(path)) {
				send(ex, 200, comment(q).getBytes("UTF-8"), "text/plain");
			} else {
				File page = new File(dir, "www" + path.replace("..", ""));
				send(ex, page.isFile() ? 200 : 404, page.isFile() ? Files.readAllBytes(page.toPath()) : "not found".getBytes(), "text/html");
			}
		}
	}

	// ---- the API

	private String api(String f, String[] p) throws IOException {
		String pid = p.length > 0 ? p[0] : "";
		Properties acc = account(pid);
		if ("get_photographer_id".equals(f)) {
			String id = accountByEmail(p[0]);
			return id == null ? "reject" : ok(id);
		} else if ("verify_password".equals(f)) {
			return yes(acc != null && p[1].equals(acc.getProperty("password")));
		} else if ("get_email_address".equals(f)) {
			return acc == null ? "reject" : ok(acc.getProperty("email"));
		} else if ("is_email_in_use".equals(f)) {
			return yes(accountByEmail(p[0]) != null);
		} else if ("register_account".equals(f) || "update_account".equals(f)) {
			return saveAccount(f, p);
		} else if ("set_account_password".equals(f)) {
			String id = accountByEmail(p[0]);
			return id == null ? "reject" : set(id, "password", p[1]);
		} else if ("change_password".equals(f)) {
			return acc == null ? "reject" : set(pid, "password", p[1]);
		} else if ("complete_password_change".equals(f)) {
			return acc == null || !p[1].equals(acc.getProperty("password")) ? "reject" : set(pid, "reset", "false");
		} else if ("reset_password".equals(f)) {
			return resetPassword(p[0]);
		} else if ("update_password".equals(f)) {
			Properties s = load(session(p[0]));
			Properties a = account(s.getProperty("account", ""));
			if (a == null) {
				return "reject";
			}
			s.setProperty("password", a.getProperty("password"));
			save(s, session(p[0]));
			return "accept";
		} else if ("validate_session".equals(f)) {
			return accountByEmail(p[0]) != null ? "success" : "error" + SEP + "There is no account for " + p[0];
		} else if ("get_storefront_address".equals(f)) {
			return acc == null || acc.getProperty("storefront") == null ? "reject" : ok(acc.getProperty("storefront"));
		} else if ("is_address_taken".equals(f)) {
			// the client goes on with the address when this answers accept
			return yes(accountByStorefront(p[0]) == null);
		} else if ("set_storefront_address".equals(f)) {
			String owner = accountByStorefront(p[1]);
			if (acc == null || owner != null && !owner.equals(pid)) {
				return "reject" + SEP + "The address " + p[1] + " is taken.";
			}
			return set(pid, "storefront", p[1]);
		} else if ("get_storefront_count".equals(f)) {
			return ok(String.valueOf(albums(pid, "event").size()));
		} else if ("is_demo_allowed".equals(f)) {
			return yes(acc != null && !"true".equals(acc.getProperty("demo_created")));
		} else if ("create_demo_event".equals(f)) {
			if (acc == null || !p[1].equals(acc.getProperty("password"))) {
				return "reject";
			}
			return ok(eventAlbum(pid, p[3], p[2], p[4], true));
		} else if ("mark_demo_created".equals(f)) {
			return account(p[1]) == null ? "reject" : set(p[1], "demo_created", "true");
		} else if ("get_lab_order_counts".equals(f)) {
			return labOrderCounts(p[1]);
		} else if ("mark_order_processed".equals(f)) {
			return setOrder(p[0], "processed", "true");
		} else if ("order_downloaded".equals(f)) {
			return setOrder(p[0], "downloaded", "true");
		} else if ("market_order_query".equals(f)) {
			return marketOrders(pid, p[1]);
		} else if ("upload_price_list".equals(f)) {
			Properties list = new Properties();
			list.setProperty("name", p[1]);
			list.setProperty("lab", p[2]);
			// the items come as the parameters after the photographer id
			list.setProperty("items", String.join(FIELD, java.util.Arrays.copyOfRange(p, 4, p.length)));
			save(list, new File(dir, "pricelists/" + p[3] + "/" + p[0] + ".properties"));
			return "accept";
		} else if ("is_free_trial_available".equals(f)) {
			return yes(acc != null && !"true".equals(acc.getProperty("trial_used")));
		} else if ("has_active_account".equals(f)) {
			return yes(acc != null && "true".equals(acc.getProperty("hosting_paid")));
		} else if ("is_album_id_available".equals(f)) {
			return yes(!new File(dir, "albums/" + p[0]).exists());
		} else if ("register_album_id".equals(f)) {
			return registerAlbum(pid, p[1]);
		} else if ("can_reupload_album".equals(f)) {
			Properties a = album(p[1]);
			return yes(pid.equals(a.getProperty("owner")) && "active".equals(a.getProperty("v.status")));
		} else if ("get_album_value".equals(f) || "get_album_option".equals(f)) {
			String v = album(p[0]).getProperty(f.substring(10, 11) + "." + p[1]);
			return v == null ? "reject" : ok(v);
		} else if ("set_album_value".equals(f) || "set_album_option".equals(f)) {
			Properties a = album(p[0]);
			if (a.getProperty("owner") == null) {
				return "reject";
			}
			a.setProperty(f.substring(10, 11) + "." + p[1], p[2]);
			save(a, new File(dir, "albums/" + p[0] + "/album.properties"));
			return "accept";
		} else if ("get_upload_folder".equals(f)) {
			Properties a = album(p[0]);
			Properties owner = account(p[1]);
			return owner != null && p[1].equals(a.getProperty("owner")) && p[2].equals(owner.getProperty("password")) ? ok("pages") : "reject";
		} else if ("set_page_order".equals(f)) {
			Properties a = album(p[0]);
			// the names come as the parameters after the album id
			a.setProperty("pages", String.join(FIELD, java.util.Arrays.copyOfRange(p, 1, p.length)));
			save(a, new File(dir, "albums/" + p[0] + "/album.properties"));
			return "accept";
		} else if ("has_comments".equals(f)) {
			return yes(pid.equals(album(p[1]).getProperty("owner")) && comments(p[1]).size() > 0);
		} else if ("get_group_names".equals(f)) {
			return groupNames(p[0]);
		} else if ("get_group_image_names".equals(f)) {
			Properties s = load(session(p[0]));
			return list(names(new File(dir, "albums/" + s.getProperty("album") + "/groups/" + new File(p[1]).getName() + "/low_res")));
		} else if ("create_album".equals(f)) {
			Properties s = load(session(p[2]));
			if (account(s.getProperty("account", "")) == null) {
				return "reject";
			}
			s.setProperty("album", eventAlbum(s.getProperty("account"), p[0], p[1], p[3], false));
			save(s, session(p[2]));
			return "accept";
		} else if (f != null && f.matches("count_order_images|list_order_images|count_image_sizes|list_image_sizes|get_order_name|count_albums|list_albums|count_album_images|list_album_images|get_customer_info")) {
			return orderData(f, p);
		} else if ("has_key_pair".equals(f)) {
			return yes(acc != null && acc.getProperty("private_key") != null);
		} else if ("store_private_key".equals(f)) {
			return acc == null || !p[1].equals(acc.getProperty("password")) ? "reject" : set(pid, "private_key", p[2]);
		} else if ("get_private_key".equals(f)) {
			return acc == null || !p[1].equals(acc.getProperty("password")) || acc.getProperty("private_key") == null ? "reject" : ok(acc.getProperty("private_key"));
		} else if ("store_public_key".equals(f)) {
			if (acc == null) {
				return "reject";
			}
			write(new File(dir, "keys/" + pid + ".pub"), Base64.getDecoder().decode(p[1]));
			return "accept";
		} else if ("delete_cipher_file".equals(f)) {
			Properties order = load(new File(dir, "orders/" + p[2] + ".properties"));
			if (acc == null || !p[1].equals(acc.getProperty("password")) || !pid.equals(order.getProperty("owner"))) {
				return "reject";
			}
			return yes(new File(dir, "orders/" + p[2] + ".enc").delete());
		}
		return "reject" + SEP + "unknown function " + f;
	}

	/** The storefront billing plans of plans.properties: id=name=value|*|name=value... */
	private String plans() {
		Properties plans = load(new File(dir, "plans.properties"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><plans>");
		for (String id : plans.stringPropertyNames()) {
			xml.append("<plan key=\"").append(html(id)).append("\">").append(html(plans.getProperty(id))).append("</plan>");
		}
		return xml.append("</plans>").toString();
	}

	private String saveAccount(String f, String[] p) throws IOException {
		String id;
		if ("register_account".equals(f)) {
			if (accountByEmail(p[3]) != null) {
				return "user_exists";
			}
			int n = 1001;
			while (new File(dir, "accounts/" + n + ".properties").exists()) {
				n++;
			}
			id = String.valueOf(n);
		} else if (account(p[0]) == null) {
			return "reject";
		} else {
			id = p[0];
		}
		Properties a = account(id) == null ? new Properties() : account(id);
		String[] keys = { "first_name", "last_name", "email", "studio", "phone", "address", "city", "state", "zip", "web_site" };
		for (int i = 0; i < keys.length; i++) {
			a.setProperty(keys[i], p[i + 1]);
		}
		save(a, new File(dir, "accounts/" + id + ".properties"));
		return ok(id);
	}

	private String resetPassword(String email) throws IOException {
		String id = accountByEmail(email);
		if (id == null) {
			return "error" + SEP + "There is no account for " + email;
		}
		String password = Long.toString(Math.abs(new SecureRandom().nextLong()), 36).substring(0, 8);
		Properties a = account(id);
		a.setProperty("password", digest(password));
		a.setProperty("reset", "true");
		save(a, new File(dir, "accounts/" + id + ".properties"));
		write(new File(dir, "mail/" + new File(email).getName() + ".txt"), ("Your new password: " + password + "\n").getBytes("UTF-8"));
		return "success" + SEP + email;
	}

	private String registerAlbum(String pid, String id) throws IOException {
		Properties acc = account(pid);
		if (acc == null || new File(dir, "albums/" + id).exists()) {
			return "reject";
		}
		Properties a = new Properties();
		a.setProperty("owner", pid);
		a.setProperty("type", "review");
		a.setProperty("v.status", "active");
		a.setProperty("v.deactivate", String.valueOf(System.currentTimeMillis() / 1000 + 4 * 604800));
		save(a, new File(dir, "albums/" + id + "/album.properties"));
		if (!"true".equals(acc.getProperty("hosting_paid"))) {
			set(pid, "trial_used", "true");
		}
		return ok(id);
	}

	/** The account's web album of the project, made when there is none. */
	private String eventAlbum(String pid, String projectId, String projectName, String labId, boolean demo) throws IOException {
		List ids = albums(pid, "event");
		for (int i = 0; i < ids.size(); i++) {
			if (projectId.equals(album((String) ids.get(i)).getProperty("project"))) {
				return (String) ids.get(i);
			}
		}
		String id = "e" + System.currentTimeMillis();
		Properties a = new Properties();
		a.setProperty("owner", pid);
		a.setProperty("type", "event");
		a.setProperty("project", projectId);
		a.setProperty("project_name", projectName);
		a.setProperty("lab", labId);
		a.setProperty("demo", String.valueOf(demo));
		if (demo) {
			a.setProperty("max_images", "20");
		}
		save(a, new File(dir, "albums/" + id + "/album.properties"));
		return id;
	}

	/** The lab of the account's price lists, whose prices its web albums sell at ("" before any came up). */
	private String priceListLab(String pid) {
		File[] lists = new File(dir, "pricelists/" + new File(pid).getName()).listFiles();
		return lists == null || lists.length == 0 ? "" : load(lists[0]).getProperty("lab", "");
	}

	private String groupNames(String sessionId) {
		Properties s = load(session(sessionId));
		if (s.getProperty("groups") != null) {
			return list(split(s.getProperty("groups")));
		}
		return list(names(new File(dir, "albums/" + s.getProperty("album") + "/groups")));
	}

	private String labOrderCounts(String pid) {
		Map counts = new HashMap();
		File[] files = files("orders", ".properties");
		for (int i = 0; i < files.length; i++) {
			Properties o = load(files[i]);
			if (pid.equals(o.getProperty("owner")) && !"true".equals(o.getProperty("processed"))) {
				String lab = album(o.getProperty("album_id", "")).getProperty("lab", "");
				counts.put(lab, Integer.valueOf(counts.containsKey(lab) ? ((Integer) counts.get(lab)).intValue() + 1 : 1));
			}
		}
		StringBuilder reply = new StringBuilder("accept");
		for (Object lab : counts.keySet()) {
			reply.append(SEP).append(lab).append('=').append(counts.get(lab));
		}
		return reply.toString();
	}

	private String marketOrders(String pid, String password) {
		Properties acc = account(pid);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<market-order-list>\n");
		File[] files = files("orders", ".properties");
		for (int i = 0; acc != null && password.equals(acc.getProperty("password")) && i < files.length; i++) {
			Properties o = load(files[i]);
			if (pid.equals(o.getProperty("owner")) && !"true".equals(o.getProperty("processed"))) {
				marketOrder(xml, files[i].getName().replace(".properties", ""), o);
			}
		}
		return xml.append("</market-order-list>\n").toString();
	}

	/**
	 * One order as the client's order automation reads it: its web album's project and lab, the
	 * amounts (subtotal, salestax, shipping; 0 when not given), the customer (customer.8 to 14),
	 * the note, and a print for each size record "size=qty=crop=shared=services..." of each image.
	 */
	private void marketOrder(StringBuilder xml, String id, Properties o) {
		Properties album = album(o.getProperty("album_id", ""));
		xml.append("<market-order-item order-iden=\"").append(id).append("\" project-iden=\"").append(attr(album.getProperty("project")))
				.append("\" catalog-iden=\"").append(attr(album.getProperty("lab"))).append("\" order-date=\"").append(Long.parseLong(id) / 1000)
				.append("\" event-iden=\"").append(attr(o.getProperty("album_id"))).append("\" event-home=\"").append(attr(album.getProperty("project_name")))
				.append("\" event-name=\"").append(attr(album.getProperty("project_name"))).append("\" subtotal=\"").append(o.getProperty("subtotal", "0"))
				.append("\" salestax=\"").append(o.getProperty("salestax", "0")).append("\" shipping=\"").append(o.getProperty("shipping", "0")).append("\">\n");
		String[] keys = { "fname", "lname", "address", "city", "state", "zip", "phone" };
		StringBuilder person = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String field = o.getProperty("customer." + (8 + i), "");
			person.append(' ').append(keys[i]).append("=\"").append(attr(field.substring(field.indexOf('=') + 1))).append('"');
		}
		xml.append("<bill-info").append(person).append("/>\n<ship-info").append(person).append("/>\n");
		if (o.getProperty("note") != null) {
			xml.append("<note>").append(html(o.getProperty("note"))).append("</note>\n");
		}
		xml.append("<prints>\n");
		List images = numbered(o, "image.");
		for (int i = 0; i < images.size(); i++) {
			List sizes = numbered(o, "size." + images.get(i) + ".");
			for (int s = 0; s < sizes.size(); s++) {
				String[] f = ((String) sizes.get(s)).split("=");
				String crop = f.length > 2 && !"0".equals(f[2]) ? f[2] : "";
				xml.append("<print name=\"").append(attr((String) images.get(i))).append("\" size=\"").append(attr(f[0])).append("\" qty=\"").append(f[1])
						.append("\" cost=\"0\" user_crop=\"").append(crop.length() > 0 ? 1 : 0).append("\" crop_data=\"").append(attr(crop)).append("\" custom_size=\"0\">");
				for (int v = 4; v < f.length; v++) {
					xml.append("<service code=\"").append(attr(f[v])).append("\" description=\"").append(attr(f[v])).append("\"/>");
				}
				xml.append("</print>\n");
			}
		}
		xml.append("</prints>\n</market-order-item>\n");
	}

	/** An attribute value as the client reads it: URL-encoded. */
	private static String attr(String s) {
		try {
			return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	private String orderData(String f, String[] p) {
		Properties o = load(new File(dir, "orders/" + new File(p[0]).getName() + ".properties"));
		if (o.getProperty("owner") == null) {
			return "reject";
		}
		List values;
		if (f.endsWith("order_images")) {
			values = numbered(o, "image.");
		} else if (f.endsWith("image_sizes")) {
			values = numbered(o, "size." + p[1] + ".");
		} else if (f.endsWith("album_images")) {
			values = numbered(o, "album." + p[1] + ".");
		} else if (f.endsWith("albums")) {
			values = split(o.getProperty("albums", ""));
		} else if ("get_customer_info".equals(f)) {
			values = numbered(o, "customer.");
		} else {
			return ok(o.getProperty("name", ""));
		}
		return f.startsWith("count") ? ok(String.valueOf(values.size())) : list(values);
	}

	// ---- customers

	private String placeOrder(Properties order) throws IOException {
		Properties album = album(order.getProperty("album_id", ""));
		if (!"event".equals(album.getProperty("type"))) {
			return "reject" + SEP + "no such web album";
		}
		String id = String.valueOf(System.currentTimeMillis());
		while (new File(dir, "orders/" + id + ".properties").exists()) {
			id = String.valueOf(Long.parseLong(id) + 1);
		}
		order.setProperty("owner", album.getProperty("owner"));
		String card = (String) order.remove("card");
		if (card != null) {
			File key = new File(dir, "keys/" + album.getProperty("owner") + ".pub");
			if (!key.exists()) {
				return "reject" + SEP + "the studio takes no cards";
			}
			new File(dir, "orders").mkdirs();
			try {
				CardEncryptor.encryptFile(card, key.getPath(), new File(dir, "orders/" + id + ".enc").getPath());
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
			order.setProperty("paid_by_card", "true");
		}
		save(order, new File(dir, "orders/" + id + ".properties"));
		return ok(id);
	}

	private String comment(Map q) throws IOException {
		String id = decode((String) q.get("album_id"));
		if (!"review".equals(album(id).getProperty("type")) || !"yes".equals(album(id).getProperty("o.allow_comments"))) {
			return "reject";
		}
		try (FileWriter w = new FileWriter(new File(dir, "albums/" + id + "/comments.txt"), true)) {
			w.write(decode((String) q.get("name")) + SEP + decode((String) q.get("comment")).replace('\n', ' ') + "\n");
		}
		return "accept";
	}

	// ---- uploads

	private String uploadPage(Map q, byte[] image) throws IOException {
		String id = decode((String) q.get("album_id"));
		Properties a = album(id);
		if (!decode((String) q.get("user")).equals(a.getProperty("owner")) || !"pages".equals(decode((String) q.get("folder")))) {
			return "reject";
		}
		write(new File(dir, "albums/" + id + "/pages/" + new File((String) q.get("size_type")).getName() + "/" + new File(decode((String) q.get("name"))).getName()), image);
		return "accept";
	}

	/** utils.ImageUploader: spaces in the values come as "%". */
	private String uploadImage(Map q, byte[] image) throws IOException {
		String id = decode((String) q.get("wedding")).replace('%', ' ');
		Properties a = album(id);
		if (!"event".equals(a.getProperty("type"))) {
			return "reject";
		}
		File group = new File(dir, "albums/" + id + "/groups/" + new File(decode((String) q.get("classification")).replace('%', ' ')).getName());
		String name = new File(decode((String) q.get("image_upload_name")).replace('%', ' ')).getName();
		File file = new File(group, new File((String) q.get("size_type")).getName() + "/" + name);
		if (a.getProperty("max_images") != null && !file.exists() && count(new File(dir, "albums/" + id + "/groups")) >= Integer.parseInt(a.getProperty("max_images"))) {
			return "MAX_IMAGES_REACHED";
		}
		write(file, image);
		return "accept";
	}

	private int count(File groups) {
		int n = 0;
		String[] names = groups.list();
		for (int i = 0; names != null && i < names.length; i++) {
			n += names(new File(groups, names[i] + "/low_res")).size();
		}
		return n;
	}

	// ---- pages of the embedded browser

	/** A page; the session is the query's PHPSESSID, else the browser's cookie, else a new one. */
	private String page(Map q, String cookie, com.sun.net.httpserver.Headers cookies) throws IOException {
		String sid = (String) q.get("PHPSESSID");
		if (sid == null && cookie != null && cookie.matches("(.*; )?PHPSESSID=\\w+(;.*)?")) {
			sid = cookie.replaceAll("(.*; )?PHPSESSID=(\\w+)(;.*)?", "$2");
		}
		if (sid == null || !session(sid).exists()) {
			sid = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
			save(new Properties(), session(sid));
		}
		cookies.set("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
		Properties s = load(session(sid));
		String redir = (String) q.get("redir");
		int id = q.get("id") != null ? Integer.parseInt((String) q.get("id")) : redir == null || "browser_page_welcome_screen".equals(redir) ? 1 : "browser_page_view_comments".equals(redir) ? 113 : Integer.parseInt(redir.substring(redir.lastIndexOf('_') + 1));
		Map hidden = new HashMap();
		hidden.put("PHPSESSID", sid);
		StringBuilder html = new StringBuilder();
		String pid = s.getProperty("account");
		Properties acc = account(pid == null ? "" : pid);
		if (id == 64 && q.get("uid") != null) {
			String uid = decode((String) q.get("uid"));
			String candidate = accountByEmail(uid);
			String pw = digest(decode((String) q.get("pw")));
			if (candidate != null && pw.equals(account(candidate).getProperty("password"))) {
				pid = candidate;
				acc = account(pid);
				s.setProperty("account", pid);
				s.setProperty("password", pw);
				save(s, session(sid));
				hidden.put("uid", uid);
				hidden.put("pw", pw);
				hidden.put("remember_login", "true");
				hidden.put("dslp_import_pricelists", String.valueOf("true".equals(q.get("import_pricelists"))));
			} else {
				acc = null;
				html.append("<p>The e-mail address or the password is wrong.</p>");
			}
		}
		if (acc == null || !acc.getProperty("password", "").equals(s.getProperty("password"))) {
			html.append("<h2>Sign in</h2><form action=\"index.php\" method=\"get\"><input type=\"hidden\" name=\"id\" value=\"64\">");
			html.append("E-mail <input type=\"text\" name=\"uid\"> Password <input type=\"password\" name=\"pw\"> <input type=\"checkbox\" name=\"import_pricelists\" value=\"true\"> Import my price lists <input type=\"submit\" value=\"Sign in\"></form>");
			return render(id == 64 ? 64 : 1, hidden, html);
		}
		if (id == 25 || id == 64 || id == 75) {
			hidden.put("registered_components", "");
			hidden.put("photog_id", pid);
			html.append("<p>Signed in as ").append(html(acc.getProperty("email"))).append(". No components are registered on this account.</p>");
		} else if (id == 92 || id == 74) {
			hidden.put("check_key_status", acc.getProperty("private_key") == null ? "no_key_online" : "key_exists_online");
			html.append("<p>Credit-card key: ").append(acc.getProperty("private_key") == null ? "none yet" : "set up").append(q.get("step_num") != null ? ", step " + q.get("step_num") : "").append("</p>");
		} else if (id == 94) {
			hidden.put("change_pass_swing", "1");
		} else if (id == 8 || id == 68) {
			String oid = decode((String) q.get("order_id"));
			Properties o = load(new File(dir, "orders/" + new File(oid).getName() + ".properties"));
			if (!pid.equals(o.getProperty("owner"))) {
				html.append("<p>No such order.</p>");
				return render(id, hidden, html);
			}
			if ("true".equals(o.getProperty("paid_by_card"))) {
				hidden.put("ccoid", oid);
				hidden.put("ccfname", new File(dir, "orders/" + oid + ".enc").exists() ? oid + ".enc" : "file_doesnt_exist");
			}
			if (id == 68) {
				hidden.put("download", "true");
				hidden.put("order_ids", oid);
				hidden.put("album_id", o.getProperty("album_id"));
				hidden.put("order_name", o.getProperty("name", oid).replace(' ', '+'));
				hidden.put("dslp_project_id", album(o.getProperty("album_id")).getProperty("project"));
				hidden.put("num_photo_albums", String.valueOf(split(o.getProperty("albums", "")).size()));
				hidden.put("place_orders_for_photo_albums", "true");
				hidden.put("url_params", "order_id=" + oid);
				if (q.get("duplicate_order_names") != null) {
					html.append("<p>The project has an order of that name already.</p>");
				}
			}
			html.append("<p>Order ").append(html(o.getProperty("name", oid))).append("</p>");
		} else if (id == 18 || id == 24) {
			if ("1".equals(q.get("store_groups"))) {
				s.setProperty("groups", decode((String) q.get("groupnames")));
				save(s, session(sid));
			}
			String project = decode((String) q.get("dslp_project_id"));
			if (project != null && project.length() > 0) {
				s.setProperty("album", eventAlbum(pid, project, project, priceListLab(pid), false));
				save(s, session(sid));
			}
			if (id == 24 && s.getProperty("album") != null) {
				String groups = q.get("groups") != null ? decode((String) q.get("groups")) : s.getProperty("groups", "");
				hidden.put("groupstoupload", groups.length() == 0 ? "no_groups_selected" : groups);
				hidden.put("croppingselection", "false".equals(q.get("show_crop_pref")) ? "nocrop" : "crop");
				hidden.put("watermarkingselection", "true".equals(q.get("show_watermark_pref")) ? "watermark" : "nowatermark");
				hidden.put("imagequalityselection", q.get("quality") == null ? "better" : (String) q.get("quality"));
				hidden.put("alb_id", s.getProperty("album"));
			}
			html.append("<p>Groups: ").append(html(s.getProperty("groups", "none"))).append("</p>");
			if (id == 18) {
				html.append("<p><a href=\"index.php?id=24&PHPSESSID=").append(sid).append("\">Upload the groups</a></p>");
				html.append("<p><a href=\"index.php?id=17&PHPSESSID=").append(sid).append("\">Edit the groups</a></p>");
			}
		} else if (id == 113) {
			String album = decode((String) q.get("album_id"));
			if (pid.equals(album(album).getProperty("owner"))) {
				List c = comments(album);
				for (int i = 0; i < c.size(); i++) {
					String[] parts = ((String) c.get(i)).split(Pattern.quote(SEP), 2);
					html.append("<p><b>").append(html(parts[0])).append("</b>: ").append(html(parts.length > 1 ? parts[1] : "")).append("</p>");
				}
			}
		} else if (id == 71) {
			html.append("<p>").append("true".equals(q.get("success")) ? "The order is in your project." : "The order was not downloaded.").append("</p>");
		}
		html.append("<hr><p>");
		String[][] links = { { "1", "Home" }, { "18", "Web album groups" }, { "92", "Credit-card key" }, { "94", "Change password" }, { "112", "Album review settings" } };
		for (int i = 0; i < links.length; i++) {
			html.append("<a href=\"index.php?id=").append(links[i][0]).append("&PHPSESSID=").append(sid).append("\">").append(links[i][1]).append("</a> ");
		}
		File[] orders = files("orders", ".properties");
		for (int i = 0; i < orders.length; i++) {
			Properties o = load(orders[i]);
			if (pid.equals(o.getProperty("owner"))) {
				String oid = orders[i].getName().replace(".properties", "");
				html.append("<br>Order ").append(html(o.getProperty("name", oid))).append(": <a href=\"index.php?id=68&order_id=").append(oid).append("&PHPSESSID=").append(sid).append("\">download</a> <a href=\"index.php?id=8&order_id=").append(oid).append("&PHPSESSID=").append(sid).append("\">billing</a>");
			}
		}
		return render(id, hidden, html.append("</p>"));
	}

	private static String render(int id, Map hidden, StringBuilder body) {
		StringBuilder html = new StringBuilder("<html><head><title>Online account</title></head><body><form name=\"page").append(id).append("\">");
		for (Object name : hidden.keySet()) {
			html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(html((String) hidden.get(name))).append("\">");
		}
		return html.append("</form>").append(body).append("</body></html>").toString();
	}

	// ---- state

	private Properties account(String id) {
		File f = new File(dir, "accounts/" + new File(id).getName() + ".properties");
		return id.length() > 0 && f.exists() ? load(f) : null;
	}

	private String accountByEmail(String email) {
		return accountBy("email", email);
	}

	private String accountByStorefront(String address) {
		return accountBy("storefront", address);
	}

	private String accountBy(String key, String value) {
		File[] files = files("accounts", ".properties");
		for (int i = 0; i < files.length; i++) {
			if (value.equalsIgnoreCase(load(files[i]).getProperty(key))) {
				return files[i].getName().replace(".properties", "");
			}
		}
		return null;
	}

	private String set(String pid, String key, String value) throws IOException {
		Properties a = account(pid);
		a.setProperty(key, value);
		save(a, new File(dir, "accounts/" + pid + ".properties"));
		return "accept";
	}

	private String setOrder(String id, String key, String value) throws IOException {
		File f = new File(dir, "orders/" + new File(id).getName() + ".properties");
		if (!f.exists()) {
			return "reject";
		}
		Properties o = load(f);
		o.setProperty(key, value);
		save(o, f);
		return "accept";
	}

	private Properties album(String id) {
		return load(new File(dir, "albums/" + new File(id == null ? "" : id).getName() + "/album.properties"));
	}

	private List albums(String pid, String type) {
		List ids = new ArrayList();
		String[] names = new File(dir, "albums").list();
		for (int i = 0; names != null && i < names.length; i++) {
			Properties a = album(names[i]);
			if (pid.equals(a.getProperty("owner")) && type.equals(a.getProperty("type"))) {
				ids.add(names[i]);
			}
		}
		return ids;
	}

	private List comments(String album) {
		List lines = new ArrayList();
		File f = new File(dir, "albums/" + new File(album).getName() + "/comments.txt");
		try {
			if (f.exists()) {
				lines.addAll(Files.readAllLines(f.toPath()));
			}
		} catch (IOException e) {
		}
		return lines;
	}

	private File session(String id) {
		return new File(dir, "sessions/" + new File(id).getName() + ".properties");
	}

	private File[] files(String sub, String suffix) {
		File[] files = new File(dir, sub).listFiles((d, n) -> n.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	private static List names(File folder) {
		List names = new ArrayList();
		String[] list = folder.list();
		for (int i = 0; list != null && i < list.length; i++) {
			names.add(list[i]);
		}
		java.util.Collections.sort(names);
		return names;
	}

	private static List numbered(Properties p, String prefix) {
		List values = new ArrayList();
		for (int i = 0; p.getProperty(prefix + i) != null; i++) {
			values.add(p.getProperty(prefix + i));
		}
		return values;
	}

	private static List split(String joined) {
		List values = new ArrayList();
		String[] parts = joined.split(Pattern.quote(FIELD));
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				values.add(parts[i]);
			}
		}
		return values;
	}

	private static Properties load(File f) {
		Properties p = new Properties();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
			}
		}
		return p;
	}

	private static void save(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	private static void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	// ---- wire format

	private static String[] params(Map q) throws IOException {
		String raw = (String) q.get("parameters");
		String[] p = (raw == null ? "" : raw.replace("%7C", "|")).split(Pattern.quote(FIELD), -1);
		for (int i = 0; i < p.length; i++) {
			p[i] = decode(p[i]);
		}
		return p;
	}

	private static Map query(String raw) {
		Map q = new HashMap();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				q.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String ok(String value) {
		return "accept" + SEP + value;
	}

	private static String yes(boolean b) {
		return b ? "accept" : "reject";
	}

	private static String list(List values) {
		StringBuilder reply = new StringBuilder("accept");
		for (int i = 0; i < values.size(); i++) {
			reply.append(SEP).append(values.get(i));
		}
		return reply.toString();
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** The client's utils.DigestUtil form of a password. */
	private static String digest(String password) {
		return DigestUtil.digest(password.getBytes());
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[1]);
		dir.mkdirs();
		ServerSocket relay = start(Integer.parseInt(args[0]), dir);
		System.out.println("Storefront server on http://127.0.0.1:" + relay.getLocalPort() + "/ keeping its state in " + dir.getAbsolutePath());
	}
}
