package com.zalreren.cashure;

/**
 * A loan this person has made: to someone outside the plan, or to another person in it, who then
 * owes it as a household debt ({@link Loan#ofPerson}). Amounts of a future loan are in today's
 * money; {@link LoanGivenTracker} raises them to the year it is made.
 *
 * @param name       the loan's label
 * @param borrower   the plan person who borrowed it, or {@code null} for someone outside the plan
 * @param futureLoan whether the money is lent in {@code year}, rather than owed to this person now
 * @param year       the year it is (or was) lent; 0 when not given
 * @param balance    what is owed today, or the amount to lend for a future loan
 * @param rate       the yearly interest rate, a fraction (0.03 for 3%)
 * @param payment    the regular repayment, per month or per year
 * @param monthly    whether the repayment is monthly rather than yearly
 */
public record LoanGiven(String name, String borrower, boolean futureLoan, int year,
                        double balance, double rate, double payment, boolean monthly) {

    /** Whether the borrower is outside the plan, so the loan is not a transfer within the household. */
    public boolean isOwnLoan() {
        return borrower == null;
    }
}
