package com.zalreren.cashure.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Base for the UI's row-backed table models: owns the row list plus the shared
 * copy, column-count, blank-row and reset operations.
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
}
