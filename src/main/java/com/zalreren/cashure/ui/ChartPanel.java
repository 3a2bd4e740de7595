package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.MonteCarlo;
import com.zalreren.cashure.RankingTriple;
import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.YearProjection;

/**
 * Panel holding the tab component built by {@link ResultsPanelBuilder} for one set of projection rows.
 * Schedules and batches rebuilds, keeps table scroll positions across rebuilds, and pushes
 * survival summaries to the tracker and to every section's person summary.
 *
 * <p>{@link #buildContent()} constructs the UI, {@link #reload()} re-fetches the rows from the
 * loader, and {@link #scheduleRefresh()} batches rebuilds onto the event thread.
 *
 * <p>Use {@link #isDispatching()} to guard against re-entrant index dispatch during
 * {@link #dispatchSelection(IndexedEntry)}.
 */
class ChartPanel {

    /**
     * True only while the row listeners run inside dispatchSelection; the page slider's hover
     * callback checks it, so dispatched changes are not sent back out as hovers.
     */
    boolean isDispatching() { return dispatching; }

    private final String ownerName;
    private final JPanel panel = new JPanel(new BorderLayout());

    private final AgeRateSchedule ageRates;

    private final Function<AgeRateSchedule, List<YearProjection>>
            loader;


    private final Supplier<Boolean> passingHomeToDescendants;
    private final java.util.function.BooleanSupplier
            spouseInheritsEstate;
    /** Runs instead of the default reload when set. */
    private Runnable refreshCallback;
    /** Runs instead of a reload when the source is unchanged over the displayed ages. */
    private Runnable resetCallback;

    /** Supplier for the year markers. */
    private final Supplier<List<SeriesSpec>>
            allSpecsSupplier;


    /** Callback invoked when a year is selected. */
    private final Consumer<int[]>
            onIndexes;


    /** Label for the chart panel. */
    private final String extraTabTitle;
    private final TabContentBuilder
            contentBuilder;


    private final TabContentBuilder
            contentBuilderAlt;


    /** Supplier for additional projection rows spliced into the snapshot. */
    private final Supplier<List<YearProjection>>
            secondProjectionsSupplier;


    /** Expenses by year. */
    private final Map<Integer, List<Expense>> expensesByYear;

    private final Grid.ExpenseAdder addExpense;
    private final com.zalreren.cashure.ui.OwnershipForm.OwnershipState ownershipState;
    /** Whether the panel should render in compact mode. */
    private final boolean compact;

    /** Supplier of the other person's first-death figures. */
    private final Supplier<FirstDeath> secondResultSupplier;

    /** Rows taken from the ranking's page when the index changes. */
    private List<YearProjection> filtered;
    private final String partnerName;
    /** Currently loaded projection data rows. */

    private List<YearProjection> rows;

    /** Action run after a reload. */
    private Runnable pendingAction;
    /** Receives summary updates and drives hover selection. */
    private RowListener tracker;

    /** Callback invoked when a year's index is hovered. */
    private IntConsumer onHover;
    private Consumer<int[]> onChange;
    /** Maps a year selection to a {@link Grid.SeriesPair} for the chart. */
    private Function<int[], Grid.SeriesPair> chartMapper;
    /** Maps a year-range selection to an IndexedEntry. */
    private Function<int[], IndexedEntry> rangeMapper;
    /** Maps a hover index to an IndexedEntry. */
    private Function<int[], IndexedEntry> hoverMapper;

    /** Overlay series for comparative display. */
    private ChartSeries overlay;
    /** Receives the entries produced by the range mapper. */
    private Consumer<IndexedEntry> onPick;
    /** Index of the selected tab; preserved across rebuilds. */
    private int selectedTab = 0;

    /** Grouped display mode. */
    private boolean todaysMoney = false;

    /** Display modes, all chart mode initially. */
    private Grid.ChartModes chartConfig =
            new Grid.ChartModes(
                    Grid.DisplayMode.CHART, Grid.DisplayMode.CHART,
                    Grid.DisplayMode.CHART, Grid.DisplayMode.CHART);

    /** Extra values passed to the tab builder. */
    private final Map<String, Object> settings;
    private final Function<String, String> translator;

    private final Runnable onClick;
    private final Runnable onEdit;

    // hooks handed to every person summary panel
    private Runnable keepAction;
    private Runnable renameAction;
    private Runnable compareAction;

