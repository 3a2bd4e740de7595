/*
 * Overrides getCachedTax to return zero, so any income this wrapper holds is never taxed.
 */
package com.zalreren.cashure;

/**
 * The tax-free wrapper: it only totals the gross income recorded under
 * {@link TaxTreatment#TaxFree}, and its tax is always zero.
 */
public class DefaultCalculator extends TaxWrapper {

    @Override
    protected double getCachedTax() {
        return 0;
    }
}
