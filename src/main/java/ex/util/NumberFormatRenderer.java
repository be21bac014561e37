package ex.util;

import java.text.NumberFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that formats Numbers with a NumberFormat and shows any other value as its
 * text.
 */
public class NumberFormatRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	private final NumberFormat format;

	public NumberFormatRenderer(NumberFormat format) {
		this.format = format;
		// Numbers line up by their last digit.
		setHorizontalAlignment(RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		// Numbers go through format. Null shows as an empty cell rather than the text "null".
		if (value instanceof Number)
			setText(format.format(value));
		else
			setText(value == null ? "" : value.toString());
	}
}
