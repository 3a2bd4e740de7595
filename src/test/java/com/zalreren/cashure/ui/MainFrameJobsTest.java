/*
 * Starts the whole application against a plan file each test writes into a temporary folder, then
 * drives edits on the event thread and checks the recomputed results. open saves the stored
 * scenario preferences and the folder property, then points them at the temporary plan and
 * launches. restorePreferences puts them back after each test, so open must run before anything
 * changes them. Results are polled from scenario A's shared slot: awaitResult waits for a
 * RankingTriple object other than the one captured before an edit. Each test stops the current
 * autosaver and disposes the frame on the event thread before it returns.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.ChartJobsTest.find;
import static com.zalreren.cashure.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.RankingTriple;
import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.YearProjection;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window, started behind the licence check, recomputes a restored plan after an edit (a spending phase typed on a chart too), shows a plan that lasts and a couple's household inheritance chart. */
class MainFrameJobsTest {

    /**
     * Holds the Plan.csr each test writes; open points the scenario folder property at it.
     */
    @TempDir Path folder;
    /**
     * Values captured by open before it overwrites them, so restorePreferences can put back
     * exactly what was there, including an absent property.
     */
    private String savedFolder, last;
    private boolean closed;

    /** Waits for scenario A's calculation to hand over results other than {@code previous}. */
    private static RankingTriple awaitResult(RankingTriple previous) throws Exception {
        // Up to 600 polls 50 ms apart, about 30 seconds, before the test fails with "no results".
        for (int i = 0; i < 600; i++) {
            RankingTriple result = onEdt(() -> ScenarioResults.of(PlanSlot.A).result);
            // The check is by identity, so a recompute counts even if its content equals the
            // previous one; a null slot means no calculation has finished since the clear in open.
            if (result != null && result != previous) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("no results");
    }

    /** The texts of every label in {@code c}. */
    private static String labels(Container c) {
        StringBuilder texts = new StringBuilder();
        for (Component child : c.getComponents()) {
            // A JLabel is also a Container, so both branches can run for one child: its text is
            // added, then its own children are searched depth-first.
            if (child instanceof JLabel label) texts.append(label.getText()).append('\n');
            if (child instanceof Container inner) texts.append(labels(inner));
        }
        return texts.toString();
    }

    /** "Both" on the person toggles: the couple's results show together. */
    private static void showBoth(MainFrame frame) {
        ToggleGroup people = find(frame.plan().personToggleRow, ToggleGroup.class);
        // Fires the group's actions in order with a null event: right twice, then toggle, which
        // lands on Both.
        for (String key : new String[] {"seg.right", "seg.right", "seg.toggle"}) people.getActionMap().get(key).actionPerformed(null);
    }

    /** Starts the window behind the licence check on the folder's plan, as the program does after the check. */
    private MainFrame open() throws Exception {
        // Saved before any of the changes below so restorePreferences can restore them.
        savedFolder = System.getProperty("cashure.scenarioFolder");
        closed = ScenarioStorage.areAllScenariosClosed();
        last = ScenarioStorage.getLastScenario(PlanSlot.A);
        System.setProperty("cashure.scenarioFolder", folder.toString());
        ScenarioStorage.setAllScenariosClosed(false);
        ScenarioStorage.setLastScenario(PlanSlot.A, "Plan");
        ThemeManager.init();
        // The result slot is shared across launches, so it is emptied here; otherwise
        // awaitResult(null) could return a previous test's result.
        ScenarioResults.of(PlanSlot.A).clear();
        MainFrame.launchApp();
        return ScenarioJobsTest.shown();
    }

    @AfterEach
    void restorePreferences() {
        ScenarioStorage.setAllScenariosClosed(closed);
        ScenarioStorage.setLastScenario(PlanSlot.A, last);
        // System.setProperty rejects a null value, so a property that was absent beforehand is
        // cleared instead.
        if (savedFolder == null) System.clearProperty("cashure.scenarioFolder"); else System.setProperty("cashure.scenarioFolder", savedFolder);
    }

    @Test
    void anEditedHomeValueRecomputesTheRestoredPlan() throws Exception {
        // Alex retires in 2037 for 30 years and owns a 300,000 home; Sam has a salary; only the
        // first person's results are shown.
        Files.writeString(folder.resolve("Plan.csr"), """
            {"file": "Retirement Planner plan", "formatVersion": 4,
             "household": {"growthScenario": "Average flat growth (6% growth, 3% inflation)"},
             "scenarioA": {"label": "Plan", "people": [{"firstName": "Alex", "dob": "1975-06-01",
               "retirementDate": "2037-06-01", "retirementYears": "30", "targetIncome": "20,000", "mainResidenceValue": "300,000"},
              {"firstName": "Sam", "dob": "1978-03-01", "retirementDate": "2040-03-01", "retirementYears": "30",
               "targetIncome": "15,000", "salary": "30,000"}]},
             "view": {"showingResultsFor": [true, false]}}""");
        MainFrame frame = open();
        assertEquals("Cashure - Plan", onEdt(frame::getTitle));
        List<YearProjection> before = awaitResult(null).baseline().get(0).years();
        // The rows run from this year to the end of the plan.
        assertEquals(2037 + 30 - 1, before.get(before.size() - 1).year);
        // The headline strip reads the plan's end, not its first year.
        String shown = onEdt(() -> labels(frame.getContentPane()));
        assertTrue(shown.contains("net worth at age " + before.get(before.size() - 1).age), shown);

        // Captured before the edit so the next wait returns only the result of the recompute the
        // edit asks for.
        RankingTriple first = onEdt(() -> ScenarioResults.of(PlanSlot.A).result);
        onEdt(() -> {
            // The text change and the recompute request run in one event-thread task, with the
            // recompute asked for explicitly after the text is set.
            frame.plan().slots[0].mainResidenceValue.setText("400,000");
            frame.plan().triggerRecompute();
            return null;
        });
        RankingTriple second = awaitResult(first);
        List<YearProjection> after = second.baseline().get(0).years();
        assertNotSame(before, after);
        // Raising the home from 300,000 to 400,000 should lift the first year's net worth by
        // exactly 100,000, within a tolerance of 1.
        assertEquals(before.get(0).netWorth + 100_000, after.get(0).netWorth, 1);

        // "Both" on the person toggles: the couple's results show, with the household's inheritance tab.
        onEdt(() -> {
            showBoth(frame);
            JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class);
            // With Both selected, the last tab holds the household's InheritanceTaxChart.
            assertNotNull(find(tabs.getComponentAt(tabs.getTabCount() - 1), InheritanceTaxChart.class));
            frame.plan().slots[0].mainResidenceValue.setText("500,000");
            frame.plan().triggerRecompute();
            return null;
        });
        // The household's net worth follows the dearer home.
        RankingTriple third = awaitResult(second);
        // The second edit, 400,000 to 500,000, should again add 100,000 to the first combined
        // year.
        assertEquals(second.combined().get(0).years().get(0).netWorth + 100_000, third.combined().get(0).years().get(0).netWorth, 1);
        // Alex's plan ends first: Sam's own plan inherits Alex's home the next year, so the household keeps it.
        List<YearProjection> alex = third.baseline().get(0).years(), sam = onEdt(() -> frame.scenarioAState().view.rightRows.get());
        YearProjection alexLast = alex.get(alex.size() - 1);
        // With Alex's last row in 2066, the heir row is Sam's for 2067; orElseThrow fails the test
        // if Sam's rows have no such year.
        YearProjection heir = sam.stream().filter(row -> row.year == alexLast.year + 1).findFirst().orElseThrow();
        // The home must be at least its 500,000 value in Alex's last year, and Sam's inheritance
        // the next year must cover it; the failure message prints that total.
        assertTrue(alexLast.propertyBalance >= 500_000 && heir.inheritanceTotal >= alexLast.propertyBalance, heir.inheritanceTotal + "");
        onEdt(() -> { ScenarioAutosaver.getCurrent().stop(); frame.dispose(); return null; });
    }

