package unnamed;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A table model for the files chosen for upload, shown either as rows of
 * file details or as thumbnail cells.
 */
public final class UploadTableModel
	extends FileTableModel
	implements FileModel
{

	public UploadTableModel() {
		// Collects drive roots C: through Z: only on Windows; the array built from them is not
		// kept.
		windows = System.getProperty("os.name").indexOf("Windows") != -1;

		if (windows) {
			ArrayList roots = new ArrayList();

			for (char drive = 'C'; drive <= 'Z'; drive++) {
				char[] rootPath = new char[] {
					drive, ':', '\\'
				};
				File driveRoot = new File(new String(rootPath));

				if (driveRoot.exists()) {
					roots.add(driveRoot);
				}
			}
			roots.toArray();
		}

		location = new File(System.getProperty("user.home"));
		reload();
	}

	/**
	 * Re-sorts on the current column and tells listeners that all the data changed. It always
	 * returns true.
	 */
	private boolean reload() {
		dateFormat = createDateFormat();

		int sortCol = comparator.sortType;

		// Setting column 100 first makes sortRows treat the real column as a new choice.
		comparator.setSortType(100);
		sortRows(sortCol);
		fireTableDataChanged();

		return true;
	}

	public final Object getValueAt(int row, int column) {
		// Thumbnail view: cells are laid out row by row.
		if (viewMode == 1) {
			// For example, with 4 columns, row 2, column 1 is cell 9.
			int cellIndex = row * columnCount + column;
			JPanel displayPanel;

			// Cells past the last file are blank. Non-images return their name and are not cached,
			// so they are rebuilt on each call.
			if (cellIndex < entries.length) {
				if ((displayPanel = (JPanel) displayRows[cellIndex]) == null) {
					displayPanel = new JPanel();
					displayPanel.setLayout(new BorderLayout());
					File displayFile = (File) entries[cellIndex];

					ImageIcon fileIcon = new ImageIcon(displayFile.
							getAbsolutePath());

					// To make sure the file is an image.
					if (fileIcon.getIconWidth() > 0) {
						displayPanel.add(new JLabel(fileIcon), BorderLayout.
										 CENTER);
						displayPanel.add(new JLabel(displayFile.getName()),
										 BorderLayout.SOUTH);
						displayRows[cellIndex] = displayPanel;
					}
					else {
						return displayFile.getName();
					}
				}

				return displayRows[cellIndex];
			}

			return "";
		}

		// The details view has one row per file, with column 0 for the icon, 1 for the name, 2 for
		// the modification date and 3 for the size.
		File file = (File) entries[row];

		switch (column) {
			case 0:
				if (file == null || !file.isDirectory()) {
					return fileIcon;
				}

				// A directory named ".." gets the up icon.
				return getValueAt(row, 1).equals("..") ? upIcon : folderIcon;

			case 1:
				return file == null ? null : file.getName();

			case 2:
				return dateFormat.format(new Date(file.lastModified()));

			case 3:

				// On Windows, directories show an empty size.
				if (windows && file.isDirectory()) {
					return "";
				}

				return formatSize(file.length());

			default:
				return null;
		}
	}

	public final boolean removeRows(int[] rowsToDelete) {
		// Only the count is checked here. Each index must be in range after the shift, or remove
		// throws.
		if (rowsToDelete.length > 0 &&
			rowsToDelete.length <= entries.length) {
			List oldFiles = new ArrayList(Arrays.asList(entries));

			for (int j = 0; j < rowsToDelete.length; j++) {
				// Assumes ascending indexes: each earlier removal shifts later ones down by one,
				// so j is subtracted. Rows 2 and 5 remove index 2, then index 4.
				oldFiles.remove(rowsToDelete[j] - j);
			}

			entries = oldFiles.toArray();
			// The thumbnail cache is cleared because the remaining files have moved to new
			// indexes.
			displayRows = new Object[entries.length];

			return true;
		}

		return false;
	}

	/**
	 * Removes a row from the file list.
	 * @param selectedRow the row number to remove.
	 * @return <code>true</code> if the removal
	 * was successful;
	 *         <code>false</code> otherwise.
	 */
	public final boolean removeRow(int selectedRow) {
		if (selectedRow > -1 && selectedRow < entries.length) {
			List fileList = new ArrayList(Arrays.asList(entries));

			fileList.remove(selectedRow);
			entries = fileList.toArray();
			displayRows = new Object[entries.length];

			return true;
		}

		return false;
	}

	public final void addFiles(List selectedFiles) {
		if (selectedFiles != null) {
			if (entries == null) {
				// The first list is taken as it is, duplicates included. Only later additions go
				// through the set.
				entries = selectedFiles.toArray();
			}
			else {
				// Duplicates are dropped through the set, but the set does not keep the order of
				// the files.
				HashSet oldFiles = new HashSet(Arrays.asList(entries));

				oldFiles.addAll(selectedFiles);
				entries = oldFiles.toArray();
			}

			reload();
			// The thumbnail cache is reset after the change so its cells line up with the files.
			displayRows = new Object[entries.length];
		}
	}

	public final Object[] getFiles() {
		return entries;
	}

	public final void clearFiles() {
		// After this, getFiles returns null until files are added again.
		entries = null;
		reload();
	}

	/**
	 * Returns false always.
	 * @param row the row to test.
	 * @param column the column to test.
	 * @return false.
	 */
	public final boolean isCellEditable(int row, int column) {
		return false;
	}

}
