/*
 * Builds the results view: a wrapping tabbed pane with Overview, Income, Balances and Debits &
 * Credits tabs, plus optional Inheritance and owner tabs, each shown as a chart or, in DATA mode,
 * as a table paired with a chart spec. buildTabList converts rows to real terms when asked,
 * splices them with the second series at maxFlaggedAge and hands them to the per-tab builders.
 * Charts gain editable and age-slider overlays depending on DetailLevel, and a PercentileSlider
 * when a PageSlider is given. Shared mutable state is the settings map that toggles write back to,
 * the report list of summary panels and the static insightPanels map.
 */
package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.CellText;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.FlowBreakdown;
import com.zalreren.cashure.PlanCashflows;
import com.zalreren.cashure.FlowFilter;
import com.zalreren.cashure.HouseholdProjection;
import com.zalreren.cashure.InheritanceTaxCalculator;
import com.zalreren.cashure.RowInflationAdjuster;
import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.YearProjection;

/**
 * Has only static members: builders, their helpers and the parallel label and colour tables used
 * by the legends.
 */
final class ResultsPanelBuilder {

    /**
     * Returns a centred message when there are no rows; otherwise builds the tabs with
     * buildTabList, places them in a tabbed pane with a custom painter and wrapping UI, selects
     * initialTab when it is a valid index, and refreshes every PhaseSliderOverlay found in the
     * tabs whenever the selected tab changes. Every PersonSummaryPanel created on the way is
     * appended to report.
     */
    static JComponent buildTabbedResults(List<YearProjection> projections, AgeRateSchedule ageRates, Runnable onChange, Runnable onReset, boolean realTerms, Grid.ChartModes viewModes, Map<String, Object> settings, Boolean passingHomeToDescendants, boolean spouseInheritsEstate, List<SeriesSpec> allSpecs, Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra, Function<int[], Grid.SeriesPair> chartData, Function<int[], IndexedEntry> entryFor, Function<int[], IndexedEntry> entryForSecond, ChartSeries seriesConfig, String firstName, TabContentBuilder contentBuilder, TabContentBuilder contentBuilderAlt, List<YearProjection> secondProjections, Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange, OwnershipForm.OwnershipState ownershipState, Function<String, String> ownerRenamer, Runnable onRerun, int initialTab, boolean secondVisible, Supplier<FirstDeath> secondResultSupplier, List<YearProjection> secondHeirProjections, String secondName, String certName, PageSlider pageSlider, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report) {
        // buildTabList also returns an empty list for this case, but checking here first means the
        // user sees a message rather than an empty tab strip.
        if (projections == null || projections.isEmpty()) {
            JLabel emptyLabel = new JLabel("No simulation data available.", SwingConstants.CENTER);
            emptyLabel.setFont(Theme.font(Font.PLAIN, 16));
            return emptyLabel;
        }
        List<LabeledComponent> tabs = buildTabList(projections, ageRates, onChange, onReset, realTerms, viewModes, settings, passingHomeToDescendants, spouseInheritsEstate, allSpecs, onIndexes, onIndexesExtra, chartData, entryFor, entryForSecond, seriesConfig, firstName, contentBuilder, contentBuilderAlt, secondProjections, expensesByYear, onExpenseChange, ownershipState, ownerRenamer, onRerun, secondVisible, secondResultSupplier, secondHeirProjections, secondName, certName, pageSlider, summary, onEdit, report);
        // The anonymous subclass paints over the strip to the right of each row of tabs, so the
        // area beside a short or wrapped row gets the base colour instead of the look-and-feel
        // background.
        JTabbedPane tabbed = new JTabbedPane(JTabbedPane.TOP) {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                int count = getTabCount();
                if (count == 0) return;
                // Fill the space to the right of the last tab in each run.
                Map<Integer, Rectangle> lastInRun = new LinkedHashMap<>();
                // Tabs are grouped by their top y, so each wrapped row keeps only its rightmost
                // tab. For example, tabs on row y=0 ending at x=80 and x=160 and a tab on row y=24
                // ending at x=120 give fills from 160 and from 120 out to the pane width.
                for (int i = 0; i < count; i++) {
                    Rectangle rect = getBoundsAt(i);
                    // getBoundsAt can give null for a tab that has no bounds yet; such a tab is
                    // left out of its row.
                    if (rect == null) continue;
                    Rectangle best = lastInRun.get(rect.y);
                    if (best == null || rect.x + rect.width > best.x + best.width) lastInRun.put(rect.y, rect);
                }
                graphics.setColor(UiTheme.baseTextColor);
                for (Rectangle rect : lastInRun.values()) {
                    int tabRight = rect.x + rect.width;
                    // Nothing is painted when the last tab already reaches the right edge, because
                    // the width would be zero or negative.
                    if (tabRight < getWidth()) graphics.fillRect(tabRight, rect.y, getWidth() - tabRight, rect.height);
                }
            }
        };
        tabbed.setFont(Theme.font(Font.PLAIN, 13));
        tabbed.setBackground(UiTheme.baseTextColor);
        // FlatLaf reads this style string; with rotateTabRuns off, choosing a tab in another row
        // does not reorder the wrapped rows.
        tabbed.putClientProperty("FlatLaf.style", "rotateTabRuns: false");
        tabbed.setUI(new WrapTabbedPaneUI());
        for (LabeledComponent tab : tabs) {
            tabbed.addTab(tab.label(), tab.component());
        }
        // An index out of range leaves the default first tab selected. For example, below MEDIUM
        // only three tabs remain, so an initialTab of 4 is ignored rather than throwing.
        if (initialTab >= 0 && initialTab < tabbed.getTabCount()) {
            tabbed.setSelectedIndex(initialTab);
        }
        // The overlays are gathered once, after all tabs have been added; an overlay created later
        // inside a tab is not in this list and is not refreshed on tab changes.
        List<PhaseSliderOverlay<?>> refreshables = new ArrayList<>();
        collectRefreshables(tabbed, refreshables);
        if (!refreshables.isEmpty()) {
            // The listener runs on every selection change, so every collected overlay is
            // refreshed, not only the overlays on the newly shown tab.
            tabbed.addChangeListener(change -> {
                for (PhaseSliderOverlay<?> refreshable : refreshables) refreshable.refresh();
            });
        }
        return tabbed;
    }

    /**
     * Builds the tab entries in display order: Overview, Income, Balances, Debits & Credits, then
     * Inheritance when passingHomeToDescendants is set, then the owner tab when contentBuilder is
     * set. Empty or null projections give an empty list.
     */
    static List<LabeledComponent> buildTabList(List<YearProjection> projections, AgeRateSchedule ageRates, Runnable onChange, Runnable onReset, boolean realTerms, Grid.ChartModes viewModes, Map<String, Object> settings, Boolean passingHomeToDescendants, boolean spouseInheritsEstate, List<SeriesSpec> allSpecs, Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra, Function<int[], Grid.SeriesPair> chartData, Function<int[], IndexedEntry> entryFor, Function<int[], IndexedEntry> entryForSecond, ChartSeries seriesConfig, String firstName, TabContentBuilder contentBuilder, TabContentBuilder contentBuilderAlt, List<YearProjection> secondProjections, Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange, OwnershipForm.OwnershipState ownershipState, Function<String, String> ownerRenamer, Runnable onRerun, boolean secondVisible, Supplier<FirstDeath> secondResultSupplier, List<YearProjection> secondHeirProjections, String secondName, String certName, PageSlider pageSlider, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report) {
        // The same empty check as buildTabbedResults, so this method can also be called on its own
        // without building any component for empty input.
        if (projections == null || projections.isEmpty()) return List.of();
        // The clamped modes decide for every tab below whether it shows a table or a chart, so a
        // saved DATA or ALL_RUNS choice that the current detail level does not allow falls back to
        // CHART here.
        Grid.ChartModes tabModes = clampViewModes(viewModes);
        // Rows are converted to real terms once, and the converted lists are what every tab
        // builder receives; a null second list or null heir list stays null instead of being
        // converted.
        List<YearProjection> tabDisplayProjections = realTerms ? RowInflationAdjuster.toRealRows(projections) : projections;
        List<YearProjection> tabDisplaySeconds = secondProjections != null ? realTerms ? RowInflationAdjuster.toRealRows(secondProjections) : secondProjections : null;
        List<YearProjection> tabDisplaySecondHeirs = secondHeirProjections != null ? realTerms ? RowInflationAdjuster.toRealRows(secondHeirProjections) : secondHeirProjections : null;
        // The cutoff uses the unconverted second list because maxFlaggedAge only checks it for
        // null; the flagged spec ages decide the value.
        int altAge = maxFlaggedAge(secondProjections, allSpecs);
        // The spliced rows feed the tables, the overview strip and the income and debit legends;
        // the chart builders receive the two unspliced lists and splice again with their own
        // cutoff.
        List<YearProjection> spliced = SeriesSelector.spliceSeries(tabDisplayProjections, tabDisplaySeconds, altAge);
        List<LabeledComponent> tabs = new ArrayList<>();
        // The size is noted before the overview is built so that the first summary panel the
        // overview adds to report can be found by index just below.
        int reportStart = report.size();
        // The overlay value source comes from contentBuilder only when passingHomeToDescendants is
        // null. In every other case createValueSource decides, and it returns null when
        // passingHomeToDescendants is null.
        JComponent overviewContent = attachExportControls(buildOverview(tabDisplayProjections, ageRates, onChange, onReset, settings, realTerms, allSpecs, onIndexes, onIndexesExtra, chartData, entryFor, entryForSecond, seriesConfig, tabDisplaySeconds, expensesByYear, onExpenseChange, ownerRenamer, pageSlider, certName, secondName, spliced, altAge, summary, passingHomeToDescendants == null && contentBuilder != null ? contentBuilder.getKey() : createValueSource(passingHomeToDescendants, spouseInheritsEstate, ownershipState, secondVisible, certName, secondResultSupplier)), summary, onEdit, report, realTerms);
        // The link is made only when buildOverview stored its details panel as a client property
        // and attachExportControls actually added a summary panel, which needs a North header on
        // the overview panel.
        if (overviewContent.getClientProperty("overview.details") instanceof InsightsPanel details && report.size() > reportStart) {
            report.get(reportStart).setInsightsListener(details);
        }
        // Labels carry two spaces of padding on each side; the detail-level filter further down
        // trims them before comparing names.
        tabs.add(new LabeledComponent("  Overview  ", overviewContent));
        // In DATA mode the tab is a table built from the spliced rows, with the export button
        // outside the card, a legend built through the TableLink, a rows-to-table function used
        // when a run is picked, and a chart spec for DragLock; otherwise it is the income chart
        // with summary controls moved into its header.
        tabs.add(new LabeledComponent("  Income  ", tabModes.income == Grid.DisplayMode.DATA
                ? DragLock.withTableDetails(wrapTable(ResultsTables.buildIncomePanel(spliced, realTerms, altAge, expensesByYear, settings), link -> createIncomeLegend(spliced, settings, ownerRenamer, link), false, pageSlider, realTerms, altAge, tableRowHeight(spliced), rows -> ResultsTables.buildIncomePanel(rows, realTerms, altAge, expensesByYear, settings), secondName, expensesByYear, summary, onEdit, report), incomeChartSpec(settings, realTerms, altAge, expensesByYear, secondName, certName))
                : attachExportControls(buildIncomePanel(tabDisplayProjections, ageRates, onChange, onReset, settings, realTerms, allSpecs, onIndexes, onIndexesExtra, chartData, entryFor, entryForSecond, seriesConfig, tabDisplaySeconds, expensesByYear, onExpenseChange, ownerRenamer, pageSlider, certName, secondName), summary, onEdit, report, realTerms)));
        // Same pattern as Income: the balances legend reads balancesVisibility with one flag per
        // balance label, and the table row height grows when the rows carry owner rows.
        tabs.add(new LabeledComponent("  Balances  ", tabModes.balances == Grid.DisplayMode.DATA
                ? DragLock.withTableDetails(wrapTable(ResultsTables.buildBalancesPanel(spliced, realTerms, altAge, expensesByYear, settings), link -> createLegendPanel(balanceLabels, balanceColors, LegendComponents.getBooleanArray(settings, "balancesVisibility", balanceLabels.length), spliced, ownerRenamer, link), false, pageSlider, realTerms, altAge, tableRowHeight(spliced), rows -> ResultsTables.buildBalancesPanel(rows, realTerms, altAge, expensesByYear, settings), secondName, expensesByYear, summary, onEdit, report), balancesChartSpec(settings, realTerms, altAge, expensesByYear, secondName, certName))
                : attachExportControls(buildBalancesPanel(tabDisplayProjections, ageRates, onChange, onReset, settings, realTerms, allSpecs, onIndexes, onIndexesExtra, chartData, entryFor, entryForSecond, seriesConfig, tabDisplaySeconds, expensesByYear, onExpenseChange, ownerRenamer, pageSlider, tabModes.balances, certName, secondName), summary, onEdit, report, realTerms)));
        // Unlike Income and Balances, the table keeps its export button inside the card, and the
        // chart branch is not passed to attachExportControls here because buildDebitCreditPanel
        // already attaches it to its own card.
        tabs.add(new LabeledComponent("  Debits & Credits  ", tabModes.debitsAndCredits == Grid.DisplayMode.DATA
                ? DragLock.withTableDetails(wrapTable(ResultsTables.buildDebitsCreditsPanel(spliced, settings, realTerms, altAge, expensesByYear), link -> createDebitCreditLegend(spliced, settings, ownerRenamer, link), true, pageSlider, realTerms, altAge, tableRowHeight(spliced), rows -> ResultsTables.buildDebitsCreditsPanel(rows, settings, realTerms, altAge, expensesByYear), secondName, expensesByYear, summary, onEdit, report), debitsCreditsChartSpec(settings, realTerms, altAge, expensesByYear, secondName))
                : buildDebitCreditPanel(tabDisplayProjections, ageRates, onChange, onReset, settings, realTerms, allSpecs, onIndexes, onIndexesExtra, chartData, entryFor, entryForSecond, seriesConfig, tabDisplaySeconds, expensesByYear, onExpenseChange, ownerRenamer, pageSlider, secondName, summary, onEdit, report)));
        // A null passingHomeToDescendants leaves the Inheritance tab out entirely.
        if (passingHomeToDescendants != null) {
            // booleanValue is safe here because this branch only runs for a non-null flag; the
            // table uses the fixed base row height, and its legend has no presence rows, so both
            // inheritance series are offered.
            tabs.add(new LabeledComponent("  Inheritance  ", tabModes.inheritance == Grid.DisplayMode.DATA
                    ? DragLock.withTableDetails(wrapTable(ResultsTables.buildInheritanceTaxPanel(spliced, passingHomeToDescendants.booleanValue(), spouseInheritsEstate, realTerms, altAge, describeInheritance(ownershipState, certName, secondName), ownershipState, certName != null, settings), link -> createLegendPanel(inheritanceLabels, inheritanceColors, LegendComponents.getBooleanArray(settings, "inheritanceTaxVisibility", 2), null, null, link), true, pageSlider, realTerms, altAge, TableMetrics.rowHeight, rows -> ResultsTables.buildInheritanceTaxPanel(rows, passingHomeToDescendants.booleanValue(), spouseInheritsEstate, realTerms, altAge, describeInheritance(ownershipState, certName, secondName), ownershipState, certName != null, settings), secondName, expensesByYear, summary, onEdit, report), inheritanceChartSpec(settings, realTerms, altAge, expensesByYear, passingHomeToDescendants, spouseInheritsEstate, ownershipState, secondResultSupplier, tabDisplaySecondHeirs, allSpecs, secondName, certName, secondVisible))
                    : buildInheritancePanel(tabDisplayProjections, passingHomeToDescendants.booleanValue(), spouseInheritsEstate, ageRates, onChange, onReset, settings, realTerms, allSpecs, onIndexes, onIndexesExtra, chartData, entryFor, entryForSecond, tabDisplaySeconds, expensesByYear, onExpenseChange, ownershipState, secondVisible, secondResultSupplier, tabDisplaySecondHeirs, secondName, certName, pageSlider, summary, onEdit, report)));
        }
        if (contentBuilder != null) {
            // The alternate content builder is used only when the inheritance mode is DATA and an
            // alternate exists; in every other case the main builder makes the owner tab.
            TabContentBuilder builder = tabModes.inheritance == Grid.DisplayMode.DATA && contentBuilderAlt != null ? contentBuilderAlt : contentBuilder;
            // The tab is labelled with firstName as given; pageSlider listener lists are passed
            // through, or null when there is no page slider.
            tabs.add(new LabeledComponent("  " + firstName + "  ", builder.build(realTerms, summary, onEdit, report, pageSlider != null ? pageSlider.listeners : null, pageSlider != null ? pageSlider.pageListeners : null, new TabContentBuilder.ContentContext(ageRates, onChange, onReset, seriesConfig))));
        }
        // Below MEDIUM only Overview, Income and Balances are kept. The other tabs have already
        // been built by then, so summary panels and slider listeners they registered stay in
        // report and pageSlider.
        if (!DetailLevel.isAtLeast(DetailLevel.MEDIUM)) {
            tabs.removeIf(entry -> !entry.label().trim().equals("Overview") && !entry.label().trim().equals("Income") && !entry.label().trim().equals("Balances"));
        }
        return tabs;
    }

    /**
     * Builds the overlay value source for the overview chart, or returns null when
     * passingHomeToDescendants is null. The owner condition is evaluated again for every row, so secondResultSupplier is
     * called once per row.
     */
    private static TabKey createValueSource(Boolean passingHomeToDescendants, boolean spouseInheritsEstate, OwnershipForm.OwnershipState ownershipState, boolean secondVisible, String certName, Supplier<FirstDeath> secondResultSupplier) {
        // A null passing-home flag means there is no inheritance tab, and the overview chart then
        // gets no overlay from this method.
        if (passingHomeToDescendants == null) return null;
        // Evaluated lazily on each call: true only when certName is non-blank, secondVisible is
        // set, and there is either no supplier or the supplier currently yields null.
        BooleanSupplier secondOwnerHasData = () -> certName != null && !certName.isBlank() && secondVisible && (secondResultSupplier == null || secondResultSupplier.get() == null);
        // When the condition holds and ownership settings exist, each row's value is the tax
        // relief worked out with the pension, ISA and other-asset inclusion flags; otherwise it is
        // the net estate after tax for the same home and spouse flags.
        ToDoubleFunction<YearProjection> remaining = row -> secondOwnerHasData.getAsBoolean() && ownershipState != null ? InheritanceTaxCalculator.taxRelief(row, passingHomeToDescendants.booleanValue(), spouseInheritsEstate, ownershipState.isPensionIncluded(), ownershipState.isIsaIncluded(), ownershipState.isOtherAssetsIncluded()) : InheritanceTaxCalculator.netEstateAfterTax(row, passingHomeToDescendants.booleanValue(), spouseInheritsEstate);
        // The label supplier gives the first word of certName while the condition holds, and null
        // otherwise, so the overlay's label can change between calls without rebuilding.
        return new TabKey(remaining, () -> secondOwnerHasData.getAsBoolean() ? ChartPainter.firstWord(certName) : null);
    }

    // Remembers the user's scroll offset under the given key and restores it when the content grows.
    static void trackScrollPosition(JScrollPane scroll, Map<String, Object> settings, String key) {
        // Without a settings map there is nowhere to keep the offset, so the pane scrolls normally
        // with no restore.
        if (settings == null) return;
        JScrollBar vertical = scroll.getVerticalScrollBar();
        // The one-element array is stored back under the key, so a pane rebuilt later with the
        // same key reads and updates the same array and picks up the last offset.
        int[] stored = settings.get(key) instanceof int[] arr ? arr : new int[1];
        settings.put(key, stored);
        BoundedRangeModel model = vertical.getModel();
        // The previous value, maximum and extent are compared on each change event to tell a user
        // scroll apart from a change in content size.
        int[] prev = {model.getValue(), model.getMaximum(), model.getExtent()};
        // Guards against re-entry: setValue inside the listener fires another change event, which
        // must not be handled as a user scroll.
        boolean[] adjusting = {false};
        model.addChangeListener(change -> {
            int value = model.getValue(), max = model.getMaximum(), extent = model.getExtent();
            // The snapshot is updated before the guard check so that it stays current even for the
            // event fired by the restore itself.
            boolean rangeChanged = max != prev[1] || extent != prev[2];
            boolean valueChanged = value != prev[0];
            prev[0] = value;
            prev[1] = max;
            prev[2] = extent;
            if (adjusting[0]) return;
            // A change in maximum or extent means the content or viewport was resized; the saved
            // offset is then re-applied, clamped to the largest valid value.
            if (rangeChanged) {
                // For example, a stored offset of 500 with maximum 800 and extent 400 restores to
                // 400; the bar is only moved forward, never pulled back from a larger current
                // value.
                int restored = Math.min(stored[0], max - extent);
                if (restored > value) {
                    adjusting[0] = true;
                    try {
                        model.setValue(restored);
                    } finally {
                        adjusting[0] = false;
                    }
                }
            } else if (valueChanged && scroll.isShowing()) {
                stored[0] = value;
            }
        });
    }

    /**
     * Starts from the overview chart view and, when it is a BorderLayout panel, rebuilds its
     * layout: the summary strip goes into the legend row or above the details, milestones, plan
     * stats and highlights go into a collapsible InsightsPanel inside a scroll pane, and the chart
     * card is split between plot and details. Any other view is returned unchanged.
     */
    private static JComponent buildOverview(List<YearProjection> projections, AgeRateSchedule ageRates, Runnable onChange, Runnable onReset, Map<String, Object> settings, boolean realTerms, List<SeriesSpec> allSpecs, Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra, Function<int[], Grid.SeriesPair> chartData, Function<int[], IndexedEntry> entryFor, Function<int[], IndexedEntry> entryForSecond, ChartSeries seriesConfig, List<YearProjection> secondProjections, Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange, Function<String, String> ownerRenamer, PageSlider pageSlider, String certName, String secondName, List<YearProjection> spliced, int altAge, SimulationSummary summary, TabKey valueSource) {
        // The supplier builds a full balances chart in CHART mode from the same inputs;
        // createOverview decides when to call it.
        JComponent chartView = ProjectionChart.createOverview(() -> buildBalancesPanel(projections, ageRates, onChange, onReset, settings, realTerms, allSpecs, onIndexes, onIndexesExtra, chartData, entryFor, entryForSecond, seriesConfig, secondProjections, expensesByYear, onExpenseChange, ownerRenamer, pageSlider, Grid.DisplayMode.CHART, certName, secondName));
        // All restructuring depends on this layout; the casts below assume the overview panel's
        // BorderLayout slots.
        if (chartView instanceof JPanel panel && panel.getLayout() instanceof BorderLayout layout) {
            Component header = layout.getLayoutComponent("North");
            DetailLevel.isAtLeast(DetailLevel.MEDIUM);
            // The percentile slider is found by searching the component tree and is null when the
            // overview has none; the strip and milestones then work without a selected percentile.
            PercentileSlider picker = findDescendant(chartView, PercentileSlider.class);
            // The strip starts from the tab's spliced rows and the flagged cutoff; the projection
            // listener further down keeps it in step with the chart.
            SummaryStrip.View strip = SummaryStrip.create(spliced, altAge, expensesByYear, false, false, picker == null ? null : picker::runLabel);
            boolean stripInHeader = false;
            // The strip takes over the centre of the legend row only when the header has exactly
            // this nesting; the strip is then marked to be hidden in scenario B.
            if (header instanceof JPanel headerPanel && headerPanel.getLayout() instanceof BorderLayout headerLayout
                    && headerLayout.getLayoutComponent("North") instanceof JPanel legendRow
                    && legendRow.getLayout() instanceof BorderLayout legendLayout
                    && legendLayout.getLayoutComponent("Center") != null) {
                legendRow.remove(legendLayout.getLayoutComponent("Center"));
                legendRow.add(new WrapPanel(strip), "Center");
                strip.putClientProperty("compare.hideInScenarioB", Boolean.TRUE);
                stripInHeader = true;
            } else if (header instanceof JComponent headerComponent) {
                headerComponent.setVisible(false);
            }
            // The milestones panel receives the survival percentage from the summary, or null when
            // no summary was given.
            PensionStatusPanel milestones = new PensionStatusPanel(summary == null ? null : summary.survivalPercent());
            // A supplier rather than a value, so each later update reads the slider's percentile
            // at that moment.
            Supplier<Integer> selectedPercentile = () -> picker == null ? null : Integer.valueOf(picker.getPercentile());
            milestones.updateFrom(spliced, altAge, selectedPercentile.get());
            // The overlay value source from buildTabList is attached to the first ProjectionChart
            // found; it may be null, as createValueSource gives null without an inheritance flag.
            ProjectionChart chart = findDescendant(chartView, ProjectionChart.class);
            if (chart != null) {
                chart.setOverlay(valueSource);
            }
            // The highlights panel is built from the slider and refilled by setPlan whenever the
            // chart's rows change.
            InsightsPanel2 highlights = new InsightsPanel2(picker);
            // Each time the panel becomes showing it is stored under its section in the static
            // map, replacing the previous entry, so the insight factory in the static block uses
            // the panel shown most recently for that slot.
            highlights.addHierarchyListener(e -> {
                if (highlights.isShowing()) insightPanels.put(DragLock.sectionOf(highlights), highlights);
            });
            highlights.setPlan(spliced, altAge);
            PlanStatsPanel stats = new PlanStatsPanel(picker);
            stats.setRuns(spliced, altAge);
            if (chart != null) {
                // One listener keeps strip, milestones, stats and highlights on the same rows and
                // cutoff whenever the chart's projection changes.
                chart.addProjectionListener((rows, cutoff) -> {
                    strip.update(rows, cutoff);
                    milestones.updateFrom(rows, cutoff.intValue(), selectedPercentile.get());
                    stats.setRuns(rows, cutoff.intValue());
                    highlights.setPlan(rows, cutoff.intValue());
                });
            }
            JPanel milestonesPanel = new JPanel(new BorderLayout());
            milestonesPanel.setOpaque(false);
            milestonesPanel.setBorder(new EmptyBorder(0, 8, 8, 8));
            milestonesPanel.add(milestones, "Center");
            // ScrollableContent follows the viewport width, so the details wrap to the pane and
            // scroll vertically only.
            ScrollableContent content = new ScrollableContent(new BorderLayout());
            JPanel notesPanel = new JPanel(new BorderLayout());
            notesPanel.setOpaque(false);
            notesPanel.add(stats, "North");
            notesPanel.add(highlights, "Center");
            JPanel detailsBody = new JPanel(new BorderLayout());
            detailsBody.setOpaque(false);
            detailsBody.add(milestonesPanel, "North");
            detailsBody.add(notesPanel, "Center");
            // The details panel collapses its body; its show state drives detailsArea visibility
            // through the callback set below.
            InsightsPanel details = new InsightsPanel(detailsBody);
            // buildTabList reads this property to connect the overview's summary panel to the
            // details panel.
            chartView.putClientProperty("overview.details", details);
            content.add(details.getComponent(), "Center");
            // Horizontal scrolling is turned off because the content already tracks the viewport
            // width.
            JScrollPane scroll = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            scroll.getVerticalScrollBar().setUnitIncrement(16);
            // The key includes secondName so that each owner's overview keeps its own offset in
            // settings.
            trackScrollPosition(scroll, settings, "overviewScroll:" + secondName);
            JPanel detailsArea = new JPanel(new BorderLayout(0, 6));
            detailsArea.setOpaque(false);
            if (!stripInHeader) {
                detailsArea.add(new WrapPanel(strip), "North");
            }
            detailsArea.add(scroll, "Center");
            // A final copy, because the lambda below cannot capture the reassigned local.
            final boolean stripMoved = stripInHeader;
            details.setOnChange(() -> {
                // detailsArea is hidden exactly when the details report themselves shown and the
                // strip was moved into the header; in every other combination it stays visible.
                detailsArea.setVisible(!details.isShown() || !stripMoved);
                Container parent = detailsArea.getParent();
                if (parent != null) {
                    parent.revalidate();
                    parent.repaint();
                }
            });
            // The split layout is used only when the card's centre holds a component and a chart
            // was found; otherwise the details go below the whole view.
            if (layout.getLayoutComponent("Center") instanceof ChartCard card && card.getLayout() instanceof BorderLayout cardLayout
                    && cardLayout.getLayoutComponent("Center") instanceof JComponent plot && chart != null) {
                // The starting height is the larger of four chart rows and, when a slider exists,
                // the plot top plus 120 plus the plot height. For example, plot top 30 and plot
                // height 200 give 350 whenever that exceeds the four-row height.
                int initialHeight = Math.max(chart.heightForRows(4), picker != null ? chart.plotTop() + 120 + chart.plotHeight() : 0);
                // Index 0 holds the current preferred height and index 1 the chart width it was
                // worked out for; -1 forces a reset on the first call.
                int[] heightCache = {initialHeight, -1};
                // Grows with the rows shown; starts again from the initial height when the width changes.
                IntSupplier preferredHeight = () -> {
                    if (chart.getWidth() != heightCache[1]) {
                        heightCache[0] = initialHeight;
                        heightCache[1] = chart.getWidth();
                    }
                    // The preferred height only grows while the width stays the same. For example,
                    // if 4 rows need 300 and 10 rows need 520, it stays at 520 after the chart
                    // drops back to 4 rows, until a resize starts again from the initial height.
                    heightCache[0] = Math.max(heightCache[0], chart.heightForRows(chart.rowCount()));
                    return heightCache[0];
                };
                // The same slider allowance as in the initial height, kept so the minimum height
                // leaves room for the slider.
                int pickerHeight = picker != null ? chart.plotTop() + 120 + chart.plotHeight() : 0;
                // The minimum is the larger of the slider allowance and the chart's own minimum,
                // but never more than the preferred height.
                IntSupplier minimumHeight = () -> Math.min(preferredHeight.getAsInt(), Math.max(pickerHeight, chart.minimumChartHeight()));
                // The plot is moved out of the card into a holder whose preferred and minimum
                // heights come from the suppliers above.
                card.remove(plot);
                // Width follows the wrapped plot's own preferred width, while the height comes
                // from the cached supplier.
                JPanel plotHolder = new JPanel(new BorderLayout()) {
                    @Override
                    public Dimension getPreferredSize() {
                        return new Dimension(super.getPreferredSize().width, preferredHeight.getAsInt());
                    }

                    @Override
                    public Dimension getMinimumSize() {
                        return new Dimension(0, minimumHeight.getAsInt());
                    }
                };
                // A resize changes the chart width, which resets the height cache, so the holder
                // is revalidated to pick up the new preferred height.
                chart.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        plotHolder.revalidate();
                    }
                });
                // New rows can raise the row count and so the preferred height; revalidating makes
                // the split layout see it.
                chart.addProjectionListener((rows, cutoff) -> plotHolder.revalidate());
                plotHolder.setOpaque(false);
                plotHolder.add(plot, "Center");
                // Space reserved below the plot for the details area whenever it is visible.
                final int minDetailsHeight = 90;
                // A custom layout stacks the plot holder above the details area, giving the plot
                // its preferred height within limits and the details whatever remains.
                JPanel split = new JPanel(new LayoutManager() {
                    @Override
                    public void addLayoutComponent(String name, Component comp) {}

                    @Override
                    public void removeLayoutComponent(Component comp) {}

                    @Override
                    public void layoutContainer(Container container) {
                        int width = container.getWidth();
                        int height = container.getHeight();
                        // With the details hidden the plot takes the whole container.
                        if (!detailsArea.isVisible()) {
                            plotHolder.setBounds(0, 0, width, height);
                            return;
                        }
                        // The plot gets its preferred height capped to leave 90 for details, but
                        // never less than its minimum nor more than the container. For example,
                        // height 600, preferred 700, minimum 300 gives 510 and details 90; height
                        // 350 gives 300 and details 50.
                        int plotHeight = Math.min(Math.max(minimumHeight.getAsInt(),
                                Math.min(plotHolder.getPreferredSize().height, height - minDetailsHeight)), height);
                        plotHolder.setBounds(0, 0, width, plotHeight);
                        detailsArea.setBounds(0, plotHeight, width, Math.max(0, height - plotHeight));
                    }

                    @Override
                    public Dimension preferredLayoutSize(Container container) {
                        // The preferred size stacks both parts; a hidden details area adds
                        // nothing.
                        Dimension plotSize = plotHolder.getPreferredSize();
                        Dimension detailsSize = detailsArea.isVisible() ? detailsArea.getPreferredSize() : new Dimension();
                        return new Dimension(Math.max(plotSize.width, detailsSize.width),
                                plotSize.height + detailsSize.height);
                    }

                    @Override
                    public Dimension minimumLayoutSize(Container container) {
                        // The minimum width is zero so the split never forces horizontal space;
                        // the height is the plot minimum plus the reserved details space when
                        // shown.
                        return new Dimension(0, minimumHeight.getAsInt() + (detailsArea.isVisible() ? minDetailsHeight : 0));
                    }
                });
                split.setOpaque(false);
                split.add(plotHolder);
                split.add(detailsArea);
                card.add(split, "Center");
            } else {
                // Without the expected card layout the details area sits below the whole overview.
                panel.add(detailsArea, "South");
            }
            return chartView;
        }
        return chartView;
    }

    /**
     * A panel for the details scroll pane that fills the viewport width and grows in height, so
     * its content wraps instead of scrolling sideways.
     */
    static final class ScrollableContent extends JPanel implements Scrollable {
        ScrollableContent(LayoutManager manager) {
            super(manager);
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the content's own preferred size.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Matches the unit increment set on the details scroll bar, so arrow keys and the
            // wheel move the same 16 pixels.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block scroll moves one full visible page in the requested direction.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the width makes the content resize with the viewport, so the horizontal bar
            // is never needed.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Not tracking the height lets content taller than the viewport scroll vertically.
            return false;
        }
    }

    /**
     * Depth-first, checking a component before its children; returns the first match, which can be
     * the starting component itself, or null when none matches.
     */
    private static <T> T findDescendant(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = findDescendant(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for null input; otherwise each of the four modes is clamped independently with
     * the current detail level.
     */
    static Grid.ChartModes clampViewModes(Grid.ChartModes viewModes) {
        if (viewModes == null) return null;
        UnaryOperator<Grid.DisplayMode> clamp = m -> {
            // Below MEDIUM every tab becomes CHART, whatever was saved.
            if (!DetailLevel.isAtLeast(DetailLevel.MEDIUM)) return Grid.DisplayMode.CHART;
            // ALL_RUNS needs HIGH; at MEDIUM it falls back to CHART while DATA is kept. For
            // example, modes DATA and ALL_RUNS at MEDIUM become DATA and CHART.
            if (m == Grid.DisplayMode.ALL_RUNS && !DetailLevel.isAtLeast(DetailLevel.HIGH)) return Grid.DisplayMode.CHART;
            return m;
        };
        return new Grid.ChartModes(clamp.apply(viewModes.income), clamp.apply(viewModes.balances), clamp.apply(viewModes.debitsAndCredits), clamp.apply(viewModes.inheritance));
    }

    /**
     * Decorates a table and, when a page slider exists, supplies a factory that builds a
     * percentile slider whose chosen run rebuilds the table in place through the replace callback
     * decorateTable provides.
     */
    private static JComponent wrapTable(JComponent table, Function<TableLink, JPanel> legendFactory, boolean exportInCard, PageSlider pageSlider, boolean realTerms, int altAge, int rowHeight, Function<List<YearProjection>, JComponent> tableForRows, String secondName, Map<Integer, List<Expense>> expensesByYear, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report) {
        return decorateTable(table, legendFactory, exportInCard, realTerms, summary, onEdit, report, pageSlider == null ? null : replaceTable -> {
            // The slider is created after the run handler that refers to it, so a one-element
            // array lets the handler reach it once it exists.
            PercentileSlider[] pickerRef = new PercentileSlider[1];
            IntConsumer showRun = run -> {
                // The chosen run's rows come from SeriesSelector with the same real-terms flag and
                // cutoff as the tab, and the table is rebuilt from the modified rows.
                ItemPair selection = SeriesSelector.projectSeries(pageSlider, run, realTerms, altAge);
                replaceTable.accept(tableForRows.apply(selection.modified));
                if (pickerRef[0] != null) {
                    // The DragLock section of the slider receives the new rows, expenses, owner
                    // name and cutoff so any linked detail view shows the same run.
                    DragLock.refreshSelectedData(DragLock.sectionOf(pickerRef[0]), new DragLock.SelectionData(selection.modified, expensesByYear, secondName, altAge));
                }
                if (pageSlider.onPages != null) {
                    pageSlider.onPages.accept(selection.original);
                }
                if (pageSlider.onSelect != null) {
                    pageSlider.onSelect.accept(run);
                }
            };
            // The slider is aligned with the table body and uses the table's row height, so its
            // positions line up with the rows.
            PercentileSlider picker = new PercentileSlider(pageSlider.scenario, pageSlider.index, pageSlider.showAge, TableMetrics.bodyTop, rowHeight, showRun, pageSlider.onIndexCommit);
            pickerRef[0] = picker;
            // The slider is registered both as a listener and, through PageSlider.whenShowing, as
            // a page listener that runs the same run handler.
            pageSlider.listeners.add(picker);
            pageSlider.pageListeners.add(PageSlider.whenShowing(picker, showRun));
            return picker;
        });
    }

    /**
     * The chart for the income table's detail view is built from whatever rows DragLock supplies;
     * settings are read each time a chart is built, not when the spec is made.
     */
    private static DragLock.TableDetails incomeChartSpec(Map<String, Object> settings, boolean realTerms, int altAge, Map<Integer, List<Expense>> expensesByYear, String secondName, String certName) {
        return DragLock.TableDetails.fromBreakdown(ProjectionChart.tableKey(ProjectionChart.Mode.INCOME), secondName, rows -> {
            // The tax flag picks the WITHDRAWN mode, matching the income tab, where the same flag
            // switches the chart between WITHDRAWN and INCOME.
            ProjectionChart chart = new ProjectionChart(rows, LegendComponents.getBoolean(settings, "incomeIncludeTaxes", true) ? ProjectionChart.Mode.WITHDRAWN : ProjectionChart.Mode.INCOME, altAge, expensesByYear, null);
            chart.setRealTerms(realTerms);
            chart.setPrimaryName(certName);
            chart.setPartnerName(secondName);
            chart.setSurplusVisible(LegendComponents.getBoolean(settings, "incomeSurplusVisible", true));
            chart.setVisibleSeries(LegendComponents.getBooleanArray(settings, "incomeVisibility", incomeLabels.length));
            return chart;
        });
    }

    /**
     * Same pattern as the income spec, in NET_WORTH mode and with the balance visibility flags.
     */
    private static DragLock.TableDetails balancesChartSpec(Map<String, Object> settings, boolean realTerms, int altAge, Map<Integer, List<Expense>> expensesByYear, String secondName, String certName) {
        return DragLock.TableDetails.fromBreakdown(ProjectionChart.tableKey(ProjectionChart.Mode.NET_WORTH), secondName, rows -> {
            ProjectionChart chart = new ProjectionChart(rows, ProjectionChart.Mode.NET_WORTH, altAge, expensesByYear, null);
            chart.setRealTerms(realTerms);
            chart.setPrimaryName(certName);
            chart.setPartnerName(secondName);
            chart.setVisibleSeries(LegendComponents.getBooleanArray(settings, "balancesVisibility", balanceLabels.length));
            return chart;
        });
    }

    /**
     * Unlike the other specs, the debits and credits detail has a table HTML function plus a
     * grouped builder.
     */
    private static DragLock.TableDetails debitsCreditsChartSpec(Map<String, Object> settings, boolean realTerms, int altAge, Map<Integer, List<Expense>> expensesByYear, String secondName) {
        // The hidden-column filter is taken from settings once, when the spec is made, while the
        // flow toggles inside tableHtml are read again on every call.
        var seriesFilter = ResultsTables.hiddenColumnPredicate(LegendComponents.getBooleanArray(settings, "dcChartVisibility", debitCreditLabels.length), debitCreditLabels);
        // The filter and the tax flag are passed through CellText around the HTML call, and the
        // value-change, received, moved and spending toggles go to debitsCreditsHtml directly.
        BiFunction<List<YearProjection>, Integer, String> tableHtml = (rows, cutoff) -> CellText.withFilter(seriesFilter,
                () -> CellText.withFlag(LegendComponents.getBoolean(settings, "dcChartTax", true),
                () -> ResultsTables.debitsCreditsHtml(rows, cutoff.intValue(), realTerms, altAge, true, LegendComponents.getBoolean(settings, "dcChartValueChanges", true),
                LegendComponents.getBoolean(settings, "dcChartReceived", true), LegendComponents.getBoolean(settings, "dcChartMoved", true), LegendComponents.getBoolean(settings, "dcChartSpending", true),
                expensesByYear)));
        // DragLock calls this builder with the rows, the cutoff and a grouping choice.
        return new DragLock.TableDetails(DebitsCreditsChart.class.getSimpleName(), secondName, tableHtml, (rows, cutoff, grouping) -> {
            // ReportView by type returns the table HTML as it is. Any other grouping builds a chart
            // from per-row flows and asks it for the HTML.
            if (grouping == ReportView.BY_TYPE) {
                return tableHtml.apply(rows, cutoff);
            }
            // Each row is broken into its flows, the input DebitsCreditsChart needs in addition to
            // the rows.
            PlanCashflows.Flow[][] flows = new PlanCashflows.Flow[rows.size()][];
            for (int i = 0; i < rows.size(); i++) {
                flows[i] = FlowBreakdown.flowsFor(rows.get(i));
            }
            // A null expense handler makes the chart read-only, as in the other detail specs.
            DebitsCreditsChart chart = new DebitsCreditsChart(rows, flows, altAge, expensesByYear, null);
            chart.setRealTerms(realTerms);
            chart.setOwnerName(secondName);
            chart.setVisibleSeries(LegendComponents.getBooleanArray(settings, "dcChartVisibility", debitCreditLabels.length));
            // The filter takes its flags in the same order as flowFilter: received, spending,
            // moved, value changes, tax.
            chart.setFilter(new FlowFilter(LegendComponents.getBoolean(settings, "dcChartReceived", true), LegendComponents.getBoolean(settings, "dcChartSpending", true),
                    LegendComponents.getBoolean(settings, "dcChartMoved", true), LegendComponents.getBoolean(settings, "dcChartValueChanges", true), LegendComponents.getBoolean(settings, "dcChartTax", true)));
            return chart.tableHtml(cutoff, grouping);
        });
    }

    /**
     * Builds the inheritance detail chart with the same arguments as buildInheritancePanel, but
     * with no expense handler.
     */
    private static DragLock.TableDetails inheritanceChartSpec(Map<String, Object> settings, boolean realTerms, int altAge, Map<Integer, List<Expense>> expensesByYear, Boolean passingHomeToDescendants, boolean spouseInheritsEstate, OwnershipForm.OwnershipState ownershipState, Supplier<FirstDeath> secondResultSupplier, List<YearProjection> secondHeirProjections, List<SeriesSpec> allSpecs, String secondName, String certName, boolean secondVisible) {
        // The partner age is the second spec's age, or Integer.MIN_VALUE when there are fewer than
        // two specs.
        int partnerAge = allSpecs != null && allSpecs.size() > 1 ? allSpecs.get(1).age : Integer.MIN_VALUE;
        return DragLock.TableDetails.fromBreakdown(InheritanceChart.class.getSimpleName(), secondName, rows -> {
            InheritanceChart chart = new InheritanceChart(rows, passingHomeToDescendants, spouseInheritsEstate, altAge, expensesByYear, null, ownershipState, secondResultSupplier, secondHeirProjections, partnerAge, certName, secondVisible);
            chart.setPartnerView(certName != null);
            chart.setRealTerms(realTerms);
            chart.setTitle(secondName);
            chart.setVisibleSeries(LegendComponents.getBooleanArray(settings, "inheritanceTaxVisibility", inheritanceLabels.length));
            return chart;
        });
    }

    /**
     * Acts only on a panel with a scroll pane in its centre; it builds a section with the legend
     * on top and a ChartCard holding the table, and optionally a slider that swaps the table for
     * another run. Any other input is returned as it is.
     */
    private static JComponent decorateTable(JComponent table, Function<TableLink, JPanel> legendFactory, boolean exportInCard, boolean realTerms, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report, Function<Consumer<JComponent>, PercentileSlider> pickerFactory) {
        if (table instanceof JPanel panel && panel.getLayout() instanceof BorderLayout layout
                && layout.getLayoutComponent("Center") instanceof JScrollPane scroll) {
            // These client properties are set by the table builders; any of them may be missing,
            // in which case the card gets no left title or heading.
            Object exportButton = panel.getClientProperty("resultsTables.exportButton");
            Object titleLeft = panel.getClientProperty("resultsTables.titleLeft");
            Object titleHeading = panel.getClientProperty("resultsTables.titleHeading");
            JPanel section = new JPanel(new BorderLayout(0, 2));
            section.setBackground(UiTheme.baseTextColor);
            section.setBorder(new EmptyBorder(6, 0, 4, 0));
            JPanel legendArea = new JPanel(new BorderLayout(0, 3));
            legendArea.setOpaque(false);
            // The left title is used only when it is a component, and the heading only when it is
            // a string.
            ChartCard card = new ChartCard(titleLeft instanceof JComponent left ? left : null,
                    titleHeading instanceof String heading ? heading : null);
            // Both section and card carry the export button, so attachExportControls finds it
            // whichever of the two it is given.
            section.putClientProperty("resultsTables.exportButton", exportButton);
            card.putClientProperty("resultsTables.exportButton", exportButton);
            // With the export in the card, the summary controls join the card header; otherwise
            // they are attached to the whole section when it is returned.
            if (exportInCard) {
                attachExportControls(card, summary, onEdit, report, realTerms);
            }
            JPanel tableHolder = new JPanel(new BorderLayout());
            tableHolder.setOpaque(false);
            tableHolder.add(scroll, "Center");
            card.add(tableHolder, "Center");
            // The supplier reads the holder's current centre each time, so after a run replaces
            // the table the legend acts on the new JTable.
            TableLink link = new TableLink(() -> ((BorderLayout) tableHolder.getLayout()).getLayoutComponent("Center") instanceof JScrollPane current
                    && current.getViewport().getView() instanceof JTable jTable ? jTable : null);
            legendArea.add(ScenarioBMarker.wrapWithSlot(new WrapPanel(legendFactory.apply(link))), "North");
            // Must run after the legend factory, because building the debit and credit legend sets
            // the link's tax listener that this hooks to the table.
            link.register();
            // The export button runs a swappable listener list so that a replaced table exports itself.
            ActionListener[][] exportListeners = new ActionListener[1][];
            // Only a JButton can be rewired; other values leave the button and its listeners
            // untouched.
            if (exportButton instanceof JButton button) {
                // The button's own listeners are moved into the array and replaced by one listener
                // that calls the array's contents, so swapping the array at a table replacement
                // changes what the same button exports.
                exportListeners[0] = button.getActionListeners();
                for (ActionListener listener : exportListeners[0]) {
                    button.removeActionListener(listener);
                }
                button.addActionListener(event -> {
                    for (ActionListener listener : exportListeners[0]) {
                        listener.actionPerformed(event);
                    }
                });
            }
            if (pickerFactory != null) {
                // The replacement callback accepts only a panel with a scroll pane in its centre;
                // any other component is ignored and the current table stays.
                PercentileSlider picker = pickerFactory.apply(replacement -> {
                    if (replacement instanceof JPanel replacementPanel && replacementPanel.getLayout() instanceof BorderLayout replacementLayout
                            && replacementLayout.getLayoutComponent("Center") instanceof JScrollPane newScroll) {
                        Component previous = ((BorderLayout) tableHolder.getLayout()).getLayoutComponent("Center");
                        // The position is taken before removal so the new table opens at the same
                        // vertical and horizontal offsets.
                        int[] position = previous instanceof JScrollPane previousScroll ? scrollPosition(previousScroll) : null;
                        if (previous != null) {
                            tableHolder.remove(previous);
                        }
                        tableHolder.add(newScroll, "Center");
                        // Re-registering hooks the tax listener to the new table's tax link.
                        link.register();
                        // The export listeners are switched to the new table's button only when
                        // the original panel had a button to rewire.
                        if (replacementPanel.getClientProperty("resultsTables.exportButton") instanceof JButton newButton
                                && exportButton instanceof JButton) {
                            exportListeners[0] = newButton.getActionListeners();
                        }
                        // Validation lays out the new scroll pane before the offsets are restored,
                        // as the scroll ranges depend on that layout.
                        tableHolder.validate();
                        if (position != null) {
                            restoreScrollPosition(newScroll, position);
                        }
                        tableHolder.repaint();
                    }
                });
                // The slider sits to the right of the table inside the card.
                if (picker != null) {
                    card.add(picker, "East");
                }
            }
            section.add(legendArea, "North");
            section.add(card, "Center");
            // When the export stays outside the card, summary controls go on the section header
            // instead.
            return exportInCard ? section : attachExportControls(section, summary, onEdit, report, realTerms);
        }
        return table;
    }

    /**
     * Row height for table sliders: the base height plus the owner row height when the first row
     * carries owner rows. An empty list gives the base height.
     */
    private static int tableRowHeight(List<YearProjection> rows) {
        boolean hasOwnerRows = !rows.isEmpty() && rows.get(0).ownerRows != null && !rows.get(0).ownerRows.isEmpty();
        return TableMetrics.rowHeight + (hasOwnerRows ? TableMetrics.ownerRowHeight : 0);
    }

    /**
     * Returns vertical then horizontal offset, the order restoreScrollPosition expects.
     */
    static int[] scrollPosition(JScrollPane scroll) {
        return new int[]{scroll.getVerticalScrollBar().getValue(), scroll.getHorizontalScrollBar().getValue()};
    }

    /**
     * JScrollBar.setValue clamps into the bar's current range, so an offset larger than the new
     * content lands at the end.
     */
    static void restoreScrollPosition(JScrollPane scroll, int[] position) {
        scroll.getVerticalScrollBar().setValue(position[0]);
        scroll.getHorizontalScrollBar().setValue(position[1]);
    }

    /** The what-if panel each scenario shows last; the insights of a scenario work on its rows. */
    private static final Map<PlanSlot, InsightsPanel2> insightPanels = new java.util.EnumMap<>(PlanSlot.class);

    static {
        // The factory ignores the run and returns the policy of the panel last shown for the slot,
        // or null when no panel has been shown there yet.
        InsightsPanel2.setInsightFactory((slot, run) -> {
            InsightsPanel2 panel = insightPanels.get(slot);
            return panel == null ? null : panel.planPolicy();
        });
    }

    /**
     * Labels and colours are parallel arrays: entry i of one goes with entry i of the other, and
     * visibility flags read from settings use the label count.
     */
    private static final String[] balanceLabels = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Property"};
    private static final Color[] balanceColors = {UiTheme.privatePensionColor, UiTheme.savingsColor, UiTheme.giltsColor, UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.propertyColor};
    /**
     * Order matches incomeColors and the incomeVisibility flags; buildIncomePanel repeats the same
     * list.
     */
    private static final String[] incomeLabels = {"Salary", "State Pension", "DC pension", "Savings", "Gilts", "Bonds", "ISA",
            "GIA", "Rental", "Equity release", "Inheritance", "DB/Annuity"};
    private static final Color[] incomeColors = {UiTheme.salaryColor, UiTheme.statePensionColor, UiTheme.privatePensionColor, UiTheme.savingsColor, UiTheme.giltsColor, UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.rentalColor, UiTheme.equityReleaseColor, UiTheme.inheritanceColor, UiTheme.dbPensionColor};

    static FlowFilter flowFilter(JCheckBox receivedBox, JCheckBox spendingBox, JCheckBox movedBox, JCheckBox valueChangesBox, JCheckBox taxBox) {
        return new FlowFilter(receivedBox.isSelected(), spendingBox.isSelected(), movedBox.isSelected(), valueChangesBox.isSelected(),
                taxBox.isSelected());
    }

    static void setFilterTooltips(JCheckBox receivedBox, JCheckBox spendingBox, JCheckBox movedBox, JCheckBox valueChangesBox, JCheckBox taxBox) {
        receivedBox.setToolTipText("<html><body style='width:280px'>Money arriving from outside your pots: salary, State Pension, rent, DB and annuity payments, gilt coupons paid in cash, your employer's pension contributions and HMRC's tax relief.</body></html>");
        spendingBox.setToolTipText("<html><body style='width:280px'>Money used to meet your target spending, whether drawn from a pot or paid straight from an income.</body></html>");
        movedBox.setToolTipText("<html><body style='width:280px'>Money moved from one pot to another: top-ups, surplus banked or reinvested, sales and tax-free cash. It adds up to nothing across your pots.</body></html>");
        valueChangesBox.setToolTipText("<html><body style='width:280px'>Changes in value that moved no money: market returns (after the pots' charges), interest left in a pot, an annuity bought, and the interest on debts and loans.</body></html>");
        taxBox.setToolTipText("<html><body style='width:280px'>Counts the tax (hatched) with the income it was taken from, instead of showing each amount after tax.</body></html>");
    }

    /**
     * Shared with the debit and credit legends and the table filter; colours follow the same index
     * order.
     */
    static final String[] debitCreditLabels = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "State Pension", "Property",
            "Inheritance", "Salary", "Rental", "DB/Annuity", "Debts", "Loans", "Inflation"};
    static final Color[] debitCreditColors = {UiTheme.privatePensionColor, UiTheme.savingsColor, UiTheme.giltsColor, UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.statePensionColor, UiTheme.propertyColor, UiTheme.inheritanceColor, UiTheme.salaryColor, UiTheme.rentalColor, UiTheme.dbPensionColor, UiTheme.debtColor, UiTheme.loanColor, UiTheme.inflationColor};
    /**
     * Two entries, matching the literal length 2 used when reading the inheritance visibility
     * flags.
     */
    private static final String[] inheritanceLabels = {"Net Inherited", "Inheritance Tax Due"};
    private static final Color[] inheritanceColors = {UiTheme.inheritanceColor, UiTheme.inheritanceTaxColor};

    // Links a legend to whichever table is currently shown.
    private static final class TableLink {
        /**
         * Reads the table currently shown in the card; it may give null.
         */
        private final Supplier<JTable> tableSupplier;
        /**
         * Set by the debit and credit legend so the table's tax toggle can update the legend's tax
         * checkbox.
         */
        Consumer<Boolean> taxListener;

        TableLink(Supplier<JTable> tableSupplier) {
            this.tableSupplier = tableSupplier;
        }

        /**
         * Refreshes column visibility on the current table, then runs the table's "dc.retip"
         * action when present, then refreshes every DragLock view.
         */
        void refresh() {
            JTable table = tableSupplier.get();
            ResultsTables.refreshColumnVisibility(table);
            // The action is stored on the table as a client property; tables without one skip this
            // step.
            if (table != null && table.getClientProperty("dc.retip") instanceof Runnable retip) {
                retip.run();
            }
            DragLock.refreshAll();
        }

        /**
         * Forwards the include-tax choice to the table's own tax link; with no table or no link
         * only the DragLock refresh happens.
         */
        void setTax(boolean include) {
            JTable table = tableSupplier.get();
            if (table != null && table.getClientProperty("resultsTables.taxLink") instanceof ResultsTables.TaxToggleLink taxLink) {
                taxLink.onChange.accept(include);
            }
            DragLock.refreshAll();
        }

        /**
         * Called when the card is built and after every table swap; a listener added to an earlier
         * table is not removed from it here.
         */
        void register() {
            JTable table = tableSupplier.get();
            if (taxListener != null && table != null && table.getClientProperty("resultsTables.taxLink") instanceof ResultsTables.TaxToggleLink taxLink) {
                taxLink.listeners.add(taxListener);
            }
        }
    }

    /**
     * The plain legend: presence comes from computeVisibility rather than from flows.
     */
    private static JPanel createLegendPanel(String[] labels, Color[] colors, boolean[] visible, List<YearProjection> rows,
            Function<String, String> tooltips, TableLink link) {
        return createFlowLegendPanel(labels, colors, visible, rows, tooltips, link, false);
    }

    /**
     * fromFlows picks computeHasData, used by the flow-based debit and credit legend; with null
     * rows no presence array is passed.
     */
    private static JPanel createFlowLegendPanel(String[] labels, Color[] colors, boolean[] visible, List<YearProjection> rows,
            Function<String, String> tooltips, TableLink link, boolean fromFlows) {
        // Each legend change calls link.refresh, so the current table updates its columns.
        return LegendComponents.createCheckBoxGroup(labels, colors, null, null, visible, rows == null ? null : fromFlows ? LegendComponents.computeHasData(rows, labels) : LegendComponents.computeVisibility(rows, labels), tooltips,
                shown -> link.refresh());
    }

    /**
     * Builds the income table legend with the tax, moved and target toggles, each writing its
     * choice back to settings.
     */
    private static JPanel createIncomeLegend(List<YearProjection> rows, Map<String, Object> settings,
            Function<String, String> ownerRenamer, TableLink link) {
        JPanel panel = createLegendPanel(incomeLabels, incomeColors, LegendComponents.getBooleanArray(settings, "incomeVisibility", incomeLabels.length), rows, ownerRenamer, link);
        // The tax toggle acts on the table through the link and stores incomeIncludeTaxes, which
        // the income chart spec reads to pick its mode.
        LegendComponents.addToggleCheckBox(panel, "Tax (hatched)", UiTheme.tax, true, null, LegendComponents.getBoolean(settings, "incomeIncludeTaxes", true), link::setTax,
                include -> settings.put("incomeIncludeTaxes", include));
        // The colour mixes 40% surplus with 60% background per channel. For example, red 200 and
        // background red 240 give round(80 + 144) = 224.
        LegendComponents.addMovedToggle(panel,
                new Color(Math.round(UiTheme.surplus.getRed() * 0.4F + Theme.background.getRed() * 0.6F),
                Math.round(UiTheme.surplus.getGreen() * 0.4F + Theme.background.getGreen() * 0.6F),
                Math.round(UiTheme.surplus.getBlue() * 0.4F + Theme.background.getBlue() * 0.6F)), null, LegendComponents.getBoolean(settings, "incomeSurplusVisible", true),
                shown -> link.refresh(), shown -> settings.put("incomeSurplusVisible", shown));
        // The target line toggle only refreshes the table and stores its flag.
        LegendComponents.addToggleWithLineIcon(panel, "Target spending", UiTheme.withAlpha(UiTheme.targetSpending, 180), "The Target spending column. Hiding it changes nothing else.",
                LegendComponents.getBoolean(settings, "incomeTargetLineVisible", true), shown -> link.refresh(), shown -> settings.put("incomeTargetLineVisible", shown));
        return panel;
    }

    /**
     * Builds the flow-based legend with a tax checkbox that follows and drives the table's tax
     * link.
     */
    private static JPanel createDebitCreditLegend(List<YearProjection> rows, Map<String, Object> settings,
            Function<String, String> ownerRenamer, TableLink link) {
        // Null renamer means no tooltips; otherwise each label's tooltip is the renamed label.
        Function<String, String> tooltips = ownerRenamer == null ? null : label -> ownerRenamer.apply(label);
        JPanel panel = createFlowLegendPanel(debitCreditLabels, debitCreditColors, LegendComponents.getBooleanArray(settings, "dcChartVisibility", debitCreditLabels.length), rows, tooltips, link, true);
        JCheckBox taxBox = LegendComponents.createStyledCheckBox("Tax (hatched)", UiTheme.tax, true, false);
        taxBox.setSelected(LegendComponents.getBoolean(settings, "dcChartTax", true));
        taxBox.addActionListener(event -> link.setTax(taxBox.isSelected()));
        // Stored on the link so decorateTable's register call can attach it to the table's tax
        // link.
        link.taxListener = taxBox::setSelected;
        panel.add(taxBox);
        return panel;
    }

    /**
     * Decorates the household inheritance table and, when both a page slider and a run function
     * exist, adds a slider whose chosen run rebuilds the table and feeds a household summary.
     */
    static JComponent buildHouseholdInheritanceTable(String firstOwner, List<YearProjection> firstRows, boolean firstPassingHomeToDescendants, boolean firstSpouseInheritsEstate, String secondOwner,
            List<YearProjection> secondRows, boolean secondPassingHomeToDescendants, boolean secondSpouseInheritsEstate, boolean realTerms, int firstAge, int secondAge,
            List<YearProjection> firstAltRows, List<YearProjection> secondAltRows, OwnershipForm.OwnershipState ownershipState, Map<String, Object> settings,
            PageSlider pageSlider, IntFunction<Grid.ChartSeries> runFor, RowListener summaryTarget, IntConsumer onRunIndex, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report,
            List<PercentileSlider> pickers, List<IntConsumer> pickerListeners) {
        return decorateTable(ResultsTables.buildHouseholdInheritancePanel(firstRows, firstPassingHomeToDescendants, firstSpouseInheritsEstate, secondRows, secondPassingHomeToDescendants, secondSpouseInheritsEstate, firstAge, secondAge, realTerms, firstAltRows, secondAltRows, ownershipState, settings, firstOwner, secondOwner),
                link -> createLegendPanel(inheritanceLabels, inheritanceColors, LegendComponents.getBooleanArray(settings, "householdInheritanceTaxVisibility", 2), null, null, link), true, realTerms, summary,
                onEdit, report, pageSlider != null && runFor != null ? (replaceTable -> {
            // The run's household series supplies both people's rows and totals, and the table is
            // rebuilt from them in place.
            IntConsumer showRun = run -> {
                Grid.ChartSeries household = runFor.apply(run);
                replaceTable.accept(ResultsTables.buildHouseholdInheritancePanel(household.firstPersonRows, firstPassingHomeToDescendants, firstSpouseInheritsEstate, household.secondPersonRows, secondPassingHomeToDescendants, secondSpouseInheritsEstate, firstAge, secondAge, realTerms, household.firstPersonTotals, household.secondPersonTotals, ownershipState, settings, firstOwner, secondOwner));
                if (summaryTarget != null) {
                    // Both people's rows are merged into household rows, summarised under the
                    // first words of the two owner names joined by "&", using the older of the two
                    // ages.
                    var merged = new HouseholdProjection(firstOwner, household.firstPersonRows, secondOwner, household.secondPersonRows).getRows();
                    summaryTarget.rowSelected(Grid.summarize(ChartPainter.firstWord(firstOwner) + " & " + ChartPainter.firstWord(secondOwner), merged, realTerms, Math.max(firstAge, secondAge), pageSlider.scenario));
                }
                if (onRunIndex != null) {
                    onRunIndex.accept(run);
                }
            };
            // Row height includes the owner row because the household table shows owner rows.
            PercentileSlider picker = new PercentileSlider(pageSlider.scenario, pageSlider.index, pageSlider.showAge, TableMetrics.bodyTop, TableMetrics.rowHeight + TableMetrics.ownerRowHeight, showRun, pageSlider.onIndexCommit);
            // Sliders and their listeners go to the caller's lists instead of the PageSlider's, so
            // the caller decides how they are notified.
            if (pickers != null) {
                pickers.add(picker);
            }
            if (pickerListeners != null) {
                pickerListeners.add(PageSlider.whenShowing(picker, showRun));
            }
            return picker;
        }) : null);
    }

    // Moves the section's header into a panel with the summary controls below it.
    private static JComponent attachExportControls(JComponent content, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report, boolean realTerms) {
        // Moves the panel's North header into a new header area with a PersonSummaryPanel under
        // it; a panel without a North header, or another kind of component, is returned unchanged
        // and nothing is added to report.
        if (content instanceof JPanel panel && panel.getLayout() instanceof BorderLayout layout) {
            Component header = layout.getLayoutComponent("North");
            // Without a header there is nowhere to put the summary, so no panel is created.
            if (header == null) {
                return content;
            }
            Object exportProperty = panel.getClientProperty("resultsTables.exportButton");
            JButton exportButton = exportProperty instanceof JButton ? (JButton) exportProperty : null;
            // Cards get no inset, since they have their own padding; other panels get 8.
            int inset = content instanceof ChartCard ? 0 : 8;
            PersonSummaryPanel summaryPanel = new PersonSummaryPanel(summary, onEdit, realTerms, exportButton, inset);
            // report collects every summary panel created, so later updates, such as a household
            // run summary, can reach all of them.
            report.add(summaryPanel);
            panel.remove(header);
            // Checked after the header is removed; a scroll pane in the centre adds a 4-pixel gap
            // and a 2-pixel bottom border to the header area.
            boolean hasTable = layout.getLayoutComponent("Center") instanceof JScrollPane;
            JPanel headerArea = new JPanel(new BorderLayout(0, hasTable ? 4 : 0));
            headerArea.setOpaque(false);
            if (hasTable) {
                headerArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
            }
            headerArea.add(header, "North");
            headerArea.add(summaryPanel, "South");
            panel.add(headerArea, "North");
            return panel;
        }
        return content;
    }

    /**
     * Depth-first search that returns the first tabbed pane found, the component itself included,
     * or null.
     */
    static JTabbedPane findTabbedPane(Component component) {
        if (component instanceof JTabbedPane) {
            return (JTabbedPane) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JTabbedPane found = findTabbedPane(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Also descends into a PhaseSliderOverlay's own children, so nested ones are collected too.
     */
    static void collectRefreshables(Component component, List<PhaseSliderOverlay<?>> refreshables) {
        // Pre-order: an overlay is added before any overlays nested inside it.
        if (component instanceof PhaseSliderOverlay<?> refreshable) {
            refreshables.add(refreshable);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collectRefreshables(child, refreshables);
            }
        }
    }

    /**
     * A section whose legend is always wrapped and that has no title.
     */
    static JPanel buildChartSection(String title, JPanel legend, JComponent chart, boolean realTerms) {
        return buildSection(title, legend, chart, true, realTerms);
    }

    /**
     * Builds a section with an optional muted title over the legend row and the chart inside a
     * ChartCard.
     */
    static JPanel buildSection(String title, JComponent legend, JComponent chart, boolean wrapLegend, boolean realTerms) {
        JPanel section = new JPanel(new BorderLayout(0, 2));
        section.setBackground(UiTheme.baseTextColor);
        section.setBorder(new EmptyBorder(6, 0, 4, 0));
        JPanel titleArea = new JPanel(new BorderLayout(0, 2));
        titleArea.setOpaque(false);
        // A null or empty title leaves the title area empty, so only the legend row is shown above
        // the card.
        if (title != null && !title.isEmpty()) {
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(Theme.font(Font.PLAIN, 12));
            titleLabel.setForeground(UiTheme.mutedText);
            titleArea.add(titleLabel, "North");
        }
        JPanel legendArea = new JPanel(new BorderLayout(0, 3));
        legendArea.setOpaque(false);
        JPanel legendRow = ScenarioBMarker.wrapWithSlot(wrapLegend ? new WrapPanel(legend) : legend);
        // The legend row moves to the South slot only when a title occupies North.
        if (titleArea.getComponentCount() == 0) {
            legendArea.add(legendRow, "North");
        } else {
            legendArea.add(titleArea, "North");
            legendArea.add(legendRow, "South");
        }
        ChartCard card = new ChartCard(null, null);
        card.add(chart, "Center");
        section.add(legendArea, "North");
        section.add(card, "Center");
        return section;
    }

    /**
     * Builds a section whose card carries a header component, a title and the summary controls.
     */
    static JPanel buildSummarySection(JComponent header, JComponent legend, JComponent chart, String title, boolean realTerms, SimulationSummary summary,
            Runnable onEdit, List<PersonSummaryPanel> report) {
        JPanel section = new JPanel(new BorderLayout(0, 2));
        section.setBackground(UiTheme.baseTextColor);
        section.setBorder(new EmptyBorder(6, 0, 4, 0));
        JPanel legendArea = new JPanel(new BorderLayout(0, 3));
        legendArea.setOpaque(false);
        legendArea.add(ScenarioBMarker.wrapWithSlot(new WrapPanel(legend)), "North");
        ChartCard card = new ChartCard(header, title);
        // Attached before the chart is added, so the card's centre holds no scroll pane yet and
        // the header gets no table gap or border.
        attachExportControls(card, summary, onEdit, report, realTerms);
        card.add(chart, "Center");
        section.add(legendArea, "North");
        section.add(card, "Center");
        return section;
    }

    /**
     * Three variants: with a page slider in ALL_RUNS mode, a NetWorthChart of all runs; with a
     * page slider otherwise, a ProjectionChart with a percentile slider; and without a page
     * slider, a plain ProjectionChart. All use age sliders where allowed.
     */
    static JComponent buildBalancesPanel(List<YearProjection> projections, AgeRateSchedule ageRates, Runnable onChange, Runnable onReset, Map<String, Object> settings, boolean realTerms, List<SeriesSpec> allSpecs, Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra, Function<int[], Grid.SeriesPair> chartData, Function<int[], IndexedEntry> entryFor, Function<int[], IndexedEntry> entryForSecond, ChartSeries seriesConfig, List<YearProjection> secondProjections, Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange, Function<String, String> ownerRenamer, PageSlider pageSlider, Grid.DisplayMode mode, String certName, String secondName) {
        int altAge = maxFlaggedAge(secondProjections, allSpecs);
        List<YearProjection> spliced = SeriesSelector.spliceSeries(projections, secondProjections, altAge);
        // The all-runs chart reads its runs from the page slider rather than from the spliced
        // rows.
        if (pageSlider != null && mode == Grid.DisplayMode.ALL_RUNS) {
            NetWorthChart chart = new NetWorthChart(pageSlider.scenario, pageSlider.index, pageSlider.showAge, pageSlider.onIndexCommit, pageSlider.onPages, pageSlider.pageBuilder, pageSlider.onSelect, pageSlider.fallback);
            chart.setInflationAdjusted(realTerms);
            chart.setCaption(secondName);
            chart.setFromYear(toCutoffAge(altAge));
            chart.onOverlay(seriesConfig);
            if (allSpecs != null && allSpecs.size() > 1) {
                chart.setHighlightYears(specAges(allSpecs));
            }
            chart.setCursorSource(pageSlider.view);
            // The chart follows page changes while showing, and takes override runs or plain runs
            // through the slider's open and close handlers.
            pageSlider.pageListeners.add(PageSlider.whenShowing(chart, chart::setSelectedIndex));
            pageSlider.openHandlers.add((Consumer<ScenarioRanking>) chart::setOverrideRuns);
            pageSlider.closeHandlers.add((Consumer<ScenarioRanking>) chart::setRuns);
            JPanel legend = LegendComponents.createLegendPanel(new String[]{"On track", "Runs out of money", "Selected percentile (thick)"},
                    new Color[]{NetWorthChart.lineColor, UiTheme.runsOut, UiTheme.selectedPercentile}, null);
            legend.putClientProperty("compare.hideInScenarioB", Boolean.TRUE);
            JComponent editable = wrapEditable(projections, chart, ageRates, onChange, onReset,
                    reloadAction(allSpecs, altAge, projections, secondProjections, realTerms, chartData, (rows, cutoff) -> {
                if (allSpecs == null || allSpecs.size() < 2) {
                    chart.setOverrideRows(rows, toCutoffAge(cutoff.intValue()));
                }
            }));
            // Holds the single debounce timer across slider moves, so scheduleDebounced can
            // replace a pending update.
            Timer[] timers = new Timer[1];
            Consumer<int[]> onAges = ages -> {
                // The cutoff is the largest flagged slider age, or Integer.MAX_VALUE when none is
                // flagged.
                chart.setFromYear(toCutoffAge(maxSelectedAge(ages, allSpecs, Integer.MAX_VALUE)));
                if (allSpecs != null && allSpecs.size() > 1) {
                    chart.setHighlightYears(ages);
                }
                // The selected index is updated after the debounce from the entry for the chosen
                // ages.
                Grid.scheduleDebounced(entry -> chart.setSelectedIndex(entry.state), entryFor, entryForSecond, timers, ages);
                if (onIndexesExtra != null) {
                    onIndexesExtra.accept(ages);
                }
            };
            return buildChartSection(null, legend, withAgeSliders(projections, chart, chart.plotLeft(), chart.plotRight(), chart.plotTop(), chart.plotHeight(), editable, allSpecs, onIndexes, onAges), realTerms);
        }
        // With a page slider but not ALL_RUNS, the chart shows spliced rows and the slider can
        // switch to a single run.
        if (pageSlider != null) {
            ProjectionChart chart = new ProjectionChart(spliced, ProjectionChart.Mode.NET_WORTH, altAge, expensesByYear, onExpenseChange);
            chart.setRealTerms(realTerms);
            chart.setPrimaryName(certName);
            chart.setPartnerName(secondName);
            chart.setSeries(seriesConfig);
            String[] labels = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Property"};
            JPanel legend = LegendComponents.createCheckBoxGroup(labels, new Color[]{UiTheme.privatePensionColor, UiTheme.savingsColor, UiTheme.giltsColor, UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.propertyColor}, null, null,
                    LegendComponents.getBooleanArray(settings, "balancesVisibility", 7), LegendComponents.computeVisibility(spliced, labels), ownerRenamer, chart::setVisibleSeries);
            // The editable overlay works on the spliced rows; reload re-splices with the specs'
            // current ages.
            JComponent editable = wrapEditable(spliced, chart, ageRates, onChange, onReset, reloadAction(allSpecs, altAge, projections, secondProjections, realTerms, chartData, chart::setProjections));
            // Debounced distribution updates that arrive before the slider exists are skipped.
            PercentileSlider[] pickerRef = new PercentileSlider[1];
            Timer[] timers = new Timer[1];
            Consumer<int[]> onAges = ages -> {
                // Moving an age slider re-splices rows for those ages and passes the cutoff as the
                // chart's index.
                IndexedItems selection = spliceForAges(ages, allSpecs, altAge, projections, secondProjections, realTerms, chartData);
                chart.setProjections(selection.items, selection.index);
                Grid.scheduleDebounced(entry -> {
                    if (pickerRef[0] != null) {
                        pickerRef[0].setDistribution(entry);
                    }
                }, entryFor, entryForSecond, timers, ages);
                if (onIndexesExtra != null) {
                    onIndexesExtra.accept(ages);
                }
            };
            JComponent sliders = withAgeSliders(spliced, chart, chart.plotLeft(), chart.plotRight(), chart.plotTop(), chart.plotHeight(), editable, allSpecs, onIndexes, onAges);
            JPanel chartArea = new JPanel(new BorderLayout());
            chartArea.setOpaque(false);
            chartArea.add(sliders, "Center");
            // Picking a run projects that run's rows and shows them, then notifies the page and
            // select callbacks when present.
            IntConsumer showRun = run -> {
                ItemPair selection = SeriesSelector.projectSeries(pageSlider, run, realTerms, altAge);
                chart.showRun(selection.modified);
                if (pageSlider.onPages != null) {
                    pageSlider.onPages.accept(selection.original);
                }
                if (pageSlider.onSelect != null) {
                    pageSlider.onSelect.accept(run);
                }
            };
            // The slider is aligned with the chart plot's top and height.
            PercentileSlider picker = new PercentileSlider(pageSlider.scenario, pageSlider.index, pageSlider.showAge, chart.plotTop(), chart.plotHeight(), showRun, pageSlider.onIndexCommit);
            pickerRef[0] = picker;
            pageSlider.listeners.add(picker);
            pageSlider.pageListeners.add(PageSlider.whenShowing(picker, showRun));
            chartArea.add(picker, "East");
            return buildChartSection(null, legend, chartArea, realTerms);
        }
        // Without a page slider there is no percentile picker and no debounced distribution
        // update.
        ProjectionChart chart = new ProjectionChart(spliced, ProjectionChart.Mode.NET_WORTH, altAge, expensesByYear, onExpenseChange);
        chart.setRealTerms(realTerms);
        chart.setPrimaryName(certName);
        chart.setSeries(seriesConfig);
        String[] labels = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Property"};
        JPanel legend = LegendComponents.createCheckBoxGroup(labels, new Color[]{UiTheme.privatePensionColor, UiTheme.savingsColor, UiTheme.giltsColor, UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.propertyColor}, null, null,
                LegendComponents.getBooleanArray(settings, "balancesVisibility", 7), LegendComponents.computeVisibility(spliced, labels), ownerRenamer, chart::setVisibleSeries);
        JComponent editable = wrapEditable(spliced, chart, ageRates, onChange, onReset, reloadAction(allSpecs, altAge, projections, secondProjections, realTerms, chartData, chart::setProjections));
        Consumer<int[]> onAges = ages -> {
            IndexedItems selection = spliceForAges(ages, allSpecs, altAge, projections, secondProjections, realTerms, chartData);
            chart.setProjections(selection.items, selection.index);
            if (onIndexesExtra != null) {
                onIndexesExtra.accept(ages);
            }
        };
        return buildChartSection(null, legend, withAgeSliders(spliced, chart, chart.plotLeft(), chart.plotRight(), chart.plotTop(), chart.plotHeight(), editable, allSpecs, onIndexes, onAges), realTerms);
    }

    /**
     * Returns the age unchanged; every cutoff passed to the charts goes through it.
     */
    static int toCutoffAge(int age) {
        return age;
    }

    /**
     * Largest age among flagged specs, or Integer.MAX_VALUE when there is no second list, no specs
     * or no flagged spec. For example, flagged ages 67 and 70 with an unflagged 65 give 70.
     */
    static int maxFlaggedAge(List<YearProjection> secondProjections, List<SeriesSpec> specs) {
        if (secondProjections != null && specs != null && !specs.isEmpty()) {
            int maxAge = Integer.MIN_VALUE;
            for (SeriesSpec spec : specs) {
                if (spec.flagged) {
                    maxAge = Math.max(maxAge, spec.age);
                }
            }
            // Integer.MIN_VALUE marks that no flagged spec was found.
            if (maxAge == Integer.MIN_VALUE) {
                return Integer.MAX_VALUE;
            }
            return maxAge;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Like maxFlaggedAge but reads slider ages by position and caps the result at limit; returns
     * Integer.MAX_VALUE, uncapped, when nothing is flagged.
     */
    static int maxSelectedAge(int[] ages, List<SeriesSpec> specs, int limit) {
        if (ages != null && specs != null && !specs.isEmpty()) {
            int maxAge = Integer.MIN_VALUE;
            // Stops at the shorter of specs and ages, so extra entries on either side are ignored.
            for (int i = 0; i < specs.size() && i < ages.length; i++) {
                if (specs.get(i).flagged) {
                    maxAge = Math.max(maxAge, ages[i]);
                }
            }
            if (maxAge == Integer.MIN_VALUE) {
                return Integer.MAX_VALUE;
            }
            // For example, ages {68, 72} with only the second flagged and limit 70 give 70; with
            // only the first flagged they give 68.
            return Math.min(maxAge, limit);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Prefers fresh rows from chartData for the given ages, converted to real terms here;
     * otherwise re-splices the given lists with a cutoff capped by fallbackAge.
     */
    static IndexedItems spliceForAges(int[] ages, List<SeriesSpec> specs, int fallbackAge, List<YearProjection> projections, List<YearProjection> secondProjections,
            boolean realTerms, Function<int[], Grid.SeriesPair> chartData) {
        // chartData may be absent or may return null for ages it cannot serve; both cases use the
        // fallback.
        Grid.SeriesPair pair = chartData != null ? chartData.apply(ages) : null;
        if (pair != null) {
            List<YearProjection> rows = realTerms ? RowInflationAdjuster.toRealRows(pair.firstSeries) : pair.firstSeries;
            List<YearProjection> altRows = realTerms ? RowInflationAdjuster.toRealRows(pair.secondSeries) : pair.secondSeries;
            int cutoff = maxSelectedAge(ages, specs, Integer.MAX_VALUE);
            return new IndexedItems(SeriesSelector.spliceSeries(rows, altRows, cutoff), cutoff);
        }
        // The fallback lists are used as given; callers in this class pass lists already converted
        // to real terms.
        int cutoff = maxSelectedAge(ages, specs, fallbackAge);
        return new IndexedItems(SeriesSelector.spliceSeries(projections, secondProjections, cutoff), cutoff);
    }

    /**
     * Current age of each spec in order, or null when there are no specs.
     */
    static int[] specAges(List<SeriesSpec> specs) {
        if (specs != null && !specs.isEmpty()) {
            int[] ages = new int[specs.size()];
            for (int i = 0; i < ages.length; i++) {
                ages[i] = specs.get(i).age;
            }
            return ages;
        }
        return null;
    }

    /**
     * Returns null when there is no chartData; otherwise a runnable that re-splices for the specs'
     * current ages and passes rows and cutoff to apply.
     */
    static Runnable reloadAction(List<SeriesSpec> specs, int fallbackAge, List<YearProjection> projections, List<YearProjection> secondProjections,
            boolean realTerms, Function<int[], Grid.SeriesPair> chartData, BiConsumer<List<YearProjection>, Integer> apply) {
        // With no chartData there is nothing to reload from, and the editable overlay receives
        // null.
        if (chartData == null) {
            return null;
        }
        return () -> {
            // Ages are read when the runnable runs, so it picks up any change to the specs since
            // it was made.
            int[] ages = specAges(specs);
            if (ages == null) {
                return;
            }
            IndexedItems selection = spliceForAges(ages, specs, fallbackAge, projections, secondProjections, realTerms, chartData);
            apply.accept(selection.items, selection.index);
        };
    }

    /**
     * Builds the inheritance chart with its legend, editable and age-slider overlays and an
     * optional percentile slider, inside a summary section whose header is the ownership panel.
     */
    static JPanel buildInheritancePanel(List<YearProjection> projections, boolean passingHomeToDescendants, boolean spouseInheritsEstate, AgeRateSchedule ageRates,
            Runnable onChange, Runnable onReset, Map<String, Object> settings, boolean realTerms, List<SeriesSpec> allSpecs,
            Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra, Function<int[], Grid.SeriesPair> chartData,
            Function<int[], IndexedEntry> entryFor, Function<int[], IndexedEntry> entryForSecond, List<YearProjection> secondProjections,
            Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange, OwnershipForm.OwnershipState ownershipState, boolean secondVisible, Supplier<FirstDeath> secondResultSupplier,
            List<YearProjection> secondHeirProjections, String secondName, String certName, PageSlider pageSlider, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report) {
        // Same cutoff rule as the other tabs, so the inheritance chart switches series at the same
        // age.
        int altAge = maxFlaggedAge(secondProjections, allSpecs);
        List<YearProjection> spliced = SeriesSelector.spliceSeries(projections, secondProjections, altAge);
        boolean partnerMode = certName != null;
        // Integer.MIN_VALUE stands for no partner when fewer than two specs exist.
        int partnerAge = allSpecs != null && allSpecs.size() > 1 ? allSpecs.get(1).age : Integer.MIN_VALUE;
        InheritanceChart chart = new InheritanceChart(spliced, passingHomeToDescendants, spouseInheritsEstate, altAge, expensesByYear, onExpenseChange, ownershipState, secondResultSupplier, secondHeirProjections, partnerAge, certName, secondVisible);
        chart.setPartnerView(partnerMode);
        chart.setRealTerms(realTerms);
        chart.setTitle(secondName);
        JPanel legend = LegendComponents.createCheckBoxGroup(new String[]{"Net Inherited", "Inheritance Tax Due"}, new Color[]{UiTheme.inheritanceColor, UiTheme.inheritanceTaxColor}, null, null,
                LegendComponents.getBooleanArray(settings, "inheritanceTaxVisibility", 2), chart::setVisibleSeries);
        JComponent editable = wrapEditable(spliced, chart, ageRates, onChange, onReset,
                reloadAction(allSpecs, altAge, projections, secondProjections, realTerms, chartData, (rows, cutoff) -> chart.setYears(rows, secondHeirProjections, cutoff.intValue())));
        PercentileSlider[] pickerRef = new PercentileSlider[1];
        Timer[] timers = new Timer[1];
        Consumer<int[]> onAges = ages -> {
            IndexedItems selection = spliceForAges(ages, allSpecs, altAge, projections, secondProjections, realTerms, chartData);
            chart.setYears(selection.items, secondHeirProjections, selection.index);
            Grid.scheduleDebounced(entry -> {
                if (pickerRef[0] != null) {
                    pickerRef[0].setDistribution(entry);
                }
            }, entryFor, entryForSecond, timers, ages);
            if (onIndexesExtra != null) {
                onIndexesExtra.accept(ages);
            }
        };
        JComponent chartArea = withAgeSliders(spliced, chart, chart.plotLeft(), chart.plotRight(), chart.plotTop(), chart.plotHeight(), editable, allSpecs, onIndexes, onAges);
        if (pageSlider != null) {
            JPanel withPicker = new JPanel(new BorderLayout());
            withPicker.setOpaque(false);
            withPicker.add(chartArea, "Center");
            IntConsumer showRun = run -> {
                ItemPair selection = SeriesSelector.projectSeries(pageSlider, run, realTerms, altAge);
                // The run's alternate rows come from the fallback scenario when one exists,
                // otherwise from the main scenario.
                List<YearProjection> runAltRows = (pageSlider.fallback != null ? pageSlider.fallback : pageSlider.scenario).get(run).years();
                List<YearProjection> altRows = realTerms ? RowInflationAdjuster.toRealRows(runAltRows) : runAltRows;
                // Alternate rows are passed only when heir projections were given, so a chart
                // without heirs keeps a null second list.
                chart.setYears(selection.modified, secondHeirProjections != null ? altRows : null);
                if (pageSlider.onPages != null) {
                    pageSlider.onPages.accept(selection.original);
                }
                if (pageSlider.onSelect != null) {
                    pageSlider.onSelect.accept(run);
                }
            };
            PercentileSlider picker = new PercentileSlider(pageSlider.scenario, pageSlider.index, pageSlider.showAge, chart.plotTop(), chart.plotHeight(), showRun, pageSlider.onIndexCommit);
            pickerRef[0] = picker;
            pageSlider.listeners.add(picker);
            pageSlider.pageListeners.add(PageSlider.whenShowing(picker, showRun));
            withPicker.add(picker, "East");
            chartArea = withPicker;
        }
        // The section title comes from describeInheritance, which depends on whether certName is
        // set.
        return buildSummarySection(OwnershipForm.buildOwnershipPanel(ownershipState, partnerMode), legend, chartArea, describeInheritance(ownershipState, certName, secondName), realTerms, summary, onEdit, report);
    }

    /**
     * With certName set the title names the first words of certName and secondName; without it,
     * ownershipState must be non-null to choose between children and heirs.
     */
    static String describeInheritance(OwnershipForm.OwnershipState ownershipState, String certName, String secondName) {
        return certName != null ? "Inheritance for " + ChartPainter.firstWord(certName) + " (if " + ChartPainter.firstWord(secondName) + " passes first)"
                : ownershipState.isLeavingToChildren() ? "Inheritance for children" : "Inheritance for heirs";
    }

    /**
     * Builds the household inheritance chart from both people's rows and alternates, re-querying
     * each person's data as the age sliders move; returns a message label when the first person
     * has no rows.
     */
    static JComponent buildHouseholdInheritancePanel(String firstOwner, List<YearProjection> firstRows, boolean firstPassingHomeToDescendants, boolean firstSpouseInheritsEstate, String secondOwner,
            List<YearProjection> secondRows, boolean secondPassingHomeToDescendants, boolean secondSpouseInheritsEstate, Map<String, Object> settings, boolean realTerms,
            List<SeriesSpec> specs, Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra, Function<int[], Grid.SeriesPair> firstData,
            Function<int[], Grid.SeriesPair> secondData, List<YearProjection> firstAltRows, List<YearProjection> secondAltRows,
            OwnershipForm.OwnershipState ownershipState, Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange, boolean secondVisible, PageSlider pageSlider,
            IntFunction<Grid.ChartSeries> runFor, RowListener summaryTarget, IntConsumer onRunIndex, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report,
            List<PercentileSlider> pickers, List<IntConsumer> pickerListeners, TabContentBuilder.ContentContext context) {
        if (firstRows != null && !firstRows.isEmpty()) {
            List<YearProjection> firstDisplay = realTerms ? RowInflationAdjuster.toRealRows(firstRows) : firstRows;
            List<YearProjection> secondDisplay = realTerms ? RowInflationAdjuster.toRealRows(secondRows) : secondRows;
            List<YearProjection> firstAltDisplay = realTerms ? RowInflationAdjuster.toRealRows(firstAltRows) : firstAltRows;
            List<YearProjection> secondAltDisplay = realTerms ? RowInflationAdjuster.toRealRows(secondAltRows) : secondAltRows;
            // Reads two specs, so this view needs at least two.
            int firstAge = specs.get(0).age;
            int secondAge = specs.get(1).age;
            InheritanceTaxChart chart = new InheritanceTaxChart(firstOwner, firstDisplay, firstPassingHomeToDescendants, firstSpouseInheritsEstate, secondOwner, secondDisplay, secondPassingHomeToDescendants, secondSpouseInheritsEstate, firstAge, secondAge, firstAltDisplay, secondAltDisplay, expensesByYear, onExpenseChange, secondVisible, ownershipState);
            chart.setRealTerms(realTerms);
            JPanel legend = LegendComponents.createCheckBoxGroup(new String[]{"Net Inherited", "Inheritance Tax Due"}, new Color[]{UiTheme.inheritanceColor, UiTheme.inheritanceTaxColor}, null, null,
                    LegendComponents.getBooleanArray(settings, "householdInheritanceTaxVisibility", 2), chart::setVisibleSegments);
            Consumer<int[]> onAges = ages -> {
                Grid.SeriesPair first = firstData != null ? firstData.apply(ages) : null;
                // The second owner's data is looked up with the ages in swapped order.
                Grid.SeriesPair second = secondData != null && ages.length > 1 ? secondData.apply(new int[]{ages[1], ages[0]}) : null;
                // The chart is updated only when both lookups return data; the argument order is
                // both people's first series, then both second series.
                if (first != null && second != null) {
                    chart.setSchedules(realTerms ? RowInflationAdjuster.toRealRows(first.firstSeries) : first.firstSeries, realTerms ? RowInflationAdjuster.toRealRows(second.firstSeries) : second.firstSeries,
                            realTerms ? RowInflationAdjuster.toRealRows(first.secondSeries) : first.secondSeries, realTerms ? RowInflationAdjuster.toRealRows(second.secondSeries) : second.secondSeries);
                    chart.setAges(ages[0], ages[1]);
                }
                if (onIndexesExtra != null) {
                    onIndexesExtra.accept(ages);
                }
            };
            JComponent editable = chart;
            // The editable overlay and the series overlay are added only with a content context;
            // without one the bare chart goes to the age sliders.
            if (context != null) {
                chart.onOverlay(context.seriesConfig());
                // Reload re-runs the age handler with the specs' current ages rather than calling
                // chartData itself.
                editable = wrapEditable(firstDisplay, chart, context.ageRates(), context.onChange(), context.onReset(), () -> {
                    int[] ages = specAges(specs);
                    if (ages != null) {
                        onAges.accept(ages);
                    }
                });
            }
            JComponent chartArea = withAgeSliders(firstDisplay, chart, chart.plotLeft(), chart.plotRight(), chart.plotTop(), chart.plotHeight(), editable, specs, onIndexes,
                    onAges);
            if (pageSlider != null) {
                JPanel withPicker = new JPanel(new BorderLayout());
                withPicker.setOpaque(false);
                withPicker.add(chartArea, "Center");
                // A picked run replaces all four schedules with that run's rows and totals.
                IntConsumer showRun = run -> {
                    Grid.ChartSeries household = runFor.apply(run);
                    chart.setSchedules(realTerms ? RowInflationAdjuster.toRealRows(household.firstPersonRows) : household.firstPersonRows, realTerms ? RowInflationAdjuster.toRealRows(household.secondPersonRows) : household.secondPersonRows,
                            realTerms ? RowInflationAdjuster.toRealRows(household.firstPersonTotals) : household.firstPersonTotals, realTerms ? RowInflationAdjuster.toRealRows(household.secondPersonTotals) : household.secondPersonTotals);
                    if (summaryTarget != null) {
                        var merged = new HouseholdProjection(firstOwner, household.firstPersonRows, secondOwner, household.secondPersonRows).getRows();
                        SimulationSummary runSummary = Grid.summarize(ChartPainter.firstWord(firstOwner) + " & " + ChartPainter.firstWord(secondOwner), merged, realTerms, Math.max(firstAge, secondAge), pageSlider.scenario);
                        summaryTarget.rowSelected(runSummary);
                        // The run summary is pushed to every panel in report, including panels
                        // from other sections.
                        if (report != null) {
                            for (PersonSummaryPanel summaryPanel : report) {
                                summaryPanel.setSummary(runSummary);
                            }
                        }
                    }
                    if (onRunIndex != null) {
                        onRunIndex.accept(run);
                    }
                };
                PercentileSlider picker = new PercentileSlider(pageSlider.scenario, pageSlider.index, pageSlider.showAge, chart.plotTop(), chart.plotHeight(), showRun, pageSlider.onIndexCommit);
                if (pickers != null) {
                    pickers.add(picker);
                }
                if (pickerListeners != null) {
                    pickerListeners.add(PageSlider.whenShowing(picker, showRun));
                }
                withPicker.add(picker, "East");
                chartArea = withPicker;
            }
            // The title is fixed, unlike the single-owner inheritance panel.
            return buildSummarySection(OwnershipForm.buildOwnershipPanel(ownershipState, true), legend, chartArea, "Inheritance for children", realTerms, summary, onEdit, report);
        }
        // No rows for the first person gives the same message as an empty result.
        JLabel emptyLabel = new JLabel("No simulation data available.", SwingConstants.CENTER);
        emptyLabel.setFont(Theme.font(Font.PLAIN, 16));
        return emptyLabel;
    }

    /**
     * Builds the income section once, then rebuilds the chart, legend and slider whenever the tax
     * toggle changes, because the tax choice switches the chart between two modes.
     */
    static JPanel buildIncomePanel(List<YearProjection> projections, AgeRateSchedule ageRates, Runnable onChange, Runnable onReset,
            Map<String, Object> settings, boolean realTerms, List<SeriesSpec> allSpecs, Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra,
            Function<int[], Grid.SeriesPair> chartData, Function<int[], IndexedEntry> entryFor, Function<int[], IndexedEntry> entryForSecond, ChartSeries seriesConfig,
            List<YearProjection> secondProjections, Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange,
            Function<String, String> ownerRenamer, PageSlider pageSlider, String certName, String secondName) {
        int altAge = maxFlaggedAge(secondProjections, allSpecs);
        List<YearProjection> spliced = SeriesSelector.spliceSeries(projections, secondProjections, altAge);
        JPanel section = new JPanel(new BorderLayout(0, 2));
        section.setBackground(UiTheme.baseTextColor);
        section.setBorder(new EmptyBorder(6, 0, 4, 0));
        JPanel legendHolder = new JPanel(new BorderLayout());
        legendHolder.setOpaque(false);
        JPanel legendArea = new JPanel(new BorderLayout(0, 3));
        legendArea.setOpaque(false);
        legendArea.add(ScenarioBMarker.wrapWithSlot(legendHolder), "North");
        ChartCard card = new ChartCard(null, null);
        String[] labels = {"Salary", "State Pension", "DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Rental",
                "Equity release", "Inheritance", "DB/Annuity"};
        Color[] colors = {UiTheme.salaryColor, UiTheme.statePensionColor, UiTheme.privatePensionColor, UiTheme.savingsColor, UiTheme.giltsColor, UiTheme.bondsColor, UiTheme.isaColor, UiTheme.giaColor, UiTheme.rentalColor, UiTheme.equityReleaseColor, UiTheme.inheritanceColor, UiTheme.dbPensionColor};
        boolean[] visible = LegendComponents.getBooleanArray(settings, "incomeVisibility", labels.length);
        boolean[] present = LegendComponents.computeVisibility(spliced, labels);
        // The same 40/60 blend of surplus and background as the income table legend, so both show
        // the same moved colour.
        Color surplusColor = new Color(Math.round(UiTheme.surplus.getRed() * 0.4F + Theme.background.getRed() * 0.6F),
                Math.round(UiTheme.surplus.getGreen() * 0.4F + Theme.background.getGreen() * 0.6F),
                Math.round(UiTheme.surplus.getBlue() * 0.4F + Theme.background.getBlue() * 0.6F));
        String taxTip = "The tax on each source's income this year (including tax on Savings and Bond interest), hatched in that source's colour just above the income. Tax on any surplus is shown separately at the very top of the bar. When hidden, the bars show income after tax only.";
        String surplusTip = "Money not spent as income this year and moved into other pots: income above target, plus matured gilts and bonds, and sales or savings redirected to top-ups (for example, the Savings buffer).";
        String targetTip = "The dashed line showing each year's target spending on the bars. Hiding it changes nothing else.";
        // Holds the rebuild so the tax toggle created inside it can call it again.
        Runnable[] rebuildRef = new Runnable[1];
        // Rebuilds the chart and legend; the tax toggle switches the chart's mode.
        Runnable rebuild = () -> {
            // Below MEDIUM the surplus is forced on and taxes off, and neither toggle is offered.
            boolean basicDetail = !DetailLevel.isAtLeast(DetailLevel.MEDIUM);
            boolean surplusVisible = basicDetail || LegendComponents.getBoolean(settings, "incomeSurplusVisible", true);
            boolean includeTaxes = !basicDetail && LegendComponents.getBoolean(settings, "incomeIncludeTaxes", true);
            ProjectionChart chart = new ProjectionChart(spliced, includeTaxes ? ProjectionChart.Mode.WITHDRAWN : ProjectionChart.Mode.INCOME, altAge, expensesByYear, onExpenseChange);
            chart.setRealTerms(realTerms);
            chart.setPrimaryName(certName);
            chart.setPartnerName(secondName);
            chart.setSeries(seriesConfig);
            chart.setSurplusVisible(surplusVisible);
            JPanel legend = LegendComponents.createCheckBoxGroup(labels, colors, null, null, visible, present, ownerRenamer, chart::setVisibleSeries);
            if (!basicDetail) {
                // The tax toggle rebuilds everything instead of updating the chart, because the
                // chart's mode is fixed when it is constructed.
                LegendComponents.addToggleCheckBox(legend, "Tax (hatched)", UiTheme.tax, true, taxTip,
                        includeTaxes, include -> rebuildRef[0].run(), include -> settings.put("incomeIncludeTaxes", include));
            }
            if (!basicDetail) {
                LegendComponents.addMovedToggle(legend, surplusColor, surplusTip,
                        surplusVisible, chart::setSurplusVisible, shown -> settings.put("incomeSurplusVisible", shown));
            }
            LegendComponents.addToggleWithLineIcon(legend, "Target spending", UiTheme.withAlpha(UiTheme.targetSpending, 180), targetTip,
                    LegendComponents.getBoolean(settings, "incomeTargetLineVisible", true), chart::setTargetLineVisible, shown -> settings.put("incomeTargetLineVisible", shown));
            // The old legend is removed so each rebuild shows a single legend.
            legendHolder.removeAll();
            legendHolder.add(new WrapPanel(legend), "Center");
            card.refreshHeader();
            JComponent editable = wrapEditable(spliced, chart, ageRates, onChange, onReset, reloadAction(allSpecs, altAge, projections, secondProjections, realTerms, chartData, chart::setProjections));
            // Each rebuild gets a fresh slider holder and timer, so closures from an earlier build
            // do not update the new slider.
            PercentileSlider[] pickerRef = new PercentileSlider[1];
            Timer[] timers = new Timer[1];
            Consumer<int[]> onAges = ages -> {
                IndexedItems selection = spliceForAges(ages, allSpecs, altAge, projections, secondProjections, realTerms, chartData);
                chart.setProjections(selection.items, selection.index);
                Grid.scheduleDebounced(entry -> {
                    if (pickerRef[0] != null) {
                        pickerRef[0].setDistribution(entry);
                    }
                }, entryFor, entryForSecond, timers, ages);
                if (onIndexesExtra != null) {
                    onIndexesExtra.accept(ages);
                }
            };
            // The previous chart and slider are removed from the card before the new ones are
            // added.
            if (card.getLayout() instanceof BorderLayout cardLayout) {
                for (String place : new String[]{"Center", "East"}) {
                    Component old = cardLayout.getLayoutComponent(place);
                    if (old != null) {
                        card.remove(old);
                    }
                }
            }
            card.add(withAgeSliders(spliced, chart, chart.plotLeft(), chart.plotRight(), chart.plotTop(), chart.plotHeight(), editable, allSpecs, onIndexes, onAges), "Center");
            // Each rebuild adds a new slider and page listener to the page slider; earlier ones
            // are not removed here.
            if (pageSlider != null) {
                IntConsumer showRun = run -> {
                    ItemPair selection = SeriesSelector.projectSeries(pageSlider, run, realTerms, altAge);
                    chart.showRun(selection.modified);
                    if (pageSlider.onPages != null) {
                        pageSlider.onPages.accept(selection.original);
                    }
                    if (pageSlider.onSelect != null) {
                        pageSlider.onSelect.accept(run);
                    }
                };
                PercentileSlider picker = new PercentileSlider(pageSlider.scenario, pageSlider.index, pageSlider.showAge, chart.plotTop(), chart.plotHeight(), showRun, pageSlider.onIndexCommit);
                pickerRef[0] = picker;
                pageSlider.listeners.add(picker);
                pageSlider.pageListeners.add(PageSlider.whenShowing(picker, showRun));
                // The slider sits to the right of the chart inside the card.
                card.add(picker, "East");
            }
            legendHolder.revalidate();
            legendHolder.repaint();
            card.revalidate();
            card.repaint();
        };
        rebuildRef[0] = rebuild;
        // The first run builds the initial chart; later runs only come from the tax toggle.
        rebuild.run();
        section.add(legendArea, "North");
        section.add(card, "Center");
        return section;
    }

    /**
     * Builds the debits and credits chart with flow filter checkboxes in the card header, a legend
     * with tax and net-change toggles, and the usual overlays and optional slider.
     */
    static JPanel buildDebitCreditPanel(List<YearProjection> projections, AgeRateSchedule ageRates, Runnable onChange, Runnable onReset,
            Map<String, Object> settings, boolean realTerms, List<SeriesSpec> allSpecs, Consumer<int[]> onIndexes, Consumer<int[]> onIndexesExtra,
            Function<int[], Grid.SeriesPair> chartData, Function<int[], IndexedEntry> entryFor, Function<int[], IndexedEntry> entryForSecond, ChartSeries seriesConfig,
            List<YearProjection> secondProjections, Map<Integer, List<Expense>> expensesByYear, Grid.ExpenseAdder onExpenseChange,
            Function<String, String> ownerRenamer, PageSlider pageSlider, String secondName, SimulationSummary summary, Runnable onEdit, List<PersonSummaryPanel> report) {
        int altAge = maxFlaggedAge(secondProjections, allSpecs);
        List<YearProjection> spliced = SeriesSelector.spliceSeries(projections, secondProjections, altAge);
        JPanel section = new JPanel(new BorderLayout(0, 2));
        section.setBackground(UiTheme.baseTextColor);
        section.setBorder(new EmptyBorder(6, 0, 4, 0));
        // Each filter starts from its saved setting, defaulting to on.
        JCheckBox receivedBox = new UnderlineCheckBox("Income received", LegendComponents.getBoolean(settings, "dcChartReceived", true));
        JCheckBox spendingBox = new UnderlineCheckBox("Spending", LegendComponents.getBoolean(settings, "dcChartSpending", true));
        JCheckBox movedBox = new UnderlineCheckBox("Moved", LegendComponents.getBoolean(settings, "dcChartMoved", true));
        JCheckBox valueChangesBox = new UnderlineCheckBox("Value changes", LegendComponents.getBoolean(settings, "dcChartValueChanges", true));
        // Tax display needs HIGH; below it the taxes box starts unchecked whatever is saved.
        boolean highDetail = DetailLevel.isAtLeast(DetailLevel.HIGH);
        JCheckBox taxesBox = new UnderlineCheckBox("Taxes", highDetail && LegendComponents.getBoolean(settings, "dcChartTax", true));
        setFilterTooltips(receivedBox, spendingBox, movedBox, valueChangesBox, taxesBox);
        // The taxes box is not in the header row; at HIGH it is reached through the hatched tax
        // box in the legend.
        JPanel filterRow = LabeledPanel.createLabeledRow(null, receivedBox, spendingBox, movedBox, valueChangesBox);
        // Flows are derived per row once here; each reload, age change or run pick derives them
        // again for the new rows.
        PlanCashflows.Flow[][] flows = new PlanCashflows.Flow[spliced.size()][];
        for (int i = 0; i < spliced.size(); i++) {
            flows[i] = FlowBreakdown.flowsFor(spliced.get(i));
        }
        DebitsCreditsChart chart = new DebitsCreditsChart(spliced, flows, altAge, expensesByYear, onExpenseChange);
        chart.setRealTerms(realTerms);
        chart.setOwnerName(secondName);
        chart.setSeries(seriesConfig);
        // Saves each filter to settings and applies the combined filter. The tax setting is saved
        // only at HIGH, so an unchecked box at lower detail does not overwrite the saved choice.
        ActionListener applyFilters = event -> {
            settings.put("dcChartReceived", receivedBox.isSelected());
            settings.put("dcChartSpending", spendingBox.isSelected());
            settings.put("dcChartMoved", movedBox.isSelected());
            settings.put("dcChartValueChanges", valueChangesBox.isSelected());
            if (highDetail) {
                settings.put("dcChartTax", taxesBox.isSelected());
            }
            chart.setFilter(flowFilter(receivedBox, spendingBox, movedBox, valueChangesBox, taxesBox));
        };
        // Called once with no event so the chart starts with the boxes' initial filter.
        applyFilters.actionPerformed(null);
        receivedBox.addActionListener(applyFilters);
        spendingBox.addActionListener(applyFilters);
        movedBox.addActionListener(applyFilters);
        valueChangesBox.addActionListener(applyFilters);
        taxesBox.addActionListener(applyFilters);
        String[] labels = debitCreditLabels;
        // Inflation gets its own explanatory tooltip; other labels use the owner renamer.
        Function<String, String> tooltips = label -> label.equals("Inflation")
                ? "<html>Buying power lost to inflation this year: inflation on what you held at the<br/>start of the year, allowing for this year's income and spending<br/>being counted at start-of-year prices.<br/>(only shown in today's money)</html>"
                : ownerRenamer.apply(label.equals("Bonds") ? "Bonds" : label);
        // Below HIGH, Inflation is marked as having no data so the legend does not offer it.
        boolean[] present = LegendComponents.computeHasData(spliced, labels);
        if (!highDetail) {
            for (int i = 0; i < labels.length; i++) {
                if ("Inflation".equals(labels[i])) {
                    present[i] = false;
                }
            }
        }
        JPanel legend = LegendComponents.createCheckBoxGroup(labels, debitCreditColors, null, null, LegendComponents.getBooleanArray(settings, "dcChartVisibility", labels.length), present, tooltips, chart::setVisibleSeries);
        // Mirrors the "Taxes" filter inside the legend.
        JCheckBox hatchedTaxBox = LegendComponents.createStyledCheckBox("Tax (hatched)", UiTheme.tax, true, false);
        hatchedTaxBox.setSelected(taxesBox.isSelected());
        LegendComponents.updateTooltip(hatchedTaxBox, taxesBox.getToolTipText());
        // setSelected on a checkbox fires no ActionEvent, so the filter is applied here explicitly
        // after copying the choice.
        hatchedTaxBox.addActionListener(event -> {
            taxesBox.setSelected(hatchedTaxBox.isSelected());
            LegendComponents.updateTooltip(hatchedTaxBox, taxesBox.getToolTipText());
            applyFilters.actionPerformed(null);
        });
        if (highDetail) {
            legend.add(hatchedTaxBox);
        }
        // Keeps the legend box in step when the taxes box is changed; its tooltip follows the
        // taxes box's.
        taxesBox.addActionListener(event -> {
            hatchedTaxBox.setSelected(taxesBox.isSelected());
            LegendComponents.updateTooltip(hatchedTaxBox, taxesBox.getToolTipText());
        });
        // The net line toggle defaults to on and stores its choice in settings.
        JCheckBox netBox = LegendComponents.createStyledCheckBox("Net change (line)", Theme.accent, false, false);
        netBox.setSelected(LegendComponents.getBoolean(settings, "dcChartNet", true));
        LegendComponents.updateTooltip(netBox,
                "<html><body style='width:280px'>Each year's net change: credits minus debits, for the investments and filters currently shown, including the tax paid. It is the same figure as the hover note's Net change.</body></html>");
        chart.setNetLineVisible(netBox.isSelected());
        netBox.addActionListener(event -> {
            settings.put("dcChartNet", netBox.isSelected());
            chart.setNetLineVisible(netBox.isSelected());
        });
        legend.add(netBox);
        JPanel legendArea = new JPanel(new BorderLayout(0, 3));
        legendArea.setOpaque(false);
        legendArea.add(ScenarioBMarker.wrapWithSlot(new WrapPanel(legend)), "North");
        ChartCard card = new ChartCard(filterRow, null);
        // Attached before the chart is added, so the header gets no table gap.
        attachExportControls(card, summary, onEdit, report, realTerms);
        // Reload recomputes the flows for the new rows before handing them to the chart.
        JComponent editable = wrapEditable(spliced, chart, ageRates, onChange, onReset,
                reloadAction(allSpecs, altAge, projections, secondProjections, realTerms, chartData, (rows, cutoff) -> {
            PlanCashflows.Flow[][] rowFlows = new PlanCashflows.Flow[rows.size()][];
            for (int i = 0; i < rows.size(); i++) {
                rowFlows[i] = FlowBreakdown.flowsFor(rows.get(i));
            }
            chart.setProjections(rows, rowFlows, cutoff.intValue());
        }));
        PercentileSlider[] pickerRef = new PercentileSlider[1];
        Timer[] timers = new Timer[1];
        // Age changes re-splice rows, recompute their flows and update the chart, then schedule
        // the slider's distribution update.
        Consumer<int[]> onAges = ages -> {
            IndexedItems selection = spliceForAges(ages, allSpecs, altAge, projections, secondProjections, realTerms, chartData);
            PlanCashflows.Flow[][] rowFlows = new PlanCashflows.Flow[selection.items.size()][];
            for (int i = 0; i < selection.items.size(); i++) {
                rowFlows[i] = FlowBreakdown.flowsFor(selection.items.get(i));
            }
            chart.setProjections(selection.items, rowFlows, selection.index);
            Grid.scheduleDebounced(entry -> {
                if (pickerRef[0] != null) {
                    pickerRef[0].setDistribution(entry);
                }
            }, entryFor, entryForSecond, timers, ages);
            if (onIndexesExtra != null) {
                onIndexesExtra.accept(ages);
            }
        };
        card.add(withAgeSliders(spliced, chart, chart.plotLeft(), chart.plotRight(), chart.plotTop(), chart.plotHeight(), editable, allSpecs, onIndexes, onAges), "Center");
        if (pageSlider != null) {
            // A picked run recomputes flows for its projected rows before showing them.
            IntConsumer showRun = run -> {
                ItemPair selection = SeriesSelector.projectSeries(pageSlider, run, realTerms, altAge);
                PlanCashflows.Flow[][] rowFlows = new PlanCashflows.Flow[selection.modified.size()][];
                for (int i = 0; i < selection.modified.size(); i++) {
                    rowFlows[i] = FlowBreakdown.flowsFor(selection.modified.get(i));
                }
                chart.showRun(selection.modified, rowFlows);
                if (pageSlider.onPages != null) {
                    pageSlider.onPages.accept(selection.original);
                }
                if (pageSlider.onSelect != null) {
                    pageSlider.onSelect.accept(run);
                }
            };
            PercentileSlider picker = new PercentileSlider(pageSlider.scenario, pageSlider.index, pageSlider.showAge, chart.plotTop(), chart.plotHeight(), showRun, pageSlider.onIndexCommit);
            pickerRef[0] = picker;
            pageSlider.listeners.add(picker);
            pageSlider.pageListeners.add(PageSlider.whenShowing(picker, showRun));
            card.add(picker, "East");
        }
        section.add(legendArea, "North");
        section.add(card, "Center");
        return section;
    }

    /**
     * Wraps the chart in an editable PhaseSliderOverlay, which buildTabbedResults refreshes on every
     * tab change. The chart is returned as it is when the schedule or onChange is missing, below
     * MEDIUM, or when the schedule is an RangeSlider that allows neither age nor rate edits.
     */
    static <C extends JPanel & ChartDisplay> JComponent wrapEditable(List<YearProjection> rows, C chart, AgeRateSchedule ageRates,
            Runnable onChange, Runnable onReset, Runnable reload) {
        if (ageRates != null && onChange != null) {
            if (!DetailLevel.isAtLeast(DetailLevel.MEDIUM)) {
                return chart;
            }
            if (ageRates instanceof RangeSlider editable && !(editable.isXAligned() || editable.isYAligned() || editable.hasSameWidth() || editable.hasSameHeight())) {
                return chart;
            }
            return new PhaseSliderOverlay<>(rows, chart, ageRates, onChange, onReset, reload);
        }
        return chart;
    }

    /**
     * Adds the age slider overlay only when specs and an index handler exist and detail is at
     * least MEDIUM; otherwise content is returned unchanged. The chart is passed separately from
     * content, which may be its editable wrapper, and the plot bounds align the sliders with the
     * plot area.
     */
    static JComponent withAgeSliders(List<YearProjection> rows, JComponent chart, int plotLeft, int plotRight, int plotTop, int plotHeight,
            JComponent content, List<SeriesSpec> specs, Consumer<int[]> onIndexes, Consumer<int[]> onAges) {
        // Empty or null specs give no sliders, as there are no ages to move.
        if (specs != null && !specs.isEmpty() && onIndexes != null) {
            if (!DetailLevel.isAtLeast(DetailLevel.MEDIUM)) {
                return content;
            }
            return new AgeSliderOverlay(rows, chart, plotLeft, plotRight, plotTop, plotHeight, content, specs, onIndexes, onAges);
        }
        return content;
    }
}
