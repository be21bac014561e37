package ex.swing;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * A table whose column headers show a tooltip per column.
 */
public class ColumnTooltipTable extends JTable {
	private static final long serialVersionUID = 1L;
	private String[] tips = null;

	public ColumnTooltipTable() {
		super();
	}

	/** One tooltip per model column, in column order; null for none. */
	public void setToolTips(String[] tips) {
		this.tips = tips;
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent e) {
				int column = columnAtPoint(e.getPoint());
				// columnAtPoint gives -1 outside every column.
				if (tips == null || column < 0)
					return null;
				// Tips are indexed by model column, so moved columns keep theirs. A shorter array
				// leaves later columns without a tip.
				int index = getColumnModel().getColumn(column).getModelIndex();
				return index < tips.length ? tips[index] : null;
			}
		};
	}
}
