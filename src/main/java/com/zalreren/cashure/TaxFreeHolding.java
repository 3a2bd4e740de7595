package com.zalreren.cashure;

/**
 * An account whose growth is recorded as tax free.
 */
public class TaxFreeHolding extends Account
{
    public TaxFreeHolding(String name, double initialBalance)
    {
        super(name, initialBalance);
    }

    /**
     * Grows the account and records the gain under the tax-free treatment;
     * no tax is due, so it returns zero.
     */
    @Override
    public double grow(double interestRate) throws Exception
    {
        double before = getBalance();
        super.grow(interestRate);
        // The gain is taken from the change in balance, so a negative rate records a negative
        // gain.
        double gain = getBalance() - before;
        TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(gain);
        // Zero is returned whatever the gain.
        return 0;
    }
}
