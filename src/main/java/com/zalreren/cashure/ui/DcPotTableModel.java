/*
 * Backs the editable table of DC pension pots. Each pot is one Object[] in the inherited rows
 * list, in COLUMN_NAMES order, holding a String, Double, Boolean or Integer per cell as
 * getColumnClass declares. Rows come from addRow or addBlankRow, which tell listeners of the
 * insertion, and the table then edits them in place. toDcPots hands the whole list to
 * DcPotSource.parseDcPots, which turns it into pots for one owner or throws
 * PlanValidationException. totalValue reads the value column directly for a running total.
 */
package com.zalreren.cashure.ui;

import java.util.List;

import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.plan.DcPotSource;
import com.zalreren.cashure.plan.PlanValidationException;

/**
 * The DC pension pots editing table model. Columns are fixed, in {@link DcPotSource}'s order:
 * name, value, equity %, bond %, fees %, fees £, workplace, paid in by you, tax-free cash,
 * lump-sum age, where the cash goes and protected age.
 */
class DcPotTableModel extends RowTableModel implements DcPotSource {
    /**
     * These positions fix the cell indices of every row array, of columnToolTips and of
     * getColumnClass.
     */
    private static final String[] COLUMN_NAMES = {
            "Name", "Value £", "Equity %", "Bond %", "Fees %", "Fees £", "Workplace",
            "Paid in £/yr", "Tax-free cash", "Lump sum age", "Cash into", "Protected age" };

    /** Help text for each column, in COLUMN_NAMES order. */
    static final String[] columnToolTips = {
            "The pot's name, as on your statement.",
            "What the pot is worth today.",
            "How much of the pot is in shares; the rest grows at the bond rate.",
            "The yearly growth of the part not in shares.",
            "The pot's yearly charges, as a percentage of its value.",
            "A fixed yearly fee in pounds, on top of the charges.",
            "Tick for the pot that receives your workplace contributions.",
            "What you pay into this pot yourself each year.",
            "How you take this pot's tax-free cash.",
            "Your age when this pot's lump sum is taken; blank for as soon as you can.",
            "Where this pot's tax-free lump sum goes.",
            "A protected pension age, if the pot has one; blank for none." };

    /** Adds a row; the columns it leaves out start at their defaults. */
    void addRow(String name, double value, double equity, double growth, boolean workplace,
            int lumpSumAge) {
        // The array order must match COLUMN_NAMES; no protected age is set.
        rows.add(new Object[] {
                name, value, equity, growth, 0.0, 0.0, workplace, 0.0,
                withdrawalOptions[0], lumpSumAge, potPurposes[0], null });
        // Without this event, a JTable showing the model would not add the new last row.
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    /**
     * A blank row has an empty name, a zero value, no workplace tick and a lump-sum age of 0
     * rather than an empty cell.
     */
    void addBlankRow() {
        // A blank row starts at 100 in the equity column.
        addRow("", 0, 100, 0, false, 0);
    }

    /** Total of the value column, treating a blank cell as zero. */
    double totalValue() {
        double sum = 0;
        // Cells that are not numbers, such as null, add nothing.
        for (Object[] row : rows) if (row[1] instanceof Number n) sum += n.doubleValue();
        return sum;
    }

    /** Parses the rows into pots via {@link DcPotSource}'s shared logic. */
    List<PensionInputs.DcPot> toDcPots(String owner) throws PlanValidationException {
        return DcPotSource.parseDcPots(rows, owner);
    }

    // --- table model contract ---

    @Override public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    @Override public boolean isCellEditable(int row, int col) {
        // Every cell, the workplace checkbox included, can be edited.
        return true;
    }

    @Override public Class<?> getColumnClass(int col) {
        // JTable picks editors and renderers from these classes, so column 6 shows a checkbox and
        // the number columns get numeric editors; totalValue relies on column 1 holding a Number.
        return switch (col) {
            case 0, 8, 10 -> String.class;
            case 6 -> Boolean.class;
            case 9, 11 -> Integer.class;
            default -> Double.class;
        };
    }
}
