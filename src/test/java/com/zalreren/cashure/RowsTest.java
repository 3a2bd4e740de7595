/*
 * Checks three things about yearly projection rows. RowInflationAdjuster turns nominal rows into
 * today's money. HouseholdProjection merges two people's rows year by year. RankedOutcome and
 * ScenarioRanking order scenario outcomes. Every row comes from the row helper, which fills the
 * long YearProjection constructor with zeros except for a handful of figures, and TaxJobsTest
 * reuses it to build estate rows.
 */
package com.zalreren.cashure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Year rows: real and nominal money, a household merge, and the ranking of outcomes. */
class RowsTest {

    /**
     * Tolerance for every double comparison, since the figures come from divisions and sums.
     */
    private static final double EPS = 1e-6;

    /** A row holding only the given figures, with an empty cashflow schedule. */
    static YearProjection row(int year, double netWorth, double income, double pension, double savings,
            double isa, double property, double home, double target, boolean ranOut, double inflationFactor) {
        // The second constructor argument is derived as year minus 1965, so 2030 gives 65. Each
        // row gets a fresh Schedule for its own year, so a cashflow added to one row's plan never
        // shows up in another row.
        return new YearProjection(year, year - 1965, netWorth, income, pension, savings, 0, 0, isa, 0, property,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, target, 0, 0, 0, new Schedule(year), ranOut, inflationFactor, null, null, home, 0);
    }

    /**
     * Puts the whole net worth into the savings balance, with no pension, ISA or property, and a
     * 30,000 target that the ranking test measures shortfalls against.
     */
    private static YearProjection saver(int year, double netWorth, double income, boolean ranOut, double factor) {
        return row(year, netWorth, income, 0, netWorth, 0, 0, 0, 30_000, ranOut, factor);
    }

    @Test
    void nominalRowsAreTurnedIntoTodaysMoney() {
        // The factors 1.0, 1.05 and 1.1025 compound 5% a year, and the nominal figures grow 5%
        // too, so every real balance should come out at 200,000.
        YearProjection first = saver(2030, 200_000, 20_000, false, 1.0);
        YearProjection second = saver(2031, 210_000, 21_000, false, 1.05);
        YearProjection third = saver(2032, 220_500, 22_050, false, 1.1025);
        // Adds the flow to the third year only. Dividing by the previous year's factor 1.05 turns
        // 10,500 gross into 10,000 and 8,400 net into 8,000.
        third.plan.addEntry(new Cashflow(Cashflow.FlowType.SALARY, Cashflow.FlowSource.INCOME, 10_500, 8_400, "Salary"));

        List<YearProjection> real = RowInflationAdjuster.toRealRows(List.of(first, second, third));
        // The first year is already in today's money.
        assertSame(first, real.get(0));
        // Worked through: 220,500 / 1.1025 = 200,000 for net worth, and 22,050 / 1.05 = 21,000 for
        // income.
        YearProjection last = real.get(2);
        // Closing balances divide by the year's own factor, the year's flows by the previous one.
        assertEquals(200_000, last.netWorth, EPS);
        assertEquals(200_000, last.savingsBalance, EPS);
        assertEquals(21_000, last.income, EPS);
        assertEquals(10_000, last.plan.getEntries().get(0).gross, EPS);
        assertEquals(8_000, last.plan.getEntries().get(0).net, EPS);
        // A deflated row is already in today's money, so its own factor is reset to 1.0. The row
        // keeps a reference back to the nominal row it came from.
        assertEquals(1.0, last.cumulativeInflationFactor, EPS);
        assertSame(third, last.nominalRow);
        // 200,000 held through a year of 5% inflation loses 200,000 - 200,000 / 1.05 in today's money.
        assertEquals(200_000 - 200_000 / 1.05, real.get(1).inflationLoss, EPS);
    }

