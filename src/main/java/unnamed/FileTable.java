package unnamed;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 *	Custom file table to sort and resize columns
 *
 *	@see FileTableModel
 */
public final class FileTable extends JTable {

    /**
     *	Create new file table
     */
    public FileTable() {

        super();
        setRowHeight(20);
    }

    /**
     *	Terminate an editing of a file
     *
     *	@param e ChangeEvent from whatever is listening to event
     */
    public final void editingStopped(ChangeEvent e) {

        try {

            Object value = getCellEditor().getCellEditorValue();
            // Throws NullPointerException when there is no editor value, so super.editingStopped
            // is skipped and editing stays open.
            value.toString();

            super.editingStopped(e);

        } catch (NullPointerException f) {

            // no active cell editor or value
        }

    }

    /**
     *	Terminates an edit operation when it is cancelled
     *
     *	@param e
     */
    public final void editingCanceled(ChangeEvent e) {

        super.editingCanceled(e);
    }

    /**
     *	Fully resets the column widths for a change in size
     */
    public final void resetColumnWidths() {

        setColumnWidths(4);
    }

    /**
     *	Sets the column widths based on viewMode and width
     *
     * @param viewMode
     */
    public final void setColumnWidths(int viewMode) {

        if (viewMode == 4) {

            int width = getWidth();
            // Example: a 500 pixel wide table gives 300 to column 2, since the other three columns
            // take 20+145+35 = 200.
            int rest = Math.max(0, width - 200);

            TableColumnModel cm = getColumnModel();

            TableColumn column = cm.getColumn(0);
            column.setPreferredWidth(20);

            column = cm.getColumn(1);
            column.setPreferredWidth(145);

            column = cm.getColumn(2);
            column.setPreferredWidth(rest);

            column = cm.getColumn(3);
            column.setPreferredWidth(35);

        } else {

            // Column 0 is also capped at 20 here, and column 1 takes the rest of the width.
            columnModel.getColumn(0).setPreferredWidth(20);
            columnModel.getColumn(0).setMaxWidth(20);

            TableColumn column = getColumnModel().getColumn(1);
            column.setPreferredWidth(getWidth() - 20);
        }

    }
}
