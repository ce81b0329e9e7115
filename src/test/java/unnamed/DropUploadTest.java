package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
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

		fixture.drop(a, b, c.getParentFile());
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
		fixture.waitForText("Received");

		SiteServer.Part[] parts = fixture.site.parts.toArray(new SiteServer.Part[0]);
		assertEquals(5, parts.length);
		assertEquals("userfile_parent", parts[0].name);
		assertEquals(a.getParent(), new String(parts[0].data));
		List<File> expected = new ArrayList<>(Arrays.asList(a, b));
		walk(c.getParentFile(), expected);
		assertTrue(expected.contains(d));
		for (int i = 0; i < 4; i++) {
			assertEquals("userfile[" + i + "]", parts[i + 1].name);
			assertEquals(expected.get(i).getAbsolutePath(), parts[i + 1].filename);
			assertArrayEquals(Files.readAllBytes(expected.get(i).toPath()), parts[i + 1].data);
		}
		assertTrue(fixture.shownText().contains("d.txt"));
		assertTrue("the monitor opened and closed", Arrays.stream(Frame.getFrames())
				.anyMatch(f -> f.getTitle().equals("Uploading") && !f.isShowing()));
	}

	/** Files in the order the uploader walks a folder. */
	private static void walk(File folder, List<File> files) {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				walk(file, files);
			} else {
				files.add(file);
			}
		}
	}
}
