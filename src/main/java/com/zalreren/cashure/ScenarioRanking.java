package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ScenarioRanking {
    private final List<RankedOutcome> byRankBase;
    private final List<RankedOutcome> byRankOrdered;
    private final int[] rankIndex;
    private final int[] order;      // sample position -> original seed index when downsampled, else null.
    private double wealthToday = Double.NaN;   // the batch's average wealth today, NaN until set.
    public double wealthToday() { return wealthToday; }
    /**
     * These setters change this ranking in place and return it for chaining.
     */
    public ScenarioRanking withWealthToday(double value) { this.wealthToday = value; return this; }

    private double adjustment = 0;   // shift that aligns the sampled success share with the full run.
    public ScenarioRanking withAdjustment(double value) { this.adjustment = value; return this; }

    private long[] seeds;        // the full run's seeds, set only for a bootstrap config.
    public ScenarioRanking withSeeds(long[] s) { this.seeds = s; return this; }
    /** Share the adjustment and seeds with a derived ranking (rebase / merge). */
    ScenarioRanking copySettings(ScenarioRanking src) { this.adjustment = src.adjustment; this.seeds = src.seeds; return this; }

    /** The first-to-last year span covered by the seed behind this position, or {@code null} when no seeds were
     *  recorded or the seed index is out of range. */
    public String yearRangeOf(int rankPosition) {
        if (seeds == null) return null;
        int orig = originalIndex(rankPosition);
        // Guards an order entry that points past the recorded seeds.
        if (orig < 0 || orig >= seeds.length) return null;
        int lo = YearSeries.low(seeds[orig]);
        // hi = lo + high - 1, so low 1950 with high 30 gives "1950–1979".
        int hi = lo + YearSeries.high(seeds[orig]) - 1;
        return lo + "\u2013" + hi;
    }
    /** Share of outcomes that never ran out (0 when there are none). */
    public double averageShortfall() {
        return size() == 0 ? 0 : (size() - countSuccessful()) / (double) size();
    }
    /** That share plus the adjustment, clamped to [0, 1]. */
    public double clampedSuccess() { return Math.max(0, Math.min(1, averageShortfall() + adjustment)); }

    /** Builds the ranking over all outcomes, sorting them both by index and into rank order, and precomputing
     *  each outcome's 1-based rank. */
    public ScenarioRanking(List<RankedOutcome> outcomes, int[] order) {
        // Cloned, so later changes to the caller's array do not alter the sample map.
        this.order = order == null ? null : order.clone();
        this.byRankBase = new ArrayList<>(outcomes);
        // Sorted by index, so get(r) returns the outcome whose index is r when indices run
        // 0..size-1.
        byRankBase.sort(Comparator.comparingInt(RankedOutcome::index));
        // Outcomes that ran out come first (earliest depletion, then largest shortfall); the rest follow by
        // deflated final net worth, ascending.
        List<RankedOutcome> ranOut = new ArrayList<>(), ok = new ArrayList<>();
        for (RankedOutcome o : outcomes) (o.ranOut() ? ranOut : ok).add(o);
        ranOut.sort(Comparator.comparingInt(RankedOutcome::depletionYear)
                .thenComparing(Comparator.comparingDouble(RankedOutcome::shortfall).reversed())
                .thenComparingInt(RankedOutcome::index));
        ok.sort(Comparator.comparingDouble(ScenarioRanking::deflatedFinalNetWorth)
                .thenComparingInt(RankedOutcome::index));
        List<RankedOutcome> byRankOrdered = new ArrayList<>(outcomes.size());
        byRankOrdered.addAll(ranOut);
        byRankOrdered.addAll(ok);
        this.byRankOrdered = byRankOrdered;
        this.rankIndex = new int[outcomes.size()];
        // Indices must lie in 0..size-1 or this throws. With duplicate indices, the later position
        // overwrites the earlier one.
        for (int i = 0; i < byRankOrdered.size(); i++) rankIndex[byRankOrdered.get(i).index()] = i + 1;
    }
    /** Net worth of the final year's row divided by its cumulative inflation factor (when positive), or the
     *  outcome's final net worth when no row matches. */
    private static double deflatedFinalNetWorth(RankedOutcome rank) {
        List<YearProjection> years = rank.years();
        for (int i = years.size() - 1; i >= 0; i--) {
            YearProjection y = years.get(i);
            if (y.year == rank.finalYear())
                return y.cumulativeInflationFactor > 0 ? y.netWorth / y.cumulativeInflationFactor : y.netWorth;
        }
        return rank.finalNetWorth();
    }

    /**
     * Position here follows index order, not rank. Use getOrdered for rank order.
     */
    public RankedOutcome get(int rankPosition) { return byRankBase.get(rankPosition); }
    /** The outcome at a 1-based rank, outcomes that ran out first. */
    public RankedOutcome getOrdered(int rank) { return byRankOrdered.get(rank - 1); }
    public int rankOf(int index) { return rankIndex[index]; }
    /** Maps a sample position to the original seed index, identity when not downsampled. */
    public int originalIndex(int rankPosition) { return order == null ? rankPosition : order[rankPosition]; }
    /** The sample-to-original map, or null when not downsampled. */
    int[] orderArray() { return order; }
    /** The representative rank: size - floor(size * clampedSuccess), kept within [countSuccessful, size]. */
    public int medianRank() {
        // The 1e-9 guards against floor losing a unit to rounding. 100 * 0.29 evaluates just below
        // 29, so without it the result would be 72 rather than 71.
        int byTheProbability = size() - (int) Math.floor(size() * clampedSuccess() + 1e-9);
        // The result is never below the count of ran-out outcomes and never above size.
        return Math.min(size(), Math.max(countSuccessful(), byTheProbability));
    }
    // Number of outcomes that ran out; they lead the ordered list.
    public int countSuccessful() {
        int count = 0;
        // Stops at the first outcome that did not run out. This is valid only because the
        // constructor puts every ran-out outcome first.
        for (RankedOutcome o : byRankOrdered) if (o.ranOut()) count++; else break;
        return count;
    }
    public List<RankedOutcome> byRankList() { return byRankBase; }
    public List<RankedOutcome> orderedList() { return byRankOrdered; }
    public int size() { return byRankBase.size(); }
}
