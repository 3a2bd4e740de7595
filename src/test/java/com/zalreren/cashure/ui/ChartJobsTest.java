/*
 * Builds the results charts on rows from a small one-person plan and drives them as a user would,
 * then checks what they show and which callbacks fire. Clicks, drags, button presses and key
 * actions are dispatched directly to the components. Every Swing step runs inside onEdt, and each
 * test shows one window at a time, disposing it before the next. DragLock's selected year,
 * DetailLevel's level and LockManager's locks are static and outlive a test. close clears the
 * locks, and the tests that change the detail level put it back in a finally block.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.Accumulator;
import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.CgtExemption;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.DisplayOptions;
import com.zalreren.cashure.FlowBreakdown;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.GrowthBase;
import com.zalreren.cashure.GuardrailRules;
import com.zalreren.cashure.LogNormalReturn;
import com.zalreren.cashure.MonteCarlo;
import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.Percentage;
import com.zalreren.cashure.Person;
import com.zalreren.cashure.PlanCashflows;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.RetirementPlan;
import com.zalreren.cashure.RowInflationAdjuster;
import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.Thresholds;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.Withdrawal;
import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.YearSummary;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The results charts, built as ResultsPanelBuilder builds them, on rows computed from a small plan; run under Xvfb. */
class ChartJobsTest {

    /**
     * The current year; the plan starts on the first of January of it, so rows run from Y to Y +
     * 7.
     */
    private static final int Y = TodayProvider.today().getYear();
    /**
     * The window most recently opened by show; close disposes only this one.
     */
    private JFrame frame;

    /** Ann, 60, retired with savings, an ISA and a GIA above the nil-rate band, for eight years at 4% growth and 2% inflation. */
    private static RetirementPlan plan(AgeRateSchedule phases) {
        Person ann = new Person("Ann", "", LocalDate.of(Y - 60, 1, 1), LocalDate.of(Y, 1, 1));
        // Eight years of rows, with Y + 8 as the plan's end. The phase schedule is the only input
        // the tests vary, so a plan built on edited phases can be compared with the default one.
        return new RetirementPlan(ann, "Ann", 8, 30_000, 0, 0, 0, 20_000, 100_000, 400_000,
                List.of(), List.of(), List.of(), Withdrawal.ZERO, Withdrawal.ZERO, Withdrawal.ZERO, Withdrawal.ZERO,
                Withdrawal.ZERO, Withdrawal.ZERO, phases, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0, 100, 0, 0,
                List.of(), 0, null, null, CgtExemption.DEFAULT, 100, Withdrawal.ZERO, Withdrawal.ZERO, null,
                GuardrailRules.DEFAULT, Thresholds.DEFAULT_THRESHOLDS, SpendingPlan.Strategy.ALWAYS_TARGET_INCOME, 0, null,
                null, null, 0, Y + 8, 0, Percentage.STANDARD, LocalDate.of(Y, 1, 1), 0, -1, Property.GrowthMode.FIXED_RATE,
                Property.GrowthMode.FIXED_RATE, 0, PensionInputs.NONE, null, null, false);
    }

    private static List<YearProjection> rows() throws Exception {
        // Fixed 4% growth and 2% inflation give the same rows on every call.
        return plan(new AgeRateSchedule()).build(new Accumulator(0.04), new GrowthBase(0.02)).getYearlyRows();
    }

    /** A hundred seeded runs, one per percentile. */
    private static ScenarioRanking runs() throws Exception {
        // Each seed gets its own log-normal return built from 0.04 and 0.2 and flat 2% inflation,
        // so the ranking is the same on every run. The no-op progress callback and the
        // never-cancel supplier let the runs go to the end.
        MonteCarlo.MonteCarloConfig config = new MonteCarlo.MonteCarloConfig(MonteCarlo.seedSequence(3, 100),
                seed -> new LogNormalReturn(0.04, 0.2, 0, seed), seed -> new GrowthBase(0.02));
        return MonteCarlo.runMonteCarlo(plan(new AgeRateSchedule()), null, config, null, n -> { }, () -> false, false).baseline();
    }

    /** Shows {@code content} in a window of a chart's size. */
    private <C extends JComponent> C show(C content) {
        ThemeManager.init();
        frame = new JFrame();
        frame.add(content);
        // The frame is sized and validated before any event is sent, so plotLeft, plotRight and
        // the other bounds reflect a laid-out chart.
        frame.setSize(900, 500);
        frame.setVisible(true);
        frame.validate();
        return content;
    }

