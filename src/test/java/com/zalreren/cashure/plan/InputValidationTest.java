/*
 * Checks the helpers that turn form text into numbers (InputParser) and that check dates and
 * amounts (PlanValidator). Every refusal is a PlanValidationException whose message begins with
 * the field label the caller passed in. The tests call static methods only and share no state.
 */
package com.zalreren.cashure.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import org.junit.jupiter.api.Test;

class InputValidationTest {

    /**
     * Requires the call to throw PlanValidationException and returns its message, so each case can
     * compare the exact wording the user sees.
     */
    private static String refusal(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(PlanValidationException.class, call).getMessage();
    }

    @Test
    void parsesMoneyAndRefusesBadNumbersWithTheFieldLabel() throws Exception {
        // The currency sign and thousands separator are accepted here, giving 1000, yet
        // optionalDouble refuses a currency sign further down, so the parsers differ in the text
        // they accept. A blank gives 0 from optionalDouble but null from parseOptionalNonNegative.
        assertEquals(1000, InputParser.parseNonNegativeDouble("£1,000", "Salary"), 1e-9);
        assertEquals(0, InputParser.optionalDouble(" ", "Balance"), 1e-9);
        assertNull(InputParser.parseOptionalNonNegative("  ", "Cap"));
        assertEquals("Salary: must be a non-negative number", refusal(() -> InputParser.parseNonNegativeDouble("-5", "Salary")));
        assertEquals("Cap: must be blank, or a non-negative number", refusal(() -> InputParser.parseOptionalNonNegative("x", "Cap")));
        // A decimal year is refused outright rather than cut down to a whole number.
        assertEquals("Year: must be a whole number", refusal(() -> InputParser.optionalInt("2030.5", "Year")));
        assertEquals("Count: must be a positive whole number", refusal(() -> InputParser.parsePositiveInt("0", "Count")));
        assertEquals("Balance: must be a number", refusal(() -> InputParser.optionalDouble("£5", "Balance")));
    }

    @Test
    void refusesImpossibleDates() throws Exception {
        LocalDate today = LocalDate.of(2026, 6, 1);
        LocalDate born = LocalDate.of(1960, 6, 1);
        PlanValidator.checkDateOfBirth(born, today, "You");
        // Retiring exactly on the 106th birthday is accepted, while one day later is refused
        // below, so the limit sits at born plus 106 years.
        PlanValidator.checkRetirementDate(born, born.plusYears(106), "You");
        assertEquals("You date of birth: must be in the past", refusal(() -> PlanValidator.checkDateOfBirth(today, today, "You")));
        assertEquals("You date of birth: implies an age over 100 -- please check",
                refusal(() -> PlanValidator.checkDateOfBirth(today.minusYears(101), today, "You")));
        assertEquals("You retirement date: implies retiring beyond age 105 -- please check",
                refusal(() -> PlanValidator.checkRetirementDate(born, born.plusYears(106).plusDays(1), "You")));
        assertEquals("You plan until age: beyond age 105 -- please check",
                refusal(() -> PlanValidator.checkPlanUntilAge(born, born.plusYears(80), 26.2, "You")));
        assertEquals("You balances as of: must not be in the future",
                refusal(() -> PlanValidator.checkBalancesDate(today.plusDays(1), today, "You")));
    }

    @Test
    void refusesAFlexibleIncomeAboveTheSmallerTarget() throws Exception {
        // 20000.004 passes while 20000.01 fails, so the check allows a slack of under a penny
        // above the smaller of the two figures, here 20000.
        PlanValidator.checkFlexibleIncome(20000.004, 30000, 20000, "You");
        refusal(() -> PlanValidator.checkFlexibleIncome(20000.01, 30000, 20000, "You"));
    }
}
