/*
 * Holds savings allowance amounts and two usage counters per request scope, and spends those
 * allowances against income. The four amounts come from TaxRules, the defaults until loadFrom is
 * called, while the counters grow with each useAllowance call until reset clears them. Which
 * allowance applies is decided by comparing income with figures read from the marginal-rate
 * tracker.
 */
package com.zalreren.cashure;

import com.zalreren.cashure.RequestScope.ScopeAware;

/** Savings allowances by tax band, held per request scope. */
final class TaxBands {
    private static final class TaxBandState implements RequestScope.ScopeAware {
        double lowerRate;
        double basicRate;
        double higherRate;
        double additionalRate;
        double usedLowerBand = 0;
        double usedHigherBand = 0;

        TaxBandState() {
            loadFrom(TaxRules.defaults());
        }

        void loadFrom(TaxRules rules) {
            lowerRate = rules.savingsStartingRateBand;
            basicRate = rules.psaBasic;
            higherRate = rules.psaHigher;
            additionalRate = rules.psaAdditional;
        }

        /**
         * Copy and merge carry only the four amounts, so a copied state starts with both counters
         * at zero.
         */
        private void merge(TaxBandState other) {
            lowerRate = other.lowerRate;
            basicRate = other.basicRate;
            higherRate = other.higherRate;
            additionalRate = other.additionalRate;
        }

        @Override public ScopeAware copy() {
            TaxBandState s = new TaxBandState();
            s.merge(this);
            return s;
        }
        @Override public void merge(ScopeAware other) {
            merge((TaxBandState) other);
        }
    }

    private static TaxBandState getState() {
        return RequestScope.current().getOrCreate(TaxBands.class, TaxBandState::new);
    }

    private TaxBands() {}

    static void loadFrom(TaxRules rules) {
        getState().loadFrom(rules);
    }

    /**
     * Clears only the counters; the four amounts stay as loaded.
     */
    static void reset() {
        TaxBandState state = getState();
        state.usedLowerBand = 0;
        state.usedHigherBand = 0;
    }

    /**
     * Income above the tracker's cost plus contributions gets the additional-rate amount, above
     * its net worth the higher one, otherwise the basic one, checked in that order.
     */
    static double marginalRateFor(double priorIncome) throws Exception {
        Portfolio t = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        double contributions = t.totalContributedAmount();
        TaxBandState state = getState();
        if (priorIncome > t.cost + contributions) {
            return state.additionalRate;
        } else if (priorIncome > t.netWorth()) {
            return state.higherRate;
        } else {
            return state.basicRate;
        }
    }

    static double remainingLowerBand() throws Exception {
        Portfolio t = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        // The lower band is cut by how far the tracker's state exceeds its price, then by what
        // this scope has used, floored at zero.
        double currentTax = Math.max(0, t.state() - t.price);
        TaxBandState state = getState();
        double remainingBand = Math.max(0, state.lowerRate - currentTax);
        return Math.max(0, remainingBand - state.usedLowerBand);
    }

    static double remainingAllowance(double projectedIncome) throws Exception {
        double band = marginalRateFor(projectedIncome);
        // One usedHigherBand counter is taken off whichever band's allowance applies.
        return Math.max(0, band - getState().usedHigherBand);
    }

    /** Consumes allowance, spending the lower band first, then the allowance for the income's band. */
    static double useAllowance(double amount) throws Exception {
        if (amount <= 0) return 0;
        Portfolio t = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        double usedFromBands = 0;
        double remaining = amount;
        double fromLower = remainingLowerBand();
        if (fromLower > 0) {
            double taken = Math.min(remaining, fromLower);
            getState().usedLowerBand += taken;
            usedFromBands += taken;
            remaining -= taken;
        }
        if (remaining > 0) {
            // The band is chosen from the tracker's gross plus the whole amount. With 1000 of
            // lower band and 1000 of band allowance left, 1500 takes 1000 then 500 and returns
            // 1500.
            double fromHigher = remainingAllowance(t.getGross() + amount);
            if (fromHigher > 0) {
                double taken = Math.min(remaining, fromHigher);
                getState().usedHigherBand += taken;
                usedFromBands += taken;
            }
        }
        return usedFromBands;
    }
}
