package com.zalreren.cashure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.LongFunction;

public final class MonteCarlo {
    // Monte Carlo inputs: the seeds, a return simulator and a growth planner per seed, and whether the seeds
    // come from a bootstrap (which records them on the rankings for yearRangeOf).
    public record MonteCarloConfig(long[] seeds, LongFunction<Accumulator> simulators,
                                   LongFunction<GrowthBase> planners, boolean bootstrap) {
        /** A non-bootstrap config. */
        public MonteCarloConfig(long[] seeds, LongFunction<Accumulator> simulators, LongFunction<GrowthBase> planners) {
            this(seeds, simulators, planners, false);
        }

        /** A bootstrap config. */
        public static MonteCarloConfig bootstrapConfig(long[] seeds, LongFunction<Accumulator> simulators, LongFunction<GrowthBase> planners) {
            return new MonteCarloConfig(seeds, simulators, planners, true);
        }

        public int size() { return seeds.length; }

        /** A fixed growth rate for every seed, over a generated seed sequence of {@code runCount} seeds. */
        public static MonteCarloConfig fixedRateConfig(LongFunction<Accumulator> simulators, double annualRate, long seed, int runCount) {
            // The seed passed to the planner is ignored, so every seed grows at annualRate.
            return new MonteCarloConfig(MonteCarlo.seedSequence(seed, runCount), simulators, unused -> new GrowthBase(annualRate));
        }
    }

    /** Runs the batch with every seed on the calling thread. */
    public static RankingTriple runMonteCarlo(RetirementPlan base, RetirementPlan alt,
                                              MonteCarloConfig cfg, ExecutorService pool,
                                              IntConsumer progress, BooleanSupplier cancel, boolean jointConverge) throws Exception {
        // With no household pool, seeds run one at a time. Individual builds may still go to pool
        // as the inner pool.
        return runMonteCarloParallel(base, alt, cfg, pool, null, 1, progress, cancel, jointConverge);
    }