    @Test
    void householdMergesTwoPeopleYearByYear() {
        // Only 2031 is a year both people have; 2030 belongs to the first person alone and 2032 to
        // the second alone.
        YearProjection a2030 = saver(2030, 100_000, 10_000, false, 1.0);
        YearProjection a2031 = saver(2031, 120_000, 12_000, false, 1.05);
        a2031.plan.addEntry(new Cashflow(Cashflow.FlowType.SAVINGS, Cashflow.FlowSource.INCOME, 500, "Interest"));
        // The second person running out of money in 2031 is enough to mark the merged 2031 row as
        // ran out.
        YearProjection b2031 = saver(2031, 50_000, 8_000, true, 1.10);
        b2031.plan.addEntry(new Cashflow(Cashflow.FlowType.ISA, Cashflow.FlowSource.INCOME, 700, "ISA"));
        YearProjection b2032 = saver(2032, 40_000, 9_000, false, 1.15);

        List<YearProjection> rows = new HouseholdProjection("Ann", List.of(a2030, a2031), "Bob",
                List.of(b2031, b2032)).getRows();
        // The merged years are the union of both people's years, in ascending order.
        assertEquals(List.of(2030, 2031, 2032), rows.stream().map(r -> r.year).toList());
        YearProjection both = rows.get(1);
        // 120,000 + 50,000 for net worth, and 12,000 + 8,000 for income.
        assertEquals(170_000, both.netWorth, EPS);
        assertEquals(20_000, both.income, EPS);
        assertTrue(both.ranOutOfMoney);
        // The inflation factor is not summed: the larger one is kept.
        assertEquals(1.10, both.cumulativeInflationFactor, EPS);
        // ownerRows is keyed by the names in the order they were passed in. Each person's flows
        // appear in the merged plan in that same order, tagged with the owner's name instead of
        // their original labels.
        assertEquals(List.of("Ann", "Bob"), List.copyOf(both.ownerRows.keySet()));
        assertEquals(List.of("Ann", "Bob"), both.plan.getEntries().stream().map(f -> f.tag).toList());
        // A year only one person has is that person's figures alone.
        assertEquals(100_000, rows.get(0).netWorth, EPS);
        assertEquals(List.of("Ann"), List.copyOf(rows.get(0).ownerRows.keySet()));
    }

    @Test
    void outcomesRankRanOutFirstThenByRealFinalWealth() {
        // At a factor of 2.0, a nominal 240,000 is worth 120,000 in today's money.
        RankedOutcome rich = RankedOutcome.of(0, List.of(saver(2032, 240_000, 30_000, false, 2.0)), 2033);
        // Ran out in 2032 with 12,000 of target unpaid at a factor of 1.2. The 2033 row lies past
        // the horizon: its income counts, its shortfall doesn't.
        RankedOutcome late = RankedOutcome.of(1, List.of(saver(2031, 10_000, 30_000, false, 1.1),
                saver(2032, 0, 18_000, true, 1.2), saver(2033, 0, 0, true, 1.3)), 2033);
        RankedOutcome steady = RankedOutcome.of(2, List.of(saver(2032, 150_000, 30_000, false, 1.0)), 2033);
        RankedOutcome early = RankedOutcome.of(3, List.of(saver(2031, 0, 20_000, true, 1.0)), 2033);

        // The depletion year is the first row that ran out. The shortfall is (30,000 target −
        // 18,000 income) / 1.2 = 10,000. Total income is 30,000 + 18,000 + 0 = 48,000. finalYear
        // reports 2032, not the 2033 row.
        assertEquals(2032, late.depletionYear());
        assertEquals(10_000, late.shortfall(), EPS);
        assertEquals(48_000, late.totalIncome(), EPS);
        assertEquals(2032, late.finalYear());

        ScenarioRanking ranking = new ScenarioRanking(List.of(rich, late, steady, early), null);
        // Earliest depletion first; then 240,000 at a factor of 2 (120,000 today) before 150,000.
        assertEquals(List.of(3, 1, 0, 2), ranking.orderedList().stream().map(RankedOutcome::index).toList());
        // Rank is the 1-based position in the ordered list: outcome 0 sits third in [3, 1, 0, 2].
        assertEquals(3, ranking.rankOf(0));
        // Only the two outcomes that never ran out, rich and steady, count as successful.
        assertEquals(2, ranking.countSuccessful());
        assertEquals(0.5, ranking.averageShortfall(), EPS);
        // Half succeed, so the representative rank is 4 - 2 = 2.
        assertEquals(2, ranking.medianRank());
        // A full-run adjustment moves the success share, within 0..1, but not below the ran-out ranks.
        assertEquals(0.75, ranking.withAdjustment(0.25).clampedSuccess(), EPS);
        assertEquals(2, ranking.medianRank());
        // 0.5 − 0.9 is clamped up to 0, which gives rank 4 − 0 = 4, the last outcome.
        assertEquals(0, ranking.withAdjustment(-0.9).clampedSuccess(), EPS);
        assertEquals(4, ranking.medianRank());
    }

    @Test
    void anEmptyRankingHasNoSuccessAndNoRank() {
        // With no outcomes, each of these methods returns zero rather than dividing by a count of
        // zero.
        ScenarioRanking empty = new ScenarioRanking(List.of(), null);
        assertEquals(0, empty.averageShortfall(), EPS);
        assertEquals(0, empty.countSuccessful());
        assertEquals(0, empty.medianRank());
        // An empty row list never ran out, takes the horizon year 2040 as its final year, and ends
        // with zero net worth.
        RankedOutcome none = RankedOutcome.of(0, List.of(), 2040);
        assertFalse(none.ranOut());
        assertEquals(2040, none.finalYear());
        assertEquals(0, none.finalNetWorth(), EPS);
    }
}
