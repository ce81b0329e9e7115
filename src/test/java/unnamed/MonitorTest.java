/*
 * Drives the applet's progress monitors and checks what they show. Tests start the applet with
 * monitor settings and drop files. They then either find the monitor frame among all AWT frames by
 * its "Upload Completed" title, or take the embedded monitor from the upload task's scroll pane.
 * texts, showsPicture and find walk the monitor's component tree depth first to read label and
 * button texts, look for icons and pick the first button. Clicks run on the event thread through
 * SwingUtilities.invokeAndWait.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

public class MonitorTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	/** The texts of the labels and buttons under a component. */
	private static List<String> texts(Component component) {
		// Button texts get a "button:" prefix so a test can tell them from label texts; labels and
		// buttons are matched before the Container branch, so their children are not visited.
		List<String> texts = new ArrayList<>();
		if (component instanceof JLabel) {
			texts.add(((JLabel) component).getText());
		} else if (component instanceof AbstractButton) {
			texts.add("button:" + ((AbstractButton) component).getText());
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				texts.addAll(texts(child));
			}
		}
		return texts;
	}

	private static Frame finished() throws Exception {
		// The one-element array lets the lambda, which can only use effectively final locals, hand
		// back the frame it found.
		Frame[] found = new Frame[1];
		AppletFixture.waitFor("the final status", () -> {
			for (Frame frame : Frame.getFrames()) {
				// isShowing skips a frame hidden in an earlier round that Frame.getFrames may
				// still return.
				if (frame.isShowing() && frame.getTitle().equals("Upload Completed")) {
					found[0] = frame;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void eachMonitorKeptVisibleEndsWithItsFinalStatus() throws Exception {
		File a = fixture.file("a.txt", "x".repeat(2000));
		File b = fixture.file("b.txt", "y".repeat(3000));
		// Each row holds the setting name, its value, a text expected among the button texts, and
		// a fragment expected in some text; "button:" alone means a button with empty text.
		String[][] types = {
			{"monitor.type", "", "button: Exit ", "2 File(s) Transferred"},
			{"monitor.type", "thumbnails", "button: Exit ", " total "},
			{"small_monitor", "yes", "button:", "MB of "},
			{"simple_monitor", "yes", "button: Exit ", "2 File(s) Transferred"},
		};
		for (String[] type : types) {
			// monitor_keep_visible keeps the frame up after the upload so its final state can be
			// read; each round starts the applet again with the next monitor type.
			fixture.start(type[0], type[1], "monitor_keep_visible", "yes");
			fixture.drop(a, b);
			Frame monitor = finished();
			// the upload sets the last texts just after the title
			AppletFixture.waitFor("the final texts", () -> texts(monitor).stream().anyMatch(text -> text.contains(type[3])));
			List<String> texts = texts(monitor);
			// The type value leads each message, so a failure names the monitor type that failed.
			assertTrue(type[1] + texts, texts.contains("Upload Completed"));
			assertTrue(type[1] + texts, texts.contains(type[2]));
			assertTrue(type[1] + texts, texts.stream().anyMatch(text -> text.contains(type[3])));

			// The first button in tree order is clicked; the frame must then be hidden, so the
			// next round's finished cannot pick it up again.
			AbstractButton exit = find(monitor, AbstractButton.class);
			SwingUtilities.invokeAndWait(exit::doClick);
			assertTrue(!monitor.isShowing());
		}
	}

	@Test
	public void theThumbnailMonitorClearsThePictureForAFileThatIsNone() throws Exception {
		File photo = new File(fixture.temp.getRoot(), "photo.png");
		ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", photo);
		fixture.start("monitor.type", "thumbnails", "monitor_keep_visible", "yes");
		fixture.drop(photo, fixture.file("notes.txt", "not a picture"));
		// The last file is not a picture, so the thumbnail monitor must end with no label icon
		// anywhere.
		assertTrue(!showsPicture(finished()));
	}

	private static boolean showsPicture(Component component) {
		if (component instanceof JLabel && ((JLabel) component).getIcon() != null) {
			return true;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				if (showsPicture(child)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the component itself before any child, then the first match depth first, or null
	 * when none matches.
	 */
	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void anEmbeddedMonitorShowsTheRunningUploadAndCancelStopsIt() throws Exception {
		File big = new File(fixture.temp.getRoot(), "big.bin");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// setLength makes a 40 MiB file without writing its content byte by byte.
			file.setLength(40 * 1024 * 1024);
		}
		// a server that takes the request slowly and never answers
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = slow.accept(); InputStream in = socket.getInputStream()) {
				byte[] buffer = new byte[16384];
				while (in.read(buffer) != -1) {
					// At most 16 KiB per read with a 20 ms pause caps intake near 800 KiB a
					// second, so the 40 MiB upload is still running when the test checks progress
					// and clicks cancel.
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// closed by the test
			}
		}).start();

		try {
			// A max_upload of 102400 KiB is above the 40960 KiB file; bgcolor and canceled_message
			// are checked below.
			fixture.start("url", "http://127.0.0.1:" + slow.getLocalPort() + "/upload.php", "max_upload", "102400",
					"embed_monitor", "yes", "bgcolor", "#336699", "canceled_message", "Stopped");
			fixture.drop(big);
			// The scroll pane's view turns into a JPanel once the embedded monitor is shown.
			AppletFixture.waitFor("the embedded monitor", () -> fixture.applet.uploadTask.scrollPane.getViewport().getView() instanceof JPanel);
			JPanel monitor = (JPanel) fixture.applet.uploadTask.scrollPane.getViewport().getView();
			// "#336699" is read as the hex red, green and blue values 0x33, 0x66 and 0x99.
			assertEquals(new Color(0x33, 0x66, 0x99), fixture.applet.getContentPane().getBackground());
			// the size text is the last label that a progress update sets
			AppletFixture.waitFor("progress", () -> texts(monitor).stream().anyMatch(text -> text.matches(".* of 41 MB ")));
			List<String> texts = texts(monitor);
			assertTrue(texts.toString(), texts.contains("big.bin (1 of 1)"));
			// The 40 MiB file is 41,943,040 bytes, shown as 41 MB, which matches dividing by a
			// million and dropping the fraction.
			assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches(".* of 41 MB ")));

			// The first button in the embedded monitor is the one that cancels.
			SwingUtilities.invokeAndWait(() -> find(monitor, AbstractButton.class).doClick());
			fixture.waitForText("Stopped");
			// After the cancel, the canceled_message text is shown and the status reads 0.
			assertEquals(0, fixture.applet.getUploadStatus());
		} finally {
			// Closing the socket ends the slow server thread, whose catch swallows the resulting
			// exception.
			slow.close();
		}
	}
}
