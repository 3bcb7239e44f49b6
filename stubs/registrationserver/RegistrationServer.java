/*
 * Stand-in for the vendor's licence and registration server (an outside service that cannot be
 * had): a small HTTP server on the loopback that refuses every registration. Start:
 *
 *   java -cp target/classes registrationserver.RegistrationServer <port>
 *
 * The storefront stand-in (storefrontserver.StorefrontServer) hands the client's licence calls to it,
 * so a client whose ServerUrl setting (or -Dtorberel.serverUrl) names the storefront reaches it.
 *   POST web_services/check_online_product_trial_periods   no trial periods (the client keeps its own)
 *   GET  dslp_api.php?function=get_registered_components   "reject": no registered components
 *   GET  dslp_api.php?function=get_account_items           "reject": no account items
 *   GET  dslp_api.php?function=get_image_aligner_license   status 1: no licence file
 */
package registrationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class RegistrationServer implements HttpHandler {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new RegistrationServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String function = query == null || !query.startsWith("function=") ? "" : query.substring(9).split("&")[0];
		String reply = null;
		if (path.equals("/web_services/check_online_product_trial_periods")) {
			reply = "<?xml version=\"1.0\"?><RegistrationData/>";
		} else if (path.equals("/dslp_api.php") && (function.equals("get_registered_components") || function.equals("get_account_items"))) {
			reply = "reject";
		} else if (path.equals("/dslp_api.php") && function.equals("get_image_aligner_license")) {
			reply = "<?xml version=\"1.0\"?><license><statuscode>1</statuscode></license>";
		}
		byte[] body = (reply == null ? "not found" : reply).getBytes("UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Registration stand-in on http://127.0.0.1:" + args[0] + "/ (refuses every registration)");
	}
}
