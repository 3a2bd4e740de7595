/*
 * Runs the projection engine end to end from a mutable Plan builder and checks yearly rows,
 * shortfalls, plan statistics, inheritance tax, a couple solved together and Monte Carlo batches.
 * Each test sets a few Plan fields and calls run, which builds a fresh RetirementPlan and projects
 * it with constant growth and inflation. Row 0 is always the current year Y. taxPaid reads tax off
 * a row's cashflow entries. The Monte Carlo tests rank whole runs and compare their final net
 * worths as strings, so that order and repeatability are checked exactly.
 */
package com.zalreren.cashure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.plan.DebtRowParser;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The projection engine run through RetirementPlan built with its record constructor: zero growth and
 * inflation unless a test says otherwise, balances valued on 1 January, so each year is a whole year.
 */
class EngineJobsTest {

    /**
     * Fixed once when the class loads; every year in the tests is relative to it, so the expected
     * values hold whatever year the suite runs in.
     */
    static final LocalDate TODAY = TodayProvider.today();
    static final int Y = TODAY.getYear();

    /** A plan-building helper: a person of {@code age} retiring on 1 January of {@code retireYear}, all else off. */
    static final class Plan {
        String label = "Ann";
        /**
         * With age 66 and retireYear Y, the default person is already retired in the first row;
         * years sets the row count and the end year Y + years.
         */
        int age = 66, retireYear = Y, years = 5;
        /**
         * giaCost is passed through unchanged; the draw-order test sets it to 10,000 so a 100,000
         * GIA carries a 90% gain.
         */
        double giaCost = -1, target = 30_000, statePension = 0, salary = 0, dc = 0, savings = 0, isa = 0, gia = 0, buffer = 0;
        double equityPct = 100, savingsPct = 0, preRetirementSpend = 0;
        List<Property> homes = new ArrayList<>();
        Withdrawal isaTopUp = Withdrawal.ZERO, giaTopUp = Withdrawal.ZERO;
        /**
         * Passed as null unless a test sets them; only the draw-order test gives drawOrder a list.
         */
        List<PensionProjection2.DrawOrderStep> drawOrder = null;
        List<PensionProjection2.TopUpTarget> topUps = null;
        SpendingPlan.Strategy mode = SpendingPlan.Strategy.ALWAYS_TARGET_INCOME;
        GuardrailRules guardrails = GuardrailRules.DEFAULT;
        PensionInputs pensions = PensionInputs.NONE;
        TaxRules rules = null;
        LoanBook debts = null;
        int inheritanceYear = 0;
        double inheritance = 0;

        /**
         * Builds a new plan from the current field values on every call, so a test can change one
         * field and run again. A birth date of 1 January in Y - age makes the person exactly age
         * years old at the start of Y.
         */
        RetirementPlan plan() {
            Person person = new Person(label, "", LocalDate.of(Y - age, 1, 1), LocalDate.of(retireYear, 1, 1));
            // Positional arguments must match the record's components in order; the zeros, nulls
            // and Withdrawal.ZERO values switch off every feature this helper does not expose, so
            // adding a component means adding an argument here.
            return new RetirementPlan(person, label, years, target, statePension, salary, dc, savings, isa, gia,
                    List.of(), List.of(), homes, giaTopUp, Withdrawal.ZERO, Withdrawal.ZERO, Withdrawal.ZERO,
                    Withdrawal.ZERO, Withdrawal.ZERO, new AgeRateSchedule(), inheritanceYear, inheritance, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, false, 0, 0, equityPct, 0, 0, List.of(), buffer, drawOrder, null,
                    CgtExemption.DEFAULT, 100, isaTopUp, Withdrawal.ZERO, topUps, guardrails, Thresholds.DEFAULT_THRESHOLDS,
                    mode, savingsPct, rules, null, null, 0, Y + years, 0, Percentage.STANDARD, LocalDate.of(Y, 1, 1),
                    preRetirementSpend, giaCost, Property.GrowthMode.FIXED_RATE, Property.GrowthMode.FIXED_RATE, 0, pensions,
                    null, debts, false);
        }

