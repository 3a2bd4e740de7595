package com.zalreren.cashure.ui;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Published NHS pension scheme rules offered in the scheme drop-down.
 */
final class PensionScheme {
	final String schemeName;
	/** Source and date of the rules. */
	final String source;
	final String description;
	final double accrualDivisor;
	final boolean finalSalary;
	/** Fixed normal pension age, or null for the State Pension age (at least 65). */
	final Integer pensionAge;
	final double spousePercent;
	final String increasesInPayment;
	final String revaluationBeforeStart;
	final String revaluationWhileWorking;
	final double fixedRate;
	final double earlyLateAdjustment;
	/** Lump sum in pounds for each pound a year of pension given up. */
	final double lumpSumRatio;
	/** Automatic lump sum as a multiple of the pension (0 for none). */
	final double lumpSumMultiplier;
	/** Member contribution rate in percent for a pay level, or null. */
	final DoubleUnaryOperator contributionRate;

	private PensionScheme(String schemeName, String source, String description,
			double accrualDivisor, boolean finalSalary, Integer pensionAge,
			double spousePercent, String increasesInPayment, String revaluationBeforeStart, String revaluationWhileWorking,
			double fixedRate, double earlyLateAdjustment, double lumpSumRatio,
			double lumpSumMultiplier, DoubleUnaryOperator contributionRate) {
		this.schemeName = schemeName;
		this.source = source;
		this.description = description;
		this.accrualDivisor = accrualDivisor;
		this.finalSalary = finalSalary;
		this.pensionAge = pensionAge;
		this.spousePercent = spousePercent;
		this.increasesInPayment = increasesInPayment;
		this.revaluationBeforeStart = revaluationBeforeStart;
		this.revaluationWhileWorking = revaluationWhileWorking;
		this.fixedRate = fixedRate;
		this.earlyLateAdjustment = earlyLateAdjustment;
		this.lumpSumRatio = lumpSumRatio;
		this.lumpSumMultiplier = lumpSumMultiplier;
		this.contributionRate = contributionRate;
	}

	// Upper pay limits of the contribution bands and the rate for each band;
	// the last rate applies above the last limit.
	private static final double[] contributionThresholds =
			{ 13259, 28854, 35155, 52778, 67668 };
	/**
	 * Has one more entry than the limits. Each limit is inclusive: 28854 gives 6.5, 28855 gives
	 * 8.3, and 70000 gives 12.5.
	 */
	private static final double[] contributionRates = { 5.2, 6.5, 8.3, 9.8, 10.7, 12.5 };

	/** Member contribution rate in percent for the given pensionable pay. */
	static double contributionRateFor(double amount) {
		for (int band = 0; band < contributionThresholds.length; band++)
			if (amount <= contributionThresholds[band])
				return contributionRates[band];
		return contributionRates[contributionRates.length - 1];
	}

	/**
	 * These index into PensionTableModel.indexationLabels, which must have at least six entries when
	 * this class initialises.
	 */
	private static final String inflationLabel = PensionTableModel.indexationLabels[1];

	private static final String inflationPlusRateLabel = PensionTableModel.indexationLabels[5];

	/** NHS 2015 scheme (career average). */
	static final PensionScheme careerAverage2015 = new PensionScheme(
			"NHS 2015 scheme (career average)",
			"Oct 2026 (NHS Business Services Authority)",
			"Career average: each year adds 1/54 of that year's pensionable pay, revalued by CPI + 1.5% a year while you are still working and by CPI after you leave. Normal pension age is your State Pension age (at least 65). Increases in line with CPI once paid; spouse or partner's pension 33.75% of yours; optional lump sum at £12 for every £1 a year given up. Contribution rate depends on your pay (5.2% to 12.5%).",
			54.0, false, null, 33.75, inflationLabel, inflationLabel, inflationPlusRateLabel,
			1.5, 4.5, 12.0, 0.0, PensionScheme::contributionRateFor);

	/** NHS 2008 section (final salary). */
	static final PensionScheme finalSalary2008 = new PensionScheme(
			"NHS 2008 section (final salary)",
			"Oct 2026 (NHS Business Services Authority)",
			"Final salary: 1/60 of your final pensionable pay for each year of membership. Normal pension age 65. Increases in line with CPI once paid; spouse or partner's pension 37.5% of yours; no automatic lump sum, but you can give up pension for one at about £12 for every £1 a year.",
			60.0, true, 65, 37.5, inflationLabel, inflationLabel, null,
			0.0, 3.5, 12.0, 0, null);

	/** NHS 1995 section (final salary), with an automatic lump sum of 3 times the pension. */
	static final PensionScheme finalSalary1995 = new PensionScheme(
			"NHS 1995 section (final salary)",
			"Oct 2026 (NHS Business Services Authority)",
			"Final salary: 1/80 of your final pensionable pay for each year of membership, plus an automatic tax-free lump sum of 3 times the pension. Normal pension age 60. Increases in line with CPI once paid; spouse or partner's pension 50% of yours; you can also give up pension for more lump sum at about £12 for every £1 a year.",
			80.0, true, 60, 50.0, inflationLabel, inflationLabel, null,
			0.0, 4.0, 12.0, 3.0, null);

	/**
	 * Order here is the drop-down order after "Custom".
	 */
	static final List<PensionScheme> schemes = List.of(
			careerAverage2015, finalSalary2008, finalSalary1995);

	static String[] schemeNames() {
		List<String> names = new ArrayList<>();
		// "Custom" comes first, ahead of the scheme names.
		names.add("Custom");
		for (PensionScheme scheme : schemes)
			names.add(scheme.schemeName);
		// The scheme at list index i appears at index i + 1 in this array.
		return names.toArray(new String[0]);
	}

	/** The recipe whose name equals the given label, or null for any other text. */
	static PensionScheme byName(Object name) {
		// A null name becomes "null" and "Custom" matches nothing, so both return null.
		for (PensionScheme scheme : schemes)
			if (scheme.schemeName.equals(String.valueOf(name)))
				return scheme;
		return null;
	}

	/** Normal pension age in years: the fixed age, else the State Pension age
	 *  for the given birth date rounded to the nearest year, at least 65. */
	int normalPensionAge(LocalDate birthDate) {
		if (pensionAge != null)
			return pensionAge;
		if (birthDate == null)
			return 67; // no date given
		// Rounds to the nearest year, with six months or more rounding up. For example, 66 years 6
		// months gives 67, and 66 years 5 months gives 66. The result is never below 65.
		Period spa = Period.between(birthDate, com.zalreren.cashure.StatePension.pensionAgeFor(birthDate));
		return Math.max(65, spa.getYears() + (spa.getMonths() >= 6 ? 1 : 0));
	}

}
