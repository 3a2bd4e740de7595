package com.zalreren.cashure;

import java.time.LocalDate;
import java.util.function.IntToDoubleFunction;

/**
 * Fractional-year compounding shared by the series growth accumulators.
 */
public final class SeriesMath
{
    /**
     * The rate for year {@code startYear + count}, geometrically blended with the rate
     * for the year before it: the current year's rate gets weight {@code factor}
     * (clamped to 0..1) and the previous year's the rest. For {@code count == 0}
     * the current rate is returned unblended.
     * <p>
     * Years outside {@code startYear} to {@code startYear + yearCount - 1} use {@code defaultV}.
     */
    public static double compoundSeries(IntToDoubleFunction series, int startYear, int yearCount, int count, double factor, double defaultV)
    {
        double v = seriesOrDefault(series, startYear, yearCount, startYear + count, defaultV);
        if (count == 0) return v;

        // Clamping stops a weight outside 0..1 from extrapolating past either year's rate.
        factor = Math.max(0, Math.min(1, factor));
        double head = seriesOrDefault(series, startYear, yearCount, startYear + count-1, defaultV);
        // Example: previous 0.10, current 0.20, factor 0.5 gives sqrt(1.1 * 1.2) - 1, about
        // 0.1489.
        return Math.pow(1.0 + head, 1.0 - factor) * Math.pow(1.0 + v, factor) - 1.0;
    }

    /**
     * Here count is the length of the range, the value callers pass as yearCount.
     */
    private static double seriesOrDefault(IntToDoubleFunction series, int startYear, int count, int year, double defaultV)
    {
        return (year >= startYear && year < startYear + count) ? series.applyAsDouble(year) : defaultV;
    }

    /**
     * Fraction of the year from {@code d}, inclusive, to the end of that year:
     * one for January 1st, falling to one day's share on December 31st.
     */
    public static double remainingYearFraction(LocalDate d)
    {
        double yearLen = d.isLeapYear() ? 366 : 365;
        // 1 January gives (365 - 1 + 1) / 365 = 1, and 31 December gives 1/365, so the result is
        // never zero.
        return (yearLen - d.getDayOfYear() + 1) / yearLen;
    }
}
