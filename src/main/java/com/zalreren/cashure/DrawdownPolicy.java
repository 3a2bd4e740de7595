package com.zalreren.cashure;

/**
 * A drawdown policy that can be simulated under given assumptions and reports
 * its start rate, end rate, floor and horizon.
 */
public interface DrawdownPolicy {

    DrawdownResult simulate(Assumptions assumptions) throws Exception;

    double startRate();

    double endRate();

    double floor();

    boolean isExhausted();

    int horizonYears();

    /** Outcome of one simulation. */
    record DrawdownResult(boolean succeeded, boolean exhausted, double finalBalance) {}

    /**
     * Return factor, inflation factor and number of years for a simulation.
     * {@link #DEFAULT} uses factors of 1.0 and zero years.
     */
    record Assumptions(double returnRate, double inflationRate, int years) {
        /**
         * Records are immutable, so DEFAULT never changes.
         */
        public static final Assumptions DEFAULT = new Assumptions(1.0, 1.0, 0);

        /**
         * Returns a new instance and leaves this one, including DEFAULT, as it was. The other two
         * with methods do the same.
         */
        public Assumptions withReturnRate(double returnRateNext) {
            return new Assumptions(returnRateNext, this.inflationRate, this.years);
        }

        public Assumptions withInflationRate(double inflationRateNext) {
            return new Assumptions(this.returnRate, inflationRateNext, this.years);
        }

        public Assumptions withYears(int yearsNext) {
            return new Assumptions(this.returnRate, this.inflationRate, yearsNext);
        }
    }
}
