/*
 * Renders table cells holding an ImageIcon as a new JLabel on each call. The superclass call still
 * runs, but its configured component is not returned. Selected cells get an opaque label with the
 * table's selection background.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders an ImageIcon cell value as a label.
 */
public final class IconCellRenderer extends DefaultTableCellRenderer {
	
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		// The cell value must be an ImageIcon or null; any other type throws ClassCastException.
		ImageIcon icon = (ImageIcon) value;
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);
		JLabel label = new JLabel(icon);
		if (isSelected) {
			label.setOpaque(true);
			label.setBackground(table.getSelectionBackground());
			
			// size is always 16X16
			label.setPreferredSize(new Dimension(16, 16));
        } 
		return label;
	}

	/**
	 * Preferred height for this renderer.
	 */
	public final int getHeight() {
		return 25;
	}
}
