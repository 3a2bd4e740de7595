package com.zalreren.cashure.plan;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.Holding;
import com.zalreren.cashure.Loan;
import com.zalreren.cashure.LoanBook;
import com.zalreren.cashure.LoanGiven;
import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.Person;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.RetirementPlan;
import com.zalreren.cashure.TaxRules;
import com.zalreren.cashure.TodayProvider;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Assembles a {@link RetirementPlan} from raw, typed form values -- dates, person blocks, etc. */
public final class PlanAssembler {

	/** Assemble a person's {@link RetirementPlan} from {@link PlanInputs}; throws {@link PlanValidationException} with a human-readable message on bad data. */
	public static RetirementPlan buildPlan(PlanInputs inputs, String personLabel, TaxRules taxRules, List<PersonLoans> incomingPensionLoans, AgeRateSchedule ageRateSchedule, Integer retirementYearsOverride, YearlySnapshot defaultSnapshot) throws PlanValidationException {
		LocalDate dateOfBirth = inputs.dateOfBirth();
		LocalDate retirementDate = inputs.retirementDate();
		// The checks run in this order, and the first failure throws, so later checks are not
		// reached.
		PlanValidator.checkDateOfBirth(dateOfBirth, TodayProvider.today(), personLabel);
		PlanValidator.checkRetirementDate(dateOfBirth, retirementDate, personLabel);
		PlanValidator.checkBalancesDate(inputs.balancesAsOf(), TodayProvider.today(), personLabel);
		PlanValidator.checkFlexibleIncome(inputs.flexibleIncome(), inputs.targetIncome(), inputs.targetIncomeAfterPartner(), personLabel);
		PlanValidator.checkPlanUntilAge(dateOfBirth, retirementDate, inputs.planYears(), personLabel);

		PensionInputs pensionInputs = inputs.pensionInputs();
		double pensionAmount = pensionInputs.totalDcValue();
		double equityPercent = pensionInputs.weightedEquityPercent(100);
		double bondGrowthRate = pensionInputs.weightedBondGrowthRate(0);

		Holding.Portfolio portfolio = inputs.savingsBalances();
		double savingsAmount = Holding.totalValue(portfolio.holdings());
		double venturesAmount = Holding.totalValue(portfolio.secondaryHoldings());
		// A negative cost basis means none is modelled; it is passed on as -1.
		double totalCostBasis = Holding.totalCostBasis(portfolio.secondaryHoldings());
		double ventureCostBasis = totalCostBasis >= 0 ? totalCostBasis : -1;
		double cashAmount = Holding.totalCash(portfolio.cashAccounts());
		int retirementYears = retirementYearsOverride != null
				? retirementYearsOverride
				: (int) Math.ceil(inputs.planYears());
		// The plan years are rounded up the same way checkPlanUntilAge does. Retiring in year Y
		// with 24.2 years gives an end year of Y+25.
		int planEndYear = retirementDate.getYear()
				+ (int) Math.ceil(inputs.planYears());

		// The main property, followed by any additional ones.
		List<Property> allProperties = new ArrayList<>();
		// The main property is always first, and the additional ones keep their order after it.
		allProperties.add(inputs.mainProperty());
		allProperties.addAll(inputs.additionalProperties());
		// The person's own entries plus the incoming rows assigned to this person.
		List<Loan> allLoans = new ArrayList<>(inputs.pensionPlans());
		for (PersonLoans incoming : incomingPensionLoans) {
			for (LoanGiven record : incoming.loans()) {
				// Rows are matched by an exact, case-sensitive borrower equal to personLabel. They are
				// appended after the person's own entries.
				if (personLabel.equals(record.borrower())) {
					allLoans.add(Loan.ofPerson(record, incoming.name()));
				}
			}
		}
		LoanBook loanBook = new LoanBook(allLoans, inputs.extraCashflows());
		// The name must be non-null, since it is trimmed here.
		Person identity = new Person(inputs.name().trim(), "", dateOfBirth, retirementDate);
		ProjectionSettings s = inputs.projectionSettings();
		// The retirementYearsOverride parameter sets retirementYears. The record's own override is
		// passed separately, with 0 when absent. Growth is turned into a fraction, so 4 becomes 0.04.
		return new RetirementPlan(identity, personLabel,
				retirementYears, inputs.targetIncome(), inputs.pensionIncreaseRate(),
				inputs.statePensionAmount(), pensionAmount, cashAmount, savingsAmount, venturesAmount,
				inputs.pensionPots(), inputs.incomeStreams(), allProperties,
				s.cashRate(), s.bondRate(), s.equityRate(), s.propertyRate(), s.annuityRate(),
				s.equityIndex(), ageRateSchedule.copy(),
				defaultSnapshot.year(), defaultSnapshot.grossIncome(), defaultSnapshot.netIncome(),
				defaultSnapshot.taxPaid(), defaultSnapshot.pensionDrawn(), defaultSnapshot.savingsWithdrawn(),
				defaultSnapshot.portfolioValue(),
				-1.0, -1, defaultSnapshot.cashBalance(),
				defaultSnapshot.debtBalance(), defaultSnapshot.depleted(), defaultSnapshot.age(),
				defaultSnapshot.netWorth(),
				equityPercent, bondGrowthRate,
				inputs.inflationOffset(),
				inputs.debts(), s.volatility(),
				s.expenses(), s.goals(), s.taxSettings(), s.taxThreshold(),
				s.dbRate(), s.otherRate(), s.events(), s.rebalancing(),
				s.mortgagePlan(), s.taxCalculation(), 0.0, taxRules,
				s.lowerAge(), s.upperAge(), inputs.startAgeOverride() != null ? inputs.startAgeOverride() : 0, planEndYear,
				inputs.flexibleIncome(), s.stampDutyRegion(),
				inputs.balancesAsOf(), inputs.otherIncome(), ventureCostBasis,
				Property.GrowthMode.FIXED_RATE, inputs.growthMode(), inputs.growthPercent() / 100,
				pensionInputs.withInheritedIncomes(List.of()),
				portfolio, loanBook, inputs.includeStatePension());
	}
}
