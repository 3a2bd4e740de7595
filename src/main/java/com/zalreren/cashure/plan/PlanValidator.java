package com.zalreren.cashure.plan;

import java.time.LocalDate;
import java.time.Period;

/**
 * Each check that {@link PlanAssembler#buildPlan} applies to the user's raw inputs,
 * throwing a {@link PlanValidationException} with a user-readable message on
 * nonsensical data.
 */
public final class PlanValidator {

	/**
	 * Reject a date of birth that isn't in the past, or implies an age over 100.
	 */
	public static void checkDateOfBirth(LocalDate birthDate, LocalDate today, String personLabel) throws PlanValidationException {
		// A birth date of today is rejected, as well as future dates.
		if (!birthDate.isBefore(today)) {
			throw new PlanValidationException(personLabel + " date of birth: must be in the past");
		}
		// Whole years are counted. The day before the 101st birthday gives 100 and passes; the
		// 101st birthday itself fails.
		if (Period.between(birthDate, today).getYears() > 100) {
			throw new PlanValidationException(personLabel + " date of birth: implies an age over 100 -- please check");
		}
	}

	/** Reject a retirement date on or before the date of birth, or past the 106th birthday. */
	public static void checkRetirementDate(LocalDate birthDate, LocalDate retirementDate, String personLabel) throws PlanValidationException {
		if (!retirementDate.isAfter(birthDate)) {
			throw new PlanValidationException(personLabel + " retirement date: must be after date of birth");
		}
		// Retiring on the 106th birthday passes and the day after fails. Up to then the person is
		// still 105, which is what the message refers to.
		if (retirementDate.isAfter(birthDate.plusYears(106L))) {
			throw new PlanValidationException(personLabel + " retirement date: implies retiring beyond age 105 -- please check");
		}
	}

	/** Reject a balances-as-of date in the future. */
	public static void checkBalancesDate(LocalDate asOf, LocalDate today, String personLabel) throws PlanValidationException {
		if (asOf.isAfter(today)) {
			throw new PlanValidationException(personLabel + " balances as of: must not be in the future");
		}
	}

	/** Reject a plan run that ends past the 106th birthday. */
	public static void checkPlanUntilAge(LocalDate birthDate, LocalDate retirementDate, double retirementYears, String personLabel) throws PlanValidationException {
		// Fractional years round up, so 24.2 adds 25 years. The limit is the same 106th birthday
		// used for the retirement date.
		LocalDate end = retirementDate.plusYears((long) Math.ceil(retirementYears));
		if (end.isAfter(birthDate.plusYears(106L))) {
			throw new PlanValidationException(personLabel + " plan until age: beyond age 105 -- please check");
		}
	}

	/** Reject a flexible income above the smaller of the two target incomes. */
	public static void checkFlexibleIncome(
			double flexibleIncome, double targetIncome, double targetAfterPartner, String personLabel)
			throws PlanValidationException {
		// The 0.005 tolerance allows half a penny over. With a smaller target of 20000, 20000.004
		// passes and 20000.01 fails.
		if (flexibleIncome > Math.min(targetIncome, targetAfterPartner) + 0.005) {
			throw new PlanValidationException(personLabel
					+ " flexible income amount: must not exceed the smaller of target income and target income after partner passes");
		}
	}
}