    @Test
    void aCoupleWhoseMoneyLastsInEveryRunShowsTheirResults() throws Exception {
        // Each person has 400,000 of savings at a fixed 4% and a 12,000 target for 20 years, so
        // every Monte Carlo run is expected to last.
        Files.writeString(folder.resolve("Plan.csr"), """
            {"file": "Retirement Planner plan", "formatVersion": 4,
             "household": {"growthScenario": "Monte Carlo (normal distribution)"},
             "scenarioA": {"label": "Plan", "people": [{"firstName": "Ann", "dob": "1960-06-01",
               "retirementDate": "2027-06-01", "retirementYears": "20", "targetIncome": "12,000",
               "savingsModel": [["Savings", 400000.0, "Fixed rate", 4.0]]},
              {"firstName": "Bo", "dob": "1961-03-01", "retirementDate": "2027-06-01", "retirementYears": "20",
               "targetIncome": "12,000", "savingsModel": [["Savings", 400000.0, "Fixed rate", 4.0]]}]},
             "view": {"showingResultsFor": [true, false]}}""");
        MainFrame frame = open();
        RankingTriple first = awaitResult(null);
        // Selecting 1000 iterations and recomputing gives the run count that the status text below
        // checks.
        onEdt(() -> { frame.plan().monteCarloIterations.setSelectedItem(1000); frame.plan().triggerRecompute(); return null; });
        RankingTriple result = awaitResult(first);
        assertEquals(0, result.baseline().medianRank());
        // The status counts the runs made, not the 100 kept; the worst run, which still lasts, shows.
        assertEquals("1000 runs: 100% never run out", onEdt(() -> frame.scenarioAState().statusLabel.getText()));
        // With one person shown, the InheritanceChart appears; after switching to Both, the
        // InheritanceTaxChart is checked instead.
        assertNotNull(onEdt(() -> find(frame.getContentPane(), InheritanceChart.class)));
        onEdt(() -> { showBoth(frame); return null; });
        assertNotNull(onEdt(() -> find(frame.getContentPane(), InheritanceTaxChart.class)));
        onEdt(() -> { ScenarioAutosaver.getCurrent().stop(); frame.dispose(); return null; });
    }

