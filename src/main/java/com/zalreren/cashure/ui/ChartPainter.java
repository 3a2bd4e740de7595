/*
 * Static painting and hit-testing helpers shared by the charts. The only state is the marker
 * scale, a single static value read by every marker drawing and marker size. Painting and
 * hit-testing use the same slot arithmetic, the left edge plus the slot width times the index, so
 * a change to one must be matched in the other or clicks will miss what is drawn. An expense
 * marker is named by one int, year index * 256 + expense index: hitTestExpense produces it, and
 * drawExpenseRowWithLabels and expenseTooltip decode it. buildChartData merges two owners'
 * projections into the ChartSeries that the overlay painters read.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.YearProjection;

/**
 * Painting helpers shared by the charts and the plan-event icons: the marker scale, which follows
 * the width of a chart's year slots, the round marker behind each icon, the x-axis year labels and
 * caption, the owners' age rows under a plot and their tooltips, the expense markers above the bars
 * and the add-expense dots under them, the spending-phase overlay, and owners' names cut to their
 * first words.
 */
final class ChartPainter {
    /** Marker fills, highlighted and plain, in the light and dark themes. */
    private static final Color markerHighlight = Theme.adaptiveColor(0xA5A5AA, 0x59606B);
    private static final Color markerFill = Theme.adaptiveColor(0xBEBEC3, 0x5A626D);
    /** Scale of the markers being painted; 1 draws them at their design size. */
    private static double scale = 1.0;

    /** The top edge of the marker at stack level {@code stack} above bar {@code yearIndex}. */
    @FunctionalInterface
    interface MarkerTop {
        /**
         * Callers supply the stacking, so painting and hit-testing both ask this one function and
         * agree on where each marker sits.
         */
        int top(int yearIndex, int stack, Expense expense);
    }

    private ChartPainter() {
    }

