package com.zalreren.cashure;

/**
 * Year-by-year tracker for a {@link LoanGiven}: the counterpart of {@link LoanTracker} on the
 * lender's side. The balance still owed to this person runs through a {@link DrawdownPot} built
 * from the loan, so a future loan is lent in its year, raised from today's money by the inflation
 * index, and repaid at the fixed repayment with interest until nothing is owed.
 */
final class LoanGivenTracker {

    /**
     * One year of the loan: the balance times the share of the year it was owed, the amount lent,
     * the interest it earned, the part of the repayments that was interest, and the repayments
     * received (interest included).
     */
    record Year(double balanceYears, double lent, double interest, double interestReceived,
                double repaymentsReceived) {
    }

    private final LoanGiven loan;
    private final DrawdownPot engine;

    LoanGivenTracker(LoanGiven loan) {
        this.loan = loan;
        this.engine = new DrawdownPot(loan.balance(), loan.rate(), false, loan.payment(), loan.monthly(),
                loan.futureLoan() ? loan.year() : 0, 0);
    }

    LoanGiven getLoan() {
        return loan;
    }

    /** What is still owed to this person. */
    double currentValue() {
        return engine.getPot();
    }

    /** Ends a loan within the household, as at a first death: nothing more is owed or paid. */
    void closeHousehold() {
        engine.close();
    }

    /** Takes back lending that this year's income could not fund. */
    void reverseLending(double amount) {
        engine.addToPot(-Math.min(Math.max(0, amount), engine.getPot()));
    }

    /** Runs the loan through {@code year}, or the part of it given by {@code yearFraction}. */
    Year project(int year, double yearFraction, double inflationIndex) {
        DrawdownPot.DrawdownResult r = engine.draw(year, yearFraction, 0, inflationIndex);
        // A repayment covers the step's interest before any of the balance, so the interest
        // received is the smaller of the two totals.
        return new Year(r.averageBalance(), r.requested(), r.growth(), Math.min(r.growth(), r.taxable()),
                r.taxable());
    }
}
