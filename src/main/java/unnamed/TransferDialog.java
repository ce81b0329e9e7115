package unnamed;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Base window showing the progress of an upload or download.
 */
public abstract class TransferDialog implements UploadTarget {

	// dimensions
	public int width;
	public int height;

	// dialog and its components
	public JFrame frame;

	// status and navigation panel
	public JProgressBar progressBar;
	public JButton actionButton;
	public JLabel statusLabel = new JLabel("Gathering data ...");
	public JPanel contentPanel = new JPanel();
	public JPanel buttonPanel = new JPanel();

	// upload features
	public long fileCount;
	public long startTime;
	public long totalSize;
	public long totalFiles;
	public long bytesPerSecond;
	public long remainingTime;
	public long elapsedTime;
	public long bytesTransferred;

	public String totalSizeText = "";

	// for time display
	public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public NumberFormat numberFormat;

	// state
	public boolean downloading = false;
	public boolean running = true;
	public boolean cancelled = false;
	public boolean exitRequested = false;
	public boolean keepVisible = false;
	public boolean panelDetached;

	// shared dialog messages
	public Messages strings = new Messages();

	/**
	 * Returns a JPanel containing
	 * the innerworkings of the transfer UI, without the surrounding
	 * JFrame. The caller may then add the returning JPanel into some
	 * other panel of their own choosing.
	 */
	public final JPanel detachContentPanel() {

		// The panel is removed from the frame so it can have a new parent; a component has only
		// one parent.
		if (frame != null) {
			frame.getContentPane().remove(contentPanel);
		}

		// This flag keeps showDialog(true) from showing the empty frame.
		panelDetached = true;
		return contentPanel;
	}