        List<YearProjection> run(double growth, double inflation) throws Exception {
            // Fresh Accumulator and GrowthBase objects on each call keep runs independent; the
            // first argument is the yearly return and the second the yearly inflation.
            return plan().build(new Accumulator(growth), new GrowthBase(inflation)).getYearlyRows();
        }
    }

    /**
     * Tolerance in pounds for amounts that the tests compute exactly.
     */
    private static final double EPS = 1e-6;

    private static final Property.DutyProfile OWNED = new Property.DutyProfile(0, StampDuty.Region.ENGLAND_NI, false, 1);

    /** Tax paid in a year: what its ledger entries lose between gross and net. */
    private static double taxPaid(YearProjection row) {
        double tax = 0;
        // Sums gross minus net over every entry, so a row with no entries gives 0.
        for (Cashflow flow : row.plan.getEntries()) tax += flow.gross - flow.net;
        return tax;
    }

    private static PensionInputs pensions(List<PensionInputs.DcPot> dc, List<PensionInputs.DbPension> db) {
        // Only the DC and DB lists are set; every other part of PensionInputs is an empty list or
        // null.
        return new PensionInputs(dc, db, List.of(), null, null, null, null, null, null, null);
    }

    @Test
    void aWorkingYearThenARetiredYearGiveYearlyRows() throws Exception {
        Plan p = new Plan();
        // Two rows: row 0 is a working year on salary, and row 1 is the first retired year,
        // because retirement falls on 1 January of Y + 1.
        p.age = 60; p.retireYear = Y + 1; p.years = 2; p.salary = 40_000; p.target = 20_000; p.statePension = 10_000;
        p.dc = 50_000; p.savings = 60_000; p.isa = 20_000; p.gia = 20_000;
        // A workplace pot: 5% from net pay, 3% from the employer.
        p.pensions = pensions(List.of(new PensionInputs.DcPot("Work", 50_000, 1, 0, 0, 0, true,
                PensionInputs.ContributionBasis.PERCENT_OF_PENSIONABLE_PAY, 0.05, PensionInputs.PensionablePayBasis.FULL_SALARY,
                0, 0.03, 0, 0, PensionInputs.ContributionMethod.NET_PAY, 0, 0, null, null, null, null, null)), List.of());
        p.homes.add(Property.mainResidence("Home", 300_000, 0, 0, Property.GrowthMode.FIXED_RATE, 0, OWNED));
        // A 100,000 repayment mortgage at 4%, paid at 20,000 a year and secured on the home named
        // Home.
        p.debts = new LoanBook(DebtRowParser.parseDebts(List.<Object[]>of(new Object[] {"Home loan", "Mortgage", "100000",
                "4", "Repayment", "20000", "Yearly", "", false, "", "Home", "", false}), "Ann", List.of(), List.of(), Y), List.of());
        List<YearProjection> rows = p.run(0, 0);

        YearProjection working = rows.get(0);
        assertEquals(40_000, working.salaryWithdrawn, EPS);
        // Tax on 38,000 after the net-pay contribution: 5,086; NI on 40,000: 2,194.40.
        assertEquals(5_086 + 2_194.40, taxPaid(working), EPS);
        // 5% of 40,000 is 2,000 from pay and 3% is 1,200 from the employer; at zero growth the pot
        // is 53,200.
        assertEquals(50_000 + 2_000 + 1_200, working.privatePensionBalance, EPS);
        // 100,000 plus 4,000 interest less the 20,000 payment.
        assertEquals(84_000, working.debtBalance, EPS);
        assertEquals(300_000, working.mainResidenceBalance, EPS);

        YearProjection retired = rows.get(1);
        assertEquals(0, retired.salaryWithdrawn, EPS);
        // The whole pot is drawn into the basic-rate band: a quarter tax-free, 39,900 taxed.
        assertEquals(53_200, retired.privatePensionWithdrawn, EPS);
        // 27,330 above the personal allowance at 20% is 5,466.
        assertEquals((39_900 - 12_570) * 0.2, taxPaid(retired), EPS);
        // The need is the target plus the mortgage payment; the state pension has not started.
        assertEquals(40_000, retired.income, EPS);
        assertEquals(0, retired.statePensionIncome, EPS);
        assertFalse(retired.ranOutOfMoney);
        // 84,000 plus 3,360 interest is 87,360, less the 20,000 payment gives 67,360.
        assertEquals(84_000 * 1.04 - 20_000, retired.debtBalance, EPS);
        // Net worth is assets less debt, and here the assets include property.
        assertEquals(retired.privatePensionBalance + retired.savingsBalance + retired.isaBalance + retired.giaBalance
                + retired.propertyBalance - retired.debtBalance, retired.netWorth, EPS);
    }

