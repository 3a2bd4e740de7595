package com.zalreren.cashure;

import java.util.List;

/** One seed's ranking basis: depletion flag, year and age, income, final net worth and shortfall. */
public record RankedOutcome(int index, List<YearProjection> years, boolean ranOut, int depletionYear, int depletionAge, double totalIncome, double finalNetWorth, int finalYear, double shortfall) {
    /** Sum of unpaid target income over ran-out years before the horizon, each divided by its cumulative inflation factor when positive. */
    private static double totalShortfall(List<YearProjection> years, int horizonYear) {
        double s = 0;
        for (YearProjection y : years) {
            // Assumes rows ascend by year. Rows at or after the horizon are never counted.
            if (y.year >= horizonYear) break;
            if (y.ranOutOfMoney) {
                // Counts only the unpaid part. Income above target contributes 0.
                double diff = Math.max(0, y.effectiveTargetIncome - y.income);
                // A 1000 gap with a factor of 1.25 adds 800.
                s += y.cumulativeInflationFactor > 0 ? diff / y.cumulativeInflationFactor : diff;
            }
        }
        return s;
    }

    /**
     * Ranks an outcome from its rows: total income over all rows, final net worth and year from the last row
     * before the horizon, and the first ran-out row before the horizon (-1 if none).
     */
    public static RankedOutcome of(int index, List<YearProjection> years, int horizonYear) {
        double totalIncome = 0;
        // Income is summed over all rows, including those at or after the horizon.
        for (YearProjection y : years) totalIncome += y.income;
        YearProjection last = lastRecordBefore(years, horizonYear);
        double finalNetWorth = last == null ? 0 : last.netWorth;
        // With no rows, net worth is 0 and the final year is the horizon.
        int finalYear = last == null ? horizonYear : last.year;
        boolean ranOut = false;
        int depletionYear = -1, depletionAge = -1;
        for (YearProjection y : years) {
            if (y.year >= horizonYear) break;
            if (y.ranOutOfMoney) {
                ranOut = true;
                depletionYear = y.year;
                depletionAge = y.age;
                break;
            }
        }
        // Shortfall stays 0 unless a ran-out row exists before the horizon.
        return new RankedOutcome(index, years, ranOut, depletionYear, depletionAge, totalIncome, finalNetWorth, finalYear, ranOut ? totalShortfall(years, horizonYear) : 0);
    }

    /** The latest row strictly before the horizon, the last row when there is none, or null for no rows. */
    private static YearProjection lastRecordBefore(List<YearProjection> years, int horizonYear) {
        if (years.isEmpty()) return null;
        YearProjection last = years.get(years.size() - 1);
        for (int i = years.size() - 1; i >= 0; i--) {
            YearProjection y = years.get(i);
            // If no row precedes the horizon, the result stays as the final row, even though it
            // lies at or after the horizon.
            if (y.year < horizonYear) { last = y; break; }
        }
        return last;
    }

    /** Ranks the combined household rows, taking the depletion from the two per-person outcomes (the earlier one
     *  when both ran out). */
    public static RankedOutcome pairOf(int index, List<YearProjection> alive, RankedOutcome first, RankedOutcome second, int horizonYear) {
        double totalIncome = 0;
        for (YearProjection y : alive) totalIncome += y.income;

        YearProjection last = lastRecordBefore(alive, horizonYear);
        double finalNetWorth = last == null ? 0 : last.netWorth;
        int finalYear = last == null ? horizonYear : last.year;

        boolean ranOut = false;
        int depletionYear = -1;
        int depletionAge = -1;
        // Earliest depletion of either person.
        if (first.ranOut() && second.ranOut()) {
            ranOut = true;
            // On equal years, the first person's year and age are taken.
            boolean firstEarlier = first.depletionYear() <= second.depletionYear();
            depletionYear = firstEarlier ? first.depletionYear() : second.depletionYear();
            depletionAge = firstEarlier ? first.depletionAge() : second.depletionAge();
        } else if (first.ranOut()) {
            ranOut = true;
            depletionYear = first.depletionYear();
            depletionAge = first.depletionAge();
        } else if (second.ranOut()) {
            ranOut = true;
            depletionYear = second.depletionYear();
            depletionAge = second.depletionAge();
        }

        // Shortfall comes from the combined rows, not from the two per-person shortfalls.
        return new RankedOutcome(index, alive, ranOut, depletionYear, depletionAge, totalIncome, finalNetWorth, finalYear,
                ranOut ? totalShortfall(alive, horizonYear) : 0);
    }
}
