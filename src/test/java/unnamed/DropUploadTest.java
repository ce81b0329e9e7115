/*
 * Tests the HTTP upload of dropped files. All dropped files and folder contents go in one
 * multipart post, with a parent path part first, and an unreadable folder is left out. The
 * server's answer is kept with its line breaks and characters, while an answer cut off by a reset
 * counts as a failure. The last test answers from its own server socket, so it controls each reply
 * byte for byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import standin.SiteServer;

public class DropUploadTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	@Test
	public void droppedFilesAndFoldersGoInOnePostAndTheAnswerIsShown() throws Exception {
		File a = fixture.file("drop/a.txt", "first file");
		File b = fixture.file("drop/b.txt", "second");
		File c = fixture.file("drop/folder/c.txt", "in a folder");
		File d = fixture.file("drop/folder/sub/d.txt", "in a subfolder");
		fixture.start();
		fixture.waitForText("Drop files here");

		// Dropping c's folder rather than c sends c and, through the subfolder, d.
		fixture.drop(a, b, c.getParentFile());
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
		fixture.waitForText("Received");

		SiteServer.Part[] parts = fixture.site.parts.toArray(new SiteServer.Part[0]);
		// One parent part plus four file parts.
		assertEquals(5, parts.length);
		assertEquals("userfile_parent", parts[0].name);
		// The parent part carries the folder of the first dropped file.
		assertEquals(a.getParent(), new String(parts[0].data));
		List<File> expected = new ArrayList<>(Arrays.asList(a, b));
		// Lists the folder in the same listFiles order the uploader walks, so the expected files
		// line up with the part indexes.
		walk(c.getParentFile(), expected);
		assertTrue(expected.contains(d));
		for (int i = 0; i < 4; i++) {
			assertEquals("userfile[" + i + "]", parts[i + 1].name);
			assertEquals(expected.get(i).getAbsolutePath(), parts[i + 1].filename);
			assertArrayEquals(Files.readAllBytes(expected.get(i).toPath()), parts[i + 1].data);
		}
		assertTrue(fixture.shownText().contains("d.txt"));
		// The monitor frame titled Uploading stays in Frame.getFrames() after it closes, hidden.
		assertTrue("the monitor opened and closed", Arrays.stream(Frame.getFrames())
				.anyMatch(f -> f.getTitle().equals("Uploading") && !f.isShowing()));
	}

	@Test
	public void anUnreadableFolderIsLeftOutAndAUrlWithoutPathPostsToTheRoot() throws Exception {
		File a = fixture.file("drop/a.txt", "first file");
		fixture.start("url", "http://127.0.0.1:" + fixture.site.port());

		fixture.drop(a, fixture.unreadableFolder("locked"));
		fixture.waitForText("Received");
		// A URL with no path posts to "/".
		assertEquals("/", fixture.site.target);
		// The locked folder adds no part: only the parent part and a.txt remain.
		assertEquals(2, fixture.site.parts.size());
		assertEquals(a.getAbsolutePath(), fixture.site.parts.get(1).filename);
	}

	@Test
	public void theAnswerKeepsItsLinesAndCharactersAndOneCutOffIsAnError() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept gives up after 20 seconds if the applet never connects.
			server.setSoTimeout(20000);
			fixture.start("url", "http://127.0.0.1:" + server.getLocalPort() + "/upload.php");
			String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n";

			// CRLF line ends in the body come back as "\n".
			assertEquals("first line\nsecond line\n", answer(server, head + "\r\nfirst line\r\nsecond line\r\n", false));
			// The chunked body is decoded as UTF-8, as the charset names, and its pieces are
			// joined.
			assertEquals("Grüße aus Köln, naïve café", answer(server, head + "Transfer-Encoding: chunked\r\n\r\n"
					+ chunk("Grüße aus Köln, ") + chunk("naïve café") + "0\r\n\r\n", false));
			// A 204 with no body gives an empty answer but still status 1.
			assertEquals("", answer(server, "HTTP/1.1 204 No Content\r\nServer: Microsoft-HTTPAPI/2.0\r\n\r\n", false));
			assertEquals(1, fixture.applet.getUploadStatus());

			// The body stops partway and the connection is reset, which sets status -1.
			answer(server, head + "\r\n<html><body>Half an ans", true);
			assertEquals(-1, fixture.applet.getUploadStatus());
		}
	}

	private static String chunk(String text) {
		// The size line counts UTF-8 bytes in hex, not characters: "naïve café" is 10 characters
		// but 12 bytes, so its size line is "c".
		return Integer.toHexString(text.getBytes(StandardCharsets.UTF_8).length) + "\r\n" + text + "\r\n";
	}

	/**
	 * Uploads a file; the server reads the request and sends this answer, and with reset then waits
	 * and drops the connection. Returns the answer the applet keeps.
	 */
	private String answer(ServerSocket server, String response, boolean reset) throws Exception {
		// Clearing message lets the wait below tell when this upload's answer has arrived.
		fixture.applet.uploadTask.message = null;
		fixture.drop(fixture.file("a.txt", "text"));
		try (Socket socket = server.accept()) {
			InputStream in = socket.getInputStream();
			StringBuilder request = new StringBuilder();
			// Headers are read one byte at a time up to the blank line, so no body byte is taken
			// too early.
			while (request.indexOf("\r\n\r\n") < 0) {
				request.append((char) in.read());
			}
			// Then exactly Content-Length body bytes are read, so the applet has sent the whole
			// request before the answer is written.
			in.readNBytes(Integer.parseInt(request.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1")));
			socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
			if (reset) {
				Thread.sleep(300);
				// Linger on with a zero timeout makes close send a reset instead of a normal end;
				// the 300 ms sleep first lets the applet read the partial answer.
				socket.setSoLinger(true, 0);
			}
		}
		AppletFixture.waitFor("the answer", () -> fixture.applet.uploadTask.message != null);
		return fixture.applet.getResponse();
	}

	/** Files in the order the uploader walks a folder. */
	private static void walk(File folder, List<File> files) {
		// listFiles order, with subfolders walked in place, is the order the parts are expected
		// in.
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				walk(file, files);
			} else {
				files.add(file);
			}
		}
	}
}
