/*
 * Full-size transfer progress window built on TransferDialog. The constructor lays out a
 * two-column grid of right-aligned captions and left-aligned values, above a row holding the
 * progress bar and action button, all inside the inherited frame. setFileName advances a file
 * counter on each call. updateProgress turns the inherited byte counts into elapsed time,
 * remaining time, rate and size text. showFinalStatus reuses the remaining-time row to report the
 * count. setContentLength must run before progress updates, because they read totalSize and
 * totalSizeText.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows the full progress dialog.
 */
public class ProgressDialog extends TransferDialog {
	/**
	 * Grid for contentPanel: column 0 holds the captions and the action label, and column 1 holds
	 * the values.
	 */
	public GridBagLayout layout 			= new GridBagLayout();
	public JLabel actionLabel 			= new JLabel();
	public JLabel elapsedLabel 			= new JLabel();
	public JLabel leftLabel 			= new JLabel();
	public JLabel sizeLabel 			= new JLabel();
	public JLabel leftCaptionLabel 		= new JLabel();
	public JLabel statusCaptionLabel 	= new JLabel();
	public JLabel elapsedCaptionLabel 	= new JLabel();
	
	public ProgressDialog() {
		super();
		// Because buildLayout runs from this constructor, a subclass override executes before the
		// subclass's own field initializers and constructor body, and may rely only on fields
		// declared here or in superclasses.
		this.buildLayout();
	}
	
	/**
	 * Shows the current file name and its position in the batch
	 */
	public void setFileName(final String fileName) {
		// The counter advances on every call, including calls through writeFile, and its value is
		// what showFinalStatus reports.
		this.fileCount++;
		
		final StringBuffer info = new StringBuffer();
		// abbreviate receives a limit of 31; CompactProgressDialog's version cuts longer names to
		// 27 characters.
		info.append(abbreviate(fileName, 31));
		info.append(" (");
		info.append(this.fileCount);
		info.append(" " + Messages.get("of") + " ");
		// The count is shown against totalFiles, which this class never sets.
		info.append(this.totalFiles);
		info.append(")");
		
		statusLabel.setText(info.toString());
	}
	
	/**
	 * Shows the transfer direction in the action label
	 */
	public final void setDirection(final int direction) {
		// A direction of 1 reads as download, and any other value as upload.
		actionLabel.setText(((direction == 1) ? Messages.get("download") : Messages.get("upload")) + ":");
		super.setDirection(direction);
	}
	
	public final void writeFile(final File file, final String fileName) {
		// Only the file's own name is displayed, and this call also advances the file count.
		this.setFileName(file.getName());
	}
	
	/**
	 * Updates the elapsed time, the remaining time with the rate and the transferred size
	 */
	public boolean updateProgress(final long bytesSoFar) {
		super.updateProgress(bytesSoFar);
		
		this.elapsedTime = System.currentTimeMillis() - this.startTime;
		
		// Elapsed time is in milliseconds, so multiplying by 1,000 yields bytes per second; with
		// zero elapsed time the previous rate is kept and no division happens.
		if (this.elapsedTime != 0)
			this.bytesPerSecond = this.bytesTransferred * 1000 / this.elapsedTime;
		
		// Remaining milliseconds are the bytes still to send divided by the current rate; before
		// any rate exists the estimate is 0.
		this.remainingTime = (this.bytesPerSecond > 0) ? ((this.totalSize - this.bytesTransferred) * 1000 / this.bytesPerSecond) : 0;
		
		this.elapsedLabel.setText(timeFormat.format(new Date(this.elapsedTime)));
		
		final StringBuffer leftBuf = new StringBuffer();
		leftBuf.append(timeFormat.format(new Date(this.remainingTime < 0 ? 0 : this.remainingTime)));
		leftBuf.append(" ( at ");
		// The rate goes through formatSize, so it is shown in the same unit as the sizes, followed
		// by /s.
		leftBuf.append(formatSize(bytesPerSecond));
		leftBuf.append("/s )");
		
		this.leftLabel.setText(leftBuf.toString());
		
		String total = formatSize(this.bytesTransferred);
		// totalSizeText already ends with a space, from setContentLength.
		total = total + " of " + this.totalSizeText;
		
		this.sizeLabel.setText(total);
		
		return this.running;
	}
	
	public void buildLayout() {
		this.contentPanel.setLayout(this.layout);
		final Dimension dimension = new Dimension(340, 150);
		this.contentPanel.setMaximumSize(dimension);
		this.contentPanel.setPreferredSize(dimension);
		this.actionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.actionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		this.statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.statusLabel.setPreferredSize(new Dimension(125, statusLabel.getHeight()));
		this.sizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.sizeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		this.elapsedCaptionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.elapsedCaptionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		this.elapsedCaptionLabel.setText(Messages.get("mess.elapsed") + ":");
		this.leftCaptionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.leftCaptionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		this.leftCaptionLabel.setText(Messages.get("mess.left") + ":");
		this.elapsedLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.elapsedLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		this.leftLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.leftLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		this.statusCaptionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.statusCaptionLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		this.statusCaptionLabel.setText(Messages.get("status") + ":");
		
		//row 0
		this.contentPanel.add(this.statusLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(4, 4, 0, 0), 0, 0));
		this.contentPanel.add(actionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(4, 4, 0, 4), 0, 0));
		//row 1
		this.contentPanel.add(this.sizeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
		//row 5
		this.contentPanel.add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		
		// On Mac OS X the progress bar is wrapped in a panel with a 5-pixel top border; on other
		// systems it goes straight into the button panel.
		if (System.getProperty("os.name").equals("Mac OS X")) {
			final JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			panel.add(this.progressBar);
			buttonPanel.add(panel);
		} else
			buttonPanel.add(this.progressBar, null);
		buttonPanel.add(actionButton, null);
		buttonPanel.setOpaque(false);
		// Rows 2 and 3 pair the elapsed and remaining captions with their values. Row 4 stays
		// empty, and the button panel sits at row 5 across both columns.
		this.contentPanel.add(this.elapsedCaptionLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
		this.contentPanel.add(this.leftCaptionLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(4, 0, 0, 4), 0, 0));
		this.contentPanel.add(this.elapsedLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0));
		this.contentPanel.add(this.leftLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(4, 4, 0, 0), 0, 0));
		// The status caption sits beside sizeLabel in row 1, while statusLabel in row 0 is paired
		// with the action label.
		this.contentPanel.add(this.statusCaptionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.BOTH, new Insets(4, 0, 0, 4), 0, 0));
		
		this.contentPanel.setOpaque(false);
		this.frame.getContentPane().add(contentPanel);
		
		// The frame is given a fixed size rather than being packed.
		this.frame.setSize(375, 161);
	}
	
	/**
	 * Set the total size of all the files collected
	 */
	public final void setContentLength(final long totalSize) {
		// totalSizeText caches the formatted total plus a trailing space for the size label.
		this.totalSize = totalSize;
		this.totalSizeText = formatSize(totalSize) + " ";
	}
	
	/**
	 * Shows the final status and the number of transferred files
	 */
	public void showFinalStatus() {
		// After the superclass status is shown, the remaining-time caption is blanked and its
		// value label shows the file count instead.
		super.showFinalStatus();
		this.leftCaptionLabel.setText("");
		this.leftLabel.setText(this.fileCount + " File(s) Transferred");
	}
}
