/*
 * Draws a Swing chart of net worth per projected year with one polyline per simulation run, the
 * selected run on top, and a vertical percentile track on its right whose marker can be dragged to
 * pick another run. Rows come from the current run set, or from a reference or index-mapped
 * override set, and are optionally deflated to real values through several caches that every data
 * setter clears. Mouse handlers change selectedIndex and report rows, year and committed index
 * through the constructor callbacks. Paint order is: background shading, axes, percentile track, x
 * labels, run lines, overlay, y-axis lock marks, then the marker label and any tooltip bubble.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.swing.SwingUtilities;

import com.zalreren.cashure.RankedOutcome;

/**
 * Net-worth chart: every simulation run as a line, with the selected
 * percentile highlighted, plus a percentile selector on the right.
 */
class NetWorthChart extends BubbleTooltip implements ChartDisplay {

    /**
     * Ranked run set that drives percentile lookups, hover hit-testing and drawing order; replaced
     * by setRuns.
     */
    private com.zalreren.cashure.ScenarioRanking runs;
    /**
     * Optional run set used to read row values for display by original run index.
     * If {@code null}, fall back to the rows in {@link #runs} (read through {@link #adjustedRun}).
     */
    private final com.zalreren.cashure.ScenarioRanking referenceRuns;

    /**
     * Space right of the plot that holds the percentile track, its labels and the marker caption;
     * static, so a theme scale change updates it for every instance.
     */
    private static int rightMargin = 64 + PercentileSlider.labelWidth + 4;

    static final Color lineColor = UiTheme.gridLineColor;
    private static final Color hoverColor = Theme.adaptiveColor(0x2ECC64, 0x5BE08E);
    private static final Color highlightColor = UiTheme.axisColor;

    private final boolean showAge;
    /** When inflation-adjusted, rows carry real (in today's money) values. */
    private boolean inflationAdjusted = false;
    /** Age range shaded behind the x-axis; only set at medium density. */
    private com.zalreren.cashure.AgeRateSchedule rangeHighlight;
    /** Caption drawn beside the age labels. */
    private String caption = null;

    private final IntConsumer onSelectionCommit;
    private final Consumer<List<com.zalreren.cashure.YearProjection>> onRowsChanged;
    private final IntConsumer onYearChanged;
    /**
     * Supplies the rows for the run at the given index; can be {@code null}, in which case
     * the run's own rows are used.
     */
    private final IntFunction<Page> rowsAt;

    /** Small cache of inflation-adjusted outcomes (inflation mode). */
    private final Map<Integer, RankedOutcome> resultCache;
    /**
     * Per-run arrays of deflated net-worth values, keyed by the run index in runs; filled lazily
     * by seriesFor and cleared by clearCaches.
     */
    private final Map<Integer, double[]> adjustedCache;

    /**
     * Index into runs of the highlighted run, not a percentile; selectedPercentile converts it
     * with runs.rankOf.
     */
    private int selectedIndex;

    /**
     * Run index under the pointer, or -1 when no line lies within 40px; set by updateTooltip.
     */
    private int hoverRun = -1;
    /**
     * mouseX of -1 means the pointer is outside the component, which disables both tooltip paths.
     */
    private int mouseX = -1, mouseY = -1;
    /**
     * True between a press on the marker and the release or Escape; while set, setSelectedIndex
     * ignores outside changes.
     */
    private boolean dragging = false;

    /**
     * Read lazily by the lock icon's supplier, so setCursorSource takes effect on the next paint
     * without rebuilding the icon.
     */
    private PlanSlot cursorSource;