    /** Per-section person summary slots. */
    private List<PersonSummaryPanel> children =
            java.util.Collections.emptyList();

    /** Percentile sliders of the page slider. */
    private List<PercentileSlider> listeners =
            java.util.Collections.emptyList();
    /** Listeners for the column of a dispatched selection. */
    private List<IntConsumer> rowListeners =
            java.util.Collections.emptyList();
    /** Notified with the ranking picked on hover. */
    private List<Consumer<ScenarioRanking>> uListeners =
            java.util.Collections.emptyList();
    /** Notified with the rebased ranking of a hover selection. */

    private List<Consumer<ScenarioRanking>> resultListeners =
            java.util.Collections.emptyList();

    /** Active mode: 0=A, 1=B, 2=custom combined. */
    private int mode = 0;

    /** Sets the current mode. */
    void setMode(int m) {
        this.mode = m;
    }

    /** Re-entrancy guard for selection dispatch. */
    private boolean dispatching = false;
    /** Ranking the page slider is built from. */
    private ScenarioRanking current;

    /** Selected index within the ranking. */
    private int index;

    /** Whether the run picker shows ages. */
    private final boolean showAge;

    /** Callback when the page index changes. */
    private final java.util.function.IntConsumer onIndexCommit;

    /** Factory supplying pages for the internal page slider. */
    private final java.util.function.IntFunction<Page> pageAt;

    /** Ranking used by {@link #setIndex(int)} in preference to the current one, when set. */
    private final ScenarioRanking fallback;

    /** Plan slot this panel serves. */
    private final PlanSlot planSlot;
    /** The Edit button's text, propagated to the person summaries. */
    private String editText;

    /** Cached spliced rows for the drag lock snapshot. */
    private List<YearProjection> cachedRows;

    private List<YearProjection> lastRows;
    private List<YearProjection> lastExtra;
    private int lastMaxAge;

    /** Last summary pushed by a selection. */
    private SimulationSummary pendingState;
    /** Age selected last, reused for the next summary. */
    private Integer pendingValue;

    /** Result of binding the tracker; cleared once a value arrives. */
    private boolean awaitingSelection;

    private boolean rangeMode;

    ChartPanel(String ownerName,
               List<YearProjection> projections, AgeRateSchedule ageRates,
               Function<AgeRateSchedule, List<YearProjection>> loader,
               Supplier<Boolean> passingHomeToDescendants, java.util.function.BooleanSupplier spouseInheritsEstate,
               Supplier<List<SeriesSpec>> allSpecsSupplier, Consumer<int[]> onIndexes,
               String extraTabTitle, TabContentBuilder contentBuilder, TabContentBuilder contentBuilderAlt,
               Supplier<List<YearProjection>> secondProjectionsSupplier, Map<Integer, List<Expense>> expensesByYear,
               Grid.ExpenseAdder addExpense, OwnershipForm.OwnershipState ownershipState,
               Map<String, Object> settings, Function<String, String> callback,
               Runnable person, Runnable onEdit,
               boolean compareMode, Supplier<FirstDeath> secondResultSupplier,
            List<YearProjection> compareRows, String partnerName,
            ScenarioRanking primary, int idx, boolean showAge,
            IntConsumer onIndexCommit, IntFunction<Page> pageAt, ScenarioRanking fallback,
               PlanSlot planSlot, Runnable onKeep, Runnable onRename, Runnable onCompare) {
        this.planSlot = planSlot;
        this.keepAction = onKeep; this.renameAction = onRename; this.compareAction = onCompare;
        this.current = primary; this.pageAt = pageAt; this.fallback = fallback;
        this.index = idx; this.showAge = showAge; this.onIndexCommit = onIndexCommit;
        this.onClick = person; this.onEdit = onEdit;
        this.ownerName = ownerName; this.settings = settings; this.translator = callback;
        // A null map becomes an empty one, so the snapshot and the tab builder never receive null.
        this.expensesByYear = expensesByYear != null ? expensesByYear : java.util.Collections.emptyMap();
        this.addExpense = addExpense; this.ownershipState = ownershipState;
        this.compact = compareMode; this.secondResultSupplier = secondResultSupplier;
        this.filtered = compareRows; this.partnerName = partnerName; this.rows = projections; this.ageRates = ageRates;
        this.loader = loader; this.passingHomeToDescendants = passingHomeToDescendants; this.spouseInheritsEstate = spouseInheritsEstate;
        this.allSpecsSupplier = allSpecsSupplier; this.onIndexes = onIndexes; this.extraTabTitle = extraTabTitle;
        this.contentBuilder = contentBuilder; this.contentBuilderAlt = contentBuilderAlt; this.secondProjectionsSupplier = secondProjectionsSupplier;
        // Runs last because buildContent reads nearly every field; hooks set through the setters
        // afterwards are still null during this first build.
        rebuild();
    }

