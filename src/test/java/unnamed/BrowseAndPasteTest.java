/*
 * Tests the ways besides a drop to hand files to the applet. The browse button and a left click
 * open a file chooser, a right click shows a popup menu, and pasting takes file lists or text
 * lines from the system clipboard. A disabled applet is checked as well: it shows the
 * permission_denied page or, when that page is not given, an error dialog. Each upload is checked
 * through the filenames of the multipart parts the site received.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import com.sylaza.dnd.DNDAppletPlus;
import standin.AppletHost;

public class BrowseAndPasteTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	/**
	 * The chooser opens on the event thread after the click, so it is found by polling for a
	 * showing dialog whose first content component is a JFileChooser.
	 */
	private static JFileChooser chooser() throws Exception {
		final JFileChooser[] found = new JFileChooser[1];
		AppletFixture.waitFor("the file chooser", () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
					found[0] = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private void click(int button, int mask) throws Exception {
		JEditorPane editor = fixture.applet.uploadTask.editor;
		// Posted with invokeLater, not invokeAndWait, because a left click opens a modal chooser
		// that would block the test until it closes.
		SwingUtilities.invokeLater(() -> editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), mask, 20, 20, 1, false, button)));
	}

	/**
	 * Waits for exactly one post, then lists each part's filename. The first part is the parent
	 * path field, which has no filename; that is the leading null in the expected lists.
	 */
	private List<String> posted() throws Exception {
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
		List<String> names = new ArrayList<>();
		fixture.site.parts.forEach(part -> names.add(part.filename));
		return names;
	}

	@Test
	public void theBrowseButtonOpensTheChooserWithAPreviewAndUploadsTheChoice() throws Exception {
		// A real 300 by 150 PNG gives the chooser's preview an image to scale.
		File image = new File(fixture.temp.getRoot(), "photo.png");
		ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", image);
		File text = fixture.file("notes.txt", "some notes");
		fixture.start("browse", "yes", "browse_button", "yes", "browse_text", "Pick files");
		assertEquals("Pick files", fixture.applet.browseButton.getText());
		// With browse_button set, the button sits in the south of the content pane's border
		// layout.
		assertSame(fixture.applet.browseButton,
				((BorderLayout) fixture.applet.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH));

		// invokeLater again, since the click opens the modal chooser.
		SwingUtilities.invokeLater(() -> fixture.applet.browseButton.doClick());
		JFileChooser chooser = chooser();
		assertTrue(chooser.isMultiSelectionEnabled());
		assertEquals(JFileChooser.FILES_AND_DIRECTORIES, chooser.getFileSelectionMode());
		// Setting the selection fires the chooser's change events on the event thread, so the
		// preview is built by the time invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> chooser.setSelectedFiles(new File[] {image, text}));
		// The preview keeps the image's 2:1 ratio: 300 by 150 scaled to width 110 gives height 55.
		assertEquals(110, fixture.applet.accessory.previewIcon.getIconWidth());
		assertEquals(55, fixture.applet.accessory.previewIcon.getIconHeight());
		SwingUtilities.invokeAndWait(() -> chooser.approveSelection());

		// Both chosen files go in one post, in the order they were selected.
		assertEquals("[null, " + image.getAbsolutePath() + ", " + text.getAbsolutePath() + "]", posted().toString());
	}

	@Test
	public void aLeftClickBrowsesAndARightClickShowsThePopupMenu() throws Exception {
		fixture.start("browse", "yes");
		// Without browse_button the button is not shown, so browsing has to start from a click on
		// the page.
		assertFalse(fixture.applet.browseButton.isShowing());

		click(MouseEvent.BUTTON1, MouseEvent.BUTTON1_DOWN_MASK);
		JFileChooser chooser = chooser();
		// Cancelling closes the modal chooser, so the right click that follows can be dispatched.
		SwingUtilities.invokeAndWait(() -> chooser.cancelSelection());

		click(MouseEvent.BUTTON3, MouseEvent.BUTTON3_DOWN_MASK);
		AppletFixture.waitFor("the popup menu", () -> fixture.applet.popupMenu.isShowing());
		MenuElement[] items = fixture.applet.popupMenu.getSubElements();
		assertEquals(1, items.length);
		assertEquals("Paste", ((javax.swing.JMenuItem) items[0]).getText());
	}

	@Test
	public void pasteUploadsTheFilesOnTheClipboard() throws Exception {
		File a = fixture.file("a.txt", "first");
		File b = fixture.file("b.txt", "second");
		fixture.start();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.Transferable() {
			public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
				return new java.awt.datatransfer.DataFlavor[] {java.awt.datatransfer.DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
				return flavor.equals(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
			}

			public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) {
				return java.util.Arrays.asList(a, b);
			}
		}, null);

		// The Paste item reads the file list straight from the system clipboard.
		SwingUtilities.invokeAndWait(() -> fixture.applet.uploadTask.pasteMenuItem.doClick());
		assertEquals("[null, " + a.getAbsolutePath() + ", " + b.getAbsolutePath() + "]", posted().toString());
	}

	@Test
	public void pastedTextLinesNameFilesInThreeForms() throws Exception {
		File a = fixture.file("a.txt", "first");
		File b = fixture.file("b.txt", "second");
		File c = fixture.file("c.txt", "third");
		File d = fixture.file("my file+1.txt", "escaped");
		fixture.start();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("file://" + a
				+ "\nfile:" + b + "\n" + c + "\n" + new File(fixture.temp.getRoot(), "missing.txt")
				+ "\nfile://" + d.toURI().getRawPath()), null);

		// This pastes through the editor instead of the menu item, so the clipboard offers only
		// text.
		SwingUtilities.invokeAndWait(() -> fixture.applet.uploadTask.editor.paste());
		// The missing file is absent from the expected names, and d comes back under its unescaped
		// path.
		assertEquals("[null, " + a + ", " + b + ", " + c + ", " + d + "]", posted().toString());
	}

	@Test
	public void aDisabledAppletShowsThePermissionPageOrTheError() throws Exception {
		java.nio.file.Files.writeString(new File(fixture.pages, "denied.html").toPath(),
				"<html><body>No permission</body></html>");
		fixture.start("permission_denied", fixture.base() + "denied.html");
		AppletHost host = fixture.host;

		// A second applet on the same host shares its params, so it sees permission_denied.
		// disabled is set before init so that init takes the refused path.
		DNDAppletPlus denied = new DNDAppletPlus();
		denied.disabled = true;
		denied.setStub(host);
		denied.init();
		denied.start();
		// The permission page takes the content pane as an editor pane and loads on its own, hence
		// the wait for its text.
		Component shown = denied.getContentPane().getComponent(0);
		assertTrue(shown instanceof JEditorPane);
		AppletFixture.waitFor("the permission page", () -> {
			String[] text = new String[1];
			try {
				SwingUtilities.invokeAndWait(() -> text[0] = ((JEditorPane) shown).getText());
			} catch (Exception e) {
				return false;
			}
			return text[0].contains("No permission");
		});

		// Once permission_denied is removed, the applet reports err.noPerm in a dialog instead.
		host.params.remove("permission_denied");
		DNDAppletPlus refused = new DNDAppletPlus();
		refused.disabled = true;
		refused.setStub(host);
		// init runs on a thread of its own because the message dialog blocks until it is closed.
		new Thread(refused::init).start();
		assertEquals(Messages.get("err.noPerm"), AppletFixture.dismissDialog());
	}
}
