/*
 * The main Swing window, which hosts up to two retirement scenarios, A and B. It rebuilds each
 * scenario's plans from the input forms and runs its projection or Monte Carlo on a SwingWorker,
 * then rebuilds the results panels. Input edits reach recompute(slot) through callbacks wired into
 * PlanInputsPanel. recompute cancels the scenario's running worker, bumps its generation and
 * starts a new run; done() stores the result and the Run it came from, then showResults builds
 * views through buildView or buildPairView. Per-scenario state lives in ScenarioSlots, and
 * lastRuns keeps the inputs that survivorRows needs to re-solve a couple later on the same seed.
 * launchApp must run before showMainFrame, which uses the static window it creates.
 */
package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.ConvergenceSolver;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.LogNormalReturn;
import com.zalreren.cashure.MonteCarlo;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.NominalSeriesReturn;
import com.zalreren.cashure.RankingTriple;
import com.zalreren.cashure.RealSeriesReturn;
import com.zalreren.cashure.RetirementPlan;
import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.TaxRules;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.TrustTypes;
import com.zalreren.cashure.VolatileReturns;
import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.YearSeries;
import com.zalreren.cashure.GrowthBase;
import com.zalreren.cashure.plan.PlanAssembler;
import com.zalreren.cashure.plan.PlanInputs;
import com.zalreren.cashure.plan.ProjectionMethod;
import com.zalreren.cashure.plan.YearlySnapshot;

/**
 * The program's main window and the {@link PlanController.PlanHost}: the scenario bar and growth
 * settings at the top, the results of scenario A (above B's while comparing), the edit drawer at the
 * side and each scenario's status strip at the bottom. An edit runs the scenario's calculation on its
 * worker and shows the results when it finishes.
 */
public final class MainFrame extends JFrame implements PlanController.PlanHost {

    /** The growth, inflation and real-growth series of the growth chart: lines and hover text. */
    static final Color growthColor = ScenarioCatalog.equityColor;
    static final Color inflationColor = ScenarioCatalog.cumulativeColor;
    static final Color realGrowthColor = ScenarioCatalog.dataColor;
    /**
     * Equal to growthColor, inflationColor and realGrowthColor: the same catalog colours again
     * under the catalog's own names.
     */
    static final Color equityColor = ScenarioCatalog.equityColor;
    static final Color cumulativeColor = ScenarioCatalog.cumulativeColor;
    static final Color dataColor = ScenarioCatalog.dataColor;

    /** Created by launchApp and shown by showMainFrame, both on the event thread. */
    private static MainFrame window;

    /**
     * The input forms and settings that every plan is built from; the host hands it out through
     * plan().
     */
    private final PlanInputsPanel plan = new PlanInputsPanel();
    /**
     * Scenario A's worker, generation counter, last result, built view, selected run and status
     * widgets; stateOf maps a slot to this or scenarioB.
     */
    private final ScenarioSlots scenarioA = new ScenarioSlots();
    private final ScenarioSlots scenarioB = new ScenarioSlots();
    /**
     * Given this window before the constructor body runs; it only keeps the reference here,
     * because the host's getters read fields that are already initialised.
     */
    private final PlanController controller = new PlanController(this);
    /**
     * Must stay below controller, which it receives: field initialisers run in declaration order,
     * and a forward reference by simple name would not compile.
     */
    private final ScenarioAutosaver autosaver = new ScenarioAutosaver(this, controller);
    /** The one Chart / Table / All-runs bar, moved to the row of the tab on show. */
    private final ViewModeBar viewModeBar = new ViewModeBar();
    /**
     * Cleared and refilled on every showResults; holds either A's panel or the compare view of A
     * and B.
     */
    private final JPanel results = new JPanel(new BorderLayout());
    /**
     * One row with any number of columns and 12-pixel gaps: A's status panel always, B's only
     * while comparing.
     */
    private final JPanel statusStrip = new JPanel(new GridLayout(1, 0, 12, 0));
    /**
     * One display mode per results tab, all starting as charts; the panels replace it through the
     * modes callback, and the compare view through withMode.
     */
    private Grid.ChartModes chartModes = new Grid.ChartModes(Grid.DisplayMode.CHART,
            Grid.DisplayMode.CHART, Grid.DisplayMode.CHART, Grid.DisplayMode.CHART);
    /**
     * Whether results show in today's money; setTodaysMoney also tells DragLock and rebuilds the
     * views.
     */
    private boolean todaysMoney;
    /** Holds the shown results' "Today's Money" pill, beside the settings. */
    private final JPanel todayMoneyRow = ScenarioBMarker.wrapInRow();
    /**
     * Null until the dialog first opens; openGrowthDataDialog builds a fresh one whenever the
     * previous one is no longer showing.
     */
    private JDialog growthDialog;
    /** Refills the growth dialog's chart from the rates its fields hold. */
    private Runnable growthChartFill;
    /** Scenario A's plan length in years, the history window's length. */
    private int planYears = 40;
    /** Each scenario's last finished run: its people's plans, their spending after the partner passes, its growth. */
    private record Run(List<RetirementPlan> plans, List<Double> afterPartner, MonteCarlo.MonteCarloConfig config) { }
    /**
     * Written in done() together with state.result, so a slot whose result is set always has an
     * entry here; buildView and buildPairView read it for the phase check and the survivor
     * re-solve.
     */
    private final java.util.Map<PlanSlot, Run> lastRuns = new java.util.EnumMap<>(PlanSlot.class);

