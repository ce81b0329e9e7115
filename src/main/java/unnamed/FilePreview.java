/*
 * Draws a preview of the image file picked in a JFileChooser. Chooser property events set
 * selectedFile. Each event resets previewIcon to the placeholder, and loadPreview replaces it only
 * when the component is showing and the file decodes with a positive height. paintComponent
 * centres whichever icon is current.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * File chooser accessory showing a preview of the selected image.
 */
public final class FilePreview extends JComponent implements PropertyChangeListener, ListSelectionListener {
	
	public File selectedFile;
	public ImageIcon previewIcon;
	public Dimension previewSize;
	public ImageIcon placeholderIcon;

	public FilePreview() {
		previewIcon = null;
		selectedFile = null;
		previewSize = new Dimension(120, 120);
		setPreferredSize(previewSize);
		placeholderIcon = new ImageIcon(this.getClass().getResource("/images/nopreview.gif"));
		previewIcon = placeholderIcon;
	}

	public final void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName(); 

		// if the directory changed, don't show an image.
		if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
			selectedFile = null;

			// if a file became selected, find out which one.
		} else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			selectedFile = (File) e.getNewValue();
		}

		// update the preview accordingly.
		this.previewIcon = placeholderIcon;
		// The image is loaded only while the component is on screen, so a hidden preview keeps the
		// placeholder until a later event.
		if (isShowing()) {
			this.loadPreview(selectedFile);
		}
		repaint();
	}

	/**
	 * List selection events are accepted but do nothing.
	 */
	public final void valueChanged(ListSelectionEvent e) {
	}

	private void loadPreview(File file) {
		if (file != null) {
			ImageIcon icon = new ImageIcon(file.getPath());
			if (icon.getIconHeight() > 0) {
				// Images wider than the box minus 10 are scaled, with height -1 keeping the aspect
				// ratio; at 120 wide, a 400 px image becomes 110 px.
				if (icon.getIconWidth() > previewSize.width - 10) {
					previewIcon = new ImageIcon(icon.getImage().getScaledInstance(previewSize.width - 10, -1, Image.SCALE_DEFAULT));
				} else {
					previewIcon = icon;
				}
			}
		}
	}

	/*
	 * Paints the acessory.
	 */
	public final void paintComponent(Graphics g) {
		if (previewIcon != null) {
			int x = getWidth() / 2 - previewIcon.getIconWidth() / 2;
			int y = getHeight() / 2 - previewIcon.getIconHeight() / 2;
			// For icons larger than the component, y is clamped to 0 so the top stays visible, and
			// x is clamped to at least 5 for a left margin.
			if(y < 0) y = 0;
			if(x < 5) x = 5;
			previewIcon.paintIcon(this,g,x,y);
		}
	}
}
