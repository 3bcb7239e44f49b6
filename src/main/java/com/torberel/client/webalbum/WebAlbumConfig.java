package com.torberel.client.webalbum;

import com.torberel.utils.AppSettings;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.ImageScaler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Client of the online-services server. A call is a GET of
 * serverUrl + "dslp_api.php?function=NAME&amp;parameters=A|*|B|*|C" (each value URL-encoded); the
 * reply is text whose records are separated by "|-|", the first being "accept" when the server
 * agrees. Images go up as the body of a POST to "dslp_upload.php"; the storefront pages of the
 * embedded browser are under "webalbum/".
 */
public class WebAlbumConfig {

	/** Base URL of the server, ending in "/": the server URL setting. */
	public static String serverUrl = AppSettings.serverUrl;

	/** The API script; callers append "function=...&amp;parameters=...". */
	public static String baseUrl = serverUrl + "dslp_api.php?";

	private static final String RECORD_SEPARATOR = "|-|";

	private static final String FIELD_SEPARATOR = "|*|";

	/** "accept" followed by the registered product ids (each optionally ",1" when registered with an alt key). */
	public static ArrayList getRegisteredComponents(String photographerId) throws IOException {
		return call("get_registered_components", photographerId);
	}

	/** The product ids bought on the photographer's account. */
	public static ArrayList fetchAccountItems(String photographerId) throws IOException {
		return call("get_account_items", photographerId);
	}

	/** The storefront pages; the browser appends "&amp;redir=PAGE&amp;..." to it. */
	public static String getBaseUrl() {
		return serverUrl + "webalbum/index.php?client=1";
	}

	/** The redir name of a numbered storefront page. */
	public static String getBrowserPage(int id) {
		return "browser_page_" + id;
	}

