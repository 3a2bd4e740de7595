package com.zalreren.cashure;

/**
 * Pension contribution arithmetic.
 *
 * <p>Works out the employee, employer and direct contributions to a pension
 * pot for a salary over a period, under net-pay, relief-at-source or salary
 * sacrifice.</p>
 */
public final class PensionCalculator {

	private PensionCalculator() {
	}

	/** Per-request mutable limits the contribution arithmetic reads. */
	private static final class Snapshot implements RequestScope.ScopeAware {
		/** Lower bound of qualifying earnings, per year. */
		double employee;
		/** Upper bound of qualifying earnings, per year. */
		double employer;
		/** Cap on the sacrificed amount from the age threshold on. */
		double relief;
		/** Age from which the sacrifice cap applies. */
		int ageThreshold;
		/** NI rate applied to the sacrificed amount. */
		double niRate;
		/** Per-year floor of the gross contribution limit. */
		double annualLimit;

		Snapshot() {
			// A new snapshot starts from the default rules. copy() then overwrites every field.
			load(TaxRules.defaults());
		}

		void load(TaxRules series) {
			employee = series.qualifyingEarningsLower;
			employer = series.qualifyingEarningsUpper;
			relief = series.salarySacrificeNiCap;
			ageThreshold = series.pensionAgeRiseEndYear;
			niRate = series.savingsBasicRate;
			annualLimit = series.pensionTopUpGross;
		}

		private void copyFrom(Snapshot other) {
			employee = other.employee;
			employer = other.employer;
			relief = other.relief;
			ageThreshold = other.ageThreshold;
			niRate = other.niRate;
			annualLimit = other.annualLimit;
		}

		@Override
		public RequestScope.ScopeAware copy() {
			Snapshot copy = new Snapshot();
			copy.copyFrom(this);
			return copy;
		}

		@Override
		public void merge(RequestScope.ScopeAware child) {
			// The child replaces every field. A child of another ScopeAware type throws
			// ClassCastException.
			copyFrom((Snapshot) child);
		}
	}

	/** This request's contribution limits. */
	private static Snapshot currentState() {
		// There is one snapshot per request scope, so apply() only affects the current request.
		return RequestScope.current().getOrCreate(PensionCalculator.class, Snapshot::new);
	}

	/** Loads the contribution limits from a set of tax rules. */
	static void apply(TaxRules series) {
		currentState().load(series);
	}

	/** The building blocks of one period's contributions to a pot. */
	record PensionResult(double employeeAmount, double grossAmount, boolean reliefAtSource, double directAmount, double directRelief,
					   double employerTotal, double employerNi, double netPay, double sacrificeBase, double totalCredit) {
		static final PensionResult EMPTY = new PensionResult(0, 0, false, 0, 0, 0, 0, 0, 0, 0);

		/** Employee, employer and direct contributions combined. */
		double totalAmount() { return grossAmount + directRelief + employerTotal; }
	}

