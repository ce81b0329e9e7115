/*
 * Decides which dropped files may be uploaded and holds helpers for filters that rewrite the file
 * list. Here process returns the list unchanged, while resolvePath and prepareFile place copies
 * under a per-instance temp folder. Allowed types and the reject flag are static, so all instances
 * share the values set last. showProgress and progressTimer display message and processedCount
 * while work runs.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class FileFilter {

	public static boolean rejectDisallowed = true;

	public boolean failed = false;

	public FileNameMap fileNameMap;

	public String tempDir = null;
	public JComponent parentComponent;

	public UploadParams config;

	public int processedCount = 0;
	public String message = "";
	public JOptionPane progressPane = null;
	public JDialog progressDialog;
	/**
	 * Holds a String[] of lower-case extensions, or null to allow every file; isAllowed casts it
	 * back.
	 */
	public static Object allowedTypes;

	/**
	 * Refreshes the progress text every second while processedCount is above 0. It is not started
	 * here.
	 */
	public Timer progressTimer = new Timer(1000, new ActionListener() {
		public final void actionPerformed(ActionEvent actionEvent) {
			if (processedCount > 0 && progressPane != null) {
				progressPane.setMessage(message + Messages.get("mess.proced") + ": " + processedCount);
				progressPane.repaint();
			}
		}
	});

	/**
	 * Each instance gets its own folder name from the current milliseconds, and nothing is created
	 * on disk until prepareFile runs.
	 */
	public FileFilter() {
		tempDir = System.getProperty("java.io.tmpdir") +
				File.separator + "uploader" + Calendar.getInstance().getTimeInMillis();
		fileNameMap = URLConnection.getFileNameMap();
	}

	/**
	 * The option list is empty, so the dialog shows no buttons. It is non-modal, so setVisible
	 * returns and the caller keeps working.
	 */
	public final void showProgress() {

		Object[] options = new Object[0];

		progressPane = new JOptionPane();

		progressPane.setOptions(options);
		progressPane.setOptionType(JOptionPane.DEFAULT_OPTION);
		progressPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		progressPane.setMessage(message);

		progressDialog = progressPane.createDialog(parentComponent, Messages.get("upload"));
		progressDialog.setModal(false);
		progressDialog.setVisible(true);
	}

	public List process(List files) {
		return files;
	}

	/**
	 * Maps an absolute path into tempDir. On Windows "C:\img\a.jpg" drops "C:" to give tempDir +
	 * "\img\a.jpg", "/img/a.jpg" gives tempDir + "/img/a.jpg", and a relative "a.jpg" gets a
	 * separator inserted.
	 */
	public final String resolvePath(String path) {

		if (System.getProperty("os.name").indexOf("Windows") != -1 &&
				path.length() > 1 && path.charAt(1) == ':') {
			return tempDir + path.substring(2, path.length());
		} else if (path.startsWith(File.separator)) {
			return tempDir + path;
		} else {
			return tempDir + File.separator + path;
		}
	}

	public static void setAllowedTypes(String[] allowed) {
		allowedTypes = allowed;
	}

	/**
	 * Returns the text after the last dot, lower-cased: "Photo.JPG" gives "jpg", "a." gives an
	 * empty string, and a name with no dot gives null.
	 */
	public static String getExtension(String name) {
		int pos = name.lastIndexOf(".");
		if (pos != -1) {
			return name.substring(pos + 1).toLowerCase();
		} else {
			return null;
		}
	}

	public void configure(UploadParams config) {
		this.config = config;
		String action = config.getSettingValue("filter_action");
		rejectDisallowed = (action == null || action.equals("reject"));
	}

	/**
	 * Creates missing parent folders and marks the file and any new parent for deletion on exit.
	 * If the parent exists but is not a folder, failed is set and null is returned.
	 */
	public final File prepareFile(String path) {

		File f = new File(path);
		File p = f.getParentFile();

		if (!p.exists()) {
			p.mkdirs();
			p.deleteOnExit();
		} else {
			if (!p.isDirectory()) {
				failed = true;
				return null;
			}
		}

		f.deleteOnExit();
		return f;
	}

	/**
	 * Compares the lower-cased extension by exact equality, so list entries must be lower-case
	 * with no spaces. Once a list is set, a file without an extension is never allowed.
	 */
	public static boolean isAllowed(File child) {

		if (allowedTypes == null) {
			return true;
		}

		String[] allowed = (String[]) allowedTypes;
		String ext;

		if ((ext = getExtension(child.getName())) != null) {

			for (int i = 0; i < allowed.length; i++) {
				if (ext.equals(allowed[i])) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isRejecting() {
		return rejectDisallowed;
	}

	public static boolean isUrl(String s) {
		return s.startsWith("http://") || s.startsWith("https://");
	}
}
