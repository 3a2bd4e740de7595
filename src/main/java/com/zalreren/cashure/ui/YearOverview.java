/*
 * Lays out one projection year's figures as a two-column GridBag list of captions and
 * right-aligned pound amounts, rebuilt from scratch on each populate. Populate adds a title, an
 * optional horizon note, net worth, income, the spending target, the chart's overlay value and
 * each expense. Line formats an amount, and row puts a caption, alone or with its value, on the
 * next grid row.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.Expense;
import com.zalreren.cashure.YearProjection;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The year details' overview of the selected year on the Overview tab: net worth, income and the
 * spending target, the value the chart draws over itself, and the year's expenses.
 */
final class YearOverview extends JPanel {
    private static final NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
    private int rowCount;

    YearOverview() {
        super(new GridBagLayout());
        setOpaque(false);
    }

    /**
     * Shows row {@code index} of {@code rows}; a year at or past {@code cutoffYear} is marked as
     * past the plan's horizon. {@code key} is the chart's overlay value, or null.
     */
    void populate(List<YearProjection> rows, int index, boolean inflationAdjusted,
                  Map<Integer, List<Expense>> expensesByYear, int cutoffYear, TabKey key) {
        removeAll();
        // The row counter restarts with the emptied panel, so the title is always grid row 0.
        rowCount = 0;
        YearProjection y = rows.get(index);
        String money = inflationAdjusted ? " (today's money)" : "";
        JLabel title = new JLabel(y.age > 0 && y.age <= 2000 ? y.year + " \u00b7 Age " + y.age : String.valueOf(y.year));
        title.setFont(Theme.font(Font.BOLD, 13));
        row(title, null);
        if (y.year >= cutoffYear) row(new JLabel("<html>" + "<font color='" + com.zalreren.cashure.CellText.subtleColor() + "'>Past the plan's horizon: if you lived longer</font>" + "</html>"), null);
        line("Net worth (year end)" + money, y.netWorth);
        line("Income after tax", y.income);
        if (y.getCurrentTargetIncome() >= 0.5) line("Spending target", y.getCurrentTargetIncome());
        if (key != null) {
            // A key with no label, or whose supplier gives null, falls back to a generic caption.
            String label = key.label() == null ? null : key.label().get();
            line(label != null ? label : "Shown on the chart", key.value().applyAsDouble(y));
        }
        List<Expense> expenses = expensesByYear == null ? null : expensesByYear.get(y.year);
        if (expenses != null) {
            for (Expense e : expenses) {
                // Recurring expenses show their stored amount; one-off ones are scaled by the
                // year's cumulative inflation factor, as in the summary strip.
                line(e.name + (e.recurring ? "" : " (one-off)"), e.recurring ? e.amount : e.amount * y.cumulativeInflationFactor);
            }
        }
        revalidate();
        repaint();
    }

    /** The height the overview needs at its preferred width. */
    int preferredHeight() {
        return getPreferredSize().height;
    }

    private void line(String what, double amount) {
        // Rounded first, then grouped the UK way: 12,345.6 shows as £12,346.
        JLabel value = new JLabel("\u00A3" + df.format(Math.round(amount)), SwingConstants.RIGHT);
        value.setFont(Theme.font(Font.PLAIN, 12));
        JLabel label = new JLabel(what);
        label.setFont(Theme.font(Font.PLAIN, 12));
        row(label, value);
    }

    private void row(JLabel label, JLabel value) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = rowCount++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 0, 1, 12);
        // A lone label spans both columns and takes the spare width; in a pair the value column
        // takes the spare width, anchored east.
        c.weightx = value == null ? 1 : 0;
        c.gridwidth = value == null ? 2 : 1;
        add(label, c);
        if (value == null) return;
        c.gridx = 1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.EAST;
        add(value, c);
    }
}
