package unnamed;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.AppletHost;
import standin.SiteServer;

/**
 * Serves a page for the applet from the site stand-in, starts the applet in the host stand-in,
 * drops files on it and waits for what follows.
 */
public class AppletFixture extends ExternalResource {

	public final TemporaryFolder temp = new TemporaryFolder();
	public SiteServer site;
	/** The site's folder of the page, beside which the applet looks for its properties file. */
	public File pages;
	public AppletHost host;
	public UploadBase applet;

	protected void before() throws Throwable {
		temp.create();
		File folder = temp.newFolder("site");
		pages = new File(folder, "upload");
		pages.mkdir();
		Files.writeString(new File(pages, "init.html").toPath(), "<html><body>Drop files here</body></html>");
		site = new SiteServer(folder, 0);
		// the allowed types are kept in a static field from one applet to the next
		FileFilter.setAllowedTypes(null);
	}

	protected void after() {
		// Disposing every window keeps a dialog left by one test from being found by the next
		// test's optionPane.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		site.stop();
		temp.delete();
	}

	public String base() {
		return "http://127.0.0.1:" + site.port() + "/upload/";
	}

	/** Writes the page with these params (name, value, ...) after url and message, and starts its applet. */
	public UploadBase startApplet(String code, String... params) throws Exception {
		StringBuilder page = new StringBuilder("<html><body><applet code=\"" + code + "\" width=400 height=300>");
		page.append("<param name=\"url\" value=\"" + base() + "upload.php\">");
		page.append("<param name=\"message\" value=\"" + base() + "init.html\">");
		// Params come in name/value pairs, so an odd count throws on the missing value.
		for (int i = 0; i < params.length; i += 2) {
			// Values are written unescaped, so one holding a double quote breaks the tag.
			page.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">");
		}
		Files.writeString(new File(pages, "page.html").toPath(), page + "</applet></body></html>");
		host = new AppletHost(new URL(base() + "page.html"));
		applet = (UploadBase) host.start();
		// a user drops once the message page is shown: it loads on its own thread, and an answer
		// shown while it loads fails
		waitForShown("the message page", text -> !text.replaceAll("<[^>]*>", "").isBlank());
		return applet;
	}

	public UploadBase start(String... params) throws Exception {
		return startApplet("com.sylaza.dnd.DNDAppletPlus", params);
	}

	public File file(String path, String content) throws Exception {
		// The path is relative to the temporary root. Parent folders are created, so a name like
		// "dir/a.txt" works.
		File file = new File(temp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** A folder whose listing cannot be read, as one without read permission (the tests run as root). */
	public File unreadableFolder(String name) throws Exception {
		// Overriding listFiles to return null gives the same result as an unreadable folder,
		// whatever the file permissions are.
		return new File(temp.newFolder(name).getPath()) {
			public File[] listFiles() {
				return null;
			}
		};
	}

	/** Hands the files to the applet's page listener on the event thread, as a drop does. */
	public void drop(File... files) throws Exception {
		final List list = Arrays.asList(files);
		final Transferable dropped = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return list;
			}
		};
		SwingUtilities.invokeLater(() -> applet.uploadTask.handleTransferable(dropped));
		// returns once the drop is handled, or once it waits on a dialog
		SwingUtilities.invokeAndWait(() -> { });
	}

	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Polls every 50 ms for up to 20 seconds, then fails with the given description.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The text the applet shows, once the event queue has caught up. */
	public String shownText() throws Exception {
		final String[] text = new String[1];
		// The editor is read on the event thread, after the updates queued before it.
		SwingUtilities.invokeAndWait(() -> text[0] = applet.uploadTask.editor.getText());
		return text[0];
	}

	public void waitForText(final String part) throws Exception {
		waitForShown("the applet to show " + part, text -> text.contains(part));
	}

	private void waitForShown(String what, Predicate<String> shown) throws Exception {
		waitFor(what, () -> {
			try {
				return shown.test(shownText());
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Waits for a message dialog, closes it and returns its message. */
	public static String dismissDialog() throws Exception {
		JOptionPane pane = optionPane();
		// Setting the value ends the blocking showMessageDialog call and closes its dialog.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.CLOSED_OPTION));
		return String.valueOf(pane.getMessage());
	}

	/** Waits for a dialog of a JOptionPane and returns the pane. */
	public static JOptionPane optionPane() throws Exception {
		final JDialog[] found = new JDialog[1];
		waitFor("a dialog", () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
					found[0] = (JDialog) window;
					return true;
				}
			}
			return false;
		});
		// the pane resets its value when the dialog's shown event comes through
		Thread.sleep(200);
		SwingUtilities.invokeAndWait(() -> { });
		return (JOptionPane) found[0].getContentPane().getComponent(0);
	}
}
