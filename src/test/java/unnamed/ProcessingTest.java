/*
 * Checks image scaling, watermarks, grayscale, output type and gzip on what the site receives.
 * Each test writes input files, starts the applet with options, and calls upload. upload drops the
 * files, waits for the site's POST count to rise by one, and returns all recorded parts. Image
 * parts are decoded again with ImageIO so their sizes and pixels can be compared. Several tests
 * change options on the running applet through config.setOption, so later uploads in the same test
 * use the new values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;

import standin.SiteServer;

public class ProcessingTest {

	@Rule
	public AppletFixture fixture = new AppletFixture();

	private File image(String name, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Red is always 200 while green and blue stay below 100, so no source pixel is
				// white or pure blue, which the watermark tests rely on.
				image.setRGB(x, y, new Color(200, (x * 7) % 100, (x * y) % 100).getRGB());
			}
		}
		File file = new File(fixture.temp.getRoot(), name);
		// The format name is the file's extension, such as "png" or "jpg".
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	private SiteServer.Part[] upload(File... files) throws Exception {
		// The count is taken before the drop, so the wait also works for the second and later
		// uploads in one test.
		int posts = fixture.site.posts;
		fixture.drop(files);
		AppletFixture.waitFor("the upload", () -> fixture.site.posts == posts + 1);
		return fixture.site.parts.toArray(new SiteServer.Part[0]);
	}

	private static BufferedImage read(SiteServer.Part part) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(part.data));
	}

	private static Color color(BufferedImage image, int x, int y) {
		return new Color(image.getRGB(x, y));
	}

	@Test
	public void scaledImagesReplaceTheDroppedOnesAndOtherFilesGoAsTheyAre() throws Exception {
		File photo = image("photo.png", 400, 200);
		File notes = fixture.file("notes.txt", "not an image");
		fixture.start("scale_images", "yes", "img_max_width", "100", "img_max_height", "100");

		SiteServer.Part[] parts = upload(photo, notes);
		assertEquals(3, parts.length);
		// The scaled copy is named with the original absolute path under "/100X100"; a 400x200
		// image in a 100x100 box takes the smaller ratio, 0.25 from the width, giving 100x50.
		assertEquals("/100X100" + photo.getAbsolutePath(), parts[1].filename);
		BufferedImage scaled = read(parts[1]);
		assertEquals(100, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
		assertEquals(notes.getAbsolutePath(), parts[2].filename);
		assertArrayEquals(Files.readAllBytes(notes.toPath()), parts[2].data);

		// a box wider than the image: the height sets the scale; a folder that cannot be read is
		// left out
		fixture.applet.config.setOption("img_max_width[0]", "200");
		// In a 200x50 box the ratios are 200/400 = 0.5 and 50/200 = 0.25; the smaller gives
		// 100x50.
		fixture.applet.config.setOption("img_max_height[0]", "50");
		// The unreadable folder adds no part.
		parts = upload(photo, fixture.unreadableFolder("locked"));
		assertEquals(100, read(parts[1]).getWidth());
		assertEquals(50, read(parts[1]).getHeight());

		// a PNG of 16 bits a sample decodes to an image of custom type
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		File deep = new File(fixture.temp.getRoot(), "deep.png");
		ImageIO.write(new BufferedImage(model, model.createCompatibleWritableRaster(400, 200), false, null), "png", deep);
		// The same 200x50 box gives the 400x200 image a height of 50.
		assertEquals(50, read(upload(deep)[1]).getHeight());

		// a watermark that cannot be loaded is left out, and the images are still scaled
		fixture.applet.config.setOption("watermark", "http://127.0.0.1:none/mark.png");
		// "none" is not a port number, so the watermark URL cannot be loaded.
		assertEquals(50, read(upload(photo)[1]).getHeight());
	}

	@Test
	public void gzippedFilesReplaceTheDroppedOnesButArchivesGoAsTheyAre() throws Exception {
		File text = fixture.file("docs/a.txt", "some text to pack");
		File archive = fixture.file("docs/b.zip", "already packed");
		fixture.start("gzip", "yes");

		// Dropping the parent folder sends both files inside it.
		SiteServer.Part[] parts = upload(text.getParentFile(), fixture.unreadableFolder("locked"));
		// One part without a filename plus one part for each of the two files.
		assertEquals(3, parts.length);
		for (SiteServer.Part part : parts) {
			if (part.filename == null) {
				continue;
			} else if (part.filename.endsWith(".zip")) {
				assertEquals(archive.getAbsolutePath(), part.filename);
				assertArrayEquals(Files.readAllBytes(archive.toPath()), part.data);
			} else {
				// Other files go under their path plus ".gz", and their data unpacks back to the
				// original bytes.
				assertEquals(text.getAbsolutePath() + ".gz", part.filename);
				assertArrayEquals(Files.readAllBytes(text.toPath()),
						new GZIPInputStream(new ByteArrayInputStream(part.data)).readAllBytes());
			}
		}
	}

	@Test
	public void aTextWatermarkIsTiledAndGrayscaleDropsTheColour() throws Exception {
		File photo = image("photo.png", 300, 200);
		// Only a width is given, so 300x200 scales to 150x100; "COPY" is drawn as text at full
		// opacity.
		fixture.start("scale_images", "yes", "img_max_width", "150", "watermark", "COPY",
				"watermark.opacity", "255", "grayscale", "yes");

		BufferedImage marked = read(upload(photo)[1]);
		assertEquals(150, marked.getWidth());
		assertEquals(100, marked.getHeight());
		int white = 0;
		for (int x = 0; x < 150; x++) {
			for (int y = 0; y < 100; y++) {
				Color c = color(marked, x, y);
				// After grayscale all three channels agree, within 1 for rounding.
				assertEquals(c.getRed(), c.getGreen(), 1);
				assertEquals(c.getRed(), c.getBlue(), 1);
				// Source pixels come out far below 250 after any gray conversion, so near-white
				// pixels can only come from the watermark text.
				white += c.getRed() > 250 ? 1 : 0;
			}
		}
		// More than 100 of the 15,000 pixels must be near white.
		assertTrue("watermark pixels: " + white, white > 100);

		// an image within the limits is marked and turned gray too
		fixture.applet.config.setOption("img_max_height", "150");
		BufferedImage small = read(upload(image("small.png", 120, 90))[1]);
		assertEquals(120, small.getWidth());
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 90; y++) {
				Color c = color(small, x, y);
				assertEquals(c.getRed(), c.getGreen(), 1);
				assertEquals(c.getRed(), c.getBlue(), 1);
			}
		}
	}

	@Test
	public void anImageWatermarkSitsAtTheBottomCentre() throws Exception {
		// A solid blue 20x10 mark, served from the site's pages and named by URL below.
		BufferedImage mark = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = mark.getGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 20, 10);
		ImageIO.write(mark, "png", new File(fixture.pages, "mark.png"));
		File photo = image("photo.png", 200, 100);
		fixture.start("watermark", fixture.base() + "mark.png");

		BufferedImage marked = read(upload(photo)[1]);
		// On a 200x100 image a 20x10 mark at the bottom centre covers x 90 to 109 and y 90 to 99;
		// (100,95) and (91,90) lie inside, (100,89) is just above, and (80,95) lies to the left.
		assertEquals(Color.BLUE, color(marked, 100, 95));
		assertEquals(Color.BLUE, color(marked, 91, 90));
		assertNotEquals(Color.BLUE, color(marked, 100, 89));
		assertNotEquals(Color.BLUE, color(marked, 80, 95));
	}

	@Test
	public void outputTypeAndJpegQuality() throws Exception {
		File png = image("photo.png", 300, 300);
		File jpeg = image("photo.jpg", 300, 300);
		fixture.start("scale_images", "yes", "img_max_width", "100");

		fixture.applet.config.setOption("img_output_type", "jpeg");
		byte[] converted = upload(png)[1].data;
		// Every JPEG starts with the bytes FF D8, so the PNG was converted.
		assertEquals(0xff, converted[0] & 0xff);
		assertEquals(0xd8, converted[1] & 0xff);

		fixture.applet.config.setOption("jpeg_quality", "1.0");
		// Both JPEG uploads scale 300x300 to a width of 100 and differ only in quality.
		byte[] best = upload(jpeg)[1].data;
		fixture.applet.config.setOption("jpeg_quality", "0.2");
		SiteServer.Part low = upload(jpeg)[1];
		assertEquals(100, read(low).getWidth());
		// A complete JPEG ends with the FF D9 marker.
		assertEquals(0xd9, low.data[low.data.length - 1] & 0xff);
		// Quality 0.2 must give less than half the bytes of quality 1.0.
		assertTrue(low.data.length + " < " + best.length, low.data.length < best.length / 2);
	}

	@Test
	public void eachPassHasItsFolderAndNothingIsEnlarged() throws Exception {
		File wide = image("wide.png", 400, 200);
		File tall = image("tall.png", 100, 300);
		// Pass 0 uses a 200x200 box, pass 1 only a width of 50; upload_unscaled also sends the
		// originals.
		fixture.start("scale_images", "yes", "img_max_width[0]", "200", "img_max_height[0]", "200",
				"img_max_width[1]", "50", "upload_unscaled", "yes");

		SiteServer.Part[] parts = upload(wide, tall);
		// Seven parts: one without a filename, the two originals, and two scaled copies for each
		// of the two passes.
		assertEquals(7, parts.length);
		assertEquals(wide.getAbsolutePath(), parts[1].filename);
		assertEquals(tall.getAbsolutePath(), parts[2].filename);
		// 400x200 into 200x200 gives 200x100; 100x300 gives 66x200, since 100*200/300 is 66.67 cut
		// to 66; at width 50 they give 50x25 and 50x150.
		int[][] sizes = {{200, 100}, {66, 200}, {50, 25}, {50, 150}};
		// A pass without a height is named with an empty height, as in "/50X".
		String[] folders = {"/200X200", "/200X200", "/50X", "/50X"};
		for (int i = 0; i < 4; i++) {
			SiteServer.Part part = parts[i + 3];
			// Scaled parts follow the originals pass by pass, in drop order within each pass.
			assertTrue(part.filename, part.filename.startsWith(folders[i] + "/"));
			assertEquals(sizes[i][0], read(part).getWidth());
			assertEquals(sizes[i][1], read(part).getHeight());
		}
	}
}
