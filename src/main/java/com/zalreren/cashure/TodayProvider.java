/*
 * Gives the date to treat as today: the fixed date of the enclosing runScoped call, or else the
 * clock, which defaults to the system date.
 */
package com.zalreren.cashure;

import java.time.LocalDate;

public final class TodayProvider {
    private static final java.util.function.Supplier<LocalDate> DEFAULT_CLOCK = LocalDate::now;
    private static volatile java.util.function.Supplier<LocalDate> clock = DEFAULT_CLOCK;

    public static LocalDate today() {
        LocalDate d = RequestScope.currentDate();
        return d != null ? d : clock.get();
    }
}
