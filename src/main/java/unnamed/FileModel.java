package unnamed;

import javax.swing.table.TableModel;

/**
 * An interface marking a file browser table model.
 */
public interface FileModel
	extends TableModel
{

}
