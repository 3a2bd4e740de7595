/*
 * Tests pension streams, the state pension's tax, annual allowance tracking, and buying, selling
 * and downsizing property. Each body runs in scoped, which resets SettingsHub to the default rules
 * inside a fresh request scope, because pensions, tax and property read the shared rules and
 * allowances. Many checks depend on call order: growth is applied before a payout, and
 * Account.setYear comes before purchase, rent and sale checks.
 */
package com.zalreren.cashure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.plan.MainResidenceFactory;
import com.zalreren.cashure.plan.PropertyParser;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * DB pensions and annuities, the state pension, the annual allowance and property, at the
 * 2026/27 rules of TaxRules.defaults(). Each test runs in its own request scope.
 */
class PensionsPropertyTest {

    private static final double EPS = 1e-6;
    private static final int Y = 2030;

    /**
     * Lets the test lambdas throw checked exceptions.
     */
    interface Body { void run() throws Exception; }

    private static void scoped(Body body) throws Exception {
        // Starts from the default rules: a projection run earlier in this JVM leaves its last
        // year's indexed rules in the global scope.
        RequestScope.runScoped(() -> { SettingsHub.INSTANCE.setState(TaxRules.defaults()); body.run(); return null; });
    }

    @Test
    void aDbPensionAndAnAnnuityPayIndexedIncomeWithASurvivorsShare() throws Exception {
        scoped(() -> {
            // 10,000 deferred, payable at 65, revalued by a fixed 2%, capped at 5% in payment,
            // fully commuted at a factor of 12, with half going to a survivor.
            PensionInputs.DbPension db = new PensionInputs.DbPension("DB", PensionInputs.DbStatus.DEFERRED, 10_000,
                    false, 65, 65, 0.04, 0.05, PensionInputs.Indexation.FIXED, 0.02,
                    PensionInputs.Indexation.INFLATION_CAPPED_5, 0, PensionInputs.DbLumpSumOption.COMMUTE, 1, 12, 0,
                    0.5, 0, false, 0, null, 0, 0);
            PensionInputs.Annuity annuity = new PensionInputs.Annuity("Annuity", PensionInputs.AnnuitySource.EXISTING,
                    5_000, null, 0, 0, PensionInputs.Indexation.FIXED, 0.03, 0.5);
            PensionInputs inputs = new PensionInputs(List.of(), List.of(db), List.of(annuity), null, null, null, null,
                    null, null, null);
            // Born in January 1970, the pension starts in 2035 with a full first year.
            List<PensionProjection> streams = PensionProjection.fromInputs(inputs, LocalDate.of(1970, 1, 15), 2034);
            PensionProjection pension = streams.get(0);
            PensionProjection bought = streams.get(1);
            GiaAccount pot = new GiaAccount("DC", 0);
            // 2034 is before age 65, so there is no payout.
            assertEquals(PensionProjection.Payout.ZERO, pension.payout(2034, pot));
            assertEquals(5_000, bought.payout(2034, pot).income(), EPS);
            // Revalued by the fixed 2% in deferment, the annuity by its 3%.
            pension.applyGrowth(0.03, 1.0);
            bought.applyGrowth(0.03, 1.0);
            // All of the pension commuted at 12: 20 x 10,200 x 12 / 56 as a tax-free lump sum,
            // which cuts the pension by a twelfth of it.
            PensionProjection.Payout first = pension.payout(2035, pot);
            // 43,714.29 tax-free, leaving 10,200 - 3,642.86 = 6,557.14 a year.
            double lump = 20 * 10_200 * 12 / 56.0;
            assertEquals(lump, first.lumpSum(), EPS);
            assertEquals(0, first.commutation(), EPS);
            assertEquals(10_200 - lump / 12, first.income(), EPS);
            // The survivor gets half the pension before commutation.
            assertEquals(5_100, pension.toInheritedIncome(2036).annualAmount(), EPS);
            // Half of the annuity's 5,150.
            assertEquals(2_575, bought.toInheritedIncome(2036).annualAmount(), EPS);
            // In payment, 7% inflation is capped at 5%.
            pension.applyGrowth(0.07, 1.0);
            // 6,557.14 times 1.05 is 6,885.
            assertEquals((10_200 - lump / 12) * 1.05, pension.payout(2036, pot).income(), EPS);
        });
    }

