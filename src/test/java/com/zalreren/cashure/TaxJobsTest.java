/*
 * Checks income tax, NI, capital gains tax, inheritance tax and DC pension drawdown by withdrawing
 * from asset objects. Each withdrawal routes through the shared TaxWrapper for its treatment, and
 * that wrapper accumulates gross and cached tax for the current scope. TieredRate.calculateTax
 * gives NI on earnings, TaxState.resetAllowanceUsed starts a new tax year, and
 * InheritanceTaxCalculator prices an estate from a projection row.
 */
package com.zalreren.cashure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Income tax, NI, CGT, IHT and pension drawdown at the 2026/27 rules of TaxRules.defaults().
 * Each test runs in its own request scope, so the year's tax state starts empty.
 */
class TaxJobsTest {

    private static final double EPS = 1e-6;

    /**
     * Lets a test body throw checked exceptions, which runScoped then passes through.
     */
    interface Body { void run() throws Exception; }

    private static void scoped(Body body) throws Exception {
        // The body has no result of its own, so the lambda returns null to satisfy the scoped
        // call.
        RequestScope.runScoped(() -> { body.run(); return null; });
    }

    /**
     * Gets the marginal-rate wrapper, cast to Portfolio so its withdraw and getCachedTax can be
     * used directly.
     */
    private static Portfolio incomeTax() throws Exception {
        return (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
    }

    @Test
    void salaryPaysIncomeTaxAndNationalInsurance() throws Exception {
        scoped(() -> {
            // Taxable pay is 60,000 − 12,570 = 47,430, split into the 37,700 basic band and 9,730
            // above it.
            PropertyAsset salary = new PropertyAsset("Salary", 60_000, Property.GrowthMode.FIXED_RATE, 0);
            // Tax: 37,700 at 20% + 9,730 at 40% = 11,432. NI: 37,700 at 8% + 9,730 at 2% = 3,210.60.
            assertEquals(60_000 - 11_432 - 3_210.60, salary.withdraw(60_000), EPS);
            assertEquals(11_432, incomeTax().getCachedTax(), EPS);
            // No wrapper can be fetched for CGT through forTreatment; the exception is expected.
            assertThrows(Exception.class, () -> TaxWrapper.forTreatment(TaxTreatment.CGT));
        });
    }

    @Test
    void higherRateAndUpperEarningsLimitStartAboveTheBandEdge() throws Exception {
        scoped(() -> {
            PropertyAsset salary = new PropertyAsset("Salary", 0, Property.GrowthMode.FIXED_RATE, 0);
            // At 50,270 everything taxable is basic rate and main-rate NI: 7,540 + 3,016.
            assertEquals(50_270 - 7_540 - 3_016, salary.withdraw(50_270), EPS);
            // The next 100 pays 40% tax and 2% NI; nothing up to the Primary Threshold pays NI.
            incomeTax().withdraw(100);
            assertEquals(7_540 + 40, incomeTax().getCachedTax(), EPS);
            // 2% of the 100 earned above 50,270 is 2 of NI.
            assertEquals(2, TieredRate.calculateTax(50_370) - TieredRate.calculateTax(50_270), EPS);
            // Earnings of 12,570 pay no NI at all.
            assertEquals(0, TieredRate.calculateTax(12_570), EPS);
        });
    }

    @Test
    void personalAllowanceIsTaperedAwayAt125140() throws Exception {
        scoped(() -> {
            // Above 100,000 the allowance shrinks by 1 for every 2 of income: (125,140 − 100,000)
            // / 2 = 12,570, which removes it entirely. Then 125,140 − 37,700 = 87,440 is taxed at
            // 40%.
            incomeTax().withdraw(125_140);
            // No allowance left: 37,700 at 20% + 87,440 at 40%.
            assertEquals(7_540 + 34_976, incomeTax().getCachedTax(), EPS);
            // Every pound above 125,140 pays 45%, so the next 10,000 adds 4,500.
            incomeTax().withdraw(10_000);
            assertEquals(7_540 + 34_976 + 4_500, incomeTax().getCachedTax(), EPS);
            // NI above the Upper Earnings Limit is 2%.
            assertEquals(3_016 + 74_870 * 0.02, TieredRate.calculateTax(125_140), EPS);
        });
    }

    @Test
    void giaSaleUsesTheCgtExemptionOncePerYear() throws Exception {
        scoped(() -> {
            // Balance 20,000 against a cost of 10,000, so half of whatever is sold counts as gain.
            GiaAccount2 gia = new GiaAccount2("GIA", 20_000, 10_000);
            // Half of each sale is gain. 5,000 gain less the 3,000 exemption, 2,000 at 18%.
            assertEquals(10_000 - 360, gia.withdraw(10_000), EPS);
            // Same year: the exemption is spent, 1,000 gain at 18%.
            assertEquals(2_000 - 180, gia.withdraw(2_000), EPS);
            // The annual exemption is fully spent by the two sales.
            assertEquals(0, gia.remainingCgtAllowance(), EPS);

            // Next year the exemption is back; with the basic band used up by income, gains pay 24%.
            TaxState.resetAllowanceUsed();
            // 50,270 of income fills the basic band, so gains fall into the higher CGT rate.
            incomeTax().withdraw(50_270);
            // An 8,000 sale gives 4,000 of gain; after the restored 3,000 exemption, 1,000 is
            // taxed at 24%, which is 240.
            assertEquals(8_000 - (4_000 - 3_000) * 0.24, gia.withdraw(8_000), EPS);
            // getTax totals the CGT from all three sales across both years.
            assertEquals(360 + 180 + 240, gia.getTax(), EPS);
        });
    }

    @Test
    void inheritanceTaxOnAnEstate() throws Exception {
        scoped(() -> {
            // Savings 100k, ISA 50k, home 500k, DC pension 200k. Home to descendants, no spouse.
            YearProjection before = RowsTest.row(2026, 0, 0, 200_000, 100_000, 50_000, 500_000, 500_000, 0, false, 1);
            YearProjection after = RowsTest.row(2027, 0, 0, 200_000, 100_000, 50_000, 500_000, 500_000, 0, false, 1);
            // Pensions count only from 2027: 650k less 325k NRB and 175k RNRB, at 40%.
            assertEquals(650_000, InheritanceTaxCalculator.netEstate(before), EPS);
            // 650k − 325k − 175k = 150k, and 40% of that is 60,000.
            assertEquals(60_000, InheritanceTaxCalculator.inheritanceTax(before, true, false), EPS);
            // Counting the pension makes the estate 850k. Then 850k − 500k = 350k, and 40% of that
            // is 140,000.
            assertEquals(140_000, InheritanceTaxCalculator.inheritanceTax(after, true, false), EPS);
            // A spouse inheriting, or the home not passing to descendants, loses the RNRB.
            assertEquals(210_000, InheritanceTaxCalculator.inheritanceTax(after, false, false), EPS);
            // A late spouse's unused bands double both.
            after.setTransferredPercents(1, 1);
            assertEquals(0, InheritanceTaxCalculator.inheritanceTax(after, true, false), EPS);
            assertEquals(850_000, InheritanceTaxCalculator.netEstateAfterTax(after, true, false), EPS);
        });
    }

    @Test
    void residenceBandIsTaperedAwayAboveTwoMillion() throws Exception {
        scoped(() -> {
            // Savings of 1.4m plus the 1m home make a 2.4m estate.
            YearProjection rich = RowsTest.row(2030, 0, 0, 0, 1_400_000, 0, 1_000_000, 1_000_000, 0, false, 1);
            // 400k over the threshold removes 200k, more than the 175k band.
            assertEquals(0, InheritanceTaxCalculator.residenceAllowance(rich, true, false), EPS);
            assertEquals((2_400_000 - 325_000) * 0.4, InheritanceTaxCalculator.inheritanceTax(rich, true, false), EPS);
        });
    }

    @Test
    void dcDrawdownIsAQuarterTaxFreeAndTheRestTaxed() throws Exception {
        scoped(() -> {
            // A DC pot of 400,000; a withdrawal takes a quarter tax-free and taxes the rest as
            // income.
            GiaAccount pot = new GiaAccount("DC pot", 400_000);
            // 25,000 tax-free; 75,000 taxed: 37,700 at 20% + 24,730 at 40% = 17,432.
            assertEquals(100_000 - 17_432, pot.withdraw(100_000), EPS);
            // The tax-free quarter is recorded on the TaxFree wrapper as gross with no tax.
            assertEquals(25_000, TaxWrapper.forTreatment(TaxTreatment.TaxFree).getGross(), EPS);
            assertEquals(0, TaxWrapper.forTreatment(TaxTreatment.TaxFree).getCachedTax(), EPS);
            // The pot falls by the full gross 100,000, not by the net amount paid out.
            assertEquals(300_000, pot.getBalance(), EPS);
        });
    }

    @Test
    void taxFreeCashStopsAtTheLumpSumAllowance() throws Exception {
        scoped(() -> {
            // A pot big enough that a quarter of the withdrawal would exceed the lump sum
            // allowance.
            GiaAccount pot = new GiaAccount("DC pot", 1_300_000);
            // A quarter would be 300,000; only the 268,275 allowance is tax-free. The other 931,725
            // pays 7,540 + 34,976 + 806,585 at 45% = 405,479.25, with no personal allowance.
            assertEquals(1_200_000 - 405_479.25, pot.withdraw(1_200_000), EPS);
            // Once the allowance is used, later withdrawals have no tax-free part left.
            assertEquals(0, pot.getTaxFreeCashAvailable(), EPS);
            // Once the allowance is used, every further pound is taxed: 100,000 at 45%.
            assertEquals(100_000 - 45_000, pot.withdraw(100_000), EPS);
        });
    }
}
