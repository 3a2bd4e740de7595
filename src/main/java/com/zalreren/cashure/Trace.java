package com.zalreren.cashure;

public final class Trace {
    // Trace output is off unless the cashure.trace system property is set.
    private static final boolean TRACE_ENABLED = Boolean.getBoolean("cashure.trace");

    /**
     * TRACE_ENABLED is read once at class load, so setting the property later has no effect.
     */
    public static void trace(String message) {
        if (TRACE_ENABLED) {
            System.out.println(message);
        }
    }
}
