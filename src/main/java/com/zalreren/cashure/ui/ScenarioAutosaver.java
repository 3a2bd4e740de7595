package com.zalreren.cashure.ui;

import com.zalreren.cashure.Json;

import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Autosaves the open scenario as a file in the scenarios folder.
 *
 * A single background thread is used for all disk writes, so writes run one at a time.
 */
final class ScenarioAutosaver implements ScenarioBar.ScenarioHost {
    /** Set on any UI input; the timer reads and clears it. */
    private volatile boolean dirty = true;
    /** The JSON seen by the last save attempt. */
    private String lastSaved;
    /** The JSON last handed to the writer; suppresses redundant rewrites. */
    private final AtomicReference<String> savedSnapshot = new AtomicReference<>();
    /** The target folder for savedSnapshot; reset to null when the folder changes. */
    private Path lastPath;
    /** A failure instead of a save; cleared by the next successful save. */
    private final AtomicReference<String> saveError = new AtomicReference<>();
    /** Whether a change has been seen that is still waiting to be written. */
    private boolean pendingSave;
    /** Runs all disk writes, one at a time. */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so a queued write never keeps the JVM alive on exit; flush() is what waits for
        // writes to finish.
        Thread thread = new Thread(r, "ScenarioAutosave");
        thread.setDaemon(true);
        return thread;
    });
    private Timer autosaveTimer;
    private int tickCount;
    /** The last message shown for a save failure; suppresses the same message twice in a row. */
    private String lastError;
    /** Number of successful writes. */
    private volatile int saveCount;

    /**
     * Static, so only one autosaver is reachable through getCurrent() at a time.
     */
    private static ScenarioAutosaver current;
    /**
     * Any matching event anywhere in the app counts as a possible edit; the tick then compares
     * JSON to find whether anything really changed.
     */
    private final AWTEventListener eventListener = event -> dirty = true;
    /**
     * Held in a field so stop() removes the very object that start() added.
     */
    private final Runnable resetRunnable = this::reset;

    /** The running autosaver; assigned by {@link #start} and cleared by {@link #stop}. */
    static ScenarioAutosaver getCurrent() {
        return current;
    }

    private final PlanController.PlanHost host;
    private final PlanController planController;

    ScenarioAutosaver(PlanController.PlanHost host, PlanController planController) {
        this.host = host;
        this.planController = planController;
    }

    /**
     * Startup step: if no scenario folder has been chosen yet, asks the user to choose
     * one before the UI appears. Only runs in a non-headless session with no
     * {@code cashure.scenarioFolder} property, and loops until a folder is set
     * (or the user quits).
     */
    static void promptForFolder() {
        // With the property set, the folder is given from outside; a headless session can't show
        // the dialogs.
        if (System.getProperty("cashure.scenarioFolder") != null || GraphicsEnvironment.isHeadless())
            return;
        while (ScenarioStorage.getScenarioFolder() == null) {
            Object[] firstOptions = {"Choose folder...", "Quit"};
            int choice = JOptionPane.showOptionDialog(null,
                    "<html>Your scenarios are saved automatically, as files in a folder of your choice.<br>"
                            + "Please choose the folder to keep them in "
                            + "(you can change it later in Settings).</html>",
                    "Choose a folder for your scenarios", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, firstOptions, firstOptions[0]);
            // Anything but the first button quits, including closing the dialog.
            if (choice != 0) {
                System.exit(0);
            }
            // Starts in the user's Documents folder when it exists, else in the home folder.
            JFileChooser chooser = new JFileChooser(
                    new File(System.getProperty("user.home"), "Documents").isDirectory()
                            ? new File(System.getProperty("user.home"), "Documents")
                            : new File(System.getProperty("user.home")));
            chooser.setDialogTitle("Folder for your scenarios");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setApproveButtonText("Use this folder");
            // Cancelling the chooser goes back to the first dialog rather than quitting.
            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                continue;
            }
            Path chosen = chooser.getSelectedFile().toPath();
            try {
                // Also succeeds when the folder already exists, so the writable check below is
                // what rejects a bad choice.
                Files.createDirectories(chosen);
                if (!Files.isWritable(chosen)) {
                    throw new IOException("the folder can't be written to");
                }
            } catch (IOException | RuntimeException e) {
                JOptionPane.showMessageDialog(null,
                        "That folder can't be used for scenarios:\n" + e.getMessage(),
                        "Cashure", JOptionPane.ERROR_MESSAGE);   // and the loop asks again
                continue;
            }
            ScenarioStorage.setScenarioFolder(chosen);
        }
    }

    /**
     * Wires the autosaver into the running app: installs itself as the
     * {@link ScenarioBar.ScenarioHost}, listens for folder changes and UI input,
     * and starts the one-second autosave timer.
     */
    void start() {
        current = this;
        ScenarioBar.setHost(this);
        ScenarioStorage.addFolderListener(resetRunnable);
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener,
                    AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                            | AWTEvent.ACTION_EVENT_MASK | AWTEvent.ADJUSTMENT_EVENT_MASK
                            | AWTEvent.ITEM_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        } catch (RuntimeException | Error ex) {
            // Listening is optional; the timer still saves periodically.
        }
        // A Swing timer, so onTick, like the event listener, runs on the event thread.
        autosaveTimer = new Timer(1000, e -> onTick());
        autosaveTimer.setRepeats(true);
        autosaveTimer.start();
    }

    /** Undoes {@link #start}: stops the timer and listeners and shuts the writer down. */
    void stop() {
        if (autosaveTimer != null) {
            autosaveTimer.stop();
        }
        ScenarioStorage.removeFolderListener(resetRunnable);
        try {
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
        } catch (RuntimeException | Error ex) {
        }
        if (current == this) {
            current = null;
        }
        ScenarioBar.setHost((ScenarioBar.ScenarioHost) null);
        // Writes already queued still run; no new ones are accepted after this.
        saveExecutor.shutdown();
    }

    /** Flags that something changed, so the next tick saves. */
    void markDirty() {
        dirty = true;
    }

    /** The user's scenarios folder, or {@code null} if not yet chosen. */
    private Path folder() {
        return ScenarioStorage.getScenarioFolder();
    }

    /** Forget what is saved (e.g. after the folder changes): the open scenario will be
     *  written into whatever folder is current now. */
    private void reset() {
        lastSaved = null;
        savedSnapshot.set(null);
        lastPath = null;
        saveError.set(null);
        dirty = true;
    }

    /** The name the open scenario is stored under. */
    private static String currentScenarioName() {
        return ScenarioBar.planFor(PlanSlot.A).getName();
    }

    /**
     * Runs every second: saves when something changed, while a change is waiting
     * to be written, and on every fifth tick regardless.
     */
    private void onTick() {
        tickCount++;
        // Example: an edit at tick 1 sets dirty, and save(true) only records the JSON and sets
        // pendingSave. If tick 2 sees the same JSON, it writes. So a burst of edits is written one
        // tick after the last change. Every fifth tick also checks, even with no input events.
        if (dirty || pendingSave || tickCount % 5 == 0) {
            // Cleared before saving, so input that arrives during the save marks the next tick
            // again.
            dirty = false;
            save(true);
        }
    }

    /**
     * Saves any pending edits now, then waits (up to ten seconds) for the background
     * writer to finish.
     */
    void flush() {
        save(false);
        try {
            // The writer is single-threaded, so this empty task finishes only after every earlier
            // write. A timeout, or a writer already shut down, is ignored.
            saveExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    /**
     * Asks for confirmation to throw away the open scenario when its latest changes
     * could not be saved. Flushes first, so only a real failure is reported.
     */
    private boolean confirmDiscard(String verb) {
        flush();
        String reason = saveError.get();
        // Nothing to warn about when saving is working or there is nothing to lose.
        if (reason == null || !hasContent() || GraphicsEnvironment.isHeadless()) {
            return true;   // headless has no one to ask
        }
        // For example, "quit" gives "Quit anyway"; verb must not be empty.
        Object[] options = {Character.toUpperCase(verb.charAt(0)) + verb.substring(1) + " anyway", "Cancel"};
        // Cancel is the default; only the first button returns true, so closing the dialog counts
        // as cancel.
        return JOptionPane.showOptionDialog(host.frame(),
                "The latest changes to this could not be saved:\n   " + reason
                        + "\n\nIf you " + verb + " now, they will be lost.", "Not saved",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 0;
    }

    boolean confirmQuit() {
        return confirmDiscard("quit");
    }

    /** Any inputs that would be worth saving? */
    private boolean hasContent() {
        return host.plan().countFilledSlots() > 0;
    }

    /**
     * Serialises the open scenario to JSON and hands the disk write to the background
     * {@link #saveExecutor}.
     *
     * @param automatic true when the save comes from the timer, so a change that just
     *                  arrived is written only once a later tick sees no further change.
     */
    private void save(boolean automatic) {
        Path folder = folder();
        PlanInputsPanel plan = host.plan();
        // While a plan is loading, its state is partial and must not be written.
        if (folder == null || plan.isLoadingPlan()) {
            pendingSave = false;
            return;
        }
        if (!hasContent()) {
            // Nothing worth saving: forget the last scenario and record that none is open.
            lastSaved = null;
            savedSnapshot.set(null);
            saveError.set(null);
            // Recording that none is open makes restoreSaved start blank next session.
            ScenarioStorage.setLastScenario(PlanSlot.A, null);
            ScenarioStorage.setLastScenario(PlanSlot.B, null);
            ScenarioStorage.setAllScenariosClosed(true);
            pendingSave = false;
            return;
        }
        ScenarioStorage.setAllScenariosClosed(false);
        String json;
        try {
            json = Json.toJson(PlanMapper.toPlanMap(host, true));
        } catch (RuntimeException ex) {
            // Not serialisable right now; a later tick tries again.
            pendingSave = false;
            return;
        }
        // A manual save (flush) skips this wait and writes at once.
        if (automatic && !json.equals(lastSaved)) {
            // A change just arrived: wait for a tick with no further change before writing.
            lastSaved = json;
            pendingSave = true;
            return;
        }
        lastSaved = json;
        pendingSave = false;
        String name = currentScenarioName();
        ScenarioStorage.setLastScenario(PlanSlot.A, name);
        ScenarioStorage.setLastScenario(PlanSlot.B, null);
        // Skip the file write if this exact JSON has already been written to this folder.
        if (json.equals(savedSnapshot.get()) && folder.equals(lastPath))
            return;
        // Recorded before the write runs; a failed write clears it again.
        savedSnapshot.set(json);
        lastPath = folder;

        // Folder, name and JSON are captured now, so a later rename or folder change doesn't alter
        // this write.
        saveExecutor.execute(() -> performWrite(folder, name, json));
    }

    /**
     * The file write, run on {@link #saveExecutor}. Sets or clears {@link #saveError}
     * so {@link #confirmDiscard} knows whether saving is failing, and tells the user
     * about a failure.
     */
    private void performWrite(Path folder, String name, String json) {
        try {
            ScenarioStorage.writeScenario(folder, name, json);
            saveError.set(null);
            // Only the single writer thread increments this, so the non-atomic ++ has one writer.
            saveCount++;
        } catch (IOException | RuntimeException ex) {
            // Forget the snapshot so the next save tries the write again.
            savedSnapshot.set(null);
            // This is the reason confirmDiscard shows to the user.
            saveError.set("\"" + name + "\" (" + ex.getMessage() + ")");
            showSaveError("The scenario \"" + name + "\" couldn't be saved to "
                    + folder + ":\n" + ex.getMessage());
        }
    }

    /**
     * Tells the user a save has failed, unless it is the same message as last time.
     * Run with {@code invokeLater} so it never blocks the writer.
     */
    private void showSaveError(String message) {
        SwingUtilities.invokeLater(() -> {
            // lastError is only touched on the event thread.
            if (message.equals(lastError)) {
                return;
            }
            lastError = message;
            if (GraphicsEnvironment.isHeadless()) {
                System.err.println(message);
            } else {
                JOptionPane.showMessageDialog(host.frame(), message, "Cashure",
                        JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    /**
     * Restores what was open last: the previous session's scenario, or a blank one
     * when all scenarios were closed.
     */
    void restoreSaved() {
        Path folder = folder();
        if (folder == null) {
            return;
        }
        if (ScenarioStorage.areAllScenariosClosed()) {
            clearAll();
            return;
        }
        String last = ScenarioStorage.getLastScenario(PlanSlot.A);
        if (last != null && ScenarioStorage.scenarioExists(folder, last)) {
            List<String> warnings = new ArrayList<>();
            try {
                // A failed read becomes a warning, not an error dialog, and the blank scenario
                // stays open.
                loadInto(ScenarioStorage.readScenario(folder, last), warnings);
            } catch (IOException | PlanMapper.PlanLoadException | RuntimeException ex) {
                warnings.add("A saved scenario couldn't be opened: " + ex.getMessage());
            }
            if (!warnings.isEmpty()) {
                planController.showRestoreWarnings("The saved scenarios", warnings);
            }
        } else {
            // Nothing to restore: give the blank scenario a name not yet in the folder.
            ensureUniqueName();
        }
    }

    // ---- Scenario operations (host) -------------------------------------------

    /** The scenario names in the folder that are not the one now open. */
    @Override
    public List<String> listSavedScenarios() {
        Path folder = folder();
        List<String> out = new ArrayList<>();
        if (folder == null) {
            return out;
        }
        String current = currentScenarioName();
        for (String name : ScenarioStorage.listScenarios(folder)) {
            if (!ScenarioStorage.sameScenarioName(name, current)) {
                out.add(name);
            }
        }
        return out;
    }

    /** Opens a saved scenario in place of the open one. */
    @Override
    public void openScenario(String name) {
        Path folder = folder();
        if (folder == null) {
            return;
        }
        if (!confirmDiscard("replace")) {
            return;
        }
        List<String> warnings = new ArrayList<>();
        // An array holder, because the lambda can't assign a local variable.
        String[] failure = {null};
        BusyCursor.runBusy(host.frame(), () -> {
            try {
                loadInto(ScenarioStorage.readScenario(folder, name), warnings);
            } catch (IOException | PlanMapper.PlanLoadException | RuntimeException ex) {
                failure[0] = ex.getMessage();
                // Returning skips the refresh, and the error is shown below.
                return;
            }
            host.refreshView();
            BusyCursor.runBusyUntilDone(host.frame(),
                    host.scenarioAState() == null ? null : host.scenarioAState().changeHandler,
                    host.scenarioBState() == null ? null : host.scenarioBState().changeHandler);
        });
        if (failure[0] != null) {
            JOptionPane.showMessageDialog(host.frame(),
                    "The scenario \"" + name + "\" couldn't be opened:\n" + failure[0],
                    "Cashure", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!warnings.isEmpty()) {
            planController.showRestoreWarnings("The scenario \"" + name + "\"", warnings);
        }
        // The opened scenario is written on a later tick.
        dirty = true;
    }

    /** Loads a scenario JSON into the plan: household inputs, scenario A and, if present, scenario B. */
    @SuppressWarnings("unchecked")
    private void loadInto(String json, List<String> warnings) throws PlanMapper.PlanLoadException {
        Map<String, Object> map = PlanMapper.parsePlan(json);
        PlanInputsPanel plan = host.plan();
        plan.beginLoadingPlan();
        try {
            // Dropped first, so a file without scenario B doesn't keep the old B.
            if (plan.slotsB != null) {
                plan.discardScenarioB();
            }
            // The household section is optional.
            if (map.get("household") instanceof Map<?, ?> h) {
                @SuppressWarnings("unchecked")
                Map<String, Object> hm = (Map<String, Object>) h;
                plan.restoreState(hm, warnings);
            }
            // A file without scenarioA passes null here.
            PlanMapper.applyPlanMap(plan, plan.slots, null, host.scenarioAState(), PlanSlot.A,
                    (Map<String, Object>) map.get("scenarioA"), warnings);
            // B is only restored when A ended up with content.
            if (map.get("scenarioB") instanceof Map<?, ?> sb && plan.countFilledSlots() > 0) {
                plan.startCompare();
                if (plan.slotsB != null && host.scenarioBState() != null) {
                    PlanMapper.applyPlanMap(plan, plan.slotsB, plan.slots, host.scenarioBState(), PlanSlot.B, (Map<String, Object>) sb, warnings);
                    plan.copySlotsToB();
                }
            }
            planController.applyPlanMap(map.get("view") instanceof Map<?, ?> vmap ? (Map<String, Object>) vmap : null);
        } finally {
            // Runs even when the load throws partway, so the page shows what was applied.
            plan.refreshAfterLoad();
        }
        lastSaved = null; // the loaded state counts as unsaved
        savedSnapshot.set(null); // force a re-write
    }

    /** Closes the open scenario, leaving its file in the folder, and starts a blank one. */
    @Override
    public void closeCurrent() {
        if (!confirmDiscard("close")) {
            return;
        }
        resetAll();
    }

    /** Removes the open scenario's file from the folder and starts a blank scenario. */
    @Override
    public void deleteCurrent() {
        Path folder = folder();
        if (folder != null) {
            // Flushed first, so the archived file holds the latest edits.
            flush();
            String name = currentScenarioName();
            try {
                // Archived before the reset, so a failure leaves the open scenario untouched.
                ScenarioStorage.archiveScenario(folder, name);
            } catch (IOException | RuntimeException ex) {
                // The open scenario is left as it was.
                JOptionPane.showMessageDialog(host.frame(),
                        "The scenario \"" + name + "\" couldn't be deleted:\n" + ex.getMessage(),
                        "Cashure", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        resetAll();
    }

    /** Drops the open scenario and starts a blank one. */
    private void resetAll() {
        lastSaved = null; // the next save writes the new (empty) state
        savedSnapshot.set(null);
        clearAll();
        host.refreshView();
        dirty = true;
    }

    /** Empties the whole working plan: scenario A, scenario B and the results. */
    private void clearAll() {
        PlanInputsPanel plan = host.plan();
        plan.beginLoadingPlan();
        try {
            if (plan.slotsB != null)
                plan.discardScenarioB();
            PlanMapper.applyPlanMap(plan, plan.slots, null, host.scenarioAState(), PlanSlot.A,
                    new LinkedHashMap<>(), new ArrayList<>());
            plan.restoreResultState(null);
            if (DragLock.isActive()) {
                DragLock.resetSelection();
            }
            ensureUniqueName();
        } finally {
            plan.refreshAfterLoad();
        }
    }

    /** Resets the open scenario's name and, if that name is taken in the folder, numbers it. */
    private void ensureUniqueName() {
        ScenarioBar.ScenarioModel vm = ScenarioBar.planFor(PlanSlot.A);
        vm.resetName();
        Path folder = folder();
        if (folder == null) {
            return;
        }
        String base = vm.getName();
        String candidate = base;
        // Example: if "Plan" is taken, this tries "Plan 2", "Plan 3", and so on. It stops at "Plan
        // 999", which is used whether or not it exists.
        for (int i = 2; ScenarioStorage.scenarioExists(folder, candidate) && i < 1000; i++) {
            candidate = base + " " + i;
        }
        if (!candidate.equals(base)) {
            vm.setName(candidate);
        }
    }

    /**
     * Whether the open scenario may be renamed to this name. A name already saved in the
     * folder for another scenario would replace that file, so the user is asked first.
     */
    @Override
    public boolean isNameUsable(String name) {
        Path folder = folder();
        // Keeping the current name, or taking a free one, needs no question.
        if (folder == null || ScenarioStorage.sameScenarioName(name, currentScenarioName())
                || !ScenarioStorage.scenarioExists(folder, name)) {
            return true;
        }
        return JOptionPane.showConfirmDialog(host.frame(),
                "A saved scenario called \"" + name + "\" already exists. Renaming this one to "
                        + "that will replace it.\n\nReplace it?",
                "Rename scenario", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                == JOptionPane.YES_OPTION;
    }

    /** After a rename, saves under the new name and deletes the file under the old one. */
    @Override
    public void renameScenario(String oldName, String newName) {
        Path folder = folder();
        if (folder == null)
            return;
        // Writes the scenario under its new name before the old file is removed.
        flush();
        if (ScenarioStorage.sameScenarioName(oldName, newName))
            return; // same scenario: its file under the new name is the only one there is
        try {
            ScenarioStorage.deleteScenario(folder, oldName);
        } catch (IOException | RuntimeException ignored) {
            // Best effort: a stale file under the old name may be left behind.
        }
    }

    /** Suggests an unused "... copy" name for cloning a scenario. */
    @Override
    public String suggestCopyName(String sourceName) {
        Path folder = folder();
        String base = sourceName + " copy";
        if (folder == null) {
            return base;
        }
        String candidate = base;
        // Example: "Budget copy", then "Budget copy 2", "Budget copy 3".
        for (int i = 2; ScenarioStorage.scenarioExists(folder, candidate) && i < 1000; i++) {
            candidate = sourceName + " copy " + i;
        }
        return candidate;
    }

    /**
     * Whether a clone may take this name. A name already saved in the folder would
     * replace that file, so the user is asked first.
     */
    @Override
    public boolean isCopyNameUsable(String name) {
        Path folder = folder();
        if (folder == null || !ScenarioStorage.scenarioExists(folder, name)) {
            return true;
        }
        return JOptionPane.showConfirmDialog(host.frame(),
                "A saved scenario called \"" + name + "\" already exists. Cloning to that name "
                        + "will replace it.\n\nReplace it?",
                "Clone scenario", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                == JOptionPane.YES_OPTION;
    }

    /** Flushes edits and waits for the write. */
    @Override
    public void saveCurrent() {
        flush();
    }

    /** Forgets what was saved and writes the open scenario at once. */
    @Override
    public void releaseScenario(String oldName) {
        // With both cleared, flush's save(false) writes even unchanged JSON.
        lastSaved = null;
        savedSnapshot.set(null);
        flush();
        dirty = true;
    }

    // ---- Saved scenarios folder (chosen in settings) ----------------------------

    /**
     * Switches to a new scenarios folder. When that folder already has a saved scenario
     * with the open one's name, the user chooses to open the saved one, replace it, or
     * cancel. Returns whether the folder was adopted.
     */
    boolean adoptFolder(Path newFolder) {
        // No question is needed when the new folder has no file that the open scenario would clash
        // with.
        if (newFolder == null || !hasContent()
                || !ScenarioStorage.scenarioExists(newFolder, currentScenarioName())) {
            ScenarioStorage.setScenarioFolder(newFolder);
            return true;
        }
        Object[] options = {"Open the saved one", "Replace it", "Cancel"};
        int answer = JOptionPane.showOptionDialog(host.frame(),
                "That folder already has a saved scenario with the same name as the one "
                        + "that's open:\n   " + currentScenarioName()
                        + "\n\nOpen the saved one, or replace it with what's open now?",
                "Saved scenarios folder", JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // Closing the dialog gives -1 and falls through to cancel.
        if (answer == 0 || answer == 1) {
            if (answer == 1) {
                // The open scenario is autosaved over the file in the new folder.
                ScenarioStorage.setScenarioFolder(newFolder);
                return true;
            }
            List<String> warnings = new ArrayList<>();
            try {
                // Read before the folder is switched, so an unreadable file leaves the folder as
                // it was.
                String json = ScenarioStorage.readScenario(newFolder, currentScenarioName());
                ScenarioStorage.setScenarioFolder(newFolder);
                loadInto(json, warnings);
            } catch (IOException | PlanMapper.PlanLoadException | RuntimeException ex) {
                JOptionPane.showMessageDialog(host.frame(),
                        "The saved scenario couldn't be opened:\n" + ex.getMessage(),
                        "Cashure", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            host.refreshView();
            if (!warnings.isEmpty()) {
                planController.showRestoreWarnings("The saved scenarios", warnings);
            }
            return true;
        }
        // Cancelled: the folder stays as it was.
        return false;
    }
}
