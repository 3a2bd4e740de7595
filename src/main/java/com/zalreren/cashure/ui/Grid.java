/*
 * Assembles the Swing result panels for one person or for a couple, and returns their views and
 * hooks as a PanelHandles value. For a couple, one mutable state object holds both people's start
 * values and estate levers. The chart, range and hover mappers read that state and call the
 * SeriesFactory again at other starts. A shared refresh closure rebases the Monte Carlo rankings,
 * reruns the canonical series and pushes rows into the left, right and combined ChartPanels. Hooks
 * the panels need before they exist go through one-element holders that are filled after
 * construction, and each builder runs the refresh once before returning.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.HouseholdProjection;
import com.zalreren.cashure.InheritanceTaxCalculator;
import com.zalreren.cashure.MonteCarlo;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.RowInflationAdjuster;
import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.TrustTypes;
import com.zalreren.cashure.YearProjection;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Static builders for the single-person and couple result panels.
 */
public final class Grid {

    /** Opens the add-expense dialog for a year. */
    @FunctionalInterface
    interface ExpenseAdder {
        /**
         * The builders create these as lambdas that open a single-person or two-person dialog, and
         * pass null instead when a needed table model is missing.
         */
        void addExpenseForYear(Component parent, int year, boolean today);
    }

    /**
     * Per-person rows and totals produced by one couple simulation.
     */
    public static final class ChartSeries {
        /**
         * Rows and totals are kept as separate lists per person. The couple builder hands the rows
         * to the chart panels and stores the totals as each person's current rows in its shared
         * state.
         */
        public final List<YearProjection> firstPersonRows, secondPersonRows;
        public final List<YearProjection> firstPersonTotals, secondPersonTotals;
        public ChartSeries(List<YearProjection> firstPersonRows, List<YearProjection> secondPersonRows,
                           List<YearProjection> firstPersonTotals, List<YearProjection> secondPersonTotals) {
            this.firstPersonRows = firstPersonRows;
            this.secondPersonRows = secondPersonRows;
            this.firstPersonTotals = firstPersonTotals;
            this.secondPersonTotals = secondPersonTotals;
        }
    }

    /**
     * Two series built for one chart mapping.
     */
    static final class SeriesPair {
        /**
         * The first list is drawn and the second goes with it. For a person these are rows and
         * totals; for the couple, the per-person household rows and the combined total; for a
         * single person, age-shifted rows and raw rows.
         */
        final List<YearProjection> firstSeries, secondSeries;

        SeriesPair(List<YearProjection> firstSeries, List<YearProjection> secondSeries) {
            this.firstSeries = firstSeries;
            this.secondSeries = secondSeries;
        }
    }

    /**
     * Runs the couple simulation for the given starts; a null sample index means the canonical run.
     */
    @FunctionalInterface
    public interface SeriesFactory {
        /**
         * Starts come first, then the two estate levers. The builders pass sample indexes from 0
         * up to the ranking size minus one when they rerun individual samples, and null for the
         * canonical series.
         */
        ChartSeries apply(int leftStart, int rightStart,
                          boolean leftKeepsFamilyWealth, boolean rightKeepsFamilyWealth,
                          Integer sampleIndex);
    }

    /**
     * Applies the immediate entry right away, then arms one 150 ms one-shot timer for the
     * debounced entry. The timer handle lives in the shared one-element array.
     */
    static void scheduleDebounced(Consumer<IndexedEntry> focus,
                                  Function<int[], IndexedEntry> immediate,
                                  Function<int[], IndexedEntry> debounced,
                                  Timer[] handle, int[] args) {
        // A null focus or immediate function returns before the timer is touched, so any pending
        // debounced timer is left running. The immediate entry is delivered synchronously, before
        // any debounce.
        if (focus == null || immediate == null) return;
        IndexedEntry entry = immediate.apply(args);
        if (entry != null) focus.accept(entry);
        if (debounced == null) return;
        // The previous timer is stopped before it is replaced, so a burst of calls leaves only the
        // last one's debounced entry to fire. For example, calls at 0, 100 and 200 ms give a
        // single debounced callback about 350 ms in. Swing timers fire on the event dispatch
        // thread.
        if (handle[0] != null) handle[0].stop();
        // The lambda captures the args array itself, not a copy, so any change the caller makes to
        // it before the timer fires is seen by the debounced function.
        handle[0] = new Timer(150, e -> {
            IndexedEntry full = debounced.apply(args);
            if (full != null) focus.accept(full);
        });
        handle[0].setRepeats(false);
        handle[0].start();
    }

    /** The views and hooks a built panel exposes to its owner. */
    public static final class PanelHandles {
        public final JComponent chartView, tableView, noteView;
        public final JCheckBox todayMoneyBox;
        public final TooltipState tooltipState;
        public final Function<String, DisplayMode> modeLookup;
        public final BiConsumer<String, DisplayMode> modeSetter;
        public final Supplier<SimulationSummary> leftSummary, rightSummary, combinedSummary;
        public final IntConsumer selectIndex;
        public final IntConsumer refreshPanels;
        public final Consumer<int[]> setSelection;
        public final Supplier<ScenarioRanking> leftRanking, rightRanking, combinedRanking;
        public final Runnable onRefresh;
        /**
         * Both builders replace this no-op and actionSetter after construction. The couple version
         * pushes the same three actions to every panel, and the single version pushes them to its
         * one panel; each reads entries 0 to 2 of the array.
         */
        public Runnable refreshAction = () -> {};
        public java.util.function.Consumer<Runnable[]> actionSetter = r -> {};
        public final java.util.function.Supplier<List<YearProjection>> leftRows, rightRows;
        /**
         * Index 0 gives the first panel's snapshot and 1 the second's. For a couple, any other
         * index gives the combined panel; for a single person, it gives null.
         */
        final java.util.function.IntFunction<DragLock.SelectionData> dragLocks;

        /**
         * The single-person builder passes null for the table and note views, the right and
         * combined summaries and rankings, and the right rows.
         */
        PanelHandles(JComponent chartView, JComponent tableView, JComponent noteView,
                     JCheckBox todayMoneyBox, TooltipState tooltipState,
                     Function<String, DisplayMode> modeLookup, BiConsumer<String, DisplayMode> modeSetter,
                     Supplier<SimulationSummary> leftSummary, Supplier<SimulationSummary> rightSummary,
                     Supplier<SimulationSummary> combinedSummary, IntConsumer selectIndex,
                     IntConsumer refreshPanels, Consumer<int[]> setSelection,
                     Supplier<ScenarioRanking> leftRanking, Supplier<ScenarioRanking> rightRanking,
                     Supplier<ScenarioRanking> combinedRanking, Runnable onRefresh,
                     java.util.function.Supplier<List<YearProjection>> leftRows,
                     java.util.function.Supplier<List<YearProjection>> rightRows,
                     java.util.function.IntFunction<DragLock.SelectionData> dragLocks) {
            this.chartView = chartView; this.tableView = tableView; this.noteView = noteView;
            this.todayMoneyBox = todayMoneyBox; this.tooltipState = tooltipState;
            this.modeLookup = modeLookup; this.modeSetter = modeSetter;
            this.leftSummary = leftSummary; this.rightSummary = rightSummary;
            this.combinedSummary = combinedSummary; this.selectIndex = selectIndex;
            this.refreshPanels = refreshPanels; this.setSelection = setSelection;
            this.leftRanking = leftRanking; this.combinedRanking = combinedRanking;
            this.rightRanking = rightRanking; this.onRefresh = onRefresh;
            this.leftRows = leftRows; this.rightRows = rightRows; this.dragLocks = dragLocks;
        }
    }

