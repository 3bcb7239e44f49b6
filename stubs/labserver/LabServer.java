/*
 * Stand-in for a photo lab's servers (a replacement for the lab's web services and its order
 * upload server), for running and testing the client on one machine. Start:
 *
 *   java -cp target/classes labserver.LabServer <port> <folder> [<drop-after-bytes>]
 *
 * and point the client's LabServerUrl setting (or -Dtorberel.labServerUrl) at http://<host>:<port>/.
 * HTTP on <port> answers GET "?lid=<lab-id>" with the lab's catalog zip and "?f=<function>&..."
 * with one element a line; order files arrive over TCP on <port>+1 and are stored under
 * <folder>/orders/<id>/. It decrypts nothing. The folder holds:
 *   labs/<lab-id>/      the lab file (lab.xml) and catalog of each lab it offers (lab 2 and the
 *                       Miller's lab 3 are written on first start); the demo lab "1" comes from
 *                       the client's /labs/1.lab
 *   accounts.txt        "login password" lines: the only accounts its login accepts
 *   public.key          the labs' public key (X.509), e.g. from KeyCrypto.generateKeyPair
 * With <drop-after-bytes> the first upload connection is cut after that many bytes.
 */
package labserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LabServer {

	static final long NEW_SESSION = 323478995, NO_SESSION = 323478994, RESUME = 323478996;

	static final String LAB_2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lab>\n  <lab-id>2</lab-id>\n"
			+ "  <lab-name>Loopback Photo Lab</lab-name>\n  <lab-number>2</lab-number>\n  <lab-address>loopback-lab</lab-address>\n"
			+ "  <local-port>-1</local-port>\n  <drop-ship>true</drop-ship>\n  <payment-options>true</payment-options>\n"
			+ "  <require-account-number>true</require-account-number>\n  <max-prints-per-order>5000</max-prints-per-order>\n"
			+ "  <max-upload-size>2000000000</max-upload-size>\n  <print-sizes>\n"
			+ "    <print-size><id>4x6</id><description>4 x 6</description><width>4</width><height>6</height><price>0.25</price></print-size>\n"
			+ "    <print-size><id>5x7</id><description>5 x 7</description><width>5</width><height>7</height><price>1.25</price></print-size>\n"
			+ "    <print-size><id>8x10</id><description>8 x 10</description><width>8</width><height>10</height><price>3.50</price></print-size>\n"
			+ "  </print-sizes>\n  <order-options>\n"
			+ "    <order-option><id>101</id><description>Color Correction</description><price>0.10</price></order-option>\n"
			+ "    <order-option><id>102</id><description>Lustre Coating</description><price>0.20</price></order-option>\n"
			+ "  </order-options>\n</lab>\n";

	/** A lab taking Miller's orders: the finishing services dialog's toggle options and one grid service. */
	static final String LAB_3 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lab>\n  <lab-id>3</lab-id>\n"
			+ "  <lab-name>Loopback Millers Lab</lab-name>\n  <lab-number>3</lab-number>\n  <lab-address>loopback-millers</lab-address>\n"
			+ "  <server-type>millers</server-type>\n  <local-port>-1</local-port>\n  <drop-ship>true</drop-ship>\n"
			+ "  <max-prints-per-order>5000</max-prints-per-order>\n  <print-sizes>\n"
			+ "    <print-size><id>4x6</id><description>4 x 6</description><width>4</width><height>6</height><price>0.30</price></print-size>\n"
			+ "    <print-size><id>5x7</id><description>5 x 7</description><width>5</width><height>7</height><price>1.40</price></print-size>\n"
			+ "  </print-sizes>\n  <order-options>\n"
			+ "    <order-option><id>Texture</id><description>Texture Spray</description><price>0.50</price></order-option>\n"
			+ "    <order-option><id>Studiologo=0</id><description>No Studio Logo</description><initially-selected>true</initially-selected></order-option>\n"
			+ "    <order-option><id>Studiologo=1</id><description>Studio Logo Lower Right</description></order-option>\n"
			+ "    <order-option><id>Studiologo=2</id><description>Studio Logo Lower Left</description></order-option>\n"
			+ "    <order-option><id>Nocorrections=1</id><description>No Color Corrections</description></order-option>\n"
			+ "    <order-option><id>dieCutBillfolds=False</id><description>Die Cut Billfolds</description></order-option>\n"
			+ "  </order-options>\n</lab>\n";

	private final File folder;
	private final HttpServer http;
	private final ServerSocket uploads;
	private long dropAfter;
	private int ids = 0;
	/** session id -> bytes held */
	private final Map sessions = new HashMap();

	public LabServer(int port, File folder, long dropAfter) throws IOException {
		this.folder = folder;
		this.dropAfter = dropAfter;
		File lab2 = new File(folder, "labs/2");
		if (!lab2.exists()) {
			lab2.mkdirs();
			Files.write(new File(lab2, "lab.xml").toPath(), LAB_2.getBytes("UTF-8"));
		}
		File lab3 = new File(folder, "labs/3");
		if (!lab3.exists()) {
			lab3.mkdirs();
			Files.write(new File(lab3, "lab.xml").toPath(), LAB_3.getBytes("UTF-8"));
		}
		new File(folder, "orders").mkdirs();
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", this::answer);
		uploads = new ServerSocket(port == 0 ? 0 : port + 1);
	}

	public void start() {
		http.start();
		Thread t = new Thread(() -> {
			while (!uploads.isClosed()) {
				try {
					Socket s = uploads.accept();
					new Thread(() -> receive(s)).start();
				}
				catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		http.stop(0);
		uploads.close();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getUploadPort() {
		return uploads.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		LabServer server = new LabServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0);
		server.start();
		System.out.println("Lab server: http://localhost:" + server.getPort() + "/, uploads on port " + server.getUploadPort() + ", folder " + args[1]);
	}

	// ---- HTTP

	private void answer(HttpExchange x) throws IOException {
		Map q = new HashMap();
		String query = x.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		String f = (String) q.get("f");
		byte[] body;
		if (q.containsKey("lid"))
			body = catalog((String) q.get("lid"));
		else if ("publickey".equals(f))
			body = read(new File(folder, "public.key"));
		else
			body = lines(f, q, x.getLocalAddress().getAddress().getHostAddress());
		if (body == null) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		x.sendResponseHeaders(200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized byte[] lines(String f, Map q, String host) throws IOException {
		String reply;
		if (f == null)
			reply = "ok";
		else if (f.equals("lookup"))
			reply = host + "_" + getUploadPort() + "_1";
		else if (f.equals("register"))
			reply = "U" + (++ids);
		else if (f.equals("loginstatus"))
			reply = "L" + (++ids);
		else if (f.equals("login"))
			reply = hasAccount((String) q.get("login"), (String) q.get("password")) ? "accept" : "decline";
		else if (f.equals("checklogin"))
			reply = hasAccount(null, (String) q.get("password")) ? "accept" : "decline";
		else if (f.equals("orderquery"))
			reply = orderDir(String.valueOf(q.get("order"))).isDirectory() ? "1" : "0";
		else if (f.equals("labs")) {
			StringBuffer labs = new StringBuffer();
			// in id order: the client offers the first one first
			for (File dir : (Iterable<File>) new java.util.TreeSet(java.util.Arrays.asList(new File(folder, "labs").listFiles())))
				labs.append(dir.getName()).append('|').append(labName(dir)).append('\n');
			reply = labs.toString().trim();
		}
		else if (f.equals("labaccount")) {
			File dir = new File(folder, "labs/" + new File(String.valueOf(q.get("lab"))).getName());
			reply = new File(dir, "lab.xml").exists() ? "accept\n" + labName(dir) : "decline";
		}
		else if (f.equals("complete") || f.equals("registerorder"))
			reply = "accept";
		else
			return null;
		return (reply + "\n").getBytes("UTF-8");
	}

	private String labName(File dir) throws IOException {
		String xml = new String(read(new File(dir, "lab.xml")), "UTF-8");
		return xml.replaceAll("(?s).*<lab-name>(.*?)</lab-name>.*", "$1").trim();
	}

	private boolean hasAccount(String login, String password) throws IOException {
		File file = new File(folder, "accounts.txt");
		if (!file.exists() || password == null)
			return false;
		for (String line : Files.readAllLines(file.toPath())) {
			String[] account = line.trim().split("\\s+");
			if (account.length == 2 && account[1].equals(password) && (login == null || account[0].equals(login)))
				return true;
		}
		return false;
	}

	/** The lab's catalog zip: the files of labs/<id>/, or the client's demo lab file for "1". */
	private byte[] catalog(String labId) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		File dir = new File(folder, "labs/" + new File(labId).getName());
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(read(file));
			}
		}
		else if ("1".equals(labId)) {
			zip.putNextEntry(new ZipEntry("lab.xml"));
			zip.write(readAll(LabServer.class.getResourceAsStream("/labs/1.lab")));
		}
		else
			return null;
		zip.close();
		return bytes.toByteArray();
	}

	private static byte[] read(File file) throws IOException {
		return file.exists() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		}
		finally {
			in.close();
		}
	}

	private File orderDir(String id) {
		return new File(folder, "orders/" + new File(id).getName());
	}

	// ---- order uploads

	private void receive(Socket socket) {
		try {
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
			in.mark(1);
			int first = in.read();
			in.reset();
			if (first == 'T')
				receiveNamedFile(socket, in);
			else
				receiveSession(socket, new DataInputStream(in));
		}
		catch (IOException e) {
			System.err.println("Upload ended: " + e);
		}
		finally {
			try {
				socket.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * UploadThread's protocol: a session, or none, then the length and the bytes; a resumed
	 * session is told the byte offset held. The file is orders/<session>/order.zip.
	 */
	private void receiveSession(Socket socket, DataInputStream in) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		long command = in.readLong();
		String session;
		long held = 0;
		synchronized (this) {
			if (command == RESUME) {
				session = in.readUTF();
				Long h = (Long) sessions.get(session);
				held = h == null ? 0 : h.longValue();
				out.writeLong(held);
			}
			else {
				session = "S" + System.currentTimeMillis() + "-" + (++ids);
				if (command == NEW_SESSION)
					out.writeUTF(session);
				else if (command != NO_SESSION)
					throw new IOException("Unknown command " + command);
			}
			out.flush();
		}
		long length = in.readLong();
		File dir = orderDir(session);
		dir.mkdirs();
		OutputStream file = new FileOutputStream(new File(dir, "order.zip"), held > 0);
		try {
			byte[] buf = new byte[8192];
			while (held < length) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, length - held));
				if (n < 0)
					throw new EOFException("Connection dropped at " + held + " of " + length);
				if (dropAfter > 0 && held + n >= dropAfter) {
					n = (int) (dropAfter - held);
					dropAfter = 0;
					file.write(buf, 0, n);
					held += n;
					socket.setSoLinger(true, 0);
					throw new EOFException("Dropped at " + held + " of " + length);
				}
				file.write(buf, 0, n);
				held += n;
			}
		}
		finally {
			file.close();
			synchronized (this) {
				sessions.put(session, Long.valueOf(held));
			}
		}
		System.out.println("Received " + new File(dir, "order.zip") + " (" + held + " bytes)");
	}

	/**
	 * Miller's protocol: "TorbeRel\<order>\<file>", the size, an answer line, the bytes, the last
	 * answer line. The file is orders/<order>/<file>.
	 */
	private void receiveNamedFile(Socket socket, InputStream in) throws IOException {
		OutputStream out = socket.getOutputStream();
		String[] path = readLine(in).split("\\\\");
		long size = Long.parseLong(readLine(in).trim());
		if (path.length != 3) {
			out.write("Error: bad file path\n".getBytes("UTF-8"));
			return;
		}
		out.write("Ready\n".getBytes("UTF-8"));
		out.flush();
		File dir = orderDir(path[1]);
		dir.mkdirs();
		File target = new File(dir, new File(path[2]).getName());
		OutputStream file = new FileOutputStream(target);
		long held = 0;
		try {
			byte[] buf = new byte[8192];
			while (held < size) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, size - held));
				if (n < 0)
					throw new EOFException("Connection dropped at " + held + " of " + size);
				file.write(buf, 0, n);
				held += n;
			}
		}
		finally {
			file.close();
		}
		out.write("Received\n".getBytes("UTF-8"));
		out.flush();
		System.out.println("Received " + target + " (" + held + " bytes)");
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new EOFException();
			line.append((char) c);
		}
		return line.toString();
	}
}