    @Test
    void theDrawOrderIsFollowedAndSurplusTopsUpTheAccounts() throws Exception {
        Plan p = new Plan();
        p.years = 1; p.isa = 100_000; p.gia = 100_000; p.giaCost = 10_000;
        p.drawOrder = List.of(PensionProjection2.DrawOrderStep.ISA_SHARES, PensionProjection2.DrawOrderStep.GIA_SHARES);
        // The CGT-exempt GIA sale comes first: 3,000 of gain at 90% gain is 3,333.33; the rest is the ISA's.
        YearProjection isaFirst = p.run(0, 0).get(0);
        // 30,000 less 3,333.33 from the GIA leaves 26,666.67 drawn from the ISA.
        assertEquals(30_000 - 3_000 / 0.9, isaFirst.isaIncome, EPS);
        p.drawOrder = List.of(PensionProjection2.DrawOrderStep.GIA_SHARES, PensionProjection2.DrawOrderStep.ISA_SHARES);
        YearProjection giaFirst = p.run(0, 0).get(0);
        assertEquals(0, giaFirst.isaIncome, EPS);
        // With the GIA first, it meets the whole target, so its gain beyond the exemption is
        // taxed.
        assertEquals(30_000, giaFirst.giaIncome, EPS);
        assertTrue(taxPaid(giaFirst) > 0);

        Plan surplus = new Plan();
        // A 50,000 state pension against the 30,000 target leaves a surplus to fund the fixed
        // top-ups.
        surplus.years = 1; surplus.savings = 10_000; surplus.statePension = 50_000;
        surplus.isaTopUp = Withdrawal.fixedAmount(5_000); surplus.giaTopUp = Withdrawal.fixedAmount(3_000);
        YearProjection row = surplus.run(0, 0).get(0);
        // The ISA and GIA start at zero and there is no growth, so each holds exactly its top-up.
        assertEquals(5_000, row.isaBalance, EPS);
        assertEquals(3_000, row.giaBalance, EPS);
    }

    @Test
    void guardrailsCutSpendingAfterAFallAndRaiseItAfterARise() throws Exception {
        Plan p = new Plan();
        p.years = 2; p.isa = 750_000; p.mode = SpendingPlan.Strategy.GUYTON_KLINGER;
        // A 4% initial rate; a year later the rate is outside the 20% guardrails either way.
        assertEquals(30_000 * 0.9, p.run(-0.3, 0).get(1).income, EPS);
        assertEquals(30_000 * 1.1, p.run(0.4, 0).get(1).income, EPS);
        assertEquals(30_000, p.run(0, 0).get(1).income, EPS);
    }

    @Test
    void moneyRunsOutWhenTheSavingsAreSpent() throws Exception {
        Plan p = new Plan();
        p.years = 3; p.savings = 70_000;
        PensionProjection2 run = p.plan().build(new Accumulator(0), new GrowthBase(0));
        List<YearProjection> rows = run.getYearlyRows();
        assertFalse(rows.get(1).ranOutOfMoney);
        // 70,000 less two years' spending, plus the relief on two 2,880 pension top-ups drawn back.
        assertTrue(rows.get(2).ranOutOfMoney);
        // 10,000 plus 1,440 of relief gives 11,440 of income in the third year.
        assertEquals(70_000 - 60_000 + 2 * (3_600 - 2_880), rows.get(2).income, EPS);
        // A single entry for the third year: 30,000 less 11,440 is 18,560.
        assertEquals(Map.of(Y + 2, 30_000 - rows.get(2).income), run.getShortfallByYear());
    }

