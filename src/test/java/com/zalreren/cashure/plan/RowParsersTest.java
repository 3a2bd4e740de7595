/*
 * Feeds each row parser one bad row at a time and checks the exact refusal message, which names
 * the owner, the table and row, and the field. Rows are arrays of cells in each table's column
 * order, built by small helpers. DebtRowParser and LoanRowParser also receive the names a row may
 * refer to and the plan's start year, which bound the links and years they accept. The second test
 * covers pension rows, allowance settings and a tax rate, whose exception also carries the key of
 * the setting at fault.
 */
package com.zalreren.cashure.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalreren.cashure.StampDuty;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RowParsersTest {

    /**
     * The plan's first year, passed to the parsers that check start, loan and maturity years
     * against it.
     */
    private static final int START = 2026;

    /**
     * Requires the call to throw PlanValidationException with exactly this message, and returns
     * the exception so a caller can check its other fields.
     */
    private static PlanValidationException refuses(String message, Executable call) {
        PlanValidationException e = assertThrows(PlanValidationException.class, call);
        assertEquals(message, e.getMessage());
        return e;
    }

    private static List<Object[]> rows(Object... cells) {
        return List.<Object[]>of(cells);
    }

    /** A debt row: [name, type, balance, rate %, repayment, payment, frequency, start, to repay, end, property, offset, shared]. */
    private static Object[] debt(String repayment, int start, int end, String property, String offset) {
        // Every cell except the repayment type, years and links is fixed, so each debt refusal
        // below comes from one of those cells.
        return new Object[] {"Mortgage", "Mortgage", 100_000, 4, repayment, 500, "Monthly", start, false, end, property, offset, false};
    }

    /** The default DB row with some cells changed, as index/value pairs. */
    private static List<Object[]> db(Object... changes) {
        // Changes are read in pairs, index then value, so db(11, 25.0, 12, 0.0) sets cells 11 and
        // 12; an odd count runs past the end of changes.
        Object[] row = DbPensionParser.defaultRow();
        for (int i = 0; i < changes.length; i += 2) row[(Integer) changes[i]] = changes[i + 1];
        return rows(row);
    }

    @Test
    void refusesABadAccountDebtLoanOrPropertyRow() {
        // 120 is the equities share, above the 100% limit, with every other cell in range.
        refuses("You ISA account 1 equities: must be between 0 and 100%",
                () -> AccountRowParser.parseAccounts(rows("", 1000, 120, 3, 0.2, 0, null, 0), "You", "ISA", true));
        refuses("You GIA account 1 deferred until: enter a year, e.g. 2030 (blank for none)",
                () -> AccountRowParser.parseAccounts(rows("", 1000, 80, 3, 0.2, 0, 500, 1800), "You", "GIA", true));
        refuses("You savings account 1 interest rate: must be between -5% and 15%",
                () -> SavingsAccountParser.parseSavingsAccounts(rows("", 1000, "Fixed rate", 20), "You"));
        refuses("Maturity year row 1: must be a whole number",
                () -> GiltRowParser.parseGilts(rows("UKT", 10_000, 4.25, "2030.5", false), "You", START));
        refuses("Face value row 1: must be a number",
                () -> BondParser.parseBonds(rows("", "", 4, 2030, false, false), "You", START));
        List<String> flats = List.of("Flat 1");
        List<String> savers = List.of("Saver");
        // A start year before START is refused. The later rows use 0, which the message allows for
        // a debt owed now.
        refuses("You debt 1 start year: must be 2026 or later (or blank if you owe it now)",
                () -> DebtRowParser.parseDebts(rows(debt("Repayment", 2025, 0, null, null)), "You", flats, savers, START));
        // An interest-only debt starting at START + 5 needs an end year from that year on, so
        // START + 4 is refused with the start year in the message.
        refuses("You debt 1 end year: must be 2031 or later",
                () -> DebtRowParser.parseDebts(rows(debt("Interest only", 2031, 2030, null, null)), "You", flats, savers, START));
        refuses("You debt 1 linked property: 'Flat 9' isn't one of this person's properties",
                () -> DebtRowParser.parseDebts(rows(debt("Repayment", 0, 0, "Flat 9", null)), "You", flats, savers, START));
        refuses("You debt 1 offset account: 'Easy' isn't one of this person's savings accounts",
                () -> DebtRowParser.parseDebts(rows(debt("Repayment", 0, 0, "Home", "Easy")), "You", flats, savers, START));
        // The first row, linked to 'Home' with 'Saver', is accepted, so 'Home' needs no entry in
        // the property list. The second row reuses 'Saver' and is refused, since one account
        // offsets at most one debt.
        refuses("You debt 2 offset account: 'Saver' already offsets another debt",
                () -> DebtRowParser.parseDebts(List.of(debt("Repayment", 0, 0, "Home", "Saver"), debt("Repayment", 0, 0, "Flat 1", "Saver")),
                        "You", flats, savers, START));
        List<String> people = List.of("Jo");
        // A future loan must start in START or later. An existing loan must be in a past year, so
        // START + 1 is refused below; 0 means no year.
        refuses("You loan 1 year: a future loan must be made in 2026 or later",
                () -> LoanRowParser.parseLoans(rows("", "Jo", "Future loan", 2025, 5000, 0, 100, "Monthly"), "You", people, START));
        refuses("You loan 1 year: must be a past year (or blank)",
                () -> LoanRowParser.parseLoans(rows("", "", "Existing loan", 2027, 5000, 0, 100, "Monthly"), "You", people, START));
        // 150% is outside the 0–100% range; the Yearly frequency shows the check does not depend
        // on frequency.
        refuses("You loan 1 interest rate: must be between 0% and 100%",
                () -> LoanRowParser.parseLoans(rows("", "", "Existing loan", 0, 5000, 150, 100, "Yearly"), "You", people, START));
        refuses("You loan 1 borrower: 'Sam' isn't another person in this plan",
                () -> LoanRowParser.parseLoans(rows("", "Sam", "Existing loan", 0, 5000, 0, 100, "Monthly"), "You", people, START));
        // An ownership share of 0 is refused: the range excludes 0 and includes 100.
        refuses("Ownership share row 1: must be over 0% and at most 100%",
                () -> PropertyParser.readProperties(rows("Flat", 200_000, 0, 0, true, "", 0, 0, null, 0, false, false)));
        // A sale in the purchase year is refused, so the sale must be strictly later.
        refuses("Sale year row 1: must be after the year it is bought",
                () -> PropertyParser.readProperties(rows("Flat", 200_000, 0, 2030, true, "", 0, 2030, null, 100, false, false)));
    }

    @Test
    void refusesABadPensionRowAllowanceOrTaxRate() {
        // A lump sum age of 30 is below the 40–100 range; 0 is the only value allowed outside it.
        refuses("You DC pension row 1 lump sum age: must be an age between 40 and 100 (or 0 for as soon as you can)",
                () -> DcPotSource.parseDcPots(rows("", 1000, 80, 3, 0.2, 0, false, 0, "As one lump sum", 30, "Savings", null), "You"));
        // A protected pension age of 65 is above the 40–60 range for that field.
        refuses("You DC pension row 1 protected pension age: must be an age between 40 and 60 (or blank for none)",
                () -> DcPotSource.parseDcPots(rows("", 1000, 80, 3, 0.2, 0, false, 0, "25% of each withdrawal", null, "Savings", 65), "You"));
        // DB messages name the field first and the row after it, unlike the person-first messages
        // above.
        String row = " (DB pension/annuity row 1)";
        refuses("Annual amount" + row + ": can't be negative", () -> DbPensionParser.parseDbPensions(db(2, -1.0)));
        refuses("Spouse's pension" + row + ": must be between 0 and 100%", () -> DbPensionParser.parseDbPensions(db(5, 150.0)));
        refuses("Start age" + row + ": must be an age between 40 and 100", () -> DbPensionParser.parseDbPensions(db(3, 30)));
        // With cell 11 at 25.0 and cell 12 at 0.0, the commutation factor is refused; per the
        // message, the factor must be above 0 only when commuting.
        refuses("Commutation factor" + row + ": must be above 0 to commute", () -> DbPensionParser.parseDbPensions(db(11, 25.0, 12, 0.0)));
        // An accrual of 0 is refused once the row's type is an active DB scheme, since the field
        // is the n in 1/n.
        refuses("Accrual" + row + ": enter the n in 1/n, e.g. 60", () -> DbPensionParser.parseDbPensions(db(1, "DB (active)", 14, 0.0)));
        refuses("Annuity rate" + row + ": must be above 0% and at most 20%",
                () -> DbPensionParser.parseDbPensions(db(1, "Annuity (buy from pot)", 17, 0.0)));
        // In full-allowance mode, Double.MAX_VALUE as the allowance is refused as leaving no
        // allowance to use.
        refuses("GIA top-up: no allowance to use",
                () -> AllowanceParser.parseAllowance(AllowanceParser.AllowanceMode.FULL_ALLOWANCE, "", Double.MAX_VALUE, "GIA top-up"));
        // A fixed amount above the 20,000 cap is refused, with the cap written into the message.
        refuses("ISA top-up: cannot exceed £20,000",
                () -> AllowanceParser.parseAllowance(AllowanceParser.AllowanceMode.FIXED_AMOUNT, "£25,000", 20_000, "ISA top-up"));
        refuses("GIA CGT-exempt draw: must be non-negative", () -> AllowanceParser.parseAllowanceOption(3, "-5", "GIA CGT-exempt draw"));
        // The lookup answers only the basic rate key, with text that is not a number. The
        // exception's suggestion is that key, so the caller can point the user at the setting.
        PlanValidationException e = refuses("Basic rate: must be a number (e.g. 6.27)", () -> TaxRulesBuilder.buildRates(
                key -> key.equals("taxBasicRatePercent") ? "twenty" : null, Map.of(), StampDuty.defaultRateTable()));
        assertEquals("taxBasicRatePercent", e.getSuggestion());
    }
}
