package com.zalreren.cashure.ui;

import com.zalreren.cashure.Expense;
import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.YearProjection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds the HTML tooltip text for one-off expenses, gifts received and
 * partner shortfall cover, and draws the one-off item marker.
 */
final class ExpenseFormatter {

    /** Groups the expenses by their year key. */
    static Map<Integer, List<Expense>> groupByYear(List<Expense> expenses) {
        Map<Integer, List<Expense>> m = new HashMap<>();
        if (expenses != null) {
            for (Expense e : expenses) {
                // The age field is the year key. A null list gives an empty map.
                m.computeIfAbsent(e.age, k -> new ArrayList<>()).add(e);
            }
        }
        return m;
    }

    /**
     * Groups both parties' expenses by year, numbering the main list as 1 and the
     * partner list as 2 first. Within a year, entries that are not partner
     * entries come first, then partner entries, each in list order.
     */
    static Map<Integer, List<Expense>> groupByYearAndKind(List<Expense> mainExpenses, List<Expense> partnerExpenses) {
        ListNumberer.number(mainExpenses, 1);
        ListNumberer.number(partnerExpenses, 2);
        Map<Integer, List<Expense>> m = new HashMap<>();
        // The partner flag is the outer loop, so within a year every non-partner entry from either
        // list precedes every partner entry. For example, main [A partner, B] and partner [C
        // non-partner], all in one year, give B, C, A.
        for (boolean isPartner : new boolean[]{false, true}) {
            for (List<Expense> e : Arrays.asList(mainExpenses, partnerExpenses)) {
                // Null lists are skipped here.
                if (e != null) for (Expense entry : e)
                    if (ExpenseTableModel.isPartnerEntry(entry) == isPartner)
                        m.computeIfAbsent(entry.age, k -> new ArrayList<>()).add(entry);
            }
        }

        return m;
    }

    // Fallback labels used when an entry has no specific icon.
    static String expenseLabel(Expense expense) {
        // A null or GENERIC icon falls back to the generic label.
        return expense.icon != null && expense.icon != ExpenseIcon.GENERIC ? expense.icon.label : "One-off expense";
    }

    static String incomeLabel(Expense expense) {
        // Callers strip " received" for row names and keep it for captions.
        return (expense.icon != null && expense.icon != ExpenseIcon.GENERIC ? expense.icon.label : "Gift or inheritance")
                + " received";
    }

    /** The entries' shared label when they all agree, else the fallback. */
    private static String commonLabel(List<Expense> entries, Function<Expense, String> labeler, String fallback) {
        String label = null;
        for (Expense e : entries) {
            String l = labeler.apply(e);
            // The first label sets the candidate; any mismatch returns the fallback, and so does
            // an empty list.
            if (label == null) label = l;
            else if (!label.equals(l)) return fallback;
        }
        return label == null ? fallback : label;
    }