    /**
     * Re-dispatches the panel's current ranking at the given index.
     */
    private static void updateSeriesAt(ChartPanel panel, int index) {
        // Takes the rank from whatever ranking the panel currently holds, so nothing is sent until
        // a refresh has set one. No series is recomputed here; the existing selection is only
        // dispatched again at the new index.
        ScenarioRanking ranking = panel.getCurrent();
        if (ranking == null) return;
        panel.dispatchSelection(new IndexedEntry(ranking.rankOf(index), index, ranking));
    }

    /**
     * Builds the two per-person panels and the combined household panel of a couple.
     */
    public static PanelHandles buildPairPanel(
            String leftName, List<YearProjection> leftBase, Color leftColor,
            AgeRateSchedule leftSchedule, Function<AgeRateSchedule, List<YearProjection>> leftTransform,
            boolean leftLeavesToChildren, boolean leftKeepsFamilyWealth,
            String rightName, List<YearProjection> rightBase, Color rightColor,
            AgeRateSchedule rightSchedule, Function<AgeRateSchedule, List<YearProjection>> rightTransform,
            boolean rightLeavesToChildren, boolean rightKeepsFamilyWealth,
            int leftStart, int rightStart, SeriesFactory factory,
            String inheritanceLabel, List<YearProjection> combinedBase, Color combinedColor,
            boolean todaysMoney, Consumer<Boolean> onTodaysMoney, ChartModes chartConfig,
            Consumer<ChartModes> onChartModesChanged, Runnable chartRebuild, Runnable grandRefresh,
            List<Expense> leftExpenseSources, List<Expense> rightExpenseSources,
            ExpenseTableModel leftExpenseTableModel, ExpenseTableModel rightExpenseTableModel,
            OwnershipForm.OwnershipState leftOwnership, OwnershipForm.OwnershipState rightOwnership,
            Map<String, Object> leftConfig, Map<String, Object> rightConfig,
            Map<String, Object> combinedConfig, Map<String, Object> inheritanceConfig,
            Function<String, String> leftEditTab, Function<String, String> rightEditTab,
            Function<String, String> combinedEditTab,
            Runnable skipToRetirement, Runnable onEdit, boolean showRetryCaps,
            ScenarioRanking leftRanking, ScenarioRanking rightRanking, ScenarioRanking combinedRanking,
            int withProbability, IntConsumer onProbabilityChanged, Runnable refreshTarget,
            RowListener sharedDrag, IntConsumer tabDrop,
            BiConsumer<Integer, Integer> ownDrags, Consumer<int[]> rowDrop, Consumer<IndexedEntry> chartDrop,
            PlanSlot planSlot, Runnable onKeep, Runnable onRename, Runnable onCompare) {
        // Expense snapshots are grouped once, when the panels are built: one map per person, plus
        // a combined map that groups both people's expenses by year and by kind.
        Map leftExpenseSnapshots =
                ExpenseFormatter.groupByYear(leftExpenseSources);
        Map rightExpenseSnapshots =
                ExpenseFormatter.groupByYear(rightExpenseSources);
        Map combinedExpenseSnapshots =
                ExpenseFormatter.groupByYearAndKind(leftExpenseSources, rightExpenseSources);
        // Each per-person adder is null without that person's table model. The combined adder
        // needs both models and opens the two-person dialog.
        ExpenseAdder leftAddExpense = leftExpenseTableModel == null ? null
                : (parent, year, today) -> ExpenseDialogs.showSingle(
                        parent, leftName, year, leftExpenseTableModel, today);
        ExpenseAdder rightAddExpense = rightExpenseTableModel == null ? null
                : (parent, year, today) -> ExpenseDialogs.showSingle(
                        parent, rightName, year, rightExpenseTableModel, today);
        ExpenseAdder combinedAddExpense =
                (leftExpenseTableModel != null && rightExpenseTableModel != null)
                ? (parent, year, today) -> ExpenseDialogs.showPair(
                parent, leftName, leftExpenseTableModel, rightName, rightExpenseTableModel,
                year, today)
                : null;
        int n = leftBase.get(leftBase.size() - 1).year + 1;
        // Age minus year on the first row gives the offset the combined panel's series specs and
        // range slider use; for example, age 60 in year 10 gives 50.
        int leftAge0 = leftBase.get(0).age - leftBase.get(0).year;
        int rightAge0 = rightBase.get(0).age - rightBase.get(0).year;

        // Mutable per-person state shared by the closures below.
        final class Starts {
            int left = leftStart, right = rightStart;
            boolean keepLeft = leftKeepsFamilyWealth, keepRight = rightKeepsFamilyWealth;
            boolean splitLeft = leftLeavesToChildren, splitRight = rightLeavesToChildren;
            List<YearProjection> leftRows = leftBase, rightRows = rightBase;
        }
        Starts starts = new Starts();
        // Holders for hooks that are assigned after the panels exist.
        final Runnable[] doRefresh = new Runnable[1];
        final IntConsumer[] seriesDrag = new IntConsumer[1];
        final int[] targetProbability = {withProbability};
        // Starts as the combined ranking that was passed in. Each refresh with rankings replaces
        // it with the merged ranking, which the inheritance tab builders read when they build
        // their page slider.
        final ScenarioRanking[] targetRanking = {combinedRanking}; // combined tab
        // With showRetryCaps set, exactly one of the two dry runs returns a value, because their
        // start comparisons are complementary. Left start 67 against right start 65 makes this one
        // return the right person's summary while rightDryRun returns null. Without showRetryCaps,
        // both return null.
        Supplier<FirstDeath> leftDryRun = () -> {
            if (showRetryCaps && starts.left > starts.right) {
                double[] rates = SeriesSelector.summarize(starts.rightRows, starts.right,
                        starts.splitRight, starts.keepRight, showRetryCaps, rightOwnership);
                return new FirstDeath(rightName, starts.right, rates[0], rates[1], rates[2]);
            }
            return null;
        };
        Supplier<FirstDeath> rightDryRun = () -> {
            if (showRetryCaps && starts.left <= starts.right) {
                double[] rates = SeriesSelector.summarize(starts.leftRows, starts.left,
                        starts.splitLeft, starts.keepLeft, showRetryCaps, leftOwnership);
                return new FirstDeath(leftName, starts.left, rates[0], rates[1], rates[2]);
            }
            return null;
        };
        // Caches the per-sample series between refreshes; onScenarioChange clears it before
        // recomputing with new levers.
        CellCache cellSlot = new CellCache();
        // Each call reruns the simulation with the starts and levers current at that moment. All
        // three page functions go through it, so every page request costs one factory run.
        IntFunction<ChartSeries> seriesAt = idx -> factory.apply(starts.left, starts.right,
                starts.keepLeft, starts.keepRight, idx);
        IntFunction<Page> leftPageAt = idx -> {
            ChartSeries series = seriesAt.apply(idx);
            return new Page(series.firstPersonRows, series.firstPersonTotals);
        };
        IntFunction<Page> rightPageAt = idx -> {
            ChartSeries series = seriesAt.apply(idx);
            return new Page(series.secondPersonRows, series.secondPersonTotals);
        };
        // Pairs the per-person household rows from HouseholdProjection with the combined total
        // that SeriesSelector builds from both people's rows, totals and starts.
        IntFunction<Page> combinedPageAt = idx -> {
            ChartSeries series = seriesAt.apply(idx);
            List<YearProjection> diverging = new HouseholdProjection(
                    leftName, series.firstPersonRows, rightName, series.secondPersonRows).getRows();
            List<YearProjection> total = SeriesSelector.buildSeries(
                    leftName, series.firstPersonRows, series.firstPersonTotals,
                    rightName, series.secondPersonRows, series.secondPersonTotals,
                    starts.left, starts.right);
            return new Page(diverging, total);
        };
        // Chart mappers: arr[0] is this panel's start, arr[1] (when present) the other one;
        // failures map to null.
        Function<int[], SeriesPair> leftMapper = arr -> {
            try {
                ChartSeries series = factory.apply(
                        arr[0], arr.length > 1 ? arr[1] : starts.right,
                        starts.keepLeft, starts.keepRight, null);
                return new SeriesPair(series.firstPersonRows, series.firstPersonTotals);
            } catch (Exception ignored) { return null; }
        };
        Function<int[], SeriesPair> rightMapper = arr -> {
            try {
                // Here arr[0] is the right start, so the factory arguments are swapped: {66, 70}
                // runs factory(70, 66, ...).
                ChartSeries series = factory.apply(
                        arr.length > 1 ? arr[1] : starts.left, arr[0],
                        starts.keepLeft, starts.keepRight, null);
                return new SeriesPair(series.secondPersonRows, series.secondPersonTotals);
            } catch (Exception ignored) { return null; }
        };
        Function<int[], SeriesPair> combinedMapper = arr -> {
            try {
                // Needs both starts. A one-element array throws ArrayIndexOutOfBoundsException,
                // which is caught and gives null.
                int l = arr[0], r = arr[1];
                ChartSeries series = factory.apply(l, r, starts.keepLeft, starts.keepRight, null);
                List<YearProjection> diverging = new HouseholdProjection(
                        leftName, series.firstPersonRows, rightName, series.secondPersonRows).getRows();
                List<YearProjection> total = SeriesSelector.buildSeries(
                        leftName, series.firstPersonRows, series.firstPersonTotals,
                        rightName, series.secondPersonRows, series.secondPersonTotals, l, r);
                return new SeriesPair(diverging, total);
            } catch (Exception ignored) { return null; }
        };
        // Range mappers: rebase the captured ranking at the requested start.
        Function<int[], IndexedEntry> leftRange = arr -> {
            try {
                // Range mappers only rebase the captured ranking at the new start and do not rerun
                // any sample. That makes them much cheaper than the hover mappers below, which
                // answer the same question with fresh runs.
                if (leftRanking == null) return null;
                ScenarioRanking ranking = MonteCarlo.rebase(leftRanking, arr[0]);
                return new IndexedEntry(ranking.rankOf(targetProbability[0]),
                        targetProbability[0], ranking);
            } catch (Exception ignored) { return null; }
        };
        Function<int[], IndexedEntry> rightRange = arr -> {
            try {
                if (rightRanking == null) return null;
                ScenarioRanking ranking = MonteCarlo.rebase(rightRanking, arr[0]);
                return new IndexedEntry(ranking.rankOf(targetProbability[0]),
                        targetProbability[0], ranking);
            } catch (Exception ignored) { return null; }
        };
        Function<int[], IndexedEntry> combinedRange = arr -> {
            try {
                if (leftRanking == null) return null;
                int l = arr[0], r = arr[1];
                // Merges the captured combined ranking with both people's rankings, each rebased
                // at its own start, so the household rank reflects both l and r.
                ScenarioRanking ranking = MonteCarlo.mergeRanks(
                        combinedRanking, MonteCarlo.rebase(leftRanking, l),
                        MonteCarlo.rebase(rightRanking, r), l, r);
                return new IndexedEntry(ranking.rankOf(targetProbability[0]),
                        targetProbability[0], ranking);
            } catch (Exception ignored) { return null; }
        };
        // Hover mappers: re-run every sample at the requested starts and rank against those runs.
        Function<int[], IndexedEntry> leftHover = arr -> {
            try {
                if (leftRanking == null) return null;
                int l = arr[0], r = arr.length > 1 ? arr[1] : starts.right;
                // Costs one factory run per sample: a ranking of 500 samples means 500 simulations
                // for each hover. Sample i's rerun rows are then used to rebase entry i.
                int count = leftRanking.size();
                ChartSeries[] cells = new ChartSeries[count];
                for (int i = 0; i < count; i++) cells[i] = factory.apply(
                        l, r, starts.keepLeft, starts.keepRight, i);
                ScenarioRanking ranking = MonteCarlo.rebaseWith(
                        leftRanking, l, i -> cells[i].firstPersonRows);
                return new IndexedEntry(ranking.rankOf(targetProbability[0]),
                        targetProbability[0], ranking);
            } catch (Exception ignored) { return null; }
        };
        Function<int[], IndexedEntry> rightHover = arr -> {
            try {
                if (rightRanking == null) return null;
                int l = arr.length > 1 ? arr[1] : starts.left, r = arr[0];
                int count = rightRanking.size();
                ChartSeries[] cells = new ChartSeries[count];
                for (int i = 0; i < count; i++) cells[i] = factory.apply(
                        l, r, starts.keepLeft, starts.keepRight, i);
                ScenarioRanking ranking = MonteCarlo.rebaseWith(
                        rightRanking, r, i -> cells[i].secondPersonRows);
                return new IndexedEntry(ranking.rankOf(targetProbability[0]),
                        targetProbability[0], ranking);
            } catch (Exception ignored) { return null; }
        };
        Function<int[], IndexedEntry> combinedHover = arr -> {
            try {
                if (leftRanking == null) return null;
                int l = arr[0], r = arr[1];
                // Reruns every sample at both starts. The merge gets both rebased person rankings
                // and each sample's household rows, built from that sample's two person series.
                int count = leftRanking.size();
                ChartSeries[] cells = new ChartSeries[count];
                for (int i = 0; i < count; i++) cells[i] = factory.apply(
                        l, r, starts.keepLeft, starts.keepRight, i);
                ScenarioRanking ranking = MonteCarlo.mergeRanksWith(combinedRanking,
                        MonteCarlo.rebaseWith(leftRanking, l, i -> cells[i].firstPersonRows),
                        MonteCarlo.rebaseWith(rightRanking, r, i -> cells[i].secondPersonRows),
                        l, r, i -> new HouseholdProjection(
                                leftName, cells[i].firstPersonRows,
                                rightName, cells[i].secondPersonRows).getRows());
                return new IndexedEntry(ranking.rankOf(targetProbability[0]),
                        targetProbability[0], ranking);
            } catch (Exception ignored) { return null; }
        };
        // The series list is rebuilt from shared state each time it is asked for. This person is
        // drawn at position 0, with the other person added at position 1 and the false flag.
        ChartPanel leftLens = new ChartPanel(leftName, leftBase, leftSchedule,
                leftTransform, () -> starts.splitLeft, () -> starts.keepLeft,
                () -> List.of(
                        new SeriesSpec(leftName, leftColor, starts.left).withPosition(0),
                        new SeriesSpec(rightName, rightColor, starts.right, false).withPosition(1)),
                sel -> {
                    // The start is stored before the refresh because doRefresh reads starts.left;
                    // in the other order the redraw would use the old start. Both starts are then
                    // reported together.
                    starts.left = sel[0];
                    doRefresh[0].run();
                    if (rowDrop != null)
                        rowDrop.accept(new int[]{starts.left, starts.right});
                },
                null, null, null, () -> starts.leftRows,
                leftExpenseSnapshots, leftAddExpense, leftOwnership, leftConfig, leftEditTab,
                skipToRetirement, onEdit, showRetryCaps, leftDryRun,
                leftBase, rightName, leftRanking, withProbability, true,
                idx -> seriesDrag[0].accept(idx), leftPageAt, leftRanking,
                planSlot, onKeep, onRename, onCompare);
        ChartPanel rightLens = new ChartPanel(rightName, rightBase, rightSchedule,
                rightTransform, () -> starts.splitRight, () -> starts.keepRight,
                () -> List.of(
                        new SeriesSpec(rightName, rightColor, starts.right).withPosition(1),
                        new SeriesSpec(leftName, leftColor, starts.left, false).withPosition(0)),
                sel -> {
                    // Mirrors the left panel: the right person is drawn at position 1 and the left
                    // at 0, and a selection updates the right start before the refresh.
                    starts.right = sel[0];
                    doRefresh[0].run();
                    if (rowDrop != null)
                        rowDrop.accept(new int[]{starts.left, starts.right});
                },
                null, null, null, () -> starts.rightRows,
                rightExpenseSnapshots, rightAddExpense, rightOwnership, rightConfig,
                rightEditTab, skipToRetirement, onEdit, showRetryCaps,
                rightDryRun, rightBase, leftName, rightRanking, withProbability,
                true, idx -> seriesDrag[0].accept(idx), rightPageAt, rightRanking,
                planSlot, onKeep, onRename, onCompare);
        // The combined panel's selection carries both starts, with sel[0] for the left person and
        // sel[1] for the right. The array is passed to rowDrop unchanged.
        Consumer<int[]> sharedSelectionChanged = sel -> {
            starts.left = sel[0];
            starts.right = sel[1];
            doRefresh[0].run();
            if (rowDrop != null) rowDrop.accept(sel);
        };
        Consumer<int[]> combinedRowChanged = combinedChartRow -> {
            if (ownDrags == null) return;
            // Reports each person's chart row separately, tagged 0 for the left person and 1 for
            // the right, matching the tags the person panels use.
            ownDrags.accept(0, combinedChartRow[0]);
            ownDrags.accept(1, combinedChartRow[1]);
        };
        // The year span is taken from the first and last combined base rows. The chart-data
        // supplier reads the person panels' rows only when it is called, so it reflects whatever
        // rows they hold at that moment.
        RangeSlider combinedBaseSummary = new RangeSlider(
                leftSchedule, rightSchedule, leftAge0, rightAge0,
                combinedBase.get(0).year, combinedBase.get(combinedBase.size() - 1).year,
                () -> ChartPainter.buildChartData(
                        leftLens.getRows(), leftSchedule,
                        rightLens.getRows(), rightSchedule))
                .setNames(leftName, rightName);
        // Lets the tab-drop guard see the combined panel once it exists.
        ChartPanel[] combinedLensHolder = new ChartPanel[1];
        // Sums each living owner's estate above the allowances, using that owner's levers.
        TabKey combinedIsZero = new TabKey(
                row -> {
                    // A row without owner rows scores 0.0, and null or deceased owners add
                    // nothing. An owner whose key equals leftName is taxed with the left levers,
                    // and any other key with the right ones.
                    double estate = 0.0;
                    if (row.ownerRows != null) {
                        for (Map.Entry<String, YearProjection> entry : row.ownerRows.entrySet()) {
                            YearProjection owner = entry.getValue();
                            if (owner != null && !owner.deceased) {
                                boolean isLeft = entry.getKey().equals(leftName);
                                estate += InheritanceTaxCalculator.netEstateAfterTax(owner,
                                        isLeft ? starts.splitLeft : starts.splitRight,
                                        isLeft ? starts.keepLeft : starts.keepRight);
                            }
                        }
                    }
                    return estate;
                }, () -> null);
        // This panel's schedule transform always throws, so it must never be asked to recompute
        // from a schedule. Its rows arrive only through setRows, and its split and keep suppliers
        // are fixed at null and false.
        ChartPanel combinedLens = new ChartPanel(inheritanceLabel, combinedBase,
                combinedBaseSummary,
                schedule -> { throw new UnsupportedOperationException(
                        "Combined phase edits recompute via crossPersonRecompute"); },
                () -> null, () -> false,
                () -> List.of(
                        new SeriesSpec(leftName, leftColor, starts.left, true, leftAge0).withPosition(0),
                        new SeriesSpec(rightName, rightColor, starts.right, true, rightAge0).withPosition(1)),
                sharedSelectionChanged,
                "Inheritance",
                TabContentBuilder.withKey((totalsMode, param, onSyncReady, multiChart, multiTitle, multiContent, data) ->
                        ResultsPanelBuilder.buildHouseholdInheritancePanel(
                                leftName, leftLens.getRows(), starts.splitLeft, starts.keepLeft,
                                rightName, rightLens.getRows(), starts.splitRight, starts.keepRight,
                                inheritanceConfig, totalsMode,
                                List.of(
                                        new SeriesSpec(leftName, leftColor, starts.left, true, leftAge0).withPosition(0),
                                        new SeriesSpec(rightName, rightColor, starts.right, true, rightAge0).withPosition(1)),
                                sharedSelectionChanged, combinedRowChanged,
                                leftMapper, rightMapper, starts.leftRows, starts.rightRows,
                                leftOwnership, combinedExpenseSnapshots, combinedAddExpense, showRetryCaps,
                                targetRanking[0] == null ? null : new PageSlider(
                                        targetRanking[0], targetProbability[0],
                                        idx -> seriesDrag[0].accept(idx), false),
                                targetRanking[0] == null ? null : seriesAt,
                                sharedDrag, idx -> {
                            // Forwards the index while the combined panel is not yet stored, or
                            // while it is not in the middle of its own dispatch. Drops raised
                            // during its own dispatch are therefore not passed to tabDrop.
                            if (tabDrop != null && (combinedLensHolder[0] == null || !combinedLensHolder[0].isDispatching()))
                                tabDrop.accept(idx);
                        },
                                param, onSyncReady, multiChart, multiTitle, multiContent, data), combinedIsZero),
                (totalsMode, param, onSyncReady, multiChart, multiTitle, multiContent, data) ->
        ResultsPanelBuilder.buildHouseholdInheritanceTable(
                                leftName, leftLens.getRows(), starts.splitLeft, starts.keepLeft,
                                rightName, rightLens.getRows(), starts.splitRight, starts.keepRight,
                                totalsMode, starts.left, starts.right, starts.leftRows, starts.rightRows,
                                leftOwnership, inheritanceConfig,
                                targetRanking[0] == null ? null : new PageSlider(
                                        targetRanking[0], targetProbability[0],
                                        idx -> seriesDrag[0].accept(idx), false),
                                targetRanking[0] == null ? null : seriesAt,
                                sharedDrag, idx -> {
                            if (tabDrop != null && (combinedLensHolder[0] == null || !combinedLensHolder[0].isDispatching()))
                                tabDrop.accept(idx);
                        },
                                param, onSyncReady, multiChart, multiTitle, multiContent),
                () -> SeriesSelector.buildSeries(
                        leftName, leftLens.getRows(), starts.leftRows,
                        rightName, rightLens.getRows(), starts.rightRows,
                        starts.left, starts.right),
                combinedExpenseSnapshots, combinedAddExpense, null,
                combinedConfig, combinedEditTab,
                skipToRetirement, onEdit, false, null, null, null,
                combinedRanking, withProbability, false,
                idx -> seriesDrag[0].accept(idx), combinedPageAt, combinedRanking, planSlot, onKeep,
                onRename, onCompare);
        // From here on, the tab-drop guards in both inheritance builders can check whether the
        // combined panel is dispatching.
        combinedLensHolder[0] = combinedLens;
        // All three panels share one drag tracker, hover handler and pick handler, so an
        // interaction in any of them reaches the owner through the same callbacks.
        leftLens.setTracker(sharedDrag);
        rightLens.setTracker(sharedDrag);
        combinedLens.setTracker(sharedDrag);
        leftLens.setHoverHandler(tabDrop);
        rightLens.setHoverHandler(tabDrop);
        rightLens.setMode(1);
        combinedLens.setMode(2);
        combinedLens.setHoverHandler(tabDrop);
        // Per-person changes are tagged 0 and 1 before they go to ownDrags. The combined panel
        // reports both rows through combinedRowChanged.
        leftLens.setChangeHandler(cr -> { if (ownDrags != null) ownDrags.accept(0, cr[0]); });
        rightLens.setChangeHandler(cr -> { if (ownDrags != null) ownDrags.accept(1, cr[0]); });
        leftLens.setPickHandler(chartDrop);
        rightLens.setPickHandler(chartDrop);
        combinedLens.setPickHandler(chartDrop);
        combinedLens.setChangeHandler(combinedRowChanged);
        // Each panel gets its own chart, range and hover mappers, and all of them read the same
        // shared starts and levers.
        leftLens.setChartMapper(leftMapper);
        rightLens.setChartMapper(rightMapper);
        combinedLens.setChartMapper(combinedMapper);
        leftLens.setRangeMapper(leftRange);
        rightLens.setRangeMapper(rightRange);
        combinedLens.setRangeMapper(combinedRange);
        leftLens.setHoverMapper(leftHover);
        rightLens.setHoverMapper(rightHover);
        combinedLens.setHoverMapper(combinedHover);
        // Seeds the combined panel from the base rows; the first doRefresh below replaces them.
        combinedLens.setRows(
                new HouseholdProjection(leftName, leftBase, rightName, rightBase).getRows());
        seriesDrag[0] = op -> {
            // The new index is stored first so that the refresh, and any mapper running later,
            // ranks at it. The index is then pushed to all three panels and the owner before the
            // full recompute.
            targetProbability[0] = op;
            leftLens.setIndex(op);
            rightLens.setIndex(op);
            combinedLens.setIndex(op);
            if (onProbabilityChanged != null) onProbabilityChanged.accept(op);
            doRefresh[0].run();
        };
        doRefresh[0] = () -> {
            // With rankings, rebase every sample at the current starts and run the canonical
            // simulation for the selected sample.
            Integer sample = null;
            // Without a left ranking, only the canonical series is recomputed and the panels'
            // rankings are left as they are.
            if (leftRanking != null) {
                // The same per-sample cells feed both rebased person rankings and the merged
                // household ranking, so each sample is simulated once per refresh unless the cache
                // still holds it.
                ChartSeries[] localSeriesList =
                        cellSlot.buildCells(leftRanking.size(),
                                starts.left, starts.right, starts.keepLeft, starts.keepRight,
                                targetProbability[0], seriesAt);
                ScenarioRanking rebasedLeftRanking = MonteCarlo.rebaseWith(
                        leftRanking, starts.left, i -> localSeriesList[i].firstPersonRows);
                ScenarioRanking rebasedRightRanking = MonteCarlo.rebaseWith(
                        rightRanking, starts.right, i -> localSeriesList[i].secondPersonRows);
                ScenarioRanking rebasedCombinedRanking = MonteCarlo.mergeRanksWith(
                        combinedRanking, rebasedLeftRanking, rebasedRightRanking,
                        starts.left, starts.right, i -> new HouseholdProjection(
                                leftName, localSeriesList[i].firstPersonRows,
                                rightName, localSeriesList[i].secondPersonRows).getRows());
                leftLens.setIndex(targetProbability[0]);
                rightLens.setIndex(targetProbability[0]);
                combinedLens.setIndex(targetProbability[0]);
                if (onProbabilityChanged != null) onProbabilityChanged.accept(targetProbability[0]);
                leftLens.setCurrent(rebasedLeftRanking);
                rightLens.setCurrent(rebasedRightRanking);
                combinedLens.setCurrent(rebasedCombinedRanking);
                // Keeping the merged ranking here means the inheritance tab builders, which read
                // targetRanking[0] when they run, build their page slider from it.
                targetRanking[0] = rebasedCombinedRanking;
                // With rankings, the canonical run replays the selected sample; otherwise sample
                // stays null and the factory gives its canonical run.
                sample = targetProbability[0];
            }
            ChartSeries canonical = factory.apply(
                    starts.left, starts.right, starts.keepLeft, starts.keepRight, sample);
            // The shared state takes the totals, not the drawn rows. The dry runs, the inheritance
            // builders and the single-argument mappers read these lists.
            starts.leftRows = canonical.firstPersonTotals;
            starts.rightRows = canonical.secondPersonTotals;
            leftLens.setRows(canonical.firstPersonRows);
            rightLens.setRows(canonical.secondPersonRows);
            HouseholdProjection projection = new HouseholdProjection(
                    leftName, leftLens.getRows(), rightName, rightLens.getRows());
            combinedLens.setRows(new HouseholdProjection(leftName, canonical.firstPersonRows, rightName, canonical.secondPersonRows).getRows());
            combinedLens.setRows(projection.getRows());
            // Flushing comes only after all three panels have new rows, and the owner's grand
            // refresh runs last, once every panel is up to date.
            leftLens.flushRefresh();
            rightLens.flushRefresh();
            combinedLens.flushRefresh();
            if (grandRefresh != null) grandRefresh.run();
        };
        // When rankings exist and the owner supplied a refresh target, a panel's refresh request
        // goes to the owner; otherwise the panels recompute locally through doRefresh.
        Runnable dropCall = leftRanking != null && refreshTarget != null
                ? refreshTarget
                : doRefresh[0];
        leftLens.setRefreshCallback(dropCall);
        rightLens.setRefreshCallback(dropCall);
        combinedLens.setRefreshCallback(dropCall);
        // The buttons use the first word of each name, while the combined panel gets a fixed
        // label.
        leftLens.setEditText("Edit " + ChartPainter.firstWord(leftName));
        rightLens.setEditText("Edit " + ChartPainter.firstWord(rightName));
        combinedLens.setEditText("Edit People");
        // Rebuilds the combined rows from the rows the person panels currently hold, then rebuilds
        // all three. Whichever panel triggers a reset, the panels end up consistent with each
        // other.
        Runnable combinedReset = () -> {
            combinedLens.setRows(new HouseholdProjection(leftName, leftLens.getRows(), rightName, rightLens.getRows()).getRows());
            leftLens.rebuild();
            rightLens.rebuild();
            combinedLens.rebuild();
        };
        leftLens.setResetCallback(combinedReset);
        rightLens.setResetCallback(combinedReset);
        combinedLens.setResetCallback(combinedReset);
        // Panels are only switched when the flag is set; otherwise they keep their own default.
        if (todaysMoney) {
            leftLens.setTodaysMoney(true);
            rightLens.setTodaysMoney(true);
            combinedLens.setTodaysMoney(true);
        }
        leftLens.setChartConfig(chartConfig);
        rightLens.setChartConfig(chartConfig);
        combinedLens.setChartConfig(chartConfig);
        // The first refresh runs before the handles are returned, so their row, ranking and
        // summary suppliers start out with computed values.
        doRefresh[0].run();
        // Colors is used as a JCheckBox here, and the listener below casts back to it to update
        // the focus ring.
        JCheckBox todayMoneyBox = new Colors("Today's Money", todaysMoney);
        todayMoneyBox.setFont(Theme.font(0, 12));
        todayMoneyBox.setOpaque(false);
        todayMoneyBox.setRequestFocusEnabled(false);
        todayMoneyBox.setToolTipText(
                "<html>Show every figure adjusted for inflation, in today's<br/>"
                        + "money, instead of the nominal (future) amount it would<br/>"
                        + "actually be — applies to every chart, table, and hover note.</html>");
        // The owner is told synchronously. The panels are flipped later through invokeLater, after
        // this listener returns, while the focus ring is updated at once, before that deferred
        // flip.
        todayMoneyBox.addActionListener(e -> {
            boolean on = todayMoneyBox.isSelected();
            onTodaysMoney.accept(on);
            // Flip the panels in place once the listener has returned.
            SwingUtilities.invokeLater(() -> {
                leftLens.setTodaysMoney(on);
                rightLens.setTodaysMoney(on);
                combinedLens.setTodaysMoney(on);
                leftLens.flushRefresh();
                rightLens.flushRefresh();
                combinedLens.flushRefresh();
                if (chartRebuild != null) chartRebuild.run();
            });
            ((Colors) todayMoneyBox).updateFocusRing();
        });
        TooltipState tooltipState = new TooltipState();
        // Reads only the left panel's config. That is enough because modeSetter applies every
        // change to all three panels, and the same left config is what onChartModesChanged
        // receives.
        Function<String, DisplayMode> modeLookup = label -> leftLens.getChartConfig().modeFor(label);
        BiConsumer<String, DisplayMode> modeSetter = (label, mode) -> {
            leftLens.setChartOption(label, mode);
            rightLens.setChartOption(label, mode);
            combinedLens.setChartOption(label, mode);
            leftLens.flushRefresh();
            rightLens.flushRefresh();
            combinedLens.flushRefresh();
            onChartModesChanged.accept(leftLens.getChartConfig());
        };
        // Ownership levers changed elsewhere: drop cached cells, reread the levers and recompute.
        Runnable onScenarioChange = () -> {
            // The cells are cleared first so the refresh does not reuse samples computed with the
            // old levers. A keep flag is true only when the tenancy is tenants in common and the
            // trust choice is a discretionary trust together; any other tenancy gives false.
            cellSlot.invalidateCells();
            starts.splitLeft = leftOwnership.isLeavingToChildren();
            starts.splitRight = rightOwnership.isLeavingToChildren();
            starts.keepLeft = leftOwnership.getTenancy() == Property.Ownership.TENANTS_IN_COMMON
                    && leftOwnership.getTrustChoice() == TrustTypes.TrustType.DISCRETIONARY_TRUST;
            starts.keepRight = rightOwnership.getTenancy() == Property.Ownership.TENANTS_IN_COMMON
                    && rightOwnership.getTrustChoice() == TrustTypes.TrustType.DISCRETIONARY_TRUST;
            doRefresh[0].run();
        };
        // selectIndex goes through seriesDrag and triggers a full recompute, while refreshPanels
        // only dispatches the current rankings again at the index. setSelection resets all three
        // panels before applying both starts, and onRefresh is the lever-change recompute.
        PanelHandles handles = new PanelHandles(
                leftLens.getPanel(), rightLens.getPanel(), combinedLens.getPanel(),
                todayMoneyBox, tooltipState,
                modeLookup, modeSetter,
                leftLens::computeState, rightLens::computeState, combinedLens::computeState,
                idx -> seriesDrag[0].accept(idx),
                idx -> {
                    updateSeriesAt(leftLens, idx);
                    updateSeriesAt(rightLens, idx);
                    updateSeriesAt(combinedLens, idx);
                },
                sel -> {
                    leftLens.reset();
                    rightLens.reset();
                    combinedLens.reset();
                    sharedSelectionChanged.accept(sel);
                },
                leftLens::getCurrent, rightLens::getCurrent, combinedLens::getCurrent,
                onScenarioChange,
                leftLens::getRows, rightLens::getRows,
                idx -> idx == 0 ? leftLens.buildSnapshot()
                        : idx == 1 ? rightLens.buildSnapshot() : combinedLens.buildSnapshot());
        // Applies the same three actions to every panel. An array shorter than three throws
        // ArrayIndexOutOfBoundsException.
        handles.actionSetter = actions -> {
            leftLens.setActions(actions[0], actions[1], actions[2]);
            rightLens.setActions(actions[0], actions[1], actions[2]);
            combinedLens.setActions(actions[0], actions[1], actions[2]);
        };
        // Every panel is rebuilt before any is flushed.
        handles.refreshAction = () -> { leftLens.rebuild(); rightLens.rebuild(); combinedLens.rebuild();
            leftLens.flushRefresh(); rightLens.flushRefresh(); combinedLens.flushRefresh(); };
        return handles;
    }

