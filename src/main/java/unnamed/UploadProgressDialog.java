package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Extends the ProgressDialog to include status updates peculiar to uploads
 *
 */
public  final class UploadProgressDialog extends ProgressDialog {
    private Applet applet;

    public JEditorPane linkPane;

    /**
     * Constructor
     *
     */
    public  UploadProgressDialog() {
        // these are persisted to avoid unnecessary runtime creation
        timeFormat = new SimpleDateFormat("mm'min' ss'sec'"); //  NOI18N
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT")); // NOI18N
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
    }

    /**
     * Updates the remaining time each time a part of the file has been sent/received
     *
     */
    public  final boolean updateProgress(long bytesWritten) {
        super.updateProgress(bytesWritten);

        elapsedTime = System.currentTimeMillis() - startTime;
        // With no elapsed time the division is skipped and the previous rate is kept. For
        // example, 2,000,000 bytes in 4000 ms gives 500,000 bytes per second.
        if (elapsedTime != 0)
            bytesPerSecond = (bytesTransferred * 1000) / elapsedTime;

        if (bytesPerSecond > 0) {
            // For example, 1,000,000 bytes still to send at 500 B/s gives 2,000,000 ms remaining.
            remainingTime = ((totalSize - bytesTransferred) * 1000) /
                bytesPerSecond;
        } else {
            remainingTime = 0;
        }

        StringBuffer s = new StringBuffer(
                new StringBuffer().append("<html><b>")
                        .append(Messages.get("mess.left"))
                        .append("</b><html>: ").toString());

        // The time format shows only minutes and seconds of a GMT date, so it wraps every hour.
        // Zero, or a minute or more, is formatted; anything between 1 and 59999 ms reads "Less
        // than a minute".
        if ((remainingTime == 0) || (remainingTime >= 60000)) {
            s.append(timeFormat.format(
                    new Date((remainingTime < 0) ? 0 : remainingTime)));
        } else {
            s.append("Less than a minute");
        }

        leftLabel.setText(s.toString());

        return running;
    }

    // Shows that the upload is completing
    public  final void showCompleting(String name) {
        fileCount++;
        statusLabel.setText("Please wait while your upload completes");
        contentPanel.revalidate();
    }

    /**
     * Builds the dialog's layout without showing it
     *
     */
    public  final void buildLayout() {
    	linkPane = new JEditorPane();

        linkPane.setEditable(false);
        linkPane.setPreferredSize(new Dimension(330, 25));
        linkPane.setMaximumSize(new Dimension(330, 25));
        linkPane.setBorder(null);
        linkPane.setOpaque(false);

        linkPane.addHyperlinkListener(new HyperlinkListener() {
            public final void hyperlinkUpdate(HyperlinkEvent evt) {
                final URL url = evt.getURL();

                // Links open only when the applet has an AppletContext, and only on activation
                // events, not on hover.
                AppletContext ctx = applet.getAppletContext();

                if ((ctx != null) &&
                        (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)) {
                    ctx.showDocument(url, "_blank");
                }
            }
        });

        // setup label panel
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        // The content panel is held at exactly 400x180 by setting its minimum, preferred and
        // maximum sizes to the same value.
        final Dimension size = new Dimension(400, 180);
        contentPanel.setMaximumSize(size);
        contentPanel.setMinimumSize(size);
        contentPanel.setPreferredSize(size);
        contentPanel.setOpaque(false);

        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(progressBar);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(actionButton);
        buttonPanel.setOpaque(false);
        buttonPanel.setMaximumSize(new Dimension(330, 30));

        contentPanel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        statusLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        actionLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        leftLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

        elapsedLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        buttonPanel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        linkPane.setAlignmentX(JLabel.CENTER_ALIGNMENT);

        contentPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        contentPanel.add(statusLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        contentPanel.add(buttonPanel);

        JPanel extraPanel = new JPanel();
        extraPanel.add(sizeLabel);
        extraPanel.add(leftLabel);
        contentPanel.add(Box.createRigidArea(new Dimension(0, 10)));

        contentPanel.add(extraPanel);

        frame.getContentPane().add(contentPanel);

        // get the default font
        Font font = contentPanel.getFont();
        
        contentPanel.setFont(font.deriveFont(Font.PLAIN, font.getSize() + 2));
        actionButton.setFont(null);
        actionButton.setText("Cancel");

        progressBar.setMaximumSize(new Dimension(210, 25));
        progressBar.setMinimumSize(new Dimension(210, 25));
        progressBar.setPreferredSize(new Dimension(210, 25));
        progressBar.setFont(null);

        frame.setSize(400, 160);
    }

    /**
     * Abbreviates a string that is not shorter than the given width to its first 12
     * characters, "..." and its last 12 characters; shorter strings are returned unchanged.
     *
     * @param text The string to abbreviate.
     * @param maxwidth The length from which the string gets abbreviated
     * @return The abbreviated string.
     */
    public  final String abbreviate(String text, int maxwidth) {
        // Strings of maxwidth characters or more lose their middle, leaving the first 12 and last
        // 12 characters plus "...". A maxwidth under 24 can make the two halves overlap, and a
        // text shorter than 12 throws an exception.
        if (text.length() < maxwidth) {
            return text;
        }

        final StringBuffer buf = new StringBuffer();
        buf.append(text.substring(0, 12));
        buf.append("...");
        buf.append(text.substring(text.length() - 12, text.length()));

        return buf.toString();
    }

    /* Formats a byte count in megabytes */
    public  final String formatMegs(long bytes) {
        // Megabytes here are 1024*1024 bytes, shown with two decimals, so 1572864 becomes
        // "1.50Megs" (the separator follows the locale).
        return new StringBuffer().append(numberFormat.format(
                (float) bytes / (1024 * 1024))).append("Megs")
                       .toString();
    }
}
