/*
 * Backs a Swing table of savings accounts. Rows live in the inherited rows list as Object arrays
 * whose positions match COLUMN_NAMES, and every cell can be edited. buildAccount hands those same
 * rows to SavingsAccountParser to produce one owner's cash holdings.
 */
package com.zalreren.cashure.ui;

import java.util.List;

import com.zalreren.cashure.Holding;
import com.zalreren.cashure.plan.PlanValidationException;
import com.zalreren.cashure.plan.SavingsAccountParser;

/**
 * The savings accounts editing table model. Columns are fixed, in {@link SavingsAccountParser}'s
 * order: name, balance, growth mode (one of {@link #growthModeLabels}) and interest %.
 */
class AccountTableModel extends RowTableModel implements SavingsAccountParser {
    private static final String[] COLUMN_NAMES = { "Name", "Balance £", "Growth", "Interest %" };

    void addRow(String name, double balance, String growthMode, double rate) {
        // The array order must match COLUMN_NAMES.
        rows.add(new Object[] { name, balance, growthMode, rate });
        // Announces only the appended last row, so the table updates that row without a full
        // refresh.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    void addBlankRow() {
        // A blank row starts as a fixed-rate account with no interest.
        addRow("", 0, growthModeLabels[0], 0);
    }

    /** Replaces all rows with copies of another model's rows. */
    void copyRowsFrom(AccountTableModel source) {
        copyFrom(source);
    }

    /** Empties the table. */
    void clearRows() {
        int count = rows.size();
        rows.clear();
        // An empty table fires no event, since a deleted range of 0 to -1 would be invalid.
        if (count > 0) fireTableRowsDeleted(0, count - 1);
    }

    /** Total of the balance column, treating a blank cell as zero. */
    double totalBalance() {
        double sum = 0;
        // Cells that are not numbers, such as a blank left as null, are skipped, so they count as
        // zero.
        for (Object[] row : rows) if (row[1] instanceof Number n) sum += n.doubleValue();
        return sum;
    }

    /** Parses the rows into cash accounts via {@link SavingsAccountParser}'s shared logic. */
    List<Holding.Cash> buildAccount(String owner) throws PlanValidationException {
        // Bad rows come back as PlanValidationException for the caller to show.
        return SavingsAccountParser.parseSavingsAccounts(rows, owner);
    }

    // --- table model contract ---

    @Override public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    @Override public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override public Class<?> getColumnClass(int col) {
        // Columns 1 and 3 declare Double so the table edits and renders them as numbers; columns 0
        // and 2 stay text.
        return col == 0 || col == 2 ? String.class : Double.class;
    }
}
