/*
 * Draws one stacked column per projected year, credits stacked upward from a zero line and debits
 * downward, with an optional line joining each year's net change. amountsAt is the only source of
 * the figures: painting, the axis extent, the net line and the year-details HTML all call it, so
 * the filter, legend visibility and real-terms switch always agree across them. Every setter that
 * changes the figures goes through dataChanged, which drops any range imposed by a linked chart
 * and pushes this chart's own extent out before repainting. The mouse handlers map the pointer's x
 * to a row index through plotLeft and slot, for the hover outline, the tooltip, adding an expense
 * and selecting a year.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.Expense;
import com.zalreren.cashure.FlowFilter;
import com.zalreren.cashure.PlanCashflows;
import com.zalreren.cashure.YearProjection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Debits &amp; Credits chart: for each year, what each account or income gained (above the
 * axis) and lost (below it), from the year's money flows as the filters pick them (income
 * received, spending, money moved, value changes, tax), with the net change as a line.
 */
class DebitsCreditsChart extends JPanel implements ChartDisplay, ChartLayer {

    /**
     * LABELS and COLORS are read in parallel: series index k picks both its category name and its
     * fill, so the two arrays must have the same length and order.
     */
    static final String[] LABELS = ResultsPanelBuilder.debitCreditLabels;
    private static final Color[] COLORS = ResultsPanelBuilder.debitCreditColors;
    /**
     * INFLATION is the position of the "Inflation" label, or -1 when there is none; amountsAt
     * checks it is non-negative before indexing visible with it.
     */
    private static final int RIGHT_MARGIN = 20, INFLATION = Arrays.asList(LABELS).indexOf("Inflation");

    /** The range listener the comparison view links to the other scenario's chart. */
    static final class Hooks { BiConsumer<Double, Double> valueListener; }

    private final Map<Integer, List<Expense>> expensesByYear;
    private final Grid.ExpenseAdder expenseAdder;
    private List<YearProjection> rows;
    /**
     * flows[i] holds the flows of rows.get(i); flows may be null, shorter than rows or hold a null
     * entry, and such a year then shows only tax and inflation.
     */
    private PlanCashflows.Flow[][] flows;
    /**
     * hoverIndex is -1 while no column is under the pointer; progress is only compared in
     * onIndexChange, to skip repaints for an unchanged index.
     */
    private int cutoffYear, progress, hoverIndex = -1;
    private boolean realTerms, netLineVisible = true;
    /**
     * Indexed like LABELS; the constructor starts every entry as true.
     */
    private final boolean[] visible = new boolean[LABELS.length];
    private FlowFilter filter = new FlowFilter(true, true, true, true, true);
    private String ownerName;
    private ChartSeries series;
    /**
     * {lower, upper} while a linked chart has set a shared scale, null while the scale follows
     * this chart's own figures.
     */
    private double[] fixedRange;
    /** Runs when the axis range changes, to keep a linked chart on the same scale. */
    Runnable syncRunnable;
    /** Hands this chart's range to a linked chart when no sync is set. */
    BiConsumer<Double, Double> peerSetter;
    final Hooks hooks = new Hooks();

