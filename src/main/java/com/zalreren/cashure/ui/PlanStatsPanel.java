/*
 * Shows a panel of rated statistic tiles for one projected run of a plan, grouped under
 * Performance and Headwinds, with an optional strip per tile placing that run among all Monte
 * Carlo runs. setRuns receives the year rows and derives a key from them. It then reuses cached
 * statistics, schedules a debounced background computation, or defers the work until the panel is
 * showing. The SwingWorker hands its result back on the event thread, where refreshSummary turns
 * it into tile text through applyRating. lastKey, shownKey, loading, refreshPending,
 * waitingForShow and requestCounter are shared by these steps so that stale or cancelled results
 * are dropped. Each MetricTile paints its own figure and verdict and opens a modeless dialog of
 * explanations from its info badge, while MetricGroup arranges the tiles to suit the available
 * width.
 */
package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;
import java.util.function.DoubleToIntFunction;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.Inheritance;
import com.zalreren.cashure.YearProjection;

final class PlanStatsPanel extends JPanel implements InsightsPanel.SizedContent {
    /**
     * Integer format for the UK locale: it groups thousands with commas and prints no decimals.
     */
    private static final NumberFormat moneyFormat = NumberFormat.getIntegerInstance(Locale.UK);

    /**
     * Verdict bands shared by every tile. NONE means the figure could not be rated; it maps to
     * empty verdict text and the secondary text colour.
     */
    private enum Rating { GOOD, FAIR, POOR, NONE }

    /**
     * Percentile slider over the Monte Carlo runs, or null for a single plan. Null switches off
     * the distribution strips and selects the single-run computation path.
     */
    private final PercentileSlider run;
    private final JLabel summaryLabel = new JLabel(" ");
    /**
     * The last three constructor arguments are sample texts that only computeWidth reads, so a
     * tile keeps a steady width while its live figures change.
     */
    private final MetricTile taxTile = new MetricTile(
            "Tax", "00.0%", "effective rate", "\u00a3000k in total");
    private final MetricTile chargesTile = new MetricTile(
            "Charges", "0.00%", "a year", "\u00a3000k in total");
    private final MetricTile inflationTile = new MetricTile(
            "Inflation", "\u00a30.0m lost", "\u00b7 00% of balance", "0.0% a year on average");
    private final MetricTile growthTile = new MetricTile(
            "Portfolio growth", "+00.0%*", "a year after inflation", "00.0% before inflation");
    private final MetricTile ratioTile = new MetricTile(
            "Return for risk", "0.00", "\u00b7 good", "Volatility 00.0% a year");
    private final MetricTile swingTile = new MetricTile(
            "Up vs down years", "Gains 0.0\u00d7", "the losses", "00 up, 00 down");
    private final MetricTile incomeTile = new MetricTile(
            "Income target", "000%", "of target met", "\u00a3000k a year");
    private final LoadingSpinner spinner = new LoadingSpinner();
    /**
     * Both are created in buildLayout during construction, so they are non-null afterwards.
     */
    private MetricGroup groupsPanel;
    private PercentileStrip strip;
    /**
     * Year rows with each row's nominalRow substituted where one exists. It stays null until
     * setRuns gets a non-empty list, and refreshLayout keeps the panel hidden while it is null.
     */
    private List<YearProjection> runAmounts;
    private int runIndex;
    /**
     * Label for the plan's final row. It only takes part in the summary key, so a change to it
     * forces the tiles to be rebuilt.
     */
    private String endNote = "the end of the plan";
    /**
     * lastKey is the key of the latest input given to setRuns. shownKey is the key whose
     * statistics were last started or served from the cache.
     */
    private String lastKey = "";
    private String shownKey = "";
    /**
     * Statistics for the single run when there is no slider. The worker sets it, and it is cleared
     * whenever the single-run input changes.
     */
    private Inheritance.InheritanceStats fallbackRating;
    /**
     * Statistics for every Monte Carlo run; currentRating picks one entry from it by the slider's
     * run index.
     */
    private Inheritance.InheritanceRule stats;
    /**
     * loading means a worker is running for shownKey. refreshPending means the debounce timer is
     * about to start one. waitingForShow means a computation is owed but held back until the panel
     * is showing.
     */
    private boolean loading;
    private boolean refreshPending;
    private boolean waitingForShow;
    /**
     * Bumped for every new input and every worker start. A worker's done() uses its result only if
     * the id it captured still equals this counter.
     */
    private int requestCounter;
    private javax.swing.SwingWorker<Object, Void> statsWorker;
    /**
     * Single-shot 250 ms timer, so a burst of setRuns calls ends in one computation once the calls
     * stop.
     */
    private final Timer debounceTimer;
    /**
     * Last key rendered by refreshSummary; when a call produces the same key, rebuilding the tiles
     * is skipped.
     */
    private String summaryKey = "";

    /**
     * The plan object fingerprinted last and its key, so repeated calls for the same object skip
     * the loop over every run.
     */
    private com.zalreren.cashure.ScenarioRanking lastPlan;
    private String lastPlanKey = "";

    // Cheap fingerprint of a Monte Carlo result; the last one is remembered so it is only worked out once.
    private String planKey(com.zalreren.cashure.ScenarioRanking plan) {
        // Identity comparison: the same object gets its stored key back without walking the runs
        // again.
        if (plan == lastPlan) return lastPlanKey;
        long fingerprint = 17;
        // Folds each run's index, whether it ran out, its length, and the net worth of its last
        // and middle rows into a 31-multiplier rolling hash. Sampling two rows keeps the cost per
        // run constant, whatever the plan's length.
        for (com.zalreren.cashure.RankedOutcome o : plan.byRankList()) {
            List<com.zalreren.cashure.YearProjection> s = o.years();
            fingerprint = fingerprint * 31 + o.index();
            fingerprint = fingerprint * 31 + (o.ranOut() ? 1 : 0);
            if (s != null && !s.isEmpty()) {
                com.zalreren.cashure.YearProjection last = s.get(s.size() - 1);
                com.zalreren.cashure.YearProjection middle = s.get(s.size() / 2);
                fingerprint = fingerprint * 31 + s.size();
                // Reads the nominal row when one exists, as setRuns does, so the fingerprint
                // tracks the same figures the statistics use.
                fingerprint = fingerprint * 31 + Double.hashCode(
                        (last.nominalRow != null ? last.nominalRow : last).netWorth);
                fingerprint = fingerprint * 31 + Double.hashCode(
                        (middle.nominalRow != null ? middle.nominalRow : middle).netWorth);
            }
        }
        lastPlan = plan;
        // The run count comes first, so plans of different sizes get different keys; for example,
        // 1000 runs give a key starting "1000:".
        lastPlanKey = plan.size() + ":" + Long.toHexString(fingerprint);
        return lastPlanKey;
    }

    // Small least-recently-used cache of computed statistics, keyed by plan fingerprint and run.
    private static final java.util.Map<String, Inheritance.InheritanceRule> statsCache =
            new java.util.LinkedHashMap<>(8, 0.75f, true) {
                @Override protected boolean removeEldestEntry(
                        java.util.Map.Entry<String, Inheritance.InheritanceRule> e) {
                    return size() > 6;
                }
            };

