package com.zalreren.cashure.plan;

import com.zalreren.cashure.BondPortfolio;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.GiltPortfolio;
import com.zalreren.cashure.Holding;
import com.zalreren.cashure.Loan;
import com.zalreren.cashure.LoanGiven;
import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.Property;

import java.time.LocalDate;
import java.util.List;

/** The raw, typed-in form fields a {@link PlanAssembler} turns into a value {@link com.zalreren.cashure.RetirementPlan}. */
public record PlanInputs(
        String name,
        LocalDate dateOfBirth,
        LocalDate retirementDate,
        LocalDate balancesAsOf,
        double planYears,
        double targetIncome,
        double targetIncomeAfterPartner,
        double flexibleIncome,
        double otherIncome,
        boolean includeStatePension,
        double statePensionAmount,
        double pensionIncreaseRate,
        double growthPercent,
        Property.GrowthMode growthMode,
        double inflationOffset,
        Integer startAgeOverride,
        PensionInputs pensionInputs,
        Holding.Portfolio savingsBalances,
        List<GiltPortfolio.Gilt> pensionPots,
        List<BondPortfolio.Bond> incomeStreams,
        Property mainProperty,
        List<Property> additionalProperties,
        List<Expense> debts,
        List<Loan> pensionPlans,
        List<LoanGiven> extraCashflows,
        ProjectionSettings projectionSettings) {
}
