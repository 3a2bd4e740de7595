/*
 * Checks LicenceKey request codes and ledger reading. fromMachineId trims a machine id, ignores
 * its case, and turns it into four groups of four characters plus a check character. normalise and
 * isSameKey accept other case and spacing but reject a mistyped or shortened code.
 * IssuedLicences.readLicences parses the CSV ledger.
 */
package com.zalreren.cashure.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceKeyTest {

    @Test
    void machineGuidGivesACheckedRequestCode() {
        String code = LicenceKey.fromMachineId(" 4C4C4544-0042-3510-8052-B4C04F4E4D32 ");
        // Seventeen characters from 0–9 and A–Z, hyphenated after every four.
        assertTrue(code.matches("[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]"), code);
        assertEquals(code, LicenceKey.fromMachineId("4c4c4544-0042-3510-8052-b4c04f4e4d32"));
        // Lower case and spaces in place of hyphens still count as the same code.
        assertTrue(LicenceKey.isSameKey(code, code.toLowerCase().replace("-", " ")));
        // A blank machine id is rejected instead of producing a code.
        assertThrows(IllegalArgumentException.class, () -> LicenceKey.fromMachineId(" "));
    }

    @Test
    void aMistypedCharacterIsRefused() {
        String code = LicenceKey.fromMachineId("machine-1");
        char first = code.charAt(0);
        // Uses 7 or 8, whichever differs from the original first character, so the first character
        // always changes.
        String typo = (first == '7' ? '8' : '7') + code.substring(1);
        // normalise returns null when the check character doesn't match, and also when a character
        // is missing.
        assertNull(LicenceKey.normalise(typo));
        assertFalse(LicenceKey.isSameKey(code, typo));
        assertNull(LicenceKey.normalise(code.substring(1)));
    }

    @Test
    void ledgerReadsQuotedFieldsAndSkipsHeaderAndBadDates(@TempDir Path dir) throws Exception {
        // An empty key file is enough for issuedLicencesFile to place the ledger beside it.
        Path key = Files.writeString(dir.resolve("licence-private.enc"), "");
        Path ledger = IssuedLicences.issuedLicencesFile(key);
        // The rows cover a header, a quoted field holding a comma, quotes doubled inside a quoted
        // field, an impossible date, and a fixed-term row. Empty expiry fields mean no expiry.
        Files.writeString(ledger, """
                licenseId,licensee,email,issuedOn,expiresOn,notes
                L-1,"Smith, Jo",jo@example.com,2026-01-02,,"said ""hi\"\"
                L-2,Ann,ann@example.com,2026-13-40,,
                L-3,Bo,bo@example.com,2026-02-01,2026-03-01,
                """);
        List<IssuedLicences.LicenceRecord> rows = IssuedLicences.readLicences(ledger);
        // The row with month 13 is skipped rather than failing the whole read.
        assertEquals(List.of("L-1", "L-3"), rows.stream().map(IssuedLicences.LicenceRecord::licenceId).toList());
        assertEquals("Smith, Jo", rows.get(0).licensee());
        assertEquals("said \"hi\"", rows.get(0).notes());
        assertTrue(rows.get(0).isPerpetual());
        // A fixed-term licence counts as expired on the day after its expiry date.
        assertTrue(rows.get(1).isExpiredOn(LocalDate.of(2026, 3, 2)));
        // A missing ledger reads as an empty list, with no exception.
        assertEquals(List.of(), IssuedLicences.readLicences(dir.resolve("missing.csv")));
    }
}
