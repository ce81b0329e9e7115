/*
 * Checks how uploads reach the site over HTTPS and through an HTTP proxy, and which headers they
 * carry. Before any test, keytool makes one self-signed PKCS12 store, and the JVM's key and trust
 * store properties point at it, so the site's HTTPS server and the uploading client share the same
 * certificate. Proxy properties are set inside single tests and cleared after each one. Each
 * upload drops a file through AppletFixture, waits for one POST and the "Received" text, then
 * compares what the site recorded.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpsAndProxyTest {

	@ClassRule
	public static TemporaryFolder keys = new TemporaryFolder();

	@Rule
	public AppletFixture fixture = new AppletFixture();

	/**
	 * The clear method resets these once all tests have run; the two proxy entries are also
	 * cleared after every single test by noProxy.
	 */
	private static final String[] SETTINGS = {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore", "site.https",
			"http.proxyHost", "http.proxyPort"};

	/** A certificate for 127.0.0.1 that the JVM both serves and trusts. */
	@BeforeClass
	public static void certificate() throws Exception {
		// The store sits in the class-wide temporary folder, so it lasts for every test in the
		// class and is removed after them.
		File store = new File(keys.getRoot(), "site.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "site", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
				.inheritIO().start();
		// A nonzero exit means no store was written, and every HTTPS test would then fail later
		// with a less direct error.
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.keyStore", store.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
		// Trusting the same file the server serves from lets the client accept the self-signed
		// certificate.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("site.https", "0");
	}

	@AfterClass
	public static void clear() {
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}

	@After
	public void noProxy() {
		// Clearing here keeps one test's proxy from routing the next test's requests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private String https() {
		// The site's HTTPS server is already bound when this is called, so its real port is built
		// into the url passed to fixture.start.
		return "https://127.0.0.1:" + fixture.site.httpsServer.getAddress().getPort() + "/upload.php";
	}

	/**
	 * Returns the data of the part at index 1, which the tests compare with the bytes of the
	 * dropped file.
	 */
	private byte[] upload(File file) throws Exception {
		fixture.drop(file);
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
		fixture.waitForText("Received");
		return fixture.site.parts.get(1).data;
	}

	@Test
	public void anHttpsUploadGoesStraightToTheServer() throws Exception {
		File file = fixture.file("secret.txt", "sent over TLS");
		fixture.start("url", https());
		assertArrayEquals(Files.readAllBytes(file.toPath()), upload(file));
		// A bare path as request target shows the client spoke to the server directly, not through
		// a proxy.
		assertEquals("/upload.php", fixture.site.target);
	}

	@Test
	public void anHttpsUploadTunnelsThroughTheProxyThatTheProxyPageNames() throws Exception {
		// Synchronized because the proxy thread appends while the test thread reads the list.
		List<String> requests = Collections.synchronizedList(new ArrayList<>());
		// Port 0 takes any free port, bound to loopback only; closing it at the end of the try
		// makes accept throw and stops the proxy thread.
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> serveProxy(proxy, requests)).start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(proxy.getLocalPort()));
			File file = fixture.file("tunnelled.txt", "through the tunnel");
			fixture.start("url", https());

			assertArrayEquals(Files.readAllBytes(file.toPath()), upload(file));
			int port = fixture.site.httpsServer.getAddress().getPort();
			// Both first lines must appear in this order: the GET for the proxy page, answered
			// with this proxy's own address, then a CONNECT to the HTTPS port, which shows the
			// upload went through the tunnel.
			assertEquals("[GET http://www.sampleworks-upload.example/proxy.php HTTP/1.1, CONNECT 127.0.0.1:" + port
					+ " HTTP/1.1]", requests.toString());
		}
	}

	/** A proxy that names itself on proxy.php and opens CONNECT tunnels. */
	private static void serveProxy(ServerSocket proxy, List<String> requests) {
		// Runs until the test closes the socket; the resulting exception is caught below and this
		// check then ends the loop.
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				ByteArrayOutputStream head = new ByteArrayOutputStream();
				// the head ends at the first empty line
				while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\n\r\n")) {
					// One byte at a time, so nothing after the head is taken from the stream
					// before the tunnel starts.
					head.write(in.read());
				}
				String request = head.toString(StandardCharsets.ISO_8859_1).split("\r?\n")[0];
				requests.add(request);
				OutputStream out = client.getOutputStream();
				if (request.startsWith("GET")) {
					// The body is this proxy's own host and port; Content-Length uses the
					// character count, which equals the byte count in ISO-8859-1.
					String answer = "127.0.0.1:" + proxy.getLocalPort();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length() + "\r\nConnection: close\r\n\r\n" + answer)
							.getBytes(StandardCharsets.ISO_8859_1));
					client.close();
					continue;
				}
				String[] target = request.split(" ")[1].split(":");
				Socket server = new Socket(target[0], Integer.parseInt(target[1]));
				// Sent only after the connection to the target succeeded; the client then starts
				// TLS over this same socket.
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				// One thread per direction copies bytes unchanged, so the TLS handshake and the
				// upload pass straight through.
				new Thread(() -> pipe(server, client)).start();
				new Thread(() -> pipe(client, server)).start();
			} catch (Exception e) {
				// the proxy is closed
			}
		}
	}

	/**
	 * Copies until the source's input ends, then half-closes the other socket's output so its peer
	 * sees end of stream while the reverse direction keeps running.
	 */
	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception e) {
			// one side closed
		}
	}

	@Test
	public void aPlainUploadGoesThroughTheProxyThatTheSiteNames() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy port is the site server's own port, so the site itself receives the proxied
		// request and records it.
		System.setProperty("http.proxyPort", Integer.toString(fixture.site.port()));
		File file = fixture.file("proxied.txt", "through the proxy");
		fixture.start();

		assertArrayEquals(Files.readAllBytes(file.toPath()), upload(file));
		// A request sent through a proxy carries the absolute URL, so the target is the full base
		// URL plus upload.php.
		assertEquals(fixture.base() + "upload.php", fixture.site.target);
	}

	@Test
	public void theRequestCarriesTheAuthorizationTheExtraHeaderAndTheUserAgent() throws Exception {
		Files.writeString(new File(fixture.pages, "radupload_properties.txt").toPath(), "max_upload=100\n");
		fixture.start("chap", "dXNlcjpwYXNz", "extra_header", "X-Upload-Token: 42");
		upload(fixture.file("a.txt", "text"));

		// The chap value is sent as given after "Basic ", and the extra_header line becomes a
		// header named X-Upload-Token with the value 42.
		assertEquals("Basic dXNlcjpwYXNz", fixture.site.headers.getFirst("Authorization"));
		assertEquals("42", fixture.site.headers.getFirst("X-Upload-Token"));
		assertTrue(fixture.site.headers.getFirst("User-Agent").startsWith("Sample Upload Plus. Version 3.10"));
	}
}
