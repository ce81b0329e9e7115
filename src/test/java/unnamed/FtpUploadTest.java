/*
 * Tests FTP upload against an embedded Apache FtpServer on a free local port. It has one user
 * whose home is a temp folder, and an ftplet that records each command name. The tests check the
 * files that arrive in that folder and the listing page shown afterwards. They also cover resuming
 * with APPE, active mode with PORT from the queued applet, and the login prompt that follows a
 * refused anonymous login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class FtpUploadTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	private FtpServer server;
	private int port;
	private File home;
	/**
	 * Synchronized because the ftplet adds names from server threads while the test reads the
	 * list.
	 */
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void startServer() throws Exception {
		home = fixture.temp.newFolder("ftp");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the listener pick a free port; the real port is read back once the server
		// has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user@example.com");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user store files and make folders.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("log", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				commands.add(request.getCommand());
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
		port = factory.getListener("default").getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String url(String userInfo) {
		// userInfo goes before the host and must end with "@" when given. In the tests "%40"
		// escapes the "@" inside the user name, so it is not taken as the end of the user info.
		return "ftp://" + userInfo + "127.0.0.1:" + port + "/";
	}

	private String remote(String path) throws Exception {
		return Files.readString(new File(home, path).toPath());
	}

	@Test
	public void filesAndFoldersGoUpAndTheListingIsShown() throws Exception {
		File a = fixture.file("up/a.txt", "first file");
		File c = fixture.file("up/folder/c.txt", "in a folder");
		fixture.file("up/folder/sub/d.txt", "in a subfolder");
		// The style value must appear as a stylesheet link in the listing page.
		fixture.start("url", url("user%40example.com:secret@"), "style", "site.css");

		// The unreadable folder is left out without failing the other uploads.
		fixture.drop(a, c.getParentFile(), fixture.unreadableFolder("locked"));
		fixture.waitForText("Directory listing");

		assertEquals("first file", remote("a.txt"));
		assertEquals("in a folder", remote("folder/c.txt"));
		assertEquals("in a subfolder", remote("folder/sub/d.txt"));
		String page = fixture.applet.getResponse();
		assertTrue(page, page.contains("href='site.css'"));
		// The listing row for a.txt shows its size, 10 bytes for "first file".
		assertTrue(page, page.contains("<td>a.txt</td><td>10</td>"));
		assertTrue(page, page.contains("<td>folder</td>"));
		assertEquals(1, fixture.applet.getUploadStatus());
	}

	@Test
	public void resumeAppendsToAShorterRemoteFileAndSkipsOneOfEqualSize() throws Exception {
		// The remote part.txt holds the first 4 of 10 bytes; same.txt has the same size, 4, as the
		// local file.
		Files.writeString(new File(home, "part.txt").toPath(), "0123");
		Files.writeString(new File(home, "same.txt").toPath(), "XXXX");
		File part = fixture.file("up/part.txt", "0123456789");
		File same = fixture.file("up/same.txt", "abcd");
		File fresh = fixture.file("up/new.txt", "new file");
		fixture.start("url", url("user%40example.com:secret@"), "resumable", "yes");

		fixture.drop(part, same, fresh);
		fixture.waitForText("Directory listing");

		// Resuming appends the missing "456789" to "0123".
		assertEquals("0123456789", remote("part.txt"));
		// A remote file of equal size is skipped, even though its content differs.
		assertEquals("XXXX", remote("same.txt"));
		assertEquals("new file", remote("new.txt"));
		// No STOR at all: the new file also goes up with APPE.
		assertTrue(commands.toString(), commands.contains("APPE") && !commands.contains("STOR"));
	}

	@Test
	public void activeModeFromTheQueueOfUploadApplet() throws Exception {
		// the queue sends in reverse name order, so the file of the same size already there comes
		// first; without resuming it is replaced
		Files.writeString(new File(home, "z.txt").toPath(), "XXXX");
		File a = fixture.file("up/z.txt", "same");
		File b = fixture.file("up/b.txt", "second");
		// A different applet class, with ftp_mode active, so data connections use PORT.
		fixture.startApplet("unnamed.UploadApplet", "url", url("user%40example.com:secret@"), "ftp_mode", "active");
		fixture.drop(a, b);
		// In this applet a drop only queues the files; the test waits for both rows.
		AppletFixture.waitFor("the queue", () -> ((UploadPanel) fixture.applet.uploadTask).fileModel.getRowCount() == 2);

		SwingUtilities.invokeLater(() -> ((UploadPanel) fixture.applet.uploadTask).sendButton.doClick());
		fixture.waitForText("Directory listing");

		// Without resumable, z.txt is replaced although its size matches.
		assertEquals("same", remote("z.txt"));
		assertEquals("second", remote("b.txt"));
		assertTrue(commands.toString(), commands.contains("PORT") && !commands.contains("PASV"));
	}

	@Test
	public void aRefusedAnonymousLoginAsksForTheServerAndAccount() throws Exception {
		File a = fixture.file("up/a.txt", "first file");
		// With no user info the applet logs in anonymously, which this server refuses, having only
		// the one user.
		fixture.start("url", url(""));
		fixture.drop(a);

		JOptionPane prompt = AppletFixture.optionPane();
		List<JTextField> fields = new ArrayList<>();
		// The prompt's message is a panel; its text fields are taken in order as server, user and
		// password.
		for (java.awt.Component component : ((java.awt.Container) prompt.getMessage()).getComponents()) {
			if (component instanceof JTextField) {
				fields.add((JTextField) component);
			}
		}
		// The server field is filled with the URL's host, without the port.
		assertEquals("127.0.0.1", fields.get(0).getText());
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("127.0.0.1:" + port);
			fields.get(1).setText("user@example.com");
			fields.get(2).setText("secret");
			// Setting OK closes the prompt, and the applet retries with the new server and
			// account.
			prompt.setValue(JOptionPane.OK_OPTION);
		});

		fixture.waitForText("Directory listing");
		assertEquals("first file", remote("a.txt"));
	}
}