    /** The first word of a name: "Jane Smith" gives "Jane". Blank or null gives "". */
    static String firstWord(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        // Only a space splits the name: "Mary-Jane Smith" gives "Mary-Jane", and a tab is not
        // treated as a break.
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    /** A household's name with each owner cut to a first word: "Jane Smith & John Smith" gives "Jane & John". */
    static String firstWordsOfOwners(String name) {
        if (name == null) return "";
        // Splits on "&" together with any spaces around it; an empty name gives a single empty
        // owner and so "".
        String[] owners = name.split("\\s*&\\s*");
        StringBuilder out = new StringBuilder();
        for (String owner : owners) {
            if (out.length() > 0) out.append(" & ");
            out.append(firstWord(owner));
        }
        return out.toString();
    }

    // ---- marker scale ----------------------------------------------------------------------------

    /** The current marker scale. */
    static double readScale() {
        return scale;
    }

    static void setScale(double newScale) {
        // The scale is one static value shared by every chart, so code that changes it for one
        // paint should put it back, as withScale does.
        scale = newScale;
    }

    /** Sets the marker scale and returns the one it replaces, for a later {@link #setScale}. */
    static double swapScale(double newScale) {
        double previous = scale;
        scale = newScale;
        return previous;
    }

    /** Runs {@code paint} at the given marker scale, then restores the previous one. */
    static void withScale(double newScale, Runnable paint) {
        double previous = swapScale(newScale);
        try {
            paint.run();
        } finally {
            // Restored in finally, so an exception while painting cannot leave the next chart
            // drawing at the wrong scale.
            scale = previous;
        }
    }

    /** Runs {@code paint} with the graphics scaled by the marker scale about (cx, cy). */
    static void withScaledTransform(Graphics2D g, int cx, int cy, Runnable paint) {
        AffineTransform saved = g.getTransform();
        try {
            // Translating to the centre, scaling and translating back keeps (cx, cy) fixed while
            // the marker grows or shrinks around it.
            if (scale != 1.0) {
                g.translate(cx, cy);
                g.scale(scale, scale);
                g.translate(-cx, -cy);
            }
            paint.run();
        } finally {
            // Putting back the saved transform undoes the scaling even if paint throws.
            g.setTransform(saved);
        }
    }

    /**
     * The marker scale for year slots {@code slotWidth} pixels wide: full size from 22 px up, down
     * to half size in narrow slots. With {@code grow} wide slots enlarge the markers up to 1.25.
     */
    static double scaleFactor(double slotWidth, boolean grow) {
        // Example: an 11 px slot gives 0.5 and a 16.5 px slot gives 0.75; a 33 px slot gives 1.0,
        // or 1.25 with grow.
        return Math.max(0.5, Math.min(grow ? 1.25 : 1.0, slotWidth / 22.0));
    }

    /** Pixel size of a marker row at the given scale: 20 px at scale 1. */
    static int scaledSizeLarge(double markerScale) {
        // At the 0.5 floor a marker row is 10 px.
        return (int) Math.round(20.0 * markerScale);
    }

    /** A layout distance in pixels at the current marker scale. */
    static int scaledSizeSmall(double distance) {
        return (int) Math.round(distance * scale);
    }

    // ---- markers and labels ----------------------------------------------------------------------

    /**
     * The round marker behind an icon at (cx, cy): an 18 px disc in the highlight colour when
     * highlighted, else in the plain marker colour. Returns the disc's colour, for cut-outs in the glyph.
     */
    static Color drawMarker(Graphics2D g, int cx, int cy, boolean highlight) {
        // The caller's antialiasing hint is saved and restored, so only the disc is smoothed.
        Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill = highlight ? markerHighlight : markerFill;
        g.setColor(fill);
        // The disc is always 18 px in these coordinates; any scaling comes from
        // withScaledTransform around the call.
        g.fillOval(cx - 9, cy - 9, 18, 18);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
        return fill;
    }

    /** The round marker at (cx, cy) with the expense's icon drawn on it in the surface colour. */
    static void drawIconMarker(Graphics2D g, int cx, int cy, boolean highlight, ExpenseIcon icon) {
        Color fill = drawMarker(g, cx, cy, highlight);
        // The disc's fill is passed along so the icon can cut its shapes out in that colour.
        ExpenseIconPainter.drawIcon(g, icon, cx, cy, UiTheme.getSurfaceColor(), fill);
    }

    /** An x-axis label centred on {@code cx}; a milestone year is drawn bold. */
    static void drawYearLabel(Graphics2D g, String label, int cx, int baseline, boolean milestone) {
        Font saved = g.getFont();
        // The previous font is restored after the draw, so the bold does not carry over to later
        // labels.
        if (milestone) g.setFont(saved.deriveFont(Font.BOLD));
        g.drawString(label, cx - g.getFontMetrics().stringWidth(label) / 2, baseline);
        g.setFont(saved);
    }

    /** The caption of the x-axis labels ("Age"), right-aligned just left of the plot. */
    static void drawCaption(Graphics2D g, String caption, Color color, FontMetrics fm, int plotLeft, int baseline) {
        if (caption == null || caption.isEmpty()) return;
        g.setColor(color);
        // The caption ends 6 px left of the plot's left edge.
        g.drawString(caption, plotLeft - fm.stringWidth(caption) - 6, baseline);
    }

    // ---- expense markers and add-expense dots ------------------------------------------------------

    /**
     * Told of the clicked expense, {@code index} of the year's {@code expenses}, before the charts open
     * the expense editor on its year, so that the editor opens on that row and not on a new one: the
     * request is the expense's kind (received or spent; the parsed entry keeps the row's received
     * flag as {@code recurring}) and its place among the year's entries of that kind.
     */
    static void setCategoryCount(List<Expense> expenses, int index) {
        // The recurring field is read as the received flag.
        boolean received = expenses.get(index).recurring;
        int place = 0;
        // Example: entries spent, received, spent with index 2 give place 1, the second spent
        // entry.
        for (int i = 0; i < index; i++) if (expenses.get(i).recurring == received) place++;
        ExpenseDialogs.setPending(received, place);
    }

    /**
     * The year index of the add-expense dot under (x, y): the dots sit in a 16 px row along the
     * bottom of a chart {@code width} by {@code height}, {@code n} slots from {@code left} to
     * {@code width - rightPad}. -1 when the point is on no dot's slot.
     */
    static int hitTestBar(int x, int y, int left, int rightPad, int width, int height, int n) {
        int plotW = width - left - rightPad;
        // The dot row is the bottom 16 px of the chart; points above it, beside the plot, or on an
        // empty or zero-width plot give -1.
        if (n <= 0 || plotW <= 0 || x < left || x >= left + plotW || y < height - 16 || y > height) return -1;
        // The Math.min keeps a rounding error at the right edge from ever producing slot n.
        return Math.min(n - 1, (int) ((x - left) / ((double) plotW / n)));
    }

    /** The add-expense dots, one per slot along the bottom; the hovered one is drawn larger. */
    static void drawDots(Graphics2D g, int left, double slot, int n, int height, int hoverIndex) {
        Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < n; i++) {
            // Dots sit at ChartUtils' gap midpoint for each slot, the same x the age labels use.
            int cx = ChartUtils.gapMidpointX(left, slot, i);
            // The hovered dot has radius 5 and a white plus; every other dot has radius 2.
            int r = i == hoverIndex ? 5 : 2;
            g.setColor(i == hoverIndex ? markerHighlight : markerFill);
            // Dots are centred 8 px above the bottom, inside the strip that hitTestBar tests.
            g.fillOval(cx - r, height - 8 - r, 2 * r, 2 * r);
            if (i == hoverIndex) {
                g.setColor(Color.WHITE);
                g.drawLine(cx - 3, height - 8, cx + 3, height - 8);
                g.drawLine(cx, height - 11, cx, height - 5);
            }
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    }

    /**
     * The expense marker under (x, y) as {@code yearIndex * 256 + expenseIndex}, or -1. Bar
     * {@code i} of {@code years} is centred in its slot of a plot {@code chartW} wide from
     * {@code left}; its markers stack upwards from {@code top}, each {@code 20 * markerScale} high.
     */
    static int hitTestExpense(int x, int y, int left, int chartW, List<YearProjection> years,
                              Map<Integer, List<Expense>> expensesByYear, MarkerTop top, double markerScale) {
        if (years == null || years.isEmpty() || expensesByYear == null || chartW <= 0) return -1;
        double slot = (double) chartW / years.size();
        int size = scaledSizeLarge(markerScale);
        // The cast truncates toward zero, so an x just left of left still lands in slot 0; the x <
        // left check rejects it.
        int i = (int) ((x - left) / slot);
        if (x < left || i >= years.size()) return -1;
        List<Expense> expenses = expensesByYear.get(years.get(i).year);
        if (expenses == null) return -1;
        // The bar's centre in its slot; the pointer must lie within half a marker of it.
        int cx = left + (int) (slot * i + slot / 2.0);
        if (Math.abs(x - cx) > size / 2) return -1;
        // At most 256 markers per year are tested, because the expense index is packed below a
        // multiple of 256 and a 257th would collide with the next year's codes.
        for (int k = 0; k < expenses.size() && k < 256; k++) {
            int t = top.top(i, k, expenses.get(k));
            // Example: year index 3 and the third marker (k 2) give 3 * 256 + 2 = 770.
            if (y >= t && y < t + size) return i * 256 + k;
        }
        return -1;
    }

    /** The year's expense markers stacked above bar {@code yearIndex}, centred on {@code cx}. */
    static void drawExpenseRow(Graphics2D g, int cx, int yearIndex, List<Expense> expenses, MarkerTop top, int hoverCode) {
        drawExpenseRowWithLabels(g, cx, yearIndex, expenses, top, hoverCode, false);
    }

    /**
     * The year's expense markers, each the round marker with the expense's initial; with
     * {@code labels} the amount is written right of each marker.
     */
    static void drawExpenseRowWithLabels(Graphics2D g, int cx, int yearIndex, List<Expense> expenses,
                                         MarkerTop top, int hoverCode, boolean labels) {
        if (expenses == null) return;
        // Sizes come from the current global scale, whereas hitTestExpense is given its scale, so
        // both must use the same value or hovers miss.
        int size = scaledSizeLarge(scale);
        Font saved = g.getFont();
        // The initial uses 10 pt times the scale, and never drops below 7 pt.
        g.setFont(saved.deriveFont(Font.BOLD, (float) Math.max(7, 10 * scale)));
        FontMetrics fm = g.getFontMetrics();
        for (int k = 0; k < expenses.size(); k++) {
            Expense e = expenses.get(k);
            int cy = top.top(yearIndex, k, e) + size / 2;
            // Only the disc is scaled about its centre; the initial and the amount are drawn at
            // normal size.
            withScaledTransform(g, cx, cy, () -> drawMarker(g, cx, cy, hoverCode == yearIndex * 256 + expenses.indexOf(e)));
            // A blank or missing name shows a pound sign; otherwise the first character is
            // upper-cased using UK rules.
            String initial = e.name == null || e.name.isBlank() ? "\u00a3" : e.name.trim().substring(0, 1).toUpperCase(Locale.UK);
            g.setColor(Color.WHITE);
            g.drawString(initial, cx - fm.stringWidth(initial) / 2, cy + fm.getAscent() / 2 - 1);
            if (labels) {
                g.setColor(markerHighlight);
                // The amount sits 3 px right of the disc's edge.
                g.drawString(ChartUtils.formatMoney(e.amount, false), cx + size / 2 + 3, cy + fm.getAscent() / 2 - 1);
            }
        }
        g.setFont(saved);
    }

    /** Tooltip of the expense marker {@code code} (year index * 256 + expense index); with {@code named} the name leads. */
    static String expenseTooltip(int code, List<YearProjection> years, Map<Integer, List<Expense>> expensesByYear, boolean named) {
        // Decodes the marker code: the year index is code / 256 and the expense index is code %
        // 256.
        YearProjection row = years.get(code / 256);
        List<Expense> expenses = expensesByYear.get(row.year);
        // A code whose expense is no longer in the year's list gives null, so the caller gets no
        // text.
        if (expenses == null || code % 256 >= expenses.size()) return null;
        Expense e = expenses.get(code % 256);
        // Rounded to whole pounds with UK grouping: 12345.6 shows £12,346.
        String amount = "\u00a3" + String.format(Locale.UK, "%,d", Math.round(e.amount));
        return "<html>" + (named && e.name != null ? "<b>" + e.name + "</b><br>" : "")
                + amount + " in " + row.year + " (age " + row.age + ")</html>";
    }

    /**
     * The axis maximum that leaves room above a bar of {@code total} for {@code lanes} markers in
     * a plot {@code barH} high, or {@code currentMax} when that is already enough.
     */
    static double requiredWidth(double currentMax, double total, int lanes, int barH, double markerScale) {
        // With no markers or no bar, there is nothing to make room for, and the current maximum
        // stands.
        if (lanes <= 0 || total <= 0) return currentMax;
        // The room left is the plot height less the marker lanes and an 8 px margin, floored at a
        // fifth of the plot.
        double room = barH - lanes * scaledSizeLarge(markerScale) - 8;
        if (room <= barH * 0.2) room = barH * 0.2;
        // Scaling by barH / room makes the bar reach only room pixels. Example: barH 200 and two
        // lanes at scale 1 leave 152 px, so a 76,000 total needs a maximum of 100,000.
        return Math.max(currentMax, total * barH / room);
    }

    // ---- x-axis age rows and their tooltips ----------------------------------------------------------

    /** The x-axis text of a row: its age, or nothing for a missing row. */
    private static String ageText(YearProjection row) {
        return row == null ? "" : String.valueOf(row.age);
    }

    /**
     * The age row under a plot {@code top..top+h}: each visible label centred in its slot, faded
     * to {@code alpha} where {@code faded} holds, with {@code title}'s first word as its caption;
     * with {@code ticks} a short tick joins each label to the axis.
     */
    static void paintSeries(Graphics2D g, String title, IntFunction<YearProjection> rowAt, Color color, boolean ticks,
                            IntPredicate faded, int left, int top, int h, double slot, int n, Composite full, float alpha) {
        // The baseline sits 7 px plus the font's ascent below the plot's bottom edge, and ticks
        // start at that edge.
        paintAgeRow(g, title, rowAt, color, ticks, faded, left, top + h + g.getFontMetrics().getAscent() + 7,
                top + h, slot, n, full, alpha);
    }

    private static void paintAgeRow(Graphics2D g, String title, IntFunction<YearProjection> rowAt, Color color,
                                    boolean ticks, IntPredicate faded, int left, int baseline, int axisY,
                                    double slot, int n, Composite full, float alpha) {
        FontMetrics fm = g.getFontMetrics();
        // ChartUtils decides which labels are shown, from each label's pixel width and length
        // measured against the slot width.
        boolean[] visible = ChartUtils.visibleTickLabels(n, slot, i -> fm.stringWidth(ageText(rowAt.apply(i))),
                i -> ageText(rowAt.apply(i)).length(), true);
        Composite dim = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        g.setColor(color);
        for (int i = 0; i < n; i++) {
            YearProjection row = rowAt.apply(i);
            // Labels that are hidden or have no row are skipped; a faded label is drawn through
            // the dimmed composite.
            if (!visible[i] || row == null) continue;
            g.setComposite(faded != null && faded.test(i) ? dim : full);
            int cx = ChartUtils.gapMidpointX(left, slot, i);
            if (ticks) g.drawLine(cx, axisY, cx, axisY + 3);
            drawYearLabel(g, ageText(row), cx, baseline, false);
        }
        // Resets to full opacity so the caption and any later drawing are not faded.
        g.setComposite(full);
        drawCaption(g, firstWord(title), color, fm, left, baseline);
    }

    /**
     * Two age rows under a plot, one for each owner, captioned with their first names. A label is
     * faded where its year is {@code fadeFromYear} or later, or where that owner's predicate holds.
     */
    static void paintOwnerPairFull(Graphics2D g, String first, String second, List<YearProjection> rows,
                                   IntFunction<YearProjection> firstAt, IntFunction<YearProjection> secondAt,
                                   Color color, boolean ticks, int fadeFromYear, IntPredicate firstFaded,
                                   IntPredicate secondFaded, int left, int top, int h, double slot, int n,
                                   Composite full, float alpha) {
        // Both rows are measured from one baseline, and the second sits one tick-label height
        // lower.
        int baseline = top + h + g.getFontMetrics().getAscent() + 7;
        paintAgeRow(g, first, firstAt, color, ticks, fadedAt(rows, fadeFromYear, firstFaded), left, baseline,
                top + h, slot, n, full, alpha);
        // Ticks are drawn only with the first row, so they are not drawn twice.
        paintAgeRow(g, second, secondAt, color, false, fadedAt(rows, fadeFromYear, secondFaded), left,
                baseline + ChartUtils.tickLabelHeight, top + h, slot, n, full, alpha);
    }

    private static IntPredicate fadedAt(List<YearProjection> rows, int fadeFromYear, IntPredicate faded) {
        // A year at or after fadeFromYear fades regardless of the owner's predicate; an index past
        // the rows depends on the predicate alone.
        return i -> (i < rows.size() && rows.get(i).year >= fadeFromYear) || (faded != null && faded.test(i));
    }

    /**
     * The tooltip of the owner age label under (mx, my): the year, that owner's age and net
     * worth, with whether the label is faded. Null off the labels.
     */
    static NamedFlag hitTestOwnerPair(int mx, int my, String first, String second, List<YearProjection> rows,
                                      IntFunction<YearProjection> firstAt, IntFunction<YearProjection> secondAt,
                                      int left, int top, int h, double slot, int n, Component chart,
                                      boolean real, int fadeFromYear, IntPredicate faded) {
        // Metrics come from a plain 10 pt font, which must match the font the rows are painted in,
        // or hits drift away from the labels.
        FontMetrics fm = chart.getFontMetrics(Theme.font(Font.PLAIN, 10));
        int baseline = top + h + fm.getAscent() + 7;
        NamedFlag hit = labelHit(mx, my, first, firstAt, baseline, fm, left, slot, n, real, fadedAt(rows, fadeFromYear, faded));
        // The second row is tried only when the first misses.
        return hit != null ? hit : labelHit(mx, my, second, secondAt, baseline + ChartUtils.tickLabelHeight, fm,
                left, slot, n, real, fadedAt(rows, fadeFromYear, faded));
    }

    /** The tooltip of the single age label under (mx, my), as {@link #hitTestOwnerPair}. */
    static NamedFlag hitTestSeries(int mx, int my, IntFunction<YearProjection> rowAt, IntPredicate faded,
                                   int left, int top, int h, double slot, int n, Component chart, boolean real) {
        FontMetrics fm = chart.getFontMetrics(Theme.font(Font.PLAIN, 10));
        return labelHit(mx, my, null, rowAt, top + h + fm.getAscent() + 7, fm, left, slot, n, real, faded);
    }

    private static NamedFlag labelHit(int mx, int my, String owner, IntFunction<YearProjection> rowAt, int baseline,
                                      FontMetrics fm, int left, double slot, int n, boolean real, IntPredicate faded) {
        // The vertical hit band runs from 2 px above the text's ascent to 2 px below its descent
        // around the baseline.
        if (my < baseline - fm.getAscent() - 2 || my > baseline + fm.getDescent() + 2 || mx < left) return null;
        // The cast truncates, and mx < left is rejected above, so i is never negative.
        int i = (int) ((mx - left) / slot);
        if (i >= n) return null;
        YearProjection row = rowAt.apply(i);
        String label = ageText(row);
        int cx = ChartUtils.gapMidpointX(left, slot, i);
        // The pointer must lie within half the label's width plus 2 px of its centre.
        if (row == null || Math.abs(mx - cx) > fm.stringWidth(label) / 2 + 2) return null;
        String text = yearTooltip(row, owner, real);
        // The flag tells the caller whether the label under the pointer is drawn faded.
        return text == null ? null : new NamedFlag(text, faded != null && faded.test(i));
    }

    /** A year's tooltip: the year, the owner's first name and age, and the net worth ("today's money" when real). */
    static String yearTooltip(YearProjection row, String owner, boolean real) {
        if (row == null) return null;
        // With no owner the tooltip reads "Age 62"; with one it reads "Jane age 62".
        String who = owner == null || owner.isBlank() ? "Age " : firstWord(owner) + " age ";
        return "<html><b>" + row.year + "</b> \u00b7 " + who + row.age + "<br>Net worth \u00a3"
                + String.format(Locale.UK, "%,d", Math.round(row.netWorth)) + (real ? " in today's money" : "") + "</html>";
    }

    // ---- the spending-phase overlay ----------------------------------------------------------------

    /**
     * The household's spending phases year by year, from two owners' rows and schedules: column
     * {@code i} is the year {@code i} after the first, with each owner's age there
     * ({@code leftBounds}, {@code rightBounds}), the target-weighted spending percent
     * ({@code topValues}), the lower of the two percents ({@code bottomValues}) and the household's
     * target income ({@code midValues}); {@code visible} where both owners have a row.
     */
    static ChartSeries buildChartData(List<YearProjection> left, AgeRateSchedule leftSchedule,
                                      List<YearProjection> right, AgeRateSchedule rightSchedule) {
        // The columns cover both owners' spans: rows for 2030–2060 and 2032–2065 give 36 columns.
        int first = Math.min(left.get(0).year, right.get(0).year);
        int last = Math.max(left.get(left.size() - 1).year, right.get(right.size() - 1).year);
        int n = last - first + 1;
        int[] leftAges = new int[n], rightAges = new int[n];
        double[] rate = new double[n], lower = new double[n], target = new double[n];
        boolean[] both = new boolean[n];
        for (int i = 0; i < n; i++) {
            YearProjection a = rowOf(left, first + i), b = rowOf(right, first + i);
            // For a year missing from an owner's rows, the age is extrapolated from their first
            // row: age 55 in 2030 gives 53 in 2028.
            leftAges[i] = a != null ? a.age : left.get(0).age - left.get(0).year + first + i;
            rightAges[i] = b != null ? b.age : right.get(0).age - right.get(0).year + first + i;
            double ra = 100 * leftSchedule.rateAt(leftAges[i]), rb = 100 * rightSchedule.rateAt(rightAges[i]);
            double ta = a != null ? a.getCurrentTargetIncome() : 0, tb = b != null ? b.getCurrentTargetIncome() : 0;
            // Each owner's percent is weighted by their target income, and a year with no target
            // income takes the plain average. Example: 100 % on 30,000 and 80 % on 10,000 gives 95
            // %.
            rate[i] = ta + tb > 0 ? (ra * ta + rb * tb) / (ta + tb) : (ra + rb) / 2;
            lower[i] = Math.min(ra, rb);
            target[i] = ta + tb;
            both[i] = a != null && b != null;
        }
        return new ChartSeries(leftAges, rightAges, rate, lower, target, both);
    }

    private static YearProjection rowOf(List<YearProjection> rows, int year) {
        // Expects one row per consecutive year from the first row, so the index is simply the year
        // offset.
        int i = year - rows.get(0).year;
        return i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    /** The spending-rate band along the top of the plot: each visible column off 100 % in its shade. */
    static void shadeOverlayColumns(Graphics2D g, ChartSeries overlay, int left, int top, double slot, int n) {
        for (int i = 0; i < Math.min(n, overlay.count); i++) {
            // Hidden columns and columns at exactly 100 % are left unshaded.
            if (!overlay.visible[i] || overlay.topValues[i] == 100.0) continue;
            g.setColor(ChartUtils.shadeColor(overlay.topValues[i]));
            // Each column's edges are rounded separately, so neighbouring columns meet with no
            // gaps or overlaps.
            int x = left + (int) Math.round(slot * i);
            g.fillRect(x, top, left + (int) Math.round(slot * (i + 1)) - x, ChartUtils.shadeHeight);
        }
    }

    /** The band of {@link #shadeOverlayColumns} on a bar chart, drawn over every column's slot. */
    static void paintPercentBars(Graphics2D g, ChartSeries overlay, int left, int top, double slot, int n) {
        // On bar charts the band is raised one shade height, so it sits just above the plot's top.
        shadeOverlayColumns(g, overlay, left, top - ChartUtils.shadeHeight, slot, n);
    }

    /**
     * The phase changes over a line chart: a dashed vertical line wherever the spending percent
     * changes, faded in as {@code progress} goes from 0 to 100, over the band.
     */
    static void drawOverlay(Graphics2D g, ChartSeries overlay, int left, int top, int h, double slot, int n, int progress) {
        shadeOverlayColumns(g, overlay, left, top, slot, n);
        Graphics2D g2 = (Graphics2D) g.create();
        // progress is clamped to 0..100 and used as the line's alpha.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(100, progress)) / 100f));
        g2.setColor(markerHighlight);
        g2.setStroke(new java.awt.BasicStroke(1f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER,
                10f, new float[] {4f, 4f}, 0f));
        // The loop starts at 1 so each column is compared with the one before; a line marks the
        // left edge of a column whose percent differs.
        for (int i = 1; i < Math.min(n, overlay.count); i++) {
            // The comparison is exact, so even a tiny difference in percent draws a line.
            if (overlay.topValues[i] == overlay.topValues[i - 1]) continue;
            int x = left + (int) Math.round(slot * i);
            g2.drawLine(x, top, x, top + h);
        }
        g2.dispose();
    }

    /**
     * The spending percent written over the first column of each phase; the phase holding column
     * {@code markerIndex} in bold.
     */
    static void paintValueLabels(Graphics2D g, ChartSeries overlay, int left, int top, int h, double slot, int n, int markerIndex) {
        Font saved = g.getFont();
        int count = Math.min(n, overlay.count);
        int start = 0;
        // The loop runs to count inclusive so the last phase is closed at i == count; start holds
        // the first column of the current phase.
        for (int i = 1; i <= count; i++) {
            if (i < count && overlay.topValues[i] == overlay.topValues[start]) continue;
            if (overlay.visible[start]) {
                // Only the phase that contains markerIndex is bold; a marker outside every phase
                // leaves all the labels plain.
                boolean current = markerIndex >= start && markerIndex < i;
                g.setFont(saved.deriveFont(current ? Font.BOLD : Font.PLAIN));
                // Rounded to a whole percent: 87.5 shows 88%.
                String text = Math.round(overlay.topValues[start]) + "%";
                g.setColor(ChartUtils.shadeColor(overlay.topValues[start]).darker());
                // The text sits 2 px in from the phase's left edge, just below the shade band.
                g.drawString(text, left + (int) Math.round(slot * start) + 2, top + ChartUtils.shadeHeight
                        + g.getFontMetrics().getAscent() + 2);
            }
            start = i;
        }
        g.setFont(saved);
    }
}
