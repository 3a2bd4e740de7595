/*
 * Carries a year's calendar year and age, its income, tax and withdrawal figures, its balances, a
 * depletion flag and net worth as twelve primitive components.
 */
package com.zalreren.cashure.plan;

/** One projection year's figures, for the year-by-year view. */
public record YearlySnapshot(
        int year,
        double grossIncome,
        double netIncome,
        double taxPaid,
        double pensionDrawn,
        double savingsWithdrawn,
        double portfolioValue,
        double cashBalance,
        double debtBalance,
        boolean depleted,
        int age,
        double netWorth) {

    /**
     * Every figure, the year and the age are 0 and depleted is false.
     */
    public static final YearlySnapshot EMPTY =
            new YearlySnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0);
}
