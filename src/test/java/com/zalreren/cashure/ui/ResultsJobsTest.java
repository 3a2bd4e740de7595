/*
 * Launches the whole application once against a temporary folder holding one saved plan, waits for
 * its result, then works the result tabs, year details, compare mode and dialogs as a user would.
 * openWindow writes Plan.csr and points cashure.scenarioFolder at that folder. It also records the
 * stored closed flag and A's last scenario so close can put them back. All tests share one
 * MainFrame, so each returns the view it changed or discards scenario B before ending. The @Order
 * values run tests that change the growth scenario last. The static helpers walk the component
 * tree and poll for dialogs and results from the test thread; other UI tests reuse them.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import com.zalreren.cashure.Cashflow;
import com.zalreren.cashure.DisplayOptions;
import com.zalreren.cashure.MarketReturns;
import com.zalreren.cashure.PlanCashflows;
import com.zalreren.cashure.RankingTriple;
import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.YearSeries;
import com.zalreren.cashure.YearSummary;
import com.zalreren.cashure.plan.ProjectionMethod;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The result panels of a computed plan in the main window: a plan with no savings that runs short once salary stops. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResultsJobsTest {

    @TempDir static Path folder;
    static MainFrame frame;
    /**
     * closed and last hold the stored closed flag and slot A's last scenario as they were before
     * this class; close restores both.
     */
    static boolean closed;
    static String last;

    /**
     * Polls up to 600 times, 50 ms apart (about 30 seconds), for the slot's result to be set.
     */
    static void awaitResult(PlanSlot slot) throws Exception {
        for (int i = 0; i < 600; i++) {
            RankingTriple result = onEdt(() -> ScenarioResults.of(slot).result);
            // The empty onEdt runs after every event-thread task already queued, so panels updated
            // from the new result have been updated by the time this returns.
            if (result != null) { onEdt(() -> null); return; }
            Thread.sleep(50);
        }
        throw new AssertionError("no results");
    }

    @BeforeAll
    static void openWindow() throws Exception {
        // One person, Alex, in slot A: salary 40,000 until the retirement date, a 300,000 home,
        // and the Monte Carlo growth scenario. The second person entry is null.
        Files.writeString(folder.resolve("Plan.csr"), """
                {"file": "Retirement Planner plan", "formatVersion": 4,
                 "household": {"growthScenario": "Monte Carlo (normal distribution)"},
                 "scenarioA": {"label": "Plan", "people": [{"firstName": "Alex", "dob": "1975-06-01",
                   "retirementDate": "2037-06-01", "retirementYears": "30", "targetIncome": "20,000", "mainResidenceValue": "300,000", "salary": "40,000"}, null]}}""");
        // Set before the app is launched, so it loads scenarios from the temporary folder.
        System.setProperty("cashure.scenarioFolder", folder.toString());
        closed = ScenarioStorage.areAllScenariosClosed();
        last = ScenarioStorage.getLastScenario(PlanSlot.A);
        // Scenarios are marked open and "Plan" is recorded as A's last one, so launchApp opens the
        // file just written.
        ScenarioStorage.setAllScenariosClosed(false);
        ScenarioStorage.setLastScenario(PlanSlot.A, "Plan");
        ThemeManager.init();
        // Clears any result left from an earlier class, so awaitResult waits for the result of
        // this launch.
        ScenarioResults.of(PlanSlot.A).clear();
        MainFrame.launchApp();
        frame = ScenarioJobsTest.shown();
        awaitResult(PlanSlot.A);
    }

    @AfterAll
    static void close() throws Exception {
        onEdt(() -> { frame.dispose(); return null; });
        ScenarioStorage.setAllScenariosClosed(closed);
        ScenarioStorage.setLastScenario(PlanSlot.A, last);
    }

    /**
     * Depth-first, root first: collects root itself and every descendant of the given type. get(0)
     * is therefore the first such component in container order.
     */
    static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container k) for (Component ch : k.getComponents()) out.addAll(all(ch, type));
        return out;
    }

    /** Shows the tab titled {@code title} in the mode of the bar's {@code tile} (0 chart, 1 table, 2 all runs). */
    static Component show(String title, int tile) throws Exception {
        onEdt(() -> {
            JTabbedPane tabs = all(frame.getContentPane(), JTabbedPane.class).get(0);
            // Titles are trimmed before comparing; if none matches, the selection is left as it
            // was.
            for (int i = 0; i < tabs.getTabCount(); i++) if (tabs.getTitleAt(i).trim().equals(title)) tabs.setSelectedIndex(i);
            // tile picks among the buttons of the first ViewModeBar in the window, in tree order.
            all(all(frame.getContentPane(), ViewModeBar.class).get(0), javax.swing.AbstractButton.class).get(tile).doClick();
            return null;
        });
        // Returns the page now selected, read in a separate event-thread task.
        return onEdt(() -> all(frame.getContentPane(), JTabbedPane.class).get(0).getSelectedComponent());
    }

    static <T extends Component> T one(Component root, Class<T> type) {
        // Hidden cards of the same type are skipped by keeping only showing components; the
        // failure message is the type's simple name.
        List<T> found = all(root, type).stream().filter(Component::isShowing).toList();
        assertFalse(found.isEmpty(), type.getSimpleName());
        return found.get(0);
    }

    @Test
    void resultTabsShowChartTableAndAllRuns() throws Exception {
        JTabbedPane tabs = onEdt(() -> all(frame.getContentPane(), JTabbedPane.class).get(0));
        // The main window's first tabbed pane carries exactly these five tabs, in this order.
        assertEquals(List.of("Overview", "Income", "Balances", "Debits & Credits", "Inheritance"), onEdt(() ->
                IntStream.range(0, tabs.getTabCount()).mapToObj(i -> tabs.getTitleAt(i).trim()).toList()));
        Component page = show("Debits & Credits", 0);
        onEdt(() -> one(page, DebitsCreditsChart.class));
        Component balances = show("Balances", 1);
        JTable table = onEdt(() -> one(balances, JTable.class));
        // Balances in table mode starts with Year, Age and Net Worth, and has one row per
        // projected year: 41 for this plan.
        assertEquals(List.of("Year", "Age", "Net Worth"), onEdt(() -> IntStream.range(0, 3).mapToObj(table::getColumnName).toList()));
        assertEquals(41, table.getRowCount());
        Component runs = show("Balances", 2);
        onEdt(() -> one(runs, NetWorthChart.class));
        Component income = show("Income", 0);
        onEdt(() -> one(income, ProjectionChart.class));
        show("Balances", 0);
    }

    /** Waits for a showing dialog holding a {@code type}. */
    static <T extends Component> T awaitDialog(Class<T> type) throws Exception {
        // 200 tries 50 ms apart (about 10 seconds). Each try scans every showing JDialog on the
        // event thread and returns the first component of the type in the first dialog that holds
        // one.
        for (int i = 0; i < 200; i++) {
            T found = onEdt(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w instanceof javax.swing.JDialog d && d.isShowing() && !all(d, type).isEmpty()) return all(d, type).get(0);
                return null;
            });
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    void aTableExportsItsRowsToCsv() throws Exception {
        Component page = show("Income", 1);
        JTable table = onEdt(() -> one(page, JTable.class));
        javax.swing.JButton export = onEdt(() -> all(page, javax.swing.JButton.class).stream()
                .filter(b -> "Export CSV".equals(b.getText())).findFirst().orElseThrow());
        // Clicked from a later event-thread task, so this thread can wait for the file chooser the
        // button opens.
        SwingUtilities.invokeLater(export::doClick);
        javax.swing.JFileChooser chooser = awaitDialog(javax.swing.JFileChooser.class);
        Path file = folder.resolve("income.csv");
        onEdt(() -> { chooser.setSelectedFile(file.toFile()); chooser.approveSelection(); return null; });
        // The export ends with a message dialog, closed here by disposing its window.
        javax.swing.JOptionPane done = awaitDialog(javax.swing.JOptionPane.class);
        onEdt(() -> { SwingUtilities.getWindowAncestor(done).dispose(); return null; });

        String[] lines = Files.readString(file).substring(1).split("(?<=\")\r\n");
        assertEquals(table.getRowCount() + 1, lines.length);
        for (int r = -1; r < table.getRowCount(); r++) {
            // Each line's outer quotes are stripped and its cells are split on the
            // quote-comma-quote between them.
            String[] cells = lines[r + 1].substring(1, lines[r + 1].length() - 1).split("\",\"");
            for (int c = 0; c < table.getColumnCount(); c++) {
                // Copies for the lambda, which needs effectively final values.
                int row = r, col = c;
                assertEquals(onEdt(() -> row < 0 ? table.getColumnName(col) : String.valueOf(table.getValueAt(row, col))), cells[c]);
            }
        }
        show("Income", 0);
    }

    @Test
    void aClickedYearShowsItsDetailsSteppedByArrowKeys() throws Exception {
        Component page = show("Debits & Credits", 1);
        JTable table = onEdt(() -> one(page, JTable.class));
        // Selecting row 3 makes that row's year DragLock's selected year, and DragLock's panel
        // then shows a WaterfallChart.
        onEdt(() -> { table.setRowSelectionInterval(3, 3); return null; });
        int year = onEdt(() -> Integer.parseInt(String.valueOf(table.getValueAt(3, 0))));
        assertEquals(year, (int) onEdt(DragLock::getSelectedYear));
        onEdt(() -> one(DragLock.getPanel(), DragLock.WaterfallChart.class));
        // A right-arrow key pressed on the table moves the selected year on by one.
        onEdt(() -> { table.dispatchEvent(new java.awt.event.KeyEvent(table, java.awt.event.KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_RIGHT, java.awt.event.KeyEvent.CHAR_UNDEFINED)); return null; });
        assertEquals(year + 1, (int) onEdt(DragLock::getSelectedYear));
        JComponent details = DragLock.getPanel();
        choose(details, DragLock.ChartStyle.FLOW.description);
        onEdt(() -> one(details, WaterfallPanel.class));
        choose(details, DragLock.ViewMode.DETAILS.description);
        // Each ReportView group is expected to give the details label a different text: three
        // groups, three distinct texts.
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (ReportView group : ReportView.values()) {
            choose(details, group.description);
            // createLabel is called only to learn the class of label to look for.
            texts.add(onEdt(() -> one(details, TabularFigures.createLabel("", null, null).getClass()).getText()));
        }
        assertEquals(3, texts.size());
        // Back to the waterfall style and the chart mode, so later tests start from the default
        // view.
        choose(details, DragLock.ChartStyle.WATERFALL.description);
        show("Debits & Credits", 0);
    }

    @Test
    void aWorkingYearsFlowCountsItsSalaryOnce() throws Exception {
        ProjectionChart chart = onEdt(() -> one(show("Income", 0), ProjectionChart.class));
        // Row 1 is summarised with row 0 as its prior year. pay is that year's salary entry from
        // the plan.
        YearProjection prior = onEdt(() -> chart.getRows().get(0)), row = onEdt(() -> chart.getRows().get(1));
        Cashflow pay = row.plan.getEntries().stream().filter(t -> t.kind == Cashflow.FlowType.SALARY).findFirst().orElseThrow();
        // The year details' flow, as DragLock builds it: the salary in at its gross, its tax and NI to HMRC.
        YearSummary.Holding salary = YearSummary.summarise(row, prior, PlanCashflows.buildCategories(row), c -> false, DisplayOptions.ALL)
                .holdings.stream().filter(h -> h.name.equals("Salary")).findFirst().orElseThrow();
        // A tolerance of 1 covers rounding: the Salary holding totals the gross pay, and its TAX
        // part is gross minus net.
        assertEquals(pay.gross, salary.total(), 1);
        assertEquals(pay.gross - pay.net, salary.totalOf(YearSummary.Category.TAX), 1);
        // The salary is spent, so the Income chart moves none of it.
        assertFalse(onEdt(() -> chart.label(row.year)).contains("Moved"));
    }

    @Test
    void aClickedChartYearShowsItsDetails() throws Exception {
        JComponent details = DragLock.getPanel();
        for (String tab : new String[] {"Income", "Debits & Credits"}) {
            JComponent chart = onEdt(() -> all(show(tab, 0), JComponent.class).stream()
                    .filter(c -> c instanceof ChartLayer && c.isShowing()).findFirst().orElseThrow());
            // Clicks just right of the widest axis label, at mid-height. The details must then
            // show pound figures rather than the "Click this year's bar" prompt.
            onEdt(() -> { chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_CLICKED, 0, 0, ChartUtils.maxLabelWidth + 1,
                    chart.getHeight() / 2, 1, false, MouseEvent.BUTTON1)); return null; });
            choose(details, DragLock.ViewMode.DETAILS.description);
            String text = onEdt(() -> one(details, TabularFigures.createLabel("", null, null).getClass()).getText());
            assertTrue(text.contains("\u00a3") && !text.contains("Click this year's bar"), text);
            choose(details, DragLock.ChartStyle.WATERFALL.description);
        }
        show("Balances", 0);
    }

    /**
     * Joins the text of every showing label under root, one per line. A caption label followed by
     * its value label therefore reads as "Success rate\n0%".
     */
    static String texts(Component root) {
        StringBuilder b = new StringBuilder();
        for (javax.swing.JLabel l : all(root, javax.swing.JLabel.class)) if (l.isShowing()) b.append(l.getText()).append('\n');
        return b.toString();
    }

    @Test
    void theOverviewRatesThePlanAndOffersWhatIfs() throws Exception {
        Component page = show("Overview", 0);
        String insights = "";
        // The insights can appear after the stats, so this polls up to 200 times for the what-if
        // sentence before reading them.
        for (int i = 0; i < 200 && !insights.contains("Cutting your"); i++) {
            Thread.sleep(50);
            insights = onEdt(() -> texts(one(page, InsightsPanel2.class)));
        }
        String stats = onEdt(() -> texts(one(page, PlanStatsPanel.class)) + texts(one(page, PensionStatusPanel.class)) + texts(one(frame.getContentPane(), PersonSummaryPanel.class)));
        // MetricTile is matched by simple class name; the stats panel must hold seven of them.
        int tiles = onEdt(() -> all(one(page, PlanStatsPanel.class), JComponent.class).stream().filter(c -> c.getClass().getSimpleName().equals("MetricTile")).toList().size());
        assertEquals(7, tiles);
        // This plan runs short in every run, so the success rate shows 0%.
        assertTrue(stats.contains("Your plan runs short") && stats.contains("Success rate\n0%"), stats);
        assertTrue(insights.contains("Cutting your target income alone wouldn't be enough"), insights);
    }

    @Test
    @Order(Order.DEFAULT + 1)
    void comparingStacksBothScenariosAndMarksTheirDifferences() throws Exception {
        // startCompare adds scenario B. Once B has a result, the compare panel has five tabs, and
        // the selected one holds two components.
        onEdt(() -> { frame.plan().startCompare(); return null; });
        awaitResult(PlanSlot.B);
        CompareTabsPanel compare = onEdt(() -> one(frame.getContentPane(), CompareTabsPanel.class));
        assertEquals(5, (int) onEdt(() -> compare.tabs.getTabCount()));
        assertEquals(2, (int) onEdt(() -> ((Container) compare.tabs.getSelectedComponent()).getComponentCount()));
        // B's first person gets a different salary and a recompute is triggered. The empty onEdt
        // lets the queued updates run before the diff dots are read.
        onEdt(() -> { frame.plan().slotsB[0].salary.setText("50,000"); frame.plan().triggerRecompute(); return null; });
        onEdt(() -> null);
        // A's salary field now differs from B's and shows a dot; target income is unchanged and
        // shows none.
        assertTrue(onEdt(() -> DiffHighlighter.isDiffDotShowing(frame.plan().slots[0].salary)));
        assertFalse(onEdt(() -> DiffHighlighter.isDiffDotShowing(frame.plan().slots[0].targetIncome)));
        // Every compare test discards B, so the next one starts with A alone.
        onEdt(() -> { frame.plan().discardScenarioB(); return null; });
    }

    @Test
    @Order(Order.DEFAULT + 1)
    void keepingBPromotesItsValuesToAAndEndsTheComparison() throws Exception {
        onEdt(() -> { frame.plan().startCompare(); return null; });
        awaitResult(PlanSlot.B);
        onEdt(() -> { frame.plan().slotsB[0].targetIncome.setText("21,000"); return null; });
        // Waits for both scenarios to go idle after B's edit before taking A's result. Any change
        // seen after Keep is then one that Keep caused.
        for (int i = 0; i < 600 && onEdt(() -> frame.scenarioAState().busy || frame.scenarioBState().busy); i++) Thread.sleep(50);
        RankingTriple old = onEdt(() -> ScenarioResults.of(PlanSlot.A).result);
        // Clicks Keep in B's ScenarioPanel. A then takes B's 21,000 target income, the title loses
        // " vs ", A recomputes to a new result, and the compare panel is removed.
        onEdt(() -> { all(all(frame.getContentPane(), ScenarioPanel.class).stream().filter(p -> p.getSlot() == PlanSlot.B).findFirst().orElseThrow(),
                javax.swing.JButton.class).stream().filter(b -> "Keep".equals(b.getText())).findFirst().orElseThrow().doClick(); return null; });
        assertEquals("21,000", onEdt(() -> frame.plan().slots[0].targetIncome.getText()));
        assertFalse(onEdt(frame::getTitle).contains(" vs "));
        for (int i = 0; i < 600 && onEdt(() -> ScenarioResults.of(PlanSlot.A).result) == old; i++) Thread.sleep(50);
        assertNotSame(old, onEdt(() -> ScenarioResults.of(PlanSlot.A).result));
        assertTrue(onEdt(() -> all(frame.getContentPane(), CompareTabsPanel.class).isEmpty()));
    }

    /** A's percentile picker: the upper one while comparing. */
    static PercentileSlider pickerOfA() throws Exception {
        // While comparing, A's picker is the topmost showing slider on screen.
        return onEdt(() -> all(frame.getContentPane(), PercentileSlider.class).stream().filter(Component::isShowing)
                .min(java.util.Comparator.comparingInt(p -> p.getLocationOnScreen().y)).orElseThrow());
    }

    @Test
    @Order(Order.DEFAULT + 1)
    void aLockedPercentileKeepsItsRunAcrossRecomputes() throws Exception {
        onEdt(() -> { frame.plan().startCompare(); return null; });
        awaitResult(PlanSlot.B);
        show("Balances", 0);
        PercentileSlider picker = pickerOfA();
        int start = onEdt(picker::getPercentile);
        // Ten "percentile.down" actions lower the percentile by exactly 10; the run shown at that
        // percentile is read after a 600 ms pause.
        onEdt(() -> { for (int i = 0; i < 10; i++) picker.getActionMap().get("percentile.down").actionPerformed(null); return null; });
        Thread.sleep(600);
        int run = onEdt(picker::getValueAtPercentile);
        assertEquals(start - 10, (int) onEdt(picker::getPercentile));
        // A click on the lock icon locks A.
        onEdt(() -> {
            // The pointer is moved along y = 1, one pixel at a time, until the picker's tooltip
            // offers "Lock this scenario", and then pressed there. The loop ends once A is locked
            // or the width runs out.
            for (int x = 0; x < picker.getWidth() && !LockManager.isScenarioLocked(PlanSlot.A); x++) {
                picker.dispatchEvent(new MouseEvent(picker, MouseEvent.MOUSE_MOVED, 0, 0, x, 1, 0, false));
                if (String.valueOf(picker.getToolTipText()).contains("Lock this scenario"))
                    picker.dispatchEvent(new MouseEvent(picker, MouseEvent.MOUSE_PRESSED, 0, 0, x, 1, 1, false, MouseEvent.BUTTON1));
            }
            return null;
        });
        assertTrue(LockManager.isEffectivelyLocked(PlanSlot.A));
        // An expense added in B recomputes B, and a recompute of the plan A too: each rebuilds A's results on the run A picked.
        for (Runnable edit : new Runnable[] {() -> frame.plan().slotsB[0].oneOffExpenseModel.addRow("Car", 9_000, 2030), frame.plan()::triggerRecompute}) {
            RankingTriple old = onEdt(() -> ScenarioResults.of(PlanSlot.B).result);
            onEdt(() -> { edit.run(); return null; });
            // First wait for B's result to change, then for both scenarios to go idle, so A's
            // picker is read after A's rebuild.
            for (int i = 0; i < 600 && onEdt(() -> ScenarioResults.of(PlanSlot.B).result) == old; i++) Thread.sleep(50);
            for (int i = 0; i < 600 && onEdt(() -> frame.scenarioAState().busy || frame.scenarioBState().busy); i++) Thread.sleep(50);
            // A keeps the run and the percentile (start minus 10) it had when it was locked.
            assertEquals(run, (int) onEdt(() -> pickerOfA().getValueAtPercentile()));
            assertEquals(start - 10, (int) onEdt(() -> pickerOfA().getPercentile()));
        }
        onEdt(() -> { frame.plan().discardScenarioB(); return null; });
    }

    /** Presses the showing button of the main window that reads {@code text}. */
    static Void press(String text) {
        // Matches the exact text on a showing button only; the failure names the missing text.
        // Returns Void so it can end a Callable passed to onEdt.
        all(frame.getContentPane(), javax.swing.AbstractButton.class).stream().filter(b -> b.isShowing() && text.equals(b.getText()))
                .findFirst().orElseThrow(() -> new AssertionError(text)).doClick();
        return null;
    }

    @Test
    @Order(Order.DEFAULT + 1)
    void theSummarysEditButtonOpensTheDrawerAtItsScenariosPerson() throws Exception {
        // The drawer is the component at EAST in the content pane's BorderLayout.
        Component drawer = onEdt(() -> ((java.awt.BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(java.awt.BorderLayout.EAST));
        onEdt(() -> press("Edit Alex"));
        assertEquals("Alex", onEdt(() -> one(drawer, JTabbedPane.class).getTitleAt(0)));
        onEdt(() -> { frame.plan().startCompare(); return null; });
        awaitResult(PlanSlot.B);
        // While comparing, the edit buttons and the drawer's tab titles carry an "A: " or "B: "
        // prefix.
        onEdt(() -> press("A: Edit Alex"));
        assertEquals("A: Alex", onEdt(() -> one(drawer, JTabbedPane.class).getTitleAt(0)));
        onEdt(() -> press("B: Edit Alex"));
        assertEquals("B: Alex", onEdt(() -> one(drawer, JTabbedPane.class).getTitleAt(0)));
        // The drawer also shows B's scenario as "B: Plan B".
        assertTrue(onEdt(() -> all(drawer, javax.swing.JLabel.class).stream().anyMatch(l -> l.isShowing() && "B: Plan B".equals(l.getText()))));
        onEdt(() -> { frame.plan().discardScenarioB(); return null; });
    }

    /** The Net Worth of a later year in the Balances table, in whole pounds. */
    static long laterNetWorth() throws Exception {
        // Row 20, column 2 (Net Worth). Every non-digit is removed before parsing, so "£1,234"
        // becomes 1234.
        JTable table = onEdt(() -> one(show("Balances", 1), JTable.class));
        return Long.parseLong(onEdt(() -> String.valueOf(table.getValueAt(20, 2))).replaceAll("[^0-9]", ""));
    }

    @Test
    @Order(Order.DEFAULT + 2)
    void todaysMoneyShowsRealFiguresAcrossARecompute() throws Exception {
        long nominal = laterNetWorth();
        onEdt(() -> press("Today's Money"));
        long real = laterNetWorth();
        // In today's money a later year's figure is below its nominal value.
        assertTrue(real < nominal, real + " vs " + nominal);
        RankingTriple old = onEdt(() -> ScenarioResults.of(PlanSlot.A).result);
        onEdt(() -> { frame.plan().triggerRecompute(); return null; });
        for (int i = 0; i < 600 && onEdt(() -> ScenarioResults.of(PlanSlot.A).result) == old; i++) Thread.sleep(50);
        // A recompute keeps showing real figures. setTodaysMoney(false) brings back exactly the
        // nominal figure read first.
        assertEquals(real, laterNetWorth());
        onEdt(() -> { frame.setTodaysMoney(false); return null; });
        assertEquals(nominal, laterNetWorth());
        show("Balances", 0);
    }

    @Test
    @Order(Order.DEFAULT + 3)
    void theBacktestPanelChoosesAHistoryPeriod() throws Exception {
        YearSeries series = MarketReturns.ftseAllShare;
        // With FTSE_PERIOD selected, the "..." button opens a dialog holding a HistoryPanel.
        onEdt(() -> { frame.plan().growthScenario.setSelectedIndex(ProjectionMethod.FTSE_PERIOD.ordinal()); return null; });
        onEdt(() -> press("..."));
        HistoryPanel history = awaitDialog(HistoryPanel.class);
        int before = onEdt(() -> frame.plan().getPeriodStartYear(series));
        JComponent canvas = onEdt(() -> all(history, JComponent.class).stream().filter(c -> c.getClass().getSimpleName().equals("ChartCanvas")).findFirst().orElseThrow());
        ScenarioResults results = ScenarioResults.of(PlanSlot.A);
        RankingTriple old = onEdt(() -> results.result);
        // A press and release a fifth of the way across the chart canvas moves the period's start
        // year. The new year is no earlier than the series' first year, and A recomputes to a new
        // result.
        onEdt(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, canvas.getWidth() / 5, 20, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        int after = onEdt(() -> frame.plan().getPeriodStartYear(series));
        assertNotEquals(before, after);
        assertTrue(after >= series.getFirstYear());
        for (int i = 0; i < 600 && onEdt(() -> results.result) == old; i++) Thread.sleep(50);
        assertNotSame(old, onEdt(() -> results.result));
        onEdt(() -> { SwingUtilities.getWindowAncestor(history).dispose(); return null; });
    }

    @Test
    @Order(Order.DEFAULT + 4)
    void theGrowthDialogsChartFollowsARateTypedIntoTheDialog() throws Exception {
        onEdt(() -> {
            // A specific growth rate of 4 is selected before the dialog opens; press returns Void
            // so it can end this Callable.
            frame.plan().growthScenario.setSelectedIndex(ProjectionMethod.SPECIFIC.ordinal());
            frame.plan().customGrowthRate.setText("4");
            return press("...");
        });
        GrowthChart chart = awaitDialog(GrowthChart.class);
        // Each call switches the chart to unadjusted figures, hovers at mid-width, and returns the
        // tooltip. It must run on the event thread.
        java.util.concurrent.Callable<String> yearly = () -> {
            chart.setAdjusted(false);
            chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0, chart.getWidth() / 2, 100, 0, false));
            return chart.tipText;
        };
        assertTrue(onEdt(yearly).contains("Growth</font> 4.0%"), onEdt(yearly));
        // Typed into the dialog's growth field and committed, as Enter commits it.
        onEdt(() -> { frame.plan().customGrowthRate.setText("6"); frame.plan().triggerRecompute(); return null; });
        // Lets the queued updates reach the dialog's chart before the tooltip is read again.
        onEdt(() -> null);
        assertTrue(onEdt(yearly).contains("Growth</font> 6.0%"), onEdt(yearly));
        onEdt(() -> { SwingUtilities.getWindowAncestor(chart).dispose(); return null; });
    }

    /** Clicks the segment of a showing toggle group below {@code root} whose tip is {@code tip}. */
    /** Picks the toggle once the details panel has laid it out: a pick re-lays the panel later on the event thread. */
    static void choose(Component root, String tip) throws Exception {
        for (int i = 0; ; i++) {
            try {
                onEdt(() -> pick(root, tip));
                return;
            } catch (Exception | AssertionError e) {
                // Up to 41 tries, 50 ms apart, with the last failure rethrown.
                if (i == 40) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * Scans each showing ToggleGroup along y = 4, one pixel at a time, for the segment whose
     * tooltip equals tip, then presses and releases there. If no group has it, the AssertionError
     * is thrown, and choose retries on that error.
     */
    static Void pick(Component root, String tip) {
        for (ToggleGroup group : all(root, ToggleGroup.class)) {
            for (int x = 0; group.isShowing() && x < group.getWidth(); x++) {
                if (!tip.equals(group.getToolTipText(new MouseEvent(group, MouseEvent.MOUSE_MOVED, 0, 0, x, 4, 0, false)))) continue;
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                    group.dispatchEvent(new MouseEvent(group, id, 0, 0, x, 4, 1, false, MouseEvent.BUTTON1));
                return null;
            }
        }
        throw new AssertionError(tip);
    }
}
