/*
 * Turns a dropped file list into an upload on a worker thread started by startUpload. The thread
 * loads allowed types, applies the single-file rule, may pass the list through an image or gzip
 * filter loaded by class name, and then counts accepted files and bytes with accumulateSize. Size
 * limits and rejections end in showError; otherwise a monitor is created and an uploader gets the
 * list, and onDone later redirects to a success or failure page. totalSize, fileCount, rejected
 * and processor are fields that each drop resets and updates.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

public class UploadListener extends PageListener {

	/**
	 * Replaced by the loaded filter in startUpload; its tempDir becomes the uploader root, where
	 * processed copies live.
	 */
	public FileFilter processor = new FileFilter();
	public int fileCount = 0;
	private Hashtable params = new Hashtable();
	public boolean rejected = false;

	/**
	 * Recurses into folders, skipping "." and "..", and adds each accepted file to totalSize and
	 * fileCount. An oversized file always sets rejected; a disallowed file sets it only in reject
	 * mode and is otherwise skipped uncounted, so with allow_types "jpg" and a non-reject
	 * filter_action, a.txt is simply ignored.
	 */
	public final void accumulateSize(File file) {

		if (rejected) {
			return;
		}

		if (file.isDirectory()) {

			String name = file.getName();

			if (name.equals(".") || name.equals("..")) {
				return;
			}

			// A directory that cannot be listed gives null and adds nothing.
			File children[] = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				accumulateSize(children[i]);
			}

		} else {

			// maxFileSize is the per-file limit in bytes, and 0 means no limit. One oversized
			// file rejects the whole drop.
			if (maxFileSize != 0 && file.length() > maxFileSize) {
				rejected = true;
				return;
			}

			if (FileFilter.isAllowed(file)) {
				totalSize += file.length();
				fileCount++;
			} else {
				rejected = FileFilter.isRejecting();
				return;
			}
		}
	}

	public void startUpload(final List fList) {

		if (config.isEnabled("embed_monitor") && uploading) {
			System.out.println("files were dropped but the upload was rejected");
			return;
		}

		Thread t = new Thread() {
			public final void run() {

				fileCount = 0;

				// setAllowedTypes is only called for a non-empty allow_types, so an empty or
				// missing setting leaves any list from an earlier drop in place.
				if (appliesAllowedTypes()) {

					String allowed = getSetting("allow_types");

					if (allowed != null && !allowed.equals("")) {
						FileFilter.setAllowedTypes(allowed.split(","));
					}
				}

				List files = fList;

				UploadListener.this.scrollPane.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
				totalSize = 0;
				rejected = false;

				if (config != null) {

					// In bachelor mode only one plain file may be sent: several items, a single
					// folder, or a running upload all show angry_bachelor.
					if (config.isEnabled("bachelor") &&
							(uploading || files.size() > 1 ||
									(files.size() == 1 && ((File) files.get(0)).isDirectory()))) {

						String message = getSetting("angry_bachelor");

						if (message == null) {
							message = "Please select just one file.";
						}

						showError(message);
						UploadListener.this.scrollPane.setCursor(null);
						return;
					}

					if (allowsImageProcessing() && (config.isEnabled("scale_images") || config.getSettingValue("watermark") != null)) {

						try {
							// watermark.noresize is "0" when scaling is on and "1" when only a
							// watermark is set.
							config.setOption("watermark.noresize", config.isEnabled("scale_images") ? "0" : "1");
							// The class must extend FileFilter; if loading or processing throws,
							// the trace is printed and the list goes on unfiltered.
							processor = (FileFilter) Class.forName("unnamed.ImageScaler").newInstance();
							processor.parentComponent = UploadListener.this.scrollPane;
							processor.configure(config);
							files = processor.process(files);
							rejected = files == null;
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (config.isEnabled("gzip") && allowsGzip()) {

						try {
							processor = (FileFilter) Class.forName("unnamed.Compressor").newInstance();
							processor.configure(config);
							processor.parentComponent = UploadListener.this.scrollPane;
							files = processor.process(files);
							rejected = files == null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// max_file is in kilobytes, so "200" gives 204800 bytes; it is set after
					// filtering, so it limits the processed files.
					maxFileSize = getSetting("max_file") != null ? Long.parseLong(getSetting("max_file")) * 1024 : 0;
				}

				// A rejected drop has no files to count.
				if (files != null) {
					for (Iterator i = files.iterator(); i.hasNext(); ) {
						accumulateSize((File) i.next());
					}
				}

				// maxUploadSize 0 means no limit. This check runs before the rejected check, so an
				// oversized drop shows the size message even when a file was also rejected.
				if (maxUploadSize != 0 && totalSize > maxUploadSize) {

					String message = getSetting("max_upload_message");

					if (message == null) {
						message = getSetting("size_exceed");
					}

					if (message == null) {
						message = getSetting("size_exceeded");
					}

					if (message == null) {
						message = "Maximum upload size exceeded";
					}

					showError(message);
					return;
				}

				if (rejected) {
					String message = getSetting("reject_message");

					if (message == null) {
						message = "Some of the files that you are attempting to upload are unacceptable.";
					}

					showError(message);
					return;
				}

				TransferDialog session = createMonitor();
				session.showDialog(true);

				Uploader uploader = createUploader();

				if (uploader == null) {
					System.out.println("invalid protocol");
					return;
				}

				uploading = true;
				// totalFiles is given the count of accepted files.
				session.totalFiles = fileCount;

				// Uses the first item of the original list, not the filtered one, so fList must
				// hold at least one entry.
				uploader.addParentPath((File) fList.get(0));

				uploader.setSession(session);
				if (processor != null) {
					uploader.rootDirectory = processor.tempDir;
				}

				config.setOption("textFields", params);
				uploader.uploadFiles(files);
			}
		};

		t.start();
	}

	public final TransferDialog createMonitor() {

		TransferDialog session = super.createMonitor();

		// When embedded, the monitor's content panel replaces the scroll pane view. bgcolor must
		// be "#RRGGBB": "#336699" gives red 51, green 102 and blue 153.
		if ((config.isEnabled("embed_monitor") || config.isEnabled("monitor.embed")) && isEmbedded()) {

			JPanel content = session.detachContentPanel();

			scrollPane.getViewport().removeAll();

			String color;

			if ((color = getSetting("bgcolor")) != null && !color.equals("")) {
				Color c = new Color(Integer.parseInt(color.substring(1, 3), 16),
						Integer.parseInt(color.substring(3, 5), 16),
						Integer.parseInt(color.substring(5, 7), 16));
				hostApplet.getContentPane().setBackground(c);
				scrollPane.getViewport().setBackground(c);
			}

			content.setOpaque(false);

			scrollPane.getViewport().add(content);

			scrollPane.setCursor(null);
		} else {

			if (isMonitorEnabled()) {
				session.positionWindow(getSetting("monitor.position"));
			}
		}

		return session;
	}

	/**
	 * A message that is an http or https link loads that page into the editor on the event thread;
	 * any other text goes into a dialog.
	 */
	public void showError(final String message) {

		if (FileFilter.isUrl(message)) {

			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					refreshEditor();
					try {
						editor.setPage(new URL(message));
					} catch (IOException e) {
						editor.setText(message);
						System.err.println("could not retrieve error page. message is " + message);
					}
					editor.repaint();
				}
			});
		} else {
			JOptionPane.showMessageDialog(scrollPane, message, Messages.get("err.noUpload"), JOptionPane.PLAIN_MESSAGE);
		}

		scrollPane.setCursor(null);
	}

	final public void refreshEditor() {
		// With a zero delay and an external redirect set, the editor is left alone so that the
		// immediate redirect in onDone is not overwritten.
		if ((getRedirectDelay() == 0 && getSetting("external_redir") != null)) {
			return;
		}
		super.refreshEditor();
	}

	public String redirectUrl;

	/**
	 * Uses external_redir after success (status 1) and external_redir_fail otherwise, and does
	 * nothing unless it is an http or https link. It sleeps the delay on the calling thread, then
	 * loads the page in the editor or, when external_target is set, in that browser target.
	 */
	public final void onDone() {

		redirectUrl = getSetting("external_redir");

		final int delay = getRedirectDelay();

		if (status != 1) {
			redirectUrl = getSetting("external_redir_fail");
		}

		if (redirectUrl == null || !FileFilter.isUrl(redirectUrl)) {
			return;
		}

		try {

			if (delay != 0) {
				Thread.sleep(delay);
			}

			String target;
			if ((target = getSetting("external_target")) == null || target.equals("")) {

				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						try {
							Document doc = editor.getDocument();
							// Clearing the stream property makes setPage load even when the URL
							// matches the page already shown.
							doc.putProperty("stream", null);
							editor.setPage(UploadListener.this.redirectUrl);
							scrollPane.repaint();
						} catch (IOException e) {
							e.printStackTrace();
							// When an immediate redirect fails, redirect_delay becomes 1, so
							// refreshEditor no longer returns early and the editor is refreshed.
							if (delay == 0) {
								config.setOption("redirect_delay", "1");
								refreshEditor();
							}
						}
					}
				});
			} else {
				hostApplet.getAppletContext().showDocument(new URL(redirectUrl), target);
			}

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Milliseconds; stays 1000 when redirect_delay is missing or not a number.
	 */
	private int getRedirectDelay() {
		String delay = getSetting("redirect_delay");
		int o = 1000;

		if (delay != null) {
			try {
				o = Integer.parseInt(delay);
			} catch (Exception e) {
				;
			}
		}

		return o;
	}

	private boolean allowsImageProcessing() {
		return (uploadMode == 110 || uploadMode == 102 || uploadMode == 1 || uploadMode == 106);
	}

	private boolean appliesAllowedTypes() {
		return (uploadMode == 110 || uploadMode == 102 ||
				uploadMode == 1 ||
				uploadMode == 106 ||
				uploadMode == 104);
	}

	private boolean allowsGzip() {
		return (uploadMode == 110 || uploadMode == 0 ||
				uploadMode == 1);
	}

	public final boolean isEmbedded() {
		return uploadMode == 1;
	}

	private boolean isMonitorEnabled() {
		return !(uploadMode == 0 ||
				uploadMode == 1);
	}

	public final void setParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Also configures the default processor, so filter_action takes effect before any drop.
	 */
	public void setConfig(UploadParams config) {
		super.setConfig(config);
		processor.configure(config);
	}
}
