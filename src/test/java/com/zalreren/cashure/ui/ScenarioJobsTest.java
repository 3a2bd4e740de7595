/*
 * Drives the main window through its scenario jobs and checks the results both on screen and in
 * the scenario files. Each test starts with a clean slate. Preferences are snapshotted, the
 * scenario folder property points at a per-test temp folder, every window is closed and any
 * autosaver is stopped. After the test all of these are put back. The helpers poll from the test
 * thread and read Swing state through onEdt. Any click that can open a modal dialog is queued with
 * invokeLater, so the test can go on to find and answer that dialog. A test that restarts the app
 * stops the autosaver and disposes the frame first, so the next start reads only what was saved.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.plan.PlanFileReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The main window's scenario jobs under Xvfb: the scenario folder, autosave and restore, the scenario bar, the title. */
@Timeout(60)
class ScenarioJobsTest {

    /**
     * The system property that overrides where scenarios are kept; tests set it to their temp
     * folder.
     */
    private static final String FOLDER = "cashure.scenarioFolder";
    /** The node ScenarioStorage and DeleteConfirmation keep their settings in; put back as it was after each test. */
    private static final Preferences PREFS = Preferences.userNodeForPackage(ScenarioStorage.class);
    /**
     * Snapshot of every key in PREFS, taken before each test so restoreSettings can rebuild the
     * node exactly.
     */
    private final Map<String, String> savedPrefs = new HashMap<>();
    /**
     * The folder property as it was before the test; null means it was unset and must be cleared
     * again afterwards.
     */
    private String savedFolder;

    /**
     * A new empty folder per test, so scenario files from one test never reach another.
     */
    @TempDir Path folder;

    @BeforeEach
    void keepSettings() throws Exception {
        // An earlier test class may have left windows or an autosaver running, so they are cleared
        // before anything is read.
        closeAll();
        for (String key : PREFS.keys()) savedPrefs.put(key, PREFS.get(key, null));
        savedFolder = System.getProperty(FOLDER);
        // From here on, every save and listing in the test goes to the temp folder.
        System.setProperty(FOLDER, folder.toString());
        // Forgets slot A's last scenario, so a start doesn't try to reopen a name from earlier
        // runs.
        ScenarioStorage.setLastScenario(PlanSlot.A, null);
        ThemeManager.init();
    }

    @AfterEach
    void restoreSettings() throws Exception {
        // Stops autosaving before the folder and preferences are put back, so no late save writes
        // into them.
        closeAll();
        // Removes the property rather than setting null when it was absent to begin with.
        if (savedFolder == null) System.clearProperty(FOLDER); else System.setProperty(FOLDER, savedFolder);
        // Clearing first drops any keys the test added; then the snapshot is written back and
        // flushed to the backing store.
        PREFS.clear();
        savedPrefs.forEach(PREFS::put);
        PREFS.flush();
    }

