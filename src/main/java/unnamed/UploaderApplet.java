/*
 * Applet subclass that sets the user agent, sorts file table columns on header clicks, and creates
 * the file chooser with privileges. createApplet picks the page listener class from the queue
 * setting and puts it in mode 1. init then builds the chooser UI once, unless the chooser could
 * not be made.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.table.JTableHeader;

public class UploaderApplet extends UploadApplet {

	public UploaderApplet() {
		userAgent = "Thin Que and Upload. Version 0.99.0";

		// Header clicks sort the table by the clicked column. A model that is not a FileTableModel
		// is ignored, and any other click goes to the inherited handler.
		popupMenu = new PopupHandler() {
			public final void mouseClicked(final MouseEvent mouseEvent) {

				if (mouseEvent.getSource() instanceof JTableHeader) {

					try {
						JTableHeader j = (JTableHeader) mouseEvent.getSource();
						FileTableModel m = (FileTableModel) j.getTable().getModel();
						m.sortRows(j.columnAtPoint(mouseEvent.getPoint()));
					} catch (ClassCastException e) {
						;
					}

					return;
				}
				super.mouseClicked(mouseEvent);
			}
		};

		// The file chooser is created with privileges; on failure no chooser is used.
		AccessController.doPrivileged(new PrivilegedAction() {
			public final Object run() {
				try {
					fileChooser = new JFileChooser();
				} catch (Exception e) {
					e.printStackTrace();
					disabled = true;
				}

				return null;
			}
		});
	}

	public void init() {
		super.init();

		if (accessory == null && !disabled) {
			setupUi();
		}
	}

	/**
	 * Lets several files and folders be picked at once, and the FilePreview accessory receives the
	 * chooser's property changes. The browse label is set whichever branch runs.
	 */
	public final void setupUi() {
		accessory = new FilePreview();

		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setDialogTitle(Messages.get("upload"));

		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setAccessory(accessory);
		fileChooser.addPropertyChangeListener(accessory);

		// browse_button adds a browse button at the bottom. With send_button and an UploadPanel,
		// both buttons share one panel.
		if (config.isEnabled("browse_button")) {
			browseButton.addActionListener(browseListener);

			if (config.isEnabled("send_button") && uploadTask instanceof UploadPanel) {

				JPanel pane = new JPanel();
				pane.add(browseButton);
				pane.add(((UploadPanel) uploadTask).sendButton);

				getContentPane().add(pane, BorderLayout.SOUTH);
			} else {
				getContentPane().add(browseButton, BorderLayout.SOUTH);
			}
		} else if (config.isEnabled("browse")) {
			// Without browse_button, the browse setting sets browseOnClick instead of adding a
			// button.
			browseOnClick = true;
		}

		browseButton.setText(Messages.get("browse"));
	}

	public final void createApplet() {
		super.createApplet();

		if (disabled) {
			return;
		}

		try {

			// queue=yes selects UploadPanel, and anything else selects UploadListener. Any loading
			// failure falls back to a new UploadListener.
			if (config.getSettingValue("queue") != null && config.getSettingValue("queue").equals("yes")) {
				uploadTask = (PageListener) Class.forName("unnamed.UploadPanel").newInstance();
			} else {
				uploadTask = (PageListener) Class.forName("unnamed.UploadListener").newInstance();
			}

		} catch(Exception e) {
			e.printStackTrace();
			uploadTask = new UploadListener();
		}

		// Mode 1 makes the listener report itself as embedded. messagePane shares its editor, so
		// clicks on messages reach popupMenu.
		uploadTask.uploadMode = 1;
		messagePane = uploadTask.editor;
		messagePane.addMouseListener(popupMenu);
	}

	public void jsAddTextField(final String name, final String value) {
		// Requires the page listener to be an UploadPanel.
		AccessController.doPrivileged(new PrivilegedAction() {
			public final Object run() {
				((UploadPanel) uploadTask).setParam(name, value);
				return null;
			}
		});
	}
}
