/*
 * Builds the headline row from a list of year projections: create makes the View and fills it
 * once, and update rebuilds its labels in place for new rows. Update sums the years up to the
 * plan-end row from Inheritance.planEndRow, skipping deceased years. It turns the totals into
 * average income, share of target met, final net worth, one-off costs and the first year the money
 * ran out. Each figure is a label with a bold value and a muted caption, and the run name from the
 * supplier ends the row.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.Expense;
import com.zalreren.cashure.Inheritance;
import com.zalreren.cashure.YearProjection;

import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The row of headline figures above the overview chart: the income a year, how much of the
 * spending target was met, the net worth at the end of the plan, the one-off expenses and, with a
 * run picker, the run shown.
 */
final class SummaryStrip {

    private SummaryStrip() {
    }

    /**
     * A strip of {@code rows} up to the plan end before {@code cutoffYear}. {@code compact} gives
     * short captions; {@code nominal} marks the money as not in today's terms. {@code runLabel}
     * names the run shown, or is null with no run picker.
     */
    static View create(List<YearProjection> rows, int cutoffYear, Map<Integer, List<Expense>> expensesByYear,
                       boolean compact, boolean nominal, Supplier<String> runLabel) {
        View view = new View(expensesByYear, compact, nominal, runLabel);
        view.update(rows, cutoffYear);
        return view;
    }

    /** The strip itself; {@link #update} shows other rows. */
    static final class View extends JPanel {
        private final Map<Integer, List<Expense>> expensesByYear;
        private final boolean compact;
        private final boolean nominal;
        private final Supplier<String> runLabel;

        private View(Map<Integer, List<Expense>> expensesByYear, boolean compact, boolean nominal,
                     Supplier<String> runLabel) {
            super(new FlowLayout(FlowLayout.LEFT, 14, 2));
            setOpaque(false);
            this.expensesByYear = expensesByYear;
            this.compact = compact;
            this.nominal = nominal;
            this.runLabel = runLabel;
        }

        void update(List<YearProjection> rows, int cutoffYear) {
            // Labels are replaced wholesale, so the revalidate and repaint at the end are needed
            // to lay out and draw the new ones.
            removeAll();
            int end = Inheritance.planEndRow(rows, cutoffYear);
            // A negative end row leaves out every figure, but the run label still shows.
            if (end >= 0) {
                double income = 0, target = 0, met = 0, oneOff = 0;
                int years = 0, ranOut = -1;
                for (int i = 0; i <= end; i++) {
                    YearProjection y = rows.get(i);
                    if (y.deceased) continue;
                    years++;
                    income += y.income;
                    double goal = y.getCurrentTargetIncome();
                    target += goal;
                    // Capping each year at its goal stops a surplus year from hiding another's
                    // shortfall: incomes of 20,000 and 30,000 against goals of 25,000 meet 45,000
                    // of 50,000, shown as 90%.
                    met += Math.min(y.income, goal);
                    if (ranOut < 0 && y.ranOutOfMoney) ranOut = i;
                    List<Expense> expenses = expensesByYear == null ? null : expensesByYear.get(y.year);
                    if (expenses != null) {
                        // Only one-off expenses count, each scaled by the year's cumulative
                        // inflation factor.
                        for (Expense e : expenses) if (!e.recurring) oneOff += e.amount * y.cumulativeInflationFactor;
                    }
                }
                String money = nominal ? " (nominal)" : "";
                // The nominal note goes only on the long captions.
                if (years > 0) figure(pounds(income / years), compact ? "a year" : "income a year" + money);
                // A target total below 0.5 shows no percentage, which also keeps the division away
                // from zero.
                if (target >= 0.5) figure(Math.round(met / target * 100) + "%", compact ? "of target" : "of the spending target met");
                figure(pounds(rows.get(end).netWorth), compact ? "at the end"
                        : "net worth at " + yearOrAge(rows.get(end)) + money);
                if (oneOff >= 0.5) figure(pounds(oneOff), compact ? "one-off" : "of one-off expenses");
                if (ranOut >= 0) figure("Runs out", "at " + yearOrAge(rows.get(ranOut)));
            }
            String run = runLabel == null ? null : runLabel.get();
            if (run != null && !run.isEmpty()) figure(run, "");
            revalidate();
            repaint();
        }

        private void figure(String value, String caption) {
            JLabel label = new JLabel("<html><b>" + value + "</b> " + "<font color='" + com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.DUSK) + "'>" + caption + "</font>" + "</html>");
            label.setFont(Theme.font(Font.PLAIN, 12));
            add(label);
        }

        /** A compact pound amount, as the summary cards show one: "£2.1m", "£450k", "£834". */
        private static String pounds(double amount) {
            double abs = Math.abs(amount);
            String sign = amount < 0 ? "-" : "";
            // For example, 2,100,000 gives £2.1m, 450,000 gives £450k and -834.4 gives -£834.
            if (abs >= 1_000_000) return sign + String.format("\u00A3%.1fm", abs / 1_000_000);
            return sign + "\u00A3" + (abs >= 1_000 ? Math.round(abs / 1_000) + "k" : String.valueOf(Math.round(abs)));
        }

        private static String yearOrAge(YearProjection y) {
            // Ages from 1 to 2000 show as an age; any other value falls back to the calendar year.
            return y.age > 0 && y.age <= 2000 ? "age " + y.age : String.valueOf(y.year);
        }
    }
}