	/** Splits "a=1&amp;b=2" into a map; values stay encoded. A null query gives an empty map. */
	public static HashMap parseQuery(String query) {
		HashMap map = new HashMap();
		if (query == null) {
			return map;
		}
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				map.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
			} else if (pairs[i].length() > 0) {
				map.put(pairs[i], "");
			}
		}
		return map;
	}

	/** Joins a map into "a=1&amp;b=2"; values are taken as already encoded. */
	public static String buildQueryString(Map map) {
		StringBuffer query = new StringBuffer();
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return query.toString();
	}

	public static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			return value;
		}
	}

	/** Opens a page in the system's web browser. */
	public static void openBrowser(String url) {
		BrowserLauncher.open(url);
	}

	// ---- account

	/** The photographer id of the account with this e-mail address (the user id), or null. */
	public static String getPhotographerIdForEmail(String email) throws IOException {
		return value(call("get_photographer_id", email));
	}

	/** Whether the password digest is the account's. */
	public static boolean verifyPassword(String photographerId, String passwordDigest) throws IOException {
		return accepted(call("verify_password", photographerId, passwordDigest));
	}

	public static String getEmailAddress(String photographerId) throws IOException {
		return value(call("get_email_address", photographerId));
	}

	public static boolean isEmailInUse(String email) throws IOException {
		return accepted(call("is_email_in_use", email));
	}

	/** The new account's photographer id, "user_exists", or null when the server refuses. */
	public static String registerAccount(boolean existing, String firstName, String lastName, String email, String studio, String phone, String address, String city, String state, String zip, String webSite) throws IOException {
		ArrayList reply = call("register_account", String.valueOf(existing), firstName, lastName, email, studio, phone, address, city, state, zip, webSite);
		return accepted(reply) ? (String) reply.get(1) : "user_exists".equals(reply.get(0)) ? "user_exists" : null;
	}

	/** "accept" when the account was updated. */
	public static String updateAccount(String photographerId, String firstName, String lastName, String email, String studio, String phone, String address, String city, String state, String zip, String webSite) throws IOException {
		return (String) call("update_account", photographerId, firstName, lastName, email, studio, phone, address, city, state, zip, webSite).get(0);
	}

	public static boolean setAccountPassword(String email, String passwordDigest) throws IOException {
		return accepted(call("set_account_password", email, passwordDigest));
	}

	public static boolean changePassword(String photographerId, String passwordDigest) throws IOException {
		return accepted(call("change_password", photographerId, passwordDigest));
	}

	/** Ends the reset state of the account once the keys are made from the new password. */
	public static void completePasswordChange(String photographerId, String passwordDigest) throws IOException {
		call("complete_password_change", photographerId, passwordDigest);
	}

	/** Sets a new password and mails it: "success" and the address, or an error and its text. */
	public static ArrayList requestPasswordReset(String uid) throws IOException {
		return call("reset_password", uid);
	}

	/** Takes the account's current password into the browser session. */
	public static void updatePassword(String sessionId) throws IOException {
		call("update_password", sessionId);
	}

	/** "success", or an error and its text. */
	public static ArrayList validateSession(String email) throws IOException {
		return call("validate_session", email);
	}

	// ---- storefront

	/** "accept" and the storefront's address, or "reject" when none is chosen. */
	public static ArrayList getStorefrontAddress(String photographerId) throws IOException {
		return call("get_storefront_address", photographerId);
	}

	public static boolean isAddressTaken(String address) throws IOException {
		return accepted(call("is_address_taken", address));
	}

	/** Takes the address for the account: "accept", or "reject" and the reason. */
	public static ArrayList checkAddressAvailability(String photographerId, String address) throws IOException {
		return call("set_storefront_address", photographerId, address);
	}

	public static String getStorefrontCount(String photographerId) throws IOException {
		return value(call("get_storefront_count", photographerId));
	}

	public static boolean isDemoAllowed(String photographerId) throws IOException {
		return accepted(call("is_demo_allowed", photographerId));
	}

	/** The event id of a new demo storefront of the project. */
	public static String createDemoEvent(String photographerId, String password, String projectName, String projectId, String labId) throws IOException {
		return value(call("create_demo_event", photographerId, password, projectName, projectId, labId));
	}

	public static void markDemoCreated(String eventId, String photographerId) throws IOException {
		call("mark_demo_created", eventId, photographerId);
	}

	/** "accept" then "labId=count" for each lab with storefront orders. */
	public static List getLabOrderCounts(String labId, String photographerId) throws IOException {
		return call("get_lab_order_counts", labId, photographerId);
	}

	public static void markOrderProcessed(String orderNumber) throws IOException {
		call("mark_order_processed", orderNumber);
	}

	/** Sends a price list as "code|-|name|-|price" items joined by "|*|". */
	public static void uploadPriceList(String id, String name, String labId, String photographerId, String items) throws IOException {
		call("upload_price_list", id, name, labId, photographerId, items);
	}

	// ---- hosted albums

	public static boolean isFreeTrialAvailable(String photographerId) throws IOException {
		return accepted(call("is_free_trial_available", photographerId));
	}

	/** Whether hosting is paid on the account. */
	public static boolean hasActiveAccount(String userKey) throws IOException {
		return accepted(call("has_active_account", userKey));
	}

	public static boolean isAlbumIdAvailable(String albumId) throws IOException {
		return accepted(call("is_album_id_available", albumId));
	}

	/** Registers the album on the account and returns its id. */
	public static String registerAlbumId(String userKey, String albumId) throws IOException {
		return value(call("register_album_id", userKey, albumId));
	}

	public static boolean canReuploadAlbum(String userKey, String albumId) throws IOException {
		return accepted(call("can_reupload_album", userKey, albumId));
	}

	public static String getAlbumValue(String albumId, String key) throws IOException {
		return value(call("get_album_value", albumId, key));
	}

	public static boolean setAlbumValue(String albumId, String key, String value) throws IOException {
		return accepted(call("set_album_value", albumId, key, value));
	}

	public static String getAlbumOption(String albumId, String key) throws IOException {
		return value(call("get_album_option", albumId, key));
	}

	public static void setAlbumOption(String albumId, String key, String value) throws IOException {
		call("set_album_option", albumId, key, value);
	}

	/** The folder on the server that the album's images go to. */
	public static String getUploadFolder(String albumId, String userKey, String password) throws IOException {
		return value(call("get_upload_folder", albumId, userKey, password));
	}

	/** Sends an image of an album as a JPEG; sizeType is "low_res" or "thumb". */
	public static void uploadImage(String name, BufferedImage image, String sizeType, String albumId, String userKey, String folder) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "dslp_upload.php?album_id=" + encodeParam(albumId) + "&user=" + encodeParam(userKey) + "&folder=" + encodeParam(folder) + "&name=" + encodeParam(name) + "&size_type=" + sizeType).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "image/jpeg");
		OutputStream out = connection.getOutputStream();
		try {
			out.write(ImageScaler.toByteArray(image));
		} finally {
			out.close();
		}
		if (!accepted(records(read(connection.getInputStream())))) {
			throw new IOException("The image " + name + " was not taken");
		}
	}

	/** The album's pages in order, by name. */
	public static void setPageOrder(String albumId, ArrayList names) throws IOException {
		call("set_page_order", albumId, join(names));
	}

	public static boolean hasComments(String photographerId, String albumId) throws IOException {
		return accepted(call("has_comments", photographerId, albumId));
	}

	// ---- web albums of a project

	public static ArrayList loadGroupNames(String sessionId) throws IOException {
		return values(call("get_group_names", sessionId));
	}

	public static ArrayList loadGroupImageNames(String sessionId, String group) throws IOException {
		return values(call("get_group_image_names", sessionId, group));
	}

	public static void createAlbum(String projectId, String projectName, String sessionId, String labId) throws IOException {
		call("create_album", projectId, projectName, sessionId, labId);
	}

	// ---- storefront orders

	public static int countOrderImages(String orderId, boolean includePhotoAlbums) {
		return count("count_order_images", orderId, String.valueOf(includePhotoAlbums));
	}

	/** The file names of the order's images. */
	public static ArrayList listOrderImages(String orderId, boolean includePhotoAlbums) throws IOException {
		return values(call("list_order_images", orderId, String.valueOf(includePhotoAlbums)));
	}

	public static int countImageSizes(String orderId, String fileName, boolean includePhotoAlbums) {
		return count("count_image_sizes", orderId, fileName, String.valueOf(includePhotoAlbums));
	}

	/** "size=quantity=crop rect=shared=service..." for each size ordered of the image. */
	public static ArrayList listImageSizes(String orderId, String fileName, boolean includePhotoAlbums, String sizeMode) throws IOException {
		return values(call("list_image_sizes", orderId, fileName, String.valueOf(includePhotoAlbums), sizeMode));
	}

	public static String getOrderName(String orderId) throws IOException {
		return value(call("get_order_name", orderId));
	}

	public static int countAlbums(String orderId) {
		return count("count_albums", orderId);
	}

	public static List listAlbums(String orderId) throws IOException {
		return values(call("list_albums", orderId));
	}

	public static int countAlbumImages(String orderId, String albumId) {
		return count("count_album_images", orderId, albumId);
	}

	/** "file|*|sequence[|*|error]" for each page of the album. */
	public static List listAlbumImages(String orderId, String albumId) throws IOException {
		return values(call("list_album_images", orderId, albumId));
	}

	/** Tells the server that the order is in the studio; fails when it cannot be reached. */
	public static void checkServer(String orderId) throws IOException {
		call("order_downloaded", orderId);
	}

	/** The buyer's billing and shipping details as "key=value" lines. */
	public static ArrayList getCustomerInfo(String orderId) throws IOException {
		return values(call("get_customer_info", orderId));
	}

	// ---- credit-card keys

	public static boolean hasKeyPair(String photographerId) throws IOException {
		return accepted(call("has_key_pair", photographerId));
	}

	public static void storePrivateKey(String photographerId, String password, String key) throws IOException {
		call("store_private_key", photographerId, password, Base64.getEncoder().encodeToString(key.getBytes("ISO-8859-1")));
	}

	public static void storePublicKey(String photographerId, String key) throws IOException {
		call("store_public_key", photographerId, Base64.getEncoder().encodeToString(key.getBytes("ISO-8859-1")));
	}

	/** The password-protected private key, or null when there is none. */
	public static byte[] loadPrivateKey(String photographerId, String password) throws IOException {
		String key = value(call("get_private_key", photographerId, password));
		return key == null ? null : Base64.getDecoder().decode(key);
	}

	/** Fetches the encrypted card file of an order, named as the file; false when there is none. */
	public static boolean downloadCipherFile(String photographerId, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url("get_cipher_file", new String[] { photographerId, file.getName() }).openConnection();
		if (connection.getResponseCode() != 200) {
			return false;
		}
		byte[] data = read(connection.getInputStream());
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return true;
	}

	public static void deleteRemoteCipher(String photographerId, String password, String orderId) throws IOException {
		call("delete_cipher_file", photographerId, password, orderId);
	}

	private static ArrayList call(String function, String... parameters) throws IOException {
		return records(read(url(function, parameters).openStream()));
	}

	private static URL url(String function, String[] parameters) throws IOException {
		StringBuffer query = new StringBuffer();
		for (int i = 0; i < parameters.length; i++) {
			if (i > 0) {
				query.append(FIELD_SEPARATOR);
			}
			query.append(URLEncoder.encode(parameters[i] == null ? "" : parameters[i], "UTF-8"));
		}
		return new URL(serverUrl + "dslp_api.php?function=" + function + "&parameters=" + query);
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static ArrayList records(byte[] reply) throws IOException {
		ArrayList records = new ArrayList();
		String[] parts = new String(reply, "UTF-8").split(Pattern.quote(RECORD_SEPARATOR));
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) {
				records.add(parts[i].trim());
			}
		}
		return records;
	}

	private static boolean accepted(ArrayList reply) {
		return reply.size() > 0 && "accept".equals(reply.get(0));
	}

	/** The record after "accept", or null when refused. */
	private static String value(ArrayList reply) {
		return accepted(reply) && reply.size() > 1 ? (String) reply.get(1) : null;
	}

	/** The records after "accept"; null when refused. */
	private static ArrayList values(ArrayList reply) {
		return accepted(reply) ? new ArrayList(reply.subList(1, reply.size())) : null;
	}

	/** The count the server gives, or -1 when it cannot be had. */
	private static int count(String function, String... parameters) {
		try {
			return Integer.parseInt(value(call(function, parameters)));
		} catch (Exception e) {
			return -1;
		}
	}

	private static String join(ArrayList names) {
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0) {
				joined.append(FIELD_SEPARATOR);
			}
			joined.append(names.get(i));
		}
		return joined.toString();
	}
}