    @Test
    void thePlanStatsTaxRateAndAverageIncomeCountTheSalary() throws Exception {
        Plan p = new Plan();
        // Five salaried rows from age 50, then five retired rows.
        p.age = 50; p.retireYear = Y + 5; p.years = 10; p.salary = 45_000; p.target = 20_000; p.dc = 400_000;
        p.savings = 200_000; p.preRetirementSpend = 20_000;
        Inheritance.InheritanceStats stats = Inheritance.statsFor(p.run(0, 0), Y + 10);
        // 45,402 of tax and NI on five salaries and 22,620 on the drawings, over the salaries' 225,000 gross
        // and the drawings' 100,000 after their tax; 20,000 a year spent, from the salary and then drawn.
        assertEquals(68_022 / (225_000 + 100_000 + 22_620.0), stats.taxRate(), EPS);
        assertEquals(20_000, stats.averageIncome(), EPS);
    }

    @Test
    void aBufferFilledFromTheIsaIsNoGainInTheStatsOrTheWhatIfs() throws Exception {
        Plan p = new Plan();
        p.age = 50; p.retireYear = Y + 5; p.years = 15; p.salary = 45_000; p.target = 20_000; p.isa = 600_000;
        p.buffer = 50_000;
        List<YearProjection> rows = p.run(0, 0);
        // Row 5 is the first retired year, and the buffer holds its full 50,000 there.
        assertEquals(50_000, rows.get(5).savingsBalance, EPS);
        Inheritance.InheritanceStats stats = Inheritance.statsFor(rows, Y + 15);
        // Moving money from the ISA into the buffer must add nothing to growth or gains.
        assertEquals(0, stats.nominalGrowth(), EPS);
        assertEquals(0, stats.gainsTotal(), EPS);
        // 600,000 over ten retired years lasts at 60,000 a year, three times the target.
        assertEquals(3, SustainableRateSolver.findUpsideFactor(PlanDrawdown.of(rows, Y + 15)), 0.01);
    }

    @Test
    void aDbPensionStartsAtItsAge() throws Exception {
        Plan p = new Plan();
        // retireYear defaults to Y, and the DB pension starts at 65, which is row 2.
        p.age = 63; p.years = 3; p.savings = 200_000;
        p.pensions = pensions(List.of(), List.of(new PensionInputs.DbPension("DB", PensionInputs.DbStatus.DEFERRED, 10_000,
                false, 65, 65, 0.04, 0.05, PensionInputs.Indexation.INFLATION, 0, PensionInputs.Indexation.INFLATION, 0,
                PensionInputs.DbLumpSumOption.NONE, 0, 12, 0, 0.5, 0, false, 0, null, 0, 0)));
        List<YearProjection> rows = p.run(0, 0);
        assertEquals(0, rows.get(1).dbPensionWithdrawn, EPS);
        // Indexed to inflation, which is 0 here, so the full 10,000 is paid.
        assertEquals(10_000, rows.get(2).dbPensionWithdrawn, EPS);
    }

    @Test
    void savingsInterestIsAPercentAndTheTaxFreeCashLimitComesFromThePlansRules() throws Exception {
        Plan saver = new Plan();
        // A zero target, so nothing is drawn and only the pension top-up leaves savings.
        saver.years = 1; saver.target = 0; saver.savings = 100_000; saver.savingsPct = 2;
        // 2% on what is left after the year's 2,880 pension top-up.
        assertEquals(0.02 * (100_000 - 2_880), saver.run(0, 0).get(0).savingsGrowth, EPS);

        // SettingsHub hands the plan's rules to the pot: tax-free cash stops at 20,000.
        Plan p = new Plan();
        p.years = 1; p.dc = 1_000_000; p.target = 100_000; p.rules = TaxRules.defaults();
        // Changes the defaults object that the plan holds, so the plan sees the lower allowance.
        p.rules.lumpSumAllowance = 20_000;
        YearProjection capped = p.run(0, 0).get(0);
        assertTrue(capped.pensionTaxFreeCashExhausted);
        assertEquals(20_000, capped.pensionTaxFreeCashTaken, EPS);
        // Without plan rules the cap is not reached, so more of the 100,000 is tax-free and less
        // tax is paid.
        p.rules = null;
        YearProjection standard = p.run(0, 0).get(0);
        assertFalse(standard.pensionTaxFreeCashExhausted);
        assertTrue(taxPaid(standard) < taxPaid(capped));
    }