    /**
     * initialIndex is a run index rather than a percentile; rowsAt and onYearChanged may be null,
     * while onSelectionCommit is called without a null check and must be supplied.
     */
    NetWorthChart(com.zalreren.cashure.ScenarioRanking runs,
                  int initialIndex,
                  boolean showAge,
                  IntConsumer onSelectionCommit,
                  Consumer<List<com.zalreren.cashure.YearProjection>> onRowsChanged,
                  IntFunction<Page> rowsAt,
                  IntConsumer onYearChanged,
                  com.zalreren.cashure.ScenarioRanking referenceRuns) {
        // Access-ordered LinkedHashMap that drops its least recently used entry once it holds more
        // than 8, so at most 8 inflation-adjusted runs are kept at a time.
        this.resultCache = new LinkedHashMap<Integer, RankedOutcome>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, RankedOutcome> eldest) {
                return size() > 8;
            }
        };
        this.adjustedCache = new HashMap<>();
        this.runs = runs;
        this.referenceRuns = referenceRuns;
        // Owner detection runs once here from the reference set when given, else from runs;
        // setRuns does not repeat it.
        this.hasOwners = hasOwnerRows(referenceRuns != null ? referenceRuns : runs);
        this.selectedIndex = initialIndex;
        this.showAge = showAge;
        this.onSelectionCommit = onSelectionCommit;
        this.onRowsChanged = onRowsChanged;
        this.rowsAt = rowsAt;
        this.onYearChanged = onYearChanged;

        setBackground(UiTheme.surfaceColor);

        // One adapter serves as both mouse and motion listener so drag state, pressedIndex and the
        // Escape handle are shared across its handlers.
        MouseAdapter ma = new MouseAdapter() {
            private int pressedIndex;
            private Runnable dragEscape = () -> { };

            // Escape handler for an active drag: it rolls the selection back to the run held at
            // press time, notifies listeners only if that differs from the current one, and then
            // still commits pressedIndex.
            private void cancelDrag() {
                if (!dragging) return;
                dragging = false;
                DragLock.setHoverLocked(false);
                setCursor(Cursor.getDefaultCursor());
                if (selectedIndex != pressedIndex) {
                    selectedIndex = pressedIndex;
                    overrideRows = null; // drop the override preview
                    notifyChanged();
                    if (onYearChanged != null) onYearChanged.accept(selectedIndex);
                }
                onSelectionCommit.accept(pressedIndex);
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Lock icon click takes priority over marker dragging.
                if (SwingUtilities.isLeftMouseButton(e)
                        && cursorHelper.hitTest(e.getPoint())) {
                    cursorHelper.onClick();
                    return;
                }
                // While the cursor lock is on, presses that miss the lock icon cannot start a
                // drag.
                if (cursorHelper.isLockedNow()) return;
                if (isNearMarker(e.getX(), e.getY())) {
                    dragging = true;
                    pressedIndex = selectedIndex; // restored if the drag is cancelled with Escape
                    // Runs the handle from any earlier drag before registering a new Escape
                    // action, so at most one cancel action from this chart is pending.
                    dragEscape.run();
                    dragEscape = EscapeStack.push(() -> cancelDrag());
                    DragLock.setHoverLocked(true);
                    // Reports the selected run's rows as soon as the drag starts, from rowsAt's
                    // visible rows when supplied, else from the run's own years.
                    if (onRowsChanged != null) onRowsChanged.accept(rowsAt != null
                            ? rowsAt.apply(selectedIndex).visible : runs.get(selectedIndex).years());
                    if (onYearChanged != null) onYearChanged.accept(selectedIndex);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!dragging) return;
                // Maps the pointer height to a fractional percentile, for example 50.5 halfway up
                // the plot.
                double p = yToPercentile(e.getY());
                // Ignore movement too small to reach another percentile.
                if (Math.abs(p - selectedPercentile()) < 0.65) return;
                // Rounds and clamps to 1..100 before asking runs for the run at that rank, so
                // dragging past the plot ends selects percentile 1 or 100; with 50 selected, a
                // pointer at 50.7 rounds to 51 and moves the selection while 50.4 is ignored
                // above.
                int percentile = Math.max(1, Math.min(100, (int) Math.round(p)));
                int newIdx = runs.getOrdered(percentile).index();
                if (newIdx != selectedIndex) {
                    selectedIndex = newIdx;
                    overrideRows = null; // drop the override preview
                    repaint();
                    notifyChanged();
                    if (onRowsChanged != null) onRowsChanged.accept(rowsAt != null
                            ? rowsAt.apply(selectedIndex).visible : runs.get(selectedIndex).years());
                    if (onYearChanged != null) onYearChanged.accept(selectedIndex);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Disarm the drag's Escape handler (button released normally).
                dragEscape.run();
                // Commits only if a drag was active, so an ordinary click release does not fire
                // onSelectionCommit.
                if (dragging) {
                    dragging = false;
                    onSelectionCommit.accept(selectedIndex);
                    DragLock.setHoverLocked(false);
                }
                setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX();
                mouseY = e.getY();
                updateTooltip();
                // updateHover returns true when the pointer is over the lock icon, in which case
                // that helper keeps control of the cursor; otherwise the cursor reflects marker
                // proximity and lock state.
                if (!cursorHelper.updateHover(NetWorthChart.this, e.getPoint())) {
                    setCursor(LockManager.cursorFor(
                            isNearMarker(e.getX(), e.getY()), cursorHelper.isLockedNow()));
                }
                scheduleHide();
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Only mouseX is reset; the -1 is what labelTipAt and updateTooltip test to
                // suppress tooltips.
                mouseX = -1;
                hoverRun = -1;
                tipText = null;
                if (hideTimer != null) hideTimer.stop();
                repaint();
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    /** Toggle between nominal and inflation-adjusted (real) displayed values. */
    void setInflationAdjusted(boolean adjusted) {
        this.inflationAdjusted = adjusted;
        // Both the per-run outcome cache and the row caches hold values computed for the old mode,
        // so both are cleared before repainting.
        resultCache.clear();
        clearCaches();
        repaint();
        notifyChanged();
    }

    private void clearCaches() {
        adjustedCache.clear();
        cachedIndex = -1;
        cachedRows = null;
        cachedMergedRows = null;
    }

    private final LockManager.LockIcon cursorHelper =
            new LockManager.LockIcon(() -> cursorSource);
    private int[] highlightYears;
    private ChartSeries overlay;

    void setCursorSource(PlanSlot source) {
        this.cursorSource = source;
        repaint();
    }

    /** Swap in a fresh batch of runs. */
    void setRuns(com.zalreren.cashure.ScenarioRanking newRuns) {
        if (newRuns == null) return;
        this.runs = newRuns;
        resultCache.clear();
        clearCaches();
        repaint();
    }

    /** Install a rate schedule to shade its age range behind the years; only kept at medium density. */
    @Override
    public void setSource(com.zalreren.cashure.AgeRateSchedule s) {
        rangeHighlight = ChartDisplay.isMediumDensity() ? s : null;
    }

    void setHighlightYears(int[] years) {
        // Copied so later changes to the caller's array cannot alter what is painted; index 0 and
        // 1 are read as two year thresholds for owner label highlighting.
        this.highlightYears = years == null ? null : years.clone();
        repaint();
    }

    /** Shaded overlay input; only kept at medium density. */
    @Override
    public void onOverlay(ChartSeries s) {
        this.overlay = ChartDisplay.isMediumDensity() ? s : null;
    }

    void setCaption(String caption) {
        this.caption = caption;
    }

    @Override public int getMinValue() { return ChartUtils.maxLabelWidth; }
    @Override public int getMaxValue() { return rightMargin; }

    private int overlayProgress = 0;
    /** True when the runs carry partner breakdowns (the chart then draws 2 owner columns per point). */
    private final boolean hasOwners;
    private List<com.zalreren.cashure.YearProjection> cachedMergedRows;
    private List<com.zalreren.cashure.YearProjection> cachedOverrideRows;
    private int cachedFromYear;
    private com.zalreren.cashure.ScenarioRanking cachedOverrideRuns;
    private Double markerValue;    // shared vertical-marker value

    @Override public void onIndexChange(int index) {
        if (index != overlayProgress) { overlayProgress = index; repaint(); }
    }

    // === Geometry ===
    public int getTopMargin() { return ChartUtils.topPadding; }
    @Override public int getStep() { return bottomPadding(); }
    /**
     * Bottom margin under the plot. The owner chart stacks a second line under the age, so it
     * needs extra room.
     */
    private int bottomPadding() {
        // The owner layout adds one tick-label height below the standard minimum chart height for
        // the second label line.
        return ChartUtils.minChartHeight + (hasOwners ? ChartUtils.tickLabelHeight : 0);
    }

    /** True when the runs carry partner breakdowns (the chart then draws 2 owner columns per point). */
    private static boolean hasOwnerRows(com.zalreren.cashure.ScenarioRanking u) {
        // Checks only the first row of the first run and treats a null or empty owner map as no
        // breakdown; an empty run set also yields false.
        if (u == null || u.size() == 0) return false;
        List<com.zalreren.cashure.YearProjection> rows = u.get(0).years();
        return !rows.isEmpty() && rows.get(0).ownerRows != null && !rows.get(0).ownerRows.isEmpty();
    }

    /**
     * The first two owner ids in the run, in key order. Returns {@code null} ids where absent.
     */
    private String[] firstTwoOwners(List<com.zalreren.cashure.YearProjection> rows) {
        // Expects rows to be non-empty with a non-null owner map on row 0, which holds on the
        // paths that call it only when hasOwners is set; ids come in the map's iteration order.
        Iterator<String> it = rows.get(0).ownerRows.keySet().iterator();
        String a = it.hasNext() ? it.next() : null, b = it.hasNext() ? it.next() : null;
        return new String[] { a, b };
    }

    /** A year's row for one owner, or {@code null} if absent (or the run has no breakdown). */
    private static com.zalreren.cashure.YearProjection ownerRowAt(List<com.zalreren.cashure.YearProjection> rows, int i, String owner) {
        // Returns null when the year index runs past the shown rows, letting shorter override or
        // merged lists render as missing owner values.
        if (owner == null || i >= rows.size()) return null;
        Map<String, com.zalreren.cashure.YearProjection> by = rows.get(i).ownerRows;
        return by != null ? by.get(owner) : null;
    }

    /** The run at {@code index}; in inflation mode a cached copy with real-valued rows and totals. */
    private RankedOutcome adjustedRun(int index) {
        RankedOutcome run = runs.get(index);
        if (!inflationAdjusted) return run;
        // In inflation mode the converted rows and totals are built once per index and then served
        // from the LRU cache until a mode or data change clears it.
        return resultCache.computeIfAbsent(index, key -> {
            List<com.zalreren.cashure.YearProjection> rows =
                    com.zalreren.cashure.RowInflationAdjuster.toNominalRows(run.years());
            double totalIncome = 0.0;
            for (com.zalreren.cashure.YearProjection row : rows) {
                totalIncome += row.income;
            }
            double finalNetWorth = 0.0;
            for (com.zalreren.cashure.YearProjection row : rows) {
                // finalNetWorth stays 0.0 when no converted row has the run's final year;
                // totalIncome is summed over every converted row.
                if (row.year == run.finalYear()) {
                    finalNetWorth = row.netWorth;
                    break;
                }
            }
            return new RankedOutcome(key, rows, run.ranOut(), run.depletionYear(),
                    run.depletionAge(), totalIncome, finalNetWorth, run.finalYear(), run.shortfall());
        });
    }

    /** Rows shown for a run: the merged override view for the selected run, else its own rows. */
    private List<com.zalreren.cashure.YearProjection> displayRows(int idx) {
        // Only the selected run ever shows override rows; any other index goes straight to
        // rawRows.
        if (idx == selectedIndex && overrideRows != null) {
            return merged();
        }
        return rawRows(idx);
    }

    private List<com.zalreren.cashure.YearProjection> merged() {
        // The merged list is reused while the same override list instance, fromYear and override
        // run set are in place; identity checks, not equals, decide reuse.
        if (cachedMergedRows != null
                && cachedOverrideRows == overrideRows
                && cachedFromYear == fromYear
                && cachedOverrideRuns == overrideRuns) return cachedMergedRows;
        // Example: override rows for 2025..2030 with fromYear 2028 yield override rows for
        // 2025..2027 and the run's own rows for 2028..2030, as long as the base has that many
        // rows.
        List<com.zalreren.cashure.YearProjection> base = rawRows(selectedIndex);
        List<com.zalreren.cashure.YearProjection> m = new ArrayList<>(overrideRows.size());
        for (int i = 0; i < overrideRows.size(); i++) {
            com.zalreren.cashure.YearProjection o = overrideRows.get(i);
            // From fromYear onward the run's own row is used instead of the override row.
            m.add(o.year >= fromYear && i < base.size() ? base.get(i) : o);
        }
        cachedMergedRows = m;
        cachedOverrideRows = overrideRows;
        cachedFromYear = fromYear;
        cachedOverrideRuns = overrideRuns;
        return m;
    }

    /** Rows for one run, read from the override or reference runs when set,
     *  inflation-adjusted when that mode is on. */
    private List<com.zalreren.cashure.YearProjection> rawRows(int idx) {
        com.zalreren.cashure.ScenarioRanking ref = referenceRuns;
        int rIdx = idx;
        // An override set is used only for runs that setOverrideRuns managed to pair; unpaired
        // runs (map value -1) fall back to the reference set or to runs.
        if (overrideRuns != null && runIndexMap != null && runIndexMap[idx] >= 0) {
            ref = overrideRuns;
            rIdx = runIndexMap[idx];
        }
        if (ref == null) return adjustedRun(idx).years();
        List<com.zalreren.cashure.YearProjection> rows = ref.get(rIdx).years();
        if (!inflationAdjusted) return rows;
        // Single-entry cache keyed by run index: reading a different run replaces it, so
        // alternating runs reconverts each time.
        if (cachedIndex != idx || cachedRows == null) {
            cachedRows = com.zalreren.cashure.RowInflationAdjuster.toNominalRows(rows);
            cachedIndex = idx;
        }
        return cachedRows;
    }

    /** One run's y-series: per-year values ({@code null} → use each row's raw
     *  netWorth) plus the rows carrying the year labels. */
    private static final class Series {
        final List<com.zalreren.cashure.YearProjection> rows;
        /** Per-index y values; {@code null} = read {@code rows.get(i).netWorth}. */
        private final double[] values;
        Series(List<com.zalreren.cashure.YearProjection> rows, double[] values) {
            this.rows = rows; this.values = values;
        }
        int size() { return rows.size(); }
        int yearAt(int i) { return rows.get(i).year; }
        /**
         * A null values array means no deflation was applied and the raw netWorth is read.
         */
        double valueAt(int i) {
            return values == null ? rows.get(i).netWorth : values[i];
        }
    }

    /**
     * Builds the y-values used both for drawing and for scale and hover calculations, with the
     * same source choice as rawRows: merged override rows for the selected run, else the paired
     * override run, the reference run or the run itself.
     */
    private Series seriesFor(int idx) {
        if (idx == selectedIndex && overrideRows != null) {
            return new Series(merged(), null);
        }
        com.zalreren.cashure.ScenarioRanking ref = referenceRuns;
        int refIndex = idx;
        if (overrideRuns != null && runIndexMap != null && runIndexMap[idx] >= 0) {
            ref = overrideRuns;
            refIndex = runIndexMap[idx];
        }
        List<com.zalreren.cashure.YearProjection> rows = (ref == null ? runs.get(idx) : ref.get(refIndex)).years();
        if (!inflationAdjusted) {
            return new Series(rows, null);
        }
        // Deflation divides net worth by the row's cumulative inflation factor, treating a
        // non-positive factor as 1; for example 120000 with factor 1.2 becomes 100000, and a
        // factor of exactly 1 keeps the value unchanged.
        double[] v = adjustedCache.computeIfAbsent(idx, i -> {
            double[] a = new double[rows.size()];
            for (int k = 0; k < a.length; k++) {
                com.zalreren.cashure.YearProjection row = rows.get(k);
                double f = row.cumulativeInflationFactor > 0 ? row.cumulativeInflationFactor : 1.0;
                a[k] = f == 1.0 ? row.netWorth : row.netWorth / f;
            }
            return a;
        });
        return new Series(rows, v);
    }

    /**
     * rankOf converts the run index into its percentile rank, which also fixes the marker's
     * height.
     */
    private int selectedPercentile() { return runs.rankOf(selectedIndex); }

    private boolean isNearMarker(int mx, int my) {
        int mkx = markerX();
        int py = yForPercentile(selectedPercentile());
        // The marker accepts presses within 14px of its centre in both directions, a 29px square.
        return Math.abs(mx - mkx) <= 14 && Math.abs(my - py) <= 14;
    }

    int plotLeft() { return ChartUtils.maxLabelWidth; }
    int plotRight() { return getWidth() - rightMargin; }
    int plotTop() { return ChartUtils.topPadding; }
    /**
     * Keeps at least 20px of plot height when the component is shorter than its padding.
     */
    private int plotBottom() { return Math.max(plotTop() + 20, getHeight() - bottomPadding()); }
    int plotHeight() { return plotBottom() - plotTop(); }
    /**
     * Centre of the 4px percentile track that paintComponent draws from plotRight()+31, so the
     * marker sits on the track.
     */
    private int markerX() { return plotRight() + 33; }

    /**
     * Number of year rows in the first run, used as the slot count for every x position and label.
     */
    private int runCount() { return runs.get(0).years().size(); }

    /** One gap slot per projected year. */
    private int xForIndex(int i) {
        // Divides the plot width evenly into one slot per year; both the width and the count are
        // floored at 1 to avoid division by zero.
        return ChartUtils.gapMidpointX(plotLeft(), (double) Math.max(1, plotRight() - plotLeft()) / Math.max(1, runCount()), i);
    }
    private int xForIndexOffset(int i) { return xForIndex(i + 1); }

    // === Value scaling ===
    /** Axis max: peak over the selected and lower-percentile runs, else the 95th-percentile peak. */
    double axisMax() {
        double m = peakOfOthers();
        // Falls back to the 95th-percentile peak only when the selected and lower runs never rise
        // above zero in the counted years.
        return m > 0 ? m : percentile95Peak();
    }

    private double selectedPeak() {
        return peakValue(selectedIndex);
    }

    /**
     * The current-year value for {@code rows}, or {@code NaN} when {@code rows[0]} is not the
     * current year.
     */
    private double currentYearValue(List<com.zalreren.cashure.YearProjection> rows) {
        com.zalreren.cashure.ScenarioRanking active = overrideRuns != null ? overrideRuns
                : (referenceRuns != null ? referenceRuns : runs);
        // Only the first row's year is checked against today's year; when it matches, the value
        // comes from the active set, preferring override runs, then reference runs, then runs.
        return rows.isEmpty() || rows.get(0).year != com.zalreren.cashure.TodayProvider.today().getYear()
                ? Double.NaN : active.wealthToday();
    }
    /** X position of today within the first year's slot. */
    private int currentYearX() {
        LocalDate t = com.zalreren.cashure.TodayProvider.today();
        // Fraction of the year already elapsed: 1 January gives 0, and day 183 of a 365-day year
        // gives 182/365, just under half a slot past the first point.
        double f = (double) (t.getDayOfYear() - 1) / (t.isLeapYear() ? 366 : 365);
        int x0 = xForIndex(0);
        return x0 + (int) Math.round((xForIndex(1) - x0) * f);
    }
    private double peakValue(int index) {
        Series s = seriesFor(index);
        double peak = 0;
        // The current-year point is drawn too, so it counts towards the scale.
        double cy = currentYearValue(s.rows);
        if (!Double.isNaN(cy)) peak = cy;
        // Only years before fromYear count.
        for (int i = 0; i < s.size() && s.yearAt(i) < fromYear; i++) peak = Math.max(peak, s.valueAt(i));
        return peak;
    }

    /** max net worth over the selected line and the lines below its percentile */
    private double peakOfOthers() {
        int sp = selectedPercentile();
        double m = selectedPeak();
        for (RankedOutcome r : runs.byRankList()) {
            // Only runs ranked strictly below the selected percentile widen the scale, so
            // selecting percentile 1 scales the axis to that run alone.
            if (r.index() != selectedIndex && runs.rankOf(r.index()) < sp) {
                m = Math.max(m, peakValue(r.index()));
            }
        }
        return m;
    }

    /**
     * Integer.MAX_VALUE means no year is faded and every year counts towards peakValue.
     */
    private int fromYear = Integer.MAX_VALUE; // years from here on are drawn faded
    private List<com.zalreren.cashure.YearProjection> overrideRows;
    /** Index-aligned run set used only to read year rows by original run index. */
    private com.zalreren.cashure.ScenarioRanking overrideRuns;
    private int[] runIndexMap;
    Runnable changeListener;

    /**
     * Rebind the run set rows are read from. Runs are paired by original index; a run set of
     * a different size is ignored.
     */
    void setOverrideRuns(com.zalreren.cashure.ScenarioRanking r) {
        // Requires the same run count; the pairing itself goes through originalIndex, so ordering
        // may differ between the two sets.
        if (r == null || r.size() != runs.size()) return;
        Map<Object, Integer> overrideSlot = new HashMap<>();
        // If two runs in r share an originalIndex, the later slot wins.
        for (int j = 0; j < r.size(); j++) overrideSlot.put(r.originalIndex(j), j);
        int[] map = new int[runs.size()];
        for (int i = 0; i < map.length; i++) {
            map[i] = overrideSlot.getOrDefault(runs.originalIndex(i), -1);
        }
        runIndexMap = map;
        overrideRuns = r;
        overrideRows = null; // drop any selected-run override preview
        clearCaches();
        repaint();
        notifyChanged();
    }

    // === Net-worth row overrides & year cap ===
    void setOverrideRows(List<com.zalreren.cashure.YearProjection> rows, int fromYear) {
        this.overrideRows = rows;
        this.fromYear = fromYear;
        repaint();
        notifyChanged();
    }

    /** Move the boundary after which lines are drawn faded. */
    void setFromYear(int year) {
        if (year == fromYear) return;
        fromYear = year;
        repaint();
        notifyChanged();
    }

    void setSelectedIndex(int index) {
        // Never change the run while dragging, and skip no-op changes.
        if (index == selectedIndex || dragging) return;
        selectedIndex = index;
        overrideRows = null; // a different run replaces any preview
        repaint();
        notifyChanged();
    }

    /** Notify the host (via changeListener) that the chart's display state changed. */
    private void notifyChanged() {
        if (changeListener != null) changeListener.run();
    }

    void setMarkerValue(Double v) {
        if (Objects.equals(markerValue, v)) return;
        markerValue = v;
        repaint();
    }
    /**
     * With no shared marker value, the axis is scaled to axisMax, so setting one lets several
     * charts share a y scale.
     */
    private double currentMarker() { return markerValue != null ? markerValue : axisMax(); }

    // While the y-axis lock holds values, use them unchanged.
    private double[] bandValues() {
        // Element 0 is the axis maximum and element 1 the step, as paintComponent and
        // updateTooltip read them.
        double[] locked = yAxisLock.getValues();
        return locked != null ? locked : defaultBands();
    }

    private double[] defaultBands() {
        // Asks for a rounded range with 5 requested divisions above the marker value.
        return ChartUtils.niceAxisRange(currentMarker(), 5);
    }

    /**
     * The constant group key puts every net-worth chart in one lock group, and defaultBands
     * supplies the values to hold when the lock is engaged.
     */
    private final ChartUtil.YAxisLockControl yAxisLock = new ChartUtil.YAxisLockControl(
            this,
            () -> "all-runs", // one shared group for every net-worth view
            this::defaultBands,
            null);

    private double percentile95Peak() {
        double[] peaks = new double[runs.size()];
        int i = 0;
        for (RankedOutcome u : runs.byRankList()) {
            double pk = 0;
            Series s = seriesFor(u.index());
            for (int y = 0; y < s.size(); y++) pk = Math.max(pk, s.valueAt(y));
            peaks[i++] = pk;
        }
        Arrays.sort(peaks);
        if (peaks.length == 0) return 0;
        // Nearest-rank 95th percentile of the per-run peaks: with 10 runs, ceil(9.5)-1 is 9, the
        // largest peak; the index is clamped into the array.
        int idx = (int) Math.ceil(peaks.length * 0.95) - 1;
        return peaks[Math.max(0, Math.min(peaks.length - 1, idx))];
    }

    private int yForValue(double ySource, double yMaxSource) {
        int ph = plotBottom() - plotTop();
        // A non-positive maximum pins every value to the bottom edge instead of dividing by zero.
        if (yMaxSource <= 0) return plotBottom();
        int offset = (int) Math.round(ph * (ySource / yMaxSource));
        return plotBottom() - offset;
    }

    private int yForPercentile(int pctl) {
        int ph = plotBottom() - plotTop();
        // Percentile 1 maps to plotBottom and 100 to plotTop; with a 198px plot, percentile 50
        // sits 98px above the bottom.
        int offset = (int) Math.round(ph * ((pctl - 1) / 99.0));
        return plotBottom() - offset;
    }

    /** Inverse of {@link #yForPercentile}: percentile 1 at the plot bottom, 100 at the top. */
    private double yToPercentile(int y) {
        int ph = Math.max(1, plotBottom() - plotTop());
        // Floors the plot height at 1; a y of plotBottom gives 1.0 and a y 100px up on a 200px
        // plot gives 50.5, and values outside 1..100 are left for the caller to clamp.
        return (double) (plotBottom() - y) / ph * 99.0 + 1.0;
    }

    private boolean tipFaded = false;

    // === Inflation display caches ===
    private int cachedIndex = -1;
    private List<com.zalreren.cashure.YearProjection> cachedRows;

    static {
        // Registered once per class load so rightMargin follows the current label width after a
        // scale change.
        Theme.addScaleListener(() -> {
            rightMargin = 64 + PercentileSlider.labelWidth + 4;
        });
    }

    /** Tooltip for the x-axis label under the pointer, or {@code null}. */
    private NamedFlag labelTipAt(int mx, int my) {
        int count = runCount();
        // mx of -1 marks a pointer outside the component.
        if (count == 0 || mx < 0) return null;
        List<com.zalreren.cashure.YearProjection> rows = runs.get(0).years();
        List<com.zalreren.cashure.YearProjection> shown = displayRows(selectedIndex);
        FontMetrics fm = getFontMetrics(Theme.font(0, 10));
        double slot = (double) Math.max(1, plotRight() - plotLeft()) / count;
        // Owner layouts are hit-tested by ChartPainter as a pair of columns, bypassing the
        // single-label geometry below.
        if (hasOwners) {
            String[] owners = firstTwoOwners(rows);
            return ChartPainter.hitTestOwnerPair(mx, my, owners[0], owners[1], rows,
                    i -> ownerRowAt(shown, i, owners[0]), i -> ownerRowAt(shown, i, owners[1]),
                    plotLeft(), plotTop(), plotBottom() - plotTop(), slot, count, this,
                    inflationAdjusted, fromYear, null);
        }
        boolean[] visible = ChartUtils.visibleTickLabels(count, slot,
                i -> fm.stringWidth(String.valueOf(showAge ? rows.get(i).age : rows.get(i).year)),
                i -> String.valueOf(showAge ? rows.get(i).age : rows.get(i).year).length(), false);
        // Accepts only pointers within 2px above or below the label line drawn at plotBottom plus
        // ascent plus 7, matching paintComponent.
        int baseline = plotBottom() + fm.getAscent() + 7;
        if (my < baseline - fm.getAscent() - 2 || my > baseline + fm.getDescent() + 2) return null;
        for (int i = 0; i < count && i < shown.size(); i++) {
            if (!visible[i]) continue;
            int cx = plotLeft() + (int) (slot * i + slot / 2.0);
            String label = String.valueOf(showAge ? rows.get(i).age : rows.get(i).year);
            int left = cx - fm.stringWidth(label) / 2;
            if (mx >= left - 2 && mx <= left + fm.stringWidth(label) + 2) {
                com.zalreren.cashure.YearProjection row = shown.get(i);
                String text = ChartPainter.yearTooltip(row, null, inflationAdjusted);
                // The flag is true when the label's year is at or after fromYear, so faded years
                // get a faded tooltip.
                return text == null ? null : new NamedFlag(text, row.year >= fromYear);
            }
        }
        return null;
    }

    /** Picks the axis-label tooltip, else the run line nearest the pointer within 40px. */
    private void updateTooltip() {
        // A label tooltip takes priority and clears the hovered run, so no run line is emphasised
        // while it shows.
        NamedFlag tip = labelTipAt(mouseX, mouseY);
        if (tip != null) {
            hoverRun = -1;
            tipText = tip.name;
            tipFaded = tip.enabled;
            tipX = mouseX + 14;
            tipY = mouseY - 10;
            return;
        }
        tipFaded = false;
        if (mouseX >= 0 && mouseX >= plotLeft() && mouseX <= plotRight()) {
            int count = runCount();
            int width = Math.max(1, plotRight() - plotLeft());
            // Picks the year column from the pointer's share of the plot width, minus one because
            // points are drawn at xForIndex(i + 1); for 40 years on a 400px plot, 105px in gives
            // round(10.5) = 11, so column 10.
            int col = Math.max(0, Math.min(count - 1,
                    (int) Math.round((double) (mouseX - plotLeft()) / width * count) - 1));
            // Uses the same axis maximum as the painted lines, including a locked y-axis, so hit
            // distances match what is on screen.
            double max = bandValues()[0];
            int nearest = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (RankedOutcome r : runs.byRankList()) {
                Series s = seriesFor(r.index());
                if (col >= s.size()) continue;
                int y = yForValue(s.valueAt(col), max);
                int distance = Math.abs(mouseY - y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = r.index();
                }
            }
            // The 40px limit clears the hover when no line is near; on equal distances the earlier
            // run in rank order wins.
            hoverRun = bestDistance <= 40 ? nearest : -1;
            if (hoverRun >= 0) {
                tipText = "<html>" + runTooltip(adjustedRun(hoverRun), runs.rankOf(hoverRun), showAge) + "</html>";
                tipX = mouseX + 14;
                tipY = mouseY + 14;
            } else {
                tipText = null;
            }
            return;
        }
        hoverRun = -1;
        tipText = null;
    }

    private static String runTooltip(RankedOutcome run, int percentile, boolean withAge) {
        String title = "Percentile " + percentile;
        if (run.ranOut()) {
            String detail = "Ran out of money \u2014 " + run.depletionYear() + (withAge ? ", age " + run.depletionAge() : "");
            return title + "<br>" + detail;
        }
        // UK grouping with a pound sign, rounded to whole units; 1234567.6 shows as £1,234,568.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.UK);
        String income = "\u00a3" + nf.format(Math.round(run.totalIncome()));
        String finalWorth = "\u00a3" + nf.format(Math.round(run.finalNetWorth()));
        return title + "<br><table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">" + UiTheme.tableRow("Total income", income)
                + UiTheme.tableRow("Final net worth", finalWorth) + "</table>";
    }

    /** Draws one run, starting at today when a current-year value exists; years from fromYear on are faded. */
    private void drawRun(Graphics2D g, Series s, double max) {
        double today = currentYearValue(s.rows);
        // When a current-year value exists, an extra first point at today's position within the
        // first slot leads into the yearly points.
        int lead = Double.isNaN(today) ? 0 : 1;
        int n = s.size() + lead;
        int[] xs = new int[n];
        int[] ys = new int[n];
        if (lead == 1) {
            xs[0] = currentYearX();
            ys[0] = yForValue(today, max);
        }
        for (int i = lead; i < n; i++) {
            xs[i] = xForIndexOffset(i - lead);
            ys[i] = yForValue(s.valueAt(i - lead), max);
        }
        // The search starts after the lead point, so the today point never starts the fade;
        // fadeStart equal to n means nothing is faded.
        int fadeStart = n;
        for (int i = lead; i < n; i++) {
            if (s.yearAt(i - lead) >= fromYear) {
                fadeStart = i;
                break;
            }
        }
        if (fadeStart >= n) {
            g.drawPolyline(xs, ys, n);
            return;
        }
        if (fadeStart > 0) {
            g.drawPolyline(xs, ys, fadeStart);
        }
        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25F));
        // The faded part starts one point early so the segment joining the last solid point to the
        // first faded one is drawn faded; with n = 6 and fadeStart 3, points 0..2 are solid and
        // 2..5 faded.
        int from = Math.max(0, fadeStart - 1);
        g.drawPolyline(Arrays.copyOfRange(xs, from, n), Arrays.copyOfRange(ys, from, n), n - from);
        g.setComposite(composite);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // An empty run set paints only the background; later code reads runs.get(0) and relies on
        // this return.
        if (runs.size() == 0) {
            return;
        }
        // A copy of the Graphics is used so hints, composites and fonts set here do not leak to
        // other painting; it is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = getWidth();
        int height = getHeight();
        double[] bands = bandValues();
        // The same bands drive grid lines, line scaling and the clipped check below.
        double axisMax = bands[0];
        double step = bands[1];
        if (rangeHighlight != null) {
            List<com.zalreren.cashure.YearProjection> rows = runs.get(0).years();
            int firstAge = rows.get(0).age;
            int size = rows.size();
            // Converts ages to year indices relative to the first row's age and clamps them to
            // 0..size; for example a first age of 60 with range 65..75 gives indices 5 and 15.
            int startIdx = Math.max(0, Math.min(rangeHighlight.lowerAge - firstAge, size));
            int endIdx = Math.max(0, Math.min(rangeHighlight.upperAge - firstAge, size));
            int x1 = xForIndex(startIdx);
            int x2 = xForIndex(endIdx);
            // The span between the two ages is shaded with the lower rate and the part after it
            // with the upper rate; a rate of exactly 100 is left unshaded.
            if (x2 > x1 && rangeHighlight.lowerPercent != 100.0) {
                g.setColor(ChartUtils.shadeColor(rangeHighlight.lowerPercent));
                g.fillRect(x1, plotTop(), x2 - x1, ChartUtils.shadeHeight);
            }
            if (plotRight() > x2 && rangeHighlight.upperPercent != 100.0) {
                g.setColor(ChartUtils.shadeColor(rangeHighlight.upperPercent));
                g.fillRect(x2, plotTop(), plotRight() - x2, ChartUtils.shadeHeight);
            }
        } else if (overlay != null) {
            ChartPainter.shadeOverlayColumns(g, overlay, plotLeft(), plotTop(),
                    (double) Math.max(1, plotRight() - plotLeft()) / Math.max(1, runCount()), runCount());
        }
        g.setFont(Theme.font(0, 11));
        FontMetrics fm = g.getFontMetrics();
        boolean decimals = ChartUtils.needsDecimals(step, 0, (int) Math.round(axisMax / step));
        // The 0.01 allowance lets the top grid line survive floating-point drift from repeatedly
        // adding the step.
        for (double v = 0.0; v <= axisMax + 0.01; v += step) {
            int y = yForValue(v, axisMax);
            g.setColor(UiTheme.gridLineColor);
            g.drawLine(plotLeft(), y, plotRight(), y);
            String label = ChartUtils.formatAxisValue(v, decimals);
            g.setColor(UiTheme.textColor);
            g.drawString(label, plotLeft() - fm.stringWidth(label) - 6, y + fm.getAscent() / 2);
        }
        g.setColor(UiTheme.axisLineColor);
        g.drawLine(plotLeft(), plotTop(), plotLeft(), plotBottom());
        g.drawLine(plotLeft(), plotBottom(), plotRight(), plotBottom());

        // Percentile track to the right of the plot.
        int band = runs.medianRank();
        g.setColor(lineColor);
        int trackX = plotRight() + 30 + 1;
        g.fillRect(trackX, plotTop(), 4, plotBottom() - plotTop());
        // Highlights the track from percentile 1 up to the median rank when runs reports a
        // positive median rank.
        if (band > 0) {
            int top = yForPercentile(band);
            int bottom = yForPercentile(1);
            g.setColor(highlightColor);
            g.fillRect(trackX, top, 4, bottom - top);
        }
        g.setFont(Theme.font(0, 10));
        for (int pct : PagingUtil.pageSteps(plotBottom() - plotTop(), g.getFontMetrics())) {
            int y = yForPercentile(pct);
            g.setColor(UiTheme.textColor);
            g.drawString(String.valueOf(pct), plotRight() + 30 + 12, y + 4);
        }
        // The lock icon is centred above the percentile labels, using the width of "100" as the
        // widest label.
        cursorHelper.paintLockIcon(g, plotRight() + 30 + 12 + g.getFontMetrics().stringWidth("100") / 2, plotTop(), g.getFontMetrics());

        // X-axis labels.
        int count = runCount();
        List<com.zalreren.cashure.YearProjection> rows = runs.get(0).years();
        g.setFont(Theme.font(0, 10));
        FontMetrics labelFm = g.getFontMetrics();
        double slot = (double) Math.max(1, plotRight() - plotLeft()) / count;
        List<com.zalreren.cashure.YearProjection> shown = displayRows(selectedIndex);
        Composite composite = g.getComposite();
        if (hasOwners) {
            String[] owners = firstTwoOwners(rows);
            ChartPainter.paintOwnerPairFull(g, owners[0], owners[1], rows,
                    i -> ownerRowAt(shown, i, owners[0]), i -> ownerRowAt(shown, i, owners[1]),
                    UiTheme.textColor, false, fromYear,
                    i -> highlightYears != null && rows.get(i).year >= highlightYears[0],
                    i -> highlightYears != null && highlightYears.length > 1 && rows.get(i).year >= highlightYears[1],
                    plotLeft(), plotTop(), plotBottom() - plotTop(), slot, count, composite, 0.4F);
        }
        boolean[] visible = ChartUtils.visibleTickLabels(count, slot,
                i -> labelFm.stringWidth(String.valueOf(showAge ? rows.get(i).age : rows.get(i).year)),
                i -> String.valueOf(showAge ? rows.get(i).age : rows.get(i).year).length(), false);
        // Plain year or age labels are drawn only when the owner layout is off, skipping labels
        // that visibleTickLabels marks as hidden to avoid overlap.
        for (int i = 0; !hasOwners && i < count; i++) {
            if (visible[i]) {
                int cx = plotLeft() + (int) (slot * i + slot / 2.0);
                String label = String.valueOf(showAge ? rows.get(i).age : rows.get(i).year);
                com.zalreren.cashure.YearProjection row = i < shown.size() ? shown.get(i) : null;
                // Label colour shows the displayed row's state: ran out of money, then an event,
                // otherwise normal text; years from fromYear on are drawn at 40% opacity.
                g.setColor(row == null ? UiTheme.textColor
                        : row.ranOutOfMoney ? UiTheme.axisColor
                        : row.hasEvent() ? UiTheme.changeLabelColor : UiTheme.textColor);
                g.setComposite(row != null && row.year >= fromYear
                        ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4F) : composite);
                ChartPainter.drawYearLabel(g, label, cx, plotBottom() + labelFm.getAscent() + 7,
                        row != null && row.isBelowTarget());
            }
        }
        g.setComposite(composite);
        if (showAge) {
            ChartPainter.drawCaption(g, caption, UiTheme.textColor, labelFm, plotLeft(), plotBottom() + labelFm.getAscent() + 7);
        }

        // Run lines: others, then the hovered run, then the selected run on top.
        Graphics2D plot = (Graphics2D) g.create();
        // Lines are clipped to the plot rectangle so values above a locked y-axis maximum do not
        // spill into labels or margins.
        plot.clipRect(plotLeft(), plotTop(), plotRight() - plotLeft(), plotBottom() - plotTop());
        for (RankedOutcome run : runs.byRankList()) {
            if (run.index() == selectedIndex) {
                continue;
            }
            plot.setColor(run.ranOut() ? UiTheme.axisColor : lineColor);
            plot.setStroke(new BasicStroke(0.8F));
            drawRun(plot, seriesFor(run.index()), axisMax);
        }
        if (hoverRun >= 0 && hoverRun != selectedIndex) {
            plot.setColor(adjustedRun(hoverRun).ranOut() ? UiTheme.axisColor : hoverColor);
            plot.setStroke(new BasicStroke(2.2F));
            drawRun(plot, seriesFor(hoverRun), axisMax);
        }
        RankedOutcome selected = adjustedRun(selectedIndex);
        plot.setColor(UiTheme.selectedLineColor);
        plot.setStroke(new BasicStroke(3.0F));
        drawRun(plot, seriesFor(selectedIndex), axisMax);
        plot.dispose();

        if (rangeHighlight == null && overlay != null) {
            ChartPainter.drawOverlay(g, overlay, plotLeft(), plotTop(), plotBottom() - plotTop(), slot, count, overlayProgress);
        }
        // Break marks appear only when the lock holds the axis below the peak of the selected and
        // lower runs, with a small tolerance for rounding.
        boolean clipped = yAxisLock.isLocked() && peakOfOthers() > axisMax + 1e-06;
        yAxisLock.paintLockIcon(g, plotLeft(), plotTop(), fm, clipped);
        if (clipped) {
            yAxisLock.paintBreakMarks(g, plotLeft(), plotRight(), plotTop(), true);
        }

        // Percentile marker and its label.
        int markerY = yForPercentile(selectedPercentile());
        int markerX = markerX();
        g.setColor(UiTheme.selectedLineColor);
        PercentileSlider.drawMarker(g, markerX, markerY);
        g.setFont(Theme.font(1, 11));
        // The caption starts right of the percentile labels but no closer than 10px to the right
        // edge.
        int labelX = Math.min(width - 10, plotRight() + 30 + 34);
        g.setColor(selected.ranOut() ? UiTheme.failureTextColor : UiTheme.labelTextColor);
        String runLabel = runs.yearRangeOf(selectedIndex);
        FontMetrics boldFm = g.getFontMetrics();
        // A run that ran out of money gets a multi-line block with its percentile, year range,
        // depletion year and age, and an income warning; otherwise the percentile and optional
        // year range are drawn as two lines beside the marker.
        if (selected.ranOut()) {
            List<String> lines = new ArrayList<>();
            lines.add("Percentile " + selectedPercentile());
            if (runLabel != null) {
                lines.add(runLabel);
            }
            lines.add(selected.depletionYear() + (showAge ? ", age " + selected.depletionAge() : ""));
            lines.add("Income not met");
            PercentileSlider.drawTooltipLines(g, labelX, markerY - 1, height - 1, lines);
        } else {
            g.drawString("Percentile " + selectedPercentile(), labelX, markerY + 4);
            if (runLabel != null) {
                g.drawString(runLabel, labelX, markerY + 4 + boldFm.getHeight() + 2);
            }
        }
        if (tipText != null) {
            paintBubble(g, tipText, tipX, tipY, width, height, tipFaded);
        }
        g.dispose();
    }
}
