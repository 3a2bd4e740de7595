/*
 * Computes a two-tier tax on an income. It charges nothing up to the lower bound, the lower rate
 * between the bounds and the upper rate above the upper bound. The bounds and rates live in
 * request-scoped state that starts from the default rules and is replaced by apply.
 */
package com.zalreren.cashure;

import com.zalreren.cashure.RequestScope.ScopeAware;

public class TieredRate {

    private static final class TierState implements ScopeAware {
        double lowerBound;
        double upperBound;
        double lowerRate;
        double upperRate;

        TierState() { loadFrom(TaxRules.defaults()); }

        void loadFrom(TaxRules settings) {
            this.lowerBound = settings.niPrimaryThreshold;
            this.upperBound = settings.niUpperEarningsLimit;
            this.lowerRate = settings.employeeContributionRate;
            this.upperRate = settings.employerContributionRate;
        }

        private void merge(TierState other) {
            this.lowerBound = other.lowerBound;
            this.upperBound = other.upperBound;
            this.lowerRate = other.lowerRate;
            this.upperRate = other.upperRate;
        }

        /**
         * A copy carries all four values, so a child scope starts with its parent's tiers.
         */
        @Override public ScopeAware copy() { TierState copy = new TierState(); copy.merge(this); return copy; }
        @Override public void merge(ScopeAware other) { merge((TierState) other); }
    }

    private static TierState state() {
        return RequestScope.current().getOrCreate(TieredRate.class, TierState::new);
    }

    public static void apply(TaxRules settings) {
        state().loadFrom(settings);
    }

    public static double calculateTax(double income) {
        TierState s = state();
        if (income <= s.lowerBound) return 0;
        // For example, with bounds 10000 and 50000 and rates 0.1 and 0.02, an income of 60000
        // gives 40000 × 0.1 = 4000 plus 10000 × 0.02 = 200, a total of 4200.
        double tax = (Math.min(income, s.upperBound) - s.lowerBound) * s.lowerRate;
        if (income > s.upperBound) tax += (income - s.upperBound) * s.upperRate;
        return tax;
    }
}
