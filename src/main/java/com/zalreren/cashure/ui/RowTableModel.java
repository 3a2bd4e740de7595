package com.zalreren.cashure.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * Base for the UI's row-backed table models: owns the row list plus the shared
 * copy, removal, column-count, blank-row, reset and cell-access operations.
 */
abstract class RowTableModel extends AbstractTableModel {
    /** One {@code Object[]} per row. */
    protected final List<Object[]> rows = new ArrayList<>();

    /** A copy of the rows; each row array is copied too. */
    List<Object[]> copyRows() {
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Each row array is copied, but the cell objects inside it are shared with the model.
            copy.add(row.clone());
        }
        return copy;
    }

    /** The model's column count. */
    protected int columnCount() {
        return getColumnCount();
    }

    /** A new blank row, or {@code null} (the default) for models without one. */
    protected Object[] blankRow2() {
        return null;
    }

    /** Replaces all rows with {@code source}'s and fires a single full-table change. */
    void setRows(List<Object[]> source) {
        rows.clear();
        // Stores source's row arrays themselves, so later changes to those arrays show up in the
        // table.
        rows.addAll(source);
        // One full-table event, whatever the number of rows.
        fireTableDataChanged();
    }

    /** Deletes one row; an out-of-range index is ignored. */
    void removeRow(int index) {
        if (index < 0 || index >= rows.size()) return;
        rows.remove(index);
        fireTableRowsDeleted(index, index);
    }

    /** Replaces all rows with copies of another model's rows. */
    void copyFrom(RowTableModel source) {
        int count = rows.size();
        rows.clear();
        if (count > 0) fireTableRowsDeleted(0, count - 1);
        for (Object[] row : source.rows) rows.add(row.clone());
        if (!rows.isEmpty()) fireTableRowsInserted(0, rows.size() - 1);
    }

    @Override public int getRowCount() {
        return rows.size();
    }

    @Override public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }

    @Override public void setValueAt(Object value, int row, int col) {
        // only a genuine change is stored and announced to listeners
        if (Objects.equals(rows.get(row)[col], value)) return;
        rows.get(row)[col] = value;
        fireTableCellUpdated(row, col);
    }
}
