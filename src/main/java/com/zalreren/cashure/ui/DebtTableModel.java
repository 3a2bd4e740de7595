/*
 * Holds the debts being edited as Object[] rows, where each cell's array position is its column
 * index, and turns them into Loan objects through DebtRowParser. Which cells can be edited depends
 * on each row's payment type: a repayment debt edits its payment, an interest-only one its end
 * year. getColumnClass gives editors and renderers the cell types, which must match the values
 * addBlankRow stores.
 */
package com.zalreren.cashure.ui;

import java.util.Collection;
import java.util.List;

import com.zalreren.cashure.Loan;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.plan.DebtRowParser;
import com.zalreren.cashure.plan.PlanValidationException;

/**
 * The debts editing table model. Columns are fixed, in {@link DebtRowParser}'s order: name, type,
 * balance, rate %, payment type, payment, frequency, start year, receive as cash, end year,
 * secured on, offset account and shared with property.
 */
class DebtTableModel extends RowTableModel implements DebtRowParser {
    private static final String[] COLUMN_NAMES = {
            "Name", "Type", "Balance £", "Rate %", "Payment type", "Payment £", "Paid",
            "Start year", "Receive as cash", "End year", "Secured on", "Offset against",
            "Shared with property" };

    /** Payment types; the parser treats only "Interest only" as interest-only. */
    static final String[] repaymentTypes = { "Repayment", "Interest only" };

    /** Payment frequencies; the parser treats every one but "Yearly" as monthly. */
    static final String[] rateFrequencies = { "Monthly", "Yearly" };

    void addBlankRow() {
        // The array order must match COLUMN_NAMES. A blank start year means the debt is owed now.
        rows.add(new Object[] {
                "", Loan.LOAN_TYPES[0], 0.0, 0.0, repaymentTypes[0], 0.0, rateFrequencies[0],
                null, false, null, "None", "None", false });
        // Announced as a one-row insert at the end, where the row was added.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    /** Empties the table. */
    void clearRows() {
        int count = rows.size();
        rows.clear();
        // Skipped on an empty table, since a delete of rows 0 to -1 is not a valid range.
        if (count > 0) fireTableRowsDeleted(0, count - 1);
    }

    /** Total of the balance column, treating a blank cell as zero. */
    double totalBalance() {
        double sum = 0;
        // A blank or non-number balance adds nothing.
        for (Object[] row : rows) if (row[2] instanceof Number n) sum += n.doubleValue();
        return sum;
    }

    boolean isInterestOnly(int row) {
        // Compares the payment type text exactly, as held in column 4.
        return "Interest only".equals(rows.get(row)[4]);
    }

    /** Whether the debt is taken out later: its start year is set. */
    boolean receivesCash(int row) {
        // A blank (null) or non-positive start year counts as not set.
        return rows.get(row)[7] instanceof Number year && year.intValue() > 0;
    }

    /** The payment applies only to a repayment debt, the end year only to an interest-only one. */
    boolean isEditableCell(int row, int col) {
        // Column 5 is editable only for a repayment debt and column 9 only for an interest-only
        // one; every other column is always editable.
        return col == 5 ? !isInterestOnly(row) : col != 9 || isInterestOnly(row);
    }

    /** Parses the rows into debts via {@link DebtRowParser}'s shared logic. */
    List<Loan> buildDebts(String owner, Collection<String> properties, Collection<String> savingsAccounts)
            throws PlanValidationException {
        // Start years are checked against the current year from TodayProvider.
        return DebtRowParser.parseDebts(rows, owner, properties, savingsAccounts,
                TodayProvider.today().getYear());
    }

    // --- table model contract ---

    @Override public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    @Override public boolean isCellEditable(int row, int col) {
        return isEditableCell(row, col);
    }

    /**
     * These match addBlankRow: doubles at 2, 3 and 5, nullable integers at 7 and 9, booleans at 8
     * and 12.
     */
    @Override public Class<?> getColumnClass(int col) {
        return switch (col) {
            case 2, 3, 5 -> Double.class;
            case 7, 9 -> Integer.class;
            case 8, 12 -> Boolean.class;
            default -> String.class;
        };
    }
}