	public TransferDialog() {

		// make dialog
		frame = new JFrame();
		frame.setResizable(false);
		// Closing the window is handled by the listener below, which closes it only after the
		// transfer has stopped.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// set up formatters for progress report
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		// dialog controls
		actionButton = new JButton();
		actionButton.setText(Messages.get("cancel"));
		actionButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				onButtonClicked(e);
			}
		});

		frame.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				// While a transfer is running the close box does nothing; the button must be used
				// to stop it.
				if (!running) {
					cancelled = true;
					showDialog(false);
				}
			}
		});

		progressBar = new JProgressBar();
		progressBar.setMaximumSize(new Dimension(200, 25));
		progressBar.setMinimumSize(new Dimension(200, 25));
		progressBar.setPreferredSize(new Dimension(200, 25));
		progressBar.setStringPainted(true);

		// progress is counted in thousandths
		progressBar.setMaximum(1000);
	}

	/**
	 * Sets the operation type (upload or download) and the
	 * window title.
	 * @param direction The new direction value
	 */
	public void setDirection(final int direction) {
		if (direction == 1) {
			downloading = true;
			frame.setTitle(Messages.get("title.download"));
		} else {
			frame.setTitle(Messages.get("title.upload"));
		}
	}

	public final void onButtonClicked(ActionEvent evt) {

		// every client-side action terminates
		// the running upload/download process
		running = false;
		// exitRequested tells the uploader to report the end rather than a restart.
		exitRequested = true;

		// cancels before it shows the final status.
		if (evt.getActionCommand().equals("Exit"))
			cancelled = true;

		showDialog(false);
	}

	/**
	 * Update progress report, as the upload process going along.
	 * The method may return a false, to instruct the caller to
	 * abort the upload process.
	 * @return Whether the upload process should continue.
	 */
	public boolean updateProgress(final long bytesSoFar) {
		bytesTransferred = bytesSoFar;

		// calculate position on the progress bar
		if (totalSize > 0) {
			// Scaled to thousandths; for example 250 of 1000 bytes gives 250. Multiplying first
			// keeps precision, but would overflow beyond about 9.2e15 bytes.
			int progressValue = (int) (bytesTransferred * 1000 / totalSize);

			// set value on progressbar
			if (progressValue > 0)
				progressBar.setValue(progressValue);
		}
		return running;
	}

	/**
	 * Formats a byte count as megabytes, kilobytes or bytes.
	 *
	 * @param bytes Size of the bytes
	 * @return String The formatted message
	 */
	public String formatSize(final long bytes) {
		// Megabytes use 1,000,000 while kilobytes use 1024; for example 20,000,000 bytes show as
		// 20 and 20,480 bytes as 20.
		if (bytes > 10000000) {
			return new StringBuffer().append(
					Long.toString(bytes / 1000000L)).append(Messages.get("mb"))
					.toString();
		} else if (bytes > 10240) {
			return new StringBuffer().append(
					Long.toString(bytes / 1024L)).append(Messages.get("kb"))
					.toString();
		} else {
			return new StringBuffer().append(
					Long.toString(bytes)).append(" ").append(
					Messages.get("bytes")).toString();
		}
	}

	public final void showDialog(final boolean show) {

		if (show) {
			if (!panelDetached)
				frame.setVisible(true);

			// The start time resets on every show, so each transfer is timed from the moment its
			// window appears.
			startTime = System.currentTimeMillis();
			cancelled = false;
			actionButton.setActionCommand("cancel");
		} else {
			// show a complete notification and leave it on screen as long as
			// user wants.
			if (keepVisible && !cancelled)
				showFinalStatus();
			else
				frame.setVisible(false);
		}
	}

	/**
	 * Builds up the final status of the upload transfer operation.
	 */
	public void showFinalStatus() {

		StringBuffer status = new StringBuffer();

		status.append(Messages
				.get((downloading ? "download" : "upload")));
		status.append(" ");

		// Append the outcome to the final status report.
		if (running) {
			// make sure bar is totally full
			// in case it skipped somehow
			updateProgress(totalSize);
			status.append("Completed");
			statusLabel.setText(Messages.get("completed"));
		} else {
			status.append("Cancelled");
			statusLabel.setText(Messages.get("cancelled"));
		}
		// This replaces the label set just above, so the combined status text is what is shown.
		statusLabel.setText(status.toString());

		// the button now closes the dialog
		actionButton.setText(new StringBuffer().append(" ").append(
				Messages.get("exit")).append(" ").toString());
		// The "Exit" command makes onButtonClicked mark the dialog as cancelled when the button is
		// pressed.
		actionButton.setActionCommand("Exit");
		frame.setTitle(status.toString());
	}

	/**
	 * Shortens a file name to its first and last 14 characters.
	 * @param str The input file name
	 * @param len The length from which the name is shortened
	 * @return The abbreviated string
	 */
	public String abbreviate(String str, int len) {

		// With len under 28 a string of at least len characters but shorter than 28 makes the
		// substrings overlap; one under 14 characters throws.
		if (str.length() < len)
			return str;

		StringBuffer sb = new StringBuffer();
		sb.append(str.substring(0, 14));
		sb.append("...");
		sb.append(str.substring(str.length() - 14, str.length()));
		return sb.toString();
	}


	/**
	 * Absolutely positions the dialog frame. If the value begins with
	 * parentheses, the rest is parsed as an x,y pair. Otherwise it is
	 * one of TL, TR, BL, BR or CENTER.
	 * @param allign
	 */
	public final void positionWindow(String allign) {
		int x;
		int y;

		// calculate good starting position
		Dimension sz = frame.getSize();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle screen = ge.getMaximumWindowBounds();

		// custom location
		if	(allign == null)
			return;
		else
			allign = allign.toUpperCase();

		// start at top left
		x = 0;
		y = 0;

		// Top Left: leave the frame where it is
		if (allign.equals("TL")) {
			return;
		}

		// Top Right
		else if (allign.equals("TR")) {
			// top right
			x = screen.width - sz.width;
		}

		// Bottom left
		else if (allign.equals("BL")) {
			// bottom left
			y = screen.height - sz.height;
		}

		// Bottom right
		else if (allign.equals("BR")) {
			// bottom right
			y = screen.height - sz.height;
			x = screen.width - sz.width;
		}

		// center the window
		else if (allign.toLowerCase().equals("center")) {
			Point center = ge.getCenterPoint();
			x = center.x - (sz.width / 2);
			y = center.y - (sz.height / 2);
		}

		// try reading the coordinates in the string
		// as an absolute x,y window location pair, 0,0 being top left
		else if (allign.startsWith("(") && allign.endsWith(")")) {
			try {
				// For example "(100,50)" yields x=100, y=50; a malformed pair keeps whatever was
				// parsed before the failure, starting from 0,0.
				allign = allign.substring(1, allign.length() - 1);
				String[] parts = allign.split(",");
				x = Integer.parseInt(parts[0]);
				y = Integer.parseInt(parts[1]);
			} catch (Exception ex) {
			}

		}

		// frame relative to absolute desktop X,Y coordinates
		frame.setLocation(x, y);
	}
}
