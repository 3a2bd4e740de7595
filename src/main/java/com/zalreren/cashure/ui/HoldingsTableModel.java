package com.zalreren.cashure.ui;

import java.util.List;
import java.util.Objects;

import com.zalreren.cashure.Holding;
import com.zalreren.cashure.plan.AccountRowParser;
import com.zalreren.cashure.plan.PlanValidationException;

/**
 * The account-holdings editing table model. Columns are fixed: name, value,
 * equity %, bond %, fees %, fees £, cost basis £ and deferred until; the last
 * two are shown only when {@code showCostColumns} is set.
 */
class HoldingsTableModel extends RowTableModel implements AccountRowParser {
    private static final String[] COLUMN_NAMES = {
            "Name", "Value £", "Equity %", "Bond %", "Fees %", "Fees £", "Cost basis £", "Deferred until" };

    final boolean showCostColumns;
    final String planName;

    HoldingsTableModel(String planName, boolean showCostColumns) {
        this.planName = planName;
        this.showCostColumns = showCostColumns;
    }

    void addRow(String name, double value, double equity, double growth, double charge,
            double platformFee, Double costBasis) {
        addRow(name, value, equity, growth, charge, platformFee, costBasis, 0);
    }

    /** Adds a row with the given value in the deferred-until column. */
    void addRow(String name, double value, double equity, double growth, double charge,
            double platformFee, Double costBasis, int deferredUntilRank) {
        // The array order must match COLUMN_NAMES. getColumnClass relies on index 0 being the
        // String name and index 7 the Integer deferred-until value.
        rows.add(new Object[] {
                name, value, equity, growth, charge, platformFee, costBasis, deferredUntilRank });
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    void addBlankRow() {
        // A blank row starts at 100 in the equity column with no cost basis.
        addRow("", 0, 100, 0, 0, 0, null);
    }

    /** Deletes one row; an out-of-range index is ignored. */
    void removeRow(int index) {
        if (index < 0 || index >= rows.size()) return;
        rows.remove(index);
        fireTableRowsDeleted(index, index);
    }

    /** Replaces all rows with copies of another model's rows. */
    void copyFrom(HoldingsTableModel source) {
        // The count is taken before clearing so the deletion event covers the old range. No event
        // is sent for an already empty table, since 0 to -1 is not a valid range.
        int count = rows.size();
        rows.clear();
        if (count > 0) fireTableRowsDeleted(0, count - 1);
        // Cloning each array keeps later cell edits in one model from showing in the other, though
        // the cell values themselves are shared.
        for (Object[] row : source.rows) rows.add(row.clone());
        if (!rows.isEmpty()) fireTableRowsInserted(0, rows.size() - 1);
    }

    /** Empties the table. */
    void clearRows() {
        int count = rows.size();
        rows.clear();
        if (count > 0) fireTableRowsDeleted(0, count - 1);
    }

    /** Total of the value column, treating a blank cell as zero. */
    double totalValue() {
        double sum = 0;
        // Cells that are not numbers, such as null, are skipped.
        for (Object[] row : rows) if (row[1] instanceof Number n) sum += n.doubleValue();
        return sum;
    }

    /** Parses the rows into a position list via {@link AccountRowParser}'s shared logic. */
    List<Holding> buildPositions(String owner) throws PlanValidationException {
        return AccountRowParser.parseAccounts(rows, owner, planName, showCostColumns);
    }

    // --- table model contract ---

    @Override public int getRowCount() {
        return rows.size();
    }

    @Override public int getColumnCount() {
        // hiding the last two columns simply shortens the fixed column list
        return showCostColumns ? COLUMN_NAMES.length : COLUMN_NAMES.length - 2;
    }

    @Override protected int columnCount() {
        // always the full column list
        return COLUMN_NAMES.length;
    }

    @Override public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    @Override public boolean isCellEditable(int row, int col) {
        return true;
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

    @Override public Class<?> getColumnClass(int col) {
        return col == 0 ? String.class : col == 7 ? Integer.class : Double.class;
    }
}
