/*
 * Groups the trust choices, each shown by its label.
 */
package com.zalreren.cashure;

public class TrustTypes
{
    public enum TrustType
    {
        NONE("No trust"),
        LIFETIME_WILL_TRUST("Lifetime will trust"),
        DISCRETIONARY_TRUST("Discretionary trust");

        private final String label;

        TrustType(String label) { this.label = label; }

        /**
         * Shows the display label rather than the constant name.
         */
        @Override
        public String toString() { return label; }
    }
}
