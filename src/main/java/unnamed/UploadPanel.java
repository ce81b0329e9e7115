package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import netscape.javascript.JSObject;

/**
 * A Swing component for uploading files. This Swing component features a
 * file table that supports multiple views of the files being handled.
 */
public final class UploadPanel
	extends UploadListener
{

	public boolean dropEnabled = true;
	public boolean layoutPending = true;
	public JMenuItem sendMenuItem = new JMenuItem();
	public JMenuItem removeMenuItem = new JMenuItem();

	public boolean showViewMenu = false;
	public JMenu viewMenu = new JMenu("View");
	public JMenuItem detailedMenuItem = new JMenuItem("Detailed");
	public JMenuItem listMenuItem = new JMenuItem("List");
	public JMenuItem thumbnailsMenuItem = new JMenuItem("Thumbnails");

	public JButton sendButton = new JButton();
	public JButton removeButton = new JButton();
	public JButton pasteButton = new JButton("Paste Images");

	public FileTable fileTable = new FileTable();
	public IconCellRenderer iconRenderer = new IconCellRenderer();
	public JTableHeader tableHeader;
	public UploadTableModel fileModel = new UploadTableModel();
	private boolean sideBarVisible;
	private FilePreview selectionSummary = new FilePreview();

	/**
	 * Constructs an upload panel with a file table.
	 */
	public UploadPanel() {
		super();

		fileModel.table = fileTable;
		fileTable.setModel(fileModel);
		tableHeader = fileTable.getTableHeader();
		fileModel.setViewMode(2);

		sendMenuItem.setText(Messages.get("mess.send"));
		removeMenuItem.setText(Messages.get("remove"));

		sendMenuItem.addActionListener(sendListener);
		sendButton.addActionListener(sendListener);
		sendButton.setText(Messages.get("send"));
		pasteButton.addActionListener(pasteAction);

		removeMenuItem.addActionListener(removeListener);
		removeButton.addActionListener(removeListener);
		removeButton.setText(Messages.get("remove"));

		detailedMenuItem.setActionCommand("4");
		listMenuItem.setActionCommand("2");
		thumbnailsMenuItem.setActionCommand("0");

		viewMenu.add(detailedMenuItem);
		viewMenu.add(listMenuItem);
		detailedMenuItem.addActionListener(viewListener);
		listMenuItem.addActionListener(viewListener);
		thumbnailsMenuItem.addActionListener(viewListener);

		fileTable.setDropTarget(this);
		scrollPane.setDropTarget(this);

		fileTable.setDefaultRenderer(ImageIcon.class, iconRenderer);
		fileTable.setColumnWidths(2);
	}

	/**
	 * Rebuilds the table for the chosen view. The table is taken out of the viewport and put back
	 * at the end so the header and selection changes take effect together. Command "0" is
	 * thumbnails (model mode 1), "4" is detailed (mode 4), anything else is list (mode 2).
	 */
	public final void switchView(ActionEvent event) {
		scrollPane.getViewport().remove(fileTable);

		if (event.getActionCommand().equals("0")) {
			// Thumbnail view
			fileModel.setViewMode(1);
			fileTable.setCellSelectionEnabled(true);

			tableHeader.setVisible(false);
			// With no header set, the thumbnail grid shows no column titles; the saved tableHeader
			// is put back when leaving this view.
			fileTable.setTableHeader(null);
		}
		else {
			if (event.getActionCommand().equals("4")) {
				// Detailed view
				fileModel.setViewMode(4);
				fileTable.resetColumnWidths();
			}
			else {
				// List view
				fileModel.setViewMode(2);
				fileTable.setColumnWidths(2);
			}

			fileTable.setCellSelectionEnabled(false);
			fileTable.setRowSelectionAllowed(true);

			tableHeader.setVisible(true);

			fileTable.setTableHeader(tableHeader);
			fileTable.setIntercellSpacing(new Dimension(1, 1));
		}

		scrollPane.getViewport().add(fileTable);
	}

	public ActionListener removeListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			synchronized (fileModel) {
				int[] selRows = fileTable.getSelectedRows();
				int[] cols = fileTable.getSelectedColumns();

				int offset = 0;
				int columnCount = fileTable.getColumnCount();

				if (selRows != null && selRows.length != 0) {
					// row-major ordering = position.y * width + position.x
					if (fileModel.viewMode == 1) {
						for (int i = 0; i < selRows.length; i++) {
							if (cols != null && cols.length != 0) {
								for (int j = 0; j < cols.length; j++) {
									// Each removal shifts later files down by one, so offset
									// counts the removals so far and is subtracted to keep the
									// next index pointing at the intended file. This holds only
									// while selected cells are visited in ascending order.
									fileModel.removeRow(selRows[i] * columnCount + cols[j] - offset);
									offset++;
								}
							}
						}
					}
					else {
						// Row views map one row to one file, so the selected row indexes go to the
						// model as they are.
						fileModel.removeRows(selRows);
					}

					fileModel.fireTableDataChanged();
				}

				// This just updates the count label to reflect the new number
				// of files
				Object[] remainingFiles = fileModel.getFiles();

				// Files may be null after clearFiles, which is counted as zero.
				countLabel.setText(Integer.toString(remainingFiles == null ? 0 : remainingFiles.length));
			}
		}
	};

	public ActionListener viewListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			switchView(event);
		}
	};

	public ActionListener sendListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			// Locks the listener object itself, so only overlapping sends are serialized, not
			// other users of the model.
			synchronized (this) {
				if (hostApplet != null) {
					try {
						// Asks the hosting page to run r_getFormData; if the JavaScript bridge
						// fails, a javascript: URL is tried instead. Both failures are ignored.
						JSObject.getWindow(hostApplet).
								call("r_getFormData");
					}
					catch (Exception e) {
						try {
							hostApplet.getAppletContext().showDocument(
									new URL("javascript:r_getFormData();"));
						}
						catch (Exception exception) {
						}
					}

					try {
						// Gives the page script a quarter of a second to run before the upload
						// starts.
						java.lang.Thread.sleep(250);
					}
					catch (Exception exception) {
					}
				}

				Object[] pathList = fileModel.getFiles();

				if (pathList != null) {
					// Clearing dropEnabled makes startUpload take its send branch: upload the files
					// and empty the table instead of adding them to it.
					dropEnabled = false;
					UploadPanel.this.startUpload(Arrays.asList(pathList));
					dropEnabled = true;
				}
			}
		}
	};

	public JLabel countLabel = new JLabel("");
	public boolean sendButtonAdded = false;

	/**
	 * Resets the view and the byte count before listeners in the superclass see the event.
	 */
	public final void handleResult(PageEvent event) {
		restoreView();

		totalSize = 0;

		super.handleResult(event);
	}

	/**
	 * Prepares the applet component to be reused.
	 */
	private void restoreView() {
		// Component changes run on the event dispatch thread. On that thread they run at once,
		// because invokeAndWait would throw if called from it.
		Runnable r = new Runnable() {
			public void run() {
				scrollPane.getViewport().removeAll();
				scrollPane.getViewport().add(editor);
				scrollPane.revalidate();

				if (sendButtonAdded) {
					hostApplet.getContentPane().remove(sendButton);
					sendButtonAdded = false;
					hostApplet.validate();
				}
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		}
		else {
			try {
				SwingUtilities.invokeAndWait(r);
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		// Makes the next startUpload rebuild the layout, since the table was just replaced by the
		// editor.
		layoutPending = true;
	}

	public final void handleCanceled(PageEvent event) {
		restoreView();

		totalSize = 0;

		super.handleCanceled(event);
	}

	/**
	 * Only a menu that is also a MouseListener is hooked to the table, header and scroll pane; the
	 * items are added in every case.
	 */
	public final void addToPopup(JPopupMenu menu) {
		if (menu instanceof MouseListener) {
			mouseListener = (MouseListener) menu;
			scrollPane.addMouseListener(mouseListener);
			fileTable.addMouseListener(mouseListener);
			fileTable.getTableHeader().addMouseListener(mouseListener);
		}

		// Separating the right-click menu for the content table from the
		// one containing the File, Edit, and Help menus for the applet.
		JPopupMenu popupMenu = menu;
		menu.add(pasteMenuItem);
		popupMenu.add(removeMenuItem);

		if (showViewMenu) {
			popupMenu.add(viewMenu);
		}

		popupMenu.add(new JSeparator());
		popupMenu.add(sendMenuItem);
	}

	/**
	 * When dropEnabled is false this is a send; otherwise the files are checked and added to the
	 * table.
	 */
	public final void startUpload(List fileList) {
		if (!dropEnabled) {
			// The files are being sent: upload them and empty the file table.
			super.startUpload(fileList);
			fileModel.clearFiles();
			dropEnabled = true;

			return;
		}

		// Kept so that the byte count can be rolled back if the new files exceed the size limit.
		long savedBytes = totalSize;

		String allowedTypes;

		// The user specifies the file types to accept/reject.
		if ((allowedTypes = getSetting("allow_types")) != null && !allowedTypes.equals("")) {
			processor.setAllowedTypes(allowedTypes.split(","));
		}

		File file;

		// accumulateSize runs after each file is read, so every file in the list, and every file in
		// its folders, is counted and checked against the size and type rules.
		for (Iterator i = fileList.iterator(); i.hasNext(); accumulateSize(file)) {
			file = (File) i.next();
		}

		if (rejected) {
			String rejectMessage = getSetting("reject_message");

			showError(rejectMessage == null
					  ? "Some of the files that you are attempting to upload are not acceptable."
					  : rejectMessage);
			// The flag is cleared after reporting so the next batch starts clean; none of the
			// batch is added or counted.
			rejected = false;
			totalSize = savedBytes;
			return;
		}

		// A maxUploadSize of 0 means no limit. The message parameters are tried in order:
		// max_upload_message, size_exceed, size_exceeded.
		if (maxUploadSize != 0 && totalSize > maxUploadSize) {
			String oversizeMessage;

			oversizeMessage = getSetting("max_upload_message");

			if (oversizeMessage == null) {
				oversizeMessage = getSetting("size_exceed");

				if (oversizeMessage == null) {
					oversizeMessage = getSetting("size_exceeded");
				}
			}

			showError(oversizeMessage == null ? "Maximum upload size exceeded" : oversizeMessage);

			totalSize = savedBytes;
			return;
		}

		fileModel.addFiles(fileList);
		// The list is resorted on column 1 after each addition. When column 1 is already the
		// sort column, the model's reload has sorted it, and sorting again would reverse it.
		if (fileModel.comparator.sortType != 1)
			fileModel.sortRows(1);
		buildLayout();

		Object[] fileArray = fileModel.getFiles();
		int fileCount = fileArray == null ? 0 : fileArray.length;

		countLabel.setText(Integer.toString(fileCount));
	}

	/**
	 * Swaps the editor for the table and builds the side bar and send button only once for
	 * each layoutPending cycle.
	 */
	private void buildLayout() {
		if (layoutPending) {
			synchronized (scrollPane) {
				scrollPane.getViewport().remove(editor);
				scrollPane.getViewport().add(fileTable);

				scrollPane.getViewport().setOpaque(false);

				if (sideBarVisible) {
					Container container = hostApplet.getContentPane();

					JPanel contentPanel = new JPanel();
					// Every side bar button gets the summary's width and the remove button's
					// height, so the column has an even width.
					Dimension buttonSize = new Dimension(selectionSummary.
							getPreferredSize().width, removeButton.
							getPreferredSize().height);

					contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
					contentPanel.setPreferredSize(new Dimension(buttonSize.width + 10, container.getHeight()));
					contentPanel.setOpaque(false);

					// The content pane is emptied before the scroll pane and side bar are added
					// back under a BorderLayout.
					container.removeAll();

					JButton browseButton = hostApplet.browseButton;

					contentPanel.add(Box.createRigidArea(new Dimension(0, 5)));
					contentPanel.add(browseButton);
					contentPanel.add(Box.createRigidArea(new Dimension(0, 5)));
					contentPanel.add(pasteButton);
					contentPanel.add(Box.createVerticalGlue());
					contentPanel.add(selectionSummary);
					contentPanel.add(Box.createRigidArea(new Dimension(0, 5)));
					contentPanel.add(removeButton);
					contentPanel.add(Box.createVerticalGlue());

					JPanel countPanel = new JPanel();

					countPanel.setLayout(new BoxLayout(countPanel, BoxLayout.X_AXIS));
					countPanel.add(Box.createHorizontalGlue());
					countPanel.add(countLabel);
					contentPanel.add(countPanel);
					contentPanel.add(Box.createRigidArea(new Dimension(0, 5)));
					contentPanel.add(sendButton);
					contentPanel.add(Box.createRigidArea(new Dimension(0, 5)));

					countPanel.setMaximumSize(buttonSize);
					removeButton.setMaximumSize(buttonSize);
					pasteButton.setMaximumSize(buttonSize);
					sendButton.setMaximumSize(buttonSize);
					browseButton.setMaximumSize(buttonSize);
					removeButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
					pasteButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
					sendButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
					browseButton.setAlignmentX(JButton.CENTER_ALIGNMENT);

					// Column widths must be readjusted.
					fileTable.setColumnWidths(fileTable.getColumnCount());

					container.setLayout(new BorderLayout());
					container.add(scrollPane, BorderLayout.CENTER);
					container.add(contentPanel, BorderLayout.EAST);
					container.validate();
				}

				// The send button is left out when both send_button and browse_button are set, or
				// when send_button is "no".
				if ((config.isEnabled("send_button") &&
					 config.isEnabled("browse_button")) ||
					getSetting("send_button") != null && getSetting("send_button").equals("no")) {

				}
				else {
					hostApplet.getContentPane().add(sendButton, BorderLayout.SOUTH);
					sendButtonAdded = true;
				}

				hostApplet.getContentPane().validate();
			}

			layoutPending = false;
		}
	}

	private void setSideBar(boolean enable) {
		sideBarVisible = enable;

		if (enable) {
			fileTable.getSelectionModel().addListSelectionListener(
					selectionSummary);
			fileTable.getColumnModel().getSelectionModel().addListSelectionListener(selectionSummary);
		}
	}

	public final void setConfig(UploadParams parameters) {
		super.setConfig(parameters);

		// Should this upload applet show the selection inspector panel away
		// from the file table?
		if (parameters.isEnabled("showSideBar")) {
			setSideBar(true);
		}
	}

	/**
	 * A rejected-type message also resets the view to the editor.
	 */
	public final void showError(String message) {
		if (FileFilter.isUrl(message)) {
			restoreView();
		}

		super.showError(message);
	}

}