    DebitsCreditsChart(List<YearProjection> rows, PlanCashflows.Flow[][] flows, int altAge,
                       Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder expenseAdder) {
        this.rows = rows;
        this.flows = flows;
        this.cutoffYear = altAge;
        this.expensesByYear = expensesByYear;
        this.expenseAdder = expenseAdder;
        Arrays.fill(visible, true);
        setOpaque(false);
        setPreferredSize(new Dimension(600, 320));
        DragLock.register(this);
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                // The cast truncates toward zero, so a pointer just left of plotLeft would also
                // give 0; the x >= plotLeft test below rules that out. Example: plotLeft 60, slot
                // 25, x 110 gives 50 / 25 = row 2.
                int i = (int) ((e.getX() - plotLeft()) / slot());
                hoverIndex = e.getX() >= plotLeft() && i < DebitsCreditsChart.this.rows.size() ? i : -1;
                setToolTipText(hoverIndex >= 0 ? label(DebitsCreditsChart.this.rows.get(hoverIndex).year) : null);
                repaint();
            }
            @Override public void mouseExited(MouseEvent e) { hoverIndex = -1; repaint(); }
            @Override public void mouseClicked(MouseEvent e) {
                // A hit here is an add-expense dot, which are only drawn when expenseAdder is set.
                int i = ChartPainter.hitTestBar(e.getX(), e.getY(), plotLeft(), RIGHT_MARGIN, getWidth(), getHeight(), DebitsCreditsChart.this.rows.size());
                if (i >= 0 && expenseAdder != null) expenseAdder.addExpenseForYear(DebitsCreditsChart.this, DebitsCreditsChart.this.rows.get(i).year, true);
                // A click on a year's column, off the add-expense dots, selects that year.
                else if (SwingUtilities.isLeftMouseButton(e)) DragLock.selectYearAt(DebitsCreditsChart.this, DebitsCreditsChart.this.rows, DragLock.hitTestBar(e.getX(),
                        e.getY(), getWidth(), plotLeft(), RIGHT_MARGIN, plotTop(), plotHeight(), DebitsCreditsChart.this.rows.size()), expensesByYear, caption(), cutoffYear);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * Real terms adds the inflation-loss debit, so the range must be recomputed, not just
     * repainted.
     */
    void setRealTerms(boolean realTerms) { this.realTerms = realTerms; dataChanged(); }

    void setOwnerName(String name) { ownerName = name; }

    void setSeries(ChartSeries series) { onOverlay(series); }

    /**
     * The net always lies between minus the debits and plus the credits, so it stays inside the
     * current range and only a repaint is needed.
     */
    void setNetLineVisible(boolean shown) { netLineVisible = shown; repaint(); }

    void setVisibleSeries(boolean[] shown) {
        // A null or short array leaves the missing labels shown: an array of length 3 against ten
        // labels can hide at most the first three.
        for (int i = 0; i < visible.length; i++) visible[i] = shown == null || i >= shown.length || shown[i];
        dataChanged();
    }

    void setFilter(FlowFilter filter) { this.filter = filter; dataChanged(); }

    FlowFilter getFilter() { return filter; }

    void setProjections(List<YearProjection> newRows, PlanCashflows.Flow[][] newFlows, int cutoff) {
        rows = newRows;
        flows = newFlows;
        cutoffYear = cutoff;
        dataChanged();
    }

    /**
     * Keeps the current cutoff year and only swaps the figures.
     */
    void showRun(List<YearProjection> runRows, PlanCashflows.Flow[][] runFlows) { setProjections(runRows, runFlows, cutoffYear); }

    // ---- the figures ----

    /** Whether the filter shows a flow of this bucket. */
    private boolean passes(PlanCashflows.Flow f) {
        // A switch expression over the enum must cover every constant, so a new bucket will not
        // compile until it is mapped to a filter switch here.
        return switch (PlanCashflows.bucketOf(f)) {
            case RECEIVED -> filter.received();
            case SPENDING -> filter.spending();
            case MOVED -> filter.moved();
            case VALUE_CHANGES, INFLATION -> filter.valueChanges();
        };
    }

    /**
     * Row {@code i}'s credits [0] and debits [1] (as positive sums) per label, as the filter and
     * legend show them: the flows by their category, the tax on each source's drawings as a debit
     * with taxes shown, and the buying power lost to inflation in today's money.
     */
    double[][] amountsAt(int i) {
        // Row 0 holds credits and row 1 debits, each indexed by label position.
        double[][] out = new double[2][LABELS.length];
        if (flows != null && i < flows.length && flows[i] != null) {
            for (PlanCashflows.Flow f : flows[i]) {
                // A flow whose category is not a label is dropped; the sign picks the side, so an
                // ISA flow of -1,200 adds 1,200 to the ISA debits.
                int k = Arrays.asList(LABELS).indexOf(f.category);
                if (k >= 0 && visible[k] && passes(f)) out[f.amount >= 0 ? 0 : 1][k] += Math.abs(f.amount);
            }
        }
        YearProjection y = rows.get(i);
        if (filter.tax()) {
            // Entry s of both arrays belongs to INCOME_LABELS[s], and both amounts are added as
            // debits of that source's label.
            double[] tax = ProjectionChart.chargeAmounts(y), credited = ProjectionChart.creditAmounts(y);
            for (int s = 0; s < tax.length; s++) {
                int k = Arrays.asList(LABELS).indexOf(ProjectionChart.INCOME_LABELS[s]);
                if (k >= 0 && visible[k]) out[1][k] += tax[s] + credited[s];
            }
        }
        // A negative inflation loss is clipped to zero, so it never adds to the credits or reduces
        // the debits.
        if (realTerms && INFLATION >= 0 && visible[INFLATION] && filter.valueChanges()) out[1][INFLATION] += Math.max(0, y.inflationLoss);
        return out;
    }

    /** Row {@code i}'s net change: credits less debits of what is shown. */
    double netAt(int i) {
        double[][] a = amountsAt(i);
        // Example: credits 5,000 and 1,000 against debits of 4,500 give a net of 1,500.
        return Arrays.stream(a[0]).sum() - Arrays.stream(a[1]).sum();
    }

    // ---- the axis range, shared with a linked chart ----

    /** The depth of the axis below zero: a set range, or the largest debits. */
    double lower() { return fixedRange != null ? fixedRange[0] : extent(1); }

    /** The height of the axis above zero: a set range, or the largest credits. */
    double upper() { return fixedRange != null ? fixedRange[1] : extent(0); }

    /**
     * Unlike dataChanged, this does not notify the sync hook, peer or listener, so a range
     * received from a linked chart is not sent back to it.
     */
    void setRange(double lower, double upper) {
        fixedRange = new double[] {lower, upper};
        repaint();
    }

    private double extent(int side) {
        double max = 0;
        // The largest one-year total of one side; every call recomputes amountsAt for all rows.
        for (int i = 0; i < rows.size(); i++) max = Math.max(max, Arrays.stream(amountsAt(i)[side]).sum());
        return max;
    }

    private void dataChanged() {
        // Cleared first so the lower() and upper() calls below give this chart's own extent rather
        // than a stale shared one.
        fixedRange = null;
        // A sync hook takes priority over the peer setter; the value listener is told in either
        // case.
        if (syncRunnable != null) syncRunnable.run();
        else if (peerSetter != null) peerSetter.accept(lower(), upper());
        if (hooks.valueListener != null) hooks.valueListener.accept(lower(), upper());
        repaint();
    }

    // ---- the year details ----

    /**
     * The year's flows as an HTML table: by source, each account's credits, debits and net; by
     * flow (or by type), each flow from its account to its counterparty.
     */
    String tableHtml(int year, ReportView grouping) {
        // Null for a year not among the rows.
        int i = ChartLayer.indexOfYear(rows, year);
        if (i < 0) return null;
        // Whole pounds with UK digit grouping, e.g. 12345.6 shows as 12,346.
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        StringBuilder html = new StringBuilder("<html><table cellpadding=\"0\" cellspacing=\"0\">");
        if (grouping == ReportView.BY_SOURCE) {
            double[][] a = amountsAt(i);
            for (int k = 0; k < LABELS.length; k++) {
                // A label whose credits and debits would both round to £0 is left out; a hidden
                // label has zero totals, so it is skipped here too, together with its breakdown.
                if (a[0][k] < 0.5 && a[1][k] < 0.5) continue;
                html.append(row(LABELS[k], "+\u00a3" + df.format(Math.round(a[0][k])) + " / \u2212\u00a3" + df.format(Math.round(a[1][k]))));
                // The breakdown is listed only when this thread's inlineBreakdown is TRUE, that is
                // inside ifEnabled(true, …); an unset value counts as off.
                if (!Boolean.TRUE.equals(inlineBreakdown.get()) || flows == null || i >= flows.length || flows[i] == null) continue;
                for (PlanCashflows.Flow f : flows[i]) {
                    if (LABELS[k].equals(f.category) && passes(f) && Math.abs(f.amount) >= 0.5) {
                        // Each line is named by its counterparty, or by its kind in lower case
                        // when it has none.
                        html.append(row("&nbsp;&nbsp;" + (f.counterparty != null ? f.counterparty : f.kind.name().toLowerCase(Locale.UK)),
                                (f.amount < 0 ? "\u2212" : "+") + "\u00a3" + df.format(Math.round(Math.abs(f.amount)))));
                    }
                }
            }
        } else {
            Map<String, Double> byFlow = new LinkedHashMap<>();
            if (flows != null && i < flows.length && flows[i] != null) {
                for (PlanCashflows.Flow f : flows[i]) {
                    int k = Arrays.asList(LABELS).indexOf(f.category);
                    if (k < 0 || !visible[k] || !passes(f) || Math.abs(f.amount) < 0.5) continue;
                    // A positive flow runs from its counterparty into the category, a negative one
                    // from the category out to its counterparty; a missing end shows as "Income"
                    // or "Spending". Example: -300 on "Current" with no counterparty gives
                    // "Current → Spending £300".
                    String from = f.amount >= 0 ? f.counterparty : f.category, to = f.amount >= 0 ? f.category : f.counterparty;
                    // Flows with the same from and to are summed into one line, kept in first-seen
                    // order by the LinkedHashMap.
                    byFlow.merge((from == null ? "Income" : from) + " \u2192 " + (to == null ? "Spending" : to), Math.abs(f.amount), Double::sum);
                }
            }
            byFlow.forEach((name, amount) -> html.append(row(name, "\u00a3" + df.format(Math.round(amount)))));
        }
        // In the by-flow view the lines above list flows only, while this net row comes from netAt
        // and so also counts the tax and inflation debits.
        html.append(row("<b>Net change</b>", "<b>" + (netAt(i) < 0 ? "\u2212" : "") + "\u00a3" + df.format(Math.round(Math.abs(netAt(i)))) + "</b>"));
        return html.append("</table></html>").toString();
    }

    /** Set while text is built with each source's flows listed under it (the year details' inline breakdown). */
    private static final ThreadLocal<Boolean> inlineBreakdown = new ThreadLocal<>();

    /** Builds {@code text} with the inline breakdown on or off, as the year details' toggle asks. */
    static String ifEnabled(boolean enabled, java.util.function.Supplier<String> text) {
        // Restoring the saved value in finally lets calls nest and leaves the thread as it was
        // even when text throws.
        Boolean saved = inlineBreakdown.get();
        inlineBreakdown.set(enabled);
        try {
            return text.get();
        } finally {
            inlineBreakdown.set(saved);
        }
    }

    private static String row(String label, String value) {
        return "<tr><td>" + label + "</td><td align=\"right\">&nbsp;" + value + "</td></tr>";
    }

    @Override public String caption() { return ownerName; }

    @Override public String label(int year) { return tableHtml(year, ReportView.BY_SOURCE); }

    @Override public String labelFor(int year, ReportView view) { return tableHtml(year, view); }

    @Override public void paint(Graphics2D g) {
        // The outline covers the hovered column's whole slot and plot height.
        if (hoverIndex < 0 || hoverIndex >= rows.size()) return;
        g.setColor(Theme.FOCUS_BORDER);
        g.drawRect(plotLeft() + (int) Math.round(slot() * hoverIndex), plotTop(), (int) Math.round(slot()), plotHeight());
    }

    // ---- layout and painting ----

    int plotLeft() { return ChartUtils.maxLabelWidth; }

    int plotRight() { return getWidth() - RIGHT_MARGIN; }

    int plotTop() { return ChartUtils.topPadding + ChartUtils.shadeHeight; }

    /**
     * Never less than 20 pixels, so a very short panel still has a plot to scale against.
     */
    int plotHeight() { return Math.max(20, getHeight() - plotTop() - ChartUtils.tickLabelHeight - 16); }

    @Override public void setSource(com.zalreren.cashure.AgeRateSchedule s) { }

    @Override public int getMinValue() { return plotLeft(); }

    @Override public int getMaxValue() { return RIGHT_MARGIN; }

    @Override public int getStep() { return ChartUtils.tickLabelHeight + 16; }

    /**
     * The overlay series is kept only at medium density; otherwise it is dropped and nothing is
     * overlaid.
     */
    @Override public void onOverlay(ChartSeries s) { series = ChartDisplay.isMediumDensity() ? s : null; repaint(); }

    @Override public void onIndexChange(int index) { if (index != progress) { progress = index; repaint(); } }

    /**
     * Both sides are floored at 1, so an empty row list or a panel narrower than its margins
     * cannot divide by zero.
     */
    private double slot() { return (double) Math.max(1, plotRight() - plotLeft()) / Math.max(1, rows.size()); }

    @Override protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        int n = rows.size();
        if (n == 0) return;
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // axis[1] is used as the tick step for both sides of zero.
        double[] axis = ChartUtils.niceAxisRange(Math.max(lower(), upper()), 4);
        // Each side is rounded up to whole steps; the 1e-9 keeps an exact multiple from moving up
        // a step. Example: step 10,000 and upper 30,000 give ceil(3 - 1e-9) = 3, so high is
        // 30,000.
        double low = Math.ceil(lower() / axis[1] - 1e-9) * axis[1], high = Math.ceil(upper() / axis[1] - 1e-9) * axis[1];
        // With nothing shown on either side, one step above zero keeps span positive for the
        // divisions below.
        if (low + high <= 0) high = axis[1];
        double span = low + high;
        // The zero line sits high / span of the way down. Example: h 200, high 30,000 and low
        // 10,000 put it 150 pixels below top.
        int top = plotTop(), h = plotHeight(), zero = top + (int) Math.round(h * high / span);
        FontMetrics fm = g.getFontMetrics();
        // Ticks run from -low to high a step at a time; the 1e-6 tolerance keeps the top tick
        // despite rounding error built up by the repeated additions.
        for (double v = -low; v <= high + 1e-6; v += axis[1]) {
            int y = zero - (int) Math.round(h * v / span);
            g.setColor(Math.abs(v) < 1e-6 ? Theme.AXIS : Theme.gridLineColor);
            g.drawLine(plotLeft(), y, plotRight(), y);
            String text = ChartUtils.formatAxisValue(v, false);
            g.setColor(Theme.textColor);
            g.drawString(text, plotLeft() - 6 - fm.stringWidth(text), y + fm.getAscent() / 2 - 1);
        }
        double slot = slot();
        // Bars take 70% of the slot, at least one pixel.
        int barW = Math.max(1, (int) (slot * 0.7));
        int prevX = -1, prevY = 0;
        for (int i = 0; i < n; i++) {
            double[][] a = amountsAt(i);
            int x = ChartUtils.gapMidpointX(plotLeft(), slot, i) - barW / 2;
            for (int side = 0; side < 2; side++) {
                double base = 0;
                for (int k = 0; k < LABELS.length; k++) {
                    if (a[side][k] <= 0) continue;
                    // Segments stack from the running base; credits move up from the zero line
                    // (smaller y) and debits down, by the same scale.
                    int y0 = zero - (side == 0 ? 1 : -1) * (int) Math.round(h * base / span);
                    int y1 = zero - (side == 0 ? 1 : -1) * (int) Math.round(h * (base + a[side][k]) / span);
                    g.setColor(i == hoverIndex ? COLORS[k].brighter() : COLORS[k]);
                    g.fillRect(x, Math.min(y0, y1), barW, Math.abs(y1 - y0));
                    base += a[side][k];
                }
            }
            if (netLineVisible) {
                // The net point sits at the column's centre, on the same scale as the bars.
                int cx = ChartUtils.gapMidpointX(plotLeft(), slot, i), cy = zero - (int) Math.round(h * netAt(i) / span);
                g.setColor(Theme.accent);
                g.setStroke(new BasicStroke(2f));
                if (prevX >= 0) g.drawLine(prevX, prevY, cx, cy);
                g.fillOval(cx - 2, cy - 2, 4, 4);
                prevX = cx;
                prevY = cy;
            }
        }
        // Resets the net line's 2-pixel stroke so the overlays below draw thin lines.
        g.setStroke(new BasicStroke(1f));
        // Only the year labels this leaves true are drawn, so crowded years do not overlap.
        boolean[] shown = ChartUtils.visibleTickLabels(n, slot, i -> fm.stringWidth(String.valueOf(rows.get(i).year)), i -> 4, true);
        g.setColor(Theme.textColor);
        for (int i = 0; i < n; i++) {
            if (!shown[i]) continue;
            String text = String.valueOf(rows.get(i).year);
            g.drawString(text, ChartUtils.gapMidpointX(plotLeft(), slot, i) - fm.stringWidth(text) / 2, top + h + fm.getAscent() + 2);
        }
        // Overlays are drawn in order over the bars, with the hover outline last so it stays on
        // top.
        ProjectionChart.paintCutoff(g, rows, cutoffYear, plotLeft(), slot, top, h);
        if (series != null) ChartPainter.paintPercentBars(g, series, plotLeft(), top, slot, n);
        if (expenseAdder != null) ChartPainter.drawDots(g, plotLeft(), slot, n, getHeight(), hoverIndex);
        if (getParent() instanceof PhaseSliderOverlay<?> phases) { phases.paintFirstHandle(g); phases.paintSecondHandle(g); }
        paint(g);
        // g is a copy made by create(), so disposing it leaves the caller's Graphics untouched.
        g.dispose();
    }
}
