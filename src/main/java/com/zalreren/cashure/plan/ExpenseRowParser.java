package com.zalreren.cashure.plan;

import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.Expense;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Expenses/Gifts tables' row snapshots into {@link Expense}s. A row is a one-off amount
 * in a given year; a flag marks it as a gift.
 */
public interface ExpenseRowParser {

    /** A fresh blank expense row: no name, amount 0, year 0, default icon, not a gift, not shared. */
    static Object[] blankRow() {
        // The column order is name, amount, year, icon, gift flag, shared flag; isGift and
        // isHalved read positions 4 and 5.
        return new Object[] {"", 0, 0, ExpenseIcon.GENERIC, false, false};
    }

    /** Whether the row is a gift. */
    static boolean isGift(Object[] r) {
        // The length guard lets a row shorter than five cells read as not a gift.
        return r.length > 4 && Boolean.TRUE.equals(r[4]);
    }

    /** Whether the row is a shared bill, halved when read for one person. */
    static boolean isHalved(Object[] r) {
        return r.length > 5 && Boolean.TRUE.equals(r[5]);
    }

    /**
     * Reads {@code expenseRows}, in sheet order, into expenses. Where {@code count} is set, a
     * shared row counts half its amount.
     *
     * <p>Blank names are filled "{owner} expense N" or "{owner} gift N" by the row's own gift flag.
     */
    static List<Expense> parseExpenses(List<Object[]> expenseRows, String personLabel, boolean count)
            throws PlanValidationException {
        final List<Expense> expenses = new ArrayList<>();
        for (int i = 0; i < expenseRows.size(); i++) {
            final Object[] r = expenseRows.get(i);
            // The name cell must not be null.
            final String l = r[0].toString().trim();
            final boolean gift = isGift(r);
            final String name = l.isEmpty() ? personLabel + (gift ? " gift " : " expense ") + (i + 1) : l;
            final double amount = InputParser.optionalDouble(r[1], "Amount row " + (i + 1));
            // The year must be present: a blank cell is flagged, while "0" reads 0.
            final int year = InputParser.requireInt(r[2], "Year row " + (i + 1));
            // A shared 300 counts 150 only when count is set; otherwise the full amount stays.
            final double resolvedAmount = count && isHalved(r) ? amount / 2 : amount;
            // The icon cell must hold an ExpenseIcon or null; any other type fails the cast.
            final ExpenseIcon icon = (ExpenseIcon) r[3];
            expenses.add(
                    new Expense(name, resolvedAmount, year, icon, gift));
        }
        return expenses;
    }

    /**
     * Reads the shared rows alone, each counting half its amount.
     */
    static List<Expense> parseSharedExpenses(List<Object[]> expenseRows, String personLabel)
            throws PlanValidationException {
        final List<Object[]> shared = new ArrayList<>();
        for (final Object[] r : expenseRows) {
            if (isHalved(r)) {
                shared.add(r);
            }
        }
        // Row numbers in names and messages count positions in this filtered list, not in the
        // sheet, so "row 1" is the first shared row.
        return parseExpenses(shared, personLabel, true);
    }
}