    /**
     * Builds the panel for a single person.
     */
    public static PanelHandles buildSinglePanel(
            String personName, List<YearProjection> initialRows, Color color,
            AgeRateSchedule schedule,
            Function<AgeRateSchedule, List<YearProjection>> transform,
            int retirementAge, IntConsumer onRetirementAge,
            Supplier<List<YearProjection>> rowsProvider, boolean todaysMoney, Consumer<Boolean> onTodaysMoney,
            ChartModes chartConfig, Consumer<ChartModes> onChartModesChanged,
            Runnable chartRebuild, Runnable grandRefresh,
            List<Expense> expenseSources, ExpenseTableModel expenseTableModel,
            OwnershipForm.OwnershipState ownershipState, Map<String, Object> panelConfig,
            Function<String, String> editTabTitle, Runnable skipToRetirement,
            Runnable onEdit, ScenarioRanking ranking, int withProbability,
            IntConsumer onProbabilityChanged, Runnable refreshTarget,
            IntFunction<List<YearProjection>> rowsAt,
            RowListener sharedDrag, IntConsumer tabDrop, IntConsumer ownDrag,
            Consumer<IndexedEntry> chartDrop,
            PlanSlot planSlot, Runnable onKeep, Runnable onRename, Runnable onCompare) {
        // Mutable state shared by the closures below.
        final class Cursor {
            /**
             * A lambda can only capture effectively final locals, so the start age and current
             * rows live here, and the closures read them when they run.
             */
            int startAge = retirementAge;
            List<YearProjection> rows = initialRows;
        }
        Cursor cursor = new Cursor();
        // Hook holders assigned after the panel exists.
        final Runnable[] doRefresh = new Runnable[1];
        final IntConsumer[] seriesDrag = new IntConsumer[1];
        final int[] targetProbability = {withProbability};
        ExpenseAdder addExpense = expenseTableModel == null ? null
                : (parent, year, today) -> ExpenseDialogs.showSingle(
                        parent, personName, year, expenseTableModel, today);
        Consumer<int[]> selectionChanged = sel -> {
            // The start age is stored and the owner is told before the refresh, because doRefresh
            // reads cursor.startAge.
            cursor.startAge = sel[0];
            if (onRetirementAge != null) onRetirementAge.accept(sel[0]);
            doRefresh[0].run();
        };
        // Both levers are evaluated on every call, so a change to the ownership state shows on the
        // next read. A null ownership state gives false for both.
        BooleanSupplier keepsWholeWealth = () -> ownershipState != null
                && ownershipState.getTenancy() == Property.Ownership.TENANTS_IN_COMMON
                && ownershipState.getTrustChoice() == TrustTypes.TrustType.DISCRETIONARY_TRUST;
        Supplier<Boolean> splitFamilyEstate = () -> ownershipState != null && ownershipState.isLeavingToChildren();
        // No pages without rowsAt. Otherwise each page splits that index's rows at the current
        // start age.
        IntFunction<Page> capturedPages = rowsAt == null ? null
                : index -> PagingUtil.paginate(rowsAt.apply(index), cursor.startAge);
        Map expenseSnapshots =
                ExpenseFormatter.groupByYear(expenseSources);
        ChartPanel singleLens = new ChartPanel(personName, initialRows, schedule, transform, splitFamilyEstate,
                keepsWholeWealth, () -> List.of(
                new SeriesSpec(personName, color, cursor.startAge).withPosition(0)),
                selectionChanged, null, null, null, () -> cursor.rows, expenseSnapshots, addExpense,
                ownershipState, panelConfig, editTabTitle, skipToRetirement, onEdit,
                false, null, null, null, ranking, withProbability,
                true, idx -> seriesDrag[0].accept(idx), capturedPages, null, planSlot,
                onKeep, onRename, onCompare);
        doRefresh[0] = () -> {
            // Unlike the couple refresh, this one takes rows from the provider instead of
            // rerunning samples, and it rebases the ranking at the start age without per-sample
            // runs.
            List<YearProjection> projRows = rowsProvider.get();
            cursor.rows = projRows;
            if (ranking != null) {
                ScenarioRanking rebased = MonteCarlo.rebase(
                        ranking, cursor.startAge);
                singleLens.setIndex(targetProbability[0]);
                if (onProbabilityChanged != null) onProbabilityChanged.accept(targetProbability[0]);
                singleLens.setCurrent(rebased);
            }
            // The panel shows the provider rows re-aged from the start age, while cursor.rows
            // keeps them unchanged.
            singleLens.setRows(MainFrame.withAgeFrom(
                    projRows, cursor.startAge));
            singleLens.flushRefresh();
            if (grandRefresh != null) grandRefresh.run();
        };
        seriesDrag[0] = op -> {
            // The index is stored before the refresh so the refresh and range mapper rank at it.
            // The owner is notified before the recompute.
            targetProbability[0] = op;
            singleLens.setIndex(op);
            if (onProbabilityChanged != null) onProbabilityChanged.accept(op);
            doRefresh[0].run();
        };
        // A refresh request goes to the owner only when both a ranking and a refresh target exist;
        // otherwise the panel refreshes locally.
        singleLens.setRefreshCallback(ranking != null && refreshTarget != null
                ? refreshTarget : doRefresh[0]);
        singleLens.setEditText("Edit " + ChartPainter.firstWord(personName));
        singleLens.setTracker(sharedDrag);
        singleLens.setHoverHandler(tabDrop);
        singleLens.setChangeHandler(cr -> { if (ownDrag != null) ownDrag.accept(cr[0]); });
        singleLens.setPickHandler(chartDrop);
        // Pairs the provider rows re-aged from cr[0] with the same rows unchanged; any exception
        // gives null. No hover mapper is set for a single person.
        singleLens.setChartMapper(cr -> {
            try {
                List<YearProjection> rows = rowsProvider.get();
                return new SeriesPair(MainFrame.withAgeFrom(rows, cr[0]), rows);
            } catch (Exception e) { return null; }
        });
        // Rebases the captured ranking at cr[0] and ranks the selected index against it; with no
        // ranking, or on any exception, the result is null.
        singleLens.setRangeMapper(cr -> {
            try {
                if (ranking == null) return null;
                ScenarioRanking rebased = MonteCarlo.rebase(ranking, cr[0]);
                return new IndexedEntry(rebased.rankOf(targetProbability[0]), targetProbability[0], rebased);
            } catch (Exception e) { return null; }
        });
        if (todaysMoney) singleLens.setTodaysMoney(true);
        singleLens.setChartConfig(chartConfig);
        // The first refresh runs before the handles are returned, so rows and rankings are in
        // place.
        doRefresh[0].run();
        JCheckBox todayMoneyBox = new Colors("Today's Money", todaysMoney);
        todayMoneyBox.setFont(Theme.font(0, 12));
        todayMoneyBox.setOpaque(false);
        todayMoneyBox.setRequestFocusEnabled(false);
        todayMoneyBox.setToolTipText(
                "<html>Show every figure adjusted for inflation, in today's<br/>"
                        + "money, instead of the nominal (future) amount it would<br/>"
                        + "actually be.</html>");
        // The owner is told synchronously. The panel flip runs later through invokeLater, and the
        // focus ring is updated straight away.
        todayMoneyBox.addActionListener(e -> {
            boolean on = todayMoneyBox.isSelected();
            onTodaysMoney.accept(on);
            // Flip the panel in place once the listener has returned.
            SwingUtilities.invokeLater(() -> {
                singleLens.setTodaysMoney(on);
                singleLens.flushRefresh();
                if (chartRebuild != null) chartRebuild.run();
            });
            ((Colors) todayMoneyBox).updateFocusRing(); });
        TooltipState tooltipState = new TooltipState();
        Function<String, DisplayMode> modeLookup = label -> singleLens.getChartConfig().modeFor(label);
        // Applies the mode, flushes, and then reports the panel's resulting config to the owner.
        BiConsumer<String, DisplayMode> modeSetter = (label, mode) -> {
            singleLens.setChartOption(label, mode);
            singleLens.flushRefresh();
            onChartModesChanged.accept(singleLens.getChartConfig());
        };
        // The table and note views, the right and combined summaries and rankings, and the right
        // rows are null. Refreshing only rebuilds the panel, and snapshot indexes other than 0
        // give null.
        var handles = new PanelHandles(
                singleLens.getPanel(), null, null, todayMoneyBox, tooltipState,
                modeLookup, modeSetter,
                singleLens::computeState, null, null,
                idx -> seriesDrag[0].accept(idx),
                idx -> updateSeriesAt(singleLens, idx),
                sel -> {
                    singleLens.reset();
                    selectionChanged.accept(sel); },
                singleLens::getCurrent,
                null, null,
                singleLens::rebuild,
                singleLens::getRows, null,
                idx -> idx == 0 ? singleLens.buildSnapshot() : null);
        handles.refreshAction = () -> { singleLens.rebuild(); singleLens.flushRefresh(); };
        handles.actionSetter = actions -> singleLens.setActions(actions[0], actions[1], actions[2]);
        return handles;
    }

