/*
 * Reads a small saved plan from a test resource, rewriting its format version to test current,
 * older and newer files. It checks what PlanFileReader, SavedValueReader and PlanRulesReader make
 * of the file. readPlanFile returns nested maps and lists, which the tests walk down to the first
 * person of scenario A. The table and rule readers then turn those raw values into typed rows and
 * rates. They append a message to a shared warnings list for each value they skip, leave blank or
 * replace with a default.
 */
package com.zalreren.cashure.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.Indexation;
import com.zalreren.cashure.Json;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.StampDuty.BuyerType;
import com.zalreren.cashure.StampDuty.Region;
import com.zalreren.cashure.TaxParameter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PlanFileReaderTest {

    /**
     * Loads the resource as UTF-8 and replaces the literal version entry. This works only while
     * the resource spells it exactly as "formatVersion": 4 with one space.
     */
    private static String plan(int version) throws Exception {
        try (InputStream in = PlanFileReaderTest.class.getResourceAsStream("small-plan.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\"formatVersion\": 4", "\"formatVersion\": " + version);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> alex(Map<String, Object> plan) {
        // Follows scenarioA, then its people list, to the first person; if a key is missing, this
        // throws a NullPointerException rather than failing an assertion.
        return (Map<String, Object>) ((List<Object>) ((Map<String, Object>) plan.get("scenarioA")).get("people")).get(0);
    }

    @Test
    void readsACurrentFileAndWritesItBackEqual() throws Exception {
        Map<String, Object> plan = PlanFileReader.readPlanFile(plan(4));
        Map<String, Object> alex = alex(plan);
        // Money fields come back as the formatted text the form shows, thousands separators
        // included.
        assertEquals("400,000", alex.get("mainResidenceValue"));
        List<?> car = (List<?>) ((List<?>) alex.get("oneOffExpenseModel")).get(0);
        // The expense row's year cell comes back as an Integer, whereas the property row's amounts
        // below come back as Doubles.
        assertInstanceOf(Integer.class, car.get(2));
        assertEquals(List.of("Flat 1", 120.0, 60.0), ((List<?>) ((List<?>) alex.get("secondPropertyModel")).get(0)).subList(0, 3));
        // Writing the plan and parsing it back gives an equal map, and a second write gives
        // identical text, so a save and reload round trip is stable.
        String json = Json.toJson(plan);
        assertEquals(plan, Json.parse(json));
        assertEquals(json, Json.toJson(Json.parse(json)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsBackTheSavedTablesAllowanceRulesAndStampDuty() throws Exception {
        Map<String, Object> plan = PlanFileReader.readPlanFile(plan(4));
        List<String> warnings = new ArrayList<>();
        // Reads the expense table expecting 6 columns. The asserts show the unreadable second row
        // skipped and the missing sixth cell left null, each with its own warning.
        List<Object[]> rows = SavedValueReader.readTable((List<?>) alex(plan).get("oneOffExpenseModel"), 6, null, "Expenses", warnings);
        assertEquals(1, rows.size());
        assertEquals(List.of("New car", 20000, 2031, ExpenseIcon.CAR, false), Arrays.asList(rows.get(0)).subList(0, 5));
        assertNull(rows.get(0)[5]);
        // Cells are stored as tagged maps: a date map becomes a LocalDate, and an enum map naming
        // a constant that no longer exists becomes null, with a warning.
        assertEquals(LocalDate.of(2031, 5, 1), SavedValueReader.convertCell(Map.of("date", "2031-05-01"), "Expenses", warnings));
        assertNull(SavedValueReader.convertCell(Map.of("enum", ExpenseIcon.class.getName(), "name", "BOAT"), "Expenses", warnings));
        assertEquals(List.of("Expenses: row 2 wasn't readable, so it was skipped",
                "Expenses: the file has fewer columns than this version, so some cells were left blank",
                "Expenses: 'BOAT' no longer exists, so it was left blank"), warnings);

        Map<String, Object> household = (Map<String, Object>) plan.get("household");
        warnings.clear();
        // Only the known rule is kept; the unknown rule name is dropped with a warning rather than
        // failing the read.
        assertEquals(Map.of(TaxParameter.BASIC_RATE_THRESHOLD, new Indexation(Indexation.Mode.FIXED_PERCENT, 0.01, 2028)),
                PlanRulesReader.parseAllowanceRules((Map<String, Object>) household.get("allowanceRules"), warnings));
        assertEquals(List.of("Tax allowance rule 'OLD_RULE' is no longer used, so it was ignored"), warnings);
        StampDuty.RateTable duty = PlanRulesReader.parseStampDuty((Map<String, Object>) household.get("stampDutyRates"), warnings);
        // The Wales bands from the file replace today's, and an empty first-time-buyer list stays
        // empty instead of falling back to defaults.
        assertEquals(List.of(new StampDuty.TaxBand(0, 0), new StampDuty.TaxBand(250_000, 0.05)), duty.bandsFor(Region.WALES, BuyerType.STANDARD));
        assertEquals(List.of(), duty.bandsFor(Region.WALES, BuyerType.FIRST_TIME));
        // The regions the file lacks keep today's rates.
        assertEquals(StampDuty.defaultRateTable().bandsFor(Region.SCOTLAND, BuyerType.ADDITIONAL), duty.bandsFor(Region.SCOTLAND, BuyerType.ADDITIONAL));
        assertEquals(StampDuty.defaultRateTable().firstTimeLimit(Region.ENGLAND_NI), duty.firstTimeLimit(Region.ENGLAND_NI));
        // The index is 1 because the ignored allowance rule's warning is still first in the list;
        // the England and Northern Ireland warning is the first one stamp duty adds.
        assertEquals("Stamp duty rates for " + Region.ENGLAND_NI.label + " weren't in the file, so today's rates were used", warnings.get(1));
    }

    @Test
    void upgradesOlderVersions() throws Exception {
        // Versions 2 and 1 are upgraded on read. The version 1 home value comes out as 1,600,000
        // where versions 2 and 4 give 400,000, and version 2's property amounts differ from
        // version 4's, so the upgrades change stored figures as well as the version.
        Map<String, Object> v2 = alex(PlanFileReader.readPlanFile(plan(2)));
        assertEquals("400,000", v2.get("mainResidenceValue"));
        assertEquals(List.of(300.0, 150.0), ((List<?>) ((List<?>) v2.get("secondPropertyModel")).get(0)).subList(1, 3));
        Map<String, Object> v1 = alex(PlanFileReader.readPlanFile(plan(1)));
        assertEquals("1,600,000", v1.get("mainResidenceValue"));
    }

    @Test
    void refusesWhatIsNotAPlanItCanRead() throws Exception {
        // Each case pairs a bad input with the start of the expected message. The check uses
        // startsWith because some messages go on with details such as the parse error or the
        // version found.
        String[][] cases = {
                {"{\"file\": ", "This isn't a readable plan file: "},
                {"[]", "This isn't a Cashure plan file."},
                {plan(4).replace("\"formatVersion\": 4,", ""), "This plan file has no version number, so it can't be read."},
                {plan(4).replace("\"formatVersion\": 4", "\"formatVersion\": \"4\""), "This plan file has no version number, so it can't be read."},
                {plan(5), "This plan was saved by a newer version of the planner (file version 5"},
                {plan(4).replace("scenarioA", "scenarioX"), "This plan file has no people in it, so it can't be opened."},
        };
        for (String[] c : cases) {
            String message = assertThrows(PlanFileReader.PlanFileException.class, () -> PlanFileReader.readPlanFile(c[0])).getMessage();
            assertTrue(message.startsWith(c[1]), message);
        }
        // NaN has no JSON form, so writing one is refused.
        assertThrows(Json.JsonException.class, () -> Json.toJson(Map.of("x", Double.NaN)));
    }
}