    @Test
    void statePensionAgeFollowsTheDateOfBirthAndIsTaxedAsIncome() throws Exception {
        // Age 66 on the day before the 66th birthday.
        assertEquals(LocalDate.of(2025, 12, 31), StatePension.pensionAgeFor(LocalDate.of(1959, 12, 31)));
        // Born May 1960: 66 years and 2 months.
        assertEquals(LocalDate.of(2026, 7, 10), StatePension.pensionAgeFor(LocalDate.of(1960, 5, 10)));
        // Age 67 in 2032.
        assertEquals(LocalDate.of(2032, 3, 1), StatePension.pensionAgeFor(LocalDate.of(1965, 3, 1)));
        // Born 6 August to 5 September 1977: 6 January 2045.
        assertEquals(LocalDate.of(2045, 1, 6), StatePension.pensionAgeFor(LocalDate.of(1977, 8, 20)));
        // Born on 6 April 1980: age 68 in 2048.
        assertEquals(LocalDate.of(2048, 4, 6), StatePension.pensionAgeFor(LocalDate.of(1980, 4, 6)));
        scoped(() -> {
            StatePension pension = new StatePension("State pension");
            // 12,000 sits inside the 12,570 allowance, so nothing is taxed.
            assertEquals(12_000, pension.collect(12_000), EPS);
            // 570 of personal allowance is left, so 430 of the next 1,000 pays 20%.
            assertEquals(914, pension.collect(1_000), EPS);
            assertEquals(13_000, pension.getWithdrawn(), EPS);
        });
    }

    private static AllowanceTracker tracker(boolean mpaa, PensionInputs.AaPriorYear... prior) {
        // Only the allowance inputs are set, with charges paid personally, starting at Y.
        return AllowanceTracker.fromInputs(new PensionInputs(List.of(), List.of(), List.of(), null, null, null, null,
                null, new PensionInputs.AnnualAllowanceInputs(List.of(prior), mpaa,
                        PensionInputs.AaExcessHandling.PAY_CHARGE, PensionInputs.AaChargePayment.PERSONALLY), null), Y);
    }

    @Test
    void theAnnualAllowanceUsesCarryForwardThenCharges() throws Exception {
        scoped(() -> {
            // Unused: 10,000 three years back, nothing from a year out of a scheme, 30,000 last year.
            AllowanceTracker aa = tracker(false, new PensionInputs.AaPriorYear(Y - 3, 50_000.0, null, true),
                    new PensionInputs.AaPriorYear(Y - 2, 0.0, null, false),
                    new PensionInputs.AaPriorYear(Y - 1, 30_000.0, null, true));
            // The 60,000 allowance plus 40,000 of carry-forward, less the third argument.
            assertEquals(60_000 + 40_000 - 10_000, aa.capFor(0, 100_000, 10_000), EPS);
            aa.addInput(80_000);
            aa.addEmployerInput(10_000);
            AllowanceTracker.Assessment year = aa.assess(150_000, 150_000);
            // 80,000 plus the 10,000 employer input.
            assertEquals(90_000, year.totalInput(), EPS);
            assertEquals(0, year.excess(), EPS);
            // 30,000 above the 60,000 allowance: 10,000 from Y - 3, then 20,000 from Y - 1.
            assertEquals(30_000, year.carryForwardUsed(), EPS);
            // The oldest year is used first; 10,000 from last year is left.
            assertEquals(10_000, year.carryForwardLeft(), EPS);
            // Relief-at-source contributions come off the threshold income.
            assertEquals(70_000, year.thresholdIncome(), EPS);
            aa.addInput(75_000);
            AllowanceTracker.Assessment next = aa.assess(100_000, 100_000);
            assertEquals(10_000, next.carryForwardUsed(), EPS);
            // 75,000 is 15,000 over the allowance; the 10,000 carry-forward left covers part of
            // it, and 5,000 is excess.
            assertEquals(5_000, next.excess(), EPS);
            // Contributions beyond relevant earnings don't count.
            AllowanceTracker low = tracker(false);
            low.addInput(30_000);
            // Capped at the 20,000 earnings.
            assertEquals(20_000, low.assess(20_000, 20_000).totalInput(), EPS);
        });
    }

