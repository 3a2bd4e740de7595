package com.zalreren.cashure;

/**
 * A property whose value grows by its growth mode; withdrawals are taxed as income plus a
 * tiered tax.
 */
public class PropertyAsset extends Account {

    /** Current value. */
    private double propertyValue;
    private final Property.GrowthMode growthMode;
    private final double growthRate;

    public PropertyAsset(String name, double propertyValue, Property.GrowthMode growthMode,
                         double growthRate) {
        // The account balance stays at zero; the value is held separately.
        super(name, 0);
        this.propertyValue = propertyValue;
        this.growthMode = growthMode;
        this.growthRate = growthRate;
    }

    public void growValue(double fractionOfYear, double years) {
        // For a part year the rate compounds. A rate of 0.04 over 0.5 years gives 1.04^0.5 − 1 ≈
        // 0.0198.
        double bulkGrowthRate = growthMode.apply(fractionOfYear, growthRate);
        double partialYearRate = years >= 1 ? bulkGrowthRate
                : Math.pow(1 + bulkGrowthRate, years) - 1;
        this.propertyValue *= 1 + partialYearRate;
    }

    public double getValue() {
        return propertyValue;
    }

    @Override
    public double withdraw(double amount) throws Exception {
        // Non-positive amounts record no tax and no withdrawal.
        if (amount <= 0) {
            return 0;
        }
        double incrementalTax = incomeTaxOn(amount);
        // The tiered tax applies to the full amount, on top of income tax.
        double purchaseTax = TieredRate.calculateTax(amount);

        withdrawn += amount;
        tax += incrementalTax + purchaseTax;
        return amount - (incrementalTax + purchaseTax);
    }

    public double withdrawAfterTax(double amount, double personalAllowance, double stampDutyThreshold) throws Exception {
        if (amount <= 0) return 0;

        // Only the part above the personal allowance is taxed as income
        double taxableIncome = Math.max(0, amount - personalAllowance);

        // Income tax on the taxable part, from the tracker's change
        double taxOnInflows = incomeTaxOn(taxableIncome);

        // Only the part above the threshold bears the tiered tax.
        double inflowStampDuty = TieredRate.calculateTax(Math.max(0, amount - stampDutyThreshold));

        // The full amount is recorded as withdrawn, and the return includes the allowance part.
        withdrawn += amount;
        tax += taxOnInflows + inflowStampDuty;

        // Full amount net of income tax and stamp duty
        return amount - taxOnInflows - inflowStampDuty;
    }

    /**
     * Pays {@code salary}: income tax on it less {@code preTaxDeductions}, and NI on it less
     * {@code niDeduction}, both recorded; returns the take-home pay after the deductions.
     */
    public double netPay(double salary, double preTaxDeductions, double niDeduction) throws Exception {
        double taxable = Math.max(0, salary - preTaxDeductions);
        double incomeTax = incomeTaxOn(taxable);
        double ni = TieredRate.calculateTax(Math.max(0, salary - niDeduction));
        withdrawn += salary;
        tax += incomeTax + ni;
        return taxable - incomeTax - ni;
    }

    @Override
    public String toString() {
        // The value is truncated to whole pounds.
        return getName() + ": gross £" + (int) propertyValue + "/yr";
    }


    /** Adds {@code taxable} to the year's income-tax tracker and returns the income tax it adds. */
    private static double incomeTaxOn(double taxable) throws Exception {
        Portfolio tracker = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        double cachedTaxBefore = tracker.getCachedTax();
        tracker.withdraw(taxable);
        return tracker.getCachedTax() - cachedTaxBefore;
    }
}
