package com.zalreren.cashure;

/**
 * Searches, mostly by bisection, for the factors and shifts at which a drawdown
 * policy still passes its simulation.
 */
public final class SustainableRateSolver
{
    /**
     * Every search calls this before each simulation. The interrupt flag is only read, not
     * cleared, so it stays set after the exception.
     */
    private static boolean passes(DrawdownPolicy policy, DrawdownPolicy.Assumptions assumptions) throws Exception
    {
        // The searches make several runs; stop when the thread is interrupted.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
        return policy.simulate(assumptions).succeeded();
    }

    /**
     * The largest return factor, up to 4.0, at which the plan still passes.
     * <br><br>
     *
     * @return the factor, 4.0 if it still passes there,
     *          or null if it fails even with every return as assumed.
     */
    public static Double findUpsideFactor(DrawdownPolicy policy) throws Exception
    {
        if (!passes(policy, DrawdownPolicy.Assumptions.DEFAULT))
            return null;

        // Grow the factor by half each step until it fails, then narrow down.
        double low = 1.0;
        double high;
        // Trial factors run 1.25, 1.875, 2.8125, then 4.0, since 4.21875 is capped. A pass at 4.0
        // returns at once.
        for (high = 1.25; passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withReturnRate(high)); high = Math.min(4.0, high * 1.5))
        {
            low = high;
            if (low >= 4.0)
                return 4.0;
        }

        return bisect(policy, low, high, true);
    }

    /**
     * The smallest return factor, down to 0.25, at which the plan still passes.
     * <br><br>
     *
     * @return the factor, 1.0 if it passes with every return as assumed,
     *          or null if it fails at a factor of 0.25.
     */
    public static Double findDownsideFactor(DrawdownPolicy policy) throws Exception
    {
        if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT))
            return 1.0;
        if (!passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withReturnRate(0.25)))
            return null;

        // 0.25 is known to pass and 1.0 to fail, as bisect requires.
        return bisect(policy, 0.25, 1.0, true);
    }

    /** Narrows the range between a {@code low} that passes and a {@code high} that fails, returning the passing end. */
    private static double bisect(DrawdownPolicy policy, double low, double high, boolean returns) throws Exception
    {
        // At most nine runs, stopping once the gap is 0.004 or less. A 0.75 gap stops after eight
        // halvings, at about 0.0029.
        for (int i = 0; i < 9 && high - low > 0.004; ++i)
        {
            double mid = (low + high) / 2.0;
            var given = returns
                ? DrawdownPolicy.Assumptions.DEFAULT.withReturnRate(mid)
                : DrawdownPolicy.Assumptions.DEFAULT.withInflationRate(mid);
            if (passes(policy, given))
                low = mid;
            else
                high = mid;
        }

        // The passing end is returned, so the answer never lies on the failing side.
        return low;
    }

    /**
     * The largest negative shift, up to the horizon, with which the plan still passes.
     * <br><br>
     *
     * @return the shift, the horizon if it passes with the full shift, 0 if the horizon
     *          is not positive, or null if it fails without any shift.
     */
    public static Integer maxYearsLasting(DrawdownPolicy policy) throws Exception
    {
        if (!passes(policy, DrawdownPolicy.Assumptions.DEFAULT))
            return null;

        int horizon = policy.horizonYears();
        if (horizon <= 0) return 0;

        // Passing with the full shift needs no search.
        if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withYears(-horizon)))
            return horizon;

        // lo is known to pass through the DEFAULT check and hi is known to fail, so the loop keeps
        // that invariant down to a gap of one.
        int lo = 0;
        int hi = horizon;
        while (hi - lo > 1)
        {
            int mid = (lo + hi) / 2;
            if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withYears(-mid)))
                lo = mid;
            else
                hi = mid;
        }

        return lo;
    }

    /**
     * The smallest positive shift, up to 180, with which the plan passes.
     * <br><br>
     *
     * @return the shift, 0 if it passes without any shift, or null if no shift up to 180 makes it pass.
     */
    public static Integer monthsUntilFailure(DrawdownPolicy policy) throws Exception
    {
        if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT))
            return 0;

        // Step by 12 until it passes, then narrow down between the last two steps.
        int lo = 0;
        int hi = -1;
        // At most fifteen runs: 12, 24 and so on up to 180.
        for (int years = 12; years <= 180; years += 12)
            if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withYears(years)))
            {
                hi = years;
                break;
            }
            else
                lo = years;

        if (hi < 0)
            return null;

        // Here lo fails and hi passes, so hi is the smallest passing shift.
        while (hi - lo > 1)
        {
            int mid = (hi + lo) / 2;
            if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withYears(mid)))
                hi = mid;
            else
                lo = mid;
        }

        return hi;
    }

    /**
     * The smallest inflation factor, up to 4.0, at which the plan passes.
     * <br><br>
     *
     * @return the factor, 1.0 if it passes with inflation as assumed,
     *          or null if it still fails at a factor of 4.0.
     */
    public static Double findRecoveryFactor(DrawdownPolicy policy) throws Exception
    {
        if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT))
            return 1.0;

        double low = 1.0;
        double high = 1.25;
        // Tries 1.25, 1.875, 2.8125, then 4.0. If 4.0 fails, high cannot grow past low and the
        // method gives up.
        while (!passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withInflationRate(high)))
        {
            low = high;
            high = Math.min(4.0, high * 1.5);
            if (high <= low)
                return null;
        }

        // Unlike bisect, this keeps a failing low and a passing high and returns the passing high.
        for (int i = 0; i < 9 && high - low > 0.004; ++i)
        {
            double mid = (high + low) / 2.0;
            if (passes(policy, DrawdownPolicy.Assumptions.DEFAULT.withInflationRate(mid)))
                high = mid;
            else
                low = mid;
        }

        return high;
    }
}