    /**
     * The same inputs for each income, so only the income moves the taper.
     */
    private static AllowanceTracker.Assessment highEarner(double totalIncome) {
        AllowanceTracker aa = tracker(false);
        aa.addInput(40_000);
        aa.addNetPayContribution(40_000);
        aa.addEmployerInput(60_000);
        return aa.assess(totalIncome, totalIncome);
    }

    @Test
    void theTaperStartsAboveItsThresholdIncome() throws Exception {
        scoped(() -> {
            // Threshold income of exactly 200,000: no taper, though adjusted income is 300,000.
            AllowanceTracker.Assessment at = highEarner(200_000);
            assertEquals(300_000, at.adjustedIncome(), EPS);
            assertFalse(at.taperApplies());
            // The full allowance applies, so the excess comes from the inputs alone.
            assertEquals(40_000, at.excess(), EPS);
            // Two pounds over: the allowance loses half of the 40,002 over 260,000.
            AllowanceTracker.Assessment over = highEarner(200_002);
            assertTrue(over.taperApplies());
            // Half of 40,002 is 20,001, and 60,000 less that is 39,999.
            assertEquals(39_999, over.availableAllowance(), EPS);
            // At high income the allowance stops falling at 10,000.
            assertEquals(10_000, highEarner(400_000).availableAllowance(), EPS);
        });
    }

    @Test
    void theMoneyPurchaseAllowanceLimitsDcInput() throws Exception {
        scoped(() -> {
            AllowanceTracker aa = tracker(true);
            // The 10,000 money purchase limit less the 3,000 in the third argument.
            assertEquals(7_000, aa.capFor(0, 50_000, 3_000), EPS);
            aa.addInput(12_000);
            aa.addEmployerInput(3_000);
            AllowanceTracker.Assessment year = aa.assess(50_000, 50_000);
            assertTrue(year.mpaaApplies());
            // 15,000 of DC input against the 10,000 limit.
            assertEquals(5_000, year.excess(), EPS);
            // Triggered by a taxable draw, it applies from the next year.
            AllowanceTracker later = tracker(false);
            later.triggerMoneyPurchaseAllowance();
            // The first assess is the trigger year; the second is the next year, when the limit
            // applies.
            assertFalse(later.assess(0, 0).mpaaApplies());
            assertTrue(later.assess(0, 0).mpaaApplies());
        });
    }

    // Name, value, rent, sale year, stop rent on sale, growth mode, rate %, purchase year, region, share %.
    private static Property flat(int saleYear) throws Exception {
        // The purchase is always next year, so the tests use today's year to stay valid.
        int bought = TodayProvider.today().getYear() + 1;
        return PropertyParser.readProperties(List.<Object[]>of(new Object[] {"Flat", "400000", "10000",
                String.valueOf(saleYear), true, "FIXED_RATE", "10", String.valueOf(bought), "ENGLAND_NI", "50"})).get(0);
    }

    @Test
    void aSecondPropertyIsBoughtWithStampDutyAndSoldWithCapitalGainsTax() throws Exception {
        int now = TodayProvider.today().getYear();
        scoped(() -> {
            Property flat = flat(now + 2);
            Account.setYear(now);
            assertEquals(0, flat.getOwnedValue(), EPS);
            assertEquals(0, flat.getRentalIncome(), EPS);
            // The half share of the price grows at its fixed 10% until bought; rent with inflation.
            flat.grow(0.03, 1.0);
            Account.setYear(now + 1);
            assertTrue(flat.isPurchasedIn(now + 1));
            assertEquals(220_000, flat.getOwnedValue(), EPS);
            assertEquals(5_150, flat.getRentalIncome(), EPS);
            // Higher rates on the whole 440,000: 6,250 + 8,750 + 19,000, half of it paid.
            assertEquals(17_000, flat.getPurchaseStampDuty(), EPS);
            // 220,000 plus 17,000 of duty.
            assertEquals(237_000, flat.purchaseCost(), EPS);
            flat.grow(0.03, 1.0);
            Account.setYear(now + 2);
            // A 5,000 gain over the cost: 2,000 above the exemption at 18%.
            assertEquals(242_000 - 360, flat.sell(), EPS);
            assertTrue(flat.isSold());
            assertEquals(0, flat.getOwnedValue() + flat.getRentalIncome(), EPS);
            assertEquals(0, flat.sell(), EPS);
        });
    }

