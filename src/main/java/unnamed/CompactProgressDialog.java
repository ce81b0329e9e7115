/*
 * A smaller variant of ProgressDialog that replaces the grid with a narrow vertical stack, shows
 * an icon-only action button, and prefixes each value label with its caption text because the
 * caption labels are never added. updateProgress lets the parent run first and then overwrites the
 * elapsed, remaining and size labels. The formatSize and abbreviate overrides change how sizes and
 * file names read, including in code inherited from the parent.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

/**
 * Modest progress dialog. Anything to save real-estate
 */
public final class CompactProgressDialog extends ProgressDialog {
	
	public CompactProgressDialog() {
		// In GMT a Date built from a millisecond count formats as a plain duration, and minutes
		// wrap at 60, so 3,725,000 ms reads as 02min 05sec.
		this.timeFormat = new SimpleDateFormat("mm'min' ss'sec'");
		this.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.numberFormat = NumberFormat.getInstance();
		this.numberFormat.setMinimumFractionDigits(2);
		this.numberFormat.setMaximumFractionDigits(2);
	}
	
	/**
	 * Updates the elapsed time, the remaining time and the transferred size
	 */
	public final boolean updateProgress(final long bytesSoFar) {
		// The parent's updateProgress has already filled these labels; the values below are
		// recomputed and overwrite them with captioned text.
		super.updateProgress(bytesSoFar);
		
		this.elapsedTime = System.currentTimeMillis() - this.startTime;
		this.elapsedLabel.setText(Messages.get("mess.elapsed") + " " + timeFormat.format(new Date(this.elapsedTime)));
		// When no time has elapsed the previous rate is kept. Example: 2,000,000 bytes in 4,000 ms
		// gives 500,000 bytes/s, and 3,000,000 bytes still to go then gives 6,000 ms, shown as
		// 00min 06sec.
		if (this.elapsedTime != 0)
			this.bytesPerSecond = this.bytesTransferred * 1000 / this.elapsedTime;
		this.remainingTime = (this.bytesPerSecond > 0) ? ((this.totalSize - this.bytesTransferred)* 1000 / this.bytesPerSecond) : 0;
		final StringBuffer leftBuf = new StringBuffer(Messages.get("mess.left") + ": ");
		// A negative estimate, which occurs when more bytes have arrived than totalSize, is shown
		// as zero.
		leftBuf.append(timeFormat.format(new Date(this.remainingTime < 0 ? 0 : this.remainingTime)));
		this.leftLabel.setText(leftBuf.toString());
		
		final StringBuffer bytesBuf = new StringBuffer(Messages.get("status") + ": ");
		bytesBuf.append(formatSize(this.bytesTransferred) + " " + Messages.get("of") + " " + this.totalSizeText);
		this.sizeLabel.setText(bytesBuf.toString());
		
		return this.running;
	}
	
	/**
	 * Compact panel with buttons and labels displayed accross
	 */
	public final void buildLayout() {
		// ProgressDialog's constructor calls this before this class's constructor body runs. It
		// replaces the parent layout entirely, so the action and caption labels are never shown.
		this.contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		final Dimension dimension = new Dimension(230, 115);
		this.contentPanel.setMaximumSize(dimension);
		this.contentPanel.setMinimumSize(dimension);
		this.contentPanel.setPreferredSize(dimension);
		buttonPanel.add(this.progressBar, null);
		buttonPanel.add(this.actionButton, null);
		buttonPanel.setOpaque(false);
		buttonPanel.setMaximumSize(new Dimension(230, 22));
		contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		contentPanel.add(statusLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		contentPanel.add(buttonPanel);
		contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		contentPanel.add(sizeLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		contentPanel.add(this.elapsedLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		contentPanel.add(this.leftLabel);
		
		this.frame.getContentPane().add(this.contentPanel);
		
		final Font font = contentPanel.getFont();
		// Labels given a null font inherit the panel's font, which is plain and one point smaller.
		contentPanel.setFont(font.deriveFont(Font.PLAIN, font.getSize() - 1));
		statusLabel.setFont(null);
		sizeLabel.setFont(null);
		leftLabel.setFont(null);
		elapsedLabel.setFont(null);
		statusLabel.setAlignmentX(0.5f);
		sizeLabel.setAlignmentX(0.5f);
		leftLabel.setAlignmentX(0.5f);
		elapsedLabel.setAlignmentX(0.5f);
		actionButton.setText("");
		actionButton.setIcon(new ImageIcon(getClass().getResource("/images/x.jpg")));
		actionButton.setMargin(new Insets(0, 0, 0, 0));
		this.progressBar.setForeground(Color.blue);
		this.progressBar.setMaximumSize(new Dimension(180, 15));
		this.progressBar.setMinimumSize(new Dimension(180, 15));
		this.progressBar.setPreferredSize(new Dimension(180, 15));
		this.progressBar.setFont(null);
		
		this.frame.setSize(230, 120);
	}
	
	/**
	 * Text shorter than len comes back unchanged. Otherwise the result is the first 12 and last 12
	 * characters around an ellipsis, 27 characters whatever len is, so a 40-character name becomes
	 * 27.
	 */
	public final String abbreviate(String text, int len) {
		if (text.length() < len)
			return text;
		
		final StringBuffer buffer = new StringBuffer();
		buffer.append(text.substring(0, 12));
		buffer.append("...");
		buffer.append(text.substring(text.length() - 12, text.length()));
		return buffer.toString();
	}
	
	/**
	 * Divides by 1,048,576 and shows two decimals, so 1,572,864 bytes becomes 1.50MB, using the
	 * default locale's decimal separator.
	 */
	public final String formatSize(final long size) {
		final float megabytes = (float) size / (1024 * 1024);
		final StringBuffer formatBuf = new StringBuffer();
		formatBuf.append(numberFormat.format(megabytes));
		formatBuf.append("MB");
		return formatBuf.toString();
	}
	
	/**
	 * After the transfer has ended change the text of the stop button to ""
	 */
	public final void showFinalStatus() {
		super.showFinalStatus();
		// The text is cleared after the superclass status so the button shows only its icon.
		this.actionButton.setText("");
	}
}
