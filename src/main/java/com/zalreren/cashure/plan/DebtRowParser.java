package com.zalreren.cashure.plan;

import com.zalreren.cashure.Loan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the Debt table's row snapshot into {@link Loan}s.
 */
public interface DebtRowParser {

    /**
     * Reads {@code debtRows} - this person's rows of the Debt table, in sheet order - into their
     * debts.
     *
     * <p>An interest-only debt has no payment and may have an end year; any other debt has a
     * payment and no end year. Start year, when given, must be the plan's start year or later;
     * blank means the debt exists now.
     *
     * <p>Linked property is "Home" or one of {@code properties}; offset account is one of
     * {@code savingsAccounts} (one debt per account); shared-with-property only counts with a
     * linked property other than "Home".
     */
    static List<Loan> parseDebts(
            List<Object[]> debtRows,
            String personLabel,
            Collection<String> properties,
            Collection<String> savingsAccounts,
            int planStartYear) throws PlanValidationException {
        final List<Loan> debts = new ArrayList<>();
        // This tracks offset accounts already claimed by earlier rows in this call, so a second
        // debt on the same account is refused.
        final Set<String> offsetTaken = new HashSet<>();
        for (int i = 0; i < debtRows.size(); i++) {
            final Object[] r = debtRows.get(i);
            final String where = personLabel + " debt " + (i + 1);
            final String l = r[0] == null ? "" : r[0].toString().trim();
            final String name = l.isEmpty() ? "Debt " + (i + 1) : l;
            // A null type cell becomes the text "null".
            final String type = String.valueOf(r[1]);
            final double balance = InputParser.optionalDouble(r[2], where + " balance");
            final double rate = InputParser.optionalPercent(r[3], where + " interest rate");
            // Only the exact text "Interest only" marks the debt interest-only; anything else,
            // blank included, is a repayment debt.
            final boolean interestOnly = "Interest only".equals(r[4]);
            final double payment = InputParser.optionalDouble(r[5], where + " payment");
            // Every frequency except the exact text "Yearly" is monthly, including a blank one.
            final boolean monthly = !"Yearly".equals(r[6]);
            // A blank start year reads 0, meaning the debt is owed now.
            final int paymentStartYear = InputParser.optionalInt(r[7], where + " start year");
            final int endYear = InputParser.optionalInt(r[9], where + " end year");
            if (balance < 0) {
                throw new PlanValidationException(where + " balance: can't be negative");
            }
            if (rate < 0 || rate > 100) {
                throw new PlanValidationException(where + " interest rate: must be between 0% and 100%");
            }
            if (payment < 0) {
                throw new PlanValidationException(where + " payment: can't be negative");
            }
            // A start year must fall from planStartYear to planStartYear + 100 inclusive.
            if (paymentStartYear != 0
                    && (paymentStartYear < planStartYear || paymentStartYear > planStartYear + 100)) {
                throw new PlanValidationException(where + " start year: must be " + planStartYear
                        + " or later (or blank if you owe it now)");
            }
            // Only an interest-only debt keeps its end year.
            final int paymentEndYear;
            if (interestOnly) {
                // The end year may not come before the later of the plan start and the debt's own
                // start. With a plan start of 2025 and a debt start of 2030, 2029 is refused. A
                // blank end year (0) passes.
                if (endYear != 0 && endYear < Math.max(planStartYear, paymentStartYear)) {
                    throw new PlanValidationException(where + " end year: must be "
                            + Math.max(planStartYear, paymentStartYear) + " or later");
                }
                paymentEndYear = endYear;
            } else {
                paymentEndYear = 0;
            }
            // An interest-only debt carries no payment.
            double startPayment = payment;
            // Whatever was typed in the payment cell is dropped for an interest-only debt.
            if (interestOnly) {
                startPayment = 0;
            }
            // This flag only counts for a debt with a start year.
            final boolean toBeRepaid = paymentStartYear > 0 && Boolean.TRUE.equals(r[8]);
            // Linked property is "Home" or one of this person's properties; blank or "None" leaves
            // the debt unlinked. Offset account is one of their savings accounts - only one debt
            // can offset a given account.
            final String linkedProperty = trimmedOrNull(r[10]);
            // "Home" is always accepted, whether or not it appears in properties.
            if (linkedProperty != null && !"Home".equals(linkedProperty)
                    && !properties.contains(linkedProperty)) {
                throw new PlanValidationException(where + " linked property: '" + linkedProperty
                        + "' isn't one of this person's properties");
            }
            final String offsetAccount = trimmedOrNull(r[11]);
            if (offsetAccount != null) {
                if (!savingsAccounts.contains(offsetAccount)) {
                    throw new PlanValidationException(where + " offset account: '" + offsetAccount
                            + "' isn't one of this person's savings accounts");
                }
                // Set.add returns false when the account is already taken, so the later row is the
                // one reported.
                if (!offsetTaken.add(offsetAccount)) {
                    throw new PlanValidationException(where + " offset account: '" + offsetAccount
                            + "' already offsets another debt");
                }
            }
            // Shared with property only matters with a real property link.
            final boolean sharedWithProperty = Boolean.TRUE.equals(r[12]) && linkedProperty != null
                    && !"Home".equals(linkedProperty);
            // The rate becomes a fraction, so 5 becomes 0.05.
            debts.add(new Loan(
                    name, type, balance, rate / 100, interestOnly, startPayment, monthly,
                    paymentStartYear, toBeRepaid, paymentEndYear, linkedProperty, offsetAccount,
                    sharedWithProperty, false));
        }
        return debts;
    }

    /** Trims an optional select value, read as no-choice for blank, missing, or the "None" option. */
    private static String trimmedOrNull(Object value) {
        if (value == null) {
            return null;
        }
        final String t = value.toString().trim();
        // The match on "None" is case-sensitive, so "none" is kept as a name.
        return t.isEmpty() || "None".equals(t) ? null : t;
    }
}
