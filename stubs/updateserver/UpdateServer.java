/*
 * Stand-in for the vendor's update web server (an outside service that cannot be had): a small
 * HTTP server on the loopback that builds the update logs, the mask and template lists and the
 * files they name from the folder it is given. Start: UpdateServer <port> <folder>.
 *
 *   <dir>/update_log.php       a log of every file F in <dir> with an F.xml beside it, F.xml being
 *                              F's <update-file> element (version, file-location, ...); the log adds
 *                              file-name, download-path, os "all" and the asked lab id (lid) where
 *                              F.xml has none, and <dir>/description.html as the description
 *   <dir>/...ServerFile.xml    the list (ID, VER) of every folder S in <dir> with S.version beside it
 *   <dir>/...PriorityFile.xml  the same for the folders with an S.priority beside them
 *   a folder                   its files as a zip
 *   a file                     the file
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateServer implements HttpHandler {

	private final File root;
	private final HttpServer server;

	public UpdateServer(int port, File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Update server: http://127.0.0.1:" + s.getPort() + "/ serving " + s.root);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			File target = new File(root, path).getCanonicalFile();
			String name = target.getName();
			byte[] body = null;
			if (!target.getPath().startsWith(root.getPath())) {
				body = null;
			} else if (name.equals("update_log.php")) {
				String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.length() - name.length());
				body = updateLog(target.getParentFile(), base, param(ex.getRequestURI().getRawQuery(), "lid"));
			} else if (name.endsWith("ServerFile.xml")) {
				body = list(target.getParentFile(), ".version");
			} else if (name.endsWith("PriorityFile.xml")) {
				body = list(target.getParentFile(), ".priority");
			} else if (target.isDirectory()) {
				body = zip(target);
			} else if (target.isFile()) {
				body = Files.readAllBytes(target.toPath());
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private byte[] updateLog(File dir, String base, String labId) throws Exception {
		Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
		Element log = doc.createElement("update-log");
		doc.appendChild(log);
		if (new File(dir, "description.html").isFile())
			add(log, "description", base + "description.html");
		add(log, "urgency", "not-urgent");
		for (File f : sorted(dir)) {
			File info = new File(dir, f.getName() + ".xml");
			if (!f.isFile() || !info.isFile())
				continue;
			Element entry = (Element) doc.importNode(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(info).getDocumentElement(), true);
			if (entry.getElementsByTagName("file-name").getLength() == 0)
				add(entry, "file-name", f.getName());
			add(entry, "download-path", base + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20"));
			if (entry.getElementsByTagName("os").getLength() == 0)
				add(entry, "os", "all");
			if (entry.getElementsByTagName("lab-id").getLength() == 0 && labId != null)
				add(entry, "lab-id", labId);
			log.appendChild(entry);
		}
		return write(doc);
	}

	private byte[] list(File dir, String suffix) throws Exception {
		Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
		Element list = doc.createElement("MaskFileVersion");
		doc.appendChild(list);
		for (File f : sorted(dir)) {
			File info = new File(dir, f.getName() + suffix);
			if (f.isDirectory() && info.isFile()) {
				Element entry = add(list, "MASKFILE", null);
				add(entry, "ID", f.getName());
				add(entry, "VER", new String(Files.readAllBytes(info.toPath()), "UTF-8").trim());
			}
		}
		return write(doc);
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addToZip(dir, "", zip);
		zip.close();
		return bytes.toByteArray();
	}

	private static void addToZip(File dir, String prefix, ZipOutputStream zip) throws IOException {
		for (File f : sorted(dir)) {
			if (f.isDirectory()) {
				addToZip(f, prefix + f.getName() + "/", zip);
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static Element add(Element parent, String tag, String text) {
		Element e = parent.getOwnerDocument().createElement(tag);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static byte[] write(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static String param(String query, String key) {
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(key + "="))
				return pair.substring(key.length() + 1);
		}
		return null;
	}
}
