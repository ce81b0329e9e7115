package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Upload progress window with a thumbnail of the current file.
 */
public final class UploadDialog extends TransferDialog {

	// layout
	private GridBagLayout mainLayout = new GridBagLayout();
	private JPanel progressPanel = new JPanel();
	private JLabel iconLabel = new JLabel();
	private GridBagLayout detailLayout = new GridBagLayout();
	private JLabel totalLabel = new JLabel();
	private JLabel transferredLabel = new JLabel();
	private JPanel detailPanel = new JPanel();

	// icon size
	public Dimension thumbnailSize = new Dimension(57, 57);

	/**
	 * Transfer dialog layout is fixed size.
	 */
	public UploadDialog() {
		super();

		// Languages other than English get a 10 px wider window for longer labels.
		width = (Messages.getLanguage().equals("en")) ? 300 : 310;
		height = 151;
		frame.setSize(width, height);
		buildLayout();
	}

	/**
	 * Update the active file name.
	 * @param theFileObj The file being uploaded
	 */
	public final void writeFile(File theFileObj, final String name) {
		// Counts every file passed in, including those whose thumbnail fails to load.
		fileCount++;
		statusLabel.setText(new StringBuffer().append(Messages.get("upload")).append(" ").append(
				abbreviate(theFileObj.getName(), 31)).toString());

		// If we find a picture, we add a thumbnail 57 px wide
		ImageIcon icon = loadPreviewIcon(theFileObj.getAbsolutePath());

		// show the thumbnail, or clear the label
		if (icon != null && icon.getIconWidth() != -1) {
			iconLabel.setIcon(icon);
		} else {
			iconLabel.setIcon(null);
		}
	}

	/**
	 * Accepts bytes transferred so far from the caller
	 * and shows them in the transferred label.
	 * @param bytesSoFar The filesize transfered
	 */
	public final boolean updateProgress(long bytesSoFar) {
		// The base class stores the value and moves the bar; the label reads bytesTransferred
		// afterwards.
		super.updateProgress(bytesSoFar);

		transferredLabel.setText(new StringBuffer().append(formatSize(bytesTransferred)).append(" ").append(
				Messages.get("transferred")).toString());

		return running;
	}

	private void buildLayout() {
		contentPanel.setLayout(mainLayout);

		// Panel widths follow the frame width chosen in the constructor, so buildLayout must run
		// after width is set.
		buttonPanel.setMinimumSize(new Dimension(width - 5, 37));
		buttonPanel.setPreferredSize(new Dimension(width - 5, 37));
		contentPanel.setMinimumSize(new Dimension(width - 12, 97));
		contentPanel.setPreferredSize(new Dimension(width - 12, 97));

		iconLabel.setMinimumSize(thumbnailSize);
		iconLabel.setPreferredSize(thumbnailSize);
		iconLabel.setIconTextGap(0);

		statusLabel.setPreferredSize(new Dimension(200, 17));
		statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		totalLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		transferredLabel.setHorizontalTextPosition(SwingConstants.LEFT);

		detailPanel.setLayout(detailLayout);
		detailPanel.setMinimumSize(new Dimension(220, 60));
		detailPanel.setPreferredSize(new Dimension(220, 60));

		progressPanel.setMinimumSize(new Dimension(288, 70));
		progressPanel.setPreferredSize(new Dimension(288, 70));
		contentPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Fix for MAC OSX
		if (System.getProperty("os.name").equals("Mac OS X")) {
			javax.swing.JPanel progressBarP = new JPanel();
			progressBarP.setLayout(new BoxLayout(progressBarP, BoxLayout.X_AXIS));
			progressBarP.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			progressBarP.add(progressBar);
			buttonPanel.add(progressBarP);
		} else
			buttonPanel.add(progressBar, null);

		buttonPanel.add(actionButton, null);

		contentPanel.add(progressPanel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		detailPanel.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 3, 0), 0, 0));
		detailPanel.add(totalLabel, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 3, 0), 0, 0));
		detailPanel.add(transferredLabel, new GridBagConstraints(0, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
		progressPanel.add(iconLabel, null);
		progressPanel.add(detailPanel, null);

		// add content panel to dialog
		frame.getContentPane().add(contentPanel);
	}

	/**
	 * Sets the size of the content being transfered
	 * (overall).
	 * @param totalBytes The content length
	 */
	public final void setContentLength(long totalBytes) {
		totalSize = totalBytes;

		// set the total size string
		totalLabel.setText(new StringBuffer().append(formatSize(totalSize)).append(" ").append(Messages.get("total"))
				.append(" ").toString());
	}

	/**
	 * Loads the image file as a thumbnail scaled to the thumbnail width.
	 * @param filePath
	 * @return the thumbnail, or null
	 */
	private ImageIcon loadPreviewIcon(String filePath) {
		ImageIcon icon = null;
		Image image = frame.getToolkit().createImage(filePath);
		if (image != null)
			icon = new ImageIcon(image.getScaledInstance(thumbnailSize.width, -1, 0));
		return icon;
	}

};
