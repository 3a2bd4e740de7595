/*
 * Checks the two text helpers in LicenceDialog. expiryWarning gives a notice only from fourteen
 * days before expiry, and licenceSummary gives a one-line status. Both take today's date as an
 * argument, so a fixed TODAY keeps the wording and day counts stable.
 */
package com.zalreren.cashure.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import org.junit.jupiter.api.Test;

class LicenceDialogTest {

    private static final LocalDate TODAY = LocalDate.of(2026, 6, 1);

    /**
     * The licence started a year before TODAY. A null day count means no expiry date, which the
     * helpers treat as never expiring.
     */
    private static LicenceData expiringIn(Integer days) {
        return new LicenceData(1, LicenceValidator.PRODUCT_ID, "L-1", "ABCD-EFGH-JKMN-PQRS-T", TODAY.minusYears(1),
                days == null ? null : TODAY.plusDays(days), "jo@example.com", "standard");
    }

    @Test
    void theExpiryNoticeShowsFromFourteenDaysLeft() {
        // Fifteen days out gives no notice, and so does a licence without an expiry or no licence
        // at all.
        assertNull(LicenceDialog.expiryWarning(expiringIn(15), TODAY));
        assertNull(LicenceDialog.expiryWarning(expiringIn(null), TODAY));
        assertNull(LicenceDialog.expiryWarning(null, TODAY));
        // Wording changes with the day count: plural days, "1 day", or "today" at zero.
        assertTrue(LicenceDialog.expiryWarning(expiringIn(14), TODAY).startsWith("Your licence expires in 14 days (2026-06-15).\n"));
        assertTrue(LicenceDialog.expiryWarning(expiringIn(1), TODAY).startsWith("Your licence expires in 1 day (2026-06-02)."));
        assertTrue(LicenceDialog.expiryWarning(expiringIn(0), TODAY).startsWith("Your licence expires today (2026-06-01)."));
    }

    @Test
    void theSummaryNamesTheLicenseeAndTheTimeLeft() {
        // A past expiry reads "expired" with no count, and a null licence gives an empty string
        // instead of failing.
        assertEquals("Licensed to jo@example.com – never expires", LicenceDialog.licenceSummary(expiringIn(null), TODAY));
        assertEquals("Licensed to jo@example.com – expires 2026-06-11 (10 days left)", LicenceDialog.licenceSummary(expiringIn(10), TODAY));
        assertEquals("Licensed to jo@example.com – expires 2026-06-02 (1 day left)", LicenceDialog.licenceSummary(expiringIn(1), TODAY));
        assertEquals("Licensed to jo@example.com – expires 2026-06-01 (today)", LicenceDialog.licenceSummary(expiringIn(0), TODAY));
        assertEquals("Licensed to jo@example.com – expired 2026-05-31", LicenceDialog.licenceSummary(expiringIn(-1), TODAY));
        assertEquals("", LicenceDialog.licenceSummary(null, TODAY));
    }
}
