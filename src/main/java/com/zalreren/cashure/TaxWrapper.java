/*
 * Base type for income-accruing wrappers. Each instance accumulates a gross amount and a cached
 * tax, where -1 means not yet computed. Static state held in the current request scope keeps the
 * active tax rules and lazily builds one tax-free and one marginal-rate wrapper. applySettings
 * swaps the rules and drops both wrappers so the next forTreatment call rebuilds them, and reset
 * drops them without changing the rules.
 */
package com.zalreren.cashure;

import com.zalreren.cashure.RequestScope.ScopeAware;

/*
* TaxWrapper is the super class for income accruing accounts trying to act tax-wise.
*/
public class TaxWrapper{
    protected double gross = 0;
    /**
     * addGross sets this back to -1, so any change to gross makes a subclass compute the tax
     * again.
     */
    protected double cachedTax = -1;

    // All mutable wrapper state is request-scoped, folded into one holder.
    private static final class WrapperState implements ScopeAware {
        TaxRules settings = TaxRules.defaults();
        DefaultCalculator taxFreeWrapper = null;
        Portfolio marginalWrapper = null;

        /**
         * A copy keeps only the rules, so a copied scope builds its own wrappers on demand; merge
         * likewise brings back only the rules.
         */
        @Override public ScopeAware copy() {
            WrapperState copy = new WrapperState();
            copy.settings = this.settings;
            return copy;
        }

        @Override public void merge(ScopeAware other) {
            this.settings = ((WrapperState) other).settings;
        }
    }

    private static WrapperState state() {
        return RequestScope.current().getOrCreate(TaxWrapper.class, WrapperState::new);
    }

    protected TaxWrapper(){}

    public double getGross() { return gross; }

    public double addGross(double nominalGain) {
        gross += nominalGain;
        cachedTax = -1;

        return gross;
    }

    protected double getCachedTax() { return cachedTax; }

    /**
     * Within one scope the same instance is returned on each call until reset or applySettings
     * clears it; CGT and any other value throw.
     */
    public static TaxWrapper forTreatment(TaxTreatment accountIncomeTax) throws Exception {
        WrapperState s = state();
        switch(accountIncomeTax) {
            case TaxFree:
                if(s.taxFreeWrapper == null) {
                    s.taxFreeWrapper = new DefaultCalculator();
                }
                return s.taxFreeWrapper;
            case MarginalRate:
                if(s.marginalWrapper == null) {
                    // The marginal wrapper takes its bands, rates and taper start from the rules
                    // in force when it is created, so later changes reach it only through
                    // applySettings clearing it.
                    s.marginalWrapper = new Portfolio(
                        s.settings.basicRateThreshold, s.settings.higherRateThreshold, s.settings.additionalRateThreshold,
                        s.settings.basicRate, s.settings.higherRate, s.settings.additionalRate,
                        s.settings.personalAllowanceTaperStart);
                }
                return s.marginalWrapper;
            case CGT:
                throw new Exception("CGT tax wrapper currently unsupported");
        }
        
        throw new Exception("Unsupported tax treatment enum value: " + accountIncomeTax);
    }

    public static void reset() {
        WrapperState s = state();
        s.taxFreeWrapper = null;
        s.marginalWrapper = null;
        TaxBands.reset();
    }

    /**
     * Applies new tax rules: discards the cached wrappers so they are rebuilt
     * from these rules, and reloads the tax bands.
     */
    public static void applySettings(TaxRules settings) {
        WrapperState s = state();
        s.settings = settings;
        s.marginalWrapper = null;
        s.taxFreeWrapper = null;
        TaxBands.loadFrom(settings); // reload the tax bands too
    }

    @Override
    public String toString() {
        // While no tax is cached, cachedTax is -1, so the printed tax reads -1 and the net reads
        // gross + 1.
        double netIncome = gross - cachedTax;
        return "Gross: " + (int) gross + ", Tax: " + (int) cachedTax + ", Net: " + (int) netIncome;
    }
}