    PlanStatsPanel(PercentileSlider run) {
        super(new GridBagLayout());
        this.run = run;
        // Strips need every run's figures, so tiles draw them only when a slider exists.
        for (MetricTile tile : tiles()) tile.setInStats(run != null);
        setOpaque(false);
        setBorder(new EmptyBorder(6, 10, 10, 10));
        // Each restart pushes the computation back another 250 ms. Repeats are off, so each quiet
        // period fires once.
        debounceTimer = new Timer(250, e -> startStatsWorker());
        debounceTimer.setRepeats(false);
        // Computation is skipped while the panel is hidden. When it becomes showing and work was
        // deferred, the work is queued through the debounce timer rather than run at once.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                    && isShowing() && waitingForShow) {
                waitingForShow = false;
                refreshPending = true;
                debounceTimer.restart();
            }
        });
        buildLayout();
        // The legend appears only with a slider and HIGH detail, matching the condition
        // MetricTile.showsStrip uses for the strips it explains.
        strip.setVisible(run != null && DetailLevel.isAtLeast(DetailLevel.HIGH));
        // Hidden until setRuns supplies rows.
        setVisible(false);
        // Registers refreshLayout against this panel so that detail-level changes reapply
        // visibility.
        DetailLevel.addWeakListener(this, PlanStatsPanel::refreshLayout);
    }

    /**
     * Reapplies detail-level visibility. The panel needs rows and at least MEDIUM detail, while
     * the up/down tile and the legend need HIGH. Tiles are invalidated because their preferred
     * height depends on whether strips are shown.
     */
    private void refreshLayout() {
        setVisible(runAmounts != null && DetailLevel.isAtLeast(DetailLevel.MEDIUM));
        swingTile.setVisible(DetailLevel.isAtLeast(DetailLevel.HIGH));
        strip.setVisible(run != null && DetailLevel.isAtLeast(DetailLevel.HIGH));
        for (MetricTile tile : tiles()) tile.invalidate();
        if (groupsPanel != null) groupsPanel.invalidate();
        revalidate();
        repaint();
    }

    /**
     * Stacks the heading, the tile groups and the legend in one GridBag column, each row stretched
     * across the width and pinned to the top left. gridy is advanced after each add, so every
     * component gets its own row.
     */
    private void buildLayout() {
        GridBagConstraints cc = new GridBagConstraints();
        cc.gridx = 0; cc.gridy = 0; cc.weightx = 1;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.anchor = GridBagConstraints.NORTHWEST;

        JLabel summaryTitle = new JLabel("Plan statistics");
        summaryTitle.setFont(Theme.font(Font.BOLD, 13));
        summaryTitle.setForeground(Theme.primaryText);
        summaryLabel.setFont(Theme.font(Font.PLAIN, 11));
        summaryLabel.setForeground(Theme.secondaryText);
        JPanel heading = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        heading.setOpaque(false);
        heading.setBorder(new EmptyBorder(0, 0, 6, 0));
        heading.add(summaryTitle);
        heading.add(Box.createHorizontalStrut(8));
        heading.add(summaryLabel);
        heading.add(Box.createHorizontalStrut(8));
        // The spinner sits after the summary text and is only visible while statistics are being
        // worked out.
        heading.add(spinner);
        add(heading, cc);
        cc.gridy++;

        groupsPanel = new MetricGroup();
        groupsPanel.addGroup("Performance",
                incomeTile, growthTile, ratioTile, swingTile);
        // Set after the tile is added to its group, so MetricGroup.layout leaves it out below HIGH
        // detail.
        swingTile.setVisible(DetailLevel.isAtLeast(DetailLevel.HIGH));
        groupsPanel.addGroup("Headwinds",
                inflationTile, taxTile, chargesTile);
        add(groupsPanel, cc);
        cc.gridy++;

        strip = new PercentileStrip();
        add(strip, cc);
        cc.gridy++;
    }

    @Override
    public int extraWidth() {
        return groupsPanel.groupWidth(0);
    }

    @Override
    public int contentWidth() {
        return groupsPanel.getWidth();
    }

    /**
     * A new array on each call; callers only loop over it, so the order has no effect.
     */
    private MetricTile[] tiles() {
        return new MetricTile[] { taxTile, chargesTile, inflationTile, growthTile,
                ratioTile, swingTile, incomeTile };
    }

    /**
     * Takes one run's year rows plus the index passed to the plan-end and statistics calls. Null
     * or empty input hides the panel and returns, leaving earlier keys and statistics as they
     * were, so passing the same rows again later counts as unchanged.
     */
    void setRuns(List<YearProjection> runs, int answer) {
        if (runs == null || runs.isEmpty()) {
            runAmounts = null;
            setVisible(false);
            return;
        }
        runIndex = answer;
        // Copies the rows, taking each row's nominal version where present, so later edits to the
        // caller's list do not reach runAmounts.
        List<YearProjection> nominal = new ArrayList<>(runs.size());
        for (YearProjection y : runs) nominal.add(y.nominalRow != null ? y.nominalRow : y);
        runAmounts = nominal;
        endNote = PensionStatusPanel.yearOrAgeLabel(runs.get(Inheritance.planEndRow(runs, answer)));
        setVisible(DetailLevel.isAtLeast(DetailLevel.MEDIUM));

        // Monte Carlo input is keyed by the plan fingerprint and the index. A single run is keyed
        // by the identities of its first and last rows, its length and the index. A list holding
        // the same row objects therefore gives the same key, while new objects with equal values
        // do not.
        com.zalreren.cashure.ScenarioRanking plan =
                run == null ? null : run.getDistribution();
        String key;
        if (plan != null) {
            key = "mc:" + planKey(plan) + ":" + answer;
        } else {
            Object first = nominal.get(0);
            Object lastRow = nominal.get(nominal.size() - 1);
            key = "one:" + System.identityHashCode(first) + ":"
                    + System.identityHashCode(lastRow) + ":" + nominal.size() + ":" + answer;
        }

        // Only a changed key starts over. The old worker is cancelled, loading is cleared, and
        // requestCounter is bumped so that any result still in flight is ignored in done().
        if (!key.equals(lastKey)) {
            lastKey = key;
            if (statsWorker != null) statsWorker.cancel(true);
            loading = false;
            requestCounter++;
            // Only Monte Carlo results are cached. A hit is shown at once and cancels any pending
            // or deferred computation.
            Inheritance.InheritanceRule cached = plan == null ? null : statsCache.get(key);
            if (cached != null) {
                stats = cached;
                shownKey = key;
                refreshPending = false;
                debounceTimer.stop();
                waitingForShow = false;
            } else if (isShowing()) {
                refreshPending = true;
                debounceTimer.restart();
            } else {
                waitingForShow = true;
            }
            // Drops the previous single-run rating, so the tiles show the placeholder instead of
            // stale figures until the new result arrives.
            if (plan == null) fallbackRating = null;
        }
        // Runs on every call, even when the key is unchanged, so the summary line follows slider
        // and state changes; its own key check keeps repeat calls cheap.
        refreshSummary();
    }

    /**
     * Called by the debounce timer. It snapshots lastKey, runAmounts, the plan and runIndex before
     * starting the worker, so the background thread works on fixed inputs even if setRuns changes
     * the fields meanwhile.
     */
    private void startStatsWorker() {
        // Still hidden when the timer fires: the work is deferred again until the panel is shown.
        if (!isShowing()) {
            refreshPending = false;
            waitingForShow = true;
            refreshSummary();
            return;
        }
        refreshPending = false;
        final String key = lastKey;
        final List<YearProjection> runs = runAmounts;
        if (runs == null) { refreshSummary(); return; }
        // The same key is already being computed, so no duplicate worker is started.
        if (key.equals(shownKey) && loading) { refreshSummary(); return; }
        shownKey = key;
        loading = true;
        // Captured so that done() can tell whether a newer request has replaced this one.
        final int requestId = ++requestCounter;
        final com.zalreren.cashure.ScenarioRanking plan =
                run == null ? null : run.getDistribution();
        final int index = runIndex;
        // Refreshed before the worker starts, so the spinner and placeholders appear straight
        // away.
        refreshSummary();
        if (statsWorker != null) statsWorker.cancel(true);
        statsWorker = new javax.swing.SwingWorker<Object, Void>() {
            // Runs off the event thread. The Monte Carlo path gets this worker's isCancelled so it
            // can stop early, and the single-run path computes from the snapshot rows.
            @Override protected Object doInBackground() {
                return plan != null
                        ? Inheritance.compute(plan, index, this::isCancelled)
                        : Inheritance.compute(runs, index, true, Inheritance.statsFor(runs, index));
            }
            @Override protected void done() {
                // Results from a superseded request or a cancelled worker are dropped, and loading
                // is left for the newer request to manage.
                if (requestId != requestCounter || isCancelled()) return;
                loading = false;
                // get() rethrows a failure inside the computation; any exception clears the
                // affected statistics, so the tiles show placeholders instead of old figures.
                try {
                    Object result = get();
                    if (plan != null) {
                        stats = (Inheritance.InheritanceRule) result;
                        // A result is cached under the snapshot key, not lastKey, so it is stored
                        // against the input it was computed from.
                        if (stats != null) statsCache.put(key, stats);
                    } else {
                        fallbackRating = (Inheritance.InheritanceStats) result;
                    }
                } catch (Exception e) {
                    if (plan != null) stats = null; else fallbackRating = null;
                }
                refreshSummary();
            }
        };
        statsWorker.execute();
    }

    /**
     * Rounds to whole pounds before formatting: 12345.6 gives 12346, shown as £12,346.
     */
    private static String formatMoney(double v) {
        return "\u00a3" + moneyFormat.format(Math.round(v));
    }

    /**
     * One decimal of a fraction: 0.1234 gives "12.3%".
     */
    private static String formatPercent1(double v) {
        return String.format(Locale.UK, "%.1f%%", v * 100);
    }

    /**
     * Math.round rounds halves upwards: 0.155 gives round(15.5) = 16, shown as "16%", while -0.155
     * gives -15, shown as "-15%".
     */
    private static String formatPercent0(double v) {
        return Math.round(v * 100) + "%";
    }

    /**
     * Endings 11 to 13 take "th" whatever the last digit: 1 gives "1st", 12 gives "12th", 22 gives
     * "22nd", and 113 gives "113th".
     */
    private static String ordinal(int n) {
        int m100 = n % 100;
        String suffix;
        if (m100 >= 11 && m100 <= 13) suffix = "th";
        else switch (n % 10) {
            case 1 -> suffix = "st";
            case 2 -> suffix = "nd";
            case 3 -> suffix = "rd";
            default -> suffix = "th";
        }
        return n + suffix;
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /**
     * A NaN passes through unchanged, because both Math.min and Math.max return NaN for it.
     */
    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * Without a slider, the single-run rating is returned. With one, the entry of stats.results()
     * at the slider's run index is returned; the result is null while nothing is computed or when
     * the index is out of range.
     */
    private Inheritance.InheritanceStats currentRating() {
        if (run == null) return fallbackRating;
        if (stats == null) return null;
        int idx = run.getValueAtPercentile();
        return idx >= 0 && idx < stats.results().length ? stats.results()[idx] : null;
    }

    /**
     * Rebuilds the heading and every tile from the current rating. The key joins the percentile,
     * the busy state, the identities of the rating and the statistics, endNote and the theme mode.
     * An unchanged key returns early, and a theme switch alone still forces new colours.
     */
    private void refreshSummary() {
        Inheritance.InheritanceStats rating = currentRating();
        Integer pct = run == null ? null : run.getPercentile();
        // A pending debounce counts as working, so the spinner shows during the quiet period
        // before the worker starts.
        boolean working = loading || refreshPending;
        String key = pct + "|" + working + "|" + System.identityHashCode(rating) + "|"
                + System.identityHashCode(stats) + "|"
                + endNote + "|" + com.zalreren.cashure.Theme.getMode();
        if (key.equals(summaryKey)) return;
        summaryKey = key;
        spinner.setActive(working);
        String scope = "in today's money";
        // A single plan, a slider with a percentile (such as "This run: 25th percentile, in
        // today's money"), or a slider with no percentile yet.
        summaryLabel.setText(run == null ? "This plan, " + scope
                : pct != null ? "This run: " + ordinal(pct) + " percentile, " + scope
                : scope);
        // With no rating, every tile returns to the ellipsis placeholder with no explanations,
        // which also hides any open dialog.
        if (rating == null) {
            for (MetricTile tile : tiles()) tile.clearValue();
        } else {
            applyRating(rating);
        }
        revalidate();
        repaint();
    }

    /**
     * NONE always yields empty text, whatever labels are passed.
     */
    private static String textFor(Rating rating, String good, String fair, String poor) {
        return switch (rating) {
            case GOOD -> good;
            case FAIR -> fair;
            case POOR -> poor;
            case NONE -> "";
        };
    }

    /**
     * Fills all seven tiles from one run's statistics. Each tile has a rated branch and a fallback
     * for when its figure is not finite. Explanations use a "Heading:: body" form that buildHtml
     * splits. Distributions are attached at the end because update() clears them.
     */
    private void applyRating(Inheritance.InheritanceStats rating) {
        // For example, a rate of 0.18 shows "18.0%" and is rated FAIR, "Moderate".
        if (isFinite(rating.taxRate())) {
            double r = rating.taxRate();
            Rating rt = taxRating(r);
            taxTile.update(formatPercent1(r), "effective rate",
                    SummaryCard.formatPounds(rating.taxPaid()) + " in total",
                    rt, textFor(rt, "Efficient", "Moderate", "High"),
                    "What it shows:: The share of your income that went in tax over the plan: "
                            + formatMoney(rating.taxPaid())
                            + " of income tax, capital gains tax and tax on interest, which is "
                            + formatPercent1(r)
                            + " of your income before tax. Stamp duty is not included.",
                    "How it is rated:: Under " + formatPercent0(0.15)
                            + " is efficient, " + formatPercent0(0.15) + " to "
                            + formatPercent0(0.25) + " moderate and above "
                            + formatPercent0(0.25) + " high. Lower is better.");
        } else {
            // An en dash stands in for the rate, but the total paid is still shown.
            taxTile.update("\u2013", "",
                    SummaryCard.formatPounds(rating.taxPaid()) + " in total",
                    Rating.NONE, "",
                    "What it shows:: The share of your income that went in tax over the plan. "
                            + "There was no income to tax, so there is no rate to show.");
        }
        if (isFinite(rating.chargesRate())) {
            double r = rating.chargesRate();
            Rating rt = chargesRating(r);
            // Charges use two decimals because they are small: 0.0075 shows "0.75%", FAIR.
            chargesTile.update(String.format(Locale.UK, "%.2f%%", r * 100), "a year",
                    SummaryCard.formatPounds(rating.chargesPaid()) + " in total",
                    rt, textFor(rt, "Low", "Moderate", "High"),
                    "What it shows:: What your pension, ISA and GIA providers charged over the plan: "
                            + formatMoney(rating.chargesPaid()) + " in total, or about "
                            + String.format(Locale.UK, "%.2f", r * 100)
                            + "% of the portfolio each year.",
                    "How it is rated:: Under "
                            + String.format(Locale.UK, "%.1f", 0.5)
                            + "% a year is low, "
                            + String.format(Locale.UK, "%.1f", 0.5) + "% to "
                            + String.format(Locale.UK, "%.1f", 1.0)
                            + "% moderate and above that high. Lower is better.");
        } else {
            chargesTile.update("\u2013", "",
                    SummaryCard.formatPounds(rating.chargesPaid()) + " in total",
                    Rating.NONE, "",
                    "What it shows:: What your pension, ISA and GIA providers charged over the "
                            + "plan. There were no charges to measure, so there is no rate to show.");
        }
        // The balance share is optional: without it, the status line and the sentence about the
        // average balance are left out.
        if (isFinite(rating.inflationRate())) {
            double ir = rating.inflationRate();
            Rating rt = inflationRating(ir);
            double share = rating.balanceShare();
            inflationTile.update(SummaryCard.formatPounds(rating.inflationLost()) + " lost",
                    isFinite(share) ? "\u00b7 " + formatPercent0(share) + " of balance" : "",
                    formatPercent1(ir) + " a year on average",
                    rt, textFor(rt, "Modest", "Significant", "Heavy"),
                    "What it shows:: How much buying power the portfolio lost to rising prices: "
                            + formatMoney(rating.inflationLost()) + " over the plan"
                            + (isFinite(share) ? ", " + formatPercent0(share)
                            + " of the portfolio's average balance" : "")
                            + ", or on average " + formatPercent1(ir)
                            + " of its value each year. That is close to the run's own rate "
                            + "of inflation.",
                    "How it is rated:: Under " + formatPercent0(0.03)
                            + " a year is modest, " + formatPercent0(0.03) + " to "
                            + formatPercent0(0.06) + " significant and above that heavy. You "
                            + "cannot control inflation, so this shows how hard the run was on you, "
                            + "not how well you planned.");
        } else {
            inflationTile.update(SummaryCard.formatPounds(rating.inflationLost()) + " lost", "",
                    "", Rating.NONE, "",
                    "What it shows:: How much buying power the portfolio lost to rising prices. "
                            + "There was no portfolio to measure it on, so there is no rate to show.");
        }
        // realGrowth is money-weighted nominal growth deflated by the run's inflation growth, and
        // realAverage does the same with plain averages. orderEffect adds the money effects of
        // return order and inflation order, and is NaN unless both are finite.
        double realGrowth = realGrowth(rating);
        double nominalGrowth = rating.nominalGrowth();
        double returnGap = returnGap(rating);
        double realAverage = realReturn(rating.nominalAverage(), rating.inflationAverage());
        double orderEffect = isFinite(rating.returnOrderEffect())
                && isFinite(rating.inflationOrderEffect())
                ? rating.returnOrderEffect() + rating.inflationOrderEffect() : Double.NaN;
        // The run counts as depleted only if the money ran out at least half a year before the
        // plan ended: depletionYear 18 against planYears 25 gives 18 < 24.5, so the span reads
        // "the first 18 years of the plan".
        boolean depleted = isFinite(rating.depletionYear()) && isFinite(rating.planYears())
                && rating.depletionYear() < rating.planYears() - 0.5;
        String span = depleted
                ? "the first " + Math.round(rating.depletionYear())
                        + " years of the plan, up to when the money ran out"
                : "the whole plan";
        String depletionNote = "The money ran out:: Only the years up to that point are "
                + "measured, and the tile is red whatever the figure.";
        // Preferred branch: it needs both money-weighted real and nominal growth.
        if (isFinite(realGrowth) && isFinite(nominalGrowth)) {
            double needed = rating.requiredGrowth();
            boolean hasNeed = isFinite(needed);
            double above = realGrowth - needed;
            // Depletion forces POOR. With a required rate, the rating uses the margin above it:
            // real 0.035 against needed 0.02 gives 0.015, GOOD. Without one, it uses absolute real
            // growth.
            Rating rt = depleted ? Rating.POOR
                    : hasNeed ? gapRating(above) : growthRating(realGrowth);
            List<String> lines = new ArrayList<>();
            lines.add("What it shows:: How fast your investments grew each year, after charges "
                    + "and after inflation (\"real\" growth). It covers pensions, savings, gilts, "
                    + "bonds, ISAs and GIAs, but not property. It is the one steady yearly rate "
                    + "that would leave the portfolio where this run actually ended up, allowing "
                    + "for when money went in and out. Before inflation the same rate is "
                    + formatPercent1(nominalGrowth) + " a year (\"nominal\"). Measured over "
                    + span + (depleted ? " (marked *)" : "") + ".");
            if (hasNeed) lines.add("What the plan needs:: To last to the end, your plan needs "
                    + "about " + formatPercent1(needed) + " real growth a year: the rate at "
                    + "which your planned withdrawals would use up the starting portfolio "
                    + "exactly at the end. This run's growth was "
                    + String.format(Locale.UK, "%.2f", Math.abs(above) * 100)
                    + " points a year " + (above >= 0 ? "above" : "below") + " that.");
            if (depleted) lines.add(depletionNote);
            // returnGap is money-weighted real growth minus the real growth of the plain averages;
            // a negative gap means the order of returns and withdrawals cost growth.
            if (isFinite(realAverage) && isFinite(returnGap)) {
                lines.add("Order of returns:: The plain average of the yearly real returns "
                        + "was " + pctOrNa(realAverage) + ". This figure is "
                        + String.format(Locale.UK, "%.2f",
                        Math.abs(returnGap) * 100) + " points a year "
                        + (returnGap < 0 ? "lower" : "higher")
                        + (returnGap < 0 ? ", because of the order the returns came in and "
                        + "when you drew money: losses early on, when the pot is large, hurt most."
                        : ", because the order of returns and your withdrawals worked in your "
                        + "favour: gains came when the pot was large."));
            }
            if (isFinite(orderEffect)) {
                lines.add("Effect in money:: Compared with the same plan at steady average "
                        + "rates, the order in which returns and price rises came "
                        + (orderEffect >= 0 ? "added " : "cost ")
                        + formatMoney(Math.abs(orderEffect))
                        + " by the end of " + span
                        + " (order of returns " + signedMoneyOrNa(rating.returnOrderEffect())
                        + ", order of inflation "
                        + signedMoneyOrNa(rating.inflationOrderEffect()) + ", in today's money)."
                        + (Math.abs(rating.inflationOrderEffect()) < 1
                        ? " Inflation shows nothing here because it rose at a steady rate each "
                        + "year in this run, so its order made no difference. Inflation itself "
                        + "still lowered the real growth above." : "")
                        + " This is an estimate, found by replaying the run's own balances "
                        + "and cash flows.");
            }
            lines.add("How it is rated:: " + (hasNeed
                    ? "Good if at least " + String.format(Locale.UK, "%.0f", 1.0)
                            + " point a year above what the plan needs, fair if level with "
                            + "it or above, weak if below."
                    : "Good at " + formatPercent0(0.02) + " real or more, fair at "
                            + formatPercent0(0) + " or more, weak below that.")
                    + (depleted ? " Weak if the money ran out." : ""));
            // The sign is added by hand in front of the absolute value, so -0.012 shows "-1.2%";
            // an asterisk marks a depleted run.
            growthTile.update(
                    (realGrowth >= 0 ? "+" : "-") + formatPercent1(Math.abs(realGrowth))
                            + (depleted ? "*" : ""),
                    "a year after inflation",
                    formatPercent1(nominalGrowth) + " before inflation",
                    rt, textFor(rt, "Good", "Fair", "Weak"),
                    lines.toArray(new String[0]));
        } else if (isFinite(rating.simpleNominal()) && isFinite(rating.simpleReal())) {
            double g = rating.simpleNominal();
            double r = rating.simpleReal();
            Rating rt = growthRating(r);
            growthTile.update((r >= 0 ? "+" : "-") + formatPercent1(Math.abs(r)),
                    "a year after inflation",
                    formatPercent1(g) + " before inflation",
                    rt, textFor(rt, "Good", "Fair", "Weak"),
                    "What it shows:: The average yearly growth of your investments (pensions, "
                            + "savings, gilts, bonds, ISAs and GIAs, but not property), after "
                            + "charges: " + formatPercent1(Math.abs(r)) + " a year "
                            + (r >= 0 ? "above" : "below") + " inflation (\"real\" growth), or "
                            + formatPercent1(g) + " a year before inflation (\"nominal\"). "
                            + "There were too few years to work out a more precise figure, so "
                            + "this is the plain average.",
                    "How it is rated:: Good at " + formatPercent0(0.02) + " real or more, "
                            + "fair at " + formatPercent0(0) + " or more, weak below that.");
        } else {
            growthTile.update("n/a", "", "", Rating.NONE, "",
                    "What it shows:: How fast your investments grew each year. There were too "
                            + "few years to measure it.");
        }
        // The ratio uses the same growth fallback as the strip built later, so the tile and its
        // strip agree.
        double ratio = riskRatio(rating);
        if (isFinite(ratio)) {
            double vol = rating.volatility();
            double growth = realGrowthOrFallback(rating);
            // Depletion forces POOR whatever the ratio.
            Rating rt = depleted ? Rating.POOR : volatilityRating(ratio);
            List<String> lines = new ArrayList<>();
            lines.add("What it shows:: How much real growth the portfolio earned for each "
                    + "percentage point of volatility: " + signedPercent(growth)
                    + " a year of growth divided by " + formatPercent1(vol) + " of volatility. "
                    + "Volatility is how far the portfolio's return swung from year to year, "
                    + "after charges and inflation and before spending"
                    + (isFinite(rating.nominalVolatility())
                    ? "; before inflation it was "
                    + formatPercent1(rating.nominalVolatility()) : "") + ".");
            lines.add("How to read it:: A higher figure means the ups and downs were better "
                    + "rewarded. Volatility is not good or bad in itself: this asks whether it "
                    + "was worth it. A steadier portfolio with the same growth scores higher.");
            lines.add("Growth used:: The money-weighted figure from the Portfolio growth tile"
                    + (depleted ? ", up to when the money ran out" : "")
                    + ", so a poor order of returns lowers it.");
            if (depleted) lines.add("The money ran out:: The tile is red whatever the figure.");
            lines.add("How it is rated:: " + String.format(Locale.UK, "%.2f", 0.30)
                    + " or more is good, " + String.format(Locale.UK, "%.2f", 0.10) + " to "
                    + String.format(Locale.UK, "%.2f", 0.30) + " fair, below "
                    + String.format(Locale.UK, "%.2f", 0.10) + " weak. It needs at least "
                    + Math.round(1.0)
                    + " point of volatility, so a portfolio that is mostly cash shows n/a.");
            // The status repeats the verdict in lower case, with "low" where the verdict line says
            // "Weak".
            ratioTile.update(String.format(Locale.UK, "%.2f", ratio), "\u00b7 " + textFor(rt, "good", "fair", "low"),
                    "Volatility " + formatPercent1(vol) + " a year",
                    rt, textFor(rt, "Good", "Fair", "Weak"),
                    lines.toArray(new String[0]));
        } else {
            ratioTile.update("n/a", "", "", Rating.NONE, "",
                    "What it shows:: How much real growth the portfolio earned for each "
                            + "percentage point of volatility. There were too few years, or the "
                            + "portfolio moved too little (under " + Math.round(1.0)
                            + " point a year, as a mostly-cash portfolio does), for the "
                            + "comparison to mean anything.");
        }
        double swing = upDownRatio(rating);
        // The tile is filled whenever the year count and both totals are finite, even when the
        // ratio is NaN because nothing was lost.
        if (isFinite(rating.yearCount())
                && isFinite(rating.gainsTotal()) && isFinite(rating.lossesTotal())) {
            long years = Math.round(rating.yearCount());
            long downYears = Math.round(rating.downYearCount());
            // For example, 30 years with 8 down gives "22 up, 8 down".
            String breakdown = (years - downYears) + " up, " + downYears + " down";
            List<String> lines = new ArrayList<>();
            lines.add("What it shows:: How much of the portfolio's movement was upside and how "
                    + "much downside. It adds up the yearly real gains of the years the "
                    + "portfolio rose and compares them with the real losses of the years it "
                    + "fell. " + (isFinite(swing)
                    ? "Here each \u00a31 lost in the down years was matched by \u00a3"
                    + String.format(Locale.UK, "%.2f", swing) + " gained in the up years."
                    : "No year lost ground in real terms, so there are no losses to weigh the "
                    + "gains against."));
            // Totals are fractions, shown as whole percentage points: 0.45 shows 45.
            lines.add("This run:: The portfolio fell in " + downYears + " of " + years
                    + " years. The yearly gains added up to "
                    + Math.round(rating.gainsTotal() * 100)
                    + " percentage points and the losses to "
                    + Math.round(rating.lossesTotal() * 100)
                    + ". Returns are after charges and inflation, before spending.");
            lines.add("A limit:: Every year counts equally, whatever the size of the pot. A "
                    + "loss early in retirement, when the pot is largest, hurts more than this "
                    + "shows.");
            if (depleted) lines.add(depletionNote);
            lines.add("How it is rated:: " + String.format(Locale.UK, "%.0f", 2.0) + ""
                    + "\u00d7 or more is good, " + String.format(Locale.UK, "%.1f", 1.2) + ""
                    + "\u00d7 to " + String.format(Locale.UK, "%.0f", 2.0) + ""
                    + "\u00d7 fair, below " + String.format(Locale.UK, "%.1f", 1.2) + ""
                    + "\u00d7 weak. At 1\u00d7 the gains and losses cancel out.");
            if (isFinite(swing)) {
                Rating rt = depleted ? Rating.POOR : upDownRating(swing);
                swingTile.update("Gains " + String.format(Locale.UK, "%.1f\u00d7", swing),
                        "the losses", breakdown, rt,
                        textFor(rt, "Good", "Fair", "Weak"), lines.toArray(new String[0]));
            } else {
                // With no losing year the tile is GOOD, unless the money ran out.
                Rating rt = depleted ? Rating.POOR : Rating.GOOD;
                swingTile.update("No losing years", "", breakdown, rt,
                        textFor(rt, "Good", "Fair", "Weak"), lines.toArray(new String[0]));
            }
        } else {
            swingTile.update("n/a", "", "", Rating.NONE, "",
                    "What it shows:: How much of the portfolio's movement was upside and how "
                            + "much downside. There were too few years to compare the up years "
                            + "with the down ones.");
        }
        String income = SummaryCard.formatPounds(rating.averageIncome()) + " a year";
        if (isFinite(rating.incomeTargetShare())) {
            double s = rating.incomeTargetShare();
            // The 0.995 threshold sits above what rounding can show: 0.994 displays "99%" and is
            // FAIR, while 0.996 displays "100%" and is GOOD.
            Rating rt = targetRating(s);
            incomeTile.update(formatPercent0(s), "of target met",
                    income, rt,
                    textFor(rt, "Met", "Mostly met", "Short"),
                    "What it shows:: How much of your spending target your income covered over "
                            + "the whole plan. Income is after tax and averaged "
                            + formatMoney(rating.averageIncome())
                            + " a year. A surplus in one year does not make up for a shortfall "
                            + "in another.",
                    "How it is rated:: Met at " + formatPercent1(0.995)
                            + " or more, mostly met at " + formatPercent0(0.9)
                            + " or more, short below that.");
        } else {
            incomeTile.update("\u2013", "", income,
                    Rating.NONE, "",
                    "What it shows:: How much of your spending target your income covered. "
                            + "There is no spending target set, so there is nothing to measure "
                            + "against. Income after tax averaged "
                            + formatMoney(rating.averageIncome()) + " a year.");
        }
        // Lower is better for tax, charges and inflation share, and higher for the rest. The
        // derived accessors reuse the tile's own fallbacks, so each strip measures the same figure
        // as its headline.
        taxTile.setDistribution(distributionOf(Inheritance.InheritanceStats::taxRate,
                rating, PlanStatsPanel::formatPercent1, false));
        chargesTile.setDistribution(distributionOf(Inheritance.InheritanceStats::chargesRate,
                rating, v -> String.format(Locale.UK, "%.2f%%", v * 100), false));
        inflationTile.setDistribution(distributionOf(Inheritance.InheritanceStats::balanceShare,
                rating, PlanStatsPanel::formatPercent0, false));
        growthTile.setDistribution(distributionOf(PlanStatsPanel::realGrowthOrFallback,
                rating, v -> (v >= 0 ? "+" : "-") + formatPercent1(Math.abs(v)), true));
        ratioTile.setDistribution(distributionOf(PlanStatsPanel::riskRatio,
                rating, v -> String.format(Locale.UK, "%.2f", v), true));
        swingTile.setDistribution(distributionOf(PlanStatsPanel::upDownRatio,
                rating, v -> String.format(Locale.UK, "%.1f\u00d7", v), true));
        incomeTile.setDistribution(distributionOf(Inheritance.InheritanceStats::incomeTargetShare,
                rating, PlanStatsPanel::formatPercent0, true));
    }

    /**
     * Builds the spread of one statistic over every run. Finite values from non-null runs are
     * packed into the front of a scratch array and sorted. It returns null without a slider or
     * statistics, with fewer than two finite values, or when all values are equal, which would
     * make positionOf divide by zero.
     */
    private RunDistribution distributionOf(
            java.util.function.ToDoubleFunction<Inheritance.InheritanceStats> accessor,
            Inheritance.InheritanceStats rating,
            DoubleFunction<String> formatter, boolean higherIsBetter) {
        if (stats == null || run == null) return null;
        double[] values = new double[stats.results().length];
        int n = 0;
        for (Inheritance.InheritanceStats s : stats.results())
            if (s != null) { double v = accessor.applyAsDouble(s);
                if (isFinite(v)) values[n++] = v; }
        if (n < 2) return null;
        Arrays.sort(values, 0, n);
        if (!(values[n - 1] > values[0])) return null;
        // A null rating gives a NaN current value, and hasStrip then suppresses the strip.
        double current = rating == null ? Double.NaN : accessor.applyAsDouble(rating);
        return new RunDistribution(values[0], values[n - 1], current, n,
                formatter, higherIsBetter, Arrays.copyOf(values, n));
    }

    private static Color ratingColor(Rating rating) {
        return switch (rating) {
            case GOOD -> Theme.themeColor(com.zalreren.cashure.Theme.NAVY);
            case FAIR -> Theme.fairColor;
            case POOR -> Theme.themeColor(com.zalreren.cashure.Theme.SKY);
            case NONE -> Theme.secondaryText;
        };
    }

    /**
     * Band edges belong to the worse band: exactly 0.15 is FAIR and exactly 0.25 is POOR.
     */
    private static Rating taxRating(double rate) {
        return rate < 0.15 ? Rating.GOOD
                : rate < 0.25 ? Rating.FAIR : Rating.POOR;
    }

    /**
     * Charges use the same edges in fractions: 0.005 is FAIR and 0.010 is POOR.
     */
    private static Rating chargesRating(double rate) {
        return rate < 0.005 ? Rating.GOOD
                : rate < 0.010 ? Rating.FAIR : Rating.POOR;
    }

    /**
     * Divides growth factors rather than subtracting rates: nominal 0.05 with inflation 0.02 gives
     * 1.05/1.02 - 1 ≈ 0.0294, not 0.03.
     */
    private static double realReturn(double nominal, double inflation) {
        if (!isFinite(nominal) || !isFinite(inflation)) return Double.NaN;
        return (1 + nominal) / (1 + inflation) - 1;
    }

    private static double realGrowth(Inheritance.InheritanceStats rating) {
        return realReturn(rating.nominalGrowth(), rating.inflationGrowth());
    }

    /**
     * Falls back to the plain-average real figure when the money-weighted one is missing; that
     * fallback may itself be NaN.
     */
    private static double realGrowthOrFallback(Inheritance.InheritanceStats rating) {
        double real = realGrowth(rating);
        return isFinite(real) && isFinite(rating.nominalGrowth())
                ? real : rating.simpleReal();
    }

    /**
     * Money-weighted real growth minus plain-average real growth: 0.025 against 0.031 gives
     * -0.006, which the tooltip reads as "0.60 points a year lower".
     */
    private static double returnGap(Inheritance.InheritanceStats rating) {
        double withOrder = realReturn(rating.nominalGrowth(), rating.inflationGrowth());
        double onAverage = realReturn(rating.nominalAverage(), rating.inflationAverage());
        return isFinite(withOrder) && isFinite(onAverage) ? withOrder - onAverage : Double.NaN;
    }

    private static String pctOrNa(double v) {
        return isFinite(v) ? formatPercent1(v) : "n/a";
    }

    /**
     * Zero takes the plus sign: -1234.4 gives "-£1,234" and 0 gives "+£0".
     */
    private static String signedMoneyOrNa(double v) {
        return isFinite(v) ? (v < 0 ? "-" : "+") + formatMoney(Math.abs(v)) : "n/a";
    }

    private static Rating inflationRating(double rate) {
        return rate < 0.03 ? Rating.GOOD
                : rate < 0.06 ? Rating.FAIR : Rating.POOR;
    }

    /**
     * Measured against the required rate: a margin of exactly 0.01 is GOOD, and exactly 0 is FAIR.
     */
    private static Rating gapRating(double gap) {
        return gap >= 0.01 ? Rating.GOOD
                : gap >= 0 ? Rating.FAIR : Rating.POOR;
    }

    private static Rating growthRating(double real) {
        return real >= 0.02 ? Rating.GOOD
                : real >= 0 ? Rating.FAIR : Rating.POOR;
    }

    private static Rating volatilityRating(double ratio) {
        return ratio >= 0.30 ? Rating.GOOD
                : ratio >= 0.10 ? Rating.FAIR : Rating.POOR;
    }

    private static Rating upDownRating(double ratio) {
        return ratio >= 2.0 ? Rating.GOOD
                : ratio >= 1.2 ? Rating.FAIR : Rating.POOR;
    }

    /**
     * Growth per point of volatility: 0.03 / 0.12 = 0.25, FAIR. Volatility under 0.01 gives NaN,
     * shown as n/a, so near-cash portfolios do not produce huge ratios.
     */
    private static double riskRatio(Inheritance.InheritanceStats rating) {
        double growth = realGrowthOrFallback(rating);
        double vol = rating.volatility();
        return isFinite(growth) && isFinite(vol) && vol >= 0.01 ? growth / vol : Double.NaN;
    }

    /**
     * Gains over losses: 0.45 / 0.20 = 2.25, GOOD. Losses at or below 1e-9 count as none and give
     * NaN.
     */
    private static double upDownRatio(Inheritance.InheritanceStats rating) {
        return isFinite(rating.gainsTotal()) && isFinite(rating.lossesTotal())
                && rating.lossesTotal() > 1e-9 ? rating.gainsTotal() / rating.lossesTotal() : Double.NaN;
    }

    private static String signedPercent(double v) {
        return (v >= 0 ? "+" : "-") + formatPercent1(Math.abs(v));
    }

    private static Rating targetRating(double share) {
        return share >= 0.995 ? Rating.GOOD
                : share >= 0.9 ? Rating.FAIR : Rating.POOR;
    }

    // Spread of one statistic over all runs, together with the shown run's value.
    record RunDistribution(double min, double max, double current, int count,
                                  DoubleFunction<String> formatter, boolean higherIsGood,
                                  double[] sortedValues) {
        /**
         * Linear interpolation between sorted values: with [1, 2, 3, 4, 5], q 0.3 gives pos 1.2,
         * so 2 + (3 - 2) * 0.2 = 2.2. For q 1, hi is clamped to the last index and the result is
         * 5.
         */
        double valueAt(double q) {
            double pos = q * (sortedValues.length - 1);
            int lo = (int) Math.floor(pos);
            int hi = Math.min(sortedValues.length - 1, lo + 1);
            return sortedValues[lo] + (sortedValues[hi] - sortedValues[lo]) * (pos - lo);
        }

        /**
         * Places a value on 0 to 1, with 1 always the better end: min 0.1, max 0.3 and v 0.15 give
         * 0.25, or 0.75 when lower is good. Values outside the range are clamped.
         */
        double positionOf(double v) {
            double along = (v - min) / (max - min);
            return clamp01(higherIsGood ? along : 1 - along);
        }

        /**
         * The ends of the strip's scale: the worse one is drawn on the left, and the better one on
         * the right.
         */
        double worstValue() { return higherIsGood ? min : max; }

        double bestValue() { return higherIsGood ? max : min; }

        /**
         * Tolerance for treating two values as equal: a millionth of the range plus a tiny floor,
         * so a zero range still has some slack.
         */
        private double span() { return (max - min) * 1e-6 + 1e-12; }

        /**
         * Share of runs strictly worse than the current value beyond the tolerance: below it when
         * higher is good, above it otherwise. With values 1 to 5, current 4 and higher good, three
         * runs count, giving 0.6.
         */
        double fractionBelow() {
            int below = 0;
            for (double v : sortedValues)
                if (higherIsGood ? v < current - span() : v > current + span()) below++;
            return (double) below / sortedValues.length;
        }

        /**
         * Counts values within the tolerance, including the shown run itself when its value is
         * among them, so the result is then at least 1/count.
         */
        double fractionEqual() {
            int level = 0;
            for (double v : sortedValues) if (Math.abs(v - current) <= span()) level++;
            return (double) level / sortedValues.length;
        }
    }

    /**
     * One rated figure, drawn as a title, a headline figure with status, range text, an optional
     * run strip and a coloured verdict line, plus an info badge that opens a dialog of
     * explanations. update() replaces all the text and clears the distribution, so setDistribution
     * has to follow it for a strip to appear.
     */
    private static final class MetricTile extends JComponent
            implements com.zalreren.cashure.ui.FocusRing.RingBounds, UiScaler.Rescalable {
        private final String title;
        private final String value;
        private final String subtitle;
        private final String note;
        /**
         * dialogRequested is true only when the keyboard opened the dialog, so that focus returns
         * to the tile when the dialog is hidden.
         */
        private boolean hovered, pressed, dialogRequested;
        private String headline = "\u2026";
        private String status = "";
        private String rangeText = "";
        private String verdict = "";
        /**
         * An empty array hides the badge, makes the tile unfocusable and stops the dialog from
         * opening.
         */
        private String[] explanations = new String[0];
        private Rating rating = Rating.NONE;
        private boolean inStats;
        private RunDistribution distribution;
        private JDialog dialog;
        private JEditorPane explanationPane;
        private JScrollPane scrollPane;

        MetricTile(String title, String value, String subtitle, String note) {
            this.title = title; this.value = value; this.subtitle = subtitle; this.note = note;
            setOpaque(false);
            var mouse = new MouseAdapter() {
                // Only the badge area changes the cursor and hover state, and only the badge is
                // repainted when that state flips.
                private void updateHover(java.awt.event.MouseEvent e) {
                    boolean over = isOverBadge(e.getPoint());
                    setCursor(java.awt.Cursor.getPredefinedCursor(
                            over ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
                    if (over != hovered) { hovered = over; repaintBadge(); }
                }
                @Override public void mouseMoved(java.awt.event.MouseEvent e) { updateHover(e); }
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { updateHover(e); }
                @Override public void mouseExited(java.awt.event.MouseEvent e) {
                    setCursor(java.awt.Cursor.getDefaultCursor());
                    hovered = false;
                    pressed = false;
                    repaintBadge();
                }
                // A press counts only with the left button over the badge.
                @Override public void mousePressed(java.awt.event.MouseEvent e) {
                    if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && isOverBadge(e.getPoint())) {
                        pressed = true;
                        repaintBadge();
                    }
                }
                // The dialog opens only when both the press and the release happen over the badge;
                // pressed is cleared first so the badge redraws unpressed either way.
                @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                    boolean wasPressed = pressed;
                    pressed = false;
                    repaintBadge();
                    if (e.getButton() == java.awt.event.MouseEvent.BUTTON1
                            && wasPressed && isOverBadge(e.getPoint())) {
                        // Opened by mouse, so no focus is returned to the tile when it closes.
                        dialogRequested = false;
                        showDialog();
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            // Mouse clicks do not move focus here; the tile takes focus only by keyboard, and only
            // while it has explanations.
            setRequestFocusEnabled(false);
            javax.swing.InputMap im = getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
            // While the tile is focused, Enter or Space opens the dialog as a keyboard request.
            im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0), "tile.info");
            im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_SPACE, 0), "tile.info");
            getActionMap().put("tile.info", new AbstractAction() {
                @Override public void actionPerformed(java.awt.event.ActionEvent e) { dialogRequested = true; showDialog(); }
            });
            setFocusable(false);
            // Tooltips are registered only when a display exists.
            if (!GraphicsEnvironment.isHeadless())
                ToolTipManager.sharedInstance().registerComponent(this);
        }

        /**
         * Screen readers hear a push button named after the tile's title.
         */
        @Override public AccessibleContext getAccessibleContext() {
            if (accessibleContext == null) {
                accessibleContext = new AccessibleJComponent() {
                    @Override public AccessibleRole getAccessibleRole() {
                        return AccessibleRole.PUSH_BUTTON;
                    }
                    @Override public String getAccessibleName() {
                        return title + ": what this figure means";
                    }
                };
            }
            return accessibleContext;
        }

        /**
         * A tooltip appears only over the badge; returning null elsewhere shows none.
         */
        @Override public String getToolTipText(java.awt.event.MouseEvent e) {
            return isOverBadge(e.getPoint()) ? "What this figure means" : null;
        }

        /**
         * Repaints the badge with a 3-pixel margin, which covers the enlarged hit area.
         */
        private void repaintBadge() {
            Rectangle r = badgeBounds();
            r.grow(3, 3);
            repaint(r);
        }

        /**
         * The focus ring is drawn around the badge, not the whole tile.
         */
        @Override public Rectangle ringBounds() {
            return badgeBounds();
        }

        void update(String headline, String status, String rangeText, Rating rating,
                    String verdict, String... explanations) {
            this.headline = headline;
            this.status = status;
            this.rangeText = rangeText;
            this.rating = rating;
            this.verdict = verdict;
            this.explanations = explanations;
            this.distribution = null;
            // Focusability follows whether there is anything to explain.
            setFocusable(hasExplanations());
            // Refreshes an open dialog with the new text, or hides it if there are no explanations
            // now.
            resizeDialog();
            repaint();
        }

        /**
         * Shows the ellipsis with no explanations, which hides the badge and closes any open
         * dialog.
         */
        void clearValue() {
            update("\u2026", "", "", Rating.NONE, "");
        }

        private boolean hasExplanations() {
            return explanations.length > 0;
        }

        /**
         * A 16-pixel circle 7 pixels from the right and 3 from the top: on a tile 140 wide it sits
         * at x 117, y 3.
         */
        private Rectangle badgeBounds() {
            int size = 16, inset = 7;
            return new Rectangle(getWidth() - inset - size, 3, size, size);
        }

        /**
         * Blends the fill towards the surface colour by state, and uses the accent outline when
         * hovered, pressed or focused. The "i" is drawn as a small dot above a bar.
         */
        private void paintBadge(Graphics2D g2, Rectangle b) {
            Color accent = Theme.accentBlue;
            boolean engaged = hovered || pressed;
            g2.setColor(pressed ? ChartUtils.blendColor(accent, Theme.surface, 0.70)
                    : hovered ? ChartUtils.blendColor(accent, Theme.surface, 0.84)
                    : ChartUtils.blendColor(Theme.secondaryText, Theme.surface, 0.86));
            g2.fill(new java.awt.geom.Ellipse2D.Double(b.x + 0.5, b.y + 0.5, b.width - 1, b.height - 1));
            g2.setStroke(new BasicStroke(1.2f));
            g2.setColor(engaged || isFocusOwner() ? accent
                    : ChartUtils.blendColor(Theme.secondaryText, Theme.surface, 0.35));
            g2.draw(new java.awt.geom.Ellipse2D.Double(b.x + 0.6, b.y + 0.6, b.width - 1.2, b.height - 1.2));
            g2.setColor(engaged ? accent : Theme.primaryText);
            double cx = b.x + b.width / 2.0;
            g2.fill(new java.awt.geom.RoundRectangle2D.Double(cx - 1, b.y + 3.5, 2, 2, 1, 1));
            g2.fill(new java.awt.geom.RoundRectangle2D.Double(cx - 1, b.y + 6.5, 2, 5.5, 1, 1));
        }

        /**
         * There is no badge without explanations. The hit area is the 16-pixel badge grown by 3 on
         * each side, 22 by 22.
         */
        private boolean isOverBadge(Point p) {
            if (!hasExplanations()) return false;
            Rectangle b = badgeBounds();
            b.grow(3, 3);
            return b.contains(p);
        }

        /**
         * Masks off alpha: Color(255, 128, 0) gives "#ff8000".
         */
        private static String colorHex(Color c) {
            return String.format("#%06x", c.getRGB() & 0xFFFFFF);
        }

        /**
         * The ampersand is escaped first, so the entities added afterwards are not escaped again.
         */
        private static String explanationHtml(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /**
         * Font sizes scale with ChartPainter.readScale, and colours are taken from the theme at
         * build time, so the dialog is rebuilt when either changes.
         */
        private String buildHtml() {
            StringBuilder b = new StringBuilder("<html><body style='font-family: ")
                    .append(Theme.font(Font.PLAIN, 12).getFamily())
                    .append("; font-size: ").append(Math.round(12.0 * ChartPainter.readScale()))
                    .append("pt; color: ").append(colorHex(Theme.primaryText)).append("'>");
            // Drops the leading "· " that the tile uses as a separator, then joins the range text
            // with " · ".
            String status = this.status.startsWith("\u00b7 ") ? this.status.substring(2) : this.status;
            if (!rangeText.isEmpty()) status = status.isEmpty() ? rangeText : status + " \u00b7 " + rangeText;
            b.append("<p style='margin-top: 0; margin-bottom: 10px'><span style='font-size: ")
                    .append(Math.round(18.0 * ChartPainter.readScale())).append("pt; font-weight: bold'>")
                    .append(explanationHtml(headline)).append("</span>");
            if (!status.isEmpty()) b.append("&nbsp; <span style='color: ")
                    .append(colorHex(Theme.secondaryText)).append("'>")
                    .append(explanationHtml(status)).append("</span>");
            if (!verdict.isEmpty())
                b.append("&nbsp;&nbsp; <span style='font-weight: bold; color: ")
                        .append(colorHex(ratingColor(rating))).append("'>")
                        .append(explanationHtml(verdict)).append("</span>");
            b.append("</p>");
            for (String e : explanations) {
                // A "::" after at least one character splits a bold heading from its body. A
                // string with none, or one starting with "::", becomes a plain paragraph.
                int split = e.indexOf("::");
                b.append("<p style='margin-top: 0; margin-bottom: 8px'>");
                if (split > 0) {
                    b.append("<b>").append(explanationHtml(e.substring(0, split)))
                            .append("</b><br>")
                            .append(explanationHtml(e.substring(split + 2).trim()));
                } else {
                    b.append(explanationHtml(e));
                }
                b.append("</p>");
            }
            // The note on reading the strip appears only when the tile actually draws one.
            if (hasStrip()) b.append("<p style='margin-top: 0; margin-bottom: 0; color: ")
                    .append(colorHex(Theme.secondaryText)).append("'>")
                    .append("The strip under the figure shows all the runs, with the better end "
                            + "always on the right. The thin line runs from the 5th to the 95th "
                            + "percentile of the runs, the box covers the middle half of them, "
                            + "the pale tick is the median and the dot is this run.</p>");
            return b.append("</body></html>").toString();
        }

        /**
         * Opens the explanation dialog, or brings it to the front with fresh content if it is
         * already open.
         */
        private void showDialog() {
            if (!hasExplanations()) return;
            // Created once per tile and reused. Its owner is the tile's window, and it stays
            // modeless, so the rest of the panel remains usable.
            if (dialog == null) {
                Window owner = SwingUtilities.getWindowAncestor(this);
                dialog = new JDialog(owner, title, Dialog.ModalityType.MODELESS);
                dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
                // Escape hides the dialog from anywhere inside it.
                dialog.getRootPane().registerKeyboardAction(
                        e -> dialog.setVisible(false),
                        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                        JComponent.WHEN_IN_FOCUSED_WINDOW);
                // After a keyboard-opened dialog hides, focus goes back to the tile. This happens
                // later on the event queue, and only if the tile is still showing and focusable.
                dialog.addComponentListener(new java.awt.event.ComponentAdapter() {
                    @Override public void componentHidden(java.awt.event.ComponentEvent e) {
                        if (!dialogRequested) return;
                        dialogRequested = false;
                        SwingUtilities.invokeLater(() -> {
                            if (isShowing() && isFocusable())
                                FocusRing.focusQuietly(MetricTile.this);
                        });
                    }
                });
            }
            // Content is rebuilt on each call, so the text, colours and scale are current.
            fillDialog();
            // Size and position are set only when the dialog is not already open, so an open
            // dialog keeps the place and size the user left it at.
            if (!dialog.isVisible()) {
                dialog.pack();
                // pack() makes the dialog displayable, so the insets that dialogHeight reads are
                // known.
                dialog.setSize(dialogWidth(), dialogHeight(dialogWidth()));
                Point at = getLocationOnScreen();
                GraphicsConfiguration gc = getGraphicsConfiguration();
                // Without a graphics configuration, bounds of 1920 by 1080 at the origin are
                // assumed.
                Rectangle screen = gc != null ? gc.getBounds() : new Rectangle(0, 0, 1920, 1080);
                // The dialog is aligned with the tile's left edge and placed 4 pixels below it. It
                // is pulled back to stay inside the screen on the right and bottom, but never past
                // the screen's left or top edge.
                int x = Math.max(screen.x, Math.min(at.x, screen.x + screen.width - dialog.getWidth()));
                int y = Math.max(screen.y, Math.min(at.y + getHeight() + 4,
                        screen.y + screen.height - dialog.getHeight()));
                dialog.setLocation(x, y);
            }
            dialog.setVisible(true);
            dialog.toFront();
            // Run later, once the dialog is laid out, so the viewport sizes the growth check uses
            // are real.
            SwingUtilities.invokeLater(this::scrollDialogToTop);
        }

        /**
         * Rebuilds an open dialog so its font sizes follow the new scale.
         */
        @Override public void rescale() {
            if (dialog != null && dialog.isShowing()) {
                fillDialog();
                SwingUtilities.invokeLater(this::scrollDialogToTop);
            }
        }

        /**
         * Replaces the whole content pane with a new editor and scroll pane, and points the fields
         * at them so that dialogHeight and scrollDialogToTop measure the current text. With
         * horizontal scrolling off, the text wraps to the width.
         */
        private void fillDialog() {
            JPanel detailPanel = new JPanel(new GridBagLayout());
            detailPanel.setBackground(Theme.surface);
            detailPanel.setBorder(new EmptyBorder(12, 14, 12, 14));
            var cc = new GridBagConstraints();
            cc.gridx = 0; cc.gridy = 0; cc.weightx = 1;
            cc.fill = GridBagConstraints.HORIZONTAL;
            cc.anchor = GridBagConstraints.NORTHWEST;
            explanationPane = new JEditorPane("text/html", buildHtml());
            explanationPane.setEditable(false);
            explanationPane.setBackground(Theme.surface);
            explanationPane.setBorder(null);
            // Keeps the view at the top of the text rather than wherever the caret would fall.
            explanationPane.setCaretPosition(0);
            JScrollPane textScroller = new JScrollPane(explanationPane,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane = textScroller;
            textScroller.setBorder(null);
            textScroller.getViewport().setBackground(Theme.surface);
            cc.weighty = 1;
            cc.fill = GridBagConstraints.BOTH;
            detailPanel.add(textScroller, cc);
            dialog.setContentPane(detailPanel);
            dialog.getContentPane().revalidate();
        }

        /**
         * 400 pixels times the scale: a scale of 1.5 gives 600.
         */
        private static int dialogWidth() {
            return (int) Math.round(400.0 * ChartPainter.readScale());
        }

        /**
         * Works out the text width inside the dialog and panel insets. The editor is then sized to
         * that width so its preferred height reflects wrapped text. 24 pixels of slack are added,
         * and the result is capped at the screen height minus 80.
         */
        private int dialogHeight(int width) {
            java.awt.Insets dialogInsets = dialog.getInsets();
            JPanel cp = (JPanel) dialog.getContentPane();
            java.awt.Insets paneInsets = cp.getInsets();
            int textWidth = width - dialogInsets.left - dialogInsets.right
                    - paneInsets.left - paneInsets.right;
            // A 1-pixel height is enough: only the width drives wrapping, and the floor of 100
            // keeps a very narrow dialog from measuring one word per line.
            explanationPane.setSize(new Dimension(Math.max(100, textWidth), 1));
            int naturalHeight = explanationPane.getPreferredSize().height
                    + paneInsets.top + paneInsets.bottom
                    + dialogInsets.top + dialogInsets.bottom + 24;
            GraphicsConfiguration gc = getGraphicsConfiguration();
            int screenHeight = gc != null ? gc.getBounds().height : 1080;
            return Math.min(screenHeight - 80, naturalHeight);
        }

        // Grows the dialog, up to the screen height, when the laid-out text overflows it.
        private void scrollDialogToTop() {
            // Nothing to do unless the dialog is showing and has been filled.
            if (dialog == null || !dialog.isShowing()
                    || scrollPane == null || explanationPane == null) return;
            javax.swing.JViewport vp = scrollPane.getViewport();
            javax.swing.JScrollBar vsb = scrollPane.getVerticalScrollBar();
            // The scrollbar's width is added back because, without the bar, the text would reflow
            // to the full width.
            int width = vp.getWidth() + (vsb.isVisible() ? vsb.getWidth() : 0);
            if (width <= 0) return;
            explanationPane.setSize(new Dimension(width, 1));
            int overflow = explanationPane.getPreferredSize().height - vp.getHeight();
            // Stops when the text fits and no scrollbar is showing; a visible bar still lets the
            // dialog grow to remove it.
            if (overflow <= 0 && !vsb.isVisible()) return;
            GraphicsConfiguration gc = getGraphicsConfiguration();
            int screenHeight = gc != null ? gc.getBounds().height : 1080;
            // Grows by the overflow plus 8 pixels, capped at the screen height minus 80. The
            // dialog only ever gets taller here, never shorter.
            int newHeight = Math.min(screenHeight - 80,
                    dialog.getHeight() + Math.max(0, overflow) + 8);
            if (newHeight > dialog.getHeight()) {
                dialog.setSize(dialog.getWidth(), newHeight);
                dialog.validate();
            }
        }

        /**
         * Refreshes an open dialog in place: it keeps the user's width and recomputes only the
         * height.
         */
        private void resizeDialog() {
            if (dialog == null || !dialog.isVisible()) return;
            if (!hasExplanations()) { dialog.setVisible(false); return; }
            int w = dialog.getWidth();
            fillDialog();
            dialog.setSize(w, dialogHeight(w));
            SwingUtilities.invokeLater(this::scrollDialogToTop);
        }

        void setInStats(boolean inStats) {
            this.inStats = inStats;
        }

        /**
         * showsStrip decides whether space is reserved; hasStrip decides whether anything is drawn
         * in it. Tiles at HIGH detail therefore stay the same height even without run data.
         */
        private boolean showsStrip() {
            return inStats && DetailLevel.isAtLeast(DetailLevel.HIGH);
        }

        private boolean hasStrip() {
            return showsStrip() && distribution != null && isFinite(distribution.current());
        }

        /**
         * Must come after update(), which resets the distribution to null.
         */
        void setDistribution(RunDistribution distribution) {
            this.distribution = distribution;
            resizeDialog();
            repaint();
        }

        private Font titleFont() { return Theme.font(Font.PLAIN, 10); }
        private Font headlineFont() { return Theme.font(Font.BOLD, 15); }
        private Font captionFont() { return Theme.font(Font.PLAIN, 10); }
        private Font statusFont() { return Theme.font(Font.BOLD, 11); }

        private record Headline(String text, Color color) {}

        /**
         * When a strip is drawn, the verdict is replaced by the run's place among all runs,
         * coloured by that place. Otherwise the tile's own verdict and rating colour are used.
         */
        private Headline currentHeadline() {
            if (hasStrip()) {
                double below = distribution.fractionBelow();
                double level = distribution.fractionEqual();
                int n = distribution.count();
                // Ties of 20% or more are reported first, since a placement would mislead when
                // many runs share the value.
                if (level >= 0.20)
                    return new Headline("Level with " + formatPercent0(level)
                            + " of runs", ratingColor(rating));
                // Best when every run but at most one, the shown run itself, is worse: with n 100,
                // below 0.99 gives 99 ≥ 99. The epsilon absorbs rounding in below * n.
                if (below * n >= n - 1 - 1e-9) return new Headline("Best of all runs",
                        ratingColor(Rating.GOOD));
                if (below <= 0)
                    return new Headline("Worst of all runs", ratingColor(Rating.POOR));
                // Placement bands: 0.60 or more is GOOD, 0.25 or more FAIR, so 0.45 shows "Better
                // than 45% of runs" in the fair colour.
                double betterShare = below;
                Rating place = betterShare >= 0.60 ? Rating.GOOD
                        : betterShare >= 0.25 ? Rating.FAIR : Rating.POOR;
                // At least 1%, so a tiny positive share such as 0.004 does not print as "0%".
                return new Headline("Better than " + Math.max(1, Math.round(betterShare * 100))
                        + "% of runs", ratingColor(place));
            }
            return new Headline(verdict, ratingColor(rating));
        }

        /**
         * Mirrors the vertical steps of paintComponent: the title, headline and caption rows with
         * a 4-pixel gap, an optional strip band of 16 pixels plus a caption row and gap, then the
         * status row, with 6 pixels top and bottom.
         */
        private int computeHeight() {
            FontMetrics tm = getFontMetrics(titleFont());
            FontMetrics hm = getFontMetrics(headlineFont());
            FontMetrics cm = getFontMetrics(captionFont());
            FontMetrics sm = getFontMetrics(statusFont());
            int top = 6, gap = 4, vgap = 16, bottom = 6;
            int height = top + tm.getHeight() + hm.getHeight() + cm.getHeight() + gap;
            if (showsStrip()) height += vgap + cm.getHeight() + gap;
            return height + sm.getHeight() + bottom;
        }

        @Override public Dimension getPreferredSize() {
            return new Dimension(computeWidth(), computeHeight());
        }

        /**
         * The wider of the title plus badge room and the sample value plus subtitle, widened to
         * the sample note, then padded. For example, title 60, value 40 + 5 + subtitle 50, and
         * note 80 give 95 + 16 = 111, above the floor of 96.
         */
        int computeWidth() {
            FontMetrics tm = getFontMetrics(titleFont());
            FontMetrics hm = getFontMetrics(headlineFont());
            FontMetrics cm = getFontMetrics(captionFont());
            int inner = Math.max(tm.stringWidth(title) + 4 + 16,
                    hm.stringWidth(value) + (subtitle.isEmpty() ? 0 : 5 + tm.stringWidth(subtitle)));
            inner = Math.max(inner, cm.stringWidth(note));
            return Math.max(96, inner + 7 * 2 + 2);
        }

        /**
         * The minimum equals the preferred size, so layouts cannot squeeze a tile below what its
         * sample texts need.
         */
        @Override public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        /**
         * Removes characters from the end until the text plus an ellipsis fits, keeping at least
         * one character even if that still overflows.
         */
        private static String fitText(String text, FontMetrics fm, int maxWidth) {
            if (fm.stringWidth(text) <= maxWidth) return text;
            int keep = text.length();
            while (keep > 1 && fm.stringWidth(text.substring(0, keep) + "\u2026") > maxWidth)
                keep--;
            return text.substring(0, keep) + "\u2026";
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int width = getWidth();
            int h = getHeight();
            g2.setColor(ChartUtils.blendColor(Theme.secondaryText,
                    Theme.surface, 0.93));
            // Drawn at width minus 1 and height minus 1, so the outline stroke stays inside the
            // component.
            g2.fill(new RoundRectangle2D.Double(0, 0, width - 1, h - 1, 8, 8));
            g2.setColor(ChartUtils.blendColor(Theme.secondaryText,
                    Theme.surface, 0.75));
            g2.draw(new RoundRectangle2D.Double(0, 0, width - 1, h - 1, 8, 8));

            int hPadding = 7;
            int textWidth = width - 2 * hPadding;
            int top = 6;
            int gap = 4;
            FontMetrics tm = g2.getFontMetrics(titleFont());
            FontMetrics hm = g2.getFontMetrics(headlineFont());
            FontMetrics cm = g2.getFontMetrics(captionFont());
            FontMetrics sm = g2.getFontMetrics(statusFont());
            // The title leaves 16 pixels for the badge and 4 for the gap before it.
            int titleWidth = textWidth - 16 - 4;
            g2.setFont(titleFont());
            g2.setColor(Theme.secondaryText);
            g2.drawString(fitText(title, tm, titleWidth), hPadding, top + tm.getAscent());
            if (hasExplanations()) paintBadge(g2, badgeBounds());
            int y = top + tm.getHeight();
            g2.setFont(headlineFont());
            g2.setColor(Theme.primaryText);
            String headlineText = fitText(headline, hm, textWidth);
            g2.drawString(headlineText, hPadding, y + hm.getAscent());
            int statusX = hPadding + hm.stringWidth(headlineText) + 5;
            // The status is drawn to the right of the headline only if some width remains, and is
            // cut to that remaining space.
            if (!status.isEmpty() && statusX < hPadding + textWidth) {
                g2.setFont(titleFont());
                g2.setColor(Theme.secondaryText);
                g2.drawString(
                        fitText(status, tm, hPadding + textWidth - statusX),
                        statusX, y + hm.getAscent());
            }
            y += hm.getHeight();
            g2.setFont(captionFont());
            g2.setColor(Theme.secondaryText);
            g2.drawString(fitText(rangeText, cm, textWidth), hPadding, y + cm.getAscent());
            y += cm.getHeight() + gap;

            Headline verdictLine = currentHeadline();
            // Strip space is advanced whenever showsStrip is true, even with nothing to draw, so
            // the painting matches computeHeight.
            if (showsStrip()) {
                if (hasStrip()) {
                    paintStrip(g2, hPadding, textWidth, y, verdictLine.color());
                    g2.setFont(captionFont());
                    g2.setColor(Theme.secondaryText);
                    // Each end label gets half the width minus 4, so the worse label on the left
                    // and the better label on the right cannot overlap.
                    int sub = textWidth / 2 - 4;
                    int baseline = y + 16 + cm.getAscent();
                    String leftLabel = distribution.formatter().apply(distribution.worstValue())
                            + " worse";
                    String rightLabel = "better " + distribution.formatter().apply(distribution.bestValue());
                    g2.drawString(fitText(leftLabel, cm, sub), hPadding, baseline);
                    String right = fitText(rightLabel, cm, sub);
                    g2.drawString(right, hPadding + textWidth - cm.stringWidth(right), baseline);
                }
                y += 16 + cm.getHeight() + gap;
            }
            g2.setFont(statusFont());
            g2.setColor(verdictLine.color());
            g2.drawString(fitText(verdictLine.text(), sm, textWidth), hPadding, y + sm.getAscent());
            g2.dispose();
        }

        /**
         * Draws the track, the 5th to 95th percentile line, the quartile box, the median tick and
         * the run's dot, in that order, so each lies over the last. Positions are flipped when
         * lower is better, so each pair is reordered with min and max before drawing.
         */
        private void paintStrip(Graphics2D g2, int x, int textWidth, int y,
                                Color statusColor) {
            int inset = 6;
            int stripLeft = x + inset;
            int stripRight = x + textWidth - inset;
            int centreY = y + 8;
            // Maps a 0 to 1 position to a pixel: with stripLeft 13 and stripRight 127, position
            // 0.5 lands at 13 + 57 = 70.
            DoubleToIntFunction atPosition =
                    position -> stripLeft + (int) Math.round(position * (stripRight - stripLeft));

            g2.setColor(ChartUtils.blendColor(Theme.secondaryText,
                    Theme.surface, 0.80));
            g2.fill(new RoundRectangle2D.Double(stripLeft, centreY - 1,
                    stripRight - stripLeft, 2, 2, 2));
            double fromPosition = distribution.positionOf(distribution.valueAt(0.05));
            double toPosition = distribution.positionOf(distribution.valueAt(0.95));
            int from = atPosition.applyAsInt(Math.min(fromPosition, toPosition));
            int to = atPosition.applyAsInt(Math.max(fromPosition, toPosition));
            g2.setColor(ChartUtils.blendColor(Theme.secondaryText,
                    Theme.surface, 0.30));
            g2.fill(new RoundRectangle2D.Double(from, centreY - 1,
                    Math.max(2, to - from), 2, 2, 2));
            double fromQuartilePosition = distribution.positionOf(distribution.valueAt(0.25));
            double toQuartilePosition = distribution.positionOf(distribution.valueAt(0.75));
            int quartileFrom = atPosition.applyAsInt(Math.min(
                    fromQuartilePosition, toQuartilePosition));
            int quartileTo = atPosition.applyAsInt(Math.max(
                    fromQuartilePosition, toQuartilePosition));
            g2.setColor(ChartUtils.blendColor(Theme.secondaryText,
                    Theme.surface, 0.50));
            g2.fill(new RoundRectangle2D.Double(quartileFrom, centreY - 5,
                    Math.max(4, quartileTo - quartileFrom), 10, 4, 4));
            int middle = atPosition.applyAsInt(distribution.positionOf(distribution.valueAt(0.50)));
            g2.setColor(ChartUtils.blendColor(Theme.primaryText,
                    Theme.surface, 0.20));
            g2.fill(new Rectangle2D.Double(middle - 1, centreY - 6, 2, 12));
            // A surface-coloured halo 11 pixels wide is drawn under the 8-pixel dot, so the dot
            // stands out from the box and tick beneath it.
            double runX = atPosition.applyAsInt(distribution.positionOf(distribution.current()));
            g2.setColor(Theme.surface);
            g2.fill(new java.awt.geom.Ellipse2D.Double(runX - 5.5, centreY - 5.5, 11, 11));
            g2.setColor(statusColor);
            g2.fill(new java.awt.geom.Ellipse2D.Double(runX - 4, centreY - 4, 8, 8));
        }
    }

    /**
     * Places captions and tiles itself, with no layout manager, because the arrangement depends on
     * the available width.
     */
    private static final class MetricGroup extends JPanel {
        private final List<JLabel> labels = new ArrayList<>();
        private final List<List<MetricTile>> groups = new ArrayList<>();
        private int lastWidth = -1;

        MetricGroup() {
            super(null);
            setOpaque(false);
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e) {
                    // Revalidates only on width changes, since the preferred height depends on the
                    // width.
                    if (getWidth() != lastWidth) {
                        lastWidth = getWidth();
                        revalidate();
                    }
                }
            });
        }

        void addGroup(String caption, MetricTile... tiles) {
            JLabel label = new JLabel(caption);
            label.setFont(Theme.font(Font.PLAIN, 11));
            label.setForeground(Theme.secondaryText);
            labels.add(label);
            add(label);
            // The group keeps hidden tiles too; layout filters them on each pass.
            groups.add(List.of(tiles));
            for (MetricTile t : tiles) add(t);
        }

        /**
         * The tallest preferred tile, hidden ones included, so every tile gets the same height.
         */
        private int tileHeight() {
            int height = 0;
            for (List<MetricTile> group : groups)
                for (MetricTile tile : group)
                    height = Math.max(height, tile.getPreferredSize().height);
            return height;
        }

        private int labelHeight() {
            int height = 0;
            for (JLabel label : labels)
                height = Math.max(height, label.getPreferredSize().height);
            return height;
        }

        // Lays the groups out side by side when they fit, otherwise stacks them and wraps their tiles.
        private int layout(int width, boolean apply) {
            // Every visible tile gets the widest visible tile's width.
            int tileHeight = tileHeight(), labelHeight = labelHeight();
            List<List<MetricTile>> visible = new ArrayList<>();
            for (List<MetricTile> group : groups) {
                List<MetricTile> shown = new ArrayList<>();
                for (MetricTile tile : group) if (tile.isVisible()) shown.add(tile);
                visible.add(shown);
            }
            int tileWidth = 0;
            for (List<MetricTile> group : visible)
                for (MetricTile tile : group) tileWidth = Math.max(tileWidth, tile.computeWidth());
            int count = visible.size();
            // Total width needed side by side: tiles plus 6-pixel gaps inside groups and 16-pixel
            // gaps between them. Groups of four and three tiles at width 120 need 16 + (3*6 + 480)
            // + (2*6 + 360) = 886.
            int wanted = (count - 1) * 16;
            int wantedTiles = 0;
            for (List<MetricTile> group : visible) {
                wantedTiles += group.size();
                wanted += (group.size() - 1) * 6 + group.size() * tileWidth;
            }
            if (width >= wanted) {
                // Leftover width is shared equally between tiles: width 1000 against 886 gives 114
                // / 7 = 16 extra each, so tiles are 136 wide.
                int spare = (width - wanted) / wantedTiles;
                int x = 0;
                for (int i = 0; i < visible.size(); i++) {
                    int cursor = x;
                    for (MetricTile tile : visible.get(i)) {
                        int w = tileWidth + spare;
                        if (apply) tile.setBounds(cursor, labelHeight + 3, w, tileHeight);
                        cursor += w + 6;
                    }
                    // Each caption spans exactly its own group's tiles.
                    int span = cursor - 6 - x;
                    if (apply) labels.get(i).setBounds(x, 0, span, labelHeight);
                    x = cursor - 6 + 16;
                }
                return labelHeight + 3 + tileHeight;
            }
            int y = 0;
            for (int i = 0; i < visible.size(); i++) {
                List<MetricTile> group = visible.get(i);
                // Stacked: the column count is how many tiles plus gaps fit, at most the group's
                // size and at least one. Width 500 with tiles of 120 allows 506 / 126 = 4 columns,
                // and a group of three then uses three slots of (500 - 12) / 3 = 162.
                int columnsHere = Math.max(1, Math.min(group.size(),
                        (width + 6) / (tileWidth + 6)));
                int slotWidth = Math.max(1, (width - (columnsHere - 1) * 6) / columnsHere);
                if (apply) {
                    labels.get(i).setBounds(0, y, width, labelHeight);
                    for (int t = 0; t < group.size(); t++) {
                        int column = t % columnsHere, row = t / columnsHere;
                        group.get(t).setBounds(column * (slotWidth + 6),
                                y + labelHeight + 3 + row * (tileHeight + 6),
                                slotWidth, tileHeight);
                    }
                }
                // Rounds the row count up, then adds the caption, rows with 6-pixel gaps, and 8
                // pixels before the next group.
                int rows = (group.size() + columnsHere - 1) / columnsHere;
                y += labelHeight + 3 + rows * tileHeight + (rows - 1) * 6
                        + (i < visible.size() - 1 ? 8 : 0);
            }
            return y;
        }

        @Override public Dimension getPreferredSize() {
            // The width is nominal. The height is computed for the current width, or for 700
            // before the panel has been sized.
            return new Dimension(300, layout(getWidth() > 0 ? getWidth() : 700, false));
        }

        @Override public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override public void doLayout() {
            layout(getWidth(), true);
        }

        /**
         * Counts visible tiles in one group but takes the widest visible tile across all groups,
         * as layout does; a group with nothing visible gives 0.
         */
        int groupWidth(int index) {
            int width = 0;
            for (List<MetricTile> group : groups)
                for (MetricTile tile : group)
                    if (tile.isVisible()) width = Math.max(width, tile.computeWidth());
            int visible = 0;
            for (MetricTile tile : groups.get(index)) if (tile.isVisible()) visible++;
            return visible == 0 ? 0 : visible * width + (visible - 1) * 6;
        }
    }

    /**
     * Legend for the tiles' strips, drawn with the same shapes and colour blends paintStrip uses,
     * wrapping its entries onto more rows when narrow.
     */
    private static final class PercentileStrip extends JComponent {
        private static final String[] LEGEND_LABELS = {
                "5th\u201395th percentile of runs",
                "Middle half of runs", "Median", "This run"};
        private int lastWidth = -1;

        PercentileStrip() {
            setOpaque(false);
            setBorder(new EmptyBorder(6, 0, 0, 0));
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e) {
                    if (getWidth() != lastWidth) {
                        lastWidth = getWidth();
                        revalidate();
                    }
                }
            });
        }

        private Font labelFont() {
            return Theme.font(Font.PLAIN, 10);
        }

        /**
         * A 22-pixel swatch, a 5-pixel gap, then the label.
         */
        private int entryWidth(FontMetrics fm, int i) {
            return 22 + 5 + fm.stringWidth(LEGEND_LABELS[i]);
        }

        /**
         * Mirrors the wrapping in paintComponent: an entry starts a new row only if it is not
         * already first on its row, so an over-wide entry still takes a row of its own.
         */
        private int rowCount(int width) {
            FontMetrics fm = getFontMetrics(labelFont());
            int rows = 1, x = 0;
            for (int i = 0; i < LEGEND_LABELS.length; i++) {
                int w = entryWidth(fm, i);
                if (x > 0 && x + w > width) { rows++; x = 0; }
                x += w + 16;
            }
            return rows;
        }

        @Override public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(labelFont());
            Insets insets = getInsets();
            int rows = rowCount(getWidth() > 0 ? getWidth() : 700);
            // Rows of label height with 3 pixels between them, plus the top inset and 2 pixels of
            // slack.
            return new Dimension(288, insets.top + rows * fm.getHeight() + (rows - 1) * 3 + 2);
        }

        @Override public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(labelFont());
            FontMetrics fm = g2.getFontMetrics();
            int width = getWidth();
            int x = 0, y = getInsets().top;
            for (int i = 0; i < LEGEND_LABELS.length; i++) {
                int w = entryWidth(fm, i);
                if (x > 0 && x + w > width) { x = 0; y += fm.getHeight() + 3; }
                int row = y + fm.getHeight() / 2;
                switch (i) {
                    case 0 -> {
                        g2.setColor(ChartUtils.blendColor(Theme.secondaryText,
                                Theme.surface, 0.30));
                        g2.fill(new RoundRectangle2D.Double(x, row - 1, 22, 2, 2, 2));
                    }
                    case 1 -> {
                        g2.setColor(ChartUtils.blendColor(Theme.secondaryText,
                                Theme.surface, 0.50));
                        g2.fill(new RoundRectangle2D.Double(x + 1, row - 5, 20, 10, 4, 4));
                    }
                    case 2 -> {
                        g2.setColor(ChartUtils.blendColor(Theme.primaryText,
                                Theme.surface, 0.20));
                        g2.fill(new Rectangle2D.Double(x + 11.0 - 1.0, row - 6, 2, 12));
                    }
                    // The sample dot uses the FAIR colour, since tile dots take their colour from
                    // each run's placement.
                    default -> {
                        g2.setColor(ratingColor(Rating.FAIR));
                        g2.fill(new java.awt.geom.Ellipse2D.Double(x + 11.0 - 4.0, row - 4, 8, 8));
                    }
                }
                g2.setColor(Theme.secondaryText);
                g2.drawString(LEGEND_LABELS[i], x + 22 + 5, y + fm.getAscent());
                x += w + 16;
            }
            g2.dispose();
        }
    }

    /**
     * Small spinning indicator; it is visible and animating only while set active.
     */
    private static final class LoadingSpinner extends JComponent {
        private static final int SPOKES = 10;
        private int frame;
        private boolean active;
        /**
         * Advances one spoke every 80 ms, so a full turn takes 800 ms.
         */
        private final Timer timer = new Timer(80, e -> {
            frame = (frame + 1) % SPOKES;
            repaint();
        });

        LoadingSpinner() {
            setPreferredSize(new Dimension(14, 14));
            setVisible(false);
            setToolTipText("Working out the statistics\u2026");
        }

        /**
         * Visibility follows the active flag, so an idle spinner takes no space in the heading.
         */
        void setActive(boolean active) {
            this.active = active;
            setVisible(active);
            updateTimer();
        }

        private void updateTimer() {
            // The timer runs only while the spinner is displayable; addNotify and removeNotify
            // restart and stop it, so a spinner removed from the tree stops ticking.
            if (active && isDisplayable()) {
                if (!timer.isRunning()) timer.start();
            } else {
                timer.stop();
            }
        }

        @Override public void addNotify() {
            super.addNotify();
            updateTimer();
        }

        @Override public void removeNotify() {
            timer.stop();
            super.removeNotify();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            double cx = getWidth() / 2.0, cy = getHeight() / 2.0;
            double inner = 3.2, outer = 6.2;
            Color base = Theme.secondaryText;
            for (int i = 0; i < SPOKES; i++) {
                // The newest spoke is fully opaque and older ones fade: age 0 gives alpha 255, and
                // age 9 gives 255 - 198 = 57.
                int age = ((frame - i) + SPOKES) % SPOKES;
                int alpha = 255 - age * 220 / SPOKES;
                g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
                // Angles run clockwise from twelve o'clock, so x uses sine and y uses minus
                // cosine.
                double angle = 2 * Math.PI * i / SPOKES;
                g2.draw(new Line2D.Double(cx + Math.sin(angle) * inner, cy - Math.cos(angle) * inner,
                        cx + Math.sin(angle) * outer, cy - Math.cos(angle) * outer));
            }
            g2.dispose();
        }
    }
}