    /** Types {@code rate} into the shown results' spending-phase percent box that reads {@code was}, and commits it. */
    private static void typePhase(MainFrame frame, String was, String rate) throws Exception {
        onEdt(() -> {
            for (JTextField box : ResultsJobsTest.all(frame.getContentPane(), JTextField.class))
                if (box.getParent() instanceof PhaseSliderOverlay && box.getText().equals(was)) {
                    box.setText(rate);
                    // postActionEvent fires the field's action listeners as pressing Enter would,
                    // which commits the typed rate.
                    box.postActionEvent();
                    return null;
                }
            // Thrown when no overlay field reads was, so the failure names the text that was
            // sought.
            throw new AssertionError(was);
        });
    }

    /** The target income of the shown run's row at {@code age}. */
    private static double target(ScenarioRanking runs, int age) {
        // Reads the first run of the ranking; orElseThrow fails the test if that run has no row at
        // the age.
        return runs.get(0).years().stream().filter(row -> row.age == age).findFirst().orElseThrow().effectiveTargetIncome;
    }

    @Test
    void aSpendingPhaseTypedOnAChartRecomputesTheScenario() throws Exception {
        // Both people go slow at 95% from 70 and spend 85% from 80; only the second person's
        // results are shown at first.
        Files.writeString(folder.resolve("Plan.csr"), """
            {"file": "Retirement Planner plan", "formatVersion": 4,
             "household": {"growthScenario": "Average flat growth (6% growth, 3% inflation)"},
             "scenarioA": {"label": "Plan", "people": [{"firstName": "Ann", "dob": "1960-06-01",
               "retirementDate": "2027-06-01", "retirementYears": "30", "targetIncome": "20,000"},
              {"firstName": "Bo", "dob": "1960-03-01", "retirementDate": "2027-06-01", "retirementYears": "30",
               "targetIncome": "15,000"}],
              "spendingPhases": [{"goSlowStartAge": 70, "noGoStartAge": 80, "goSlowPercent": 95, "noGoPercent": 85},
               {"goSlowStartAge": 70, "noGoStartAge": 80, "goSlowPercent": 95, "noGoPercent": 85}]},
             "view": {"showingResultsFor": [false, true]}}""");
        MainFrame frame = open();
        RankingTriple first = awaitResult(null);
        // Bo's own results: he spends 60% of his target from 70, not 95%, and the scenario recomputes.
        typePhase(frame, "95", "60");
        RankingTriple second = awaitResult(first);
        assertTrue(target(second.alternative(), 75) < target(first.alternative(), 75));
        // The household's results: both spend 70% from 80, not 85%.
        onEdt(() -> { showBoth(frame); return null; });
        // With Both shown, the box reading 85 is the no-go percent, and age 85 falls in that
        // phase, which starts at 80.
        typePhase(frame, "85", "70");
        RankingTriple third = awaitResult(second);
        assertTrue(target(third.baseline(), 85) < target(second.baseline(), 85));
        // Both the baseline and alternative rankings must drop at 85, since the household edit
        // applies to both people.
        assertTrue(target(third.alternative(), 85) < target(second.alternative(), 85));
        onEdt(() -> { ScenarioAutosaver.getCurrent().stop(); frame.dispose(); return null; });
    }

