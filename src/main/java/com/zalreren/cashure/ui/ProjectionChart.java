/*
 * Draws one bar per projected year, stacking per-series amounts in one of three modes, and
 * supplies the year breakdowns, hover tooltips and clicks that add expenses or select a year. The
 * figures come from amounts, which reads a YearProjection's fields, and from taxBySource and
 * netIncome, which read the year's plan entries; barTotal turns these into the axis peak. Every
 * change of data goes through dataChanged, which drops any borrowed peak, hands this chart's own
 * peak to a linked chart and the value listener, then repaints. Painting runs axes, stacked bars,
 * moved money, target line, expense markers, overlay line, cutoff, phase shading, add-expense dots
 * and the hover outline in that order, so later items sit on top.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.Cashflow;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.YearProjection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Income, Balances and Overview charts: one stacked bar a year of each source's income
 * (with its tax hatched above it in {@link Mode#WITHDRAWN}, the money moved into other pots on
 * top and the target spending dashed across), or of each pot's balance ({@link Mode#NET_WORTH}).
 * Legend toggles hide series; the rows may be swapped for a selected run or other ages.
 */
class ProjectionChart extends JPanel implements ChartDisplay, ChartLayer {

    /** What the bars stack: income after tax, income with its tax, or the pots' balances. */
    enum Mode { INCOME, WITHDRAWN, NET_WORTH }

    /**
     * The label, colour and visibility arrays share one index per series, and amounts returns its
     * figures in this same order; sourceIndex maps flow types onto these indexes, so reordering
     * one array means reordering them all.
     */
    static final String[] INCOME_LABELS = {"Salary", "State Pension", "DC pension", "Savings", "Gilts", "Bonds", "ISA",
            "GIA", "Rental", "Equity release", "Inheritance", "DB/Annuity"};
    /**
     * Balance series, matched index for index with BALANCE_COLORS and with the NET_WORTH branch of
     * amounts.
     */
    static final String[] BALANCE_LABELS = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Property"};
    private static final Color[] INCOME_COLORS = {UiTheme.salaryColor, UiTheme.statePensionColor, UiTheme.privatePensionColor,
            UiTheme.savingsColor, UiTheme.giltsColor, UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.rentalColor,
            UiTheme.equityReleaseColor, UiTheme.inheritanceColor, UiTheme.dbPensionColor};
    private static final Color[] BALANCE_COLORS = {UiTheme.privatePensionColor, UiTheme.savingsColor, UiTheme.giltsColor,
            UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.propertyColor};
    /**
     * RIGHT_MARGIN is the gap to the right of the plot; ROW_HEIGHT is the plot height that
     * heightForRows gives to each row.
     */
    private static final int RIGHT_MARGIN = 20, ROW_HEIGHT = 30;

    private final Mode mode;
    private final Map<Integer, List<Expense>> expensesByYear;
    private final Grid.ExpenseAdder expenseAdder;
    /**
     * Told of each new set of rows and cutoff by setProjections, before the chart recomputes its
     * peak.
     */
    private final List<BiConsumer<List<YearProjection>, Integer>> projectionListeners = new ArrayList<>();
    private List<YearProjection> rows;
    /**
     * Rows before this year and rows from it on are split by the dashed line that paintCutoff
     * draws.
     */
    private int cutoffYear;
    private boolean realTerms, surplusVisible = true, targetLineVisible = true, overview;
    /**
     * One flag per label of the mode; hidden series are left out of the bars, the peak and the
     * year breakdown.
     */
    private boolean[] visible;
    private String primaryName, partnerName;
    private ChartSeries series;
    private TabKey overlay;
    /**
     * A peak set from outside by setPeak; null means peak is taken from this chart's own bars, and
     * dataChanged clears it.
     */
    private Double fixedPeak;
    /**
     * progress is the index last given to onIndexChange and is passed to the phase shading;
     * hoverIndex and hoverExpense are -1 when nothing is hovered.
     */
    private int progress, hoverIndex = -1, hoverExpense = -1;
    /** Runs when the axis peak changes, to keep a linked chart on the same scale. */
    Runnable syncRunnable;
    /** Hands this chart's peak to a linked chart when no sync is set. */
    DoubleConsumer peerSetter;
    final ChartDisplay.Hooks hooks = new ChartDisplay.Hooks();

