/*
 * Reads and writes scenario plan files as UTF-8 text in one folder, and keeps per-user settings in
 * this package's Preferences node. The folder comes from the system property when that is
 * non-blank, and from the stored setting otherwise. Changing the folder updates both and runs the
 * folder listeners only when the folder in effect differs. Listing finds files by their extension.
 * Archiving renames a file so that the extension no longer ends its name, which drops it from the
 * list but keeps its content.
 */
package com.zalreren.cashure.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

/**
 * Where scenarios are kept: one plan file, {@code <name>.csr}, per scenario in the folder the
 * user chose. The folder, the last scenario open in each slot and whether all were closed are kept
 * across starts in {@link Preferences}. The system property {@code cashure.scenarioFolder} gives
 * the folder for a run in place of the stored one.
 */
final class ScenarioStorage {
    private ScenarioStorage() {}

    private static final String FOLDER_PROPERTY = "cashure.scenarioFolder";
    private static final String EXTENSION = ".csr";
    /** Appended to an archived ("deleted") scenario's file name, as DeleteConfirmation tells the user. */
    private static final String ARCHIVED = ".del";

    /** Run on the caller's thread after each change of folder. */
    private static final List<Runnable> folderListeners = new CopyOnWriteArrayList<>();

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(ScenarioStorage.class);
    }

    /** The scenarios folder, or {@code null} if none has been chosen. */
    static Path getScenarioFolder() {
        String given = System.getProperty(FOLDER_PROPERTY);
        // A blank property counts as unset, so the stored folder applies.
        if (given != null && !given.isBlank()) return Path.of(given);
        String stored = prefs().get("scenarioFolder", "");
        return stored.isBlank() ? null : Path.of(stored);
    }

    /**
     * Stores the scenarios folder ({@code null} for none) for later starts and tells the folder
     * listeners when it changed. A folder given by the property follows the choice for this run.
     */
    static void setScenarioFolder(Path folder) {
        Path before = getScenarioFolder();
        // The folder is stored as an absolute path, so a relative one still names the same folder
        // whatever the working directory of a later start.
        if (folder == null) prefs().remove("scenarioFolder");
        else prefs().put("scenarioFolder", folder.toAbsolutePath().toString());
        // The property is rewritten only when it was already set; setting it otherwise would make
        // it override the stored folder for the rest of the run.
        if (System.getProperty(FOLDER_PROPERTY) != null) {
            if (folder == null) System.clearProperty(FOLDER_PROPERTY);
            else System.setProperty(FOLDER_PROPERTY, folder.toAbsolutePath().toString());
        }
        // Comparing the folder in effect before and after means that choosing the same folder
        // again notifies no one.
        if (!Objects.equals(before, getScenarioFolder())) {
            for (Runnable listener : folderListeners) listener.run();
        }
    }

    static void addFolderListener(Runnable listener) {
        folderListeners.add(listener);
    }

    static void removeFolderListener(Runnable listener) {
        folderListeners.remove(listener);
    }

    /** Records the scenario open in a slot; {@code null} when none is. */
    static void setLastScenario(PlanSlot slot, String name) {
        if (name == null) prefs().remove("lastScenario" + slot.code);
        else prefs().put("lastScenario" + slot.code, name);
    }

    /** The scenario open in a slot when the program last saved, or {@code null}. */
    static String getLastScenario(PlanSlot slot) {
        return prefs().get("lastScenario" + slot.code, null);
    }

    static void setAllScenariosClosed(boolean closed) {
        prefs().putBoolean("allScenariosClosed", closed);
    }

    static boolean areAllScenariosClosed() {
        return prefs().getBoolean("allScenariosClosed", false);
    }

    private static Path fileOf(Path folder, String name) {
        return folder.resolve(name + EXTENSION);
    }

    /** Writes a scenario's plan file, replacing any earlier one of that name. */
    static void writeScenario(Path folder, String name, String json) throws IOException {
        // By default Files.writeString creates the file or truncates an existing one, so a save
        // overwrites it in place.
        Files.writeString(fileOf(folder, name), json, StandardCharsets.UTF_8);
    }

    static String readScenario(Path folder, String name) throws IOException {
        return Files.readString(fileOf(folder, name), StandardCharsets.UTF_8);
    }

    static boolean scenarioExists(Path folder, String name) {
        return Files.isRegularFile(fileOf(folder, name));
    }

    /** The names of the scenarios in the folder, sorted without regard to case; none if it can't be read. */
    static Iterable<String> listScenarios(Path folder) {
        List<String> names = new ArrayList<>();
        // The glob matches only names ending in .csr, so archived files ending in .csr.del are
        // left out; the extension is then cut from each name.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + EXTENSION)) {
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                if (Files.isRegularFile(file)) names.add(fileName.substring(0, fileName.length() - EXTENSION.length()));
            }
        } catch (IOException | RuntimeException e) {
            return names;
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Whether two names stand for the same scenario file; case is ignored, as on Windows. */
    static boolean sameScenarioName(String a, String b) {
        // A null first name never matches; a null argument makes equalsIgnoreCase return false.
        return a != null && a.equalsIgnoreCase(b);
    }

    /**
     * Takes a scenario off the list, keeping its file under the name with {@code .del} on the end
     * (replacing an earlier archive of that name). Nothing happens when it was never saved.
     */
    static void archiveScenario(Path folder, String name) throws IOException {
        Path file = fileOf(folder, name);
        // Checking first makes an unsaved name a no-op, where Files.move would otherwise throw for
        // a missing file.
        if (!Files.exists(file)) return;
        // For example, the name plan moves plan.csr to plan.csr.del.
        Files.move(file, file.resolveSibling(file.getFileName() + ARCHIVED), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Removes a scenario's file for good. */
    static void deleteScenario(Path folder, String name) throws IOException {
        Files.deleteIfExists(fileOf(folder, name));
    }
}
