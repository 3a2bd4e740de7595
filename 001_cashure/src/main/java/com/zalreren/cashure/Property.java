package com.zalreren.cashure;

/** A property owned in the plan: a main residence or a second property. */
public class Property {

    /** How a value grows each year. The order is relied on by the plan forms. */
    public enum GrowthMode {
        /** Grows by its own rate, whatever inflation does. */
        FIXED_RATE,
        /** Grows with inflation; its own rate is not used. */
        INFLATION_LINKED,
        /** Grows with inflation plus its own rate. */
        ABOVE_INFLATION;

        /** This year's growth rate, given the year's inflation and the holding's own rate. */
        public double apply(double inflation, double rate) {
            return switch (this) {
                case FIXED_RATE -> rate;
                case INFLATION_LINKED -> inflation;
                case ABOVE_INFLATION -> inflation + rate;
            };
        }
    }
}
