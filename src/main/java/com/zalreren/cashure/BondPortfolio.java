package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A portfolio of individual bonds, each tracked with its own face value,
 * rate and maturity. Annual bond interest (coupons) is paid at each
 * holding's own rate and compounds into that bond. At maturity each bond
 * either reinvests into a new bond or redeems its face value to savings.
 */
public class BondPortfolio extends Account {

    /** A single bond holding, tracked from purchase to maturity. */
    public static final class Bond {
        public final String name;
        public double value; // running value, grown by compounded coupons
        public final double costBasis; // what was paid for the holding
        public final double rate; // fixed annual coupon rate locked in at purchase
        public final int maturityYear; // first simulation year where this bond is redeemed
        public final int termYears;
        public final boolean reinvest; // true = reinvest face value into a new bond at maturity; false = redeem to savings
        public final boolean sellableEarly; // true = can be sold before maturity; false = locked in until maturity

        public Bond(String name, double value, double rate, int maturityYear, int termYears,
                    boolean reinvest, boolean sellableEarly) {
            // The cost basis starts equal to the value, so excessOverCost is zero until coupons
            // compound in.
            this(name, value, value, rate, maturityYear, termYears, reinvest, sellableEarly);
        }

        public Bond(String name, double value, double costBasis, double rate, int maturityYear, int termYears,
                    boolean reinvest, boolean sellableEarly) {
            this.name = name;
            this.value = value;
            this.costBasis = costBasis;
            this.rate = rate;
            this.maturityYear = maturityYear;
            this.termYears = termYears;
            this.reinvest = reinvest;
            this.sellableEarly = sellableEarly;
        }

        /** The full year of coupon interest this bond pays at its own running value. */
        public double annualInterest() {
            return value * rate;
        }

        public double excessOverCost() {
            return Math.max(0, value - costBasis);
        }

        /**
         * A fresh holding rolled into at maturity after reinvesting this one,
         * carrying its own term, rate and sellability forward with costBasis
         * reset to what was actually reinvested and maturity pushed out a
         * full term ahead.
         */
        Bond withValue(double newValue) {
            // Maturity moves on from the old maturity year, not the current year: for example 2030
            // with a 5-year term gives 2035. The reinvest flag is always true.
            return new Bond(name, newValue, newValue, rate, maturityYear + termYears, termYears, true, sellableEarly);
        }

        public Bond copy() { return new Bond(name, value, costBasis, rate, maturityYear, termYears, reinvest, sellableEarly); }

        @Override
        public String toString() {
            return name + " (face: £" + (int) value + ", rate: " + (rate * 100) + "%"
                    + ", matures: " + maturityYear + (reinvest ? ", reinvest" : ", redeem")
                    + (sellableEarly ? ", sellable early" : ", locked until maturity") + ")";
        }
    }

    private final List<Bond> bondHoldings = new ArrayList<>();
    private final List<Bond> matured = new ArrayList<>();
    private PensionPot account = null;
    /**
     * -1 marks that no bond has been added yet. hasValue stays true after every holding has
     * matured, provided any bond with a non-negative rate was ever added.
     */
    private double lastRate = -1;
    private int lastTerm = -1;
    private boolean lastSellable = false;
    // Last-processed-year tax/split detail.
    private double totalValue = 0, cashPortion = 0, taxableGain = 0;
    private double redeemed = 0, reinvested = 0;

    public BondPortfolio(String name, double balance, PensionPot account) {
        super(name, balance);
        this.account = account;
    }

    /** Adds a bond holding to the portfolio. */
    public void add(Bond bond) {
        bondHoldings.add(bond);
        recordRates(bond);
        // The balance includes each holding's value, so adding a bond raises it directly.
        balance += bond.value;
    }

    /** Read-only view of the current bond holdings (for inspection/editing). */
    public List<Bond> getBonds() { return Collections.unmodifiableList(bondHoldings); }