    /** Propagates the Edit button's text to every section's person summary. */
    void setEditText(String text) { this.editText = text;
        // The text is stored as well, so summary slots created by later rebuilds get the same
        // text.
        if (children != null) for (PersonSummaryPanel c : children) c.setEditText(text); }

    JComponent getPanel() { return panel; }
    List<YearProjection> getRows() { return rows; }

    /** Snapshot of the spliced rows and the expenses by row for {@link DragLock}. */
    DragLock.SelectionData buildSnapshot() {
        // re-splice only when a dependency changed
        var extra = secondProjectionsSupplier == null ? null : secondProjectionsSupplier.get();
        // The splice limit is the highest flagged age over the extra rows and the year markers.
        int maxAge = ResultsPanelBuilder.maxFlaggedAge(
                extra, allSpecsSupplier == null ? null : allSpecsSupplier.get());
        // Inputs are compared by reference, so a list changed in place without being replaced
        // keeps the cached splice.
        if (cachedRows == null || lastRows != rows || lastExtra != extra || lastMaxAge != maxAge) {
            cachedRows = SeriesSelector.spliceSeries(rows, extra, maxAge);
            lastRows = rows; lastExtra = extra; lastMaxAge = maxAge;
        }
        return new DragLock.SelectionData(cachedRows, expensesByYear, ownerName, maxAge);
    }

    void setRefreshCallback(Runnable r) { this.refreshCallback = r; }
    void setResetCallback(Runnable r) { this.resetCallback = r; }
    void setTracker(RowListener l) { this.tracker = l; }
    void setHoverHandler(IntConsumer h) { this.onHover = h; }
    void setChangeHandler(Consumer<int[]> h) { this.onChange = h; }
    void setChartMapper(Function<int[], Grid.SeriesPair> m) { this.chartMapper = m; }
    void setRangeMapper(Function<int[], IndexedEntry> m) { this.rangeMapper = m; }
    void setHoverMapper(Function<int[], IndexedEntry> m) { this.hoverMapper = m; }
    void setOverlay(ChartSeries s) { this.overlay = s; }
    void setPickHandler(Consumer<IndexedEntry> h) { this.onPick = h; }

    ScenarioRanking getCurrent() { return current; }

    void dispatchSelection(IndexedEntry slot) {
        // Sliders are restored before the row listeners run, so the listeners see the restored
        // state.
        for (PercentileSlider l : listeners) l.setDistribution(slot);
        // Set around the row listeners only; the finally block clears it even if a listener
        // throws, otherwise hover forwarding would stay off.
        dispatching = true;
        try {
            for (IntConsumer l : rowListeners) l.accept(slot.state);
        } finally { dispatching = false; }
        // drop a skip left by updateRows
        this.skipRefresh = false;
    }

    void setCurrent(ScenarioRanking newOrder) { this.current = newOrder; }
    /**
     * The rebuild is deferred, so several setRows calls before the next event cycle give one
     * rebuild.
     */
    void setRows(List<YearProjection> newRows) { this.rows = newRows; scheduleRefresh(); }

    void setIndex(int newIndex) {
        // Ignored while no ranking exists; the index then stays unchanged.
        if (current == null) return;
        this.index = newIndex;
        ScenarioRanking order = fallback != null ? fallback : current;
        // Only a panel built with compare rows follows the index; a null filtered list stays null.
        if (filtered != null) filtered = order.get(newIndex).years();
    }

    /** Replaces the rows without a rebuild and pushes a recomputed summary. */
    void updateRows(List<YearProjection> newRows) {
        // suppress the rebuild so the sliders keep their state; only the summaries are updated
        skipRefresh = true;
        // The skip stays set until dispatchSelection or a page index change clears it; meanwhile
        // scheduleRefresh only records the request.
        rows = newRows;
        SimulationSummary state = computeState();
        applyState(state);
    }

