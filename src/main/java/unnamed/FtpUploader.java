package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;

import javax.swing.JOptionPane;

/**
 * A class to copy file from the file table to an FTP server.
 */
public final class FtpUploader
	extends FtpFileUploader
{

	/**
	 * A directory is created on the server and entered, its children are uploaded, and then it
	 * goes back up with "..". If the change of directory fails, its contents are skipped.
	 */
	public final void uploadFile(File file, OutputStream sink) throws IOException {
		if (file.isDirectory()) {
			client.makeDirectory(file.getName());

			if (client.changeDirectory(file.getName())) {
				uploadFiles(file.listFiles(), sink);
				client.changeDirectory("..");
			}
		}
		else {
			super.uploadFile(file, sink);
		}
	}

	public final void uploadFiles(Object[] files, OutputStream sink) {
		PrintWriter control = new PrintWriter(sink);

		// The loop stops once the session is no longer running. A directory that cannot be
		// listed gives null, and nothing of it is sent.
		for (int i = 0; files != null && i < files.length && session.running; i++) {
			File file = (File) files[i];

			try {
				if (file.isDirectory()) {
					uploadFile(file, sink);
				}
				else {
					DataConnection dataConnection;

					if ((dataConnection = client.openDataConnection()) != null) {
						// When resuming, a shorter remote copy is appended to, an equal one counts
						// as done and is skipped, and a larger one is overwritten with STOR.
						if (resumable) {
							long fileSize = client.remoteSize(file.getName());

							if (fileSize < file.length()) {
								bytesUploaded += fileSize;
								resumeOffset = Math.max(fileSize, 0);

								control.write("APPE " + file.getName());
							}
							else if (fileSize == file.length()) {
								bytesUploaded += fileSize;
								session.writeFile(file, "");
								dataConnection.close();
								continue;
							}
							else {
								control.write("STOR " + file.getName());
							}
						}
						else {
							control.write("STOR " + file.getName());
						}

						control.write("\r\n");
						control.flush();

						// Send the file data once the server accepts the transfer.
						if (client.isPositive()) {
							OutputStream dataSink = dataConnection.getOutputStream();

							try {
								uploadFile(file, dataSink);
							} finally {
								dataSink.close();
							}

							// Only a 226 reply counts as success. Any other outcome stops the
							// session, shows the server reply and ends the whole batch.
							if (client.expectReply("226")) {
								continue;
							}
						}
					}

					session.running = false;

					JOptionPane.showMessageDialog(parentComponent,
							client.lastMessage, "Upload Failed",
							JOptionPane.
							ERROR_MESSAGE);

					return;
				}
			}
			catch (SocketException exception) {
				reportInterrupted(exception);
			}
			catch (IOException exception) {
				reportError(exception);
			}
		}
	}

}
