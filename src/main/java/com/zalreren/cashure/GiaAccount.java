package com.zalreren.cashure;

import com.zalreren.cashure.RequestScope.ScopeAware;

/**
 * GIA account that tracks a cost basis against a per-scope lump-sum allowance. The taxable gain,
 * tax-free cash and the withdrawal order below all depend on that basis, on the contributions and
 * on the eligible capital already used.
 */
public class GiaAccount extends Account {
    /**
     * Per-scope holder of the lump-sum allowance. Copy and merge carry only this one value.
     */
    private static final class GiaState implements RequestScope.ScopeAware {
        double lumpSumAllowance = TaxRules.defaults().lumpSumAllowance;

        @Override public ScopeAware copy() {
            GiaState s = new GiaState();
            s.lumpSumAllowance = lumpSumAllowance;
            return s;
        }
        @Override public void merge(ScopeAware other) {
            lumpSumAllowance = ((GiaState) other).lumpSumAllowance;
        }
    }

    private static GiaState getState() {
        // Created on first use in the current request scope, starting from the default lump-sum
        // allowance until setLumpSumAllowance is called.
        return RequestScope.current().getOrCreate(GiaAccount.class, GiaState::new);
    }

    public static void setLumpSumAllowance(TaxRules rules) {
        getState().lumpSumAllowance = rules.lumpSumAllowance;
    }
    public static double lumpSumAllowance() { return getState().lumpSumAllowance; }

    private double costBasis = 0;
    private double contributions = 0;

    public GiaAccount(String name, double balance) {
        super(name, balance);
    }

    public double getTaxableGain() {
        // Floored at zero once the cost basis reaches the lump-sum allowance. With an allowance
        // of 1000 and a basis of 300, the gain is 700.
        return Math.max(0, lumpSumAllowance() - costBasis);
    }

    public double getCostBasis() { return costBasis; }

    public double getTaxFreeCashAvailable() {
        // With a gain of 700 and a usable balance of 2000, this returns min(700, 500) = 500.
        return Math.min(getTaxableGain(), 0.25 * getUsableBalance());
    }

    /**
     * Marks gain as realised.
     */
    public double realiseGain(double amount) {
        // Negative requests realise nothing, and the result never exceeds the current gain.
        // Raising the basis lowers later gains by the same amount.
        double actualRealisable = Math.min(Math.max(0, amount), getTaxableGain());
        costBasis += actualRealisable;
        return actualRealisable;
    }

    /**
     * Moves funds into the GIA.
     */
    public double drawDown(double amount) throws Exception {
        double moved = transferIn(amount);
        contributions += amount;
        return moved;
    }

    private double taxFreeUsed = 0;
    private boolean simpleMode = true;
    private double pendingIncome = 0;
    private double drawLimit = 0;

    public void setSimpleMode(boolean simpleMode) { this.simpleMode = simpleMode; }
    /**
     * A negative limit is stored as zero.
     */
    public void setDrawLimit(double limit) { this.drawLimit = Math.max(0, limit); }
    public double getPendingIncome() { return pendingIncome; }

    // Balance net of the eligible capital already used and of contributions.
    public double getUsableBalance() {
        return Math.max(0, balance - taxFreeUsed - contributions);
    }

    public double getMaxWithdrawal() {
        // Outside simple mode, only contributions can leave, bounded by the balance.
        if (!simpleMode) return Math.min(balance, contributions);
        double actualCap = Math.min(drawLimit, getUsableBalance());
        // With a balance of 10000, a limit of 1000 and a usable balance of 4000, the cap is 1000
        // and the maximum is 9000.
        return Math.max(0, balance - actualCap);
    }

    @Override
    public void resetPeriod() {
        super.resetPeriod();
        pendingIncome = 0;
    }

    // A quarter of the eligible amount beyond the capital already used, capped by the taxable gain.
    public double getTaxFreeCashFrom(double taxFreeEligible) {
        // With 2000 eligible and 400 already used, this is 1600 × 0.25 = 400, then capped by the
        // gain.
        return Math.min(
                Math.max(0, taxFreeEligible - taxFreeUsed) * 0.25,
                getTaxableGain());
    }

    public double grossUpForTax(double netNeeded) {
        // Needs covered by the used eligible capital are not grossed up.
        if (netNeeded <= taxFreeUsed) return netNeeded;
        double shortfall = netNeeded - taxFreeUsed;
        // Adds a third of the shortfall, capped by the gain. A need of 1000 with 400 used gives
        // 1000 + 200 = 1200.
        return netNeeded + Math.min(getTaxableGain(), shortfall / 3.0);
    }

    // Takes a quarter of the eligible capital as tax-free cash, capped by the taxable gain.
    public double takeTaxFreeCash(double taxFreeEligible) throws Exception {
        // Eligible capital is clamped to between zero and the usable balance.
        double eligible = Math.min(Math.max(0, taxFreeEligible), getUsableBalance());
        double tfc = Math.min(eligible * 0.25, getTaxableGain());
        // Even when no cash can be taken, the eligible capital counts as used.
        if (tfc <= 0) {
            taxFreeUsed += eligible;
            return 0;
        }
        // Raising the basis by the cash taken lowers the remaining gain to match. With 4000
        // eligible and a gain of 600, 600 is taken and 3400 is recorded as used.
        costBasis += tfc;
        balance -= tfc;
        withdrawn += tfc;
        taxFreeUsed += eligible - tfc;
        TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(tfc);
        return tfc;
    }

