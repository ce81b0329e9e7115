package unnamed;

import java.io.File;

/**
 * An interface indicating a content handler for uploads.
 */
public interface UploadTarget {

	/**
	 * Called before a file's data is sent; the callers shown here pass an empty content type.
	 */
	void writeFile(File file, String contentType);
	void setContentLength(long totalSize);

}