    /**
     * Summarises a run: total income, the net worth of the last row before {@code beforeYear}, and
     * the first milestone before that year. Returns null for no rows.
     */
    static SimulationSummary summarize(String name, List<YearProjection> rows, boolean todaysMoney,
                                       int beforeYear, ScenarioRanking ranking) {
        // In today's money the rows are converted first, and every figure below comes from the
        // converted rows.
        List<YearProjection> shown = todaysMoney ? RowInflationAdjuster.toRealRows(rows) : rows;
        if (shown != null && !shown.isEmpty()) {
            // Income is summed over all rows, including those at or after beforeYear.
            double totalIncome = 0.0;
            for (YearProjection row : shown) {
                totalIncome += row.income;
            }
            // The final row is the fallback. The backward scan takes the last row before
            // beforeYear: for years 0 to 9 and beforeYear 5, it picks year 4. If no row is
            // earlier, the final row's net worth is reported.
            double netWorth = shown.get(shown.size() - 1).netWorth;
            YearProjection lastRow = shown.get(shown.size() - 1);
            for (int i = shown.size() - 1; i >= 0; i--) {
                YearProjection row = shown.get(i);
                if (row.year < beforeYear) {
                    netWorth = row.netWorth;
                    lastRow = row;
                    break;
                }
            }
            // An age above 2000 means the age column holds calendar years, so report by year.
            boolean byYear = lastRow.age > 2000;
            Integer milestone = null;
            // Stops at the first row at or after beforeYear, so rows are expected in ascending
            // year order. The milestone is the first earlier row below target, reported as its
            // year or its age; none gives null.
            for (YearProjection row : shown) {
                if (row.year >= beforeYear) {
                    break;
                }
                if (row.isBelowTarget()) {
                    milestone = byYear ? row.year : row.age;
                    break;
                }
            }
            // The closing figure is the chosen row's year or age, using the same choice as the
            // milestone.
            return new SimulationSummary(name, totalIncome, netWorth, SimulationSummary.survivalPercentOf(ranking),
                    todaysMoney, false, milestone, byYear ? lastRow.year : lastRow.age, byYear);
        }
        return null;
    }

