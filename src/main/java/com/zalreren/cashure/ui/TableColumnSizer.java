package com.zalreren.cashure.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizing mechanics for data tables: the double-click column auto-fit on header dividers, and row-height/column-width fitting.
 */
final class TableColumnSizer {
	/**
	 * Installs double-click auto-fit on a table header's column dividers: a double click on a divider re-fits the column to its content (header included).
	 * Idempotent.
	 */
	static void installDividerAutoFit(JTableHeader header) {
		// The client property marks the header as set up, so repeated calls add no second
		// listener.
		if (header.getClientProperty("TableSupport.dividerAutoFit") != null)
			return;
		header.putClientProperty("TableSupport.dividerAutoFit", Boolean.TRUE);

		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Only left-button double clicks refit a column.
				if (event.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(event))
					return;
				JTable table = header.getTable();
				if (table == null)
					return;

				int columnIndex = columnIndexAtDivider(header, event.getPoint());
				if (columnIndex >= 0)
					autoFitColumn(table, columnIndex);
			}
		});
	}

	/** The index of the column whose right divider area the point lies over, or {@code -1}. */
	static int columnIndexAtDivider(JTableHeader header, Point point) {
		int columnCount = header.getColumnModel().getColumnCount();
		if (columnCount == 0)
			return -1;
		int index = header.columnAtPoint(point);
		// Past the last column, a 3 px zone just right of its edge still counts as that column's
		// divider.
		if (index < 0) // dead space after the last column
			return point.x >= header.getHeaderRect(columnCount - 1).getMaxX()
					&& point.x <= header.getHeaderRect(columnCount - 1).getMaxX() + 3 ? columnCount - 1 : -1;

		Rectangle rect = header.getHeaderRect(index);
		// Each divider has a 3 px zone on either side. For a column at x 100 with width 80, x from
		// 177 hits this column and x up to 103 hits the previous one. For column 0 that gives -1.
		if (point.x >= rect.x + rect.width - 3)
			return index; // over the right divider of this column
		if (point.x <= rect.x + 3)
			return index - 1; // over the left divider, i.e. the right divider of the column before
		return -1;
	}

	/** Re-fits a column's width to the wider of its header text and its cell contents. */
	static void autoFitColumn(JTable table, int columnIndex) {
		TableColumn column = table.getColumnModel().getColumn(columnIndex);
		TableCellRenderer headerRenderer = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
		java.awt.Component headerComponent = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, columnIndex);

		// The header gets 24 px of padding and each cell 12 px. The width is the largest of these.
		int width = headerComponent.getPreferredSize().width + 24;
		// Every row is rendered, so the cost grows with the row count.
		for (int row = 0; row < table.getRowCount(); row++) {
			TableCellRenderer cellRenderer = table.getCellRenderer(row, columnIndex);
			java.awt.Component cellComponent = table.prepareRenderer(cellRenderer, row, columnIndex);
			width = Math.max(width, cellComponent.getPreferredSize().width + 12);
		}
		// Both the preferred width and the current width are set so the new width applies right
		// away.
		column.setPreferredWidth(width);
		column.setWidth(width);

		table.getTableHeader().resizeAndRepaint();
		table.revalidate();
		table.repaint();
	}

	static Font font = Theme.font(Font.PLAIN, 12);

	static {
		// Re-derived on every theme scale change so the font keeps the current scale.
		Theme.addScaleListener(() -> font = Theme.font(Font.PLAIN, 12));
	}

	/**
	 * Sets a table's row height to fit its font plus the given padding, and at least the height of a styled money field.
	 *
	 * @param table the table to fit
	 * @param padding the extra height added to the font height, in pixels
	 */
	static void fitRowHeight(JTable table, int padding) {
		FontMetrics fontMetrics = table.getFontMetrics(table.getFont());
		// A styled probe field gives the height of a money field, so a row is never shorter than
		// one.
		JTextField moneyProbe = new JTextField("0");
		moneyProbe.setFont(table.getFont());
		FormComponents.styleMoneyField(moneyProbe);
		// For example, a font height of 16 plus padding 4 gives 20, but a probe of 24 raises the
		// row height to 24.
		table.setRowHeight(Math.max(fontMetrics.getHeight() + padding, moneyProbe.getPreferredSize().height));
	}

	/**
	 * Sets a table's column widths to fit the given column contents, in character widths of the current font.
	 *
	 * @param table the table to size
	 * @param columnCharWidths for each column, the width in characters—the header is measured as well, so long names aren't truncated
	 */
	static void setColumnWidths(JTable table, int... columnCharWidths) {
		// The width of '0' is the character unit. For example, 10 characters at 7 px give 70 px,
		// unless the header needs more.
		int charWidth = table.getFontMetrics(table.getFont()).charWidth('0');
		JTableHeader header = table.getTableHeader();
		// Extra widths, or columns without a width, are left as they are.
		for (int i = 0; i < columnCharWidths.length && i < table.getColumnCount(); i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			// Only the header's default renderer is measured here, not a column's own header
			// renderer.
			java.awt.Component headerComponent = header.getDefaultRenderer().getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, i); // row -1 denotes the header
			int rendererWidth = headerComponent.getPreferredSize().width;
			column.setPreferredWidth(Math.max(columnCharWidths[i] * charWidth, rendererWidth));
		}
	}
}
