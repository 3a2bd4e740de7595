package com.zalreren.cashure.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.RankingTriple;
import com.zalreren.cashure.YearProjection;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window, started behind the licence check, recomputes a restored plan after an edit. */
class MainFrameJobsTest {

    @TempDir Path folder;

    private static <T> T onEdt(Callable<T> action) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = action.call(); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** Waits for scenario A's calculation to hand over results other than {@code previous}. */
    private static List<YearProjection> awaitRows(RankingTriple previous) throws Exception {
        for (int i = 0; i < 600; i++) {
            RankingTriple result = onEdt(() -> ScenarioResults.of(PlanSlot.A).result);
            if (result != null && result != previous) return result.baseline().get(0).years();
            Thread.sleep(50);
        }
        throw new AssertionError("no results");
    }

    /** The texts of every label in {@code c}. */
    private static String labels(Container c) {
        StringBuilder texts = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel label) texts.append(label.getText()).append('\n');
            if (child instanceof Container inner) texts.append(labels(inner));
        }
        return texts.toString();
    }

    @Test
    void anEditedHomeValueRecomputesTheRestoredPlan() throws Exception {
        Files.writeString(folder.resolve("Plan.json"), """
                {"file": "Retirement Planner plan", "formatVersion": 4,
                 "household": {"growthScenario": "Average flat growth (6% growth, 3% inflation)"},
                 "scenarioA": {"label": "Plan", "people": [{"firstName": "Alex", "dob": "1975-06-01",
                   "retirementDate": "2037-06-01", "retirementYears": "30", "targetIncome": "20,000", "mainResidenceValue": "300,000"}, null]}}""");
        System.setProperty("cashure.scenarioFolder", folder.toString());
        ScenarioStorage.setAllScenariosClosed(false);
        ScenarioStorage.setLastScenario(PlanSlot.A, "Plan");
        ThemeManager.init();
        MainFrame.launchApp();
        MainFrame.showMainFrame();
        MainFrame frame = onEdt(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof MainFrame m) return m;
            return null;
        });
        assertEquals("Cashure - Plan", onEdt(frame::getTitle));
        List<YearProjection> before = awaitRows(null);
        // The rows run from this year to the end of the plan.
        assertEquals(2037 + 30 - 1, before.get(before.size() - 1).year);
        // The headline strip reads the plan's end, not its first year.
        String shown = onEdt(() -> labels(frame.getContentPane()));
        assertTrue(shown.contains("net worth at age " + before.get(before.size() - 1).age), shown);

        RankingTriple first = onEdt(() -> ScenarioResults.of(PlanSlot.A).result);
        onEdt(() -> {
            frame.plan().slots[0].mainResidenceValue.setText("400,000");
            frame.plan().triggerRecompute();
            return null;
        });
        List<YearProjection> after = awaitRows(first);
        assertNotSame(before, after);
        assertEquals(before.get(0).netWorth + 100_000, after.get(0).netWorth, 1);
        onEdt(() -> { frame.dispose(); return null; });
    }
}
