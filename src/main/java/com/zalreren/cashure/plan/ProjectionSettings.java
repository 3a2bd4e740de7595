package com.zalreren.cashure.plan;

import com.zalreren.cashure.CgtExemption;
import com.zalreren.cashure.GuardrailRules;
import com.zalreren.cashure.PensionProjection2;
import com.zalreren.cashure.Percentage;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.Thresholds;
import com.zalreren.cashure.Withdrawal;

import java.util.List;

/**
 * The projection assumptions that {@link PlanAssembler} passes on into a
 * {@link com.zalreren.cashure.RetirementPlan}.
 */
public record ProjectionSettings(
		Withdrawal cashRate, Withdrawal bondRate, Withdrawal equityRate,
		Integer lowerAge, Integer upperAge,
		Withdrawal equityIndex,
		Withdrawal propertyRate, Withdrawal annuityRate,
		Withdrawal dbRate, Withdrawal otherRate,
		double volatility,
		List<PensionProjection2.DrawOrderStep> expenses,
		List<PensionProjection2.EarlySaleStep> goals,
		List<PensionProjection2.TopUpTarget> events,
		CgtExemption taxSettings, double taxThreshold,
		SpendingPlan.Strategy taxCalculation,
		GuardrailRules rebalancing,
		Thresholds mortgagePlan,
		Percentage stampDutyRegion) {
}
