package com.zalreren.cashure.plan;

import com.zalreren.cashure.LoanGiven;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the Loans table's row snapshot into {@link LoanGiven}s.
 */
public interface LoanRowParser {

    /** A future loan's column C reads "Future loan"; anything else is a past loan. */
    static boolean isFutureLoan(Object[] r) {
        // This is an exact match, so a null or blank type reads as a past loan.
        return "Future loan".equals(r[2]);
    }

    /**
     * Reads {@code loanRows} - this person's loan rows, in sheet order - into their loans.
     *
     * <p>Blank names get "Loan N". Balance, interest rate and payment must not be negative; a past
     * loan's year is blank or a past year; a future loan's year is {@code startYear} to
     * {@code startYear + 100}. The borrower is blank, "Outside the plan", or another person in the
     * plan.
     */
    static List<LoanGiven> parseLoans(
            List<Object[]> loanRows,
            String personLabel,
            Collection<String> peopleNames,
            int startYear)
            throws PlanValidationException {
        final List<LoanGiven> loans = new ArrayList<>();
        for (int i = 0; i < loanRows.size(); i++) {
            final Object[] r = loanRows.get(i);
            final String where = personLabel + " loan " + (i + 1);
            final String l = r[0] == null ? "" : r[0].toString().trim();
            final String name = l.isEmpty() ? "Loan " + (i + 1) : l;
            final boolean futureLoan = isFutureLoan(r);
            final double balance = InputParser.optionalDouble(r[4], where + " balance");
            final double rate = InputParser.optionalPercent(r[5], where + " interest rate");
            final double payment = InputParser.optionalDouble(r[6], where + " payment");
            // A blank year reads 0. A future loan's year must then be at least startYear, so a
            // future loan can't leave its year blank.
            final int year = InputParser.optionalInt(r[3], where + " year");
            final boolean monthly = !"Yearly".equals(r[7]);
            if (balance < 0) {
                throw new PlanValidationException(where + " balance: can't be negative");
            }
            if (rate < 0 || rate > 100) {
                throw new PlanValidationException(where + " interest rate: must be between 0% and 100%");
            }
            if (payment < 0) {
                throw new PlanValidationException(where + " payment: can't be negative");
            }
            if (futureLoan) {
                if (year < startYear || year > startYear + 100) {
                    throw new PlanValidationException(
                            where + " year: a future loan must be made in " + startYear + " or later");
                }
            } else if (year != 0 && (year < 1900 || year > startYear)) {
                throw new PlanValidationException(where + " year: must be a past year (or blank)");
            }
            // Borrower is an optional name select ("Outside the plan" or blank = none); otherwise it
            // must name one of the plan's people.
            final String borrower = r[1] == null ? "" : r[1].toString().trim();
            // Blank and "Outside the plan" both become a null borrower.
            final String borrowerName = borrower.isEmpty() || "Outside the plan".equals(borrower) ? null : borrower;
            if (borrowerName != null && !peopleNames.contains(borrowerName)) {
                throw new PlanValidationException(where + " borrower: '" + borrowerName + "' isn't another person in this plan");
            }
            // The rate becomes a fraction, so 3 becomes 0.03.
            loans.add(new LoanGiven(name, borrowerName, futureLoan,
                    year, balance, rate / 100,
                    payment, monthly));
        }
        return loans;
    }
}