    @Test
    void theSurvivorInheritsAfterAFirstDeathAndTheEstatePaysInheritanceTax() throws Exception {
        Plan ann = new Plan();
        ann.years = 2; ann.target = 20_000; ann.isa = 200_000; ann.savings = 50_000;
        ann.homes.add(Property.mainResidence("Home", 300_000, 0, 0, Property.GrowthMode.FIXED_RATE, 0, OWNED));
        // Ann's second row gives the balances that pass to Bob.
        YearProjection last = ann.run(0, 0).get(1);
        Plan bob = new Plan();
        bob.label = "Bob"; bob.years = 4; bob.target = 20_000; bob.savings = 100_000;
        bob.homes.add(Property.mainResidence("Home", 300_000, 0, 0, Property.GrowthMode.FIXED_RATE, 0, OWNED));
        double estate = last.isaBalance + last.savingsBalance;
        // Ann dies at the end of her second year: her ISA and savings pass to Bob, who then spends 15,000.
        RetirementPlan survivor = bob.plan().withSurvivorTransfer(Y + 2, estate, last.isaBalance, 0, 0, 0, 0, 0, 0, 0, 0,
                false, Y + 2, 15_000, List.of(), List.of(), 0);
        List<YearProjection> rows = survivor.build(new Accumulator(0), new GrowthBase(0)).getYearlyRows();
        // The transfer arrives in row 2, Bob's third year, which is also the year his target drops
        // to 15,000.
        assertEquals(estate, rows.get(2).inheritanceTotal, EPS);
        assertEquals(200_000, rows.get(2).isaBalance, EPS);
        assertEquals(15_000, rows.get(2).targetIncome, EPS);
        assertTrue(rows.get(2).hasEvent());
        assertFalse(rows.get(1).hasEvent());

        YearProjection end = rows.get(3);
        // 325,000 and 175,000 are the two bands, and tax is 40% of the estate above them.
        assertEquals((InheritanceTaxCalculator.netEstate(end) - 325_000 - 175_000) * 0.4,
                InheritanceTaxCalculator.inheritanceTax(end, true, false), EPS);
        // Ann's unused bands pass to Bob's estate.
        assertEquals(0, InheritanceTaxCalculator.inheritanceTax(end.setTransferredPercents(1, 1), true, false), EPS);
    }

    @Test
    void theSolverSettlesTheTransfersBetweenTwoPeople() throws Exception {
        Plan short_ = new Plan();
        // 30,000 of savings cannot meet three years of 20,000, so Ann alone has a shortfall.
        short_.years = 3; short_.target = 20_000; short_.savings = 30_000;
        Plan rich = new Plan();
        rich.label = "Bob"; rich.years = 3; rich.target = 20_000; rich.isa = 400_000;
        RetirementPlan a = short_.plan(), b = rich.plan();
        assertFalse(a.build(new Accumulator(0), new GrowthBase(0)).getShortfallByYear().isEmpty());
        ConvergenceSolver.SolveResult result = ConvergenceSolver.solve(
                (i, flows) -> (i == 0 ? a : b).build(new Accumulator(0), new GrowthBase(0), flows), Y, Y + 3);
        assertTrue(result.primary.getShortfallByYear().isEmpty());
        assertTrue(result.secondary.getShortfallByYear().isEmpty());
        // Bob pays Ann's whole spending in her third year.
        assertEquals(20_000, result.amounts[2], EPS);
        assertEquals(0, result.primary.getYearlyRows().get(2).effectiveTargetIncome, EPS);
    }

    private static double[] finalNetWorths(ScenarioRanking ranking) {
        double[] values = new double[ranking.size()];
        // Ranks start at 1, so the array is in ranking order.
        for (int rank = 1; rank <= values.length; rank++) values[rank - 1] = ranking.getOrdered(rank).finalNetWorth();
        return values;
    }

