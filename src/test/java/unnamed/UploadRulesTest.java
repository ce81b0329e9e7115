/*
 * Checks the rules applied to a drop before anything is sent: total and per-file size, allowed
 * types, one-file mode and messages given as URLs. assertRefused dismisses the dialog, compares
 * its text and then checks that no POST arrived.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

public class UploadRulesTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	private void assertRefused(String message) throws Exception {
		assertEquals(message, AppletFixture.dismissDialog());
		// The pause gives a wrongly started upload time to reach the site before the count is
		// checked.
		Thread.sleep(300);
		assertEquals("nothing is sent", 0, fixture.site.posts);
	}

	@Test
	public void sizeLimitsAreInKibibytes() throws Exception {
		File small = fixture.file("small.txt", "x".repeat(1000));
		File large = fixture.file("large.txt", "x".repeat(1100));

		// Limits are in KiB: at most 2048 bytes in all and 1024 bytes per file.
		fixture.start("max_upload", "2", "max_file", "1", "size_exceeded", "Too much");
		fixture.drop(small, large);
		// large.txt's 1100 bytes break the per-file limit, which shows this message rather than
		// size_exceeded.
		assertRefused("Some of the files that you are attempting to upload are unacceptable.");

		// 1000 + 1000 + 100 = 2100 bytes is over the 2048 total, which shows the size_exceeded
		// text.
		fixture.drop(small, fixture.file("more.txt", "x".repeat(1000)), fixture.file("last.txt", "x".repeat(100)));
		assertRefused("Too much");

		// 2000 bytes in all, with each file at most 1024, so this drop is sent.
		fixture.drop(small, fixture.file("more.txt", "x".repeat(1000)));
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
	}

	@Test
	public void disallowedTypesRejectTheDropUnlessTheFilterSkipsThem() throws Exception {
		File text = fixture.file("a.TXT", "text");
		File image = fixture.file("b.png", "not text");

		// a.TXT passes "txt,doc", so types match regardless of case.
		fixture.start("allow_types", "txt,doc", "reject_message", "Only text");
		fixture.drop(text, image);
		assertRefused("Only text");

		fixture.applet.config.setOption("filter_action", "skip");
		// The changed config is handed to the upload task again so the new filter_action applies.
		fixture.applet.uploadTask.setConfig(fixture.applet.config);
		fixture.drop(text, image);
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
		// Part 0 and the text file; the png is skipped.
		assertEquals(2, fixture.site.parts.size());
		assertEquals(text.getAbsolutePath(), fixture.site.parts.get(1).filename);
	}

	@Test
	public void aBachelorTakesOneFileOnly() throws Exception {
		File one = fixture.file("one.txt", "1");
		fixture.start("bachelor", "yes", "angry_bachelor", "Just one, please");

		fixture.drop(one, fixture.file("two.txt", "2"));
		assertRefused("Just one, please");
		// A folder is refused in this mode just as two files are.
		fixture.drop(one.getParentFile());
		assertRefused("Just one, please");

		fixture.drop(one);
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == 1);
	}

	@Test
	public void aMessageThatIsAUrlIsShownAsAPage() throws Exception {
		Files.writeString(new File(fixture.pages, "big.html").toPath(), "<html><body>Your files are too big</body></html>");
		// 2000 bytes exceed the 1024-byte limit, and since the message is a URL its page text is
		// shown instead of a dialog.
		fixture.start("max_upload", "1", "max_upload_message", fixture.base() + "big.html");

		fixture.drop(fixture.file("big.txt", "x".repeat(2000)));
		fixture.waitForText("Your files are too big");
		assertEquals(0, fixture.site.posts);
	}
}
