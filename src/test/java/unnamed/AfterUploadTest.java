/*
 * Tests what follows an upload: after a good post, the redirect through the applet's host and the
 * script notification; after a refused connection, the error dialog and the fail page; and link
 * clicks in the shown page. Each test starts the applet through the AppletFixture rule and drops a
 * file. It then polls the host's record of shown documents or the applet's text, because the
 * upload and the page loads finish off the test thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

public class AfterUploadTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	/**
	 * Writes a page into the folder served under base(), so a test can name it as base() plus the
	 * file name.
	 */
	private void page(String name, String body) throws Exception {
		Files.writeString(new File(fixture.pages, name).toPath(), "<html><body>" + body + "</body></html>");
	}

	@Test
	public void aGoodUploadRedirectsThroughTheHostNotifiesThePageAndAnswersTheScriptApi() throws Exception {
		fixture.start("external_redir", fixture.base() + "done.html", "external_target", "_top",
				"redirect_delay", "300", "jsnotify", "");
		fixture.drop(fixture.file("a.txt", "first"));

		// The host records each document it shows as "url in target". Polling is needed because
		// the redirect comes only after the post and the 300 ms redirect_delay.
		AppletFixture.waitFor("the redirect", () -> fixture.host.shown.contains(fixture.base() + "done.html in _top"));
		assertTrue(fixture.host.shown.contains("javascript:uploadCompleted();"));
		// Status 1 marks a finished upload; the failing test below expects -1.
		assertEquals(1, fixture.applet.getUploadStatus());
		assertTrue(fixture.applet.getResponse().contains("<td>userfile[0]</td>"));
		assertTrue(fixture.shownText().contains("Received"));
	}

	@Test
	public void aFailedUploadReportsTheErrorAndRedirectsTheAppletToTheFailPage() throws Exception {
		page("failed.html", "Your upload failed");
		int closed;
		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// the post to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		fixture.start("url", "http://127.0.0.1:" + closed + "/upload.php", "external_redir", fixture.base() + "done.html",
				"external_redir_fail", fixture.base() + "failed.html", "redirect_delay", "0");
		// Before any upload the kept answer is empty.
		assertEquals("", fixture.applet.getResponse());
		fixture.drop(fixture.file("a.txt", "first"));

		// dismissDialog waits for the message pane, closes it and returns its text, which here
		// carries the socket error.
		assertTrue(AppletFixture.dismissDialog().contains("Connection refused"));
		fixture.waitForText("Your upload failed");
		assertEquals(-1, fixture.applet.getUploadStatus());
		assertTrue(fixture.applet.getResponse().startsWith("An error occurred while uploading"));
		// The fail page loads in the applet itself rather than through the host, so the host
		// records nothing.
		assertTrue(fixture.host.shown.isEmpty());
	}

	@Test
	public void aLinkInTheShownPageOpensThroughTheHostWithItsTarget() throws Exception {
		page("links.html", "<a href=\"http://127.0.0.1/help.html\" target=\"side\">help</a>");
		fixture.start("message", fixture.base() + "links.html");
		fixture.waitForText("help.html");

		JEditorPane editor = fixture.applet.uploadTask.editor;
		SwingUtilities.invokeAndWait(() -> {
			try {
				// One past the start of "help" falls inside the link text, so modelToView gives a
				// rectangle on the link; two pixels below its top stays on that line.
				int at = editor.getDocument().getText(0, editor.getDocument().getLength()).indexOf("help") + 1;
				Rectangle link = editor.modelToView(at);
				editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						MouseEvent.BUTTON1_DOWN_MASK, link.x, link.y + 2, 1, false, MouseEvent.BUTTON1));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The whole list is compared, so exactly one document must be opened, and with the link's
		// own target.
		assertEquals("[http://127.0.0.1/help.html in side]", fixture.host.shown.toString());
	}
}