    @Test
    void aSeededMonteCarloBatchRepeatsAndRanksItsRuns() throws Exception {
        Plan p = new Plan();
        p.years = 5; p.isa = 130_000;
        // seedSequence(7, 8) gives eight seeds, one per run; each run gets its own return series
        // and 2% inflation.
        MonteCarlo.MonteCarloConfig config = new MonteCarlo.MonteCarloConfig(MonteCarlo.seedSequence(7, 8),
                seed -> new LogNormalReturn(0.03, 0.3, 0, seed), seed -> new GrowthBase(0.02));
        // A no-op progress callback and a supplier that always returns false.
        ScenarioRanking ranking = MonteCarlo.runMonteCarlo(p.plan(), null, config, null, n -> { }, () -> false, false).baseline();
        // Runs that ran out come first, then the rest by final net worth.
        long ranOut = ranking.orderedList().stream().filter(RankedOutcome::ranOut).count();
        // 130,000 cannot last five years at 30,000 without good returns, so the volatile returns
        // should give some failures and some survivors.
        assertTrue(ranOut > 0 && ranOut < 8);
        // Failed runs take ranks 1 to ranOut.
        assertTrue(ranking.getOrdered((int) ranOut).ranOut());
        // Surviving runs are ordered from the smallest final net worth upwards.
        assertTrue(ranking.getOrdered(7).finalNetWorth() <= ranking.getOrdered(8).finalNetWorth());
        // The success share is the surviving runs over all eight.
        assertEquals((8 - ranOut) / 8.0, ranking.clampedSuccess(), EPS);
        // The same seeds give the same runs; another seed gives others.
        double[] again = finalNetWorths(MonteCarlo.runMonteCarlo(p.plan(), null, config, null, n -> { }, () -> false,
                false).baseline());
        assertEquals(Arrays.toString(finalNetWorths(ranking)), Arrays.toString(again));
        MonteCarlo.MonteCarloConfig other = new MonteCarlo.MonteCarloConfig(MonteCarlo.seedSequence(8, 8),
                config.simulators(), config.planners());
        assertNotEquals(Arrays.toString(again), Arrays.toString(finalNetWorths(MonteCarlo.runMonteCarlo(p.plan(), null,
                other, null, n -> { }, () -> false, false).baseline())));
    }

    @Test
    void historicalWindowsRunInParallelAndJointlyForACouple() throws Exception {
        Plan p = new Plan();
        p.years = 5; p.isa = 600_000;
        // The first four packed five-year windows starting from 1970; YearSeries.low and high
        // unpack each key into its first and last year.
        long[] windows = Arrays.copyOf(MarketReturns.ftseAllShare.packedRange(5, 1970), 4);
        MonteCarlo.MonteCarloConfig config = MonteCarlo.MonteCarloConfig.bootstrapConfig(windows,
                key -> new NominalSeriesReturn(MarketReturns.ftseAllShare, 0.05, YearSeries.low(key), YearSeries.high(key)),
                key -> new RealSeriesReturn(MarketReturns.ftseAllShare, 0.02, YearSeries.low(key), YearSeries.high(key)));
        // The pool is shut down in finally so its threads end even if an assertion fails.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(2);
        try {
            ScenarioRanking parallel = MonteCarlo.runMonteCarloParallel(p.plan(), null, config, null, pool, 2, n -> { },
                    () -> false, false).baseline();
            ScenarioRanking serial = MonteCarlo.runMonteCarlo(p.plan(), null, config, null, n -> { }, () -> false, false)
                    .baseline();
            // Parallel and serial runs must give the same results in the same order.
            assertEquals(Arrays.toString(finalNetWorths(serial)), Arrays.toString(finalNetWorths(parallel)));
            assertEquals(1, parallel.clampedSuccess(), EPS);
            assertEquals("1970\u20131974", parallel.yearRangeOf(0));
            // Different windows give different outcomes.
            assertNotEquals(parallel.get(0).finalNetWorth(), parallel.get(1).finalNetWorth());
        } finally {
            pool.shutdown();
        }
        Plan poor = new Plan();
        poor.years = 3; poor.target = 20_000; poor.savings = 30_000;
        // The last argument asks for the two partners to be solved together; poor alone runs out,
        // as in the solver test.
        RankingTriple couple = MonteCarlo.runMonteCarlo(poor.plan(), p.plan(), config, null, n -> { }, () -> false, true);
        // Solved jointly, neither partner runs out.
        assertEquals(1, couple.baseline().clampedSuccess(), EPS);
        assertEquals(1, couple.combined().clampedSuccess(), EPS);
    }
}
