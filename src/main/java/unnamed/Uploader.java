package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * A class that sends files, directories, etc. stored
 * in a <code>List</code> to an upload URL. The file can be uploaded
 * with the file's content, content type, and filename.
 */
public class Uploader {
	public long totalBytesRead = 0;
	public StringBuffer multipartBody = new StringBuffer();
	public String authorization;
	public static final byte[] CRLF = {13, 10};
	public TransferDialog session;
	public boolean transferDone = false;
	public Vector listeners = new Vector();
	public JComponent parentComponent = null;
	public long bytesUploaded = 0;
	public String uploadUrl = "";
	public long resumeOffset = 0;

	public FileNameMap fileNameMap;
	public UploadParams params;

	/**
	 * Checks once a second and stops the upload when transferDone is set or the session rejects
	 * the progress update.
	 */
	public Timer progressTimer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			if (transferDone || !session.updateProgress(bytesUploaded)) {
				stopUpload();
			}
		}
	});

	public boolean fullPath = true;
	public boolean translatePath = false;
	public boolean encodePath = false;
	public String extraHeader;

	/**
	 * Initializes this uploader with the system's file name map.
	 */
	public Uploader() {
		fileNameMap = URLConnection.getFileNameMap();
	}

	public final void addListener(PageListener listener) {
		Vector listenerList;

		// Copy-on-write: the list is cloned before adding, so notification loops already running
		// over the old vector are not disturbed.
		listenerList = listeners == null ? new Vector(2) : (Vector) listeners.clone();

		if (!listenerList.contains(listener)) {
			listenerList.addElement(listener);
			listeners = listenerList;
		}
	}

	public final void stopUpload() {
		progressTimer.stop();
		session.showDialog(false);
		transferDone = false;
	}

	public final void notifyResult(PageEvent event) {
		if (listeners != null) {
			int index = 0;
			int size = listeners.size();

			for (; index < size; index++) {
				((PageListener) listeners.elementAt(index)).handleResult(event);
			}
		}
	}

	public final void notifyCanceled(PageEvent event) {
		if (listeners != null) {
			int index = 0;
			int size = listeners.size();

			for (; index < size; index++) {
				((PageListener) listeners.elementAt(index)).handleCanceled(event);
			}
		}
	}

	public final void writeLine(OutputStream requestSink, String data) throws UnsupportedEncodingException, IOException {
		requestSink.write(data.getBytes());
		requestSink.write(CRLF);

		// Counts the bytes in the platform default charset plus 2 for CRLF.
		bytesUploaded += data.getBytes().length + CRLF.length;
	}

	public void uploadFiles(List fileList) {
	}

	/**
	 * Begins sending the contents of the specified
	 * <code>File</code> to the upload target.
	 * @param file the <code>File</code> to upload
	 * @param requestSink a stream to write the data to the upload target.
	 */
	public void uploadFile(File file, OutputStream requestSink) throws IOException {
		if (!file.isDirectory()) {
			session.writeFile(file, "");

			FileInputStream dataSource = new FileInputStream(file);
			// A resumed transfer sends only what the server lacks.
			dataSource.skip(resumeOffset);
			resumeOffset = 0;

			try {
				copyStream(dataSource, requestSink);
			} finally {
				dataSource.close();
			}
		}
	}

	/**
	 * Sends the contents of the specified input source
	 * to the upload target.
	 * @param dataSource the input source to read.
	 * @param postSink a stream to write the data to the upload target.
	 * @throws IOException if there is a problem reading the input
	 * source or writing it to the target.
	 */
	public final void copyStream(InputStream dataSource, OutputStream postSink) throws IOException {
		int dataRead;
		byte[] buffer = new byte[8192];

		// Reads until the end of the source, however short each read is. A cancelled session
		// returns at once and resets the cursor.
		do {
			dataRead = dataSource.read(buffer, 0, buffer.length);

			if (!session.running) {
				if (parentComponent != null) {
					parentComponent.setCursor(null);
				}

				return;
			}

			if (dataRead != -1) {
				postSink.write(buffer, 0, dataRead);
				bytesUploaded += dataRead;
				totalBytesRead += dataRead;
			}
		}
		while (dataRead != -1);
	}

	public final void reportError(Exception exception) {
		session.running = false;

		exception.printStackTrace();

		JOptionPane.showMessageDialog(parentComponent, exception.
									  toString(), Messages.get(
				"err.generic1"), JOptionPane.ERROR_MESSAGE);
	}


	public final void reportInterrupted(Exception exception) {
		session.running = false;

		exception.printStackTrace();

		JOptionPane.showMessageDialog(parentComponent, exception.
									  toString(), "File Upload Interrupted",
									  JOptionPane.ERROR_MESSAGE);
	}

	public final void setSession(TransferDialog session) {
		if (this.session != null) {
			// Places the new dialog using the previous session's total size.
			session.positionWindow(Long.toString(this.session.totalSize));
		}

		this.session = session;
	}

	public String rootDirectory;
	public String parentPath;

	public final void addParentPath(File file) {
		// For a file with no parent, the file's own path is used.
		file = file.getParent() != null ? file.getParentFile() : file;
		parentPath = file.getAbsolutePath();

		if (translatePath) {
			parentPath = parentPath.replace('\\', '/');
		}

		multipartBody.append("--" + boundary + new String(CRLF));
		multipartBody.append("Content-Disposition: form-data; name=\"userfile_parent\"");
		multipartBody.append(new String(CRLF));
		multipartBody.append(new String(CRLF));
		// The part is left without a trailing CRLF, and the slash is added only to the stored
		// field, not to the written body.
		multipartBody.append(parentPath);

		if (!parentPath.endsWith("/")) {
			parentPath += "/";
		}
	}

	public void configure(UploadParams params) {
		this.params = params;

		uploadUrl = params.getSettingValue("url");

		if (params.isEnabled("full_path")) {
			fullPath = true;

			if (fullPath) {
				translatePath = params.isEnabled("translate_path");
			}
		}

		encodePath = params.isEnabled("encode_path");
		extraHeader = params.getSettingValue("extra_header");
	}

	public String pathPrefix;

	public final String getRelativePath(File file) {
		String pathName = null;

		if (fullPath) {
			pathName = file.getAbsolutePath();

			// The root is cut when the path starts with it.
			if (rootDirectory != null && pathName.
				startsWith(rootDirectory)) {
				pathName = pathName.substring(rootDirectory.length());
			}

			if (translatePath) {
				pathName = pathName.replace('\\', '/');
			}

			if (pathPrefix == null || !pathName.startsWith(pathPrefix)) {
				return pathName;
			}

			pathName = pathName.substring(pathPrefix.length());
		}
		else {
			pathName = file.getName();
		}

		return pathName;
	}

	/**
	 * Initializes a server-specific connection.
	 */
	public final void initConnection(HttpRequest request) {
		try {
			HttpConnection connection;
			// Picks a connection class by JVM vendor. Any failure leaves the request's proxy
			// unset.
			if (System.getProperty("java.vendor").indexOf("Sun Micro") != -1){
				connection = (HttpConnection) Class.forName("unnamed.ProxyConnection").newInstance();
			} else {
				connection = (HttpConnection) Class.forName("unnamed.ProxyFetcher").newInstance();
			}

			connection.url = uploadUrl;
			connection.prepare();

			request.proxyHost = connection.address;
			request.proxyPort = connection.port;
		}
		catch (Exception exception) {
		}
	}

	public String boundary = "---------------------------236946332215246208634955RD39";
	public Messages resources = new Messages();
	public PageEvent uploadEvent = new PageEvent(this);

}