    @Test
    void aSaleInThePurchaseYearHasNoGain() throws Exception {
        int now = TodayProvider.today().getYear();
        scoped(() -> {
            Property flat = flat(now + 2);
            Account.setYear(now + 1);
            // Sold before the year's end fixes its cost: the cost is the price plus duty.
            assertEquals(200_000, flat.sell(), EPS);
            // There is no gain, so the full 3,000 exemption is left.
            assertEquals(3_000, TaxState.getRemainingAllowance(), EPS);
        });
    }

    @Test
    void aHomeGrowsByItsModeAndDownsizesWithStampDuty() throws Exception {
        int now = TodayProvider.today().getYear();
        scoped(() -> {
            Account.setYear(now);
            // 300,000 growing at inflation plus 2%, downsizing next year to a 200,000 home.
            Property home = MainResidenceFactory.createMainResidence(300_000, Property.GrowthMode.ABOVE_INFLATION,
                    0.02, now + 1, 200_000, null, 1.0, StampDuty.Region.ENGLAND_NI, false, null, 0);
            // Inflation 3% plus 2%, for the new home's price too.
            home.grow(0.03, 1.0);
            // 300,000 times 1.05; the new home's 200,000 also becomes 210,000.
            assertEquals(315_000, home.getOwnedValue(), EPS);
            assertEquals(now + 1, home.getDownsizeTo());
            // Standard rates on 210,000: 2% of 85,000.
            assertEquals(1_700, home.getDownsizeStampDuty(), EPS);
            // 315,000 less 210,000 is released, with the duty not taken off.
            assertEquals(105_000, home.downsize(), EPS);
            assertTrue(home.isDownsized());
            assertEquals(210_000, home.getOwnedValue(), EPS);
            // A second downsize releases nothing.
            assertEquals(0, home.downsize(), EPS);
            // A first-time buyer's half of a 400,000 home bought next year: 5% above 300,000, halved.
            Property first = MainResidenceFactory.createMainResidence(400_000, Property.GrowthMode.INFLATION_LINKED,
                    0, 0, 0, now + 1, 0.5, StampDuty.Region.ENGLAND_NI, true, null, 0);
            assertFalse(first.isBought());
            // 5% of 100,000 is 5,000, and half of that is the share paid.
            assertEquals(2_500, first.getPurchaseStampDuty(), EPS);
        });
    }

    @Test
    void pensionAndSalaryPaymentsNetOfTax() throws Exception {
        scoped(() -> {
            GiaAccount pot = new GiaAccount("DC", 100_000);
            // A quarter is tax-free, the rest above the 12,570 allowance pays 20%:
            // net = 0.85 gross + 2,514, so 20,000 net takes 17,486 / 0.85 gross.
            assertEquals(20_000, pot.withdrawNet(20_000), 1e-4);
            // A looser tolerance, since the gross is solved for and not computed exactly.
            assertEquals(17_486 / 0.85, pot.getWithdrawn(), 1e-4);
        });
        scoped(() -> {
            PropertyAsset salary = new PropertyAsset("Salary", 60_000, Property.GrowthMode.FIXED_RATE, 0);
            // 3,000 sacrificed: tax on 57,000 is 7,540 + 2,692; NI on 57,000 is 3,016 + 134.60.
            assertEquals(57_000 - 10_232 - 3_150.60, salary.netPay(60_000, 3_000, 3_000), EPS);
            // The marginal-rate wrapper keeps the income tax from the last netPay call.
            assertEquals(10_232, ((Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate)).getCachedTax(), EPS);
        });
    }
}
