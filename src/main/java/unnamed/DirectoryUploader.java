package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

// Uploads a directory tree by traversing it and writing out each entry

public final class DirectoryUploader
    extends FileUploader
{
    /**
     * Directories are sent as their entries through writeFiles; plain files go through the parent
     * class's upload.
     */
    public final void uploadFile(File file, OutputStream out) throws IOException
    {
        if (file.isDirectory())
        {
            // listFiles gives null when the directory cannot be listed; that null is passed on to
            // writeFiles unchanged.
            File [] files = file.listFiles();

            writeFiles(files, out);
        }
        else
        {
            super.uploadFile(file, out);
        }
    }
}
