package com.zalreren.cashure;

/**
 * General Investment Account: tracks the original cost basis and taxes only
 * the gain portion of withdrawals, after this year's CGT-exempt amount from
 * {@link TaxState}.
 */
public class GiaAccount2 extends Account {

    private double costBasis;

    public GiaAccount2(String name, double startingValue) {
        this(name, startingValue, startingValue);
    }

    /** Construct with an explicit cost basis. */
    public GiaAccount2(String name, double startingValue, double costBasis) {
        super(name, startingValue);
        // A negative cost basis is stored as 0.
        this.costBasis = Math.max(0, costBasis);
    }

    @Override
    public double grow(double gainRate) throws Exception {
        double before = getBalance();
        super.grow(gainRate);
        // The gain is the balance change, recorded on the tax-free wrapper. The method always
        // returns 0.
        double gain = getBalance() - before;
        TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(gain);
        return 0;
    }

    @Override
    public double deposit(double amount) {
        // Deposits raise the cost basis by the full amount, so they add no gain.
        costBasis += amount;
        return super.deposit(amount);
    }

    /**
     * Withdraw a gross amount. Only the proportional gain portion is taxable;
     * cost-basis (original investment) returns are tax-free. Uses the
     * CGT-exempt amount for this year from {@link TaxState}.
     */
    @Override
    public double withdraw(double amount) throws Exception {
        if (amount <= 0) return 0;
        if (amount > balance) amount = balance;

        // Example: balance £10,000 and cost £6,000 give 0.4. Withdrawing £5,000 gives £2,000 of
        // gain, and cost falls by £3,000, keeping the ratio at 0.4.
        double gainRatio = balance > costBasis ? (balance - costBasis) / balance : 0;
        double gainAmount = amount * gainRatio;

        double exempt = TaxState.getRemainingAllowance();
        double taxableGain = Math.max(0, gainAmount - exempt);
        // Only as much exemption as this gain uses is consumed.
        TaxState.addAllowanceUsed(Math.min(gainAmount, exempt));
        double gainTax = TaxState.taxOnIncome(taxableGain);

        // This must come before super.withdraw, since it uses the pre-withdrawal balance.
        if (balance > 0) {
            double costReduction = amount * (costBasis / balance);
            costBasis -= costReduction;
            costBasis = Math.max(0, costBasis);
        }

        super.withdraw(amount);
        if (gainTax > 0) tax += gainTax;

        // Returns the amount after CGT; the tax is also added to tax.
        return amount - gainTax;
    }

    /** Read-only remaining CGT-exempt amount for this year from {@link TaxState}. */
    public double remainingCgtAllowance() {
        return TaxState.getRemainingAllowance();
    }

    /**
     * Compute the gross withdrawal needed to deliver a given net amount,
     * accounting for the CGT-exempt amount and basic-rate band width.
     */
    public double grossForNet(double net) throws Exception {
        if (net <= 0) return 0;
        double gainRatio = balance > costBasis ? (balance - costBasis) / balance : 0;
        if (gainRatio <= 0) return net;

        double remainingAllowance = TaxState.getRemainingAllowance();
        // The whole gain falls within the exemption. Example: £3,000 with ratio 0.4 covers up to
        // £7,500.
        if (net <= remainingAllowance / gainRatio) return net;

        double basicBandWidth = TaxState.getBasicBandHeadroom();
        double basicRatePortion = 1.0 - gainRatio * TaxState.getBasicRate();
        // Solves net = gross − rate × (gross × ratio − allowance) for gross.
        double gross = (net - remainingAllowance * TaxState.getBasicRate()) / basicRatePortion;
        // This holds while the taxable gain fits in the remaining basic band.
        if (gross * gainRatio - remainingAllowance <= basicBandWidth) return gross;

        double higherRatePortion = 1.0 - gainRatio * TaxState.getHigherRate();
        double netFromBasic = basicBandWidth * (TaxState.getHigherRate() - TaxState.getBasicRate());
        // Above the band the higher rate applies throughout; netFromBasic adds back the band's
        // lower charge.
        return (net - netFromBasic - remainingAllowance * TaxState.getHigherRate()) / higherRatePortion;
    }

    public double getUnrealisedGain() {
        return Math.max(0, balance - costBasis);
    }
}
