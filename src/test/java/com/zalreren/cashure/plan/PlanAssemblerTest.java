/*
 * Builds one person's plan end to end and checks the tax settings, the debts list and the
 * projected yearly rows. It uses the same row parsers the plan form uses for pensions, accounts,
 * properties, debts, incoming loans, gilts and expenses. Their results go into PlanInputs together
 * with ProjectionSettings, and TaxRulesBuilder reads rates through a key lookup.
 * PlanAssembler.buildPlan combines these into a RetirementPlan, whose build call projects the
 * years. A second test checks which growth and inflation figures ReturnAssumptionFactory picks for
 * each projection method.
 */
package com.zalreren.cashure.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.CgtExemption;
import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.GuardrailRules;
import com.zalreren.cashure.Holding;
import com.zalreren.cashure.Loan;
import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.PensionProjection2;
import com.zalreren.cashure.Percentage;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.RetirementPlan;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.TaxRules;
import com.zalreren.cashure.Thresholds;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.Withdrawal;
import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.YearSeries;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class PlanAssemblerTest {

    /**
     * Wraps the cells as a one-row table, the List<Object[]> shape the parsers take. The explicit
     * element type makes the array one element, so one row, rather than spreading its cells.
     */
    private static List<Object[]> rows(Object... cells) {
        return List.<Object[]>of(cells);
    }

    @Test
    void assemblesAPlanFromTheParsedRowsAndProjectsItsYears() throws Exception {
        // Dates are built from the current year, so the checks on years hold whenever the test
        // runs; retirement falls three years on.
        int y = TodayProvider.today().getYear();
        LocalDate retirement = LocalDate.of(y + 3, 4, 1);
        // Parsed as the plan builder reads one person's form.
        PensionInputs pension = PensionInputBuilder.buildPensionInputs(
                DcPotSource.parseDcPots(rows("Work", 200_000, 60, 3, 0.5, 0, true, 0, "25% of each withdrawal", null, "Savings", null), "Alex"),
                DbPensionParser.parseDbPensions(List.of()),
                new PensionInputBuilder.WorkplacePensionSettings(5, false, 0, 3, 0, 1, null,
                        PensionInputs.ContributionMethod.NET_PAY, PensionInputs.PensionablePayBasis.FULL_SALARY, 45_000),
                new PensionInputBuilder.AnnualAllowanceSettings(List.of(), y - 3, true, true, false, false),
                PensionInputs.StatePensionOptions.DEFAULT);
        // One ISA of 50,000 and a savings account of 10,000 named 'Savings', the name that also
        // appears in the DC pot row; the middle list is empty.
        Holding.Portfolio accounts = new Holding.Portfolio(
                AccountRowParser.parseAccounts(rows("ISA", 50_000, 80, 3, 0.2, 0, null, 0), "Alex", "ISA", false), List.of(),
                SavingsAccountParser.parseSavingsAccounts(rows("Savings", 10_000, "Fixed rate", 4), "Alex"));
        Property home = MainResidenceFactory.createMainResidence(400_000, Property.GrowthMode.INFLATION_LINKED, 0, 0, 0, null, 0.5,
                StampDuty.Region.ENGLAND_NI, false, null, 0);
        // The flat is named 'Flat 1'. The debt row below links to it by that name, and
        // DebtRowParser is given the list of property names to check the link against.
        List<Property> flats = PropertyParser.readProperties(rows("Flat 1", 200_000, 9_000, 0, true, "", 0, 2015, "ENGLAND_NI", 50, false, false));
        // A buy-to-let mortgage linked to 'Flat 1'. The parser also receives this person's
        // property and savings account names and the current year as the start year for its year
        // checks.
        List<Loan> debts = DebtRowParser.parseDebts(rows("Buy to let", "Mortgage", 60_000, 4, "Interest only", 0, "Monthly", 0, false, 0, "Flat 1", null, true),
                "Alex", List.of("Flat 1"), List.of("Savings"), y);
        // A loan another person made to this one, parsed from the lender's own rows with this
        // person as borrower. buildPlan turns it into a debt on this plan, as the debts assertion
        // shows.
        List<PersonLoans> toAlex = List.of(new PersonLoans("Jo",
                LoanRowParser.parseLoans(rows("", "Alex", "Existing loan", 0, 2_000, 0, 50, "Monthly"), "Jo", List.of("Alex"), y)));
        // Zero fixed withdrawals everywhere, every draw-order, early-sale and top-up step in
        // declared order, and the default CGT, guardrail and threshold rules.
        ProjectionSettings settings = new ProjectionSettings(Withdrawal.ZERO, Withdrawal.ZERO, Withdrawal.ZERO, null, null,
                Withdrawal.ZERO, Withdrawal.ZERO, Withdrawal.ZERO, Withdrawal.ZERO, Withdrawal.ZERO, 5_000,
                List.of(PensionProjection2.DrawOrderStep.values()), List.of(PensionProjection2.EarlySaleStep.values()),
                List.of(PensionProjection2.TopUpTarget.values()), CgtExemption.DEFAULT, 100,
                SpendingPlan.Strategy.ALWAYS_TARGET_INCOME, GuardrailRules.DEFAULT, Thresholds.DEFAULT_THRESHOLDS, Percentage.STANDARD);
        // The name carries surrounding spaces, while buildPlan separately receives the trimmed
        // name. Birth is 60 years before this year, the run length is 25, and the salary is
        // 45,000.
        PlanInputs inputs = new PlanInputs(" Alex ", LocalDate.of(y - 60, 4, 1), retirement, LocalDate.of(y, 1, 1), 25,
                30_000, 30_000, 0, 0, false, 45_000, 11_973, 0, Property.GrowthMode.INFLATION_LINKED, 0, null,
                pension, accounts, GiltRowParser.parseGilts(rows("UKT", 10_000, 4.25, y + 4, false), "Alex", y),
                BondParser.parseBonds(List.of(), "Alex", y), home, flats,
                ExpenseRowParser.parseExpenses(rows("New car", 20_000, y + 5, ExpenseIcon.CAR, false, false), "Alex", false),
                debts, List.of(), settings);
        List<String> warnings = new ArrayList<>();
        // The lookup answers only the two overridden keys and gives null for all others. The ISA
        // allowance text has a thousands separator and the basic rate is in percent, which the
        // asserts expect as 15,000 and 0.21. PlanRulesReader is given null maps here, so no saved
        // rules or stamp duty tables are read.
        TaxRules rules = TaxRulesBuilder.buildRates(Map.of("taxIsaAnnualAllowance", "15,000", "taxBasicRatePercent", "21")::get,
                PlanRulesReader.parseAllowanceRules(null, warnings), PlanRulesReader.parseStampDuty(null, warnings));

        RetirementPlan plan = PlanAssembler.buildPlan(inputs, "Alex", rules, toAlex, new AgeRateSchedule(), null, YearlySnapshot.EMPTY);
        assertEquals(15_000, plan.taxSettings().isaAllowance);
        assertEquals(0.21, plan.taxSettings().basicRate, 1e-12);
        // The person's own mortgage comes first, and the incoming loan follows, named after its
        // lender.
        assertEquals(List.of("Buy to let", "Loan from Jo"), plan.debts().getLoans().stream().map(Loan::name).toList());
        // A specific 5% return and 2.5% inflation give the same rows on every run.
        List<YearProjection> years = plan.build(
                ReturnAssumptionFactory.createReturnRate(ProjectionMethod.SPECIFIC, 0.05, null),
                ReturnAssumptionFactory.createInflationRate(ProjectionMethod.SPECIFIC, 0.025, null)).getYearlyRows();

        // With no start-age override the run is the plan's 25 years, counted from this year.
        assertEquals(IntStream.range(y, y + 25).boxed().toList(), years.stream().map(r -> r.year).toList());
        assertTrue(years.get(0).salaryIncome > 0);
        // The index is the year after the retirement year, so the check skips the retirement year,
        // which still holds part of a year's salary.
        assertEquals(0, years.get(retirement.getYear() - y + 1).salaryIncome);
        // The 400,000 home plus the pension, ISA, savings and gilt must take the first year's net
        // worth above 400,000, despite the mortgage.
        assertTrue(years.get(0).netWorth > 400_000, "net worth " + years.get(0).netWorth);
    }

    @Test
    void picksTheReturnsAndInflationForTheProjectionMethod() {
        // The conservative method ignores the 0.09 passed in and uses fixed figures: 5% growth and
        // 3% inflation.
        assertEquals(0.05, ReturnAssumptionFactory.createReturnRate(ProjectionMethod.CONSERVATIVE, 0.09, null).getBaseValue());
        assertEquals(0.03, ReturnAssumptionFactory.createInflationRate(ProjectionMethod.CONSERVATIVE, 0.09, null).getValue());
        // A history period without its slice falls back to the flat average.
        assertEquals(0.06, ReturnAssumptionFactory.createReturnRate(ProjectionMethod.FTSE_PERIOD, 0.09, null).getBaseValue());
        // With its slice the first projected year replays the slice's first year.
        YearSeries.Slice slice = new YearSeries("History", 1990, new double[] {0.10, 0.20}, new double[] {0.04, 0.05}).slice(2, 1990, 2);
        // With a slice of the history series, the first projected year uses the series' first
        // values, 0.10 growth and 0.04 inflation, instead of the 0.09 passed in.
        assertEquals(0.10, ReturnAssumptionFactory.createReturnRate(ProjectionMethod.FTSE_PERIOD, 0.09, slice).getBaseValue(), 1e-12);
        assertEquals(0.04, ReturnAssumptionFactory.createInflationRate(ProjectionMethod.FTSE_PERIOD, 0.09, slice).getValue(), 1e-12);
    }
}
