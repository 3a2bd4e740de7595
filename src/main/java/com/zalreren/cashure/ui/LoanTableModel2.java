/*
 * A Swing table model for loan rows. Each row is an eight-element Object[] in COLS order, held in
 * the inherited rows list, and every change fires the matching table event. buildSchedule passes
 * the raw rows to LoanRowParser.parseLoans together with the current year from TodayProvider, so
 * the parser receives cells in exactly this column order.
 */
package com.zalreren.cashure.ui;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

class LoanTableModel2 extends RowTableModel implements com.zalreren.cashure.plan.LoanRowParser {
    /**
     * The allowed values for the Type column; addDefaultRow uses the first one.
     */
    static final String[] LOAN_TYPES = {"Existing loan", "Future loan"};
    private static final String[] COLS = {"Name", "Borrower", "Type", "Year", "Balance £", "Rate %", "Payment £", "Applied"};

    void addRow(String name, String borrower, String type, int year, double balance, double rate, double payment, String applied) {
        // Year is boxed as an Integer and the amounts as Doubles, which matches getColumnClass.
        rows.add(new Object[]{name, borrower, type, year, balance, rate, payment, applied});
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    void addDefaultRow() {
        addRow("", "Outside the plan", "Existing loan", 0, 0.0, 0.0, 0.0, "Monthly");
    }

    void removeRow(int row) {
        // An index out of range is ignored and no event fires.
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    void copyFrom(LoanTableModel2 other) {
        // The size is read before clearing so the delete event covers the old rows. The event is
        // skipped when there were none, since 0..-1 is not a valid range.
        int rowCount = rows.size();
        rows.clear();
        if (rowCount > 0) {
            fireTableRowsDeleted(0, rowCount - 1);
        }
        for (Object[] row : other.rows) {
            // Each row array is cloned, so setting a cell in one model does not change the other;
            // the cell objects themselves are shared.
            rows.add(row.clone());
        }
        if (!rows.isEmpty()) {
            fireTableRowsInserted(0, rows.size() - 1);
        }
    }

    void clearRows() {
        int rowCount = rows.size();
        rows.clear();
        if (rowCount > 0) {
            fireTableRowsDeleted(0, rowCount - 1);
        }
    }

    double totalBalance() {
        double total = 0.0;
        for (Object[] row : rows) {
            // Only column 4, the balance, is summed, and cells that are not a Number are skipped.
            if (row[4] instanceof Number balance) {
                total += balance.doubleValue();
            }
        }
        return total;
    }

    boolean isFutureLoan(int row) {
        return com.zalreren.cashure.plan.LoanRowParser.isFutureLoan(rows.get(row));
    }

    List<com.zalreren.cashure.LoanGiven> buildSchedule(String planRef, Collection<String> taken) throws com.zalreren.cashure.plan.PlanValidationException {
        return com.zalreren.cashure.plan.LoanRowParser.parseLoans(rows, planRef, taken, com.zalreren.cashure.TodayProvider.today().getYear());
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLS[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Setting an equal value fires no event.
        if (Objects.equals(rows.get(row)[col], value)) {
            return;
        }
        rows.get(row)[col] = value;
        fireTableCellUpdated(row, col);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return switch (col) {
            case 3 -> Integer.class;
            case 4, 5, 6 -> Double.class;
            default -> String.class;
        };
    }

}
