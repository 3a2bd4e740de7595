package com.zalreren.cashure;

import java.util.List;

/**
 * One holding inside an account. {@code equityShare} is the equity fraction (0..1),
 * {@code bondGrowthRate} the growth rate of the non-equity part, {@code annualChargeRate}
 * the ongoing charge as a rate of the value, {@code fixedAnnualFee} a flat yearly charge,
 * and {@code costBasis} the amount paid in (null = unknown).
 */
public record Holding(String name, double value, double equityShare, double bondGrowthRate,
                      double annualChargeRate, double fixedAnnualFee, Double costBasis, int rank) {
    /**
     * The negated comparisons also reject NaN. bondGrowthRate and rank are not checked, so a
     * negative bond rate is allowed.
     */
    public Holding {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Account name must not be blank");
        }
        if (!(value >= 0)) {
            throw new IllegalArgumentException("value must be >= 0");
        }
        if (!(equityShare >= 0 && equityShare <= 1)) {
            throw new IllegalArgumentException("equityShare must be 0..1");
        }
        if (!(annualChargeRate >= 0)) {
            throw new IllegalArgumentException("annualChargeRate must be >= 0");
        }
        if (!(fixedAnnualFee >= 0)) {
            throw new IllegalArgumentException("fixedAnnualFee must be >= 0");
        }
        // Null means the cost is unknown and skips this check. A declared cost must be
        // non-negative.
        if (costBasis != null && !(costBasis >= 0)) {
            throw new IllegalArgumentException("costBasis must be >= 0");
        }
    }

    /**
     * A plain cash account in the simulation
     */
    public record Cash(String name, double balance, Property.GrowthMode growthMode, double growthRate) {
        /**
         * The balance must be non-negative. The growth rate is not checked.
         */
        public Cash {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Account name must not be blank");
            }
            if (!(balance >= 0)) {
                throw new IllegalArgumentException("balance must be >= 0");
            }
            if (growthMode == null) {
                // A missing growth mode defaults to FIXED_RATE instead of failing.
                growthMode = Property.GrowthMode.FIXED_RATE;
            }
        }
    }

    /**
     * The household portfolio: holdings, secondary holdings and cash accounts.
     */
    public record Portfolio(List<Holding> holdings, List<Holding> secondaryHoldings,
                            List<Cash> cashAccounts) {
        /**
         * Shared empty portfolio with three immutable empty lists.
         */
        public static final Portfolio EMPTY = new Portfolio(List.of(), List.of(), List.of());

        public Portfolio {
            // Null lists become empty. The others are stored as unmodifiable copies, and a null
            // element throws.
            holdings = holdings == null ? List.of() : List.copyOf(holdings);
            secondaryHoldings = secondaryHoldings == null ? List.of() : List.copyOf(secondaryHoldings);
            cashAccounts = cashAccounts == null ? List.of() : List.copyOf(cashAccounts);
        }
    }

    /**
     * An empty list totals 0.
     */
    public static double totalCash(List<Cash> accounts) {
        double total = 0;
        for (Cash a : accounts) {
            total += a.balance();
        }
        return total;
    }

    public static double totalValue(List<Holding> holdings) {
        double total = 0;
        for (Holding h : holdings) {
            total += h.value();
        }
        return total;
    }

    /**
     * Total cost basis with the "unknown" rule:
     * a holding with unknown cost counts as fully taxable (cost = value),
     * and the total is -1 when NO holding declares a cost.
     */
    public static double totalCostBasis(List<Holding> holdings) {
        boolean anyDeclared = false;
        double total = 0;
        for (Holding h : holdings) {
            if (h.costBasis() != null) anyDeclared = true;
            // An unknown cost adds the full value. For example, a holding worth 100 with cost 60
            // plus one worth 50 with unknown cost gives 110.
            total += h.costBasis() != null ? h.costBasis() : h.value();
        }
        // An empty list also returns -1, because nothing is declared.
        return anyDeclared ? total : -1;
    }
}
