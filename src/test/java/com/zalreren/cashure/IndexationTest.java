/*
 * Checks Indexation's start year, fixed-percent and fixed-amount modes, and the age steps in
 * AgeRateSchedule.
 */
package com.zalreren.cashure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IndexationTest {

    @Test
    void growsFromItsStartYearAndNeverBelowZero() {
        Indexation linked = Indexation.startingAt(2030);
        // Before the start year the amount is left as it is.
        assertEquals(1000, linked.apply(1000, 0.03, 2029), 1e-9);
        assertEquals(1030, linked.apply(1000, 0.03, 2030), 1e-9);
        assertEquals(1020, new Indexation(Indexation.Mode.FIXED_PERCENT, 0.02, 0).apply(1000, 0.03, 2030), 1e-9);
        // 300 less 500 is floored at zero.
        assertEquals(0, new Indexation(Indexation.Mode.FIXED_AMOUNT, -500, 0).apply(300, 0.03, 2030), 1e-9);
    }

    @Test
    void ageRateStepsAtEachAge() {
        AgeRateSchedule schedule = new AgeRateSchedule(70, 80, 90, 75);
        assertEquals(1.0, schedule.rateAt(69), 1e-9);
        assertEquals(0.9, schedule.rateAt(70), 1e-9);
        assertEquals(0.75, schedule.rateAt(80), 1e-9);
    }
}