    /** Pushes a summary into the tracker and every section's person summary. */
    private void applyState(SimulationSummary state) {
        if (tracker != null) tracker.rowSelected(state);
        // children is replaced on each rebuild, so only the slots of the latest build receive the
        // summary.
        for (PersonSummaryPanel p : children) p.setSummary(state);
    }

    /** Switches the figures between today's money and pounds of the day. */
    void setTodaysMoney(boolean g) {
        this.todaysMoney = g;
        // The drag lock follows the mode: locked in today's money, unlocked otherwise.
        DragLock.setHoverLocked(g);
        scheduleRefresh();
    }
    Grid.ChartModes getChartConfig() { return chartConfig; }

    /** Sets a single display mode option, releasing the drag lock when switching to DATA. */
    void setChartOption(String key, Grid.DisplayMode mode) {
        this.chartConfig = chartConfig.withMode(key, mode);
        // Switching any key to DATA releases the drag lock; switching back to CHART does not take
        // it again.
        if (mode == Grid.DisplayMode.DATA) DragLock.resetSelection();
        scheduleRefresh();
    }

    /** Replaces the full chart configuration. */
    void setChartConfig(Grid.ChartModes config) { this.chartConfig = config; scheduleRefresh(); }

    /** Builds a summary from the selected series and pushes it with the pending survival age. */
    private void applyChart(Grid.SeriesPair result, int[] path, List<SeriesSpec> specs) {
        if (result == null) return;
        // No upper bound is imposed, so every flagged age on the path counts.
        int maxAge = ResultsPanelBuilder.maxSelectedAge(path, specs, Integer.MAX_VALUE);

        SimulationSummary state = Grid.summarize(
                ChartPainter.firstWordsOfOwners(ownerName), result.firstSeries, todaysMoney, maxAge, current);
        if (state == null) return;

        // An age chosen earlier by hover, range or tracker wins over the summary's default age.
        Integer age = pendingValue != null ? pendingValue : state.survivalPercent();
        // The survival mark is shown only while a tracker selection is awaited or a range was
        // picked, and never for a null age.
        SimulationSummary updatedState = state.withSurvival(age, (awaitingSelection || rangeMode) && age != null);
        // Kept so that later hover or range picks build on this summary instead of recomputing it.
        pendingState = updatedState;
        applyState(updatedState);
    }

    /**
     * Applies a selected IndexedEntry's survival age to the pending summary and pushes it
     * to the summary panels.
     */
    private void applyRange(IndexedEntry slot, boolean end) {
        if (slot == null) return;
        // Entries without a survival age leave the pending state untouched.
        Integer age = SimulationSummary.survivalPercentOf(slot.e);
        if (age == null) return;
        pendingValue = age;
        // True for a range pick, false for a hover; applyChart reads it to decide whether to keep
        // the mark.
        this.rangeMode = end;
        SimulationSummary base = pendingState != null ? pendingState : computeState();
        if (base == null) return;
        pendingState = base.withSurvival(age, end);
        applyState(pendingState);
    }

    /**
     * Attaches the tracker's listeners for a selected age and a hovered ranking triple;
     * both act only while a selection is in progress.
     */
    private void bindTracker() {
        if (tracker == null || current == null) return;
        // The tracker reports whether it is waiting for a value; the first value that arrives
        // clears this.
        awaitingSelection = tracker.selectIndexWith(
                value -> {
                    // Values arriving outside a source change are dropped.
                    if (!inSelection) return;
                    pendingValue = value; awaitingSelection = false;
                    SimulationSummary base = pendingState != null ? pendingState : computeState();
                    if (base == null) return;
                    pendingState = base.withSurvival(value, false);
                    applyState(pendingState);
                },
                r -> {
                    if (!inSelection || r == null) return;
                    // Mode 2 prefers the combined ranking and mode 1 the alternative; when the
                    // preferred one is missing, the baseline is used.
                    ScenarioRanking glance = mode == 2 && r.combined() != null ? r.combined()
                            : mode == 1 && r.alternative() != null ? r.alternative()
                            : r.baseline();
                    if (glance == null) return;
                    for (java.util.function.Consumer<ScenarioRanking> u : uListeners) u.accept(glance);
                    applyHoverSelection(r);
                });
    }

