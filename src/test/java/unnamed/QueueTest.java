/*
 * Covers queue mode, where drops collect as rows in the upload panel's file table until a Send
 * button uploads them together. Tests cast the applet's upload task to UploadPanel to reach its
 * model, buttons and menu items, and read table columns on the event thread through column. Each
 * test checks the layout, the queue's rows and, after a send, the parts the site recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Rule;
import org.junit.Test;

import standin.SiteServer;

public class QueueTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	private UploadPanel panel() {
		// Valid only when the upload task is an UploadPanel, as it is in queue mode; otherwise the
		// cast throws.
		return (UploadPanel) fixture.applet.uploadTask;
	}

	private Object[] column(int column) throws Exception {
		Object[] values = new Object[panel().fileModel.getRowCount()];
		// Values are read on the event thread with invokeAndWait, so the model is not read while
		// Swing changes it.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < values.length; row++) {
				values[row] = panel().fileModel.getValueAt(row, column);
			}
		});
		return values;
	}

	@Test
	public void dropsCollectInTheTableAndSendUploadsThemTogether() throws Exception {
		File a = fixture.file("q/a.txt", "first");
		File b = fixture.file("q/b.txt", "second");
		File c = fixture.file("q/c.txt", "third");
		fixture.start("queue", "yes");
		// Waits for the empty queue's prompt so the drops reach a ready panel.
		fixture.waitForText("Drop files here");

		fixture.drop(a, c);
		fixture.drop(b);
		assertSame(panel().fileTable, panel().scrollPane.getViewport().getView());
		assertEquals("3", panel().countLabel.getText());
		// Column 1 holds file names; the two drops add to one queue of three rows.
		assertEquals("[c.txt, b.txt, a.txt]", Arrays.toString(column(1)));
		assertSame(panel().sendButton.getParent(), fixture.applet.getContentPane());
		// Dropping only queues the files; nothing is posted before Send.
		assertEquals(0, fixture.site.posts);
		assertEquals("[Paste, Remove, Send]", Arrays.toString(Arrays.stream(fixture.applet.popupMenu.getSubElements())
				.map(item -> ((JMenuItem) item).getText()).toArray()));

		((UploaderApplet) fixture.applet).jsAddTextField("note", "hello");
		SwingUtilities.invokeAndWait(() -> panel().sendButton.doClick());
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
		fixture.waitForText("Received");

		SiteServer.Part[] parts = fixture.site.parts.toArray(new SiteServer.Part[0]);
		// Part 0, the note field, then the three files in table order c, b, a.
		assertEquals(5, parts.length);
		assertEquals("note", parts[1].name);
		assertEquals("hello", new String(parts[1].data));
		assertEquals(c.getAbsolutePath(), parts[2].filename);
		assertEquals(a.getAbsolutePath(), parts[4].filename);
		// After the send the queue is empty, the editor view comes back and the send button is
		// taken off.
		assertEquals(0, panel().fileModel.getRowCount());
		assertSame(panel().editor, panel().scrollPane.getViewport().getView());
		assertNull(panel().sendButton.getParent());
		// The form data script URL must have been passed to the host to show.
		assertTrue(fixture.host.shown.contains("javascript:r_getFormData();"));
	}

	@Test
	public void aFolderInTheQueueOfUploadAppletIsSentWithAllItsFiles() throws Exception {
		File a = fixture.file("up/a.txt", "first");
		File d = fixture.file("up/docs/d.md", "# notes");
		File c = fixture.file("up/docs/sub/c.txt", "third");
		// This applet class shows the queue without a queue setting.
		fixture.startApplet("unnamed.UploadApplet");
		fixture.drop(a, d.getParentFile());
		// The folder is a single row next to a.txt.
		AppletFixture.waitFor("the queue", () -> panel().fileModel.getRowCount() == 2);

		SwingUtilities.invokeLater(() -> panel().sendButton.doClick());
		fixture.waitForText("Received");
		Map<String, String> received = new HashMap<>();
		for (SiteServer.Part part : fixture.site.parts) {
			if (part.filename != null) {
				received.put(part.filename, new String(part.data));
			}
		}
		// The folder's files, including those in its sub folder, are each sent under their
		// absolute path.
		assertEquals(Map.of(a.getAbsolutePath(), "first", d.getAbsolutePath(), "# notes", c.getAbsolutePath(), "third"), received);
	}

	@Test
	public void aDropPastTheLimitOrOfOtherTypesIsRefusedAndRolledBack() throws Exception {
		// max_upload is 1 KiB, 1024 bytes: a.txt uses 600, b.txt would make 1200 and is refused,
		// and e.txt later makes 1000, which fits.
		fixture.start("queue", "yes", "max_upload", "1", "allow_types", "txt", "reject_message", "Text only");
		fixture.drop(fixture.file("a.txt", "x".repeat(600)));

		fixture.drop(fixture.file("b.txt", "x".repeat(600)));
		assertEquals("Maximum upload size exceeded", AppletFixture.dismissDialog());
		fixture.drop(fixture.file("c.txt", "x".repeat(300)), fixture.file("d.png", "x"));
		assertEquals("Text only", AppletFixture.dismissDialog());
		// The whole refused drop is rolled back, so c.txt, within the limit, is left out with
		// d.png.
		assertEquals(1, panel().fileModel.getRowCount());

		fixture.drop(fixture.file("e.txt", "x".repeat(400)));
		assertEquals(2, panel().fileModel.getRowCount());
	}

	@Test
	public void headerClicksSortViewsSwitchAndRemoveTakesTheSelectedRows() throws Exception {
		// a file of 3 GiB, past what an int holds
		File big = fixture.file("big.bin", "");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// 3L << 30 is 3,221,225,472 bytes; the long shift keeps the value from overflowing an
			// int.
			file.setLength(3L << 30);
		}
		// With max_upload 0 the 3 GiB file is still queued.
		fixture.start("queue", "yes", "max_upload", "0");
		fixture.drop(fixture.file("a.txt", "xxx"), fixture.file("b.txt", "x"), fixture.file("c.txt", "xx"), big);
		SwingUtilities.invokeAndWait(() -> {
			// The detailed view has four columns; validate lays out the header so getHeaderRect
			// returns real bounds.
			panel().detailedMenuItem.doClick();
			fixture.applet.validate();
		});
		assertEquals(4, panel().fileTable.getColumnCount());

		JTableHeader header = panel().fileTable.getTableHeader();
		Rectangle size = header.getHeaderRect(3);
		// Clicking column 3 sorts by size, large first and then small first; the 3 GiB file must
		// sort as the largest.
		for (String expected : new String[] {"[big.bin, a.txt, c.txt, b.txt]", "[b.txt, c.txt, a.txt, big.bin]"}) {
			// The click lands 5 pixels inside the header cell of column 3.
			SwingUtilities.invokeAndWait(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, size.x + 5, size.y + 5, 1, false, MouseEvent.BUTTON1)));
			assertEquals(expected, Arrays.toString(column(1)));
		}

		SwingUtilities.invokeAndWait(() -> {
			// Rows 0 and 2 of [b, c, a, big] are b.txt and a.txt, so Remove leaves c.txt and
			// big.bin.
			panel().fileTable.setRowSelectionInterval(0, 0);
			panel().fileTable.addRowSelectionInterval(2, 2);
			panel().removeButton.doClick();
			panel().listMenuItem.doClick();
		});
		assertEquals("[c.txt, big.bin]", Arrays.toString(column(1)));
		assertEquals("2", panel().countLabel.getText());
		// The list view goes back to two columns.
		assertEquals(2, panel().fileTable.getColumnCount());
	}

	@Test
	public void theSideBarHoldsTheButtonsAndNoSendButtonGoesBelowWithBrowseButton() throws Exception {
		fixture.start("queue", "yes", "showSideBar", "yes", "browse_button", "yes", "send_button", "yes");
		fixture.drop(fixture.file("a.txt", "x"));

		Container content = fixture.applet.getContentPane();
		BorderLayout layout = (BorderLayout) content.getLayout();
		// With the side bar, the remove, send and browse buttons all sit in the container at EAST,
		// and nothing is placed at SOUTH.
		Container side = (Container) layout.getLayoutComponent(BorderLayout.EAST);
		assertSame(side, panel().removeButton.getParent());
		assertSame(side, panel().sendButton.getParent());
		assertSame(side, fixture.applet.browseButton.getParent());
		assertNull(layout.getLayoutComponent(BorderLayout.SOUTH));
	}

	@Test
	public void noSendButtonWhenTheSettingSaysNo() throws Exception {
		fixture.start("queue", "yes", "send_button", "no");
		fixture.drop(fixture.file("a.txt", "x"));
		// The queue still shows the table, but the send button is never added.
		assertSame(panel().fileTable, panel().scrollPane.getViewport().getView());
		assertNull(panel().sendButton.getParent());
	}
}
