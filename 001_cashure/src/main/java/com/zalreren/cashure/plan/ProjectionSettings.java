package com.zalreren.cashure.plan;

import com.zalreren.cashure.CgtExemption;
import com.zalreren.cashure.GuardrailRules;
import com.zalreren.cashure.PensionProjection;
import com.zalreren.cashure.RateAssumption;
import com.zalreren.cashure.StampDutySettings;
import com.zalreren.cashure.TaxCalculator;
import com.zalreren.cashure.Thresholds;

import java.util.List;

/**
 * The projection assumptions that {@link PlanAssembler} passes on into a
 * {@link com.zalreren.cashure.RetirementPlan}.
 */
public record ProjectionSettings(
		RateAssumption cashRate, RateAssumption bondRate, RateAssumption equityRate,
		Integer lowerAge, Integer upperAge,
		RateAssumption equityIndex,
		RateAssumption propertyRate, RateAssumption annuityRate,
		RateAssumption dbRate, RateAssumption otherRate,
		double volatility,
		List<PensionProjection.DrawOrderStep> expenses,
		List<PensionProjection.EarlySaleStep> goals,
		List<PensionProjection.TopUpTarget> events,
		CgtExemption taxSettings, double taxThreshold,
		TaxCalculator.Strategy taxCalculation,
		GuardrailRules rebalancing,
		Thresholds mortgagePlan,
		StampDutySettings stampDutyRegion) {
}