    /**
     * Rebases the hovered rankings on the markers' ages and, when they list the same
     * projections as the current ranking, pushes the entry to the sliders and result listeners.
     */
    private void applyHoverSelection(RankingTriple r) {
        if (current == null || allSpecsSupplier == null) return;
        try {
            java.util.List<SeriesSpec> data = allSpecsSupplier.get();
            if (data == null || data.isEmpty()) return;
            // The first marker's age is the rebase point; the second is used only for the combined
            // ranking.
            int leftAge = data.get(0).age;
            ScenarioRanking glance;
            // Merging needs both secondary rankings and two markers; otherwise the single chosen
            // ranking is rebased.
            if (mode == 2 && r.combined() != null && r.alternative() != null && data.size() > 1) {
                int rightAge = data.get(1).age;
                glance = MonteCarlo.mergeRanks(r.combined(),
                        MonteCarlo.rebase(r.baseline(), leftAge),
                        MonteCarlo.rebase(r.alternative(), rightAge), leftAge, rightAge);
            } else {
                ScenarioRanking raw = mode == 1 && r.alternative() != null
                        ? r.alternative() : r.baseline();
                glance = MonteCarlo.rebase(raw, leftAge);
            }
            // only apply when both rankings list the same projections in the same order
            if (glance.size() != current.size()) return;
            for (int i = 0; i < glance.size(); i++)
                if (glance.originalIndex(i) != current.originalIndex(i)) return;
            // The entry is built at the panel's current index, which is why the order check above
            // must pass first.
            IndexedEntry g = new IndexedEntry(glance.rankOf(index), index, glance);
            for (PercentileSlider l : listeners) l.setDistribution(g);
            for (java.util.function.Consumer<ScenarioRanking> u : resultListeners) u.accept(glance);
        } catch (RuntimeException ignored) {
            // leave the slots as they are
        }
    }

    /** Clears all pending survival state and resets the pending-value tracking flags. */
    private void clearPending() {
        pendingState = null;
        pendingValue = null;
        awaitingSelection = false;
        rangeMode = false;
    }

    /** Computes current summary statistics. */
    SimulationSummary computeState() {
        int maxAge = ResultsPanelBuilder.maxFlaggedAge(
                secondProjectionsSupplier == null ? null : secondProjectionsSupplier.get(),
                allSpecsSupplier == null ? null : allSpecsSupplier.get());
        return Grid.summarize(
                ChartPainter.firstWordsOfOwners(ownerName), rows, todaysMoney, maxAge, current);
    }

    /** Reloads source data from the callback. */
    private void reload() {
        // A set refresh callback replaces the reload entirely; rows, the rebuild and pendingAction
        // are then left to it.
        if (refreshCallback != null) { refreshCallback.run(); return; }
        this.rows = loader.apply(ageRates);
        scheduleRefresh();
        // Runs after the rebuild is scheduled, not after it has run.
        if (pendingAction != null) pendingAction.run();
    }

    private boolean refreshScheduled = false;
    private boolean suppressRefresh = false;
    /** True between the start and the end of a source change. */
    private boolean inSelection = false;

    /** When true, scheduleRefresh() is a no-op ( skip rebuild until explicit flushRefresh()). */
    private boolean skipRefresh = false;

    /** Schedules a rebuild for the next event cycle unless rebuilds are held back. */
    private void scheduleRefresh() {
        // Further requests merge into the one already pending.
        if (refreshScheduled) return;
        // Set before the hold check, so a held request is remembered and later carried out by
        // flushRefresh.
        refreshScheduled = true;
        if (suppressRefresh || inSelection || skipRefresh) return;
        javax.swing.SwingUtilities.invokeLater(() -> {
            // flushRefresh may already have run the rebuild; the flag is then false and this run
            // is skipped.
            if (!refreshScheduled) return;
            refreshScheduled = false;
            rebuild();
        });
    }

    /** Schedules a rebuild through {@link #scheduleRefresh()}. */
    void requestRefresh() { scheduleRefresh(); }

    /** Registers the Keep, Rename and Compare hooks and propagates them to every live section slot. */
    void setActions(Runnable onKeep, Runnable onRename, Runnable onCompare) {
        this.keepAction = onKeep; this.renameAction = onRename; this.compareAction = onCompare;
        if (children != null) for (PersonSummaryPanel p : children)
            p.updatePerson(planSlot, onKeep, onRename, onCompare);
    }