	/** Contributions to {@code pot} on a salary + extra pot for a period. */
	static PensionResult contribute(PensionInputs.DcPot pot, double extra, double annualSalary, double periodFraction, int age) {
		// Non-positive salary or period returns EMPTY, which drops any direct contribution as
		// well.
		if (annualSalary <= 0 || periodFraction <= 0) return PensionResult.EMPTY;
		double employeeAmount = 0, employerAmount = 0, directRelief = 0;
		// A null or non-workplace pot keeps NET_PAY with zero employee and employer amounts, so
		// only the direct amount remains.
		var method = PensionInputs.ContributionMethod.NET_PAY;
		double niPassThrough = 0;
		if (pot != null && pot.workplace()) {
			method = pot.contributionMethod();
			niPassThrough = pot.employerNiPassThroughRate();
			double pensionableSalary = pensionablePay(pot, annualSalary, periodFraction);
			// A fixed monthly amount is annualised and then prorated. For example, 100 a month
			// over a half-year period gives 600.
			double employeeFixed = pot.employeeContributionBasis() == PensionInputs.ContributionBasis.FIXED_MONTHLY
					? pot.employeeContribution() * 12 * periodFraction
					: pot.employeeContribution() * pensionableSalary;

			// Employee contributions are capped at the full annual salary. The resulting effective
			// rate is what the employer match is limited against.
			var capped = Math.min(employeeFixed, annualSalary);
			var fraction = pensionableSalary > 0 ? capped / pensionableSalary : 0;
			employeeAmount = capped;
			employerAmount = (pot.employerFixedRate() + pot.employerMatchRate()
					* Math.min(fraction, pot.employerMatchCap())) * pensionableSalary;
		}

		double directAmount = Math.max(0, extra) * periodFraction;

		// Cap the gross employee and direct contributions at the period's limit
		boolean reliefAtSource = method == PensionInputs.ContributionMethod.RELIEF_AT_SOURCE;
		// The limit is the larger of salary and the prorated annualLimit. For example, salary
		// 20000 and annualLimit 3600 over a full year gives 20000.
		double annualAllowance = Math.max(annualSalary, currentState().annualLimit * periodFraction);
		// Grossing up by 1.25 treats the net payment as 80% of gross. For example, 800 net becomes
		// 1000 gross.
		double employeeGross = reliefAtSource ? employeeAmount * 1.25 : employeeAmount;
		directRelief = directAmount * 1.25;
		// The direct contribution is trimmed first. The employee contribution is cut only if it
		// alone exceeds the limit.
		if (employeeGross + directRelief > annualAllowance) {
			directRelief = Math.max(0, annualAllowance - employeeGross);
			directAmount = directRelief / 1.25;
			if (employeeGross > annualAllowance) {
				employeeGross = annualAllowance;
				employeeAmount = reliefAtSource ? employeeGross / 1.25 : employeeGross;
			}
		}

		double netPay = 0, sacrificeBase = 0, employerNi = 0;
		switch (method) {
			case NET_PAY -> netPay = employeeAmount;
			case SALARY_SACRIFICE -> {
				netPay = employeeAmount;
				// From ageThreshold on, the sacrificed amount used for employer NI is capped at
				// relief.
				sacrificeBase = age >= currentState().ageThreshold ? Math.min(employeeAmount, currentState().relief)
						: employeeAmount;
				employerNi = sacrificeBase * currentState().niRate * niPassThrough;
			}
			default -> { // relief at source: no net-pay or sacrificed amount
			}
		}
		// totalCredit is the employee gross under relief at source, plus the grossed-up direct
		// amount held in directRelief.
		double tax = reliefAtSource ? employeeGross : 0;
		return new PensionResult(employeeAmount, employeeGross, reliefAtSource, directAmount, directRelief,
				employerAmount + employerNi, employerNi, netPay, sacrificeBase, tax + directRelief);
	}

	/**
	 * Caps a contribution at {@code cap} (gross), scaling the dependent amounts.
	 *
	 * @param result the proposed contributions
	 * @param cap    the gross limit
	 */
	static PensionResult capTo(PensionResult result, double cap) {
		// Results within half a penny of the cap are returned unchanged.
		if (result.grossAmount() + result.directRelief() <= cap + 0.005) return result;
		double limit = Math.max(0, cap);
		// The employee gross has priority. Direct contributions get only what is left under the
		// cap.
		double employeeGross = Math.min(result.grossAmount(), limit);
		double directGross = Math.min(result.directRelief(), limit - employeeGross);
		double employeeAmount = result.reliefAtSource() ? employeeGross / 1.25 : employeeGross;
		double directAmount = directGross / 1.25;
		// Net pay scales with the employee cut. Employer NI scales with the reduced sacrifice, and
		// the rest of the employer total is unchanged.
		double ratio = result.grossAmount() > 0 ? employeeGross / result.grossAmount() : 0;
		double netPay = result.netPay() * ratio;
		double sacrificed = Math.min(result.sacrificeBase(), employeeAmount);
		double employerNi = result.sacrificeBase() > 0 ? result.employerNi() * sacrificed / result.sacrificeBase() : 0;
		double tax = result.reliefAtSource() ? employeeGross : 0;
		return new PensionResult(employeeAmount, employeeGross, result.reliefAtSource(), directAmount, directGross,
				result.employerTotal() - result.employerNi() + employerNi, employerNi, netPay, sacrificed, tax + directGross);
	}

	/** One year's contribution pair for a contribution pot. */
	public static double[] contributionPair(PensionInputs.DcPot pot, double annualSalary, int age) {
		// This is a whole year with no direct extra.
		var result = contribute(pot, 0, annualSalary, 1.0, age);
		return new double[]{result.employeeAmount(), result.employerTotal()};
	}

	/** Salary a contribution pot actually pays contributions on for the period.*/
	static double pensionablePay(PensionInputs.DcPot pot, double annualSalary, double periodFraction) {
		return switch (pot.pensionablePayBasis()) {
			case FULL_SALARY -> annualSalary;
			// The band bounds are prorated but the salary is not. For example, lower 6000, upper
			// 50000, salary 30000 over half a year gives min(30000, 25000) - 3000 = 22000.
			case QUALIFYING_EARNINGS -> Math.max(0,
					Math.min(annualSalary, currentState().employer * periodFraction) - currentState().employee * periodFraction);
			// The custom pay is prorated, then capped at the full annual salary.
			case CUSTOM -> Math.min(annualSalary, pot.customPensionablePay() * periodFraction);
		};
	}
}
