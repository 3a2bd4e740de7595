package com.zalreren.cashure.plan;

import com.zalreren.cashure.PensionInputs;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the workplace-pension / AA panel form fields into a {@link PensionInputs}.
 * It updates the workplace DC pot, keeping the pot's own growth and charge
 * parameters, then attaches the Annual Allowance inputs and State Pension options.
 */
public final class PensionInputBuilder {

	/**
	 * The workplace-pension contribution settings, read once from the panel's scalar
	 * fields.
	 */
	public record WorkplacePensionSettings(
			double contributionAmount,
			boolean fixedMonthly,
			double employerContributionAmount,
			double employerContributionPercent,
			double employerMatchLimit,
			double salaryFraction,
			Integer contributionStopAge,
			PensionInputs.ContributionMethod contributionMethod,
			PensionInputs.PensionablePayBasis pensionablePayBasis,
			double annualSalary) {

		/** True when any contribution (employee or employer) is configured. */
		boolean hasContributions() {
			// Only the three amounts count, and only when above zero. A salary fraction or match
			// limit on its own does not make the pot a contributing workplace pot.
			return contributionAmount > 0 || employerContributionAmount > 0
					|| employerContributionPercent > 0;
		}
	}

	/**
	 * The Annual Allowance panel form values, from which {@link #buildPensionInputs}
	 * builds the {@link PensionInputs.AnnualAllowanceInputs}.
	 */
	public record AnnualAllowanceSettings(
			List<Double> priorYearValues,
			int startYear,
			boolean carryForwardAllowed,
			boolean annualAllowance,
			boolean capExcess,
			boolean schemePaysCharge) {}

	/**
	 * Build a {@link PensionInputs}:
	 * - {@code pots}: the current DC pots, in which the workplace pot is updated.
	 * - {@code base}: the current model, which supplies the DB pensions and annuities.
	 * - {@code workplace}: the workplace-pension settings read from the form.
	 * - {@code aa}: the Annual Allowance panel form.
	 * - {@code statePension}: the State Pension options.
	 */
	public static PensionInputs buildPensionInputs(
			List<PensionInputs.DcPot> pots, PensionInputs base,
			WorkplacePensionSettings workplace, AnnualAllowanceSettings aa,
			PensionInputs.StatePensionOptions statePension) {
		// Update the first workplace pot (or the first pot if none is marked workplace),
		// adding a pot if there are none.
		List<PensionInputs.DcPot> out = new ArrayList<>(pots);
		// out is a new list, so the caller's pots list is left unchanged; changed pots are swapped
		// in with set.
		if (workplace.hasContributions()) {
			// With no pots at all, a zero-value pot is added so there is always an index 0 to
			// update.
			if (out.isEmpty()) out.add(PensionInputs.DcPot.simple("Workplace pension", 0, 1.0, 0));
			int idx = 0;
			// Scanning backwards leaves idx at the lowest index marked workplace. When no pot is
			// marked, idx stays 0 and the first pot becomes the workplace pot.
			for (int i = out.size() - 1; i >= 0; i--) { if (out.get(i).workplace()) { idx = i; } }
			PensionInputs.DcPot existing = out.get(idx);
			// Percent mode stores a fraction, so 5 (%) becomes 0.05; a fixed monthly amount passes
			// through unchanged. Name, value, growth, charges, personal contributions, tax-free
			// cash and protected age are kept from the existing pot.
			out.set(idx, new PensionInputs.DcPot(existing.name(), existing.currentValue(),
					existing.equityShare(), existing.bondGrowthRate(),
					existing.annualChargeRate(), existing.fixedAnnualFee(), true,
					workplace.fixedMonthly() ? PensionInputs.ContributionBasis.FIXED_MONTHLY
							: PensionInputs.ContributionBasis.PERCENT_OF_PENSIONABLE_PAY,
					workplace.fixedMonthly() ? workplace.contributionAmount()
							: workplace.contributionAmount() / 100.0,
					workplace.pensionablePayBasis(), workplace.annualSalary(),
					workplace.employerContributionAmount(),
					workplace.employerContributionPercent(),
					workplace.employerMatchLimit(),
					workplace.contributionMethod(), workplace.salaryFraction(),
					existing.personalContributionNetPerYear(),
					workplace.contributionStopAge()).withTaxFreeCash(
					existing.taxFreeCash(), existing.pclsAge(),
					existing.pclsDestination()).withProtectedPensionAge(
					existing.protectedPensionAge()));
		} else {
			// No contributions set up: clear the workplace flag and contributions off any
			// workplace pot, but keep the pot's performance parameters intact.
			for (int i = 0; i < out.size(); i++) {
				PensionInputs.DcPot p = out.get(i);
				// The workplace flag and all form-driven amounts are zeroed, but the stop age is
				// still taken from the form.
				if (p.workplace()) {
					out.set(i, new PensionInputs.DcPot(p.name(), p.currentValue(),
							p.equityShare(), p.bondGrowthRate(), p.annualChargeRate(),
							p.fixedAnnualFee(), false, p.employeeContributionBasis(),
							0, p.pensionablePayBasis(), 0, 0, 0, 0, p.contributionMethod(), 0,
							p.personalContributionNetPerYear(),
							workplace.contributionStopAge()).withTaxFreeCash(
							p.taxFreeCash(), p.pclsAge(), p.pclsDestination()).withProtectedPensionAge(
							p.protectedPensionAge()));
				}
			}
		}

		// Prior-year entries get consecutive years from startYear, so start year S with three
		// values gives S, S+1 and S+2.
		List<PensionInputs.AaPriorYear> history = new ArrayList<>();
		for (int i = 0; i < aa.priorYearValues().size(); i++) {
			history.add(new PensionInputs.AaPriorYear(
					aa.startYear() + i, aa.priorYearValues().get(i), null, aa.carryForwardAllowed()));
		}
		PensionInputs.AnnualAllowanceInputs annualAllowance = new PensionInputs.AnnualAllowanceInputs(
				history, aa.annualAllowance(),
				aa.capExcess() ? PensionInputs.AaExcessHandling.CAP_CONTRIBUTIONS : PensionInputs.AaExcessHandling.PAY_CHARGE,
				aa.schemePaysCharge() ? PensionInputs.AaChargePayment.SCHEME_PAYS : PensionInputs.AaChargePayment.PERSONALLY);

		// keep the base's DB pensions and annuities
		return new PensionInputs(out, base.dbPensions(), base.annuities(),
				PensionInputs.TaxFreeCashStrategy.UFPLS,
				null, null, null, statePension, annualAllowance, null);
	}

}