    void reset() {
        clearPending();
        // refreshScheduled is left as it is, so a held request still waits for flushRefresh.
        suppressRefresh = false;
    }

    /** Immediately executes any pending rebuild. */
    void flushRefresh() {
        // Nothing runs unless a request was recorded, and that includes one that was held back.
        if (!refreshScheduled) return;
        refreshScheduled = false;
        rebuild();
    }

    void rebuild() {
        java.util.List<JScrollPane> scrollPanes = new java.util.ArrayList<>();
        collectTables(panel, scrollPanes);
        // Positions are read before buildContent discards the old components; index 0 holds the
        // vertical value, index 1 the horizontal.
        int[][] scrollPositions = new int[scrollPanes.size()][2];
        for (int i = 0; i < scrollPositions.length; i++) {
            scrollPositions[i][0] = scrollPanes.get(i).getVerticalScrollBar().getValue();
            scrollPositions[i][1] = scrollPanes.get(i).getHorizontalScrollBar().getValue();
        }

        buildContent();

        if (scrollPositions.length == 0) return;
        // tables can still grow after the first layout; restore once in-line, then again
        // two event cycles later
        Runnable restore = () -> {
            java.util.List<JScrollPane> restored = new java.util.ArrayList<>();
            collectTables(panel, restored);
            // Positions are matched by walk order, so a rebuild with a different number of tables
            // gets no restore.
            if (restored.size() != scrollPositions.length) return;
            for (int i = 0; i < scrollPositions.length; i++)
                ResultsPanelBuilder.restoreScrollPosition(restored.get(i), scrollPositions[i]);
        };
        panel.validate();
        restore.run();
        // Two nested invokeLater calls let layouts queued after the first restore finish before
        // the second one.
        javax.swing.SwingUtilities.invokeLater(() -> javax.swing.SwingUtilities.invokeLater(restore));
    }

