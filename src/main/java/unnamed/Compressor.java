package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 *	A class to compress files/directories and their subdirectories
 */
public final class Compressor extends FileFilter {

    /**
     *	Builds the progress message
     */
    public Compressor() {

        message = new StringBuffer().append(Messages.get("mess.gzip")).append("\n").toString();
        message = new StringBuffer().append(message).append(Messages.get("mess.wait")).append("\n").toString();
    }

    /**
     *	Compresses all input files and returns a list of compressed files
     *
     *	@param list files to compress
     *	@return new list of compressed files
     */
    public final List process(List list) {

        showProgress();
        // The timer runs only while compression runs, and processedCount is reset to 0 at the end
        // for the next batch.
        progressTimer.start();

        List output = new ArrayList();
        Iterator iterator = list.iterator();

        File dir = new File(tempDir);

        if (!dir.exists()) {

            // mkdirs failure is not checked here; a bad output path shows up later, in
            // compressFile.
            dir.mkdirs();
        }

        // Cancelling stops before the next top level file; files already compressed stay in the
        // output.
        while (iterator.hasNext() && !failed) {

            File file = (File) iterator.next();
            File compressed = compressFile(file, output);

            if (compressed != null) {

                output.add(compressed);
            }
        }

        progressDialog.hide();
        progressTimer.stop();

        processedCount = 0;

        return output;
    }

    /**
     *	Scans through directories recursively to compress (@see FileFilter) files
     *
     *	@param file file or directory to compress
     *	@param output list collecting compressed files
     *	@return compressed file
     */
    private File compressFile(File file, List output) {

        if (failed) {

            return null;
        }

        String filename = file.getAbsolutePath();

        if (file.isDirectory()) {

            // Skips the "." and ".." entries so the walk cannot loop back up the tree.
            if (!file.getName().equals(".") && !file.getName().equals("..")) {

                File newDir = new File(resolvePath(file.getName()));
                newDir.mkdirs();

                // A directory that cannot be listed gives null and adds nothing.
                File childList[] = file.listFiles();

                for (int i = 0; childList != null && i < childList.length; i++) {

                    // Children go straight into output; a child that failed gives null and is left
                    // out, as at the top level.
                    File compressed = compressFile(childList[i], output);

                    if (compressed != null) {

                        output.add(compressed);
                    }
                }

                return newDir;

            } else {

                return null;
            }

        } else {

            String ext = getExtension(file.getName());

            // if file already compressed don't compress twice
            if (ext != null && (ext.equals("gz")
                    || ext.equals("zip")
                    || ext.equals("bz")
                    || ext.equals("bz2")
                    || ext.equals("tgz"))) {

                // Files that are already compressed are returned as they are and not copied to the
                // output directory.
                return file;

            } else {

                // place new file in new directory
                File gzipped = new File(new StringBuffer().
                        append(resolvePath(filename)).
                        append(".gz").toString());

                // if parent directory doesn't exist create it
                File parentDir = gzipped.getParentFile();

                if (!parentDir.exists()) {

                    parentDir.mkdirs();

                } else {

                    // A plain file where the directory should be cancels the whole batch.
                    if (!parentDir.isDirectory()) {

                        failed = true;

                        return null;
                    }
                }

                try {

                    GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gzipped));
                    FileInputStream in = new FileInputStream(file);
                    byte buffer[] = new byte[1024];
                    int read = 0;

                    // Reads at most 512 bytes at a time into the 1024 byte buffer; the loop ends
                    // at -1 (end of file).
                    while ((read = in.read(buffer, 0, 512)) >= 1) {

                        out.write(buffer, 0, read);
                    }

                    out.close();
                    in.close();

                    processedCount++;

                    return gzipped;

                } catch (IOException e) {

                    e.printStackTrace();
                    // On an I/O error the streams are left open and the whole batch is cancelled.
                    failed = true;
                }
            }
        }

        return null;
    }
}