    /**
     * Tooltip body for a year's entries: a table of expenses with their inflated
     * amounts and a table of gifts received, each followed by its caption.
     */
    static String yearTableHtml(List<Expense> rows, YearProjection proj, boolean hasKnownTaxPaidToDate) {
        // Whole pounds with UK grouping, e.g. 1234.6 shows as "1,235".
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.UK);
        List<Expense> outflow = new ArrayList<>();
        List<Expense> inflow = new ArrayList<>();
        for (Expense e : rows) {
            (e.recurring ? inflow : outflow).add(e);
        }
        StringBuilder table = new StringBuilder();
        if (!outflow.isEmpty()) {
            table.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            for (Expense e : outflow) {
                // Scaled by the year's cumulative inflation: 1,000 at factor 1.2 shows as £1,200.
                double inflated = e.amount * proj.cumulativeInflationFactor;
                table.append(UiTheme.tableRow(e.name != null && !e.name.isEmpty() ? e.name : expenseLabel(e), "\u00a3" + fmt.format(Math.round(inflated))));
            }
            table.append("</table>").append(UiTheme.formatValueLabel(commonLabel(outflow, ExpenseFormatter::expenseLabel, "One-off expenses"), proj.year));
        }
        if (!inflow.isEmpty()) {
            // The break separates the two tables only when both are present.
            if (table.length() > 0) table.append("<br/>");
            table.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            for (Expense e : inflow) {
                // When a gift was received, each row shows its share of the year's received total,
                // not its inflated amount.
                table.append(UiTheme.tableRow(e.name != null && !e.name.isEmpty() ? e.name : incomeLabel(e).replace(" received", ""), "+\u00a3" + fmt.format(Math.round(receivedShare(e, rows, proj)))));
            }
            table.append("</table>").append(UiTheme.formatValueLabel(commonLabel(inflow, ExpenseFormatter::incomeLabel, "Gift or inheritance received"), proj.year));
        }
        return table.toString();
    }

    /** Tooltip body for a single entry: its label and amount, then its caption. */
    static String itemHtml(Expense target, List<Expense> rows, YearProjection proj, boolean hasKnownTaxPaidToDate) {
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.UK);
        StringBuilder s = new StringBuilder();
        // Gift entries return early with the received share and the full "... received" caption.
        if (target.recurring) {
            s.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            s.append(UiTheme.tableRow(target.name != null && !target.name.isEmpty() ? target.name : incomeLabel(target).replace(" received", ""), "+\u00a3" + fmt.format(Math.round(receivedShare(target, rows, proj)))));
            s.append("</table>").append(UiTheme.formatValueLabel(incomeLabel(target), proj.year));
            return s.toString();
        }
        double inflated = target.amount * proj.cumulativeInflationFactor;
        s.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        s.append(UiTheme.tableRow(target.name != null && !target.name.isEmpty() ? target.name : expenseLabel(target), "\u00a3" + fmt.format(Math.round(inflated))));
        s.append("</table>").append(UiTheme.formatValueLabel(expenseLabel(target), proj.year));
        return s.toString();
    }

    /** Whether any entry is an expense rather than a gift received. */
    static boolean hasOneOffExpenses(List<Expense> rows) {
        if (rows != null) {
            for (Expense e : rows) {
                if (!e.recurring) return true;
            }
        }
        return false;
    }

    /** This entry's share of the year's gifts received, pro rata to its amount;
     *  without a received gift, its inflated amount. */
    static double receivedShare(Expense target, List<Expense> rows, YearProjection proj) {
        double totalReceived = 0;
        for (Expense e : rows) {
            // Only gift amounts, uninflated, form the pro-rata basis.
            if (e.recurring) totalReceived += e.amount;
        }
        // E.g. giftReceived 3,000 with gifts of 1,000 and 2,000 gives shares of 1,000 and 2,000.
        // Below half a penny counts as no gift, and the zero-total check avoids dividing by zero.
        return proj.giftReceived > 0.005 && totalReceived > 0
                ? proj.giftReceived * target.amount / totalReceived
                : target.amount * proj.cumulativeInflationFactor;
    }

    /**
     * Draws the marker for a one-off entry at (x, y): a ringed dot, or the
     * chart's own marker while a popup is open, with two overlapping rings inside.
     */
    static void drawMarker(Graphics2D g, int x, int y, boolean filled, boolean popupOpen) {
        ChartPainter.withScaledTransform(g, x, y, () -> paintMarker(g, x, y, filled, popupOpen));
    }

    private static void paintMarker(Graphics2D g, int x, int y, boolean filled, boolean popupOpen) {
        // Saved so the caller's antialiasing setting can be restored at the end.
        Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c;
        if (popupOpen) {
            // With a popup open, the rings are drawn in the surface colour over the chart's own
            // marker.
            c = UiTheme.getSurfaceColor();
            ChartPainter.drawMarker(g, x, y, filled);
        } else {
            c = filled ? UiTheme.highlightColor : UiTheme.hoverBackground;
            g.setColor(c);
            // An 18-pixel disc under a 16-pixel surface disc leaves a 1-pixel rim.
            g.fillOval(x - 9, y - 9, 18, 18);                           // rim
            g.setColor(UiTheme.getSurfaceColor());
            g.fillOval(x - 8, y - 8, 16, 16);
        }
        g.setColor(c);
        g.setStroke(new BasicStroke(1.0f));
        // Two rings of diameter 7 whose centres are 4.4 apart across and 1.8 apart vertically, so
        // they overlap.
        double r = 3.5, dx = 2.2, dy = 0.9;
        g.draw(new Ellipse2D.Double(x - dx - r, y + dy - r, 2 * r, 2 * r));
        g.draw(new Ellipse2D.Double(x + dx - r, y - dy - r, 2 * r, 2 * r));
        g.setStroke(new BasicStroke(1.0f));
        // A previously unset (null) hint is restored as the default value, since null cannot be
        // set.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint != null ? hint : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }

    /**
     * Tooltip for a year in which this person provides additional income
     * covering the partner's shortfall.
     */
    static String partnerCoverHtml(YearProjection proj, boolean hasKnownTaxPaidToDate, String counterpartyName) {
        // Shown with "+" as income to this person; the covered amount below has no sign.
        String amount = "+\u00a3" + NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(proj.partnerCoverAmount));
        String counterparty = possessivePartnerName(counterpartyName);
        String label = "Additional income covering " + counterparty + " shortfall";
        StringBuilder s = new StringBuilder();
        s.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        s.append(UiTheme.tableRow(label, amount));
        s.append("</table>").append(UiTheme.formatValueLabel("Covering " + counterparty + " shortfall",
                proj.year));
        return s.toString();
    }

    /**
     * Tooltip for a year in which the partner covers this person's shortfall:
     * the covered amount, a caption and an explanation.
     */
    static String partnerCoveredHtml(YearProjection proj, boolean hasKnownTaxPaidToDate, String counterpartyName) {
        String amount = "\u00a3" + NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(proj.partnerCoveredAmount));
        String counterparty = partnerName(counterpartyName);
        String label = "Shortfall covered by " + counterparty;
        StringBuilder s = new StringBuilder();
        s.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        s.append(UiTheme.tableRow(label, amount));
        // Capitalises the first letter, so "your partner" becomes "Your partner".
        s.append("</table>").append(UiTheme.formatValueLabel(counterparty.substring(0, 1).toUpperCase() + counterparty.substring(1) + " covering your shortfall",
                proj.year));
        s.append("<br/>");
        s.append("Your own funds can't meet your target income this year, so ").append(counterparty)
                .append(" is covering<br/>").append("this amount from ").append(possessivePartnerName(counterpartyName))
                .append(" funds. Your target income is reduced by the same amount.");
        return s.toString();
    }

    /** HTML-escaped first word of the partner's name, or "your partner" when
     *  no name is known. */
    static String partnerName(String rawName) {
        if (rawName == null || rawName.isBlank()) return "your partner";
        // Escaped because the name goes into HTML; "&" is replaced first so the entities added
        // afterwards aren't escaped again.
        return ChartPainter.firstWord(rawName).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    static String possessivePartnerName(String rawName) {
        // Built from the escaped name, e.g. "your partner's".
        return partnerName(rawName) + "'s";
    }

    /** The cover tooltip when this person covers the partner, else the covered tooltip. */
    static String shortfallHtml(YearProjection proj, boolean hasKnownTaxPaidToDate, String counterpartyName) {
        // Amounts up to 0.5, which would show as £0, count as none; when both directions exceed
        // it, the cover tooltip wins.
        return proj.partnerCoverAmount > 0.5
                ? partnerCoverHtml(proj, hasKnownTaxPaidToDate, counterpartyName)
                : partnerCoveredHtml(proj, hasKnownTaxPaidToDate, counterpartyName);
    }

    /** Whether a year carries a partner-support marker (either direction). */
    static boolean hasPartnerCover(YearProjection proj) {
        // Uses the same 0.5 threshold as shortfallHtml, so a marked year's tooltip always shows at
        // least £1.
        return proj.partnerCoverAmount > 0.5 || proj.partnerCoveredAmount > 0.5;
    }
}
