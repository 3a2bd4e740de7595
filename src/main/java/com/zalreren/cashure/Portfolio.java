package com.zalreren.cashure;

public class Portfolio extends TaxWrapper {
    public final double taxRate;
    public final double price;
    public final double income;
    public final double cost;
    public final double rentalYield;
    public final double growthRate;
    public final double threshold;

    /**
     * Stores the values as given, with no range checks.
     */
    public Portfolio(double price, double income, double cost, double rentalYield, double taxRate, double growthRate, double threshold) {
        this.price = price;
        this.income = income;
        this.cost = cost;
        this.rentalYield = rentalYield;
        this.taxRate = taxRate;
        this.growthRate = growthRate;
        this.threshold = threshold;
    }

    @Override
    public double getGross() {
        return super.getGross();
    }

    private double totalWithdrawn = 0;

    /** Records the withdrawal and hands it to the wrapper. */
    public double withdraw(double rhs) {
        totalWithdrawn += rhs;
        return addGross(rhs);
    }

    /** Cumulative withdrawals. */
    public double state() {
        return totalWithdrawn;
    }

    private double earnedIncome = 0;

    /**
     * Tallies pay less pre-tax pension deductions as earned income (relevant earnings for the
     * annual allowance). It is not added to the taxed income: the salary account's net pay does that.
     */
    public void addEarnedIncome(double taxablePay) {
        earnedIncome += taxablePay;
    }

    /** The year's earned income so far. */
    public double earnedIncome() {
        return earnedIncome;
    }

    private double totalContributed = 0;

    /** Adds a contribution (ignored when not positive) and invalidates the tax cache. */
    public void contribute(double amount) {
        if (amount <= 0) return;
        totalContributed += amount;
        // -1 marks the cache as empty, so the next getCachedTax recomputes. A computed tax of
        // exactly -1 is never reused.
        cachedTax = -1;
    }

    /** Cumulative contributions. */
    public double totalContributedAmount() {
        return totalContributed;
    }

    /** Portfolio net worth = surplus {@code income} + total contributions. */
    public double netWorth() {
        return income + totalContributed;
    }

    /**
     * Tax on the current gross value, cached until the next contribution. Growth above
     * {@code threshold} shrinks the exempt amount by half the excess; the taxable excess is split
     * into an income slice, a slice up to the cost-derived basis, and the rest, each at its own rate.
     */
    @Override
    public double getCachedTax() {
        // Returns the stored tax until contribute resets it.
        if (cachedTax != -1) return cachedTax;

        double S = getGross();
        // g is the gross value beyond everything contributed.
        double g = S - totalContributed;
        double E = price;
        if (g > threshold) {
            // Half the excess over threshold is taken off the exempt amount. With g = 30000 and
            // threshold 10000, P = 10000 and E = price - 10000, floored at 0.
            double P = (g - threshold) / 2;
            E = Math.max(0, price - P);
        }
        double incomeRoom = income - price + totalContributed;
        double rentBasis = Math.max(0, cost - (income - price));
        double excess = Math.max(0, S - E);
        // The excess fills the income slice first, then the cost-derived basis, and the remainder
        // falls to the growth rate.
        double onIncome = Math.min(excess, incomeRoom);
        double onPrice = excess - onIncome;
        double onRentBasis = Math.min(onPrice, rentBasis);
        double onCap = onPrice - onRentBasis;
        cachedTax = onCap * growthRate + onRentBasis * taxRate + onIncome * rentalYield;
        return cachedTax;
    }
}