    /**
     * Runs every seed for the base plan and, when given, the alternative plan and their combined household, and
     * ranks the outcomes. Above 100 seeds only 100 seeds spread across the survivalRate order are kept in the
     * rankings, and each ranking's success share is adjusted to the full run's counts. With a household pool, up to
     * {@code seedParallelism} seeds run ahead of the consumer; on failure or cancellation the pending ones are cancelled.
     */
    public static RankingTriple runMonteCarloParallel(RetirementPlan base, RetirementPlan alt,
                                              MonteCarloConfig cfg, ExecutorService seedPool,
                                              ExecutorService householdPool, int seedParallelism,
                                              IntConsumer progress, BooleanSupplier cancel, boolean jointConverge) throws Exception {
        long[] seeds = cfg.seeds();
        int N = seeds.length;
        LongFunction<Accumulator> sims = cfg.simulators();
        LongFunction<GrowthBase> gens = cfg.planners();
        final int HIST = 100;
        // Above 100 seeds, survivalRate is first run for every seed to order them, which is a full
        // extra pass.
        int[] samples = N > HIST ? downsample(sortByOutcome(seeds, sims, gens), HIST) : null;   // a small set is taken as-is
        // Seed index -> sample position, -1 for seeds left out of the rankings.
        int[] rankToSampleIndex = null;
        if (samples != null) {
            rankToSampleIndex = new int[N];
            Arrays.fill(rankToSampleIndex, -1);
            for (int r = 0; r < samples.length; r++) rankToSampleIndex[samples[r]] = r;
        }
        int P = samples != null ? samples.length : N;
        int mc = 0;
        int significantA = 0;
        int significantB = 0;
        List<RankedOutcome> outBase = new ArrayList<>(P);
        List<RankedOutcome> outAlt = alt != null ? new ArrayList<>(P) : null;
        List<RankedOutcome> outWealth = alt != null ? new ArrayList<>(P) : null;
        // Horizon of the combined ranking: the later of the two plans' horizons.
        int combinedHorizon = alt != null ? Math.max(base.personRetirementHorizonEndYear(), alt.personRetirementHorizonEndYear()) : 0;
        double baseWealth = 0;
        double altWealth = 0;
        ArrayDeque<Future<SimulatedRun>> pending = new ArrayDeque<>();
        int nextSubmit = 0;
        // At least one run is always in flight when a household pool is used.
        int lag = Math.max(1, seedParallelism);

        try {
            for (int s = 0; s < N; s++) {
                // Checked before each seed, so cancellation takes effect between seeds, not inside
                // one.
                if (cancel.getAsBoolean()) throw new CancellationException("Monte Carlo batch cancelled");
                SimulatedRun run;
                if (householdPool == null) {
                    run = simulatePair(s, base, alt, seeds, sims, gens, jointConverge, seedPool);
                } else {
                    // Runs are submitted in seed order and taken FIFO, so results are consumed in
                    // seed order even while others run ahead.
                    while (nextSubmit < N && pending.size() < lag) {
                        int seed = nextSubmit++;
                        pending.add(householdPool.submit(() -> simulatePair(seed, base, alt, seeds, sims, gens, jointConverge, seedPool)));
                    }
                    run = awaitRun(pending.poll());
                }
                List<YearProjection> yBase = run.baseYears, yAlt = run.altYears;
                // Summed over every seed, so after the loop it holds the batch total.
                baseWealth += run.baseWealth;
                if (alt != null) altWealth += run.altWealth;

                // -1 marks a seed left out of the rankings.
                int rank = rankToSampleIndex == null ? s : rankToSampleIndex[s];
                boolean measured = rank >= 0;
                // Left-out seeds are still ranked so the depletion counts cover the full run.
                RankedOutcome oBase = RankedOutcome.of(measured ? rank : s, yBase, base.personRetirementHorizonEndYear());
                // mc counts base runs that ran out. significantA counts alternative runs that did,
                // and significantB counts seeds where either did.
                if (oBase.ranOut()) mc++;
                if (measured) outBase.add(oBase);

                if (alt != null) {
                    RankedOutcome oAlt = RankedOutcome.of(measured ? rank : s, yAlt, alt.personRetirementHorizonEndYear());
                    if (oAlt.ranOut()) significantA++;
                    if (oBase.ranOut() || oAlt.ranOut()) significantB++;
                    if (measured) {
                        outAlt.add(oAlt);
                        HouseholdProjection householdCell = new HouseholdProjection(base.personLabel(), yBase, alt.personLabel(), yAlt);
                        outWealth.add(RankedOutcome.pairOf(rank, householdCell.getRows(), oBase, oAlt, combinedHorizon));
                    }
                }
                progress.accept(s + 1);
            }
        } catch (Throwable e) {
            // Also reached on cancellation. Pending runs are cancelled before the original
            // throwable is rethrown.
            for (Future<SimulatedRun> future : pending) future.cancel(true);
            throw e;
        }
        ScenarioRanking rBase = new ScenarioRanking(outBase, samples);
        ScenarioRanking rAlt = outAlt != null ? new ScenarioRanking(outAlt, samples) : null;
        ScenarioRanking rWealth = outWealth != null ? new ScenarioRanking(outWealth, samples) : null;
        if (samples != null) {   // downsampled: align the displayed success share to the full run
            // With N = 1000 and mc = 150, adj is 0.85. If the sample's share is 0.80, the
            // adjustment is 0.05, and clampedSuccess then reports 0.85.
            rBase.withAdjustment(adj(N, mc) - rBase.averageShortfall());
            if (rAlt != null) rAlt.withAdjustment(adj(N, significantA) - rAlt.averageShortfall());
            if (rWealth != null) rWealth.withAdjustment(adj(N, significantB) - rWealth.averageShortfall());
        }
        if (cfg.bootstrap()) {                                                                      // record the seeds for the yearRangeOf readout
            rBase.withSeeds(seeds);
            if (rAlt != null) rAlt.withSeeds(seeds);
            if (rWealth != null) rWealth.withSeeds(seeds);
        }
        rBase.withWealthToday(baseWealth / N);
        if (rAlt != null) rAlt.withWealthToday(altWealth / N);
        // The combined ranking gets the sum of the two plans' values.
        if (rWealth != null) rWealth.withWealthToday((baseWealth + altWealth) / N);
        return new RankingTriple(rBase, rAlt, rWealth);
    }

