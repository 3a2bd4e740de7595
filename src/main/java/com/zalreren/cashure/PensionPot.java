/*
 * Keeps a growth mode and an unmodifiable list of cash contributions for an account. Growth is
 * measured as the balance change from the base account's grow; the part TaxBands' allowances cover
 * is recorded as tax-free, and the extra tax the rest adds on the marginal-rate tracker is
 * recorded and taken from the balance.
 */
package com.zalreren.cashure;

import java.util.List;

/** A private pension pot: growing capital whose growth is taxed with the main rates. */
public class PensionPot extends Account {

    private Property.GrowthMode growthMode = Property.GrowthMode.FIXED_RATE;

    public PensionPot(String name, double startingBalance) {
        super(name, startingBalance);
    }

    public void setGrowthMode(Property.GrowthMode growthMode) {
        this.growthMode = growthMode;
    }

    private List<Holding.Cash> contributions = List.of();

    public List<Holding.Cash> getContributions() { return contributions; }

    /** Sets the contributions; null means none. */
    public void setContributions(List<Holding.Cash> contributions) {
        // List.copyOf takes a snapshot, so later changes to the caller's list do not reach the
        // pot.
        this.contributions = contributions == null ? List.of() : List.copyOf(contributions);
    }

    public double calculateGrowth(double balance, double rate) {
        return growthMode.apply(balance, rate);
    }

    /** Applies growth and taxes as income whatever the savings allowances don't cover. */
    @Override
    public double grow(double fractionOfYear) throws Exception {
        double before = getBalance();
        super.grow(fractionOfYear);
        double growth = getBalance() - before;

        Portfolio t = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        double taxFree = TaxBands.useAllowance(growth);
        double toBeTaxed = growth - taxFree;
        TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(taxFree);
        double delta = 0;
        // Zero or negative growth is not taxed and uses no allowance.
        if (toBeTaxed > 0) {
            double before2 = t.getCachedTax();
            t.addGross(toBeTaxed);
            delta = t.getCachedTax() - before2;
            tax += delta;
            balance -= delta;
        }
        return delta;
    }

}
