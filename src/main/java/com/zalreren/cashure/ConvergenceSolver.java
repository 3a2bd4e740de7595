package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Solves the per-year cross-transfers between two linked projections.
 *
 * <p>Both projections are first built with no transfers. Each pass reads each
 * side's per-year shortfall and adjusts that year's transfer; the projections
 * are then rebuilt with the new transfers, until no year moves by more than the
 * tolerance or the pass limit is reached.
 */
public final class ConvergenceSolver {

	/** Builds one side's projection for a proposed set of cross-transfers. */
	public interface FlowBuilder {
		/**
		 * @param index 0 for the primary person's projection, 1 for the secondary's
		 * @param crossFlows the transfers for that side
		 */
		PensionProjection2 build(int index, List<Expense> crossFlows) throws Exception;
	}

	/** The solved plan: both projections with their standing transfers, and the amounts. */
	public static final class SolveResult {
		public final PensionProjection2 primary;
		public final PensionProjection2 secondary;
		/**
		 * Transfer amount for each simulated year. Index i corresponds to year
		 * startAge + i.
		 */
		public final double[] amounts;
		public final int startAge;
		public final int iterations;

		SolveResult(PensionProjection2 primary, PensionProjection2 secondary, double[] amounts, int startAge, int iterations) {
			this.primary = primary;
			this.secondary = secondary;
			this.amounts = amounts;
			this.startAge = startAge;
			this.iterations = iterations;
		}

		/** The transfers expected for one side's ledger, ready to run it against a projection. */
		public List<Expense> flowsAt(int index) {
			return toFlows(startAge, amounts, index);
		}
	}

	private static final int MAX_PASSES = 10;
	private static final double CONVERGENCE_TOLERANCE = 0.5;

	/**
	 * Solves the joint plan over the years from {@code startAge} up to
	 * {@code endAgeExclusive}, at most 200 of them. Exceptions from the builder
	 * propagate unchanged.
	 */
	public static SolveResult solve(FlowBuilder build, int startAge, int endAgeExclusive) throws Exception {
		// The span is clamped to 0..200 years. A reversed or equal range gives zero years.
		int years = Math.min(200, Math.max(0, endAgeExclusive - startAge));
		double[] amounts = new double[years];
		// Marks a year whose transfer overshot and had to be pulled back. The flag is never
		// cleared.
		boolean[] plusWant = new boolean[years];
		// Both sides are first built with no transfers; their shortfalls seed the first pass.
		PensionProjection2 primary = build.build(0, new ArrayList<>());
		PensionProjection2 secondary = build.build(1, new ArrayList<>());
		// The initial build counts as one iteration, so the returned count is at most MAX_PASSES.
		int iterations = 1;
		// With no years, the untransferred projections are returned as they are.
		if (years == 0) return new SolveResult(primary, secondary, amounts, startAge, iterations);
		for (; iterations < MAX_PASSES; iterations++) {
			Map<Integer, Double> ledgerDeficits = primary.getShortfallByYear();
			Map<Integer, Double> ledgerSurpluses = secondary.getShortfallByYear();
			boolean changed = false;
			for (int i = 0; i < years; i++) {
				int year = startAge + i;
				double deficit = ledgerDeficits.getOrDefault(year, 0.0);
				double surplus = ledgerSurpluses.getOrDefault(year, 0.0);
				double next = amounts[i];
				if (plusWant[i]) {
					// once a year has been pulled back, it only shrinks towards zero
					if (amounts[i] > 0 && surplus > 0.01) next = Math.max(0, amounts[i] - surplus);
					else if (amounts[i] < 0 && deficit > 0.01) next = -Math.max(0, -amounts[i] - deficit);
				}
				else if (amounts[i] == 0) {
					// Positive amounts follow the primary side's shortfall and negative ones the
					// secondary's. A year where both sides, or neither, fall short stays at zero.
					if (deficit > 0.01 && surplus <= 0.01) next = deficit;
					else if (surplus > 0.01 && deficit <= 0.01) next = -surplus;
				}
				else if (amounts[i] > 0) {
					if (surplus > 0.01) {
						next = Math.max(0, amounts[i] - surplus);
						plusWant[i] = true;
					}
					else if (deficit > 0.01) next = amounts[i] + deficit;
				}
				else if (deficit > 0.01) {
					next = -Math.max(0, -amounts[i] - deficit);
					plusWant[i] = true;
				}
				else if (surplus > 0.01) next = amounts[i] - surplus;
				// Convergence is judged per year on the step size, not on the remaining shortfall.
				if (Math.abs(next - amounts[i]) > CONVERGENCE_TOLERANCE) changed = true;
				amounts[i] = next;
			}
			// This stops before rebuilding. The returned projections were built from the amounts
			// before this pass's sub-tolerance moves.
			if (!changed) break;
			primary = build.build(0, toFlows(startAge, amounts, 0));
			secondary = build.build(1, toFlows(startAge, amounts, 1));
		}
		return new SolveResult(primary, secondary, amounts, startAge, iterations);
	}

	/**
	 * Turns one side's share of the standing transfers into the expense entries
	 * the projection runs on; the primary side gets the amounts negated.
	 */
	static List<Expense> toFlows(int startAge, double[] amounts, int index) {
		List<Expense> flows = new ArrayList<>();
		for (int i = 0; i < amounts.length; i++) {
			// Transfers of 0.5 or less produce no expense entry.
			if (Math.abs(amounts[i]) <= CONVERGENCE_TOLERANCE) continue;
			flows.add(Expense.partnerShortfallCover(startAge + i, index == 0 ? -amounts[i] : amounts[i]));
		}
		return flows;
	}
}
