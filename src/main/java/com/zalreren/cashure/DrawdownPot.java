/*
 * Holds a debt's state between years, in the balance owed, the amount still to borrow and the
 * closed flag. draw advances that state one year, or part of one, and must be called in year order
 * because each call starts from the balance the last one left. withdraw only projects payments
 * from a copy of the balance and changes nothing. Both rely on runYear for the interest and
 * payment steps, and after close every later draw reports the zero balance unchanged.
 */
package com.zalreren.cashure;

/**
 * The repayment engine of one debt, driven by {@link LoanTracker}: the balance owed (the pot),
 * interest on it, the regular payment, and the end of the debt. A debt with a start year is
 * borrowed in that year, its amount and payment raised from today's money by the inflation index
 * and the payment then fixed. Interest is charged on the balance less any offset savings; an
 * interest-only debt pays just that interest and repays its balance in its end year.
 */
final class DrawdownPot {

    /**
     * One year of the debt: the balance at its start, the amount borrowed ({@code requested}),
     * the interest added ({@code growth}), the regular payments ({@code taxable}), the balance
     * repaid in full at the end year ({@code residual}), the balance at its end, and the balance
     * times the share of the year it was owed ({@code averageBalance}).
     */
    record DrawdownResult(double openingBalance, double requested, double growth, double taxable,
                          double residual, double closingBalance, double averageBalance) {
    }

    private double balance;
    /** The amount of a debt still to be borrowed, in today's money; 0 once borrowed. */
    private double toBorrow;
    private final double rate;
    private final boolean interestOnly;
    private double payment;
    private final boolean monthly;
    private final int startYear;
    private final int endYear;
    private boolean closed;

    /**
     * @param balance      what is owed today, or the amount to borrow in {@code startYear}
     * @param rate         the yearly interest rate, a fraction
     * @param interestOnly whether only the interest is paid
     * @param payment      the regular payment (ignored when interest-only)
     * @param monthly      whether the payment is monthly rather than yearly
     * @param startYear    the year the money is borrowed; 0 when it is owed now
     * @param endYear      the year the balance is repaid in full; 0 for never
     */
    DrawdownPot(double balance, double rate, boolean interestOnly, double payment, boolean monthly,
                int startYear, int endYear) {
        // A future debt starts with nothing owed; the whole amount waits in toBorrow until its
        // start year.
        this.balance = startYear > 0 ? 0 : balance;
        this.toBorrow = startYear > 0 ? balance : 0;
        this.rate = rate;
        this.interestOnly = interestOnly;
        this.payment = payment;
        this.monthly = monthly;
        this.startYear = startYear;
        this.endYear = endYear;
    }

    /** The balance owed now. */
    double getPot() {
        return balance;
    }

    /** Adds to the balance owed (a negative amount repays it). */
    void addToPot(double amount) {
        balance += amount;
    }

    /** Ends the debt: nothing more is owed, borrowed or paid. */
    void close() {
        balance = 0;
        toBorrow = 0;
        closed = true;
    }

    /** The payments of the full year {@code yearsHence} years from now, from today's balance. */
    double withdraw(double yearsHence) {
        // Projects from the balance plus any amount still to borrow, without inflation or offset.
        // It runs one year per whole year up to yearsHence: 2.7 gives three runs and returns the
        // third year's payments.
        double owed = balance + toBorrow;
        double paid = 0;
        for (int y = 0; y <= (int) yearsHence; y++) {
            double[] year = runYear(owed, 0, 1.0);
            owed = year[2];
            paid = year[1];
        }
        return paid;
    }

    /**
     * Runs the debt through {@code year}, or the part of it given by {@code yearFraction}, with
     * interest charged on the balance above {@code offset}.
     */
    DrawdownResult draw(int year, double yearFraction, double offset, double inflationIndex) {
        // Before the start year, or after close, the balance stays as it is, with no interest or
        // payment.
        if (closed || (startYear > 0 && year < startYear)) {
            return new DrawdownResult(balance, 0, 0, 0, 0, balance, balance * yearFraction);
        }
        double opening = balance;
        double borrowed = 0;
        if (toBorrow > 0) {
            // Borrowed at the start of its year, in that year's money; the payment is fixed then.
            borrowed = toBorrow * inflationIndex;
            // This happens once, because toBorrow is cleared. An index of 1.1 turns 200,000 and
            // 1,000 a month into 220,000 and 1,100.
            payment *= inflationIndex;
            balance += borrowed;
            toBorrow = 0;
        }
        double[] run = runYear(balance, offset, yearFraction);
        balance = run[2];
        double residual = 0;
        // In or after the end year, whatever the payments left is repaid as the residual, so later
        // years find a zero balance.
        if (endYear > 0 && year >= endYear && balance > 0) {
            residual = balance;
            balance = 0;
        }
        return new DrawdownResult(opening, borrowed, run[0], run[1], residual, balance, run[3]);
    }

    /** One year (or part year) from {@code owed}: {interest, payments, closing balance, balance-years}. */
    private double[] runYear(double owed, double offset, double yearFraction) {
        // A half year gives 6 monthly steps; a very short fraction rounds to 0 steps and is raised
        // to 1. A yearly debt takes one step as long as the fraction.
        int steps = monthly ? Math.max(1, (int) Math.round(12 * yearFraction)) : 1;
        double stepLength = monthly ? 1.0 / 12 : yearFraction;
        double interest = 0;
        double paid = 0;
        double balanceYears = 0;
        for (int i = 0; i < steps; i++) {
            // Offset savings reduce only the balance charged; an offset above the balance means no
            // interest.
            double charge = Math.max(0, owed - offset) * rate * stepLength;
            owed += charge;
            interest += charge;
            // A yearly payment is scaled by the fraction, while a monthly debt pays the full
            // payment in each monthly step.
            double due = interestOnly ? charge : payment * (monthly ? 1 : yearFraction);
            // The payment is capped at what is owed, so the balance never goes below zero; a
            // negative due pays nothing.
            double pay = Math.max(0, Math.min(due, owed));
            owed -= pay;
            paid += pay;
            // Sums the balance after each payment times the step length; for a full monthly year
            // this averages the twelve month-end balances.
            balanceYears += owed * stepLength;
        }
        return new double[] {interest, paid, owed, balanceYears};
    }
}