    /** Stops the running autosaver, an earlier test's too, and closes every window. */
    private static void closeAll() throws Exception {
        onEdt(() -> {
            // Stopping comes before disposal, so the autosaver isn't left holding windows that are
            // gone.
            if (ScenarioAutosaver.getCurrent() != null) ScenarioAutosaver.getCurrent().stop();
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }

    /**
     * Polls every 50 ms for up to 200 tries, about 10 s, then checks once more so a late success
     * still passes.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /** The first showing component of a type, in any window, that passes the test. */
    private static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        // Stays empty until some scan finds a match; the first scan that finds anything ends the
        // wait, so found never mixes results from two scans.
        List<T> found = new ArrayList<>();
        await(() -> {
            try {
                // The component tree is walked on the event thread so it isn't read while Swing
                // changes it.
                onEdt(() -> { for (Window w : Window.getWindows()) collect(w, type, test, found); return null; });
            } catch (Exception e) {
                // BooleanSupplier can't throw checked exceptions, so onEdt's failure is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
            return !found.isEmpty();
        });
        // Safe to index because await only returns once found is non-empty.
        return found.get(0);
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> found) {
        // Hidden components are skipped, so a disposed or closed dialog can't be matched by
        // mistake.
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c))) found.add(type.cast(c));
        // Depth-first, so the first match is the earliest in window and child order.
        if (c instanceof Container parent) for (Component child : parent.getComponents()) collect(child, type, test, found);
    }

    private static JDialog dialog(String title) throws Exception {
        return find(JDialog.class, d -> title.equals(d.getTitle()));
    }

    /** Clicks a button later, so a modal dialog it opens doesn't hold the test. */
    private static void click(String text) throws Exception {
        AbstractButton button = find(AbstractButton.class, b -> text.equals(b.getText()));
        // doClick runs later on the event thread; if the button opens a modal dialog, its loop
        // blocks there and not in the test.
        SwingUtilities.invokeLater(button::doClick);
    }

    private static MainFrame start() throws Exception {
        // launchApp returns once the app is ready to show; the window itself appears only in
        // shown().
        MainFrame.launchApp();
        return shown();
    }

    /** Shows the main window, as the program does after the licence check, and gives it. */
    static MainFrame shown() throws Exception {
        MainFrame.showMainFrame();
        return onEdt(() -> {
            // Returns null when no MainFrame is showing, which later calls on the frame would then
            // trip over.
            for (Frame f : Frame.getFrames()) if (f instanceof MainFrame m && m.isShowing()) return m;
            return null;
        });
    }

    /** Adds the first person and names them, as the user does in the window. */
    private static void addPerson(MainFrame frame, String name) throws Exception {
        click("+ Add Person");
        // The click is queued, so the test waits until the slot is really filled before typing
        // into it.
        await(() -> frame.plan().slots[0].filled);
        onEdt(() -> { frame.plan().slots[0].firstName.setText(name); return null; });
    }

    private static ScenarioAutosaver autosaver() {
        return ScenarioAutosaver.getCurrent();
    }

    @Test
    void firstStartAsksForTheFolderThenSavesANewScenarioThereAsAPlanFile() throws Exception {
        // With neither the property nor the stored preference set, the app has no folder and must
        // ask for one.
        System.clearProperty(FOLDER);
        PREFS.remove("scenarioFolder");
        // launchApp blocks while the folder question is open, so it runs on its own thread and the
        // test answers the question.
        Thread launch = new Thread(MainFrame::launchApp);
        launch.start();
        // Waits for the question dialog before pressing its button.
        dialog("Choose a folder for your scenarios");
        click("Choose folder...");
        JFileChooser chooser = find(JFileChooser.class, c -> "Folder for your scenarios".equals(c.getDialogTitle()));
        // Choosing the temp folder and approving it on the event thread closes the chooser just as
        // a user would.
        onEdt(() -> { chooser.setSelectedFile(folder.toFile()); chooser.approveSelection(); return null; });
        // Waits up to 20 s for the launch thread to finish once the folder is picked.
        launch.join(20_000);
        assertEquals(folder.toAbsolutePath(), ScenarioStorage.getScenarioFolder());

        MainFrame frame = shown();
        addPerson(frame, "Alex");
        // A new scenario is saved under the default name Plan with the .csr extension.
        Path file = folder.resolve("Plan.csr");
        await(() -> Files.exists(file));
        // The saved file is parsed back to show it is a valid plan file, not just that some file
        // exists.
        Map<String, Object> plan = PlanFileReader.readPlanFile(Files.readString(file));
        Map<?, ?> scenarioA = (Map<?, ?>) plan.get("scenarioA");
        assertEquals("Plan", scenarioA.get("label"));
        assertEquals("Alex", ((Map<?, ?>) ((List<?>) scenarioA.get("people")).get(0)).get("firstName"));
    }

    @Test
    void anEditIsAutosavedAndComesBackAtTheNextStart() throws Exception {
        MainFrame frame = start();
        addPerson(frame, "Alex");
        // Text set straight on the field; the autosaver must pick it up without any Enter or focus
        // change.
        onEdt(() -> { frame.plan().slots[0].targetIncome.setText("27,500"); return null; });
        await(() -> {
            // A read can fail before the file exists or while it is being written, which counts as
            // not yet saved.
            try { return Files.readString(folder.resolve("Plan.csr")).contains("27,500"); } catch (Exception e) { return false; }
        });
        // Stopping autosave and disposing the frame leave the saved file as the only source for
        // the next start.
        onEdt(() -> { autosaver().stop(); frame.dispose(); return null; });

        MainFrame next = start();
        assertEquals("Alex", onEdt(() -> next.plan().slots[0].firstName.getText()));
        assertEquals("27,500", onEdt(() -> next.plan().slots[0].targetIncome.getText()));
        // The title is the app name and the open scenario's name joined by " - ".
        assertEquals("Cashure - Plan", onEdt(next::getTitle));
    }

    @Test
    void aPlacedPlanFileOpensThenIsRenamedClosedAndDeleted() throws Exception {
        // Loads a ready-made plan resource into the folder under a name with a space, the way a
        // user might place one.
        try (InputStream in = getClass().getResourceAsStream("sample-plan.json")) {
            Files.copy(in, folder.resolve("Test plan.csr"));
        }
        MainFrame frame = start();
        // The listing gives names without the .csr extension.
        assertEquals(List.of("Test plan"), onEdt(() -> autosaver().listSavedScenarios()));
        // Queued, because opening this sample brings up a modal warning that the test has to
        // answer.
        SwingUtilities.invokeLater(() -> autosaver().openScenario("Test plan"));
        // The sample names a way of setting an amount that the form no longer has, and one region's stamp duty.
        JOptionPane warnings = find(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith("The scenario \"Test plan\" was opened"));
        // The sample names an amount type the form no longer has, so the warning must name it.
        assertTrue(String.valueOf(warnings.getMessage()).contains("('Fixed amount') no longer exists"));
        click("OK");
        // The rest of the checks only hold once the warning has closed and the scenario is loaded.
        await(() -> !warnings.isShowing());
        assertEquals("Alex", onEdt(() -> frame.plan().slots[0].firstName.getText()));
        assertEquals("Cashure - Test plan", onEdt(frame::getTitle));

        // Renamed in the scenario bar: saved under the new name, the old file gone.
        JTextField name = find(JTextField.class, f -> "scenarioName".equals(f.getName()));
        // postActionEvent fires the field's action as Enter would; the rename completes within
        // that action, so the files are checked right away.
        onEdt(() -> { name.setText("Budget"); name.postActionEvent(); return null; });
        assertTrue(Files.exists(folder.resolve("Budget.csr")));
        assertFalse(Files.exists(folder.resolve("Test plan.csr")));
        assertEquals("Cashure - Budget", onEdt(frame::getTitle));

        // Closed: a blank scenario is open and the file stays.
        onEdt(() -> { autosaver().closeCurrent(); return null; });
        // Closing leaves a blank scenario, so no person slots are filled.
        assertEquals(0, (int) onEdt(() -> frame.plan().countFilledSlots()));
        // The closed scenario's file is still listed under its new name.
        assertEquals(List.of("Budget"), onEdt(() -> autosaver().listSavedScenarios()));

        // Deleted from the bar's menu after the question: the file is kept with .del on the end.
        onEdt(() -> { autosaver().openScenario("Budget"); DeleteConfirmation.setConfirmDelete(true); return null; });
        // The menu button's text ends in a down triangle; both clicks are queued.
        click("Scenarios \u25BE");
        click("Delete Budget\u2026");
        // The option pane is matched through its dialog's title, which the pane itself doesn't
        // hold.
        JOptionPane question = find(JOptionPane.class, p -> p.getRootPane().getParent() instanceof JDialog d
                && "Delete Budget?".equals(d.getTitle()));
        // The message is an array of parts; the first carries the text about the .del rename.
        assertTrue(String.valueOf(((Object[]) question.getMessage())[0]).contains("renamed with .del on the end"));
        click("Delete");
        // The click is queued, so the test waits for the archived file to appear.
        await(() -> Files.exists(folder.resolve("Budget.csr.del")));
        assertFalse(Files.exists(folder.resolve("Budget.csr")));
        // After the delete, a fresh scenario with the default name is open.
        assertEquals("Cashure - Plan", onEdt(frame::getTitle));
    }

    /** Presses "Rename..." in a scenario's results header and gives the name it asks for. */
    private static void renameInHeader(PlanSlot slot, String name) throws Exception {
        // In compare mode both results headers have a Rename... button, so the match is narrowed
        // to the panel for the given slot.
        AbstractButton rename = find(AbstractButton.class, b -> "Rename...".equals(b.getText())
                && SwingUtilities.getAncestorOfClass(ScenarioPanel.class, b) instanceof ScenarioPanel p && p.getSlot() == slot);
        // Queued because the button opens a modal input dialog.
        SwingUtilities.invokeLater(rename::doClick);
        JOptionPane ask = find(JOptionPane.class, p -> p.getRootPane().getParent() instanceof JDialog d
                && "Rename scenario".equals(d.getTitle()));
        // The name field is the text field inside that option pane.
        JTextField typed = find(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, ask));
        onEdt(() -> { typed.setText(name); return null; });
        click("OK");
        // Waits for the dialog to close so the rename has taken effect before the caller checks.
        await(() -> !ask.isShowing());
    }

    @Test
    void renameInAScenariosResultsHeaderRenamesThatScenario() throws Exception {
        // A minimal format-4 plan with one person, written before the start so the app opens it.
        Files.writeString(folder.resolve("Plan.csr"), """
                {"file": "Retirement Planner plan", "formatVersion": 4,
                 "household": {"growthScenario": "Average flat growth (6% growth, 3% inflation)"},
                 "scenarioA": {"label": "Plan", "people": [{"firstName": "Alex", "dob": "1975-06-01",
                   "retirementDate": "2037-06-01", "retirementYears": "30", "targetIncome": "20,000"}, null]}}""");
        // Marking Plan as slot A's last scenario, with not all scenarios closed, makes the start
        // reopen it.
        ScenarioStorage.setLastScenario(PlanSlot.A, "Plan");
        ScenarioStorage.setAllScenariosClosed(false);
        MainFrame frame = start();
        // Starts comparing, which opens slot B beside A.
        onEdt(() -> { frame.plan().startCompare(); return null; });
        renameInHeader(PlanSlot.B, "Harbour B");
        // With two scenarios the title joins their names with " vs ".
        assertEquals("Cashure - Plan vs Harbour B", onEdt(frame::getTitle));
        // A's file follows its new name, as the scenario bar's rename does.
        renameInHeader(PlanSlot.A, "Harbour");
        // The file rename may land after the dialog closes, so the test waits for it.
        await(() -> Files.exists(folder.resolve("Harbour.csr")));
        assertFalse(Files.exists(folder.resolve("Plan.csr")));
        assertEquals("Cashure - Harbour vs Harbour B", onEdt(frame::getTitle));
        // Kept on A, then compared again: the new B starts as the first one did.
        onEdt(() -> { frame.plan().discardScenarioB(); frame.plan().startCompare(); return null; });
        assertEquals("Cashure - Harbour vs Plan B", onEdt(frame::getTitle));
    }

    @Test
    void thePickedPercentileIsSavedWithThePlanAndShowsAgainAtTheNextStart() throws Exception {
        Path file = folder.resolve("Plan.csr");
        // Monte Carlo growth is chosen so the results show a percentile slider.
        Files.writeString(file, """
                {"file": "Retirement Planner plan", "formatVersion": 4,
                 "household": {"growthScenario": "Monte Carlo (normal distribution)"},
                 "scenarioA": {"label": "Plan", "people": [{"firstName": "Alex", "dob": "1975-06-01",
                   "retirementDate": "2037-06-01", "retirementYears": "30", "targetIncome": "20,000", "salary": "40,000"}, null]}}""");
        ScenarioStorage.setLastScenario(PlanSlot.A, "Plan");
        ScenarioStorage.setAllScenariosClosed(false);
        MainFrame frame = start();
        PercentileSlider picker = find(PercentileSlider.class, p -> true);
        // The expected pick is 15 steps below the starting value, for example 50 gives 35; each
        // run of "percentile.down" moves one step.
        int picked = onEdt(picker::getPercentile) - 15;
        onEdt(() -> { for (int i = 0; i < 15; i++) picker.getActionMap().get("percentile.down").actionPerformed(null); return null; });
        await(() -> {
            try {
                Map<?, ?> scenarioA = (Map<?, ?>) PlanFileReader.readPlanFile(Files.readString(file)).get("scenarioA");
                // The percentile is saved as a number in scenario A; parse or read failures count
                // as not yet saved.
                return scenarioA.get("percentile") instanceof Number n && n.intValue() == picked;
            } catch (Exception e) { return false; }
        });
        onEdt(() -> { autosaver().stop(); frame.dispose(); return null; });

        MainFrame next = start();
        PercentileSlider restored = find(PercentileSlider.class, p -> true);
        assertEquals(picked, (int) onEdt(restored::getPercentile));
        // After a restart, the table row chosen for scenario A must match the slider's restored
        // percentile.
        assertEquals(onEdt(restored::getValueAtPercentile), onEdt(() -> next.scenarioAState().selectedRow));
    }

    @Test
    void theTitleNamesTheScenariosAndQuittingWithUnsavedChangesAsks() throws Exception {
        // A folder that isn't there, so the changes can't be saved.
        System.setProperty(FOLDER, folder.resolve("gone").toString());
        MainFrame frame = start();
        // A fresh start with no saved scenario shows the default name.
        assertEquals("Cashure - Plan", onEdt(frame::getTitle));
        addPerson(frame, "Alex");
        onEdt(() -> { frame.plan().startCompare(); return null; });
        // Slot B's default name is A's name with " B" added.
        assertEquals("Cashure - Plan vs Plan B", onEdt(frame::getTitle));

        // Saving into the missing folder fails and raises a dialog that must be dismissed before
        // quitting.
        dialog("Cashure");
        click("OK");
        // The close is queued because the unsaved-changes question is modal.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        JOptionPane question = find(JOptionPane.class, p -> p.getRootPane().getParent() instanceof JDialog d
                && "Not saved".equals(d.getTitle()));
        // The question closes by saying that unsaved changes will be lost.
        assertTrue(String.valueOf(question.getMessage()).endsWith("If you quit now, they will be lost."));
        click("Cancel");
        await(() -> !question.isShowing());
        // Cancel keeps the frame displayable, so it wasn't disposed and the app didn't quit.
        assertTrue(frame.isDisplayable());
    }
}
