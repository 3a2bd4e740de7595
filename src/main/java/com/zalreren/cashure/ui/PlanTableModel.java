/*
 * Backs the plan editor table. Each row is an Object[] whose cells follow the columnNames order,
 * stored in the inherited rows list and changed only through methods that fire the matching table
 * events. buildPlan hands the raw rows to BondParser for validation and typing, while
 * totalFaceValue reads column 1 directly.
 */
package com.zalreren.cashure.ui;

import java.util.List;

import com.zalreren.cashure.TodayProvider;

// ── Plan editor ───────────────────────────────────────────────────────────

/** Editable table of bonds for one plan, with column types for smart cell editors. */
class PlanTableModel extends RowTableModel {
    private static final String[] columnNames = {"Name", "Face Value (£)", "Rate (%)", "Maturity Year",
        "Reinvest", "Sellable Early"};

    void addRow() {
        // A new row has an empty name, zero face value and rate, a maturity year three after
        // TodayProvider's current year (year Y gives Y+3), and both flags off.
        rows.add(new Object[]{"", 0, 0.0, TodayProvider.today().getYear() + 3, false, false});
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    void removeRow(int row) {
        // Out-of-range indices, including -1 from a table with no selection, are ignored.
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    /** Replaces the table's contents with a copy of {@code other}'s rows (fires table events). */
    void copyRowsFrom(PlanTableModel other) {
        int previous = rows.size();
        rows.clear();
        if (previous > 0) fireTableRowsDeleted(0, previous - 1);
        // Each row array is cloned, so edits here do not write into the other model's arrays.
        for (Object[] row : other.rows) rows.add(row.clone());
        if (!rows.isEmpty()) fireTableRowsInserted(0, rows.size() - 1);
    }

    /** Sum of the Face Value column (non-numeric cells count as zero). */
    double totalFaceValue() {
        double total = 0;
        for (Object[] row : rows)
            if (row[1] instanceof Number) total += ((Number) row[1]).doubleValue();
        return total;
    }

    /**
     * Parses the table into typed bonds; throws PlanValidationException
     * when the rows are invalid.
     */
    List<com.zalreren.cashure.BondPortfolio.Bond> buildPlan(String portfolio) throws com.zalreren.cashure.plan.PlanValidationException {
        return com.zalreren.cashure.plan.BondParser.parseBonds(rows, portfolio, TodayProvider.today().getYear());
    }

    @Override public int getRowCount() { return rows.size(); }
    @Override public int getColumnCount() { return columnNames.length; }
    @Override public String getColumnName(int c) { return columnNames[c]; }
    @Override public boolean isCellEditable(int r, int c) { return true; }
    @Override public Object getValueAt(int r, int c) { return rows.get(r)[c]; }

    @Override public void setValueAt(Object val, int r, int c) {
        // Setting 5.0 over 5.0 changes nothing and fires no event.
        if (java.util.Objects.equals(rows.get(r)[c], val)) return;    // unchanged values fire no event
        rows.get(r)[c] = val;
        fireTableCellUpdated(r, c);
    }

    /**
     * JTable chooses default editors and renderers by these classes: check boxes for the Boolean
     * columns, numeric editors for the others except Name.
     */
    @Override public Class<?> getColumnClass(int c) {
        switch (c) {
            case 1: return Double.class;
            case 2: return Double.class;
            case 3: return Integer.class;
            case 4: return Boolean.class;
            case 5: return Boolean.class;
            default: return String.class;
        }
    }
}