    @Test
    void theHouseholdInheritanceChartPaintsWhenTheFirstPersonsPlanEndsLast() throws Exception {
        Files.writeString(folder.resolve("Plan.csr"), """
            {"file": "Retirement Planner plan", "formatVersion": 4,
             "household": {"growthScenario": "Average flat growth (6% growth, 3% inflation)"},
             "scenarioA": {"label": "Plan", "people": [{"firstName": "Rhona", "dob": "1966-05-01",
               "retirementDate": "2031-05-01", "retirementYears": "29", "targetIncome": "20,000", "mainResidenceValue": "300,000"},
              {"firstName": "Dafydd", "dob": "1963-02-01", "retirementDate": "2028-02-01", "retirementYears": "29",
               "targetIncome": "15,000", "savingsModel": [["Savings", 400000.0, "Fixed rate", 4.0]]}]},
             "view": {"showingResultsFor": [true, true]}}""");
        MainFrame frame = open();
        awaitResult(null);
        // Rhona's plan runs to 2060, Dafydd's to 2057: the chart's bars run to Rhona's last year and read both
        // partners' rows at each, Dafydd's as deceased from 2057.
        InheritanceTaxChart chart = onEdt(() -> find(frame.getContentPane(), InheritanceTaxChart.class));
        // The chart's value must be positive once results have arrived.
        assertTrue(onEdt(chart::value) > 0);
        List<YearProjection> dafydd = onEdt(() -> frame.scenarioAState().view.rightRows.get());
        // Dafydd's rows run on to 2059 rather than stopping at the end of his own plan.
        assertEquals(2059, dafydd.get(dafydd.size() - 1).year);
        // Comparing two booleans with == demands both directions: every row from 2057 is deceased
        // and no earlier row is.
        assertTrue(dafydd.stream().allMatch(row -> row.deceased == row.year >= 2057));
        onEdt(() -> { ScenarioAutosaver.getCurrent().stop(); frame.dispose(); return null; });
    }
}
