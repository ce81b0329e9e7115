package unnamed;

import com.sylaza.net.Settings;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 *	Custom table model
 *
 *	@see FileModel
 */
public abstract class FileTableModel extends AbstractTableModel implements FileModel {

    public String columnNames[];
    public Object entries[];
    public Object displayRows[];
    public ImageIcon folderIcon;
    public ImageIcon fileIcon;
    public ImageIcon upIcon;

    public int columnCount;
    public int viewMode;

    public DateFormat dateFormat;
    public static String parentDirName = "..";

    public FileComparator comparator;
    public Settings settings;
    public Object location;
    public boolean windows;
    public FileTable table;

    /**
     *	Constructs a new file table model
     */
    public FileTableModel() {

        super();

        windows = false;
        // Starts in mode 4, which shows all four columns.
        viewMode = 4;

        comparator = new FileComparator();
        // Column 1 is the name column, the only editable one; see isCellEditable.
        columnNames = new String[]{"", "name", "modified", "size"};
        columnCount = columnNames.length;

        ImageLoader loader = new ImageLoader();
        folderIcon = loader.loadIcon("/images/folder-small.gif");
        fileIcon = loader.loadIcon("/images/file-small.gif");
        upIcon = loader.loadIcon("/images/up.png");
    }

    /**
     *	Returns the column count
     * @return column count
     */
    public int getColumnCount() {

        return columnCount;
    }

    /**
     *	Returns what the column should be named depending on viewMode
     * @see #viewMode
     *
     *	@param column
     * @return String
     */
    public String getColumnName(int column) {

        // Mode 1 shows no column headers.
        if (viewMode == 1) {

            return "";
        }

        if (column < columnNames.length) {

            return columnNames[column];

        } else {

            return null;
        }
    }

    /**
     *	Returns true only for the name column
     *
     *	@param row
     *	@param column
     * @return boolean
     */
    public boolean isCellEditable(int row, int column) {

        if (column == 1) {

            return true;

        } else {

            return false;
        }
    }

    /**
     *	Formats a size in bytes as readable text
     *
     *	@param size
     * @return String
     */
    public static String formatSize(long size) {

        // The thresholds mix decimal and binary: 5000 shows "4 Kb" (5000/1024), and 10000000 shows
        // "10 Mb" (divided by 1000000).
        if (size < 1000) {

            return new StringBuffer().append(Long.toString(size)).append(" b").toString();

        } else if (size < 10000000) {

            return new StringBuffer().append(Long.toString(size / 1024)).append(" Kb").toString();

        } else {

            return new StringBuffer().append(Long.toString(size / 1000000)).append(" Mb").toString();
        }
    }

    /**
     *	Abstract method which should return rows
     *
     *	@param row
     *	@param column
     * @return Object
     */
    public abstract Object getValueAt(int row, int column);

    /**
     *	Sorts rows based on a comparator
     *
     *	@param column
     */
    public final void sortRows(int column) {

        // Sorts entries in place; displayRows is not touched.
        Object rows[] = entries;

        if (location instanceof File) {
            comparator.currentDirectory = (File) location;
        }

        // Null entries are skipped, and an empty table needs no sorting.
        if (rows != null) {
            comparator.setSortType(column);
            Arrays.sort(rows, comparator);
        }
    }

    /**
     *	Sets the view mode and rebuilds the table structure
     *
     *	@param viewMode
     *	@see #viewMode
     */
    public final void setViewMode(final int viewMode) {

        this.viewMode = viewMode;

        int newViewMode = viewMode;

        // Only modes 4 and 2 keep their value as the column count and set 25 pixel rows; every
        // other mode shows 4 columns.
        if (viewMode == 4 || viewMode == 2) {

            table.setRowHeight(25);

        } else {

            newViewMode = 4;
        }

        columnCount = newViewMode;

        // Columns are rebuilt, so widths must be set again, for example with
        // FileTable.resetColumnWidths.
        fireTableStructureChanged();
    }

    /**
     *	Returns the class of the column depending on viewMode
     *
     *	@param column
     *	@see #viewMode
     * @return Class
     */
    public Class getColumnClass(int column) {

        // In mode 1 every column reports the icon's class.
        if (viewMode == 1) {

            return fileIcon.getClass();
        }

        if (column == 0) {

            return fileIcon.getClass();

        } else {

            return String.class;
        }
    }

    /**
     *	Returns the row count
     * @return row count
     */
    public int getRowCount() {

        return ((entries == null) ? 0 : entries.length);
    }

    /**
     *	Returns a date/time format using the configured style
     * @return DateFormat
     */
    public final DateFormat createDateFormat() {

        if (settings != null) {

            // The same style is used for both the date and the time parts.
            return DateFormat.getDateTimeInstance(
                    settings.getDateStyle(),
                    settings.getDateStyle());

        } else {

            return DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT);
        }
    }
}
