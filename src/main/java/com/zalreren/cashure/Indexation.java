package com.zalreren.cashure;

/**
 * Indexation policy for an income amount. Parameterises how the amount grows
 * from year to year, starting at {@code startYear}:
 *
 *   {@link Mode#INFLATION_PLUS_OFFSET} — amount × (1 + inflation + value)
 *   {@link Mode#FIXED_PERCENT}         — amount × (1 + value), inflation ignored.
 *                                        A negative {@code value} gives a shrinking amount.
 *   {@link Mode#FIXED_AMOUNT}          — amount + value, inflation ignored.
 *
 * The result never drops below zero.
 */
public record Indexation(Mode kind, double value, int startYear) {

    public enum Mode { INFLATION_PLUS_OFFSET, FIXED_PERCENT, FIXED_AMOUNT }

    /** Default: amount × (1 + inflation). */
    public static final Indexation INFLATION_LINKED = new Indexation(Mode.INFLATION_PLUS_OFFSET, 0, 0);

    /** Nominal-fixed: amount unchanged, never grows with inflation. */
    public static final Indexation FIXED = new Indexation(Mode.FIXED_AMOUNT, 0, 0);

    /**
     * Inflation-linked with no offset, with growth held off until the given year.
     */
    public static Indexation startingAt(int year) {
        return new Indexation(Mode.INFLATION_PLUS_OFFSET, 0, year);
    }

    /** Next-year base amount given this year's base and the inflation rate. */
    public double apply(double amount, double inflation, int year) {
        // Years before startYear return the amount unchanged, so growth only begins once startYear
        // is reached.
        if (year < startYear) return amount;
        double next = switch (kind) {
            case INFLATION_PLUS_OFFSET -> amount * (1 + inflation + value);
            case FIXED_PERCENT         -> amount * (1 + value);
            case FIXED_AMOUNT          -> amount + value;
        };
        // The clamp stops a negative offset or deflation from driving the amount below zero. For
        // example, FIXED_AMOUNT with value -500 applied to 300 gives 0, not -200.
        return Math.max(0, next);
    }
}