    /** One seed's projections for the base and alternative plans. */
    private record SimulatedRun(List<YearProjection> baseYears, List<YearProjection> altYears,
                                double baseWealth, double altWealth) { }

    /** Projects one seed for both plans: jointly through the convergence solver when requested and there is an
     *  alternative plan, otherwise as separate projections. */
    private static SimulatedRun simulatePair(int seed, RetirementPlan base, RetirementPlan alt, long[] seeds,
                                             LongFunction<Accumulator> sims,
                                             LongFunction<GrowthBase> gens, boolean jointConverge,
                                             ExecutorService innerPool) throws Exception {
        if (jointConverge && alt != null) {
            ConvergenceSolver.SolveResult r = ConvergenceSolver.solve(
                    (planIndex, exemptGrant) -> {
                        RetirementPlan plan = planIndex == 0 ? base : alt;
                        // Each build gets a simulator and planner freshly created from the same
                        // seed value.
                        return awaitSimulation(innerPool, () -> plan.build(sims.apply(seeds[seed]), gens.apply(seeds[seed]), exemptGrant));
                    },
                    TodayProvider.today().getYear(), Math.min(base.personRetirementHorizonEndYear(), alt.personRetirementHorizonEndYear()));
            return new SimulatedRun(r.primary.getYearlyRows(), r.secondary.getYearlyRows(),
                    r.primary.getTotalWealth(), r.secondary.getTotalWealth());
        }
        PensionProjection2 baseProj = awaitSimulation(innerPool, () -> base.build(sims.apply(seeds[seed]), gens.apply(seeds[seed])));
        if (alt == null) return new SimulatedRun(baseProj.getYearlyRows(), null, baseProj.getTotalWealth(), Double.NaN);
        PensionProjection2 altProj = awaitSimulation(innerPool, () -> alt.build(sims.apply(seeds[seed]), gens.apply(seeds[seed])));
        return new SimulatedRun(baseProj.getYearlyRows(), altProj.getYearlyRows(),
                baseProj.getTotalWealth(), altProj.getTotalWealth());
    }