    public double withdrawUnsheltered(double net) {
        // Only the balance above contributions can leave here. The used eligible capital falls by
        // the amount, floored at zero.
        double amount = Math.min(Math.max(0, net), Math.max(0, balance - contributions));
        taxFreeUsed = Math.max(0, taxFreeUsed - amount);
        balance -= amount;
        return amount;
    }

    @Override
    public double grow(double fv) throws Exception {
        super.grow(fv);
        // Used eligible capital grows at the same rate as the balance. This method always returns
        // 0.
        taxFreeUsed *= 1 + fv;
        return 0;
    }

    @Override
    public double transferOut(double amount) throws Exception {
        double balanceBefore = balance;
        double moved = super.transferOut(amount);
        if (moved > 0 && balanceBefore > 0) {
            // Scales the used capital by the fraction of the balance left. A balance moving from
            // 1000 to 800 turns 200 used into 160. The guard avoids dividing by zero.
            taxFreeUsed *= balance / balanceBefore;
        }
        return moved;
    }

    @Override
    public double draw(double amount) {
        double balanceBefore = balance;
        double moved = super.draw(amount);
        if (moved > 0 && balanceBefore > 0) {
            // Contributions and used capital both shrink in proportion to the balance.
            contributions *= (balance / balanceBefore);
            taxFreeUsed *= (balance / balanceBefore);
        }
        return moved;
    }

    @Override
    public double withdraw(double amount) throws Exception {
        if (amount < 0) throw new Exception("Cannot withdraw a negative amount");
        // Over-large requests are cut to the maximum withdrawal rather than rejected.
        if (amount > getMaxWithdrawal()) amount = getMaxWithdrawal();

        // 1. Contributions leave first, tax-free.
        double fromContr = Math.min(amount, contributions);
        double totalNet = 0;
        if (fromContr > 0) {
            contributions -= fromContr;
            balance -= fromContr;
            withdrawn += fromContr;
            totalNet += fromContr;
            TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(fromContr);
        }

        // 2. The rest comes from the base account: a quarter of what exceeds the used
        //    eligible capital is tax-free cash, the remainder is taxed at the marginal rate.
        double remaining = amount - fromContr;
        if (remaining <= 0) return totalNet;

        double baseOut = super.withdraw(remaining);
        // Used eligible capital is consumed first and earns no quarter.
        double growthUsed = Math.min(baseOut, taxFreeUsed);
        taxFreeUsed -= growthUsed;
        double tfc = (baseOut - growthUsed) * 0.25;
        // Keeps the basis from passing the lump-sum allowance.
        if (costBasis + tfc > lumpSumAllowance()) tfc = lumpSumAllowance() - costBasis;
        costBasis += tfc;
        double taxable = baseOut - tfc;
        if (taxable > 0) pendingIncome += taxable;
        TaxWrapper taxFreeWrapper = TaxWrapper.forTreatment(TaxTreatment.TaxFree);
        Portfolio tracker = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        taxFreeWrapper.addGross(tfc);
        // Tax is the change in the tracker's cached tax caused by this withdrawal alone.
        double cachedTaxBefore = tracker.getCachedTax();
        tracker.withdraw(taxable);
        double incrementalTax = tracker.getCachedTax() - cachedTaxBefore;
        tax += incrementalTax;
        // The net amount is floored at zero when the tax exceeds the amount taken out.
        totalNet += Math.max(0, baseOut - incrementalTax);
        return totalNet;
    }

    /**
     * Withdraws the gross that leaves {@code net} after tax-free cash and income tax, at most the
     * maximum withdrawal, and returns the net actually paid. The gross counts as withdrawn.
     */
    public double withdrawNet(double net) throws Exception {
        double low = 0;
        double high = getMaxWithdrawal();
        if (net <= 0 || high <= 0) return 0;
        if (netFor(high) > net) {
            // The net rises with the gross, so halving the interval finds the gross to a fraction
            // of a penny.
            for (int i = 0; i < 60 && high - low > 1e-6; i++) {
                double mid = (low + high) / 2;
                if (netFor(mid) < net) low = mid; else high = mid;
            }
        }
        return withdraw(high);
    }

    // The net that withdraw(gross) would pay now, worked on a copy of the tax state.
    private double netFor(double gross) throws Exception {
        double fromContr = Math.min(gross, contributions);
        double baseOut = Math.max(0, Math.min(gross, balance) - fromContr);
        double tfc = (baseOut - Math.min(baseOut, taxFreeUsed)) * 0.25;
        if (costBasis + tfc > lumpSumAllowance()) tfc = lumpSumAllowance() - costBasis;
        Portfolio tracker = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        Portfolio copy = new Portfolio(tracker.price, tracker.income, tracker.cost, tracker.rentalYield,
                tracker.taxRate, tracker.growthRate, tracker.threshold);
        copy.contribute(tracker.totalContributedAmount());
        copy.addGross(tracker.getGross());
        double before = copy.getCachedTax();
        copy.addGross(baseOut - tfc);
        return fromContr + Math.max(0, baseOut - (copy.getCachedTax() - before));
    }

    @Override
    protected double withdrawAmount(double amount) throws Exception {
        return super.withdrawAmount(amount);
    }
}