    private MainFrame() {
        super("Cashure");
        // Closing goes through the controller, which asks the autosaver first.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { controller.quit(); }
        });
        // The window's starting size, 1280 by 800 scaled by the theme's factor.
        setSize(Theme.scaledDimension(1280, 800));
        // A null component centres the window on the screen.
        setLocationRelativeTo(null);
        // AppIcons.applyWindowIcons covers only the windows already open.
        setIconImages(AppIcons.appIconImages());

        // The settings dialog opens anchored to this button.
        JButton settings = FormComponents.createSecondaryButton("Settings");
        settings.addActionListener(e -> plan.showSettingsDialog(settings));
        JPanel topRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        topRight.add(todayMoneyRow);
        topRight.add(settings);
        // Top area: the scenario bar above the simulation settings, with the today's-money pill
        // and Settings on the right.
        JPanel top = new JPanel(new BorderLayout());
        top.add(new ScenarioBar(), BorderLayout.NORTH);
        top.add(plan.simulationSettingsRow, BorderLayout.CENTER);
        top.add(topRight, BorderLayout.EAST);
        JPanel centre = new JPanel(new BorderLayout());
        centre.add(plan.personToggleRow, BorderLayout.NORTH);
        centre.add(results, BorderLayout.CENTER);
        // Both status panels are laid out now, but only A's joins the strip here; B's is added
        // when comparing starts.
        for (ScenarioSlots state : new ScenarioSlots[] {scenarioA, scenarioB}) {
            state.statusPanel.setBorder(new EmptyBorder(2, 10, 2, 10));
            state.statusPanel.add(state.statusLabel, BorderLayout.CENTER);
            state.statusPanel.add(state.progressBar, BorderLayout.EAST);
            // Each progress bar stays hidden until recompute starts a run, and done() hides it
            // again.
            state.progressBar.setVisible(false);
        }
        statusStrip.add(scenarioA.statusPanel);
        add(top, BorderLayout.NORTH);
        add(centre, BorderLayout.CENTER);
        add(plan.buildDrawer(), BorderLayout.EAST);
        add(statusStrip, BorderLayout.SOUTH);

        // Gives the panel two callbacks: refreshView, which recomputes every open scenario and the
        // growth chart, and a recompute of A alone.
        plan.wireCommitTriggers(this::refreshView, () -> recompute(PlanSlot.A));
        plan.setCommitB(() -> recompute(PlanSlot.B));
        // Starting a comparison shows B's status panel, updates the title and runs B for the first
        // time.
        plan.setCompareStarted(() -> {
            statusStrip.add(scenarioB.statusPanel);
            controller.updateTitle();
            recompute(PlanSlot.B);
        });
        plan.setCompareEnded(() -> {
            // Stops B's run first, then bumps its generation, so that a done() already queued for
            // B returns without touching the state.
            if (scenarioB.calcWorker != null) scenarioB.calcWorker.cancel(true);
            scenarioB.generation++;
            // Dropping B's view makes the section resolver and the year details fall back to A.
            scenarioB.view = null;
            statusStrip.remove(scenarioB.statusPanel);
            LockManager.clearLocks();
            controller.updateTitle();
            // Rebuilds the results with A alone, because slotsB is now null.
            showResults();
        });
        plan.setViewSelectionChanged(this::showResults);
        // Registered once, so the percentile locks (restored ones too) outlive each rebuild of the compare view.
        LockManager.activate(this, () -> plan.slotsB != null, slot -> {
            LockManager.setScenarioLocked(slot, !LockManager.isScenarioLocked(slot));
            results.repaint();
        });
        plan.setOpenGrowthDataDialog(this::openGrowthDataDialog);
        ScenarioBar.planFor(PlanSlot.A).attachPanel(controller, PlanController::updateTitle);
        ScenarioBar.planFor(PlanSlot.B).attachPanel(controller, PlanController::updateTitle);

        // The year details follow the scenario whose results hold the clicked component.
        DragLock.setSectionResolver(c -> scenarioB.view != null
                && SwingUtilities.isDescendingFrom(c, shown(scenarioB.view)) ? PlanSlot.B : PlanSlot.A);
        // Null while the slot has no view; otherwise the view's drag locks for index 2 when the
        // household panel is shown, or 0 when one person's panel is shown.
        DragLock.setSelectionResolver(slot -> stateOf(slot).view == null ? null
                : stateOf(slot).view.dragLocks.apply(stateOf(slot).view.noteView != null ? 2 : 0));
        // The breakdown is offered only while B exists.
        DragLock.setBreakdownEnabled(() -> plan.slotsB != null);
        // A theme or text-size change refreshes and rescales the tracked window's tree.
        ThemeManager.track(getRootPane());
    }

    /** Builds the main window once the licence check has passed. Called on the main thread. */
    public static void launchApp() {
        // Runs on the event thread and blocks the caller until the window is built, so
        // showMainFrame can rely on window being set.
        runOnEventThread(() -> {
            // Before the UI appears: the folder the scenarios are saved in.
            ScenarioAutosaver.promptForFolder();
            window = new MainFrame();
            // The quit check is installed before autosaving starts, so a close request always goes
            // through the autosaver's confirmation.
            window.controller.setCanQuit(window.autosaver::confirmQuit);
            window.autosaver.start();
            // Saved scenarios are restored before the first refreshView, so the first calculation
            // uses the restored inputs.
            window.autosaver.restoreSaved();
            window.controller.updateTitle();
            window.refreshView();
        });
    }

    /** Shows the main window and closes the splash screen. Called on the main thread. */
    public static void showMainFrame() {
        runOnEventThread(() -> {
            // window is set only by launchApp; calling this first would dereference null.
            window.setVisible(true);
            // Nothing else closes the splash when start-up succeeds.
            SplashScreen.hide();
        });
    }

    /** The rows before {@code startYear}, the year the results split at (one past the last row for the plan's end). */
    static List<YearProjection> withAgeFrom(List<YearProjection> rows, int startYear) {
        // Keeps rows whose year is before startYear. For example, rows for 2025 to 2060 with
        // startYear 2040 keep 2025 to 2039, and a startYear one past the last row keeps every row.
        return rows.stream().filter(row -> row.year < startYear).toList();
    }

    /** The rows before {@code startYear}, then a deceased row for each later year before {@code endYear}. */
    private static List<YearProjection> deceasedFrom(List<YearProjection> rows, int startYear, int endYear) {
        // rows must not be empty, since its first row anchors both the years and the ages added.
        List<YearProjection> years = new ArrayList<>(withAgeFrom(rows, startYear));
        YearProjection first = rows.get(0);
        // Counting from the first row's year assumes consecutive years. For example, rows
        // 2025–2060 starting at age 60, with startYear 2040 and endYear 2065, keep 15 rows, then
        // add deceased rows for 2040 to 2064 at ages 75 to 99.
        for (int year = first.year + years.size(); year < endYear; year++)
            years.add(YearProjection.createDeceased(year, first.age + year - first.year));
        return years;
    }

    /**
     * The PlanHost accessors hand the controller this window, the input panel and the two
     * scenarios' state.
     */
    @Override public JFrame frame() { return this; }

    @Override public PlanInputsPanel plan() { return plan; }

    @Override public ScenarioSlots scenarioAState() { return scenarioA; }

    @Override public ScenarioSlots scenarioBState() { return scenarioB; }

    /** The rank of the scenario's shown run among the runs its results show (the household's for a couple
     *  shown together): the percentile its picker reads; null before results or without a picker. */
    @Override public Integer getPercentile(PlanSlot scenario) {
        // The household ranking is used when the couple's combined panel is shown, otherwise the
        // left person's.
        ScenarioSlots state = stateOf(scenario);
        ScenarioRanking ranking = state.view == null ? null
                : (state.view.noteView != null ? state.view.combinedRanking : state.view.leftRanking).get();
        // selectedRow is a run index; rankOf turns it into the rank that the percentile picker
        // reads. There is no percentile before any run is selected.
        return ranking == null || state.selectedRow < 0 ? null : ranking.rankOf(state.selectedRow);
    }

    @Override public boolean isTodaysMoney() { return todaysMoney; }

    @Override public void setTodaysMoney(boolean todaysMoney) {
        // DragLock learns the setting before the rebuild, so the rebuilt views read the new value.
        this.todaysMoney = todaysMoney;
        DragLock.setInflationAdjusted(todaysMoney);
        showResults();
    }

    /** Recalculates every open scenario; the open growth dialog's chart follows its fields. */
    @Override public void refreshView() {
        recompute(PlanSlot.A);
        // B recomputes only while a comparison is open.
        if (plan.slotsB != null) recompute(PlanSlot.B);
        // The growth chart refills only when its dialog is on screen; growthChartFill is set
        // whenever growthDialog exists.
        if (growthDialog != null && growthDialog.isShowing()) growthChartFill.run();
    }

    private ScenarioSlots stateOf(PlanSlot slot) {
        // Any slot other than B means A.
        return slot == PlanSlot.B ? scenarioB : scenarioA;
    }

    /** A filled person's label: the first name, or "Person n" (as the panel names the others). */
    private static String personLabel(PlanForm[] forms, int i) {
        String name = forms[i].firstName.getText().trim();
        // For example, an empty name at index 1 gives "Person 2".
        return name.isEmpty() ? "Person " + (i + 1) : name;
    }

    /** The plans of a scenario's filled people, built from their forms on the event thread. */
    private List<RetirementPlan> buildPlans(PlanForm[] forms, ScenarioSlots state, List<Double> afterPartner) throws Exception {
        // One set of tax rules for all of the scenario's people; a validation failure here
        // propagates to recompute's status message.
        TaxRules rules = plan.computePlan();
        List<RetirementPlan> plans = new ArrayList<>();
        for (int i = 0; i < forms.length; i++) {
            // Unfilled forms are skipped, so plans, and afterPartner with it, are indexed by
            // filled person rather than by form slot.
            if (!forms[i].filled) continue;
            String label = personLabel(forms, i);
            PlanBuilder.PlanResult built = PlanBuilder.buildPlan(forms[i], label, plan, forms,
                    j -> personLabel(forms, j));
            PlanInputs inputs = built.plan();
            // Kept in the same order as plans, so survivorRows can read the survivor's target by
            // their plan index.
            afterPartner.add(inputs.targetIncomeAfterPartner());
            // The engine counts its years from this year, so the rows run to the plan's end year.
            int years = inputs.retirementDate().getYear() + (int) Math.ceil(inputs.planYears())
                    - TodayProvider.today().getYear();
            // state.values is indexed by form slot i, not by the plan's position in the list.
            plans.add(PlanAssembler.buildPlan(inputs, label, rules, built.loans(), state.values[i], years,
                    YearlySnapshot.EMPTY));
        }
        return plans;
    }

    /** The runs the growth settings ask for: one flat or history run, Monte Carlo, or every history period. */
    private MonteCarlo.MonteCarloConfig growthConfig(int planYears) throws FormComponents.FieldValidationException {
        // The combo's index picks both the ProjectionMethod and, through the catalog, the historic
        // series.
        int method = plan.growthScenario.getSelectedIndex();
        // Fields hold percentages, so 5 becomes 0.05.
        double growth = FormComponents.readDoubleValue(plan.customGrowthRate, "Growth") / 100;
        double inflation = FormComponents.readDoubleValue(plan.customInflationRate, "Inflation") / 100;
        YearSeries series = ScenarioCatalog.seriesFor(method);
        switch (ProjectionMethod.fromIndex(method)) {
            // One VolatileReturns per seed, using the growth rate with the given spread, against
            // flat inflation.
            case MONTE_CARLO -> {
                double spread = FormComponents.readDoubleValue(plan.customGrowthStddev, "Growth std. dev.") / 100;
                return new MonteCarlo.MonteCarloConfig(seeds(plan.monteCarloIterations),
                        seed -> new VolatileReturns(growth, spread, seed), seed -> new GrowthBase(inflation));
            }
            // Per seed, log-normal equity returns from the real drift and volatility, with the
            // same flat inflation as planner.
            case GBM_MONTE_CARLO -> {
                double drift = FormComponents.readDoubleValue(plan.gbmRealDriftPercent, "Equity real return") / 100;
                double volatility = FormComponents.readDoubleValue(plan.gbmVolatilityPercent, "Equity volatility") / 100;
                return new MonteCarlo.MonteCarloConfig(seeds(plan.gbmMonteCarloIterations),
                        seed -> new LogNormalReturn(drift, volatility, inflation, seed),
                        seed -> new GrowthBase(inflation));
            }
            // One run per key from packedRange. Each key's bounds, read back by YearSeries.low and
            // high, give both the nominal and the real series return of that run.
            case FTSE_BACKTEST, JST_BACKTEST -> {
                return MonteCarlo.MonteCarloConfig.bootstrapConfig(
                        series.packedRange(planYears, plan.getBacktestStartYear(series)),
                        key -> new NominalSeriesReturn(series, growth, YearSeries.low(key), YearSeries.high(key)),
                        key -> new RealSeriesReturn(series, inflation, YearSeries.low(key), YearSeries.high(key)));
            }
            // A single run with seed 0. Without a historic series the period is null, and the
            // fixed and variable models use only the rates.
            default -> {
                YearSeries.Slice period = series == null ? null
                        : series.slice(planYears, plan.getPeriodStartYear(series), plan.getPeriodYears(series));
                return new MonteCarlo.MonteCarloConfig(new long[] {0},
                        seed -> ReturnFactory.fixedReturnModel(method, growth, 0, period),
                        seed -> ReturnFactory.variableReturnModel(method, inflation, period));
            }
        }
    }

    /**
     * The seed list depends on the shuffle generation and the iteration count chosen in the given
     * combo.
     */
    private long[] seeds(javax.swing.JComboBox<Integer> iterations) {
        return MonteCarlo.seedSequence(plan.monteCarloShuffleGeneration, (Integer) iterations.getSelectedItem());
    }

    /**
     * Builds the scenario's plans from its forms and runs its calculation on the scenario's worker,
     * replacing a run still going; the results show when it finishes.
     */
    private void recompute(PlanSlot slot) {
        // Forms are slotsB for B, which is null when no comparison is open.
        ScenarioSlots state = stateOf(slot);
        PlanForm[] forms = slot == PlanSlot.B ? plan.slotsB : plan.slots;
        // The old worker is cancelled and the generation bumped even when nothing will run. This
        // makes any result still in flight stale, since done() compares generations.
        if (state.calcWorker != null) state.calcWorker.cancel(true);
        int generation = ++state.generation;
        if (forms == null) return;
        List<RetirementPlan> plans;
        List<Double> afterPartner = new ArrayList<>();
        MonteCarlo.MonteCarloConfig config;
        try {
            plans = buildPlans(forms, state, afterPartner);
            // The horizon runs from today to the first person's end year. With nobody filled it is
            // 1 and growthConfig still validates the rates, so a bad rate is reported before "Add
            // a person".
            int years = plans.isEmpty() ? 1 : plans.get(0).personRetirementHorizonEndYear()
                    - TodayProvider.today().getYear();
            config = growthConfig(years);
            // Only A's length sizes the history window in the growth dialog.
            if (slot == PlanSlot.A) planYears = years;
        } catch (Exception e) {
            state.result = null;
            state.statusLabel.setText(e.getMessage());
            showResults();
            return;
        }
        if (plans.isEmpty()) {
            state.result = null;
            state.statusLabel.setText("Add a person to see the results.");
            showResults();
            return;
        }
        state.statusLabel.setText("Calculating...");
        state.progressBar.setValue(0);
        state.progressBar.setVisible(true);
        // Marks the scenario as running until done() accepts a current result.
        state.busy = true;
        state.calcWorker = new SwingWorker<>() {
            @Override protected RankingTriple doInBackground() throws Exception {
                // The second plan, when present, runs jointly with the first. Progress is posted
                // to the event thread as a percentage of config.size(): with integer division, 250
                // of 1000 runs gives 25. isCancelled lets the engine stop early.
                return MonteCarlo.runMonteCarlo(plans.get(0), plans.size() > 1 ? plans.get(1) : null, config, null,
                        done -> SwingUtilities.invokeLater(() -> state.progressBar.setValue(done * 100 / config.size())),
                        this::isCancelled, plans.size() > 1);
            }

            @Override protected void done() {
                // Ignores a cancelled run, and one that finished after a newer recompute bumped
                // the generation; busy and the progress bar then stay as the newer run set them.
                if (isCancelled() || generation != state.generation) return;
                state.busy = false;
                state.progressBar.setVisible(false);
                try {
                    // The worker has finished, so get() returns at once or throws the run's
                    // failure.
                    state.result = get();
                    lastRuns.put(slot, new Run(plans, afterPartner, config));
                    ScenarioResults.of(slot).result = state.result;
                    ScenarioRanking ranking = state.result.baseline();
                    // Several runs report their survival share. For example, 1000 runs with
                    // clampedSuccess 0.873 read "1000 runs: 87% never run out"; a single run just
                    // reports being current.
                    state.statusLabel.setText(ranking.size() > 1
                            ? String.format("%d runs: %.0f%% never run out", config.size(), 100 * ranking.clampedSuccess())
                            : "Projection up to date");
                } catch (InterruptedException | ExecutionException e) {
                    state.result = null;
                    // ExecutionException wraps what doInBackground threw; its cause carries the
                    // useful message.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    state.statusLabel.setText("The calculation failed: " + cause.getMessage());
                }
                showResults();
                // The opened plan's saved percentile has picked the run of its first results.
                state.pendingIndex = null;
            }
        };
        state.changeHandler = state.calcWorker;
        state.calcWorker.execute();
    }

    /** The ranking of the {@code index}-th filled person of a result (the engine's base, then the alternative). */
    private static ScenarioRanking rankingOf(RankingTriple result, int index) {
        // Index 0 is the engine's base plan, the first filled person; any other index is the
        // second.
        return index == 0 ? result.baseline() : result.alternative();
    }

    /** Shows the results of scenario A, or A above B while comparing. */
    private void showResults() {
        // The rebuilt results keep the tabs that were selected.
        List<Integer> selectedTabs = TabSelectionState.captureTabs(results);
        results.removeAll();
        scenarioA.view = buildView(PlanSlot.A);
        scenarioB.view = plan.slotsB == null ? null : buildView(PlanSlot.B);
        // The today's-money pill always comes from A's view, and is absent when A has none.
        todayMoneyRow.removeAll();
        if (scenarioA.view != null) todayMoneyRow.add(scenarioA.view.todayMoneyBox);
        todayMoneyRow.revalidate();
        // The compare view needs both views. If A has no view, nothing shows, even when B has one.
        if (scenarioB.view != null && scenarioA.view != null) {
            JTabbedPane tabsA = ResultsPanelBuilder.findTabbedPane(shown(scenarioA.view));
            JTabbedPane tabsB = ResultsPanelBuilder.findTabbedPane(shown(scenarioB.view));
            CompareTabsPanel compare = new CompareTabsPanel(tabsA, tabsB, PlanSlot.A);
            // The pages have left both scenarios' own tabs: a mode change rebuilds the compare view.
            followViewMode(compare.tabs, scenarioA.view, (tab, mode) -> {
                chartModes = chartModes.withMode(tab, mode);
                showResults();
            });
            results.add(compare, BorderLayout.CENTER);
        } else if (scenarioA.view != null) {
            Grid.PanelHandles view = scenarioA.view;
            followViewMode(ResultsPanelBuilder.findTabbedPane(shown(view)), view, view.modeSetter);
            // A mode change rebuilds the view's tabs: the bar follows the new ones.
            shown(view).addContainerListener(new java.awt.event.ContainerAdapter() {
                @Override public void componentAdded(java.awt.event.ContainerEvent e) {
                    followViewMode(ResultsPanelBuilder.findTabbedPane(shown(view)), view, view.modeSetter);
                }
            });
            results.add(shown(view), BorderLayout.CENTER);
        }
        TabSelectionState.applyTabs(results, selectedTabs);
        results.revalidate();
        results.repaint();
    }

    /** The panel a scenario's results show: the household's for a couple shown together, else the person's. */
    private static JComponent shown(Grid.PanelHandles view) {
        return view.noteView != null ? view.noteView : view.chartView;
    }

    /**
     * The results of a scenario for the shown people: one person's panel, or a couple's (each person
     * and the household) when both are shown; null before it has results or when nobody is shown.
     */
    private Grid.PanelHandles buildView(PlanSlot slot) {
        ScenarioSlots state = stateOf(slot);
        PlanForm[] forms = slot == PlanSlot.B ? plan.slotsB : plan.slots;
        // No view before a result, without forms, or when the panel says it can show no results.
        if (state.result == null || forms == null || plan.canShowNoResults()) return null;
        // While comparing, A's panel offers discarding B and B's offers promoting B; the compare
        // button is offered only when not comparing.
        Runnable keep = plan.slotsB == null ? null
                : slot == PlanSlot.A ? plan::discardScenarioB : plan::promoteScenarioB;
        Runnable compare = plan.slotsB == null ? plan::startCompare : null;
        // The couple's panel needs both results ready and a second ranking from a joint run.
        if (plan.bothResultsReady() && state.result.alternative() != null) return buildPairView(slot, forms, keep, compare);
        int person = plan.visibleResultIndex();
        // If the chosen person's form is empty, the other is shown: choosing 1 with only slot 0
        // filled shows 0.
        if (!forms[person].filled) person = 1 - person;
        // The engine's base plan is the first filled person.
        int index = person == 1 && forms[0].filled ? 1 : 0;
        ScenarioRanking ranking = rankingOf(state.result, index);
        if (ranking == null) return null;
        // shownRun may also update state.selectedRow as a side effect.
        int shown = shownRun(state, slot, ranking);
        List<YearProjection> rows = ranking.get(shown).years();
        if (rows.isEmpty()) return null;
        // A single run means a flat or history projection, so the all-runs picker is left out.
        boolean allRuns = ranking.size() > 1;
        String label = personLabel(forms, person);
        // The end year is one past the last row. The phase check compares this person's phases
        // with the plan at the same ranking index in the last run.
        return Grid.buildSinglePanel(label, rows, Theme.accentBlue, state.values[person], schedule -> rows,
                rows.get(rows.size() - 1).year + 1, null, () -> rows, todaysMoney, this::setTodaysMoney,
                chartModes, modes -> chartModes = modes, null,
                recomputeOnPhaseEdit(slot, List.of(lastRuns.get(slot).plans().get(index)), state.values[person]),
                expensesOf(forms[person], label),
                forms[person].oneOffExpenseModel, forms[person], state.slotValues[person], Function.identity(), null, () -> plan.editScenario(slot),
                allRuns ? ranking : null, shown, i -> state.selectedRow = i, null, allRuns ? i -> ranking.get(i).years() : null,
                null, null, null, null, slot, keep, () -> ScenarioBar.askRename(this, slot), compare);
    }

    /**
     * A couple's results: both people's panels and the household's, from the joint run's rows of each
     * person (the shown run, or a sample of the all-runs view), each deceased from the year its marker stands at
     * to the household's last year, as the household's inheritance chart reads both bar by bar;
     * after the first marker the survivor's rows are their own plan's, with the estate passed to them.
     */
    private Grid.PanelHandles buildPairView(PlanSlot slot, PlanForm[] forms, Runnable keep, Runnable compare) {
        ScenarioSlots state = stateOf(slot);
        RankingTriple result = state.result;
        ScenarioRanking household = result.combined();
        // The household ranking chooses which run all three panels show; its index is used in the
        // baseline and alternative rankings too.
        int shown = shownRun(state, slot, household);
        boolean allRuns = household.size() > 1;
        Run run = lastRuns.get(slot);
        // Builds both people's rows for one run, the sample when the all-runs view asks, otherwise
        // the shown run, so the inheritance chart reads matching years.
        Grid.SeriesFactory runs = (leftEnd, rightEnd, keepLeft, keepRight, sample) -> {
            int i = sample == null ? shown : sample;
            List<YearProjection> left = result.baseline().get(i).years();
            List<YearProjection> right = result.alternative().get(i).years();
            // The run's position in the original seed order, so the survivor re-solve uses that
            // run's seed.
            int seed = result.baseline().originalIndex(i);
            // Whoever's marker stands earlier dies first, and their form serves as the will. For
            // example, leftEnd 2050 and rightEnd 2060 recompute the right person's rows with the
            // estate left in 2050; equal ends change nothing.
            if (leftEnd < rightEnd) right = survivorRows(run, 1, left, leftEnd, keepLeft, forms[0], seed);
            else if (rightEnd < leftEnd) left = survivorRows(run, 0, right, rightEnd, keepRight, forms[1], seed);
            // Both series are padded to one past the later last row, so they have the same length.
            int end = Math.max(left.get(left.size() - 1).year, right.get(right.size() - 1).year) + 1;
            return new Grid.ChartSeries(deceasedFrom(left, leftEnd, end), deceasedFrom(right, rightEnd, end), left, right);
        };
        List<YearProjection> leftRows = result.baseline().get(shown).years();
        List<YearProjection> rightRows = result.alternative().get(shown).years();
        String left = personLabel(forms, 0), right = personLabel(forms, 1);
        // Each person's end year is one past their last row, and the household panel uses the same
        // shown run as both people.
        return Grid.buildPairPanel(left, leftRows, Theme.accentBlue, state.values[0], schedule -> leftRows,
                forms[0].isLeavingToChildren(), keepsFamilyWealth(forms[0]),
                right, rightRows, Theme.mintAccentColor, state.values[1], schedule -> rightRows,
                forms[1].isLeavingToChildren(), keepsFamilyWealth(forms[1]),
                leftRows.get(leftRows.size() - 1).year + 1, rightRows.get(rightRows.size() - 1).year + 1, runs,
                "Household", household.get(shown).years(), Theme.accentBlue, todaysMoney, this::setTodaysMoney,
                chartModes, modes -> chartModes = modes, null, recomputeOnPhaseEdit(slot, run.plans(), state.values[0], state.values[1]),
                expensesOf(forms[0], left), expensesOf(forms[1], right),
                forms[0].oneOffExpenseModel, forms[1].oneOffExpenseModel, forms[0], forms[1],
                state.slotValues[0], state.slotValues[1], state.sharedValues, state.viewValues,
                Function.identity(), Function.identity(), Function.identity(), null, () -> plan.editScenario(slot), true,
                allRuns ? result.baseline() : null, allRuns ? result.alternative() : null, allRuns ? household : null,
                shown, i -> state.selectedRow = i, null, null, null, null, null, null, slot, keep, () -> ScenarioBar.askRename(this, slot), compare);
    }

    /**
     * What a results panel runs after each refresh: once a spending phase dragged or typed on a chart
     * leaves the shown people's {@code phases} unlike those of the run's {@code plans}, the scenario
     * recomputes, as after any other edit.
     */
    private Runnable recomputeOnPhaseEdit(PlanSlot slot, List<RetirementPlan> plans, AgeRateSchedule... phases) {
        // Checks in order and recomputes at most once per refresh: phases[i] is compared with
        // plans.get(i), so the phases must be passed in plan order.
        return () -> {
            for (int i = 0; i < phases.length; i++) {
                if (!phases[i].sameAs(plans.get(i).phases())) {
                    recompute(slot);
                    return;
                }
            }
        };
    }

    /**
     * The run a scenario shows: the first results of an opened plan show the run at its saved percentile;
     * then the one last picked while its percentile is locked, else the representative
     * run (rank 0 means every run lasts: the worst of them, at rank 1, shows).
     */
    private static int shownRun(ScenarioSlots state, PlanSlot slot, ScenarioRanking ranking) {
        Integer saved = state.pendingIndex;
        // A saved percentile within the ranking's size picks the run at that rank, and also
        // becomes the selection that later rebuilds keep.
        if (saved != null && saved <= ranking.size()) return state.selectedRow = ranking.getOrdered(saved).index();
        // The previous selection is kept only while the slot's lock is in effect and the index
        // still fits the new ranking.
        boolean kept = LockManager.isEffectivelyLocked(slot) && state.selectedRow >= 0 && state.selectedRow < ranking.size();
        // medianRank 0 becomes rank 1, so getOrdered always gets a rank of at least 1.
        return kept ? state.selectedRow : ranking.getOrdered(Math.max(1, ranking.medianRank())).index();
    }

    /**
     * The survivor's rows once the partner's plan ends in {@code deathYear}: the survivor's plan
     * ({@link RetirementPlan#withSurvivorTransfer}) inherits then what the partner's last row holds and
     * their will leaves to the survivor (the ISA, the pension, the other assets, the home unless their
     * share goes into a trust), and spends the target after the partner passes; until then the two
     * settle their transfers as the joint run does, on the same run's returns.
     */
    private static List<YearProjection> survivorRows(Run run, int survivor, List<YearProjection> deceased, int deathYear,
                                                     boolean homeInTrust, OwnershipForm.OwnershipState will, int seedIndex) {
        // The deceased's row in the year of death provides every balance passed on.
        YearProjection estate = SeriesSelector.yearAt(deceased, deathYear);
        boolean others = will.isOtherAssetsIncluded();
        // The home passes unless the deceased's share goes into trust; the ISA passes only when
        // the will includes it.
        double isa = will.isIsaIncluded() ? estate.isaBalance : 0, home = homeInTrust ? 0 : estate.propertyBalance;
        double pension = will.isPensionIncluded() ? estate.privatePensionBalance : 0;
        // Other assets pass or stay all together, under one flag.
        double gia = others ? estate.giaBalance : 0, gilts = others ? estate.giltsBalance : 0;
        double bonds = others ? estate.bondsBalance : 0, savings = others ? estate.savingsBalance : 0;
        // The first amount is the sum of the balances passed on; the target spending is the
        // survivor's after-partner figure from the same run.
        RetirementPlan heir = run.plans().get(survivor).withSurvivorTransfer(deathYear,
                isa + home + pension + gia + gilts + bonds + savings, isa, home, pension, gia, gilts, 0, 0, bonds, savings,
                estate.age < 75, deathYear, run.afterPartner().get(survivor), List.of(), List.of(), 0);
        // The seed of the same run, so the survivor's years see the joint run's returns.
        long seed = run.config().seeds()[seedIndex];
        try {
            // Both people are built from the same seed's return and inflation models, with the
            // survivor's plan swapped for the heir's, and solved from this year with deathYear as
            // the bound.
            ConvergenceSolver.SolveResult joint = ConvergenceSolver.solve((i, flows) -> (i == survivor ? heir : run.plans().get(i))
                    .build(run.config().simulators().apply(seed), run.config().planners().apply(seed), flows),
                    TodayProvider.today().getYear(), deathYear);
            // The solver's primary is plan 0 and its secondary plan 1, so the survivor's index
            // picks their rows.
            return (survivor == 0 ? joint.primary : joint.secondary).getYearlyRows();
        } catch (Exception e) {
            // Any solver failure surfaces unchecked, out of the chart's series factory.
            throw new IllegalStateException(e);
        }
    }

    /** Whether a person's estate keeps the family's wealth: their share held as tenants in common, in a discretionary trust. */
    private static boolean keepsFamilyWealth(PlanForm form) {
        // Both must hold; tenants in common without that trust does not count.
        return form.getTenancy() == Property.Ownership.TENANTS_IN_COMMON
                && form.getTrustChoice() == TrustTypes.TrustType.DISCRETIONARY_TRUST;
    }

    /** A person's one-off expenses, or none while their table can't be read. */
    private static List<Expense> expensesOf(PlanForm form, String label) {
        try {
            // A table with an unreadable entry gives no expenses rather than stopping the rebuild.
            return form.oneOffExpenseModel.collectEntries(label);
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Puts the shared view-mode bar on the shown tab's row, set to that tab's mode; a pick goes to {@code setMode}. */
    private void followViewMode(JTabbedPane tabs, Grid.PanelHandles view,
                                java.util.function.BiConsumer<String, Grid.DisplayMode> setMode) {
        // Views without a tab pane get no bar.
        if (tabs == null) return;
        Runnable update = () -> {
            int i = tabs.getSelectedIndex();
            // Tab titles are trimmed before the mode lookup; with no tab selected the lookup gets
            // null.
            String tab = i < 0 ? null : tabs.getTitleAt(i).trim();
            viewModeBar.update(view.leftRanking.get() != null, view.modeLookup.apply(tab),
                    mode -> setMode.accept(tab, mode));
            // The one bar is registered as A's current bar in both layouts.
            ScenarioBMarker.setCurrentBar(PlanSlot.A, viewModeBar);
        };
        // The listener keeps the bar on the selected tab's row; update also runs now for the tab
        // already selected.
        tabs.addChangeListener(e -> update.run());
        update.run();
    }

    /** The growth data dialog: the scenario's settings, its growth and inflation, and a history period's picker. */
    private void openGrowthDataDialog() {
        // Only one growth dialog at a time: a showing one is brought forward instead.
        if (growthDialog != null && growthDialog.isShowing()) {
            growthDialog.toFront();
            return;
        }
        // Non-modal, so the main window stays usable while it is open.
        growthDialog = new JDialog(this, "Growth and inflation", false);
        JPanel content = new JPanel(new BorderLayout());
        content.add(plan.growthDialogSettingsRow, BorderLayout.NORTH);
        GrowthChart chart = new GrowthChart();
        // The method and series are read once, when the dialog opens.
        int method = plan.growthScenario.getSelectedIndex();
        YearSeries series = ScenarioCatalog.seriesFor(method);
        Runnable fill = () -> {
            try {
                // A 40-year sample from the first seed's models. Rates are shown in percent; the
                // excess rate and cumulative values are passed unchanged.
                MonteCarlo.MonteCarloConfig config = growthConfig(40);
                GrowthSeries g = ReturnFactory.simulateGrowth(TodayProvider.today().getYear(), 40,
                        config.simulators().apply(config.seeds()[0]), config.planners().apply(config.seeds()[0]));
                chart.setRates(g.years(), null, percent(g.primaryRate()), percent(g.variableRate()), g.excessRate(),
                        g.primaryCumul(), g.variableCumul(), g.excessCumul());
            } catch (Exception e) {
                // An unreadable rate leaves the chart as it was.
            }
        };
        fill.run();
        // Stored so refreshView can refill the chart after later edits.
        growthChartFill = fill;
        content.add(chart, BorderLayout.CENTER);
        // The history picker appears only for historic methods that have a series.
        if (series != null && ScenarioCatalog.isHistoric(method)) {
            HistoryPanel history = new HistoryPanel(new HistoryPanel.Listener() {
                @Override public void onDragStart() { }
                // Dragging the window updates the period at once; recomputing waits for the
                // commit.
                @Override public void onWindowChanged(int firstYear, int years) { plan.setPeriod(series, firstYear, years); }
                @Override public void onWindowCommitted() { fill.run(); plan.triggerRecompute(); }
                @Override public void onDragCancelled() { }
                // Setting the period to 0, 0 is the reset; the chart and results then follow as on
                // a commit.
                @Override public void onResetRequested() { plan.setPeriod(series, 0, 0); fill.run(); plan.triggerRecompute(); }
            }, plan.getHistoricRatesSectionPanel());
            // The picker's window is sized by scenario A's plan length.
            history.setWindow(series.slice(planYears, plan.getPeriodStartYear(series), plan.getPeriodYears(series)));
            content.add(history, BorderLayout.SOUTH);
        }
        growthDialog.setContentPane(content);
        growthDialog.setSize(Theme.scaledDimension(760, 560));
        growthDialog.setLocationRelativeTo(this);
        growthDialog.setVisible(true);
    }

    /**
     * Scales fractions to percentages: 0.035 becomes 3.5.
     */
    private static double[] percent(double[] fractions) {
        double[] out = new double[fractions.length];
        for (int i = 0; i < out.length; i++) out[i] = fractions[i] * 100;
        return out;
    }

    /** Runs {@code action} on the event thread and waits for it to finish. */
    private static void runOnEventThread(Runnable action) {
        try {
            // Blocks until the action has run on the event thread.
            SwingUtilities.invokeAndWait(action);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the action may not have run.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // A failure inside the action is rethrown unchecked with its own cause.
            throw new IllegalStateException(e.getCause());
        }
    }
}