    /** Awaits one submitted seed run, rethrowing its failure like the inline call. */
    private static SimulatedRun awaitRun(Future<SimulatedRun> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            // An Exception cause is rethrown unwrapped. An Error cause stays wrapped in
            // ExecutionException.
            if (cause instanceof Exception e) throw e;
            throw ee;
        }
    }

    /** Runs a build inline, or on the pool when one is given, rethrowing its failure like the inline call. */
    private static PensionProjection2 awaitSimulation(ExecutorService pool,
                                                      Callable<PensionProjection2> build)
            throws Exception {
        // Without a pool, the build runs on the calling thread.
        if (pool == null) return build.call();
        Future<PensionProjection2> half = pool.submit(build);
        try {
            return half.get();
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            if (cause instanceof Exception e) throw e;
            throw ee;
        }
    }

    // Ranking proxy: withdraws 4% a year for 40 years at the real return; returns the remaining fraction, or
    // minus the years left when it runs out.
    static double survivalRate(Accumulator sim, GrowthBase infl) {
        final int W = 40;
        final double spend = 0.04;
        // Both are reset so the proxy always starts from year 0.
        sim.reset();
        infl.reset();
        double f = 1;
        for (int y = 0; y < W; y++) {
            // Takes 4% of the starting amount before each year's growth, so year 1 grows from
            // 0.96.
            f -= spend;
            // Running out in year 20 returns -20. Earlier depletion ranks lower, and every failure
            // ranks below any surviving run. Reaching exactly 0 is not a failure.
            if (f < 0) return -(W - y);
            // This is the real growth factor, for example 1.07 / 1.03 ≈ 1.0388.
            double g = (1.0 + sim.getBaseValue()) / (1.0 + infl.getValue());
            f *= g;
            sim.increment();
            infl.nextYear();
        }
        return f;
    }

    // Seed indices ordered by survivalRate, ascending, ties by index.
    static int[] sortByOutcome(long[] seeds, LongFunction<Accumulator> sims, LongFunction<GrowthBase> gens) {
        double[] outcome = new double[seeds.length];
        for (int s = 0; s < seeds.length; s++) outcome[s] = survivalRate(sims.apply(seeds[s]), gens.apply(seeds[s]));
        Integer[] idx = new Integer[seeds.length];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        // The index tie-break makes the order deterministic for equal rates.
        Arrays.sort(idx, Comparator.comparingDouble((Integer i) -> outcome[i]).thenComparingInt(i -> i));
        int[] order = new int[idx.length];
        for (int i = 0; i < idx.length; i++) order[i] = idx[i];
        return order;
    }

    // Takes keep entries spaced evenly across the whole sorted order, ending with its last entry.
    static int[] downsample(int[] order, int keep) {
        int n = order.length;
        int[] sample = new int[keep];
        for (int k = 1; k <= keep; k++) {
            // With n = 250 and keep = 100, k = 1 takes order[2] and k = 100 takes order[249], the
            // last. For n above keep the picks are distinct.
            int idx = (int) Math.round(k * (n / (double) keep));
            // Clamps the 1-based pick into 1..n before converting it to a 0-based position.
            sample[k - 1] = order[Math.max(1, Math.min(n, idx)) - 1];
        }
        return sample;
    }

    // A sequence of seeds derived from one base seed.
    public static long[] seedSequence(long seed, int seeds) {
        return RandomSource.generateSeeds(seed, seeds);
    }

    private static double adj(int n, int closed) {
        // Returns the share that did not run out, or 0 for an empty run.
        return n == 0 ? 0 : (n - closed) / (double) n;
    }

    // Re-ranks every outcome's rows against a new horizon, keeping the sample map and settings.
    public static ScenarioRanking rebase(ScenarioRanking field, int forkYear) {
        List<RankedOutcome> outcomes = new ArrayList<>(field.size());
        for (int r = 0; r < field.size(); r++) {
            // field.get(r) is in index order, and the new outcome takes index r, so positions stay
            // aligned with the sample map.
            outcomes.add(RankedOutcome.of(r, field.get(r).years(), forkYear));
        }
        return new ScenarioRanking(outcomes, field.orderArray()).copySettings(field);
    }

    /** Same re-rank, with each outcome's rows supplied by {@code ridesByRank}. */
    public static ScenarioRanking rebaseWith(ScenarioRanking field, int forkYear,
                                             IntFunction<List<YearProjection>> ridesByRank) {
        List<RankedOutcome> outcomes = new ArrayList<>(field.size());
        for (int r = 0; r < field.size(); r++) {
            outcomes.add(RankedOutcome.of(r, ridesByRank.apply(r), forkYear));
        }
        return new ScenarioRanking(outcomes, field.orderArray()).copySettings(field);
    }

    /** Re-ranks the combined household per outcome from the two per-person rankings, against the later of the two years. */
    public static ScenarioRanking mergeRanks(ScenarioRanking field, ScenarioRanking baseCell,
                                             ScenarioRanking altCell, int forkYear, int horizonYear) {
        // The household is ranked to whichever is later, the fork or the horizon.
        int horizon = Math.max(forkYear, horizonYear);
        List<RankedOutcome> outcomes = new ArrayList<>(field.size());
        for (int r = 0; r < field.size(); r++) {
            // The three rankings must align by position and have at least field.size() outcomes
            // each.
            outcomes.add(RankedOutcome.pairOf(r, field.get(r).years(),
                    baseCell.get(r), altCell.get(r), horizon));
        }
        return new ScenarioRanking(outcomes, field.orderArray()).copySettings(field);
    }

    /** Same merge, with each outcome's combined rows supplied by {@code ridesByRank}. */
    public static ScenarioRanking mergeRanksWith(ScenarioRanking field, ScenarioRanking baseCell,
                                                 ScenarioRanking altCell, int forkYear, int horizonYear,
                                                 IntFunction<List<YearProjection>> ridesByRank) {
        int horizon = Math.max(forkYear, horizonYear);
        List<RankedOutcome> outcomes = new ArrayList<>(field.size());
        for (int r = 0; r < field.size(); r++) {
            // The three rankings must align by position and have at least field.size() outcomes
            // each.
            outcomes.add(RankedOutcome.pairOf(r, ridesByRank.apply(r),
                    baseCell.get(r), altCell.get(r), horizon));
        }
        return new ScenarioRanking(outcomes, field.orderArray()).copySettings(field);
    }
}
