/*
 * Stand-in for the web site the applet works with. It serves a folder (the page, the
 * properties file, the message page), stores the fields and files of a multipart POST and
 * answers with a page that lists them, and answers proxy.php with its own address:port.
 * With -Dsite.https=PORT and the JVM's javax.net.ssl.keyStore settings it serves HTTPS on that
 * port too.
 *
 * java standin.SiteServer <folder> <port> [page [name=value ...]]
 * With a page, the applet of that page is started in the host stand-in (AppletHost).
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

public class SiteServer {

	/** One part of a multipart request: a text field or a file. */
	public static class Part {
		public String name;
		public String filename;
		public byte[] data;
	}

	public final File folder;
	public final Path uploads;
	public final HttpServer server;
	public HttpsServer httpsServer;

	/** What the last POST carried: its target, headers and parts, in the order they came. */
	public volatile String target;
	public volatile Headers headers;
	public volatile List<Part> parts = new ArrayList<>();
	public volatile int posts;

	public SiteServer(File folder, int port) throws IOException {
		this.folder = folder;
		uploads = Files.createTempDirectory("site-uploads");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();

		String https = System.getProperty("site.https");
		if (https != null) {
			try {
				httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(https)), 0);
				httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			} catch (Exception e) {
				throw new IOException(e);
			}
			httpsServer.createContext("/", this::handle);
			httpsServer.start();
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		if (httpsServer != null) {
			httpsServer.stop(0);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
		byte[] body = exchange.getRequestBody().readAllBytes();

		if (path.endsWith("proxy.php")) {
			reply(exchange, "text/plain", "127.0.0.1:" + port());
		} else if (exchange.getRequestMethod().equals("POST")) {
			reply(exchange, "text/html", receive(exchange, body));
		} else {
			File file = new File(folder, path.equals("") ? "index.html" : path);
			if (path.contains("..") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String type = Files.probeContentType(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", type == null ? "text/plain" : type);
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		}
	}

	private String receive(HttpExchange exchange, byte[] body) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		List<Part> received = new ArrayList<>();

		if (type != null && type.contains("boundary=")) {
			received = parse(body, type.substring(type.indexOf("boundary=") + 9));
		}

		StringBuilder page = new StringBuilder("<html><body><h3>Received</h3><table border=1>");
		for (Part part : received) {
			page.append("<tr><td>").append(escape(part.name)).append("</td><td>");
			if (part.filename == null) {
				page.append(escape(new String(part.data, StandardCharsets.UTF_8))).append("</td></tr>");
				continue;
			}
			Path stored = uploads.resolve(part.filename.replace('\\', '/').replaceAll("^[A-Za-z]:", "")
					.replace("..", "_").replaceAll("^/+", "")).normalize();
			Files.createDirectories(stored.getParent());
			Files.write(stored, part.data);
			page.append(escape(part.filename)).append("</td><td>").append(part.data.length).append(" bytes</td></tr>");
		}
		page.append("</table></body></html>");

		target = exchange.getRequestURI().toString();
		headers = exchange.getRequestHeaders();
		parts = received;
		posts++;
		System.out.println("received " + received.size() + " parts, stored under " + uploads);
		return page.toString();
	}

	/** Splits a multipart/form-data body at its boundary lines. */
	static List<Part> parse(byte[] body, String boundary) {
		List<Part> found = new ArrayList<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);

		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0 || headersStart > body.length) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			Part part = new Part();
			part.name = attribute(partHeaders, "name");
			part.filename = attribute(partHeaders, "filename");
			part.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			found.add(part);
			start = next;
		}
		return found;
	}

	private static String attribute(String headers, String name) {
		int at = headers.indexOf(" " + name + "=\"");
		if (at < 0) {
			at = headers.indexOf(";" + name + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int from = at + name.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		SiteServer site = new SiteServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("site stand-in on http://127.0.0.1:" + site.port() + "/ serving " + args[0]);
		if (site.httpsServer != null) {
			System.out.println("and on https://127.0.0.1:" + site.httpsServer.getAddress().getPort() + "/");
		}

		if (args.length > 2) {
			String[] host = args.clone();
			host[2] = "http://127.0.0.1:" + site.port() + "/" + args[2];
			AppletHost.main(Arrays.copyOfRange(host, 2, host.length));
		}
	}
}
