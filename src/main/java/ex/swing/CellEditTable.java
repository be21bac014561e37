package ex.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * A table with column header tooltips whose cells can each have their own editor, taken from a
 * CellEditorModel; cells without one use the column's editor.
 */
public class CellEditTable extends ColumnTooltipTable {
	private static final long serialVersionUID = 1L;
	private CellEditorModel rowEditorModel = null;

	public CellEditTable(TableModel model) {
		super();
		setModel(model);
	}

	/** The per-cell editors; null for none. */
	public void setRowEditorModel(CellEditorModel model) {
		// With null, every cell uses its column's editor.
		this.rowEditorModel = model;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		if (rowEditorModel != null) {
			// Keys use model indexes, so an editor stays with its cell when the view is sorted or
			// its columns are moved.
			TableCellEditor editor = rowEditorModel.editors.get(
					rowEditorModel.key(convertRowIndexToModel(row), convertColumnIndexToModel(column)));
			if (editor != null)
				return editor;
		}
		return super.getCellEditor(row, column);
	}

	/**
	 * Editors by model row and column.
	 */
	public static class CellEditorModel {
		private final Map<Long, TableCellEditor> editors = new HashMap<Long, TableCellEditor>();

		public CellEditorModel() {
		}

		public void addEditor(int row, int column, TableCellEditor editor) {
			editors.put(key(row, column), editor);
		}

		private Long key(int row, int column) {
			// Row in the high 32 bits, column in the low 32. The mask stops a negative column's
			// sign bits reaching the row. Row 2, column 3 gives 0x0000000200000003.
			return ((long) row << 32) | (column & 0xffffffffL);
		}
	}
}
