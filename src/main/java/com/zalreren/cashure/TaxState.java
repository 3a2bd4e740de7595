package com.zalreren.cashure;

/**
 * Per-projection tax rates, allowance and allowance used, held in the current
 * {@link RequestScope}. Rates start from {@link TaxRules#defaults()} and can be
 * replaced with {@link #load}.
 */
final class TaxState {

    // --- Per-projection state -------------------------------------------------

    private static final class TaxStateData implements RequestScope.ScopeAware {
        double basicRate;
        double higherRate;
        double personalAllowance;
        double allowanceUsed = 0;

        TaxStateData() { loadRates(TaxRules.defaults()); }

        void loadRates(TaxRules rules) {
            this.personalAllowance = rules.cgtAnnualExempt; // CGT annual exemption
            this.basicRate = rules.cgtBasicRate;
            this.higherRate = rules.cgtHigherRate;
        }

        private void merge(TaxStateData other) {
            this.personalAllowance = other.personalAllowance;
            this.basicRate = other.basicRate;
            this.higherRate = other.higherRate;
            // allowanceUsed is not copied
        }

        /**
         * A copy starts with allowanceUsed at zero, so a copied scope begins with the whole
         * allowance left.
         */
        @Override public com.zalreren.cashure.RequestScope.ScopeAware copy() {
            TaxStateData t = new TaxStateData();
            t.merge(this);
            return t;
        }

        /**
         * The cast throws ClassCastException if the other scope object is not a TaxStateData.
         */
        @Override public void merge(com.zalreren.cashure.RequestScope.ScopeAware other) { merge((TaxStateData) other); }
    }

    /**
     * State is fetched from the current RequestScope and built from the default rules on first
     * use, so each scope keeps its own rates and allowance.
     */
    private static TaxStateData state() { return RequestScope.current().getOrCreate(TaxState.class, TaxStateData::new); }

    private TaxState() {}

    // --- Setup ----------------------------------------------------------------------

    static void load(TaxRules rules) { state().loadRates(rules); }

    // --- Reads ----------------------------------------------------------------------

    static double getBasicRate() { return state().basicRate; }
    static double getHigherRate() { return state().higherRate; }
    /**
     * Never negative. For example, an allowance of 3000 with 3500 used gives 0, not -500.
     */
    static double getRemainingAllowance() { TaxStateData t = state(); return Math.max(0, t.personalAllowance - t.allowanceUsed); }

    // --- Allowance ------------------------------------------------------------------

    static void addAllowanceUsed(double amount) { state().allowanceUsed += amount; }

    static void resetAllowanceUsed() { state().allowanceUsed = 0; }

    // --- Band ----------------------------------------------------------------------

    /** Headroom remaining in the basic-rate band. */
    static double getBasicBandHeadroom() throws Exception {
        Portfolio totals = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        return Math.max(0, totals.netWorth() - totals.price - Math.max(0, totals.getGross() - totals.price));
    }

    /**
     * Tax on ordinary income given how much of it sits in the basic-rate band.
     * The first {@code basicHeadroom} of income is taxed at the basic rate and
     * any excess at the higher rate.
     */
    static double taxOnIncome(double amount) throws Exception {
        // Example: amount 1000, headroom 400, rates 0.1 and 0.2 give 400 * 0.1 + 600 * 0.2 = 160.
        // When headroom is at least the amount, all of it is taxed at the basic rate.
        double atBasic = Math.min(amount, getBasicBandHeadroom());
        return atBasic * getBasicRate() + (amount - atBasic) * getHigherRate();
    }
}
