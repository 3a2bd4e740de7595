package com.zalreren.cashure;

/**
 * Something that holds a swappable {@link TaxRules} state.
 */
public interface StateHolder {
    /**
     * Returns the TaxRules held now.
     */
    TaxRules getState();

    /**
     * Replaces the held TaxRules.
     */
    void setState(TaxRules s);
}
