/*
 * Drives ScenarioStorage's static file operations directly against a temp folder, with no window
 * involved. It covers writing, overwriting, listing, reading, name comparison, archiving and
 * deleting.
 */
package com.zalreren.cashure.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenarioStorageTest {

    @TempDir Path folder;

    @Test
    void scenarioFilesAreWrittenListedReadArchivedAndDeleted() throws Exception {
        ScenarioStorage.writeScenario(folder, "plan", "{}");
        ScenarioStorage.writeScenario(folder, "Budget", "{\"a\":1}");
        // A second write under the same name replaces the content; 328 reads the newer value.
        ScenarioStorage.writeScenario(folder, "Budget", "{\"a\":2}");
        // A file without the scenario extension must not show in the listing.
        Files.writeString(folder.resolve("notes.txt"), "not a scenario");
        assertEquals(List.of("Budget", "plan"), ScenarioStorage.listScenarios(folder));
        assertEquals("{\"a\":2}", ScenarioStorage.readScenario(folder, "Budget"));
        // Scenario names compare without regard to case.
        assertTrue(ScenarioStorage.sameScenarioName("Plan", "plan"));

        // Archiving keeps the file and its content but renames it with .del on the end, so it
        // drops out of the scenario checks.
        ScenarioStorage.archiveScenario(folder, "Budget");
        assertFalse(ScenarioStorage.scenarioExists(folder, "Budget"));
        assertEquals("{\"a\":2}", Files.readString(folder.resolve("Budget.csr.del")));
        ScenarioStorage.deleteScenario(folder, "plan");
        // The archived file isn't listed, so once plan is deleted the folder holds no scenarios.
        assertEquals(List.of(), ScenarioStorage.listScenarios(folder));
    }
}