    /** Depth-first walk collecting JScrollPane instances for state preservation across rebuild. */
    static void collectTables(java.awt.Component c, java.util.List<JScrollPane> out) {
        // A table's scroll pane ends the walk on that branch; scroll panes nested inside it are
        // not collected.
        if (c instanceof JScrollPane sp && sp.getViewport().getView() instanceof JTable) { out.add(sp); return; }
        if (c instanceof java.awt.Container box) for (java.awt.Component child : box.getComponents()) collectTables(child, out);
    }
    private void buildContent() {
        // The selected tab is read from the old tabs before they are removed, so a rebuild keeps
        // it.
        if (panel.getComponentCount() > 0) {
            JTabbedPane tp = ResultsPanelBuilder.findTabbedPane(panel.getComponent(0));
            if (tp != null) this.selectedTab = tp.getSelectedIndex();
        }
        panel.removeAll();
        // Without a loader there is no reload and no reconcile, so source changes are not
        // reconciled.
        Runnable onChange = loader == null ? null : this::reload;
        // copy of the source taken when a change starts, compared when it ends
        final com.zalreren.cashure.AgeRateSchedule[] mark = new com.zalreren.cashure.AgeRateSchedule[1];
        Runnable reconcile = onChange == null ? null : () -> {
            // The mark is used once; an end without a new start sees null and is treated as a
            // change.
            var from = mark[0]; mark[0] = null;
            // the schedules agree over the displayed span: no reload is needed
            boolean unchanged = from != null && !rows.isEmpty()
                    && ageRates.agreesBetween(from,
                            rows.get(0).age, rows.get(rows.size() - 1).age);
            // Read before clearPending, which resets awaitingSelection.
            boolean confirming = awaitingSelection;
            if (unchanged) { if (resetCallback != null) resetCallback.run(); }
            else onChange.run();
            clearPending();
            // a selection that was awaiting a value gets a fresh summary when nothing changed
            if (confirming && unchanged) applyState(computeState());
            // Cleared before the flush, so requests arriving after the change are posted normally
            // again.
            inSelection = false;
            flushRefresh();
        };
        // A copy is taken, so edits made to the source during the change can be compared against
        // it.
        Runnable onStartChange = () -> { inSelection = true; mark[0] = ageRates.copy(); };
        List<SeriesSpec> allSpecs = allSpecsSupplier != null ? allSpecsSupplier.get() : null;
        List<YearProjection> extra = secondProjectionsSupplier != null ? secondProjectionsSupplier.get() : null;
        IntConsumer onIndexChanged = onIndexCommit == null ? null : (x -> {
            onIndexCommit.accept(x);
            // clear the skip set by updateRows and run any pending rebuild
            this.skipRefresh = false;
            flushRefresh();
        });
        // Hover from the slider is forwarded only outside dispatchSelection.
        PageSlider tree = current == null ? null : new PageSlider(current, index, onIndexChanged,
                showAge, pageAt, this::updateRows,
                h -> { if (!dispatching && onHover != null) onHover.accept(h); },
                fallback);
        if (tree != null) tree.view = planSlot;
        // The slider's listener lists replace those of the previous build; with no ranking they
        // become empty.
        listeners = tree != null ? tree.listeners : java.util.Collections.emptyList();
        rowListeners = tree != null ? tree.pageListeners : java.util.Collections.emptyList();
        uListeners = tree != null ? tree.openHandlers : java.util.Collections.emptyList();
        resultListeners = tree != null ? tree.closeHandlers : java.util.Collections.emptyList();

        Consumer<int[]> onSelectLocal = onIndexes == null ? null : (p -> {
            // A year selection drops the pending survival state and releases a hold set by the
            // change handler.
            onIndexes.accept(p); clearPending();
            this.suppressRefresh = false;
            flushRefresh();
        });
        SimulationSummary state = computeState();
        java.util.List<PersonSummaryPanel> newSummaries = new java.util.ArrayList<>();
        // numbering order for the lists built below depends on the mode
        ListNumberer.begin(() -> mode == 0 ? 1 : mode == 1 ? 2 : 0);
        JComponent tabs;
        try {
            tabs = ResultsPanelBuilder.buildTabbedResults(
                rows, ageRates, reconcile, onStartChange, todaysMoney, chartConfig,
                settings, passingHomeToDescendants.get(), spouseInheritsEstate.getAsBoolean(), allSpecs, onSelectLocal,
                p -> { this.suppressRefresh = true; if (this.onChange != null) this.onChange.accept(p); },
                p -> { var r = chartMapper != null ? chartMapper.apply(p) : null;
                       // A chart pick during a source change binds the tracker before the summary
                       // is pushed.
                       if (r != null && inSelection) bindTracker(); applyChart(r, p, allSpecs); return r; }, p -> { var r = rangeMapper != null ? rangeMapper.apply(p) : null;
                       // Range picks reach onPick first, then mark the end of the range.
                       if (r != null && onPick != null) onPick.accept(r); applyRange(r, true); return r; },
                p -> { var r = hoverMapper != null ? hoverMapper.apply(p) : null;
                       // Hover updates the survival age without the range mark.
                       applyRange(r, false); return r; },
                overlay, extraTabTitle, contentBuilder, contentBuilderAlt, extra,
                expensesByYear, addExpense, ownershipState,
                translator, onClick, selectedTab, compact, secondResultSupplier, filtered, ownerName, partnerName, tree,
                state, onEdit, newSummaries);
        } finally {
            // Ends the numbering begun above, where mode 0 maps to 1, mode 1 to 2 and the custom
            // mode to 0; it runs even if buildTabList throws.
            ListNumberer.end();
        }
        // Swapped only after the build completes.
        children = newSummaries;
        for (PercentileSlider l : listeners) l.setScenario(planSlot);
        // bind the summary slots created inside buildTabList
        for (PersonSummaryPanel p : newSummaries) p.updatePerson(planSlot, keepAction, renameAction, compareAction);
        // The filter text is reapplied because new slots start without it.
        if (editText != null) for (PersonSummaryPanel p : newSummaries) p.setEditText(editText);
        ScenarioBMarker.setMode(tabs, planSlot);
        panel.add(tabs, BorderLayout.CENTER);
        // Layout passes run only once the panel has been given a width.
        if (panel.getWidth() > 0) {
            // iterate the layout until the preferred height stops changing
            // (at most eight passes)
            int prev = -1;
            // Eight passes at most; the loop stops when two consecutive heights agree, so 400,
            // 420, 420 ends after the third pass.
            for (int pass = 0; pass < 8; pass++) {
                FormComponents.revalidateTree(panel);
                panel.validate();
                int now = panel.getPreferredSize().height;
                if (now == prev) break;
                prev = now;
            }
        }
        panel.revalidate();
        panel.repaint();
    }
}