    ProjectionChart(List<YearProjection> rows, Mode mode, int altAge, Map<Integer, List<Expense>> expensesByYear,
                    Grid.ExpenseAdder expenseAdder) {
        this.rows = rows;
        this.mode = mode;
        this.cutoffYear = altAge;
        this.expensesByYear = expensesByYear;
        this.expenseAdder = expenseAdder;
        // Every series starts shown; the array's length follows the mode, twelve income labels or
        // seven balance labels.
        visible = new boolean[labels().length];
        Arrays.fill(visible, true);
        setOpaque(false);
        // The starting height leaves four rows of plot, the same minimum that rowCount asks for.
        setPreferredSize(new Dimension(600, heightForRows(4)));
        DragLock.register(this);
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                int n = ProjectionChart.this.rows.size();
                // The expense marker is tested first, and its hit wins over the column for the
                // tooltip, so a marker drawn over a column shows its own note rather than the
                // year's breakdown.
                hoverExpense = ChartPainter.hitTestExpense(e.getX(), e.getY(), plotLeft(), plotRight() - plotLeft(),
                        ProjectionChart.this.rows, expensesByYear, ProjectionChart.this::markerTop, ChartPainter.readScale());
                hoverIndex = ChartPainter.hitTestBar(e.getX(), e.getY(), plotLeft(), RIGHT_MARGIN, getWidth(), getHeight(), n);
                // With no marker hovered, the tooltip is the year breakdown from label for the
                // column under the pointer, or none when the pointer is left of the plot or past
                // the last row.
                setToolTipText(hoverExpense >= 0 ? ChartPainter.expenseTooltip(hoverExpense, ProjectionChart.this.rows, expensesByYear, true)
                        : yearAt(e.getX()) instanceof YearProjection yp ? label(yp.year) : null);
                repaint();
            }
            // Clearing both indexes stops the hover outline, the brightened bar and the hovered
            // marker from being drawn once the pointer leaves.
            @Override public void mouseExited(MouseEvent e) { hoverIndex = hoverExpense = -1; repaint(); }
            @Override public void mouseClicked(MouseEvent e) {
                // Branches are tried in order: an expense marker, then the hovered column when
                // expenses can be added, then a plain left click.
                if (hoverExpense >= 0) {
                    // hoverExpense holds the row index times 256 plus the marker's position within
                    // that year, so 515 means row 2, marker 3.
                    int year = ProjectionChart.this.rows.get(hoverExpense / 256).year;
                    ChartPainter.setCategoryCount(expensesByYear.get(year), hoverExpense % 256);
                    if (expenseAdder != null) expenseAdder.addExpenseForYear(ProjectionChart.this, year, false);
                } else if (hoverIndex >= 0 && expenseAdder != null) {
                    expenseAdder.addExpenseForYear(ProjectionChart.this, ProjectionChart.this.rows.get(hoverIndex).year, true);
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    // A click on a year's column, off the add-expense dots and the markers, selects that year.
                    DragLock.selectYearAt(ProjectionChart.this, ProjectionChart.this.rows, DragLock.hitTestBar(e.getX(), e.getY(), getWidth(),
                            plotLeft(), RIGHT_MARGIN, plotTop(), plotHeight(), ProjectionChart.this.rows.size()), expensesByYear, caption(), cutoffYear);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The overview: the balances panel built by {@code balances}, its chart marked as the overview's. */
    static JComponent createOverview(Supplier<JComponent> balances) {
        // The supplier builds the whole balances panel; the first ProjectionChart found in it,
        // depth first, gets the overview flag, and a view with none is returned unchanged.
        JComponent view = balances.get();
        ProjectionChart chart = find(view);
        if (chart != null) chart.overview = true;
        return view;
    }

    private static ProjectionChart find(Component c) {
        // Searches depth first, children in container order, and stops at the first chart found;
        // returns null when the tree holds none.
        if (c instanceof ProjectionChart chart) return chart;
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                ProjectionChart found = find(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The title the chart's table and year details go under: "Income" for both income modes, else "Balances". */
    static String tableKey(Mode mode) {
        return mode == Mode.NET_WORTH ? "Balances" : "Income";
    }

    // ---- the figures behind the bars ----

    /** Each series' amount in the year, in the order of the mode's labels. */
    static double[] amounts(YearProjection y, Mode mode) {
        // Each array follows the order of the labels for its mode, one entry per series; NET_WORTH
        // gives seven balances, the other modes twelve incomes.
        return switch (mode) {
            case NET_WORTH -> new double[] {y.privatePensionBalance, y.savingsBalance, y.giltsBalance, y.bondsBalance,
                    y.isaBalance, y.giaBalance, y.propertyBalance};
            case INCOME -> new double[] {y.salaryIncome, y.statePensionIncome, y.privatePensionIncome, y.savingsIncome,
                    y.giltsIncome, y.bondsIncome, y.isaIncome, y.giaIncome, y.rentalIncome, y.equityReleaseIncome,
                    y.inheritanceIncome, y.dbPensionIncome};
            case WITHDRAWN -> {
                // WITHDRAWN adds back the tax taken from spent drawings, so each source's figure
                // is what it paid before that tax; for example, £8,000 received with £2,000 tax
                // becomes £10,000.
                double[] a = amounts(y, Mode.INCOME);
                double[] tax = chargeAmounts(y);
                for (int i = 0; i < a.length; i++) a[i] += tax[i];
                yield a;
            }
        };
    }

    /** A copy of a year's amounts, leaving the year's own figures untouched. */
    static double[] copyAmounts(YearProjection y, double[] amounts) {
        // Pads with zeros to at least the income-label count, so a seven-entry balance array comes
        // back with twelve entries and a twelve-entry one is copied as it is.
        return Arrays.copyOf(amounts, Math.max(amounts.length, INCOME_LABELS.length));
    }

    /** The tax taken from each income source's drawings spent as income this year, in income-label order. */
    static double[] chargeAmounts(YearProjection y) {
        return taxBySource(y, true);
    }

    /** The tax on each source's drawings credited to other pots rather than spent, in income-label order. */
    static double[] creditAmounts(YearProjection y) {
        return taxBySource(y, false);
    }

    private static double[] taxBySource(YearProjection y, boolean spent) {
        // All zeros when the year has no plan, so callers can index it for every income label
        // without a check.
        double[] tax = new double[INCOME_LABELS.length];
        if (y.plan == null) return tax;
        for (Cashflow t : y.plan.getEntries()) {
            // Flow types with no income label give -1 and are skipped; of the rest, only entries
            // whose source matches the spent flag are counted.
            int i = sourceIndex(t.kind);
            // A negative gross-minus-net is clamped to zero, so no entry lowers a source's tax;
            // for example, gross 5,000 and net 4,200 add 800.
            if (i >= 0 && (t.source == Cashflow.FlowSource.INCOME) == spent) tax[i] += Math.max(0, t.gross - t.net);
        }
        return tax;
    }

    private static int sourceIndex(Cashflow.FlowType kind) {
        // Every gilts or bonds flow, whether coupon, maturity or sale, folds into one series each,
        // and PROPERTY flows land in index 9, the Equity release label.
        return switch (kind) {
            case SALARY -> 0;
            case STATE_PENSION -> 1;
            case PRIVATE_PENSION -> 2;
            case SAVINGS -> 3;
            case GILTS_COUPON, GILTS_MATURITY, GILTS_SOLD -> 4;
            case BONDS_COUPON, BONDS_MATURITY, BONDS_SOLD -> 5;
            case ISA -> 6;
            case GIA -> 7;
            case RENTAL -> 8;
            case PROPERTY -> 9;
            case INHERITANCE -> 10;
            case DB_PENSION -> 11;
            default -> -1;
        };
    }

    /** A label's note of the tax or charges in its figure, e.g. " (incl. £1,200 tax)"; empty under 50p. */
    static String suffix(double amount, boolean charges, boolean bold) {
        // Amounts of 50p or less give no note; otherwise the amount is rounded to whole pounds
        // with UK grouping, so 1,200.4 with charges false becomes " (incl. £1,200 tax)".
        if (amount <= 0.5) return "";
        String text = "\u00a3" + NumberFormat.getIntegerInstance(Locale.UK).format(Math.round(amount)) + (charges ? " charges" : " tax");
        return " (incl. " + (bold ? "<b>" + text + "</b>" : text) + ")";
    }

    /** The money moved into other pots this year rather than spent: what the year's income sources paid out, after tax, above the income and salary spent. */
    static double netIncome(YearProjection y) {
        // Sums the after-tax payout of every entry from an income source, then takes off what was
        // spent as income and salary: 30,000 received less 22,000 income and 5,000 salary leaves
        // 3,000; a shortfall gives 0, never a negative.
        double received = 0;
        if (y.plan != null) for (Cashflow t : y.plan.getEntries()) if (t.source == Cashflow.FlowSource.INCOME) received += t.net;
        return Math.max(0, received - y.income - y.salaryIncome);
    }

    /** The tooltip of the moved money: each income source's payout after tax, less the income and salary spent. */
    static String breakdownHtml(YearProjection y, NumberFormat df, boolean owners) {
        StringBuilder html = new StringBuilder("<html><table cellpadding=\"0\" cellspacing=\"0\">");
        if (y.plan != null) {
            for (Cashflow t : y.plan.getEntries()) {
                // Entries from other sources and payouts under 50p are left out, so the listed
                // lines need not add up to the Moved figure.
                if (t.source != Cashflow.FlowSource.INCOME || t.net < 0.5) continue;
                // The owner's tag is appended only when owners is set and the tag has text.
                String who = owners && t.tag != null && !t.tag.isBlank() ? " (" + t.tag + ")" : "";
                html.append("<tr><td>").append(t.description).append(who).append("</td><td align=\"right\">&nbsp;\u00a3")
                        .append(df.format(Math.round(t.net))).append("</td></tr>");
            }
        }
        // The last two rows show the spent amount with a minus sign and the clamped netIncome, so
        // Moved reads 0 even when more was spent than was paid out.
        return html.append("<tr><td>Spent as income</td><td align=\"right\">&nbsp;\u2212\u00a3").append(df.format(Math.round(y.income + y.salaryIncome)))
                .append("</td></tr><tr><td><b>Moved</b></td><td align=\"right\"><b>&nbsp;\u00a3").append(df.format(Math.round(netIncome(y))))
                .append("</b></td></tr></table></html>").toString();
    }

    // ---- state ----

    private String[] labels() { return mode == Mode.NET_WORTH ? BALANCE_LABELS : INCOME_LABELS; }

    private Color[] colors() { return mode == Mode.NET_WORTH ? BALANCE_COLORS : INCOME_COLORS; }

    void setRealTerms(boolean realTerms) { this.realTerms = realTerms; repaint(); }

    void setPrimaryName(String name) { primaryName = name; }

    void setPartnerName(String name) { partnerName = name; }

    /**
     * The moved money is part of every bar's height, so this goes through dataChanged to recompute
     * and share the peak.
     */
    void setSurplusVisible(boolean shown) { surplusVisible = shown; dataChanged(); }

    void setTargetLineVisible(boolean shown) { targetLineVisible = shown; repaint(); }

    /** The legend's choice of series; a shorter array leaves the rest shown. */
    void setVisibleSeries(boolean[] shown) {
        // A null array shows every series; the new choice changes bar heights, so the peak is
        // recomputed.
        for (int i = 0; i < visible.length; i++) visible[i] = shown == null || i >= shown.length || shown[i];
        dataChanged();
    }

    boolean isSeriesVisible(int i) { return visible[i]; }

    /** The spending phases shaded along the top of the plot. */
    void setSeries(ChartSeries series) { onOverlay(series); }

    /** The value drawn over the overview and shown in its year details, with its label. */
    void setOverlay(TabKey key) { overlay = key; repaint(); }

    TabKey getLegend() { return overlay; }

    boolean isOverview() { return overview; }

    List<YearProjection> getRows() { return rows; }

    /** New rows with the age at which they switch to the second series; listeners are told. */
    void setProjections(List<YearProjection> newRows, int cutoff) {
        rows = newRows;
        cutoffYear = cutoff;
        // Listeners hear of the new rows before the peak is recomputed and shared, and each gets
        // the same list this chart now paints.
        for (BiConsumer<List<YearProjection>, Integer> l : projectionListeners) l.accept(newRows, cutoff);
        dataChanged();
    }

    /** Shows a selected run's rows, keeping the cutoff. */
    void showRun(List<YearProjection> runRows) { setProjections(runRows, cutoffYear); }

    void addProjectionListener(BiConsumer<List<YearProjection>, Integer> listener) { projectionListeners.add(listener); }

    // ---- the axis peak, shared with a linked chart ----

    /** The top of the value axis: a set peak, or the tallest visible bar. */
    double peak() {
        // A peak set from a linked chart wins; otherwise the tallest visible bar is used, or 0
        // when there are no rows.
        if (fixedPeak != null) return fixedPeak;
        double max = 0;
        for (YearProjection y : rows) max = Math.max(max, barTotal(y));
        return max;
    }

    void setPeak(double value) {
        // Unlike dataChanged, this neither runs syncRunnable nor calls peerSetter, so two linked
        // charts handing peaks to each other stop after one step.
        fixedPeak = value;
        repaint();
    }

    private void dataChanged() {
        // The borrowed peak is dropped first so that peak() below reports this chart's own bars.
        fixedPeak = null;
        // syncRunnable takes precedence; peerSetter is used only when no sync is set.
        if (syncRunnable != null) syncRunnable.run();
        else if (peerSetter != null) peerSetter.accept(peak());
        // Read after the sync has run, so the listener gets whatever peak holds by then.
        if (hooks.valueListener != null) hooks.valueListener.accept(peak());
        repaint();
    }

    private double barTotal(YearProjection y) {
        double[] a = amounts(y, mode);
        double total = 0;
        // Hidden and negative series add nothing, matching the painted stack, which skips them
        // too.
        for (int i = 0; i < a.length; i++) if (visible[i]) total += Math.max(0, a[i]);
        if (mode != Mode.NET_WORTH && surplusVisible) total += netIncome(y);
        // The target is taken as a floor so its dashed line stays inside the plot: bars of 10,000
        // and 8,000 with 2,000 moved, against a 25,000 target, give 25,000.
        return Math.max(total, mode != Mode.NET_WORTH && targetLineVisible ? y.effectiveTargetIncome : 0);
    }

    // ---- layout ----

    int plotLeft() { return ChartUtils.maxLabelWidth; }

    int plotRight() { return getWidth() - RIGHT_MARGIN; }

    int plotTop() { return ChartUtils.topPadding + ChartUtils.shadeHeight; }

    /**
     * Never less than 20 px however short the component is, so yFor keeps a non-zero scale.
     */
    int plotHeight() { return Math.max(20, getHeight() - plotTop() - ChartUtils.tickLabelHeight - 16); }

    /** The height that gives {@code n} rows of {@value #ROW_HEIGHT} px to the plot. */
    int heightForRows(int n) { return plotTop() + n * ROW_HEIGHT + ChartUtils.tickLabelHeight + 16; }

    /** The rows the plot needs: one per visible series, at least four. */
    int rowCount() {
        int n = 0;
        for (boolean v : visible) if (v) n++;
        // At least four rows even with one series shown; heightForRows turns this into a height,
        // with 4 rows giving 120 px of plot.
        return Math.max(4, n);
    }

    /**
     * Two rows, 60 px of plot, is the least height offered.
     */
    int minimumChartHeight() { return heightForRows(2); }

    @Override public void setSource(com.zalreren.cashure.AgeRateSchedule s) { }

    /**
     * These report the plot's left edge, the right margin and the band below the plot as the
     * display's minimum, maximum and step values.
     */
    @Override public int getMinValue() { return plotLeft(); }

    @Override public int getMaxValue() { return RIGHT_MARGIN; }

    @Override public int getStep() { return ChartUtils.tickLabelHeight + 16; }

    /**
     * A series is kept only at medium density; otherwise it is cleared and no phase shading is
     * drawn.
     */
    @Override public void onOverlay(ChartSeries s) { series = ChartDisplay.isMediumDensity() ? s : null; repaint(); }

    /**
     * Repaints only when the index actually changes.
     */
    @Override public void onIndexChange(int index) { if (index != progress) { progress = index; repaint(); } }

    // ---- ChartLayer ----

    @Override public String typeName() { return tableKey(mode); }

    /**
     * The partner name is also what a left click passes as the caption when it selects a year.
     */
    @Override public String caption() { return partnerName; }

    /** The year's breakdown: each shown series with its amount (and tax), then the total. */
    @Override public String label(int year) {
        // Returns null for a year not in the rows, so no breakdown is shown for it.
        int i = ChartLayer.indexOfYear(rows, year);
        if (i < 0) return null;
        YearProjection y = rows.get(i);
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        double[] a = amounts(y, mode), tax = chargeAmounts(y);
        StringBuilder html = new StringBuilder("<html><b>").append(year).append("</b> (age ").append(y.age).append(')')
                .append(realTerms ? ", today's money" : "").append("<table cellpadding=\"0\" cellspacing=\"0\">");
        double total = 0;
        for (int k = 0; k < a.length; k++) {
            // Hidden series and amounts under 50p either way are left out of both the rows and the
            // total.
            if (!visible[k] || Math.abs(a[k]) < 0.5) continue;
            total += a[k];
            // Only WITHDRAWN notes each source's tax, since only there does the amount include it.
            html.append("<tr><td>").append(labels()[k]).append(mode == Mode.WITHDRAWN ? suffix(tax[k], false, false) : "")
                    .append("</td><td align=\"right\">&nbsp;\u00a3").append(df.format(Math.round(a[k]))).append("</td></tr>");
        }
        if (mode != Mode.NET_WORTH && surplusVisible && netIncome(y) >= 0.5) {
            html.append("<tr><td>Moved</td><td align=\"right\">&nbsp;\u00a3").append(df.format(Math.round(netIncome(y)))).append("</td></tr>");
        }
        // Total counts only the listed series; the Moved row above it is shown but not added in.
        html.append("<tr><td><b>Total</b></td><td align=\"right\"><b>&nbsp;\u00a3").append(df.format(Math.round(total))).append("</b></td></tr>");
        // Target spending is listed in both income modes, even when its line is hidden.
        if (mode != Mode.NET_WORTH) {
            html.append("<tr><td>Target spending</td><td align=\"right\">&nbsp;\u00a3").append(df.format(Math.round(y.effectiveTargetIncome))).append("</td></tr>");
        }
        if (overlay != null) {
            // The overlay row appears only when the overlay has a label supplier and that supplier
            // gives a name.
            String name = overlay.label() != null ? overlay.label().get() : null;
            if (name != null) html.append("<tr><td>").append(name).append("</td><td align=\"right\">&nbsp;\u00a3")
                    .append(df.format(Math.round(overlay.value().applyAsDouble(y)))).append("</td></tr>");
        }
        return html.append("</table></html>").toString();
    }

    @Override public boolean highlightedAt(int year) {
        int i = ChartLayer.indexOfYear(rows, year);
        // True only in WITHDRAWN, and only when the year's spent tax across all sources exceeds
        // 50p.
        return i >= 0 && mode == Mode.WITHDRAWN && Arrays.stream(chargeAmounts(rows.get(i))).sum() > 0.5;
    }

    /** The hovered year's column, outlined. */
    @Override public void paint(Graphics2D g) {
        // The rows may have changed since the last hover, so an index past their end draws
        // nothing.
        if (hoverIndex < 0 || hoverIndex >= rows.size()) return;
        double slot = slot();
        g.setColor(Theme.FOCUS_BORDER);
        // The outline spans the whole slot, wider than the bar at 70%, from the top of the plot to
        // its bottom.
        g.drawRect(plotLeft() + (int) Math.round(slot * hoverIndex), plotTop(), (int) Math.round(slot), plotHeight());
    }

    // ---- painting ----

    private double slot() { return (double) Math.max(1, plotRight() - plotLeft()) / Math.max(1, rows.size()); }

    private YearProjection yearAt(int x) {
        // The cast truncates toward zero, so a point a few pixels left of the plot still gives
        // index 0, which the x check rules out. With a 700 px plot and 35 rows each slot is 20 px,
        // so x = plotLeft + 45 is row 2.
        int i = (int) ((x - plotLeft()) / slot());
        return x >= plotLeft() && i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    /** Expense markers stack up from the top of the plot. */
    private int markerTop(int yearIndex, int stack, Expense expense) {
        // Stacks by marker position only, the same for every year and expense: marker 2 sits two
        // scaled marker heights below the top of the plot.
        return plotTop() + stack * ChartPainter.scaledSizeLarge(ChartPainter.readScale());
    }

    private int yFor(double value, double axisMax) {
        // Maps 0 to the plot's bottom and axisMax to its top: with plotTop 40, height 120 and
        // axisMax 100, a value of 50 lands at 100.
        return plotTop() + plotHeight() - (int) Math.round(plotHeight() * value / axisMax);
    }

    @Override protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        // Works on a copy so that the antialiasing and strokes set here do not leak into other
        // painting; every exit disposes of it.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int n = rows.size();
        if (n == 0) { g.dispose(); return; }
        // axis[0] is the axis top and axis[1] its step, as paintAxes reads them; every height
        // below is scaled against axis[0], not the raw peak.
        double[] axis = ChartUtils.niceAxisRange(peak(), 5);
        paintAxes(g, this, rows, axis, plotLeft(), plotRight(), plotTop(), plotHeight());
        double slot = slot();
        // Bars take 70% of a slot, at least 1 px, and are centred on the slot's midpoint.
        int barW = Math.max(1, (int) (slot * 0.7));
        Color[] colors = colors();
        for (int i = 0; i < n; i++) {
            YearProjection y = rows.get(i);
            int x = ChartUtils.gapMidpointX(plotLeft(), slot, i) - barW / 2;
            // Only WITHDRAWN has tax to hatch; the other modes use zeros, so the whole amount is
            // drawn solid.
            double[] a = amounts(y, mode), tax = mode == Mode.WITHDRAWN ? chargeAmounts(y) : new double[a.length];
            double base = 0;
            for (int k = 0; k < a.length; k++) {
                // Zero and negative amounts are skipped without moving the base, just as barTotal
                // leaves them out of the peak.
                if (!visible[k] || a[k] <= 0) continue;
                // The solid block is the after-tax part and the hatched block sits on top of it:
                // 10,000 with 2,000 tax fills 0 to 8,000 solid and 8,000 to 10,000 hatched, and
                // the next source starts at 10,000.
                double net = a[k] - tax[k];
                g.setColor(i == hoverIndex ? colors[k].brighter() : colors[k]);
                g.fillRect(x, yFor(base + net, axis[0]), barW, yFor(base, axis[0]) - yFor(base + net, axis[0]));
                if (tax[k] > 0) paintHatched(g, colors[k], x, yFor(base + a[k], axis[0]), barW, yFor(base + net, axis[0]) - yFor(base + a[k], axis[0]));
                base += a[k];
            }
            // The moved money stacks translucently on top of all shown series.
            if (mode != Mode.NET_WORTH && surplusVisible && netIncome(y) > 0) {
                g.setColor(UiTheme.withAlpha(UiTheme.surplus, 110));
                g.fillRect(x, yFor(base + netIncome(y), axis[0]), barW, yFor(base, axis[0]) - yFor(base + netIncome(y), axis[0]));
            }
            if (mode != Mode.NET_WORTH && targetLineVisible && y.effectiveTargetIncome > 0) {
                g.setColor(UiTheme.withAlpha(UiTheme.targetSpending, 180));
                // The dashed target line runs the full slot width, so neighbouring years join into
                // a stepped line; the stroke is reset after it.
                g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 3f}, 0f));
                int ty = yFor(y.effectiveTargetIncome, axis[0]);
                g.drawLine((int) Math.round(plotLeft() + slot * i), ty, (int) Math.round(plotLeft() + slot * (i + 1)), ty);
                g.setStroke(new BasicStroke(1f));
            }
            // Markers are drawn only for years with an expense list; expensesByYear itself may be
            // null.
            if (expensesByYear != null && expensesByYear.get(y.year) != null) {
                ChartPainter.drawExpenseRow(g, ChartUtils.gapMidpointX(plotLeft(), slot, i), i, expensesByYear.get(y.year), this::markerTop, hoverExpense);
            }
        }
        if (overlay != null) {
            g.setColor(Theme.accent);
            g.setStroke(new BasicStroke(2f));
            // Joins consecutive slot midpoints; negative overlay values are drawn at zero, and a
            // single row draws no line.
            for (int i = 1; i < n; i++) {
                g.drawLine(ChartUtils.gapMidpointX(plotLeft(), slot, i - 1), yFor(Math.max(0, overlay.value().applyAsDouble(rows.get(i - 1))), axis[0]),
                        ChartUtils.gapMidpointX(plotLeft(), slot, i), yFor(Math.max(0, overlay.value().applyAsDouble(rows.get(i))), axis[0]));
            }
            g.setStroke(new BasicStroke(1f));
        }
        paintCutoff(g, rows, cutoffYear, plotLeft(), slot, plotTop(), plotHeight());
        if (series != null) {
            // Phase shading goes in the band above the plot that plotTop leaves for it.
            ChartPainter.drawOverlay(g, series, plotLeft(), plotTop() - ChartUtils.shadeHeight, plotHeight(), slot, n, progress);
        }
        if (expenseAdder != null) ChartPainter.drawDots(g, plotLeft(), slot, n, getHeight(), hoverIndex);
        // The spending phases' handle lines; their fields and labels are the overlay's own children.
        if (getParent() instanceof PhaseSliderOverlay<?> phases) { phases.paintFirstHandle(g); phases.paintSecondHandle(g); }
        // The hover outline is drawn last so it sits above the bars, markers and handles.
        paint(g);
        g.dispose();
    }

    /** A block hatched with diagonal lines of {@code color} over a pale fill of it: a source's tax. */
    static void paintHatched(Graphics2D g, Color color, int x, int y, int w, int h) {
        // A zero or negative height draws nothing.
        if (h <= 0) return;
        g.setColor(UiTheme.withAlpha(color, 70));
        g.fillRect(x, y, w, h);
        // The clipped copy keeps the diagonals inside the block and makes their coordinates
        // relative to it.
        Graphics2D c = (Graphics2D) g.create(x, y, w, h);
        c.setColor(color);
        // Starting at -h lets lines that begin left of the block still cross its lower-left part;
        // each runs up at 45 degrees, 4 px apart.
        for (int d = -h; d < w; d += 4) c.drawLine(d, h, d + h, 0);
        c.dispose();
    }

    /** Grid lines and money labels up the left, and the years (or ages, when rows are per owner) along the bottom. */
    static void paintAxes(Graphics2D g, JComponent chart, List<YearProjection> rows, double[] axis, int left, int right, int top, int height) {
        FontMetrics fm = g.getFontMetrics();
        // An axis of {50000, 10000} gives 5 steps and grid lines labelled 0 to 50,000 from bottom
        // to top.
        int steps = (int) Math.round(axis[0] / axis[1]);
        boolean decimals = ChartUtils.needsDecimals(axis[1], 0, steps);
        for (int s = 0; s <= steps; s++) {
            int y = top + height - (int) Math.round(height * s / (double) steps);
            g.setColor(Theme.gridLineColor);
            g.drawLine(left, y, right, y);
            String text = ChartUtils.formatAxisValue(axis[1] * s, decimals);
            g.setColor(Theme.textColor);
            // Labels are right-aligned 6 px left of the plot and roughly centred on their line.
            g.drawString(text, left - 6 - fm.stringWidth(text), y + fm.getAscent() / 2 - 1);
        }
        double slot = (double) Math.max(1, right - left) / Math.max(1, rows.size());
        // Chooses which year labels fit, given each label's width and a 4 px gap, so crowded axes
        // show only some years.
        boolean[] shown = ChartUtils.visibleTickLabels(rows.size(), slot, i -> fm.stringWidth(String.valueOf(rows.get(i).year)),
                i -> 4, true);
        for (int i = 0; i < rows.size(); i++) {
            if (!shown[i]) continue;
            String text = String.valueOf(rows.get(i).year);
            g.drawString(text, ChartUtils.gapMidpointX(left, slot, i) - fm.stringWidth(text) / 2, top + height + fm.getAscent() + 2);
        }
    }

    /** A dashed line where the rows switch to the second series, before the first row of the cutoff year. */
    static void paintCutoff(Graphics2D g, List<YearProjection> rows, int cutoffYear, int left, double slot, int top, int height) {
        for (int i = 1; i < rows.size(); i++) {
            if (rows.get(i - 1).year < cutoffYear && rows.get(i).year >= cutoffYear) {
                int x = left + (int) Math.round(slot * i);
                g.setColor(Theme.AXIS);
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {3f, 3f}, 0f));
                g.drawLine(x, top, x, top + height);
                g.setStroke(new BasicStroke(1f));
                return;
            }
        }
    }
}