    /** Face value due to mature in each upcoming year, keyed by maturity year. */
    public List<YearAmount> incomeByYear() {
        Map<Integer, Double> byYear = new TreeMap<>();
        // Bonds maturing in the same year are summed; TreeMap returns years in ascending order.
        for (Bond bond : bondHoldings) byYear.merge(bond.maturityYear, bond.value, Double::sum);
        List<YearAmount> list = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : byYear.entrySet()) list.add(new YearAmount(entry.getKey(), entry.getValue()));
        return list;
    }

    public boolean hasAccount() { return account != null; }

    /** Remembers the rate/term/sellability of the most recently added bond. */
    private void recordRates(Bond bond) {
        lastRate = bond.rate;
        lastTerm = bond.termYears;
        lastSellable = bond.sellableEarly;
    }

    public boolean hasValue() { return !bondHoldings.isEmpty() || lastRate >= 0; }
    public double getLastRate() { return lastRate; }
    public int getLastTerm() { return lastTerm; }
    public boolean isLastSellable() { return lastSellable; }

    public double getTotalValue() { return totalValue; }
    public double getCashPortion() { return cashPortion; }
    public double getTaxableGain() { return taxableGain; }
    public double getRedeemed() { return redeemed; }
    public double getReinvested() { return reinvested; }

    /** Amount redeemed this year beyond the face value of the bonds set aside for reinvestment. */
    public double remainingValue() {
        double maturedValue = 0;
        for (Bond bond : matured) maturedValue += bond.value;
        // Example: £10,000 redeemed with £6,000 flagged to reinvest gives £4,000. Read this before
        // reinvestMatured, which empties matured.
        return Math.max(0, redeemed - maturedValue);
    }

    /** Gain-above-cost portion of redeemed bonds set aside for reinvestment. */
    public double reinvestableValue() {
        double total = 0;
        for (Bond bond : matured) total += bond.excessOverCost();
        return total;
    }

    /**
     * Pays out annual bond coupon interest for the current holdings at each
     * holding's own rate; the net coupon grows the bonds. Any bond that has
     * now reached its maturity year is then redeemed to savings.
     */
    public void processYear() throws Exception {
        // Per-year figures and matured are reset before the early return, so a year with no
        // holdings or no account reports zeros.
        totalValue = 0; cashPortion = 0; taxableGain = 0; redeemed = 0; reinvested = 0;
        matured.clear();
        if (bondHoldings.isEmpty() || account == null) return;
        int year = getYear();

        double coupons = 0;
        for (Bond bond : bondHoldings) coupons += bond.annualInterest();
        totalValue = coupons;

        // Coupons of a penny or less skip tax and compounding entirely.
        if (coupons > 0.01) {
            // Coupons above the allowance are taxed at marginal rates.
            Portfolio marginal = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
            // The exempt part goes to the tax-free wrapper. The tax on the rest is the rise in the
            // marginal wrapper's cached tax.
            double exempt = TaxBands.useAllowance(coupons);
            double taxableAmount = coupons - exempt;
            TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(exempt);

            double taxPaid = 0;
            if (taxableAmount > 0) {
                double before = marginal.getCachedTax();
                marginal.addGross(taxableAmount);
                taxPaid = marginal.getCachedTax() - before;
                this.tax += taxPaid;
            }
            double net = coupons - taxPaid;
            cashPortion = net;
            taxableGain = taxPaid;
            if (net > 0.01) {
                // The net coupon compounds into each bond in proportion to its share of the interest.
                for (Bond bond : bondHoldings) {
                    // Example: bonds paying £300 and £100 of a £400 coupon total, with £320 net,
                    // grow by £240 and £80.
                    double share = coupons > 0 ? bond.annualInterest() / coupons : 0;
                    bond.value += net * share;
                }
                this.balance += net;
                this.growth += net;
            }
        }

        // Redeem anything that has now matured.
        Iterator<Bond> iterator = bondHoldings.iterator();
        while (iterator.hasNext()) {
            Bond bond = iterator.next();
            if (year >= bond.maturityYear) {
                iterator.remove();
                // What transferOut returns, not the bond's value, is what reaches the account and
                // is counted as redeemed.
                double moved = transferOut(bond.value);
                account.deposit(moved);
                redeemed += moved;
                // Reinvesting bonds are still paid into the account first; reinvestMatured later
                // pulls their share back out.
                if (bond.reinvest) matured.add(bond);
                else Trace.trace("  Bond redeemed: " + bond.name + " £" + (int) moved + " to savings in " + year);
            }
        }
    }

    /**
     * Reinvests the bonds flagged to reinvest that matured this year, after
     * setting aside their share of {@code incomeNeed} and {@code bufferNeed}.
     * Each rolls into a new bond at its own rate for a further term; a bond
     * whose share is used up is not reinvested.
     */
    public void reinvestMatured(double incomeNeed, double bufferNeed) throws Exception {
        if (matured.isEmpty()) return;
        double maturedValue = 0;
        for (Bond bond : matured) maturedValue += bond.value;
        // share is the part of this year's redemptions that came from reinvesting bonds, and the
        // needs are scaled by it. Example: £6,000 of £10,000 gives 0.6; needs of £2,000 and £1,000
        // set aside £1,800, leaving £4,200 to reinvest.
        double share = redeemed > 0 ? maturedValue / redeemed : 1.0;
        double toReinvest = Math.max(0, maturedValue - incomeNeed * share - bufferNeed * share);
        for (Bond bond : matured) {
            // The amount to reinvest is split in proportion to each bond's redeemed value.
            double amount = toReinvest * (bond.value / maturedValue);
            if (amount > 1.0) {
                // The new bond uses the amount actually released from the account.
                double moved = account.transferOut(amount);
                balance += moved;
                reinvested += moved;
                Bond rolled = bond.withValue(moved);
                bondHoldings.add(rolled);
                recordRates(rolled);
            } else {
                Trace.trace("  Bond " + bond.name + " fully consumed for income/buffer, not reinvested.");
            }
        }
        // After clearing, a second call in the same year does nothing, and remainingValue and
        // reinvestableValue see no matured bonds.
        matured.clear();
    }

    /**
     * Sells up to {@code amount} out of bonds that are flagged as sellable
     * before maturity, returning the amount realised.
     */
    public double sellEarly(double amount) throws Exception {
        if (amount <= 0.01 || bondHoldings.isEmpty() || account == null) return 0;
        double gained = 0;
        // Loops over a copy because holdings are removed inside the loop. Bonds are sold in
        // holding order.
        for (Bond bond : new ArrayList<>(bondHoldings)) {
            if (gained >= amount - 0.01) break;
            if (!bond.sellableEarly) continue;
            double need = amount - gained;
            // A bond within a penny of the remaining need is sold whole, so no sub-penny stub is
            // left.
            if (bond.value <= need + 0.01) {
                bondHoldings.remove(bond);
                double moved = transferOut(bond.value);
                gained += moved;
                Trace.trace("  Bond sold early (in full): " + bond.name + " £" + (int) moved);
            } else {
                double moved = transferOut(need);
                // A partial sale lowers value but leaves the final costBasis unchanged, so
                // excessOverCost shrinks.
                bond.value -= need;
                gained += moved;
                Trace.trace("  Bond sold early (partial, £" + (int) moved + " of £" + (int) (bond.value + need) + "): " + bond.name);
            }
        }
        return gained;
    }

    @Override
    public double grow(double percentage) throws Exception {
        // When account-based, coupon income is paid out and compounds directly
        // into each bond's value - not as separate growth on the portfolio.
        return super.grow(hasAccount() ? 0 : percentage);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        if (!bondHoldings.isEmpty()) {
            sb.append("\n  Holdings:");
            for (Bond b : bondHoldings) sb.append("\n    ").append(b);
        }
        return sb.toString();
    }
}
