package unnamed;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

// Class to try to scan through a tree of files and process any images.

public final class ImageScaler
        extends FileFilter
{
    public List resultFiles;
    public AffineTransform scaleTransform;
    public String outputType;
    public Dimension maxSize = new Dimension();
    public boolean groupByDimension = true;
    public boolean uploadUnscaled = false;
    public int passIndex = 0;
    public String baseOutputDir;
    public boolean watermarked;
    public Object watermark;
    public boolean useJpegEncoder = false;
    public float jpegQuality = 1;
    public boolean grayscale = false;
    public boolean noResizeWatermark = false;

    public ImageScaler()
    {
        // The starting tempDir is kept so each pass can build its own directory from it and
        // restore tempDir afterwards.
        baseOutputDir = super.tempDir;
    }

    // We're implementing FileFilter to match this signature, but it's a little weird
    public final List process(List files)
    {
        resultFiles = new ArrayList(files.size() * 2);

        // Originals go first in the result, ahead of every scaled copy.
        if (uploadUnscaled)
        {
            groupByDimension = true;  // force
            resultFiles.addAll(files);
        }

        try
        {
            // Pass n reads img_max_width[n] and img_max_height[n]; passes run until one has
            // neither set.
            for (passIndex = 0; true; passIndex++)
            {
                String width = config.getSettingValue("img_max_width[" + passIndex + "]");
                String height = config.getSettingValue("img_max_height[" + passIndex + "]");

                // Only pass 0 falls back to the unindexed keys, and indexed keys at pass 0 turn on
                // per-size directories.
                if (passIndex == 0)
                {
                    if ((width != null && !width.equals(""))
                            || (height != null && !height.equals("")))
                    {
                        groupByDimension = true;
                    }
                    else
                    {
                        width = config.getSettingValue("img_max_width");
                        height = config.getSettingValue("img_max_height");
                    }
                }

                // -1 means no limit on that side; a non-numeric value throws, ending all remaining
                // passes but keeping the results so far.
                maxSize.width = width == null || width.equals("") ? -1 : Integer.parseInt(width.trim());
                maxSize.height = height == null || height.equals("") ? -1 : Integer.parseInt(height.trim());

                if (maxSize.height == -1 && maxSize.width == -1)
                {
                    // There may be a watermark to process, so process a single pass in that case
                    if (passIndex == 0 && (watermarked || this.grayscale))
                        processPass(files);
                    break;
                }

                processPass(files);
            }
        }
        catch (NumberFormatException e) {}

        return resultFiles;
    }

    // Do a single pass
    private void processPass(List files)
    {
        // set up a progress dialog while processing
        message = config.getSettingValue("scale_message");

        if (message == null || message.equals(""))
        {
            message  = Messages.get("mess.scale") + "\n";
            message += Messages.get("mess.wait") + "\n";

            // Shown 1-based, so passIndex 1 reads "Pass 2".
            if (groupByDimension && passIndex > 0)
                message += "Pass " + (passIndex+1) + "\n";
        }

        showProgress();
        progressTimer.start();

        Iterator i = files.iterator();

        // output starts off rooted under the base directory
        if (groupByDimension)
        {
            // Width 800 and height 600 give base/800X600/, width only "800X", height only "600",
            // keeping each pass's output apart.
            tempDir = baseOutputDir + File.separator;

            if (maxSize.width > 0)
                tempDir += maxSize.width + "X";

            if (maxSize.height > 0)
                tempDir += maxSize.height;
            tempDir += File.separator;
        }

        File dir = new File(tempDir);

        if (!dir.exists())
        {
            dir.mkdirs();
            tempDir = dir.getAbsolutePath();
        }

        // The output directory itself is added, so everything written under it is uploaded through
        // it.
        resultFiles.add(dir);

        // The first hard failure ends the pass; later files are neither processed nor added.
        while (i.hasNext() && !failed)
        {
            File file = (File)i.next();

            // If we weren't able to scale, add it anyway
            if (!processFile(file))
            {
                // The contains check keeps an original from being added once per pass.
                if (!resultFiles.contains(file))
                    resultFiles.add(file);
            }
        }

        progressDialog.setVisible(false);
        progressTimer.stop();
        processedCount = 0;
        tempDir = baseOutputDir;  // set back to the base output directory
    }

    // This method returns true if any file is seen and processed, NOT the specific file
    // it was called for, in case you have a directory of files of which only one was scaled
    private boolean processFile(File file)
    {
        if (failed)
            return false;

        // A directory is mirrored under the output and reports true even when nothing inside was
        // scaled, so it is not added again itself.
        if (file.isDirectory())
        {
            if (file.getName().equals(".") || file.getName().equals(".."))
            {
                return false;
            }

            String newDirectory = resolvePath(file.getName());
            File   dir = new File(newDirectory);

            dir.mkdirs();

            // A directory that cannot be listed gives null and has nothing to process.
            File [] files = file.listFiles();
            int max = files == null ? 0 : files.length;

            for (int i = 0; i < max; i++)
            {
                File temp = files[i];

                // If we weren't able to scale, add it anyway
                if (!processFile(temp))
                {
                    // If we weren't able to use the file, add it for upload
                    if (!resultFiles.contains(temp))
                        resultFiles.add(temp);
                }
            }

            return true;
        }

        // We don't know the actual file type so we'll
        // mark it on what the FileNameMap thinks it is.
        String name = file.getAbsolutePath();
        String contentType = fileNameMap.getContentTypeFor(name);

        // Don't process if we can't identify it
        if (contentType == null)
            return false;

        boolean jpegFile = false;
        String newFileName = resolvePath(name);
        String extension;

        // A GIF is written as JPEG: "a.gif" becomes "a.jpg".
        if (
            (extension = super.getExtension(file.getName())) != null
                && extension.equals("gif")
        )
        {
            newFileName = newFileName.substring(0, newFileName.length() -
                extension.length()) + "jpg";
        }

        if (contentType.equals("image/jpeg"))
        {
            jpegFile = true;
        }

        try
        {
            BufferedImage sourceImage;

            // Attempt to read the image file type based on the file name.
            sourceImage = readImage(file);

            // If we couldn't read it as an image, don't try to process it as one, and don't copy it.
            // Return false.
            if (sourceImage == null)
                return false;

            Dimension originalDimension = new Dimension(sourceImage.getWidth(),
                                                        sourceImage.getHeight());

            // See if we even need scaling, or watermarking.  If we do, process.
            if (!(originalDimension.height > maxSize.height
                || originalDimension.width > maxSize.width)
                    || (maxSize.height == -1 && maxSize.width == -1))
            {
                // if it's watermarked or greyscale then process it even though we don't need
                // to scale, otherwise don't bother
                File newFile = prepareFile(newFileName);

                if (watermarked)
                {
                    drawWatermark(sourceImage);
                    // grayscale, when asked for too, follows below
                    if (!grayscale)
                        return writeImage(newFile, sourceImage);
                }

                if (grayscale)
                {
                    toGrayscale(sourceImage);
                    return writeImage(newFile, sourceImage);
                }

                // Without an output type, a fitting image with no watermark or grayscale is left
                // alone, and false lets the original be uploaded.
                if (outputType == null)
                {
                    return false;
                }

                return writeImage(newFile, sourceImage);
            }

            Dimension newDimension;

            // null means no downscale is wanted, noresize is set, or the width is zero; only a
            // watermark still rewrites the image, at full size.
            if ((newDimension = computeScaledSize(originalDimension)) == null)
            {
                // If there's no watermark, and we can't generate the image, don't even
                // bother to copy it.
                if (!watermarked)
                    return false;

                File newFile = prepareFile(newFileName);

                if (watermarked)
                {
                    drawWatermark(sourceImage);
                    if (grayscale)
                        toGrayscale(sourceImage);
                    return writeImage(newFile, sourceImage);
                }
            }

            File newFile = prepareFile(newFileName);

            // A source of custom type (some PNGs) is first drawn into RGB, which the transform
            // below can scale.
            if (sourceImage.getType() == BufferedImage.TYPE_CUSTOM)
            {
                BufferedImage rgb = new BufferedImage(originalDimension.width, originalDimension.height,
                    sourceImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                rgb.createGraphics().drawImage(sourceImage, 0, 0, null);
                sourceImage = rgb;
            }

            // computeScaledSize must run first, since it sets the scaleTransform used here; the
            // copy keeps the source image type.
            BufferedImage img = new BufferedImage(newDimension.width, newDimension.height, sourceImage.getType());
            AffineTransformOp xform = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);

            xform.filter(sourceImage, img);

            // The watermark goes on after scaling so its size follows the new width, and before
            // grayscale so it turns gray too.
            if (watermarked)
            {
                drawWatermark(img);
            }

            if (grayscale)
            {
                toGrayscale(img);
            }

            // They may want to adjust compression setttings for JPEGs
            if (useJpegEncoder && jpegFile)
            {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(newFileName)));
                JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bos);
                JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(img);

                param.setQuality(jpegQuality, false);
                encoder.setJPEGEncodeParam(param);
                encoder.encode(img);
                bos.close();
            }
            // Otherwise use default encoding
            else
            {
                if (!writeImage(newFile, img))
                {
                    failed = true;
                    return false;
                }
            }

            // Keep track of how many have been added
            ++processedCount;
        }
        catch (IOException e)
        {
            // An I/O error stops the whole run through failed; other exceptions skip only this
            // file.
            System.err.println("IOException in DNDPlus");
            failed = true;
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.err.println(file.getName());
            return false;
        }

        return true;
    }

    // The size is based on the size of the maximum dimensions, if the image is less than
    // that, then don't even bother scaling
    private Dimension computeScaledSize(Dimension originalSize)
    {
        if (noResizeWatermark)
            return null;

        final float origAspect;

        // Width 0 gives aspect 0 and fails the run.
        origAspect = (float)originalSize.width/(float)originalSize.height;

        // A zero-width image can't be scaled
        if (origAspect == 0.0f)
        {
            failed = true;
            return null;
        }

        // assume that if they specify only one of them, they want it to match
        // regardless of aspect ratio.  Otherwise we have to do all kinds of wacky
        // calculations and its a lot easier just to use a hard-stop limit
        float targetScale;
        // Limits 800x600: 1600x900 has aspect 1.78, scale 800/1600 = 0.5, giving 800x450; 900x1600
        // gets 600/1600 = 0.375, giving 337x600.
        if (maxSize.width != -1)
        {
            if (maxSize.height == -1)
            {
                targetScale = (float)maxSize.width/(float)originalSize.width;
            }
            else
            {
                if (originalSize.width > maxSize.width)
                {
                    if (originalSize.height > maxSize.height)
                    {
                        // The side that is further over its limit sets the scale, so both fit
                        targetScale = Math.min((float)maxSize.width/(float)originalSize.width,
                                               (float)maxSize.height/(float)originalSize.height);
                    }
                    // scale based on width in this scenario
                    else
                    {
                        targetScale = (float)maxSize.width/(float)originalSize.width;
                    }
                }
                else
                {
                    targetScale = (float)maxSize.height/(float)originalSize.height;
                }
            }
        }
        else
        {
            targetScale = (float)maxSize.height/(float)originalSize.height;
        }

        // Don't enlarge the image
        if (targetScale > 1.0)
            return null;

        scaleTransform = AffineTransform.getScaleInstance(targetScale, targetScale);

        Dimension newSize = new Dimension((int)(originalSize.width *
            targetScale), (int)(originalSize.height * targetScale));

        // Each side stays at least 1: 5000x3 at 0.1 gives 500x0, raised to 500x1.
        if (newSize.width == 0)
            newSize.width = 1;

        if (newSize.height == 0)
            newSize.height = 1;

        return newSize;
    }


    // Text watermarks are tiled across the image; image watermarks are drawn once.
    private void drawWatermark(BufferedImage bi)
    {
        int height = bi.getHeight();
        int width = bi.getWidth();
        Graphics2D g = (Graphics2D)(bi.getGraphics());
        int initial = 10;

        if (watermark instanceof String)
        {
            // Text size is width over text length, held between 20 and 36: 400 px for 10
            // characters gives 40, cut to 36.
            int wmSize = Math.min(width/((String)watermark).length(), 36);
            wmSize = Math.max(wmSize, 20);
            Font wmFont = new Font("roman", Font.BOLD, wmSize);
            int alpha = 140;

            try
            {
                // A missing opacity throws NumberFormatException and keeps 140; values must be 0
                // to 255, as Color rejects others.
                alpha = Integer.parseInt(config.getSettingValue("watermark.opacity"));
            }

            catch (NumberFormatException e)
            {
            }

            // default opacity is 140 unless configured
            g.setColor(new Color(255,255,255, alpha));
            g.setFont(wmFont);

            FontMetrics fm;
            int stringWidth, stringHeight;
            fm = g.getFontMetrics();

            // pad the text by a few pixels
            stringWidth = fm.stringWidth((String)watermark) + 5;
            stringHeight = fm.getHeight() + 5;

            final int MIN = 75;
            // Rows are 5 text heights apart and columns twice the text width, each at least 75
            // pixels.
            int y_increment = Math.max(MIN, stringHeight*5);
            int x_increment = Math.max(MIN, stringWidth*2);

            if (stringWidth > width)
            {
                g.setFont(new Font("roman", Font.BOLD, --wmSize));
            }

            int lineNo = 0;

            for (int y = initial + wmSize; y < height; y += y_increment)
            {
                int x = wmSize;
                // Odd rows start half a text width further left, staggering the tiles.
                if (lineNo % 2 == 1)
                    x -= stringWidth/2;

                lineNo++;

                for (; x < width; x += x_increment)
                {
                    g.drawString((String)watermark, x, y);
                }
            }
        }
        // An image watermark is drawn centered along the bottom edge; one that could not be
        // loaded is left out
        else if (watermark != null)
        {
            Image wmImage = (Image)watermark;
            // parentComponent can serve as observer here because configure waited for the image to
            // load.
            int wmHeight = wmImage.getHeight(parentComponent);
            int wmWidth = wmImage.getWidth(parentComponent);
            // Bottom-centered; a watermark larger than the image is clamped to offset 0.
            int yAdjust = Math.max(bi.getHeight() - wmHeight, 0);
            int xAdjust = Math.max((bi.getWidth() - wmWidth)/2, 0);

            g.drawImage((Image)watermark, xAdjust, yAdjust, null);
        }
    }

    private static void toGrayscale(BufferedImage img)
    {
        ColorConvertOp grayScale = new ColorConvertOp(
            ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

        grayScale.filter(img, img);
    }

    public final void configure(UploadParams config)
    {
        String prop;
        super.configure(config);

        if ((prop = config.getSettingValue("jpeg_quality")) != null)
        {
            try
            {
                jpegQuality = Float.parseFloat(prop);

                // Valid qualities are 0 to 1; "85" falls back to 0.75, and an unparsable value
                // turns the encoder off.
                if (jpegQuality > 1 || jpegQuality < 0)
                {
                    jpegQuality = (float).75;
                }

                useJpegEncoder = true;
            }

            catch (NumberFormatException e)
            {
                useJpegEncoder = false;
            }
        }

        // Unlike isEnabled, the value is not trimmed, so " yes" gives false.
        if ((prop = config.getSettingValue("grayscale")) != null)
            grayscale = prop.equals("yes") || prop.equals("1");

        // Treat this as a special case of grouping
        if (config.getSettingValue("upload_unscaled") != null &&
                config.getSettingValue("upload_unscaled").equals("yes"))
        {
            this.groupByDimension = true;
            this.uploadUnscaled = true;
        }

        outputType = config.getSettingValue("img_output_type");

        if ((prop = config.getSettingValue("watermark")) != null &&
                !prop.equals(""))
        {
            watermarked = true;

            // A url is loaded as an image; any other value is drawn as text.
            if (FileFilter.isUrl(prop))
            {
                try
                {
                    watermark = parentComponent.getToolkit().getImage(new URL(prop));

                    // This method must not return until the image is loaded
                    MediaTracker mt = new MediaTracker(parentComponent);
                    mt.addImage((Image)watermark, 0);
                    mt.waitForID(0);
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                    watermark = null;
                }
            }
            else
            {
                this.watermark = prop;
            }

            noResizeWatermark = config.isEnabled("watermark.noresize");
        }
    }

    // Support all the formats you can read from, for now.  Technically if you don't understand the
    // format we're reading in then you won't be able to convert to it.  Methods in ImageIO are rather
    // scattered.
    private BufferedImage readImage(File file) throws Exception
    {
        BufferedImage sourceImage = null;
        Iterator itr;
        String fileName = file.getName();

        try
        {
            itr = ImageIO.getImageReadersByMIMEType(
                fileNameMap.getContentTypeFor(fileName));

            // No reader for the type gives null, so the file is not treated as an image.
            if (!itr.hasNext())
            {
                return null;
            }

            ImageReader ir = (ImageReader)itr.next();
            ImageInputStream iis = ImageIO.createImageInputStream(file);

            ir.setInput(iis, true);
            sourceImage = ir.read(0);
            ir.dispose();
            iis.close();
        }

        catch (NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }

        return sourceImage;
    }

    // returns true once the image has been written
    private boolean writeImage(File file, BufferedImage image) throws Exception
    {
        try
        {
            // With no output type, a name without an extension ends in the NullPointerException
            // branch and returns false.
            String oType = getExtension(file.getName());
            String outputFormat = oType;

            // img_output_type overrides the extension; without it GIF is written as "jpg".
            if (outputType != null)
            {
                outputFormat = outputType;
            }
            else if (oType.equals("gif"))
            {
                outputFormat = "jpg";
            }

            Iterator j = ImageIO.getImageWritersByFormatName(outputFormat);
            ImageWriter iw = (ImageWriter)j.next();
            ImageOutputStream ios = ImageIO.createImageOutputStream(file);

            iw.setOutput(ios);
            iw.write(image);
            iw.dispose();
            ios.close();
        }

        catch (NullPointerException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