    @AfterEach
    void close() throws Exception {
        // Runs on the event thread; clearing the locks keeps one test's locked scenario from
        // holding a picker in the next.
        onEdt(() -> { if (frame != null) frame.dispose(); LockManager.clearLocks(); return null; });
    }

    /** The first component of {@code type} in {@code c}, or null. */
    static <T> T find(Component c, Class<T> type) {
        // Depth-first in component order, so the first match in the tree wins; tests rely on the
        // chart they want being the first of its type.
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container box) for (Component child : box.getComponents()) {
            T found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }

    private static AbstractButton button(Component c, String text) {
        // Compares with the wanted text first, so a button with no text is skipped rather than
        // throwing.
        if (c instanceof AbstractButton b && text.equals(b.getText())) return b;
        if (c instanceof Container box) for (Component child : box.getComponents()) {
            AbstractButton found = button(child, text);
            if (found != null) return found;
        }
        return null;
    }

    private static double[] percent(double[] fractions) {
        // Turns fractions into percents, for example 0.04 into 4.0, as the growth chart's yearly
        // rates expect.
        return Arrays.stream(fractions).map(f -> f * 100).toArray();
    }

    private static void mouse(Component c, int id, int x, int y) {
        // A drag carries the left-button-down modifier, as a real drag does, while other events
        // carry none; all report button 1 and a single click.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED
                ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static JComponent income(List<YearProjection> rows, AgeRateSchedule phases, Runnable onChange, PageSlider runs) {
        // Leaves the optional inputs null and passes the given phases, change callback and run
        // slider, with an identity transform.
        return ResultsPanelBuilder.buildIncomePanel(rows, phases, onChange, null, new HashMap<>(), false, null, null, null,
                null, null, null, null, null, null, null, Function.identity(), runs, "Ann", null);
    }

    private static JComponent balances(List<YearProjection> rows, boolean real, PageSlider runs, Grid.DisplayMode mode) {
        return ResultsPanelBuilder.buildBalancesPanel(rows, null, null, null, new HashMap<>(), real, null, null, null, null,
                null, null, null, null, null, null, Function.identity(), runs, mode, "Ann", null);
    }

    @Test
    void incomeBalancesAndOverviewChartsToggleSeriesInRealOrNominalMoney() throws Exception {
        List<YearProjection> rows = rows();
        onEdt(() -> {
            // The chart holds the very rows list it was given, not a copy.
            ProjectionChart income = find(show(income(rows, null, null, null)), ProjectionChart.class);
            assertSame(rows, income.getRows());
            int isa = List.of(ProjectionChart.INCOME_LABELS).indexOf("ISA");
            assertTrue(income.isSeriesVisible(isa));
            double peak = income.peak();
            // Hiding ISA removes it from the year's label while GIA stays. Showing it again
            // restores the earlier peak, so toggling changes the display, not the data.
            button(frame.getContentPane(), "ISA").doClick();
            assertFalse(income.isSeriesVisible(isa));
            assertTrue(income.label(Y).contains("GIA") && !income.label(Y).contains("ISA"));
            button(frame.getContentPane(), "ISA").doClick();
            assertTrue(income.isSeriesVisible(isa));
            assertEquals(peak, income.peak(), 1e-6);
            // A click just inside the plot's left edge selects the first row's year, which
            // DragLock keeps as the selected year.
            mouse(income, MouseEvent.MOUSE_CLICKED, income.plotLeft() + 1, 100);
            assertEquals(Y, DragLock.getSelectedYear());
            frame.dispose();

            List<YearProjection> real = RowInflationAdjuster.toRealRows(rows);
            // The overview wrapper builds the balances panel from the supplier. The rows were
            // already turned into today's money and the real flag is set, so labels say so.
            ProjectionChart balances = find(show(ProjectionChart.createOverview(() -> balances(real, true, null, null))),
                    ProjectionChart.class);
            assertTrue(balances.isOverview());
            assertTrue(balances.label(Y + 7).contains("today's money"));
            // In today's money the last year's balances are worth less than in pounds of the day.
            double nominal = rows.get(7).isaBalance, today = balances.getRows().get(7).isaBalance;
            assertTrue(today < nominal - 1, today + " vs " + nominal);
            frame.dispose();

            // A click on an expense marker above a bar opens the expense editor on that year.
            List<Integer> edited = new ArrayList<>();
            ProjectionChart marked = show(new ProjectionChart(rows, ProjectionChart.Mode.INCOME, Integer.MAX_VALUE,
                    Map.of(Y + 1, List.of(new Expense("Car", 9_000, Y + 1))), (parent, year, inToday) -> edited.add(year)));
            // The middle of the second bar: with rows.size() bars across the plot, 3/(2·size) of
            // its width is one and a half bars in, the centre of year Y + 1. For 8 rows that is
            // 3/16 of the plot width.
            int x = marked.plotLeft() + (marked.plotRight() - marked.plotLeft()) * 3 / (2 * rows.size());
            // The pointer first moves onto the marker just below the plot top, as a user hovers
            // before clicking, then clicks there.
            mouse(marked, MouseEvent.MOUSE_MOVED, x, marked.plotTop() + 5);
            mouse(marked, MouseEvent.MOUSE_CLICKED, x, marked.plotTop() + 5);
            assertEquals(List.of(Y + 1), edited);
            return null;
        });
    }

    @Test
    void anAddExpenseDotOpensTheEditorOnANewRowForItsYear() throws Exception {
        List<YearProjection> rows = rows();
        List<Boolean> blankRow = new ArrayList<>();
        // Records the flag each call passes, saying whether the editor should open on a blank row.
        Grid.ExpenseAdder adder = (parent, year, ensureBlankRow) -> blankRow.add(ensureBlankRow);
        List<Integer> addedYears = new ArrayList<>();
        onEdt(() -> {
            // Nominal charts, as the results show them until Today's Money is picked.
            ProjectionChart balances = show(new ProjectionChart(rows, ProjectionChart.Mode.NET_WORTH, Integer.MAX_VALUE, Map.of(), adder));
            // A point just above the bottom edge, a few pixels into the plot, hits the add-expense
            // dot for the first year.
            mouse(balances, MouseEvent.MOUSE_MOVED, balances.plotLeft() + 5, balances.getHeight() - 8);
            mouse(balances, MouseEvent.MOUSE_CLICKED, balances.plotLeft() + 5, balances.getHeight() - 8);
            frame.dispose();
            // The flows for each row come from FlowBreakdown, one array per year, in the same
            // order as the rows.
            DebitsCreditsChart flows = show(new DebitsCreditsChart(rows, rows.stream().map(FlowBreakdown::flowsFor)
                    .toArray(PlanCashflows.Flow[][]::new), Integer.MAX_VALUE, Map.of(), adder));
            mouse(flows, MouseEvent.MOUSE_CLICKED, flows.plotLeft() + 5, flows.getHeight() - 8);
            frame.dispose();
            // On the inheritance charts, after the age slider hands in later rows, the dot opens the year it shows.
            List<YearProjection> later = rows.subList(3, rows.size());
            InheritanceChart estate = show(new InheritanceChart(rows, false, false, Integer.MAX_VALUE, new HashMap<>(),
                    (parent, year, ensureBlankRow) -> addedYears.add(year), null, null, null, Integer.MIN_VALUE, null, false));
            // setYears hands in rows from Y + 3 on, so a click near the left edge opens the year
            // the chart now starts at, not the original first one.
            estate.setYears(later, null);
            mouse(estate, MouseEvent.MOUSE_CLICKED, estate.plotLeft() + 2, estate.getHeight() - 8);
            frame.dispose();
            InheritanceTaxChart household = show(new InheritanceTaxChart("Ann", rows, false, false, "Bob", rows, false, false,
                    Y + 3, Y + 7, rows, rows, null, (parent, year, ensureBlankRow) -> addedYears.add(year), true, null));
            // The household chart's schedules are replaced the same way, so its leftmost year also
            // becomes Y + 3.
            household.setSchedules(later, later, later, later);
            mouse(household, MouseEvent.MOUSE_CLICKED, household.plotLeft() + 2, household.getHeight() - 8);
            return null;
        });
        // Only the projection and flows charts call this adder, and both ask for a blank row; the
        // two inheritance charts report through addedYears, each at Y + 3.
        assertEquals(List.of(true, true), blankRow);
        assertEquals(List.of(Y + 3, Y + 3), addedYears);
    }

    @Test
    void theIncomeChartsTaxToggleReplacesItsChart() throws Exception {
        List<YearProjection> rows = rows();
        DetailLevel level = DetailLevel.current();
        // The level is static, so it is saved, raised to HIGH here and restored in finally,
        // leaving later tests at the level they expect.
        DetailLevel.setLevel(DetailLevel.HIGH, false);
        try {
            onEdt(() -> {
                JComponent panel = show(income(rows, null, null, null));
                ProjectionChart withTax = find(panel, ProjectionChart.class);
                button(panel, "Tax (hatched)").doClick();
                // The chart with tax leaves the card, so it no longer paints over the new one.
                assertFalse(withTax.isShowing());
                assertTrue(find(panel, ProjectionChart.class).isShowing());
                return null;
            });
        } finally {
            DetailLevel.setLevel(level, false);
        }
    }

    @Test
    void debitsAndCreditsChartFiltersAndGroupsTheFlows() throws Exception {
        List<YearProjection> rows = rows();
        DetailLevel level = DetailLevel.current();
        DetailLevel.setLevel(DetailLevel.HIGH, false);
        try {
            onEdt(() -> {
                JComponent panel = show(ResultsPanelBuilder.buildDebitCreditPanel(rows, null, null, null, new HashMap<>(), false,
                        null, null, null, null, null, null, null, null, null, null, Function.identity(), null, null, null,
                        null, new ArrayList<>()));
                DebitsCreditsChart chart = find(panel, DebitsCreditsChart.class);
                // The amounts at index 1; before filtering, the GIA column of the second array
                // must be above zero.
                double[][] all = chart.amountsAt(1);
                assertTrue(all[1][Arrays.asList(DebitsCreditsChart.LABELS).indexOf("GIA")] > 0);
                // Turning off Spending changes both the filter and the amounts. The by-source and
                // by-flow tables for the same year differ, and the by-flow one uses arrows.
                button(panel, "Spending").doClick();
                assertFalse(chart.getFilter().spending());
                assertNotEquals(Arrays.deepToString(all), Arrays.deepToString(chart.amountsAt(1)));
                String bySource = chart.tableHtml(Y + 1, ReportView.BY_SOURCE), byFlow = chart.tableHtml(Y + 1, ReportView.BY_FLOW);
                assertTrue(bySource.contains("GIA"));
                assertTrue(byFlow.contains("\u2192"));
                assertNotEquals(bySource, byFlow);
                return null;
            });
        } finally {
            DetailLevel.setLevel(level, false);
        }
    }

    @Test
    void inheritanceChartsOfOneOwnerAndOfTheHousehold() throws Exception {
        List<YearProjection> rows = rows();
        onEdt(() -> {
            // The person's form is the charts' ownership state, as the main window hands it in.
            PlanForm form = new PlanInputsPanel().slots[0];
            JComponent panel = show(ResultsPanelBuilder.buildInheritancePanel(rows, false, false, null, null, null, new HashMap<>(),
                    false, null, null, null, null, null, null, null, null, null, form, false, null, null, null, "Ann", null,
                    null, null, new ArrayList<>()));
            InheritanceChart chart = find(panel, InheritanceChart.class);
            // The value shown includes the 400,000 home, so it exceeds that; switching to
            // Inheritance Tax Due gives a smaller figure.
            double estate = chart.value();
            assertTrue(estate > 400_000, "peak " + estate);
            button(panel, "Inheritance Tax Due").doClick();
            assertTrue(chart.value() < estate);
            frame.dispose();

            InheritanceTaxChart household = show(new InheritanceTaxChart("Ann", rows, false, false, "Bob", rows, false, false,
                    Y + 3, Y + 7, rows, rows, null, null, true, form));
            double both = household.value();
            assertTrue(both > estate);
            household.setVisibleSegments(new boolean[] {true});
            assertTrue(household.value() < both);
            return null;
        });
    }

    @Test
    void allRunsChartAndPercentilePickerSelectARunAndTheLockHoldsIt() throws Exception {
        List<YearProjection> rows = rows();
        ScenarioRanking runs = runs();
        List<List<YearProjection>> shown = new ArrayList<>();
        // Starts on the median run and passes each newly selected run's rows to shown, so the test
        // can see which run the chart hands on.
        PageSlider slider = new PageSlider(runs, runs.getOrdered(50).index(), i -> { }, true, null, shown::add);
        onEdt(() -> {
            NetWorthChart all = find(show(balances(rows, false, slider, Grid.DisplayMode.ALL_RUNS)), NetWorthChart.class);
            // Drag the chart's marker from percentile 50 up to the top: the best run is selected and its rows handed on.
            int x = all.plotRight() + 33, bottom = all.plotTop() + all.plotHeight();
            mouse(all, MouseEvent.MOUSE_PRESSED, x, bottom - (int) Math.round(all.plotHeight() * 49 / 99.0));
            mouse(all, MouseEvent.MOUSE_DRAGGED, x, all.plotTop());
            mouse(all, MouseEvent.MOUSE_RELEASED, x, all.plotTop());
            assertSame(runs.getOrdered(100).years(), shown.get(shown.size() - 1));
            frame.dispose();

            ProjectionChart chart = find(show(balances(rows, false, slider, null)), ProjectionChart.class);
            PercentileSlider picker = find(frame.getContentPane(), PercentileSlider.class);
            // The picker is tied to scenario A, so the lock set on that slot below applies to it.
            picker.setScenario(PlanSlot.A);
            assertEquals(50, picker.getPercentile());
            // Fires the action bound to the up arrow for a focused picker, one percentile step,
            // without the component needing real focus.
            Runnable up = () -> picker.getActionMap().get(picker.getInputMap(JComponent.WHEN_FOCUSED)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))).actionPerformed(null);
            up.run();
            assertEquals(51, picker.getPercentile());
            // Moving to 51 swaps the chart's rows for that run's, so its last row's net worth
            // equals the run's final net worth.
            assertEquals(runs.getOrdered(51).finalNetWorth(), chart.getRows().get(rows.size() - 1).netWorth, 1e-6);
            // While the window allows locks (comparing), a locked picker stays on its run; once not, the lock no longer holds.
            boolean[] comparing = {true};
            // The supplier is read on each step, so flipping comparing[0] changes whether the lock
            // holds without activating again.
            LockManager.activate(this, () -> comparing[0], slot -> { });
            LockManager.setScenarioLocked(PlanSlot.A, true);
            up.run();
            assertEquals(51, picker.getPercentile());
            comparing[0] = false;
            up.run();
            assertEquals(52, picker.getPercentile());
            return null;
        });
    }

    @Test
    void draggingAPhaseAgeAndTypingARateChangeThePlansPhases() throws Exception {
        List<YearProjection> rows = rows();
        AgeRateSchedule phases = new AgeRateSchedule(62, 65, 90, 80);
        int[] changes = new int[1];
        onEdt(() -> {
            JComponent panel = show(income(rows, phases, () -> changes[0]++, null));
            PhaseSliderOverlay<?> overlay = find(panel, PhaseSliderOverlay.class);
            ProjectionChart chart = find(overlay, ProjectionChart.class);
            // Scans from the left edge for the first pixel where hitTestHandle reports handle 0;
            // the scan assumes that handle is on screen.
            int x = 0;
            while (overlay.hitTestHandle(x) != 0) x++;
            mouse(chart, MouseEvent.MOUSE_PRESSED, x, 100);
            mouse(chart, MouseEvent.MOUSE_DRAGGED, chart.plotLeft() + 1, 100);
            mouse(chart, MouseEvent.MOUSE_RELEASED, chart.plotLeft() + 1, 100);
            // Dragging the first handle to the plot's left edge sets the lower age to 60, the
            // person's age in the first row.
            assertEquals(60, phases.lowerAge);
            // The lower rate field shows 90 from the schedule. Entering 75 and posting its action
            // writes the value into phases.lowerPercent.
            JTextField rate = (JTextField) Arrays.stream(overlay.getComponents())
                    .filter(c -> c instanceof JTextField f && f.getText().equals("90")).findFirst().orElseThrow();
            rate.setText("75");
            rate.postActionEvent();
            assertEquals(75, phases.lowerPercent);
            // One change from the drag and one from the rate entry.
            assertEquals(2, changes[0]);
            // With no flexible income all of the target is essential, so a cut to 75% shows as an error.
            overlay.refresh();
            // The default plan has no flexible income, so the 75% cut falls on essential spending
            // and the field turns red.
            assertEquals(UiTheme.errorColor, rate.getForeground());
            // A paint of the chart draws each handle's line once.
            int[] painted = new int[2];
            // An overlay subclass counts handle paints on its own chart, to check that one paint
            // calls each handle's painter once.
            PhaseSliderOverlay<?> counted = new PhaseSliderOverlay<>(rows, new ProjectionChart(rows, ProjectionChart.Mode.INCOME,
                    Integer.MAX_VALUE, null, null), phases, () -> { }, null, null) {
                @Override void paintFirstHandle(Graphics2D g) { painted[0]++; }
                @Override void paintSecondHandle(Graphics2D g) { painted[1]++; }
            };
            // It is not in a window, so it is sized and laid out by hand to give paint real
            // bounds.
            counted.setSize(900, 400);
            counted.doLayout();
            counted.paint(new BufferedImage(900, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
            assertArrayEquals(new int[] {1, 1}, painted);
            return null;
        });
        // The plan built on the edited phases spends 75% of its target from 60.
        YearProjection first = plan(phases).build(new Accumulator(0.04), new GrowthBase(0.02)).getYearlyRows().get(0);
        // With the phase moved to 60 at 75%, the first year's target is 75% of the default plan's,
        // within 1.
        assertEquals(0.75 * rows.get(0).effectiveTargetIncome, first.effectiveTargetIncome, 1);
    }

    @Test
    void theEndYearMarkerStandsAtThePlotsRightEdgeAndDragsToAYear() throws Exception {
        List<YearProjection> rows = rows();
        List<int[]> picked = new ArrayList<>();
        onEdt(() -> {
            // As the main window hands it in: the year one past the last row's, the plan's end.
            JComponent panel = show(ResultsPanelBuilder.buildBalancesPanel(rows, null, null, null, new HashMap<>(), false,
                    List.of(new SeriesSpec("Ann", Color.BLUE, Y + 8)), picked::add, null, null, null, null, null, null, null,
                    null, Function.identity(), null, null, "Ann", null));
            ProjectionChart chart = find(panel, ProjectionChart.class);
            // The end marker is pressed at the plot's right edge, the plan's end at Y + 8, and
            // dragged to the middle. Over years Y to Y + 8 that is Y + 4, reported as a
            // one-element array.
            int middle = (chart.plotLeft() + chart.plotRight()) / 2;
            mouse(chart, MouseEvent.MOUSE_PRESSED, chart.plotRight(), 100);
            mouse(chart, MouseEvent.MOUSE_DRAGGED, middle, 100);
            mouse(chart, MouseEvent.MOUSE_RELEASED, middle, 100);
            assertArrayEquals(new int[] {Y + 4}, picked.get(0));
            return null;
        });
    }

    @Test
    void waterfallOfAYearsFlowsAndTheGrowthAndInflationChart() throws Exception {
        List<YearProjection> rows = rows();
        onEdt(() -> {
            WaterfallPanel flows = show(new WaterfallPanel());
            // Preferred height with no report, for comparison once a year's flows add bars.
            int empty = flows.getPreferredSize().height;
            // The second year's summary against the first, with no category hidden and every
            // display option on.
            flows.setReport(YearSummary.summarise(rows.get(1), rows.get(0), PlanCashflows.buildCategories(rows.get(1)),
                    category -> false, DisplayOptions.ALL));
            assertTrue(flows.getPreferredSize().height > empty);
            frame.dispose();

            GrowthChart growth = show(new GrowthChart());
            // Eight years from Y at the same 4% growth and 2% inflation as the plan.
            GrowthSeries g = ReturnFactory.simulateGrowth(Y, 8, new Accumulator(0.04), new GrowthBase(0.02));
            // As the main window's dialog fills it: yearly rates in percent, then the compounded ones.
            growth.setRates(g.years(), null, percent(g.primaryRate()), percent(g.variableRate()), g.excessRate(), g.primaryCumul(),
                    g.variableCumul(), g.excessCumul());
            // Hovering mid-chart fills tipText; in the default adjusted view it names both growth
            // and inflation, with compounded figures.
            mouse(growth, MouseEvent.MOUSE_MOVED, 450, 100);
            String compounded = growth.tipText;
            assertTrue(compounded.contains("Growth") && compounded.contains("Inflation"), compounded);
            // Hiding series 1 drops inflation from the tip, and setAdjusted(false) switches to the
            // yearly rate, 4.0% growth, which the compounded tip never showed.
            growth.setSeriesVisible(1, false);
            growth.setAdjusted(false);
            mouse(growth, MouseEvent.MOUSE_MOVED, 450, 100);
            assertFalse(growth.tipText.contains("Inflation"));
            assertTrue(growth.tipText.contains("Growth</font> 4.0%") && !compounded.contains("4.0%"), growth.tipText);
            return null;
        });
    }
}