    /**
     * One mode per result tab, stored in ChartModes and looked up by the tab's label.
     */
    enum DisplayMode { ALL_RUNS, CHART, DATA }

    /** The display mode chosen for each result tab. */
    public static final class ChartModes {
        /**
         * Instances never change; withMode returns a copy with one field replaced.
         */
        public final DisplayMode income, balances, debitsAndCredits, inheritance;

        public ChartModes(DisplayMode income, DisplayMode balances, DisplayMode debitsAndCredits,
                          DisplayMode inheritance) {
            this.income = income;
            this.balances = balances;
            this.debitsAndCredits = debitsAndCredits;
            this.inheritance = inheritance;
        }

        /**
         * Labels must match exactly, including "Debits & Credits". A null or unknown label gives
         * CHART, so a misspelt tab quietly falls back to the chart view.
         */
        DisplayMode modeFor(String tab) {
            if (tab == null) return DisplayMode.CHART;
            return switch (tab) {
                case "Income" -> income;
                case "Balances" -> balances;
                case "Debits & Credits" -> debitsAndCredits;
                case "Inheritance" -> inheritance;
                default -> DisplayMode.CHART;
            };
        }

        /**
         * Returns a new instance with only the named tab changed. A null or unknown label returns
         * this same instance, so the caller sees no change.
         */
        ChartModes withMode(String tab, DisplayMode m) {
            if (tab == null) return this;
            return switch (tab) {
                case "Income" -> new ChartModes(m, balances, debitsAndCredits, inheritance);
                case "Balances" -> new ChartModes(income, m, debitsAndCredits, inheritance);
                case "Debits & Credits" -> new ChartModes(income, balances, m, inheritance);
                case "Inheritance" -> new ChartModes(income, balances, debitsAndCredits, m);
                default -> this;
            };
        }
    }
}
